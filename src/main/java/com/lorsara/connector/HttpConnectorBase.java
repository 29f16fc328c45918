package com.lorsara.connector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorsara.log.FileLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

// Base class of the device connectors: keeps the registries of connectors by id and by UID,
// tracks running alive checks and tunnel results, and sets up debugging and subclass registration.
public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransferAgent.SocketFactoryProvider {
	public enum LinkType { IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN, }

	private static class LoginMode2 {
		public LoginMode level = LoginMode.UNKNOWN;

		public LoginMode2() {}
	}

	public enum LoginMode { UNKNOWN, ERROR, GUEST, ADMIN, }

	public static class ConnectorStatus {
		public final HttpConnectorBase connector;
		public final AliveStatus status;

		public ConnectorStatus(HttpConnectorBase h, AliveStatus s) {
			connector = h;
			status = s;
		}
	}

	public enum AliveStatus { UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE, }

	public interface Callback2 {
		void onRelease();
	}

	public static final class Pair2 {
		public final Object first;
		public final Object second;

		public Pair2(Object f, Object s) {
			first = f;
			second = s;
		}
	}

	protected static final String CHECKALIVE = "checkalive";
	protected static final String CHECKALIVELIST = "checkalivelist";
	protected static final boolean CONTENTIONAL_CONNECTION = true;
	static boolean DEBUG = false;
	static boolean DEBUG_RX = false;
	static boolean DEBUG_TX = false;
	private static final String LOCAL_HOST = "127.0.0.1";
	protected static final String LOGIN = "Login";
	private static final int MAX_EVENT_LOG = 100000;
	protected static final String PROBE = "probe";
	private static final String TAG = "HttpConnectorBase";

	private static TunnelCenter mTunnelCenter;
	private static final HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
	// a UID maps either to a single connector or to an ArrayList of connectors
	private static final HashMap<String, Object> uidMap = new HashMap<String, Object>();

	protected static String login_tag = LOGIN;

	private static Handler mProcHandler = null;
	private static Looper myLooper = null;
	private static Thread mHandlerThread = null;

	private static boolean workOn = false;

	private static LoginRequest currentProcEvent = null;
	private static WeakReference<Handler> procEventCallback = null;
	private static ArrayList<LoginRequest> procEventQueue = new ArrayList<LoginRequest>();
	private static Thread currentProcTask = null;

	private static ArrayList<String> mEventLog = new ArrayList<String>();

	private static HashMap<Object, ConfigEntry> mCheckAliveDeviceMap = new HashMap<Object, ConfigEntry>();
	private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<LoginRequest, Thread>();
	private static HostConfigListener mDeviceCheckAliveListener = null;
	private static TunnelCenter.TunnelListResultHandler mCheckAliveListResultHandler = null;
	private static Callback2 mSubclassReleaseHandler = null;

	private static TransferAgent.PayloadCipher myEncryptionHandler = null;

	private static TunnelCenter.TunnelResultHandler mTunnelResultHandler = null;

	private static String mSubclassName = null;
	private static boolean hasDummy = false;
	private static boolean allrejected = false;
	private static int MAX_RETUNNEL_TIMES = 20;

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
	protected int mHostPort, mDirectAccessPort = -1;
	protected HostUrlsBase mHostUrls;
	protected HashMap<Integer, Integer> mPortmap = null;
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	protected int mNatType = -1;
	protected int mErrorCode = -1;
	protected String mErrorMsg = null;
	protected int tunnelTurn = 0;
	private boolean isRemoved = false;
	protected boolean localOnly = false;
	private boolean initSSLType = false;
	private Thread[] mLoginThreads = {null, null, null};
	private boolean apiValidated = false;
	private boolean isDdnsSenaoAlias = false;
	private TransferAgent dummyAgent = null;
	private TransferAgent dummyAgent2 = null;
	private boolean probeCancelled = false;
	private final LoginMode2 mLoginMode = new LoginMode2();
	private String mLoginRequestCache = null;

	protected TransferAgent mTxAgent;

	protected String mUserName, mPassword;
	protected String mLoginPath = "";
	protected LinkType mLinkType;

	protected HttpConnectorBase(ServerAddress address, KeyValuePair info) {
		// ServerAddress fields are reused: scheme holds the UID, host the DDNS name, path the id,
		// query the display name, fragment the port. Null fields become empty strings.
		mUID = address.scheme == null ? "" : address.scheme;
		mDDNS = HostUrlsBase.buildBaseUrl(address.host);
		mHostUrls = createHostUrls(mDDNS);
		mUserName = (info == null) || info.key == null ? "" : info.key;
		mPassword = (info == null) || info.value == null ? "" : info.value;
		mLinkType = isValidUid(mUID) ? LinkType.UID : LinkType.IP_DNS;
		mID = address.path == null ? "" : address.path;
		mName = address.query == null ? "" : address.query;
		try {
			mHostPort = Integer.parseInt(address.fragment);
		} catch (Exception e) {
			mHostPort = -1;
		}
		// Without a positive port in the fragment, the connector port falls back to the URL's
		// port. Otherwise, if the URL had no port and there is no UID, the API port adopts it. For
		// example, fragment "8080", a host with no port and an empty scheme give 8080 for both.
		if (mHostPort <= 0) {
			mHostPort = mHostUrls.port;
		} else if ((mHostUrls.port <= 0) && (mUID.isEmpty())) {
			mHostUrls.port = mHostPort;
		}
		if (DEBUG) FileLogger.debug(TAG, "set UID=" + mUID + " DDNS=" + mDDNS + " (" + mHostUrls.host + ":" + mHostPort + ") API-port: " + mHostUrls.port);
		// Port 9091 forces SSL on the host URLs. This must happen before the agent is created so
		// the cipher choice below sees it.
		if (mHostPort == 9091) {
			if (DEBUG) FileLogger.debug(TAG, "new connector " + getDeviceName() + " is SSL type.");
			mHostUrls.useSsl = true;
		}
		mTxAgent = TransferAgent.create(this, mHostUrls, this);
		// SSL connections never carry the shared payload cipher. Plain ones get
		// myEncryptionHandler, which may still be null.
		if (mHostUrls.useSsl) mTxAgent.setCipher((TransferAgent.PayloadCipher) null);
		else mTxAgent.setCipher(myEncryptionHandler);
	}

	public static boolean isValidUid(String uid) {
		return TunnelCenter.isValidUid(uid);
	}

	protected static void cancelAliveChecks() {
		cancelAliveChecks(null, true);
	}

	/**
	 * Entries whose thread has finished stay in the map, so only live threads count.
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
	 * The id array is a snapshot taken under the lock; later registrations do not change it.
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

	protected static void setUserAgent(String name) {
		if (DEBUG) FileLogger.debug(TAG, "set User-Agent: " + name);
		TransferAgent.lastMessage = name;
	}

	protected static boolean setRelayService(String serverHost, String host, String port) {
		// Without a tunnel center this returns false, even though the relay is set through a
		// static call.
		if (mTunnelCenter == null) return false;
		if (DEBUG) FileLogger.debug(TAG, "set Relay: " + serverHost + " (" + host + ":" + port + ")");
		return TunnelCenter.setRelay(serverHost, host, port);
	}

	/**
	 * A connector whose status is still UNKNOWN counts as being checked. Otherwise it matches a
	 * list check containing its UID or a single check it authorizes.
	 */
	protected static boolean isAliveChecking(HttpConnectorBase who) {
		if (who.mAliveStatus == HttpConnectorBase.AliveStatus.UNKNOWN) return true;
		boolean senaoUid = TunnelCenter.isValidUid(who.mUID);
		synchronized (mCheckAliveTasks) {
			for (LoginRequest aliveRequest : mCheckAliveTasks.keySet()) {
				final Thread t2 = mCheckAliveTasks.get(aliveRequest);
				if (t2 == null & !t2.isAlive()) continue;
				if (aliveRequest.hostUrl.equals(CHECKALIVELIST)) {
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

	protected static void setDebug(Context context, boolean enableDebug, boolean enableTxDebug, boolean enableRxDebug) {
		DEBUG = enableDebug;
		DEBUG_TX = enableTxDebug;
		DEBUG_RX = enableRxDebug;
		HostUrlsBase.debugLogging = enableDebug;
		// The flags are stored before the early return, so turning debugging off still takes
		// effect without a context.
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
		TunnelCenter.setDebugLevel(tunnelDebugLevel);
	}

	protected void configConnectionType(boolean tunnelOnly, boolean ipDnsOnly) {
		mTunnelOnly = tunnelOnly;
		mIpDnsOnly = ipDnsOnly;
	}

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
		prepareProcHandler(0, procTag);
		prepareHttpHandlers(httpMap);
		prepareTunnelHandlers();
	}

	/**
	 * Only the first subclass is ever registered. A repeat with the same class returns false
	 * quietly, and a different class only logs an error. Either way the handlers are not prepared
	 * again.
	 */
	private static boolean _registerSubclass(Class<?> clazz) {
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
	 * This keeps the same rule as the constructor: SSL on means no payload cipher. The port is
	 * written to both the connector and the host URLs so they stay equal.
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
		// The tunnel result handler is created once and shared. Every callback fans its result out
		// to all connectors registered under the target UID.
		if (mTunnelResultHandler == null) mTunnelResultHandler = new TunnelCenter.TunnelResultHandler() {

			@Override
			public void onTunnelResult(String targetUid, int tunnelApiPort, TunnelCenter.TunnelResult result, int realPort, int errCode, String msg) {
				HttpConnectorBase[] who = getConnectorsByUid(targetUid);
				if (who == null) return;
				switch (result) {
				case IGNORED:
					for (HttpConnectorBase w : who) {
						w.mLanHost = msg;
					}
					break;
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
			public void onDeviceChecked2(String targetUid, TunnelCenter.TunnelResult result, int linkType, int errCode, String errMsg) {
				HttpConnectorBase[] who = getConnectorsByUid(targetUid);
				if (who == null) return;
				for (HttpConnectorBase w : who) {
					w.mNatType = linkType;
				}
				switch (result) {
				case DEVICE_ALIVE_ONLINE:
					// A device that is online but needs a relay for this NAT type is reported as
					// RESTRICTED rather than ONLINE.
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
				default:
					for (HttpConnectorBase w : who) {
						w.mAliveStatus = AliveStatus.ERROR;
					}
				}
			}
		};

		initMethodMap(httpMap);
	}

	/**
	 * Returns null for an invalid or unregistered UID. The array is a copy made under the lock, so
	 * callers can loop over it without holding uidMap.
	 */
	private static HttpConnectorBase[] getConnectorsByUid(String uid) {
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
	 * A UID maps to the lone connector until a second one arrives, then to a list. A new submit on
	 * an unseen UID resets status, NAT type and link type. Later connectors copy them from the
	 * first one, so all connectors of a UID start with the same state.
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
	 * Returns -1 if the UID was not registered, 0 when its only connector is removed, and
	 * otherwise the count left. When one remains, the list collapses back to the single-connector
	 * form and 1 is returned.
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
			// Collapsing to a single entry keeps the invariant that a list always holds at least
			// two connectors.
			if (list.size() == 1) {
				uidMap.remove(who.mUID);
				uidMap.put(who.mUID, list.get(0));
			}
			return list.size();
		}
	}

	/**
	 * Any failure returns null and is logged. This includes having no registered subclass or no
	 * public (ServerAddress, KeyValuePair) constructor.
	 */
	private static HttpConnectorBase createConnector(ServerAddress info, KeyValuePair data) {
		if (DEBUG) FileLogger.debug(TAG, "create connector of " + mSubclassName + " for " + info.scheme + " (" + info.fragment + ")");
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

	/**
	 * Returns the first pending request covering this connector, or null when no alive-check
	 * thread is running.
	 */
	private static LoginRequest getCheckAliveRequest(HttpConnectorBase who) {
		if (isAliveChecking() == false) return null;
		boolean senaoUid = TunnelCenter.isSenaoUid(who.mUID);
		synchronized (mCheckAliveTasks) {
			for (LoginRequest aliveRequest : mCheckAliveTasks.keySet()) {
				if (aliveRequest.hostUrl.equals(CHECKALIVELIST)) {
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

	/**
	 * A null handler or the current event callback clears the device map and listener. Queued
	 * alive events are always marked checked.
	 */
	private static void cancelAliveChecks(Handler cbRelease, boolean fromKEmulator) {
		if (((cbRelease == null)||((procEventCallback != null)&&(cbRelease == procEventCallback.get())))) {
			if (DEBUG) FileLogger.debug(TAG, "cancel alive checks" + (fromKEmulator == false ? "..." : " (forced)..."));
			synchronized (mCheckAliveDeviceMap) {
				mCheckAliveDeviceMap.clear();
			}
			mDeviceCheckAliveListener = null;
		}
		synchronized (procEventQueue) {
			for (LoginRequest processFound : procEventQueue) {
				if (processFound.hostUrl.equals(CHECKALIVELIST)) {
					processFound.checkedAlive = true;
				}
				else if (processFound.hostUrl.equals(CHECKALIVE)) {
					processFound.checkedAlive = true;
				}
			}
		}
		if (fromKEmulator == false) { // switch alive-checks!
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
		// The forced path also sets bypass, cancels each authorizer's HTTP request and the
		// tunnel's pending check, then pauses 100 ms before returning.
		synchronized (mCheckAliveTasks) {
			for (LoginRequest aliveRequest : mCheckAliveTasks.keySet()) {
				aliveRequest.checkedAlive = true;
				aliveRequest.bypass = true;
				if (aliveRequest.authorizer != null) aliveRequest.authorizer.cancelHttpRequest(null);
			}
		}
		if (mTunnelCenter != null) mTunnelCenter.cancelPendingCheck();
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			FileLogger.logException(TAG, e);
		}
	}

	public static boolean isSenaoUid(String uid) {
		return TunnelCenter.isSenaoUid(uid);
	}

	/**
	 * This is false unless work is on and the tunnel center exists and is active.
	 */
	public static boolean isTunnelRelayed(String uid, int natType) {
		if ((workOn == false)||(mTunnelCenter == null)) return false;
		if (mTunnelCenter.isActive() == false) return false;
		return mTunnelCenter.isRelayed(uid, natType);
	}

	/**
	 * This uses a shared dummy connector with no payload cipher. If the send reports true the
	 * request is cancelled. The response is read after finishing in either case, and the dummy is
	 * released before returning.
	 */
	protected static String probeIpAddress(String serverIp) {
		HttpConnectorBase connector = getDummyInstance(false);
		connector.mTxAgent.setCipher((TransferAgent.PayloadCipher) null);
		connector.getHostUrls().setApiHost(serverIp);
		if (DEBUG) FileLogger.debug(TAG, "probe IP address: "+serverIp+" => "+connector.getHostUrls().getHostWithPort());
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
		return getInstance(new ServerAddress(uid), null);
	}

}
