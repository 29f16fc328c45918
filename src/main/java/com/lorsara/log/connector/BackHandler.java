package com.lorsara.log.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.lorsara.log.FileLogger;
import java.util.ArrayList;
import java.util.HashMap;

// Base of the HTTP connectors: keeps the registered connectors and runs the tunnel and HTTP event threads.
public abstract class BackHandler implements HttpClient2, LoginListener, TransmitAgent.Encryptor {
	static boolean DEBUG;
	
    // key is UID, value is connector or ArrayList of connectors
    private final static HashMap<String, Object> uidMap = new HashMap<String, Object>();
    // key is connector key
    private final static HashMap<String, BackHandler> registrationMap = new HashMap<String, BackHandler>();

    protected static String login_tag = "Login";

	private static Handler mProcHandler = null;
	private static Looper myLooper = null;
    private static Thread mHandlerThread = null;
    private static boolean workOn = false;
    private static LoginRequest currentProcEvent = null;
    private static ArrayList<LoginRequest> procEventQueue = new ArrayList<LoginRequest>();
    private static Thread currentProcTask = null;
    private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<LoginRequest, Thread>();
    private static TunnelCenter mTunnelCenter;
    private static TunnelCenter.TunnelResultHandler mTunnelResultHandler = null;
    private static boolean hasDummy = false;
    private static boolean allrejected = false;

    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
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

    public static final class Pair2 {
    	public final Object first;
    	public final Object second;
    	public Pair2(Object o1, Object o2) {
    		first = o1;
    		second = o2;
    	}
    }

    protected static boolean isDummy(BackHandler hb) {
    	return hb != null && isDummyId(hb.mID);
    }
    
    private static boolean isDummyId(String id) {
    	// Prefix match, so "dummy-3" also counts; id must be non-null.
    	return id.startsWith("dummy");
    }

    public static String parseDdnsUrl(String ddns) {
    	return HostUrlsBase.buildBaseUrl(ddns);
    }

    public final boolean hasValidDdns() {
    	// A host counts only together with a positive port; mDDNS must be non-null.
    	return mHostPort > 0 && !mDDNS.isEmpty();
    }
    
    /**
     * Order matters: resetLinkType reads mDirectAccessHost, so it must run before the
     * direct-access fields are cleared below, or a UID_IP link would always fall back to UID.
     */
    protected final void resetConnection() {
    	clearLoginStatus(false);
    	
    	resetLinkType();
    	if (TunnelCenter.needsTunnel(mUID))
    		stopTunnel();
    	
    	if (mDirectAccessHost != null) {
    		mDirectAccessHost = null;
    		mDirectAccessPort = -1;
    		mPortmap = null;
    	}
    }
    
    public final String getToken() {
        return (mToken == null ? "" : mToken);
    }

    public final String getModelName() {
        return (mModelName == null ? "" : mModelName);
    }

    /**
     * A non-empty uid compares UIDs only; otherwise the hosts are compared ignoring one trailing
     * slash, and a null ddns never matches.
     */
    public final boolean isSameProfile(String uid, String ddns) {
    	if (uid != null && uid.length() != 0) {
    		return uid.equals(mUID);
    	}
    	// compare hosts without a trailing slash
    	String host = mDDNS.endsWith("/") ? mDDNS.substring(0, mDDNS.length() - 1) : mDDNS;
    	if (ddns != null && ddns.endsWith("/")) {
    		ddns = ddns.substring(0, ddns.length() - 1);
    	}
    	return ddns != null && ddns.equals(host);
    }
    
    public String getCurrentRequestType() {
    	if (mTxAgent.isRequesting()) {
    		return mTxAgent.getCurrentRequest();
    	} else 
    		return "";
    }

}
