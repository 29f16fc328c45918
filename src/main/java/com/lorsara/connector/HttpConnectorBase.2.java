/*
 * Abstract base holding each connector's addressing, credentials and alive and error status, plus
 * static state shared by all connectors: a map keyed by any object, a listener, a tunnel object
 * and a flag, with small immutable holder types and enums used with it.
 */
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

	/**
	 * Every instance starts as UNKNOWN; the error code and NAT type both start at -1.
	 */
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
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

	static private boolean workOn = false;

	/**
	 * Static, so one map is shared across all instances; HashMap is unsynchronized, so threads
	 * must lock around it themselves.
	 */
	private static HashMap<Object, ConfigEntry> mCheckAliveDeviceMap = new HashMap<Object, ConfigEntry>();
	// used for call back
	private static HostConfigListener mDeviceCheckAliveListener = null;

	/**
	 * Both fields are final, so a status snapshot never changes once built.
	 */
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

	/**
	 * Fields are untyped Object, so readers must cast first and second back themselves.
	 */
	public static final class Pair2 {
		public final Object first;
		public final Object second;

		public Pair2(Object first, Object second) {
			this.first = first;
			this.second = second;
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
}
