/*
 * Holds a router status entry whose state is mapped from the connector's AliveStatus in apply,
 * with any unlisted status becoming UNKNOWN; description and cookie are plain fields not touched
 * here.
 */
package connect;

import com.lorsara.connector.ConfigEntry;
import com.lorsara.connector.HttpConnectorBase;

public class RouterStatus extends ConfigEntry {
    public enum ConnectionState {
        UNKNOWN,
        OFFLINE,
        RESTRICTED,
        ONLINE,
    };
    public String description = "";
    public String cookie      = null;
    public ConnectionState state = ConnectionState.UNKNOWN;

    @Override
    public void apply(HttpConnectorBase.AliveStatus status) {
        switch(status) {
            case ONLINE:
                state = ConnectionState.ONLINE; break;
            case OFFLINE:
                state = ConnectionState.OFFLINE; break;
            case RESTRICTED:
                state = ConnectionState.RESTRICTED; break;
            default:
                state = ConnectionState.UNKNOWN; break;
        }
    }
}
