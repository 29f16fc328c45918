package connect;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import com.Melberel.EnMesh.R;
import app.common.AppConfig;
import app.common.NetworkHelper;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.ConfigEntry;
import com.lorsara.core.http.ErrorListener;
import com.lorsara.connector.HostUrlsBase;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import com.lorsara.core.http.ResponseUtils.ResponseParser;
import com.lorsara.connector.ServerAddress;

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
	public static boolean WITH_FAKE = false;

	private String myGroupID;

	/** 
	 * Login profile: account name and password
	 */
	public static class ConnectFailure extends KeyValuePair {
		public ConnectFailure(String key, String value) {
			super(key, value);
		}
	};
	
	/** 
	 * Device address information
	 */
	public static class DeviceEntry extends ServerAddress {
		public final DeviceType deviceType;
		public final String connectionName;

		/**
		 * The superclass receives host, guid, replyPort, ipaddr and port in that order. The
		 * connection name and type stay on this class.
		 */
		DeviceEntry(String host, String guid, String connection, String ipaddr, String port, DeviceType type, String replyPort) {
			super(host, guid, replyPort, ipaddr, port);
			this.connectionName = connection;
			this.deviceType = type;
		}
		
		/**
		 * This wrap carries no type or connection name. The connector constructor turns the null
		 * name into an empty group id.
		 */
		DeviceEntry(ServerAddress p) {
			super(p.scheme, p.host, p.fragment, p.path, p.query);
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
		// 0 gives the localized automatic text and 6 gives "6". Negative values, such as the -1
		// that getChannel returns for invalid input, give an empty string.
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
		// A null or literal "-1" returns -1 without logging. Only unparsable text is logged. Other
		// negatives pass through as parsed, so "-5" gives -5, and " 6" with a space fails parsing
		// and gives -1.
		if(channel == null) {
			return -1;
		}
		else if(channel.equals("-1")) {
			return -1;
		}
		else if(channel.equalsIgnoreCase("auto") || channel.equalsIgnoreCase("自動")) {
			return 0;
		}
		else {
			try {
				return Integer.parseInt(channel);
			}
			catch(Exception e) {
				FileLogger.logException(TAG, e);
			}
		}
		return -1;
	}
	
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
		String value = "";
		// A null encType throws NullPointerException at the switch. ENC_UNKNOWN has no case and
		// gives an empty string.
		switch(encType) {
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
		String value = "";
		// ENC_UNKNOWN falls through to an empty string. Keep these strings in step with the String
		// overload below, which maps them back.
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
		// Matching is exact and case-sensitive. Unmatched text gives ENC_UNKNOWN, and a null
		// argument throws NullPointerException at equals.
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
	 * Unmatched text is returned unchanged, so "160 MHz" stays "160 MHz". getBandWidthString must
	 * hold the same four pairs reversed.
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
		// ENC_UNKNOWN counts as not encrypted.
		return encType != EncryptionType.ENC_NONE && encType != EncryptionType.ENC_UNKNOWN;
	}
	
	private static boolean superInited = false;
	/**
	 * Constructor
	 */	
	public MeshHttpConnector(ServerAddress deviceAddress, KeyValuePair profile) {
		super(deviceAddress, profile);
		mTxAgent.setStatusCode(1);
		
		DeviceEntry de = null;
		if(deviceAddress instanceof DeviceEntry) {
			de = (DeviceEntry)deviceAddress;
		}
		else
			de = new DeviceEntry(deviceAddress);
		
		// A plain ServerAddress is wrapped with a null connection name, which becomes "". So
		// myGroupID is never null.
		myGroupID = de.connectionName == null ? "" : de.connectionName;
	}
	private static int MeshNetworStatus = 100;
	public int getMeshNetworStatus() {
		return MeshNetworStatus;
	}
	/**
	 * Get the existing instance of the HTTP connection object
	 */	
	public static MeshHttpConnector getInstance() {
		// This returns null before the first getInstance(Context, ...) call has stored myGuid, and
		// again after releaseAll clears it.
		if(myGuid == null || myGuid.isEmpty())
			return null;
		checkSuperInit();
		return (MeshHttpConnector)HttpConnectorBase.getInstance(myGuid);
	}
	
	private static String myGuid = null;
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
		checkSuperInit();
		// The default timeouts are reset on every call, including calls that return the existing
		// instance.
		setDefaultTimeouts(20000, 20000);

		// Once myGuid is set, every argument is ignored and the existing instance is returned.
		// Connecting with other credentials or another host needs releaseAll first.
		if(myGuid != null) {
			return (MeshHttpConnector)HttpConnectorBase.getInstance(myGuid);
		}
		
		// The connection name is "", so an instance built here has an empty group id. MYGUID fills
		// both the ipaddr and port fields.
		MeshHttpConnector instance = (MeshHttpConnector)HttpConnectorBase.getInstance(new DeviceEntry(guid, ddns, "", MYGUID, MYGUID, DeviceType.ROUTER, port),
				new ConnectFailure(user, password));

		if(instance != null) {
			// The context is stored only once, from the first non-null one passed, and is kept
			// until releaseAll. It is held weakly so it can still be collected.
			if(wAppContext == null && c != null)
				wAppContext = new WeakReference<Context>(c);
			instance.wContext = wAppContext;
			// The key is taken from the instance's mID, not from the guid argument, so the
			// no-argument getInstance looks up whatever id the base class assigned.
			myGuid = instance.mID;
		}
		return instance;
	}
	
	public static WeakReference<Context> wAppContext = null;
	private WeakReference<Context> wContext;	
	
	///////////////////////////////////////////////////////////////////////////////
	// Access private method
	///////////////////////////////////////////////////////////////////////////////
	private String getAppPath() {
		return isNewApi() ? "api" : "json";
	}
	private String getAppMeshPath() {
		return isNewApi() ? "api/mesh" : "json/mesh";
	}
	@Override
	public String getLoginPath() {
		return (isNewApi() ? "api/sys" : "json");
	}
	
	@Override
	protected String getLoginRequestJson(String username, String password) {
		// JSONObject.quote escapes and quotes each value, so a name or password containing quotes
		// or backslashes still gives a valid JSON body.
		return "{ \"AdminUsername\" : " + JSONObject.quote(username) +
				", \"AdminPassword\" : " + JSONObject.quote(password) + ",\"APPType\" : 2 }";
	}

	@Override
	public boolean isLoginRequest(String command) {
		// Both commands count as login requests. cancelLoginRequests clears the same two, so keep
		// the two lists in step.
		return command.equals("Login") || command.equals("ForceLogin");
	}
	@Override
	public void cancelLoginRequests() {
		mTxAgent.clearResponse("Login");
		mTxAgent.clearResponse("ForceLogin");
	}
	/**
	 * Clearing myGuid makes the next getInstance(Context, ...) build a fresh instance instead of
	 * returning the released one.
	 */
	public static void releaseAll() {
		HttpConnectorBase.releaseAll();
		myGuid = null;
		// Every access to mMeshDeviceMap synchronizes on the map itself. New accessors must do the
		// same.
		synchronized(mMeshDeviceMap) {
			mMeshDeviceMap.clear();
		}
		wAppContext = null;
	}
	
	/**
	 * Cancel HTTP connection
	 */	
	public static void stopRequests(Handler handler) {
		HttpConnectorBase.stopRequests(handler);
	}
	
	private static Map<String, List<Object>> mMeshDeviceTqMap = null;
	public List<Object> getMeshDeviceTqInfo(String macId) {
		if(macId == null) {
			return null;
		}
		synchronized(mMeshDeviceTqMap) {
			return mMeshDeviceTqMap.get(macId);
		}
	}
	public static class Marker {	
	}
	private static HashMap<String, Marker> mMeshDeviceMap = new HashMap<String, Marker>();	
	public static Marker getMeshDeviceInfo(String macId) {
		if(macId == null) {
			return null;
		}
		synchronized(mMeshDeviceMap) {
			return mMeshDeviceMap.get(macId);
		}
	}

	/**
	 * Returns true only when an entry was actually removed. A null or absent key gives false.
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
		return new ConnectFailure(NetworkHelper.cachedText, NetworkHelper.cachedHost);
	}
	
	@Override
	public DeviceEntry getDeviceProfile() {
		// The port is sent as text in the replyPort position.
		return new DeviceEntry(mUID, mDDNS, myGroupID, mID, mName, myType, mHostPort + "");		
	}

	@Override
	public boolean checkAlive(ConfigEntry deviceInfo, Handler handler, int retrys) {
		// This is the same check as recheckAlive except for the final flag, false here and true
		// there.
		return super.checkAliveWithExtra(deviceInfo, handler, retrys, false);
	}
	
	public boolean recheckAlive(ConfigEntry deviceInfo, Handler handler, int retrys) {
		return super.checkAliveWithExtra(deviceInfo, handler, retrys, true);
	}
	
	public boolean login(Handler handler, int retrys, boolean noHttps) {
		// localOnly is set before delegating so the base login reads this call's value.
		this.localOnly = noHttps;
		return super.login(this, mUserName, mPassword, getLoginPath(), handler, retrys);		
	}
	
	public static boolean checkAliveList(String[] macIds, Handler handler, int retrys) {
		// A null or empty list returns false without sending anything. Entry i carries macIds[i],
		// and both arrays are passed in the same order.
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
	
	/**
	 * A null type throws NullPointerException at the switch. All three enum values have a case.
	 */
	public static String getDeviceTypeString(DeviceType type) {
		String value = "";
		switch(type) {
			case UNKNOWN: value = "UNKNOWN"; break;
			case IPCAM: value = "IPCAM"; break;
			case ROUTER: value = "ROUTER"; break;
		}
		return value;
	}
	
	private SocketFactory socketFactory = null;	
	
	///////////////////////////////////////////////////////////////////////////////
	// access property
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public MeshHostUrls getHostUrls() {
		// This cast holds only because createHostUrls builds a MeshHostUrls. An override that
		// returns another HostUrlsBase makes this throw ClassCastException.
		return (MeshHostUrls)mHostUrls;
	}
	public boolean isFwdetNeeded() {
		// Both a non-empty firmware version and the fwdetNeeded flag are required.
		if(mFirmwareVersion == null || mFirmwareVersion.isEmpty() || !fwdetNeeded)
			return false;
		
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// Data types
	///////////////////////////////////////////////////////////////////////////////
	public static class ClientEntry implements Serializable {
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
		UNKNOWN,
		IPCAM,
		ROUTER
	}

	///////////////////////////////////////////////////////////////////////////////
	// Configuration declaration and API function name
	///////////////////////////////////////////////////////////////////////////////
	public static final String[] WEEKDAYS = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
	private static final boolean DEBUG = AppConfig.isRelease;
	private static final boolean DEBUG_BLOCK = false;

	// Ports
	private static final int OPEN_PORT = 9090;
	private static final int SSL_PORT = 9091;

	private static final String TAG = "EnMeshHttpConnector";
	/**
	 * Used as both the ipaddr and port fields of the entry built in getInstance.
	 */
	private static final String MYGUID = "formeshonly";

	// System time
	private static final String GETSYSTIMESETTING = "GetSysTimeSetting";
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

	//////////////////////////////////////////////////////////////////////////////////////
	// Login error handling
	//////////////////////////////////////////////////////////////////////////////////////
	public ErrorListener myLoginErrorHandler = new ErrorListener() {
		@Override public boolean isLoginError(boolean fromHttps_ignore) {
			// The flag is passed on but not used by the outer check.
			return MeshHttpConnector.this.isLoginError(fromHttps_ignore);
		}
		@Override
		public boolean onLoginError(LoginRequest request, boolean useHttps) {			
			// Feed a failed login result to the current request and resync the login state
			mTxAgent.setResponseData(mTxAgent.getCurrentRequest(), "{\"LoginResult\":\"ERROR\"}");
			ResponseParser.parseBody(mTxAgent.getCurrentRequest(), mTxAgent);
			syncLoginStatus();			
			return false;
		}
	};
	
	@Override
	public boolean isLoginError(boolean fromHttps_ignore) {
		// Only the exact value "ERROR_TOKEN_EXPIRED" is a login error. A missing Result or any
		// other value is not.
		String result = mTxAgent.getString("Result");
		// Check if login is overdue
		return result != null && result.equals("ERROR_TOKEN_EXPIRED");		
	}
}
