package com.lorsara.connector;

import android.os.Handler;
import android.os.Message;
import com.lorsara.log.FileLogger;
import java.util.HashMap;

abstract public class HttpConnectorBase implements HttpClient2, LoginErrorListener, TransferAgent.SocketFactoryProvider {

	static boolean DEBUG = false;

	private static final String TAG = "HttpConnectorBase";

	private final static String TAG_QUICK_CHECKALIVE = "checkalive";

	public enum LoginMode {
		UNKNOWN, ERROR, GUEST, ADMIN;
	};

	protected String mUID;
	protected String mDDNS;
	protected String mLanHost;
	protected int mHostPort;

	protected String mUserName;
	protected String mPassword;

	protected HostUrlsBase mHostUrls;
	protected TransferAgent mTxAgent;

	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	/**
	 * -1 means the NAT type is not known yet.
	 */
	protected int mNatType = -1;
	protected int mErrorCode = -1;
	protected String mErrorMsg = null;

	protected String mName = null;
	protected String mDirectAccessHost = null;

	// guards access to the login mode
	private final LoginMode2 mLoginMode = new LoginMode2();

	private boolean isRemoved = false;

	private String mLoginRequestCache = null;

	protected String mLoginPath = "";
	protected LinkType mLinkType;

	private static PJTunnelCenter mTunnelCenter;

	/**
	 * Quick-check requests wait in deactivate only while this is true.
	 */
	static private boolean workOn = false;

	/**
	 * One pending quick-check param per connector; always accessed while synchronized on the map
	 * itself.
	 */
	private static HashMap<Object, ConfigEntry> mCheckAliveDeviceMap = new HashMap<Object, ConfigEntry>();
	// used for call back
	private static HostConfigListener mDeviceCheckAliveListener = null;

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

	public static class ConnectorStatus {
		public final HttpConnectorBase connector;
		public final AliveStatus status;

		public ConnectorStatus(HttpConnectorBase connector, AliveStatus status) {
			this.connector = connector;
			this.status = status;
		}
	}

	public interface Callback {
		void invoke();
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
		public final Object payload;
		public final boolean result;

		public Flagged(Object payload, boolean result) {
			this.payload = payload;
			this.result = result;
		}
	}

	public enum AliveStatus {
		UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE
	}

	public enum LinkType {
		IP_DNS,
		UID,
		UID_IP,
		UID_DDNS,
		UID_LAN,
	}

	protected boolean updateDeviceName(String name) {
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

		// Marked removed first so isAlive reports false while requests are cancelled and the
		// instance released.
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
		// Resets any earlier request with the same tag before a new one is queued.
		connector.mTxAgent.resetRequest(tag, false);

		LoginRequest req = new LoginRequest(tag, urlPath, content, true, _handler, what, connector, connector, extra) {
			@Override
			public final void onStart() {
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
				// Without extra, the HTTP result is returned only when the request ended
				// cancelled.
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
				if (authorizer.verifyApiHost(this, false, true)) {
					if (!authorizer.isDeviceLoggedIn(false)) {
						loggedIn = true;
					}
				}
				else if (listener == null || !listener.onLoginError(this, true)) {
					loggedIn = true;
				}

				// A logged-in result clears the cancelled flag, which is what getResult reports.
				if (loggedIn) {
					cancelled = false;
				}
			}

			@Override
			public final Object getResult() {
				if (extra == null)
					return cancelled;
				return new Flagged(extra, cancelled);
			}
		};

		return requestProc(req);
	}


	protected static String getDateString(int year, int monthOfYear, int dayOfMonth) {
		// Month and day are zero-padded to two digits, year is not: (2024, 3, 7) gives "20240307".
		return year + (((monthOfYear >= 10) ? "" : "0") + monthOfYear) + (((dayOfMonth >= 10) ? "" : "0") + dayOfMonth);
	}

