/*
 * Declares the shared state of an abstract HTTP connector: enumerations for link type, login mode
 * and alive status, a holder for two values, per-instance link, access and transfer fields, and
 * static fields common to every instance. No methods are defined here, so the fields only carry
 * their starting values.
 */
package com.lorsara.connector;

import com.lorsara.log.FileLogger;
import java.util.HashMap;

public abstract class HttpConnectorBase implements Connector, RequestHandler, TransferAgent.Owner {
    static boolean DEBUG;

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }
    protected LinkType mLinkType;

    public enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN
    }

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE;
    }

    /**
     * Holds two untyped values that are fixed at construction, so readers must cast each back to
     * its real type.
     */
    public static final class Pair2 {
        public final Object first, second;
        public Pair2(Object a, Object b) { first = a; second = b; }
    }

    protected String mUID;
    protected String mDDNS;
    protected boolean mTunnelOnly = false;
    protected boolean mIpDnsOnly = false;
    protected String mName = null;
    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;
    /**
     * Starts at -1, outside the valid port range of 0 to 65535.
     */
    protected int mDirectAccessPort = -1;
    protected boolean localOnly = false;

    protected TransferAgent mTxAgent;
    protected HostUrlsBase mHostUrls;
    protected int mHostPort;

    /**
     * Being static, this one map is shared by every instance of every subclass.
     */
    private static final HashMap<String, HttpConnectorBase> registrationMap = new HashMap<>();
    private static PJTunnelCenter mTunnelCenter;
    private static String mSubclassName = null;
    private boolean initSSLType = false;
    /**
     * Three slots, each null at start.
     */
    private Thread[] mLoginThreads = {null, null, null};
    private boolean apiValidated = false;
    private boolean isDdnsSenaoAlias = false;
    private TransferAgent dummyAgent = null, dummyAgent2 = null;
    private boolean probeCancelled = false;

    private final LoginMode2 mLoginMode = new LoginMode2();

}
