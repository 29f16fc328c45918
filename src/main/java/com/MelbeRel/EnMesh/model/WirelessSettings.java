/*
 * Holds one access point's wireless configuration as public fields, filled in one of three ways:
 * reset to defaults, copied from another instance, or mapped from a MeshHttpConnector.ApInfo
 * response. applyResponse only takes a response whose ssid field equals "OK" ignoring case, and
 * otherwise falls back to reset. Encryption values go through getEncryptionType, channel values go
 * through getChannel, and the rest are assigned directly.
 */
package com.MelbeRel.EnMesh.model;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.EncryptionType;

import static connect.MeshHttpConnector.getChannel;
import static connect.MeshHttpConnector.getEncryptionType;

@SuppressWarnings("unused")
public class WirelessSettings {
    public EncryptionType authType;
    public EncryptionType cipherType;
    /**
     * Only copyFrom sets this field and cipherTypeAlt2; reset and applyResponse leave both
     * untouched, so a new or response-filled instance keeps them null until a copy fills them.
     */
    public EncryptionType cipherTypeFallback;
    public EncryptionType authTypeAlt;
    public EncryptionType cipherTypeAlt;
    public EncryptionType cipherTypeAlt2;
    public String ssid;
    public String ssidAlias;
    public String keyAlias;
    public String password;
    public String keyIndex;
    public boolean hidden;
    public String bandMode;
    public String securityMode;
    public int channel;
    public int channelA;
    public int channelB;
    public int channelC;
    public int timeout;
    public String countryCode;
    public boolean wpsEnabled;
    public int txPower;
    public String regionCode;
    public String vendorCode;
    public String serialNumber;
    public String firmwareVersion;

    public WirelessSettings() {
        reset();
    }

    /**
     * A null source gives the same defaults as the no-argument constructor.
     */
    public WirelessSettings(WirelessSettings wirelessSettings) {
        if (wirelessSettings != null) {
            copyFrom(wirelessSettings);
        } else {
            reset();
        }
    }

    public void applyResponse(MeshHttpConnector.ApInfo response) {
        // A null response, a null ssid, or any ssid other than "OK" clears every field reset
        // covers; "ok" passes because case is ignored.
        if (response == null || response.ssid == null || !response.ssid.equalsIgnoreCase("OK"))
            reset();
        else {
            // Each setting reads a differently named response field, for example ssid from bssid
            // and password from macAddress, so the pairing written here defines the mapping, not
            // the names.
            ssid = response.bssid;
            password = response.macAddress;
            authType = getEncryptionType(response.subnetMask);
            cipherType = getEncryptionType(response.wpsPin);
            // Only the exact string "1" gives true; null or any other value gives false.
            hidden = response.ipAddress != null && response.ipAddress.equals("1");
            bandMode = response.model;
            securityMode = response.firmwareVersion;
            authTypeAlt = getEncryptionType(response.dnsServer);
            cipherTypeAlt = getEncryptionType(response.region);
            channel = getChannel(response.gateway);
            ssidAlias = response.hostName;
            channelA = getChannel(response.encryption);
            channelB = getChannel(response.key);
            keyAlias = response.password;
            channelC = getChannel(response.serialNumber);
            keyIndex = response.country;
            timeout = response.signal;
            countryCode = response.mode;
            wpsEnabled = response.enabled;
            txPower = response.rate;
            regionCode = response.vendor;
            vendorCode = response.apType;
            serialNumber = response.authToken;
            firmwareVersion = response.sessionId;
        }
    }

    public void copyFrom(WirelessSettings wirelessSettings) {
        ssid = wirelessSettings.ssid;
        password = wirelessSettings.password;
        authType = wirelessSettings.authType;
        cipherType = wirelessSettings.cipherType;
        // This writes to the source as well: if its fallback is null, it first takes the source's
        // cipherType, so both objects end with the same fallback.
        if (wirelessSettings.cipherTypeFallback == null)
            wirelessSettings.cipherTypeFallback = wirelessSettings.cipherType;
        cipherTypeFallback = wirelessSettings.cipherTypeFallback;
        hidden = wirelessSettings.hidden;
        bandMode = wirelessSettings.bandMode;
        securityMode = wirelessSettings.securityMode;
        authTypeAlt = wirelessSettings.authTypeAlt;
        cipherTypeAlt = wirelessSettings.cipherTypeAlt;
        // The same write-back as for cipherTypeFallback: a null cipherTypeAlt2 in the source first
        // takes its cipherTypeAlt.
        if (wirelessSettings.cipherTypeAlt2 == null)
            wirelessSettings.cipherTypeAlt2 = wirelessSettings.cipherTypeAlt;
        cipherTypeAlt2 = wirelessSettings.cipherTypeAlt2;
        channel = wirelessSettings.channel;
        ssidAlias = wirelessSettings.ssidAlias;
        channelA = wirelessSettings.channelA;
        channelB = wirelessSettings.channelB;
        keyAlias = wirelessSettings.keyAlias;
        channelC = wirelessSettings.channelC;
        keyIndex = wirelessSettings.keyIndex;
        timeout = wirelessSettings.timeout;
        countryCode = wirelessSettings.countryCode;
        wpsEnabled = wirelessSettings.wpsEnabled;
        txPower = wirelessSettings.txPower;
        regionCode = wirelessSettings.regionCode;
        vendorCode = wirelessSettings.vendorCode;
        serialNumber = wirelessSettings.serialNumber;
        firmwareVersion = wirelessSettings.firmwareVersion;
    }

    /**
     * timeout defaults to -1 and countryCode to "00" rather than zero or empty; cipherTypeFallback
     * and cipherTypeAlt2 keep whatever they held before.
     */
    public void reset() {
        ssid = "";
        password = "";
        authType = EncryptionType.ENC_UNKNOWN;
        cipherType = EncryptionType.ENC_UNKNOWN;
        hidden = false;
        bandMode = "";
        securityMode = "";
        authTypeAlt = EncryptionType.ENC_UNKNOWN;
        cipherTypeAlt = EncryptionType.ENC_UNKNOWN;
        channel = 0;
        ssidAlias = "";
        channelA = 0;
        channelB = 0;
        keyAlias = "";
        channelC = 0;
        keyIndex = "";
        timeout = -1;
        countryCode = "00";
        wpsEnabled = false;
        txPower = 0;
        regionCode = "";
        vendorCode = "";
        serialNumber = "";
        firmwareVersion = "";
    }
}
