/*
 * Holds app-wide session and device state in static fields shared across the process, with no
 * synchronization around reads or writes. Login details live in a LoginInfo built by setLoginInfo.
 * The router configuration and connection parameters are stored through setConnectConfig and
 * setConnectParams. setConnectConfig also copies the model name into AppConfig and the domain into
 * regularDomain, so those follow the latest configuration unless setRegularDomain runs afterwards.
 */
package app.common;

import connect.MeshHttpConnector;

public class AppState {

    public static Boolean loggedIn = false;
    public static Boolean autoConnect = false;
    public static String serverAddress = "";
    public static String deviceName = "";
    public static Boolean updated = false;
    public static Boolean notified = false;
    public static String ssid = "";
    public static String macAddress = "";
    public static String token = "";
    public static String sessionId = "";
    public static Boolean remember = false;
    public static boolean debugMode = false;
    public static boolean enabled;
    public static String language = "";
    public static int retryLimit = 0;
    public static String region = "";
    public static String firmwareVersion = "";
    /**
     * Overwritten both by setConnectConfig, which uses the configuration's domain, and by
     * setRegularDomain; whichever runs last wins.
     */
    public static int regularDomain = 0;
    public static int pendingCount;
    public static LoginInfo loginInfo;
    public static MeshHttpConnector.DeviceInfo2 connectConfig;
    /**
     * Null until setConnectParams runs, and null again after clearConnectParams.
     */
    public static MeshHttpConnector.SpeedTestResult connectParams;
    public static int loginState;
    public static boolean meshEnabled;
    public static String meshName = "";
    public static boolean downloadingFirmware;
    public static String masterName = "";
    public static String masterDeviceName = "";
    public static int nodeCount;

    public static Boolean showSplash = true;

    public static void setLoggedIn(Boolean logged) {
        loggedIn = logged;
    }
    public static Boolean getLoggedIn() {
        return loggedIn;
    }

    public static void setShowSplash(Boolean showSplash) {
        AppState.showSplash = showSplash;
    }

    public static Boolean getShowSplash() {
        return showSplash;
    }

    public static void setAutoConnect(Boolean autoConnect) {
        AppState.autoConnect = autoConnect;
    }
    public static Boolean getAutoConnect() {
        return autoConnect;
    }

    public static void setUpdated(Boolean updated) {
        AppState.updated = updated;
    }

    /**
     * Each call replaces the whole LoginInfo, so meshId or meshKey edits made on the old object
     * are lost.
     */
    public static void setLoginInfo(String server, String user, String pwd, String meshId, String meshKey, Boolean newApi){
        loginInfo = new LoginInfo(server, user, pwd, meshId, meshKey, newApi);
    }

    public static class LoginInfo{
        public final String serverUrl;
        public final String userName;
        public final String secret;
        /**
         * meshId and meshKey are not final, so they can be changed on the stored object while the
         * server, user and secret stay fixed.
         */
        public String meshId;
        public String meshKey;
        public final Boolean newApi;

        public LoginInfo(String serverUrl, String userName, String passWord, String meshId, String meshKey, Boolean newApi){
            this.serverUrl = serverUrl;
            this.userName = userName;
            this.secret = passWord;
            this.meshId = meshId;
            this.meshKey = meshKey;
            this.newApi = newApi;
        }
    }

    public static LoginInfo getLoginInfo(){
        // Null until setLoginInfo has been called.
        if (loginInfo == null) return null;
        return loginInfo;
    }

    public static void setConnectConfig(MeshHttpConnector.DeviceInfo2 config){
        // A null config throws here, before any of the three values changes. The stored config is
        // a new DeviceInfo2 built from the argument, not the caller's reference.
        AppConfig.routerModel = config.modelName;
        regularDomain = config.domain;
        connectConfig = new MeshHttpConnector.DeviceInfo2(config);
    }

    public static MeshHttpConnector.DeviceInfo2 getConnectConfig(){
        return connectConfig;
    }

    public static void setConnectParams(MeshHttpConnector.InternetSpeedResult params){
        // A SpeedTestResult is stored as the same object. Any other InternetSpeedResult is rebuilt
        // from its profile, SSID, password, key, auth mode and region, with two empty strings and
        // false filling the rest.
        connectParams = params instanceof MeshHttpConnector.SpeedTestResult ? (MeshHttpConnector.SpeedTestResult) params
                : new MeshHttpConnector.SpeedTestResult(params.profileName, params.ssid,
                params.password, params.encryptionKey, params.authMode, params.region, "", "", false);
    }

    public static MeshHttpConnector.SpeedTestResult getConnectParams(){
        return connectParams;
    }

    public static void clearConnectParams(){
        connectParams = null;
    }

    public static void setRegularDomain(int regularDomain) {
        AppState.regularDomain = regularDomain;
    }

    public static int getRegularDomain() {
        return regularDomain;
    }
}
