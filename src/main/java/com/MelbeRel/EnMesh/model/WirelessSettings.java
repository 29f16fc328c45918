package com.MelbeRel.EnMesh.model;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.ENCRYPTION;

import static connect.MeshHttpConnector.getChannel;
import static connect.MeshHttpConnector.getEncryptionType;

/**
 * Mutable holder for one wireless configuration, filled from a device response, copied from
 * another instance, or reset to defaults.
 */
@SuppressWarnings("unused")
public class WirelessSettings {
    public ENCRYPTION authType;
    public ENCRYPTION cipherType;
    public ENCRYPTION cipherTypeFallback;
    public ENCRYPTION authTypeAlt;
    public ENCRYPTION cipherTypeAlt;
    public ENCRYPTION cipherTypeAlt2;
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

    /**
     * reset() leaves cipherTypeFallback and cipherTypeAlt2 untouched, so both start as null here.
     */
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

    /**
     * Any response whose status is not "OK" (case ignored), including a null response or status,
     * clears every field via reset. cipherTypeFallback and cipherTypeAlt2 are never set from a
     * response and keep their earlier values.
     */
    public void applyResponse(MeshHttpConnector.WirelessResponse response) {
        if (response == null || response.status == null || !response.status.equalsIgnoreCase("OK"))
            reset();
        else {
            ssid = response.ssid;
            password = response.password;
            authType = getEncryptionType(response.authType);
            cipherType = getEncryptionType(response.cipherType);
            // Only the exact string "1" marks the network hidden. null or any other text means
            // visible.
            hidden = response.hidden != null && response.hidden.equals("1");
            bandMode = response.bandMode;
            securityMode = response.securityMode;
            authTypeAlt = getEncryptionType(response.authTypeAlt);
            cipherTypeAlt = getEncryptionType(response.cipherTypeAlt);
            channel = getChannel(response.channel);
            ssidAlias = response.ssidAlias;
            channelA = getChannel(response.channelA);
            channelB = getChannel(response.channelB);
            keyAlias = response.keyAlias;
            channelC = getChannel(response.channelC);
            keyIndex = response.keyIndex;
            timeout = response.timeout;
            countryCode = response.countryCode;
            wpsEnabled = response.wpsEnabled;
            txPower = response.txPower;
            regionCode = response.regionCode;
            vendorCode = response.vendorCode;
            serialNumber = response.serialNumber;
            firmwareVersion = response.firmwareVersion;
        }
    }

    /**
     * This also writes to the source: a null cipherTypeFallback or cipherTypeAlt2 there is first
     * filled from cipherType or cipherTypeAlt. A null argument throws.
     */
    public void copyFrom(WirelessSettings wirelessSettings) {
        ssid = wirelessSettings.ssid;
        password = wirelessSettings.password;
        authType = wirelessSettings.authType;
        cipherType = wirelessSettings.cipherType;
        if (wirelessSettings.cipherTypeFallback == null)
            wirelessSettings.cipherTypeFallback = wirelessSettings.cipherType;
        cipherTypeFallback = wirelessSettings.cipherTypeFallback;
        hidden = wirelessSettings.hidden;
        bandMode = wirelessSettings.bandMode;
        securityMode = wirelessSettings.securityMode;
        authTypeAlt = wirelessSettings.authTypeAlt;
        cipherTypeAlt = wirelessSettings.cipherTypeAlt;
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
     * Strings become empty except countryCode, which becomes "00"; timeout becomes -1. The two
     * fallback cipher fields are not touched.
     */
    public void reset() {
        ssid = "";
        password = "";
        authType = ENCRYPTION.ENC_UNKNOWN;
        cipherType = ENCRYPTION.ENC_UNKNOWN;
        hidden = false;
        bandMode = "";
        securityMode = "";
        authTypeAlt = ENCRYPTION.ENC_UNKNOWN;
        cipherTypeAlt = ENCRYPTION.ENC_UNKNOWN;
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
