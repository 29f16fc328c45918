package connect;
import android.os.Handler;

import config.AppConfig;
import com.MelbeRel.EnMesh.gatt.BeaconConfig;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshHttpConnector extends HttpConnectorBase
{
    /**
     * Read once when the class is initialized, so later changes to AppConfig.debugEnabled do not
     * affect this copy.
     */
    private static final boolean DEBUG = AppConfig.debugEnabled;

    /**
     * Reordering these constants changes their ordinal values, which matters to any code that
     * stores or compares ordinals.
     */
    public enum EncryptionType { ENC_UNKNOWN, ENC_NONE, ENC_WPA_AES, ENC_WPA_TKIP, ENC_WPA, ENC_WPA2_AES, ENC_WPA2_TKIP, ENC_WPA2}

    /**
     * Not assigned anywhere in the code shown, so it keeps the Java default of false unless a
     * subclass or a later change sets it.
     */
    private boolean fwdetNeeded;

    /**
     * Holds the four list references exactly as passed, without copying, so a caller that keeps a
     * list sees every later change made through this holder and the reverse.
     */
    public static class StringLists {
        public final ArrayList<String> first;
        public final ArrayList<String> second;
        public final ArrayList<String> third;
        public final ArrayList<String> fourth;

        public StringLists(
                ArrayList<String> list1, ArrayList<String> list2, ArrayList<String> list3, ArrayList<String> list4) {
            this.first = list1;
            this.second = list2;
            this.third = list3;
            this.fourth = list4;
        }
    }

    /**
     * The key and value cannot change after construction, but the label can be replaced, so an
     * entry can be renamed while keeping its identity.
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

    public static class EntryLists {
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        /**
         * The parameter named remaining is stored in the field fourth.
         */
        public EntryLists(
                ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> remaining) {
            this.clients24g = clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = remaining;
        }
    }

    /**
     * The encryption type is a plain String, not the EncryptionType enum, so nothing here checks
     * that it matches one of those constants.
     */
    public static class WifiSettings {
        public final String name;
        public final String adminPassword;
        public final String encryptionType;
        public final String guestSsid;
        public final String guestPassword;
        public final String bandwidth;
        public final int channel;

        public WifiSettings(
                String name,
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
     * Serializing a group also writes its ClientInfo entries, which works because ClientInfo and
     * ArrayList are both Serializable.
     */
    public static class DeviceGroup implements Serializable{
        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String s, ArrayList<ClientInfo> c){
            groupName=s;
            devices=c;
        }
    }

    public static class ClientInfo implements Serializable{
        public String name;
        public String mac;
        public String ip;
        public int port;
        public String model;
        public int port2;

        /**
         * The arguments map in order to name, mac, ip, port, model and port2, so swapping the two
         * String or two int arguments compiles but stores the wrong fields.
         */
        public ClientInfo(String m ,String n , String i, int ac, String model, int httpac){
            name=m;
            mac=n;
            ip=i;
            port=ac;
            this.model = model;
            this.port2 = httpac;
        }
    }

    /**
     * The count is stored apart from the map, and nothing here keeps it equal to devices.size().
     */
    public static class GroupInfo implements Serializable{
        public int count;
        public HashMap<String, DeviceInfo> devices;

        public  GroupInfo(int icount, HashMap<String, DeviceInfo> m){
            count=icount;
            devices=m;
        }
    }

    public static class DeviceInfo implements Serializable{
        public String host;
        public String deviceType;
        public String address;
        public int index;

        /**
         * The arguments map in order to host, deviceType, address and index.
         */
        public DeviceInfo(String h ,String d , String a, int i){
            host=h;
            deviceType=d;
            address=a;
            index=i;
        }
    }


}
