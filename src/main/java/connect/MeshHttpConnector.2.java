/*
 * Defines the data holders a connector built on HttpConnectorBase uses: device groups keyed by
 * string, client entries split across four lists, client, access and Wi-Fi settings, device
 * address entries and an encryption enum. Each nested class has only a constructor that stores its
 * arguments, so these types carry data between callers without logic of their own. Six of the
 * classes implement Serializable, and the two collection holders among them contain only
 * Serializable element types.
 */
package connect;

import android.content.Context;
import android.os.Handler;

import config.AppConfig;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import com.lorsara.connector.ServerAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshHttpConnector extends HttpConnectorBase {

    /**
     * Adds no fields. As its own subtype of KeyValuePair, a failure can be told apart by type
     * while being built exactly like any other pair.
     */
    public static class ConnectFailure extends KeyValuePair {
        public ConnectFailure(String key, String value) {
            super(key, value);
        }
    }

    /**
     * Fixed when the class is initialised, so changing AppConfig.isDebug afterwards does not
     * change this constant.
     */
    private static final boolean DEBUG = AppConfig.isDebug;

    private boolean fwdetNeeded;

    /**
     * count is stored separately and is not checked against devices.size(). Both values are
     * whatever the caller passes. The whole group can be serialized because HashMap and DeviceInfo
     * are both Serializable.
     */
    public static class GroupInfo implements Serializable{
        public int count;
        public HashMap<String, DeviceInfo> devices;

        public GroupInfo(int count, HashMap<String, DeviceInfo> devices){
            this.count = count;
            this.devices = devices;
        }
    }


    /**
     * The final fields stop the lists from being replaced, but their contents can still change.
     * The constructor keeps the caller's list references rather than copies, and it accepts null
     * for any of them.
     */
    public static class EntryLists{
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        public EntryLists(ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth){
            this.clients24g = clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = fourth;
        }
    }

    /**
     * Same shape as EntryLists but with String elements. The same reference and null rules apply.
     */
    public static class StringLists{
        public final ArrayList<String> first;
        public final ArrayList<String> second;
        public final ArrayList<String> third;
        public final ArrayList<String> fourth;

        public StringLists(ArrayList<String> first, ArrayList<String> second, ArrayList<String> third, ArrayList<String> fourth){
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    /**
     * key and value are fixed at construction, while label stays mutable so it can be reassigned
     * on an existing entry.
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

    public static class DeviceInfo implements Serializable{
        public String host;
        public String deviceType;
        public String address;
        public int index;

        public DeviceInfo(String host, String type, String address, int index){
            this.host = host;
            this.deviceType = type;
            this.address = address;
            this.index = index;
        }
    }

    /**
     * port and port2 are plain ints with no range check, so any int value is stored as given.
     */
    public static class ClientInfo implements Serializable{
        public String name;
        public String mac;
        public String ip;
        public int port;
        public String model;
        public int port2;

        public ClientInfo(String name, String mac, String ip, int port, String model, int port2) {
            this.name = name;
            this.mac = mac;
            this.ip = ip;
            this.port = port;
            this.model = model;
            this.port2 = port2;
        }
    }

    /**
     * Serializable as a whole because both ArrayList and ClientInfo are.
     */
    public static class DeviceGroup implements Serializable{
        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String groupName, ArrayList<ClientInfo> devices){
            this.groupName = groupName;
            this.devices = devices;
        }
    }


    public static class AccessSettings implements Serializable{
        public boolean enabled;
        public int code;
        public String ssid;
        public String encryption;
        public String changeLog;
        public String bandwidth;

        public AccessSettings(boolean enabled, int code, String ssid, String encryption, String changeLog, String bandwidth) {
            this.enabled = enabled;
            this.code = code;
            this.ssid = ssid;
            this.encryption = encryption;
            this.changeLog = changeLog;
            this.bandwidth = bandwidth;
        }
    }

    /**
     * Unlike AccessSettings, this is not Serializable. Its admin credentials are held as plain
     * mutable String fields.
     */
    public static class ClientSettings{
        public String adminUsername;
        public String adminPassword;
        public boolean enabled;
        public String address;
        public String address2;
        public String gateway;
        public String dns;

        public ClientSettings( String adminUsername, String adminPassword, boolean enabled, String address, String address2, String gateway, String dns) {
            this.adminUsername = adminUsername;
            this.adminPassword = adminPassword;
            this.enabled = enabled;
            this.address = address;
            this.address2 = address2;
            this.gateway = gateway;
            this.dns = dns;
        }
    }

    /**
     * Every field is final, so a WifiSettings cannot change once built. Changing one setting means
     * constructing a new instance.
     */
    public static class WifiSettings{
        public final String name;
        public final String adminPassword;
        public final String encryptionType;
        public final String guestSsid;
        public final String guestPassword;
        public final String bandwidth;
        public final int channel;

        public WifiSettings(String name, String adminPassword, String encryptionType, String guestSsid
                , String guestPassword,  String bandwidth, int channel) {
            this.name = name;
            this.adminPassword = adminPassword;
            this.encryptionType = encryptionType;
            this.guestSsid = guestSsid;
            this.guestPassword = guestPassword;
            this.bandwidth = bandwidth;
            this.channel = channel;
        }
    }

    public static class DeviceEntry extends ServerAddress {

        public final DeviceType deviceType;
        public final String connectionName;
        /**
         * The arguments reach ServerAddress in the order scheme, host, fragment, path, query, so
         * fragment moves from last place here to third place in the super call.
         */
        DeviceEntry(String scheme, String host, String connectionName, String path, String query, DeviceType deviceType, String fragment) {
            super(scheme, host, fragment, path, query);
            this.connectionName = connectionName;
            this.deviceType = deviceType;
        }
        /**
         * Takes five fields from an existing ServerAddress. The result always has deviceType
         * UNKNOWN and a null connectionName, so any code that reads connectionName must handle
         * null.
         */
        DeviceEntry(ServerAddress address) {
            super(address.uid, address.ddns, address.port, address.id, address.name);
            this.deviceType = DeviceType.UNKNOWN;
            this.connectionName = null;
        }
    }

    /**
     * ENC_UNKNOWN is declared first, so it has ordinal 0 and comes first in values().
     */
    public enum EncryptionType {
        ENC_UNKNOWN, ENC_NONE, ENC_WPA_AES, ENC_WPA_TKIP, ENC_WPA, ENC_WPA2_AES, ENC_WPA2_TKIP, ENC_WPA2
    }

}
