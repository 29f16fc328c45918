/*
 * Runs HTTP device connectors that reach a device directly by IP/DNS or through UID tunnels from
 * PJTunnelCenter. Static maps hold the connectors by ServerAddress id and by UID, where a UID maps
 * to one connector or to a list. requestProc posts each LoginRequest to a looper thread that
 * registerSubclass sets up. Alive checks get one thread each; other requests run one at a time
 * from procEventQueue. Both kinds go through handleHttpEvent, which runs onStart, sends and
 * retries the HTTP call, then posts getResult to the caller's Handler. Tunnel callbacks update the
 * status, NAT type, link type and URLs of every connector that shares a UID.
 */
package com.lorsara.connector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsara.log.FileLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.net.SocketFactory;

// Base class of the device connectors: keeps the registries of connectors by id and by UID,
// tracks running alive checks and tunnel results, and sets up debugging and subclass registration.
public abstract class HttpConnectorBase implements HttpClient2, LoginErrorListener, TransferAgent.SocketFactoryProvider {
	/**
	 * The connection code picks the value. IP_DNS is for a connector without a valid UID, and UID
	 * is for requests that go through a tunnel to 127.0.0.1. UID_IP is for a UID device that
	 * answered a direct IP/DNS login, and UID_DDNS is for a DDNS name or a direct access host.
	 * UID_LAN is used when the tunnel result was IGNORED and the LAN host from onTunnelResult
	 * serves the device. resetLinkType turns UID_IP back into UID or UID_DDNS.
	 */
	public enum LinkType { IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN, }

	/**
	 * Mutable holder, so the login mode can be changed in place. Every read and write of level in
	 * this class synchronizes on the holder, and claimProbe uses the same lock to guard
	 * probeCancelled.
	 */
	private static class LoginMode2 {
		public LoginMode level = LoginMode.UNKNOWN;

		public LoginMode2() {}
	}

	/**
	 * getLoginMode derives this from the login result string. "OK" gives ADMIN, "GUEST" gives
	 * GUEST and anything starting with "ERROR" gives ERROR. Null, empty or any other text gives
	 * UNKNOWN.
	 */
	public enum LoginMode { UNKNOWN, ERROR, GUEST, ADMIN, }

	/**
	 * Alive checks report this from getResult. checkAliveList builds one with a null connector for
	 * a UID that has no registered connector.
	 */
	public static class ConnectorStatus {
		public final HttpConnectorBase connector;
		public final AliveStatus status;

		public ConnectorStatus(HttpConnectorBase h, AliveStatus s) {
			connector = h;
			status = s;
		}
	}

	/**
	 * UNKNOWN means no result yet; it is turned into ERROR when a check result is read. isOnline
	 * counts both ONLINE and RESTRICTED as online, and mTunnelCenter.needsRelay on the NAT type
	 * chooses between them.
	 */
	public enum AliveStatus { UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE, }

	/**
	 * registerSubclass stores this callback. It runs once, at the end of the full teardown in
	 * releaseInstance, after the tunnel center and looper are gone.
	 */
	public interface Callback2 {
		void onRelease();
	}

	/**
	 * Used as Message.obj to send the caller's extra object back next to a result, as in
	 * requestGeneralProc, mapPort, login and the alive checks.
	 */
	public static final class Pair2<F, S> {
		public final F first;
		public final S second;

		public Pair2(F f, S s) {
			first = f;
			second = s;
		}
	}

	/**
	 * In mapPort, code holds the device port that was asked for and port holds the caller's host
	 * port. payload is the caller's object and message is the URL that reaches the device port;
	 * the tunnel path fills message in later, in getResult.
	 */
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

	/**
	 * Result of requestSimpleProc when an extra object is given. result is the request's cancelled
	 * flag, which handleHttpEvent sets when the device answered "OK".
	 */
	public static final class Flagged {
		public final Object payload;
		public final boolean result;

		public Flagged(Object payload, boolean result) {
			this.payload = payload;
			this.result = result;
		}
	}

	/**
	 * The proc handler gives requests with these commands a dedicated thread instead of the shared
	 * queue. Several methods compare against the literal strings "checkalive" and
	 * "checkalivelist", so these values must stay equal to them.
	 */
	protected static final String CHECKALIVE = "checkalive";
	protected static final String CHECKALIVELIST = "checkalivelist";
	protected static final boolean CONTENTIONAL_CONNECTION = true;
	/**
	 * setDebug sets all three flags together. DEBUG_TX adds request bodies and DEBUG_RX adds
	 * response data to the per-event log written by handleHttpEvent.
	 */
	static boolean DEBUG = false;
	static boolean DEBUG_RX = false;
	static boolean DEBUG_TX = false;
	private static final String LOCAL_HOST = "127.0.0.1";
	protected static final String LOGIN = "Login";
	private static final int MAX_EVENT_LOG = 100000;
	protected static final String PROBE = "probe";
	private static final String TAG = "HttpConnectorBase";

	/**
	 * prepareProcHandler creates this, and only the full teardown in releaseInstance sets it back
	 * to null; most tunnel paths check it for null first.
	 */
	private static PJTunnelCenter mTunnelCenter;
	/**
	 * Keyed by ServerAddress.id. It also holds temporary dummy connectors under "dummy", "dummy-1"
	 * and so on, so getRegisteredIdList returns those too.
	 */
	private static final HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
	// a UID maps either to a single connector or to an ArrayList of connectors
	private static final HashMap<String, Object> uidMap = new HashMap<String, Object>();

	/**
	 * Command tag of login requests. initMethodMap registers a parser under it, and
	 * syncLoginStatus reads the login result stored under the tag that getLoginTag returns.
	 */
	protected static String login_tag = LOGIN;

	/**
	 * Looper thread state built by prepareProcHandler. mProcHandler stays null until the thread
	 * has prepared its looper, so requestProc polls for it.
	 */
	private static Handler mProcHandler = null;
	private static Looper myLooper = null;
	private static Thread mHandlerThread = null;

	/**
	 * True while the handler thread runs. releaseInstance clears it first, so
	 * LoginRequest.canProceed returns true and every polling loop in this class stops.
	 */
	private static volatile boolean workOn = false;

	private static LoginRequest currentProcEvent = null;
	/**
	 * Weakly holds the Handler of the latest non-secure request posted through requestProc. A
	 * non-secure request bound to any other handler is aborted or not posted by handleHttpEvent.
	 */
	private static WeakReference<Handler> procEventCallback = null;
	/**
	 * Requests wait here until handleHttpEvent removes them at the start of processing. The single
	 * worker in currentProcTask drains the non-check entries in insertion order.
	 */
	private static ArrayList<LoginRequest> procEventQueue = new ArrayList<LoginRequest>();
	private static Thread currentProcTask = null;

	/**
	 * Each entry is the whole log of one handled request and starts with "start <command> at".
	 * handleHttpEvent trims the list once it exceeds MAX_LOG_SIZE plus LOG_SIZE_PRUNE_INDEX
	 * entries.
	 */
	private static ArrayList<String> mEventLog = new ArrayList<String>();

	/**
	 * Keys are a connector for single checks and a UID string for list checks, each mapped to the
	 * caller's ConfigEntry. A later check that puts a different entry under the same key is a
	 * switch: the earlier request finds its entry gone or replaced and reports itself as
	 * checkedAlive.
	 */
	private static HashMap<Object, ConfigEntry> mCheckAliveDeviceMap = new HashMap<Object, ConfigEntry>();
	/**
	 * Maps each alive-check request to the thread that runs it. Finished entries stay until the
	 * handler prunes them (when more than 10 are stored) or until full release.
	 */
	private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<LoginRequest, Thread>();
	/**
	 * Receives onConfigLoaded for check results. refreshAliveList or setDeviceCheckAliveListener
	 * sets it, and cancelling alive checks for the current handler clears it.
	 */
	private static HostConfigListener mDeviceCheckAliveListener = null;
	/**
	 * Device-list callback built once by prepareTunnelHandlers and passed to every checkListAlive
	 * call.
	 */
	private static PJTunnelCenter.DeviceListListener mCheckAliveListResultHandler = null;
	private static Callback2 mSubclassReleaseHandler = null;

	/**
	 * Payload cipher for non-SSL agents, built once by prepareTunnelHandlers. SSL agents get a
	 * null cipher instead.
	 */
	private static TransferAgent.PayloadCipher myEncryptionHandler = null;

	/**
	 * Per-UID tunnel and alive callback built once by prepareHttpHandlers. checkDeviceAlive and
	 * setupCommandTunnel pass it to the tunnel center.
	 */
	private static PJTunnelCenter.TunnelResultListener mTunnelResultHandler = null;

	/**
	 * Class name of the registered connector subclass. createConnector instantiates it by
	 * reflection, and several entry points refuse to work while it is null.
	 */
	private static String mSubclassName = null;
	/**
	 * False until the first getDummyInstance call; after that, each call also prunes registrations
	 * whose agents are released.
	 */
	private static boolean hasDummy = false;
	/**
	 * Set by setAllRejected. While it is true, handleHttpEvent skips onStart and leaves the send
	 * loop at once.
	 */
	private static boolean allrejected = false;
	private static int MAX_RETUNNEL_TIMES = 20;

	/**
	 * mTunnelOnly skips the DDNS probe threads and the direct access setup; mIpDnsOnly skips the
	 * UID tunnel and UID DDNS threads. configConnectionType sets both.
	 */
	protected boolean mTunnelOnly = false;
	protected boolean mIpDnsOnly = false;
	protected String mPrivilege = null;
	protected String mMacAddress = null;
	protected String mModelName = null;
	protected String mToken = null;
	protected String mID = null;
	protected String mLoginStatus = null;
	protected String mUID, mDDNS, mLanHost;
	protected String mName = null, mDirectAccessHost = null;
	/**
	 * mHostPort is the configured API port. mDirectAccessPort is the device port chosen for a
	 * direct access host, or -1 when there is none.
	 */
	protected int mHostPort, mDirectAccessPort = -1;
	protected HostUrlsBase mHostUrls;
	/**
	 * Maps device ports to public ports for direct access. The device-list callback fills it from
	 * parsePortPairs, and connectors sharing a UID may end up holding the same map object.
	 */
	protected HashMap<Integer, Integer> mPortmap = null;
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	/**
	 * NAT type from the tunnel center, -1 while unknown; needsRelay on it picks RESTRICTED over
	 * ONLINE.
	 */
	protected int mNatType = -1;
	/**
	 * Set from a BROKEN tunnel result. A single check that ends in ERROR with code 418 reports the
	 * device as OFFLINE.
	 */
	protected int mErrorCode = -1;
	protected String mErrorMsg = null;
	protected int tunnelTurn = 0;
	/**
	 * Set by removeDevice, which makes isAlive false so running requests for this connector stop.
	 */
	private boolean isRemoved = false;
	protected boolean localOnly = false;
	/**
	 * Makes validateApiHost call validateSSLType only the first time it runs.
	 */
	private boolean initSSLType = false;
	/**
	 * Threads of the last validateApiHostSynchronously race. Slots 0 to 2 hold the UID DDNS probe,
	 * the tunnel and the custom DDNS probe; a new race first joins any of them that are still
	 * alive.
	 */
	private Thread[] mLoginThreads = {null, null, null};
	/**
	 * Set by whichever race thread adopts its result; validateApiHostSynchronously stops polling
	 * once it is true.
	 */
	private boolean apiValidated = false;
	private boolean isDdnsSenaoAlias = false;
	/**
	 * Agents of the dummy connectors used by the two DDNS probe threads. They are kept here so the
	 * winning thread can cancel the other probe's login.
	 */
	private TransferAgent dummyAgent = null;
	private TransferAgent dummyAgent2 = null;
	/**
	 * Reset before each race. claimProbe sets it for the first winner, and probeDdns returns false
	 * once it is set.
	 */
	private boolean probeCancelled = false;
	private final LoginMode2 mLoginMode = new LoginMode2();
	/**
	 * Login body given to checkAliveWithExtra or validateApiHost. It is used instead of
	 * getLoginRequestJson until login or a forced clearLoginStatus drops it.
	 */
	private String mLoginRequestCache = null;

	protected TransferAgent mTxAgent;

	protected String mUserName, mPassword;
	protected String mLoginPath = "";
	protected LinkType mLinkType;

	/**
	 * Builds the host URLs from the DDNS text, then reconciles the port. An unparseable or
	 * non-positive address.port takes the URL's port. A positive port is copied into URLs that
	 * have none, but only when there is no UID. Example: port "abc" gives -1 and then
	 * mHostUrls.port; port "8080" with URL port 0 and an empty UID sets both to 8080.
	 */
	protected HttpConnectorBase(ServerAddress address, KeyValuePair info) {
		// Null fields become empty strings.
		mUID = address.uid == null ? "" : address.uid;
		mDDNS = HostUrlsBase.buildBaseUrl(address.ddns);
		mHostUrls = createHostUrls(mDDNS);
		mUserName = (info == null) || info.key == null ? "" : info.key;
		mPassword = (info == null) || info.value == null ? "" : info.value;
		// A valid UID starts the connector on the tunnel link; anything else starts on plain
		// IP/DNS.
		mLinkType = isValidUid(mUID) ? LinkType.UID : LinkType.IP_DNS;
		mID = address.id == null ? "" : address.id;
		mName = address.name == null ? "" : address.name;
		try {
			mHostPort = Integer.parseInt(address.port);
		} catch (Exception e) {
			mHostPort = -1;
		}
		if (mHostPort <= 0) {
			mHostPort = mHostUrls.port;
		} else if ((mHostUrls.port <= 0) && (mUID.isEmpty())) {
			mHostUrls.port = mHostPort;
		}
		if (DEBUG) FileLogger.debug(TAG, "set UID=" + mUID + " DDNS=" + mDDNS + " (" + mHostUrls.host + ":" + mHostPort + ") API-port: " + mHostUrls.port);
		// Port 9091 switches the URLs to SSL; the agent then gets no payload cipher, while all
		// other ports use myEncryptionHandler.
		if (mHostPort == 9091) {
			if (DEBUG) FileLogger.debug(TAG, "new connector " + getDeviceName() + " is SSL type.");
			mHostUrls.useSsl = true;
		}
		mTxAgent = TransferAgent.create(this, mHostUrls, this);
		if (mHostUrls.useSsl) mTxAgent.setCipher((TransferAgent.PayloadCipher) null);
		else mTxAgent.setCipher(myEncryptionHandler);
	}

	public static boolean isValidUid(String uid) {
		return PJTunnelCenter.isValidUid(uid);
	}

	/**
	 * Forced and for every handler. It clears the check map and listener, bypasses each running
	 * check and cancels its HTTP request. It also cancels the tunnel center's pending check, then
	 * sleeps 100 ms.
	 */
	protected static void cancelAliveChecks() {
		cancelAliveChecks(null, true);
	}

