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

/**
 * Connector for mesh devices. It builds socket factories bound to a chosen Android network, and it
 * nests the value types that the device parsers fill.
 */
public class MeshHttpConnector extends HttpConnectorBase
{
    /**
     * Log calls below run only while this flag is true. They have no other effect.
     */
    private final static boolean DEBUG = AppConfig.Flags.isRelease;

    /**
     * Held weakly, so this connector never keeps the Context from being collected. Once it is
     * collected, getSocket6Factory falls back to the last cached factory.
     */
    private WeakReference<Context> wContext;

    /**
     * Result of the last full lookup in getSocket6Factory. That lookup stores null too, so a
     * failed lookup clears the cache.
     */
    private SocketFactory socketFactory = null;


    /**
     * No action is taken here when the tunnel shuts down.
     */
    @Override
    protected void onTunnelShutdown(int disconnect) {
    }


    /**
     * No action is taken here on a check-alive result.
     */
    @Override
    protected void onCheckAliveResult() {
    }

    /**
     * Returns a factory tied to one network's interface. A negative networkState means the first
     * connected network of any type whose interface yields a factory. Zero or more means the first
     * network whose type equals that value, whatever its state. Returns null when the OS is too
     * old, there is no context and no cache, the network list is missing, or nothing matches.
     */
    @Override
    public SocketFactory getSocket6Factory(int networkState)
    {
        // Network, getAllNetworks and getLinkProperties(Network) need API 21. Below that no
        // network can be picked, and the cache is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if (DEBUG)
                Log.e("EnMeshHttpConnector", "getSocket6Factory: Cannot get network name since SDK < 21.");

            return null;
        }

        // A null reference and a collected Context are handled the same way.
        final Context context = (wContext == null) ? null : wContext.get();

        // With no Context, the factory from the last lookup is reused as it is, even if its
        // network has since changed.
        if (context == null)
        {
            if (socketFactory != null)
                return socketFactory;

            if (DEBUG)
                Log.e("EnMeshHttpConnector", "getSocket6Factory: no context!");

            return null;
        }


        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Either a missing ConnectivityManager or a null network array ends the lookup here.
        final Network[] networks = (cm == null) ? null : cm.getAllNetworks();

        if (networks == null)
        {
            if (DEBUG)
                Log.e("EnMeshHttpConnector", "getSocket6Factory: fail to get network info!");

            return null;
        }


        if (DEBUG)
            Log.e("EnMeshHttpConnector", "getSocket6Factory: available networks (" + networks.length + ")");


        SocketFactory factory = null;


        // A negative type takes the first connected network, otherwise the first network of that type
        for (Network net : networks)
        {
            final NetworkInfo info = cm.getNetworkInfo(net);


            // With a type requested, networks of any other type are skipped before any state
            // check.
            if ((networkState >= 0) && (info.getType() != networkState))
                continue;


            // In any-network mode only CONNECTED networks are tried. A connected network whose
            // interface gives no factory does not stop the loop, so the next connected one is
            // tried.
            if ((networkState < 0) && (info.getState() == NetworkInfo.State.CONNECTED))
            {
                final LinkProperties netLinks = cm.getLinkProperties(net);

                if (DEBUG)
                    Log.d("EnMeshHttpConnector", "getSocket6Factory: connected network found " + info.getTypeName() + ", " + netLinks.getInterfaceName());


                // Delegates to the overload that takes an interface name.
                factory = getSocket6Factory(netLinks.getInterfaceName());
            }
            else
            if (networkState >= 0)
            {
                final LinkProperties netLinks = cm.getLinkProperties(net);

                if (DEBUG)
                    Log.d("EnMeshHttpConnector", "getSocket6Factory: network found (" + info.getState().name() + ") " + info.getTypeName() + ", " + netLinks.getInterfaceName() + " (" + networkState + ").");


                factory = getSocket6Factory(netLinks.getInterfaceName());
            }
            else
            if (DEBUG)
            {
                Log.w("EnMeshHttpConnector", "getSocket6Factory: network (" + networkState + ") not connected!");
            }

            // Any-network mode stops at the first non-null factory. Type mode stops at the first
            // network of that type, even if its factory came back null.
            if ((factory != null) || (networkState >= 0))
                break;
        }


        if (DEBUG && (factory == null) && (networkState >= 0))
            Log.w("EnMeshHttpConnector", "getSocket6Factory: network (" + networkState + ") not found!");


        // Written only when a Context was available, so the no-context path above keeps serving
        // this value.
        socketFactory = factory;

