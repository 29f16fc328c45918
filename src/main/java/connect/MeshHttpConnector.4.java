/*
 * Declares a connector built on HttpConnectorBase, together with the plain data holders and the
 * encryption enum that describe mesh devices, device groups, connected clients, device status, and
 * client and Wi-Fi settings. The holders keep values only and contain no logic. Most of them
 * implement Serializable, so they can be passed where a serializable object is required.
 * EntryLists, StringLists, ClientSettings and WifiSettings do not implement it.
 */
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

public class MeshHttpConnector extends HttpConnectorBase {

	/**
	 * Copied from AppConfig.isDebug once, when the class is initialized, so it cannot change while
	 * the class is loaded.
	 */
	private static final boolean DEBUG = AppConfig.isDebug;

	// =========================================================================
	// 資料類別
	// =========================================================================

	public static class DeviceInfo implements Serializable{
		public String host;
		public String deviceType;
		public String address;
		public int index;

		/**
		 * Stores each argument as given, with no check, so null strings and any int index are kept
		 * unchanged.
		 */
		public DeviceInfo(String host, String deviceType, String address, int index){
			this.host = host;
			this.deviceType = deviceType;
			this.address = address;
			this.index = index;
		}
	}

	/**
	 * The count is stored on its own and nothing here ties it to devices.size(), so the two can
	 * differ.
	 */
	public static class GroupInfo implements Serializable{
		public int count;
		public HashMap<String, DeviceInfo> devices;

		/**
		 * Keeps the caller's map reference, so later changes the caller makes to that map show
		 * through this object.
		 */
		public GroupInfo(int count, HashMap<String, DeviceInfo> devices){
			this.count = count;
			this.devices = devices;
		}
	}

	/**
	 * Keeps two separate ports, port and port2; the constructor assigns each one unchanged from
	 * its own argument.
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
		 * The key and value are final and fixed at construction, while the label can be reassigned
		 * afterwards.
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
	 * The four list references are final, but the lists themselves stay shared with the caller and
	 * can still be changed.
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
	 * Uses the same final-reference layout as EntryLists, but holds plain strings in four
	 * positional lists.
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
	 * Has no constructor, so each field starts as null or 0 until the caller assigns it.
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
	 * Every field is mutable, and the constructor copies its seven arguments in order without any
	 * validation.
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
     * All fields are final, so a new instance is needed whenever any Wi-Fi value changes.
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
		 * Declared first, so its ordinal() is 0. Reordering the constants changes every ordinal
		 * and the compareTo results.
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

}