	/**
	 * Finished tasks stay in the map, so only a thread that is still alive counts.
	 */
	public static boolean isAliveChecking() {
		synchronized (mCheckAliveTasks) {
			for (LoginRequest t2 : mCheckAliveTasks.keySet()) {
				final Thread t = mCheckAliveTasks.get(t2);
				if ((t != null)&&t.isAlive()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copied under the lock, so callers iterate the array without holding registrationMap.
	 */
	public static String[] getRegisteredIdList() {
		synchronized (registrationMap) {
			Set<String> idSet = registrationMap.keySet();
			String[] result = new String[idSet.size()];
			int i = 0;
			for (String id : idSet) {
				result[i++] = id;
			}
			return result;
		}
	}

	public static String[] getRegisteredUidList() {
		synchronized (uidMap) {
			Set<String> idSet = uidMap.keySet();
			String[] result = new String[idSet.size()];
			int i = 0;
			for (String id : idSet) {
				result[i++] = id;
			}
			return result;
		}
	}

	/**
	 * Stored in the static TransferAgent.lastMessage, so the value is shared by all agents.
	 */
	protected static void setUserAgent(String name) {
		if (DEBUG) FileLogger.debug(TAG, "set User-Agent: " + name);
		TransferAgent.lastMessage = name;
	}

	/**
	 * Returns false while no tunnel center exists, that is before registerSubclass or after full
	 * release.
	 */
	protected static boolean setRelayService(String serverHost, String host, String port) {
		if (mTunnelCenter == null) return false;
		if (DEBUG) FileLogger.debug(TAG, "set Relay: " + serverHost + " (" + host + ":" + port + ")");
		return PJTunnelCenter.setRelay(serverHost, host, port);
	}

	/**
	 * A connector whose status is still UNKNOWN counts as being checked even without a task.
	 * Running list checks match by UID, and only for a valid UID; single checks match only when
	 * the request's authorizer is this same connector object.
	 */
	protected static boolean isAliveChecking(HttpConnectorBase who) {
		if (who.mAliveStatus == HttpConnectorBase.AliveStatus.UNKNOWN) return true;
		boolean senaoUid = PJTunnelCenter.isValidUid(who.mUID);
		synchronized (mCheckAliveTasks) {
			for (LoginRequest aliveRequest : mCheckAliveTasks.keySet()) {
				final Thread t2 = mCheckAliveTasks.get(aliveRequest);
				if (t2 == null || !t2.isAlive()) continue;
				if (aliveRequest.command.equals(CHECKALIVELIST)) {
					if (senaoUid) {
						String[] uidList = (String[])aliveRequest.extra;
						for (String u : uidList) {
							if (u.equals(who.mUID)) return true;
						}
					}
				}
				else if (aliveRequest.authorizer == who) {
					return true;
				}
			}
		}
		return false;
	}

	private static void addEventLog(String log) {
		synchronized (mEventLog) {
			mEventLog.add(log);
		}
	}

	/**
	 * Entries are joined with a blank line between them; an empty log gives "".
	 */
	public static String getEventLog() {
		String log = null;
		synchronized (mEventLog) {
			for (String el : mEventLog) if (log == null) log = el; else log = log + "\n\n" + el;
		}
		return log == null ? "" : log;
	}	
	public static String getEventLogByTag(String tag) {
		String log = null;
		// handleHttpEvent starts every entry with "start <command> at ", so the tag "Login"
		// selects every login event log. Matches keep their order and are joined with a blank
		// line.
		tag = "start " + tag + " at ";
		synchronized (mEventLog) {
			for (String el : mEventLog) {
				if (el.startsWith(tag)) {
					if (log != null) el = log + "\n\n" + el;
					log = el;
				}
			}
		}
		return log == null ? "" : log;
	}	

	// true if the device is in the check-alive map or covered by a running check-alive task
	public static boolean isDeviceChecking(ConfigEntry device) {
		// A pending check matches by identity or by key. The task scan also counts finished tasks
		// that are still stored: list checks compare device.value as a UID, and single checks
		// compare device.key with the connector id.
		synchronized (mCheckAliveDeviceMap) {
			for (ConfigEntry d : mCheckAliveDeviceMap.values()) {
				if (d == device || d.key.equals(device.key)) return true;
			}
		}
		synchronized (mCheckAliveTasks) {
			Iterator<LoginRequest> it = mCheckAliveTasks.keySet().iterator();
			while (it.hasNext()) {
				LoginRequest r = it.next();
				if (r.command.equals("checkalivelist")) {
					String[] list = (String[]) r.extra;
					for (String entry : list) {
						if (entry.equals(device.value)) return true;
					}
					continue;
				}
				if (r.authorizer != null && r.authorizer.getDeviceId().equals(device.key)) return true;
			}
		}
		return false;
	}

	// track if given request is within processing queue or being processed
	public static boolean isEventQueued(Handler h, String tag) {
		// A queued request counts for handler h only if h is null, h is the current proc callback,
		// or the request is secure and bound to h. For the two alive-check tags, any stored task
		// with that command also counts, even one that has finished.
		boolean isCheckAlive = tag.equals("checkalivelist") || tag.equals("checkalive");
		synchronized (procEventQueue) {
			for (LoginRequest r : procEventQueue) {
				if (r.command.equals(tag)) {
					if (
							(procEventCallback != null && h == procEventCallback.get())
							|| (h == null)
							|| (r.handlerRef != null && r.handlerRef.get() == h && r.secure)
							)
						return true;
				}
			}
		}
		if (isCheckAlive) {
			synchronized (mCheckAliveTasks) {
				for (LoginRequest r : mCheckAliveTasks.keySet()) {
					if (r.command.equals(tag)) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Also switches HostUrlsBase.debugLogging. The version line is logged only when debugging is
	 * on and a context is given; a failed resource lookup is logged as an exception.
	 */
	protected static void setDebug(Context context, boolean enableDebug, boolean enableTxDebug, boolean enableRxDebug) {
		DEBUG = enableDebug;
		DEBUG_TX = enableTxDebug;
		DEBUG_RX = enableRxDebug;
		HostUrlsBase.debugLogging = enableDebug;
		if (!DEBUG || context == null) {
			return;
		}
		try {
			FileLogger.debug(TAG, context.getResources().getString(Resources2.StringIds.httpconnector_name) + " debug on, version "+ context.getResources().getString(Resources2.StringIds.httpconnector_version) + ", tunnel version "+ getTunnelVersion());
		} catch (Exception e) {
			FileLogger.logException(TAG, e);
		}
	}

	protected static void setDebug(Context context, boolean enableDebug, boolean enableTxDebug, boolean enableRxDebug, int tunnelDebugLevel) {
		setDebug(context, enableDebug, enableTxDebug, enableRxDebug);
		// The extra level goes to the tunnel library only; the HTTP flags are set as in the
		// four-argument form.
		PJTunnelCenter.setDebugLevel(tunnelDebugLevel);
	}

	protected void configConnectionType(boolean tunnelOnly, boolean ipDnsOnly) {
		mTunnelOnly = tunnelOnly;
		mIpDnsOnly = ipDnsOnly;
	}

	/**
	 * Only the first registration takes effect: a repeat with the same class does nothing, and a
	 * different class is logged as an error. Order matters. prepareProcHandler creates the tunnel
	 * center and handler thread, prepareHttpHandlers installs the tunnel result listener and
	 * parsers, and prepareTunnelHandlers installs the cipher and list listener. A positive
	 * procLevel selects the tunnel key by type.
	 */
	protected static void registerSubclass(Class<?> clazz, HashMap<String, TransferAgent.ResponseParser> httpMap, Callback2 exitCallback, int procLevel) {
		if (_registerSubclass(clazz) == false) return;
		mSubclassReleaseHandler = exitCallback;
		prepareProcHandler(procLevel, null);
		prepareHttpHandlers(httpMap);
		prepareTunnelHandlers();
	}

	protected static void registerSubclass(Class<?> clazz, HashMap<String, TransferAgent.ResponseParser> httpMap, Callback2 exitCallback, String procTag) {
		if (_registerSubclass(clazz) == false) return;
		mSubclassReleaseHandler = exitCallback;
		// Key type 0 makes prepareProcHandler initialise the tunnel center from procTag instead.
		prepareProcHandler(0, procTag);
		prepareHttpHandlers(httpMap);
		prepareTunnelHandlers();
	}

	private static boolean _registerSubclass(Class<?> clazz) {
		// mSubclassName stays set until full release clears it, so registration succeeds once per
		// lifetime of the handler thread.
		if (mSubclassName != null) {
			if (mSubclassName.equals(clazz.getName()) == false) {
				FileLogger.error(TAG, "ERROR already registered (" + mSubclassName + ") is not " + clazz + "!");
			}
			return false;
		}
		if (DEBUG) FileLogger.debug(TAG, "register subclass: " + clazz.getName());
		mSubclassName = clazz.getName();
		return true;
	}

	private boolean withNewApi = false;
	protected boolean isNewApi() {
		return withNewApi;
	}
	/**
	 * Switches SSL, the API port and the payload cipher together. With the new API the agent sends
	 * plain payloads over SSL; otherwise myEncryptionHandler encrypts them.
	 */
	protected void setNewApi(boolean set, int port) {
		withNewApi = set;
		mHostUrls.useSsl = set;
		mHostPort = port;
		mHostUrls.port = port;
		if (set) mTxAgent.setCipher((TransferAgent.PayloadCipher) null);
		else mTxAgent.setCipher(myEncryptionHandler);
	}

	private static void prepareHttpHandlers(HashMap<String, TransferAgent.ResponseParser> httpMap) {
		// Built once and shared by all connectors. Each callback looks its connectors up by UID,
		// so results for an unregistered UID are dropped.
		if (mTunnelResultHandler == null) mTunnelResultHandler = new PJTunnelCenter.TunnelResultListener() {

			@Override
			public void onTunnelResult(String targetUid, int tunnelApiPort, PJTunnelCenter.TunnelStatus result, int realPort, int errCode, String msg) {
				HttpConnectorBase[] who = getConnectorsByUid(targetUid);
				if (who == null) return;
				switch (result) {
				// IGNORED carries the LAN host in msg; setupCommandTunnel and mapPort build
				// UID_LAN URLs from it.
				case IGNORED:
					for (HttpConnectorBase w : who) {
						w.mLanHost = msg;
					}
					break;
				// BROKEN has no break. After recording the error code and message it also runs the
				// default branch, which sets mLanHost to "".
				case BROKEN:
					for (HttpConnectorBase w : who) {
						w.mErrorCode = errCode;
						w.mErrorMsg = msg;
					}
				default:
					for (HttpConnectorBase w : who) {
						w.mLanHost = "";
					}
				}
			}

			@Override
			public void onDeviceChecked2(String targetUid, PJTunnelCenter.TunnelStatus result, int linkType, int errCode, String errMsg) {
				HttpConnectorBase[] who = getConnectorsByUid(targetUid);
				if (who == null) return;
				for (HttpConnectorBase w : who) {
					// The NAT type is stored first, so needsRelay reads the new value when
					// choosing between RESTRICTED and ONLINE.
					w.mNatType = linkType;
				}
				switch (result) {
				case DEVICE_ALIVE_ONLINE:
					if (mTunnelCenter.needsRelay(linkType)) {
						for (HttpConnectorBase w : who) {
							w.mAliveStatus = AliveStatus.RESTRICTED;
						}
					}
					else {
						for (HttpConnectorBase w : who) {
							w.mAliveStatus = AliveStatus.ONLINE;
						}
					}
					break;
				case DEVICE_NOTALIVE:
					for (HttpConnectorBase w : who) {
						w.mAliveStatus = AliveStatus.OFFLINE;
					}
					break;
				// Any result other than online or not alive, such as a cancelled check, leaves
				// every connector of the UID in ERROR.
				default:
					for (HttpConnectorBase w : who) {
						w.mAliveStatus = AliveStatus.ERROR;
					}
				}
			}
		};

		initMethodMap(httpMap);
	}

	private static HttpConnectorBase[] getConnectorsByUid(String uid) {
		// Returns null for an invalid or unregistered UID. Otherwise it copies the entry into a
		// new array, so callers iterate without holding the uidMap lock.
		if (!isValidUid(uid)) return null;
		synchronized (uidMap) {
			Object obj = uidMap.get(uid);
			if (obj == null) return null;
			HttpConnectorBase[] result;
			if (obj instanceof HttpConnectorBase) {
				result = new HttpConnectorBase[1];
				result[0] = (HttpConnectorBase)obj;
				return result;
			}
			ArrayList<HttpConnectorBase> list = (ArrayList<HttpConnectorBase>)obj;
			result = new HttpConnectorBase[list.size()];
			int i = 0;
			for (HttpConnectorBase whoList : list) {
				result[i++] = whoList;
			}
			return result;
		}
	}

	/**
	 * A UID's first connector is stored bare, and a second one turns the entry into a list. With
	 * newSubmit, a lone connector starts over at UNKNOWN with NAT -1 and the UID link, while a
	 * connector joining others copies their first member's status, NAT type and link type.
	 * Example: A alone, then B joins, so the entry becomes [A, B] and B takes A's status.
	 */
	private static void insertConnectorToUidmap(HttpConnectorBase who, boolean newSubmit) {
		synchronized (uidMap) {
			Object obj = uidMap.get(who.mUID);
			if (obj == null) {
				uidMap.put(who.mUID, who);
				if (newSubmit) {
					who.mAliveStatus = AliveStatus.UNKNOWN;
					who.mNatType = -1;
					who.mLinkType = LinkType.UID;
				}
				return;
			}
			if (obj instanceof HttpConnectorBase) {
				HttpConnectorBase last = (HttpConnectorBase)obj;
				ArrayList<HttpConnectorBase> insert = new ArrayList<HttpConnectorBase>();
				insert.add(last);
				insert.add(who);
				uidMap.put(who.mUID, insert);
				if (newSubmit) {
					who.mAliveStatus = last.mAliveStatus;
					who.mNatType = last.mNatType;
					who.mLinkType = last.mLinkType;
				}
			}
			else {
				ArrayList<HttpConnectorBase> list = (ArrayList<HttpConnectorBase>)obj;
				HttpConnectorBase last = list.get(0);
				list.add(who);
				if (newSubmit) {
					who.mAliveStatus = last.mAliveStatus;
					who.mNatType = last.mNatType;
					who.mLinkType = last.mLinkType;
				}
			}
		}
	}

	/**
	 * Returns how many connectors remain under the UID: -1 when the UID is missing, 0 after
	 * removing a bare entry, otherwise the list size. A list left with one member is collapsed
	 * back to a bare entry, so [A, B] minus B stores A and returns 1.
	 */
	private static int removeConnectorInUidmap(HttpConnectorBase who) {
		synchronized (uidMap) {
			Object obj = uidMap.get(who.mUID);
			if (obj == null) {
				FileLogger.error(TAG, "should have registered UID " + who.mUID + ", what's wrong?");
				return -1;
			}
			if (obj instanceof HttpConnectorBase) {
				uidMap.remove(who.mUID);
				return 0;
			}
			ArrayList<HttpConnectorBase> list = (ArrayList<HttpConnectorBase>)obj;
			list.remove(who);
			if (list.size() == 1) {
				uidMap.remove(who.mUID);
				uidMap.put(who.mUID, list.get(0));
			}
			return list.size();
		}
	}

	/**
	 * The subclass needs a public constructor taking (ServerAddress, KeyValuePair). Any reflection
	 * failure, including an exception thrown by that constructor, is logged and gives null.
	 */
	private static HttpConnectorBase createConnector(ServerAddress info, KeyValuePair data) {
		if (DEBUG) FileLogger.debug(TAG, "create connector of " + mSubclassName + " for " + info.uid + " (" + info.port + ")");
		try {
			Class<?> connectorClass = Class.forName(mSubclassName);
			Class<?>[] initStringlist = {ServerAddress.class, KeyValuePair.class};
			Constructor<?> initConstructor = connectorClass.getConstructor(initStringlist);
			HttpConnectorBase newOne = (HttpConnectorBase)initConstructor.newInstance(new Object[] {info, data});
			return newOne;
		} catch (Exception e) {
			FileLogger.logException(TAG, e);
			return null;
		}
	}

	private static LoginRequest getCheckAliveRequest(HttpConnectorBase who) {
		// Returns null at once when no check thread is alive. Otherwise it searches all stored
		// requests, finished ones included, using isVendorUid for list checks where
		// isAliveChecking(who) uses isValidUid.
		if (isAliveChecking() == false) return null;
		boolean senaoUid = PJTunnelCenter.isVendorUid(who.mUID);
		synchronized (mCheckAliveTasks) {
			for (LoginRequest aliveRequest : mCheckAliveTasks.keySet()) {
				if (aliveRequest.command.equals(CHECKALIVELIST)) {
					if (senaoUid) {
						String[] uidList = (String[])aliveRequest.extra;
						for (String u : uidList) {
							if (who.mUID.equals(u)) return aliveRequest;
						}
					}
				}
				else if (aliveRequest.authorizer == who) {
					return aliveRequest;
				}
			}
		}
		return null;
	}

	private static void cancelAliveChecks(Handler cbRelease, boolean forced) {
		// The shared check state (device map and listener) is cleared only when cbRelease is null
		// or is the current proc callback.
		if (((cbRelease == null)||((procEventCallback != null)&&(cbRelease == procEventCallback.get())))) {
			if (DEBUG) FileLogger.debug(TAG, "cancel alive checks" + (forced == false ? "..." : " (forced)..."));
			synchronized (mCheckAliveDeviceMap) {
				mCheckAliveDeviceMap.clear();
			}
			mDeviceCheckAliveListener = null;
		}
		// Queued alive checks are always marked, whatever handler is given, so handleHttpEvent
		// aborts them before sending.
		synchronized (procEventQueue) {
			for (LoginRequest processFound : procEventQueue) {
				if (processFound.command.equals(CHECKALIVELIST)) {
					processFound.checkedAlive = true;
				}
				else if (processFound.command.equals(CHECKALIVE)) {
					processFound.checkedAlive = true;
				}
			}
		}
		// Without force, running checks are only marked checkedAlive: they finish their work but
		// report as switched instead of posting. Only the forced path bypasses them and cancels
		// their HTTP requests.
		if (forced == false) { // switch alive-checks!
			if (((cbRelease == null)||((procEventCallback != null)&&(cbRelease == procEventCallback.get())))) {
				if (DEBUG) FileLogger.debug(TAG, "switch alive checks...");
				synchronized (mCheckAliveTasks) {
					for (LoginRequest aliveRequest : mCheckAliveTasks.keySet()) {
						aliveRequest.checkedAlive = true;
					}
				}
			}
			return;
		}
		synchronized (mCheckAliveTasks) {
			for (LoginRequest aliveRequest : mCheckAliveTasks.keySet()) {
				aliveRequest.checkedAlive = true;
				aliveRequest.bypass = true;
				if (aliveRequest.authorizer != null) aliveRequest.authorizer.cancelHttpRequest(null);
			}
		}
		// The cancelled threads get 100 ms to see bypass before the caller continues.
		if (mTunnelCenter != null) mTunnelCenter.cancelPendingCheck();
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			FileLogger.logException(TAG, e);
		}
	}

	public static boolean isSenaoUid(String uid) {
		return PJTunnelCenter.isVendorUid(uid);
	}

	public static boolean isTunnelRelayed(String uid, int natType) {
		// False when work is off or the tunnel center is missing or inactive; only then is the
		// tunnel center asked about the relay.
		if ((workOn == false)||(mTunnelCenter == null)) return false;
		if (mTunnelCenter.isActive() == false) return false;
		return mTunnelCenter.isRelayed(uid, natType);
	}

	/**
	 * Uses a temporary dummy connector with no payload cipher. It points the dummy's API host at
	 * serverIp and sends the PROBE command to the login path, then returns the raw response data
	 * and releases the dummy.
	 */
	protected static String probeIpAddress(String serverIp) {
		HttpConnectorBase connector = getDummyInstance(false);
		connector.mTxAgent.setCipher((TransferAgent.PayloadCipher) null);
		connector.getHostUrls().setApiHost(serverIp);
		if (DEBUG) FileLogger.debug(TAG, "probe IP address: "+serverIp+" => "+connector.getHostUrls().getHostWithPort());
		// As in relogin and probeDdns, a successful send is followed by cancelRequest, and
		// finishRequest runs whatever the send returned, before the response is read.
		if (connector.mTxAgent.sendRequestDetailed(null, HttpConnectorBase.PROBE, connector.getLoginPath(), null, -1, -1, -1, false)) {
			connector.mTxAgent.cancelRequest(HttpConnectorBase.PROBE);
		}
		connector.mTxAgent.finishRequest(HttpConnectorBase.PROBE);
		String result = connector.mTxAgent.getResponseData(HttpConnectorBase.PROBE);
		if (DEBUG) FileLogger.debug(TAG, "probe IP address: "+serverIp+" result: "+result);
		releaseDummyInstance(connector);
		return result;
	}

	protected static HttpConnectorBase getInstance(String uid) {
		// Passes no login profile. removeDevice(String) uses it to find the connector it removes.
		return getInstance(new ServerAddress(uid), null);
	}

    /**
     * Runs after a single check's getResult and, for every connector of a UID, after the
     * device-list callback has set the connector's status.
     */
    protected abstract void onCheckAliveResult();

    /**
     * removeTunnel calls this when the tunnel of a UID-link connector goes down, after clearing
     * its login status.
     */
    protected abstract void onTunnelShutdown(int reason);

    /**
     * One unit of queued work whose flags steer handleHttpEvent. loggedIn set in onStart skips the
     * send loop, cancelled is the success flag logged as "done", and bypass cancels. checkedAlive
     * aborts the request or suppresses its post. active set during processing makes
     * handleHttpEvent run the request again after deactivate.
     */
    public static class LoginRequest {
        public final WeakReference<Handler> handlerRef;
        public final int what;
        public boolean checkedAlive;
        public boolean active;
        public boolean cancelled;
        public boolean loggedIn;
        public boolean bypass;
        public final String command;
        public final String path;
        public final String body;
        public final String method;
        public final int maxTries;

        /**
         * True once work is off or the request is bypassed; every retry and wait loop in this
         * class stops when it is true.
         */
        public final boolean canProceed() {
            return !workOn || bypass;
        }

        public final boolean isActive() {
            return active;
        }

        /**
         * Check requests override this to wait until active is cleared, which lets
         * refreshDeviceProfile pause a check and then restart it.
         */
        public void deactivate() {
            active = false;
        }

        public LoginRequest(String command, String path, String body, boolean retry, Handler handler, int what, LoginErrorListener loginListener, HttpClient2 httpClient2, Object obj) {
            // A true retry gives maxTries 3 and false gives maxTries 1. method and session stay null,
            // waitTime, connectTimeout and readTimeout are -1, and secure and preferIpv6 are false.
            this(null, command, path, body, handler, what, loginListener, httpClient2, obj, null, retry ? 3 : 1, -1, -1, -1, false, false);
        }

        public LoginRequest(String command, String path, String body, Handler handler, int what, LoginErrorListener loginListener, HttpClient2 httpClient2, Object obj, int maxTries, int waitTime, int connectTimeout) {
            this(null, command, path, body, handler, what, loginListener, httpClient2, obj, null, maxTries, waitTime, connectTimeout, -1, false, false);
        }

        public LoginRequest(String command, String path, String body, Handler handler, int what, LoginErrorListener loginListener, HttpClient2 httpClient2, Object obj, int maxTries, int waitTime, int connectTimeout, boolean preferIpv6) {
            this(null, command, path, body, handler, what, loginListener, httpClient2, obj, null, maxTries, waitTime, connectTimeout, -1, false, preferIpv6);
        }

        public LoginRequest(String command, String path, String body, Handler handler, int what, LoginErrorListener loginListener, HttpClient2 httpClient2, Object obj, int maxTries, int waitTime, int connectTimeout, int readTimeout) {
            this(null, command, path, body, handler, what, loginListener, httpClient2, obj, null, maxTries, waitTime, connectTimeout, readTimeout, false, false);
        }

        public LoginRequest(String command, String path, String body, Handler handler, int what, LoginErrorListener loginListener, HttpClient2 httpClient2, Object obj, int maxTries, int waitTime, int connectTimeout, int readTimeout, boolean preferIpv6) {
            this(null, command, path, body, handler, what, loginListener, httpClient2, obj, null, maxTries, waitTime, connectTimeout, readTimeout, false, preferIpv6);
        }

        public LoginRequest(String command, String path, String body, boolean retry, Handler handler, int what, LoginErrorListener loginListener, HttpClient2 httpClient2, Object obj, String str) {
            this(null, command, path, body, handler, what, loginListener, httpClient2, obj, str, retry ? 3 : 1, -1, -1, -1, false, false);
        }

        public LoginRequest(String method, String command, String path, String body, Handler handler, int what, LoginErrorListener listener, HttpClient2 authorizer, Object extra, String session, int maxTries, int waitTime, int connectTimeout, int readTimeout, boolean secure, boolean preferIpv6) {
            // The Handler is always wrapped, even a null one, so handlerRef itself is never null
            // but get() may return null.
            this.handlerRef = new WeakReference<>(handler);
            this.what = what;
            this.checkedAlive = false;
            this.active = false;
            this.cancelled = false;
            this.loggedIn = false;
            this.bypass = false;
            this.command = command;
            this.path = path;
            this.body = body;
            this.method = method;
            this.maxTries = maxTries;
            this.listener = listener;
            this.authorizer = authorizer;
            this.extra = extra;
            this.session = session;
            this.waitTime = waitTime;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.secure = secure;
            this.preferIpv6 = preferIpv6;
        }

        /**
         * Hooks run by handleHttpEvent: onStart before sending, onStop when a cancelled request
         * ends, and getResult to build the posted Message.obj.
         */
        public void onStart() {
        }

        public void onStop() {
        }

        public Object getResult() {
            return null;
        }

        /**
         * Free field for subclasses; checkAliveWithExtra puts "SkipUID" here to select the direct
         * DDNS probe.
         */
        public String session;
        public final int waitTime;
        public final int connectTimeout;
        public final int readTimeout;
        public final boolean secure;
        public final boolean preferIpv6;
        public final LoginErrorListener listener;
        public final HttpClient2 authorizer;
        public final Object extra;
    }

    /**
     * Builds a new parser map that always holds a login parser, then hands the whole map to
     * TransferAgent.
     */
    private static void initMethodMap(HashMap<String, TransferAgent.ResponseParser> hashMap) {
        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "init method map now...");
        }
        // The built-in login parser, which returns null, goes in first, so a caller entry under
        // login_tag replaces it. The merged map then replaces the parsers in TransferAgent.
        HashMap<String, TransferAgent.ResponseParser> map = new HashMap<>();
        map.put(login_tag, new TransferAgent.ResponseParser(login_tag) {
            @Override
            public Object parse(String str, TransferAgent transmitAgent) {
                return null;
            }
        });
        if (hashMap != null) {
            for (String key : hashMap.keySet()) {
                map.put(key, hashMap.get(key));
            }
        }
        TransferAgent.setParsers(map);
    }

    protected static SocketFactory getSocket6Factory(String host) {
        // Returns null when no factory can be built for host; the exception is logged only in
        // debug mode.
        SocketFactory factory = null;
        try {
            factory = InterfaceSocketFactory.fromInterface(host);
        } catch (Exception e) {
            if (DEBUG) FileLogger.logException("HttpConnectorBase", e);
        }
        return factory;
    }

    protected static SocketFactory cloneSocket6Factory(SocketFactory factory) {
        // Only factories made by getSocket6Factory can be cloned, because the cast to
        // InterfaceSocketFactory is needed to reuse the bound local address.
        InetAddress addr = ((InterfaceSocketFactory) factory).getLocalAddress();
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "clone socket factory: " + addr.getHostAddress());
        return new InterfaceSocketFactory(addr);
    }

    public static int getDeviceCheckListLimit() {
        return 5;
    }

    protected static boolean isDummy(HttpConnectorBase hb) {
    	// getDummyInstance gives dummy connectors the ids "dummy" or "dummy-N", so the prefix
    	// identifies them.
    	return hb != null && isDummyId(hb.mID);
    }
    
    private static boolean isDummyId(String id) {
    	return id.startsWith("dummy");
    }

    public static String parseDdnsUrl(String ddns) {
    	return HostUrlsBase.buildBaseUrl(ddns);
    }

    public final boolean hasValidDdns() {
    	// Needs a positive port and a non-empty DDNS.
    	return mHostPort > 0 && !mDDNS.isEmpty();
    }
    
    protected final void resetConnection() {
    	// The non-forced clear keeps the cached login body, and it skips clearing the agent's
    	// result while a request is running. The method then demotes UID_IP, stops the tunnel for
    	// a valid UID and drops any direct access settings.
    	clearLoginStatus(false);
    	
    	resetLinkType();
    	if (PJTunnelCenter.isValidUid(mUID))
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
    	// "" when no request is running.
    	if (mTxAgent.isRequesting()) {
    		return mTxAgent.getCurrentRequest();
    	} else 
    		return "";
    }

    protected abstract HostUrlsBase createHostUrls(String host);

    public abstract ServerAddress getDeviceProfile();

    public abstract void cancelLoginRequests();

    public abstract boolean checkAlive(ConfigEntry configEntry, Handler handler, int i);

    public abstract String getLoginPath();

    public abstract KeyValuePair getLoginProfile();

    protected abstract String getLoginRequestJson(String username, String password);

    public abstract boolean isLoginRequest(String path);

    private static void prepareProcHandler(int keyType, String keyData) {
    	// Does nothing once the handler thread exists, so only the first registration sets up the
    	// tunnel center and thread.
    	if (mHandlerThread != null)
    		return;
    	
    	allrejected = false;
    	
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "init tunnel API now...");
        // Any earlier tunnel center is destroyed before a new one is built; a positive keyType
        // takes precedence over keyData.
        PJTunnelCenter.destroy();
        if (keyType > 0) {
        	mTunnelCenter = PJTunnelCenter.init(keyType);
        } else if (keyData != null) {
        	mTunnelCenter = PJTunnelCenter.init(keyData);
        } else if (DEBUG) {
        	FileLogger.error("HttpConnectorBase", "illegal AES key " + keyType + ": " + keyData);
        }
        mTunnelCenter.setListener(new PJTunnelCenter.DisconnectListener() {
			@Override
			public void onDisconnected(String uid, int localport) {
				// Disconnects are dropped after shutdown, for invalid UIDs and for UIDs no longer
				// registered. Each connector of the UID gets removeTunnel, which acts only on the
				// UID link.
				if (!workOn || uidMap.isEmpty())
					return;
				
				if (!HttpConnectorBase.isValidUid(uid)) {
					if (DEBUG) FileLogger.error("HttpConnectorBase", "invalid UID " + uid + " found in tunnel shutdown event!");
					return;
				}
				
				Object obj;
				synchronized(uidMap) {
					obj = uidMap.get(uid);
				}
				if (obj == null) {
					if (DEBUG) FileLogger.warn("HttpConnectorBase", uid + " removed before tunnel disconnection.");
					return;
				}
				
				if (obj instanceof HttpConnectorBase) {
					HttpConnectorBase hb = (HttpConnectorBase)obj;
					hb.removeTunnel(localport);
				} else {
					ArrayList<?> list = (ArrayList<?>)obj;
					for (Object item : list) {
						HttpConnectorBase hb = (HttpConnectorBase)item;
						hb.removeTunnel(localport);
					}
				}
			}
        });
 
    	if (DEBUG) FileLogger.debug("HttpConnectorBase", "init proc thread now...");
        // The thread sets workOn before preparing its looper; requestProc polls until mProcHandler
        // is assigned.
        mHandlerThread = new Thread() {
            @Override
            public void run() {
        		workOn = true;
        		FileLogger.debug("HttpConnectorBase", "start HTTP event thread...");
                Looper.prepare();
                mProcHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                    	final LoginRequest event = (LoginRequest)msg.obj;
                    	final boolean isCheckAlive = event.command.equals("checkalive") ||
                    			event.command.equals("checkalivelist");

                    	// Messages still delivered after shutdown are dropped without running
                    	// their request.
                    	if (!workOn) {
                    		return;
                    	}
                 
                    	// drop finished alive tasks when too many are kept
                    	synchronized(mCheckAliveTasks) {
                    		// Prunes finished tasks only once more than 10 are stored. Example: 12
                    		// stored tasks, 3 of them still running, leave those 3.
                    		if (mCheckAliveTasks.size() > 10) {
                    			final ArrayList<LoginRequest> done = new ArrayList<LoginRequest>();
                    			for (LoginRequest key : mCheckAliveTasks.keySet()) {
                    				Thread thread = mCheckAliveTasks.get(key);
                    				if (thread != null && thread.isAlive())
                    					continue;
                    				done.add(key);
                    			}
                    			for (LoginRequest key : done) {
                    				mCheckAliveTasks.remove(key);
                    			}
                    		}
                    	}
         
                    	// Alive checks run in parallel, one thread each. The thread is recorded
                    	// before it starts, so isAliveChecking and the cancel methods can find it
                    	// at once.
                    	if (isCheckAlive) {
                        	// launch isAlive detection task
                    		Thread aliver = new Thread(new Runnable() {
                    			LoginRequest request = event;
                    			@Override
                    			public void run() {
                            		if (!workOn) {
                            			return;
                            		}
                            		if (DEBUG) FileLogger.debug("HttpConnectorBase", "alive thread " + request.command +
                            				" (" + (request.authorizer == null ? "NA" : request.authorizer.getDeviceTag()) + "): starts...");
                            		handleHttpEvent(request);
                            		if (DEBUG) FileLogger.debug("HttpConnectorBase", "alive thread " + request.command + 
                            				" (" + (request.authorizer == null ? "NA" : request.authorizer.getDeviceTag()) + "): done.");
                    			}
                    		});
                    		synchronized (mCheckAliveTasks) {
                    			mCheckAliveTasks.put(event, aliver);
                    		}
                    		aliver.start();
                    	} else {
                        	// launch queued event task
                    		synchronized (procEventQueue) {
                    		// At most one queue worker runs at a time. When the worker finds no
                    		// work, it clears currentProcTask under this same lock. So a request
                    		// queued before this message is either taken by the running worker or
                    		// gets a new one.
                    		if (currentProcTask == null || !currentProcTask.isAlive()) {
                    			currentProcTask = new Thread(new Runnable() {
                    				@Override
                    				public void run() {
                    					while(workOn) {
                    						LoginRequest current = null;
                    						synchronized (procEventQueue) {
                    							for (LoginRequest request : procEventQueue) {
                    								// Check-alive entries are skipped here because their
                    								// own threads remove them from the queue.
                    								if (request.command.equals("checkalive") || 
                    										request.command.equals("checkalivelist"))
                    									continue;
                    								current = request;
                    								break;
                    							}
                    							if (current == null) {
                    								currentProcEvent = null;
                    								currentProcTask = null;
                    							}
                    						}
                    						if (current == null)
                    							return;
                    						// Set outside the lock; the cancel methods read it to
                    						// reach the running request.
                    						currentProcEvent = current;
                    						if (DEBUG) FileLogger.debug("HttpConnectorBase", "proc task " + current.command +
                    								" (" + (current.authorizer == null ? "NA" : current.authorizer.getDeviceTag()) + "): starts...");
                    						handleHttpEvent(current);
                    						if (DEBUG) FileLogger.debug("HttpConnectorBase", "proc task " + current.command + 
                    								" (" + (current.authorizer == null ? "NA" : current.authorizer.getDeviceTag()) + "): done.");
                    					}
                    					currentProcEvent = null;
                    				}
                    			});
                    			currentProcTask.start();
                    		}
                    		}
                    	}
                        super.handleMessage(msg);
                    }
                };
                // Published so quitLooper can stop this loop during full release.
                myLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        mHandlerThread.start();
    }

    /**
     * addr.id is the registration key. Returns null for an empty key or when a new connector
     * cannot be built.
     */
    protected static HttpConnectorBase getInstance(ServerAddress addr, KeyValuePair profile) {
    	if (addr == null || addr.id == null || addr.id.isEmpty()) {
            if (DEBUG) FileLogger.error("HttpConnectorBase", "cannot register HttpConnectorBase with empty key (" + (addr == null ? "null" : addr.name) + ")!");
            return null;
        }
    	
    	final boolean isUid = PJTunnelCenter.isValidUid(addr.uid);
    	final String ddns = HostUrlsBase.buildBaseUrl(addr.ddns);
    	HttpConnectorBase instance =  null;
    	synchronized(registrationMap) {
    		instance = registrationMap.get(addr.id);
    	}
    	if (instance == null) {
            // A new connector needs a valid UID or a non-empty DDNS, plus a profile that
            // KeyValuePair.isValidPair accepts.
            if (!isUid && ddns.isEmpty()) {
            	if (DEBUG) FileLogger.error("HttpConnectorBase", "cannot register with empty profile!");
            	return null;
            }
            
            if (!KeyValuePair.isValidPair(profile)) {
            	if (DEBUG) FileLogger.info("HttpConnectorBase", "no creation of connector with invalid profile.");
            	return null;
            }
            
    		FileLogger.debug("HttpConnectorBase", "create instance for " + addr.uid);
            instance = createConnector(addr, profile);
            if (instance == null) {
                if (DEBUG) FileLogger.error("HttpConnectorBase", "fail to create instance of HttpConnectorBase (" + addr.name + ")!");
                return null;
            }
            
            synchronized(registrationMap) {
            	registrationMap.put(addr.id, instance);
            }
            // Inserted without newSubmit, so the new connector keeps its own starting status even
            // when others share the UID.
            if (isUid) {
            	insertConnectorToUidmap(instance, false);
            }
    	} else {
    		if (DEBUG) FileLogger.info("HttpConnectorBase", "registered connector key=" + addr.id + " found.");
            boolean resetTunnel = false;
            
    		// For a registered connector, a differing non-empty UID, a differing DDNS or a
    		// differing positive port makes reconnectDevice update the profile.
    		if (addr.uid != null && !addr.uid.isEmpty() && !instance.mUID.equals(addr.uid)) {
    			if (DEBUG) FileLogger.warn("HttpConnectorBase", "connector ("+ instance.mUID + ") query with mismatched UID (" + addr.uid + ")");
    			resetTunnel = true;
    		}

    		// An unparseable port stays 0 and counts as not given.
    		int port2 = 0;
			try {
				port2 = Integer.parseInt(addr.port);
			} catch (Exception e) {}

    		// One trailing slash is removed from the stored DDNS, while addr.ddns is compared as
    		// given.
    		String mDDNS = instance.mDDNS;
    		if (mDDNS.endsWith("/"))
    			mDDNS = mDDNS.substring(0, mDDNS.length() - 1);
    		
			if ((addr.ddns != null && !addr.ddns.isEmpty() && !mDDNS.equals(addr.ddns)) || 
				(port2 > 0 && instance.mHostPort != port2)) {
				if (DEBUG) FileLogger.warn("HttpConnectorBase", "connector ("+ instance.mDDNS + ":" + instance.mHostPort + ") query with mismatched host (" 
						+ addr.ddns + ":" + addr.port + ")");
				resetTunnel = true;
			}

			if (resetTunnel) {
				instance.reconnectDevice(addr.uid, addr.ddns, addr.port);
			}
			
			// Changed credentials go through updateLoginProfile with reset, which stops a mapped
			// tunnel and clears the login.
			if (profile != null && profile.key != null && profile.value != null) {
				if(instance.updateLoginProfile(profile.key, profile.value, true)) {
					if (DEBUG) FileLogger.info("HttpConnectorBase", "login profile changed, re-login later... (" + profile.key + ")");
				}
			}
			
			// A null name leaves the stored name unchanged.
			if (addr.name != null && !instance.mName.equals(addr.name)) {
				if (DEBUG) FileLogger.info("HttpConnectorBase", "device name changed, update it now... (" + addr.name + ")");
				instance.mName = addr.name;
			}
    	}
    	
    	return instance;
    }

    protected static HttpConnectorBase getDummyInstance(boolean useSsl) {
    	String dummyKey = "";
    	HttpConnectorBase hc;
    	synchronized (registrationMap) {
    		int count = 0;
    		// Takes the first free key: with "dummy" and "dummy-1" registered, the new one is
    		// "dummy-2". The dummy gets the default port for the requested SSL mode.
    		while (true) {
    			dummyKey = (count == 0 ? "dummy" : "dummy-" + count);
    			HttpConnectorBase hb = registrationMap.get(dummyKey);
    			if (hb == null)
    				break;
    			count++;
    		}
    		ServerAddress server = new ServerAddress(null, null, "" + HostUrlsBase.portForSsl(useSsl), dummyKey, null);
    	
    		hc = createConnector(server, null);
    		registrationMap.put(hc.mID, hc);
    	}
    	
    	// From the second call on, every registration whose agent TransferAgent reports as
    	// released is removed from registrationMap.
    	if (!hasDummy)
    		hasDummy = true;
    	else {
    		synchronized(registrationMap) {
    			final ArrayList<HttpConnectorBase> inactive = new ArrayList<HttpConnectorBase>();
	    		for (HttpConnectorBase hb : registrationMap.values()) {
	    			if (TransferAgent.isAgentReleased(hb))
	    				inactive.add(hb);
	    		}
	    		for (HttpConnectorBase item : inactive) {
	    			registrationMap.values().remove(item);
	    		}
    		}
    	}
    	
    	if (DEBUG) FileLogger.info("HttpConnectorBase", "create dummy connector: " + hc.mID);
    	
    	return hc;
    }

    protected static void releaseAll() {
    	if (!workOn) return;
    	// Works on a copy because releaseInstance removes entries from registrationMap. The full
    	// teardown happens when the last removal empties the map; with nothing registered, a null
    	// connector triggers it directly.
    	ArrayList<HttpConnectorBase> temp = new ArrayList<HttpConnectorBase>();
    	synchronized(registrationMap) {
	    	for (HttpConnectorBase connector : registrationMap.values()) {
	    		temp.add(connector);
	    	}
    	}
    	
    	if (temp.size() > 0) {
    		for (HttpConnectorBase connector : temp) {
    			releaseInstance(connector, true);
    		}
    	} else {
    		releaseInstance(null, true);
    	}
    	
    	// release generic worker resources
    	TransferAgent.shutdown();
    }

    private void resetLinkType() {
    	// Only UID_IP changes: it becomes UID_DDNS when a direct access host is known, otherwise
    	// UID.
    	if (mLinkType == LinkType.UID_IP) {
    		mLinkType = mDirectAccessHost == null ? LinkType.UID : LinkType.UID_DDNS;
    	}
    }

    @Override
    public boolean isLoginError(boolean isReSync) {
        LoginMode currentMode;
        synchronized (mLoginMode) {
    		// A resync re-reads the mode through getResultString instead of the cached result that
    		// syncLoginStatus uses.
    		if (isReSync) {
    			mLoginMode.level = resyncLoginStatus(mTxAgent);
    		}
    		currentMode = mLoginMode.level;
    	}
    	if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ")  isLoginError: login mode=" + getLoginModeString(currentMode));

        return isLoginError(currentMode);
    }

    @Override
    public boolean onLoginError(LoginRequest lci, boolean skipCheck) {
        if (lci == null || lci.authorizer == null)
            return false;

        // Returns false, meaning no relogin, for a request that is cancelled, or when skipCheck is
        // false and validateApiHost returns true. Otherwise relogin decides the result.
        if ((!skipCheck && validateApiHost(lci, true)) || lci.canProceed()) {
            return false;
        }
        
        return relogin(lci);
    }

    @Override
    public boolean isDeviceAlive() {
    	return isAlive();
    }

    @Override
    public boolean isDeviceLoggedIn(boolean silent) {
    	return isLoggedIn(silent);
    }

    @Override
    public boolean sendHttpRequest(final String method, final String command, final String path, final String body,
                                   int connectTimeout, int readTimeout, int waitTime, boolean preferIpv6) {
    	return mTxAgent.sendRequestDetailed(method, command, path, body, connectTimeout, readTimeout, waitTime, preferIpv6);
    }

    /**
     * The HttpClient2 calls map onto the agent: waitForHttpResponse to cancelRequest,
     * stopHttpRequest to finishRequest and cancelHttpRequest to clearResponse, each keyed by the
     * command id.
     */
    @Override
    public void waitForHttpResponse(String edi) {
    	mTxAgent.cancelRequest(edi);
    }

    @Override
    public boolean stopHttpRequest(String edi) {
    	return mTxAgent.finishRequest(edi);
    }

    @Override
    public String getHttpResult(String edi) {
    	return mTxAgent.getResult(edi);
    }

    @Override
    public String getHttpResponseData() {
    	// Reads the data of the agent's current request; a missing value becomes "".
    	String d = mTxAgent.getResponseData(mTxAgent.getCurrentRequest());
        return (d == null ? "" : d);
    }

    @Override
    public void cancelHttpRequest(String edi) {
    	mTxAgent.clearResponse(edi);
    }

    @Override
    public String getDeviceId() {
    	return mID;
    }

    @Override
    public String getDeviceTag() {
    	return getDeviceName();
    }

    @Override
    public HostUrlsBase getHostUrls() {
    	return mHostUrls;
    }

    @Override
    public String getLoginTag() {
    	return login_tag;
    }

    public String getLoginResultTag() {
    	return getLoginTag() + "Result";
    }

    @Override
    public Object getHttpResultObject() {
    	return mTxAgent.result;
    }

    @Override
    public boolean verifyApiHost(final LoginRequest lci, boolean forceUpdate, boolean isCheckAlive) {
    	// For check-alive callers it only delegates to validateApiHost. Otherwise a known status
    	// ends the call early unless forceUpdate is set. Without a valid UID it rebuilds the
    	// IP/DNS URLs and returns false. On the UID link it asks the tunnel center for an alive
    	// check, whose callback sets mAliveStatus, and returns true only for ONLINE or RESTRICTED.
    	if (isCheckAlive) {
    		return validateApiHost(lci, forceUpdate);
    	}
		
    	if (TransferAgent.useFakeResults)
    		return true;
    	
        if (!forceUpdate) {
        	// test login state
            if (isLoggedIn(false)) {
            	final String host = mHostUrls.getHostWithPort();
            	if (getLinkType() == LinkType.UID && !host.contains("127.0.0.1")) {
            		if (DEBUG) FileLogger.info("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS (" + host + ") in type UID, correct it now...");
            		mLinkType = isSenaoUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
            	}
            	// login was previously successful
            	if (mTunnelCenter != null) {
                	mAliveStatus = mTunnelCenter.needsRelay(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
            	} else {
                	mAliveStatus = AliveStatus.ONLINE;
                }
        	}
        	// Any known status returns true, including OFFLINE or ERROR.
        	if (mAliveStatus != AliveStatus.UNKNOWN) {
        		if (DEBUG) FileLogger.debug("HttpConnectorBase", "verify API host: alive status=" + getAliveStatusString(mAliveStatus));
        		return true;
        	}
        }
        
        if (!PJTunnelCenter.isValidUid(mUID)) {
        	// IP
        	if (mLinkType != LinkType.IP_DNS)
    			mLinkType = LinkType.IP_DNS;
        	if (DEBUG) FileLogger.debug("HttpConnectorBase", "verify with IP-DNS host: " + mDDNS + " (" + mHostPort + ")");
        	HostUrlsBase.ParsedAddress pa = HostUrlsBase.parseAddress(mDDNS, null, -1);
        	mHostUrls.initApiHost(mDDNS);
        	// Port fallback order: mHostPort, then the port parsed from the DDNS, then the default
        	// for the SSL mode.
        	if (mHostUrls.port <= 0) {
        		mHostUrls.port = mHostPort > 0 ? mHostPort : (pa != null && pa.port > 0 ? pa.port : HostUrlsBase.portForSsl(mHostUrls.useSsl));
        	}
        	if (mHostPort <= 0)
        		mHostPort = mHostUrls.port;
        	mHostUrls.useSsl = (mHostPort == 9091 ? true : false);
        	int[] ports = mHostUrls.getSupportedTypes();
        	// Other supported ports get URLs on the same host. Example: API port 80 and supported
        	// types 80, 554 and 9091 add a URL only for 554.
        	for (int i=0; i<ports.length; i++ ) {
        		if (ports[i] <= 0 || 
        			ports[i] == 9091 ||
        			ports[i] == 9090 ||
        			ports[i] == mHostUrls.port ||
        			pa == null)
        			continue;
        		mHostUrls.setUrl(ports[i], pa.scheme + "://" + pa.host + ":" + ports[i]);
        	}
        	if (DEBUG) FileLogger.debug("HttpConnectorBase", "update IP-DNS host: " + mHostUrls.getHostWithPort());
        	return false;
        }
        
        // UID_IP, UID_DDNS and UID_LAN reach the device directly, so no tunnel check runs for
        // them.
        if (mLinkType != LinkType.UID) {
        	if (DEBUG) FileLogger.debug("HttpConnectorBase", "skip verify host without tunnel.");
        	return false;
        }
        
    	// test tunnel alive
        mErrorCode = -1;
        mErrorMsg = null;
        // checkDeviceAlive is retried every 300 ms until the tunnel center accepts it. The wait
        // ends early on cancel, shutdown, an inactive tunnel center or an interrupted sleep.
        while (!mTunnelCenter.checkDeviceAlive(mUID, 
        		HostUrlsBase.portForSsl(mHostUrls.useSsl), mTunnelResultHandler) &&
        		!lci.canProceed() && 
        		isTunnelCenterAlive()) {
        	// wait until tunnel is alive
        	try {
				Thread.sleep(300);
			} catch (Exception ex) {
				FileLogger.logException("HttpConnectorBase", ex);
				break;
			}
        	if (lci.canProceed() || !isTunnelCenterAlive())
        		break;
        }
        // A wait ended by cancellation withdraws the pending online check from the tunnel center.
        if (lci.canProceed() && isTunnelCenterAlive())
        	mTunnelCenter.cancelIfMatch(mUID, PJTunnelCenter.RequestType.DEVICE_ONLINE);
        
        // No callback result means the device could not be checked, which is reported as ERROR.
        if (mAliveStatus == AliveStatus.UNKNOWN) {
        	mAliveStatus = AliveStatus.ERROR;
        }
        
        return mAliveStatus == AliveStatus.ONLINE || mAliveStatus == AliveStatus.RESTRICTED;
    }

	public final String getDeviceUid() {
		return mUID;
	}

	public final LinkType getLinkType() {
		return mLinkType;
	}

	public final String getDeviceName() {
		// Falls back from the name to the UID, then to the DDNS, and gives "(null)" when all three
		// are empty.
		if (!mName.isEmpty())
			return mName;
		else if (!mUID.isEmpty())
			return mUID;
		else
			return !mDDNS.isEmpty() ? mDDNS : "(null)";
	}

	protected boolean updateLoginProfile(String loginName, String loginPswd, boolean callReset) {

		if (loginName == null || loginPswd == null)
			return false;

		// Returns true only when the user name or password differs. With callReset, a mapped
		// tunnel on the default port is stopped, and the forced clear also drops the cached login
		// body.
		if (!mUserName.equals(loginName) || !mPassword.equals(loginPswd)) {
			mUserName = loginName;
			mPassword = loginPswd;

			if (callReset) {
				if (PJTunnelCenter.isValidUid(mUID)) {
					int port = HostUrlsBase.portForSsl(mHostUrls.useSsl);
					if (mTunnelCenter.getMappedPort(mUID, port) > 0)
						mTunnelCenter.stopTunnel(mUID, port);
				}

				clearLoginStatus(true);
			}

			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param uid
	 * @param ddns
	 * @param port
	 * @return true if one parameter is valid (so device profiles may be changed)
	 */
	protected boolean reconnectDevice(String uid, String ddns, String port) {

		// Returns false without changes when neither the new nor the current UID is valid and the
		// DDNS or the port is missing.
		boolean validUid = PJTunnelCenter.isValidUid(uid);
		boolean uidExist = PJTunnelCenter.isValidUid(mUID);

		if (DEBUG) {
			FileLogger.debug(TAG, "update device profile for " + getDeviceName() + ": " + uid + ", " + ddns + ":" + port);
		}

		String baseUrl = HostUrlsBase.buildBaseUrl(ddns);

		// A null or non-numeric port stays -1.
		int num = -1;
		try {
			num = Integer.valueOf(port);
		}
		catch (Exception e) {
		}

		if (!validUid && !uidExist && (baseUrl.isEmpty() || num <= 0)) {
			if (DEBUG) {
				FileLogger.warn(TAG, "no update for invalid DDNS " + ddns + ":" + port + " with empty UID!");
			}
			return false;
		}

		boolean notifyChanged = false;

		if (validUid) {
			if (!mUID.equals(uid)) {
				if (uidExist) {
					// The old UID's tunnel is stopped only when removal leaves no other connector
					// on that UID.
					int counts = removeConnectorInUidmap(this);
					int defaultPort = HostUrlsBase.portForSsl(mHostUrls.useSsl);

					if (mTunnelCenter != null && counts == 0 && mTunnelCenter.getMappedPort(mUID, defaultPort) > 0) {
						if (DEBUG) {
							FileLogger.info(TAG, "remove tunnel: stop tunnels of " + mUID);
						}
						mTunnelCenter.stopTunnel(mUID, defaultPort);
					}
				}

				notifyChanged = true;
				mUID = uid;
				mLanHost = null;
				mDirectAccessHost = null;
			}
		}
		// A non-empty DDNS is always stored, but only counts as a profile change on an IP_DNS link.
		if (!baseUrl.isEmpty() && !mDDNS.equals(baseUrl)) {
			if (mLinkType == LinkType.IP_DNS) {
				notifyChanged = true;
			}
			mDDNS = baseUrl;
		}
		// The port is compared with getApiPort(-1) and applied only on the IP_DNS link.
		if (num > 0 && num != mHostUrls.getApiPort(-1)) {
			if (mLinkType == LinkType.IP_DNS) {
				mHostPort = num;
				notifyChanged = true;

				mHostUrls.setApiPort(mHostPort);
			}
		}

		// The profile is refreshed with a UID map flush only when the given UID was valid.
		if (notifyChanged) {
			refreshDeviceProfile(validUid);
		}

		return true;
	}

	private void refreshDeviceProfile(boolean flushing) {

		if (DEBUG) {
			FileLogger.debug(TAG, "update device profile...");
		}

		// A flush while on IP_DNS switches the connector to UID_IP, and running checks are then
		// not paused.
		boolean flushForSenao = flushing && (mLinkType == LinkType.IP_DNS);

		LoginRequest add = flushForSenao ? null : getCheckAliveRequest(this);

		if (null != add) {
			// stop alive check before update begins
			if (DEBUG) {
				FileLogger.debug(TAG, "pause alive check now...");
			}

			// A running check for this connector is paused. bypass stops its current work, and
			// active makes handleHttpEvent wait in deactivate and then run it again. For a vendor
			// UID the pending tunnel check is cancelled too.
			add.bypass = true;
			add.active = true;

			if (PJTunnelCenter.isVendorUid(mUID)) {
				mTunnelCenter.checkDeviceCancel(mUID);
			}
		}

		if (flushForSenao) {
			mLinkType = LinkType.UID_IP;
		}

		clearLoginStatus(false);

		mAliveStatus = AliveStatus.UNKNOWN;
		mNatType = -1;

		// A flushed connector re-enters the UID map as a new submit, so it takes the status of
		// connectors that already share the UID. Without a flush the link falls back to IP_DNS.
		if (flushing) {
			insertConnectorToUidmap(this, true);
		}
		else if (mLinkType != LinkType.IP_DNS) {
			mLinkType = LinkType.IP_DNS;
		}

		if (null != add) {
			if (DEBUG) {
				FileLogger.debug(TAG, "restart alive check now...");
			}

			// restart alive check
			add.active = false;
		}
	}

	public final boolean isAlive() {
		// False before a tunnel center exists and after removeDevice; handleHttpEvent ends a
		// request whose authorizer is not alive.
		return mTunnelCenter != null ? mTunnelCenter.isActive() && !isRemoved : false;
	}

	private static boolean isLoginError(LoginMode loginInfo) {
		return loginInfo == LoginMode.ERROR;
	}

	private static boolean isLoggedIn(LoginMode loginInfo) {
		return loginInfo == LoginMode.ADMIN || loginInfo == LoginMode.GUEST;
	}

	public final boolean isLoggedIn(boolean update) {
		LoginMode result;
		synchronized (mLoginMode) {
			// With update, the mode is first re-read from the agent's cached login result.
			if (update) {
				mLoginMode.level = syncLoginStatus(mTxAgent);
			}
			result = mLoginMode.level;
		}
		return isLoggedIn(result);
	}

	private void removeTunnel(int disconnectedPort) {

		// Tunnel disconnects matter only on the UID link; direct links log and ignore them.
		if (mLinkType != LinkType.UID) {
			if (DEBUG) {
				FileLogger.warn(TAG, "get tunnel disconnected event in direct network...?");
			}
			return;
		}

		clearLoginStatus(false);

		onTunnelShutdown(disconnectedPort);
	}

	public static String getTunnelVersion() {
		if (mTunnelCenter == null)
			return "";

		return mTunnelCenter.getVersionName();
	}

	public final void stopTunnel() {
		// Stops the tunnel on the default port for the SSL mode and forgets the LAN host.
		if (mTunnelCenter != null) {
			mTunnelCenter.stopTunnel(mUID, HostUrlsBase.portForSsl(mHostUrls.useSsl));
		}
		mLanHost = null;
		mErrorCode = 2;
		mErrorMsg = null;
	}

	protected boolean updateDeviceName(String name) {
		// True for any non-empty name, even an unchanged one.
		if (name != null && !name.isEmpty()) {
			if (!mName.equals(name)) {
				mName = name;
			}
			return true;
		}
		return false;
	}

	protected static HttpConnectorBase removeDevice(String uid) {
		HttpConnectorBase info = getInstance(uid);

		if (info == null) {
			if (DEBUG) {
				FileLogger.error(TAG, "ERROR remove connector with empty ID!");
			}
		}
		else {
			removeDevice(info);
		}

		return info;
	}

	protected static void removeDevice(HttpConnectorBase connector) {
		if (DEBUG) {
			FileLogger.debug(TAG, "remove connector of " + connector.getDeviceName());
		}

		// isRemoved makes isAlive false first, so running requests for the connector stop. Its
		// queued work is then dropped, and it is released without the full teardown.
		connector.isRemoved = true;
		cancelAllProcs(connector);
		releaseInstance(connector, false);
	}

	protected boolean reconnectDevice() {
		if (PJTunnelCenter.isValidUid(mUID))
			return reconnectDevice(mUID, null, null);
		return false;
	}

	protected static boolean requestGeneralProc(final HttpConnectorBase connector, String tag, String urlPath, String content,
			Handler _handler, int what, final Object extra) {
		// Clears earlier state for this tag on the agent before the request is queued.
		connector.mTxAgent.resetRequest(tag, false);

		LoginRequest req = new LoginRequest(tag, urlPath, content, true, _handler, what, connector, connector, extra) {
			@Override
			public final void onStart() {
				// If verifyApiHost returns true and the device is not logged in, sending is
				// skipped. If it returns false, the connector's onLoginError with skipCheck true
				// decides, and a false answer also skips sending.
				if (authorizer.verifyApiHost(this, false, true)) {
					if (!authorizer.isDeviceLoggedIn(false)) {
						loggedIn = true;
					}
					return;
				}
				if (listener == null || !listener.onLoginError(this, true)) {
					loggedIn = true;
				}
			}

			@Override
			public final Object getResult() {
				// Without an extra object, the agent's result object is returned only after
				// success ("OK"), otherwise null; with one, a Pair2 is always returned.
				if (extra == null)
					return cancelled ? authorizer.getHttpResultObject() : null;
				return new Pair2(extra, authorizer.getHttpResultObject());
			}
		};

		return requestProc(req);
	}


	protected static boolean requestSimpleProc(final HttpConnectorBase connector, String tag, String urlPath, String content,
			Handler _handler, int what, final Object extra) {
		connector.mTxAgent.resetRequest(tag, false);

		LoginRequest req = new LoginRequest(tag, urlPath, content, true, _handler, what, connector, connector, extra) {
			@Override
			public final void onStart() {
				// Same checks as requestGeneralProc, but a skipped send also clears cancelled, so
				// the reported flag is false.
				if (authorizer.verifyApiHost(this, false, true)) {
					if (!authorizer.isDeviceLoggedIn(false)) {
						loggedIn = true;
					}
				}
				else if (listener == null || !listener.onLoginError(this, true)) {
					loggedIn = true;
				}

				if (loggedIn) {
					cancelled = false;
				}
			}

			@Override
			public final Object getResult() {
				// Reports only the success flag, either bare or wrapped in Flagged with the extra
				// object.
				if (extra == null)
					return cancelled;
				return new Flagged(extra, cancelled);
			}
		};

		return requestProc(req);
	}


	protected static String getDateString(int year, int monthOfYear, int dayOfMonth) {
		// Zero-pads month and day to two digits after the year digits: month 4 and day 9 append
		// "0409".
		return year + (((monthOfYear >= 10) ? "" : "0") + monthOfYear) + (((dayOfMonth >= 10) ? "" : "0") + dayOfMonth);
	}

	////////////////////////////////////////////////////////////////////////////
	// helper methods (non-static)

	public final boolean isOnline() {
		return mAliveStatus == AliveStatus.ONLINE || mAliveStatus == AliveStatus.RESTRICTED;
	}

	private boolean isRequesting() {
		return mTxAgent.isRequesting();
	}

	public static void closeTunnels() {
		if (mTunnelCenter != null) {
			if (mTunnelCenter.isActive()) {
				mTunnelCenter.clearTunnels();
			}
		}
	}

	protected int getMappedPort(int dstPort) {
		// -1 unless the connector is on the UID link with a valid UID.
		if (mLinkType != LinkType.UID || mTunnelCenter == null)
			return -1;

		if (!PJTunnelCenter.isValidUid(mUID))
			return -1;

		return mTunnelCenter.getMappedPort(mUID, dstPort);
	}


	/**
	 * 
	 * @param handler
	 * @param dstPort
	 * @return true if post request successfully
	 */
	protected boolean mapPort(final Object param, final int hostPort, final int dstPort, Handler handler, final int what) {

		if (mTunnelCenter == null)
			return false;

		// Direct links never reach the tunnel path: a missing URL or a missing handler gives
		// false.
		if (mLinkType == LinkType.IP_DNS || mLinkType == LinkType.UID_DDNS
				|| mLinkType == LinkType.UID_IP) {
			String maphost = mHostUrls.getUrl(dstPort);
			if (maphost == null)
				return false;

			if (handler != null) {
				Message m = new Message();
				m.what = what;
				m.obj = new Pair2(param, new CheckResult(dstPort, param, hostPort, maphost));

				if (DEBUG) {
					FileLogger.debug(TAG, "mapPort: maphost=" + maphost);
				}

				// trigger listener using handler
				if (handler.sendMessageDelayed(m, 100)) {
					return true;
				}
				if (DEBUG) {
					FileLogger.error(TAG, "ERROR send message delayed for mapport!");
				}
				return false;
			}
			return false;
		}
		else if (!PJTunnelCenter.isValidUid(mUID)) {
			return false;
		}
		else if (mLinkType == LinkType.UID) {
			int mapPort = mTunnelCenter.getMappedPort(mUID, dstPort);
			// A positive mapping means the tunnel is already up, so no request is queued; a
			// missing handler still returns false.
			if (mapPort > 0) {
				String mapHost = "127.0.0.1" + ":" + mapPort;
				String url = mHostUrls.getScheme(dstPort) + "://" + mapHost + "/";

				if (DEBUG) {
					FileLogger.debug(TAG, "mapPort for " + mUID + " (" + dstPort + "): maphost=" + url);
				}

				if (handler != null) {
					Message m = new Message();
					m.what = what;
					m.obj = new Pair2(param, new CheckResult(dstPort, param, hostPort, url));

					// trigger listener using handler
					if (handler.sendMessageDelayed(m, 100)) {
						return true;
					}
					if (DEBUG) {
						FileLogger.error(TAG, "ERROR send message delayed for mapport!");
					}
				}
				return false;
			}
		}
		else if (mLinkType == LinkType.UID_LAN) {
			if (!mHostUrls.isSupported(dstPort)) {
				return false;
			}
			// With a LAN host the answer uses that host and the device port; without one the
			// method falls through to set up the tunnel.
			if (mLanHost != null && mLanHost.length() > 0) {
				if (handler != null) {
					String scheme = mHostUrls.getScheme(dstPort);
					String url = scheme + "://" + mLanHost + ":" + dstPort + "/";

					if (DEBUG) {
						FileLogger.debug(TAG, "mapPort: maphost=" + url);
					}

					Message m = new Message();
					m.what = what;
					m.obj = new Pair2(param, new CheckResult(dstPort, param, hostPort, url));

					// trigger listener using handler
					if (handler.sendMessageDelayed(m, 100)) {
						return true;
					}
					if (DEBUG) {
						FileLogger.error(TAG, "ERROR send message delayed for mapport!");
					}
				}
				return false;
			}
		}

		// Ports that the host URLs do not support cannot be mapped.
		if (!mHostUrls.isSupported(dstPort)) {
			return false;
		}

		final CheckResult extra = new CheckResult(dstPort, param, hostPort);
		String urlPath = getLoginPath();
		// With no listener and retry false this request never relogins, and onStart marks it
		// loggedIn, so no HTTP login is sent.
		LoginRequest login = new LoginRequest(getLoginTag(), urlPath, getLoginRequestJson(mUserName, mPassword), false,
				handler, what, null, this, extra) {
			@Override
			public void onStart() {
				CheckResult entry = (CheckResult) extra;
				if (entry != null) {
					int count = 0;
					int[] types = authorizer.getHostUrls().getSupportedTypes();

					// retry setting up the tunnel a few times
					while (!setupTunnel(types, this)) {
						// setupTunnel is called at most four times, 100 ms apart.
						try {
							Thread.sleep(100);
							count++;
							if (count > 3) {
								break;
							}
						}
						catch (Exception e) {
							FileLogger.logException(TAG, e);
							break;
						}
					}
				}
				if (DEBUG) {
					FileLogger.debug(TAG, "setup tunnel for " + mUID + ":" + entry.code + " done.");
				}

				// Marking success unconditionally makes handleHttpEvent skip the send and post
				// getResult.
				cancelled = true;
				loggedIn = true;
			}

			@Override
			public Object getResult() {
				CheckResult entry = (CheckResult) extra;
				if (entry == null)
					return null;

				if (DEBUG) {
					FileLogger.debug(TAG, "map port (" + mUID + ":" + entry.code + ")");
				}

				// The URL is read after the tunnel setup and may be null when the port stayed
				// unmapped.
				entry.message = authorizer.getHostUrls().getUrl(entry.code);
				return entry.payload != null ? new Pair2(entry.payload, entry) : entry;

			}
		};

		return requestProc(login);
	}

	protected boolean checkAliveQuick(ConfigEntry param, Handler handler, final int what) {

		// Returns false at once when the tunnel center is inactive or the connector was removed.
		// The return value tells whether this connector's check entry is still registered, which
		// is false once queuing has failed.
		if (!isAlive())
			return false;

		if (DEBUG) {
			FileLogger.debug(TAG, "send request to quick check online...(" + getDeviceName() + ")");
		}

		synchronized (mCheckAliveDeviceMap) {
			mCheckAliveDeviceMap.put(this, param);
		}

		LoginRequest info = new LoginRequest(CHECKALIVE, mLoginPath,
				 (mLoginRequestCache != null ? mLoginRequestCache : getLoginRequestJson(mUserName, mPassword)),
			true, handler, what, null, this, param) {
			@Override
			public void onStart() {

				// request was paused while the device profile was updated
				if (bypass) {
					if (DEBUG) {
						FileLogger.error(TAG, "ERROR before check alive quick key is already removed!");
					}

					// A bypassed request was paused by refreshDeviceProfile before starting; it
					// skips the login and reports no success.
					loggedIn = true;
					cancelled = false;
					return;
				}

				if (DEBUG) {
					FileLogger.debug(TAG, "try verify API host for " + mName +"...");
				}

				// A true result skips the HTTP login. A false one clears the login and status, so
				// getResult reads the answer to the login that handleHttpEvent now sends.
				loggedIn = authorizer.verifyApiHost(this, false, false);
				if (!loggedIn) {
					clearLoginStatus(false);

					mNatType = -1;
					mAliveStatus = AliveStatus.UNKNOWN;
				}
			}

			@Override
			public void onStop() {
				synchronized (mCheckAliveDeviceMap) {
					ConfigEntry entry = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (entry == extra) {
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
					}
				}

				if (checkedAlive && mDeviceCheckAliveListener != null) {
					mDeviceCheckAliveListener.onConfigLoaded(HttpConnectorBase.this);
				}
			}

			// Blocks this request's thread until refreshDeviceProfile clears active or work stops.
			@Override
			public void deactivate() {
				while (true) {
					try {
						Thread.sleep(100);
					}
					catch (Exception e) {
						FileLogger.logException(TAG, e);
						break;
					}

					if (!active || !workOn) {
						break;
					}
				}
			}

			@Override
			public Object getResult() {

				LoginMode loginInfo;
				synchronized (mLoginMode) {
					mLoginMode.level = syncLoginStatus(mTxAgent);
					loginInfo = mLoginMode.level;
				}

				if (DEBUG) {
					FileLogger.debug(TAG, mName + " login mode: " + getLoginModeString(loginInfo));
				}

				// Any known login mode, even ERROR from bad credentials, means the device
				// answered, so it counts as online or restricted by NAT type.
				if (loginInfo != LoginMode.UNKNOWN) {
					mAliveStatus = mTunnelCenter.needsRelay(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
				}
				else {
					if (mLinkType == LinkType.IP_DNS) {
						mAliveStatus = AliveStatus.OFFLINE;
					}
					else {
						resetLinkType();
					}
				}

				if (mAliveStatus == AliveStatus.UNKNOWN) {
					mAliveStatus = AliveStatus.ERROR;
				}
				// An ERROR with tunnel error code 418 is reported as OFFLINE.
				if (mAliveStatus == AliveStatus.ERROR) {
					if (mErrorCode == 418) {
						mAliveStatus = AliveStatus.OFFLINE;
					}
				}

				// Any final status other than ERROR marks the request successful.
				if (mAliveStatus != AliveStatus.ERROR) {
					cancelled = true;
				}

				if (DEBUG) {
					FileLogger.debug(TAG, mUID + " alive status: " + getAliveStatusString(mAliveStatus));
				}

				onCheckAliveResult();

				// If another check replaced this one's entry, the result is marked checkedAlive,
				// so handleHttpEvent does not post it and the listener is told instead.
				ConfigEntry old_param = null;
				synchronized (mCheckAliveDeviceMap) {
					old_param = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if(old_param == param) {
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
					}
				}

				if (old_param != param) {
					if (DEBUG) {
						FileLogger.debug(TAG, mUID + " gets switched, alive status: " + getAliveStatusString(mAliveStatus));
					}
					checkedAlive = true;
				}

				if (checkedAlive && mDeviceCheckAliveListener != null) {
					mDeviceCheckAliveListener.onConfigLoaded(HttpConnectorBase.this);
				}

				if (extra == null)
					return new ConnectorStatus(HttpConnectorBase.this, mAliveStatus);
				return new Pair2(extra, new ConnectorStatus(HttpConnectorBase.this, mAliveStatus));
			}
		};

		if (!requestProc(info)) {
			synchronized (mCheckAliveDeviceMap) {
				mCheckAliveDeviceMap.remove(this);
			}
		}

		boolean existed = false;
		synchronized (mCheckAliveDeviceMap) {
			existed = mCheckAliveDeviceMap.containsKey(this);
		}

		return existed;
	}

    protected static boolean checkAliveList(ConfigEntry[] connectors, String[] uids, Handler listener, int extra) {
        // connectors is read at every index of uids, so it needs at least as many entries. One
        // invalid UID rejects the whole list before the check map is touched. The request has no
        // authorizer, so handleHttpEvent never sends HTTP for it: onStart starts the tunnel list
        // check, and the list callback sets the statuses.
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        } else if (connectors != null && uids != null) {
            if (DEBUG) {
                FileLogger.debug("HttpConnectorBase", "send request to check alive list " + uids[0] + "... (" + uids.length + "):");
            }

            String uid;
            for (int i = 0; i < uids.length; ++i) {
                uid = uids[i];
                if (uid == null || !PJTunnelCenter.isValidUid(uid)) {
                    if (DEBUG) {
                        FileLogger.error("HttpConnectorBase", "invalid UID " + uid + " in device list, op aborted.");
                    }

                    return false;
                }
            }

            // Each UID is registered with its ConfigEntry, so a later list check for the same UID
            // can take it over.
            synchronized (mCheckAliveDeviceMap) {
                for (int i = 0; i < uids.length; i++) {
                    mCheckAliveDeviceMap.put(uids[i], connectors[i]);
                }
            }

            LoginRequest request = new LoginRequest("checkalivelist", null, null, true, listener, extra, null, null, uids) {
                @Override
                public void onStart() {
                    String[] uids = (String[]) extra;
                    if (bypass) {
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "ERROR before check alive list key is already removed!");
                        }
                        loggedIn = true;
                        cancelled = false;
                        return;
                    }

                    // Logged-in connectors of every UID are cleared, so the statuses read in
                    // getResult come from the new check.
                    String[] tuids = uids;
                    int tuidLen = uids.length;
                    for (int idx = 0; idx < tuidLen; ++idx) {
                        String uid = tuids[idx];
                        HttpConnectorBase[] connectors = getConnectorsByUid(uid);
                        if (connectors != null) {
                            HttpConnectorBase[] hcs = connectors;
                            int hcLen = connectors.length;
                            for (int idx2 = 0; idx2 < hcLen; ++idx2) {
                                HttpConnectorBase connector = hcs[idx2];
                                if (connector.isLoggedIn(false)) {
                                    connector.clearLoginStatus(false);
                                }
                            }
                        }
                    }

                    // Blocks until the tunnel center accepts the list or the request is cancelled;
                    // the statuses arrive through mCheckAliveListResultHandler.
                    checkDeviceAliveList(this, uids);
                    cancelled = true;
                    loggedIn = true;
                }

                @Override
                public void onStop() {
                    String[] uids = (String[]) extra;
                    ConfigEntry[] connectors = new ConfigEntry[uids.length];

                    int tuidLen;
                    synchronized (mCheckAliveDeviceMap) {
                        for (int idx = 0; idx < uids.length; ++idx) {
                            connectors[idx] = mCheckAliveDeviceMap.remove(uids[idx]);
                        }
                    }

                    // Entries are removed here too, and only a switched request tells the listener
                    // about each connector of its UIDs.
                    if (checkedAlive) {
                        ArrayList<HttpConnectorBase> connectorList = new ArrayList<>();
                        String[] tuids = uids;
                        tuidLen = uids.length;

                        for (int idx = 0; idx < tuidLen; ++idx) {
                            String uid = tuids[idx];
                            HttpConnectorBase[] conns = getConnectorsByUid(uid);
                            if (conns == null) {
                                if (DEBUG) {
                                    FileLogger.error("HttpConnectorBase", "ERROR cannot find connector for " + uid + " in check alive list cancelled!");
                                }
                            } else {
                                HttpConnectorBase[] hcs = conns;
                                int hcLen = conns.length;

                                for (int idx1 = 0; idx1 < hcLen; ++idx1) {
                                    HttpConnectorBase hc = hcs[idx1];
                                    connectorList.add(hc);
                                }
                            }
                        }

                        Iterator<HttpConnectorBase> connectorIterator = connectorList.iterator();

                        while (connectorIterator.hasNext()) {
                            HttpConnectorBase connector = connectorIterator.next();
                            if (mDeviceCheckAliveListener != null) {
                                mDeviceCheckAliveListener.onConfigLoaded(connector);
                            }
                        }
                    }

                }

                @Override
                public void deactivate() {
                    while (true) {
                        try {
                            Thread.sleep(100L);
                            if (active && workOn) {
                                continue;
                            }

                            return;
                        } catch (Exception e) {
                            FileLogger.logException("HttpConnectorBase", e);
                            return;
                        }
                    }
                }

                @Override
                public Object getResult() {
                    String[] uids = (String[]) extra;
                    ConfigEntry[] connectors = new ConfigEntry[uids.length];

                    int idx;
                    // A missing entry means a later list check took that UID over, so the whole
                    // result is treated as switched.
                    synchronized (mCheckAliveDeviceMap) {
                        for (idx = 0; idx < uids.length; ++idx) {
                            connectors[idx] = mCheckAliveDeviceMap.remove(uids[idx]);
                            if (connectors[idx] == null) {
                                checkedAlive = true;
                            }
                        }
                    }

                    if (bypass) {
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "ERROR check alive list key is already removed!");
                        }
                        cancelled = false;
                        return null;
                    } else {
                        ArrayList<ConnectorStatus> statuses = new ArrayList<>();
                        HashMap<String, Integer> uidMap = new HashMap<>();

                        // Records the first index of each UID, so duplicate UIDs are evaluated
                        // once. Example: uids [A, B, A] give {A: 0, B: 1}; index 2 reuses A's
                        // status but still adds it, giving three statuses.
                        for (idx = 0; idx < uids.length; ++idx) {
                            if (!uidMap.containsKey(uids[idx])) {
                                uidMap.put(uids[idx], idx);
                            }
                        }

                        HttpConnectorBase[] conns;
                        for (idx = 0; idx < uids.length; ++idx) {
                            HttpConnectorBase connector;
                            conns = getConnectorsByUid(uids[idx]);
                            if (conns == null) {
                                if (DEBUG) {
                                    FileLogger.debug("HttpConnectorBase", uids[idx] + " [" + idx + "] alive status unknown");
                                }

                                statuses.add(new ConnectorStatus(null, AliveStatus.UNKNOWN));
                            } else {
                                connector = conns[0];
                                if (uidMap.get(uids[idx]) == idx) { // first occurrence of this UID in the list
                                    if (connector.mAliveStatus == AliveStatus.UNKNOWN)
                                        connector.mAliveStatus = AliveStatus.ERROR;

                                    LoginMode mode;
                                    // An ERROR status is re-read from the login result. A known
                                    // login mode promotes it to RESTRICTED or ONLINE, an IP_DNS
                                    // link becomes OFFLINE, and other links are demoted by
                                    // resetLinkType.
                                    if (connector.mAliveStatus == AliveStatus.ERROR) {
                                        synchronized (connector.mLoginMode) {
                                            connector.mLoginMode.level = syncLoginStatus(connector.mTxAgent);
                                            mode = connector.mLoginMode.level;
                                        }

                                        if (mode != LoginMode.UNKNOWN) {
                                            connector.mAliveStatus = mTunnelCenter.needsRelay(connector.mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                                        } else if (connector.mLinkType == LinkType.IP_DNS) {
                                            connector.mAliveStatus = AliveStatus.OFFLINE;
                                        } else {
                                            connector.resetLinkType();
                                        }
                                    } else {
                                        synchronized (connector.mLoginMode) {
                                            mode = connector.mLoginMode.level;
                                        }
                                    }

                                    if (checkedAlive && mDeviceCheckAliveListener != null) {
                                        mDeviceCheckAliveListener.onConfigLoaded(connector);
                                    }

                                    // other connectors sharing the UID take over the result of the first one
                                    for (int i = 1; i < conns.length; i++) {
                                        // The other connectors of the UID take the first one's
                                        // status. When their login mode differs, they also take
                                        // its stored login response, so all of them report the
                                        // same mode.
                                        HttpConnectorBase mConnector = conns[i];
                                        synchronized (mConnector.mLoginMode) {
                                            mConnector.mAliveStatus = connector.mAliveStatus;
                                            if (mConnector.mLoginMode.level != mode) {
                                                String key = mConnector.getLoginTag();
                                                mConnector.mTxAgent.setResponseData(key, connector.mTxAgent.getResponseData(key));
                                                mConnector.mLoginMode.level = mode;
                                            }
                                            if (mConnector.mLoginMode.level == LoginMode.UNKNOWN) {
                                                mConnector.resetLinkType();
                                            }
                                        }

                                        if (checkedAlive && mDeviceCheckAliveListener != null) {
                                            mDeviceCheckAliveListener.onConfigLoaded(mConnector);
                                        }
                                    }
                                }

                                statuses.add(new ConnectorStatus(connector, connector.mAliveStatus));
                                if (DEBUG) {
                                    FileLogger.debug("HttpConnectorBase", connector.mUID + " [" + idx + "] alive status: " + HttpConnectorBase.getAliveStatusString(connector.mAliveStatus));
                                }
                            }
                        }

                        // A switched list returns null. Otherwise the caller's ConfigEntry array
                        // is paired with one status per UID index, and success is marked only when
                        // at least one status exists.
                        if (checkedAlive) {
                            return null;
                        } else {
                            AliveStatus[] aliveStatuses = null;
                            if (statuses.size() > 0) {
                                cancelled = true;
                                aliveStatuses = new AliveStatus[statuses.size()];

                                for (int i = 0; i < statuses.size(); ++i) {
                                    aliveStatuses[i] = statuses.get(i).status;
                                }
                            }

                            return new Pair2(connectors, aliveStatuses);
                        }
                    }
                }
            };
            // If queuing fails, the check map entries for these UIDs are withdrawn.
            if (requestProc(request)) {
                return true;
            } else {
                synchronized (mCheckAliveDeviceMap) {
                    int len = uids.length;

                    for (int idx = 0; idx < len; ++idx) {
                        uid = uids[idx];
                        mCheckAliveDeviceMap.remove(uid);
                    }

                    return false;
                }
            }
        } else {
            if (DEBUG) {
                FileLogger.error("HttpConnectorBase", "ERROR cannot process with null data!");
            }

            return false;
        }
    }

    /**
     * Parses comma-separated "device:public" pairs; "80:8080,554:10554" gives {80=8080,
     * 554=10554}. An item without a colon is logged and skipped, a non-numeric item is logged as
     * an exception and skipped, and parts after the second colon are ignored.
     */
    private static HashMap<Integer, Integer> parsePortPairs(String str) {
        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "parse port pairs as [" + str + "]");
        }

        String[] ports = str.split(",");
        if (ports == null) {
            return null;
        } else {
            HashMap<Integer, Integer> map = new HashMap<>();

            for (int i = 0; i < ports.length; ++i) {
                String[] pair = ports[i].split(":");
                if (pair != null && pair.length >= 2) {
                    try {
                        map.put(Integer.valueOf(pair[0]), Integer.valueOf(pair[1]));
                    } catch (Exception e) {
                        FileLogger.logException("HttpConnectorBase", e);
                    }
                } else if (DEBUG) {
                    FileLogger.error("HttpConnectorBase", "illegal format found in port map list: " + ports[i]);
                }
            }

            return map;
        }
    }

