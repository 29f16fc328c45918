package connect;

import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import com.lorsara.connector.ServerAddress;
import java.io.Serializable;
import java.util.ArrayList;

public class MeshHttpConnector extends HttpConnectorBase {

    /**
     * Key and value are fixed once built; label is the only field that can change afterwards.
     */
    public static class ClientEntry implements Serializable {
        public final String key;
        public final String value;
        public String label;

        public ClientEntry(String key, String value, String label) {
            this.key = key;
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Stores the four lists as given, without copying them, so later changes through the caller's
     * references show here. The fields are final but the lists stay mutable, and null lists are
     * accepted.
     */
    public static class EntryLists {
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        public EntryLists(ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth) {
            this.clients24g = clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = fourth;
        }
    }

    /**
     * Adds nothing to KeyValuePair, so this type lets a failure be told apart from other pairs.
     */
    public static class ConnectFailure extends KeyValuePair {
        public ConnectFailure(String key, String value) {
            super(key, value);
        }
    }

    /**
     * Reordering these constants changes their ordinal() values and compareTo results.
     */
    public enum EncryptionType {
        ENC_UNKNOWN,
        ENC_NONE,
        ENC_WPA_AES,
        ENC_WPA_TKIP,
        ENC_WPA,
        ENC_WPA2_AES,
        ENC_WPA2_TKIP,
        ENC_WPA2,
    };
    public enum DeviceType {
        UNKNOWN,
        IPCAM,
        ROUTER,

    };


    /**
     * Every field is final, so an instance cannot change after construction.
     */
    public static class ApInfo {
        public final String ssid;
        public final int channel;
        public final String bssid;
        public final String macAddress;
        public final String ipAddress;

        public final String model;
        public final String firmwareVersion;
        public final String hostName;
        public final String gateway;
        public final String subnetMask;
        public final String dnsServer;
        public final String password;
        public final String encryption;
        public final String key;
        public final String wpsPin;
        public final String region;
        public final String country;
        public final String serialNumber;
        public final String adminName;
        public final String adminPassword;
        public final int signal;
        public final String mode;
        public final boolean enabled;
        public final int rate;
        public final String vendor;
        public final String apType;
        public final String authToken;
        public final String sessionId;

        /**
         * Twenty-eight positional arguments, most of them String, so a misordered call compiles
         * without warning; keep callers in this parameter order.
         */
        public ApInfo(String ssid, int channel, String bssid, String mac_address, String ip_address, String model, String firmware_version, String hostname, String gateway, String subnet_mask, String dns_server, String password, String encryption, String key, String wps_pin, String region, String country, String serial_number, String admin_name, String admin_password, int signal, String mode, boolean enabled, int rate, String vendor, String ap_type, String auth_token, String session_id) {
            this.ssid = ssid;
            this.channel = channel;
            this.bssid = bssid;
            this.macAddress = mac_address;
            this.ipAddress = ip_address;
            this.model = model;
            this.firmwareVersion = firmware_version;
            this.hostName = hostname;
            this.gateway = gateway;
            this.subnetMask = subnet_mask;
            this.dnsServer = dns_server;
            this.password = password;
            this.encryption = encryption;
            this.key = key;
            this.wpsPin = wps_pin;
            this.region = region;
            this.country = country;
            this.serialNumber = serial_number;
            this.adminName = admin_name;
            this.adminPassword = admin_password;
            this.signal = signal;
            this.mode = mode;
            this.enabled = enabled;
            this.rate = rate;
            this.vendor = vendor;
            this.apType = ap_type;
            this.authToken = auth_token;
            this.sessionId = session_id;
        }

        // Only the SSID is set; everything else takes its default value.
        public ApInfo(String ssid) {
            this.ssid = ssid;
            this.channel = 0;
            this.bssid = null;
            this.macAddress = null;
            this.ipAddress = null;
            this.model = null;
            this.firmwareVersion = null;
            this.hostName = null;
            this.gateway = null;
            this.subnetMask = null;
            this.dnsServer = null;
            this.password = null;
            this.encryption = null;
            this.key = null;
            this.wpsPin = null;
            this.region = null;
            this.country = null;
            this.serialNumber = null;
            this.adminName = null;
            this.adminPassword = null;
            // Signal and rate default to -1 while channel defaults to 0, so an unset check must
            // test the matching default for each field.
            this.signal = -1;
            this.mode = null;
            this.enabled = false;
            this.rate = -1;
            this.vendor = null;
            this.apType = null;
            this.authToken = null;
            this.sessionId = null;
        }
    }
    public static class InternetSpeedResult{

        public final String profileName;
        public final String ssid;
        public final String password;
        public final String encryptionKey;
        public final String authMode;
        public final String region;

        public InternetSpeedResult(String profileName, String  ssid, String password, String encryption_key, String auth_mode, String region){
            this.profileName = profileName;
            this.ssid = ssid;
            this.password = password;
            this.encryptionKey = encryption_key;
            this.authMode = auth_mode;
            this.region = region;
        }
    }

    public static class DeviceInfo2 {
        public final String deviceId;
        public final String deviceName;
        /**
         * Boxed so it can hold null as a third state besides true and false.
         */
        public final Boolean online;
        public final String ipAddress;
        public final int port;
        public final String label;
        public final String user;
        public final String userPassword;
        public final int rssi;
        public final int level;
        public final int timeout;
        public final String typeName;
        public final String version;

        /**
         * Label comes before name here, unlike the field order, so callers must pass label second
         * and name third.
         */
        public DeviceInfo2(String deviceId, String label, String name, Boolean online, String ipAddress, int port , String user, String password, int rssi, int level, int timeout, String typeName, String version) {
            this.deviceId = deviceId;
            this.label = label;
            this.deviceName = name;
            this.online = online;
            this.ipAddress = ipAddress;
            this.port = port;
            this.user = user;
            this.userPassword = password;
            this.rssi = rssi;
            this.level = level;
            this.timeout = timeout;
            this.typeName = typeName;
            this.version = version;
        }

        /**
         * Text fields default to empty strings rather than null, and version to "0.0.0", so only
         * online can be null after this constructor. Port and timeout use -1, rssi and level use
         * 0.
         */
        public DeviceInfo2(String deviceId) {
            this.deviceId = deviceId;
            this.deviceName = "";
            this.online = null;
            this.ipAddress = "";
            this.port = -1;
            this.label = "";
            this.user = "";
            this.userPassword = "";
            this.rssi = 0;
            this.timeout = -1;
            this.level = 0;
            this.typeName = "";
            this.version = "0.0.0";
        }

        /**
         * Copies each field by reference; all fields are Strings, a Boolean or ints, which are
         * immutable, so the copy stays independent of the source. A null argument throws
         * NullPointerException.
         */
        public DeviceInfo2(DeviceInfo2 info) {
            this.deviceId = info.deviceId;
            this.deviceName = info.deviceName;
            this.online = info.online;
            this.ipAddress = info.ipAddress;
            this.port = info.port;
            this.label = info.label;
            this.user = info.user;
            this.userPassword = info.userPassword;
            this.rssi = info.rssi;
            this.level = info.level;
            this.timeout = info.timeout;
            this.typeName = info.typeName;
            this.version = info.version;
        }

    }

    public static class DeviceEntry extends ServerAddress {
        public final DeviceType deviceType;
        public final String connectionName;

        /**
         * Package-private, so only code in package connect can build entries this way.
         */
        DeviceEntry(String scheme, String host, String connectionName, String path, String query, DeviceType deviceType,String fragment) {
            // The super constructor takes fragment third, while this constructor takes it last;
            // the two orders differ, and swapping adjacent String arguments still compiles.
            super(scheme, host, fragment, path, query);
            this.connectionName = connectionName;
            this.deviceType = deviceType;
        }

        /**
         * Takes the address parts from an existing ServerAddress; the type becomes UNKNOWN and
         * connectionName stays null.
         */
        DeviceEntry(ServerAddress serverAddress) {
            super(serverAddress.scheme, serverAddress.host, serverAddress.fragment, serverAddress.path, serverAddress.query);
            this.deviceType = DeviceType.UNKNOWN;
            this.connectionName = null;
        }
    }
}
