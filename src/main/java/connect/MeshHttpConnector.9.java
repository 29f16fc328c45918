/*
 * Declares data types nested in an HTTP connector subclass: labelled client entries, a bundle of
 * four client lists, a failure pair, encryption and device enumerations, and an address carrying a
 * device type and connection name. Each type only stores what its constructor receives.
 */
package connect;

import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import com.lorsara.connector.ServerAddress;
import java.io.Serializable;
import java.util.ArrayList;

public class MeshHttpConnector extends HttpConnectorBase {

    /**
     * Key and value are fixed once built, but the label can be reassigned later.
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
         * Keeps the caller's list references as given, so later changes to those lists show
         * through here.
         */
        public EntryLists(ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth) {
            this.clients24g = clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = fourth;
        }
    }

    public static class ConnectFailure extends KeyValuePair {
        public ConnectFailure(String key, String value) {
            super(key, value);
        }
    }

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



    public static class DeviceEntry extends ServerAddress {
        public final DeviceType deviceType;
        public final String connectionName;

        /**
         * The fragment goes to the superclass as its third argument, before path and query, and
         * connectionName stays in this class only.
         */
        DeviceEntry(String scheme, String host, String connectionName, String path, String query, DeviceType deviceType,String fragment) {
            super(scheme, host, fragment, path, query);
            this.connectionName = connectionName;
            this.deviceType = deviceType;
        }

        /**
         * Copies an existing address's fields, with device type UNKNOWN and no connection name.
         */
        DeviceEntry(ServerAddress serverAddress) {
            super(serverAddress.uid, serverAddress.ddns, serverAddress.port, serverAddress.id, serverAddress.name);
            this.deviceType = DeviceType.UNKNOWN;
            this.connectionName = null;
        }
    }
}
