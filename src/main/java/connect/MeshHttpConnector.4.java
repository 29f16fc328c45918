package connect;

import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import common.AppConfig;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the mesh HTTP API. Each one builds a JSON body that starts with the admin
 * credentials, wraps it in a LoginRequest named after the operation, and hands it to requestProc.
 * Each returns false when no connector instance exists; otherwise it returns whatever requestProc
 * returns.
 */
public class MeshHttpConnector extends HttpConnectorBase {

	/**
	 * Every log call in this class is guarded by this flag.
	 */
	private static final boolean DEBUG = AppConfig.isRelease;

	// =========================================================================
	// 資料類別
	// =========================================================================

	public static class DeviceInfo implements Serializable{
		/**
		 * Plain holder; all fields are public and mutable after construction.
		 */
		public String host;
		public String deviceType;
		public String address;
		public int index;

		public DeviceInfo(String host, String deviceType, String address, int index){
			this.host = host;
			this.deviceType = deviceType;
			this.address = address;
			this.index = index;
		}
	}

	/**
	 * count is stored as given and is not checked against devices.size(). The map is kept by
	 * reference, not copied.
	 */
	public static class GroupInfo implements Serializable{
		public int count;
		public HashMap<String, DeviceInfo> devices;

		public GroupInfo(int count, HashMap<String, DeviceInfo> devices){
			this.count = count;
			this.devices = devices;
		}
	}

	/**
	 * Both port and port2 are stored as passed; nothing here checks their range.
	 */
	public static class ClientInfo implements Serializable{
		public String name;
		public String mac;
		public String ip;
		public int port;
		public String model;
		public int port2;

		public ClientInfo(String name, String mac, String ip, int port, String model, int port2){
			this.name = name;
			this.mac = mac;
			this.ip = ip;
			this.port = port;
			this.model = model;
			this.port2 = port2;
		}
	}

	/**
	 * The device list is kept by reference, so later changes to the caller's list show up here.
	 */
	public static class DeviceGroup implements Serializable{
		public String groupName;
		public ArrayList<ClientInfo> devices;

		public DeviceGroup(String groupName, ArrayList<ClientInfo> devices){
			this.groupName = groupName;
			this.devices = devices;
		}
	}

	public static class ClientEntry implements Serializable
	{
		/**
		 * key and value are fixed at construction; only label can be reassigned afterwards.
		 */
		public final String key;
		public final String value;
		public String label;

		public ClientEntry(String key, String value, String label) {
			this.key = key;
			this.value = value;
			this.label = label;
		}
	}

	/**
	 * Unlike the entry type it holds, this class is not Serializable, so it cannot be placed in a
	 * Serializable payload as a whole. The four list references are final, but the lists
	 * themselves stay mutable.
	 */
	public static class EntryLists {
		public final ArrayList<ClientEntry> clients24g;
		public final ArrayList<ClientEntry> candidates;
		public final ArrayList<ClientEntry> cameras;
		public final ArrayList<ClientEntry> fourth;

		public EntryLists(ArrayList<ClientEntry> clients24g,
						  ArrayList<ClientEntry> candidates,
						  ArrayList<ClientEntry> cameras,
						  ArrayList<ClientEntry> fourth) {
			this.clients24g = clients24g;
			this.candidates = candidates;
			this.cameras = cameras;
			this.fourth = fourth;
		}
	}

	/**
	 * Same shape as EntryLists, but for strings. It is not Serializable either, and it holds the
	 * lists by reference.
	 */
	public static class StringLists {
		public final ArrayList<String> first;
		public final ArrayList<String> second;
		public final ArrayList<String> third;
		public final ArrayList<String> fourth;

		public StringLists(ArrayList<String> first,
						   ArrayList<String> second,
						   ArrayList<String> third,
						   ArrayList<String> fourth) {
			this.first = first;
			this.second = second;
			this.third = third;
			this.fourth = fourth;
		}
	}

