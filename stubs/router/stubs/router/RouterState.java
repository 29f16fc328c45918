/*
 * Stand-in for the mesh router device (not rebuilt): this is its state. MeshRouter serves it and
 * Commands reads and changes it, one handler per API command. A test reads back what the app set
 * here, e.g. router.state().wifi("WifiSsid") or router.state().node("8E:DC:96:00:00:02").location.
 * Guard reads and writes with synchronized (state) when the stand-in is running.
 */
package stubs.router;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouterState {

    /** One mesh node: the main router (role "server") or a satellite (role "client"). */
    public static class Node {
        public String mac, lanMac, ip, model, location, role, uid, parentMac, fw;
        public int deviceType, rssi, tq;      // rssi/tq: link to the parent (main: 100/255)
        public boolean wifiOn = true, ledOn = true;
        public String usb = "000";
        public boolean beaconOn;
        public String beaconUuid = "", beaconText = "";
        public int beaconMajor, beaconMinor;
        public long bootTime = System.currentTimeMillis();
        public int ethStatus, downloadPolls = -1; // downloadPolls: -1 no firmware download, 0 downloaded
        public boolean joinFails;                 // a candidate out of range: accepted, but it never joins
        public String bluetoothId = "";

        Node(String mac, String lanMac, String ip, String model, String location, String parentMac, int rssi, int tq) {
            this.mac = mac; this.lanMac = lanMac; this.ip = ip; this.model = model; this.location = location;
            this.parentMac = parentMac; this.rssi = rssi; this.tq = tq;
            this.role = parentMac == null ? "server" : "client";
            this.deviceType = parentMac == null ? 1 : 3;
            this.uid = "";
            this.fw = "1.6.1.39";
        }
    }

    /** A client device seen on a node, with its parental-control profile (index 0: none yet). */
    public static class Client {
        public String mac, hostName, ip, nodeMac;
        public boolean guest, online = true;
        public int index, ownerIndex;
        public String name;
        public boolean highQuality, block, scheduleBlock;
        public String blockTime = "0";        // seconds, "*" for no end, "0" for none
        public long blockStart;
        public int fromHour, fromMinute, toHour, toMinute;
        public String weekDay = "";
        public final List<Integer> rules = new ArrayList<>();

        Client(String mac, String hostName, String ip, String nodeMac) {
            this.mac = mac; this.hostName = hostName; this.ip = ip; this.nodeMac = nodeMac; this.name = hostName;
        }
    }

    /** A user group; its devices are the clients whose ownerIndex is this index. */
    public static class User {
        public int index;
        public String name;
        public boolean block;
        public String blockTime = "0";
        public long blockStart;
        public final List<Integer> rules = new ArrayList<>();
    }

    // account and identity
    public String adminUser, adminPassword, uid, meshId, meshKey;
    public boolean newApi, configured;
    public int countryCode, regularDomain;
    public double latitude, longitude;         // where the router is, for speed-test server distances

    // settings kept under the API's own key names
    public final JsonObject wifi = new JsonObject(), wan = new JsonObject(), lan = new JsonObject(),
            daylight = new JsonObject(), urlCategories = new JsonObject();

    // WAN line and the internet service behind it: the kind of line the ISP gives (a WanType name:
    // "DHCP", "Static IP", "PPPoE", "PPTP", "L2TP") and, for PPPoE/PPTP/L2TP, its account
    public boolean wanCable;
    public String ispType, ispUser, ispPassword;
    public double ispDownMbps, ispUpMbps;

    // time
    public int timeZoneId, autoDetection, ntpUsedIndex;
    public String ntpServer;
    public long clockOffset;                   // manual time minus real time, in ms
    public final List<String> timeZones = new ArrayList<>();

    // firmware: the latest one the vendor offers (also served as the firmware list)
    public int autoUpgrade;
    public String latestFw, latestFwDate, latestFwLog, latestFwSize;
    public final Map<String, String> cameraFirmware = new HashMap<>(); // other products on the firmware list
    public int upgradePercent = -1;           // ExecuteFirmwareUpgrade progress, -1 idle
    public int checkPolls = -1;                // DoManualFirmwareUpgrade check, -1 idle

    // the mesh
    public final List<Node> nodes = new ArrayList<>(), history = new ArrayList<>(), candidates = new ArrayList<>();
    public boolean ezScanning;
    public final List<String> ezFailList = new ArrayList<>();
    public final List<Client> clients = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<JsonObject> rules = new ArrayList<>();  // SetMeshFirewallRule bodies, by "Index"
    public final List<JsonObject> speedServers = new ArrayList<>();

    // tests that run in the router: each answers ERROR_PROCESS_IS_RUNNING for testPolls polls
    public int testPolls = 1;
    public int speedPolls = -1, serverPolls = -1, throughputPolls = -1, tracePolls = -1;
    public String speedMac = "", speedUrl = "", throughputSrc, throughputDst, traceSrc, traceDst;
    public JsonObject speedResult;
    public String wpsMac;
    public long wpsUntil;

    // sessions, and every command received (for tests)
    public final Set<String> tokens = new HashSet<>();
    public final List<String> commands = new ArrayList<>();

    public RouterState() {
        defaults();
        configured = true;
    }

    /** The factory state (ResetAllDevices comes back to it, unconfigured). */
    public void defaults() {
        adminUser = "admin"; adminPassword = "emradmin";
        uid = "AB12cd9"; meshId = "54475332"; meshKey = "MB3HLTQYEZU6";
        newApi = true; configured = false;
        countryCode = 840; regularDomain = 2;
        latitude = 25.03; longitude = 121.56;
        wanCable = true; ispType = "DHCP"; ispUser = "user@isp.example"; ispPassword = "isp-pass";
        ispDownMbps = 100; ispUpMbps = 40;
        timeZoneId = 33; autoDetection = 1; ntpUsedIndex = 0; ntpServer = "pool.ntp.org"; clockOffset = 0;
        autoUpgrade = 1;
        latestFw = "1.6.2.30"; latestFwDate = "2019/11/29"; latestFwLog = "Stability fixes";
        latestFwSize = "15728640";
        cameraFirmware.clear();
        cameraFirmware.put("ews1025cam", "2.1.0.12");
        cameraFirmware.put("emd1", "1.2.0.8");
        cameraFirmware.put("emd11", "1.2.0.8");
        cameraFirmware.put("emd2", "1.3.0.4");

        for (JsonObject o : new JsonObject[] {wifi, wan, lan, daylight, urlCategories})
            o.keySet().clear();
        put(wifi, "WifiSsid", "MeshHome", "WifiKey", "meshpass123", "Wifi5g1Ssid", "MeshHome", "Wifi5g2Ssid", "MeshHome",
                "WirelessGuestNetworkStatus", "0", "WifiGuestSsid", "MeshGuest", "WifiGuestKey", "guestpass123",
                "GuestNetwork5g1SSID", "MeshGuest", "GuestNetwork5g2SSID", "MeshGuest",
                "Wifi24gBandwith", "HT20", "Wifi24gChannel", "auto", "Wifi24gEncrType", "psk2+ccmp", "Wifi24gGuestEncrType", "psk2+ccmp",
                "Wifi5gBandwith", "HT80", "Wifi5gChannel", "0", "Wifi5gEncrType", "psk2+ccmp", "Wifi5gGuestEncrType", "psk2+ccmp",
                "Wifi5g2Bandwith", "HT80", "Wifi5g2Channel", "0", "Wifi5g2EncrType", "psk2+ccmp", "Wifi5g2GuestEncrType", "psk2+ccmp",
                "5GRadioStatus", "01");
        wifi.addProperty("SupportSeparateSsid", true);
        wifi.addProperty("Bandsteer", 1);
        wifi.addProperty("MeshBackhaul", 20);
        put(wan, "WanType", "DHCP", "Username", "", "Password", "", "IPType", "", "ServerGateway", "");
        wan.addProperty("RoutingMode", 0);
        wan.addProperty("ConnectionType", 0);
        wan.addProperty("AutoDetection", 0);
        put(lan, "IPAddress", "192.168.0.1", "SubnetMask", "255.255.255.0", "DHCPLeaseTime", "Half day",
                "DHCPStartIP", "192.168.0.100", "DHCPEndIP", "192.168.0.250", "DomainName", "mesh.lan");
        lan.addProperty("DHCPServerEnabled", true);
        String[] dst = {"En", "StartMonth", "StartWeek", "StartDay", "StartHour", "EndMonth", "EndWeek", "EndDay", "EndHour"};
        int[] rule = {0, 3, 2, 6, 3, 11, 1, 6, 1}; // off; from March's 2nd Sunday 3:00 to November's 1st Sunday 1:00
        for (int i = 0; i < dst.length; i++)
            daylight.addProperty("DayLightSaving" + dst[i], rule[i]);
        urlCategories.add("SocialMediaList", list("facebook.com", "instagram.com", "twitter.com"));
        urlCategories.add("SearchEngineList", list("google.com", "bing.com", "yahoo.com"));
        urlCategories.add("VideoMediaList", list("youtube.com", "netflix.com", "twitch.tv"));
        urlCategories.add("CustomUrlList", list());

        timeZones.clear();
        String[] zones = {"-12:00 Kwajalein", "-11:00 Midway Island, Samoa", "-10:00 Hawaii", "-09:00 Alaska",
                "-08:00 Pacific Time", "-07:00 Arizona", "-07:00 Mountain Time", "-06:00 Mexico", "-06:00 Central Time",
                "-05:00 Colombia, Panama", "-05:00 Eastern Time", "-04:00 Bolivia, Venezuela", "-04:00 Atlantic Time",
                "-04:00 Brazil West", "-03:30 Newfoundland", "-03:00 Greenland", "-03:00 Brazil East", "-03:00 Guyana",
                "-02:00 Mid-Atlantic", "-01:00 Azores", "+00:00 Gambia, Liberia, Morocco", "+00:00 England",
                "+01:00 Tunisia", "+01:00 France, Germany, Italy", "+02:00 South Africa", "+02:00 Greece, Ukraine, Romania, Turkey",
                "+03:00 Iraq, Jordan, Kuwait", "+03:00 Finland", "+04:00 Armenia", "+05:00 Pakistan, Russia",
                "+05:30 Bombay, Calcutta, Madras, New Delhi",
                "+06:00 Bangladesh, Russia", "+07:00 Thailand, Russia",
                "+08:00 Taiwan, China, Hong Kong, Singapore, Western Australia, Russia",
                "+09:00 Japan, Korea", "+09:30 South Australia", "+10:00 Guam, Russia", "+10:00 Australia",
                "+11:00 Solomon Islands", "+12:00 Fiji", "+12:00 New Zealand"};
        for (String z : zones)
            timeZones.add("UTC" + z);

        nodes.clear(); history.clear(); candidates.clear(); ezFailList.clear(); ezScanning = false;
        Node main = new Node("8E:DC:96:00:00:01", "88:DC:96:00:00:01", "127.0.0.1", "EMR5000", "Living Room", null, 100, 255);
        main.uid = uid;
        Node bed = new Node("8E:DC:96:00:00:02", "88:DC:96:00:00:02", "127.0.1.2", "EMR5000", "Bedroom", main.mac, 72, 180);
        Node kitchen = new Node("8E:DC:96:00:00:03", "88:DC:96:00:00:03", "127.0.1.3", "EMR3000", "Kitchen", bed.mac, 58, 130);
        nodes.add(main); nodes.add(bed); nodes.add(kitchen);
        history.addAll(nodes);
        Node gone = new Node("8E:DC:96:00:00:09", "88:DC:96:00:00:09", "127.0.1.9", "EMR3000", "Garage", main.mac, 40, 90);
        history.add(gone);
        for (int i = 4; i <= 5; i++) {
            Node c = new Node("8E:DC:96:00:00:0" + i, "88:DC:96:00:00:0" + i, "", "EMR5000", "", main.mac, 0, 0);
            c.bluetoothId = "EnMesh00000" + i;
            c.ethStatus = i - 4;
            candidates.add(c);
        }

        clients.clear(); users.clear(); rules.clear();
        Client phone = new Client("f0:f6:1c:54:c0:51", "phone", "192.168.0.101", main.mac);
        Client laptop = new Client("b8:70:f4:83:4b:9a", "laptop", "192.168.0.102", bed.mac);
        Client tablet = new Client("54:a0:50:03:3f:64", "tablet", "192.168.0.103", kitchen.mac);
        Client visitor = new Client("c0:ee:fb:04:dd:50", "visitor", "192.168.0.104", main.mac);
        visitor.guest = true;
        Client tv = new Client("8c:3a:e3:61:5e:06", "tv", "192.168.0.105", bed.mac);
        tv.online = false;
        clients.add(phone); clients.add(laptop); clients.add(tablet); clients.add(visitor); clients.add(tv);
        JsonObject homework = new JsonObject();
        homework.addProperty("Index", 1);
        homework.addProperty("Name", "Homework");
        homework.addProperty("BlockAll", false);
        homework.addProperty("UrlBlockEnable", false);
        homework.add("BlockItems", list());
        for (String k : new String[] {"SocialMedia", "SearchEngine", "VideoMedia", "CustomURL"}) {
            homework.addProperty("Block" + k + "Enable", k.equals("VideoMedia"));
            homework.add("Block" + k + "List", k.equals("VideoMedia") ? urlCategories.get("VideoMediaList").deepCopy() : list());
        }
        homework.addProperty("ScheduleBlockEnable", true);
        homework.addProperty("BlockAllTime", false);
        homework.addProperty("FromHour", 18);
        homework.addProperty("FromMinute", 0);
        homework.addProperty("ToHour", 21);
        homework.addProperty("ToMinute", 0);
        homework.addProperty("WeekDay", "Mon,Tue,Wed,Thu,Fri");
        homework.addProperty("Summary", "Weekdays 18:00-21:00");
        homework.add("RelatedUsers", list(1));
        rules.add(homework);
        User kids = new User();
        kids.index = 1;
        kids.name = "Kids";
        kids.rules.add(1);
        users.add(kids);
        tablet.index = 1;
        tablet.name = "Kid's tablet";
        tablet.ownerIndex = 1;

        speedServers.clear();
        speedServers.add(server("Taipei", "http://speedtest.tpe.example:8080", "Taiwan", 25.04, 121.53, "Hinet"));
        speedServers.add(server("Tokyo", "http://speedtest.tyo.example:8080", "Japan", 35.68, 139.69, "IIJ"));
        speedServers.add(server("San Jose", "http://speedtest.sjc.example:8080", "United States", 37.34, -121.89, "Comcast"));
        speedPolls = serverPolls = throughputPolls = tracePolls = checkPolls = upgradePercent = -1;
        speedResult = null;
        wpsMac = null;
        tokens.clear();
    }

    public String wifi(String key) {
        return wifi.get(key).getAsString();
    }

    public Node node(String mac) {
        for (Node n : nodes)
            if (n.mac.equalsIgnoreCase(mac) || n.lanMac.equalsIgnoreCase(mac))
                return n;
        return null;
    }

    public Node main() {
        return nodes.get(0);
    }

    public Client client(String mac) {
        for (Client c : clients)
            if (c.mac.equalsIgnoreCase(mac))
                return c;
        return null;
    }

    public User user(int index) {
        for (User u : users)
            if (u.index == index)
                return u;
        return null;
    }

    public JsonObject rule(int index) {
        for (JsonObject r : rules)
            if (r.get("Index").getAsInt() == index)
                return r;
        return null;
    }

    static void put(JsonObject o, String... kv) {
        for (int i = 0; i < kv.length; i += 2)
            o.addProperty(kv[i], kv[i + 1]);
    }

    static JsonArray list(Object... items) {
        JsonArray a = new JsonArray();
        for (Object i : items)
            if (i instanceof Number) a.add((Number) i); else a.add(String.valueOf(i));
        return a;
    }

    private static JsonObject server(String name, String url, String country, double lat, double lon, String sponsor) {
        JsonObject s = new JsonObject();
        put(s, "Name", name, "URL", url, "Country", country, "Latitude", "" + lat, "Longitude", "" + lon, "Sponsor", sponsor);
        return s;
    }
}
