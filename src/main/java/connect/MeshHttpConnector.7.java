package connect;

import com.MelbeRel.EnMesh.Activity_Login;
import com.MelbeRel.EnMesh.gatt.DeviceInfo3;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.TransferAgent;
import com.lorsara.connector.TransferAgent.ResponseParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps each device command name to a ResponseParser that turns the agent's reply into a result
 * object. Each parser checks the command name, calls parseCurrent, then branches on
 * agent.resultData, where "OK" marks success.
 */
public class MeshHttpConnector extends HttpConnectorBase {
    /**
     * Only gates the start-up log line in getMethodMap.
     */
    private static final boolean DEBUG = AppGlobals.BuildFlags.DEBUG;
    /**
     * The order fixes the index into the seven-element weekDayStatus arrays built by the profile
     * and firewall parsers, with Mon at 0 and Sun at 6.
     */
    public static final String[] WEEKDAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    public enum DeviceCategory {
        UNKNOWN,
        IPCAM,
        ROUTER
    }

    /**
     * The constructor's index argument is stored in code.
     */
    public static class FirewallRuleIndex implements Serializable {
        public int code;
        public String name;

        public FirewallRuleIndex(int index, String name) {
            this.code = index;
            this.name = name;
        }
    }

    /**
     * Holds the beacon entries read by GetMeshDeviceIbeacon when its action is 1.
     */
    public static class ClientList implements Serializable {
        public ArrayList<DeviceInfo3> beacons;

        public ClientList(ArrayList<DeviceInfo3> beacons) {
            this.beacons = beacons;
        }
    }

    /**
     * count holds the firmware action code read in DoManualFirmwareUpgrade, not the size of
     * devices. devices is keyed by the IP string of each node.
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

        public String deviceType;
        public String host;
        public String address;
        public int index;

        public DeviceInfo(String deviceType, String host, String address, int index) {
            this.host = host;
            this.deviceType = deviceType;
            this.address = address;
            this.index = index;
        }
    }

    /**
     * Holds one RouteInfo per TestResult entry from GetMeshTraceRouteSimpleResult.
     */
    public static class RouteList implements Serializable {
        public ArrayList<RouteInfo> results;

        public RouteList(ArrayList<RouteInfo> results) {
            this.results = results;
        }
    }

    public static class RouteInfo implements Serializable {

        public String mac;
        public String bssid;
        public int channel;
        public String mode;
        public int hopCount;

        public RouteInfo(String targetDevice, String bssid, int hopCount, String mode, int channel) {
            this.mac = targetDevice;
            this.bssid = bssid;
            this.channel = hopCount;
            this.mode = mode;
            this.hopCount = channel;
        }
    }

    /**
     * GetMeshFirewallDefaultURLCategory fills these in order: social media, search engine, video
     * media, custom URL.
     */
    public static class StringLists {
        public final ArrayList<String> first;
        public final ArrayList<String> second;
        public final ArrayList<String> third;
        public final ArrayList<String> fourth;

        public StringLists(ArrayList<String> first, ArrayList<String> second, ArrayList<String> third, ArrayList<String> fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }

    }

    /**
     * GetMeshDeviceClientInfo fills the four lists in this order: 2.4G clients, 5G clients, guest
     * 2.4G clients, guest 5G clients.
     */
    public static class EntryLists {

        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        public EntryLists(ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> clients24g,
                          ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth) {
            this.candidates = candidates;
            this.clients24g = clients24g;
            this.cameras = cameras;
            this.fourth = fourth;
        }

    }

    /**
     * key holds the host name, value the MAC and label the IP. Only label can be reassigned after
     * construction.
     */
    public static class ClientEntry implements Serializable {

        public final String key;
        public final String value;
        public String label;

        public ClientEntry(String hostName, String mac, String ip) {
            this.key = hostName;
            this.value = mac;
            this.label = ip;
        }
    }

    /**
     * Built by GetMeshDeviceUSB from the USBSettings string and whether HiddenSSID equals "1".
     */
    public static class TaggedFlag implements Serializable {
        public final String name;
        public final boolean enabled;

        public TaggedFlag(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }
    }

    public static class AccessSettings implements Serializable {

        public boolean newFirmware;
        public int downloadStatus;
        public String size;
        public String date;
        public String changeLog;
        public String Version;

        public AccessSettings(boolean newFirmware, int downloadStatus, String size,
                              String date, String changeLog, String Version) {
            this.newFirmware = newFirmware;
            this.downloadStatus = downloadStatus;
            this.size = size;
            this.date = date;
            this.changeLog = changeLog;
            this.Version = Version;
        }
    }

    /**
     * EzSetupGetCandidates always passes 0 for port and defaults deviceType to 0 when the node
     * omits it.
     */
    public static class ClientInfo implements Serializable {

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

    /**
     * groupName carries the MasterRegularDomain value from EzSetupGetCandidates.
     */
    public static class DeviceGroup implements Serializable {

        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String groupName, ArrayList<ClientInfo> devices) {
            this.groupName = groupName;
            this.devices = devices;
        }

    }

    /**
     * Has no constructor. GetSysTimeSetting assigns each field separately, and fields left unset
     * keep 0 or null.
     */
    public static class StatusInfo implements Serializable {
        public int ntpUsedIndex;
        public int cpu;
        public int timeZoneId;
        public String ntpServer;
        public int autoDetection;
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int second;
        public String currentSysTime;
        public int dayLightSaving;
    }

    /**
     * Built by GetTimeZoneCapability. The no-argument constructor leaves manualDST false and the
     * other fields null.
     */
    public static class SessionInfo implements Serializable {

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

