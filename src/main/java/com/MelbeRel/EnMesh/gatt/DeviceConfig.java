/*
 * Holds one device's Wi-Fi settings for the main and guest networks per band: SSIDs, keys,
 * encryption types, channels and bandwidths. loadFrom fills them from an ApInfo, the copy
 * constructor and copyFrom duplicate another instance, and reset restores defaults. The two backup
 * encryption fields are never set by reset or loadFrom; they stay null until copyFrom copies them
 * from a source.
 */
package com.MelbeRel.EnMesh.gatt;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.ApInfo;
import connect.MeshHttpConnector.EncryptionType;

public class DeviceConfig {
    public String wifiSsid;
    public String wifiKey;
    public EncryptionType encrType24g;
    public EncryptionType encrType5g;
    public boolean guestEnabled;
    public String guestSsid;
    public String guestKey;
    public EncryptionType guestEncrType24g;
    public EncryptionType guestEncrType5g;
    public int channel24g;
    public String bandwidth24g;
    public int channel5g;
    public int channel5gCurrent;
    public String bandwidth5g;
    public int channel5g2;
    public String bandwidth5g2;
    public int meshBackhaul;
    public String status5g;
    public boolean separateSsid;
    public int bandSteering;
    public String ssid5g1;
    public String ssid5g2;
    public String guestSsid5g1;
    public String guestSsid5g2;
    /**
     * Null after the no-argument constructor; copyFrom takes the source's backup, first filling it
     * from the source's encrType5g if it is null.
     */
    public EncryptionType encrType5gBackup;
    public EncryptionType guestEncrType5gBackup;

    public DeviceConfig() {
        reset();
    }

    /**
     * A null source gives the same defaults as the no-argument constructor.
     */
    public DeviceConfig(DeviceConfig other) {
        if (other != null) {
            copyFrom(other);
        } else {
            reset();
        }
    }

    /**
     * The info is accepted only when info.ssid equals "OK" ignoring case; a null or rejected info
     * resets the settings, leaving both backup fields untouched.
     */
    public void loadFrom(ApInfo info) {
        if (info == null || info.ssid == null || !info.ssid.equalsIgnoreCase("OK")) {
            reset();
            return;
        }
        // Values come from ApInfo fields whose names differ from the settings they fill, e.g.
        // wifiSsid from bssid and wifiKey from macAddress; this pairing is defined only here and
        // must be kept as written.
        wifiSsid = info.bssid;
        wifiKey = info.macAddress;
        // Encryption types and channels are parsed through MeshHttpConnector; bandwidth and SSID
        // strings are copied unchanged, nulls included.
        encrType24g = MeshHttpConnector.getEncryptionType(info.subnetMask);
        encrType5g = MeshHttpConnector.getEncryptionType(info.wpsPin);
        // Only the exact string "1" enables the guest network; null gives false.
        guestEnabled = info.ipAddress != null && info.ipAddress.equals("1");
        guestSsid = info.model;
        guestKey = info.firmwareVersion;
        guestEncrType24g = MeshHttpConnector.getEncryptionType(info.dnsServer);
        guestEncrType5g = MeshHttpConnector.getEncryptionType(info.region);
        channel24g = MeshHttpConnector.getChannel(info.gateway);
        bandwidth24g = info.hostName;
        channel5g = MeshHttpConnector.getChannel(info.encryption);
        channel5gCurrent = MeshHttpConnector.getChannel(info.key);
        bandwidth5g = info.password;
        channel5g2 = MeshHttpConnector.getChannel(info.serialNumber);
        bandwidth5g2 = info.country;
        // Numeric and flag fields are copied as they are.
        meshBackhaul = info.signal;
        status5g = info.mode;
        separateSsid = info.enabled;
        bandSteering = info.rate;
        ssid5g1 = info.vendor;
        ssid5g2 = info.apType;
        guestSsid5g1 = info.authToken;
        guestSsid5g2 = info.sessionId;
    }

    /**
     * other must be non-null. Fields are assigned by reference, and the backup encryption types
     * are taken from the source after the fill-in described below.
     */
    public void copyFrom(DeviceConfig other) {
        wifiSsid = other.wifiSsid;
        wifiKey = other.wifiKey;
        encrType24g = other.encrType24g;
        encrType5g = other.encrType5g;
        // A null backup on the source is first set to its own encrType5g, so this call also
        // changes the source object.
        if (other.encrType5gBackup == null) {
            other.encrType5gBackup = other.encrType5g;
        }
        encrType5gBackup = other.encrType5gBackup;
        guestEnabled = other.guestEnabled;
        guestSsid = other.guestSsid;
        guestKey = other.guestKey;
        guestEncrType24g = other.guestEncrType24g;
        guestEncrType5g = other.guestEncrType5g;
        if (other.guestEncrType5gBackup == null) {
            other.guestEncrType5gBackup = other.guestEncrType5g;
        }
        guestEncrType5gBackup = other.guestEncrType5gBackup;
        channel24g = other.channel24g;
        bandwidth24g = other.bandwidth24g;
        channel5g = other.channel5g;
        channel5gCurrent = other.channel5gCurrent;
        bandwidth5g = other.bandwidth5g;
        channel5g2 = other.channel5g2;
        bandwidth5g2 = other.bandwidth5g2;
        meshBackhaul = other.meshBackhaul;
        status5g = other.status5g;
        separateSsid = other.separateSsid;
        bandSteering = other.bandSteering;
        ssid5g1 = other.ssid5g1;
        ssid5g2 = other.ssid5g2;
        guestSsid5g1 = other.guestSsid5g1;
        guestSsid5g2 = other.guestSsid5g2;
    }

    /**
     * Defaults are empty strings, ENC_UNKNOWN, channels 0, meshBackhaul -1 and status5g "00". The
     * backup types keep their current values.
     */
    public void reset() {
        wifiSsid = "";
        wifiKey = "";
        encrType24g = EncryptionType.ENC_UNKNOWN;
        encrType5g = EncryptionType.ENC_UNKNOWN;
        guestEnabled = false;
        guestSsid = "";
        guestKey = "";
        guestEncrType24g = EncryptionType.ENC_UNKNOWN;
        guestEncrType5g = EncryptionType.ENC_UNKNOWN;
        channel24g = 0;
        bandwidth24g = "";
        channel5g = 0;
        channel5gCurrent = 0;
        bandwidth5g = "";
        channel5g2 = 0;
        bandwidth5g2 = "";
        meshBackhaul = -1;
        status5g = "00";
        separateSsid = false;
        bandSteering = 0;
        ssid5g1 = "";
        ssid5g2 = "";
        guestSsid5g1 = "";
        guestSsid5g2 = "";
    }
}