	////////////////////////////////////////////////////////////////////////////
	// helper methods (non-static)

	public final boolean isOnline() {
		// RESTRICTED counts as online.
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

		// Direct links need no tunnel: the known URL is posted after 100 ms, and without a handler
		// the call returns false.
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
				// A mapped port with no handler or a failed post returns false; with no mapped
				// port, execution falls through to the tunnel login request.
				return false;
			}
		}
		else if (mLinkType == LinkType.UID_LAN) {
			if (!mHostUrls.isSupported(dstPort)) {
				return false;
			}
			// An empty LAN host falls through to the tunnel login request.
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

		if (!mHostUrls.isSupported(dstPort)) {
			return false;
		}

		final CheckResult extra = new CheckResult(dstPort, param, hostPort);
		String urlPath = getLoginPath();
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

				// Both flags are set whether or not the tunnel came up.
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

				// The URL is read again at result time so it reflects the port mapping the tunnel
				// setup produced.
				entry.message = authorizer.getHostUrls().getUrl(entry.code);
				return entry.payload != null ? new Pair2(entry.payload, entry) : entry;

			}
		};

		return requestProc(login);
	}

	protected boolean checkAliveQuick(ConfigEntry param, Handler handler, final int what) {

		if (!isAlive())
			return false;

		if (DEBUG) {
			FileLogger.debug(TAG, "send request to quick check online...(" + getDeviceName() + ")");
		}

		synchronized (mCheckAliveDeviceMap) {
			// Replaces any earlier entry for this connector; onStop and getResult remove the entry
			// only while it is still their own param, so an older request cannot drop a newer one.
			mCheckAliveDeviceMap.put(this, param);
		}

		LoginRequest info = new LoginRequest(TAG_QUICK_CHECKALIVE, mLoginPath,
				 (mLoginRequestCache != null ? mLoginRequestCache : getLoginRequestJson(mUserName, mPassword)),
			true, handler, what, null, this, param) {
			@Override
			public void onStart() {

				// request was paused while the device profile was updated
				if (bypass) {
					if (DEBUG) {
						FileLogger.error(TAG, "ERROR before check alive quick key is already removed!");
					}

					loggedIn = true;
					cancelled = false;
					return;
				}

				if (DEBUG) {
					FileLogger.debug(TAG, "try verify API host for " + mName +"...");
				}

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

			@Override
			public void deactivate() {
				// Polls every 100 ms until the request is no longer active or workOn is cleared;
				// an interrupt also ends the wait.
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

				if (loginInfo != LoginMode.UNKNOWN) {
					// Any mode other than UNKNOWN, including ERROR, means the device answered, so
					// it counts as reachable; RESTRICTED when the NAT type needs a relay.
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

				// Still UNKNOWN here means resetLinkType did not settle a status, so it is
				// reported as ERROR; error code 418 turns ERROR into OFFLINE.
				if (mAliveStatus == AliveStatus.UNKNOWN) {
					mAliveStatus = AliveStatus.ERROR;
				}
				if (mAliveStatus == AliveStatus.ERROR) {
					if (mErrorCode == 418) {
						mAliveStatus = AliveStatus.OFFLINE;
					}
				}

				// The result is flagged cancelled for every status except ERROR.
				if (mAliveStatus != AliveStatus.ERROR) {
					cancelled = true;
				}

				if (DEBUG) {
					FileLogger.debug(TAG, mUID + " alive status: " + getAliveStatusString(mAliveStatus));
				}

				onCheckAliveResult();

				ConfigEntry old_param = null;
				synchronized (mCheckAliveDeviceMap) {
					old_param = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if(old_param == param) {
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
					}
				}

				// A different entry means a newer quick check replaced this one in the map;
				// checkedAlive is forced so the listener is still notified for this result.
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

		// True only while the request is still registered, so it is false if posting failed or the
		// request already finished and removed its entry.
		return existed;
	}
}
