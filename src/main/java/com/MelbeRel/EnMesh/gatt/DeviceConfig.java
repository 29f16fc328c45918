package com.MelbeRel.EnMesh.gatt;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.ApInfo;
import connect.MeshHttpConnector.EncryptionType;

/**
 * Holder for one access point's settings; all fields are public and changed in place.
 */
public class DeviceConfig {
    public String deviceName;
    public String model;
    public EncryptionType encryptionTypeA;
    public EncryptionType encryptionTypeB;
    public boolean enabled;
    public String ssid;
    public String passphrase;
    public EncryptionType encryptionTypeC;
    public EncryptionType encryptionTypeD;
    public int channelA;
    public String macAddress;
    public int channelB;
    public int channelC;
    public String ipAddress;
    public int channelD;
    public String gateway;
    public int signalLevel;
    public String stateCode;
    public boolean hidden;
    public int mode;
    public String region;
    public String countryCode;
    public String extraInfoA;
    public String extraInfoB;
    public EncryptionType encryptionTypeBackup;
    public EncryptionType encryptionTypeBackupD;

    /**
     * reset() does not touch the two backup types, so on a new object they stay null until
     * copyFrom fills them.
     */
    public DeviceConfig() {
        reset();
    }

    /**
     * A null source yields the reset() defaults.
     */
    public DeviceConfig(DeviceConfig other) {
        if (other != null) {
            copyFrom(other);
        } else {
            reset();
        }
    }

    /**
     * Loads only when info.ssid equals "OK", ignoring case. Otherwise, including a null info,
     * every field except the backup types falls back to reset().
     */
    public void loadFrom(ApInfo info) {
        if (info == null || info.ssid == null || !info.ssid.equalsIgnoreCase("OK")) {
            reset();
            return;
        }
        deviceName = info.bssid;
        model = info.macAddress;
        encryptionTypeA = MeshHttpConnector.getEncryptionType(info.subnetMask);
        encryptionTypeB = MeshHttpConnector.getEncryptionType(info.wpsPin);
        // True only for the exact text "1"; null or any other value gives false.
        enabled = info.ipAddress != null && info.ipAddress.equals("1");
        ssid = info.model;
        passphrase = info.firmwareVersion;
        encryptionTypeC = MeshHttpConnector.getEncryptionType(info.dnsServer);
        encryptionTypeD = MeshHttpConnector.getEncryptionType(info.region);
        channelA = MeshHttpConnector.getChannel(info.gateway);
        macAddress = info.hostName;
        channelB = MeshHttpConnector.getChannel(info.encryption);
        channelC = MeshHttpConnector.getChannel(info.key);
        ipAddress = info.password;
        channelD = MeshHttpConnector.getChannel(info.serialNumber);
        gateway = info.country;
        signalLevel = info.signal;
        stateCode = info.mode;
        hidden = info.enabled;
        mode = info.rate;
        region = info.vendor;
        countryCode = info.apType;
        extraInfoA = info.authToken;
        extraInfoB = info.sessionId;
    }

    public void copyFrom(DeviceConfig other) {
        deviceName = other.deviceName;
        model = other.model;
        encryptionTypeA = other.encryptionTypeA;
        encryptionTypeB = other.encryptionTypeB;
        // A null backup on the source is first set to its own encryptionTypeB, so this call also
        // changes the source object.
        if (other.encryptionTypeBackup == null) {
            other.encryptionTypeBackup = other.encryptionTypeB;
        }
        encryptionTypeBackup = other.encryptionTypeBackup;
        enabled = other.enabled;
        ssid = other.ssid;
        passphrase = other.passphrase;
        encryptionTypeC = other.encryptionTypeC;
        encryptionTypeD = other.encryptionTypeD;
        if (other.encryptionTypeBackupD == null) {
            other.encryptionTypeBackupD = other.encryptionTypeD;
        }
        encryptionTypeBackupD = other.encryptionTypeBackupD;
        channelA = other.channelA;
        macAddress = other.macAddress;
        channelB = other.channelB;
        channelC = other.channelC;
        ipAddress = other.ipAddress;
        channelD = other.channelD;
        gateway = other.gateway;
        signalLevel = other.signalLevel;
        stateCode = other.stateCode;
        hidden = other.hidden;
        mode = other.mode;
        region = other.region;
        countryCode = other.countryCode;
        extraInfoA = other.extraInfoA;
        extraInfoB = other.extraInfoB;
    }

    /**
     * Defaults are empty strings, ENC_UNKNOWN, channels 0, signalLevel -1 and stateCode "00". The
     * backup types keep their current values.
     */
    public void reset() {
        deviceName = "";
        model = "";
        encryptionTypeA = EncryptionType.ENC_UNKNOWN;
        encryptionTypeB = EncryptionType.ENC_UNKNOWN;
        enabled = false;
        ssid = "";
        passphrase = "";
        encryptionTypeC = EncryptionType.ENC_UNKNOWN;
        encryptionTypeD = EncryptionType.ENC_UNKNOWN;
        channelA = 0;
        macAddress = "";
        channelB = 0;
        channelC = 0;
        ipAddress = "";
        channelD = 0;
        gateway = "";
        signalLevel = -1;
        stateCode = "00";
        hidden = false;
        mode = 0;
        region = "";
        countryCode = "";
        extraInfoA = "";
        extraInfoB = "";
    }
}
