package connect;

import android.os.Handler;

import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import common.AppConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshHttpConnector extends HttpConnectorBase {
    /**
     * DEBUG is read once, when the class is initialized. Changing AppConfig.debugEnabled
     * afterwards does not turn these logs on or off.
     */
    private final static boolean DEBUG = AppConfig.debugEnabled;
    /**
     * Log lines from this class carry the tag "EnMeshHttpConnector", not the class name, so log
     * filters must use this tag.
     */
    private final static String TAG = "EnMeshHttpConnector";

    /**
     * EntryLists is not Serializable even though ClientEntry is. It cannot be passed as one object
     * where a Serializable is required.
     */
    public static class EntryLists {
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        /**
         * The lists are stored by reference, not copied. The fields are final, but changes the
         * caller makes to the lists afterwards show through them.
         */
        public EntryLists(ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates,
                          ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth) {
            this.clients24g = clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = fourth;
        }
    }

    /**
     * key and value are fixed at construction; only label can be changed later.
     */
    public static class ClientEntry implements Serializable {
        public final String key;
        public final String value;
        public String label;

        public ClientEntry(String key, String value, String label) {
            this.key = key;
            this.value = value;
            this.label = label;
        }
    }

    public static class StringLists {
        public final ArrayList<String> first;
        public final ArrayList<String> second;
        public final ArrayList<String> third;
        public final ArrayList<String> fourth;

        /**
         * Stored by reference, as in EntryLists; the caller and this object share the same four
         * lists.
         */
        public StringLists(ArrayList<String> first, ArrayList<String> second,
                           ArrayList<String> third, ArrayList<String> fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    public static class Marker {
    }

    ////////////////////////////// User Group //////////////////////////////////

    public static boolean SetMeshUserProfile(String host, int port, String adminUsername, String adminPassword,
                                             int index, String name, ArrayList<String> devices, ArrayList<Integer> rules,
                                             Handler handler, int timeout) {
        final MeshHttpConnector connector = getInstance();
        // With no instance available, the method returns false before building the payload and
        // sends nothing.
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        JSONArray devs = new JSONArray();
        JSONArray rule = new JSONArray();
        int dn, rn;
        // devices and rules must not be null. size() is called before the try block, so a null
        // list throws NullPointerException and nothing is sent. An empty list still puts an empty
        // array under "Devices" or "Rules", not a missing key. Element order is kept: rules [3, 1]
        // becomes "Rules":[3,1].
        dn = devices.size();
        rn = rules.size();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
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

        // The string argument repeats the method name in each request here; renaming the Java
        // method does not change what is sent. The boolean returned is whatever requestProc
        // returns, and the response object comes from getResult().
        return requestProc(new HttpConnectorBase.LoginRequest("SetMeshUserProfile", connector.getAppMeshPath(),
                payload.toString(), handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            // Nothing to release on stop; this subclass holds no state of its own.
            @Override
            public void onStop() {

            }
        });
    }

    public static boolean DeleteMeshUserProfile(String host, int port, String adminUsername, String adminPassword,
                                                int index, Handler handler, int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            payload.put("Index", index);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DeleteMeshUserProfile...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("DeleteMeshUserProfile", connector.getAppMeshPath(),
                payload.toString(), handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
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
     * Serialization works only while every field type is serializable. ArrayList and ClientInfo
     * both are. A new field of a non-serializable type would make writing a DeviceGroup fail with
     * NotSerializableException.
     */
    public static class DeviceGroup implements Serializable {
        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String groupName, ArrayList<ClientInfo> devices) {
            this.groupName = groupName;
            this.devices = devices;
        }
    }

    public static class ClientInfo implements Serializable {
        public String name;
        public String mac;
        public String ip;
       public int port;
       public String model;
        public int port2;

        /**
         * port and port2 are both int and are separated only by model in the argument list, so a
         * swap between them still compiles.
         */
        public ClientInfo(String name, String mac, String ip, int port, String model, int port2) {
            this.name = name;
            this.mac = mac;
            this.ip = ip;
            this.port = port;
            this.model = model;
            this.port2 = port2;
        }
    }

    //////////////////////////// Mesh Firewall ///////////////////////////////////

    public static class FirewallRuleIndex implements Serializable {
        public int code;
        public String name;

        public FirewallRuleIndex(int code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public static boolean GetMeshFirewallRuleList(String host, int port, String adminUsername,
                                                  String adminPassword, Handler handler,
                                                  int timeout) {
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
        return requestProc(new HttpConnectorBase.LoginRequest("GetMeshFirewallRuleList", connector.getAppMeshPath(),payload.toString(), handler,
                timeout,null, connector,connector,AppConfig.maxRetryCount,
                AppConfig.udpPort,AppConfig.httpPort) {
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
                                              FirewallRule rule, Handler handler, int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            // rule must not be null. The NullPointerException from rule.index is not caught by the
            // JSONException handler, so it leaves this method before anything is sent.
            payload.put("Index", rule.index);
            payload.put("Name", rule.name);
            payload.put("BlockAll", rule.blockAll);
            payload.put("UrlBlockEnable", rule.urlBlockEnable);

            payload.put("BlockItems", new JSONArray(rule.blockItems));
            payload.put("BlockSocialMediaEnable", rule.blockSocialMediaEnable);
            payload.put("BlockSearchEngineEnable", rule.blockSearchEngineEnable);
            payload.put("BlockVideoMediaEnable", rule.blockVideoMediaEnable);
            payload.put("BlockCustomURLEnable", rule.blockCustomUrlEnable);

            payload.put("BlockSocialMediaList", new JSONArray(rule.blockSocialMediaList));
            payload.put("BlockSearchEngineList", new JSONArray(rule.blockSearchEngineList));
            payload.put("BlockVideoMediaList", new JSONArray(rule.blockVideoMediaList));
            payload.put("BlockCustomURLList", new JSONArray(rule.blockCustomUrlList));

            payload.put("ScheduleBlockEnable", rule.scheduleBlockEnable);
            payload.put("BlockAllTime", rule.blockAllTime);
            payload.put("FromHour", rule.fromHour);
            payload.put("FromMinute", rule.fromMinute);
            payload.put("ToHour", rule.toHour);
            payload.put("ToMinute", rule.toMinute);
            payload.put("WeekDay", rule.weekDay);
            payload.put("Summary", rule.summary);
            payload.put("RelatedUsers", new JSONArray(rule.relatedUsers));
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while SetMeshFirewallRule...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("SetMeshFirewallRule", connector.getAppMeshPath(), payload.toString(),
                handler, timeout, null, connector, connector, AppConfig.maxRetryCount,
                AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean DeleteMeshFirewallRule(String host, int port, String adminUsername,
                                                 String adminPassword, int idx, Handler handler,
                                                 int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            payload.put("Index", idx);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DeleteMeshFireWallRule...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("DeleteMeshFirewallRule", connector.getAppMeshPath(),
                payload.toString(), handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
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
     * The same rule applies here: HashMap and DeviceInfo are both Serializable, so any new field
     * must be serializable too.
     */
    public static class GroupInfo implements Serializable {
        public int count;
        public HashMap<String, DeviceInfo> devices;

        public GroupInfo(int count, HashMap<String, DeviceInfo> devices) {
            this.count = count;
            this.devices = devices;
        }
    }

    public static class DeviceInfo implements Serializable {
        public String host;
        public String deviceType;
        public String address;
        public int index;

        public DeviceInfo(String host, String deviceType, String address, int index) {
            this.host = host;
            this.deviceType = deviceType;
            this.address = address;
            this.index = index;
        }
    }

    public static class DeviceDetail implements Serializable {
        public final String name;
        public final String address;
        public boolean active;
        public boolean online;
        public boolean blocked  ;
        public boolean blockAll;
        public int level;
        public String note;
        public final int index;
        public String fromTime;

        public boolean blockVideoMedia;
        public boolean blockSocialMedia;
        public boolean blockCustomUrl;

        /**
         * The parameter order differs from the field order, and most arguments are booleans side
         * by side (blockAll, active, blocked, blockSocialMedia, blockCustomUrl, blockVideoMedia,
         * then online after level). A swapped pair still compiles, so check every call site
         * against this list when changing it.
         */
        public DeviceDetail(int index, String name, String address, boolean blockAll, boolean active,
                            boolean blocked, boolean blockSocialMedia, boolean blockCustomUrl,
                            boolean blockVideoMedia, int level, boolean online, String fromTime,
                            String note) {

            this.index = index;
            this.name = name;
            this.address = address;
            this.blockAll = blockAll;
            this.blocked = blocked;
            this.active = active;
            this.blockVideoMedia = blockVideoMedia;
            this.blockSocialMedia = blockSocialMedia;
            this.blockCustomUrl = blockCustomUrl;
            this.level = level;
            this.online = online;
            this.fromTime = fromTime;
            this.note = note;
        }
    }

    public static class AccessSettings implements Serializable {

        public int code;
        public boolean enabled;
        public String ssid;
        public String encryption;
        public String changeLog;
        public String bandwidth;

        /**
         * enabled comes before code here, although the fields are declared the other way round.
         */
        public AccessSettings(boolean enabled, int code, String ssid, String encryption,
                              String changeLog, String bandwidth) {
            this.enabled = enabled;
            this.code = code;
            this.ssid = ssid;
            this.encryption = encryption;
            this.changeLog = changeLog;
            this.bandwidth = bandwidth;

        }
    }

    public static class ClientSettings {
        public String adminUsername, adminPassword, address, address2, gateway, dns;
        public boolean enabled;


        public ClientSettings(String adminUsername, String adminPassword, boolean enabled, String address,
                              String address2, String gateway, String dns) {
            this.adminUsername = adminUsername;
            this.adminPassword = adminPassword;
            this.enabled = enabled;
            this.address = address;
            this.address2 = address2;
            this.gateway = gateway;
            this.dns = dns;
        }
    }

    //////////////////////////////// Mesh Firmware ////////////////////////////////

    private final static int FIRMWARE_PORT = 8086;
    private final static String FIRMWARE_FILENAME = "firmware.img";

    public static boolean DownloadMeshDeviceFirmware(String host, int port, String adminUsername,
                                                     String adminPassword, String ip, Handler handler,
                                                     int timeout, int priority) {
        final MeshHttpConnector connector = (MeshHttpConnector) getDummyInstance(false);
        if (connector == null) return false;
        // Address the request to the given device directly
        connector.getHostUrls().setHostUrl(host + ":" + port + "/");
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            payload.put("IP", ip);
            // Port and FilePath always come from FIRMWARE_PORT and FIRMWARE_FILENAME; only IP
            // varies from call to call.
            payload.put("Port", FIRMWARE_PORT);
            payload.put("FilePath", FIRMWARE_FILENAME);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DownloadMeshDeviceFirmware...");
                ex.printStackTrace();
            }
        }

        // This LoginRequest form takes a true flag and a boxed priority. Unlike the requests built
        // on getInstance(), it gets no AppConfig.maxRetryCount, udpPort or httpPort.
        return requestProc(new HttpConnectorBase.LoginRequest("DownloadMeshDeviceFirmware", connector.getAppMeshPath(),
                payload.toString(), true, handler, timeout, null, connector, Integer.valueOf(priority)) {
            @Override
            public Object getResult() {
                // The result is handed back as Pair2(extra, result), not bare, so the reader must
                // unpack the pair. The other requests in this class return the result object
                // itself.
                final Object httpResultObject = authorizer.getHttpResultObject();
                return new HttpConnectorBase.Pair2(extra, httpResultObject);
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static class ConnectFailure extends KeyValuePair {

        public ConnectFailure(String key, String value) {
            super(key, value);
        }
    }

    public static class AccessInfo {
        public final String user,
                password,
                token;

        public AccessInfo(String user, String password, String token) {
            this.user = user;
            this.password = password;
            this.token = token;
        }
    }

    public static class ConnectionTarget {
        public final String host;
        public final String path;
        public final int port;
        public final String path2;

        /**
         * The constructor is package-private, so only classes in package connect can create a
         * ConnectionTarget.
         */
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
     * ENC_UNKNOWN comes first, so its ordinal is 0. Inserting or reordering constants changes the
     * ordinal and values() position of every constant after it.
     */
    public enum Encryption {
        ENC_UNKNOWN,
        ENC_NONE,
        ENC_WPA_AES,
        ENC_WPA_TKIP,
        ENC_WPA,
        ENC_WPA2_AES,
        ENC_WPA2_TKIP,
        ENC_WPA2
    }

    public boolean withNewApi() {
        return isNewApi();
    }

    public static boolean DownloadMeshDeviceFirmwareStatus(String host, int port, String adminUsername,
                                                           String adminPassword, String fileSize, Handler handler,
                                                           int timeout, int priority) {
        // Same addressing as the firmware download: the host URL becomes "host:port/" on the
        // instance from getDummyInstance(false).
        final MeshHttpConnector connector = (MeshHttpConnector) getDummyInstance(false);
        if (connector == null) return false;
        // Address the request to the given device directly
        connector.getHostUrls().setHostUrl(host + ":" + port + "/");
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            // FileSize is sent as a JSON string, exactly as passed in. Passing a number here would
            // change the type in the body.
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
                final Object result = authorizer.getHttpResultObject();
                // Wrapped in Pair2 with extra, like the download request, so both firmware
                // responses are read the same way.
                return new HttpConnectorBase.Pair2(extra, result);
            }

            @Override
            public void onStop() {

            }
        });
    }

    /**
     * Unlike the download and its status query, the upgrade command goes through getInstance() and
     * uses the retry and port settings from AppConfig.
     */
    public static boolean DoMeshDeviceFirmwareUpgrade(String host, int port, String adminUsername,
                                                      String adminPassword, Handler handler, int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while DoMeshDeviceFirmwareUpgrade...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("DoMeshDeviceFirmwareUpgrade", connector.getAppMeshPath(),
                payload.toString(), handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    ////////////////////////////Mesh SpeedTest /////////////////////////////////////

    public static boolean RunMeshInternetSpeedTest(String host, int port, String adminUsername,
                                                   String adminPassword, String mac, Handler handler,
                                                   int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            payload.put("TargetMeshMac", mac);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while RunMeshInternetSpeedTest...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("RunMeshInternetSpeedTest", connector.getAppMeshPath(),
                payload.toString(), handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    public static boolean GetMeshInternetSpeedTestResult(String host, int port, String adminUsername,
                                                         String adminPassword, String mac, Handler handler,
                                                         int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            payload.put("TargetMeshMac", mac);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while GetMEshInternetSpeedTestResult...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("GetMeshInternetSpeedTestResult", connector.getAppMeshPath(),
                payload.toString(), handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

    /////////////////////////// Mesh TraceRoute /////////////////////////////////////

    public static boolean RunMeshTraceRoute(String host, int port, String adminUsername,
                                            String adminPassword, String mac, String destination,
                                            String source, Handler handler, int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
            payload.put("MeshMAC", mac);
            payload.put("Destination", destination);
            payload.put("Source", source);
        } catch (JSONException ex) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while RunMeshTraceRoute...");
                ex.printStackTrace();
            }
        }

        return requestProc(new HttpConnectorBase.LoginRequest("RunMeshTraceRoute", connector.getAppMeshPath(),
                payload.toString(), handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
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
            String destination, String source, Handler handler, int timeout) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) return false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("MeshAdminUsername", adminUsername);
            payload.put("MeshAdminPassword", adminPassword);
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
                payload.toString(), handler, timeout, null, connector,
                connector, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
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
                                           Handler handler, int timeout) {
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

        return requestProc(new HttpConnectorBase.LoginRequest("EzSetupBcastPkts", connector.getAppMeshPath(), payload.toString(),
                handler, timeout, null, connector, connector,
                AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort, 30000) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {

            }
        });
    }

}
