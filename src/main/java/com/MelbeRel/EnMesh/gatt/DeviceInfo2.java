package com.MelbeRel.EnMesh.gatt;

/**
 * What the setup wizard has learned so far, kept in static fields between its screens: the device's
 * setup network (ssid, key, mac from its QR code or scan), the network the phone joined, the chosen
 * country and room name, and the names and passwords entered for the router and its Wi-Fi.
 */
public class DeviceInfo2 {
    public static String ssid = "";
    public static String key = "";
    public static String mac = "";
    public static String selectedSsid = "";
    public static String setupSsid = "";
    public static String countryCode = "";
    public static String roomName = "";
    public static String deviceName = "";
    public static String username = "";
    public static String password = "";
    public static String loginUser = "";
    public static String loginUsername = "";
    public static String loginPassword = "";
    public static String wifiSsid = "";
    public static String wifiPassword = "";
}
