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
	

}