	/**
	 * There is no constructor, so unset ints read as 0 and unset strings as null.
	 * SetSysTimeSetting sends them that way.
	 */
	public static class StatusInfo implements Serializable
	{
		public String currentSysTime;
		public int year;
		public int month;
		public int day;
		public int hour;
		public int minute;
		public int second;
		public int timeZoneId;	//目前裝置的時間區域ID
		public String ntpServer;	//NTP 伺服器
		public int autoDetection;
		public int ntpUsedIndex;	//NTP服務索引
		public int cpu;
		public int dayLightSaving;	//夏令日光節約時間
	}

	/**
	 * Not Serializable, unlike most holders in this class. All fields are public and mutable.
	 */
	public static class ClientSettings{
		public String adminUsername;
		public String adminPassword;
		public boolean enabled;
		public String address;
		public String gateway;
		public String dns;
		public String address2;

		public ClientSettings(String adminUsername, String adminPassword, boolean enabled, String address, String gateway, String dns, String address2){
			this.adminUsername = adminUsername;
			this.adminPassword = adminPassword;
			this.enabled = enabled;
			this.address = address;
			this.gateway = gateway;
			this.dns = dns;
			this.address2 = address2;
		}
	}

    /**
     * All fields are final, so a change means building a new WifiSettings.
     */
    public static class WifiSettings {
        public final String name;
        public final String adminPassword;
        public final String encryptionType;
        public final String guestSsid;
        public final String guestPassword;
        public final String bandwidth;
        public final int channel;

        public WifiSettings(String name,
							String adminPassword,
							String encryptionType,
							String guestSsid,
							String guestPassword,
							String bandwidth,
							int channel) {
            this.name = name;
            this.adminPassword = adminPassword;
            this.encryptionType = encryptionType;
            this.guestSsid = guestSsid;
            this.guestPassword = guestPassword;
            this.bandwidth = bandwidth;
            this.channel = channel;
        }
    }

	// =========================================================================
	// Enums
	// =========================================================================

	public enum EncryptionType {
		/**
		 * Constants are declared in this order, so ENC_UNKNOWN has ordinal 0. Inserting a constant
		 * shifts the ordinals of every constant after it.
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

	// =========================================================================
	// API 方法
	// =========================================================================

	/** 取得 Mesh 使用者清單 */
	public static boolean GetMeshUserProfileList(final String hostname,
						  final int updateTime,
						  String username,
						  String userPassword,
						  Handler handler,
						  int seq) {
		// Every method repeats this check, so a missing connector only shows up as a false return
		// and no request is built.
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();

		try {
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", userPassword);
		} catch (JSONException e1) {
			// Logging happens only when DEBUG is true. With it false, a JSON failure here leaves
			// no log entry.
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshUserProfileList...");
				e1.printStackTrace();
			}
		}
		// The operation name string is what identifies the call. The retry count and the UDP and
		// HTTP ports come from AppConfig and are the same for every request in this class.
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetMeshUserProfileList", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				// Returns the raw result object from the HTTP task without parsing it; callers
				// interpret it.
				return httpTask.getHttpResultObject();
			}

