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

	/**
	 * Acts only when the flag changes. Blocking bypasses running alive checks and the current
	 * proc, aborts their HTTP calls and cancels pending tunnel checks. Queued events stay in the
	 * queue. Unblocking only clears the flag.
	 */
	protected static void setAllRejected(boolean block) {
		if (allrejected == block) {
			return;
		}
		allrejected = block;
		if (block) {

			// 1 stop alive checks, all
			synchronized (mCheckAliveTasks) {
				for (LoginRequest r : mCheckAliveTasks.keySet()) {
					r.bypass = true;
					if (r.authorizer != null) {
						r.authorizer.cancelHttpRequest(null);
					}
				}
			}

			// 2 stop pending tunnel checks, all
			if (mTunnelCenter != null) {
				mTunnelCenter.cancelPendingCheck();
			}

			// 3 stop current processes, all
			if (currentProcEvent != null) {
				currentProcEvent.bypass = true;
				if (currentProcEvent.authorizer != null) {
					currentProcEvent.authorizer.cancelHttpRequest(null);
				}
			}
		}
	}

	/**
	 * Method: cancelAllProcs
	 * </p>
	 * <p>
	 * Description: cancel the queued and current procs of the handler with the
	 * given priority, only if the handler is the current proc callback
	 * </p>
	 */
	private static void cancelAllProcs(Handler h, int priority) {
		if (h == null) {
			if (DEBUG) {
				FileLogger.warn("HttpConnectorBase", "cannot cancel procs without handler.");
			}
			return;
		}
		// Read once into a local, since other threads may replace or clear the field between the
		// check and its use.
		WeakReference<Handler> callback = procEventCallback;
		if (callback != null && h == callback.get()) {
			if (mHandlerThread == null) {
				if (DEBUG) {
					FileLogger.warn("HttpConnectorBase", "cancel all procs without proc thread.");
				}
				return;
			}
			ArrayList<LoginRequest> cancelled = new ArrayList<LoginRequest>();
			synchronized (procEventQueue) {
				for (LoginRequest r : procEventQueue) {
					if (r.handlerRef != null && r.handlerRef.get() == h && r.priority == priority) {
						cancelled.add(r);
					}
				}
			}
			for (LoginRequest r : cancelled) {
				r.bypass = true;
				if (r.authorizer != null) {
					r.authorizer.cancelHttpRequest(null);
				}
			}
			LoginRequest current = currentProcEvent;
			if (current != null && current.handlerRef != null && current.handlerRef.get() == h && !current.bypass) {
				current.bypass = true;
				if (current.authorizer != null) {
					current.authorizer.cancelHttpRequest(null);
				}
			}
			procEventCallback = null;
			return;
		}
		if (DEBUG) {
			FileLogger.warn("HttpConnectorBase", "cannot cancel procs out of current handler.");
		}
	}

	/**
	 * Method: cancelAllProcs
	 * </p>
	 * <p>
	 * Description: remove the queued procs of the connector and cancel its
	 * current proc and running alive checks
	 * </p>
	 */
	private static void cancelAllProcs(HttpConnectorBase connector) {
		if (!workOn) {
			return;
		}
		if (connector == null) {
			if (DEBUG) {
				FileLogger.warn("HttpConnectorBase", "cannot cancel procs without connector.");
			}
			return;
		}
		if (mHandlerThread == null) {
			if (DEBUG) {
				FileLogger.warn("HttpConnectorBase", "cancel all procs without proc thread.");
			}
			return;
		}
		synchronized (procEventQueue) {
			ArrayList<LoginRequest> removed = new ArrayList<LoginRequest>();
			for (LoginRequest r : procEventQueue) {
				if (r.authorizer == connector) {
					removed.add(r);
				}
			}
			for (LoginRequest r : removed) {
				procEventQueue.remove(r);
			}
		}
		LoginRequest current = currentProcEvent;
		if (current != null && current.authorizer == connector) {
			current.bypass = true;
			current.authorizer.cancelHttpRequest(null);
		}
		synchronized (mCheckAliveTasks) {
			ArrayList<LoginRequest> checks = new ArrayList<LoginRequest>();
			for (LoginRequest r : mCheckAliveTasks.keySet()) {
				if (r.authorizer == connector) {
					checks.add(r);
				}
			}
			for (LoginRequest r : checks) {
				Thread t = mCheckAliveTasks.get(r);
				// Finished check threads are left alone.
				if (t != null && t.isAlive()) {
					r.bypass = true;
					r.authorizer.cancelHttpRequest(null);
				}
			}
		}
	}

	/**
	 * Method: stopRequest
	 * </p>
	 * <p>
	 * Description: stops requests of the specified handler with the given priority
	 * </p>
	 */
	protected static void stopRequests(Handler h, int priority) {
		cancelAllProcs(h, priority);
	}

	/**
	 * Method: releaseInstance
	 * </p>
	 * <p>
	 * Description: manually destroy the instance and recycle all resources
	 * </p>
	 * 
	 * @param connector
	 *            the connector instance to be released
	 */
	protected static void releaseInstance(HttpConnectorBase connector) {
		// Passes releaseAll false, so this never tears down the shared thread, queue or tunnel
		// center, even for the last connector.
		releaseInstance(connector, false);
	}

	/**
	 * Method: getAliveStatus
	 * </p>
	 * <p>
	 * Description: check device alive status
	 * </p>
	 * 
	 * @return the alive status
	 */
	public AliveStatus getAliveStatus() {
		return mAliveStatus;
	}

	/**
	 * Method: getLoginMode
	 * </p>
	 * <p>
	 * Description: acquire the login authentication status
	 * </p>
	 * 
	 * @return the login mode
	 */
	public LoginMode getLoginMode() {
		synchronized (mLoginMode) {
			return mLoginMode.level;
		}
	}

}
