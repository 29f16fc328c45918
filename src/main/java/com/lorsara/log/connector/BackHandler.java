/*
 * Declares the state shared by every connector: static registries, a queue of login requests,
 * thread and handler slots, and per-instance connection fields that start at -1, null or UNKNOWN.
 * It also defines the enums and the pair type this state uses. The class body holds declarations
 * only, so every value named here is set elsewhere.
 */
package com.lorsara.log.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.lorsara.log.FileLogger;
import java.util.ArrayList;
import java.util.HashMap;

// Base of the HTTP connectors: keeps the registered connectors and runs the tunnel and HTTP event threads.
public abstract class BackHandler implements HttpClient2, LoginListener, TransmitAgent.Encryptor {
	/**
	 * Package-private and never assigned here, so it starts as false.
	 */
	static boolean DEBUG;
	
    // key is UID, value is connector or ArrayList of connectors
    private final static HashMap<String, Object> uidMap = new HashMap<String, Object>();
    // key is connector key
    private final static HashMap<String, BackHandler> registrationMap = new HashMap<String, BackHandler>();

    protected static String login_tag = "Login";

	/**
	 * Null until a handler, looper and thread are assigned.
	 */
	private static Handler mProcHandler = null;
	private static Looper myLooper = null;
    private static Thread mHandlerThread = null;
    private static boolean workOn = false;
    /**
     * Starts as null with an empty queue, so there is no current event until one is set.
     */
    private static LoginRequest currentProcEvent = null;
    private static ArrayList<LoginRequest> procEventQueue = new ArrayList<LoginRequest>();
    private static Thread currentProcTask = null;
    /**
     * Keyed by LoginRequest, so lookups depend on that type's equals and hashCode.
     */
    private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<LoginRequest, Thread>();
    private static TunnelCenter mTunnelCenter;
    private static TunnelCenter.TunnelResultHandler mTunnelResultHandler = null;
    private static boolean hasDummy = false;
    private static boolean allrejected = false;

    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    /**
     * A port of -1 lies outside the valid range, so -1 here and in mDirectAccessPort means no
     * value yet.
     */
    protected int mNatType = -1;
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;
    protected String mModelName = null;
    protected String mToken = null;
    protected String mID = null;
    protected String mName = null;
    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;
    protected int mDirectAccessPort = -1;
    /**
     * Final, so each instance keeps this one LoginMode2 object for its lifetime.
     */
    private final LoginMode2 mLoginMode = new LoginMode2();
    protected String mUID;
    protected String mDDNS;
    protected HostUrlsBase mHostUrls;
    protected LinkType mLinkType;
    protected int mHostPort;
    protected TransmitAgent mTxAgent;

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }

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
        ONLINE
    }

    /**
     * Both fields are typed Object, so readers must cast. Being final, they keep their references,
     * though the objects they point to may still change.
     */
    public static final class Pair2 {
    	public final Object first;
    	public final Object second;
    	public Pair2(Object o1, Object o2) {
    		first = o1;
    		second = o2;
    	}
    }

}