			// Nothing needs releasing when the request stops, so this is left empty.
			@Override
			public void onStop() {
			}
		};

		// The boolean here comes from requestProc, not from the server's reply.
		return requestProc(request);
	}

	/** 取得 Mesh 使用者資料 */
	public static boolean GetMeshUserProfile(final String hostname,
											 final int updateTime,
											 String username,
											 String userPassword,
											 final int index,
											 Handler handler,
											 int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();

		try {
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", userPassword);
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};

		return requestProc(request);
	}

	/** 取得 Mesh 客戶端資料 */
	public static boolean GetMeshClientProfile(final String hostname,
											   final int updateTime,
											   String username,
											   String userPassword,
											   final String MAC,
											   Handler handler,
											   int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();

		try {
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", userPassword);
			input_jdata.put("MAC", MAC);
		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshClientProfile...");
				e1.printStackTrace();
			}
			// Here a JSON failure returns false before any request is built.
			return false;
		}
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetMeshClientProfile", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 刪除 Mesh 客戶端資料 */
	public static boolean DeleteMeshClientProfile(final String TAG,
												  final int updateTime,
												  String username,
												  String cfg_pwd,
												  final int index,
												  Handler handler,
												  int seq){

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject input_jdata = new JSONObject();

		try {
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", cfg_pwd);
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 批次刪除 Mesh 客戶端資料 */
	public static boolean DeleteMeshClientProfileList(String TAG,
													  int updateTime,
													  String username,
													  String cdf_pwd,
													  ArrayList<Integer> indexes,
													  Handler handler,
													  int seq){
		// A null or empty list returns false before any instance lookup or request, so nothing is
		// sent for an empty batch.
		if(indexes == null || indexes.size() == 0)	return false;

		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}

		JSONObject input_jdata = new JSONObject();
		JSONArray indexes_joo = new JSONArray();

		try {
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", cdf_pwd);
			// Indexes are copied in list order, so the Indexes array keeps the caller's order and
			// any duplicates.
			for(int i = 0; i < indexes.size(); i++){
				indexes_joo.put(indexes.get(i));
			}
			// The array is attached only after it has been filled, so the body always carries the
			// full list.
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 取得 Mesh 防火牆預設 URL 類別 */
	public static boolean GetMeshFirewallDefaultURLCategory(final String hostname,
															final int updateTime,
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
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
			input_jdata.put("MeshAdminUsername", hostname);
			input_jdata.put("MeshAdminPassword", user_pwd);
			// Source and Destination are sent as the given strings without any format check on the
			// MAC values.
			input_jdata.put("Source", src_mac);
			input_jdata.put("Destination", des_mac);

		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while RunMeshThroughputTest...");
				FileLogger.logException("EnMeshHttpConnector", e1);
			}
			return false;
		}

		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("RunMeshThroughputTest", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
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
			// The body holds only the source MAC, with no destination, unlike
			// RunMeshThroughputTest, which sends both.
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 設定系統時間設定 */
	public static boolean SetSysTimeSetting(String TAG,
											int updateTime,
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
		try {
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", cdf_pwd);
			// StatusInfo fields are renamed on the way out: timeZoneId becomes TimeZoneID and
			// dayLightSaving becomes DayLightSavingEn. currentSysTime and cpu are not sent.
			input_jdata.put("AutoDetection", statusInfo.autoDetection);
			input_jdata.put("NtpUsedIndex", statusInfo.ntpUsedIndex);
			input_jdata.put("TimeZoneID", statusInfo.timeZoneId);
			input_jdata.put("NtpServer", statusInfo.ntpServer);
			input_jdata.put("Year", statusInfo.year);
			input_jdata.put("Month", statusInfo.month);
			input_jdata.put("Day", statusInfo.day);
			input_jdata.put("Hour", statusInfo.hour);
			input_jdata.put("Minute", statusInfo.minute);
			input_jdata.put("Second", statusInfo.second);
			input_jdata.put("DayLightSavingEn", statusInfo.dayLightSaving);
		}catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while SetSysTimeSetting...");
				FileLogger.logException("EnMeshHttpConnector", e1);
			}
			return false;
		}
		// This request goes to getAppPath(), not getAppMeshPath() like the mesh operations.
		// GetSysTimeSetting and GetTimeZoneCapability use the same path, so keep the three
		// together if either path changes.
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("SetSysTimeSetting", instance.getAppPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 取得系統時間設定 */
	public static boolean GetSysTimeSetting(String TAG,
											int updateTime,
											String username,
											String cdf_pwd,
											Handler handler,
											int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		// No body is sent (null instead of a JSON string), so the username and password passed in
		// never reach this request.
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetSysTimeSetting", instance.getAppPath(), null, handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 取得時區能力 */
	public static boolean GetTimeZoneCapability(String TAG,
												int updateTime,
												String username,
												String cdf_pwd,
												Handler handler,
												int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		// No body is sent, and the request uses the same getAppPath() route as the other system
		// time calls.
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("GetTimeZoneCapability", instance.getAppPath(), null, handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);

	}

	/** 重置所有被封鎖的 Mesh 客戶端 */
	public static boolean ResetAllBlockedMeshClient(String hostname,
													int updateTime,
													String username,
													String cdf_pwd,
													Handler handler,
													int seq){
		MeshHttpConnector instance = MeshHttpConnector.getInstance();
		if (instance == null) {
			return false;
		}
		JSONObject jdata = new JSONObject();

		try {
			jdata.put("MeshAdminUsername", username);
			jdata.put("MeshAdminPassword", cdf_pwd);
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);

	}

	/** 封鎖 Mesh 使用者 */
	public static boolean BlockMeshUser(String hostname,
										int updateTime,
										String username,
										String cdf_pwd,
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
			jdata.put("MeshAdminUsername", username);
			jdata.put("MeshAdminPassword", cdf_pwd);
			// block is a boxed Boolean and is passed as is. Index and BlockTime travel in the same
			// body.
			jdata.put("Index", index);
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 封鎖 Mesh 客戶端──帶排程封鎖模式 */
	public static boolean BlockMeshClient(final String TAG,
										  final int updateTime,
										  String username,
										  String cfg_pwd,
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
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", cfg_pwd);
			input_jdata.put("MAC", MAC);
			input_jdata.put("Block", block);
			input_jdata.put("BlockTime", blockTime);
			// The schedule window is sent as separate hour and minute fields, for example 22:30 to
			// 06:00 becomes FromHour 22, FromMinute 30, ToHour 6, ToMinute 0. No range or ordering
			// check is done here.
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 封鎖 Mesh 客戶端──一般封鎖模式 */
	public static boolean BlockMeshClient(final String hostname,
										  final int updateTime,
										  String username,
										  String userPass,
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
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", userPass);
			input_jdata.put("MAC", MAC);
			input_jdata.put("Block", block);
			// BlockTime is left out of the body entirely when null, instead of being sent as an
			// empty value.
			if(blockTime != null)	input_jdata.put("BlockTime", blockTime);
		} catch (JSONException e1) {
			if (DEBUG) {
				FileLogger.error("EnMeshHttpConnector", "Parsing error while BlockMeshClient...");
				e1.printStackTrace();
			}
		}
		// Both BlockMeshClient overloads send the same operation name to the same path. Only the
		// ScheduleBlock, time and WeekDay keys tell the two forms apart.
		HttpConnectorBase.LoginRequest request = new HttpConnectorBase.LoginRequest("BlockMeshClient", instance.getAppMeshPath(), input_jdata.toString(), handler, seq, null,
				instance, instance,
				AppConfig.maxRetryCount,
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}

	/** 設定 Mesh 客戶端資料 */
	public static boolean SetMeshClientProfile(final String hostname,
											   final int updateTime,
											   String username,
											   String cfg_pwd,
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
			input_jdata.put("MeshAdminUsername", username);
			input_jdata.put("MeshAdminPassword", cfg_pwd);
			// Index, Name, MAC and OwnerIndex are sent as passed, with no validation in this
			// method.
			input_jdata.put("Index", index);
			input_jdata.put("Name", clietName);
			input_jdata.put("MAC", clientMac);
			input_jdata.put("OwnerIndex", ownerIndex);
			// The camera quality flag is sent under the key HighQuality.
			input_jdata.put("HighQuality", cameraHighQuality);
			// indexes must not be null because size() is called on it. An empty list sends an
			// empty Rules array, and the list order is kept.
			JSONArray indexes_joo = new JSONArray();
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
				AppConfig.udpPort,
				AppConfig.httpPort) {

			@Override
			public Object getResult() {
				return httpTask.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
		};
		return requestProc(request);
	}
}