        return factory;
    }

    public static class Marker {
    }

    @Override
    public String getLoginTag() {
        return "Login";
    }


    /**
     * A key/value pair used to report a connect failure.
     */
    public static class ConnectFailure extends KeyValuePair
    {
        public ConnectFailure(String key, String value) { super(key, value); }
    }


    /**
     * A server address plus the kind of device and a connection name.
     */
    public static class DeviceEntry extends ServerAddress
    {
        public final DeviceType deviceType;

        public final String connectionName;


        /**
         * The parameter order differs from the superclass: fragment comes last here, but third in
         * the super call. Callers must follow this constructor's order.
         */
        DeviceEntry(String scheme, String host, String connectionName, String path, String query, DeviceType deviceType, String fragment) {
            super(scheme, host, fragment, path, query);

            this.connectionName = connectionName;

            this.deviceType = deviceType;
        }


        /**
         * Copies the address fields of addr. The device type becomes UNKNOWN and the connection
         * name null.
         */
        DeviceEntry(ServerAddress addr) {
            super(addr.scheme, addr.host, addr.fragment, addr.path, addr.query);

            this.deviceType = DeviceType.UNKNOWN;
            this.connectionName = null;
        }

    }

    /**
     * Returns null for a missing key, a wrong-typed value or a null parent, because every
     * exception is caught. With org.json coercion, a non-string value comes back as its string
     * form.
     */
    private static String parseJSONString(JSONObject parent, String tag) {

        try
        {
            JSONObject child = parent;

            return child.getString(tag);
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null on failure, like parseJSONString. org.json also accepts numeric strings and
     * truncates doubles toward zero; for example, 3.9 gives 3.
     */
    private static Integer parseJSONInteger(JSONObject parent, String tag) {

        try
        {
            JSONObject child = parent;

            return child.getInt(tag);
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null on failure. org.json also accepts the strings "true" and "false", ignoring
     * case.
     */
    private static Boolean parseJSONBoolean(JSONObject parent, String tag) {

        try
        {
            JSONObject child = parent;

            return child.getBoolean(tag);
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Only JSONException is caught. A null parent therefore throws, unlike the string, int and
     * boolean helpers. The failure is not logged.
     */
    private static JSONObject parseJSONObject(JSONObject parent, String tag) {

        try
        {
            return parent.getJSONObject(tag);
        }
        catch (JSONException e) {
        }

        return null;
    }


    /**
     * The only helper that logs its failure. It returns null for a missing or non-array value and,
     * since any exception is caught, also for a null parent.
     */
    private static JSONArray parseJSONArray(JSONObject parent, String tag) {

        try
        {
            return parent.getJSONArray(tag);
        }
        catch (JSONException e) {
            FileLogger.logException("EnMeshHttpConnector", e);
        }
        catch (Exception e) {
            FileLogger.logException("EnMeshHttpConnector", e);
        }

        return null;
    }


    /**
     * One device per entry. SessionTable keys these by string.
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
     * Every field is kept exactly as passed; lists and arrays are stored by reference, not copied.
     */
    public static class FirewallRule implements Serializable {

        public int version;
        public String hostname;
        public boolean dhcp;
        public ArrayList<String> dnsServers;
        public boolean upnp;
        public boolean wps;
        public boolean guest;

        public boolean firewall;
        public boolean ipv6;
        public ArrayList<String> allowedMacs;
        public ArrayList<String> blockedMacs;
        public ArrayList<String> portForwards;
        public ArrayList<String> staticRoutes;

        public boolean dmz;
        public boolean vpn;
        public int mtu;
        public int txPower;
        public int channel;
        public int bandwidth;

        public String region;
        public boolean flags[];
        public String password;

        public ArrayList<Integer> ports;

        public FirewallRule(int version, String hostname, boolean dhcp, ArrayList<String> dnsServers, boolean upnp, boolean wps, boolean guest,
            boolean firewall, boolean ipv6, ArrayList<String> allowedMacs, ArrayList<String> blockedMacs, ArrayList<String> portForwards, ArrayList<String> staticRoutes,
            boolean dmz, boolean vpn, int mtu, int txPower, int channel, int bandwidth, String region, boolean[] flags, String password, ArrayList<Integer> ports) {

            this.version = version;
            this.hostname = hostname;
            this.dhcp = dhcp;
            this.dnsServers = dnsServers;
            this.upnp = upnp;
            this.wps = wps;
            this.guest = guest;

            this.firewall = firewall;
            this.ipv6 = ipv6;
            this.allowedMacs = allowedMacs;
            this.blockedMacs = blockedMacs;
            this.portForwards = portForwards;
            this.staticRoutes = staticRoutes;

            this.dmz = dmz;
            this.vpn = vpn;
            this.mtu = mtu;
            this.txPower = txPower;
            this.channel = channel;
            this.bandwidth = bandwidth;

            this.region = region;
            this.flags = flags;
            this.password = password;

            this.ports = ports;
        }

    }


    /**
     * Pairs a numeric code with a display name.
     */
    public static class FirewallRuleIndex implements Serializable {

        public int code;
        public String name;

        public FirewallRuleIndex(int code, String name) {
            this.code = code;
            this.name = name;
        }

    }


    public static class ChannelInfo implements Serializable {

        public int id;
        public String name;
        public boolean allowInternet;
        public boolean allowLan;
        public boolean active;

        public ChannelInfo(int id, String name, boolean allowInternet, boolean allowLan, boolean active) {

            this.id = id;
            this.name = name;
            this.allowInternet = allowInternet;
            this.allowLan = allowLan;
            this.active = active;
        }
    }


    /**
     * index, name and address are fixed once built; the other fields can be changed in place.
     */
    public static class DeviceDetail implements Serializable {

        public final int index;
        public final String name, address;
        public boolean blockAll;
        public boolean blocked, blockSocialMedia, active;
        public boolean blockVideoMedia, blockCustomUrl;
        public int level;
        public boolean online;
        public String fromTime, note;

        public DeviceDetail(int index, String name, String address, boolean blockAll, boolean blocked, boolean blockSocialMedia, boolean active, boolean blockVideoMedia, boolean blockCustomUrl, int level,
                            boolean online, String fromTime, String note) {

            this.index = index;
            this.name = name;
            this.address = address;
            this.blockAll = blockAll;

            this.blocked = blocked;
            this.blockSocialMedia = blockSocialMedia;
            this.active = active;
            this.blockVideoMedia = blockVideoMedia;

            this.blockCustomUrl = blockCustomUrl;
            this.level = level;
            this.online = online;
            this.fromTime = fromTime;

            this.note = note;
        }
    }


    /**
     * Holds three lists by reference; any of them may be null if the caller passes null.
     */
    public static class AccessControlTables implements Serializable {
        public ArrayList<ChannelInfo> channels;
        public ArrayList<DeviceDetail> details;
        public ArrayList<FirewallRuleIndex> ruleIndexes;

        public AccessControlTables(ArrayList<ChannelInfo> channels, ArrayList<DeviceDetail> details, ArrayList<FirewallRuleIndex> ruleIndexes) {
            this.channels = channels;
            this.details = details;
            this.ruleIndexes = ruleIndexes;
        }
    }


    public static class DeviceSettings implements Serializable {

        public int channel;
        public int wanPortStatus;
        public int internetStatus;
        public String ssid, key, mac;
        public int regularDomain;
        public int rssi, quality;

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
     * Serializable; ItemEntry is too, so a whole SessionInfo with its items can be serialized.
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
         * Leaves enabled false and currentTime and items null.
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
     * Parcelable, so it can be passed in Intents and Bundles.
     */
    public static class MeshNodeInfo implements Parcelable {
        public static final Parcelable.Creator<MeshNodeInfo> CREATOR = new Parcelable.Creator<MeshNodeInfo>() {
            @Override
            public MeshNodeInfo createFromParcel(Parcel in) { return new MeshNodeInfo(in); }
            @Override
            public MeshNodeInfo[] newArray(int size) { return new MeshNodeInfo[size]; }
        };

        public String id, name, type;
        public String mac, ip, netmask, gateway, dns;
        public int x, y, z, rotation;
        public int level;
        public String label;
        public int count;
        public String tag, note;

        /**
         * level is set here, but writeToParcel and the Parcel constructor do not touch it.
         */
        MeshNodeInfo(String id, String name, String type, String mac, String ip, String netmask, String gateway, String dns, int x,
                     int y, int z, int rotation, int level, String label, int count, String tag, String note) {

            this.id = id;
            this.name = name;
            this.type = type;
            this.mac = mac;

            this.ip = ip;
            this.netmask = netmask;
            this.gateway = gateway;
            this.dns = dns;

            this.x = x;
            this.y = y;
            this.z = z;
            this.rotation = rotation;
            this.level = level;

            this.label = label;
            this.count = count;
            this.tag = tag;

            this.note = note;
        }


        /**
         * Zero: no file descriptors are written.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor's read order field for field. Note
         * that dns is written before gateway, unlike the field order.
         */
        @Override
        public void writeToParcel(Parcel out, int flag) {
            out.writeString(id);
            out.writeString(name);
            out.writeString(type);
            out.writeString(mac);

            out.writeString(ip);
            out.writeString(netmask);
            out.writeString(dns);
            out.writeString(gateway);

            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(z);
            out.writeInt(rotation);

            out.writeString(label);
            out.writeInt(count);
            out.writeString(tag);

            out.writeString(note);
        }


        /**
         * Reads in the same order as writeToParcel; any change to one must be made to the other.
         * level is not read and stays 0.
         */
        protected MeshNodeInfo(Parcel in) {
            id = in.readString();
            name = in.readString();
            type = in.readString();
            mac = in.readString();

            ip = in.readString();
            netmask = in.readString();
            dns = in.readString();
            gateway = in.readString();

            x = in.readInt();
            y = in.readInt();
            z = in.readInt();
            rotation = in.readInt();

            label = in.readString();
            count = in.readInt();
            tag = in.readString();

            note = in.readString();
        }


    }


    /**
     * count is stored apart from map.size(); nothing here keeps the two equal.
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
     * The three lists are held by reference and are not checked against each other.
     */
    public static class MeshUserProfile implements Serializable {
        public int id;
        public String ssid;
        public boolean enabled, hidden, roaming;
        public ArrayList<Integer> channels;
        public ArrayList<String> names;
        public ArrayList<Integer> rates;

        public MeshUserProfile(int id, String ssid, boolean enabled, boolean hidden, boolean roaming, ArrayList<Integer> channels, ArrayList<String> names, ArrayList<Integer> rates) {
            this.id = id;
            this.ssid = ssid;
            this.enabled = enabled;
            this.hidden = hidden;
            this.roaming = roaming;
            this.channels = channels;
            this.names = names;
            this.rates = rates;
        }
    }


    /**
     * ClientInfo is Serializable, so the device list can be serialized with the group.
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
     * Immutable host, path and port, plus a second path.
     */
    public static class ConnectionTarget
    {
        public final String host;

        public final String path;

        public final int port;

        public final String path2;


        ConnectionTarget(String host, String path, int port, String path2) {

            this.host = host;
            this.path = path;
            this.port = port;
            this.path2 = path2;
        }

    }


    /**
     * Every field except token is final; token alone can be replaced after construction.
     */
    public static class ConnectionConfig implements Serializable
    {
        public final String name;

        public final Integer id;

        public final String host;

        public final String path;

        public final String realm;

        public final boolean secure;

        public final String user;

        public final String password;

        public final boolean enabled;

        public final Integer timeout;

        public final Integer retries;

        public final Integer port;

        public final Integer maxSize;

        public final boolean flags[];

        public final boolean ssl;

        public final boolean keepAlive;

        public final String label;

        public final Integer code;

        public final boolean hidden;

        public final boolean debug;

        public final boolean strict;

        public String token;

        public final int[] weights;

        public final int[] ports;


        public ConnectionConfig(String name, Integer id, String host, String path, String realm, boolean secure, String user, String password, boolean enabled, Integer timeout, Integer retries,
                                Integer port, Integer maxSize, boolean flags[], boolean ssl, boolean keepAlive, String label, Integer code, boolean hidden, int ports[],
                                boolean debug, boolean strict, String token, int weights[]) {

            this.name = name;
            this.id = id;
            this.host = host;
            this.path = path;

            this.realm = realm;
            this.secure = secure;
            this.user = user;
            this.password = password;

            this.enabled = enabled;
            this.timeout = timeout;
            this.retries = retries;
            this.port = port;

            this.maxSize = maxSize;
            this.flags = flags;
            this.ssl = ssl;
            this.keepAlive = keepAlive;

            this.label = label;
            this.code = code;
            this.hidden = hidden;
            this.ports = ports;

            this.debug = debug;
            this.strict = strict;
            this.token = token;
            this.weights = weights;
        }


        /**
         * Builds a config with only a name. id is 0, not null, unlike the other Integer fields.
         * Booleans are false, and the remaining references are null.
         */
        public ConnectionConfig(String name) {

            this.name = name;

            this.id = 0;

            this.host = null;
            this.path = null;

            this.realm = null;
            this.secure = false;
            this.user = null;
            this.password = null;

            this.enabled = false;
            this.timeout = null;
            this.retries = null;
            this.port = null;

            this.maxSize = null;
            this.flags = null;
            this.ssl = false;
            this.keepAlive = false;

            this.label = null;
            this.code = null;
            this.hidden = false;

            this.debug = false;
            this.strict = false;
            this.token = null;
            this.weights = null;

            this.ports = null;
        }

    }


    /**
     * key and value are fixed; label can be changed in place.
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
     * Not Serializable, unlike the entry types it holds. The four lists are kept by reference.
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


    public static class TaggedFlag implements Serializable {
        public final String name;
        public final boolean enabled;

        public TaggedFlag(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }
    }


    /**
     * UNKNOWN is what DeviceEntry gets when built from a plain ServerAddress.
     */
    public enum DeviceType { UNKNOWN, IPCAM, ROUTER }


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
     * Parallel per-setting arrays, stored by reference. Nothing here checks that names arrays
     * match their value arrays in length.
     */
    public static class RadioTable {

        public final int bands[];
        public final String bandNames[];

        public final EncryptionType encTypes[];

        public final EncryptionType encFallbacks[];

        public final int widths[];
        public final String widthNames[];

        public final EncryptionType encPrimary[];
        public final EncryptionType encSecondary[];

        public final int modes[];
        public final String modeNames[];

        public final EncryptionType encStrict[];
        public final EncryptionType encLegacy[];

        public final int powers[];
        public final int gains[];
        public final int limits[];
        public final int caps[];
        public final int flags[];
        public final int masks[];
        public final int offsets[];
        public final int steps[];
        public final int levels[];

        RadioTable(int bands[], String bandNames[],
               EncryptionType encTypes[], EncryptionType encFallbacks[],
               int widths[], String widthNames[],
               EncryptionType encPrimary[], EncryptionType encSecondary[],
               int modes[], String modeNames[],
               EncryptionType encStrict[],
               EncryptionType encLegacy[],
               int powers[], int gains[], int limits[], int caps[],
               int flags[], int masks[], int offsets[], int steps[], int levels[]) {

            this.bands = bands;
            this.bandNames = bandNames;

            this.encTypes = encTypes;

            this.encFallbacks = encFallbacks;

            this.widths = widths;
            this.widthNames = widthNames;

            this.encPrimary = encPrimary;
            this.encSecondary = encSecondary;

            this.modes = modes;
            this.modeNames = modeNames;

            this.encStrict = encStrict;
            this.encLegacy = encLegacy;

            this.powers = powers;
            this.gains = gains;
            this.limits = limits;
            this.caps = caps;

            this.flags = flags;
            this.masks = masks;
            this.offsets = offsets;
            this.steps = steps;
            this.levels = levels;
        }

    }


    /**
     * Immutable, and not Serializable.
     */
    public static class WifiSettings {

        public final String name;
        public final String adminPassword;
        public final String encryptionType;

        public final String guestSsid;
        public final String guestPassword;

        public final String bandwidth;
        public final int channel;

        public WifiSettings(String name, String adminPassword, String encryptionType, String guestSsid, String guestPassword, String bandwidth, int channel) {
            this.name = name;
            this.adminPassword = adminPassword;
            this.encryptionType = encryptionType;
            this.guestSsid = guestSsid;
            this.guestPassword = guestPassword;
            this.bandwidth = bandwidth;
            this.channel = channel;
        }
    }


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
     * Mutable, and not Serializable.
     */
    public static class ClientSettings {
        public String adminUsername;
        public String adminPassword;
        public boolean enabled;
        public String address, address2;
        public String gateway, dns;

        public ClientSettings(String adminUsername, String adminPassword, boolean enabled, String address, String address2, String gateway, String dns) {
            this.adminUsername = adminUsername;
            this.adminPassword = adminPassword;
            this.enabled = enabled;
            this.address = address;
            this.address2 = address2;
            this.gateway = gateway;
            this.dns = dns;
        }
    }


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
     * Has no constructor, so every int starts at 0 and every String at null until set.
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
     * Four string lists held by reference; not Serializable.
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
     * Serializing this works only if BeaconInfo is Serializable too.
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

        public RouteInfo(String mac, String bssid, int channel, String mode, int hopCount) {
            this.mac = mac;
            this.bssid = bssid;
            this.channel = channel;
            this.mode = mode;
            this.hopCount = hopCount;
        }
    }


    /**
     * The list is held by reference; a null list is stored as null.
     */
    public static class RouteList implements Serializable {
        public ArrayList<RouteInfo> results;

        public RouteList(ArrayList<RouteInfo> results) {
            this.results = results;
        }
    }


}