    protected boolean checkAliveWithExtra(ConfigEntry extra, Handler listener, int extra2, boolean skipUidCheck) {
        // Like checkAliveQuick, but it resets the status and forces a new host validation. With
        // skipUidCheck it probes the DDNS directly through this connector's own agent. Returns
        // true while this connector's check entry is still registered.
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        } else {
            if (DEBUG) {
                FileLogger.debug("HttpConnectorBase", "send request to check alive...(" + getDeviceName() + ")" + (skipUidCheck ? " skip UID check" : ""));
            }

            synchronized (mCheckAliveDeviceMap) {
                mCheckAliveDeviceMap.put(this, extra);
            }

            // The "SkipUID" marker travels in session, where onStart reads it.
            LoginRequest request = new LoginRequest("checkalive", mLoginPath, mLoginRequestCache != null ? mLoginRequestCache : getLoginRequestJson(mUserName, mPassword), true, listener, extra2, null, this, extra, skipUidCheck ? "SkipUID" : null) {
                @Override
                public void onStart() {
                    if (bypass) {
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "ERROR before check alive key is already removed!");
                        }
                        loggedIn = true;
                        cancelled = false;
                    } else {
                        final boolean noUid = session != null && session.equals("SkipUID");
                        mAliveStatus = AliveStatus.UNKNOWN;
                        mNatType = -1;
                        // The direct probe resets the link to UID_IP or IP_DNS and forgets direct
                        // access. A failed probe clears the login, and loggedIn is set either way,
                        // so handleHttpEvent sends no further login.
                        if (noUid) {
                            mLinkType = isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                            mDirectAccessHost = null;
                            probeCancelled = false;
                            if (!probeDdns(mTxAgent, mDDNS, mHostPort, this))
                                clearLoginStatus(false);
                            loggedIn = true;
                        } else {
                            // A forced validation; a true result means handleHttpEvent needs to
                            // send no login.
                            loggedIn = authorizer.verifyApiHost(this, true, true);
                        }
                    }
                }

