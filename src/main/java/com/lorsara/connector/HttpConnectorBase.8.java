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
	 * Method: requestProc
	 * </p>
	 * <p>
	 * Description: add a normal HTTP message to the processing queue to process
	 * </p>
	 * 
	 * @param event
	 *            the HTTP event
	 * @return queued or not
	 */
	protected static boolean requestProc(LoginRequest event) {
		if (mHandlerThread == null) {
			FileLogger.error("HttpConnectorBase", "request HTTP event before init!");
			return false;
		}

		// message for the proc handler, carrying the event
		Message mRnd = new Message();
		mRnd.what = 0;
		mRnd.obj = event;

		// The handler may not exist yet. Poll every 100 ms and recheck shutdown and cancel each
		// round, so the wait cannot outlast either.
		while (mProcHandler == null) {
			FileLogger.info("HttpConnectorBase", "wait for handler ready...");
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				FileLogger.logException("HttpConnectorBase", ex);
				return false;
			}
			if (!workOn) {// if hot shut down
				return false;
			}
			if (event.isCancelled()) {// on request cancel
				return false;
			}
		}

		// the connector of the event must still be registered
		HttpConnectorBase c = null;
		if (event.authorizer != null) {
			String devid = event.authorizer.getDeviceId();
			synchronized (HttpConnectorBase.registrationMap) {
				c = registrationMap.get(devid);
			}
			if (c == null) {
				FileLogger.error("HttpConnectorBase", "ERROR connector " + event.authorizer.getDeviceTag() + " is unregistered!");
				return false;
			}
		}

		synchronized (procEventQueue) {
			Handler h = event.handlerRef == null ? null : event.handlerRef.get();
			// Only a non-secure event with a live handler replaces the proc callback, and that
			// callback decides whose procs the priority cancel may touch.
			if (!event.secure && h != null && (procEventCallback == null || procEventCallback.get() != h)) {
				if (DEBUG) {
					FileLogger.info("HttpConnectorBase", "set up proc event callback...");
				}
				procEventCallback = new WeakReference<Handler>(h);
			}
			// The event is queued before the message is sent. A failed send removes it again, so
			// no queued event is left without a message.
			procEventQueue.add(event);
		}

		if (!mProcHandler.sendMessage(mRnd)) {
			FileLogger.error("HttpConnectorBase", "ERROR in proc send message " + event.action);
			synchronized (procEventQueue) {
				procEventQueue.remove(event);
			}
			return false;
		}

		return true;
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
	 * Description: remove the queued procs of the handler, or of all handlers
	 * if null, except alive checks, and cancel the current one
	 * </p>
	 */
	private static void cancelAllProcs(Handler h) {
		if (!workOn) {
			return;
		}
		if (mHandlerThread == null) {
			if (DEBUG) {
				FileLogger.warn("HttpConnectorBase", "cancel all procs without proc thread.");
			}
			return;
		}
		synchronized (procEventQueue) {
			if (DEBUG) {
				FileLogger.debug("HttpConnectorBase", "cancel all procs: queued " + procEventQueue.size());
			}
			ArrayList<LoginRequest> removed = new ArrayList<LoginRequest>();
			Iterator<LoginRequest> it = procEventQueue.iterator();
			while (it.hasNext()) {
				LoginRequest r = it.next();
				// Alive checks stay queued here; stopRequests cancels them separately through
				// cancelAliveChecks.
				if (r.action.equals("checkalive") || r.action.equals("checkalivelist")) {
					continue;
				}
				Handler rh = r.handlerRef == null ? null : r.handlerRef.get();
				if (rh == h || h == null) {
					removed.add(r);
				}
			}
			if (DEBUG) {
				FileLogger.debug("HttpConnectorBase", "cancel all procs: remove " + removed.size());
			}
			for (LoginRequest r : removed) {
				r.bypass = true;
				procEventQueue.remove(r);
			}
		}
		LoginRequest current = currentProcEvent;
		if (current != null && ((current.handlerRef == null ? null : current.handlerRef.get()) == h || h == null)
				&& !current.bypass) {
			if (DEBUG) {
				FileLogger.debug("HttpConnectorBase", "cancel all procs: cancel current proc " + current.action);
			}
			current.bypass = true;
			if (current.authorizer != null) {
				current.authorizer.cancelHttpRequest(null);
			}
		}
		// A specific handler clears the callback only if it is the callback; a null h always
		// clears it.
		if (h != null) {
			WeakReference<Handler> callback = procEventCallback;
			if (callback == null || h != callback.get()) {
				return;
			}
		}
		procEventCallback = null;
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
	 * Method: stopRequest
	 * </p>
	 * <p>
	 * Description: stops alive checks and requests of the specified handler
	 * </p>
	 */
	protected static void stopRequests(Handler h) {
		cancelAliveChecks(h, false);
		cancelAllProcs(h);
	}

	/**
	 * Method: setTimeouts
	 * </p>
	 * <p>
	 * Description: accept new timeout for the Tx Agent
	 * </p>
	 * 
	 * @param connectTimeout
	 *            connect timeout
	 * @param readTimeout
	 *            read timeout
	 */
	protected static void setDefaultTimeouts(int connectTimeout, int readTimeout) {
		// Non-positive values fall back to the defaults. For example, setDefaultTimeouts(0, 3000)
		// gives 12000 ms connect and 3000 ms read.
		HttpTransferAgent.connectTimeoutMs = connectTimeout > 0 ? connectTimeout : 12000;
		HttpTransferAgent.readTimeoutMs = readTimeout > 0 ? readTimeout : 8000;
	}

	/**
	 * Method: setDefaultWaitTimeout
	 *
	 * @param serverTimeout
	 */
	protected static void setDefaultWaitTimeout(int serverTimeout) {
		// A non-positive value falls back to 5000 ms.
		HttpTransferAgent.totalTimeoutMs = serverTimeout > 0 ? serverTimeout : 5000;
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
	 * Method: releaseDummyInstance
	 * </p>
	 * <p>
	 * Description: manually destroy the instance and recycle all resources
	 * </p>
	 * 
	 * @param connector
	 *            the dummy connector instance to be released
	 */
	private static void releaseDummyInstance(HttpConnectorBase connector) {
		if (connector != null) {
			if (DEBUG)
				FileLogger.debug("HttpConnectorBase", "release dummy connector..." + connector.mID);
			connector.mTxAgent.clearResponse(null);
			connector.stopTunnel();
			connector.mTxAgent.dispose();

			synchronized (HttpConnectorBase.registrationMap) {
				HttpConnectorBase.registrationMap.remove(connector.mID);
			}
		}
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
	 * @param releaseAll
	 *            release all resources when no connector remains registered
	 */
	private static void releaseInstance(HttpConnectorBase connector, boolean releaseAll) {

		// A null connector goes straight to the release-all stage.
		if (connector != null) {
			if (DEBUG)
				FileLogger.debug("HttpConnectorBase", "release connector now..." + connector.mID + " (" + registrationMap.size() + ")");
			connector.mTxAgent.clearResponse(null);
			connector.stopTunnel();
			connector.mTxAgent.dispose();

			// clean up
			if (TunnelCenter.isValidUid(connector.mUID)) {
				removeConnectorInUidmap(connector);
			}

			synchronized (HttpConnectorBase.registrationMap) {
				HttpConnectorBase.registrationMap.remove(connector.mID);
				if (registrationMap.size() > 0) {
					return;
				}
			}
		}

		if (!releaseAll) {
			return;
		}

		// single switch for safe stop
		if (!workOn) {
			if (DEBUG) {
				FileLogger.debug("HttpConnectorBase", "already released.");
			}
			return;
		}
		// Cleared before teardown, so a second release returns early and requestProc calls still
		// waiting give up.
		workOn = false;

		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase", "release all now...");
		}

		// clear all queued events
		synchronized (procEventQueue) {
			procEventQueue.clear();
		}

		// wait current task to finish
		if (currentProcTask != null) {
			if (currentProcTask.isAlive()) {
				try {
					// Join without a timeout: the caller blocks until the current proc ends.
					currentProcTask.join();
				} catch (Exception ex) {
					FileLogger.logException("HttpConnectorBase", ex);
				}
			}
			currentProcTask = null;
			FileLogger.debug("HttpConnectorBase", "release: proc thread joined.");
		}

		// clear all queued checks whether all queued or calling
		synchronized (mCheckAliveDeviceMap) {
			mCheckAliveDeviceMap.clear();
		}

		synchronized (mCheckAliveTasks) {
			mCheckAliveTasks.clear();
		}

		// clear call backs
		procEventCallback = null;
		currentProcEvent = null;
		mDeviceCheckAliveListener = null;

		// safety check
		synchronized (uidMap) {
			if (uidMap.size() > 0) {
				FileLogger.error("HttpConnectorBase", "ERROR dirty data remains in UID map (" + uidMap.size() + ")!");
				for (String uid : uidMap.keySet()) {
					Object o = uidMap.get(uid);
					if (o instanceof HttpConnectorBase) {
						if (DEBUG) {
							FileLogger.error("HttpConnectorBase", "remained UID: " + uid + " " + ((HttpConnectorBase) o).mID);
						}
					} else if (o != null) {
						if (DEBUG) {
							ArrayList<HttpConnectorBase> hcb = (ArrayList<HttpConnectorBase>) o;
							for (HttpConnectorBase c : hcb) {
								FileLogger.error("HttpConnectorBase", "remained UID: " + uid + " " + c.mID);
							}
						}
					} else {
						if (DEBUG) {
							FileLogger.error("HttpConnectorBase", "ERROR remained UID: " + uid + " with null connector!");
						}
					}
				}
				uidMap.clear();
			}
		}

		if (mTunnelCenter != null) {
			mTunnelCenter.cancelPendingCheck();
			mTunnelCenter.release();
		}

		// quit the looper
		FileLogger.debug("HttpConnectorBase", "release looper now...");
		// Uses myLooper, which is set only while working. The looper must quit before the handler
		// thread join below can return.
		quitLooper();
		FileLogger.debug("HttpConnectorBase", "release: looper quited.");

		// wait for handler thread to quit
		try {
			mHandlerThread.join();
		} catch (Exception ex) {
			FileLogger.logException("HttpConnectorBase", ex);
		}
		FileLogger.debug("HttpConnectorBase", "release: handler thread joined.");

		// delete all references
		mTunnelCenter = null;
		mHandlerThread = null;
		myLooper = null;
		mProcHandler = null;
		mCheckAliveListResultHandler = null;
		if (mSubclassReleaseHandler != null) {
			// The subclass hook runs after the shared references are cleared and before the hook
			// itself is dropped.
			mSubclassReleaseHandler.onRelease();
		}
		mSubclassName = null;
		mSubclassReleaseHandler = null;
		mTunnelResultHandler = null;

		mEventLog.clear();

		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase", "release all done.");
		}
	}

	private static void quitLooper() {
		myLooper.quit();
	}

	/**
	 * Method: getAliveStatusString
	 * </p>
	 * <p>
	 * Description: get literal string for alive status
	 * </p>
	 * 
	 * @param aliveStatus
	 *            the alive status
	 * @return alive status string
	 */
	public static String getAliveStatusString(AliveStatus aliveStatus) {

		// A null status throws NullPointerException from the switch. The empty string is reached
		// only by an unmatched constant.
		switch (aliveStatus) {
		case UNKNOWN:
			return "UNKNOWN";
		case OFFLINE:
			return "OFFLINE";
		case ONLINE:
			return "ONLINE";
		case RESTRICTED:
			return "RESTRICTED";
		case ERROR:
			return "ERROR";
		}

		return "";
	}

	/**
	 * Method: getLoginModeString
	 * </p>
	 * <p>
	 * Description: get literal string for login mode
	 * </p>
	 * 
	 * @param loginMode
	 *            the login mode
	 * @return login mode literal text
	 */
	public static String getLoginModeString(LoginMode loginMode) {

		switch (loginMode) {
		case GUEST:
			return "GUEST";
		case ADMIN:
			return "ADMIN";
		case UNKNOWN:
			return "UNKNOWN";
		case ERROR:
			return "ERROR";
		}

		return "";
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

	/**
	 * Method: getLinkTypeString
	 * </p>
	 * <p>
	 * Description: get literal string for the link type
	 * </p>
	 * 
	 * @return link type literal text
	 */
	public String getLinkTypeString() {

		// A null mLinkType throws from the switch. The UID_DDNS label depends on whether
		// mDirectAccessHost is set.
		switch (mLinkType) {
		case IP_DNS:
			return "IP/DNS";
		case UID:
			return "UID";
		case UID_IP:
			return "IP/DDNS(UID)";
		case UID_DDNS:
			return mDirectAccessHost == null ? "UID.VendorDDNS" : "UID(Direct Access)";
		case UID_LAN:
			return "UID(Local)";
		}

		return "";
	}

	private static LoginMode syncLoginStatus(TransmitAgent tx) {

		String res = tx.getResult(tx.getConfig().getLoginTag());
		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase", "sync login status res=" + res);
		}
		return getLoginMode(res);
	}

	/** synchronize login status by query */
	protected void syncLoginStatus() {
		LoginMode level = syncLoginStatus(mTxAgent);
		synchronized (mLoginMode) {
			mLoginMode.level = level;
		}
	}

	private static LoginMode resyncLoginStatus(TransmitAgent tx) {
		String res = tx.getResultString(tx.getConfig().getLoginTag());
		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase", "resync login status: get response: " + res);
		}
		return getLoginMode(res);
	}

	/**
	 * Exact, case-sensitive matching: "OK" gives ADMIN and "GUEST" gives GUEST. Any text starting
	 * with "ERROR", such as "ERROR 401", gives ERROR. Null, empty or anything else gives UNKNOWN.
	 */
	private static LoginMode getLoginMode(String res) {

		if (res == null || res.isEmpty()) {
			return LoginMode.UNKNOWN;
		}

		if (res.equals("OK")) {
			return LoginMode.ADMIN;
		}

		if (res.equals("GUEST")) {
			return LoginMode.GUEST;
		}

		if (res.startsWith("ERROR")) {
			return LoginMode.ERROR;
		}

		return LoginMode.UNKNOWN;
	}

	/**
	 * Method: clearLoginStatus
	 * </p>
	 * <p>
	 * Description: clear the login status and result
	 * </p>
	 * 
	 * @return successful or not
	 */
	protected final boolean clearLoginStatus() {
		return clearLoginStatus(true);
	}

	/**
	 * Method: clearLoginStatus
	 * </p>
	 * <p>
	 * Description: clear the login status and result
	 * </p>
	 * 
	 * @param forced
	 *            whether clear the login information cache
	 * @return successful or not
	 */
	private final boolean clearLoginStatus(boolean forced) {
		synchronized (mLoginMode) {
			mLoginMode.level = LoginMode.UNKNOWN;
		}
		if (!forced && mTxAgent.isRequesting()) {
			FileLogger.info("HttpConnectorBase",
					"cannot clear login result, " + mTxAgent.getCurrentRequest() + " in progress...");
			return false;
		}
		if (forced) {
			mLoginRequestCache = null;
		}
		mTxAgent.resetLogin(true);
		return true;
	}

	/**
	 * Method: relogin using last credential
	 * </p>
	 * <p>
	 * Description: do a login using last login credential, up to 3 tries
	 * </p>
	 * 
	 * @param loginRequest the request whose settings are used for the login
	 * 
	 * @return successful or not
	 */
	protected final boolean relogin(LoginRequest loginRequest) {

		if (mSubclassName == null) {
			FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		}

		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase", "start re-login now... " + mHostUrls.getHostWithPort());
		}

		int trys = 0;

		do {
			clearLoginStatus(false);

			String loginJson = mLoginRequestCache != null ? mLoginRequestCache : getLoginRequestJson(mUserName, mPassword);
			
			if (mTxAgent.sendRequestDetailed(null, login_tag, mLoginPath, loginJson, loginRequest.timeout, loginRequest.maxAttempts,
					loginRequest.retryCount, loginRequest.autoReconnect)) {
				mTxAgent.cancelRequest(login_tag);
			}
			mTxAgent.finishRequest(login_tag);

			// Checked after every attempt, so a cancelled request returns false before the login
			// state is read.
			if (loginRequest.isCancelled()) {
				return false;
			}

			// On success the NAT type sets the status: RESTRICTED when the tunnel center says a
			// relay is needed, otherwise ONLINE. Without a tunnel center it is always ONLINE.
			if (isLoggedIn(true)) {
				if (mTunnelCenter != null) {
					mNatType = mTunnelCenter.getRemoteNatType(mUID);
					if (DEBUG) {
						FileLogger.debug("HttpConnectorBase", "mNatType: " + mNatType);
					}
					mAliveStatus = mTunnelCenter.needsRelay(mNatType) ? HttpConnectorBase.AliveStatus.RESTRICTED
							: HttpConnectorBase.AliveStatus.ONLINE;
				} else {
					mAliveStatus = HttpConnectorBase.AliveStatus.ONLINE;
				}

				if (DEBUG) {
					FileLogger.debug("HttpConnectorBase", mUID + " NatDetect: " + mAliveStatus);
				}
				return true;
			}
		} while (!isLoginError(mLoginMode.level) && ++trys < 3);

		return isLoggedIn(false);
	}

}
