/*
 * Extends an HTTP connector base with plain data holders for a mesh network: lists of client
 * entries or strings grouped four at a time, device groups, per-device details with blocking
 * flags, channel permissions, access credentials and Wi-Fi settings, plus an enum of encryption
 * kinds. The holders have no logic beyond constructors that copy each argument into a field. The
 * static fields are shared by every connector instance, and the one instance method narrows the
 * inherited host URL object to its mesh-specific type.
 */
package connect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import com.Melberel.EnMesh.R;

import common.AppConfig;
import app.common.NetworkHelper;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.TransferAgent;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshHttpConnector extends HttpConnectorBase {
    private static final String TAG = "EnMeshHttpConnector";
    private static final boolean DEBUG = AppConfig.isDebug;
    /**
     * Static, so one value is shared across all instances; it starts false.
     */
    private static boolean superInited = false;
    /**
     * Held weakly so this static field does not keep a Context alive; readers must null-check both
     * the reference and the result of get().
     */
    public static WeakReference<Context> wAppContext = null;
    /**
     * Public, static and mutable from any caller; it starts false.
     */
    public static boolean WITH_FAKE = false;

    /**
     * Keeps the list references it is given rather than copies, so later changes to those lists
     * show through here.
     */
    public static class EntryLists {
        /**
         * The final modifier only fixes which list each field points to; the lists themselves stay
         * mutable.
         */
        public final ArrayList<ClientEntry> clients24g, candidates, cameras, fourth;
        public EntryLists(
                ArrayList<ClientEntry> clients24g,
                ArrayList<ClientEntry> candidates,
                ArrayList<ClientEntry> cameras,
                ArrayList<ClientEntry> fourth) {
            this.clients24g= clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = fourth;
        }
    }
    /**
     * Same shape as EntryLists but for strings, and it likewise keeps the callers' list
     * references.
     */
    public static class StringLists {
        public final ArrayList<String> first, second, third, fourth;
        public StringLists(
                ArrayList<String> first,
                ArrayList<String> second,
                ArrayList<String> third,
                ArrayList<String> fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    /**
     * The count is stored apart from the map and is never checked against its size. For Java
     * serialization to succeed, the DeviceInfo values must be serializable too.
     */
    public static class GroupInfo implements Serializable {
        public int count;
        public HashMap<String, DeviceInfo> devices;
        public GroupInfo(int count, HashMap<String, DeviceInfo> devices) {
            this.count = count;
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
         * Arguments map by position in this order: name, mac, ip, port, model, port2.
         */
        public ClientInfo(String macName, String macAddr, String macIp, int macPort, String robotModel, int port2) {
            name = macName; mac = macAddr; ip = macIp; port = macPort; model = robotModel; this.port2 = port2;
        }
    }

    public static class DeviceGroup implements Serializable {
        public String groupName;
        public ArrayList<ClientInfo> devices;
        public DeviceGroup(String gname, ArrayList<ClientInfo> devices) {
            groupName = gname; this.devices = devices;
        }
    }

    /**
     * Index, name and address are fixed once built, while the flags, level, note and fromTime stay
     * writable.
     */
    public static class DeviceDetail implements Serializable {
        public final int index;
        public final String name, address;
        public boolean blockAll, blocked, blockSocialMedia, active, online, blockVideoMedia, blockCustomUrl;
        public int level;
        public String note, fromTime;
        /**
         * The parameter order differs from the field order: level comes before online, and
         * creationTime is stored into fromTime. Positional callers must follow this order, for
         * example passing 3 then true for level and online.
         */
        public DeviceDetail(
                int index,
                String name,
                String address,
                boolean blockAll,
                boolean blocked,
                boolean blockSocialMedia,
                boolean active,
                boolean blockVideoMedia,
                boolean blockCustomUrl,
                int level,
                boolean online,
                String creationTime,
                String note) {
            this.index = index;
            this.name = name; this.address = address; this.blockAll = blockAll; this.blocked = blocked;
            this.blockSocialMedia = blockSocialMedia; this.active = active; this.blockVideoMedia = blockVideoMedia;
            this.blockCustomUrl = blockCustomUrl; this.level = level; this.online = online;
            this.fromTime = creationTime; this.note = note;
        }
    }
    public static class ChannelInfo implements Serializable {
        public int id;
        public String name;
        public boolean allowInternet, allowLan, active;
        /**
         * The index argument is stored as id.
         */
        public ChannelInfo(int index, String name, boolean allowI, boolean allowL, boolean active) {
            this.id = index;
            this.name = name;
            allowInternet = allowI;
            allowLan =  allowL;
            this.active = active;
        }
    }

    public static class AccessInfo {
        public final String user, password, token;
        public AccessInfo(String user, String password, String token) {
            this.user = user;
            this.password = password;
            this.token = token;
        }
    }

    /**
     * Every field is final, so changing any setting means building a new object.
     */
    public static class WifiSettings {
        public final String name, adminPassword, encryptionType, guestSsid, guestPassword, bandwidth;
        public final int channel;

        public WifiSettings(String name,
                            String adminPassword,
                            String encryptionType,
                            String guestSsid,
                            String guestPassword,
                            String bandwidth,
                            int channel) {
            this.name = name;
            this.adminPassword = adminPassword;
            this.encryptionType = encryptionType;
            this.guestSsid = guestSsid;
            this.guestPassword = guestPassword;
            this.bandwidth = bandwidth;
            this.channel = channel;
        }
    }
    
    /**
     * ENC_UNKNOWN is declared first, so its ordinal is 0.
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
     * Private and static, so it is shared across instances; it starts at 100.
     */
    private static int MeshNetworStatus = 100;

    public MeshHostUrls getMeshHostUrls()
    {
        // The cast throws ClassCastException if the inherited field holds another type, while a
        // null value passes through as null.
        return (MeshHostUrls)mHostUrls;
    }

}