        /**
         * One time-zone choice: id is the device's time-zone ID and label its name.
         */
        public static class ItemEntry implements Serializable {
            public int id;
            public String label;

            public ItemEntry(int id, String label) {
                this.id = id;
                this.label = label;
            }

        }
    }

    /**
     * WIZGetSysStatus puts its status code in the first constructor argument: 0 for OK, 1 for a
     * failed call, 2 for ERROR_ALREADY_CONFIGURED.
     */
    public static class DeviceSettings implements Serializable {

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
     * Builds a new map on each call. Each key equals the command its parser checks against. Return
     * types differ per command (Boolean, String, arrays, domain objects or null), so callers must
     * cast according to the command.
     */
    private static HashMap<String, ResponseParser> getMethodMap() {
        if (DEBUG)
            FileLogger.debug("EnMeshHttpConnector", "init method map now...");
        HashMap<String, ResponseParser> methodMap = new HashMap<>();
        methodMap.put("Login", new ResponseParser("Login") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                // Every parser starts with this check. A map lookup under one key that is then
                // called with a different command name logs an error and returns null without
                // reading the agent.
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                // A UID link sets the global debugMode to true on each login parse, and nothing in
                // this map sets it back.
                if (getInstance().getLinkType() == HttpConnectorBase.LinkType.UID) {
                    AppGlobals.AppState.debugMode = true;
                }
                // Every parser calls parseCurrent before it reads resultData or any field, so keep
                // that order in new parsers.
                parseCurrent(agent);
                // This comparison is case-sensitive, while GetWifiOptList and GetWifiInfo accept
                // "OK" in any case.
                if (agent.resultData.equals("OK")) {
                    DeviceInfo2 deviceInfo2 = parseLoginInfo(agent);
                    AppGlobals.AppState.setConnectConfig(deviceInfo2.timeout);
                    // Only Login stores deviceName as the current request; ForceLogin does not.
                    agent.setCurrentRequest(deviceInfo2.deviceName);
                    // setConnectConfig and setCurrentRequest above have already run on both paths.
                    // While Activity_Login.loginInProgress is set, the parser returns
                    // agent.getResponseData for this command instead of the DeviceInfo2.
                    if (!Activity_Login.loginInProgress) {
                        return deviceInfo2;
                    } else {
                        return agent.getResponseData(this.command);
                    }
                } else {
                    // A failed login still returns a DeviceInfo2, built from the result string, so
                    // the result is never null after the command check.
                    return new DeviceInfo2(agent.resultData);
                }
            }
        });
        // ForceLogin is the same as Login except that it does not call setCurrentRequest.
        methodMap.put("ForceLogin", new ResponseParser("ForceLogin") {
            @Override
            public Object parse(String command, TransferAgent agent) {
                if (!command.equals(this.command)) {
                    FileLogger.error("EnMeshHttpConnector", "cannot do post method for command " + this.command);
                    return null;
                }
                if (getInstance().getLinkType() == HttpConnectorBase.LinkType.UID) {
                    AppGlobals.AppState.debugMode = true;
                }
                parseCurrent(agent);
                if (agent.resultData.equals("OK")) {
                    DeviceInfo2 deviceInfo2 = parseLoginInfo(agent);
                    AppGlobals.AppState.setConnectConfig(deviceInfo2.timeout);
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
                // The raw result string is returned so the caller decides what counts as started.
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
                // Date is read before the result check. On failure it is replaced by resultData,
                // and all four throughput fields become "--".
                String date = agent.getString("Date");
                String upload, download, uploadUnit, downloadUnit;
                if (agent.resultData.equals("OK")) {
                    upload = agent.getString("UploadThroughput");
                    download = agent.getString("DownloadThroughput");
                    uploadUnit = agent.getString("UploadUnit");
                    downloadUnit = agent.getString("DownloadUnit");
                } else {
                    date = agent.resultData;
                    download = upload = downloadUnit = uploadUnit = "--";
                }
                return new InternetSpeedResult(agent.resultData, upload, download, uploadUnit, downloadUnit, date);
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
                // This accepts "OK" in any case and returns null for everything else.
                if (!agent.resultData.equalsIgnoreCase("OK")) {
                    return null;
                }
                // Unlike the 5G-2 keys below, these four strings are not defaulted to "". A null
                // here makes split throw, and the catch at the end of the block turns that into a
                // null result.
                String channel2415data = agent.getString("Wifi24gChannelList");
                String bandwidth2415data = agent.getString("Wifi24gBandwidthList");
                String apenc2415data = agent.getString("Wifi24gEncrTypeList");
                String guestwifienc2415data = agent.getString("Wifi24gGuestEncrTypeList");
                JSONObject channelListAll2415data = agent.getJsonObject("Wifi24gChannelListAll");
                // A missing HT list becomes "". Note that "".split(",") yields one empty element,
                // so that array gets length 1 and getChannel receives "". Example: "1,6,11" gives
                // three channels.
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

                // The 5G-2 list strings are defaulted to "", so a missing 5G-2 radio gives
                // one-element arrays instead of aborting the table.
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
                    // Bandwidth names are kept as raw strings; only channels and encryption types
                    // are converted.
                    bandwidth2415 = bandwidth117;

                    String[] apenc117 = apenc2415data.split(",");
                    apenc2415 = new EncryptionType[apenc117.length];
                    for (int i = 0; i < apenc117.length; i++) {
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

                    // RadioTable takes the arrays in this fixed order: per radio (2.4G, 5G, 5G-2),
                    // its channels, bandwidths, AP and guest encryption, then the nine
                    // per-bandwidth channel lists.
                    return new RadioTable(channel2415, bandwidth2415, apenc2415, guestwifienc2415,
                            channel3615, bandwidth3615, apenc3615, guestwifienc3615,
                            channel3655, bandwidth3655, apenc3655, guestwifienc3655,
                            ht2015, ht20403bss15, ht4015, ht2036, ht4036, ht8036, ht2036552, ht4036552, ht8036552);
                } catch (Exception e) {
                    // Any failure in any list discards the whole table and returns null, the same
                    // result as a non-OK reply.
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
                    // getIntOrNull is called twice, and regularDomain falls back to 0 when the key
                    // is absent.
                    int regularDomain = agent.getIntOrNull("regularDomain") != null ? agent.getIntOrNull("regularDomain") : 0;
                    String apEnable = agent.getString("WifiSsid");
                    String gv2gSsidEnabled = agent.getString("WifiKey");
                    String gv2gSsid = agent.getString("WirelessGuestNetworkStatus");
                    String gv2gKey = agent.getString("WifiGuestSsid");
                    String gv5gSsidEnabled = agent.getString("WifiGuestKey");
                    String gv5gKey = agent.getString("Wifi24gBandwith");
                    String advanced24bandwidth = agent.getString("Wifi24gChannel");
                    String advanced24channel = agent.getString("Wifi24gEncrType");
                    String guest24Enc = agent.getString("Wifi24gGuestEncrType");
                    // "-1" marks a 5G or 5G-2 value the device did not send. Keep it distinct from
                    // real values, which come in as strings.
                    String ap24Enc = "-1";
                    if (agent.getString("Wifi5gBandwith") != null) {
                        ap24Enc = agent.getString("Wifi5gBandwith");
                    }
                    String advanced5bandwidth = "-1";
                    if (agent.getString("Wifi5gChannel") != null) {
                        advanced5bandwidth = agent.getString("Wifi5gChannel");
                    }
                    String advanced5channel = "-1";
                    if (agent.getString("Wifi5gChannelCurrent") != null) {
                        advanced5channel = agent.getString("Wifi5gChannelCurrent");
                    }
                    String advanced5channelCurrent = agent.getString("Wifi5gEncrType");
                    String apWifi5Encry = agent.getString("Wifi5gGuestEncrType");
                    String guestWifi5Encry = "-1";
                    if (agent.getString("Wifi5g2Bandwith") != null) {
                        guestWifi5Encry = agent.getString("Wifi5g2Bandwith");
                    }
                    String fiveWifi2bandwidth = "-1";
                    if (agent.getString("Wifi5g2Channel") != null) {
                        fiveWifi2bandwidth = agent.getString("Wifi5g2Channel");
                    }
                    // 如果設為空 則看主5g 的設定
                    String fiveWifi2channel = "-1";
                    if (agent.getString("Wifi5g2EncrType") != null) {
                        fiveWifi2channel = agent.getString("Wifi5g2EncrType");
                    } else
                        fiveWifi2channel = agent.getString("Wifi5gEncrType");
                    // As with the value above, a missing 5G-2 guest value is taken from the main
                    // 5G key, so the "-1" initial value is always replaced.
                    String fiveWifi2encr = "-1";
                    if (agent.getString("Wifi5g2GuestEncrType") != null) {
                        fiveWifi2encr = agent.getString("Wifi5g2GuestEncrType");
                    } else
                        fiveWifi2encr = agent.getString("Wifi5gGuestEncrType");
                    // These defaults apply when a key is absent: MeshBackhaul -1, 5GRadioStatus
                    // "00", SupportSeparateSsid false, Bandsteer -1, and the per-radio and guest
                    // SSIDs "".
                    int meshBackhaul = agent.getIntOrNull("MeshBackhaul") != null ? agent.getIntOrNull("MeshBackhaul") : -1;
                    String status5g = agent.getString("5GRadioStatus") != null ? agent.getString("5GRadioStatus") : "00";
                    boolean separateSsid = agent.getBooleanValue("SupportSeparateSsid") != null ? agent.getBooleanValue("SupportSeparateSsid") : false;
                    int bandSteering = agent.getIntOrNull("Bandsteer") != null ? agent.getIntOrNull("Bandsteer") : -1;
                    String legacy5gSsidEnabled = agent.getString("Wifi5g1Ssid") == null ? "" : agent.getString("Wifi5g1Ssid");
                    String legacy5g2SsidEnabled = agent.getString("Wifi5g2Ssid") == null ? "" : agent.getString("Wifi5g2Ssid");
                    String gv5gSsidEnabled1 = agent.getString("GuestNetwork5g1SSID") == null ? "" : agent.getString("GuestNetwork5g1SSID");
                    String guest5g2SsidEnabled = agent.getString("GuestNetwork5g2SSID") == null ? "" : agent.getString("GuestNetwork5g2SSID");
                    return new ApInfo(result, regularDomain, apEnable, gv2gSsidEnabled, gv2gSsid, gv2gKey, gv5gSsidEnabled, gv5gKey, advanced24bandwidth, advanced24channel, guest24Enc, ap24Enc, advanced5bandwidth, advanced5channel, advanced5channelCurrent,
                            apWifi5Encry, guestWifi5Encry, fiveWifi2bandwidth, fiveWifi2channel, fiveWifi2encr, meshBackhaul, status5g, separateSsid, bandSteering, legacy5gSsidEnabled, legacy5g2SsidEnabled, gv5gSsidEnabled1, guest5g2SsidEnabled);
                } else if (!result.isEmpty()) {
                    return new ApInfo(result);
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
                // Boxed so the parser returns a Boolean object, the same as the true/false
                // parsers.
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
                // GetBaseStatus does not check resultData. It always builds WifiSettings and
                // passes the GetBaseStatusResult value through for the caller to judge.
                String result = agent.getString("GetBaseStatusResult");
                String externalIP = agent.getString("ExternalIP");
                String mainIP = agent.getString("MainIP");
                String fwtversion = agent.getString("FwVersion");
                String uptime = agent.getString("UpTime");
                String productCode = agent.getString("ProductCode");
                // Assigning to int unboxes, so a null AutoFWUpgrade throws here, and this parser
                // has no catch.
                int fwUpgrade = agent.getIntOrNull("AutoFWUpgrade");
                return new WifiSettings(result, externalIP, mainIP, fwtversion, uptime, productCode, fwUpgrade);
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
                    JSONArray data = agent.getJsonArray("HasBeenConnect");
                    // A missing HasBeenConnect list gives a one-element array whose Mac and
                    // Location are both "size=0". Every path here returns an array, so callers
                    // tell failures apart by these sentinel strings.
                    if (data == null) {
                        return new ConnectionTarget[]{new ConnectionTarget("size=0", "size=0", 0, "")};
                    }
                    int connectsize = data.length();
                    ConnectionTarget[] connectionTarget = new ConnectionTarget[connectsize];
                    for (int i = 0; i < connectsize; i++) {
                        try {
                            JSONObject obj = data.getJSONObject(i);
                            String BTMac = obj.getString("Mac");
                            String Location = obj.getString("Location");
                            int type = obj.getInt("DeviceType");
                            if (obj.has("ModelName")) {
                                // ModelName is lowercased. The fixed fallback below is not, so
                                // comparisons against it must match its case.
                                String Model = obj.getString("ModelName").toLowerCase();
                                connectionTarget[i] = new ConnectionTarget(BTMac, Location, type, Model);
                            } else {
                                String Model = "EMR3000";
                                connectionTarget[i] = new ConnectionTarget(BTMac, Location, type, Model);
                            }
                        } catch (Exception e) {
                            FileLogger.logException("EnMeshHttpConnector", e);
                            // One bad entry discards the whole list. resultData is set to "ERROR"
                            // and a single entry is returned whose first field holds the exception
                            // text.
                            agent.resultData = "ERROR";
                            return new ConnectionTarget[]{new ConnectionTarget("" + e, "=0", 0, "")};
                        }
                    }
                    return connectionTarget;
                } else
                    return new ConnectionTarget[]{new ConnectionTarget("ERROR", "ERROR", 0, "")};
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
                // ERROR_HOST_UNREACHABLE counts as success here, as it does for DeleteMeshDevice
                // and MeshResetTargetDevice.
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
                if (!agent.resultData.equals("OK")) {
                    return null;
                }
                JSONArray data = agent.getJsonArray("MeshNodesList");
                if (data == null) {
                    // A missing MeshNodesList gives a one-element array with "error" in its first
                    // two fields, not null. A non-OK result gives null.
                    return new MeshNodeInfo[]{new MeshNodeInfo("error", "error", "", "", "", "", "", "", 0, 0, 0, 0, 0, "", 0, "", "")};
                }
                int nodesize = data.length();
                MeshNodeInfo[] nodes = new MeshNodeInfo[nodesize];
                for (int i = 0; i < nodesize; i++) {
                    try {
                        // If getJSONObject fails, eachData stays null. The next line then throws
                        // NullPointerException, and the outer catch turns that into resultData
                        // "ERROR" and a null result for the whole list.
                        JSONObject eachData = null;
                        try {
                            eachData = data.getJSONObject(i);
                        } catch (JSONException e) {
                            FileLogger.logException("EnMeshHttpConnector", e);
                        }

                        String deviceType = !eachData.has("DeviceType") ? "0" : eachData.optString("DeviceType");
                        String DeviceName = !eachData.has("DeviceName") ? "" : eachData.optString("DeviceName").toLowerCase();
                        // LocationName replaces the lowercased DeviceName when present, and its
                        // case is kept as sent.
                        DeviceName = eachData.has("LocationName") ? eachData.optString("LocationName") : DeviceName;
                        String controller = "";
                        // optString gives "" for a missing key. When MeshController is missing or
                        // empty, controller takes the MeshRole value, which is "" if MeshRole is
                        // missing too. A controller value of "master" is stored as "server"; any
                        // other non-empty value is kept.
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
                        // meshRole, unlike controller, defaults to "server" when the key is
                        // missing.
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
                        // optInt gives 0 for missing or non-numeric keys, so MaxRSSI, WiFiStatus,
                        // DevicesConnectedNumber and LedStatus read 0 when absent.
                        int meshRssi = eachData.optInt("MaxRSSI");
                        int EnableSSID2g = eachData.optInt("WiFiStatus");
                        int DevicesConnectedNumber = eachData.optInt("DevicesConnectedNumber");
                        int LedStatus = eachData.optInt("LedStatus");
                        int TQ = parseJSONInteger(eachData, "TQ") == null ? 0 :parseJSONInteger(eachData, "TQ");
                        String version = !eachData.has("FullFwVersion") ? "" : eachData.optString("FullFwVersion");
                        // NextHopRssi defaults to -1 rather than 0, so an absent value stays
                        // distinguishable from a reported 0.
                        int upstreamRssi = parseJSONInteger(eachData, "NextHopRssi") == null ? -1 :parseJSONInteger(eachData, "NextHopRssi");
                        String upstreamDevice = !eachData.has("NextHopMac") ? "" : eachData.optString("NextHopMac");
                        // modle is the lowercased DeviceName without the LocationName override
                        // applied to DeviceName above.
                        String modle = !eachData.has("DeviceName") ? "" : eachData.optString("DeviceName").toLowerCase();
                        MeshNodeInfo meshNodeInfo = new MeshNodeInfo(deviceType, DeviceName, controller, meshRole, lANIPAddress, lANMac, lANMacAddress, UID, meshRssi, EnableSSID2g, DevicesConnectedNumber, LedStatus, TQ, version, upstreamRssi, upstreamDevice, modle);
                        nodes[i] = meshNodeInfo;
                    } catch (Exception e) {
                        FileLogger.logException("EnMeshHttpConnector", e);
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
                    // RoutingMode, ConnectionType and AutoDetection are unboxed into int, so each
                    // must be present on an OK reply or parse throws.
                    int RoutingMode = agent.getIntOrNull("RoutingMode");
                    String WanType = agent.getString("WanType");
                    String Username = agent.getString("Username");
                    String Password = agent.getString("Password");
                    int ConnectionType = agent.getIntOrNull("ConnectionType");
                    String IPAddress = agent.getString("IPAddress");
                    // The three Opt values default to "0" when absent.
                    String IPAddressOpt = agent.getString("IPAddressOpt") == null ? "0" : agent.getString("IPAddressOpt");
                    String SubnetMask = agent.getString("SubnetMask");
                    String SubnetMaskOpt = agent.getString("SubnetMaskOpt") == null ? "0" : agent.getString("SubnetMaskOpt");
                    String Gateway = agent.getString("Gateway");
                    String GatewayOpt = agent.getString("GatewayOpt") == null ? "0" : agent.getString("GatewayOpt");
                    int AutoDetection = agent.getIntOrNull("AutoDetection");
                    JSONObject DNSObj = agent.getJsonObject("DNS");
                    String Primary = parseJSONString(DNSObj, "Primary");
                    String Secondary = parseJSONString(DNSObj, "Secondary");
                    // Unlike its neighbours, IPType is tested with isEmpty instead of null. An
                    // empty value becomes "0", and getString must not return null here.
                    String ipTypeONE = agent.getString("IPType").isEmpty() ? "0" : agent.getString("IPType");
                    String sgOne = agent.getString("ServerGateway") == null ? "0" : agent.getString("ServerGateway");
                    String sgOptOne = agent.getString("ServerGatewayOpt") == null ? "0" : agent.getString("ServerGatewayOpt");
                    // WANIPAddress falls back to the IPAddress value when absent.
                    String wanipOne = agent.getString("WANIPAddress") == null ? IPAddress : agent.getString("WANIPAddress");
                    success = true;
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
                    String DHCPEndIP = agent.getString("DHCPEndIP");
                    String DHCPLeaseTime = agent.getString("DHCPLeaseTime");
                    // DHCPServerEnabled is unboxed into boolean, so it must be present on an OK
                    // reply.
                    boolean DHCPServerEnabled = agent.getBooleanValue("DHCPServerEnabled");
                    String DHCPStartIP = agent.getString("DHCPStartIP");
                    String DomainName = agent.getString("DomainName");
                    String IPAddress = agent.getString("IPAddress");
                    String SubnetMask = agent.getString("SubnetMask");
                    return new ClientSettings(DHCPEndIP, DHCPLeaseTime, DHCPServerEnabled, DHCPStartIP, DomainName, IPAddress, SubnetMask);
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
                    // NewFirmware and DownloadStatus are unboxed into primitives, so both must be
                    // present on an OK reply. A non-OK reply gives null.
                    boolean newFirmware = agent.getBooleanValue("NewFirmware");
                    int downloadStatus = agent.getIntOrNull("DownloadStatus");
                    String size = agent.getString("FileSize");
                    String date = agent.getString("release_date");
                    String changeLog = agent.getString("change_log");
                    String Version = agent.getString("version");
                    return new AccessSettings(newFirmware, downloadStatus, size, date, changeLog, Version);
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
                    // branch below runs and count becomes 2.
                    int data = agent.getIntOrNull(agent.getIntOrNull("ResponseAction") == null ? "Action" : "ResponseAction");
                    int groupCount = data;
                    HashMap<String, DeviceInfo> devices = new HashMap<>();
                    // Actions 1, 3 and 5 skip the device list. They store a single placeholder
                    // keyed by the empty string, so the map is never empty on this path.
                    if (data == 1 || data == 3 || data == 5) {
                        devices.put("", new DeviceInfo("", "", "", 0));
                    } else {
                        JSONArray dataObj = agent.getJsonArray("DeviceList");
                        if (dataObj != null) {
                            try {
                                for (int i = 0; i < dataObj.length(); i++) {
                                    JSONObject anObjectFromArray = null;
                                    try {
                                        // If getJSONObject fails, anObjectFromArray stays null.
                                        // The next line then throws NullPointerException, which
                                        // the outer catch turns into resultData "ERROR" and a null
                                        // result.
                                        anObjectFromArray = dataObj.getJSONObject(i);
                                    } catch (JSONException e) {
                                        FileLogger.logException("EnMeshHttpConnector", e);
                                    }
                                    // optString gives "" for a missing key. DownloadResult and
                                    // CheckResult then default to "0", while Mac and IP stay "".
                                    String DownloadResult = anObjectFromArray.optString("DownloadResult").isEmpty() ? "0" : anObjectFromArray.optString("DownloadResult");
                                    String IP = anObjectFromArray.optString("CheckResult").isEmpty() ? "0" : anObjectFromArray.optString("CheckResult");
                                    String Mac = anObjectFromArray.optString("Mac").isEmpty() ? "" : anObjectFromArray.optString("Mac");
                                    String IP2 = anObjectFromArray.optString("IP").isEmpty() ? "" : anObjectFromArray.optString("IP");
                                    if (anObjectFromArray.has("OpMode")) {
                                        int OpMode = anObjectFromArray.optInt("OpMode");
                                        // Entries are keyed by IP. Two devices with the same IP,
                                        // or several with no IP (key ""), overwrite each other,
                                        // and the last one read wins.
                                        devices.put(IP2, new DeviceInfo(IP, DownloadResult, Mac, OpMode));
                                        continue;
                                    }
                                    int OpMode = 0;
                                    devices.put(IP2, new DeviceInfo(IP, DownloadResult, Mac, OpMode));
                                }
                            } catch (Exception e) {
                                FileLogger.logException("EnMeshHttpConnector", e);
                                agent.resultData = "ERROR";
                                return null;
                            }
                        } else
                            devices.put("", new DeviceInfo("", "", "", 0));
                    }
                    return new GroupInfo(groupCount, devices);
                } else if (agent.resultData.equals("ERROR_PROCESS_IS_RUNNING")) {
                    int data = agent.getIntOrNull(agent.getIntOrNull("ResponseAction") == null ? "Action" : "ResponseAction");
                    int groupCount = data;
                    HashMap<String, DeviceInfo> devices = new HashMap<>();
                    devices.put("ERROR_PROCESS_IS_RUNNING", new DeviceInfo("ERROR_PROCESS_IS_RUNNING", "ERROR_PROCESS_IS_RUNNING", "ERROR_PROCESS_IS_RUNNING", 0));
                    return new GroupInfo(groupCount, devices);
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
                // When the result is not OK, the flag still comes back as "000" and false rather
                // than null.
                String usbitem = "000";
                boolean enable = false;
                if (agent.resultData.equals("OK")) {
                    usbitem = agent.getString("USBSettings");
                    // enabled is true only when HiddenSSID is exactly "1"; a missing key counts as
                    // false.
                    enable = agent.getString("HiddenSSID") == null ? false : agent.getString("HiddenSSID").equals("1");
                }
                return new TaggedFlag(usbitem, enable);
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
                // ERROR_HOST_UNREACHABLE counts as success, the same rule as ResetAllDevices.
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
                // This parser returns Boolean false for a non-OK result, null if any entry fails
                // to parse, and a DeviceSnapshot otherwise.
                if (!agent.resultData.equals("OK"))
                    return false;

                ArrayList<ChannelInfo> users = new ArrayList<>();
                ArrayList<DeviceDetail> devices = new ArrayList<>();
                ArrayList<FirewallRuleIndex> rules = new ArrayList<>();
                JSONArray data = agent.getJsonArray("Users");
                // This length() call is outside any try, so a null Users array propagates out of
                // parse instead of giving null. The same holds for Clients and Rules below.
                int number = data.length();
                if (number != 0) {
                    for (int i = 0; i < number; i++) {
                        try {
                            JSONObject user = data.getJSONObject(i);
                            Integer index = parseJSONInteger(user, "Index");
                            String name = parseJSONString(user, "Name");
                            boolean blockActivated, scheduleBlockActivated;
                            // Block, and for clients also ScheduleBlock, BlockActivated and
                            // Status, are unboxed into boolean. A missing key throws inside the
                            // try, so the whole parse returns null.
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
                            // OwnerIndex defaults to 0, Location to "--" and LocationMAC to "".
                            Integer ownerIndex = parseJSONInteger(clients, "OwnerIndex") == null ? 0 : parseJSONInteger(clients, "OwnerIndex");
                            String location = parseJSONString(clients, "Location") == null ? "--" : parseJSONString(clients, "Location");
                            String locationMAC = parseJSONString(clients, "LocationMAC") == null ? "" : parseJSONString(clients, "LocationMAC");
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
                            // Index is unboxed into the int constructor parameter, so a rule
                            // without Index makes the whole parse return null.
                            rules.add(new FirewallRuleIndex(index, name));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                return new DeviceSnapshot(users, devices, rules);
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
                // The result is Boolean false for a non-OK reply, null if any user or nested list
                // fails, and the ArrayList of profiles otherwise.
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
                            Boolean enable = parseJSONBoolean(data, "Block");
                            ArrayList<Integer> devices = new ArrayList<>();
                            ArrayList<String> deviceMACs = new ArrayList<>();
                            ArrayList<Integer> rules = new ArrayList<>();
                            boolean blockActivated, scheduleBlockActivated;
                            blockActivated = parseJSONBoolean(data, "BlockActivated") == null ? false : parseJSONBoolean(data, "BlockActivated");
                            scheduleBlockActivated = parseJSONBoolean(data, "ScheduleBlockActivated") == null ? false : parseJSONBoolean(data, "ScheduleBlockActivated");
                            // A user whose Devices or Rules list cannot be read aborts the whole
                            // list with null, and partial results are dropped.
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
                            list = agent.getJsonArray("DeviceMACs");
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
                // A non-OK reply gives Boolean false. Devices, DeviceMACs and Rules must all be
                // present, because length() is called on them without a null check.
                if (!agent.resultData.equals("OK"))
                    return false;

                // Index and Block stay boxed and may be null in the profile, while BlockActivated
                // and ScheduleBlockActivated default to false.
                Integer index = agent.getIntOrNull("Index");
                String name = agent.getString("Name");
                Boolean enable = agent.getBooleanValue("Block");
                ArrayList<Integer> devices = new ArrayList<>();
                ArrayList<String> deviceMACs = new ArrayList<>();
                ArrayList<Integer> rules = new ArrayList<>();
                boolean blockActivated, scheduleBlockActivated;
                blockActivated = agent.getBooleanValue("BlockActivated") == null ? false : agent.getBooleanValue("BlockActivated");
                scheduleBlockActivated = agent.getBooleanValue("ScheduleBlockActivated") == null ? false : agent.getBooleanValue("ScheduleBlockActivated");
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
                    JSONArray rulesObj = agent.getJsonArray("Rules");
                    // Rules is required, since its length is read directly, while OwnerRules falls
                    // back to an empty array. optInt stores 0 for any entry that is not a number.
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
                    // split runs inside a try so that a missing WeekDay leaves weekDaysObj null
                    // and all seven days false, instead of failing the parse.
                    try {
                        weekDaysObj = weekDays.split(",");
                    } catch (Exception e) {
                        FileLogger.logException("EnMeshHttpConnector", e);
                        weekDaysObj = null;
                    }
                    // Each slot follows WEEKDAYS order and is set when any listed token matches
                    // ignoring case. Example: "mon,Sun" gives true at index 0 and index 6 only.
                    boolean[] weekDayStatus = new boolean[7];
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
                // The result is a StatusInfo on OK and Boolean false otherwise. Every int field is
                // unboxed, so each listed key must be present or parse throws.
                boolean success = false;
                if (agent.resultData.equals("OK")) {
                    StatusInfo statusInfo = new StatusInfo();
                    statusInfo.ntpUsedIndex = agent.getIntOrNull("SupportMethod");
                    statusInfo.cpu = agent.getIntOrNull("NtpUsedIndex");
                    statusInfo.timeZoneId = agent.getIntOrNull("TimeZoneID");
                    statusInfo.ntpServer = agent.getString("NtpServer");
                    statusInfo.autoDetection = agent.getIntOrNull("AutoDetection");
                    statusInfo.year = agent.getIntOrNull("Year");
                    statusInfo.month = agent.getIntOrNull("Month");
                    statusInfo.day = agent.getIntOrNull("Day");
                    statusInfo.hour = agent.getIntOrNull("Hour");
                    statusInfo.minute = agent.getIntOrNull("Minute");
                    statusInfo.second = agent.getIntOrNull("Second");
                    statusInfo.currentSysTime = agent.getString("CurrentSysTime");
                    statusInfo.dayLightSaving = agent.getIntOrNull("DayLightSavingEn");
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
                if (!agent.resultData.equals("OK"))
                    return success;
                // ManualDst is unboxed into boolean and TimeZones must be present. A bad time-zone
                // entry gives null, and a non-OK reply gives false.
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
                            items.add(new SessionInfo.ItemEntry(id, label));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                return new SessionInfo(manualDST, currentTime, items);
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
                // The result is false for a non-OK reply and null if any rule fails. That includes
                // a missing nested array, because its length() throws inside the try.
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
                            // A missing WeekDay leaves every day false; the matching follows the
                            // same WEEKDAYS order as the client profile.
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
                            JSONArray userIndexArray = parseJSONArray(obj, "RelatedUsers");
                            int userIndexSize = userIndexArray.length();
                            if (userIndexSize != 0) {
                                for (int k = 0; k < userIndexSize; k++) {
                                    Integer userIndex = userIndexArray.getInt(k);
                                    relatedUsers.add(userIndex);
                                }
                            }

                            rules.add(new MeshHttpConnector.FirewallRule(index, name,
                                    blockAll, blockItems, urlBlockEnable,
                                    blockSocialMediaEnable, blockSearchEngineEnable, blockVideoMediaEnable, blockCustomUrlEnable,
                                    blockSocialMediaList, blockSearchEngineList, blockVideoMediaList, blockCustomUrlList,
                                    scheduleBlockEnable, blockAllTime, fromHour, fromMinute, toHour, toMinute,
                                    weekDays, weekDayStatus, summary, relatedUsers));
                        } catch (Exception e) {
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
                // Unlike the list parser, each nested array here is null-checked, so a missing
                // array gives an empty list. The Boolean and Integer fields stay boxed and may be
                // null.
                if (!agent.resultData.equals("OK"))
                    return false;

                Integer index = agent.getIntOrNull("Index");
                String name = agent.getString("Name");
                // block site
                Boolean blockAll = agent.getBooleanValue("BlockAll");
                Boolean urlBlockEnable = agent.getBooleanValue("UrlBlockEnable");
                ArrayList<String> blockItems = new ArrayList<>();
                JSONArray itemArray = agent.getJsonArray("BlockItems");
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
                // Any non-empty result counts as success, error codes included; only an empty
                // result gives false.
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
                    // The conditional mixes the int literal 2 with an Integer, so the Integer is
                    // unboxed. A null value therefore throws instead of being returned. The result
                    // is 2 when the key is empty, the key's value otherwise, and 3 when the call
                    // did not return OK. getString must not return null here, because isEmpty is
                    // called on it directly.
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
                // MasterRegularDomain is read before the result check. A non-OK reply or any entry
                // failure gives null, and port is always 0.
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
                            // DeviceType defaults to 0 when absent.
                            int deviceType = parseJSONInteger(obj, "DeviceType") == null ? 0 : parseJSONInteger(obj, "DeviceType");
                            clientdata.add(new ClientInfo(name, lanMac, mac, port, model, deviceType));

                        }
                    } catch (Exception e) {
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
                // The Boolean false held in check is never returned. OK and
                // ERROR_PROCESS_IS_RUNNING both give true. Any other result gives either the
                // non-empty FailList string or, when FailList is null or empty, the raw resultData
                // string. Callers must check the runtime type of the result.
                Boolean result = false;
                Object check = result;
                if (agent.resultData.equals("OK") || (agent.resultData.equals("ERROR_PROCESS_IS_RUNNING"))) {
                    result = true;
                    check = result;
                } else {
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
                // The result type depends on the path. A non-OK result and action 0 both give
                // Boolean true, action 1 gives a ClientList, and any other action or a parse
                // failure gives null. So true does not mean the beacon list was read.
                if (!agent.resultData.equals("OK"))
                    return true;
                // Assigning to int unboxes, so a null ResponseAction throws here, outside the try
                // below.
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
                            // Comparing the Integer Enable with 1 unboxes it, so an entry without
                            // Enable throws. The catch below then turns that into a null result
                            // for the whole list.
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
                // ERROR_PROCESS_IS_RUNNING counts as a successful start, so a trace already in
                // progress is not reported as a failure.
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
                if (agent.resultData.equals("OK")) {
                    JSONArray data = agent.getJsonArray("TestResult");
                    try {
                        int size = data.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject tempObj = data.getJSONObject(i);
                            // Only the first hop gets 0; later hops get -1. channel and mode are
                            // always 0 and "", and the TraceTime value travels in bssid.
                            int hopCount = i == 0 ? 0 : -1;
                            String mac = parseJSONString(tempObj, "MAC");
                            String bssid = parseJSONString(tempObj, "TraceTime");
                            int channel = 0;
                            String mode = "";
                            results.add(new RouteInfo(mac, bssid, hopCount, mode, channel));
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
                // success starts true, so any non-OK result also reports true. Only an OK reply
                // whose InternetStatus is not 1 gives false. Comparing the Integer with 1 unboxes
                // it, so a null InternetStatus throws here.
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

                    // SocialMediaList, SearchEngineList and VideoMediaList must be present; a null
                    // array throws inside the try and gives null. CustomUrlList is optional and
                    // gives an empty list when missing.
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
                        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
                            String item = itemArray.getString(i);
                            customUrlData.add(item);
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    return new StringLists(socialData, searchData, videoData, customUrlData);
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
                if (!agent.resultData.equals("OK"))
                    FileLogger.warn("EnMeshHttpConnector", "fail in RUNMESHTHROUGHPUTTEST.");

                // The result string is returned either way, and a non-OK value is only logged.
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
                if (!agent.resultData.equals("OK")) {
                    FileLogger.warn("EnMeshHttpConnector", "fail in GETMESHTHROUGHPUTTESTRESULT.");
                    // On failure the array holds one element, resultData. On success it holds two,
                    // download then upload. Callers tell the cases apart by length.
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
                // A non-OK reply returns the resultData string. Any missing list, sub-array or
                // HostName, MAC or IP field makes the whole parse return null.
                if (!agent.resultData.equals("OK"))
                    return agent.resultData;

                ArrayList<ClientEntry> clients = new ArrayList<>();
                ArrayList<ClientEntry> clients5g = new ArrayList<>();
                ArrayList<ClientEntry> guestClients = new ArrayList<>();
                ArrayList<ClientEntry> guestClients5g = new ArrayList<>();
                try {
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
                if (!agent.resultData.equals("OK")) {
                    // A non-OK reply still gives a DeviceSettings. Its first field is 1, or 2 for
                    // ERROR_ALREADY_CONFIGURED, and the other fields hold -1, "" or 0
                    // placeholders. An OK reply puts 0 there.
                    int type=1;
                    if (agent.resultData.equals("ERROR_ALREADY_CONFIGURED")){
                        type=2;
                    }
                    return new DeviceSettings(type, -1, -1, "", 0, "", "", -1, 0);
                }
                // agent.getInt is used for the keys an OK reply is expected to carry. Only
                // WANTypeDetected and SupportedDHCPBridge are optional, defaulting to -1 and 0.
                int channel = agent.getInt("WanPortStatus");
                int wanPortStatus = agent.getInt("InternetStatus");
                String ssid = agent.getString("UID");
                String key = agent.getString("WifiSSID");
                String mac = agent.getString("WifiPassword");
                int quality = agent.getInt("RegularDomain");
                int rssi = agent.getIntOrNull("WANTypeDetected") == null ? -1 : agent.getInt("WANTypeDetected");
                int regularDomain = agent.getIntOrNull("SupportedDHCPBridge") == null ? 0 : agent.getInt("SupportedDHCPBridge");
                return new DeviceSettings(0, channel, wanPortStatus, ssid, quality, key, mac, rssi, regularDomain);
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
                boolean success = false;
                // Only "ERROR" and "ERROR_ALREADY_CONFIGURED" count as failure; every other
                // result, other error codes and empty included, counts as success. WIZSetAll uses
                // the same rule.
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
                boolean success = false;
                // The same rule applies as for WIZSetWanConnection: only these two codes are
                // failures.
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

        return methodMap;
    }

}
