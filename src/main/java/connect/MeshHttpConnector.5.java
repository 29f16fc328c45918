/*
 * Declares plain value holders nested in an HttpConnectorBase subclass: lists of client entries or
 * strings, user groups and their clients, firewall groups with per-device details, access and
 * client settings, connection failures, access credentials, a connection target and an encryption
 * enum. Each constructor copies its arguments straight into fields, with no checks, copies or
 * defaults, so null or empty input is stored as given. Most holders implement Serializable.
 * EntryLists, StringLists, Marker, ClientSettings, AccessInfo and ConnectionTarget do not.
 */
package connect;

import android.os.Handler;

import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import common.AppConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshHttpConnector extends HttpConnectorBase {
    /**
     * A static final field is assigned once, when the class initializes, so a later change to
     * AppConfig.debugEnabled is not seen here.
     */
    private final static boolean DEBUG = AppConfig.debugEnabled;
    private final static String TAG = "EnMeshHttpConnector";

    /**
     * Holds four ClientEntry lists by reference. The fields are final, but the lists stay mutable
     * and may be null, because the constructor stores whatever it is given.
     */
    public static class EntryLists {
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        public EntryLists(ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates,
                          ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth) {
            this.clients24g = clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = fourth;
        }
    }

    /**
     * Key and value are fixed after construction. Only label can be reassigned later.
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
     * Follows the same pattern as EntryLists, for String lists: final references to lists that
     * stay mutable and may be null.
     */
    public static class StringLists {
        public final ArrayList<String> first;
        public final ArrayList<String> second;
        public final ArrayList<String> third;
        public final ArrayList<String> fourth;

        public StringLists(ArrayList<String> first, ArrayList<String> second,
                           ArrayList<String> third, ArrayList<String> fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    /**
     * Declares no fields or methods, so instances differ only by type and identity.
     */
    public static class Marker {
    }

    ////////////////////////////// User Group //////////////////////////////////

    public static class DeviceGroup implements Serializable {
        /**
         * Both fields are public and non-final, so holders may rename the group or swap the list.
         * The list passed in is kept as is, not copied.
         */
        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String groupName, ArrayList<ClientInfo> devices) {
            this.groupName = groupName;
            this.devices = devices;
        }
    }

    public static class ClientInfo implements Serializable {
        public String name;
        public String mac;
        public String ip;
       public int port;
       public String model;
        public int port2;

        /**
         * The model argument sits between the two port arguments. A call such as new ClientInfo(n,
         * m, ip, 80, model, 443) puts 80 in port and 443 in port2, so positional calls must keep
         * this order.
         */
        public ClientInfo(String name, String mac, String ip, int port, String model, int port2) {
            this.name = name;
            this.mac = mac;
            this.ip = ip;
            this.port = port;
            this.model = model;
            this.port2 = port2;
        }
    }

    //////////////////////////// Mesh Firewall ///////////////////////////////////

    public static class FirewallRuleIndex implements Serializable {
        public int code;
        public String name;

        public FirewallRuleIndex(int code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public static class GroupInfo implements Serializable {
        public int count;
        public HashMap<String, DeviceInfo> devices;

        /**
         * Count is stored separately and is not derived from devices.size(), so the two can
         * disagree unless callers keep them in step.
         */
        public GroupInfo(int count, HashMap<String, DeviceInfo> devices) {
            this.count = count;
            this.devices = devices;
        }
    }

    public static class DeviceInfo implements Serializable {
        public String host;
        public String deviceType;
        public String address;
        public int index;

        public DeviceInfo(String host, String deviceType, String address, int index) {
            this.host = host;
            this.deviceType = deviceType;
            this.address = address;
            this.index = index;
        }
    }

    public static class DeviceDetail implements Serializable {
        public final String name;
        public final String address;
        public boolean active;
        public boolean online;
        public boolean blocked  ;
        public boolean blockAll;
        public int level;
        public String note;
        /**
         * Index, name and address are final. Every flag and the level, note and fromTime stay
         * writable after construction.
         */
        public final int index;
        public String fromTime;

        public boolean blockVideoMedia;
        public boolean blockSocialMedia;
        public boolean blockCustomUrl;

        /**
         * The parameter order differs from the field order. Index comes first, blockAll comes
         * before active, and three block flags sit next to each other. Swapping two adjacent
         * booleans still compiles, for example passing blockVideoMedia where blockSocialMedia is
         * expected, so check call sites carefully.
         */
        public DeviceDetail(int index, String name, String address, boolean blockAll, boolean active,
                            boolean blocked, boolean blockSocialMedia, boolean blockCustomUrl,
                            boolean blockVideoMedia, int level, boolean online, String fromTime,
                            String note) {

            this.index = index;
            this.name = name;
            this.address = address;
            this.blockAll = blockAll;
            this.blocked = blocked;
            this.active = active;
            this.blockVideoMedia = blockVideoMedia;
            this.blockSocialMedia = blockSocialMedia;
            this.blockCustomUrl = blockCustomUrl;
            this.level = level;
            this.online = online;
            this.fromTime = fromTime;
            this.note = note;
        }
    }

    public static class AccessSettings implements Serializable {

        public int code;
        public boolean enabled;
        public String ssid;
        public String encryption;
        public String changeLog;
        public String bandwidth;

        /**
         * The constructor takes enabled before code, the reverse of the field declaration order.
         */
        public AccessSettings(boolean enabled, int code, String ssid, String encryption,
                              String changeLog, String bandwidth) {
            this.enabled = enabled;
            this.code = code;
            this.ssid = ssid;
            this.encryption = encryption;
            this.changeLog = changeLog;
            this.bandwidth = bandwidth;

        }
    }

    /**
     * Unlike most neighbouring holders, this one is not Serializable. It keeps the admin username
     * and password as plain Strings in public mutable fields.
     */
    public static class ClientSettings {
        public String adminUsername, adminPassword, address, address2, gateway, dns;
        public boolean enabled;


        public ClientSettings(String adminUsername, String adminPassword, boolean enabled, String address,
                              String address2, String gateway, String dns) {
            this.adminUsername = adminUsername;
            this.adminPassword = adminPassword;
            this.enabled = enabled;
            this.address = address;
            this.address2 = address2;
            this.gateway = gateway;
            this.dns = dns;
        }
    }

    //////////////////////////////// Mesh Firmware ////////////////////////////////


    public static class ConnectFailure extends KeyValuePair {

        /**
         * Adds no state of its own. It only forwards key and value to KeyValuePair, giving
         * failures a distinct type.
         */
        public ConnectFailure(String key, String value) {
            super(key, value);
        }
    }

    public static class AccessInfo {
        public final String user,
                password,
                token;

        /**
         * All three fields are final, so a changed user, password or token needs a new instance.
         */
        public AccessInfo(String user, String password, String token) {
            this.user = user;
            this.password = password;
            this.token = token;
        }
    }

    public static class ConnectionTarget {
        public final String host;
        public final String path;
        public final int port;
        public final String path2;

        /**
         * This constructor is package-private, so only code in package connect can create a
         * target. The arguments run host, path, port, path2.
         */
        ConnectionTarget(String host, String path, int port, String path2) {
            this.host = host;
            this.path = path;
            this.port = port;
            this.path2 = path2;
        }
    }

    /**
     * Has eight constants. ordinal() follows declaration order, with ENC_UNKNOWN at 0 and ENC_WPA2
     * at 7, so inserting or reordering constants changes those values.
     */
    public enum Encryption {
        ENC_UNKNOWN,
        ENC_NONE,
        ENC_WPA_AES,
        ENC_WPA_TKIP,
        ENC_WPA,
        ENC_WPA2_AES,
        ENC_WPA2_TKIP,
        ENC_WPA2
    }

    ////////////////////////////Mesh SpeedTest /////////////////////////////////////

    /////////////////////////// Mesh TraceRoute /////////////////////////////////////

}
