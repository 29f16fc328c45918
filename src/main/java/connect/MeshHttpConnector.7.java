/*
 * Defines constants and nested data types for an HttpConnectorBase subclass: weekday names, a
 * device category enum, a holder for four client lists, a client record and a firmware update
 * record. The constructors only assign fields, so these types just carry data that other code
 * fills and reads.
 */
package connect;

import com.MelbeRel.EnMesh.Activity_Login;
import com.MelbeRel.EnMesh.gatt.DeviceInfo3;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.TransferAgent;
import com.lorsara.connector.TransferAgent.ResponseParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshHttpConnector extends HttpConnectorBase {
    private static final boolean DEBUG = AppGlobals.BuildFlags.DEBUG;
    /**
     * Seven entries run from Monday at index 0 to Sunday at index 6, so an index from 0 to 6 maps
     * directly to a short day name.
     */
    public static final String[] WEEKDAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    public enum DeviceCategory {
        UNKNOWN,
        IPCAM,
        ROUTER
    }

    public static class EntryLists {

        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        /**
         * Stores the given list references without copying them, so later changes to those lists
         * show through this holder; the fields are final but the lists stay mutable.
         */
        public EntryLists(ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> clients24g,
                          ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth) {
            this.candidates = candidates;
            this.clients24g = clients24g;
            this.cameras = cameras;
            this.fourth = fourth;
        }

    }

    public static class ClientEntry implements Serializable {

        public final String key;
        public final String value;
        public String label;

        /**
         * The arguments go into differently named fields: hostName into key, mac into value and ip
         * into label. Only label can be reassigned afterwards.
         */
        public ClientEntry(String hostName, String mac, String ip) {
            this.key = hostName;
            this.value = mac;
            this.label = ip;
        }
    }

    public static class AccessSettings implements Serializable {

        public boolean newFirmware;
        public int downloadStatus;
        public String size;
        public String date;
        public String changeLog;
        public String Version;

        public AccessSettings(boolean newFirmware, int downloadStatus, String size,
                              String date, String changeLog, String Version) {
            this.newFirmware = newFirmware;
            this.downloadStatus = downloadStatus;
            this.size = size;
            this.date = date;
            this.changeLog = changeLog;
            this.Version = Version;
        }
    }

}