                @Override
                public void onStop() {
                    // A cancelled request whose onStart had already skipped the send leaves the
                    // map entry and listener untouched.
                    if (loggedIn) return;

                    synchronized (mCheckAliveDeviceMap) {
                        ConfigEntry entry = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
                        if (extra == entry) {
                            mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
                        }
                    }

                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "cancelled check for " + authorizer.getDeviceTag());
                    }

                    if (checkedAlive) {
                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", "switched device cancels check for " + authorizer.getDeviceTag());
                        }

                        if (mDeviceCheckAliveListener != null) {
                            mDeviceCheckAliveListener.onConfigLoaded(HttpConnectorBase.this);
                        }
                    }
                }

                @Override
                public void deactivate() {
                    while (true) {
                        try {
                            Thread.sleep(100L);
                            if (active && workOn) {
                                continue;
                            }

                            return;
                        } catch (Exception e) {
                            FileLogger.logException("HttpConnectorBase", e);
                            return;
                        }
                    }
                }

                @Override
                public Object getResult() {
                    ConfigEntry entry;
                    synchronized (mCheckAliveDeviceMap) {
                        entry = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
                        if (extra == entry) {
                            mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
                        }
                    }

                    if (bypass) {
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "check alive " + getDeviceName() + " already cancelled, post aborted.");
                        }

                        return null;
                    } else {
                        // A replaced entry means a newer check took this connector over.
                        if (extra != entry) {
                            checkedAlive = true; // only if not same will a switch have happened
                        }

                        if (mAliveStatus == AliveStatus.UNKNOWN) {
                            mAliveStatus = AliveStatus.ERROR;
                        }

                        LoginMode mode;
                        // Same ERROR handling as the list check. Without a tunnel center, a known
                        // login mode means ONLINE.
                        if (mAliveStatus == AliveStatus.ERROR) {
                            synchronized (mLoginMode) {
                                mLoginMode.level = syncLoginStatus(mTxAgent);
                                mode = mLoginMode.level;
                            }

                            if (DEBUG) {
                                FileLogger.debug("HttpConnectorBase", mUID + " login mode: " + getLoginModeString(mode));
                            }

                            if (mode != LoginMode.UNKNOWN) {
                                if (mTunnelCenter == null) {
                                    mAliveStatus = AliveStatus.ONLINE;
                                } else {
                                    mAliveStatus = mTunnelCenter.needsRelay(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                                }
                            } else if (mLinkType == LinkType.IP_DNS) {
                                mAliveStatus = AliveStatus.OFFLINE;
                            } else {
                                resetLinkType();
                            }

                            if (checkedAlive) {
                                if (DEBUG) {
                                    FileLogger.debug("HttpConnectorBase", "switched device completes check for " + authorizer.getDeviceTag());
                                }

                                if (mDeviceCheckAliveListener != null) {
                                    mDeviceCheckAliveListener.onConfigLoaded(HttpConnectorBase.this);
                                }
                            }
                        }

                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", mUID + " alive status: " + HttpConnectorBase.getAliveStatusString(mAliveStatus));
                        }

                        ArrayList<ConnectorStatus> statuses = new ArrayList<>();

                        if (mAliveStatus != AliveStatus.ERROR) {
                            cancelled = true;
                        }

                        onCheckAliveResult();
                        return extra == null ? new ConnectorStatus(HttpConnectorBase.this, mAliveStatus) : new Pair2(extra, new ConnectorStatus(HttpConnectorBase.this, mAliveStatus));
                    }
                }
            };
            // If queuing fails, the entry is withdrawn so the method returns false.
            if (!requestProc(request)) {
                synchronized (mCheckAliveDeviceMap) {
                    mCheckAliveDeviceMap.remove(this);
                }
            }

            synchronized (mCheckAliveDeviceMap) {
                return mCheckAliveDeviceMap.containsKey(this);
            }
        }
    }

    protected static boolean refreshAliveList(HostConfigListener changeListener, Handler handler, ConfigEntry[] hosts) {
        // Returns false when work is off or nothing is registered. Otherwise it cancels alive
        // checks without force, so running ones finish as switched, and installs changeListener.
        // It then builds a status snapshot per host for onHostsUpdated and returns true when any
        // host has a registered connector.
        if (!workOn) {
            return false;
        } else if (registrationMap.isEmpty()) {
            if (DEBUG)
                FileLogger.warn("HttpConnectorBase", "alive list check: not ready yet.");
            return false;
        } else {
            cancelAliveChecks((Handler) null, false);
            mDeviceCheckAliveListener = changeListener;
            HashMap<ConfigEntry, HttpConnectorBase> map = new HashMap<>();
            ArrayList<ConfigEntry> configEntries = null;
            // Hosts whose value is a vendor UID are grouped by that UID, so the hosts covered by a
            // running list check can be found.
            HashMap<String, ArrayList<ConfigEntry>> uidHostMap = new HashMap<>();
            HashMap<HttpConnectorBase, Thread> threadMap = new HashMap<>();
            int count = 0;
            int hostCount = hosts.length;

            for (int i = 0; i < hostCount; ++i) {
                ConfigEntry host = hosts[i];
                if (isSenaoUid(host.value)) {
                    configEntries = uidHostMap.get(host.value);
                    if (configEntries == null) {
                        configEntries = new ArrayList<>();
                        uidHostMap.put(host.value, configEntries);
                    }
                    configEntries.add(host);
                }
            }

            synchronized (mCheckAliveTasks) {
                Iterator<LoginRequest> taskIterator = mCheckAliveTasks.keySet().iterator();

                // The outer loop runs only once; the break after the host pass ends it.
                while (true) {
                    while (taskIterator.hasNext()) {
                        LoginRequest token = taskIterator.next();
                        Thread thread = mCheckAliveTasks.get(token);
                        // Running single checks are indexed by connector for the host pass. A list
                        // check marks its hosts UNKNOWN while its thread runs, otherwise it copies
                        // each connector's status.
                        if (!token.command.equals("checkalivelist")) {
                            if (thread != null && thread.isAlive()) {
                                threadMap.put((HttpConnectorBase) token.authorizer, thread);
                            }
                        } else {
                            String[] uids = (String[]) token.extra;
                            boolean inProgress = thread != null && thread.isAlive();
                            int uidCount = uids.length;

                            for (int u = 0; u < uidCount; ++u) {
                                String uid = uids[u];
                                configEntries = null;
                                for (String key : uidHostMap.keySet()) {
                                    if (key.equals(uid)) {
                                        configEntries = uidHostMap.get(key);
                                        break;
                                    }
                                }
                                if (configEntries != null) {
                                    Iterator<ConfigEntry> entryIterator = configEntries.iterator();

                                    while (entryIterator.hasNext()) {
                                        ConfigEntry entry = entryIterator.next();
                                        HttpConnectorBase connector = null;
                                        synchronized (registrationMap) {
                                            connector = registrationMap.get(entry.key);
                                        }

                                        if (connector != null) {
                                            if (inProgress) {
                                                entry.apply(AliveStatus.UNKNOWN);
                                            } else {
                                                entry.apply(connector.mAliveStatus);
                                            }

                                            map.put(entry, connector);
                                            // count only records that some connector was found and
                                            // never goes above 1.
                                            if (count == 0) {
                                                ++count;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    ConfigEntry host = null;
                    hostCount = hosts.length;

                    for (int j = 0; j < hostCount; ++j) {
                        host = hosts[j];
                        if (!map.containsKey(host)) {
                            HttpConnectorBase connector = null;
                            synchronized (registrationMap) {
                                connector = registrationMap.get(host.key);
                            }

                            // A host whose key is not registered is reported as ERROR and mapped
                            // to null.
                            if (connector == null) {
                                if (DEBUG)
                                    FileLogger.error("HttpConnectorBase", "check alive list quick: get invalid device GUID=" + host.key + "!");
                                host.apply(AliveStatus.ERROR);
                                map.put(host, null);
                            } else {
                                if (count == 0) {
                                    ++count;
                                }

                                Thread thread = threadMap.get(connector);
                                boolean running = thread != null && thread.isAlive();
                                if (running) {
                                    host.apply(AliveStatus.UNKNOWN);
                                } else {
                                    // Without a running check thread, a connector that is still
                                    // UNKNOWN is reported as ERROR.
                                    host.apply(connector.mAliveStatus == AliveStatus.UNKNOWN ? AliveStatus.ERROR : connector.mAliveStatus);
                                }

                                map.put(host, connector);
                            }
                        }
                    }

                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "check awaiting in progress: " + map.size());
                    }
                    break;
                }
            }

            HostConfigListener listener = mDeviceCheckAliveListener;
            if (listener != null) {
                listener.onHostsUpdated(map);
            }

            return count != 0;
        }
    }

    protected boolean checkAliveWithExtra(ConfigEntry entry, String loginRequest, Handler listener, int extra, boolean skipUidCheck) {
        // Stores loginRequest as the cached login body before the check; null clears the cache.
        mLoginRequestCache = loginRequest;
        return checkAliveWithExtra(entry, listener, extra, skipUidCheck);
    }

    protected static void setDeviceCheckAliveListener(HostConfigListener l) {
        mDeviceCheckAliveListener = l;
    }

    protected static void clearAllConnections() {
        synchronized (registrationMap) {
            for (HttpConnectorBase c : registrationMap.values()) {
                // Skips connectors that are in the middle of a request or whose UID the tunnel
                // center allows requests for. Only a settled login, logged in or failed, is reset.
                if (c.isRequesting()) continue;
                if (mTunnelCenter != null && mTunnelCenter.isRequestAllowed(c.mUID)) continue;
                if (isLoggedIn(c.mLoginMode.level) || isLoginError(c.mLoginMode.level)) {
                    c.resetConnection();
                }
            }
        }
    }

	protected boolean login(final Object authorizer,
			String user, String pass, String path, Handler handler, int timeout) {
		// Refused before registration or when the connector is not alive. The timeout argument is
		// passed as the request's what, the code of the posted message.
		if (mSubclassName == null) {
			FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		}
		
		if (!isAlive()) return false;
		
		if (DEBUG) FileLogger.debug("HttpConnectorBase", "send request to login...("+getDeviceName()+")");
		
		// A fresh login discards any cached login body and records the path that relogin reuses.
		mLoginRequestCache = null;
		mLoginPath = path;
		return requestProc(new LoginRequest(getLoginTag(), path,
				getLoginRequestJson(user, pass),
				true, handler, timeout, null, this, authorizer) {

			@Override
			public void onStart() {
				// validateApiHost with retry true always revalidates. A true result skips the
				// send, and success is then reported only if a login result already shows logged
				// in.
				if (HttpConnectorBase.this.validateApiHost(this, true)) {
					loggedIn = true;
					cancelled = HttpConnectorBase.this.isLoggedIn(false);
				}
			}

			@Override
			public Object getResult() {
				// Re-reads the login result. On success, a valid UID takes its NAT type from the
				// tunnel center, and any other connector resets it to -1.
				cancelled = HttpConnectorBase.this.isLoggedIn(true);
				
				if (cancelled) {
					if (PJTunnelCenter.isValidUid(mUID)) {
						mNatType = mTunnelCenter.getRemoteNatType(mUID);
						if (DEBUG) FileLogger.debug("HttpConnectorBase", "NAT type:--------------- "+mNatType);
					} else {
						mNatType = -1;
					}
					if (mTunnelCenter==null) {
						mAliveStatus = AliveStatus.ONLINE;
					} else {
						mAliveStatus = mTunnelCenter.needsRelay(mNatType)?
								AliveStatus.RESTRICTED : AliveStatus.ONLINE;
					}
					
					if (DEBUG) {
						FileLogger.debug("HttpConnectorBase", mUID+" alive status:------------- "+mAliveStatus);
					}
				} else {
					// A failed login demotes UID_IP.
					resetLinkType();
				}
				
				// Returns the success Boolean, or a Pair2 with the extra object.
				return extra==null?cancelled : new Pair2(extra, cancelled);
			}
		});
	}

	public static boolean isTunnelCenterAlive() {
		return mTunnelCenter==null?false:mTunnelCenter.isActive();
	}

	/**
	 * Cancels the alive checks and notifies the check-alive listener, if work is on.
	 */
	protected static void cancelAliveChecksBackground() {
		if (!workOn) return;

		cancelAliveChecks();
		if (mDeviceCheckAliveListener!=null) {
			mDeviceCheckAliveListener.onConfigReady();
		}
	}
	
	private boolean setupTunnel(int[] devPorts, LoginRequest request) {
		if (mLinkType!=LinkType.UID) return true;
		
		if (!PJTunnelCenter.isValidUid(mUID)) return true;
		
		if (DEBUG) FileLogger.debug("HttpConnectorBase", "setup tunnel now ("+mUID+")...");
		
		// start tunnel 
		PJTunnelCenter.TunnelStatus result;
		do {
			result = mTunnelCenter.startTunnel(mUID, devPorts, null);
			if (result != PJTunnelCenter.TunnelStatus.UNKNOWN || request.canProceed() || !isTunnelCenterAlive()) {
				break;
			}
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				FileLogger.logException("HttpConnectorBase", e);
				break;
			}
		} while (!request.canProceed() && isTunnelCenterAlive());
		if (request.canProceed() && isTunnelCenterAlive()) {
			mTunnelCenter.cancelIfMatch(mUID, PJTunnelCenter.RequestType.CONNECTION);	
		}
		
		
		if (result==PJTunnelCenter.TunnelStatus.CONNECTED) {
			if (mLinkType!=LinkType.UID&&DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
												getLinkTypeString()+") mismatched when tunneling "+devPorts[0]+" for "+mUID);
			for (int dport:devPorts) {
				int aport = mTunnelCenter.getMappedPort(mUID, dport);
				if (DEBUG) FileLogger.debug("HttpConnectorBase", "set url ("+dport+"): tunneling port="+aport);
				if (aport > 0) {
					mHostUrls.setUrl(dport, mHostUrls.getScheme(dport)+"://127.0.0.1:"+aport);
				} else {
					mHostUrls.setUrl(dport, null);
				}
			}
		} else if (result==PJTunnelCenter.TunnelStatus.IGNORED) {
			// lan mode
			if (mLinkType!=LinkType.UID_LAN&&DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
					getLinkTypeString()+") mismatched when tunneling "+devPorts[0]+" for "+mUID);
			for (int dport:devPorts) {
				mHostUrls.setUrl(dport, mHostUrls.getScheme(dport)+"://"+mLanHost+":"+dport);
			}
		} else {
			if (DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
					getLinkTypeString()+") mismatched when "+mUID+" tunneling "+devPorts[0]);
			return result!=PJTunnelCenter.TunnelStatus.UNKNOWN&&result!=PJTunnelCenter.TunnelStatus.BROKEN;
		}
		
		return true;
	}
	

	public static boolean resetLocalNatType() {
		if (mTunnelCenter==null) return false;
		
		mTunnelCenter.resetNatType();
		return true;
	}
	
	public static boolean validateLocalNatType(boolean force) {
		return mTunnelCenter==null?false:mTunnelCenter.validateNatType(force);
	}

	private static void prepareTunnelHandlers() {
		if (myEncryptionHandler == null) {
			// Built once and kept for later registrations. Both directions pass null through and
			// give "" whenever the tunnel center is missing or inactive.
			myEncryptionHandler = new TransferAgent.PayloadCipher() {
				@Override
				public String encrypt(String plain) {
					return plain==null? null : (
							mTunnelCenter==null||!mTunnelCenter.isActive()?"" : mTunnelCenter.encrypt(plain)
							);
				}
				
				@Override
				public String decrypt(String plain) {
					return plain==null? null : (
							mTunnelCenter==null||!mTunnelCenter.isActive()?"" : mTunnelCenter.decrypt(plain)
							);
				}
			};
		}
		
		if (mCheckAliveListResultHandler == null) {
			// Built once; each checkListAlive call reports through it, one index per UID in the
			// checked list.
			mCheckAliveListResultHandler = new PJTunnelCenter.DeviceListListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onDeviceListChecked2(String[] uidList, final PJTunnelCenter.TunnelStatus[] results, final int[] natTypes,
						final String[] domainList, final String[] portList) {
					if (uidList == null) {
						if (DEBUG) FileLogger.error("HttpConnectorBase", "illegal check alive callback!");
						return;
					}
					
					// Records the first index of each UID; later duplicates are skipped, so each
					// connector group is updated once per callback.
					final HashMap<String,Integer> uidInds = new HashMap<String,Integer>();
					for (int i=0; i<uidList.length; i++) {
						if (!uidInds.containsKey(uidList[i])) uidInds.put(uidList[i], i);
					}
					for (int i=0; i<uidList.length; i++) {
						if (uidInds.get(uidList[i]) != i) {
							if (DEBUG) FileLogger.debug("HttpConnectorBase", "duplicated mapping in alive list ["+i+"] for "+
														uidList[i]+", op aborted.");
							continue;
						}

						final int ii = i;
						// A missing or short results array counts as UNKNOWN for that index.
						final PJTunnelCenter.TunnelStatus result = results==null||results.length<=i?PJTunnelCenter.TunnelStatus.UNKNOWN:results[i];
						Object mConnectors = null;
						synchronized (uidMap) {
							mConnectors = uidMap.get(uidList[i]);
						}
						if (mConnectors == null) {
							FileLogger.error("HttpConnectorBase", uidList[i]+" is dead!");
						} else {
							ArrayList<HttpConnectorBase> connectors = null;
							if (mConnectors instanceof HttpConnectorBase) {
								(connectors=new ArrayList<HttpConnectorBase>()).add((HttpConnectorBase)mConnectors);
							} else {
								connectors = (ArrayList<HttpConnectorBase>)mConnectors;
							}
							
							// Every connector of the UID loses its direct access host and port map
							// first; an UNKNOWN result also resets the NAT type to -1.
							for (HttpConnectorBase mConnector:connectors) {
								mConnector.mDirectAccessHost = null;
								if (mConnector.mPortmap!=null) mConnector.mPortmap.clear();
								else mConnector.mPortmap = new HashMap<Integer,Integer>();
								mConnector.mNatType = result==PJTunnelCenter.TunnelStatus.UNKNOWN?-1 : natTypes[ii];
							}
							HttpConnectorBase mConnector = connectors.get(0);
							
							// The labelled block lets NOTALIVE and error results skip the shared
							// relay status set at its end.
							checked: {
								switch (result) {
								case DEVICE_ALIVE_ONLINE:
									break;
								case DEVICE_NOTALIVE:
									mConnector.mAliveStatus = AliveStatus.OFFLINE;
									for (int c=1; c<connectors.size(); c++) connectors.get(c).mAliveStatus = AliveStatus.OFFLINE;
									break checked;
								case DEVICE_ALIVE_DIRECT_ONLY: {
									if (DEBUG) FileLogger.debug("HttpConnectorBase", "set direct access host IP and port map for "+mConnector.getDeviceUid()+"...");
									
									final boolean mk = mConnector.mLinkType==LinkType.UID_DDNS && mConnector.mDirectAccessHost!=null;
									if (domainList!=null && domainList[i]!=null && domainList[i].length()>0) {
										if (mk&&mConnector.isLoggedIn(false)) {
											mConnector.clearLoginStatus(false);
										}

										// A null port list leaves the first connector's map null
										// and nulls the others' maps; otherwise each sub-connector
										// gets its own copy of the entries.
										mConnector.mPortmap = (portList==null||portList[i]==null) ? null
												: parsePortPairs(portList[i]);

										for (int c=1; c<connectors.size(); c++) {
											HttpConnectorBase mSubConnector = connectors.get(c);
											if (mk&&mSubConnector.isLoggedIn(false)) {
												mSubConnector.clearLoginStatus(false);
											}
											if (mConnector.mPortmap == null) {
												mSubConnector.mPortmap = null;
											} else {
												if (mSubConnector.mPortmap == null) {
													mSubConnector.mPortmap = new HashMap<Integer,Integer>();
												} else {
													mSubConnector.mPortmap.clear();
												}
												for (Integer localPort:mConnector.mPortmap.keySet()) {
													try {
														mSubConnector.mPortmap.put(localPort.intValue(),
																mConnector.mPortmap.get(localPort).intValue());
													} catch (Exception e) {}
												}
											}
										}
									}

									// Without a port map the device still counts as reachable, but
									// no direct access host is set.
									if (mConnector.mPortmap==null || mConnector.mPortmap.isEmpty()) break;
									
									final int[] urlPorts = mConnector.mHostUrls.getSupportedTypes();
									// Holds the public port for each supported type. Example:
									// types {80, 554} with map {80=8080} give [8080, -1].
									final int[] portMapArray = new int[urlPorts.length];
									for (int ti=0; ti<portMapArray.length; ti++) {
										Integer mPort = urlPorts[ti] <= 0 ? null : mConnector.mPortmap.get(urlPorts[ti]);
										portMapArray[ti] = mPort==null||mPort.intValue()<=0?-1 : mPort.intValue();
									}
									final int[] mappedPorts = new int[mConnector.mPortmap.keySet().size()];
									int ti = 0;
									for (Integer port:mConnector.mPortmap.keySet()) {
										mappedPorts[ti++] = port.intValue();
									}
									
									// Tunnel-only connectors keep direct access unset.
									if (domainList[i]!=null && !mConnector.mTunnelOnly) {
										int dport = HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl);
										// Only a connector that is not logged in switches to
										// UID_DDNS, so a live session keeps its link.
										if (!mConnector.isLoggedIn(false)) mConnector.mLinkType = LinkType.UID_DDNS;
										mConnector.mDirectAccessHost = domainList[i];
										// When the API default port has no mapping, dport ends as
										// -1. The loop then takes the first mapped port that
										// mHostUrls does not list as supported as a guess.
										Integer mPort = mConnector.mPortmap.get(dport);
										if (mPort==null||mPort.intValue()<=0) {
											if (DEBUG) FileLogger.warn("HttpConnectorBase", "cannot get mapped port for "+dport+", try alt...");
											if (dport != HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl)) {
												mPort = mConnector.mPortmap.get(HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl));
												dport = mPort==null||mPort.intValue()<=0 ?
															-1 : HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl);
											} else {
												dport = -1;
											}
											if (dport<=0) {
												if (DEBUG) FileLogger.warn("HttpConnectorBase", "still cannot get mapped port for "+
														HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl)+", try to guess...");
												for (int gport:mappedPorts) {
													if (!mConnector.mHostUrls.isSupported(gport)) {
														if (DEBUG) FileLogger.warn("HttpConnectorBase", "guess mapped port is "+gport+"...");
														dport = gport;
														mPort = mConnector.mPortmap.get(gport);
														break;
													}
												}
											}
										}
										// URLs are rewritten only for a connector that is not
										// logged in, and the 9090 and 9091 entries keep their
										// URLs.
										mConnector.mDirectAccessPort = dport;
										if (dport>0) {
											if (!mConnector.isLoggedIn(false)) {
												mConnector.mHostUrls.setApiHost(
														mConnector.mHostUrls.getScheme(dport)+"://"+
																domainList[i]+":"+mPort+"/");
												for (ti=0; ti<urlPorts.length; ti++) {
													if ( urlPorts[ti]==9091 || urlPorts[ti]==9090 ) continue;
													if (portMapArray[ti]>0) {
														mConnector.mHostUrls.setUrl(urlPorts[ti],
																mConnector.mHostUrls.getScheme(urlPorts[ti])+"://"+
																	domainList[i]+":"+portMapArray[ti]);
													} else {
														mConnector.mHostUrls.setUrl(urlPorts[ti], null);
													}
												}
											}

											// Sub-connectors share the first connector's port map
											// object. Unless they are logged in, they copy its API
											// host and mapped URLs and move to UID_DDNS.
											for (int c=1; c<connectors.size(); c++) {
												HttpConnectorBase mSubConnector = connectors.get(c);
												mSubConnector.mDirectAccessHost = mConnector.mDirectAccessHost;
												mSubConnector.mDirectAccessPort = mConnector.mDirectAccessPort;
												mSubConnector.mPortmap = mConnector.mPortmap;
												if (!mSubConnector.isLoggedIn(false)) {
													mSubConnector.mLinkType = LinkType.UID_DDNS;
													mSubConnector.mHostUrls.setApiHost(mConnector.mHostUrls.getHostWithPort());
													for (ti=0; ti<urlPorts.length; ti++) {
														if (urlPorts[ti] == dport) continue;
														if (portMapArray[ti]>0) {
															mSubConnector.mHostUrls.setUrl(urlPorts[ti], mConnector.mHostUrls.getUrl(urlPorts[ti]));
														} else {
															mSubConnector.mHostUrls.setUrl(urlPorts[ti], null);
														}
													}
												}
											}
										}
									}
									break;
								}
								// Any other result marks every connector of the UID ERROR and
								// clears its login.
								default:
									mConnector.mAliveStatus = AliveStatus.ERROR;
									if (DEBUG) FileLogger.debug("HttpConnectorBase", uidList[i]+" reset login mode and result.");
									mConnector.clearLoginStatus(false);
									for (int c=1; c<connectors.size(); c++) {
										HttpConnectorBase subConnector = connectors.get(c);
										subConnector.clearLoginStatus(false);
										subConnector.mAliveStatus = AliveStatus.ERROR;
									}
									break checked;
								}
								
								// both DEVICE_ALIVE_ONLINE and DEVICE_ALIVE_DIRECT_ONLY may come here.
								if (mTunnelCenter.needsRelay(mConnector.mNatType)) {
									mConnector.mAliveStatus = AliveStatus.RESTRICTED;
								} else {
									mConnector.mAliveStatus = AliveStatus.ONLINE;
								}
								for (int c=1; c<connectors.size(); c++) {
									connectors.get(c).mAliveStatus = mConnector.mAliveStatus;
								}
							}
							
							// Runs for every result, including those that left the labelled block
							// early.
							for (HttpConnectorBase mSubConnector:connectors) {
								mSubConnector.onCheckAliveResult();
							}
							
						}
					}
				}
			};
		}
	}

	private static boolean checkDeviceAliveList(LoginRequest request, String[] uids) {
		if (mSubclassName == null) {
			FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		}

		boolean ok = false;
		// Retries checkListAlive every 300 ms until the tunnel center accepts it. On cancel or an
		// inactive tunnel center it stops and returns false.
		do {
			if (mTunnelCenter.checkListAlive(uids, mCheckAliveListResultHandler)) {
				ok = true;
				break;
			} else if (request.canProceed() || !isTunnelCenterAlive()) {
				break;
			}
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				FileLogger.logException("HttpConnectorBase", e);
				break;
			}
		} while (!request.canProceed() && isTunnelCenterAlive());
		// A loop ended by cancellation withdraws the list check from the tunnel center.
		if (request.canProceed() && isTunnelCenterAlive()) {
			mTunnelCenter.cancelListCheck(uids);
		}
		return ok;
	}

	protected boolean validateApiHost(LoginRequest request, String loginRequestCache, boolean force) {
		// Stores the caller's login body for the probes before validating.
		this.mLoginRequestCache = loginRequestCache;
		return validateApiHost(request, force);
	}

    protected boolean validateApiHost(LoginRequest request, boolean retry) {
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }
        // With retry false, a connector that is already logged in returns true, and a UID link
        // that logged in through another host gets its link type corrected.
        if (retry == false && isLoggedIn(false)) {
            String hostUrl = mHostUrls.getHostWithPort();
            if (getLinkType() == LinkType.UID && !hostUrl.contains("127.0.0.1")) {
                // logged in with IP/DNS while the type is UID: correct the link type
                if (DEBUG) FileLogger.info("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS in type UID, correct it now...");
                mLinkType = isSenaoUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
            }
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "validate API host: already logged in (type=" + getLinkTypeString() + ") " + hostUrl + ".");
            return true;
        }
        // Fake results always give false here.
        if (TransferAgent.useFakeResults) return false;

        // validateSSLType runs only once per connector.
        if (!initSSLType) {
            initSSLType = true;
            validateSSLType(false);
        }

        boolean isValidUid = PJTunnelCenter.isValidUid(mUID);
        // A valid UID, unless localOnly is set, clears the login and returns the outcome of the
        // three-thread race.
        if (!localOnly && isValidUid) {
            clearLoginStatus(false);
            return validateApiHostSynchronously(request);
        }
        // On every other path the link becomes UID_IP or IP_DNS, and false tells the caller to
        // send the login itself.
        mLinkType = isValidUid ? LinkType.UID_IP : LinkType.IP_DNS;
        String hostUrl = mHostUrls.getHostWithPort();
        // With localOnly an empty host string is kept; only a null host rebuilds the URLs.
        if (hostUrl == null || (!localOnly && hostUrl.isEmpty())) {
            final HostUrlsBase.ParsedAddress parsedAddress = HostUrlsBase.parseAddress(mDDNS, null, -1);
            mHostUrls.initApiHost(mDDNS);
            if (mHostUrls.port <= 0) {
                mHostUrls.port = mHostPort > 0 ? mHostPort : HostUrlsBase.portForSsl(mHostUrls.useSsl);
            }
            if (mHostPort <= 0) {
                mHostPort = mHostUrls.port;
            }
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "validateApiHost (" + request.command + "): " + mHostUrls.host + ":" + mHostUrls.port + " (" + mHostPort + ")" + (mHostUrls.useSsl ? " SSL" : ""));
            int[] types = mHostUrls.getSupportedTypes();
            for (int type : types) {
                // Example: host h with API port 80 and supported types 80, 554 and 9091 adds only
                // a URL for 554, ending in "/".
                if (type > 0 && type != 9091 && type != 9090 && type != mHostUrls.port) {
                    if (parsedAddress != null) {
                        mHostUrls.setUrl(type, parsedAddress.scheme + "://" + parsedAddress.host + ":" + type + "/");
                    }
                }
            }
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "validate API host IP-DDNS (" + mName + "): " + mHostUrls.getHostWithPort());
        }
        return false;
    }

    /**
     * Races three threads. Slot 0 probes a UID-based name or direct access host through a dummy,
     * slot 1 builds a tunnel into a separate HostUrlsBase, and slot 2 probes the configured DDNS
     * through another dummy. claimProbe lets only the first successful thread apply its result.
     * The method polls every 300 ms until apiValidated or all three flags are set. It returns true
     * when no tunnel URL was adopted, because a probe already produced a login result or nothing
     * worked; false means the tunnel URLs are in mHostUrls and the login still has to be sent.
     */
    private boolean validateApiHostSynchronously(LoginRequest request) {
        // wait for previous login thread if any
        for (Thread loginThread : mLoginThreads) {
            // An earlier race is joined first, so it ends before this one resets the shared flags;
            // a cancel during the wait returns false.
            if (loginThread != null && loginThread.isAlive()) {
                if (DEBUG) FileLogger.debug("HttpConnectorBase", "waiting for previous login thread done...");
                try {
                    loginThread.join();
                } catch (Exception e) {
                    FileLogger.logException("HttpConnectorBase", e);
                    return false;
                }
                if (request.canProceed()) return false;
            }
        }

        final HostUrlsBase hostUrls2 = mHostUrls;
        final boolean[] threadCounters = {false, false, false};
        // The tunnel thread writes into this separate instance. Its URLs reach mHostUrls only when
        // no probe produced a login result.
        final HostUrlsBase hostUrls = createHostUrls(null);

        probeCancelled = false;
        apiValidated = false;
        // True when mDDNS already has the UID-based name form that thread 0 builds. Thread 2 is
        // then skipped, and thread 0 probes mDDNS itself.
        isDdnsSenaoAlias = mDDNS.toLowerCase().endsWith(".dyndns.example");
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "start validating API host...");
        mLoginThreads[0] = validateApiHostSynchronouslyByUid(request, null, threadCounters);
        mLoginThreads[1] = validateApiHostSynchronouslyByUid(request, hostUrls, threadCounters);
        mLoginThreads[2] = validateApiHostSynchronouslyByDdns(request, threadCounters);
        // A slot without a thread, or whose start failed, counts as finished.
        for (int i = 0; i < mLoginThreads.length; ++i) {
            if (mLoginThreads[i] == null) {
                threadCounters[i] = true;
            } else {
                try {
                    if (DEBUG) FileLogger.debug("HttpConnectorBase", "start login thread [" + i + "]...");
                    mLoginThreads[i].start();
                } catch (Exception e) {
                    FileLogger.logException("HttpConnectorBase", e);
                    threadCounters[i] = true;
                }
            }
        }

        for (; ; ) {
            if (request.canProceed()) return false;

            try {
                Thread.sleep(300);
            } catch (Exception e) {
                FileLogger.logException("HttpConnectorBase", e);
                break;
            }
            // apiValidated ends the wait as soon as one thread adopts its result, without waiting
            // for the others.
            if (apiValidated || (threadCounters[0] && threadCounters[1] && threadCounters[2])) break;
        }

        if (request.canProceed()) return false;

        boolean failure = true;
        if (isLoggedIn(false) || isLoginError(false)) {
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "login " + (isLoginError(false) ? "failed" : "passed") + ", type=" + getLinkTypeString());
        }
        else {
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "tunneling done with API URL=" + hostUrls.host + ":" + hostUrls.port + "/");
            if (hostUrls.host != null && !hostUrls.host.isEmpty()) {
                int[] types = hostUrls.getSupportedTypes();
                for (int type : types) {
                    hostUrls2.setUrl(type, hostUrls.getUrl(type));
                }
                hostUrls2.setApiHost(hostUrls.host + ":" + hostUrls.port + "/");
                failure = false;
            }
        }

        // A failed race drops a stale direct access host unless the link still uses it.
        if (failure && mLinkType != LinkType.UID_DDNS && mDirectAccessHost != null) {
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "direct access not work (" + mUID + "), remove settings...");
            mDirectAccessHost = null;
            mDirectAccessPort = -1;
            mPortmap = null;
        }

        if (DEBUG) FileLogger.debug("HttpConnectorBase", "validating API host done.");
        return failure;
    }

    /**
     * A non-null hostUrls selects the tunnel role, which reports in flags[1]; null selects the UID
     * DDNS probe role, which reports in flags[0]. Each role sets its flag on every normal exit, so
     * the poll loop can end.
     */
    private Thread validateApiHostSynchronouslyByUid(final LoginRequest request, final HostUrlsBase hostUrls, final boolean[] flags) {
        try {
            return new Thread() {
                @Override
                public void run() {
                    if (hostUrls != null) {
                        if (flags.length < 2) return;
                        if (mIpDnsOnly) {
                            flags[1] = true;
                            return;
                        }
                        if (!PJTunnelCenter.isValidUid(mUID)) {
                            flags[1] = true;
                            return;
                        }

                        // The 300 ms delay gives the direct probes a head start before a tunnel is
                        // opened.
                        try {
                            Thread.sleep(300);
                        } catch (Exception e) {
                            flags[1] = true;
                            return;
                        }
                        if (request.canProceed()) {
                            flags[1] = true;
                            return;
                        }

                        if (DEBUG) FileLogger.debug("HttpConnectorBase", "start UID tunneling (" + mUID + ")...");
                        PJTunnelCenter.TunnelStatus tunnelStatus = setupCommandTunnel(request, hostUrls);
                        LoginMode loginMode;
                        synchronized (mLoginMode) {
                            loginMode = mLoginMode.level;
                        }
                        // A login result from another thread makes the tunnel unnecessary, so it
                        // is closed.
                        if (loginMode != LoginMode.UNKNOWN) {
                            if (DEBUG) FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") cancelled.");
                            stopTunnel();
                        } else if ((tunnelStatus == PJTunnelCenter.TunnelStatus.CONNECTED || tunnelStatus == PJTunnelCenter.TunnelStatus.IGNORED) && claimProbe()) {
                            if (DEBUG) FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") done.");
                            // Cancelling the other agents' logins stops the losing probes. The
                            // link becomes UID for a connected tunnel and UID_LAN for an IGNORED
                            // one.
                            mTxAgent.getConfig().cancelLoginRequests();
                            if (dummyAgent != null) {
                                dummyAgent.getConfig().cancelLoginRequests();
                            }
                            if (dummyAgent2 != null) {
                                dummyAgent2.getConfig().cancelLoginRequests();
                            }
                            if (!request.canProceed()) {
                                if (tunnelStatus == PJTunnelCenter.TunnelStatus.CONNECTED) {
                                    mLinkType = LinkType.UID;
                                }
                                else {
                                    mLinkType = LinkType.UID_LAN;
                                }
                                apiValidated = true;
                            }
                        }
                        flags[1] = true;
                    }
                    else {
                        if (mIpDnsOnly) {
                            flags[0] = true;
                            return;
                        }
                        if (request.canProceed()) {
                            flags[0] = true;
                            return;
                        }

                        if (mTunnelOnly) {
                            flags[0] = true;
                            return;
                        }

                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", "start " +
                                    (mDirectAccessHost == null ? "UID DDNS" : "direct access") +
                                    " probe (" + mUID + ")...");
                        }
                        // Target order: a known direct access host with its public port, else the
                        // UID-based name for a vendor UID, else none. With the alias flag, or with
                        // no target, mDDNS itself is probed.
                        String ddns;
                        if (mDirectAccessHost != null) {
                            ddns = mHostUrls.getScheme(mDirectAccessPort) + "://" + mDirectAccessHost + ":"
                                    + mPortmap.get(mDirectAccessPort) + "/";
                        }
                        else if (isSenaoUid(mUID)) {
                            ddns = mUID + ".dyndns.example";
                        }
                        else {
                            ddns = "";
                        }
                        boolean ddns2 = !ddns.isEmpty();
                        if (isDdnsSenaoAlias || !ddns2) {
                            ddns = mDDNS;
                        }
                        if (ddns.isEmpty()) {
                            flags[0] = true;
                            return;
                        }

                        // The probe runs on a dummy connector, so this connector's agent and URLs
                        // stay untouched until the result is claimed.
                        final HttpConnectorBase dummy = getDummyInstance(mHostPort == 9091);
                        dummy.mDDNS = mDDNS;
                        dummy.mHostPort = mHostPort;
                        dummyAgent2 = dummy.mTxAgent;
                        if (probeDdns(dummyAgent2, ddns, mHostPort, request) && claimProbe()) {
                            if (DEBUG) {
                                FileLogger.info("HttpConnectorBase",
                                        (mDirectAccessHost == null ? "UID DDNS" : "direct access") +
                                                " is probed done (" + mUID + ").");
                            }

                            mTxAgent.getConfig().cancelLoginRequests();
                            if (dummyAgent != null) {
                                dummyAgent.getConfig().cancelLoginRequests();
                            }
                            if (!request.canProceed()) {
                                // The link reflects what answered: UID_DDNS for the UID-based
                                // name, a direct access host or the alias, otherwise UID_IP or
                                // IP_DNS.
                                mLinkType = (ddns2 || isDdnsSenaoAlias) ? LinkType.UID_DDNS :
                                        (isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS);
                                if (DEBUG) FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") is cancelled again.");
                                stopTunnel();

                                final HostUrlsBase hostUrls2 = dummy.mHostUrls;
                                // Adopts the dummy's API host and login response, so
                                // syncLoginStatus on this connector reads the probe's result.
                                mHostUrls.setApiHost(hostUrls2.host + ":" + hostUrls2.port + "/");
                                final String tag = dummy.getLoginTag();
                                mTxAgent.setResponseData(tag, dummyAgent2.getResponseData(tag));
                                if (mDirectAccessHost != null) {
                                    updateUrlsByDirectAccess();
                                }
                                apiValidated = true;
                            }
                        }
                        releaseDummyInstance(dummy);

                        dummyAgent2 = null;
                        flags[0] = true;
                    }
                }
            };
        } catch (Exception e) {
            FileLogger.logException("HttpConnectorBase", e);
            return null;
        }
    }

    private Thread validateApiHostSynchronouslyByDdns(final LoginRequest request, final boolean[] flags) {
        // Returns null when the flags array is too short or the DDNS already has the UID-based
        // form; the race counts a null thread as finished.
        if (flags.length <= 2) return null;

        if (isDdnsSenaoAlias) {
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "no custom DDNS/IP, skip login [3].");
            flags[2] = true;
            return null;
        }

        try {
            return new Thread() {
                @Override
                public void run() {
                    if (!mTunnelOnly) {
                        if (request.canProceed()) {
                            flags[2] = true;
                            return;
                        }
                        if (mDDNS.isEmpty()) {
                            flags[2] = true;
                            return;
                        }

                        if (DEBUG) FileLogger.debug("HttpConnectorBase", "start new DDNS probe (" + mDDNS + ":" + mHostPort + ")...");
                        final HttpConnectorBase dummy = getDummyInstance(mHostPort == 9091);
                        dummy.mDDNS = mDDNS;
                        dummy.mHostPort = mHostPort;
                        dummyAgent = dummy.mTxAgent;
                        if (probeDdns(dummyAgent, mDDNS, mHostPort, request)) {
                            if (DEBUG) FileLogger.debug("HttpConnectorBase", "complete new DDNS probe (" + mDDNS + ":" + mHostPort +
                                    ")... tunnel port=" + mHostUrls.getApiPort(HostUrlsBase.portForSsl(mHostUrls.useSsl)));
                            boolean success = true;
                            // A tunnel that already has a mapped API port keeps priority, so the
                            // DDNS result is not adopted.
                            if (isValidUid(mUID) && mTunnelCenter.getMappedPort(mUID,
                                    mHostUrls.getApiPort(HostUrlsBase.portForSsl(mHostUrls.useSsl))) > 0) {
                                success = false;
                            }
                            // Claimed only when the result is adopted, so a tunnel that keeps its
                            // mapped port also keeps the claim.
                            if (success && claimProbe()) {
                                mLinkType = isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                                mTxAgent.getConfig().cancelLoginRequests();
                                if (dummyAgent2 != null) {
                                    dummyAgent2.getConfig().cancelLoginRequests();
                                }
                                if (DEBUG) FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") is canceling now.");
                                stopTunnel();

                                if (!request.canProceed()) {
                                    if (DEBUG) FileLogger.info("HttpConnectorBase", "new DDNS probe is done (" + mDDNS + ":" + mHostPort + ").");
                                    final HostUrlsBase hostUrls = dummy.mHostUrls;
                                    mHostUrls.setApiHost(hostUrls.host + ":" + hostUrls.port + "/");
                                    final String tag = dummy.getLoginTag();
                                    mTxAgent.setResponseData(tag, dummyAgent.getResponseData(tag));
                                    // Unlike the UID probe, this copies the login mode straight
                                    // from the dummy.
                                    synchronized (mLoginMode) {
                                        mLoginMode.level = dummy.mLoginMode.level;
                                    }
                                    apiValidated = true;
                                }
                            }
                        }
                        releaseDummyInstance(dummy);
                        dummyAgent = null;
                    }

                    flags[2] = true;
                }
            };
        } catch (Exception e) {
            FileLogger.logException("HttpConnectorBase", e);
            return null;
        }
    }

    private boolean claimProbe() {
        // The first caller wins. validateApiHostSynchronously and the SkipUID check reset the flag
        // before each probe.
        synchronized (mLoginMode) {
            if (probeCancelled) return false;
            probeCancelled = true;
            return true;
        }
    }

    private void updateUrlsByDirectAccess() {
        // A supported type without a port map entry makes the unboxing throw, and the catch sets
        // that URL to null; 9090 and 9091 are left as they are.
        if (mDirectAccessHost == null || mDirectAccessPort <= 0 || mPortmap == null) return;
        int[] types = mHostUrls.getSupportedTypes();
        for (int i = 0; i < types.length; ++i) {
            if (types[i] == 9091 || types[i] == 9090) continue;
            try {
                int port = mPortmap.get(types[i]);
                if (port > 0) {
                    mHostUrls.setUrl(types[i], mHostUrls.getScheme(types[i]) + "://" + mDirectAccessHost + ":" + port);
                } else {
                    mHostUrls.setUrl(types[i], null);
                }
                if (DEBUG) FileLogger.debug("HttpConnectorBase", "set port mapping: " + types[i] + " >> " + port);
            }
            catch (Exception e) {
                mHostUrls.setUrl(types[i], null);
            }
        }
    }

	private PJTunnelCenter.TunnelStatus setupCommandTunnel(LoginRequest proc, HostUrlsBase hostUrls) {
		boolean SSL = this.mHostUrls.isSsl(); 
		if (DEBUG) FileLogger.debug("HttpConnectorBase", "setup command tunnel now (" + mUID + ")..." + "SSLOn=" + SSL);
		mLanHost = null;
		int[] supportedTypes = this.mHostUrls.getSupportedTypes(); 
		mErrorCode = -1;
		mErrorMsg = null;
		PJTunnelCenter.TunnelStatus status;
		// Retries startTunnel every 300 ms while it returns UNKNOWN. mTunnelResultHandler is
		// passed so a LAN host or error arrives through onTunnelResult.
		do {
			status = mTunnelCenter.startTunnel(mUID, supportedTypes, mTunnelResultHandler);
			if (status != PJTunnelCenter.TunnelStatus.UNKNOWN || proc.canProceed() || !isTunnelCenterAlive()) break;
			try {
				Thread.sleep(300);
			}
			catch (Exception e) {
				FileLogger.logException("HttpConnectorBase", e);
				break;
			}
		} while (!proc.canProceed() && isTunnelCenterAlive());
		// Cancellation, or a login mode already set by another thread, turns the status into
		// CANCELLED, so no URLs are written.
		final boolean toQuit = proc.canProceed();
		if (toQuit) {
			if (isTunnelCenterAlive())
				mTunnelCenter.cancelIfMatch(mUID, PJTunnelCenter.RequestType.CONNECTION);
		    status = PJTunnelCenter.TunnelStatus.CANCELLED;
		}
		LoginMode mode;
		synchronized (mLoginMode) {
			mode = mLoginMode.level;
		}
		if (mode != LoginMode.UNKNOWN) {
			if (DEBUG) FileLogger.debug("HttpConnectorBase", "Login already done, tunneling aborted.");
			mTunnelCenter.cancelIfMatch(mUID, PJTunnelCenter.RequestType.CONNECTION);
			status = PJTunnelCenter.TunnelStatus.CANCELLED;
		} 
		if (status == PJTunnelCenter.TunnelStatus.CONNECTED) {
			if (DEBUG) {
				FileLogger.debug("HttpConnectorBase", "UID tunnel (" + mUID + ") connected.");
			}
			int apiPort = mHostUrls.port > 0 ? mHostUrls.port : HostUrlsBase.portForSsl(mHostUrls.useSsl); 
			int newPort = mTunnelCenter.getMappedPort(mUID, apiPort);
			if (hostUrls == null) {
				if (newPort > 0) {
					String scheme = mHostUrls.getScheme(apiPort);
					mHostUrls.setApiHost(scheme +"://127.0.0.1:" + newPort + '/');
				}
				if (DEBUG)
					FileLogger.debug("HttpConnectorBase", "connected " + getDeviceName() + " API host=" + mHostUrls.getHostWithPort());
				for (int i = 0; i < supportedTypes.length; i++) {
					if (supportedTypes[i] == apiPort) continue;
					newPort = mTunnelCenter.getMappedPort(mUID, supportedTypes[i]);
					if (newPort > 0) mHostUrls.setUrl(supportedTypes[i], mHostUrls.getScheme(supportedTypes[i]) + "://127.0.0.1:" + newPort);
					else mHostUrls.setUrl(supportedTypes[i], null);
				}
			} 
			else {
				if (newPort > 0) {
					String scheme = hostUrls.getScheme(apiPort);		
					hostUrls.setApiHost(scheme + "://127.0.0.1:" + newPort + '/');
				}
				if (DEBUG) 
					FileLogger.debug("HttpConnectorBase", "connected API host=" + hostUrls.getHostWithPort());
				for (int i = 0; i < supportedTypes.length; i++) {
					if (supportedTypes[i] == apiPort) continue;
					newPort = mTunnelCenter.getMappedPort(mUID, supportedTypes[i]);
					if (newPort > 0) hostUrls.setUrl(supportedTypes[i], hostUrls.getScheme(supportedTypes[i]) + "://127.0.0.1:" + newPort);
					else hostUrls.setUrl(supportedTypes[i], null);
				}
			}
		}
		else if (status == PJTunnelCenter.TunnelStatus.IGNORED) {
			if (DEBUG) {
				FileLogger.debug("HttpConnectorBase", "UID tunnel (" + mUID + ") ignored.");
			}
			int lanport = HostUrlsBase.portForSsl(mHostUrls.useSsl);
			if (hostUrls == null) {
				mHostUrls.setApiHost(mHostUrls.getScheme(lanport) + "://" + mLanHost + ':' + lanport + '/');
				for (int i = 0; i < supportedTypes.length; i++) {
					if (supportedTypes[i] == lanport) continue;
					mHostUrls.setUrl(supportedTypes[i], mHostUrls.getScheme(supportedTypes[i]) + "://127.0.0.1:" + supportedTypes[i] + '/');
				}
				if (DEBUG) 
					FileLogger.debug("HttpConnectorBase", "ignored " + getDeviceName() + " API host=" + mHostUrls.getHostWithPort());
			}
			else {
				hostUrls.setApiHost(hostUrls.getScheme(lanport) + "://" + mLanHost + ':' + lanport + '/');
				for (int i = 0; i < supportedTypes.length; i++) {
					if (supportedTypes[i] == lanport) continue;
					hostUrls.setUrl(supportedTypes[i], hostUrls.getScheme(supportedTypes[i]) + "://127.0.0.1:" + supportedTypes[i] + '/');
				}
				if (DEBUG) 
					FileLogger.debug("HttpConnectorBase", "ignored " + getDeviceName() + " API host=" + hostUrls.getHostWithPort());
			}
		}
		return status;
	}

	/**
	 * Points the URLs of the agent's owner at url and tries the login up to three times with this
	 * connector's path and credentials. A login result of ADMIN, GUEST or ERROR counts as reached
	 * and is stored. Otherwise the URL, cached result, login mode and SSL flag are restored. Fake
	 * results always succeed.
	 */
	private boolean probeDdns(TransferAgent ta, String url, int port, LoginRequest proc) {
		if (TransferAgent.useFakeResults) return true;
		if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS (" + url + ":" + port + ") now...");
		
		HttpConnectorBase connector = ta.getConfig();
		HostUrlsBase hostUrls = connector.mHostUrls;
		String prevUrl = hostUrls.getHostWithPort();
        String tag = connector.getLoginTag();
		// The cached result, URL, mode and SSL flag are saved so a failed probe leaves the agent
		// as it was.
		String res = ta.getResult(tag); // previous cached result
		LoginMode mode;
		synchronized (connector.mLoginMode) {
			mode = connector.mLoginMode.level;
		}
        final boolean oldSsl = hostUrls.useSsl;
        
        boolean hasPrefix = HostUrlsBase.getPortOrDefault(url, -1) > 0;
        if (hasPrefix) {
        	hostUrls.initApiHost(url);
        	hostUrls.useSsl = url.startsWith("https://");
        }
    	else {
        	String newhost = hostUrls.getScheme(port) + "://" + HostUrlsBase.extractHost(url) +
        			":" + port + '/';
        	hostUrls.initApiHost(newhost);
        	hostUrls.useSsl = (port == 9091);
        }
        if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS URL=" + hostUrls.getHostWithPort());
    	boolean suc = false;
    	LoginMode result = null;
    	connector.clearLoginStatus(false);
    	for (int i = 0; i < 3; i++) {
    		if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + url + " (" + i + ")");
    		boolean ok = ta.sendRequestDetailed(null, tag, getLoginPath(),
	    			mLoginRequestCache != null ? mLoginRequestCache : getLoginRequestJson(mUserName, mPassword),
	    			proc.connectTimeout, proc.readTimeout, proc.waitTime, false);
    		// Same send pattern as relogin: a successful send is followed by cancelRequest, then
    		// finishRequest always runs.
    		if (ok) ta.cancelRequest(tag);
    		ta.finishRequest(tag);
    		if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + url + " (" + i + ") login " + 
    				((proc.canProceed() || probeCancelled) ? "canceled." : "done."));
			// A cancel breaks out and restores the saved state; a probe claimed by another thread
			// returns false at once, without restoring.
			if (proc.canProceed()) break;
			if (probeCancelled) return false;
			result = syncLoginStatus(ta);
			if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + url + " (" + i + ") login result: " +
				getLoginModeString(result));
			if (isLoggedIn(result) || isLoginError(result)) {
				suc = true;
				break;
			}
    	}
        
    	if (suc) {
			synchronized (connector.mLoginMode) {
				connector.mLoginMode.level = result;
			}
    		return true;
    	}
    	
    	// restore
    	hostUrls.initApiHost(prevUrl);
        ta.setResult(tag, res);
        synchronized (connector.mLoginMode) {
            connector.mLoginMode.level = mode;
        }
        connector.mHostUrls.useSsl = oldSsl;
    	return false;
    }

	private void validateSSLType(boolean newSSL) {
		if (DEBUG)
			FileLogger.info("HttpConnectorBase", "validate SSL type: API port=" + mHostUrls.getApiPort(-1) + "...");
	}

    /**
     * handleHttpEvent prunes mEventLog with these two values.
     */
    static final int MAX_LOG_SIZE = 100000;

    static final int LOG_SIZE_PRUNE_INDEX = 1000;

    /**
     * Runs one request to the end on the calling thread. It removes the request from the queue,
     * runs onStart and the send-retry loop, then posts getResult to the request's Handler. A
     * request paused while running (active) starts again from the top. Each step and outcome is
     * appended to a per-request log kept in mEventLog. Returns the cancelled flag, which is the
     * success flag.
     */
    private static boolean handleHttpEvent(LoginRequest request) {
        if (!workOn) return false;
        if (DEBUG) {
            final String log = "handle http event: " +
                    (request.authorizer==null ? "null" : request.authorizer.getDeviceId());
            FileLogger.debug(TAG, log);
        }
        String fullLog = "start " + request.command + " at " + (new Date(System.currentTimeMillis()));
        // Removed first, so isEventQueued stops reporting it once processing starts.
        synchronized (procEventQueue) {
            procEventQueue.remove(request);
        }

        HttpClient2 agent = request.authorizer;
        while (workOn) {
            // A paused request is reset before it runs again; check requests wait inside
            // deactivate until the pause ends.
            if (request.isActive()) {
                String newLine = "paused event " + request.command + " for " +
                        (agent==null ? "(unknown)" : agent.getDeviceId());
                fullLog += "\n" + newLine;
                if (DEBUG) {
                    FileLogger.info(TAG, newLine);
                }
                request.deactivate();
                request.loggedIn = false;
                request.cancelled = false;
                request.bypass = false;
            }

            // A removed connector, or one without an active tunnel center, ends the request with
            // no post and no onStop.
            if (agent != null && !agent.isDeviceAlive()) {
                String newLine = "handle HTTP event: " + request.command + " for " + agent.getDeviceId() + " but not alive!";
                fullLog += "\n" + newLine;
                if (DEBUG) {
                    FileLogger.error(TAG, newLine);
                }
                addEventLog(fullLog);
                return false;
            }

            // A cancelled request calls onStop and is not posted, unless it is paused, in which
            // case the outer loop runs it again.
            if (request.canProceed()) {
                if (!request.isActive()) {
                    String newLine = "HTTP event " + request.command + "is canceled";
                    if (DEBUG) {
                        FileLogger.debug(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;
                    request.onStop();
                    addEventLog(fullLog);
                    return false;
                }
            } else {
                // A non-secure request whose handler is no longer the proc callback is stale. A
                // newer requestProc from another handler replaced the callback, so the request is
                // aborted before sending.
                if (!request.secure && (procEventCallback == null || request.handlerRef.get() != procEventCallback.get())) {
                    request.checkedAlive = true;
                }
                if (request.checkedAlive) {
                    String newLine = "HTTP event " + request.command + "is aborted";
                    if (DEBUG) {
                        FileLogger.debug(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;
                    addEventLog(fullLog);
                    return false;
                }

                try {
                    String newLine = "HTTP event " + request.command + (agent == null ? "" : " for " + agent.getDeviceTag());
                    if (DEBUG) {
                        FileLogger.debug(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;

                    if (DEBUG_TX) {
                        String strData = "request: " + (request.body==null ? "(null)" : "\n"+request.body);
                        FileLogger.debug(TAG, strData);
                        fullLog += "\n" + strData;
                    }

                    if (!allrejected) {
                        newLine = "HTTP event " + request.command + (agent == null ? "" : " for " + agent.getDeviceTag() + " prepare now...");
                        if (DEBUG) {
                            FileLogger.debug(TAG, newLine);
                        }
                        fullLog += "\n" + newLine;
                        request.onStart();
                    }
                    // Unless onStart already skipped the send, only the send loop can report
                    // success.
                    if (!request.loggedIn) {
                        request.cancelled = false;
                    }

                    int sequence = 0;

                    // request.maxTries is the attempt limit. An empty host or an empty result is
                    // retried until sequence reaches flags. Any other non-"OK" result stops at
                    // once.
                    while (true) {
                        if (!workOn)
                            break;
                        if (agent!=null && !agent.isDeviceAlive())
                            break;
                        if (allrejected)
                            break;
                        if (request.canProceed())
                            break;
                        if (request.loggedIn)
                            break;
                        if (agent == null) {
                            if (request.maxTries > 1) {
                                newLine = "HTTP event " + request.command + " has no HTTP handler, op aborted.";
                                if (DEBUG) {
                                    FileLogger.warn(TAG, newLine);
                                }
                                fullLog += "\n" + newLine;
                            }
                            break;
                        }

                        newLine = "HTTP event " + request.command + " for " + agent.getDeviceTag() + " (" + sequence + ") ...";
                        if (DEBUG) {
                            FileLogger.debug(TAG, newLine);
                        }
                        fullLog += "\n" + newLine;

                        String url = null;
                        if (!TransferAgent.useFakeResults) {
                            url = agent.getHostUrls().getHostWithPort();
                            // An empty host is retried with 300 ms sleeps; with maxTries 3 it
                            // stops once sequence reaches 3, and with maxTries 1 it stops at once.
                            if (url==null || url.length()==0) {
                                if (request.maxTries > 1) {
                                    newLine = "HTTP event " + request.command + " for " + agent.getDeviceTag() + " (" + (sequence++) + ") has no agent/host, retry later...";
                                    if (DEBUG) {
                                        FileLogger.warn(TAG, newLine);
                                    }
                                    fullLog += "\n" + newLine;
                                    // retry
                                    try {
                                        Thread.sleep(300);
                                    } catch (Exception e) {
                                        if (DEBUG)
                                            FileLogger.logException(TAG, e);
                                        fullLog += "\n" + e.toString();
                                        break;
                                    }
                                    if (sequence >= request.maxTries)
                                        break;
                                    continue;
                                } else
                                    break;
                            } else {
                                newLine = "HTTP event " + request.command + " for " + agent.getDeviceTag() + " (" + sequence + ") host: " + url;
                                if (DEBUG) {
                                    FileLogger.debug(TAG, newLine);
                                }
                                fullLog += "\n" + newLine;
                            }
                        }

                        // A check-alive request is sent under the login tag, so its answer lands
                        // where syncLoginStatus reads it.
                        String httpId = request.command;
                        if (httpId.equals("checkalive") && agent != null)
                            httpId = agent.getLoginTag();               // replace checkalive with login id
                        try {
                            if (agent.sendHttpRequest(
                                    request.method, httpId,
                                    request.path, request.body, request.connectTimeout, request.readTimeout, request.waitTime,
                                    request.preferIpv6))
                                agent.waitForHttpResponse(httpId);
                            else {
                                if (DEBUG) {
                                    fullLog += "\nHTTP event " + request.command + " for " + agent.getDeviceTag() + " HTTP request failed!";
                                }
                            }
                            agent.stopHttpRequest(httpId);

                        } catch (Exception e) {
                            if (DEBUG)
                                FileLogger.logException(TAG, e);
                            fullLog += "\n" + e.toString();
                        }
                        if (!workOn)
                            break;
                        if (agent!=null && !agent.isDeviceAlive())
                            break;
                        if (allrejected)
                            break;
                        if (request.canProceed())
                            break;

                        String result = agent.getHttpResult(httpId);
                            if (result==null)
                                result = "";
                            newLine = "HTTP event " + request.command + " for " + agent.getDeviceTag() + " result: " + result;
                            if (DEBUG) {
                                FileLogger.debug(TAG, newLine);
                            }
                            fullLog += "\n" + newLine;
                            if (DEBUG_RX) {
                                String responseData = agent.getHttpResponseData();
                                if (responseData == null)
                                    responseData = "";
                                newLine = "HTTP event " + request.command + " response: " + (responseData==null ? "(null)" : "\n"+responseData);
                                FileLogger.debug(TAG, newLine);
                                fullLog += "\n" + newLine;
                            }

                            // result checking and login checking
                            if (result.equals("OK")) {
                                request.cancelled = true;
                                break;
                            } else if (result.isEmpty()) {
                                // An empty result may mean a lost login. The listener relogins
                                // when the resynced result shows an error, and the loop stops if
                                // the error remains.
                                if (request.listener != null) {
                                    if (request.listener.isLoginError(true)) {
                                        if (DEBUG) {
                                            fullLog += "\nHTTP event " + request.command + " onLoginError";
                                        }
                                        request.listener.onLoginError(request, false);
                                    }
                                    if (!workOn)
                                        break;
                                    if (!agent.isDeviceAlive())
                                        break;
                                    if (request.canProceed())
                                        break;
                                    if (request.listener.isLoginError(false))
                                        break;
                                }

                                if (request.maxTries < 1)
                                    break;
                                if (DEBUG) {
                                    fullLog += "\nHTTP event " + request.command + " going retry (" + sequence + ")";
                                }
                                sequence++;
                            } else
                                break;

                        // Bounds the empty-result retries: with maxTries 3 there are at most three
                        // sends.
                        if (sequence >= request.maxTries)
                            break;
                        if (!workOn)
                            break;
                    }
                } catch (Exception e) {
                    if (DEBUG)
                        FileLogger.logException(TAG, e);
                    fullLog += "\n" + e.toString();
                }
            }
            // The loop runs again only if the request was paused during processing.
            if (!request.isActive())
                break;
        }

        boolean active = request.isActive();
        boolean toProceed = request.canProceed();

        // The result is built only for a live device, a request that is running or paused, and
        // work that is still on.
        if ((agent == null || agent.isDeviceAlive()) && !(toProceed && !active) && workOn) {
            try {
                fullLog += "\nHTTP event " + request.command + " post()...";

                // getResult may set checkedAlive, as a switched check does, so the stale test is
                // repeated after it.
                final Object rxObj = request.getResult();
                // result sent back to the event's handler
                if (!request.secure && (procEventCallback == null || request.handlerRef.get() != procEventCallback.get())) {
                    request.checkedAlive = true;
                }
                if ((agent!=null && !agent.isDeviceAlive()) || (toProceed && !active) || !workOn) {
                    if (toProceed && !active)
                        request.onStop();
                } else if (request.checkedAlive) {
                    String newLine = "HTTP event " + request.command + (agent==null ? "" : " for " + agent.getDeviceTag()) + " cannot send back message: " + request.what;
                    if (DEBUG) {
                        FileLogger.info(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;
                } else if (request.handlerRef != null) {
                    String newLine = "HTTP event " + request.command + (agent==null ? "" : " for " + agent.getDeviceTag()) + " sends back message: " + request.what;
                    if (DEBUG) {
                        FileLogger.debug(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;

                    // Posted with the request's what. A collected Handler or a failed sendMessage
                    // is logged and nothing else happens.
                    Message msg = new Message();
                    msg.what = request.what;
                    msg.obj = rxObj;
                    Handler handler = request.handlerRef.get();
                    if (handler == null) {
                        newLine = "ERROR get message callback for "+request.command+(agent == null ? "" : " for " + agent.getDeviceTag())+" failed!";
                        FileLogger.error(TAG, newLine);
                        fullLog += "\n" + newLine;
                    } else if (!handler.sendMessage(msg)) {
                        newLine = "ERROR send message for "+request.command+(agent == null ? "" : " for " + agent.getDeviceTag())+" failed!";
                        FileLogger.error(TAG, newLine);
                        fullLog += "\n" + newLine;
                    }
                }
            } catch (Exception e) {
                if (DEBUG)
                    FileLogger.logException(TAG, e);
                fullLog += "\n" + e.toString();

                // If getResult throws, the caller still gets a message with a null obj under the
                // same conditions.
                try {
                    if ((agent==null || agent.isDeviceAlive()) && !(toProceed && !active) && workOn) {
                        if (request.checkedAlive) {
                            String newLine = "HTTP event " + request.command + (agent==null ? "" : " for " + agent.getDeviceTag()) + " cannot send back exception message: " + request.what;
                            if (DEBUG) {
                                FileLogger.info(TAG, newLine);
                            }
                            fullLog += "\n" + newLine;
                        } else if (request.handlerRef != null) {
                            String newLine = "HTTP event " + request.command + (agent==null ? "" : " for " + agent.getDeviceTag()) + " sends exception message: " + request.what;
                            if (DEBUG) {
                                FileLogger.debug(TAG, newLine);
                            }
                            fullLog += "\n" + newLine;

                            Message msg = new Message();
                            msg.what = request.what;
                            msg.obj = null;
                            Handler handler = request.handlerRef.get();
                            if (handler == null) {
                                newLine = "fail to send back message for " + request.command + (agent == null ? "!" : " (" + agent.getDeviceTag() + ")!");
                                FileLogger.error(TAG, newLine);
                                fullLog += "\n" + newLine;
                            } else if (!handler.sendMessage(msg)) {
                                newLine = "ERROR send exception message for "+request.command+(agent == null ? "" : " for " + agent.getDeviceTag())+" failed!";
                                FileLogger.error(TAG, newLine);
                                fullLog += "\n" + newLine;
                            }
                        }
                    } else if (toProceed && !active) {
                        request.onStop();
                    }
                } catch (Exception ee) {
                    if (DEBUG)
                        FileLogger.logException(TAG, ee);
                    fullLog += "\n" + ee.toString();
                }
            }
        } else if (toProceed && !active) {
            request.onStop();
        }

        String newLine;
        // Cancelled requests log "canceled" while work is on and "quited" after shutdown; the
        // others log done or failed from cancelled.
        if ((toProceed && !active))
            newLine = "HTTP event " + request.command + (agent == null ? "" : " for " + agent.getDeviceTag()) + (workOn ? " canceled" : " quited");
        else
            newLine = "HTTP event: " + request.command + (agent == null ? "" : " for " + agent.getDeviceTag()) + (request.cancelled ? " done." : " failed.");
        if (DEBUG) {
            FileLogger.debug(TAG, newLine);
        }
        fullLog += "\n" + newLine;
        synchronized (mEventLog) {
        mEventLog.add(fullLog);
        // Example: at 101001 entries, delta = 101001 - 100000 + 1000 = 2001, so the oldest 2001 go
        // and 99000 remain.
        if (mEventLog.size() > (MAX_LOG_SIZE + LOG_SIZE_PRUNE_INDEX)) {
            int delta = mEventLog.size() - MAX_LOG_SIZE + LOG_SIZE_PRUNE_INDEX;
            if (DEBUG) {
                FileLogger.debug(TAG, "delete " + delta + " old log messages...");
            }
            for (int i = 0 ; i < delta; i++)
                mEventLog.remove(0);
        }
        }
        return request.cancelled;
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
		// Returns false before registerSubclass, on shutdown or cancel while waiting for the
		// handler, for an authorizer whose id is not registered, or when the message cannot be
		// sent.
		if (mHandlerThread == null) {
			FileLogger.error("HttpConnectorBase", "request HTTP event before init!");
			return false;
		}

		// message for the proc handler, carrying the event
		Message mRnd = new Message();
		mRnd.what = 0;
		mRnd.obj = event;

		// Polls in 100 ms steps until the handler thread has published its handler.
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
			if (event.canProceed()) {// on request cancel
				return false;
			}
		}

		// the connector of the event must still be registered
		HttpConnectorBase c = null;
		// A connector that has been released can no longer queue work, because its id is gone from
		// registrationMap.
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
			// A non-secure request with a handler makes that handler the proc callback, which
			// turns the earlier handlers' non-secure requests stale in handleHttpEvent.
			if (!event.secure && h != null && (procEventCallback == null || procEventCallback.get() != h)) {
				if (DEBUG) {
					FileLogger.info("HttpConnectorBase", "set up proc event callback...");
				}
				procEventCallback = new WeakReference<Handler>(h);
			}
			// Queued before the message is sent, so the worker finds it; it is removed again if
			// sending fails.
			procEventQueue.add(event);
		}

		if (!mProcHandler.sendMessage(mRnd)) {
			FileLogger.error("HttpConnectorBase", "ERROR in proc send message " + event.command);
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
			// Alive checks are left alone. Each removed request gets bypass, so code still holding
			// it sees the cancel, and the running one is bypassed and its HTTP request cancelled.
			ArrayList<LoginRequest> removed = new ArrayList<LoginRequest>();
			Iterator<LoginRequest> it = procEventQueue.iterator();
			while (it.hasNext()) {
				LoginRequest r = it.next();
				if (r.command.equals("checkalive") || r.command.equals("checkalivelist")) {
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
				FileLogger.debug("HttpConnectorBase", "cancel all procs: cancel current proc " + current.command);
			}
			current.bypass = true;
			if (current.authorizer != null) {
				current.authorizer.cancelHttpRequest(null);
			}
		}
		// The callback is cleared only for a null handler or when h is the current callback.
		if (h != null) {
			WeakReference<Handler> callback = procEventCallback;
			if (callback == null || h != callback.get()) {
				return;
			}
		}
		procEventCallback = null;
	}

	/**
	 * Method: stopRequest
	 * </p>
	 * <p>
	 * Description: stops alive checks and requests of the specified handler
	 * </p>
	 */
	protected static void stopRequests(Handler h) {
		// Uses the non-forced cancel, so running checks of that handler finish as switched instead
		// of being stopped.
		cancelAliveChecks(h, false);
		cancelAllProcs(h);
	}

	protected static void setAllRejected(boolean block) {
		if (allrejected == block) {
			return;
		}
		// Raising the block bypasses running checks, pending tunnel checks and the current
		// request; lowering it only lets new work run again.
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
		// Acts only for the current callback handler. Queued requests with matching what stay
		// queued but are bypassed, so handleHttpEvent ends them with onStop. The callback is
		// cleared afterwards.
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
					if (r.handlerRef != null && r.handlerRef.get() == h && r.what == priority) {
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
		// Queued requests of the connector are removed without onStop; its running request and
		// live check threads are bypassed and their HTTP requests cancelled.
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
		// Non-positive values fall back to 12000 ms to connect and 8000 ms to read.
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
		// Dummies are never in the UID map and never trigger the full teardown.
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

		// Releases the agent and tunnel and unregisters the connector. The full teardown runs only
		// with releaseAll set, when no connector remains registered or when connector is null.
		if (connector != null) {
			if (DEBUG)
				FileLogger.debug("HttpConnectorBase", "release connector now..." + connector.mID + " (" + registrationMap.size() + ")");
			connector.mTxAgent.clearResponse(null);
			connector.stopTunnel();
			connector.mTxAgent.dispose();

			// clean up
			if (PJTunnelCenter.isValidUid(connector.mUID)) {
				removeConnectorInUidmap(connector);
			}

			synchronized (HttpConnectorBase.registrationMap) {
				HttpConnectorBase.registrationMap.remove(connector.mID);
				if (registrationMap.size() > 0) {
					return;
				}
			}
		}

		// Without releaseAll, the teardown does not run even when the map is now empty.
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
		// Clearing workOn first makes every canProceed return true, so the worker and tunnel waits
		// stop before the join below.
		workOn = false;

		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase", "release all now...");
		}

		// clear all queued events
		synchronized (procEventQueue) {
			// Emptying the queue means the worker finds nothing more after its current request.
			procEventQueue.clear();
		}

		// wait current task to finish
		final Thread procTask = currentProcTask;
		// Only the queue worker is joined; check threads are left to end on their own.
		if (procTask != null) {
			if (procTask.isAlive()) {
				try {
					procTask.join();
				} catch (Exception ex) {
					FileLogger.logException("HttpConnectorBase", ex);
				}
			}
			currentProcTask = null;
			FileLogger.debug("HttpConnectorBase", "release: proc thread joined.");
		}

		// clear all queued checks whether all queued or calling
		synchronized (mCheckAliveDeviceMap) {
			// Pending check entries and stored tasks go, so the next registration starts without
			// switch state.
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
			// Leftover UID entries are logged and dropped, so the next registration starts with an
			// empty UID map.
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
		// Quitting the looper lets the handler thread's loop return, so the thread can be joined.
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
		// The subclass callback runs after the thread and tunnel center are gone. Clearing
		// mSubclassName afterwards lets registerSubclass succeed again.
		if (mSubclassReleaseHandler != null) {
			mSubclassReleaseHandler.onRelease();
		}
		mSubclassName = null;
		mSubclassReleaseHandler = null;
		mTunnelResultHandler = null;

		synchronized (mEventLog) {
			mEventLog.clear();
		}

		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase", "release all done.");
		}
	}

	private static void quitLooper() {
		// Needs the looper that the handler thread published.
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
	 * Method: getLinkTypeString
	 * </p>
	 * <p>
	 * Description: get literal string for the link type
	 * </p>
	 * 
	 * @return link type literal text
	 */
	public String getLinkTypeString() {

		switch (mLinkType) {
		case IP_DNS:
			return "IP/DNS";
		case UID:
			return "UID";
		case UID_IP:
			return "IP/DDNS(UID)";
		case UID_DDNS:
			// UID_DDNS is named by whether a direct access host is set.
			return mDirectAccessHost == null ? "UID.VendorDDNS" : "UID(Direct Access)";
		case UID_LAN:
			return "UID(Local)";
		}

		return "";
	}

	private static LoginMode syncLoginStatus(TransferAgent tx) {

		// Uses the login tag of the agent's owner, because the agent may belong to a dummy
		// connector.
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

	private static LoginMode resyncLoginStatus(TransferAgent tx) {
		// Reads getResultString instead of getResult; isLoginError uses it for resyncs.
		String res = tx.getResultString(tx.getConfig().getLoginTag());
		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase", "resync login status: get response: " + res);
		}
		return getLoginMode(res);
	}

	private static LoginMode getLoginMode(String res) {

		// Example: "ERROR: password" gives ERROR, and "DENIED" gives UNKNOWN.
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
		// The mode is reset to UNKNOWN even when the rest of the clear is skipped.
		synchronized (mLoginMode) {
			mLoginMode.level = LoginMode.UNKNOWN;
		}
		// A non-forced clear during a running request keeps the agent's login result and returns
		// false.
		if (!forced && mTxAgent.isRequesting()) {
			FileLogger.info("HttpConnectorBase",
					"cannot clear login result, " + mTxAgent.getCurrentRequest() + " in progress...");
			return false;
		}
		// Only a forced clear drops the cached login body.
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

		// Up to three logins, using the cached body or fresh credentials and the request's
		// timeouts. Example: two empty results and then "OK" succeed on the third try; an ERROR
		// mode ends the loop early.
		int trys = 0;

		do {
			// Each try starts from UNKNOWN, so the mode read afterwards comes from this attempt.
			clearLoginStatus(false);

			String loginJson = mLoginRequestCache != null ? mLoginRequestCache : getLoginRequestJson(mUserName, mPassword);
			
			if (mTxAgent.sendRequestDetailed(null, login_tag, mLoginPath, loginJson, loginRequest.connectTimeout, loginRequest.readTimeout,
					loginRequest.waitTime, loginRequest.preferIpv6)) {
				mTxAgent.cancelRequest(login_tag);
			}
			mTxAgent.finishRequest(login_tag);

			// A cancel returns false at once, without reading the result.
			if (loginRequest.canProceed()) {
				return false;
			}

			// Success takes the remote NAT type from the tunnel center and sets RESTRICTED or
			// ONLINE by relay need; without a tunnel center it is ONLINE.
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

		// Reports the last mode after the tries run out or an ERROR stopped them.
		return isLoggedIn(false);
	}
}
