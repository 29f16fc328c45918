/*
 * Declares the shared state and value types of an abstract HTTP connector, with no methods acting
 * on them yet. Static fields (a weakly held Android Handler, maps, queues and tunnel objects) are
 * common to every subclass instance, while the instance fields hold per-connector host,
 * credentials and error details. Enums and small holder classes carry connection type, login mode,
 * alive status and check results.
 */
package com.lorsara.connector;

import android.os.Handler;

import com.lorsara.log.FileLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * APIs for remote login, deal with tunnel, check-alive, etc.
 */
public abstract class HttpConnectorBase implements HttpClient2, k, TransferAgent.SocketFactoryProvider {

	static boolean DEBUG;
	
	/**
	 * Held weakly so the Handler can still be garbage-collected; get() may return null once it is.
	 */
	private static WeakReference<Handler> procEventCallback = null;

	private static HashMap<Object, CheckAliveDevice> mCheckAliveDeviceMap = new HashMap<Object, CheckAliveDevice>();

	/**
	 * Keyed by LoginRequest, so lookups depend on that class's equals and hashCode.
	 */
	private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<LoginRequest, Thread>();

	protected String mLanHost;
	/**
	 * Starts at -1, and mErrorMsg at null, until something assigns them.
	 */
	protected int mErrorCode = -1;
	protected String mErrorMsg = null;
	private boolean probeCancelled = false;
	private final LoginState mLoginMode = new LoginState();
	private String mLoginRequestCache = null;
	protected String mUID;
	protected HostUrlsBase mHostUrls;
	protected String mUserName;
	protected String mPassword;

	public enum ConnectionType {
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
		public Pair2(Object first, Object second) {
			this.first = first;
			this.second = second;
		}
	}
	
	 public static final class Flagged {
		 public final Object value;
		 public final boolean flag;
		 public Flagged(Object value, boolean flag) {
			 this.value = value;
			 this.flag = flag;
		 }
	 }

	public static class CheckResult {
		public final Object payload;
		public final int code;
		public final int port;
		/**
		 * The only non-final field, so it can be set after construction; the three-argument
		 * constructor leaves it null.
		 */
		public String message;
		CheckResult(int code, Object payload, int port) {
			this.payload = payload;
			this.code = code;
			this.port = port;
			this.message = null;
		}
		CheckResult(int code, Object payload, int port, String msg) {
			this.payload = payload;
			this.code = code;
			this.port = port;
			this.message = msg;
		}
	}	

	private static ArrayList<LoginRequest> procEventQueue = new ArrayList<LoginRequest>();
	
	private static ArrayList<String> mEventLog = new ArrayList<String>();	
	// Tunnel handling 

	private static PJTunnelCenter mTunnelCenter;

	/**
	 * Stays null until something assigns a listener.
	 */
	private static PJTunnelCenter.TunnelResultListener mTunnelResultHandler = null;
	

}
