/*
 * Integer codes for a device's access state, with the same values as the ACCESS_ constants in
 * udptunnel.
 */
package com.lorsara.share.pjsip.udptunnel;

public final class AccessStatus {
    public final static int INVALID = -1;
    public final static int ONLINE = 1;
    public final static int OFFLINE = 0;
    public final static int BLOCKED = -2;
    public final static int DIRECT_ONLY = 2;
    public final static int UNKNOWN = -3;
    public final static int P2P_DISABLED = 3;

}
