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
	 * Maps a UID to one connector or an ArrayList of them. Reads lock on the map itself.
	 */
	private static final HashMap<String,Object> uidMap = new HashMap<String,Object>();
	
	private static TunnelCenter mTunnelCenter = null; 
	private static boolean workOn = false;
	private static HostConfigListener mDeviceCheckAliveListener = null;
	private static TunnelListResultHandler mCheckAliveListResultHandler = null;
	private static PayloadCipher myEncryptionHandler = null;
	private static String mSubclassName = null;
	
	
	/**
	 * Cancels the alive checks and notifies the check-alive listener, if work is on.
	 */
	protected static void cancelAliveChecksBackground() {
		// Does nothing unless work is on.
		if (!workOn) return;

		cancelAliveChecks();
		if (mDeviceCheckAliveListener!=null) {
			mDeviceCheckAliveListener.onConfigReady();
		}
	}
	
	private boolean setupTunnel(int[] devPorts, LoginRequest request) {
		// Only the UID link type with a valid UID needs a tunnel. Everything else passes.
		if (mLinkType!=LinkType.UID) return true;
		
		if (!TunnelCenter.isValidUid(mUID)) return true;
		
		if (DEBUG) FileLogger.debug("HttpConnectorBase", "setup tunnel now ("+mUID+")...");
		
		// start tunnel 
		TunnelResult result;
		// Retries every 300 ms while the result is UNKNOWN. It stops once the request can proceed,
		// the tunnel center is inactive, or the sleep is interrupted.
		do {
			result = mTunnelCenter.startTunnel(mUID, devPorts, null);
			if (result != TunnelResult.UNKNOWN || request.canProceed() || !isTunnelCenterAlive()) {
				break;
			}
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				FileLogger.logException("HttpConnectorBase", e);
				break;
			}
		} while (!request.canProceed() && isTunnelCenterAlive());
		// If the request can proceed while the center is still active, a pending CONNECTION
		// request for this UID is cancelled.
		if (request.canProceed() && isTunnelCenterAlive()) {
			mTunnelCenter.cancelIfMatch(mUID, RequestType.CONNECTION);	
		}
		
		
		if (result==TunnelResult.CONNECTED) {
			if (mLinkType!=LinkType.UID&&DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
												getLinkTypeString()+") mismatched when tunneling "+devPorts[0]+" for "+mUID);
			for (int dport:devPorts) {
				int aport = mTunnelCenter.getMappedPort(mUID, dport);
				if (DEBUG) FileLogger.debug("HttpConnectorBase", "set url ("+dport+"): tunneling port="+aport);
				if (aport > 0) {
					// A tunneled port is reached through the loopback address. A mapped port of 0
					// or less clears that URL.
					mHostUrls.setUrl(dport, mHostUrls.getScheme(dport)+"://127.0.0.1:"+aport);
				} else {
					mHostUrls.setUrl(dport, null);
				}
			}
		} else if (result==TunnelResult.IGNORED) {
			// lan mode
			if (mLinkType!=LinkType.UID_LAN&&DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
					getLinkTypeString()+") mismatched when tunneling "+devPorts[0]+" for "+mUID);
			for (int dport:devPorts) {
				// IGNORED means LAN mode: the device is reached at mLanHost on its own port.
				mHostUrls.setUrl(dport, mHostUrls.getScheme(dport)+"://"+mLanHost+":"+dport);
			}
		} else {
			if (DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
					getLinkTypeString()+") mismatched when "+mUID+" tunneling "+devPorts[0]);
			// Only UNKNOWN and BROKEN report failure. Other results leave the URLs untouched and
			// return true.
			return result!=TunnelResult.UNKNOWN&&result!=TunnelResult.BROKEN;
		}
		
		return true;
	}
	

	public static boolean resetLocalNatType() {
		// Returns false when there is no tunnel center to reset.
		if (mTunnelCenter==null) return false;
		
		mTunnelCenter.resetNatType();
		return true;
	}
	
	public static boolean validateLocalNatType(boolean force) {
		return mTunnelCenter==null?false:mTunnelCenter.validateNatType(force);
	}
	


	
	
	
	
	private String mLoginRequestCache = null;


	protected HostUrlsBase mHostUrls = null;
	protected String mUID = null;
	protected LinkType mLinkType = null;
	protected String mLanHost = null;
	protected boolean mTunnelOnly = false;
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	/**
	 * -1 means the NAT type is unknown.
	 */
	protected int mNatType = -1;
	protected String mDirectAccessHost = null;
	protected HashMap<Integer,Integer> mPortmap = null;
	/**
	 * -1 means there is no direct access port.
	 */
	protected int mDirectAccessPort = -1;
	protected String mLoginPath = "";

	
}
