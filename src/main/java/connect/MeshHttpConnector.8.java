/*
 * Declares an HTTP connector built on HttpConnectorBase that keeps a weakly held Android Context
 * and an optional SocketFactory, together with the nested value types and enums it uses to carry
 * device, client, session, access and route data. Nearly all nested types are plain holders whose
 * constructors assign their arguments straight to public fields, with no checks. Lists and maps
 * passed in are stored by reference, so later changes made by the caller show through the holder.
 * Most holders implement Serializable, so they can be written out, for example as Intent or Bundle
 * extras.
 */
package connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.MelbeRel.EnMesh.model.BeaconInfo;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import com.lorsara.connector.ServerAddress;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshHttpConnector extends HttpConnectorBase
{
    /**
     * Read from AppConfig.Flags.isDebug once, when this class is initialized, and fixed after
     * that.
     */
    private final static boolean DEBUG = AppConfig.Flags.isDebug;

    /**
     * A WeakReference does not keep the Context alive, so get() can return null once the Context
     * has been collected, and every reader has to check for that.
     */
    private WeakReference<Context> wContext;

    /**
     * Stays null until something assigns a factory.
     */
    private SocketFactory socketFactory = null;



    public static class Marker {
    }


    /**
     * Passes key and value to KeyValuePair unchanged, and adds only a distinct type so that
     * failure pairs can be told apart from other pairs.
     */
    public static class ConnectFailure extends KeyValuePair
    {
        public ConnectFailure(String key, String value) { super(key, value); }
    }


    public static class DeviceEntry extends ServerAddress
    {
        public final DeviceType deviceType;

        public final String connectionName;


        /**
         * ServerAddress receives scheme, host, fragment, path and query in that order, which is
         * not the order of this constructor's parameters; connectionName and deviceType are kept
         * only in this subclass.
         */
        DeviceEntry(String scheme, String host, String connectionName, String path, String query, DeviceType deviceType, String fragment) {
            super(scheme, host, fragment, path, query);

            this.connectionName = connectionName;

            this.deviceType = deviceType;
        }


        /**
         * Copies uid, ddns, port, id and name from addr; the two DeviceEntry fields are never
         * taken from addr, even when addr is itself a DeviceEntry, and become UNKNOWN and null.
         */
        DeviceEntry(ServerAddress addr) {
            super(addr.uid, addr.ddns, addr.port, addr.id, addr.name);

            this.deviceType = DeviceType.UNKNOWN;
            this.connectionName = null;
        }

    }






    /**
     * deviceType is a free String here, not the DeviceType enum, so any mapping between the two is
     * left to the code that fills this holder.
     */
    public static class DeviceInfo implements Serializable {
        public String host, deviceType, address;
        public int index;

        public DeviceInfo(String host, String deviceType, String address, int index) {
            this.host = host;
            this.deviceType = deviceType;
            this.address = address;
            this.index = index;
        }
    }



    /**
     * Holds an integer code together with its display name.
     */
    public static class FirewallRuleIndex implements Serializable {

        public int code;
        public String name;

        public FirewallRuleIndex(int code, String name) {
            this.code = code;
            this.name = name;
        }

    }





    public static class DeviceSettings implements Serializable {

        public int channel;
        public int wanPortStatus;
        public int internetStatus;
        public String ssid, key, mac;
        public int regularDomain;
        public int rssi, quality;

        /**
         * The parameter order differs from the field order: ssid comes before regularDomain and
         * key. Callers must follow this signature, because the compiler cannot catch swapped int
         * or String arguments.
         */
        public DeviceSettings(int channel, int wanPortStatus, int internetStatus, String ssid, int regularDomain, String key, String mac, int rssi, int quality) {
            this.channel = channel;
            this.wanPortStatus = wanPortStatus;
            this.internetStatus = internetStatus;
            this.ssid = ssid;

            this.regularDomain = regularDomain;
            this.key = key;
            this.mac = mac;
            this.rssi = rssi;

            this.quality = quality;
        }
    }


    /**
     * Holds a flag, a time string and a list of id and label items.
     */
    public static class SessionInfo implements Serializable {
        public static class ItemEntry implements Serializable {
            public int id;
            public String label;

            public ItemEntry(int id, String label) {
                this.id = id;
                this.label = label;
            }
        }

        public boolean enabled;
        public String currentTime;
        public ArrayList<ItemEntry> items;

        /**
         * The no-argument form leaves enabled false and currentTime and items null, so readers
         * must handle a null items list.
         */
        public SessionInfo() {
        }

        public SessionInfo(boolean enabled, String currentTime, ArrayList<ItemEntry> items) {
            this.enabled = enabled;
            this.currentTime = currentTime;
            this.items = items;
        }

    }



    /**
     * count is stored apart from the map, and nothing here keeps it equal to map.size().
     */
    public static class SessionTable implements Serializable {
        public int count;
        public HashMap<String, DeviceInfo> map;

        public SessionTable(int count, HashMap<String, DeviceInfo> map) {
            this.count = count;
            this.map = map;
        }

    }



    /**
     * Groups ClientInfo objects under a name, keeping the caller's list itself.
     */
    public static class DeviceGroup implements Serializable {
        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String groupName, ArrayList<ClientInfo> devices) {
            this.groupName = groupName;
            this.devices = devices;
        }
    }




    /**
     * key and value are fixed once created, but label can be reassigned later, for example after a
     * rename.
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
     * Holds two separate port numbers, port and port2, each set from its own argument.
     */
    public static class ClientInfo implements Serializable {
        public String name;
        public String mac, ip;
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
     * Unlike its ClientEntry elements, this holder is not Serializable. Its four list references
     * are final, but the lists themselves stay mutable.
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
     * Both fields are final, so an instance cannot change after it is built.
     */
    public static class TaggedFlag implements Serializable {
        public final String name;
        public final boolean enabled;

        public TaggedFlag(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }
    }


    /**
     * UNKNOWN is the value DeviceEntry(ServerAddress) assigns, because a plain address carries no
     * type.
     */
    public enum DeviceType { UNKNOWN, IPCAM, ROUTER }


    /**
     * Reordering these constants changes ordinal() and the order of values(), so any stored
     * ordinal would then map to a different constant.
     */
    public enum EncryptionType {
        ENC_UNKNOWN,
        ENC_NONE,

        ENC_WPA_AES,
        ENC_WPA_TKIP,
        ENC_WPA,

        ENC_WPA2_AES,
        ENC_WPA2_TKIP,
        ENC_WPA2
    }


    /**
     * Keeps user, password and token in final fields. It is not Serializable, so it cannot travel
     * in the same way as the Serializable holders.
     */
    public static class AccessInfo {
        public final String user;
        public final String password;
        public final String token;

        public AccessInfo(String user, String password, String token) {
            this.user = user;
            this.password = password;
            this.token = token;
        }
    }




    /**
     * encryption is kept as a String, not as EncryptionType.
     */
    public static class AccessSettings implements Serializable {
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
     * Not Serializable, unlike most holders here.
     */
    public static class DeviceRecord {
        public int id;
        public String name;
        public String model;
        public String mac;
        public int status;
        public String ip;
        public String netmask;
        public String gateway;
        public int role;
        public String dns1;
        public String dns2;
        public String firmware;
        public String hardware;
        public String serial;
        public String location;
        public String uptime;
        public String version;
        public String description;

        /**
         * Eighteen positional arguments, many of them adjacent Strings, such as ip, netmask,
         * gateway, dns1 and dns2; swapping two of them compiles without error, so match this order
         * exactly.
         */
        public DeviceRecord(int id, String name, String model, String mac, int status, String ip, String netmask, String gateway, int role, String dns1,
                            String dns2, String firmware, String hardware, String serial, String location, String uptime, String version, String description) {
            this.id = id;
            this.name = name;
            this.model = model;
            this.mac = mac;
            this.status = status;
            this.ip = ip;
            this.netmask = netmask;
            this.gateway = gateway;
            this.role = role;
            this.dns1 = dns1;
            this.dns2 = dns2;
            this.firmware = firmware;
            this.hardware = hardware;
            this.serial = serial;
            this.location = location;
            this.uptime = uptime;
            this.version = version;
            this.description = description;
        }
    }


    /**
     * Has no constructor, so every int starts at 0 and every String at null until a caller assigns
     * it.
     */
    public static class StatusInfo implements Serializable {
        public int ntpUsedIndex;
        public int cpu;
        public int timeZoneId;
        public String ntpServer;
        public int autoDetection;
        public int year, month, day, hour, minute, second;
        public String currentSysTime;
        public int dayLightSaving;
    }


    /**
     * Four final references to mutable lists, identified only by their position.
     */
    public static class StringLists {
        public final ArrayList<String> first, second, third, fourth;

        public StringLists(ArrayList<String> first, ArrayList<String> second, ArrayList<String> third, ArrayList<String> fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }


    /**
     * Serializing this holder writes every BeaconInfo in the list, so it fails with
     * NotSerializableException if an element's class is not serializable.
     */
    public static class ClientList implements Serializable {
        public ArrayList<BeaconInfo> beacons;

        public ClientList(ArrayList<BeaconInfo> beacons) {
            this.beacons = beacons;
        }
    }


    public static class RouteInfo implements Serializable {
        public String mac;
        public String bssid;
        public int channel;
        public String mode;
        public int hopCount;

        /**
         * Stores the mac, bssid, channel, mode and hop count exactly as passed, with no range
         * checks.
         */
        public RouteInfo(String mac, String bssid, int channel, String mode, int hopCount) {
            this.mac = mac;
            this.bssid = bssid;
            this.channel = channel;
            this.mode = mode;
            this.hopCount = hopCount;
        }
    }


    /**
     * Wraps the caller's RouteInfo list itself; it does not copy it.
     */
    public static class RouteList implements Serializable {
        public ArrayList<RouteInfo> results;

        public RouteList(ArrayList<RouteInfo> results) {
            this.results = results;
        }
    }


}
