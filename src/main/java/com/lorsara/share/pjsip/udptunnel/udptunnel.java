/*
 * Static front end to the native UDP tunnel library. The first initTunnel loads the library and
 * sets isInited; nearly every other method returns a failure value (false, -1, null, "" or
 * NATTYPE_UNKNOWN) until that has happened. UIDs are checked to be exactly 7 ASCII letters or
 * digits before they reach native code, and port and UID arrays are joined into comma-separated
 * strings. A single TunnelCallback is held in a static field from setTunnelCallback until
 * deinitTunnel. deinitTunnel leaves isInited set and raises isDeinited, which blocks only the
 * encryption and key methods until initTunnel runs again.
 */
package com.lorsara.share.pjsip.udptunnel;

import android.util.Log;
import android.util.SparseIntArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class udptunnel {
		
	/**
	 * Source-retention marker annotations with no members; they are dropped at compile time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface TunnelStatus {}
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface NatType {}
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface AccessMode {}
	
	private static final String LIBNAME = "udptunnel";
	
	// only UIDs of length UID_LENGTH are allowed to pass the UID validation checks.
	private static final int UID_LENGTH = 7;

	// not used in udptunnel currently
	private static final boolean DEBUG = true;

	// library initialization control for more serious or initial settings
	private static boolean isInited = false;
	// library shut down control to disable some low level safety operations
	private static boolean isDeinited = false;

	// regular expression pattern class for strict & low level UID validation
	private static Pattern nonalphanumpatt;
	
	// callback object set
	private static TunnelCallback targetCallback;

	/**
	 * Reported only through getMaxPortSizePerTunnel; startTunnel passes arrays of any length to
	 * native code.
	 */
	private static final int MAX_PORTS_PER_TUNNEL = 16;
	/**
	 * Reported only through getMaxDeviceAliveListQuerySize; checkDeviceListAlive passes lists of
	 * any size.
	 */
	private static final int MAX_DEVICES_PER_CHECK = 12;

	public final static int TUNNEL_ERROR = -2;
	public final static int TUNNEL_OFFLINE = 0;
	public final static int TUNNEL_ONLINE = 1;
	public final static int TUNNEL_UNKNOWN = -1;

	public final static int NATTYPE_UNKNOWN = -1;
	public final static int NATTYPE_OPEN = 0;
	public final static int NATTYPE_FULLCONE = 1;
	public final static int NATTYPE_RESTRICTED = 2;
	public final static int NATTYPE_PORTRESTRICTED = 3;
	public final static int NATTYPE_SYMMETRIC = 4;
	public final static int NATTYPE_BLOCKED = 5;
	/**
	 * Shares the value 3 with NATTYPE_PORTRESTRICTED, so the two cannot be told apart by value.
	 */
	public final static int NATTYPE_SYMMETRICUDP = 3;

	/**
	 * Same values as the constants in AccessStatus.
	 */
	public final static int ACCESS_UNKNOWN = -3;
	public final static int ACCESS_INVALID= -1;
	public final static int ACCESS_BLOCKED = -2;
	public final static int ACCESS_OFFLINE= 0;
	public final static int ACCESS_ONLINE = 1;
	public final static int ACCESS_DIRECTONLY = 2;
	public final static int ACCESS_P2PDISABLED = 3;

	/**
	 * Loads the native library only once; later calls just clear isDeinited. If loading throws
	 * UnsatisfiedLinkError, it returns false and leaves both flags unchanged.
	 */
	private static boolean init_lib() {
		if (isInited)
		{
			isDeinited = false;
			return true;
		}

		try {
			System.loadLibrary(udptunnel.LIBNAME);
		}
		catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			return false;
		}
		
		isInited = true;
		isDeinited = false;
		
		return true;
	}

	/**
	 * True only for a non-null string of exactly 7 characters from a-z, A-Z and 0-9; for example
	 * "ab12CD3" passes, while "ab-12CD" and "ab12CD" fail.
	 */
	public static boolean isSenaoUid(String uid) {
		if (!(uid != null && uid.length() == UID_LENGTH && isAlphanum(uid)))
			return false;
		return true;
	}

	public static boolean isValidUid(String uid) {

		if (isSenaoUid(uid))
			return true;

		return false;
	}

	/**
	 * isInited becomes true once the library loads, even if native initTunnel then returns false,
	 * so later calls pass their init guard.
	 */
	public static boolean initTunnel() {
		if (!init_lib())
			return false;

		return udptunnelJNI.initTunnel();
	}

	/**
	 * Set the UDP traversal server by host name & port.
	 *
	 * @param traversalServer String
	 *                        Traversal server.
	 * @param traversalPort int
	 *                      Traversal service port.
     * @return boolean true for successful and false otherwise
     */
	public static boolean setTunnelConfig(String traversalServer, int traversalPort) {
		if (!isInited) {
			return false;
		}

		boolean ret = udptunnelJNI.setTunnelConfig(traversalServer, traversalPort);

		return ret;
	}

	/**
	 * Set the UDP traversal server by host name, user name and password
	 *
	 * @param traversalServer String
	 *                        Traversal server.
     * @param username String
	 *                        Traversal service user name.
     * @param password String
	 *                        Traversal service password.
     * @return boolean true for successful and false otherwise
     */
	public static boolean setRelayConfig(String traversalServer, String username, String password) {
		if (!isInited) {
			return false;
		}

		boolean ret = udptunnelJNI.setRelayConfig(traversalServer, username, password);

		return ret;
	}

	/**
	 * Only one callback can be registered: while one is held, calls return false until
	 * deinitTunnel clears it. The callback is stored only when native registration succeeds, and
	 * the static reference keeps it reachable so its finalizer does not delete the native object.
	 */
	public static boolean setTunnelCallback(TunnelCallback tcb) {
		
		if (!isInited) {
			return false;
		}
		
		if (targetCallback != null) {
			return false;
		}

		boolean ret = udptunnelJNI.setTunnelCallback(TunnelCallback.getCPtr(tcb), tcb);
		if (ret) {
			targetCallback = tcb;
		}
		return ret;
	}

	// create tunnels by relevant stuff
	public static boolean startTunnel(String uid, int[] ports, int pause_ms, boolean enckey) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		if (ports == null) {
			return false;
		}

		int i = 0;
		String ports_str = "";
		for (i = 0; i < ports.length; i++) {
			if (ports[i] <= 0) {
				return false;
			}
			if (i > 0) {
				ports_str += "," + ports[i];
			}
			else {
				ports_str += ports[i];
			}
		}
		
		return udptunnelJNI.startTunnel__SWIG_0(uid, ports_str, pause_ms, enckey);
	}

	// create tunnels by relevant stuff
	public static boolean startTunnel(String uid, int[] ports, int pause_ms, boolean enckey, boolean reconnect) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		if (ports == null) {
			return false;
		}

		int i = 0;
		String ports_str = "";
		for (i = 0; i < ports.length; i++) {
			if (ports[i] <= 0) {
				return false;
			}
			if (i > 0) {
				ports_str += "," + ports[i];
			}
			else {
				ports_str += ports[i];
			}
		}
		
		return udptunnelJNI.startTunnel__SWIG_1(uid, ports_str, pause_ms, enckey, reconnect);
	}

	/**
	 * Same validation and joining as startTunnel; the final native argument is always true.
	 */
	public static boolean startTunnelWithPause(String uid, int[] ports, int pause_ms, boolean enckey, boolean reconnect, int sleeptime_ms) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		if (ports == null) {
			return false;
		}

		int i = 0;
		String ports_str = "";
		for (i = 0; i < ports.length; i++) {
			if (ports[i] <= 0) {
				return false;
			}
			if (i > 0) {
				ports_str += "," + ports[i];
			}
			else {
				ports_str += ports[i];
			}
		}
		
		return udptunnelJNI.startTunnelWithPause(uid, ports_str, pause_ms, enckey, reconnect, sleeptime_ms, true);
	}
	
	// create UDP tunnel by relevant stuff
	public static boolean startUdpTunnel(String uid, int port, int pause_ms, boolean enckey) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.startUdpTunnel__SWIG_0(uid, "" + port, pause_ms, enckey);
	}

	// create UDP tunnel by relevant stuff
	public static boolean startUdpTunnel(String uid, int port, int pause_ms, boolean enckey, boolean reconnect) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.startUdpTunnel__SWIG_1(uid, "" + port, pause_ms, enckey, reconnect);
	}

	/**
	 * Same as startUdpTunnel with a reconnect flag and sleep time; the final native argument is
	 * always true.
	 */
	public static boolean startUdpTunnelWithPause(String uid, int port, int pause_ms, boolean enckey, boolean reconnect, int sleeptime_ms) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.startUdpTunnelWithPause(uid, "" + port, pause_ms, enckey, reconnect, sleeptime_ms, true);
	}

	/**
	 * set the tunnel keepalive on or off.
	 * @param uid
	 * @param port
	 * @param alive
     * @return
     */
	public static boolean setTunnelKeepalive(String uid, int port, boolean alive) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.setTunnelKeepalive(uid, port, alive);
	}

	/**
	 * Applies to every tunnel, so no UID check is needed.
	 */
	public static boolean setAllTunnelsSleep(boolean asleep) {
		if (!isInited) {
			return false;
		}

		return udptunnelJNI.setAllTunnelsSleep(asleep);
	}

	public static boolean setTunnelSleep(String uid, int port, boolean asleep) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.setTunnelSleep(uid, port, asleep);
	}

	public static boolean checkTunnelAlive(String uid, int port) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.checkTunnelAlive(uid, port);
	}

	public static int getTunnelLocalPort(String uid, int port) {
		if (!isInited) {
			return -1;
		}

		if (!isSenaoUid(uid)) {
			return -1;
		}

		return udptunnelJNI.getTunnelLocalPort(uid, port);
	}

	/**
	 * Returns null when not initialised, when the UID is invalid, or when native code returns
	 * null; returns an empty map for an empty string.
	 */
	public static SparseIntArray getTunnelLocalPorts(String uid) {
		if (!isInited) {
			return null;
		}

		if (!isSenaoUid(uid)) {
			return null;
		}
		
		String portset = udptunnelJNI.getTunnelLocalPorts(uid);
		if (portset == null) {
			return null;
		}
		
		SparseIntArray ports = new SparseIntArray();

		if (portset.isEmpty()) {
			return ports;
		}

		try {
			// entries are "tunnelPort:localPort" separated by ';'
			String[] ps = portset.split(";");
			for (String p : ps) {
				Integer tport = Integer.valueOf(p.split(":")[0]);
				Integer lport = Integer.valueOf(p.split(":")[1]);

				if (tport == null || lport == null) {
					continue;
				}

				// If a tunnel port appears twice, the later entry overwrites the earlier one.
				ports.put(tport, lport);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ports = null;
		}

		return ports;
	}

	public static boolean isTunnelRelayed(String uid, int port) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.isTunnelRelayed(uid, port);
	}

	public static boolean stopTunnel(String uid, int port) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.stopTunnel(uid, port);
	}

	/** clear all the tunnels
	 * 
	 * @param clear_tunnel
	 */
	public static void stopTunnels(boolean clear_tunnel) {
		if (!isInited) {
			return;
		}

		udptunnelJNI.stopTunnels(clear_tunnel);
	}

	/** set tunnel log filter by level
	 * 
	 * @param deflvl
	 * default tunnel debug level of logging control.
	 */
	public static void setTunnelDebug(int deflvl) {
		if (!isInited) {
			return;
		}

		udptunnelJNI.setTunnelDebug(deflvl);
	}

	public static void setLocalTunnelIgnore(boolean b) {
		if (!isInited) {
			return;
		}

		udptunnelJNI.setLocalTunnelIgnore(b);
	}

	public static boolean checkDeviceAlive(String uid) {
		if (!isInited) {
			return false;
		}

		if (!isSenaoUid(uid)) {
			return false;
		}

		return udptunnelJNI.checkDeviceAlive(uid);
	}
	
	/**
	 * One invalid UID rejects the whole list. Valid UIDs are joined with commas, so {"ab12CD3",
	 * "xy98ZW1"} becomes "ab12CD3,xy98ZW1"; an empty array sends size 0 and "".
	 */
	public static boolean checkDeviceListAlive(String[] uid) {
		if (!isInited) {
			return false;
		}

		if (uid == null) {
			return false;
		}

		int size = uid.length;
		
		String applist = "";
		
		for (int i = 0; i < size; i++) {
			if (!isSenaoUid(uid[i])) {
				return false;
			}
			if (i > 0) {
				applist += ",";
			}
			applist += uid[i];
		}	

		return udptunnelJNI.checkDeviceListAlive(size, applist);
	}

	public static void cancelDeviceListCheck() {
		if (!isInited) {
			return;
		}

		udptunnelJNI.cancelDeviceListCheck();
	}

	public static void skipLocalNatTypeCheck(boolean b) {
		if (!isInited) {
			return;
		}

		udptunnelJNI.skipLocalNatTypeCheck(b);
	}

	public static void resetLocalNatType() {
		if (!isInited) {
			return;
		}

		udptunnelJNI.resetLocalNatType();
	}

	public static String getLocalPublicIp(boolean b) {
		if (!isInited) {
			return "";
		}

		return udptunnelJNI.getLocalPublicIp(b);
	}

	public static String getRemotePublicIp(String uid) {
		if (!isInited) {
			return "";
		}

		if (!isSenaoUid(uid)) {
			return "";
		}

		// Calls the native method getRemotPublicIp, spelled as it stands.
		return udptunnelJNI.getRemotPublicIp(uid);
	}

	public static int getLocalNatType(boolean b) {
		if (!isInited) {
			return udptunnel.NATTYPE_UNKNOWN;
		}

		return udptunnelJNI.getLocalNatType(b);
	}
	
	public static int getRemoteNatType(String uid) {
		if (!isInited) {
			return udptunnel.NATTYPE_UNKNOWN;
		}

		if (!isSenaoUid(uid)) {
			return udptunnel.NATTYPE_UNKNOWN;
		}

		return udptunnelJNI.getRemoteNatType(uid);
	}

	/**
	 * isInited stays true, so a later initTunnel skips reloading the library and only clears
	 * isDeinited. Clearing targetCallback lets a new callback be registered afterwards.
	 */
	public static void deinitTunnel( ) {
		if (!isInited)
		{
			return;
		}

		isDeinited = true;
		targetCallback = null;
		
		udptunnelJNI.deinitTunnel();
	}

	/**
	 * Returns null when not initialised, when deinitialised, or when str is null; returns "" for
	 * empty input or when native code throws.
	 */
	public static String getEncryptedString(String str) {
		String es = null;

		if (!isInited || str == null) {
			Log.e("udptunnel", "enc: uninited/null str!");
			return es;
		}

		if (isDeinited) {
			Log.e("udptunnel", "enc: deinited!");
			return es;
		}

		if (str.length() == 0) {
			es = "";
		}
		else {
			try {
				es = udptunnelJNI.getEncryptedString(str);
			} catch (Exception e) {
				e.printStackTrace();
				es = "";
			}
		}

		return es;
	}

	public static String getDecryptedString(String str) {
		String ds = null;

		if (!isInited || str == null) {
			Log.e("udptunnel", "dec: uninited/null str!");
			return ds;
		}

		if (isDeinited) {
			Log.e("udptunnel", "dec: deinited!");
			return ds;
		}

		if (str.length() == 0) {
			ds = "";
		}
		else {
			try {
				// The decrypted bytes are decoded as UTF-8; a null byte array makes the String
				// constructor throw, and the catch then turns that into "".
				byte[] bs = udptunnelJNI.getDecryptedBytes(str);
				ds = new String(bs, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				ds = "";
			}
		}

		return ds;
	}

	/**
	 * A null or empty key is rejected without calling native code.
	 */
	public static boolean setAppAesKey(String appkey) {
		if (!isInited || appkey == null || appkey.length() == 0) {
			Log.e("udptunnel", "set key: uninited/illegal key!");
			return false;
		}

		if (isDeinited) {
			Log.e("udptunnel", "set key: deinited!");
			return false;
		}

		return udptunnelJNI.setAppAesKey(appkey);
	}

	/**
	 * Only positive key types are passed on to native code.
	 */
	public static boolean setAppAesKeyType(int type) {
		if (!isInited || type <= 0) {
			Log.e("udptunnel", "set key type: uninited/illegal key!");
			return false;
		}

		if (isDeinited) {
			Log.e("udptunnel", "set key type: deinited!");
			return false;
		}

		return udptunnelJNI.setAppAesKeyType(type);
	}

	public static String getVersionName() {
		if (!isInited) {
			Log.e("udptunnel", "get version name: uninited!");
			return null;
		}

		return udptunnelJNI.getVersionName();
	}

	/**
	 * Returns -1 as the value when not initialised.
	 */
	public static long getVersionCode() {
		if (!isInited) {
			Log.e("udptunnel", "get version code: uninited!");
			return -1;
		}

		return udptunnelJNI.getVersionCode();
	}
	
	//////////// private static helpers ////////////

	private static boolean isAlphanum(String str) {
		// The pattern is compiled on first use. find() looks for any character outside a-z, A-Z
		// and 0-9, so an empty string counts as alphanumeric.
		if (nonalphanumpatt == null)
			nonalphanumpatt = Pattern.compile("[^a-zA-Z0-9]");
		Matcher match = nonalphanumpatt.matcher(str);
		return !match.find();
	}
	
	//////////// field accessor methods ////////////
	
	public static String getLibraryName() {
		return udptunnel.LIBNAME;
	}
	
	public static int getMaxPortSizePerTunnel() {
		return MAX_PORTS_PER_TUNNEL;
	}

	public static int getMaxDeviceAliveListQuerySize() {
		return MAX_DEVICES_PER_CHECK;
	}
}
