package com.lorsara.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsara.log.FileLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransmitAgent.Encryptor {

	static boolean DEBUG;
	/**
	 * Keyed by connector mID. requestProc refuses events whose device id is missing here, and
	 * releasing a connector stops short of the full release while any entry remains.
	 */
	private static final HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
	/**
	 * Values are either one connector or an ArrayList of connectors sharing the UID. The
	 * release-all safety check handles both shapes, and logs and drops any leftover entry.
	 */
	private static final HashMap<String, Object> uidMap = new HashMap<String, Object>();

	/** tag for login request, used both for identification and query */
	protected static String login_tag = "Login";

	/** handles all processing events */
	private static Handler mProcHandler = null;

	/** looper of the handler thread */
	private static Looper myLooper = null;

	/** the handler thread */
	private static Thread mHandlerThread = null;

	/** flag of work mode */
	private static boolean workOn = false;
	
	/** the event currently in process */
	private static LoginRequest currentProcEvent = null;

	/** current proc callback if notification needed */
	private static WeakReference<Handler> procEventCallback = null;

	/** processing event queue for delayed processing */
	private static ArrayList<LoginRequest> procEventQueue = new ArrayList<LoginRequest>();

	/** the current proc task for recycling */
	private static Thread currentProcTask = null;

	private static ArrayList<String> mEventLog = new ArrayList<String>();

	/** current alive device map */
	private static HashMap<Object, ConfigEntry> mCheckAliveDeviceMap = new HashMap<Object, ConfigEntry>();

	/** current alive check threads, and the requests */
	private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<LoginRequest, Thread>();

	/** handler of device alive check result listener */
	private static HostConfigListener mDeviceCheckAliveListener = null;

	/** check alive handler listener of TunnelListResultHandler instance */
	private static TunnelCenter.TunnelListResultHandler mCheckAliveListResultHandler = null;

	/** call after lib released */
	private static Callback2 mSubclassReleaseHandler = null;

	/** the tunnel result handler */
	private static TunnelCenter.TunnelResultHandler mTunnelResultHandler = null;
	
	private static TunnelCenter mTunnelCenter = null;

	/** name of the current subclass */
	private static String mSubclassName = null;

	/** current alive status of the device */
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;

	/** NAT type reported by the tunnel center, -1 if not known */
	protected int mNatType = -1;

	protected String mID = null;

	protected String mDirectAccessHost = null;

	/** guarded login mode status */
	private final LoginMode2 mLoginMode = new LoginMode2();

	/** cached login request body, rebuilt from the credential when null */
	private String mLoginRequestCache = null;

	protected String mLoginPath = "";

	protected String mUID;

	protected HostUrls mHostUrls;

	protected String mUserName;

	protected String mPassword;

	protected LinkType mLinkType;

	protected TransmitAgent mTxAgent;

	public static class CheckResult {

		public final Object payload;

		public final int code;

		public final int port;

		public String message;

		CheckResult(int code, Object payload, int port) {
			this.payload = payload;
			this.code = code;
			this.port = port;
			this.message = null;
		}

		CheckResult(int code, Object payload, int port, String message) {
			this.payload = payload;
			this.code = code;
			this.port = port;
			this.message = message;
		}
	}

	/** login permission level */
	public enum LoginMode {
		UNKNOWN,
		ERROR,
		GUEST,
		ADMIN
	}

	/** alive status of a device */
	public enum AliveStatus {
		UNKNOWN,
		ERROR,
		OFFLINE,
		RESTRICTED,
		ONLINE
	}

	/** called when the library has been released */
	public interface Callback2 {
		void onRelease();
	}

	public static final class Pair2 {
		public final Object first;
		public final Object second;

		public Pair2(Object l, Object r) {
			first = l;
			second = r;
		}
	}

	public static final class Flagged {
		public final Object value;
		public final boolean flag;

		public Flagged(Object o, boolean flag) {
			value = o;
			this.flag = flag;
		}
	}

	/**
	 * rejection flag for all requests
	 */
	private static boolean allrejected = false;

}
