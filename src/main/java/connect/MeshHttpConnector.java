/*
 * Sends JSON commands over HTTP to mesh routers and their nodes, and turns the replies into typed
 * result objects. Most static command methods fetch the one shared connector through
 * getInstance(), build a JSON body and hand an anonymous LoginRequest to requestProc, returning
 * that call's boolean. The reply is decoded by the ResponseParser that getMethodMap registers
 * under the same command text; checkSuperInit hands that map to the base class through
 * registerSubclass. Static state links the calls: myGuid names the shared connector, superInited
 * guards registration until the release handler resets it, and releaseAll clears the process-wide
 * maps and saved context. A connector must exist, created by getInstance(Context, ...) or the
 * static login, before commands that use getInstance() can send anything.
 */
package connect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.Activity_Login;
import com.MelbeRel.EnMesh.gatt.DeviceInfo3;
import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.ConfigEntry;
import com.lorsara.connector.HostUrlsBase;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import com.lorsara.connector.LoginErrorListener;
import com.lorsara.connector.TransferAgent;
import com.lorsara.connector.TransferAgent.ResponseParser;
import com.lorsara.connector.ServerAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * HTTP connector for mesh devices.
 */
public class MeshHttpConnector extends HttpConnectorBase {

	private static final boolean BYPASS_NEWAPI = false;
	/**
	 * Read only inside checkSuperInit, which loads MockApiResponses.mockApiPairs into
	 * TransferAgent.setFakeResults when this is true and clears them when it is false. Because
	 * checkSuperInit runs its body once per registration, a change here takes effect only after
	 * the release handler has reset superInited and the next call registers again.
	 */
	public static boolean WITH_FAKE = false;

	/**
	 * Set once in the constructor from the DeviceEntry's connectionName, with null turned into an
	 * empty string, and handed back by getDeviceProfile as the group id. The entry that
	 * getInstance(Context, ...) builds has an empty group, so a connector created that way holds
	 * "".
	 */
	private String myGroupID;

	/** 
	 * Login profile: account name and password
	 */
	public static class ConnectFailure extends KeyValuePair {
		/**
		 * key carries the account name and value the password; getInstance(Context, ...) and
		 * getLoginProfile build it in that order, so swapping the arguments would send the
		 * password as the user name.
		 */
		public ConnectFailure(String key, String value) {
			super(key, value);
		}
	};
	
	/** 
	 * Device address information
	 */
	public static class DeviceEntry extends ServerAddress {
		/**
		 * ROUTER for the entry that getInstance(Context, ...) registers, and UNKNOWN for an entry
		 * wrapped from a plain ServerAddress by the copy constructor below.
		 */
		public final DeviceType deviceType;
		/**
		 * The group id from the seven-argument constructor; the connector's constructor reads it
		 * into myGroupID, and a null here becomes an empty group there.
		 */
		public final String connectionName;

		/**
		 * The superclass receives uid, ddns, port, id and name in that order. The group id (as
		 * connectionName) and type stay on this class.
		 */
		DeviceEntry(String uid, String ddns, String groupId, String id, String name, DeviceType type, String port) {
			super(uid, ddns, port, id, name);
			this.connectionName = groupId;
			this.deviceType = type;
		}
		
		/**
		 * Wraps a ServerAddress that is not already a DeviceEntry so the connector constructor can
		 * read connectionName the same way for both. The copy keeps uid, ddns, port, id and name,
		 * has no group (null) and an UNKNOWN type.
		 */
		DeviceEntry(ServerAddress p) {
			super(p.uid, p.ddns, p.port, p.id, p.name);
			this.deviceType = DeviceType.UNKNOWN;
			this.connectionName = null;
		}
	};
	
	/** 
	 * System firmware version
	 */
	private String mFirmwareVersion = null;
	
	/** Required for FW detection */	
	private boolean fwdetNeeded;

	/**
	 * Convert a channel number to its display text
	 * @param context application context
	 * @param channel channel number, 0 for automatic
	 * @return display text of the channel
	 */		
	public static String getChannelString(Context context, int channel) {
		// Zero is the only value that reads a localized resource. A positive channel becomes its
		// decimal text, for example 11 gives "11", and any negative value, such as the -1 that
		// getChannel returns for bad input, gives an empty string so the screen shows nothing.
		if(channel == 0)
			return context.getResources().getString(R.string.network_settings_auto);
		else if(channel > 0)
			return "" + channel;
		return "";
	}
	
	/**
	 * Parse a channel string
	 * @return 0 for automatic, -1 if missing or invalid
	 */	
	public static int getChannel(String channel) {
		// The inverse of getChannelString for the device's channel lists. A null, the exact text
		// "-1" and any text that Integer.parseInt rejects all map to -1, which callers treat as no
		// channel.
		if(channel == null) {
			return -1;
		}
		else if(channel.equals("-1")) {
			return -1;
		}
		else if(channel.equalsIgnoreCase("auto") || channel.equalsIgnoreCase("自動")) {
			// Either spelling of the automatic label, compared without regard to case, maps to 0,
			// the same value getChannelString turns back into the localized automatic label.
			return 0;
		}
		else {
			try {
				// Example: "36" returns 36. An empty entry or one with a space, such as " 6",
				// makes parseInt throw, so the exception is logged and the method falls through to
				// -1.
				return Integer.parseInt(channel);
			}
			catch(Exception e) {
				FileLogger.logException(TAG, e);
			}
		}
		return -1;
	}
	
	/**
	 * Returns the id under which the shared connector was registered: null before the first
	 * getInstance(Context, ...) and again after releaseAll.
	 */
	public static String getMyGuid() {
		return myGuid;
	}

	/**
	 * Display text of an encryption type
	 * @param context application context
	 * @param encType encryption type
	 * @return display text
	 */		
	public static String getEncryptionTypeString(Context context, EncryptionType encType) {
		// The switch has no case for ENC_UNKNOWN, so that value keeps the empty default. A null
		// encType throws NullPointerException from the switch itself, before any case is tried.
		String value = "";
		switch(encType) {
			// Only the no-encryption label is localized from resources; the WPA names are fixed
			// text shown as they are in every language.
			case ENC_NONE: value = context.getResources().getString(R.string.network_settings_enc_disable); break;
			case ENC_WPA_AES: value = "WPA/AES"; break;
			case ENC_WPA_TKIP: value = "WPA/TKIP"; break;
			case ENC_WPA: value = "WPA"; break;
			case ENC_WPA2_AES: value = "WPA2/AES"; break;
			case ENC_WPA2_TKIP: value = "WPA2/TKIP"; break;
			case ENC_WPA2: value = "WPA2"; break;
		}
		return value;
	}

	/**
	 * Device value of an encryption type
	 * @param encType encryption type
	 * @return value used by the device
	 */	
	public static String getEncryptionType(EncryptionType encType) {
		// Produces the cipher-suite tokens the device expects. getEncryptionType(String) maps each
		// of these exact strings back, so the two methods stay inverse for every constant except
		// ENC_UNKNOWN, which becomes "" here and so cannot round-trip.
		String value = "";
		switch(encType) {
			case ENC_NONE: value = "none"; break;
			case ENC_WPA_AES: value = "psk+ccmp"; break;
			case ENC_WPA_TKIP: value = "psk+tkip"; break;
			case ENC_WPA: value = "psk+tkip+ccmp"; break;
			case ENC_WPA2_AES: value = "psk2+ccmp"; break;
			case ENC_WPA2_TKIP: value = "psk2+tkip"; break;
			case ENC_WPA2: value = "psk2+tkip+ccmp"; break;
		}
		return value;
	}

	/**
	 * Encryption type of a device value
	 * @param encType value used by the device
	 * @return encryption type
	 */	
	public static EncryptionType getEncryptionType(String encType) {
		// Matching is exact and case-sensitive, so "PSK2+CCMP" or an empty list entry yields
		// ENC_UNKNOWN. encType must not be null because equals is called on it before any
		// comparison.
		EncryptionType value = EncryptionType.ENC_UNKNOWN;
		if(encType.equals("none")) {
			value = EncryptionType.ENC_NONE;
		}
		else if(encType.equals("psk+ccmp")) {
			value = EncryptionType.ENC_WPA_AES;
		}
		else if(encType.equals("psk+tkip")) {
			value = EncryptionType.ENC_WPA_TKIP;
		}
		else if(encType.equals("psk+tkip+ccmp")) {
			value = EncryptionType.ENC_WPA;
		}
		else if(encType.equals("psk2+ccmp")) {
			value = EncryptionType.ENC_WPA2_AES;
		}
		else if(encType.equals("psk2+tkip")) {
			value = EncryptionType.ENC_WPA2_TKIP;
		}
		else if(encType.equals("psk2+tkip+ccmp")) {
			value = EncryptionType.ENC_WPA2;
		}
		return value;
	}	

	/**
	 * Turns a display bandwidth into the device's HT code, for example "20 MHz / 40 MHz" becomes
	 * "HT20_40". Text outside the four known labels is returned unchanged, so a value that is
	 * already a code passes through untouched; null gives "".
	 */
	public static String getBandWidth(String bandWidthString) {
		if (bandWidthString == null)
			return "";
		String bw = bandWidthString;
		if (bandWidthString.equals("20 MHz")) {
			bw = "HT20";
		} else if (bandWidthString.equals("40 MHz")) {
			bw = "HT40";
		} else if (bandWidthString.equals("20 MHz / 40 MHz")) {
			bw = "HT20_40";
		} else if (bandWidthString.equals("80 MHz")) {
			bw = "HT80";
		}
		return bw;
	}

	/**
	 * Reverse of getBandWidth: "HT80" becomes "80 MHz", unknown codes pass through unchanged and
	 * null gives "". Running a known label through getBandWidth and then this method returns the
	 * same label.
	 */
	public static String getBandWidthString(String bandWidth) {
		if (bandWidth == null)
			return "";
		String bws = bandWidth;
		if (bandWidth.equals("HT20")) {
			bws = "20 MHz";
		} else if (bandWidth.equals("HT40")) {
			bws = "40 MHz";
		} else if (bandWidth.equals("HT20_40")) {
			bws = "20 MHz / 40 MHz";
		} else if (bandWidth.equals("HT80")) {
			bws = "80 MHz";
		}
		return bws;
	}

	/**
	 * Check if encryption is turned on
	 * @param encType encryption type
	 * @return true for a known encryption other than none
	 */		
	public static boolean isEncrypted(EncryptionType encType) {			
		// ENC_UNKNOWN counts as not encrypted, so a list entry that getEncryptionType(String)
		// could not match never reports encryption, and neither does ENC_NONE.
		return encType != EncryptionType.ENC_NONE && encType != EncryptionType.ENC_UNKNOWN;
	}
	
	/**
	 * Guards checkSuperInit so registration, debug setup and the result table run once. The
	 * handler from getSubclassReleaseHandler sets it back to false when the base class releases
	 * the subclass, and the next checkSuperInit then registers again.
	 */
	private static boolean superInited = false;
	/**
	 * Constructor
	 */	
	public MeshHttpConnector(ServerAddress deviceAddress, KeyValuePair profile) {
		// mTxAgent is used right after the base constructor, so the status code can only be set
		// once super has run.
		super(deviceAddress, profile);
		mTxAgent.setStatusCode(1);
		
		// The address is normalised to a DeviceEntry so the group id can be read from one place
		// whatever the caller passed.
		DeviceEntry de = null;
		// Addresses built by getInstance(Context, ...) are already DeviceEntry objects and keep
		// their group; any other ServerAddress is wrapped, which leaves connectionName null.
		if(deviceAddress instanceof DeviceEntry) {
			de = (DeviceEntry)deviceAddress;
		}
		else
			de = new DeviceEntry(deviceAddress);
		
		// A missing group is stored as an empty string, so getDeviceProfile never passes null as
		// the group id.
		myGroupID = de.connectionName == null ? "" : de.connectionName;
	}
	/**
	 * Static, so every instance reports the same value: it starts at 100 and changes only when
	 * onLoginResult finds MeshNetworkStatus in a login reply.
	 */
	private static int MeshNetworStatus = 100;
	public int getMeshNetworStatus() {
		return MeshNetworStatus;
	}
	/**
	 * Get the existing instance of the HTTP connection object
	 */	
	public static MeshHttpConnector getInstance() {
		// Returns null until getInstance(Context, ...) has recorded myGuid, which lets each
		// command return false before any request is built. An empty myGuid counts as unset as
		// well.
		if(myGuid == null || myGuid.isEmpty())
			return null;
		// Registration runs before the base lookup so the subclass and its parsers are known by
		// the time a command uses the connector.
		checkSuperInit();
		return (MeshHttpConnector)HttpConnectorBase.getInstance(myGuid);
	}
	
	/**
	 * Filled from the new instance's mID when the shared connector is first created and cleared by
	 * releaseAll; while it is set, getInstance(Context, ...) returns the existing connector
	 * instead of building one.
	 */
	private static String myGuid = null;
	/**
	 * Starts as UNKNOWN and is what getDeviceProfile reports as the type of this connector's
	 * device.
	 */
	private static DeviceType myType = DeviceType.UNKNOWN;
	
	/**
	 * Get an instance of the HTTP connection object
	 * @param c context
	 * @param guid device id
	 * @param ddns device host
	 * @param user Device Account Name
	 * @param password Device Account Password
	 * @param port connected device http port
	 */	
	public static MeshHttpConnector getInstance(Context c, String guid, String ddns, String user, String password, String port) {
		// Every call resets the base default timeouts to 20000 and 20000, including calls that
		// only return the existing connector.
		checkSuperInit();
		setDefaultTimeouts(20000, 20000);

		// Once myGuid is set the arguments are not compared: a different guid, host or account
		// still returns the connector created first, so releaseAll is needed before switching to
		// another device.
		if(myGuid != null) {
			return (MeshHttpConnector)HttpConnectorBase.getInstance(myGuid);
		}
		
		// The router entry uses MYGUID for both id and name and an empty group id, and the account
		// goes in as a ConnectFailure pair of user and password.
		MeshHttpConnector instance = (MeshHttpConnector)HttpConnectorBase.getInstance(new DeviceEntry(guid, ddns, "", MYGUID, MYGUID, DeviceType.ROUTER, port),
				new ConnectFailure(user, password));

		// A null result from the base class leaves myGuid unset, so the next call tries to create
		// the connector again.
		if(instance != null) {
			// The first non-null context is kept process-wide behind a weak reference; later
			// contexts are ignored until releaseAll clears it.
			if(wAppContext == null && c != null)
				wAppContext = new WeakReference<Context>(c);
			// Each created instance shares the same weak reference, which getSocket6Factory reads
			// to reach the system connectivity service.
			instance.wContext = wAppContext;
			// From here on getInstance() finds this connector by its id.
			myGuid = instance.mID;
		}
		return instance;
	}
	
	/**
	 * Weak so the connector does not keep an Activity alive; checkSuperInit and getSocket6Factory
	 * must cope with get() returning null after the context is collected.
	 */
	public static WeakReference<Context> wAppContext = null;
	/**
	 * Per-instance copy of wAppContext set in getInstance(Context, ...); getSocket6Factory falls
	 * back to the cached socketFactory when it is empty.
	 */
	private WeakReference<Context> wContext;	
	
	///////////////////////////////////////////////////////////////////////////////
	// Access private method
	///////////////////////////////////////////////////////////////////////////////
	private String getAppPath() {
		// Path for router-level commands. isNewApi switches every path together, so GetBaseStatus,
		// for example, goes under "api" on the new API and under "json" on the old one.
		return isNewApi() ? "api" : "json";
	}
	private String getAppMeshPath() {
		// Path for commands aimed at mesh nodes; like getAppPath it follows isNewApi, giving
		// "api/mesh" or "json/mesh".
		return isNewApi() ? "api/mesh" : "json/mesh";
	}
	@Override
	public String getLoginPath() {
		// On the new API logins go under the system path; on the old API the login shares the
		// plain "json" path with ordinary router commands.
		return (isNewApi() ? "api/sys" : "json");
	}
	
	@Override
	protected String getLoginRequestJson(String username, String password) {
		// JSONObject.quote escapes quotes and backslashes, so a password such as a"b goes out as
		// "a\"b" and cannot break the hand-built object. APPType 2 is the same value forcelogin
		// and Logout send.
		return "{ \"AdminUsername\" : " + JSONObject.quote(username) +
				", \"AdminPassword\" : " + JSONObject.quote(password) + ",\"APPType\" : 2 }";
	}

	@Override
	public boolean isLoginRequest(String command) {
		// Both login tags count, so the base class treats a forced login like a normal one.
		// command must not be null because equals is called on it.
		return command.equals("Login") || command.equals("ForceLogin");
	}
	@Override
	public void cancelLoginRequests() {
		// Drops any stored reply for either login tag so a new login cannot be answered by a stale
		// one; the static login calls this before it queues its request.
		mTxAgent.clearResponse("Login");
		mTxAgent.clearResponse("ForceLogin");
	}
	/**
	 * After the base connectors are released, myGuid, the mesh device map and the saved context
	 * are cleared, so getInstance() returns null and the next getInstance(Context, ...) builds a
	 * new connector and stores a new context.
	 */
	public static void releaseAll() {
		HttpConnectorBase.releaseAll();
		myGuid = null;
		// The map is locked here as in its readers, so a release cannot interleave with a lookup.
		synchronized(mMeshDeviceMap) {
			mMeshDeviceMap.clear();
		}
		wAppContext = null;
	}
	
	/**
	 * Cancel HTTP connection
	 */	
	public static void stopRequests(Handler handler) {
		// Delegates to the base class; the handler selects which queued requests are stopped.
		HttpConnectorBase.stopRequests(handler);
	}
	
	/**
	 * Keyed by a MAC id. Readers lock the map itself, so anything that writes to it must lock the
	 * same object.
	 */
	private static Map<String, List<Object>> mMeshDeviceTqMap = new HashMap<String, List<Object>>();
	/**
	 * A null macId returns null without taking the lock; an id with no entry also returns null, so
	 * callers cannot tell the two apart.
	 */
	public List<Object> getMeshDeviceTqInfo(String macId) {
		if(macId == null) {
			return null;
		}
		synchronized(mMeshDeviceTqMap) {
			return mMeshDeviceTqMap.get(macId);
		}
	}
	/**
	 * Holds no data; mMeshDeviceMap stores one per MAC id, so only the presence of an entry
	 * carries information.
	 */
	public static class Marker {	
	}
	/**
	 * Guarded by synchronizing on the map object; releaseAll clears it under the same lock.
	 */
	private static HashMap<String, Marker> mMeshDeviceMap = new HashMap<String, Marker>();	
	/**
	 * Returns the entry for a MAC id, or null for a null id or an id with no entry.
	 */
	public static Marker getMeshDeviceInfo(String macId) {
		if(macId == null) {
			return null;
		}
		synchronized(mMeshDeviceMap) {
			return mMeshDeviceMap.get(macId);
		}
	}

	/**
	 * Returns true only when an entry existed and was removed; null or unknown ids return false.
	 * The lock is released before the true return, which needs no further access to the map.
	 */
	public static boolean removeMeshDeviceInfo(String macId) {
		if(macId == null) {
			return false;
		}
		synchronized(mMeshDeviceMap) {
			if(mMeshDeviceMap.remove(macId) == null)
				return false;
		}
		return true;
	}
	
	@Override
	public boolean updateLoginProfile(String user, String password, boolean rememberPassword) {
		return super.updateLoginProfile(user, password, rememberPassword);
	}
	
	@Override
	protected HostUrlsBase createHostUrls(String host) {
		MeshHostUrls urls = new MeshHostUrls();

		if(DEBUG)
			Log.d(TAG, "create host urls: " + host);
		urls.setApiHost(host);
		return urls;
	}
	
	@Override
	public ConnectFailure getLoginProfile() {
		// Reads the cached mesh admin account that onLoginResult keeps current, not the user and
		// password this connector was created with.
		return new ConnectFailure(NetworkHelper.cachedMeshAdminUser, NetworkHelper.cachedMeshAdminPassword);
	}
	
	@Override
	public DeviceEntry getDeviceProfile() {
		// Rebuilds a DeviceEntry from the base fields with the port turned into text, for example
		// 9091 becomes "9091", plus the group and type held by this class.
		return new DeviceEntry(mUID, mDDNS, myGroupID, mID, mName, myType, mHostPort + "");		
	}

	@Override
	public boolean checkAlive(ConfigEntry deviceInfo, Handler handler, int retrys) {
		// Both this and recheckAlive delegate to checkAliveWithExtra; the last flag, false here
		// and true there, is the only difference between them.
		return super.checkAliveWithExtra(deviceInfo, handler, retrys, false);
	}
	
	public boolean recheckAlive(ConfigEntry deviceInfo, Handler handler, int retrys) {
		// Same check with the extra flag set to true.
		return super.checkAliveWithExtra(deviceInfo, handler, retrys, true);
	}
	
	public boolean login(Handler handler, int retrys, boolean noHttps) {
		// localOnly must be set before the base login runs so the request is sent over the chosen
		// transport. The login then goes out with the stored account and the path from
		// getLoginPath.
		this.localOnly = noHttps;
		return super.login(this, mUserName, mPassword, getLoginPath(), handler, retrys);		
	}
	
	public static boolean checkAliveList(String[] macIds, Handler handler, int retrys) {
		// Null or empty input returns false before any registration. Each MAC becomes a
		// RouterStatus whose value is that MAC, and both arrays go to the base class in the same
		// order, so entry i belongs to macIds[i].
		if(macIds == null || macIds.length == 0) {
			return false;
		}
		checkSuperInit();
		ConfigEntry[] entries = new ConfigEntry[macIds.length];
		for(int i = 0; i < macIds.length; i++) {
			entries[i] = new RouterStatus();
			entries[i].value = macIds[i];
		}
		return HttpConnectorBase.checkAliveList(entries, macIds, handler, retrys);
	}
	
	public static String getDeviceTypeString(DeviceType type) {
		// Gives the constant's name as text and "" for no match; a null type throws from the
		// switch.
		String value = "";
		switch(type) {
			case UNKNOWN: value = "UNKNOWN"; break;
			case IPCAM: value = "IPCAM"; break;
			case ROUTER: value = "ROUTER"; break;
		}
		return value;
	}
	
	/**
	 * The last factory chosen by getSocket6Factory(int), null included. It is handed back only
	 * when the context has been collected and the network list cannot be read.
	 */
	private SocketFactory socketFactory = null;	
	
