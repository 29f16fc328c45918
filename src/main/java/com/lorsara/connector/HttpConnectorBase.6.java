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
	 * Held weakly, so it does not keep the handler alive.
	 */
	private static WeakReference<Handler> procEventCallback = null;

	private static HashMap<Object, CheckAliveDevice> mCheckAliveDeviceMap = new HashMap<Object, CheckAliveDevice>();

	private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<LoginRequest, Thread>();

	protected String mLanHost;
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
	public static String getEventLog() {
		String log = null;
		for (String el : mEventLog) if (log == null) log = el; else log = log + "\n\n" + el;
		return log == null ? "" : log;
	}	
	public static String getEventLogByTag(String tag) {
		String log = null;
		// Entries are matched by the prefix "start <tag> at " and joined with a blank line; no
		// match gives "".
		tag = "start " + tag + " at ";
		for (String el : mEventLog) {
			if (el.startsWith(tag)) {
				if (log != null) el = log + "\n\n" + el;
				log = el;
			}
		}
		return log == null ? "" : log;
	}	

	// true if the device is in the check-alive map or covered by a running check-alive task
	public static boolean isDeviceChecking(CheckAliveDevice device) {
		// The two locks are taken one after the other, never nested, so no lock order between the
		// map and the task table is needed.
		synchronized (mCheckAliveDeviceMap) {
			for (CheckAliveDevice d : mCheckAliveDeviceMap.values()) {
				if (d == device || d.deviceId.equals(device.deviceId)) return true;
			}
		}
		synchronized (mCheckAliveTasks) {
			Iterator<LoginRequest> it = mCheckAliveTasks.keySet().iterator();
			while (it.hasNext()) {
				LoginRequest r = it.next();
				// A "checkalivelist" task carries a String[] of addresses in extra, so it is
				// matched by device address, not by connector ID.
				if (r.hostUrl.equals("checkalivelist")) {
					String[] list = (String[]) r.extra;
					for (String entry : list) {
						if (entry.equals(device.address)) return true;
					}
					continue;
				}
				if (r.connector != null && r.connector.getDeviceId().equals(device.deviceId)) return true;
			}
		}
		return false;
	}

	// track if given request is within processing queue or being processed
	public static boolean isEventQueued(Handler h, String tag) {
		boolean isCheckAlive = tag.equals("checkalivelist") || tag.equals("checkalive");
		synchronized (procEventQueue) {
			for (LoginRequest r : procEventQueue) {
				if (r.hostUrl.equals(tag)) {
					// A queued request matches when h is the registered event callback, when h is
					// null (any caller), or when it is the request's own handler and the request
					// is secure.
					if (
							(procEventCallback != null && h == procEventCallback.get())
							|| (h == null)
							|| (r.handlerRef != null && r.handlerRef.get() == h && r.secure)
							)
						return true;
				}
			}
		}
		// Check-alive requests leave the queue once running, so the running task table is also
		// searched.
		if (isCheckAlive) {
			synchronized (mCheckAliveTasks) {
				for (LoginRequest r : mCheckAliveTasks.keySet()) {
					if (r.hostUrl.equals(tag)) return true;
				}
			}
		}
		return false;
	}
	
	// Tunnel handling 

	private static PJTunnelCenter mTunnelCenter;

	private static PJTunnelCenter.TunnelResultListener mTunnelResultHandler = null;
	
	private PJTunnelCenter.TunnelStatus setupCommandTunnel(LoginRequest proc, HostUrlsBase hostUrls) {
		boolean SSL = this.mHostUrls.isSsl(); 
		if (DEBUG) FileLogger.debug("HttpConnectorBase", "setup command tunnel now (" + mUID + ")..." + "SSLOn=" + SSL);
		mLanHost = null;
		int[] supportedTypes = this.mHostUrls.getSupportedTypes(); 
		mErrorCode = -1;
		mErrorMsg = null;
		PJTunnelCenter.TunnelStatus status;
		// Retries every 300 ms while the status stays UNKNOWN, proc.canProceed() is false and the
		// tunnel center is alive.
		do {
			status = mTunnelCenter.startTunnel(mUID, supportedTypes, mTunnelResultHandler);
			if (status != PJTunnelCenter.TunnelStatus.UNKNOWN || proc.canProceed() || !isTunnelCenterAlive()) break;
			try {
				Thread.sleep(300);
			}
			catch (Exception e) {
				FileLogger.logException("HttpConnectorBase", e);
				// An interrupted sleep ends the retries and keeps the last status.
				break;
			}
		} while (!proc.canProceed() && isTunnelCenterAlive());
		final boolean toQuit = proc.canProceed();
		// When proc.canProceed() is true, any pending connection request for this UID is cancelled
		// and the result is CANCELLED.
		if (toQuit) {
			if (isTunnelCenterAlive())
				mTunnelCenter.cancelIfMatch(mUID, PJTunnelCenter.RequestType.CONNECTION);
		    status = PJTunnelCenter.TunnelStatus.CANCELLED;
		}
		LoginMode mode;
		synchronized (mLoginMode) {
			mode = mLoginMode.level;
		}
		// If a login level was already set elsewhere, the tunnel is dropped and reported as
		// CANCELLED.
		if (mode != LoginMode.UNKNOWN) {
			if (DEBUG) FileLogger.debug("HttpConnectorBase", "Login already done, tunneling aborted.");
			mTunnelCenter.cancelIfMatch(mUID, PJTunnelCenter.RequestType.CONNECTION);
			status = PJTunnelCenter.TunnelStatus.CANCELLED;
		} 
		if (status == PJTunnelCenter.TunnelStatus.CONNECTED) {
			if (DEBUG) {
				FileLogger.debug("HttpConnectorBase", "UID tunnel (" + mUID + ") connected.");
			}
			// Uses the explicit port, or else the default port for the SSL flag.
			int apiPort = mHostUrls.port > 0 ? mHostUrls.port : HostUrlsBase.portForSsl(mHostUrls.useSsl); 
			int newPort = mTunnelCenter.getMappedPort(mUID, apiPort);
			// With no hostUrls given, this connector's own URLs are rewritten; otherwise only the
			// given set is.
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
					// Types with no mapped port are cleared to null, so they cannot point at a
					// stale address.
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
			// An ignored tunnel means direct LAN access: 9091 with SSL, 9090 without.
			int lanport = mHostUrls.useSsl ? 9091 : 9090;
			if (hostUrls == null) {
				mHostUrls.setApiHost(mHostUrls.getScheme(lanport) + "://" + mLanHost + ':' + lanport + '/');
				for (int i = 0; i < supportedTypes.length; i++) {
					if (supportedTypes[i] == lanport) continue;
					// Other types keep their own port number on the loopback address.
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
	
	private boolean probeDdns(TransferAgent ta, String url, int port, LoginRequest proc) {
		if (TransferAgent.useFakeResults) return true;
		if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS (" + url + ":" + port + ") now...");
		
		HttpConnectorBase connector = ta.getConfig();
		HostUrlsBase hostUrls = connector.mHostUrls;
		String prevUrl = hostUrls.getHostWithPort();
        String tag = connector.getLoginTag();
		// The cached result, URL, login level and SSL flag are saved so a failed probe can restore
		// them.
		String res = ta.getResult(tag); // previous cached result
		LoginMode mode;
		synchronized (connector.mLoginMode) {
			mode = connector.mLoginMode.level;
		}
        final boolean oldSsl = hostUrls.useSsl;
        
        // A URL that already has a port is used as is and SSL follows its scheme; otherwise the
        // host is rebuilt with the given port, and SSL is on only for 9091.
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
    	// At most three login attempts against the probed address.
    	for (int i = 0; i < 3; i++) {
    		if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + url + " (" + i + ")");
    		boolean ok = ta.sendRequestDetailed(null, tag, getLoginPath(),
	    			mLoginRequestCache != null ? mLoginRequestCache : getLoginRequestJson(mUserName, mPassword),
	    			proc.timeout, proc.maxAttempts, proc.retryCount, false);
    		if (ok) ta.cancelRequest(tag);
    		ta.finishRequest(tag);
    		if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + url + " (" + i + ") login " + 
    				((proc.canProceed() || probeCancelled) ? "canceled." : "done."));
			// A quit request ends the loop with suc false, so the saved state is restored.
			if (proc.canProceed()) break;
			if (probeCancelled) return false;
			result = syncLoginStatus(ta);
			if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + url + " (" + i + ") login result: " +
				getLoginModeString(result));
			// A login error still proves the host answered, so it counts as a successful probe.
			if (isLoggedIn(result) || isLoginError(result)) {
				suc = true;
				break;
			}
    	}
        
    	// On success the probed URL stays in place and the new login level is stored.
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


}
