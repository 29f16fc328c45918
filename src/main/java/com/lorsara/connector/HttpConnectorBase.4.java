/*
 * Declares an abstract base for HTTP connectors that holds the state of one remote host connection
 * and the value types its results travel in. Nested enums describe reachability, link kind and
 * login role. Small holders with final fields carry pairs, flagged values, status snapshots and
 * check outcomes, and CheckResult also has a settable message. Static fields are shared by every
 * instance of every subclass, while instance fields describe one host: its addresses, identifier,
 * link type, NAT type and port mapping.
 */
package com.lorsara.connector;

import android.os.Handler;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.TransferAgent.PayloadCipher;
import com.lorsara.core.connector.TunnelCenter.RequestType;
import com.lorsara.core.connector.TunnelCenter.TunnelListResultHandler;
import com.lorsara.core.connector.TunnelCenter.TunnelResult;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransferAgent.SocketFactoryProvider {

	/**
	 * Package-visible and never assigned here, so it starts false.
	 */
	static boolean DEBUG;
	
	public static enum AliveStatus {
		UNKNOWN, // initial state
		ERROR, // error on last check
		OFFLINE, // last check shows off-line status
		RESTRICTED, // last check shows on-line status, but the NAT type needs a relay
		ONLINE, // last check shows on-line status
	}

	
	public static enum LinkType {
		IP_DNS,
		UID, // tunneling
		UID_IP,
		UID_DDNS,
		UID_LAN, // LAN mode
	}
	
	public static enum LoginMode {
		UNKNOWN,
		ERROR,
		GUEST,
		ADMIN,
	}
	
	/**
	 * Pairs a connector with its reachability so both can be passed as one value.
	 */
	public static class ConnectorStatus {
		public final HttpConnectorBase connector;
		public final AliveStatus status;
		
		public ConnectorStatus(HttpConnectorBase connector, AliveStatus status) {
			this.connector = connector;
			this.status = status;
		}
	}
	
	/**
	 * Python style tuple.
	 *
	 */
	public static final class Pair2 {
		public final Object first;
		public final Object second;
		
		public Pair2(Object first, Object second) {
			this.first = first;
			this.second = second;
		}
	}
	
	/**
	 * A value paired with a flag.
	 *
	 */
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
		
		/**
		 * Leaves message null, since message is the only non-final field and can be set after
		 * construction.
		 */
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
	 * Static, so one map is shared by every instance of every subclass.
	 */
	private static final HashMap<String,Object> uidMap = new HashMap<String,Object>();
	
	private static TunnelCenter mTunnelCenter = null; 
	private static boolean workOn = false;
	private static HostConfigListener mDeviceCheckAliveListener = null;
	private static TunnelListResultHandler mCheckAliveListResultHandler = null;
	private static PayloadCipher myEncryptionHandler = null;
	private static String mSubclassName = null;
	


	
	
	
	
	private String mLoginRequestCache = null;


	protected HostUrlsBase mHostUrls = null;
	protected String mUID = null;
	protected LinkType mLinkType = null;
	protected String mLanHost = null;
	protected boolean mTunnelOnly = false;
	/**
	 * Starts at UNKNOWN, the state before any check has run.
	 */
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	protected int mNatType = -1;
	protected String mDirectAccessHost = null;
	/**
	 * Stays null until a map is assigned, so readers must allow for null.
	 */
	protected HashMap<Integer,Integer> mPortmap = null;
	/**
	 * -1 lies outside the TCP port range 0 to 65535, so it cannot be taken for a real port.
	 */
	protected int mDirectAccessPort = -1;
	/**
	 * Empty rather than null, so concatenating it with a host never inserts the text "null".
	 */
	protected String mLoginPath = "";

	
}