	///////////////////////////////////////////////////////////////////////////////
	// access property
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public MeshHostUrls getHostUrls() {
		// The cast holds as long as mHostUrls comes from createHostUrls, which builds
		// MeshHostUrls.
		return (MeshHostUrls)mHostUrls;
	}
	public boolean isFwdetNeeded() {
		// Needs a non-empty mFirmwareVersion and fwdetNeeded both; the static login and
		// CheckMeshWifiTriggerWps clear the flag, after which this reports false.
		if(mFirmwareVersion == null || mFirmwareVersion.isEmpty() || !fwdetNeeded)
			return false;
		
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// Data types
	///////////////////////////////////////////////////////////////////////////////
	public static class ClientEntry implements Serializable {
		/**
		 * In GetMeshDeviceClientInfo results key holds the host name, value the MAC and label the
		 * IP address; label is the only field that can change after construction.
		 */
		public final String key;
		public final String value;
		public String label;

		public ClientEntry(String k, String v, String l) {
			key = k;
			value = v;
			label = l;
		}
	}
	
	public static class EntryLists {
		/**
		 * The GetMeshDeviceClientInfo parser fills the lists in the order main 2.4G, main 5G,
		 * guest 2.4G, guest 5G, so candidates holds the main 5G clients, cameras the guest 2.4G
		 * clients and fourth the guest 5G clients.
		 */
		public final ArrayList<ClientEntry> clients24g;
		public final ArrayList<ClientEntry> candidates;
		public final ArrayList<ClientEntry> cameras;
		public final ArrayList<ClientEntry> fourth;
		
		public EntryLists(ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth) {
			this.clients24g = clients24g;
			this.candidates = candidates;
			this.cameras = cameras;
			this.fourth = fourth;
		}
	}

	public static class AccessSettings implements Serializable {
		/**
		 * As FirmwareProgress from ExecuteFirmwareUpgrade, ssid carries FileSize, encryption the
		 * release date and changeLog the change log text; enabled, code and bandwidth are
		 * described on FirmwareProgress.
		 */
		public boolean enabled;
		public int code;
		public String ssid;
		public String encryption;
		public String changeLog;
		public String bandwidth;

		public AccessSettings(boolean enabled, int code, String ssid, String encryption, String changeLog, String bandwidth) {
			this.enabled = enabled;
			this.code = code;
			this.ssid = ssid;
			this.encryption = encryption;
			this.changeLog = changeLog;
			this.bandwidth = bandwidth;
		}
	}

	public static class AccessInfo {
		/**
		 * Built by the GetMeshBasicModeWifiInfo parser with user holding the result code, password
		 * the LedStatus text and token the WiFiStatus text.
		 */
		public final String user;
		public final String password;
		public final String token;

		public AccessInfo(String user, String password, String token) {
			this.user = user;
			this.password = password;
			this.token = token;
		}
	}
	
	public static enum EncryptionType {
		/**
		 * The fallback for device strings that match nothing; it has no device string of its own
		 * and isEncrypted treats it as not encrypted.
		 */
		ENC_UNKNOWN,
		ENC_NONE,
		ENC_WPA_AES,
		ENC_WPA_TKIP,
		ENC_WPA,
		ENC_WPA2_AES,
		ENC_WPA2_TKIP,
		ENC_WPA2
	}

	public static enum DeviceType {
		/**
		 * getDeviceTypeString turns each constant into its own name; ROUTER is the type of the
		 * entry getInstance(Context, ...) registers.
		 */
		UNKNOWN,
		IPCAM,
		ROUTER
	}

	///////////////////////////////////////////////////////////////////////////////
	// Configuration declaration and API function name
	///////////////////////////////////////////////////////////////////////////////
	public static final String[] WEEKDAYS = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
	/**
	 * Taken from AppConfig when the class loads; it gates verbose logging and the stack traces in
	 * the JSON builders, and checkSuperInit passes it three times to HttpConnectorBase.setDebug.
	 */
	private static final boolean DEBUG = AppConfig.isDebug;
	private static final boolean DEBUG_BLOCK = false;

	// Ports
	private static final int OPEN_PORT = 9090;
	/**
	 * Port used when the new API is on; OPEN_PORT is used otherwise, both in the static login and
	 * in enableNewApi.
	 */
	private static final int SSL_PORT = 9091;

	/**
	 * Log tag; many log lines in this class pass the same text as a literal instead.
	 */
	private static final String TAG = "EnMeshHttpConnector";
	/**
	 * Used as both id and name of the router entry that getInstance(Context, ...) registers.
	 */
	private static final String MYGUID = "formeshonly";

	// System time
	private static final String GETSYSTIMESETTING = "GetSysTimeSetting";
	/**
	 * The command-name constants repeat the text the request methods pass as literals;
	 * getMethodMap registers its parsers under that same text, so a request whose command text has
	 * no parser entry gets no typed result. Only the daylight saving and speed test server
	 * requests use these constants directly.
	 */
	private static final String SETSYSTIMESETTING = "SetSysTimeSetting";
	
	// Firmware upgrade
	private static final String EXECUTEFIRMWAREUPGRADE = "ExecuteFirmwareUpgrade";
	private static final String GETINTERNETSTATUS = "GetInternetStatus";
	private static final String DOMANUALFIRMWAREUPGRADE = "DoManualFirmwareUpgrade";	
	private static final String DOMESHDEVICEFIRMWAREUPGRADE = "DoMeshDeviceFirmwareUpgrade";
	
	// Time zone
	private static final String GETTIMEZONECAPABILITY = "GetTimeZoneCapability";

	// Other settings
	private static final String SETFWAUTOUPGRADE = "SetFWAutoUpgrade";
	private static final String SETCOUNTRYCODE = "SetCountryCode";
	private static final String SETACCOUNTPASSWORD = "SetAccountPassword";
	
	// Reset device
	private static final String RESETALLDEVICES = "ResetAllDevices";	
	private final static String SETMESHDEVICEREBOOT = "SetMeshDeviceReboot";
	private static final String REBOOTALLDEVICES = "RebootAllDevices";	
	
	private final static String LOGOUT = "Logout";
	private static final String FORCELOGIN = "ForceLogin";	

	// Firewall settings
	private static final String SETMESHFIREWALLRULE = "SetMeshFirewallRule";
	private static final String DELETEMESHFIRERALLRULE = "DeleteMeshFirewallRule";
	private final static String GETMESHFIREWALLDEFAULTURLCATEGORY = "GetMeshFirewallDefaultURLCategory";
	private final static String GETMESHFIREWALLRULELIST = "GetMeshFirewallRuleList";
	private static final String GETMESHFIREWALLRULE = "GetMeshFirewallRule";	

	// LED
	private static final String SETMESHLEDDISABLED = "SetMeshLedDisabled";

	// Set USB
	private static final String GETMESHDEVICEUSB = "GetMeshDeviceUSB";
	private static final String SETMESHDEVICEUSB = "SetMeshDeviceUSB";

	// iBeacon settings
	private static final String GETMESHDEVICEIBEACON = "GetMeshDeviceIbeacon";
	private static final String SETMESHDEVICEIBEACON = "SetMeshDeviceIbeacon";

	// Mesh network instructions
	private static final String GETMESHHOMEINFO = "GetMeshHomeInfo";	
	private static final String EZSETUPGETCANDIDATES = "EzSetupGetCandidates";
	private static final String EZSETUPADDMESHNOTES = "EzSetupAddMeshNotes";
	private static final String UPDATEMESHNODESINFO = "UpdateMeshNodesInfo";
	private static final String GETMESHNODESIMPLIFYINFO = "GetMeshNodeSimplifyInfo";
	private static final String RUNMESHINTERNETSPEEDTEST = "RunMeshInternetSpeedTest";	
	private static final String GETMESHINTERNETSPEEDTESTRESULT = "GetMeshInternetSpeedTestResult";
	private static final String RUNMESHTHROUGHPUTTEST = "RunMeshThroughputTest";
	private static final String GETMESHTHROUGHPUTTESTRESULT = "GetMeshThroughputTestResult";
	private static final String SETMESHWIFITRIGGERWPS = "SetMeshWifiTriggerWps";
	private static final String CHECKMESHWIFITRIGGERWPS = "CheckMeshWifiTriggerWps";
	private static final String EZSETUPGETFAILMESHNODES = "EzSetupGetFailMeshNodes";
	private static final String SETWIFIINFO = "SetWifiInfo";
	private static final String GETMESHDEVICECLIENTINFO = "GetMeshDeviceClientInfo";
	private static final String EZSETUPBCASTPKTS = "EzSetupBcastPkts";
	private static final String GETMESHBASICMODEWIFIINFO = "GetMeshBasicModeWifiInfo";
	private static final String RUNMESHTRACEROUTE = "RunMeshTraceRoute";
	private static final String GETMESHTRACEROUTESIMPLERESULT = "GetMeshTraceRouteSimpleResult";
	private static final String DOWNLOADMESHDEVICEFIRMWARE = "DownloadMeshDeviceFirmware";
	private static final String DOWNLOADMESHDEVICEFIRMWARESTATUS = "DownloadMeshDeviceFirmwareStatus";
	private static final String GETWIFIOPTLIST = "GetWifiOptList";
	private static final String GETAPWANALLSETTINGS = "GetApWanAllSettings";
	private static final String SETAPWANALLSETTINGS = "SetApWanAllSettings";
	private static final String SETMESHWIFILOCATION = "SetMeshWifiLocation";
	private static final String MESHCONNECTEDHISTORY = "MeshConnectedHistory";
	private static final String MESHRESETTARGETDEVICE = "MeshResetTargetDevice";

	// Mesh user profiles
	private static final String GETMESHUSERPROFILELIST = "GetMeshUserProfileList";
	private static final String SETMESHUSERPROFILE = "SetMeshUserProfile";
	private static final String SETMESHUSERPROFILELIST = "SetMeshUserProfileList";
	private static final String GETMESHUSERPROFILE = "GetMeshUserProfile";
	private static final String DELETEMESHUSERPROFILE = "DeleteMeshUserProfile";
	private static final String BLOCKMESHCLIENT = "BlockMeshClient";
	private static final String RESETALLBLOCKEDMESHCLIENT = "ResetAllBlockedMeshClient";

	// Client profiles
	private static final String GETMESHCLIENTPROFILE = "GetMeshClientProfile";
	private static final String SETMESHCLIENTPROFILE = "SetMeshClientProfile";
	private static final String DELETEMESHCLIENTPROFILE = "DeleteMeshClientProfile";
	private static final String DELETEMESHCLIENTPROFILELIST = "DeleteMeshClientProfileList";	
	
	// Mesh people and devices
	private final static String GETMESHSIMPLEPEOPLEINFO = "GetMeshSimplePeopleInfo";
	private final static String BLOCKMESHUSER = "BlockMeshUser";
	private final static String DELETEMESHDEVICE = "DeleteMeshDevice";
	
	// Other settings
	private static final String GETWIFIINFO = "GetWifiInfo"; 
	private static final String GETLANSETTINGS = "GetLanSettings";

	// BASE
	private static final String GETBASESTATUS = "GetBaseStatus";
	private static final String SETMESHWIFIDISABLED = "SetMeshWifiDisabled";

	// EZ setup wizard
	private static final String WIZGETSYSSTATUS = "WIZGetSysStatus";
	private static final String WIZSETALL = "WIZSetAll";
	private static final String WIZSETWANCONNECTION = "WIZSetWanConnection";	

	// Daylight saving and speed test servers
	private static final String GETDAYLIGHTSAVINGSETTING = "GetDaylightSavingSetting";
	private static final String SETDAYLIGHTSAVINGSETTING = "SetDaylightSavingSetting";
	private static final String FINDSPEEDTESTVESTSERVER = "FindSpeedTestVestServer";
	private static final String GETSPEEDTESTBESTSERVERRESULT = "GetSpeedTestBestServerResult";

	//////////////////////////////////////////////////////////////////////////////////////
	// Login error handling
	//////////////////////////////////////////////////////////////////////////////////////
	public LoginErrorListener myLoginErrorHandler = new LoginErrorListener() {
		// Forwards to the connector's own check, so an expired token is the one error this
		// listener reports.
		@Override public boolean isLoginError(boolean fromHttps_ignore) {
			return MeshHttpConnector.this.isLoginError(fromHttps_ignore);
		}
		@Override
		public boolean onLoginError(LoginRequest request, boolean useHttps) {			
			// Feed a failed login result to the current request and resync the login state
			mTxAgent.setResponseData(mTxAgent.getCurrentRequest(), "{\"LoginResult\":\"ERROR\"}");
			ResponseParser.parseBody(mTxAgent.getCurrentRequest(), mTxAgent);
			// Runs after the injected result has been parsed so the login state is resynchronised
			// from that failure.
			syncLoginStatus();			
			return false;
		}
	};
	
	@Override
	public boolean isLoginError(boolean fromHttps_ignore) {
		// Only the exact text ERROR_TOKEN_EXPIRED counts; a missing Result or any other error code
		// gives false. The flag argument is not consulted.
		String result = mTxAgent.getString("Result");
		// Check if login is overdue
		return result != null && result.equals("ERROR_TOKEN_EXPIRED");		
	}

	
    public static boolean login(Context context, String uid
                , String address, int port, String user, String password
                , Handler handler, int what, Boolean newApi) {
        // Registration happens first so the Login parser is in place before the reply arrives.
        checkSuperInit();

        // Creates the shared connector or returns the one already made; in the second case the
        // address and account given here are not applied to it.
        MeshHttpConnector instance = MeshHttpConnector.getInstance(context, uid
            , address, user, password, "" + port);
        // The second flag is whether uid is null, so a login by address alone is configured
        // differently from one that names a UID.
        instance.configConnectionType(false, uid == null);
        // Clears old Login and ForceLogin replies before the new request is queued.
        instance.cancelLoginRequests();

        // A null newApi keeps the API the connector already uses; true selects SSL_PORT 9091 and
        // false OPEN_PORT 9090.
        if (newApi != null) {
            instance.setNewApi(newApi, newApi ? SSL_PORT : OPEN_PORT);
        }
        final String loginPath = instance.getLoginPath();
        final String tag = instance.getLoginTag();
        // Clears the firmware detection flag, so isFwdetNeeded reports false after any login
        // started here.
        instance.fwdetNeeded = false;
        // The body is built once and captured by onStart, which passes it to validateApiHost.
        final String json = instance.getLoginRequestJson(user, password);
        // Queued with no login error listener, the AppConfig retry and timing values, 8000 after
        // them, and whether the address looks like IPv6.
        return requestProc(new LoginRequest(
            tag, loginPath, json, handler, what
          , null, instance, instance
          , AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs
          , 8000, isIPv6(address)) {
            @Override
            public void onStart() {
                // authorizer is the connector passed to the request, cast back to reach the
                // mesh-specific checks.
                MeshHttpConnector home = (MeshHttpConnector) authorizer;
                // If validateApiHost rejects the host the method returns early and leaves loggedIn
                // and cancelled as they were.
                if (!home.validateApiHost(this, json, true)) return;
                loggedIn = true;
                // cancelled takes the connector's current login state, so a request started while
                // already logged in is marked cancelled.
                cancelled = home.isLoggedIn(true);
            }

            @Override
            public Object getResult() {
                // Hands back the connector's HTTP result object, which for Login is what the Login
                // parser produced.
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() { }
        });
    }

    private static boolean isIPv6(String host){
        if(host == null)
            return false;
        // A host with no scheme yields a one-element array, so the last element is the whole
        // string.
        String[] tmp = host.split("://");

        // Whatever follows the scheme is taken as IPv6 when it still holds a colon.
        return tmp[tmp.length - 1].split(":").length > 1;
    }

    /**
     * Only for the old API: with the new API on it logs and returns false without sending
     * anything.
     */
    public static boolean forcelogin(String unused, String host, int port, String user, String password, Handler handler, int what) {
        checkSuperInit();

        // Uses the connector that already exists, so one must have been created first.
        MeshHttpConnector instance = getInstance();
        if (instance.isNewApi()) {
            FileLogger.error("EnMeshHttpConnector", "No force login to new API!");
            return false;
        }

        // Built with JSONObject rather than string concatenation, giving the same three keys as
        // getLoginRequestJson.
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("AdminUsername", user);
            loginParam.put("AdminPassword", password);
            loginParam.put("APPType", 2);
        } catch (JSONException e) {
            if (DEBUG)
                e.printStackTrace();
        }

        // Queued with the plain AppConfig timing and no extra timeout, IPv6 flag or login error
        // listener; the ForceLogin parser builds its result like Login but does not store the
        // token.
        return requestProc(new LoginRequest(
                "ForceLogin", instance.getLoginPath(), loginParam.toString(), handler, what
              , null, instance, instance
              , AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    /**
     * The body is null, so only the command and path reach the device; the reply is parsed into a
     * RadioTable. The connector's login error listener is attached, so an expired token turns into
     * a failed login result.
     */
    public static boolean GetWifiOptList(String host, int port, String user, String password, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        // Without a shared connector nothing is queued and false is returned.
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetWifiOptList", instance.getAppPath(), null, handler, what
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    /**
     * The reply becomes a WifiInfoResponse; its 5G bandwidth reads "-1" when the device sent none,
     * the same value SetWifiInfo uses to leave a band out.
     */
    public static boolean GetWifiInfo(String host, int port, String user, String password, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetWifiInfo", instance.getAppPath(), null, handler, what
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    // A value of -1 (or "-1" for a band's bandwidth) leaves the matching settings out of the request.
    public static boolean SetWifiInfo(String host, int port, String user, String password
            , String ssid, String pwd, int guestWifi, String guestWifiSsid
            , String guestWifiPwd, String WifiBandwith24g, String Wifi24Channel, String Enc24g
            , String EncGuest24g, String WifiBandwith5g, String Wifi5Channel, String Enc5g, String EncGuest5g, String WifiBandwith5g2
            , String Wifi5Channel2, String Enc5g2, String EncGuest5g2, int meshBackhaulINT,
                                            int bandSteerINT,String Wifi5g1SsidStr,String WifiSsid5g2Str,String GuestNetworkSsid5g1Str,String GuestNetworkSsid5g2Str
            , Handler handler, int what) {
        // Registration runs before the connector lookup, as in the other router-level commands.
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        // The admin account and the 2.4G settings are written unconditionally; the band steering,
        // 5G, second 5G and backhaul keys depend on the sentinels below.
        JSONObject wifiParam = new JSONObject();
        try {
            wifiParam.put("AdminUsername", user);
            wifiParam.put("AdminPassword", password);
            wifiParam.put("SSID", ssid);
            wifiParam.put("Password", pwd);
            wifiParam.put("GuestNetworkSwitch", guestWifi);
            wifiParam.put("GuestNetworkSSID", guestWifiSsid);
            wifiParam.put("GuestNetworkPassword", guestWifiPwd);
            wifiParam.put("Wifi24gBandwith", WifiBandwith24g);
            wifiParam.put("Wifi24gChannel", Wifi24Channel);
            wifiParam.put("Wifi24gEncrType", Enc24g);
            wifiParam.put("Wifi24gGuestEncrType", EncGuest24g);

            // A band steering value of -1 drops the Bandsteer key and also the per-band SSID keys
            // inside the 5G blocks.
            if(bandSteerINT!=-1){
                wifiParam.put("Bandsteer", bandSteerINT);
            }

            // WifiBandwith5g and WifiBandwith5g2 must not be null, since equals is called on them.
            // Example: "HT80" here, band steering -1 and "-1" for the second band give the four
            // Wifi5g keys but no Wifi5g1Ssid and no Wifi5g2 key.
            if(!WifiBandwith5g.equals("-1")){
                wifiParam.put( "Wifi5gBandwith", WifiBandwith5g);
                wifiParam.put("Wifi5gChannel", Wifi5Channel);
                wifiParam.put("Wifi5gEncrType", Enc5g);
                wifiParam.put( "Wifi5gGuestEncrType", EncGuest5g);

                // Per-band SSIDs go out only with band steering on and only for a band whose
                // settings are sent.
                if(bandSteerINT!=-1) {
                    wifiParam.put("Wifi5g1Ssid", Wifi5g1SsidStr);
                    wifiParam.put("GuestNetwork5g1SSID", GuestNetworkSsid5g1Str);
                }
            }

            // The second 5G band is handled like the first: four keys, plus its SSIDs when band
            // steering is on.
            if(!WifiBandwith5g2.equals("-1")){
                wifiParam.put( "Wifi5g2Bandwith", WifiBandwith5g2);
                wifiParam.put("Wifi5g2Channel", Wifi5Channel2);
                wifiParam.put("Wifi5g2EncrType", Enc5g2);
                wifiParam.put("Wifi5g2GuestEncrType", EncGuest5g2);



                if(bandSteerINT!=-1) {
                    wifiParam.put("Wifi5g2Ssid", WifiSsid5g2Str);
                    wifiParam.put("GuestNetwork5g2SSID", GuestNetworkSsid5g2Str);
                }
            }

            // -1 leaves MeshBackhaul out of the body.
            if(meshBackhaulINT!=-1)
                wifiParam.put("MeshBackhaul", meshBackhaulINT);

        } catch (JSONException e) {
            // A JSON error is only logged, and only in debug builds; the request is still sent
            // with the keys added before it.
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetWifiInfo...");
                e.printStackTrace();
            }
        }

        // Sent under the router path with the login error listener; the parser answers true only
        // for an OK result.
        return requestProc(new LoginRequest(
                "SetWifiInfo", instance.getAppPath(), wifiParam.toString(), handler, what
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    /**
     * Null body under the router path; the reply becomes a BaseStatus.
     */
    public static boolean GetBaseStatus(String host, int port, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetBaseStatus", instance.getAppPath(), null, handler, what
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    /**
     * mode goes out unchanged as FwAutoUpgrade beside the admin account; the parser returns true
     * only for OK.
     */
    public static boolean SetFWAutoUpgrade(String host, int port, String user
            , String password, int mode, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        JSONObject upgrade = new JSONObject();
        try {
            upgrade.put("AdminUsername", user);
            upgrade.put("AdminPassword", password);
            upgrade.put("FwAutoUpgrade", mode);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetFWAutoUpgrade...");
                e.printStackTrace();
            }
        }
        return requestProc(new LoginRequest(
                "SetFWAutoUpgrade", instance.getAppPath(), upgrade.toString()
                , handler, what, instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    /**
     * Null body; the reply becomes an array of HistoryInfo, one per node listed under
     * HasBeenConnect.
     */
    public static boolean MeshConnectedHistory(String host, int port, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "MeshConnectedHistory", instance.getAppPath(), null, handler, what
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    /**
     * The base default wait is raised to 20 seconds before queuing and set to 5 seconds again when
     * the request stops or delivers its result.
     */
    public static boolean RebootAllDevices(String host, int port, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        // Set before the request exists so the longer wait already covers this request.
        HttpConnectorBase.setDefaultWaitTimeout(20 * 1000);
        // Two tries with 4 * 10000 = 40000 and 2 * 10000 = 20000 in the timing positions instead
        // of the AppConfig values.
        return requestProc(new LoginRequest(
                "RebootAllDevices", instance.getAppPath(), null, handler, what
              , instance.myLoginErrorHandler, instance, instance, 2, 4 * 10000, 2 * 10000) {
            @Override
            public void onStop() {
                // Restores the short wait when the request ends without a result.
                MeshHttpConnector.setDefaultWaitTimeout(5 * 1000);
            }

            @Override
            public Object getResult() {
                // Also restored here, so whichever of onStop or getResult runs puts the wait back
                // to 5 seconds.
                MeshHttpConnector.setDefaultWaitTimeout(5 * 1000);
                return authorizer.getHttpResultObject();
            }
        });
    }

    /**
     * Like Login, onStart checks the host and marks the request logged in; 30000 follows the
     * AppConfig timings. The parser counts ERROR_HOST_UNREACHABLE as success as well as OK.
     */
    public static boolean ResetAllDevices(String host, int port, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "ResetAllDevices", instance.getAppPath(), null, handler, what
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount
              , AppConfig.requestWaitMs, AppConfig.connectTimeoutMs, 30000) {
            @Override
            public void onStart() {
                MeshHttpConnector home = (MeshHttpConnector) authorizer;
                // This validateApiHost form takes no body argument; a rejected host leaves the
                // flags untouched.
                if (!home.validateApiHost(this, true)) return;
                loggedIn = true;
                // cancelled copies the connector's login state, as in the static login.
                cancelled = home.isLoggedIn(true);
            }

            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }

    /**
     * The command sent is GetMeshNodeSimplifyInfo, which selects the parser that builds
     * MeshDeviceEntry nodes; 30000 follows the AppConfig timings.
     */
    public static boolean GetSCMeshNodeSimplifyInfo(String host, int port, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetMeshNodeSimplifyInfo", instance.getAppPath(), null, handler, what
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount
              , AppConfig.requestWaitMs, AppConfig.connectTimeoutMs, 30000) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    public static boolean SetAccountPassword(String host, int channel, String sysadmin, String syspwd
            , String user, String userPwd, String newPassword, Handler handler, int what) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        // Besides the admin account, the body names the account to change with its current and new
        // password.
        JSONObject app = new JSONObject();
        try {
            app.put("AdminUsername", sysadmin);
            app.put("AdminPassword", syspwd);
            app.put("Username", user);
            app.put("CurrentPassword", userPwd);
            app.put("Password", newPassword);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetAccountPassword...");
                e.printStackTrace();
            }
        }
        // Sent under the router path with the login error listener; the parser returns true only
        // for OK.
        return requestProc(new LoginRequest(
                "SetAccountPassword", instance.getAppPath(), app.toString()
                , handler, what, instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    public static boolean SetApWanAllSettings(String host, int port, String user, String password,WanSettings wanSettings, Handler handler, int what) {
        // Unlike most commands it does not call checkSuperInit itself; getInstance() does that
        // before the lookup.
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        JSONObject wanInfo = new JSONObject();
        try {
            wanInfo.put("AdminUsername", user);
            wanInfo.put("AdminPassword", password);
            // WanSettings fields are reused under other names: id goes out as RoutingMode, name as
            // WanType, ssid as Username, password as Password, channel as ConnectionType, security
            // as IPAddress and encryption as SubnetMask.
            wanInfo.put("RoutingMode", wanSettings.id);
            wanInfo.put("WanType", wanSettings.name);
            wanInfo.put("Username", wanSettings.ssid);
            wanInfo.put("Password", wanSettings.password);
            wanInfo.put("ConnectionType", wanSettings.channel);

            wanInfo.put("IPAddress", wanSettings.security);
            wanInfo.put("SubnetMask", wanSettings.encryption);

            // name must not be null. For "Static IP" only Gateway is sent, taken from bssid; for
            // any other type bssid goes out as ServerGateway and token as Gateway.
            if (wanSettings.name.equals("Static IP")){
                wanInfo.put("Gateway", wanSettings.bssid);
            }else {
                wanInfo.put("ServerGateway", wanSettings.bssid);
                wanInfo.put("Gateway", wanSettings.token);
            }

            // mode is sent as AutoDetection and username as IPAddressType; region and country
            // become Primary and Secondary in the nested DNS object.
            wanInfo.put("AutoDetection", wanSettings.mode);
            wanInfo.put("IPAddressType", wanSettings.username);
            JSONObject dns = new JSONObject();
            dns.put("Primary", wanSettings.region);
            dns.put("Secondary", wanSettings.country);
            wanInfo.put("DNS", dns);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetSCWanSettings...");
                e.printStackTrace();
            }
        }
        return requestProc(new LoginRequest(
                "SetApWanAllSettings", instance.getAppPath(), wanInfo.toString(), handler, what
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    /**
     * Null body; the parser builds a WanSettings from the reply, or null when the result is not
     * OK.
     */
    public static boolean GetApWanAllSettings( String host, int port, Handler handler, int what) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetApWanAllSettings", instance.getAppPath(), null, handler, what
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    /**
     * Null body; the reply becomes LanSettings, or null when the result is not OK.
     */
    public static boolean GetLanSettings( String host, int port, Handler handler, int what) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetLanSettings", instance.getAppPath(), null, handler, what
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    public static boolean Logout( String host, int port, Handler handler, int what) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;

        JSONObject loginParam = new JSONObject();
        try {
            // The body carries only APPType 2, the value the login bodies use.
            loginParam.put("APPType", 2);
        } catch (JSONException e) {
            if (DEBUG)
                e.printStackTrace();
        }

        // The Logout parser reports true for any non-empty result, so an error code also counts as
        // logged out.
        return requestProc(new LoginRequest(
                "Logout", instance.getAppPath(), loginParam.toString(), handler, what
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    /**
     * Null body; the parser returns true only for OK.
     */
    public static boolean UpdateMeshNodesInfo( String host, int port, Handler handler, int what) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "UpdateMeshNodesInfo", instance.getAppPath(), null, handler, what
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    // API list
    public static boolean ExecuteFirmwareUpgrade (String host, int port, int action, Handler handler, int what)
    {
        // The connector lookup and the null check share one line; false is returned before any
        // body is built.
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("Action", action);
            // EnableAutoFirmwareUpgrade is false in every body this method sends; action selects
            // the step.
            inobj.put("EnableAutoFirmwareUpgrade", false);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while ExecuteFirmwareUpgrade...");
                e.printStackTrace();
            }
        }
        // This constructor form takes a true flag after the body and no retry or timing values;
        // the reply becomes a FirmwareProgress on OK.
        return requestProc (new HttpConnectorBase.LoginRequest ("ExecuteFirmwareUpgrade", thiz.getAppPath(), inobj.toString(),
                true, handler, what, thiz.myLoginErrorHandler, thiz, thiz) {

            @Override public void onStop ()
            {  }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean DoManualFirmwareUpgrade(int action, String targetMeshIp, final Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            // action also decides how the parser reads the reply: 1, 3 and 5 give a single
            // placeholder entry, other values read DeviceList.
            inobj.put("Action", action);
            inobj.put("TargetMeshIP", targetMeshIp);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while DoManualFirmwareUpgrade...");
                e.printStackTrace();
            }
        }
        // Raises the base default wait to 20000 before the request is queued.
        setDefaultWaitTimeout(20000);
        // Passes 2, 20000 and 20000 in the positions where the mesh calls pass
        // AppConfig.maxRetryCount, requestWaitMs and connectTimeoutMs.
        return requestProc (new HttpConnectorBase.LoginRequest ("DoManualFirmwareUpgrade", thiz.getAppPath(), inobj.toString(),
                handler, what, thiz.myLoginErrorHandler, thiz, thiz, 2, 20000, 20000) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetInternetStatus (String host, int port, Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        // Null body with the true-flag form; the parser returns true for any non-OK result and,
        // for OK, whether InternetStatus is 1.
        return requestProc (new HttpConnectorBase.LoginRequest ("GetInternetStatus", thiz.getAppPath(), null,
                true, handler, what, thiz.myLoginErrorHandler, thiz, thiz) {

            @Override public void onStop ()
            {  }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetCountryCode (int countrycode, Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            // The code is sent as decimal text, for example 840 becomes "840".
            inobj.put("Country", "" + countrycode);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetCountryCode...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetCountryCode", thiz.getAppPath(), inobj.toString(),
                true, handler, what, thiz.myLoginErrorHandler, thiz, thiz) {

            @Override public void onStop ()
            {  }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshDeviceIbeacon (String username, String password, int action, Handler handler, int what)
    {
        // Mesh path with no login error listener, like most mesh commands.
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", password);
            inobj.put("Action", action);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshDeviceIbeacon...");
                e.printStackTrace();
            }
        }
        // The reply becomes a ClientList when ResponseAction is 1 and Boolean true when it is 0 or
        // the result is not OK.
        return requestProc (new HttpConnectorBase.LoginRequest ("GetMeshDeviceIbeacon", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshDeviceIbeacon (
            String username, String password, DeviceInfo3 device, Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", password);
            // advertising becomes 1 or 0; the other DeviceInfo3 fields go out as they are.
            inobj.put("Advertising", device.advertising ? 1 : 0);
            inobj.put("UUID", device.uuid);
            inobj.put("Major", device.major);
            inobj.put("Minor", device.minor);
            inobj.put("Text", device.text);
            inobj.put("TargetMeshMac", device.targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshDeviceIbeacon...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshDeviceIbeacon", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshLedDisabled (String host, int port, String user, String password,
                                               String on, String targetMac,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            // The on text is sent as Brightness for the node at targetMac; the parser returns the
            // raw result string rather than a Boolean.
            inobj.put("Brightness", on);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshLedDisabled...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshLedDisabled", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean CheckMeshWifiTriggerWps (String host, int port, String user, String password,
                                               String targetMac,  Handler handler, int what)
    {
        // Unlike the other mesh-path commands it registers first, clears fwdetNeeded and attaches
        // the login error listener.
        checkSuperInit ();
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;
        thiz.fwdetNeeded = false;
        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while CheckMeshWifiTriggerWps...");
                e.printStackTrace();
            }
        }
        // 30000 follows the AppConfig timings; the reply is the raw result string.
        return requestProc (new HttpConnectorBase.LoginRequest ("CheckMeshWifiTriggerWps", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, thiz.myLoginErrorHandler, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs, 30000) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshWifiTriggerWps (String host, int port, String user, String password,
                                           String targetMac,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshWifiTriggerWps...");
                e.printStackTrace();
            }
        }
        // The parser returns true only for OK.
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshWifiTriggerWps", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshDeviceReboot (String host, int port, String user, String password,
                                           String targetMac,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshDeviceReboot...");
                e.printStackTrace();
            }
        }
        // Targets one node by MAC; the parser returns true only for OK.
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshDeviceReboot", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean DeleteMeshDevice (String host, int port, String user, String password,
                                              String hopcount,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;
        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            // The value named hopcount is sent as TargetMeshMac.
            inobj.put("TargetMeshMac", hopcount);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while DeleteMeshDevice...");
                e.printStackTrace();
            }
        }
        // ERROR_HOST_UNREACHABLE counts as success in the parser, as it does for
        // MeshResetTargetDevice.
        return requestProc (new HttpConnectorBase.LoginRequest ("DeleteMeshDevice", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean MeshResetTargetDevice (String host, int port, String user, String password,
                                            String mac,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            // The node to reset is named by its MAC; the parser treats OK and
            // ERROR_HOST_UNREACHABLE as success.
            inobj.put("TargetMeshMac", mac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while MeshResetTargetDevice...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("MeshResetTargetDevice", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshWifiLocation (String host, int port, String user, String password,
                                           String targetMac, String locationid,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            // locationid is sent as Location for the node at targetMac.
            inobj.put("Location", locationid);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshWifiLocation...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshWifiLocation", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshDeviceUSB (String host, int port, String user, String password,
                                                    String usbSetting, String mac,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            // usbSetting goes out unchanged as USBSettings; the parser returns true only for OK.
            inobj.put("USBSettings", usbSetting);
            inobj.put("TargetMeshMac", mac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshDeviceUSB...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshDeviceUSB", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshDeviceUSB (String host, int port, String user, String password,
                                            String mac,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            inobj.put("TargetMeshMac", mac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshDeviceUSB...");
                e.printStackTrace();
            }
        }
        // The reply becomes a UsbStatus; a non-OK reply gives "000" and false.
        return requestProc (new HttpConnectorBase.LoginRequest ("GetMeshDeviceUSB", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshSimplePeopleInfo (String host, int port, String user, String password,
                                            Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", user);
            inobj.put("MeshAdminPassword", password);
            // All three flags are set, so one reply carries users, clients and rules, which the
            // parser turns into PeopleInfo.
            inobj.put("User", true);
            inobj.put("Client", true);
            inobj.put("Rule", true);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMMeshSimplePeopleInfo...");
                e.printStackTrace();
            }
        }
        // longer wait for this request; restored to 5000 once it finishes or stops
        setDefaultWaitTimeout(20000);
        return requestProc (new HttpConnectorBase.LoginRequest ("GetMeshSimplePeopleInfo", thiz.getAppMeshPath(), inobj.toString(),
                handler, what, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {

            @Override public void onStop ()
            { MeshHttpConnector.setDefaultWaitTimeout (5000); }

            @Override public Object getResult ()
            { MeshHttpConnector.setDefaultWaitTimeout (5000); return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshWifiDisabled (String user, int password, String username, String description,
                                               String wifidisable, String targetMeshIp,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            // The admin account comes from username and description, in that order; wifidisable
            // goes out as WifiSwitch for the node at targetMeshIp.
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("WifiSwitch", wifidisable);
            inobj.put("TargetMeshIP", targetMeshIp);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshWifiDisabled...");
                e.printStackTrace();
            }
        }
        // Uses the true-flag constructor form with no login error listener; the parser returns the
        // raw result string.
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshWifiDisabled", thiz.getAppMeshPath(), inobj.toString(),
                true, handler, what, null, thiz, thiz) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshBasicModeWifiInfo (String user, int password, String username, String description,
                                           String targetMeshIp,  Handler handler, int what)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            // The admin account comes from username and description, as in SetMeshWifiDisabled;
            // the reply becomes an AccessInfo.
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("TargetMeshIP", targetMeshIp);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshBasicModeWifiInfo...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("GetMeshBasicModeWifiInfo", thiz.getAppMeshPath(), inobj.toString(),
                true, handler, what, null, thiz, thiz) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshDeviceClientInfo(String meshAdminUsername, String meshAdminPassword,
            String TargetMeshMac, Handler handler, int msgWhat) {

        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("MeshAdminUsername", meshAdminUsername);
            json.put("MeshAdminPassword", meshAdminPassword);
            json.put("TargetMeshMac", TargetMeshMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while GetMeshDeviceClientInfo...");
                e.printStackTrace();
            }
        }

        // The reply is an EntryLists of four client lists, or the result string itself when it is
        // not OK.
        return requestProc(new LoginRequest("GetMeshDeviceClientInfo",
                httpConnector.getAppMeshPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

	/** 取得 Mesh 使用者清單 */
	public static boolean GetMeshUserProfileList(final String hostname,
						  final int updateTime,
						  String username,
						  String userPassword,
						  Handler handler,
						  int seq) {
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();

		try {
			// The body holds only the admin account; the reply becomes a list of MeshUserProfile,
			// or Boolean false when the result is not OK.
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", userPassword);
		} catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshUserProfileList...");
				e1.printStackTrace();
			}
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetMeshUserProfileList", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};

		return requestProc(request);
	}

	/** 取得 Mesh 使用者資料 */
	public static boolean GetMeshUserProfile(final String host,
											 final int port,
											 String user,
											 String password,
											 final int index,
											 Handler handler,
											 int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();

		try {
			input_jdata.put("MeshAdminUsername", user);
			input_jdata.put("MeshAdminPassword", password);
			// Index picks the profile; the reply becomes a single MeshUserProfile.
			input_jdata.put("Index", index);
		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshUserProfile...");
				e1.printStackTrace();
			}
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetMeshUserProfile", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};

		return requestProc(request);
	}

	/** 取得 Mesh 客戶端資料 */
	public static boolean GetMeshClientProfile(final String host,
											   final int port,
											   String user,
											   String password,
											   final String MAC,
											   Handler handler,
											   int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();

		try {
			input_jdata.put("MeshAdminUsername", user);
			input_jdata.put("MeshAdminPassword", password);
			// MAC selects the client whose profile is returned as a ConnectionConfig.
			input_jdata.put("MAC", MAC);
		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshClientProfile...");
				e1.printStackTrace();
			}
			// Unlike most builders, a JSON error here returns false instead of sending a partial
			// body.
			return false;
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetMeshClientProfile", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 刪除 Mesh 客戶端資料 */
	public static boolean DeleteMeshClientProfile(final String host,
												  final int port,
												  String user,
												  String password,
												  final int index,
												  Handler handler,
												  int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();

		try {
			input_jdata.put("MeshAdminUsername", user);
			input_jdata.put("MeshAdminPassword", password);
			// Index picks the client profile to delete; the parser returns true only for OK.
			input_jdata.put("Index", index);
		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while DeleteMeshClientProfile...");
				e1.printStackTrace();
			}
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("DeleteMeshClientProfile", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 批次刪除 Mesh 客戶端資料 */
	public static boolean DeleteMeshClientProfileList(String host,
													  int port,
													  String user,
													  String password,
													  ArrayList<Integer> indexes,
													  Handler handler,
													  int seq){
		// Null or empty indexes return false before the connector is looked up.
		if(indexes == null || indexes.size() == 0)	return false;

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}

		JSONObject input_jdata = new JSONObject();
		JSONArray indexes_joo = new JSONArray();

		try {
			input_jdata.put("MeshAdminUsername", user);
			input_jdata.put("MeshAdminPassword", password);
			// Each index becomes an array element, for example [3, 5] goes out as "Indexes":[3,5].
			for(int i = 0; i < indexes.size(); i++){
				indexes_joo.put(indexes.get(i));
			}
			input_jdata.put("Indexes", indexes_joo);
		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while DeleteMeshClientProfileList...");
				FileLogger.logException("EnMeshHttpConnector", e1);
			}
			return false;
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("DeleteMeshClientProfileList", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 取得 Mesh 防火牆預設 URL 類別 */
	public static boolean GetMeshFirewallDefaultURLCategory(final String host,
															final int port,
															String username,
															String user_pwd,
															Handler handler,
															int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();
		JSONArray u_array = new JSONArray();


		try {
			// The body holds only the admin account; the reply becomes KeywordLists of social
			// media, search engine, video media and custom URL names.
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", user_pwd);
		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshFirewallDefaultURLCategory...");
				FileLogger.logException("EnMeshHttpConnector", e1);
			}
			return false;
		}

		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetMeshFirewallDefaultURLCategory", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 執行 Mesh 吞吐量測試 */
	public static boolean RunMeshThroughputTest(final String hostname,
												String user_pwd,
												String src_mac,
												String des_mac,
												Handler handler,
												int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();


		try {
			// The value named hostname is sent as MeshAdminUsername; src_mac and des_mac become
			// Source and Destination.
			input_jdata.put("MeshAdminUsername", hostname);
			input_jdata.put("MeshAdminPassword", user_pwd);
			input_jdata.put("Source", src_mac);
			input_jdata.put("Destination", des_mac);

		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while RunMeshThroughputTest...");
				FileLogger.logException("EnMeshHttpConnector", e1);
			}
			return false;
		}

		// The parser returns the result string and logs a warning when it is not OK.
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("RunMeshThroughputTest", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 取得 Mesh 吞吐量測試結果 */
	public static boolean getMeshThroughputTestResult(final String hostname,
													  String user_pwd,
													  String src_mac,
													  Handler handler,
													  int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();


		try {
			input_jdata.put("MeshAdminUsername", hostname);
			input_jdata.put("MeshAdminPassword", user_pwd);
			// Only Source is sent; the reply is a String array, [download, upload] on OK or the
			// result code alone otherwise.
			input_jdata.put("Source", src_mac);

		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while getMeshThroughputTestResult...");
				FileLogger.logException("EnMeshHttpConnector", e1);
			}
		}


		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetMeshThroughputTestResult", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 設定系統時間設定 */
	public static boolean SetSysTimeSetting(String host,
											int port,
											String username,
											String cdf_pwd,
											StatusInfo statusInfo,
											Handler handler,
											int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();
		// Uses the router path with MeshAdmin keys; a JSON error returns false without sending.
		try {
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", cdf_pwd);
			// StatusInfo fields are renamed on the way out: timeZone becomes TimeZoneID and
			// daylightSaving becomes DayLightSavingEn. currentSysTime and cpu are not sent.
			input_jdata.put("AutoDetection", statusInfo.autoDetection);
			input_jdata.put("NtpUsedIndex", statusInfo.ntpUsedIndex);
			input_jdata.put("TimeZoneID", statusInfo.timeZone);
			input_jdata.put("NtpServer", statusInfo.ntpServer);
			input_jdata.put("Year", statusInfo.year);
			input_jdata.put("Month", statusInfo.month);
			input_jdata.put("Day", statusInfo.day);
			input_jdata.put("Hour", statusInfo.hour);
			input_jdata.put("Minute", statusInfo.minute);
			input_jdata.put("Second", statusInfo.second);
			input_jdata.put("DayLightSavingEn", statusInfo.daylightSaving);
		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while SetSysTimeSetting...");
				FileLogger.logException("EnMeshHttpConnector", e1);
			}
			return false;
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("SetSysTimeSetting", instance.getAppPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 取得系統時間設定 */
	public static boolean GetSysTimeSetting(String host,
											int port,
											String username,
											String cdf_pwd,
											Handler handler,
											int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		// Null body; the reply is a TimeSettingInfo on OK and Boolean false otherwise.
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetSysTimeSetting", instance.getAppPath(), null, handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 取得時區能力 */
	public static boolean GetTimeZoneCapability(String host,
												int port,
												String username,
												String cdf_pwd,
												Handler handler,
												int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		// Null body; the reply becomes a TimezoneInfo whose entries are TimeZoneEntry objects.
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetTimeZoneCapability", instance.getAppPath(), null, handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);

	}

	/** 重置所有被封鎖的 Mesh 客戶端 */
	public static boolean ResetAllBlockedMeshClient(String host,
													int port,
													String user,
													String password,
													Handler handler,
													int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject jdata = new JSONObject();

		// The body holds only the admin account; the parser returns true only for OK.
		try {
			jdata.put("MeshAdminUsername", user);
			jdata.put("MeshAdminPassword", password);
		} catch (JSONException e) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while ResetAllBlockedMeshClient...");
				FileLogger.logException("EnMeshHttpConnector", e);
			}
			return false;
		}

		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("ResetAllBlockedMeshClient", instance.getAppMeshPath(), jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);

	}

	/** 封鎖 Mesh 使用者 */
	public static boolean BlockMeshUser(String host,
										int port,
										String user,
										String password,
										int index,
										Boolean block,
										String blockTime,
										Handler handler,
										int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject jdata = new JSONObject();

		try {
			jdata.put("MeshAdminUsername", user);
			jdata.put("MeshAdminPassword", password);
			jdata.put("Index", index);
			// block is a Boolean; org.json removes a key whose value is null, so a null block
			// leaves Block out of the body.
			jdata.put("Block", block);
			jdata.put("BlockTime", blockTime);
		} catch (JSONException e) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while BlockMeshUser...");
				e.printStackTrace();
			}
		}

		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("BlockMeshUser", instance.getAppMeshPath(), jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 封鎖 Mesh 客戶端──帶排程封鎖模式 */
	public static boolean BlockMeshClient(final String host,
										  final int port,
										  String user,
										  String password,
										  final String MAC,
										  boolean block,
										  String blockTime,
										  boolean scheduleBlock,
										  int fromHour,
										  int fromMinute,
										  int toHour,
										  int toMinute,
										  String weekDay,
										  Handler handler,
										  final int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();
		try {
			input_jdata.put("MeshAdminUsername", user);
			input_jdata.put("MeshAdminPassword", password);
			input_jdata.put("MAC", MAC);
			input_jdata.put("Block", block);
			input_jdata.put("BlockTime", blockTime);
			// WeekDay goes out as given; the profile parsers read it back as comma-separated names
			// from WEEKDAYS, for example "Mon,Fri".
			input_jdata.put("ScheduleBlock", scheduleBlock);
			input_jdata.put("FromHour", fromHour);
			input_jdata.put("FromMinute", fromMinute);
			input_jdata.put("ToHour", toHour);
			input_jdata.put("ToMinute", toMinute);
			input_jdata.put("WeekDay", weekDay);
		} catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while BlockMeshClient...");
				e1.printStackTrace();
			}
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("BlockMeshClient", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 封鎖 Mesh 客戶端──一般封鎖模式 */
	public static boolean BlockMeshClient(final String host,
										  final int port,
										  String user,
										  String password,
										  final String MAC,
										  boolean block,
										  String blockTime,
										  Handler handler,
										  final int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();
		try {
			input_jdata.put("MeshAdminUsername", user);
			input_jdata.put("MeshAdminPassword", password);
			input_jdata.put("MAC", MAC);
			input_jdata.put("Block", block);
			// A null blockTime leaves BlockTime out; this form sends none of the schedule keys.
			if(blockTime != null)	input_jdata.put("BlockTime", blockTime);
		} catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while BlockMeshClient...");
				e1.printStackTrace();
			}
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("BlockMeshClient", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 設定 Mesh 客戶端資料 */
	public static boolean SetMeshClientProfile(final String host,
											   final int port,
											   String user,
											   String password,
											   int index,
											   String clietName,
											   String clientMac,
											   int ownerIndex,
											   boolean cameraHighQuality,
											   ArrayList<Integer> indexes,
											   Handler handler,
											   int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();
		try {
			input_jdata.put("MeshAdminUsername", user);
			input_jdata.put("MeshAdminPassword", password);
			input_jdata.put("Index", index);
			input_jdata.put("Name", clietName);
			input_jdata.put("MAC", clientMac);
			// ownerIndex links the client to a user profile, and cameraHighQuality goes out as
			// HighQuality.
			input_jdata.put("OwnerIndex", ownerIndex);
			input_jdata.put("HighQuality", cameraHighQuality);
			JSONArray indexes_joo = new JSONArray();
			// indexes must not be null; each index becomes an entry of Rules, for example [1, 4]
			// gives "Rules":[1,4].
			for(int i = 0; i < indexes.size(); i++){
				indexes_joo.put(indexes.get(i));
			}
			input_jdata.put("Rules", indexes_joo);
		} catch (JSONException e) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshClientProfile...");
				e.printStackTrace();
				return false;
			}
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("SetMeshClientProfile", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.requestWaitMs,
				AppConfig.connectTimeoutMs) {

			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

    public static boolean SetMeshUserProfile(String host, int port, String user, String password,
                                             int index, String name, ArrayList<String> devices, ArrayList<Integer> rules,
                                             Handler handler, int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        JSONArray devs = new JSONArray();
        JSONArray rule = new JSONArray();
        int dn, rn;
        // devices and rules must not be null because their sizes are read first; empty lists still
        // send empty Devices and Rules arrays.
        dn = devices.size();
        rn = rules.size();
        try {
            payload.put("MeshAdminUsername", user);
            payload.put("MeshAdminPassword", password);
            payload.put("Index", index);
            payload.put("Name", name);
            if (dn != 0) {
                for (int i = 0; i < dn; i++) {
                    devs.put(devices.get(i));
                }
            }
            payload.put("Devices", devs);
            if (rn != 0) {
                for (int i = 0; i < rn; i++) {
                    rule.put(rules.get(i));
                }
            }
            payload.put("Rules", rule);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while SetMeshUserProfile...");
                ex.printStackTrace();
            }
        }

        // The value named timeout is passed in the position the other commands use for the message
        // code.
        return requestProc(new HttpConnectorBase.LoginRequest("SetMeshUserProfile", connector.getAppMeshPath(),
                payload.toString(), handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean DeleteMeshUserProfile(String host, int port, String user, String password,
                                                int index, Handler handler, int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", user);
            payload.put("MeshAdminPassword", password);
            // Index picks the user profile to delete; the parser returns true only for OK.
            payload.put("Index", index);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DeleteMeshUserProfile...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("DeleteMeshUserProfile", connector.getAppMeshPath(),
                payload.toString(), handler, what, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });

    }

    public static boolean SetMeshFirewallRule(String host, int port, String adminUsername, String adminPassword,
                                              FirewallRule rule, Handler handler, int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            payload.put("Index", rule.index);
            payload.put("Name", rule.name);
            payload.put("BlockAll", rule.blockAll);
            payload.put("UrlBlockEnable", rule.urlBlockEnabled);

            // Each list field is copied into a new JSONArray, so later changes to the rule do not
            // alter the queued body.
            payload.put("BlockItems", new JSONArray(rule.blockItems));
            payload.put("BlockSocialMediaEnable", rule.blockSocialMedia);
            payload.put("BlockSearchEngineEnable", rule.blockSearchEngine);
            payload.put("BlockVideoMediaEnable", rule.blockVideoMedia);
            payload.put("BlockCustomURLEnable", rule.blockCustomUrl);

            payload.put("BlockSocialMediaList", new JSONArray(rule.socialMediaList));
            payload.put("BlockSearchEngineList", new JSONArray(rule.searchEngineList));
            payload.put("BlockVideoMediaList", new JSONArray(rule.videoMediaList));
            payload.put("BlockCustomURLList", new JSONArray(rule.customUrlList));

            // The schedule keys carry the FirewallRule fields unchanged; weekDays goes out as its
            // text, not the weekDayStatus flags.
            payload.put("ScheduleBlockEnable", rule.scheduleBlockEnabled);
            payload.put("BlockAllTime", rule.blockAllTime);
            payload.put("FromHour", rule.fromHour);
            payload.put("FromMinute", rule.fromMinute);
            payload.put("ToHour", rule.toHour);
            payload.put("ToMinute", rule.toMinute);
            payload.put("WeekDay", rule.weekDays);
            payload.put("Summary", rule.summary);
            payload.put("RelatedUsers", new JSONArray(rule.relatedUsers));
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while SetMeshFirewallRule...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("SetMeshFirewallRule", connector.getAppMeshPath(), payload.toString(),
                handler, what, null, connector, connector, AppConfig.maxRetryCount,
                AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean DeleteMeshFirewallRule(String host, int port, String user,
                                                 String password, int idx, Handler handler,
                                                 int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", user);
            payload.put("MeshAdminPassword", password);
            // Index picks the rule to delete; the parser returns true only for OK.
            payload.put("Index", idx);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DeleteMeshFireWallRule...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("DeleteMeshFirewallRule", connector.getAppMeshPath(),
                payload.toString(), handler, what, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean GetMeshFirewallRuleList(String host, int port, String adminUsername,
                                                  String adminPassword, Handler handler,
                                                  int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername",adminUsername);
            payload.put("MeshAdminPassword",adminPassword);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while GetMeshFirewallRuleList...");
                ex.printStackTrace();
            }
        }
        // The reply is a list of FirewallRule, Boolean false when not OK, or null if any rule
        // fails to parse.
        return requestProc(new HttpConnectorBase.LoginRequest("GetMeshFirewallRuleList", connector.getAppMeshPath(),payload.toString(), handler,
                what,null, connector,connector,AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    /**
     * Sent as Port in the DownloadMeshDeviceFirmware body, beside IP and FILENAME as FilePath.
     */
    private final static int FIRMWARE_PORT = 8086;

    private final static String FIRMWARE_FILENAME = "firmware.img";

    public static boolean DownloadMeshDeviceFirmware(String host, int port, String user,
                                                     String password, String ip, Handler handler,
                                                     int timeout, int priority) {
        // Works on the connector from getDummyInstance(false) rather than getInstance().
        final MeshHttpConnector connector = (MeshHttpConnector) getDummyInstance(false);
        if (connector == null) return false;
        // Address the request to the given device directly
        connector.getHostUrls().setApiHost(host + ":" + port + "/");
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", user);
            payload.put("MeshAdminPassword", password);
            payload.put("IP", ip);
            // IP, this fixed port and the fixed file name tell the node where the firmware image
            // is.
            payload.put("Port", FIRMWARE_PORT);
            payload.put("FilePath", FIRMWARE_FILENAME);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DownloadMeshDeviceFirmware...");
                ex.printStackTrace();
            }
        }

        // This LoginRequest form takes a true flag and a boxed priority. Unlike the requests built
        // on getInstance(), it gets no AppConfig.maxRetryCount, requestWaitMs or connectTimeoutMs.
        return requestProc(new HttpConnectorBase.LoginRequest("DownloadMeshDeviceFirmware", connector.getAppMeshPath(),
                payload.toString(), true, handler, timeout, null, connector, Integer.valueOf(priority)) {
            @Override
            public Object getResult() {
                // Pair2 holds the request's extra value first and the parsed Boolean second.
                final Object httpResultObject = authorizer.getHttpResultObject();
                return new HttpConnectorBase.Pair2(extra, httpResultObject);
            }

            @Override
            public void onStop() {

            }
        });
    }

    public boolean withNewApi() {
        // Exposes isNewApi through a public method.
        return isNewApi();
    }

    public static boolean DownloadMeshDeviceFirmwareStatus(String host, int port, String user,
                                                           String password, String fileSize, Handler handler,
                                                           int timeout, int priority) {
        // Same connector and host handling as DownloadMeshDeviceFirmware.
        final MeshHttpConnector connector = (MeshHttpConnector) getDummyInstance(false);
        if (connector == null) return false;
        // Address the request to the given device directly
        connector.getHostUrls().setApiHost(host + ":" + port + "/");
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", user);
            payload.put("MeshAdminPassword", password);
            // fileSize goes out as the text given; the parser answers true only for OK.
            payload.put("FileSize", fileSize);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DownloadMeshDeviceFirmwareStatus...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("DownloadMeshDeviceFirmwareStatus", connector.getAppMeshPath(),
                payload.toString(), true, handler, timeout, null,
                connector, Integer.valueOf(priority)) {
            @Override
            public Object getResult() {
                // As with the download request, the result is paired with the request's extra
                // value.
                final Object result = authorizer.getHttpResultObject();
                return new HttpConnectorBase.Pair2(extra, result);
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean DoMeshDeviceFirmwareUpgrade(String host, int port, String user,
                                                      String password, Handler handler, int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            // The body holds only the admin account; the parser returns true only for OK.
            payload.put("MeshAdminUsername", user);
            payload.put("MeshAdminPassword", password);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DoMeshDeviceFirmwareUpgrade...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("DoMeshDeviceFirmwareUpgrade", connector.getAppMeshPath(),
                payload.toString(), handler, what, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean RunMeshInternetSpeedTest(String host, int port, String user,
                                                   String password, String mac, Handler handler,
                                                   int what) {
        // An empty url means the body has no URL key.
        return RunMeshInternetSpeedTest(host, port, user, password, "", mac, handler, what);
    }

    /** The same test against the speed test server at url (sent as URL unless null or empty). */
    public static boolean RunMeshInternetSpeedTest(String host, int port, String user,
                                                   String password, String url, String mac, Handler handler,
                                                   int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", user);
            payload.put("MeshAdminPassword", password);
            payload.put("TargetMeshMac", mac);
            // Both null and "" leave URL out.
            if (url != null && !url.isEmpty())
                payload.put("URL", url);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while RunMeshInternetSpeedTest...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("RunMeshInternetSpeedTest", connector.getAppMeshPath(),
                payload.toString(), handler, what, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean GetMeshInternetSpeedTestResult(String host, int port, String user,
                                                         String password, String mac, Handler handler,
                                                         int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", user);
            payload.put("MeshAdminPassword", password);
            // The reply becomes a SpeedTestResult; when not OK its date slot holds the result code
            // and the figures read "--".
            payload.put("TargetMeshMac", mac);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while GetMEshInternetSpeedTestResult...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("GetMeshInternetSpeedTestResult", connector.getAppMeshPath(),
                payload.toString(), handler, what, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean RunMeshTraceRoute(String host, int port, String adminUsername,
                                            String adminPassword, String mac, String destination,
                                            String source, Handler handler, int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            // mac names the node as MeshMAC, with destination and source beside it.
            payload.put("MeshMAC", mac);
            payload.put("Destination", destination);
            payload.put("Source", source);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while RunMeshTraceRoute...");
                ex.printStackTrace();
            }
        }

        // The parser counts ERROR_PROCESS_IS_RUNNING as success, so starting a trace while one
        // runs still reports true.
        return requestProc(new HttpConnectorBase.LoginRequest("RunMeshTraceRoute", connector.getAppMeshPath(),
                payload.toString(), handler, what, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean GetMeshTraceRouteSimpleResult(
            String host, int port, String adminUsername, String adminPassword, String mac,
            String destination, String source, Handler handler, int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            // Sends the same body as RunMeshTraceRoute; the reply is a RouteList on OK and Boolean
            // true otherwise.
            payload.put("MeshMAC", mac);
            payload.put("Destination", destination);
            payload.put("Source", source);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while GetMeshTraceRouteSimpleResult...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("GetMeshTraceRouteSimpleResult", connector.getAppMeshPath(),
                payload.toString(), handler, what, null, connector,
                connector, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean EzSetupBcastPkts(String host, int port, String adminUsername, String adminPassword,
                                           Handler handler, int what) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while EzSetupBcastPkts...");
                ex.printStackTrace();
            }
        }

        // 30000 follows the AppConfig timings. The parser returns an Integer: the device's
        // EzSetupBcastPktsSupportScan, 2 when that is empty, or 3 when the result is not OK.
        return requestProc(new HttpConnectorBase.LoginRequest("EzSetupBcastPkts", connector.getAppMeshPath(), payload.toString(),
                handler, what, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs, 30000) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean EzSetupGetCandidates(String token, int deviceType, String meshAdminUsername,
                                               String meshAdminPassword, Handler handler, int msgWhat) {
        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            // The body holds only the admin account; the reply becomes a DeviceGroup of candidate
            // nodes, or null.
            json.put("MeshAdminUsername", meshAdminUsername);
            json.put("MeshAdminPassword", meshAdminPassword);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while EzSetupGetCandidates...");
                e.printStackTrace();
            }
        }
        return requestProc(new LoginRequest("EzSetupGetCandidates",
                httpConnector.getAppMeshPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }

    public static boolean EzSetupAddMeshNotes(String token, int deviceType, String meshAdminUsername,
            String meshAdminPassword, ArrayList<String> macList, Handler handler, int msgWhat)
    {
        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        JSONArray nodeArray = new JSONArray();
        try {
            json.put("MeshAdminUsername", meshAdminUsername);
            json.put("MeshAdminPassword", meshAdminPassword);

            // Each MAC becomes its own object in MeshNodeList, for example two MACs give
            // [{"MeshMac":m1},{"MeshMac":m2}]. macList must not be null.
            for(int i = 0; i < macList.size(); i++)
            {
            	JSONObject node = new JSONObject();
            	node.put("MeshMac", macList.get(i));
            	nodeArray.put(node);
            }
            json.put("MeshNodeList", nodeArray);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while EzSetupAddMeshNotes...");
                e.printStackTrace();
            }
        }
		// The parser returns true for OK or a running process, the FailList text when there is
		// one, and otherwise the result string.
		return requestProc(new LoginRequest("EzSetupAddMeshNotes",
                httpConnector.getAppMeshPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}
			@Override
			public void onStop() { }
		});
	}

	public static boolean EzSetupGetFailMeshNodes(String host, int port, String user,
            String password, Handler handler, int msgWhat)
    {
        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            // The body holds only the admin account; the reply is the FailList as a list of
            // strings.
            json.put("MeshAdminUsername", user);
            json.put("MeshAdminPassword", password);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while EzSetupGetFailMeshNodes...");
                e.printStackTrace();
            }
        }
		return requestProc(new LoginRequest("EzSetupGetFailMeshNodes",
                httpConnector.getAppMeshPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}
			@Override
			public void onStop() { }
		});
	}

	public static boolean SetMeshUserProfileList(String meshAdminUsername,
            String meshAdminPassword, ArrayList<ChannelInfo> channelList,
            ArrayList<ArrayList<DeviceDetail>> clienList, Handler handler, int msgWhat)
    {
        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        JSONArray userArray = new JSONArray();
        try {
            json.put("MeshAdminUsername", meshAdminUsername);
            json.put("MeshAdminPassword", meshAdminPassword);
            
        	// Pairs channelList entry i with clienList entry i: Index and Name come from the
        	// ChannelInfo, Devices from the address of each DeviceDetail in that group.
        	for (int i = 0; i < channelList.size() - 1; i++) {
        		JSONObject user = new JSONObject();
                
        		user.put("Index", channelList.get(i).id);
        		user.put("Name", channelList.get(i).name);
            	
        		JSONArray clientArray = new JSONArray();            	
            	for (int j = 0; j < clienList.get(i).size(); j++) {
            		clientArray.put(clienList.get(i).get(j).address);
            	}
            	
            	user.put("Devices", clientArray);
			    userArray.put(user);
            }
        	json.put("Users", userArray);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while SetMeshUserProfileList...");
                e.printStackTrace();
            }
        }
		return requestProc(new LoginRequest("SetMeshUserProfileList",
                httpConnector.getAppMeshPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		});
	}

	public static boolean GetMeshFirewallRule(String meshAdminUsername,
            String meshAdminPassword, int index, Handler handler, int msgWhat)
    {
        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("MeshAdminUsername", meshAdminUsername);
            json.put("MeshAdminPassword", meshAdminPassword);
            // Index picks the rule; the reply becomes one FirewallRule, or Boolean false when not
            // OK.
            json.put("Index", index);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while GetMeshFirewallRule...");
                e.printStackTrace();
            }
        }
		return requestProc(new LoginRequest("GetMeshFirewallRule",
                httpConnector.getAppMeshPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		});
	}

    public static boolean WIZGetSysStatus(String host, int port, Handler handler, int msgWhat)
    {
        // Registers first, then sends a null body under the router path with the login error
        // listener.
        checkSuperInit();

        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }

        // isIPv6(host) is passed so the request is made with the IPv6 setting that matches the
        // address.
        return requestProc(new LoginRequest("WIZGetSysStatus",
                httpConnector.getAppPath(),
                null,
                handler, msgWhat,
                httpConnector.myLoginErrorHandler,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs,
                isIPv6(host)) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }

    public static boolean WIZSetWanConnection(String host, String meshAdminUsername, String meshAdminPassword,
       String WanType, String IP, String Mask, String Gateway, String DNS1, String DNS2,
       String Username, String Password, String PPTPUsername, String PPTPPassword, String PPTPGateway, int PPTPConnType,
       String PPTPIP, String PPTPMask, String PPTPGatewayIP,
       String L2TPUsername, String L2TPPassword, String L2TPGateway, int L2TPConnType,
       String L2TPIP, String L2TPMask, String L2TPGatewayIP, int dhcp_mode,
       Handler handler, int msgWhat) {
        checkSuperInit();

        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("WanType", WanType);
            // WanType must not be null. Only the keys of the chosen type are added, so an unlisted
            // type sends WanType alone.
            if (WanType.equals("DHCP")) {
                json.put("DHCPBridgeMode", dhcp_mode);
            } else if (WanType.equals("StaticIP")) {
                json.put("IP", IP);
                json.put("Mask", Mask);
                json.put("Gateway", Gateway);
                json.put("DNS1", DNS1);
                json.put("DNS2", DNS2);
            } else if (WanType.equals("PPPoE")) {
                json.put("Username", Username);
                json.put("Password", Password);
            } else if (WanType.equals("PPTP")) {
                json.put("Username", PPTPUsername);
                json.put("Password", PPTPPassword);
                json.put("Gateway", PPTPGateway);
                json.put("ConnType", PPTPConnType);
                // ConnType 1 adds the fixed addressing keys; PPTPGatewayIP goes out as
                // PPTPGateway, separate from the Gateway key above.
                if(PPTPConnType == 1) {
                    json.put("PPTPIP", PPTPIP);
                    json.put("PPTPMask", PPTPMask);
                    json.put("PPTPGateway", PPTPGatewayIP);
                }
            } else if (WanType.equals("L2TP")) {
                json.put("Username", L2TPUsername);
                json.put("Password", L2TPPassword);
                json.put("Gateway", L2TPGateway);
                json.put("ConnType", L2TPConnType);
                // The L2TP branch mirrors PPTP, with its own key names for the fixed addressing.
                if(L2TPConnType == 1) {
                    json.put("L2TPIP", L2TPIP);
                    json.put("L2TPMask", L2TPMask);
                    json.put("L2TPGateway", L2TPGatewayIP);
                }
            }
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while WIZSetWanConnection...");
                e.printStackTrace();
            }
        }

        // No login error listener here; the parser counts anything other than ERROR or
        // ERROR_ALREADY_CONFIGURED as success.
        return requestProc(new LoginRequest("WIZSetWanConnection",
                httpConnector.getAppPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs,
                isIPv6(host)) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }

    public static boolean WIZSetAll(String host, String adminUsername, String adminPassword,
        String Location, String WifiSSID, String WifiPassword, String WifiCountryCode,
        int timeZoneId, boolean daylight, Map<String, Integer> dayLight,
        Handler handler, int msgWhat)
    {
        checkSuperInit();

        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("AdminUsername", adminUsername);
            json.put("AdminPassword", adminPassword);
            json.put("Location", Location);
            json.put("WifiSSID", WifiSSID);
            json.put("WifiPassword", WifiPassword);
            json.put("WifiCountryCode", WifiCountryCode);
            // The time zone and daylight saving go under the keys SetSysTimeSetting uses.
            json.put("TimeZoneID", timeZoneId);
            json.put("DayLightSavingEn", daylight ? 1 : 0);
            // dayLight must not be null. Its entries are copied after the fixed keys, so an entry
            // with the same name as an earlier key replaces it.
            for (Map.Entry<String, Integer> entry : dayLight.entrySet())
                json.put(entry.getKey(), entry.getValue());
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while WIZSetAll...");
                e.printStackTrace();
            }
        }

        // As with WIZSetWanConnection, only ERROR and ERROR_ALREADY_CONFIGURED count as failure in
        // the parser.
        return requestProc(new LoginRequest("WIZSetAll",
                httpConnector.getAppPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.requestWaitMs,
                AppConfig.connectTimeoutMs,
                isIPv6(host)) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }

    private static void checkSuperInit() {
        // Returns at once after the first run; only the release handler sets the flag back to
        // false.
        if (superInited) {
            return;
        }
        // The flag is set before the work, so a nested call during registration returns
        // immediately.
        superInited = true;

        // With no saved context the app name and version lookup is skipped.
        Context appContext = wAppContext == null ? null : wAppContext.get();
        if (appContext != null) {
            String appName = appContext.getResources().getString(R.string.app_name);
            String appVer = null;
            try {
                // A missing package only logs, leaving the version null in the debug line.
                PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                appVer = pInfo.versionName;
            } catch (final PackageManager.NameNotFoundException e) {
                FileLogger.logException(TAG, e);
            }
            if (DEBUG)
                FileLogger.debug(TAG, "get User-Agent: " + appName + "/" + appVer);
            HttpConnectorBase.setUserAgent(null);
        }
        // fake results
        if (WITH_FAKE) {
            HashMap<String, String> fakeMap = new HashMap<>();
            // mockApiPairs is read as key, value, key, value: each even position holds a command
            // name and the next odd position its reply text.
            for (int i = 0; i < MockApiResponses.mockApiPairs.length; i += 2)
                fakeMap.put(MockApiResponses.mockApiPairs[i], MockApiResponses.mockApiPairs[i + 1]);
            FileLogger.debug(TAG, "with fake results of " + fakeMap.keySet());
            // 1500 is passed with the map; the other branch clears the map and passes 0.
            TransferAgent.setFakeResults(fakeMap, 1500);
        } else {
            FileLogger.debug(TAG, "no fake results");
            TransferAgent.setFakeResults(null, 0);
        }

        // appContext may be null here when no context has been stored yet.
        HttpConnectorBase.setDebug(appContext, DEBUG, DEBUG, DEBUG);

        // Hands the parser map and release handler to the base class; from here on replies for
        // these command names go to getMethodMap's parsers.
        registerSubclass(MeshHttpConnector.class, getMethodMap(), getSubclassReleaseHandler(),
                "YOUR_APP_SERVICE_SECRET");
    }

    private static Callback2 getSubclassReleaseHandler() {
        // When the base class releases the subclass, the flag drops so the next checkSuperInit
        // registers again with a new parser map.
        return new Callback2() {
            @Override
            public void onRelease() {
                superInited = false;
            }
        };
    }

    private static DeviceInfo2 parseLoginInfo(TransferAgent data) {
        // Keys the device may leave out are read as empty strings, so the checks below can use
        // isEmpty.
        String mesh_key = data.getStringOrEmpty("MeshKey");
        String model_name = data.getStringOrEmpty("ModelName");
        // An empty ModelName with a MeshKey present takes NetworkHelper's fixed model constant;
        // with neither, the model stays empty.
        if (model_name.isEmpty() && !mesh_key.isEmpty())
            model_name = NetworkHelper.modelEmr3000;
        int channel = data.getInt("WiFiChannel");
        int countryCode = data.getInt("CountryCode");
        String mesh_id = data.getStringOrEmpty("MeshID");
        String uid = data.getStringOrEmpty("UID");
        Integer modelType = data.getIntOrNull("ModelType");
        // A missing ModelType becomes -1, as does a missing Domain below.
        int int_modelType = modelType == null ? -1 : modelType;
        // A MeshController of "master" becomes "server", any other non-empty value is kept, and an
        // empty one falls back to MeshRole.
        String mesh_master = data.getStringOrEmpty("MeshController");
        if (!mesh_master.isEmpty())
            mesh_master = mesh_master.equals("master") ? "server" : mesh_master;
        else
            mesh_master = data.getStringOrEmpty("MeshRole");
        Integer zone = data.getIntOrNull("Domain");
        int int_zone = zone == null ? -1 : zone;
        String fwVer = data.getStringOrEmpty("FirmwareVersion");
        // An empty firmware version becomes "0.0.0", the same default DeviceInfo2(String) uses.
        if (fwVer.isEmpty())
            fwVer = "0.0.0";
        // srv_type decides newApi: missing gives null, 1 gives true and any other number false.
        Integer srv_type = data.getIntOrNull("srv_type");
        String token = data.getStringOrEmpty("Token");
        // uid is passed second and token third to match the constructor's parameter order.
        return new DeviceInfo2(
                data.resultData,
                uid,
                token,
                srv_type == null ? null : srv_type == 1,
                model_name,
                int_modelType,
                mesh_id,
                mesh_key,
                channel,
                countryCode,
                int_zone,
                mesh_master,
                fwVer);
    }

    public static class FirewallRuleIndex implements Serializable {
        /**
         * code holds the rule's Index from the GetMeshSimplePeopleInfo reply and name its Name.
         */
        public int code;
        public String name;

        public FirewallRuleIndex(int index, String name) {
            this.code = index;
            this.name = name;
        }
    }

    public static class ClientList implements Serializable {
        /**
         * Holds one DeviceInfo3 per DeviceList entry of a GetMeshDeviceIbeacon reply whose
         * ResponseAction is 1.
         */
        public ArrayList<DeviceInfo3> beacons;

        public ClientList(ArrayList<DeviceInfo3> beacons) {
            this.beacons = beacons;
        }
    }

    /**
     * action holds the firmware action code read in DoManualFirmwareUpgrade, not the size of
     * devices. devices is keyed by the IP string of each node.
     */
    public static class GroupInfo implements Serializable {
        public int action;
        public HashMap<String, DeviceInfo> devices;

        public GroupInfo(int action, HashMap<String, DeviceInfo> devices) {
            this.action = action;
            this.devices = devices;
        }
    }

    public static class DeviceInfo implements Serializable {

        /**
         * Filled from each DeviceList entry of DoManualFirmwareUpgrade; blank CheckResult and
         * DownloadResult arrive as "0", a missing OpMode as 0.
         */
        public String checkResult;
        public String downloadResult;
        public String mac;
        public int opMode;

        public DeviceInfo(String checkResult, String downloadResult, String mac, int opMode) {
            this.downloadResult = downloadResult;
            this.checkResult = checkResult;
            this.mac = mac;
            this.opMode = opMode;
        }
    }

    public static class RouteList implements Serializable {
        /**
         * Built by the GetMeshTraceRouteSimpleResult parser with one RouteInfo per TestResult
         * entry, in the order received.
         */
        public ArrayList<RouteInfo> results;

        public RouteList(ArrayList<RouteInfo> results) {
            this.results = results;
        }
    }

    public static class RouteInfo implements Serializable {

        /**
         * mac and traceTime come from each TestResult entry; the parser sets hop, name and
         * deviceType itself.
         */
        public String mac;
        public String traceTime;
        public int hop;
        public String name;
        public int deviceType;

        public RouteInfo(String mac, String traceTime, int hop, String name, int deviceType) {
            this.mac = mac;
            this.traceTime = traceTime;
            this.hop = hop;
            this.name = name;
            this.deviceType = deviceType;
        }
    }

    public static class StringLists {
        /**
         * Filled in social media, search engine, video media, custom URL order by the
         * GetMeshFirewallDefaultURLCategory parser.
         */
        public final ArrayList<String> socialMedia;
        public final ArrayList<String> searchEngine;
        public final ArrayList<String> videoMedia;
        public final ArrayList<String> customUrl;

        public StringLists(ArrayList<String> socialMedia, ArrayList<String> searchEngine, ArrayList<String> videoMedia, ArrayList<String> customUrl) {
            this.socialMedia = socialMedia;
            this.searchEngine = searchEngine;
            this.videoMedia = videoMedia;
            this.customUrl = customUrl;
        }

    }

    public static class TaggedFlag implements Serializable {
        /**
         * A name with one flag; UsbStatus and ConnectResult reuse it.
         */
        public final String name;
        public final boolean enabled;

        public TaggedFlag(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }
    }

    public static class ClientInfo implements Serializable {

        /**
         * Built by the EzSetupGetCandidates parser with name from BluetoothID, mac from LanMac, ip
         * from MeshMac, port 0, model from RegularDomain and deviceType defaulting to 0.
         */
        public String name;
        public String mac;
        public String ip;
        public int port;
        public String model;
        public int deviceType;

        public ClientInfo(String name, String mac, String ip, int port, String model, int deviceType) {
            this.name = name;
            this.mac = mac;
            this.ip = ip;
            this.port = port;
            this.model = model;
            this.deviceType = deviceType;
        }

    }

    public static class DeviceGroup implements Serializable {

        /**
         * groupName holds MasterRegularDomain from the EzSetupGetCandidates reply and devices the
         * candidate list.
         */
        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String groupName, ArrayList<ClientInfo> devices) {
            this.groupName = groupName;
            this.devices = devices;
        }

    }

    public static class StatusInfo implements Serializable {
        /**
         * Used both ways: GetSysTimeSetting fills it, with cpu taken from SupportMethod, and
         * SetSysTimeSetting sends the other fields back.
         */
        public int ntpUsedIndex;
        public int cpu;
        public int timeZone;
        public String ntpServer;
        public int autoDetection;
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int second;
        public String currentSysTime;
        public int daylightSaving;
    }

    public static class SessionInfo implements Serializable {

        /**
         * TimeZoneInfo extends this with the capability list; manualDST comes from ManualDst.
         */
        public boolean manualDST;
        public String currentTime;
        public ArrayList<ItemEntry> items;

        public SessionInfo(boolean manualDST, String currentTime, ArrayList<ItemEntry> items) {
            this.manualDST = manualDST;
            this.currentTime = currentTime;
            this.items = items;
        }

        public SessionInfo() {
        }

        public static class ItemEntry implements Serializable {
            /**
             * id comes from a time zone's ID and label from its Name.
             */
            public int id;
            public String label;

            public ItemEntry(int id, String label) {
                this.id = id;
                this.label = label;
            }

        }
    }

    public static class DeviceSettings implements Serializable {

        /**
         * As SysStatusResult from WIZGetSysStatus: channel is 0 on success and 1 or 2 on failure,
         * ssid holds UID, key WifiSSID, mac WifiPassword, rssi WANTypeDetected, quality
         * SupportedDHCPBridge, and the status and domain fields keep their names.
         */
        public int channel;
        public int wanPortStatus;
        public int internetStatus;
        public String ssid;
        public int regularDomain;
        public String key;
        public String mac;
        public int rssi;
        public int quality;

        public DeviceSettings(int channel, int wanPortStatus, int internetStatus, String ssid, int regularDomain, String key,
                              String mac, int rssi, int quality) {
            this.channel = channel;
            this.wanPortStatus = wanPortStatus;
            this.internetStatus = internetStatus;
            this.ssid = ssid;
            this.regularDomain = regularDomain;
            this.key = key;
            this.mac = mac;
            this.rssi = rssi;
            this.quality = quality;
        }
    }

	/**
	 * Daylight saving rule of the router (GetDaylightSavingSetting, no body); the result is a
	 * DaylightSavingInfo.
	 */
	public static boolean GetDaylightSaving(String host, int port, String user, String password, Handler handler, int what) {
		MeshHttpConnector instance = getInstance();
		if (instance == null) return false;
		// Uses the constant command name, which is also the parser's key in getMethodMap.
		return requestProc(new LoginRequest(GETDAYLIGHTSAVINGSETTING, instance.getAppPath(), null, handler, what,
				instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}
		});
	}

	/** Sends the rule back under the keys GetDaylightSaving reads; the result is a Boolean. */
	public static boolean SetDaylightSaving(String host, int port, String user, String password, DaylightSavingInfo info,
			Handler handler, int what) {
		MeshHttpConnector instance = getInstance();
		if (instance == null) return false;
		JSONObject json = new JSONObject();
		try {
			// A JSON error below is logged, and the request is still sent with the keys added
			// before it.
			json.put("DayLightSavingEn", info.enabled);
			json.put("DayLightSavingStartMonth", info.startMonth);
			json.put("DayLightSavingStartWeek", info.startWeek);
			json.put("DayLightSavingStartDay", info.startWeekday);
			json.put("DayLightSavingStartHour", info.startHour);
			json.put("DayLightSavingEndMonth", info.endMonth);
			json.put("DayLightSavingEndWeek", info.endWeek);
			json.put("DayLightSavingEndDay", info.endWeekday);
			json.put("DayLightSavingEndHour", info.endHour);
		} catch (JSONException e) {
			FileLogger.logException(TAG, e);
		}
		return requestProc(new LoginRequest(SETDAYLIGHTSAVINGSETTING, instance.getAppPath(), json.toString(), handler, what,
				instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}
		});
	}

	/** Starts the router's search for speed test servers; the result is the result string. */
	public static boolean FindSpeedTestVestServer(String user, String password, String mac, Handler handler, int what) {
		// Shares its body with GetSpeedTestBestServerResult through requestSpeedTestServer; only
		// the command differs.
		return requestSpeedTestServer(FINDSPEEDTESTVESTSERVER, user, password, mac, handler, what);
	}

	/** The result is the server list (JSONArray) once found, else the result string. */
	public static boolean GetSpeedTestBestServerResult(String user, String password, String mac, Handler handler, int what) {
		return requestSpeedTestServer(GETSPEEDTESTBESTSERVERRESULT, user, password, mac, handler, what);
	}

	private static boolean requestSpeedTestServer(String command, String user, String password, String mac, Handler handler, int what) {
		// Shared body for both speed test server commands: the admin account and the node's MAC,
		// under the mesh path with no login error listener.
		MeshHttpConnector instance = getInstance();
		if (instance == null) return false;
		JSONObject json = new JSONObject();
		try {
			json.put("MeshAdminUsername", user);
			json.put("MeshAdminPassword", password);
			json.put("TargetMeshMac", mac);
		} catch (JSONException e) {
			FileLogger.logException(TAG, e);
		}
		return requestProc(new LoginRequest(command, instance.getAppMeshPath(), json.toString(), handler, what,
				null, instance, instance, AppConfig.maxRetryCount, AppConfig.requestWaitMs, AppConfig.connectTimeoutMs) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}
		});
	}

    private static HashMap<String, ResponseParser> getMethodMap() {
        // Built afresh on each call; checkSuperInit calls it once per registration. Each parser
        // first rejects a command other than its own by logging and returning null, then calls
        // parseCurrent before reading resultData.
        if (DEBUG)
            FileLogger.debug("EnMeshHttpConnector", "init method map now...");
        HashMap<String, ResponseParser> methodMap = new HashMap<>();
        methodMap.put("Login", new ResponseParser("Login") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                // A login over a UID link switches AppState.debugMode on.
                if (getInstance().getLinkType() == HttpConnectorBase.LinkType.UID) {
                    AppState.debugMode = true;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    // On OK the reply is decoded by parseLoginInfo and stored as the app's
                    // connection config.
                    DeviceInfo2 deviceInfo2 = parseLoginInfo(agent);
                    AppState.setConnectConfig(deviceInfo2);
                    // Only Login stores the token on the agent; the ForceLogin parser below leaves
                    // it unset.
                    agent.setCurrentRequest(deviceInfo2.token);
                    // While the login screen is in progress the raw reply data is returned instead
                    // of the DeviceInfo2.
                    if (!Activity_Login.loginInProgress) {
                        return deviceInfo2;
                    } else {
                        return agent.getResponseData(this.command);
                    }
                } else {
                    // Any non-OK result gives a DeviceInfo2 that carries only the result code.
                    return new DeviceInfo2(agent.resultData);
                }
            }
        });
        methodMap.put("ForceLogin", new ResponseParser("ForceLogin") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                if (getInstance().getLinkType() == HttpConnectorBase.LinkType.UID) {
                    AppState.debugMode = true;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    DeviceInfo2 deviceInfo2 = parseLoginInfo(agent);
                    AppState.setConnectConfig(deviceInfo2);
                    if (!Activity_Login.loginInProgress) {
                        return deviceInfo2;
                    } else {
                        return agent.getResponseData(this.command);
                    }
                } else {
                    return new DeviceInfo2(agent.resultData);
                }
            }
        });
        methodMap.put("RunMeshInternetSpeedTest", new ResponseParser("RunMeshInternetSpeedTest") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Returns the result string as it is, so callers see OK or the error code.
                return agent.resultData;
            }
        });
        methodMap.put("GetMeshInternetSpeedTestResult", new ResponseParser("GetMeshInternetSpeedTestResult") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                String date = agent.getString("Date");
                String upload, download, uploadUnit, downloadUnit;
                if (agent.resultData.equals("OK")) {
                    upload = agent.getString("UploadThroughput");
                    download = agent.getString("DownloadThroughput");
                    uploadUnit = agent.getString("UploadUnit");
                    downloadUnit = agent.getString("DownloadUnit");
                } else {
                    // When the result is not OK, the date slot carries the result code and every
                    // figure and unit reads "--".
                    date = agent.resultData;
                    download = upload = downloadUnit = uploadUnit = "--";
                }
                // The server the test used, its sponsor, and whether a server may be chosen.
                return new SpeedTestResult(agent.resultData, upload, download, uploadUnit, downloadUnit, date,
                        agent.getStringOrEmpty("Sponsor"), agent.getStringOrEmpty("Server"), Boolean.TRUE.equals(agent.getBooleanValue("ServerEnabled")));
            }
        });
        methodMap.put("GetWifiOptList", new ResponseParser("GetWifiOptList") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (!agent.resultData.equalsIgnoreCase("OK")) {
                    return null;
                }
                // The lists are comma-separated text. The 2.4G and 5G lists have no default, so a
                // missing one throws inside the try below and the parser returns null.
                String channel2415data = agent.getString("Wifi24gChannelList");
                String bandwidth2415data = agent.getString("Wifi24gBandwidthList");
                String apenc2415data = agent.getString("Wifi24gEncrTypeList");
                String guestwifienc2415data = agent.getString("Wifi24gGuestEncrTypeList");
                JSONObject channelListAll2415data = agent.getJsonObject("Wifi24gChannelListAll");
                // Per-bandwidth channel lists sit in a nested object; a missing object or key
                // becomes "".
                String ht2015data = parseJSONString(channelListAll2415data, "HT20") == null ? "" : parseJSONString(channelListAll2415data, "HT20");
                String ht20403bss15data = parseJSONString(channelListAll2415data, "HT20_40") == null ? "" : parseJSONString(channelListAll2415data, "HT20_40");
                String ht4015data = parseJSONString(channelListAll2415data, "HT40") == null ? "" : parseJSONString(channelListAll2415data, "HT40");

                String channel3615data = agent.getString("Wifi5gChannelList");
                String bandwidth3615data = agent.getString("Wifi5gBandwidthList");
                String apenc3615data = agent.getString("Wifi5gEncrTypeList");
                String guestwifienc3615data = agent.getString("Wifi5gGuestEncrTypeList");
                JSONObject channelListAll3615data = agent.getJsonObject("Wifi5gChannelListAll");
                String ht2036data = parseJSONString(channelListAll3615data, "HT20") == null ? "" : parseJSONString(channelListAll3615data, "HT20");
                String ht4036data = parseJSONString(channelListAll3615data, "HT40") == null ? "" : parseJSONString(channelListAll3615data, "HT40");
                String ht8036data = parseJSONString(channelListAll3615data, "HT80") == null ? "" : parseJSONString(channelListAll3615data, "HT80");

                // The second 5G band's lists default to "", so a device without that band still
                // parses, giving one-element arrays of -1 and ENC_UNKNOWN.
                String channel3655data = agent.getString("Wifi5g2ChannelList") == null ? "" : agent.getString("Wifi5g2ChannelList");
                String bandwidth3655data = agent.getString("Wifi5g2BandwidthList") == null ? "" : agent.getString("Wifi5g2BandwidthList");
                String apenc3655data = agent.getString("Wifi5g2EncrTypeList") == null ? "" : agent.getString("Wifi5g2EncrTypeList");
                String guestwifienc3655data = agent.getString("Wifi5g2GuestEncrTypeList") == null ? "" : agent.getString("Wifi5g2GuestEncrTypeList");
                JSONObject channelListAll3655data = agent.getJsonObject("Wifi5g2ChannelListAll");
                String ht2036551data = parseJSONString(channelListAll3655data, "HT20") == null ? "" : parseJSONString(channelListAll3655data, "HT20");
                String ht4036551data = parseJSONString(channelListAll3655data, "HT40") == null ? "" : parseJSONString(channelListAll3655data, "HT40");
                String ht8036551data = parseJSONString(channelListAll3655data, "HT80") == null ? "" : parseJSONString(channelListAll3655data, "HT80");

                int[] channel2415 = null;
                String[] bandwidth2415 = null;
                EncryptionType[] apenc2415 = null;
                EncryptionType[] guestwifienc2415 = null;

                int[] channel3615 = null;
                String[] bandwidth3615 = null;
                EncryptionType[] apenc3615 = null;
                EncryptionType[] guestwifienc3615 = null;

                int[] channel3655 = null;
                String[] bandwidth3655 = null;
                EncryptionType[] apenc3655 = null;
                EncryptionType[] guestwifienc3655 = null;

                int[] ht2015 = null;
                int[] ht20403bss15 = null;
                int[] ht4015 = null;

                int[] ht2036 = null;
                int[] ht4036 = null;
                int[] ht8036 = null;

                int[] ht2036552 = null;
                int[] ht4036552 = null;
                int[] ht8036552 = null;
                try {
                    //ap 2.4G
                    String[] channel2415117 = channel2415data.split(",");
                    channel2415 = new int[channel2415117.length];
                    for (int i = 0; i < channel2415117.length; i++) {
                        channel2415[i] = getChannel(channel2415117[i]);
                    }

                    String[] bandwidth117 = bandwidth2415data.split(",");
                    bandwidth2415 = bandwidth117;

                    String[] apenc117 = apenc2415data.split(",");
                    apenc2415 = new EncryptionType[apenc117.length];
                    for (int i = 0; i < apenc117.length; i++) {
                        // Each token goes through getEncryptionType(String), so an unknown token
                        // becomes ENC_UNKNOWN rather than failing.
                        apenc2415[i] = getEncryptionType(apenc117[i]);
                    }

                    String[] guestwifienc117 = guestwifienc2415data.split(",");
                    guestwifienc2415 = new EncryptionType[guestwifienc117.length];
                    for (int i = 0; i < guestwifienc117.length; i++) {
                        guestwifienc2415[i] = getEncryptionType(guestwifienc117[i]);
                    }

                    //ap 5G
                    String[] channel2655117 = channel3615data.split(",");
                    channel3615 = new int[channel2655117.length];
                    for (int i = 0; i < channel2655117.length; i++) {
                        channel3615[i] = getChannel(channel2655117[i]);
                    }

                    String[] bandwidth2655117 = bandwidth3615data.split(",");
                    bandwidth3615 = bandwidth2655117;

                    String[] apenc2655117 = apenc3615data.split(",");
                    apenc3615 = new EncryptionType[apenc2655117.length];
                    for (int i = 0; i < apenc2655117.length; i++) {
                        apenc3615[i] = getEncryptionType(apenc2655117[i]);
                    }

                    String[] guestwifienc2655117 = guestwifienc3615data.split(",");
                    guestwifienc3615 = new EncryptionType[guestwifienc2655117.length];
                    for (int i = 0; i < guestwifienc2655117.length; i++) {
                        guestwifienc3615[i] = getEncryptionType(guestwifienc2655117[i]);
                    }

                    //ap 5G-2
                    String[] channel2665117 = channel3655data.split(",");
                    channel3655 = new int[channel2665117.length];
                    for (int i = 0; i < channel2665117.length; i++) {
                        channel3655[i] = getChannel(channel2665117[i]);
                    }

                    String[] bandwidth2665117 = bandwidth3655data.split(",");
                    bandwidth3655 = bandwidth2665117;

                    String[] apenc2665117 = apenc3655data.split(",");
                    apenc3655 = new EncryptionType[apenc2665117.length];
                    for (int i = 0; i < apenc2665117.length; i++) {
                        apenc3655[i] = getEncryptionType(apenc2665117[i]);
                    }

                    String[] guestwifienc2665117 = guestwifienc3655data.split(",");
                    guestwifienc3655 = new EncryptionType[guestwifienc2665117.length];
                    for (int i = 0; i < guestwifienc2665117.length; i++) {
                        guestwifienc3655[i] = getEncryptionType(guestwifienc2665117[i]);
                    }

                    // 2.4G channels per bandwidth
                    String[] ht20151117 = ht2015data.split(",");
                    ht2015 = new int[ht20151117.length];
                    for (int i = 0; i < ht20151117.length; i++) {
                        ht2015[i] = getChannel(ht20151117[i]);
                    }

                    String[] ht20403bss152117 = ht20403bss15data.split(",");
                    ht20403bss15 = new int[ht20403bss152117.length];
                    for (int i = 0; i < ht20403bss152117.length; i++) {
                        ht20403bss15[i] = getChannel(ht20403bss152117[i]);
                    }

                    String[] ht40201152117 = ht4015data.split(",");
                    ht4015 = new int[ht40201152117.length];
                    for (int i = 0; i < ht40201152117.length; i++) {
                        ht4015[i] = getChannel(ht40201152117[i]);
                    }

                    // 5G channels per bandwidth
                    String[] ht36151117 = ht2036data.split(",");
                    ht2036 = new int[ht36151117.length];
                    for (int i = 0; i < ht36151117.length; i++) {
                        ht2036[i] = getChannel(ht36151117[i]);
                    }

                    String[] ht402036151117 = ht4036data.split(",");
                    ht4036 = new int[ht402036151117.length];
                    for (int i = 0; i < ht402036151117.length; i++) {
                        ht4036[i] = getChannel(ht402036151117[i]);
                    }

                    String[] ht802036151117 = ht8036data.split(",");
                    ht8036 = new int[ht802036151117.length];
                    for (int i = 0; i < ht802036151117.length; i++) {
                        ht8036[i] = getChannel(ht802036151117[i]);
                    }

                    // 5G-2 channels per bandwidth
                    String[] ht365510117 = ht2036551data.split(",");
                    ht2036552 = new int[ht365510117.length];
                    for (int i = 0; i < ht365510117.length; i++) {
                        ht2036552[i] = getChannel(ht365510117[i]);
                    }

                    String[] ht4036551510117 = ht4036551data.split(",");
                    ht4036552 = new int[ht4036551510117.length];
                    for (int i = 0; i < ht4036551510117.length; i++) {
                        ht4036552[i] = getChannel(ht4036551510117[i]);
                    }

                    String[] ht80365510117 = ht8036551data.split(",");
                    ht8036552 = new int[ht80365510117.length];
                    for (int i = 0; i < ht80365510117.length; i++) {
                        ht8036552[i] = getChannel(ht80365510117[i]);
                    }

                    // RadioTable slots in order: main, guest and channel data per band, then the
                    // per-bandwidth channel lists for 2.4G, 5G and the second 5G.
                    return new RadioTable(channel2415, bandwidth2415, apenc2415, guestwifienc2415,
                            channel3615, bandwidth3615, apenc3615, guestwifienc3615,
                            channel3655, bandwidth3655, apenc3655, guestwifienc3655,
                            ht2015, ht20403bss15, ht4015, ht2036, ht4036, ht8036, ht2036552, ht4036552, ht8036552);
                } catch (Exception e) {
                    // Any parse failure logs and gives null for the whole table.
                    FileLogger.logException("EnMeshHttpConnector", e);
                    return null;
                }
            }
        });
        methodMap.put("GetWifiInfo", new ResponseParser("GetWifiInfo") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                String result = agent.resultData;
                if (result.equalsIgnoreCase("OK")) {
                    // A missing regularDomain becomes 0.
                    int regularDomain = agent.getIntOrNull("regularDomain") != null ? agent.getIntOrNull("regularDomain") : 0;
                    String wifiSsid = agent.getString("WifiSsid");
                    String wifiKey = agent.getString("WifiKey");
                    String guestNetworkStatus = agent.getString("WirelessGuestNetworkStatus");
                    String guestSsid = agent.getString("WifiGuestSsid");
                    String guestKey = agent.getString("WifiGuestKey");
                    String bandwidth24g = agent.getString("Wifi24gBandwith");
                    String channel24g = agent.getString("Wifi24gChannel");
                    String encrType24g = agent.getString("Wifi24gEncrType");
                    String guestEncrType24g = agent.getString("Wifi24gGuestEncrType");
                    // "-1" marks a missing 5G setting, the same sentinel SetWifiInfo uses to skip
                    // a band.
                    String bandwidth5g = "-1";
                    if (agent.getString("Wifi5gBandwith") != null) {
                        bandwidth5g = agent.getString("Wifi5gBandwith");
                    }
                    String channel5g = "-1";
                    if (agent.getString("Wifi5gChannel") != null) {
                        channel5g = agent.getString("Wifi5gChannel");
                    }
                    String channel5gCurrent = "-1";
                    if (agent.getString("Wifi5gChannelCurrent") != null) {
                        channel5gCurrent = agent.getString("Wifi5gChannelCurrent");
                    }
                    String encrType5g = agent.getString("Wifi5gEncrType");
                    String guestEncrType5g = agent.getString("Wifi5gGuestEncrType");
                    String bandwidth5g2 = "-1";
                    if (agent.getString("Wifi5g2Bandwith") != null) {
                        bandwidth5g2 = agent.getString("Wifi5g2Bandwith");
                    }
                    String channel5g2 = "-1";
                    if (agent.getString("Wifi5g2Channel") != null) {
                        channel5g2 = agent.getString("Wifi5g2Channel");
                    }
                    // 如果設為空 則看主5g 的設定
                    String encrType5g2 = "-1";
                    if (agent.getString("Wifi5g2EncrType") != null) {
                        encrType5g2 = agent.getString("Wifi5g2EncrType");
                    } else
                        encrType5g2 = agent.getString("Wifi5gEncrType");
                    String guestEncrType5g2 = "-1";
                    if (agent.getString("Wifi5g2GuestEncrType") != null) {
                        guestEncrType5g2 = agent.getString("Wifi5g2GuestEncrType");
                    } else
                        guestEncrType5g2 = agent.getString("Wifi5gGuestEncrType");
                    // Missing MeshBackhaul and Bandsteer become -1, a missing 5GRadioStatus "00"
                    // and a missing SupportSeparateSsid false.
                    int meshBackhaul = agent.getIntOrNull("MeshBackhaul") != null ? agent.getIntOrNull("MeshBackhaul") : -1;
                    String status5g = agent.getString("5GRadioStatus") != null ? agent.getString("5GRadioStatus") : "00";
                    boolean separateSsid = agent.getBooleanValue("SupportSeparateSsid") != null ? agent.getBooleanValue("SupportSeparateSsid") : false;
                    int bandSteering = agent.getIntOrNull("Bandsteer") != null ? agent.getIntOrNull("Bandsteer") : -1;
                    // Missing per-band SSIDs become empty strings.
                    String ssid5g1 = agent.getString("Wifi5g1Ssid") == null ? "" : agent.getString("Wifi5g1Ssid");
                    String ssid5g2 = agent.getString("Wifi5g2Ssid") == null ? "" : agent.getString("Wifi5g2Ssid");
                    String guestSsid5g1 = agent.getString("GuestNetwork5g1SSID") == null ? "" : agent.getString("GuestNetwork5g1SSID");
                    String guestSsid5g2 = agent.getString("GuestNetwork5g2SSID") == null ? "" : agent.getString("GuestNetwork5g2SSID");
                    return new WifiInfoResponse(result, regularDomain, wifiSsid, wifiKey, guestNetworkStatus, guestSsid, guestKey, bandwidth24g, channel24g, encrType24g, guestEncrType24g, bandwidth5g, channel5g, channel5gCurrent, encrType5g,
                            guestEncrType5g, bandwidth5g2, channel5g2, encrType5g2, guestEncrType5g2, meshBackhaul, status5g, separateSsid, bandSteering, ssid5g1, ssid5g2, guestSsid5g1, guestSsid5g2);
                } else if (!result.isEmpty()) {
                    // A non-OK result that is not empty gives a WifiInfoResponse carrying only
                    // that code; an empty result gives null.
                    return new WifiInfoResponse(result);
                }
                return null;
            }
        });
        methodMap.put("SetWifiInfo", new ResponseParser("SetWifiInfo") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Boolean true only for OK.
                Boolean success=false;
                if (agent.resultData.equals("OK")) {
                    success = true;
                }
                return success;

            }
        });
        methodMap.put("GetBaseStatus", new ResponseParser("GetBaseStatus") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // The result code is read from GetBaseStatusResult. AutoFWUpgrade is unboxed into
                // an int, so the reply must carry it.
                String result = agent.getString("GetBaseStatusResult");
                String externalIP = agent.getString("ExternalIP");
                String mainIP = agent.getString("MainIP");
                String fwtversion = agent.getString("FwVersion");
                String uptime = agent.getString("UpTime");
                String productCode = agent.getString("ProductCode");
                int fwUpgrade = agent.getIntOrNull("AutoFWUpgrade");
                return new BaseStatus(result, externalIP, mainIP, fwtversion, uptime, productCode, fwUpgrade);
            }
        });
        methodMap.put("MeshConnectedHistory", new ResponseParser("MeshConnectedHistory") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    // A missing HasBeenConnect array gives a single placeholder entry with
                    // "size=0" in both text slots.
                    JSONArray data = agent.getJsonArray("HasBeenConnect");
                    if (data == null) {
                        return new HistoryInfo[]{new HistoryInfo("size=0", "size=0", 0, "")};
                    }
                    int connectsize = data.length();
                    ConnectionTarget[] connectionTarget = new HistoryInfo[connectsize];
                    for (int i = 0; i < connectsize; i++) {
                        try {
                            JSONObject obj = data.getJSONObject(i);
                            String BTMac = obj.getString("Mac");
                            String Location = obj.getString("Location");
                            int type = obj.getInt("DeviceType");
                            // A present ModelName is lowercased; without it a fixed model name is
                            // used unchanged.
                            if (obj.has("ModelName")) {
                                String Model = obj.getString("ModelName").toLowerCase();
                                connectionTarget[i] = new HistoryInfo(BTMac, Location, type, Model);
                            } else {
                                String Model = "EMR3000";
                                connectionTarget[i] = new HistoryInfo(BTMac, Location, type, Model);
                            }
                        } catch (Exception e) {
                            FileLogger.logException("EnMeshHttpConnector", e);
                            // A bad entry marks the whole result as ERROR and returns one entry
                            // holding the exception text.
                            agent.resultData = "ERROR";
                            return new HistoryInfo[]{new HistoryInfo("" + e, "=0", 0, "")};
                        }
                    }
                    return connectionTarget;
                } else
                    return new HistoryInfo[]{new HistoryInfo("ERROR", "ERROR", 0, "")};
            }
        });
        methodMap.put("RebootAllDevices", new ResponseParser("RebootAllDevices") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("ResetAllDevices", new ResponseParser("ResetAllDevices") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Unreachable counts as success as well as OK.
                if (agent.resultData.equals("OK") || (agent.resultData.equals("ERROR_HOST_UNREACHABLE"))) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetFWAutoUpgrade", new ResponseParser("SetFWAutoUpgrade") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetMeshLedDisabled", new ResponseParser("SetMeshLedDisabled") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Returns the raw result string, so callers compare it themselves.
                return agent.resultData;
            }
        });
        methodMap.put("SetMeshWifiDisabled", new ResponseParser("SetMeshWifiDisabled") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                return agent.resultData;
            }
        });
        methodMap.put("CheckMeshWifiTriggerWps", new ResponseParser("CheckMeshWifiTriggerWps") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                return agent.resultData;
            }
        });
        methodMap.put("SetMeshWifiTriggerWps", new ResponseParser("SetMeshWifiTriggerWps") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetMeshDeviceReboot", new ResponseParser("SetMeshDeviceReboot") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetMeshWifiLocation", new ResponseParser("SetMeshWifiLocation") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("GetMeshBasicModeWifiInfo", new ResponseParser("GetMeshBasicModeWifiInfo") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // The result code is read from getMeshBasicModeWifiInfoResult; the reply becomes
                // an AccessInfo.
                String errorcode = agent.getString("getMeshBasicModeWifiInfoResult");
                String LedStatus = agent.getString("LedStatus");
                String WiFiStatus = agent.getString("WiFiStatus");
                return new AccessInfo(errorcode, LedStatus, WiFiStatus);
            }
        });
        methodMap.put("GetMeshNodeSimplifyInfo", new ResponseParser("GetMeshNodeSimplifyInfo") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A non-OK result gives null.
                if (!agent.resultData.equals("OK")) {
                    return null;
                }
                JSONArray data = agent.getJsonArray("MeshNodesList");
                // A missing MeshNodesList gives one placeholder node with "error" as id and name.
                if (data == null) {
                    return new MeshDeviceEntry[]{new MeshDeviceEntry("error", "error", "", "", "", "", "", "", 0, 0, 0, 0, 0, "", 0, "", "")};
                }
                int nodesize = data.length();
                MeshNodeInfo[] nodes = new MeshDeviceEntry[nodesize];
                for (int i = 0; i < nodesize; i++) {
                    try {
                        JSONObject eachData = null;
                        try {
                            eachData = data.getJSONObject(i);
                        } catch (JSONException e) {
                            FileLogger.logException("EnMeshHttpConnector", e);
                        }

                        // A missing DeviceType becomes "0", which setProductType turns into
                        // productType 0.
                        String deviceType = !eachData.has("DeviceType") ? "0" : eachData.optString("DeviceType");
                        String DeviceName = !eachData.has("DeviceName") ? "" : eachData.optString("DeviceName").toLowerCase();
                        // LocationName, when present, replaces the lowercased DeviceName as the
                        // node's name.
                        DeviceName = eachData.has("LocationName") ? eachData.optString("LocationName") : DeviceName;
                        String controller = "";
                        // MeshController wins when non-empty, with "master" mapped to "server";
                        // otherwise MeshRole is used.
                        if (eachData.optString("MeshController").isEmpty()) {
                            if (eachData.optString("MeshRole") != null) {
                                controller = eachData.optString("MeshRole");
                            } else
                                controller = "server";
                        } else {
                            if (!eachData.optString("MeshController").equals("master")) {
                                controller = eachData.optString("MeshController");
                            } else
                                controller = "server";
                        }
                        // A missing MeshRole defaults to "server" here.
                        String meshRole = !eachData.has("MeshRole") ? "server" : eachData.optString("MeshRole");
                        String lANIPAddress = !eachData.has("LANIPAddress") ? "" : eachData.optString("LANIPAddress");
                        String lANMacAddress = !eachData.has("MacAddress") ? "" : eachData.optString("MacAddress");
                        // WAN MAC first, then LAN MAC, then the plain MAC address
                        String lANMac;
                        if (!eachData.has("WANMacAddress")) {
                            if (eachData.has("LANMacAddress")) {
                                lANMac = eachData.optString("LANMacAddress");
                            } else
                                lANMac = lANMacAddress;
                        } else {
                            lANMac = eachData.optString("WANMacAddress");
                        }
                        String UID = !eachData.has("UID") ? "" : eachData.optString("UID");
                        int meshRssi = eachData.optInt("MaxRSSI");
                        int EnableSSID2g = eachData.optInt("WiFiStatus");
                        int DevicesConnectedNumber = eachData.optInt("DevicesConnectedNumber");
                        int LedStatus = eachData.optInt("LedStatus");
                        // A missing TQ becomes 0 and a missing NextHopRssi -1.
                        int TQ = parseJSONInteger(eachData, "TQ") == null ? 0 :parseJSONInteger(eachData, "TQ");
                        String version = !eachData.has("FullFwVersion") ? "" : eachData.optString("FullFwVersion");
                        int upstreamRssi = parseJSONInteger(eachData, "NextHopRssi") == null ? -1 :parseJSONInteger(eachData, "NextHopRssi");
                        String upstreamDevice = !eachData.has("NextHopMac") ? "" : eachData.optString("NextHopMac");
                        String modle = !eachData.has("DeviceName") ? "" : eachData.optString("DeviceName").toLowerCase();
                        // The generic MeshNodeInfo slots are filled in order: type holds the
                        // controller, mac the mesh role, ip the LAN IP, netmask the chosen MAC,
                        // gateway MacAddress, dns UID, x MaxRSSI, y WiFiStatus, z the client
                        // count, rotation LedStatus, level TQ, label the firmware, count the
                        // upstream RSSI, tag the upstream MAC and note the model.
                        MeshNodeInfo meshNodeInfo = new MeshDeviceEntry(deviceType, DeviceName, controller, meshRole, lANIPAddress, lANMac, lANMacAddress, UID, meshRssi, EnableSSID2g, DevicesConnectedNumber, LedStatus, TQ, version, upstreamRssi, upstreamDevice, modle);
                        nodes[i] = meshNodeInfo;
                    } catch (Exception e) {
                        FileLogger.logException("EnMeshHttpConnector", e);
                        // Any failure marks the result ERROR and drops every node parsed so far.
                        agent.resultData = "ERROR";
                        return null;
                    }

                }
                return nodes;
            }
        });
        methodMap.put("SetAccountPassword", new ResponseParser("SetAccountPassword") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetApWanAllSettings", new ResponseParser("SetApWanAllSettings") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Boolean true only for OK.
                if (agent.resultData.equals("OK")) {
                    return true;
                }
                return false;
            }
        });
        methodMap.put("GetApWanAllSettings", new ResponseParser("GetApWanAllSettings") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                Boolean success = false;

                FileLogger.error("ok allright", agent + "");

                if (agent.resultData.equals("OK")) {
                    // RoutingMode, ConnectionType and AutoDetection are unboxed, so an OK reply
                    // must carry all three.
                    int RoutingMode = agent.getIntOrNull("RoutingMode");
                    String WanType = agent.getString("WanType");
                    String Username = agent.getString("Username");
                    String Password = agent.getString("Password");
                    int ConnectionType = agent.getIntOrNull("ConnectionType");
                    String IPAddress = agent.getString("IPAddress");
                    // The optional address fields default to "0".
                    String IPAddressOpt = agent.getString("IPAddressOpt") == null ? "0" : agent.getString("IPAddressOpt");
                    String SubnetMask = agent.getString("SubnetMask");
                    String SubnetMaskOpt = agent.getString("SubnetMaskOpt") == null ? "0" : agent.getString("SubnetMaskOpt");
                    String Gateway = agent.getString("Gateway");
                    String GatewayOpt = agent.getString("GatewayOpt") == null ? "0" : agent.getString("GatewayOpt");
                    int AutoDetection = agent.getIntOrNull("AutoDetection");
                    JSONObject DNSObj = agent.getJsonObject("DNS");
                    String Primary = parseJSONString(DNSObj, "Primary");
                    String Secondary = parseJSONString(DNSObj, "Secondary");
                    String ipTypeONE = agent.getString("IPType").isEmpty() ? "0" : agent.getString("IPType");
                    String sgOne = agent.getString("ServerGateway") == null ? "0" : agent.getString("ServerGateway");
                    String sgOptOne = agent.getString("ServerGatewayOpt") == null ? "0" : agent.getString("ServerGatewayOpt");
                    // A missing WANIPAddress falls back to IPAddress.
                    String wanipOne = agent.getString("WANIPAddress") == null ? IPAddress : agent.getString("WANIPAddress");
                    success = true;
                    // Slot order matches the WanSettings javadoc: IPType, ServerGateway, the three
                    // options, ServerGatewayOpt, then WANIPAddress.
                    return new WanSettings(RoutingMode, WanType, Username, Password, ConnectionType, IPAddress, SubnetMask, Gateway, AutoDetection, Primary, Secondary, ipTypeONE, sgOne, IPAddressOpt, SubnetMaskOpt, GatewayOpt, sgOptOne, wanipOne);
                } else {
                    return null;
                }
            }
        });
        methodMap.put("GetLanSettings", new ResponseParser("GetLanSettings") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    // LanSettings slots: DHCP end IP, lease time, server flag, start IP, domain
                    // name, LAN IP, subnet mask.
                    String DHCPEndIP = agent.getString("DHCPEndIP");
                    String DHCPLeaseTime = agent.getString("DHCPLeaseTime");
                    boolean DHCPServerEnabled = agent.getBooleanValue("DHCPServerEnabled");
                    String DHCPStartIP = agent.getString("DHCPStartIP");
                    String DomainName = agent.getString("DomainName");
                    String IPAddress = agent.getString("IPAddress");
                    String SubnetMask = agent.getString("SubnetMask");
                    return new LanSettings(DHCPEndIP, DHCPLeaseTime, DHCPServerEnabled, DHCPStartIP, DomainName, IPAddress, SubnetMask);
                } else {
                    return null;
                }
            }
        });
        methodMap.put("ExecuteFirmwareUpgrade", new ResponseParser("ExecuteFirmwareUpgrade") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    // NewFirmware and DownloadStatus are unboxed, so an OK reply must carry both.
                    boolean newFirmware = agent.getBooleanValue("NewFirmware");
                    int downloadStatus = agent.getIntOrNull("DownloadStatus");
                    String size = agent.getString("FileSize");
                    String date = agent.getString("release_date");
                    String changeLog = agent.getString("change_log");
                    String Version = agent.getString("version");
                    return new FirmwareProgress(newFirmware, downloadStatus, size, date, changeLog, Version);
                } else {
                    return null;
                }
            }
        });
        methodMap.put("DoManualFirmwareUpgrade", new ResponseParser("DoManualFirmwareUpgrade") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    // The action comes from ResponseAction when that key is present and from
                    // Action otherwise. Assigning to int unboxes it, so the chosen key must hold a
                    // value. Example: with ResponseAction absent and Action = 2, the DeviceList
                    // branch below runs and action becomes 2.
                    int action = agent.getIntOrNull(agent.getIntOrNull("ResponseAction") == null ? "Action" : "ResponseAction");
                    HashMap<String, DeviceInfo> devices = new HashMap<>();
                    // Actions 1, 3 and 5 give a single placeholder entry keyed by "".
                    if (action == 1 || action == 3 || action == 5) {
                        devices.put("", new DeviceInfo("", "", "", 0));
                    } else {
                        JSONArray dataObj = agent.getJsonArray("DeviceList");
                        if (dataObj != null) {
                            try {
                                for (int i = 0; i < dataObj.length(); i++) {
                                    JSONObject anObjectFromArray = null;
                                    try {
                                        anObjectFromArray = dataObj.getJSONObject(i);
                                    } catch (JSONException e) {
                                        FileLogger.logException("EnMeshHttpConnector", e);
                                    }
                                    // Blank results become "0" and blank Mac or IP "".
                                    String DownloadResult = anObjectFromArray.optString("DownloadResult").isEmpty() ? "0" : anObjectFromArray.optString("DownloadResult");
                                    String CheckResult = anObjectFromArray.optString("CheckResult").isEmpty() ? "0" : anObjectFromArray.optString("CheckResult");
                                    String Mac = anObjectFromArray.optString("Mac").isEmpty() ? "" : anObjectFromArray.optString("Mac");
                                    String IP = anObjectFromArray.optString("IP").isEmpty() ? "" : anObjectFromArray.optString("IP");
                                    // Entries are keyed by IP, so two entries with the same IP
                                    // leave only the later one.
                                    if (anObjectFromArray.has("OpMode")) {
                                        int OpMode = anObjectFromArray.optInt("OpMode");
                                        devices.put(IP, new DeviceInfo(CheckResult, DownloadResult, Mac, OpMode));
                                        continue;
                                    }
                                    int OpMode = 0;
                                    devices.put(IP, new DeviceInfo(CheckResult, DownloadResult, Mac, OpMode));
                                }
                            } catch (Exception e) {
                                FileLogger.logException("EnMeshHttpConnector", e);
                                agent.resultData = "ERROR";
                                return null;
                            }
                        } else
                            devices.put("", new DeviceInfo("", "", "", 0));
                    }
                    return new MeshInfo(action, devices);
                } else if (agent.resultData.equals("ERROR_PROCESS_IS_RUNNING")) {
                    int action = agent.getIntOrNull(agent.getIntOrNull("ResponseAction") == null ? "Action" : "ResponseAction");
                    HashMap<String, DeviceInfo> devices = new HashMap<>();
                    devices.put("ERROR_PROCESS_IS_RUNNING", new DeviceInfo("ERROR_PROCESS_IS_RUNNING", "ERROR_PROCESS_IS_RUNNING", "ERROR_PROCESS_IS_RUNNING", 0));
                    return new MeshInfo(action, devices);
                } else
                    return null;
            }
        });
        methodMap.put("UpdateMeshNodesInfo", new ResponseParser("UpdateMeshNodesInfo") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetMeshDeviceUSB", new ResponseParser("SetMeshDeviceUSB") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("GetMeshDeviceUSB", new ResponseParser("GetMeshDeviceUSB") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Defaults used when the result is not OK.
                String usbitem = "000";
                boolean enable = false;
                if (agent.resultData.equals("OK")) {
                    usbitem = agent.getString("USBSettings");
                    // HiddenSSID "1" sets the flag; any other value or none clears it.
                    enable = agent.getString("HiddenSSID") == null ? false : agent.getString("HiddenSSID").equals("1");
                }
                return new UsbStatus(usbitem, enable);
            }
        });
        methodMap.put("DeleteMeshDevice", new ResponseParser("DeleteMeshDevice") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK") || agent.resultData.equals("ERROR_HOST_UNREACHABLE")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("MeshResetTargetDevice", new ResponseParser("MeshResetTargetDevice") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK") || agent.resultData.equals("ERROR_HOST_UNREACHABLE")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("GetMeshSimplePeopleInfo", new ResponseParser("GetMeshSimplePeopleInfo") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A non-OK result gives Boolean false, not null.
                if (!agent.resultData.equals("OK"))
                    return false;

                ArrayList<ChannelInfo> users = new ArrayList<>();
                ArrayList<DeviceDetail> devices = new ArrayList<>();
                ArrayList<FirewallRuleIndex> rules = new ArrayList<>();
                // Users, Clients and Rules are read in turn; a failing entry in any of them makes
                // the whole result null.
                JSONArray data = agent.getJsonArray("Users");
                int number = data.length();
                if (number != 0) {
                    for (int i = 0; i < number; i++) {
                        try {
                            JSONObject user = data.getJSONObject(i);
                            Integer index = parseJSONInteger(user, "Index");
                            String name = parseJSONString(user, "Name");
                            boolean blockActivated, scheduleBlockActivated;
                            // Block is unboxed, so a user missing it throws and the catch turns
                            // the reply into null.
                            boolean block = parseJSONBoolean(user, "Block");
                            blockActivated = parseJSONBoolean(user, "BlockActivated") == null ? false : parseJSONBoolean(user, "BlockActivated");
                            scheduleBlockActivated = parseJSONBoolean(user, "ScheduleBlockActivated") == null ? false : parseJSONBoolean(user, "ScheduleBlockActivated");
                            users.add(new ChannelInfo(index, name, block, blockActivated, scheduleBlockActivated));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                JSONArray client = agent.getJsonArray("Clients");
                int clientcount = client.length();
                if (clientcount != 0) {
                    for (int i = 0; i < clientcount; i++) {
                        try {
                            JSONObject clients = client.getJSONObject(i);
                            Integer index = parseJSONInteger(clients, "Index");
                            String name = parseJSONString(clients, "Name");
                            String mac = parseJSONString(clients, "Mac");
                            boolean block = parseJSONBoolean(clients, "Block");
                            boolean isGuest = parseJSONBoolean(clients, "IsGuest") == null ? false : parseJSONBoolean(clients, "IsGuest");
                            boolean scheduleBlock = parseJSONBoolean(clients, "ScheduleBlock");
                            boolean blockActivated = parseJSONBoolean(clients, "BlockActivated");
                            boolean scheduleBlockActivated = parseJSONBoolean(clients, "ScheduleBlockActivated") == null ? false : parseJSONBoolean(clients, "ScheduleBlockActivated");
                            boolean status = parseJSONBoolean(clients, "Status");
                            // A missing OwnerIndex becomes 0, Location "--" and LocationMAC "".
                            Integer ownerIndex = parseJSONInteger(clients, "OwnerIndex") == null ? 0 : parseJSONInteger(clients, "OwnerIndex");
                            String location = parseJSONString(clients, "Location") == null ? "--" : parseJSONString(clients, "Location");
                            String locationMAC = parseJSONString(clients, "LocationMAC") == null ? "" : parseJSONString(clients, "LocationMAC");
                            // online is false for every client built here.
                            devices.add(new DeviceDetail(index, name, mac, block, isGuest, scheduleBlock, blockActivated, scheduleBlockActivated, status, ownerIndex, false, location, locationMAC));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                JSONArray rule = agent.getJsonArray("Rules");
                int rulecount = rule.length();
                if (rulecount != 0) {
                    for (int i = 0; i < rulecount; i++) {
                        try {
                            JSONObject rulees = rule.getJSONObject(i);
                            Integer index = parseJSONInteger(rulees, "Index");
                            String name = parseJSONString(rulees, "Name");
                            rules.add(new FirewallRuleIndex(index, name));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                // PeopleInfo holds the user, client and rule lists in that order.
                return new PeopleInfo(users, devices, rules);
            }
        });
        methodMap.put("GetMeshUserProfileList", new ResponseParser("GetMeshUserProfileList") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A non-OK result gives Boolean false.
                if (!agent.resultData.equals("OK")) {
                    return false;
                }
                ArrayList<MeshUserProfile> users = new ArrayList<>();
                JSONArray dataObj = agent.getJsonArray("Users");
                int listSize = dataObj.length();
                if (listSize != 0) {
                    for (int i = 0; i < listSize; i++) {
                        try {
                            JSONObject data = dataObj.getJSONObject(i);
                            Integer index = parseJSONInteger(data, "Index");
                            String name = parseJSONString(data, "Name");
                            // enabled holds the Block flag.
                            Boolean enable = parseJSONBoolean(data, "Block");
                            ArrayList<Integer> devices = new ArrayList<>();
                            ArrayList<String> deviceMACs = new ArrayList<>();
                            ArrayList<Integer> rules = new ArrayList<>();
                            boolean blockActivated, scheduleBlockActivated;
                            blockActivated = parseJSONBoolean(data, "BlockActivated") == null ? false : parseJSONBoolean(data, "BlockActivated");
                            scheduleBlockActivated = parseJSONBoolean(data, "ScheduleBlockActivated") == null ? false : parseJSONBoolean(data, "ScheduleBlockActivated");
                            // Devices, DeviceMACs and Rules are each read from the entry; a bad
                            // element makes the whole result null.
                            JSONArray list = parseJSONArray(data, "Devices");
                            int size = list.length();
                            if (size != 0) {
                                for (int f1 = 0; f1 < size; f1++) {
                                    try {
                                        Integer index2 = list.getInt(f1);
                                        devices.add(index2);
                                    } catch (Exception e) {
                                        return null;
                                    }
                                }
                            }
                            list = parseJSONArray(data, "DeviceMACs");
                            size = list.length();
                            if (size != 0) {
                                for (int f1 = 0; f1 < size; f1++) {
                                    try {
                                        String deviceMAC = list.getString(f1);
                                        deviceMACs.add(deviceMAC);
                                    } catch (Exception e) {
                                        return null;
                                    }
                                }
                            }
                            list = parseJSONArray(data, "Rules");
                            size = list.length();
                            if (size != 0) {
                                for (int f1 = 0; f1 < size; f1++) {
                                    try {
                                        Integer item = list.getInt(f1);
                                        rules.add(item);
                                    } catch (Exception e) {
                                        return null;
                                    }
                                }
                            }
                            users.add(new MeshUserProfile(index, name, enable, blockActivated, scheduleBlockActivated, devices, deviceMACs, rules));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                return users;
            }
        });
        methodMap.put("GetMeshUserProfile", new ResponseParser("GetMeshUserProfile") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A non-OK result gives Boolean false.
                if (!agent.resultData.equals("OK"))
                    return false;

                Integer index = agent.getIntOrNull("Index");
                String name = agent.getString("Name");
                Boolean enable = agent.getBooleanValue("Block");
                ArrayList<Integer> devices = new ArrayList<>();
                ArrayList<String> deviceMACs = new ArrayList<>();
                ArrayList<Integer> rules = new ArrayList<>();
                boolean blockActivated, scheduleBlockActivated;
                blockActivated = agent.getBooleanValue("BlockActivated") == null ? false : agent.getBooleanValue("BlockActivated");
                scheduleBlockActivated = agent.getBooleanValue("ScheduleBlockActivated") == null ? false : agent.getBooleanValue("ScheduleBlockActivated");
                // Devices, DeviceMACs and Rules must be present as arrays.
                JSONArray array = agent.getJsonArray("Devices");
                int size = array.length();
                if (size != 0) {
                    for (int i = 0; i < size; i++) {
                        try {
                            Integer item = array.getInt(i);
                            devices.add(item);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                array = agent.getJsonArray("DeviceMACs");
                size = array.length();
                if (size != 0) {
                    for (int i = 0; i < size; i++) {
                        try {
                            String deviceMAC = array.getString(i);
                            deviceMACs.add(deviceMAC);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                array = agent.getJsonArray("Rules");
                size = array.length();
                if (size != 0) {
                    for (int i = 0; i < size; i++) {
                        try {
                            Integer item = array.getInt(i);
                            rules.add(item);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                return new MeshUserProfile(index, name, enable, blockActivated, scheduleBlockActivated, devices, deviceMACs, rules);
            }
        });
        methodMap.put("GetMeshClientProfile", new ResponseParser("GetMeshClientProfile") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                ConnectionConfig config = null;
                // On OK the reply fills every ConnectionConfig field; Owner, OwnerIndex and
                // OwnerBlock default to "", 0 and false.
                if (agent.resultData.equals("OK")) {
                    Integer index = agent.getIntOrNull("Index");
                    String ip = agent.getString("IP");
                    String mac = agent.getString("MAC");
                    String name = agent.getString("Name");
                    Boolean status = agent.getBooleanValue("Status");
                    Boolean highQuality = agent.getBooleanValue("HighQuality") == null ? false : agent.getBooleanValue("HighQuality");
                    Boolean block = agent.getBooleanValue("Block");
                    String startTime = agent.getString("StartDate");
                    String blockTime = agent.getString("BlockTime");
                    Boolean scheduleBlock = agent.getBooleanValue("ScheduleBlock");
                    String relativeUser = agent.getString("Owner") == null ? "" : agent.getString("Owner");
                    Integer fromHour = agent.getIntOrNull("FromHour");
                    Integer fromMinute = agent.getIntOrNull("FromMinute");
                    Integer toHour = agent.getIntOrNull("ToHour");
                    Integer toMinute = agent.getIntOrNull("ToMinute");
                    String weekDays = agent.getString("WeekDay");
                    Integer relativeUserIndex = agent.getIntOrNull("OwnerIndex") == null ? 0 : agent.getIntOrNull("OwnerIndex");
                    Boolean relativeUserBlock = agent.getBooleanValue("OwnerBlock") == null ? false : agent.getBooleanValue("OwnerBlock");
                    boolean blockActivated, scheduleBlockActivated;
                    blockActivated = agent.getBooleanValue("BlockActivated") == null ? false : agent.getBooleanValue("BlockActivated");
                    scheduleBlockActivated = agent.getBooleanValue("ScheduleBlockActivated") == null ? false : agent.getBooleanValue("ScheduleBlockActivated");
                    String connectedHostName = agent.getString("ConnectedHostName")==null ? "" : agent.getString("ConnectedHostName");
                    // Rules must be present; OwnerRules may be missing and then gives an empty
                    // array.
                    JSONArray rulesObj = agent.getJsonArray("Rules");
                    int[] rules = new int[rulesObj.length()];
                    for (int i = 0; i < rulesObj.length(); i++)
                        rules[i] = rulesObj.optInt(i);
                    int[] relativeUserRules;
                    if(agent.getJsonArray("OwnerRules")==null)
                        relativeUserRules = new int[0];
                    else {
                        rulesObj = agent.getJsonArray("OwnerRules");
                        relativeUserRules = new int[rulesObj.length()];
                        for (int i = 0; i < rulesObj.length(); i++)
                            relativeUserRules[i] = rulesObj.optInt(i);
                    }
                    String[] weekDaysObj;
                    try {
                        // A missing WeekDay is caught and leaves every day false.
                        weekDaysObj = weekDays.split(",");
                    } catch (Exception e) {
                        FileLogger.logException("EnMeshHttpConnector", e);
                        weekDaysObj = null;
                    }
                    boolean[] weekDayStatus = new boolean[7];
                    // Example: "Mon,Sun" sets flags 0 and 6, since WEEKDAYS runs from Monday to
                    // Sunday.
                    for (int i = 0; i < weekDayStatus.length; i++) {
                        weekDayStatus[i] = false;
                        if (weekDaysObj != null)
                            for (int f = 0; f < weekDaysObj.length; f++)
                                if (weekDaysObj[f].equalsIgnoreCase(WEEKDAYS[i]))
                                    weekDayStatus[i] = true;
                    }
                    config = new ConnectionConfig(agent.resultData, index, name, ip, mac, block, startTime, blockTime, scheduleBlock, fromHour, fromMinute, toHour, toMinute, weekDayStatus, status, highQuality, relativeUser, relativeUserIndex, relativeUserBlock, relativeUserRules, blockActivated, scheduleBlockActivated,connectedHostName,rules);
                    return config;
                } else if (!agent.resultData.isEmpty()) {
                    return new ConnectionConfig(agent.resultData);
                }
                return config;
            }
        });
        methodMap.put("DeleteMeshClientProfile", new ResponseParser("DeleteMeshClientProfile") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("DeleteMeshClientProfileList", new ResponseParser("DeleteMeshClientProfileList") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetSysTimeSetting", new ResponseParser("SetSysTimeSetting") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("GetSysTimeSetting", new ResponseParser("GetSysTimeSetting") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                boolean success = false;
                if (agent.resultData.equals("OK")) {
                    // Built as TimeSettingInfo so callers can cast to that name; the int fields
                    // are unboxed, so each key must be present.
                    StatusInfo statusInfo = new TimeSettingInfo();
                    statusInfo.ntpUsedIndex = agent.getIntOrNull("NtpUsedIndex");
                    // cpu holds SupportMethod.
                    statusInfo.cpu = agent.getIntOrNull("SupportMethod");
                    statusInfo.timeZone = agent.getIntOrNull("TimeZoneID");
                    statusInfo.ntpServer = agent.getString("NtpServer");
                    statusInfo.autoDetection = agent.getIntOrNull("AutoDetection");
                    statusInfo.year = agent.getIntOrNull("Year");
                    statusInfo.month = agent.getIntOrNull("Month");
                    statusInfo.day = agent.getIntOrNull("Day");
                    statusInfo.hour = agent.getIntOrNull("Hour");
                    statusInfo.minute = agent.getIntOrNull("Minute");
                    statusInfo.second = agent.getIntOrNull("Second");
                    statusInfo.currentSysTime = agent.getString("CurrentSysTime");
                    statusInfo.daylightSaving = agent.getIntOrNull("DayLightSavingEn");
                    success = true;
                    return statusInfo;
                } else
                    return success;
            }
        });
        methodMap.put("GetTimeZoneCapability", new ResponseParser("GetTimeZoneCapability") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                boolean success = false;
                // A non-OK result gives Boolean false.
                if (!agent.resultData.equals("OK"))
                    return success;
                boolean manualDST = agent.getBooleanValue("ManualDst");
                String currentTime = agent.getString("CurrentTime");
                ArrayList<SessionInfo.ItemEntry> items = new ArrayList<>();
                JSONArray timeZones = agent.getJsonArray("TimeZones");
                int listSize = timeZones.length();
                if (listSize != 0) {
                    for (int i = 0; i < listSize; i++) {
                        try {
                            JSONObject record = timeZones.getJSONObject(i);
                            Integer id = parseJSONInteger(record, "ID");
                            String label = parseJSONString(record, "Name");
                            // Entries are built as TimeZoneEntry so the TimeZoneInfo constructor
                            // can cast them.
                            items.add(new TimeZoneInfo.TimeZoneEntry(id, label));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                return new TimezoneInfo(manualDST, currentTime, items);
            }
        });
        methodMap.put("ResetAllBlockedMeshClient", new ResponseParser("ResetAllBlockedMeshClient") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("BlockMeshUser", new ResponseParser("BlockMeshUser") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("BlockMeshClient", new ResponseParser("BlockMeshClient") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetMeshClientProfile", new ResponseParser("SetMeshClientProfile") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetMeshUserProfile", new ResponseParser("SetMeshUserProfile") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("DeleteMeshUserProfile", new ResponseParser("DeleteMeshUserProfile") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("DeleteMeshFirewallRule", new ResponseParser("DeleteMeshFirewallRule") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetMeshFirewallRule", new ResponseParser("SetMeshFirewallRule") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("GetMeshFirewallRuleList", new ResponseParser("GetMeshFirewallRuleList") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A non-OK result gives Boolean false.
                if (!agent.resultData.equals("OK")) {
                    return false;
                }

                ArrayList<FirewallRule> rules = new ArrayList<>();
                JSONArray ruleObjs = agent.getJsonArray("Rules");
                int listSize = ruleObjs.length();
                if (listSize != 0) {
                    for (int i = 0; i < listSize; i++) {
                        try {
                            JSONObject obj = ruleObjs.getJSONObject(i);
                            Integer index = parseJSONInteger(obj, "Index");
                            String name = parseJSONString(obj, "Name");
                            // block site
                            Boolean blockAll = parseJSONBoolean(obj, "BlockAll");
                            Boolean urlBlockEnable = parseJSONBoolean(obj, "UrlBlockEnable");
                            ArrayList<String> blockItems = new ArrayList<>();
                            // Every list key must be present: a missing one makes parseJSONArray
                            // return null, length throws, and the result becomes null.
                            JSONArray array = parseJSONArray(obj, "BlockItems");
                            if (array.length() != 0) {
                                for (int k = 0; k < array.length(); k++) {
                                    String item = array.getString(k);
                                    blockItems.add(item);
                                }
                            }

                            // block feature
                            Boolean blockSocialMediaEnable = parseJSONBoolean(obj, "BlockSocialMediaEnable");
                            Boolean blockSearchEngineEnable = parseJSONBoolean(obj, "BlockSearchEngineEnable");
                            Boolean blockVideoMediaEnable = parseJSONBoolean(obj, "BlockVideoMediaEnable");
                            Boolean blockCustomUrlEnable = parseJSONBoolean(obj, "BlockCustomURLEnable");
                            ArrayList<String> blockSocialMediaList = new ArrayList<>();
                            array = parseJSONArray(obj, "BlockSocialMediaList");
                            int chunkSize = array.length();
                            if (chunkSize != 0) {
                                for (int k = 0; k < chunkSize; k++) {
                                    String item = array.getString(k);
                                    blockSocialMediaList.add(item);
                                }
                            }
                            ArrayList<String> blockSearchEngineList = new ArrayList<>();
                            array = parseJSONArray(obj, "BlockSearchEngineList");
                            if (array.length() != 0) {
                                for (int k = 0; k < array.length(); k++) {
                                    String item = array.getString(k);
                                    blockSearchEngineList.add(item);
                                }
                            }
                            ArrayList<String> blockVideoMediaList = new ArrayList<>();
                            array = parseJSONArray(obj, "BlockVideoMediaList");
                            if (array.length() != 0) {
                                for (int k = 0; k < array.length(); k++) {
                                    String item = array.getString(k);
                                    blockVideoMediaList.add(item);
                                }
                            }
                            ArrayList<String> blockCustomUrlList = new ArrayList<>();
                            array = parseJSONArray(obj, "BlockCustomURLList");
                            if (array.length() != 0) {
                                for (int k = 0; k < array.length(); k++) {
                                    String item = array.getString(k);
                                    blockCustomUrlList.add(item);
                                }
                            }

                            // schedule block
                            Boolean scheduleBlockEnable = parseJSONBoolean(obj, "ScheduleBlockEnable");
                            Boolean blockAllTime = parseJSONBoolean(obj, "BlockAllTime");
                            Integer fromHour = parseJSONInteger(obj, "FromHour");
                            Integer fromMinute = parseJSONInteger(obj, "FromMinute");
                            Integer toHour = parseJSONInteger(obj, "ToHour");
                            Integer toMinute = parseJSONInteger(obj, "ToMinute");
                            String summary = parseJSONString(obj, "Summary");
                            String weekDays = parseJSONString(obj, "WeekDay");
                            String[] weekDaysObj;
                            try {
                                // A missing WeekDay leaves every day false.
                                weekDaysObj = weekDays.split(",");
                            } catch (Exception e) {
                                FileLogger.logException("EnMeshHttpConnector", e);
                                weekDaysObj = null;
                            }
                            boolean[] weekDayStatus = new boolean[7];
                            for (int j = 0; j < weekDayStatus.length; j++) {
                                weekDayStatus[j] = false;
                                if (weekDaysObj != null)
                                    for (int k = 0; k < weekDaysObj.length; k++)
                                        if (weekDaysObj[k].equalsIgnoreCase(MeshHttpConnector.WEEKDAYS[j]))
                                            weekDayStatus[j] = true;
                            }

                            // related users
                            ArrayList<Integer> relatedUsers = new ArrayList<>();
                            JSONArray userIndexArray = parseJSONArray(obj, "RelatedUsers");
                            int userIndexSize = userIndexArray.length();
                            if (userIndexSize != 0) {
                                for (int k = 0; k < userIndexSize; k++) {
                                    Integer userIndex = userIndexArray.getInt(k);
                                    relatedUsers.add(userIndex);
                                }
                            }

                            // The Boolean and Integer values are unboxed by the FirewallRule
                            // constructor, so each rule must carry them all.
                            rules.add(new MeshHttpConnector.FirewallRule(index, name,
                                    blockAll, blockItems, urlBlockEnable,
                                    blockSocialMediaEnable, blockSearchEngineEnable, blockVideoMediaEnable, blockCustomUrlEnable,
                                    blockSocialMediaList, blockSearchEngineList, blockVideoMediaList, blockCustomUrlList,
                                    scheduleBlockEnable, blockAllTime, fromHour, fromMinute, toHour, toMinute,
                                    weekDays, weekDayStatus, summary, relatedUsers));
                        } catch (Exception e) {
                            // One bad rule drops the whole list.
                            return null;
                        }
                    }
                }
                return rules;
            }
        });
        methodMap.put("GetMeshFirewallRule", new ResponseParser("GetMeshFirewallRule") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A non-OK result gives Boolean false.
                if (!agent.resultData.equals("OK"))
                    return false;

                Integer index = agent.getIntOrNull("Index");
                String name = agent.getString("Name");
                // block site
                Boolean blockAll = agent.getBooleanValue("BlockAll");
                Boolean urlBlockEnable = agent.getBooleanValue("UrlBlockEnable");
                ArrayList<String> blockItems = new ArrayList<>();
                JSONArray itemArray = agent.getJsonArray("BlockItems");
                // Unlike the list parser, missing arrays here stay empty.
                if ((itemArray != null) && (itemArray.length() != 0)) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            String item = itemArray.getString(i);
                            blockItems.add(item);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }

                // block feature
                Boolean blockSocialMediaEnable = agent.getBooleanValue("BlockSocialMediaEnable");
                Boolean blockSearchEngineEnable = agent.getBooleanValue("BlockSearchEngineEnable");
                Boolean blockVideoMediaEnable = agent.getBooleanValue("BlockVideoMediaEnable");
                Boolean blockCustomUrlEnable = agent.getBooleanValue("BlockCustomURLEnable");
                ArrayList<String> blockSocialMediaList = new ArrayList<>();
                itemArray = agent.getJsonArray("BlockSocialMediaList");
                if ((itemArray != null) && (itemArray.length() != 0)) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            String item = itemArray.getString(i);
                            blockSocialMediaList.add(item);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                ArrayList<String> blockSearchEngineList = new ArrayList<>();
                itemArray = agent.getJsonArray("BlockSearchEngineList");
                if ((itemArray != null) && (itemArray.length() != 0)) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            String item = itemArray.getString(i);
                            blockSearchEngineList.add(item);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                ArrayList<String> blockVideoMediaList = new ArrayList<>();
                itemArray = agent.getJsonArray("BlockVideoMediaList");
                if ((itemArray != null) && (itemArray.length() != 0)) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            String item = itemArray.getString(i);
                            blockVideoMediaList.add(item);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                ArrayList<String> blockCustomUrlList = new ArrayList<>();
                itemArray = agent.getJsonArray("BlockCustomURLList");
                if ((itemArray != null) && (itemArray.length() != 0)) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            String item = itemArray.getString(i);
                            blockCustomUrlList.add(item);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }

                // schedule block
                Boolean scheduleBlockEnable = agent.getBooleanValue("ScheduleBlockEnable");
                Boolean blockAllTime = agent.getBooleanValue("BlockAllTime");
                Integer fromHour = agent.getIntOrNull("FromHour");
                Integer fromMinute = agent.getIntOrNull("FromMinute");
                Integer toHour = agent.getIntOrNull("ToHour");
                Integer toMinute = agent.getIntOrNull("ToMinute");
                String summary = agent.getString("Summary");
                String weekDays = agent.getString("WeekDay");
                String[] weekDaysObj;
                try {
                    weekDaysObj = weekDays.split(",");
                } catch (Exception e) {
                    FileLogger.logException("EnMeshHttpConnector", e);
                    weekDaysObj = null;
                }
                boolean[] weekDayStatus = new boolean[7];
                for (int j = 0; j < weekDayStatus.length; j++) {
                    weekDayStatus[j] = false;
                    if (weekDaysObj != null)
                        for (int k = 0; k < weekDaysObj.length; k++)
                            if (weekDaysObj[k].equalsIgnoreCase(MeshHttpConnector.WEEKDAYS[j]))
                                weekDayStatus[j] = true;
                }
                // related users
                ArrayList<Integer> relatedUsers = new ArrayList<>();
                JSONArray userIndexArray = agent.getJsonArray("RelatedUsers");
                // A missing RelatedUsers array gives an empty list.
                int userIndexSize = userIndexArray == null ? 0 : userIndexArray.length();
                if (userIndexArray != null && userIndexSize != 0) {
                    for (int k = 0; k < userIndexSize; k++) {
                        try {
                            Integer userIndex = userIndexArray.getInt(k);
                            relatedUsers.add(userIndex);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }

                // The Boolean and Integer keys are unboxed by the constructor, so each must be
                // present.
                return new FirewallRule(index, name,
                        blockAll, blockItems, urlBlockEnable,
                        blockSocialMediaEnable, blockSearchEngineEnable, blockVideoMediaEnable, blockCustomUrlEnable,
                        blockSocialMediaList, blockSearchEngineList, blockVideoMediaList, blockCustomUrlList,
                        scheduleBlockEnable, blockAllTime, fromHour, fromMinute, toHour, toMinute,
                        weekDays, weekDayStatus, summary, relatedUsers);
            }
        });
        methodMap.put("DownloadMeshDeviceFirmware", new ResponseParser("DownloadMeshDeviceFirmware") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("Logout", new ResponseParser("Logout") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Any non-empty result counts as logged out.
                if (!agent.resultData.isEmpty()) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("DownloadMeshDeviceFirmwareStatus", new ResponseParser("DownloadMeshDeviceFirmwareStatus") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("DoMeshDeviceFirmwareUpgrade", new ResponseParser("DoMeshDeviceFirmwareUpgrade") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("EzSetupBcastPkts", new ResponseParser("EzSetupBcastPkts") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    // An empty scan flag gives 2; a non-OK result gives 3.
                    return agent.getString("EzSetupBcastPktsSupportScan").isEmpty() ? 2 : agent.getIntOrNull("EzSetupBcastPktsSupportScan");
                } else
                    return 3;
            }
        });
        methodMap.put("EzSetupGetCandidates", new ResponseParser("EzSetupGetCandidates") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                ArrayList<ClientInfo> clientdata = new ArrayList<>();
                // MasterRegularDomain is read before the result check and becomes the group name.
                String groupName = agent.getString("MasterRegularDomain");
                if (agent.resultData.equals("OK")) {
                    JSONArray data = agent.getJsonArray("MeshNodeList");
                    try {
                        int size = data.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject obj = data.getJSONObject(i);
                            String name = parseJSONString(obj, "BluetoothID");
                            String mac = parseJSONString(obj, "MeshMac");
                            String lanMac = parseJSONString(obj, "LanMac");
                            Integer port = 0;
                            String model = parseJSONString(obj, "RegularDomain");
                            int deviceType = parseJSONInteger(obj, "DeviceType") == null ? 0 : parseJSONInteger(obj, "DeviceType");
                            // The ClientInfo slots take LanMac as mac and MeshMac as ip.
                            clientdata.add(new ClientInfo(name, lanMac, mac, port, model, deviceType));

                        }
                    } catch (Exception e) {
                        // A parse failure or a non-OK result gives null.
                        return null;
                    }
                }else
                    return  null;

                return new DeviceGroup(groupName, clientdata);
            }
        });
        methodMap.put("EzSetupAddMeshNotes", new ResponseParser("EzSetupAddMeshNotes") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                Boolean result = false;
                Object check = result;
                // A running process counts as success.
                if (agent.resultData.equals("OK") || (agent.resultData.equals("ERROR_PROCESS_IS_RUNNING"))) {
                    result = true;
                    check = result;
                } else {
                    // Without a FailList the result string is returned; with one, the FailList
                    // text is returned.
                    Object failDevice = agent.getString("FailList");
                    if (failDevice == null)
                        return agent.resultData;

                    else if (failDevice.equals(""))
                        return agent.resultData;

                    else
                        check = failDevice;
                }
                return check;
            }
        });
        methodMap.put("EzSetupGetFailMeshNodes", new ResponseParser("EzSetupGetFailMeshNodes") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    ArrayList<String> macdata = new ArrayList<>();
                    JSONArray data = agent.getJsonArray("FailList");
                    try {
                        // A missing FailList makes length throw, and the result becomes null.
                        int size = data.length();
                        for (int i = 0; i < size; i++) {
                            macdata.add(data.getString(i));
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    return macdata;
                } else
                    return null;
            }
        });
        methodMap.put("GetMeshDeviceIbeacon", new ResponseParser("GetMeshDeviceIbeacon") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                ArrayList<DeviceInfo3> devices = new ArrayList<>();
                // A non-OK result gives Boolean true.
                if (!agent.resultData.equals("OK"))
                    return true;
                // ResponseAction is unboxed, so an OK reply must carry it; 0 gives true.
                int action = agent.getIntOrNull("ResponseAction");
                if (action == 0)
                    return true;
                if (action == 1) {
                    JSONArray data = agent.getJsonArray("DeviceList");
                    try {
                        int deviceSize = data.length();
                        for (int i = 0; i < deviceSize; i++) {
                            JSONObject object = data.getJSONObject(i);
                            Integer enable = parseJSONInteger(object, "Enable");
                            String uuid = parseJSONString(object, "UUID");
                            String location = parseJSONString(object, "LocationName");
                            String text = parseJSONString(object, "Text");
                            Integer major = parseJSONInteger(object, "Major");
                            Integer minor = parseJSONInteger(object, "Minor");
                            String mac = parseJSONString(object, "Mac");
                            // Enable 1 sets the advertising flag; the fourth slot is always "".
                            devices.add(new DeviceInfo3(enable == 1, uuid, location, "", text, major, minor, mac));
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    return new ClientList(devices);
                } else
                    return null;
            }
        });
        methodMap.put("SetMeshDeviceIbeacon", new ResponseParser("SetMeshDeviceIbeacon") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("RunMeshTraceRoute", new ResponseParser("RunMeshTraceRoute") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A running trace counts as success.
                if (agent.resultData.equals("OK") || (agent.resultData.equals("ERROR_PROCESS_IS_RUNNING"))) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("GetMeshTraceRouteSimpleResult", new ResponseParser("GetMeshTraceRouteSimpleResult") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                ArrayList<RouteInfo> results = new ArrayList<>();
                // A non-OK result gives Boolean true.
                if (agent.resultData.equals("OK")) {
                    JSONArray data = agent.getJsonArray("TestResult");
                    try {
                        int size = data.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject tempObj = data.getJSONObject(i);
                            // Only the first hop gets 0; later hops get -1. The device type and
                            // name are always 0 and "".
                            int hop = i == 0 ? 0 : -1;
                            String mac = parseJSONString(tempObj, "MAC");
                            String traceTime = parseJSONString(tempObj, "TraceTime");
                            int deviceType = 0;
                            String name = "";
                            results.add(new RouteInfo(mac, traceTime, hop, name, deviceType));
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    return new RouteList(results);
                } else
                    return true;
            }
        });
        methodMap.put("GetInternetStatus", new ResponseParser("GetInternetStatus") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Starts true, so any non-OK result reports true; on OK only InternetStatus 1
                // does.
                boolean success = true;
                if (agent.resultData.equals("OK")) {
                    success = agent.getIntOrNull("InternetStatus") == 1;
                }
                return success;
            }
        });
        methodMap.put("SetCountryCode", new ResponseParser("SetCountryCode") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("SetMeshUserProfileList", new ResponseParser("SetMeshUserProfileList") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    return true;
                } else
                    return false;
            }
        });
        methodMap.put("GetMeshFirewallDefaultURLCategory", new ResponseParser("GetMeshFirewallDefaultURLCategory") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                boolean success = false;
                ArrayList<String> socialData = new ArrayList<> ();
                ArrayList<String> searchData = new ArrayList<> ();
                ArrayList<String> videoData = new ArrayList<> ();
                ArrayList<String> customUrlData = new ArrayList<> ();
                if (agent.resultData.equals("OK")) {

                    // SocialMediaList, SearchEngineList and VideoMediaList must be present;
                    // CustomUrlList may be missing.
                    JSONArray itemArray = agent.getJsonArray("SocialMediaList");
                    try {
                        for (int i = 0; i < itemArray.length(); i++) {
                            String item = itemArray.getString(i);
                            socialData.add(item);
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    itemArray = agent.getJsonArray("SearchEngineList");
                    try {
                        for (int i = 0; i < itemArray.length(); i++) {
                            String item = itemArray.getString(i);
                            searchData.add(item);
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    itemArray = agent.getJsonArray("VideoMediaList");
                    try {
                        for (int i = 0; i < itemArray.length(); i++) {
                            String item = itemArray.getString(i);
                            videoData.add(item);
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    itemArray = agent.getJsonArray("CustomUrlList");
                    try {
                        // The null check lets a missing CustomUrlList leave the list empty.
                        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
                            String item = itemArray.getString(i);
                            customUrlData.add(item);
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    return new KeywordLists(socialData, searchData, videoData, customUrlData);
                } else
                    return null;
            }
        });
        methodMap.put("RunMeshThroughputTest", new ResponseParser("RunMeshThroughputTest") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }

                parseCurrent(agent);
                // The result string is returned in every case, with a warning logged when it is
                // not OK.
                if (!agent.resultData.equals("OK"))
                    FileLogger.warn("EnMeshHttpConnector", "fail in RUNMESHTHROUGHPUTTEST.");

                return agent.resultData;
            }
        });
        methodMap.put("GetMeshThroughputTestResult", new ResponseParser("GetMeshThroughputTestResult") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A failure gives a one-element array with the result code; success gives download
                // first, then upload.
                if (!agent.resultData.equals("OK")) {
                    FileLogger.warn("EnMeshHttpConnector", "fail in GETMESHTHROUGHPUTTESTRESULT.");
                    return new String[]{agent.resultData};
                }
                return new String[]{agent.getString("DownloadThroughput"), agent.getString("UploadThroughput")};
            }
        });
        methodMap.put("GetMeshDeviceClientInfo", new ResponseParser("GetMeshDeviceClientInfo") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A non-OK result gives the result string itself.
                if (!agent.resultData.equals("OK"))
                    return agent.resultData;

                ArrayList<ClientEntry> clients = new ArrayList<>();
                ArrayList<ClientEntry> clients5g = new ArrayList<>();
                ArrayList<ClientEntry> guestClients = new ArrayList<>();
                ArrayList<ClientEntry> guestClients5g = new ArrayList<>();
                try {
                    // Each of the four arrays must be present, or the result becomes null.
                    JSONObject data = agent.getJsonObject("ClientList");
                    JSONArray array = data.getJSONArray("_2G");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject device = array.getJSONObject(i);
                        String deviceName = device.getString("HostName");
                        String mac = device.getString("MAC");
                        String ip = device.getString("IP");
                        ClientEntry entry = new ClientEntry(deviceName, mac, ip);
                        clients.add(entry);
                    }
                    array = data.getJSONArray("_5G");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject device = array.getJSONObject(i);
                        String deviceName = device.getString("HostName");
                        String mac = device.getString("MAC");
                        String ip = device.getString("IP");
                        ClientEntry entry = new ClientEntry(deviceName, mac, ip);
                        clients5g.add(entry);
                    }
                    data = agent.getJsonObject("GuestClientList");
                    array = data.getJSONArray("_2G");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject device = array.getJSONObject(i);
                        String deviceName = device.getString("HostName");
                        String mac = device.getString("MAC");
                        String ip = device.getString("IP");
                        ClientEntry entry = new ClientEntry(deviceName, mac, ip);
                        guestClients.add(entry);
                    }
                    array = data.getJSONArray("_5G");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject device = array.getJSONObject(i);
                        String deviceName = device.getString("HostName");
                        String mac = device.getString("MAC");
                        String ip = device.getString("IP");
                        ClientEntry entry = new ClientEntry(deviceName, mac, ip);
                        guestClients5g.add(entry);
                    }
                } catch (Exception e) {
                    return null;
                }

                return new EntryLists(clients, clients5g, guestClients, guestClients5g);
            }
        });
        methodMap.put("WIZGetSysStatus", new ResponseParser("WIZGetSysStatus") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // A non-OK result gives type 1, or 2 for ERROR_ALREADY_CONFIGURED, with -1, "" and
                // 0 in the other slots.
                if (!agent.resultData.equals("OK")) {
                    int type=1;
                    if (agent.resultData.equals("ERROR_ALREADY_CONFIGURED")){
                        type=2;
                    }
                    return new SysStatusResult(type, -1, -1, "", 0, "", "", -1, 0);
                }
                // Success gives type 0; WanPortStatus, InternetStatus and RegularDomain are
                // required, and WANTypeDetected and SupportedDHCPBridge default to -1 and 0.
                int channel = agent.getInt("WanPortStatus");
                int wanPortStatus = agent.getInt("InternetStatus");
                String ssid = agent.getString("UID");
                String key = agent.getString("WifiSSID");
                String mac = agent.getString("WifiPassword");
                int quality = agent.getInt("RegularDomain");
                int rssi = agent.getIntOrNull("WANTypeDetected") == null ? -1 : agent.getInt("WANTypeDetected");
                int regularDomain = agent.getIntOrNull("SupportedDHCPBridge") == null ? 0 : agent.getInt("SupportedDHCPBridge");
                return new SysStatusResult(0, channel, wanPortStatus, ssid, quality, key, mac, rssi, regularDomain);
            }
        });
        methodMap.put("WIZSetWanConnection", new ResponseParser("WIZSetWanConnection") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                parseCurrent(agent);
                // Only ERROR and ERROR_ALREADY_CONFIGURED are failures; any other result, empty
                // included, is success.
                boolean success = false;
                if (agent.resultData.equals("ERROR")) {
                    FileLogger.warn("EnMeshHttpConnector", "fail in WIZSetWanConnection. because:" + agent.resultData);
                } else if (agent.resultData.equals("ERROR_ALREADY_CONFIGURED")) {
                    FileLogger.warn("EnMeshHttpConnector", "fail in WIZSetWanConnection. because:" + agent.resultData);
                } else {
                    success = true;
                }
                return success;
            }
        });
        methodMap.put("WIZSetAll", new ResponseParser("WIZSetAll") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }

                parseCurrent(agent);
                // Same rule as WIZSetWanConnection.
                boolean success = false;
                if (agent.resultData.equals("ERROR")) {
                    FileLogger.warn("EnMeshHttpConnector", "fail in WIZSetAll. because:" + agent.resultData);
                } else if (agent.resultData.equals("ERROR_ALREADY_CONFIGURED")) {
                    FileLogger.warn("EnMeshHttpConnector", "fail in WIZSetAll. because:" + agent.resultData);
                } else {
                    success = true;
                }
                return success;
            }
        });

        methodMap.put(GETDAYLIGHTSAVINGSETTING, new ResponseParser(GETDAYLIGHTSAVINGSETTING) {
            @Override
            public Object parse(String command, TransferAgent agent) {
                // The daylight saving and speed test server parsers do not check the command
                // first.
                parseCurrent(agent);
                if (agent.resultData.equals("OK"))
                    return new DaylightSavingInfo(true, agent.getInt("DayLightSavingEn"),
                            agent.getInt("DayLightSavingStartMonth"), agent.getInt("DayLightSavingStartWeek"),
                            agent.getInt("DayLightSavingStartDay"), agent.getInt("DayLightSavingStartHour"),
                            agent.getInt("DayLightSavingEndMonth"), agent.getInt("DayLightSavingEndWeek"),
                            agent.getInt("DayLightSavingEndDay"), agent.getInt("DayLightSavingEndHour"));
                // A non-OK non-empty result gives an unsupported rule of zeros; an empty result
                // gives null.
                return agent.resultData.isEmpty() ? null : new DaylightSavingInfo(false, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        });
        methodMap.put(SETDAYLIGHTSAVINGSETTING, new ResponseParser(SETDAYLIGHTSAVINGSETTING) {
            @Override
            public Object parse(String command, TransferAgent agent) {
                parseCurrent(agent);
                // Boolean true only for OK.
                return agent.resultData.equals("OK");
            }
        });
        methodMap.put(FINDSPEEDTESTVESTSERVER, new ResponseParser(FINDSPEEDTESTVESTSERVER) {
            @Override
            public Object parse(String command, TransferAgent agent) {
                parseCurrent(agent);
                return agent.resultData;
            }
        });
        methodMap.put(GETSPEEDTESTBESTSERVERRESULT, new ResponseParser(GETSPEEDTESTBESTSERVERRESULT) {
            @Override
            public Object parse(String command, TransferAgent agent) {
                parseCurrent(agent);
                JSONArray servers = agent.getJsonArray("ServerList");
                // Gives the ServerList array when the result is OK and the list is present;
                // otherwise the result string.
                return agent.resultData.equals("OK") && servers != null ? servers : agent.resultData;
            }
        });

        return methodMap;
    }

    @Override
    protected void onTunnelShutdown(int disconnect) {
    }

    @Override
    protected void onCheckAliveResult() {
    }

    @Override
    public SocketFactory getSocket6Factory(int networkState)
    {
        // Network names need API level 21, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if (DEBUG)
                Log.e("EnMeshHttpConnector", "getSocket6Factory: Cannot get network name since SDK < 21.");

            return null;
        }

        // The context is reached through the weak reference.
        final Context context = (wContext == null) ? null : wContext.get();

        if (context == null)
        {
            // Without a context the last chosen factory is reused, or null if none was chosen.
            if (socketFactory != null)
                return socketFactory;

            if (DEBUG)
                Log.e("EnMeshHttpConnector", "getSocket6Factory: no context!");

            return null;
        }


        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing connectivity service counts as no networks.
        final Network[] networks = (cm == null) ? null : cm.getAllNetworks();

        if (networks == null)
        {
            if (DEBUG)
                Log.e("EnMeshHttpConnector", "getSocket6Factory: fail to get network info!");

            return null;
        }


        if (DEBUG)
            Log.e("EnMeshHttpConnector", "getSocket6Factory: available networks (" + networks.length + ")");


        SocketFactory factory = null;


        // A negative type takes the first connected network, otherwise the first network of that type
        for (Network net : networks)
        {
            final NetworkInfo info = cm.getNetworkInfo(net);


            // With a type, networks of other types are skipped.
            if ((networkState >= 0) && (info.getType() != networkState))
                continue;


            // A negative state takes the first connected network.
            if ((networkState < 0) && (info.getState() == NetworkInfo.State.CONNECTED))
            {
                final LinkProperties netLinks = cm.getLinkProperties(net);

                if (DEBUG)
                    Log.d("EnMeshHttpConnector", "getSocket6Factory: connected network found " + info.getTypeName() + ", " + netLinks.getInterfaceName());


                factory = getSocket6Factory(netLinks.getInterfaceName());
            }
            else
            if (networkState >= 0)
            {
                final LinkProperties netLinks = cm.getLinkProperties(net);

                if (DEBUG)
                    Log.d("EnMeshHttpConnector", "getSocket6Factory: network found (" + info.getState().name() + ") " + info.getTypeName() + ", " + netLinks.getInterfaceName() + " (" + networkState + ").");


                factory = getSocket6Factory(netLinks.getInterfaceName());
            }
            else
            if (DEBUG)
            {
                Log.w("EnMeshHttpConnector", "getSocket6Factory: network (" + networkState + ") not connected!");
            }

            // A type match ends the loop even when its factory is null; a negative state goes on
            // until a factory is found.
            if ((factory != null) || (networkState >= 0))
                break;
        }


        if (DEBUG && (factory == null) && (networkState >= 0))
            Log.w("EnMeshHttpConnector", "getSocket6Factory: network (" + networkState + ") not found!");


        // The result, null included, is cached for the no-context case.
        socketFactory = factory;

        return factory;
    }

    @Override
    public String getLoginTag() {
        // The tag Login requests and relogin use.
        return "Login";
    }

    boolean relogin(LoginRequest request, String user, String password) {
        // Null credentials give false before any attempt.
        if (DEBUG) FileLogger.debug("MeshHttpConnector", "start re-login now... " + mHostUrls.getHostWithPort());
        if (user == null || password == null) return false;

        // At most three tries: retry is raised before the check, so after the third try it reaches
        // 3 and the loop stops. A login error stops it sooner.
        int retry = 0;
        do {
            // Each try starts from a cleared login state.
            resetLogin();
            String loginTag = getLoginTag();
            if (mTxAgent.sendRequest(loginTag, getLoginPath(), getLoginRequestJson(user, password)))
                mTxAgent.cancelRequest(loginTag);
            // finishRequest runs whether or not the send succeeded.
            mTxAgent.finishRequest(loginTag);
            // When the original request can go on, relogin returns false without trying again.
            if (request.canProceed()) return false;
            if (isLoggedIn(true)) return true;
        } while (!isLoginError(false) && (++retry < 3));

        return false;
    }

    public void resetLogin() {
        clearLoginStatus();
    }

    public static void enableNewApi(boolean enable) {
        // A missing connector only logs.
        final MeshHttpConnector connector = getInstance();
        if (connector == null) {
            FileLogger.error(TAG, "cannot update new-api with null connector...");
            return;
        }
        if (DEBUG) {
            FileLogger.info(TAG, "update new-api from " + (connector.isNewApi() ? "on" : "off") + " to " + (enable ? "on" : "off"));
        }
        // Switching the API also switches the port: on uses SSL_PORT 9091, off OPEN_PORT 9090.
        connector.setNewApi(enable, enable ? SSL_PORT : OPEN_PORT);
    }

    // Returns true when the cached mesh admin credentials were changed by this login result.
    public boolean onLoginResult(TransferAgent requestAgent, HttpConnectorBase baseConnector) {
        // A missing MeshNetworkStatus leaves the shared value as it was.
        Integer meshStatus = requestAgent.getIntOrNull("MeshNetworkStatus");
        if (meshStatus != null)
            MeshNetworStatus = meshStatus;

        boolean needsUpdate = false;
        final String name = requestAgent.getString("MeshAdminUsername");
        final String password = requestAgent.getString("MeshAdminPassword");

        // Example: with cached user "admin" and a reply of "admin2", the cache is updated and true
        // is returned.
        if (name != null && !name.equals(NetworkHelper.cachedMeshAdminUser)) {
            needsUpdate = true;
            NetworkHelper.cachedMeshAdminUser = name;
        }
        if (password != null && !password.equals(NetworkHelper.cachedMeshAdminPassword)) {
            needsUpdate = true;
            NetworkHelper.cachedMeshAdminPassword = password;
        }
        
        // With neither field in the reply it logs and returns false.
        if (name == null && password == null) {
            FileLogger.error(TAG, "MeshNetworkStatus is not supported for " + requestAgent.getConfig().getDeviceUid() + "!");
        	return false;
        }

        return needsUpdate;
    }

    /**
     * Missing key, wrong type or a null parent all give null.
     */
    private static String parseJSONString(JSONObject parent, String tag) {

        try
        {
            JSONObject child = parent;

            return child.getString(tag);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives null rather than throwing, so callers can choose defaults.
     */
    private static Integer parseJSONInteger(JSONObject parent, String tag) {

        try
        {
            JSONObject child = parent;

            return child.getInt(tag);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern for booleans; a null result must not be unboxed without a check.
     */
    private static Boolean parseJSONBoolean(JSONObject parent, String tag) {

        try
        {
            JSONObject child = parent;

            return child.getBoolean(tag);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Only JSONException is caught here.
     */
    private static JSONObject parseJSONObject(JSONObject parent, String tag) {

        try
        {
            return parent.getJSONObject(tag);
        }
        catch (JSONException e) {
        }

        return null;
    }

    /**
     * Both failure kinds log and give null.
     */
    private static JSONArray parseJSONArray(JSONObject parent, String tag) {

        try
        {
            return parent.getJSONArray(tag);
        }
        catch (JSONException e) {
            FileLogger.logException("EnMeshHttpConnector", e);
        }
        catch (Exception e) {
            FileLogger.logException("EnMeshHttpConnector", e);
        }

        return null;
    }

    public static class FirewallRule implements Serializable {

        public int index;
        public String name;
        public boolean blockAll;
        public ArrayList<String> blockItems;
        public boolean urlBlockEnabled;
        public boolean blockSocialMedia;
        public boolean blockSearchEngine;

        public boolean blockVideoMedia;
        public boolean blockCustomUrl;
        public ArrayList<String> socialMediaList;
        public ArrayList<String> searchEngineList;
        public ArrayList<String> videoMediaList;
        public ArrayList<String> customUrlList;

        public boolean scheduleBlockEnabled;
        public boolean blockAllTime;
        public int fromHour;
        public int fromMinute;
        public int toHour;
        public int toMinute;

        public String weekDays;
        public boolean weekDayStatus[];
        public String summary;

        public ArrayList<Integer> relatedUsers;

        public FirewallRule(int index, String name, boolean blockAll, ArrayList<String> blockItems, boolean urlBlockEnabled, boolean blockSocialMedia, boolean blockSearchEngine,
            boolean blockVideoMedia, boolean blockCustomUrl, ArrayList<String> socialMediaList, ArrayList<String> searchEngineList, ArrayList<String> videoMediaList, ArrayList<String> customUrlList,
            boolean scheduleBlockEnabled, boolean blockAllTime, int fromHour, int fromMinute, int toHour, int toMinute, String weekDays, boolean[] weekDayStatus, String summary, ArrayList<Integer> relatedUsers) {

            this.index = index;
            this.name = name;
            this.blockAll = blockAll;
            this.blockItems = blockItems;
            this.urlBlockEnabled = urlBlockEnabled;
            this.blockSocialMedia = blockSocialMedia;
            this.blockSearchEngine = blockSearchEngine;

            this.blockVideoMedia = blockVideoMedia;
            this.blockCustomUrl = blockCustomUrl;
            this.socialMediaList = socialMediaList;
            this.searchEngineList = searchEngineList;
            this.videoMediaList = videoMediaList;
            this.customUrlList = customUrlList;

            this.scheduleBlockEnabled = scheduleBlockEnabled;
            this.blockAllTime = blockAllTime;
            this.fromHour = fromHour;
            this.fromMinute = fromMinute;
            this.toHour = toHour;
            this.toMinute = toMinute;

            this.weekDays = weekDays;
            this.weekDayStatus = weekDayStatus;
            this.summary = summary;

            this.relatedUsers = relatedUsers;
        }

    }

    public static class ChannelInfo implements Serializable {

        public int id;
        public String name;
        public boolean block;
        public boolean blockActivated;
        public boolean scheduleBlockActivated;

        public ChannelInfo(int id, String name, boolean block, boolean blockActivated, boolean scheduleBlockActivated) {

            this.id = id;
            this.name = name;
            this.block = block;
            this.blockActivated = blockActivated;
            this.scheduleBlockActivated = scheduleBlockActivated;
        }
    }

    public static class DeviceDetail implements Serializable {

        public final int index;
        public final String name, address;
        public boolean blockAll;
        public boolean isGuest, scheduleBlock, blockActivated;
        public boolean scheduleBlockActivated, status;
        public int ownerIndex;
        public boolean online;
        public String location, locationMac;

        public DeviceDetail(int index, String name, String address, boolean blockAll, boolean isGuest, boolean scheduleBlock, boolean blockActivated, boolean scheduleBlockActivated, boolean status, int ownerIndex,
                            boolean online, String location, String locationMac) {

            this.index = index;
            this.name = name;
            this.address = address;
            this.blockAll = blockAll;

            this.isGuest = isGuest;
            this.scheduleBlock = scheduleBlock;
            this.blockActivated = blockActivated;
            this.scheduleBlockActivated = scheduleBlockActivated;

            this.status = status;
            this.ownerIndex = ownerIndex;
            this.online = online;
            this.location = location;

            this.locationMac = locationMac;
        }
    }

    public static class DeviceSnapshot implements Serializable {
        /**
         * PeopleInfo fills it with users, clients and rules in that order.
         */
        public ArrayList<ChannelInfo> users;
        public ArrayList<DeviceDetail> clients;
        public ArrayList<FirewallRuleIndex> rules;

        public DeviceSnapshot(ArrayList<ChannelInfo> users, ArrayList<DeviceDetail> clients, ArrayList<FirewallRuleIndex> rules) {
            this.users = users;
            this.clients = clients;
            this.rules = rules;
        }
    }

    public static class MeshNodeInfo implements Parcelable {
        /**
         * Rebuilds nodes on the receiving side through the Parcel constructor.
         */
        public static final Parcelable.Creator<MeshNodeInfo> CREATOR = new Parcelable.Creator<MeshNodeInfo>() {
            @Override
            public MeshNodeInfo createFromParcel(Parcel in) { return new MeshNodeInfo(in); }
            @Override
            public MeshNodeInfo[] newArray(int size) { return new MeshNodeInfo[size]; }
        };

        public String id, name, type;
        public String mac, ip, netmask, gateway, dns;
        public int x, y, z, rotation;
        public int level;
        public String label;
        public int count;
        public String tag, note;
        /** DeviceType as a number, -1 when it is not one */
        public int productType;

        private void setProductType() {
            // Example: id "2" gives 2, while "abc" or null gives -1.
            productType = id != null && id.matches("\\d+") ? Integer.parseInt(id) : -1;
        }

        MeshNodeInfo(String id, String name, String type, String mac, String ip, String netmask, String gateway, String dns, int x,
                     int y, int z, int rotation, int level, String label, int count, String tag, String note) {

            this.id = id;
            this.name = name;
            this.type = type;
            this.mac = mac;

            this.ip = ip;
            this.netmask = netmask;
            this.gateway = gateway;
            this.dns = dns;

            this.x = x;
            this.y = y;
            this.z = z;
            this.rotation = rotation;
            this.level = level;

            this.label = label;
            this.count = count;
            this.tag = tag;

            this.note = note;
            setProductType();
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flag) {
            // Write order must match the Parcel constructor: dns before gateway in both.
            out.writeString(id);
            out.writeString(name);
            out.writeString(type);
            out.writeString(mac);

            out.writeString(ip);
            out.writeString(netmask);
            out.writeString(dns);
            out.writeString(gateway);

            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(z);
            out.writeInt(rotation);

            out.writeString(label);
            out.writeInt(count);
            out.writeString(tag);

            out.writeString(note);
        }


        protected MeshNodeInfo(Parcel in) {
            id = in.readString();
            name = in.readString();
            type = in.readString();
            mac = in.readString();

            ip = in.readString();
            netmask = in.readString();
            dns = in.readString();
            gateway = in.readString();

            x = in.readInt();
            y = in.readInt();
            z = in.readInt();
            rotation = in.readInt();

            label = in.readString();
            count = in.readInt();
            tag = in.readString();

            note = in.readString();
            setProductType();
        }


    }

    public static class MeshUserProfile implements Serializable {
        /**
         * enabled holds the Block flag from the profile replies.
         */
        public int index;
        public String name;
        public boolean enabled, blockActivated, scheduleBlockActivated;
        public ArrayList<Integer> devices;
        public ArrayList<String> deviceMacs;
        public ArrayList<Integer> rules;

        public MeshUserProfile(int index, String name, boolean enabled, boolean blockActivated, boolean scheduleBlockActivated, ArrayList<Integer> devices, ArrayList<String> deviceMacs, ArrayList<Integer> rules) {
            this.index = index;
            this.name = name;
            this.enabled = enabled;
            this.blockActivated = blockActivated;
            this.scheduleBlockActivated = scheduleBlockActivated;
            this.devices = devices;
            this.deviceMacs = deviceMacs;
            this.rules = rules;
        }
    }

    public static class ConnectionTarget
    {
        public final String host;

        public final String path;

        public final int port;

        public final String path2;


        ConnectionTarget(String host, String path, int port, String path2) {

            this.host = host;
            this.path = path;
            this.port = port;
            this.path2 = path2;
        }

    }

    public static class DeviceRecord {
        public final String name;
        public final String mac;
        public final String ip;
        public final String model;
        public final String version;
        public final String note;
        public final int index;

        public DeviceRecord(String name, String mac, String ip, String model, String version, String note,
                            int index) {
            this.name = name;
            this.mac = mac;
            this.ip = ip;
            this.model = model;
            this.version = version;
            this.note = note;
            this.index = index;
        }
    }

    /**
     * Every field except connectedHostName is final; it alone can be replaced after construction.
     */
    public static class ConnectionConfig implements Serializable
    {
        public final String result;

        public final Integer index;

        public final String name;

        public final String ip;

        public final String mac;

        public final boolean block;

        public final String startTime;

        public final String blockTime;

        public final boolean scheduleBlock;

        public final Integer fromHour;

        public final Integer fromMinute;

        public final Integer toHour;

        public final Integer toMinute;

        /**
         * Seven flags in WEEKDAYS order, Monday first.
         */
        public final boolean weekDayStatus[];

        public final boolean status;

        public final boolean highQuality;

        /**
         * The owner's name from Owner, "" when missing.
         */
        public final String relativeUser;

        public final Integer relativeUserIndex;

        public final boolean relativeUserBlock;

        public final boolean blockActivated;

        public final boolean scheduleBlockActivated;

        public String connectedHostName;

        /**
         * Rule indexes from Rules, as ints.
         */
        public final int[] rules;

        public final int[] relativeUserRules;


        public ConnectionConfig(String result, Integer index, String name, String ip, String mac, boolean block, String startTime, String blockTime, boolean scheduleBlock, Integer fromHour, Integer fromMinute,
                                Integer toHour, Integer toMinute, boolean weekDayStatus[], boolean status, boolean highQuality, String relativeUser, Integer relativeUserIndex, boolean relativeUserBlock, int relativeUserRules[],
                                boolean blockActivated, boolean scheduleBlockActivated, String connectedHostName, int rules[]) {

            this.result = result;
            this.index = index;
            this.name = name;
            this.ip = ip;

            this.mac = mac;
            this.block = block;
            this.startTime = startTime;
            this.blockTime = blockTime;

            this.scheduleBlock = scheduleBlock;
            this.fromHour = fromHour;
            this.fromMinute = fromMinute;
            this.toHour = toHour;

            this.toMinute = toMinute;
            this.weekDayStatus = weekDayStatus;
            this.status = status;
            this.highQuality = highQuality;

            this.relativeUser = relativeUser;
            this.relativeUserIndex = relativeUserIndex;
            this.relativeUserBlock = relativeUserBlock;
            this.relativeUserRules = relativeUserRules;

            this.blockActivated = blockActivated;
            this.scheduleBlockActivated = scheduleBlockActivated;
            this.connectedHostName = connectedHostName;
            this.rules = rules;
        }


        /**
         * Builds a config with only a result. index is 0, not null, unlike the other Integer fields.
         * Booleans are false, and the remaining references are null.
         */
        public ConnectionConfig(String result) {

            this.result = result;

            this.index = 0;

            this.name = null;
            this.ip = null;

            this.mac = null;
            this.block = false;
            this.startTime = null;
            this.blockTime = null;

            this.scheduleBlock = false;
            this.fromHour = null;
            this.fromMinute = null;
            this.toHour = null;

            this.toMinute = null;
            this.weekDayStatus = null;
            this.status = false;
            this.highQuality = false;

            this.relativeUser = null;
            this.relativeUserIndex = null;
            this.relativeUserBlock = false;

            this.blockActivated = false;
            this.scheduleBlockActivated = false;
            this.connectedHostName = null;
            this.rules = null;

            this.relativeUserRules = null;
        }

    }

    public static class RadioTable {

        public final int bands[];
        public final String bandNames[];

        public final EncryptionType encTypes[];

        public final EncryptionType encFallbacks[];

        public final int widths[];
        public final String widthNames[];

        public final EncryptionType encPrimary[];
        public final EncryptionType encSecondary[];

        public final int modes[];
        public final String modeNames[];

        public final EncryptionType encStrict[];
        public final EncryptionType encLegacy[];

        public final int powers[];
        public final int gains[];
        public final int limits[];
        public final int caps[];
        public final int flags[];
        public final int masks[];
        public final int offsets[];
        public final int steps[];
        public final int levels[];

        RadioTable(int bands[], String bandNames[],
               EncryptionType encTypes[], EncryptionType encFallbacks[],
               int widths[], String widthNames[],
               EncryptionType encPrimary[], EncryptionType encSecondary[],
               int modes[], String modeNames[],
               EncryptionType encStrict[],
               EncryptionType encLegacy[],
               int powers[], int gains[], int limits[], int caps[],
               int flags[], int masks[], int offsets[], int steps[], int levels[]) {

            this.bands = bands;
            this.bandNames = bandNames;

            this.encTypes = encTypes;

            this.encFallbacks = encFallbacks;

            this.widths = widths;
            this.widthNames = widthNames;

            this.encPrimary = encPrimary;
            this.encSecondary = encSecondary;

            this.modes = modes;
            this.modeNames = modeNames;

            this.encStrict = encStrict;
            this.encLegacy = encLegacy;

            this.powers = powers;
            this.gains = gains;
            this.limits = limits;
            this.caps = caps;

            this.flags = flags;
            this.masks = masks;
            this.offsets = offsets;
            this.steps = steps;
            this.levels = levels;
        }

    }

    public static class WifiSettings {

        public final String name;
        public final String adminPassword;
        public final String encryptionType;

        public final String guestSsid;
        public final String guestPassword;

        public final String bandwidth;
        public final int channel;

        public WifiSettings(String name, String adminPassword, String encryptionType, String guestSsid, String guestPassword, String bandwidth, int channel) {
            this.name = name;
            this.adminPassword = adminPassword;
            this.encryptionType = encryptionType;
            this.guestSsid = guestSsid;
            this.guestPassword = guestPassword;
            this.bandwidth = bandwidth;
            this.channel = channel;
        }
    }

    public static class ClientSettings {
        /**
         * LanSettings fills it with DHCP end IP, lease time, server flag, start IP, domain name,
         * LAN IP and subnet mask, in slot order.
         */
        public String adminUsername;
        public String adminPassword;
        public boolean enabled;
        public String address, address2;
        public String gateway, dns;

        public ClientSettings(String adminUsername, String adminPassword, boolean enabled, String address, String address2, String gateway, String dns) {
            this.adminUsername = adminUsername;
            this.adminPassword = adminPassword;
            this.enabled = enabled;
            this.address = address;
            this.address2 = address2;
            this.gateway = gateway;
            this.dns = dns;
        }
    }

    public static class ApInfo {
        /**
         * WifiInfoResponse fills the slots in order, from ssid holding the result to sessionId
         * holding the second 5G guest SSID.
         */
        public final String ssid;
        public final int channel;
        public final String bssid;
        public final String macAddress;
        public final String ipAddress;

        public final String model;
        public final String firmwareVersion;
        public final String hostName;
        public final String gateway;
        public final String subnetMask;
        public final String dnsServer;
        public final String password;
        public final String encryption;
        public final String key;
        public final String wpsPin;
        public final String region;
        public final String country;
        public final String serialNumber;
        public final String adminName;
        public final String adminPassword;
        public final int signal;
        public final String mode;
        public final boolean enabled;
        public final int rate;
        public final String vendor;
        public final String apType;
        public final String authToken;
        public final String sessionId;

        public ApInfo(String ssid, int channel, String bssid, String mac_address, String ip_address, String model, String firmware_version, String hostname, String gateway, String subnet_mask, String dns_server, String password, String encryption, String key, String wps_pin, String region, String country, String serial_number, String admin_name, String admin_password, int signal, String mode, boolean enabled, int rate, String vendor, String ap_type, String auth_token, String session_id) {
            this.ssid = ssid;
            this.channel = channel;
            this.bssid = bssid;
            this.macAddress = mac_address;
            this.ipAddress = ip_address;
            this.model = model;
            this.firmwareVersion = firmware_version;
            this.hostName = hostname;
            this.gateway = gateway;
            this.subnetMask = subnet_mask;
            this.dnsServer = dns_server;
            this.password = password;
            this.encryption = encryption;
            this.key = key;
            this.wpsPin = wps_pin;
            this.region = region;
            this.country = country;
            this.serialNumber = serial_number;
            this.adminName = admin_name;
            this.adminPassword = admin_password;
            this.signal = signal;
            this.mode = mode;
            this.enabled = enabled;
            this.rate = rate;
            this.vendor = vendor;
            this.apType = ap_type;
            this.authToken = auth_token;
            this.sessionId = session_id;
        }

        // Only the SSID is set; everything else takes its default value.
        public ApInfo(String ssid) {
            // Only the SSID is set; signal and rate are -1 and the rest are null, 0 or false.
            this.ssid = ssid;
            this.channel = 0;
            this.bssid = null;
            this.macAddress = null;
            this.ipAddress = null;
            this.model = null;
            this.firmwareVersion = null;
            this.hostName = null;
            this.gateway = null;
            this.subnetMask = null;
            this.dnsServer = null;
            this.password = null;
            this.encryption = null;
            this.key = null;
            this.wpsPin = null;
            this.region = null;
            this.country = null;
            this.serialNumber = null;
            this.adminName = null;
            this.adminPassword = null;
            this.signal = -1;
            this.mode = null;
            this.enabled = false;
            this.rate = -1;
            this.vendor = null;
            this.apType = null;
            this.authToken = null;
            this.sessionId = null;
        }
    }

    public static class InternetSpeedResult{

        public final String profileName;
        public final String ssid;
        public final String password;
        public final String encryptionKey;
        public final String authMode;
        public final String region;

        public InternetSpeedResult(String profileName, String  ssid, String password, String encryption_key, String auth_mode, String region){
            this.profileName = profileName;
            this.ssid = ssid;
            this.password = password;
            this.encryptionKey = encryption_key;
            this.authMode = auth_mode;
            this.region = region;
        }
    }

    public static class DeviceInfo2 {
        /**
         * Built from a login reply by parseLoginInfo, or from just the result by the one-argument
         * constructor.
         */
        public final String result;
        public final String token;
        public final Boolean newApi;
        public final String modelName;
        public final int modelType;
        public final String uid;
        public final String meshId;
        public final String meshKey;
        public final int wifiChannel;
        public final int countryCode;
        public final int domain;
        public final String meshRole;
        public final String firmwareVersion;

        /**
         * uid comes before token here, unlike the field order, so callers must pass uid second and
         * token third.
         */
        public DeviceInfo2(String result, String uid, String token, Boolean newApi, String modelName, int modelType , String meshId, String meshKey, int wifiChannel, int countryCode, int domain, String meshRole, String firmwareVersion) {
            this.result = result;
            this.uid = uid;
            this.token = token;
            this.newApi = newApi;
            this.modelName = modelName;
            this.modelType = modelType;
            this.meshId = meshId;
            this.meshKey = meshKey;
            this.wifiChannel = wifiChannel;
            this.countryCode = countryCode;
            this.domain = domain;
            this.meshRole = meshRole;
            this.firmwareVersion = firmwareVersion;
        }

        /**
         * Text fields default to empty strings rather than null, and firmwareVersion to "0.0.0", so
         * only newApi can be null after this constructor. modelType and domain use -1, wifiChannel
         * and countryCode use 0.
         */
        public DeviceInfo2(String result) {
            this.result = result;
            this.token = "";
            this.newApi = null;
            this.modelName = "";
            this.modelType = -1;
            this.uid = "";
            this.meshId = "";
            this.meshKey = "";
            this.wifiChannel = 0;
            this.domain = -1;
            this.countryCode = 0;
            this.meshRole = "";
            this.firmwareVersion = "0.0.0";
        }

        public DeviceInfo2(DeviceInfo2 info) {
            // Copies every field, so the new object holds the same values.
            this.result = info.result;
            this.token = info.token;
            this.newApi = info.newApi;
            this.modelName = info.modelName;
            this.modelType = info.modelType;
            this.uid = info.uid;
            this.meshId = info.meshId;
            this.meshKey = info.meshKey;
            this.wifiChannel = info.wifiChannel;
            this.countryCode = info.countryCode;
            this.domain = info.domain;
            this.meshRole = info.meshRole;
            this.firmwareVersion = info.firmwareVersion;
        }

    }

	///////////////////////////////////////////////////////////////////////////////
	// Result types under the names the screens cast to. Each parser builds the last
	// class of its chain, so a result is an instance of every name in the chain.
	///////////////////////////////////////////////////////////////////////////////
	/** GetBaseStatus: name is GetBaseStatusResult, channel is AutoFWUpgrade. */
	public static class BaseStatus extends WifiSettings {
		public BaseStatus(String name, String adminPassword, String encryptionType, String guestSsid, String guestPassword, String bandwidth, int channel) {
			// All fields pass through to WifiSettings.
			super(name, adminPassword, encryptionType, guestSsid, guestPassword, bandwidth, channel);
		}
	}

	/** WIZGetSysStatus */
	public static class SysStatusInfo extends DeviceSettings {
		public SysStatusInfo(int channel, int wanPortStatus, int internetStatus, String ssid, int regularDomain, String key, String mac, int rssi, int quality) {
			// Pass-through to DeviceSettings.
			super(channel, wanPortStatus, internetStatus, ssid, regularDomain, key, mac, rssi, quality);
		}
	}

	public static class SysStatusResult extends SysStatusInfo {
		public SysStatusResult(int channel, int wanPortStatus, int internetStatus, String ssid, int regularDomain, String key, String mac, int rssi, int quality) {
			// The type the WIZGetSysStatus parser builds.
			super(channel, wanPortStatus, internetStatus, ssid, regularDomain, key, mac, rssi, quality);
		}
	}

	/** GetWifiInfo: bssid is WifiSsid, macAddress is WifiKey. */
	public static class WifiInfoResponse extends ApInfo {
		public WifiInfoResponse(String result, int regularDomain, String wifiSsid, String wifiKey, String guestNetworkStatus, String guestSsid, String guestKey, String bandwidth24g, String channel24g, String encrType24g, String guestEncrType24g, String bandwidth5g, String channel5g, String channel5gCurrent, String encrType5g, String guestEncrType5g, String bandwidth5g2, String channel5g2, String encrType5g2, String guestEncrType5g2, int meshBackhaul, String status5g, boolean separateSsid, int bandSteering, String ssid5g1, String ssid5g2, String guestSsid5g1, String guestSsid5g2) {
			super(result, regularDomain, wifiSsid, wifiKey, guestNetworkStatus, guestSsid, guestKey, bandwidth24g, channel24g, encrType24g, guestEncrType24g, bandwidth5g, channel5g, channel5gCurrent, encrType5g, guestEncrType5g, bandwidth5g2, channel5g2, encrType5g2, guestEncrType5g2, meshBackhaul, status5g, separateSsid, bandSteering, ssid5g1, ssid5g2, guestSsid5g1, guestSsid5g2);
		}

		public WifiInfoResponse(String ssid) {
			// A result-only response.
			super(ssid);
		}
	}

	/** GetLanSettings */
	public static class LanSettings extends ClientSettings {
		public LanSettings(String adminUsername, String adminPassword, boolean enabled, String address, String address2, String gateway, String dns) {
			// Pass-through to ClientSettings.
			super(adminUsername, adminPassword, enabled, address, address2, gateway, dns);
		}
	}

	/** GetTimeZoneCapability: timeZones holds the same entries as items. */
	public static class TimeZoneInfo extends SessionInfo {
		public static class TimeZoneEntry extends ItemEntry {
			public TimeZoneEntry(int id, String label) {
				// The type the capability parser builds.
				super(id, label);
			}
		}

		/**
		 * Filled with the same entries as items.
		 */
		public ArrayList<TimeZoneEntry> timeZones = new ArrayList<>();

		public TimeZoneInfo() {
		}

		public TimeZoneInfo(boolean manualDST, String currentTime, ArrayList<ItemEntry> items) {
			super(manualDST, currentTime, items);
			// Every item must be a TimeZoneEntry, or the cast throws ClassCastException.
			for (ItemEntry item : items)
				timeZones.add((TimeZoneEntry) item);
		}
	}

	public static class TimezoneInfo extends TimeZoneInfo {
		public TimezoneInfo(boolean manualDST, String currentTime, ArrayList<ItemEntry> items) {
			// The type the capability parser builds.
			super(manualDST, currentTime, items);
		}
	}

	/** MeshConnectedHistory */
	public static class HistoryInfo extends ConnectionTarget {
		HistoryInfo(String host, String path, int port, String path2) {
			// Placeholder entries use the same slots with marker text.
			super(host, path, port, path2);
		}
	}

	/** GetMeshSimplePeopleInfo */
	public static class PeopleInfo extends DeviceSnapshot {
		public PeopleInfo(ArrayList<ChannelInfo> users, ArrayList<DeviceDetail> clients, ArrayList<FirewallRuleIndex> rules) {
			// Pass-through to DeviceSnapshot.
			super(users, clients, rules);
		}
	}

	/**
	 * GetMeshInternetSpeedTestResult: status, upload, download, uploadUnit, downloadUnit and
	 * time are held by InternetSpeedResult as profileName, ssid, password, encryptionKey,
	 * authMode and region.
	 */
	public static class SpeedTestResult extends InternetSpeedResult {
		public final String sponsor, server;
		public final boolean serverEnabled;

		public SpeedTestResult(String status, String upload, String download, String uploadUnit, String downloadUnit, String time, String sponsor, String server, boolean serverEnabled) {
			super(status, upload, download, uploadUnit, downloadUnit, time);
			// Extra fields beyond InternetSpeedResult: the server and whether it can be chosen.
			this.sponsor = sponsor;
			this.server = server;
			this.serverEnabled = serverEnabled;
		}
	}

	/** ExecuteFirmwareUpgrade */
	public static class UpgradeInfo extends AccessSettings {
		public UpgradeInfo(boolean enabled, int code, String ssid, String encryption, String changeLog, String bandwidth) {
			// Pass-through to AccessSettings.
			super(enabled, code, ssid, encryption, changeLog, bandwidth);
		}
	}

	/** enabled is NewFirmware, code is DownloadStatus, bandwidth is version. */
	public static class FirmwareProgress extends UpgradeInfo {
		public FirmwareProgress(boolean enabled, int code, String ssid, String encryption, String changeLog, String bandwidth) {
			// The type the ExecuteFirmwareUpgrade parser builds.
			super(enabled, code, ssid, encryption, changeLog, bandwidth);
		}
	}

	/** GetSysTimeSetting */
	public static class TimeSettingInfo extends StatusInfo {
	}

	/** GetMeshDeviceUSB: name is USBSettings, enabled is HiddenSSID == "1". */
	public static class UsbStatus extends TaggedFlag {
		public UsbStatus(String name, boolean enabled) {
			// Pass-through to TaggedFlag.
			super(name, enabled);
		}
	}

	/** A name with an on/off flag, the form the splash screen reads. */
	public static class ConnectResult extends TaggedFlag {
		public ConnectResult(String name, boolean enabled) {
			// Pass-through to TaggedFlag.
			super(name, enabled);
		}
	}

	/** GetMeshFirewallDefaultURLCategory */
	public static class KeywordLists extends StringLists {
		public KeywordLists(ArrayList<String> socialMedia, ArrayList<String> searchEngine, ArrayList<String> videoMedia, ArrayList<String> customUrl) {
			// Pass-through to StringLists.
			super(socialMedia, searchEngine, videoMedia, customUrl);
		}
	}

	/** DoManualFirmwareUpgrade */
	public static class MeshInfo extends GroupInfo {
		public MeshInfo(int action, HashMap<String, DeviceInfo> devices) {
			// Pass-through to GroupInfo.
			super(action, devices);
		}
	}

	/** GetMeshNodeSimplifyInfo */
	public static class NodeInfo extends MeshNodeInfo {
		NodeInfo(String id, String name, String type, String mac, String ip, String netmask, String gateway, String dns, int x, int y, int z, int rotation, int level, String label, int count, String tag, String note) {
			// Pass-through to MeshNodeInfo.
			super(id, name, type, mac, ip, netmask, gateway, dns, x, y, z, rotation, level, label, count, tag, note);
		}
	}

	public static class MeshDeviceEntry extends NodeInfo {
		MeshDeviceEntry(String id, String name, String type, String mac, String ip, String netmask, String gateway, String dns, int x, int y, int z, int rotation, int level, String label, int count, String tag, String note) {
			// The type the node list parser builds.
			super(id, name, type, mac, ip, netmask, gateway, dns, x, y, z, rotation, level, label, count, tag, note);
		}
	}

	/**
	 * GetApWanAllSettings and SetApWanAllSettings, in this order: RoutingMode, WanType, Username,
	 * Password, ConnectionType, IPAddress, SubnetMask, Gateway, AutoDetection, DNS Primary, DNS
	 * Secondary, IPType, ServerGateway, IPAddressOpt, SubnetMaskOpt, GatewayOpt, ServerGatewayOpt,
	 * WANIPAddress.
	 */
	public static class WanSettings implements Serializable {
		public final int id;
		public final String name, ssid, password;
		public final int channel;
		public final String security, encryption, bssid;
		public final int mode;
		public final String region, country, username, token, vlan, profile, mtu, hostname, host;

		public WanSettings(int id, String name, String ssid, String password, int channel, String security, String encryption,
				String bssid, int mode, String region, String country, String username, String token, String vlan,
				String profile, String mtu, String hostname, String host) {
			// id holds RoutingMode, name WanType, ssid Username, channel ConnectionType, security
			// IPAddress, encryption SubnetMask, bssid Gateway, mode AutoDetection, region and
			// country the DNS pair, username IPType, token ServerGateway, vlan, profile and mtu
			// the address options, hostname ServerGatewayOpt and host WANIPAddress.
			this.id = id;
			this.name = name;
			this.ssid = ssid;
			this.password = password;
			this.channel = channel;
			this.security = security;
			this.encryption = encryption;
			this.bssid = bssid;
			this.mode = mode;
			this.region = region;
			this.country = country;
			this.username = username;
			this.token = token;
			this.vlan = vlan;
			this.profile = profile;
			this.mtu = mtu;
			this.hostname = hostname;
			this.host = host;
		}
	}

	/** GetDaylightSavingSetting: supported is false when the router answers but has no rule. */
	public static class DaylightSavingInfo implements Serializable {
		public final boolean supported;
		public int enabled, startMonth, startWeek, startWeekday, startHour, endMonth, endWeek, endWeekday, endHour;

		public DaylightSavingInfo(boolean supported, int enabled, int startMonth, int startWeek, int startWeekday, int startHour,
				int endMonth, int endWeek, int endWeekday, int endHour) {
			// The int fields keep the device's numbers unchanged.
			this.supported = supported;
			this.enabled = enabled;
			this.startMonth = startMonth;
			this.startWeek = startWeek;
			this.startWeekday = startWeekday;
			this.startHour = startHour;
			this.endMonth = endMonth;
			this.endWeek = endWeek;
			this.endWeekday = endWeekday;
			this.endHour = endHour;
		}
	}

	/** One speed test server of GetSpeedTestBestServerResult's ServerList. */
	public static class ServerInfo implements Serializable {
		public final String name, url, country, latitude, longitude, sponsor;
		public final int distance;

		public ServerInfo(String name, String url, String country, String latitude, String longitude, int distance, String sponsor) {
			// distance is the only numeric field.
			this.name = name;
			this.url = url;
			this.country = country;
			this.latitude = latitude;
			this.longitude = longitude;
			this.distance = distance;
			this.sponsor = sponsor;
		}
	}
}
