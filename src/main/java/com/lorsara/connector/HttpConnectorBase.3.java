/*
 * Declares an abstract connector base that implements HttpClient2, LoginListener and
 * TransmitAgent.Encryptor. It keeps per-instance connection settings and status next to static
 * maps and listeners that every instance shares. Nested enums and two immutable holder classes
 * carry status, link kind, login mode and paired values.
 */
package com.lorsara.connector;

import android.os.Handler;
import com.lorsara.log.FileLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransmitAgent.Encryptor {
    /**
     * Static, so one map from string key to connector is shared by all subclasses and instances.
     */
    private static final HashMap<String, HttpConnectorBase> registrationMap = new HashMap<>();
    static boolean DEBUG = false;

    private static boolean workOn = false;
    private static HashMap<Object, ConfigEntry> mCheckAliveDeviceMap = new HashMap<>();
    /**
     * Maps each LoginRequest to a Thread, shared class-wide like the map above.
     */
    private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<>();
    private static HostConfigListener mDeviceCheckAliveListener = null;
    private static String mSubclassName = null;
    private static TunnelCenter mTunnelCenter;

    protected String mUserName, mPassword, mDDNS, mUID;
    protected LinkType mLinkType;
    protected int mHostPort;
    /**
     * Starts as UNKNOWN until a status is assigned.
     */
    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    /**
     * Starts at -1 before any NAT type is recorded.
     */
    protected int mNatType = -1;
    protected String mDirectAccessHost = null;
    private boolean probeCancelled = false;

    private final LoginMode2 mLoginMode = new LoginMode2();
    private String mLoginRequestCache = null;
    protected String mLoginPath = "";

    protected TransmitAgent mTxAgent;

    public enum AliveStatus {UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE}

    public enum LinkType {IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN}

    public enum LoginMode {UNKNOWN, ERROR, GUEST, ADMIN}

    /**
     * Immutable pairing of a connector with an alive status; the constructor does not check either
     * value for null.
     */
    public static class ConnectorStatus {
        public final HttpConnectorBase connector;
        public final AliveStatus status;

        public ConnectorStatus(HttpConnectorBase connector, AliveStatus status) {
            this.connector = connector;
            this.status = status;
        }
    }

    /**
     * A container class for holding 2 objects
     */
    public static final class Pair2 {
        /**
         * Typed as Object, so callers must cast first and second back to their actual types.
         */
        public final Object first;
        public final Object second;

        public Pair2(Object obj1, Object obj2) {
            first = obj1;
            second = obj2;
        }
    }
}
