/*
 * Stand-in for the mesh router device (not rebuilt): one handler per API command the app sends,
 * named as the command. Each reads the request body, reads or changes RouterState and returns the
 * reply fields; MeshRouter adds "<Command>Result" ("OK", or the code a handler gives with fail()).
 * Values that a real router measures (speed, throughput, trace times, up time, WAN lease) are
 * computed from the state: node links, the WAN line and the clock.
 */
package stubs.router;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import stubs.router.RouterState.Client;
import stubs.router.RouterState.Node;
import stubs.router.RouterState.User;

@SuppressWarnings("unused") // handlers are found by name
class Commands {

    /** One request: command, JSON body, the node whose address was called, API and token. */
    static class Req {
        String cmd, token;
        JsonObject in;
        Node node;
        boolean newApi;
    }

    private final RouterState s;

    Commands(RouterState state) {
        s = state;
    }

    static JsonObject fail(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("$", code);
        return o;
    }

    // ---------------------------------------------------------------- account

    JsonObject Login(Req r) {
        if (!str(r.in, "AdminUsername").equals(s.adminUser) || !str(r.in, "AdminPassword").equals(s.adminPassword))
            return fail("ERROR");
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.add(token);
        Node m = s.main();
        JsonObject o = new JsonObject();
        o.addProperty("Token", token);
        o.addProperty("WiFiChannel", channel5g()); // the mesh backhaul runs on 5 GHz
        o.addProperty("CountryCode", s.countryCode);
        o.addProperty("Domain", s.regularDomain);
        RouterState.put(o, "MeshKey", s.meshKey, "MeshID", s.meshId, "MeshRole", m.role, "MeshController", "master",
                "ModelName", m.model, "UID", s.uid, "FirmwareVersion", m.fw,
                "MeshAdminUsername", s.meshId, "MeshAdminPassword", s.meshKey);
        o.addProperty("ModelType", 1);
        o.addProperty("MeshNetworkStatus", s.nodes.size() > 1 ? 1 : 0);
        if (!r.newApi && s.newApi)
            o.addProperty("srv_type", 1); // the app logs in again on the new API
        return o;
    }

    JsonObject ForceLogin(Req r) {
        return Login(r);
    }

    JsonObject probe(Req r) {
        return new JsonObject();
    }

    JsonObject Logout(Req r) {
        s.tokens.remove(r.token);
        return new JsonObject();
    }

    JsonObject SetAccountPassword(Req r) {
        String pw = str(r.in, "Password");
        if (!str(r.in, "Username").equals(s.adminUser) || !str(r.in, "CurrentPassword").equals(s.adminPassword) || pw.isEmpty())
            return fail("ERROR");
        s.adminPassword = pw;
        return new JsonObject();
    }

    // ---------------------------------------------------------------- Wi-Fi

    JsonObject GetWifiOptList(Req r) {
        int last = s.countryCode == 840 ? 11 : 13;
        String h20 = channels(last), h40 = channels(last - 4);
        String low = "36,40,44,48", high = "149,153,157,161";
        JsonObject o = new JsonObject();
        RouterState.put(o, "Wifi24gChannelList", h20, "Wifi24gBandwidthList", "HT20,HT20_40,HT40",
                "Wifi5gChannelList", "auto," + low + "," + high, "Wifi5gBandwidthList", "HT20,HT40,HT80",
                "Wifi5g2ChannelList", "auto," + high, "Wifi5g2BandwidthList", "HT20,HT40,HT80");
        for (String band : new String[] {"24g", "5g", "5g2"}) {
            o.addProperty("Wifi" + band + "EncrTypeList", "none,psk2+ccmp,psk+tkip+ccmp");
            o.addProperty("Wifi" + band + "GuestEncrTypeList", "none,psk2+ccmp");
        }
        JsonObject all24 = new JsonObject(), all5 = new JsonObject(), all52 = new JsonObject();
        RouterState.put(all24, "HT20", h20, "HT20_40", h20, "HT40", h40);
        RouterState.put(all5, "HT20", "auto," + low + "," + high + ",165", "HT40", "auto," + low + "," + high, "HT80", "auto," + low + "," + high);
        RouterState.put(all52, "HT20", "auto," + high + ",165", "HT40", "auto," + high, "HT80", "auto," + high);
        o.add("Wifi24gChannelListAll", all24);
        o.add("Wifi5gChannelListAll", all5);
        o.add("Wifi5g2ChannelListAll", all52);
        return o;
    }

    JsonObject GetWifiInfo(Req r) {
        JsonObject o = s.wifi.deepCopy();
        o.addProperty("regularDomain", s.regularDomain);
        o.addProperty("Wifi5gChannelCurrent", "" + channel5g());
        return o;
    }

    /** The 5 GHz channel in use: the one set, or for "auto" the first of the band's list. */
    private int channel5g() {
        int ch = channel(s.wifi("Wifi5gChannel"));
        return ch > 0 ? ch : 36;
    }

    JsonObject SetWifiInfo(Req r) {
        JsonObject in = r.in;
        String ssid = str(in, "SSID"), key = str(in, "Password");
        boolean guest = num(in, "GuestNetworkSwitch") == 1;
        if (!validSsid(ssid) || !validKey(key, str(in, "Wifi24gEncrType"))
                || guest && (!validSsid(str(in, "GuestNetworkSSID")) || !validKey(str(in, "GuestNetworkPassword"), str(in, "Wifi24gGuestEncrType"))))
            return fail("ERROR");
        String[][] renamed = {{"SSID", "WifiSsid"}, {"Password", "WifiKey"}, {"GuestNetworkSwitch", "WirelessGuestNetworkStatus"},
                {"GuestNetworkSSID", "WifiGuestSsid"}, {"GuestNetworkPassword", "WifiGuestKey"}};
        for (String[] k : renamed)
            if (in.has(k[0]))
                s.wifi.addProperty(k[1], str(in, k[0]));
        for (String k : in.keySet())
            if (s.wifi.has(k))
                s.wifi.add(k, in.get(k));
        if (num(in, "Bandsteer") == 1) { // one network name on every band
            RouterState.put(s.wifi, "Wifi5g1Ssid", ssid, "Wifi5g2Ssid", ssid,
                    "GuestNetwork5g1SSID", s.wifi("WifiGuestSsid"), "GuestNetwork5g2SSID", s.wifi("WifiGuestSsid"));
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------- status, WAN, LAN, country

    JsonObject GetBaseStatus(Req r) {
        Node m = s.main();
        JsonObject o = new JsonObject();
        RouterState.put(o, "ExternalIP", wanAddress(), "MainIP", s.lan.get("IPAddress").getAsString(), "FwVersion", m.fw,
                "UpTime", uptime(m), "ProductCode", m.model);
        o.addProperty("AutoFWUpgrade", s.autoUpgrade);
        return o;
    }

    JsonObject GetInternetStatus(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("InternetStatus", internet() ? 1 : 0);
        return o;
    }

    JsonObject GetApWanAllSettings(Req r) {
        JsonObject o = s.wan.deepCopy();
        JsonObject dns = o.has("DNS") ? o.getAsJsonObject("DNS") : new JsonObject();
        RouterState.put(dns, "Primary", str(dns, "Primary"), "Secondary", str(dns, "Secondary"));
        if (!str(s.wan, "WanType").equals("Static IP")) { // the lease the ISP gives
            RouterState.put(o, "IPAddress", wanAddress(), "SubnetMask", "255.255.255.0", "Gateway", internet() ? "203.0.113.1" : "0.0.0.0");
            if (str(dns, "Primary").isEmpty())
                RouterState.put(dns, "Primary", "203.0.113.53", "Secondary", "203.0.113.54");
        }
        o.add("DNS", dns);
        o.addProperty("WANIPAddress", wanAddress());
        return o;
    }

    JsonObject SetApWanAllSettings(Req r) {
        JsonObject in = r.in;
        String type = str(in, "WanType");
        if (!Arrays.asList("DHCP", "Static IP", "PPPoE", "PPTP", "L2TP").contains(type)
                || type.equals("Static IP") && !(ipv4(str(in, "IPAddress")) && ipv4(str(in, "SubnetMask")) && ipv4(str(in, "Gateway"))))
            return fail("ERROR");
        for (String k : new String[] {"RoutingMode", "WanType", "Username", "Password", "ConnectionType", "IPAddress",
                "SubnetMask", "Gateway", "ServerGateway", "AutoDetection", "DNS"})
            if (in.has(k))
                s.wan.add(k, in.get(k));
        if (in.has("IPAddressType"))
            s.wan.add("IPType", in.get("IPAddressType"));
        return new JsonObject();
    }

    JsonObject GetLanSettings(Req r) {
        return s.lan.deepCopy();
    }

    JsonObject SetCountryCode(Req r) {
        s.countryCode = num(r.in, "Country");
        return new JsonObject();
    }

    // ---------------------------------------------------------------- time

    JsonObject GetSysTimeSetting(Req r) {
        LocalDateTime t = now();
        JsonObject o = new JsonObject();
        int[] v = {3, s.ntpUsedIndex, s.timeZoneId, s.autoDetection, t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                t.getHour(), t.getMinute(), t.getSecond(), num(s.daylight, "DayLightSavingEn")};
        String[] k = {"SupportMethod", "NtpUsedIndex", "TimeZoneID", "AutoDetection", "Year", "Month", "Day",
                "Hour", "Minute", "Second", "DayLightSavingEn"};
        for (int i = 0; i < k.length; i++)
            o.addProperty(k[i], v[i]);
        o.addProperty("NtpServer", s.ntpServer);
        o.addProperty("CurrentSysTime", t.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")));
        return o;
    }

    JsonObject SetSysTimeSetting(Req r) {
        JsonObject in = r.in;
        if (num(in, "TimeZoneID") < 0 || num(in, "TimeZoneID") >= s.timeZones.size())
            return fail("ERROR");
        s.timeZoneId = num(in, "TimeZoneID");
        s.autoDetection = num(in, "AutoDetection");
        s.ntpUsedIndex = num(in, "NtpUsedIndex");
        if (!str(in, "NtpServer").isEmpty())
            s.ntpServer = str(in, "NtpServer");
        s.daylight.addProperty("DayLightSavingEn", num(in, "DayLightSavingEn"));
        s.clockOffset = 0;
        if (s.autoDetection == 0) { // manual time: keep the difference to the real clock
            try {
                LocalDateTime set = LocalDateTime.of(num(in, "Year"), num(in, "Month"), num(in, "Day"),
                        num(in, "Hour"), num(in, "Minute"), num(in, "Second"));
                s.clockOffset = java.time.Duration.between(now(), set).toMillis();
            } catch (RuntimeException e) {
                return fail("ERROR");
            }
        }
        return new JsonObject();
    }

    JsonObject GetTimeZoneCapability(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("ManualDst", true);
        o.addProperty("CurrentTime", now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + " " + s.timeZones.get(s.timeZoneId).substring(0, 9));
        JsonArray zones = new JsonArray();
        for (int i = 0; i < s.timeZones.size(); i++) {
            JsonObject z = new JsonObject();
            z.addProperty("ID", i);
            z.addProperty("Name", s.timeZones.get(i));
            zones.add(z);
        }
        o.add("TimeZones", zones);
        return o;
    }

    JsonObject GetDaylightSavingSetting(Req r) {
        return s.daylight.deepCopy();
    }

    JsonObject SetDaylightSavingSetting(Req r) {
        for (String k : s.daylight.keySet())
            if (r.in.has(k))
                s.daylight.addProperty(k, num(r.in, k));
        return new JsonObject();
    }

    // ---------------------------------------------------------------- nodes

    JsonObject GetMeshNodeSimplifyInfo(Req r) {
        JsonArray list = new JsonArray();
        for (Node n : s.nodes) {
            JsonObject o = new JsonObject();
            RouterState.put(o, "DeviceType", "" + n.deviceType, "DeviceName", n.model, "LocationName", n.location,
                    "MeshRole", n.role, "LANIPAddress", n.ip, "LANMacAddress", n.lanMac, "MacAddress", n.mac,
                    "WANMacAddress", n.lanMac, "UID", n.uid, "MeshController", n.parentMac == null ? "master" : "slave",
                    "NextHopMac", n.parentMac == null ? "" : n.parentMac.toLowerCase(), "FullFwVersion", n.fw);
            int[] v = {n.rssi, n.wifiOn ? 1 : 0, n.ledOn ? 1 : 0, n.tq, n.rssi, online(n.mac).size()};
            String[] k = {"MaxRSSI", "WiFiStatus", "LedStatus", "TQ", "NextHopRssi", "DevicesConnectedNumber"};
            for (int i = 0; i < k.length; i++)
                o.addProperty(k[i], v[i]);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("MeshNodesList", list);
        return o;
    }

    JsonObject UpdateMeshNodesInfo(Req r) {
        return new JsonObject();
    }

    JsonObject MeshConnectedHistory(Req r) {
        JsonArray list = new JsonArray();
        for (Node n : s.history) {
            JsonObject o = new JsonObject();
            RouterState.put(o, "Mac", n.mac, "Location", n.location, "ModelName", n.model);
            o.addProperty("DeviceType", n.deviceType);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("HasBeenConnect", list);
        return o;
    }

    JsonObject SetMeshWifiLocation(Req r) {
        Node n = target(r);
        if (n == null || str(r.in, "Location").isEmpty())
            return fail("ERROR");
        n.location = str(r.in, "Location");
        return new JsonObject();
    }

    JsonObject SetMeshLedDisabled(Req r) {
        Node n = target(r);
        if (n == null)
            return fail("ERROR");
        n.ledOn = str(r.in, "Brightness").equals("1");
        return new JsonObject();
    }

    JsonObject GetMeshDeviceUSB(Req r) {
        Node n = target(r);
        if (n == null)
            return fail("ERROR");
        JsonObject o = new JsonObject();
        o.addProperty("USBSettings", n.usb);
        return o;
    }

    JsonObject SetMeshDeviceUSB(Req r) {
        Node n = target(r);
        if (n == null || !str(r.in, "USBSettings").matches("[01]{3}"))
            return fail("ERROR");
        n.usb = str(r.in, "USBSettings");
        return new JsonObject();
    }

    JsonObject SetMeshWifiTriggerWps(Req r) {
        Node n = target(r);
        if (n == null)
            return fail("ERROR");
        s.wpsMac = n.mac;
        s.wpsUntil = System.currentTimeMillis() + 120000; // a WPS session lasts two minutes
        return new JsonObject();
    }

    /** "OK" when no node runs WPS; else the MAC of the node that does. */
    JsonObject CheckMeshWifiTriggerWps(Req r) {
        return s.wpsMac != null && System.currentTimeMillis() < s.wpsUntil ? fail(s.wpsMac.toUpperCase()) : new JsonObject();
    }

    JsonObject SetMeshDeviceReboot(Req r) {
        Node n = target(r);
        if (n == null)
            return fail("ERROR");
        n.bootTime = System.currentTimeMillis();
        return new JsonObject();
    }

    JsonObject RebootAllDevices(Req r) {
        // A reboot here only restarts the up-time count, and every node keeps answering. A real
        // reboot takes the nodes off the network for a while.
        for (Node n : s.nodes)
            n.bootTime = System.currentTimeMillis();
        return new JsonObject();
    }

    JsonObject ResetAllDevices(Req r) {
        String ip = s.main().ip;
        s.defaults();
        s.main().ip = ip;
        return new JsonObject();
    }

    JsonObject DeleteMeshDevice(Req r) {
        return remove(target(r), false);
    }

    JsonObject MeshResetTargetDevice(Req r) {
        return remove(target(r), true);
    }

    JsonObject GetMeshDeviceIbeacon(Req r) {
        JsonObject o = new JsonObject();
        int action = num(r.in, "Action");
        o.addProperty("ResponseAction", action);
        if (action == 1) {
            JsonArray list = new JsonArray();
            for (Node n : s.nodes) {
                JsonObject b = new JsonObject();
                RouterState.put(b, "UUID", n.beaconUuid, "LocationName", n.location, "Text", n.beaconText, "Mac", n.mac);
                b.addProperty("Enable", n.beaconOn ? 1 : 0);
                b.addProperty("Major", n.beaconMajor);
                b.addProperty("Minor", n.beaconMinor);
                list.add(b);
            }
            o.add("DeviceList", list);
        }
        return o;
    }

    JsonObject SetMeshDeviceIbeacon(Req r) {
        Node n = target(r);
        if (n == null)
            return fail("ERROR");
        n.beaconOn = num(r.in, "Advertising") == 1;
        n.beaconUuid = str(r.in, "UUID");
        n.beaconText = str(r.in, "Text");
        n.beaconMajor = num(r.in, "Major");
        n.beaconMinor = num(r.in, "Minor");
        return new JsonObject();
    }

    // ---------------------------------------------------------------- firmware

    /** Old protocol, main router: 1 check, 2 status, 3 download and upgrade, 4 progress. */
    JsonObject ExecuteFirmwareUpgrade(Req r) {
        if (!internet())
            return fail("ERROR_NO_INTERNET");
        int action = num(r.in, "Action"), percent = Math.max(s.upgradePercent, 0);
        boolean newer = !s.main().fw.equals(s.latestFw);
        if (action == 3 && newer)
            s.upgradePercent = percent = 0;
        else if (action == 4 && s.upgradePercent >= 0) {
            percent = Math.min(100, s.upgradePercent + 50);
            s.upgradePercent = percent;
            if (percent == 100) {
                upgrade(s.nodes);
                s.upgradePercent = -1;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("NewFirmware", newer);
        o.addProperty("DownloadStatus", percent);
        RouterState.put(o, "FileSize", s.latestFwSize, "release_date", s.latestFwDate, "change_log", s.latestFwLog, "version", s.latestFw);
        return o;
    }

    /**
     * Per node: 1 starts a check, 2 lists the nodes (CheckResult "1": newer firmware offered),
     * 3 downloads to the TargetMeshIP nodes, 4 lists their downloads (CheckResult and
     * DownloadResult "1": done), 5 installs it on them.
     */
    JsonObject DoManualFirmwareUpgrade(Req r) {
        int action = num(r.in, "Action");
        List<Node> targets = new ArrayList<>();
        for (Node n : s.nodes)
            if (str(r.in, "TargetMeshIP").isEmpty() || Arrays.asList(str(r.in, "TargetMeshIP").split(",")).contains(n.ip))
                targets.add(n);
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        if (action == 1 && !internet())
            o = fail("ERROR_NO_INTERNET");
        else if (action == 1)
            s.checkPolls = s.testPolls;
        else if (action == 2 && s.checkPolls > 0) {
            s.checkPolls--;
            o = fail("ERROR_PROCESS_IS_RUNNING");
        } else if (action == 3) {
            for (Node n : targets)
                n.downloadPolls = n.fw.equals(s.latestFw) ? 0 : s.testPolls;
        } else if (action == 5) {
            List<Node> done = new ArrayList<>();
            for (Node n : targets)
                if (n.downloadPolls == 0)
                    done.add(n);
            upgrade(done);
        }
        for (Node n : o.has("$") ? new ArrayList<Node>() : s.nodes) {
            if (action == 2) {
                list.add(fwEntry(n, n.fw.equals(s.latestFw) ? "0" : "1"));
            } else if (action == 4 && n.downloadPolls >= 0) {
                if (n.downloadPolls > 0)
                    n.downloadPolls--;
                list.add(fwEntry(n, n.downloadPolls == 0 ? "1" : "0"));
            }
        }
        if (list.size() > 0)
            o.add("DeviceList", list);
        o.addProperty("ResponseAction", action);
        return o;
    }

    /** Legacy: sent to one node's own address, which fetches the file from the main router. */
    JsonObject DownloadMeshDeviceFirmware(Req r) {
        Node n = r.node == null ? s.main() : r.node;
        n.downloadPolls = s.testPolls;
        return new JsonObject();
    }

    JsonObject DownloadMeshDeviceFirmwareStatus(Req r) {
        Node n = r.node == null ? s.main() : r.node;
        if (n.downloadPolls < 0)
            return fail("ERROR");
        if (n.downloadPolls > 0) {
            n.downloadPolls--;
            return fail("ERROR_PROCESS_IS_RUNNING");
        }
        return new JsonObject();
    }

    JsonObject DoMeshDeviceFirmwareUpgrade(Req r) {
        List<Node> done = new ArrayList<>();
        for (Node n : s.nodes)
            if (n.downloadPolls == 0)
                done.add(n);
        upgrade(done);
        return new JsonObject();
    }

    JsonObject SetFWAutoUpgrade(Req r) {
        s.autoUpgrade = num(r.in, "FwAutoUpgrade");
        return new JsonObject();
    }

    // ---------------------------------------------------------------- tests run by the router

    JsonObject RunMeshInternetSpeedTest(Req r) {
        if (!internet())
            return fail("ERROR_NO_INTERNET");
        if (s.speedPolls > 0)
            return fail("ERROR_PROCESS_IS_RUNNING");
        s.speedPolls = s.testPolls;
        s.speedMac = str(r.in, "TargetMeshMac");
        s.speedUrl = str(r.in, "URL");
        s.speedResult = null;
        return new JsonObject();
    }

    /** Throughput of the WAN line times the quality of every hop from the node to the main router. */
    JsonObject GetMeshInternetSpeedTestResult(Req r) {
        if (s.speedPolls < 0)
            return fail("ERROR");
        if (s.speedPolls > 0) {
            s.speedPolls--;
            return fail("ERROR_PROCESS_IS_RUNNING");
        }
        if (s.speedResult == null) {
            Node n = s.speedMac.isEmpty() ? s.main() : s.node(s.speedMac);
            // the server chosen for the test, or else the nearest one
            JsonObject used = null;
            for (JsonObject server : s.speedServers)
                if (used == null || distance(server) < distance(used))
                    used = server;
            for (JsonObject server : s.speedServers)
                if (server.get("URL").getAsString().equals(s.speedUrl))
                    used = server;
            double f = n == null ? 0 : pathQuality(n) / (used == null ? 1 : 1 + distance(used) / 2000);
            s.speedResult = new JsonObject();
            RouterState.put(s.speedResult, "DownloadThroughput", String.format(Locale.US, "%.2f", s.ispDownMbps * f),
                    "UploadThroughput", String.format(Locale.US, "%.2f", s.ispUpMbps * f), "DownloadUnit", "Mbit/s", "UploadUnit", "Mbit/s",
                    "Date", now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")),
                    "Server", used == null ? "" : used.get("Name").getAsString(), "Sponsor", used == null ? "" : used.get("Sponsor").getAsString());
            s.speedResult.addProperty("ServerEnabled", true);
        }
        return s.speedResult.deepCopy();
    }

    JsonObject FindSpeedTestVestServer(Req r) {
        if (!internet())
            return fail("ERROR");
        s.serverPolls = s.testPolls;
        return new JsonObject();
    }

    JsonObject GetSpeedTestBestServerResult(Req r) {
        if (s.serverPolls < 0)
            return fail("ERROR");
        if (s.serverPolls > 0) {
            s.serverPolls--;
            return fail("ERROR_PROCESS_IS_RUNNING");
        }
        List<JsonObject> servers = new ArrayList<>(s.speedServers);
        servers.sort((a, b) -> Double.compare(distance(a), distance(b)));
        JsonArray list = new JsonArray();
        for (JsonObject server : servers) {
            JsonObject e = server.deepCopy();
            e.addProperty("Distance", String.format(Locale.US, "%.1f", distance(server)));
            list.add(e);
        }
        JsonObject o = new JsonObject();
        o.add("ServerList", list);
        return o;
    }

    JsonObject RunMeshThroughputTest(Req r) {
        if (s.nodes.size() < 2)
            return fail("ERROR_MESH_DISABLED");
        if (s.node(str(r.in, "Source")) == null || s.node(str(r.in, "Destination")) == null)
            return fail("ERROR");
        s.throughputSrc = str(r.in, "Source");
        s.throughputDst = str(r.in, "Destination");
        s.throughputPolls = s.testPolls;
        return new JsonObject();
    }

    /** The weakest link on the way between the two nodes sets the rate ("<value> Mbps"). */
    JsonObject GetMeshThroughputTestResult(Req r) {
        if (s.throughputPolls < 0 || !str(r.in, "Source").equalsIgnoreCase(s.throughputSrc))
            return fail("ERROR");
        if (s.throughputPolls > 0) {
            s.throughputPolls--;
            return fail("ERROR_PROCESS_IS_RUNNING");
        }
        int weakest = 100;
        for (Node n : route(s.node(s.throughputSrc), s.node(s.throughputDst)))
            weakest = Math.min(weakest, n.rssi);
        double rate = 867 * weakest / 100.0;
        JsonObject o = new JsonObject();
        o.addProperty("DownloadThroughput", Math.round(rate * 0.55) + " Mbps");
        o.addProperty("UploadThroughput", Math.round(rate * 0.45) + " Mbps");
        return o;
    }

    JsonObject RunMeshTraceRoute(Req r) {
        Node from = s.node(str(r.in, "Source"));
        if (from == null)
            return fail("ERROR");
        s.traceSrc = from.mac;
        s.traceDst = str(r.in, "Destination");
        s.tracePolls = s.testPolls;
        return new JsonObject();
    }

    /** The hops from the source to the destination (default: the main router), each with its time. */
    JsonObject GetMeshTraceRouteSimpleResult(Req r) {
        if (s.tracePolls < 0)
            return fail("ERROR");
        if (s.tracePolls > 0) {
            s.tracePolls--;
            return fail("ERROR_PROCESS_IS_RUNNING");
        }
        Node to = s.node(s.traceDst);
        List<Node> path = route(s.node(s.traceSrc), to == null ? s.main() : to);
        JsonArray list = new JsonArray();
        double ms = 0;
        for (int i = 1; i < path.size(); i++) {
            Node hop = path.get(i), prev = path.get(i - 1);
            ms += 1 + (100 - Math.min(hop.rssi, prev.rssi)) / 10.0;
            JsonObject o = new JsonObject();
            RouterState.put(o, "MAC", hop.mac, "TraceTime", String.format(Locale.US, "%.1f ms", ms));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("TestResult", list);
        return o;
    }

    // ---------------------------------------------------------------- clients and parental control

    JsonObject GetMeshSimplePeopleInfo(Req r) {
        JsonArray users = new JsonArray(), clients = new JsonArray(), rules = new JsonArray();
        for (User u : s.users) {
            JsonObject o = new JsonObject();
            o.addProperty("Index", u.index);
            o.addProperty("Name", u.name);
            o.addProperty("Block", u.block);
            o.addProperty("BlockActivated", blocked(u.block, u.blockTime, u.blockStart));
            o.addProperty("ScheduleBlockActivated", rulesActive(u.rules));
            users.add(o);
        }
        for (Client c : s.clients) {
            Node n = s.node(c.nodeMac);
            JsonObject o = new JsonObject();
            o.addProperty("Index", c.index);
            RouterState.put(o, "Name", c.name, "Mac", c.mac, "Location", c.online && n != null ? n.location : "--",
                    "LocationMAC", n == null ? "" : n.mac);
            boolean[] v = {c.block, c.guest, c.scheduleBlock, blocked(c.block, c.blockTime, c.blockStart), scheduleActive(c), c.online};
            String[] k = {"Block", "IsGuest", "ScheduleBlock", "BlockActivated", "ScheduleBlockActivated", "Status"};
            for (int i = 0; i < k.length; i++)
                o.addProperty(k[i], v[i]);
            o.addProperty("OwnerIndex", c.ownerIndex);
            clients.add(o);
        }
        for (JsonObject rule : s.rules) {
            JsonObject o = new JsonObject();
            o.add("Index", rule.get("Index"));
            o.add("Name", rule.get("Name"));
            rules.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("Users", users);
        o.add("Clients", clients);
        o.add("Rules", rules);
        return o;
    }

    JsonObject GetMeshClientProfile(Req r) {
        Client c = s.client(str(r.in, "MAC"));
        if (c == null)
            return fail("ERROR");
        User owner = s.user(c.ownerIndex);
        JsonObject o = new JsonObject();
        RouterState.put(o, "IP", c.ip, "MAC", c.mac, "Name", c.name, "BlockTime", c.blockTime, "WeekDay", c.weekDay,
                "StartDate", c.blockStart == 0 ? "" : time(c.blockStart), "Owner", owner == null ? "" : owner.name,
                "ConnectedHostName", c.hostName);
        int[] v = {c.index, c.fromHour, c.fromMinute, c.toHour, c.toMinute, c.ownerIndex};
        String[] k = {"Index", "FromHour", "FromMinute", "ToHour", "ToMinute", "OwnerIndex"};
        for (int i = 0; i < k.length; i++)
            o.addProperty(k[i], v[i]);
        boolean[] b = {c.online, c.highQuality, c.block, c.scheduleBlock, owner != null && owner.block,
                blocked(c.block, c.blockTime, c.blockStart), scheduleActive(c)};
        k = new String[] {"Status", "HighQuality", "Block", "ScheduleBlock", "OwnerBlock", "BlockActivated", "ScheduleBlockActivated"};
        for (int i = 0; i < k.length; i++)
            o.addProperty(k[i], b[i]);
        o.add("Rules", ints(c.rules));
        o.add("OwnerRules", ints(owner == null ? new ArrayList<>() : owner.rules));
        return o;
    }

    JsonObject SetMeshClientProfile(Req r) {
        Client c = s.client(str(r.in, "MAC"));
        int owner = num(r.in, "OwnerIndex");
        if (c == null || str(r.in, "Name").isEmpty() || owner != 0 && s.user(owner) == null)
            return fail("ERROR");
        profile(c);
        c.name = str(r.in, "Name");
        c.ownerIndex = owner;
        c.highQuality = bool(r.in, "HighQuality");
        c.rules.clear();
        for (JsonElement e : array(r.in, "Rules"))
            c.rules.add(e.getAsInt());
        return new JsonObject();
    }

    JsonObject DeleteMeshClientProfile(Req r) {
        for (Client c : s.clients)
            if (c.index != 0 && c.index == num(r.in, "Index")) {
                clearProfile(c);
                return new JsonObject();
            }
        return fail("ERROR");
    }

    JsonObject DeleteMeshClientProfileList(Req r) {
        for (JsonElement e : array(r.in, "Indexes"))
            for (Client c : s.clients)
                if (c.index != 0 && c.index == e.getAsInt())
                    clearProfile(c);
        return new JsonObject();
    }

    JsonObject BlockMeshClient(Req r) {
        Client c = s.client(str(r.in, "MAC"));
        if (c == null)
            return fail("ERROR");
        JsonObject in = r.in;
        profile(c);
        c.block = bool(in, "Block");
        if (in.has("BlockTime"))
            c.blockTime = str(in, "BlockTime");
        c.blockStart = System.currentTimeMillis();
        if (in.has("ScheduleBlock")) {
            c.scheduleBlock = bool(in, "ScheduleBlock");
            c.fromHour = num(in, "FromHour");
            c.fromMinute = num(in, "FromMinute");
            c.toHour = num(in, "ToHour");
            c.toMinute = num(in, "ToMinute");
            c.weekDay = str(in, "WeekDay");
        }
        return new JsonObject();
    }

    JsonObject ResetAllBlockedMeshClient(Req r) {
        for (Client c : s.clients)
            c.block = c.scheduleBlock = false;
        for (User u : s.users)
            u.block = false;
        return new JsonObject();
    }

    JsonObject GetMeshUserProfile(Req r) {
        User u = s.user(num(r.in, "Index"));
        if (u == null)
            return fail("ERROR");
        JsonObject o = new JsonObject();
        o.addProperty("Index", u.index);
        o.addProperty("Name", u.name);
        o.addProperty("Block", u.block);
        o.addProperty("BlockTime", u.blockTime);
        o.addProperty("BlockActivated", blocked(u.block, u.blockTime, u.blockStart));
        o.addProperty("ScheduleBlockActivated", rulesActive(u.rules));
        JsonArray devices = new JsonArray(), macs = new JsonArray();
        for (Client c : s.clients)
            if (c.ownerIndex == u.index) {
                devices.add(c.index);
                macs.add(c.mac);
            }
        o.add("Devices", devices);
        o.add("DeviceMACs", macs);
        o.add("Rules", ints(u.rules));
        return o;
    }

    JsonObject SetMeshUserProfile(Req r) {
        if (str(r.in, "Name").isEmpty())
            return fail("ERROR");
        User u = user(num(r.in, "Index"), str(r.in, "Name"));
        u.rules.clear();
        for (JsonElement e : array(r.in, "Rules"))
            u.rules.add(e.getAsInt());
        for (Client c : s.clients)
            if (c.ownerIndex == u.index)
                c.ownerIndex = 0;
        own(u, array(r.in, "Devices"));
        return new JsonObject();
    }

    /**
     * Moves clients between groups: each listed group gets exactly its listed devices; the devices
     * of an entry with Index 0 ("individual users") and of no entry belong to no group.
     */
    JsonObject SetMeshUserProfileList(Req r) {
        for (Client c : s.clients)
            c.ownerIndex = 0;
        for (JsonElement e : array(r.in, "Users")) {
            JsonObject g = e.getAsJsonObject();
            if (num(g, "Index") != 0)
                own(user(num(g, "Index"), str(g, "Name")), array(g, "Devices"));
        }
        return new JsonObject();
    }

    JsonObject DeleteMeshUserProfile(Req r) {
        User u = s.user(num(r.in, "Index"));
        if (u == null)
            return fail("ERROR");
        s.users.remove(u);
        for (Client c : s.clients)
            if (c.ownerIndex == u.index)
                c.ownerIndex = 0;
        return new JsonObject();
    }

    JsonObject BlockMeshUser(Req r) {
        User u = s.user(num(r.in, "Index"));
        if (u == null)
            return fail("ERROR");
        u.block = bool(r.in, "Block");
        u.blockTime = str(r.in, "BlockTime");
        u.blockStart = System.currentTimeMillis();
        return new JsonObject();
    }

    JsonObject GetMeshFirewallDefaultURLCategory(Req r) {
        return s.urlCategories.deepCopy();
    }

    JsonObject GetMeshFirewallRule(Req r) {
        JsonObject rule = s.rule(num(r.in, "Index"));
        return rule == null ? fail("ERROR") : rule.deepCopy();
    }

    JsonObject SetMeshFirewallRule(Req r) {
        JsonObject rule = r.in.deepCopy();
        rule.remove("MeshAdminUsername");
        rule.remove("MeshAdminPassword");
        if (str(rule, "Name").isEmpty())
            return fail("ERROR");
        JsonObject old = s.rule(num(rule, "Index"));
        if (old == null)
            rule.addProperty("Index", nextIndex());
        else
            s.rules.set(s.rules.indexOf(old), rule);
        if (old == null)
            s.rules.add(rule);
        return new JsonObject();
    }

    JsonObject DeleteMeshFirewallRule(Req r) {
        JsonObject rule = s.rule(num(r.in, "Index"));
        if (rule == null)
            return fail("ERROR");
        s.rules.remove(rule);
        Integer index = num(r.in, "Index");
        for (User u : s.users)
            u.rules.remove(index);
        for (Client c : s.clients)
            c.rules.remove(index);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- easy setup of more nodes

    JsonObject EzSetupBcastPkts(Req r) {
        s.ezScanning = true;
        JsonObject o = new JsonObject();
        o.addProperty("EzSetupBcastPktsSupportScan", "1");
        return o;
    }

    JsonObject EzSetupGetCandidates(Req r) {
        JsonArray list = new JsonArray();
        for (Node n : s.ezScanning ? s.candidates : new ArrayList<Node>()) {
            JsonObject o = new JsonObject();
            RouterState.put(o, "LanMac", "", "MeshMac", n.mac, "DeviceType", "1", "BluetoothID", n.bluetoothId,
                    "RegularDomain", "" + s.regularDomain);
            o.addProperty("EthStatus", n.ethStatus);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("MasterRegularDomain", "" + s.regularDomain);
        o.add("MeshNodeList", list);
        return o;
    }

    /**
     * Candidates join below the main router. MACs not among the candidates: ERROR with them as
     * FailList. A candidate that cannot join (joinFails) stays one and is in EzSetupGetFailMeshNodes.
     */
    JsonObject EzSetupAddMeshNotes(Req r) {
        s.ezFailList.clear();
        List<String> unknown = new ArrayList<>();
        for (JsonElement e : array(r.in, "MeshNodeList")) {
            String mac = str(e.getAsJsonObject(), "MeshMac");
            Node n = null;
            for (Node c : s.candidates)
                if (c.mac.equalsIgnoreCase(mac))
                    n = c;
            if (n == null)
                unknown.add(mac);
            if (n == null || n.joinFails) {
                s.ezFailList.add(mac);
                continue;
            }
            s.candidates.remove(n);
            n.parentMac = s.main().mac;
            n.rssi = 65;
            n.tq = 160;
            n.ip = "127.0.1." + (s.nodes.size() + s.history.size() + 1);
            n.location = n.bluetoothId;
            n.bootTime = System.currentTimeMillis();
            s.nodes.add(n);
            if (!s.history.contains(n))
                s.history.add(n);
        }
        if (unknown.isEmpty())
            return new JsonObject();
        JsonObject o = fail("ERROR");
        o.addProperty("FailList", String.join(",", unknown));
        return o;
    }

    JsonObject EzSetupGetFailMeshNodes(Req r) {
        JsonObject o = new JsonObject();
        o.add("FailList", RouterState.list(s.ezFailList.toArray()));
        return o;
    }

    // ---------------------------------------------------------------- setup wizard

    JsonObject WIZGetSysStatus(Req r) {
        if (s.configured)
            return fail("ERROR_ALREADY_CONFIGURED");
        JsonObject o = new JsonObject();
        int detected = !s.wanCable ? -1 : Arrays.asList("DHCP", "PPPoE", "PPTP").indexOf(s.ispType); // what the line shows
        int[] v = {s.wanCable ? 1 : 0, internet() ? 1 : 0, s.regularDomain, detected, 1};
        String[] k = {"WanPortStatus", "InternetStatus", "RegularDomain", "WANTypeDetected", "SupportedDHCPBridge"};
        for (int i = 0; i < k.length; i++)
            o.addProperty(k[i], v[i]);
        RouterState.put(o, "UID", s.uid, "WifiSSID", s.wifi("WifiSsid"), "WifiPassword", s.wifi("WifiKey"));
        return o;
    }

    JsonObject WIZSetWanConnection(Req r) {
        if (s.configured)
            return fail("ERROR_ALREADY_CONFIGURED");
        JsonObject in = r.in;
        String type = str(in, "WanType");
        if (!Arrays.asList("DHCP", "StaticIP", "PPPoE", "PPTP", "L2TP").contains(type))
            return fail("ERROR");
        s.wan.addProperty("WanType", type.equals("StaticIP") ? "Static IP" : type);
        s.wan.addProperty("RoutingMode", num(in, "DHCPBridgeMode"));
        s.wan.addProperty("ConnectionType", num(in, "ConnType"));
        String[][] keys = {{"Username", "Username"}, {"Password", "Password"}, {"IP", "IPAddress"}, {"Mask", "SubnetMask"},
                {type.equals("StaticIP") ? "Gateway" : "ServerGateway", type.equals("StaticIP") ? "Gateway" : "ServerGateway"}};
        for (String[] k : keys)
            if (in.has(k[0]))
                s.wan.addProperty(k[1], str(in, k[0]));
        if (!str(in, type + "IP").isEmpty()) { // PPTP/L2TP with a fixed address
            RouterState.put(s.wan, "IPAddress", str(in, type + "IP"), "SubnetMask", str(in, type + "Mask"), "Gateway", str(in, type + "Gateway"));
        }
        if (in.has("DNS1")) {
            JsonObject dns = new JsonObject();
            RouterState.put(dns, "Primary", str(in, "DNS1"), "Secondary", str(in, "DNS2"));
            s.wan.add("DNS", dns);
        }
        return new JsonObject();
    }

    JsonObject WIZSetAll(Req r) {
        if (s.configured)
            return fail("ERROR_ALREADY_CONFIGURED");
        JsonObject in = r.in;
        if (!validSsid(str(in, "WifiSSID")) || !validKey(str(in, "WifiPassword"), "psk2+ccmp"))
            return fail("ERROR");
        if (!str(in, "AdminUsername").isEmpty())
            s.adminUser = str(in, "AdminUsername");
        if (!str(in, "AdminPassword").isEmpty())
            s.adminPassword = str(in, "AdminPassword");
        if (!str(in, "Location").isEmpty())
            s.main().location = str(in, "Location");
        String ssid = str(in, "WifiSSID");
        RouterState.put(s.wifi, "WifiSsid", ssid, "Wifi5g1Ssid", ssid, "Wifi5g2Ssid", ssid, "WifiKey", str(in, "WifiPassword"));
        if (!str(in, "WifiCountryCode").isEmpty())
            s.countryCode = num(in, "WifiCountryCode");
        if (in.has("TimeZoneID") && num(in, "TimeZoneID") >= 0 && num(in, "TimeZoneID") < s.timeZones.size())
            s.timeZoneId = num(in, "TimeZoneID");
        for (String k : s.daylight.keySet())
            if (in.has(k))
                s.daylight.addProperty(k, num(in, k));
        s.configured = true;
        return new JsonObject();
    }

    // ---------------------------------------------------------------- helpers

    private Node target(Req r) {
        return s.node(str(r.in, "TargetMeshMac"));
    }

    private JsonObject remove(Node n, boolean toCandidates) {
        if (n == null || n == s.main())
            return fail("ERROR");
        s.nodes.remove(n);
        for (Node child : s.nodes)
            if (n.mac.equals(child.parentMac))
                child.parentMac = n.parentMac;
        for (Client c : online(n.mac))
            c.online = false;
        if (toCandidates) { // back to factory settings, waiting to be added again
            n.location = "";
            n.ip = "";
            s.candidates.add(n);
        }
        return new JsonObject();
    }

    private void upgrade(List<Node> nodes) {
        for (Node n : nodes) {
            n.fw = s.latestFw;
            n.downloadPolls = -1;
            n.bootTime = System.currentTimeMillis();
        }
    }

    private static JsonObject fwEntry(Node n, String result) {
        JsonObject o = new JsonObject();
        RouterState.put(o, "CheckResult", result, "DownloadResult", result, "Mac", n.mac, "IP", n.ip);
        o.addProperty("OpMode", n.parentMac == null ? 0 : 1);
        return o;
    }

    private List<Client> online(String nodeMac) {
        List<Client> list = new ArrayList<>();
        for (Client c : s.clients)
            if (c.online && c.nodeMac.equalsIgnoreCase(nodeMac))
                list.add(c);
        return list;
    }

    /** The nodes from a up to the common parent and down to b (a and b included). */
    private List<Node> route(Node a, Node b) {
        List<Node> up = ancestors(a), down = ancestors(b);
        List<Node> path = new ArrayList<>();
        for (Node n : up) {
            path.add(n);
            if (down.contains(n)) {
                List<Node> rest = new ArrayList<>(down.subList(0, down.indexOf(n)));
                java.util.Collections.reverse(rest);
                path.addAll(rest);
                break;
            }
        }
        return path;
    }

    private List<Node> ancestors(Node n) {
        List<Node> list = new ArrayList<>();
        for (; n != null && !list.contains(n); n = n.parentMac == null ? null : s.node(n.parentMac))
            list.add(n);
        return list;
    }

    private double pathQuality(Node n) {
        double f = 1;
        for (Node hop : ancestors(n))
            f *= hop.rssi / 100.0;
        return f;
    }

    private double distance(JsonObject server) {
        double lat1 = Math.toRadians(s.latitude), lat2 = Math.toRadians(server.get("Latitude").getAsDouble());
        double dLon = Math.toRadians(server.get("Longitude").getAsDouble() - s.longitude);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Cable in, and a WAN setting that fits the ISP's line (a static address works on a DHCP line too). */
    boolean internet() {
        String type = str(s.wan, "WanType");
        boolean fixed = type.equals("Static IP") && ipv4(str(s.wan, "IPAddress")) && ipv4(str(s.wan, "Gateway"));
        switch (s.ispType) {
            case "DHCP": return s.wanCable && (type.equals("DHCP") || fixed);
            case "Static IP": return s.wanCable && fixed;
            default: return s.wanCable && type.equals(s.ispType)
                    && str(s.wan, "Username").equals(s.ispUser) && str(s.wan, "Password").equals(s.ispPassword);
        }
    }

    private String wanAddress() {
        if (!internet())
            return "0.0.0.0";
        return str(s.wan, "WanType").equals("Static IP") ? str(s.wan, "IPAddress")
                : "203.0.113." + (2 + Math.abs(s.main().mac.hashCode()) % 250);
    }

    private static String uptime(Node n) {
        long sec = (System.currentTimeMillis() - n.bootTime) / 1000;
        return (sec / 3600) + " hours " + (sec / 60 % 60) + " min " + (sec % 60) + " sec";
    }

    /** The router's clock: real or manual time in its time zone, one hour on in daylight saving. */
    LocalDateTime now() {
        String zone = s.timeZones.get(s.timeZoneId);
        LocalDateTime t = LocalDateTime.ofInstant(Instant.now().plusMillis(s.clockOffset), ZoneOffset.of(zone.substring(3, 9)));
        return daylightSaving(t) ? t.plusHours(1) : t;
    }

    private boolean daylightSaving(LocalDateTime t) {
        JsonObject d = s.daylight;
        if (num(d, "DayLightSavingEn") != 1 || num(d, "DayLightSavingStartMonth") < 1 || num(d, "DayLightSavingEndMonth") < 1)
            return false;
        LocalDateTime start = dstDay(t.getYear(), "Start"), end = dstDay(t.getYear(), "End");
        return start.isBefore(end) ? !t.isBefore(start) && t.isBefore(end) : !t.isBefore(start) || t.isBefore(end);
    }

    /** Week 1..4 of the month, 5 the last; day 0 Monday .. 6 Sunday (the app's WEEKDAYS order). */
    private LocalDateTime dstDay(int year, String which) {
        JsonObject d = s.daylight;
        DayOfWeek day = DayOfWeek.of(num(d, "DayLightSaving" + which + "Day") % 7 + 1);
        int week = num(d, "DayLightSaving" + which + "Week");
        LocalDate first = LocalDate.of(year, num(d, "DayLightSaving" + which + "Month"), 1);
        LocalDate date = first.with(week >= 5 ? TemporalAdjusters.lastInMonth(day) : TemporalAdjusters.dayOfWeekInMonth(Math.max(week, 1), day));
        return date.atTime(num(d, "DayLightSaving" + which + "Hour") % 24, 0);
    }

    private String time(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis + s.clockOffset), ZoneOffset.of(s.timeZones.get(s.timeZoneId).substring(3, 9)))
                .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
    }

    /** Blocked now: for good ("*" or no time), or for blockTime seconds from its start. */
    private static boolean blocked(boolean block, String blockTime, long start) {
        if (!block)
            return false;
        if (blockTime.equals("*") || blockTime.isEmpty() || blockTime.equals("0"))
            return true;
        try {
            return System.currentTimeMillis() < start + Long.parseLong(blockTime) * 1000;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private boolean scheduleActive(Client c) {
        return c.scheduleBlock && inSchedule(c.weekDay, false, c.fromHour, c.fromMinute, c.toHour, c.toMinute) || rulesActive(c.rules);
    }

    private boolean rulesActive(List<Integer> indexes) {
        for (int index : indexes) {
            JsonObject r = s.rule(index);
            if (r != null && bool(r, "ScheduleBlockEnable") && inSchedule(str(r, "WeekDay"), bool(r, "BlockAllTime"),
                    num(r, "FromHour"), num(r, "FromMinute"), num(r, "ToHour"), num(r, "ToMinute")))
                return true;
        }
        return false;
    }

    private boolean inSchedule(String weekDays, boolean allDay, int fromH, int fromM, int toH, int toM) {
        LocalDateTime t = now();
        String today = t.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.US);
        if (!Arrays.asList(weekDays.split(",")).contains(today))
            return false;
        int minute = t.getHour() * 60 + t.getMinute(), from = fromH * 60 + fromM, to = toH * 60 + toM;
        return allDay || (from <= to ? minute >= from && minute <= to : minute >= from || minute <= to);
    }

    /** Gives a client a profile index of its own if it has none. */
    private void profile(Client c) {
        if (c.index != 0)
            return;
        int max = 0;
        for (Client o : s.clients)
            max = Math.max(max, o.index);
        c.index = max + 1;
    }

    private static void clearProfile(Client c) {
        c.index = c.ownerIndex = 0;
        c.name = c.hostName;
        c.rules.clear();
        c.highQuality = c.block = c.scheduleBlock = false;
    }

    private User user(int index, String name) {
        User u = s.user(index);
        if (u == null) {
            u = new User();
            for (User o : s.users)
                u.index = Math.max(u.index, o.index);
            u.index++;
            s.users.add(u);
        }
        if (!name.isEmpty())
            u.name = name;
        return u;
    }

    /** Devices are given by MAC (or by profile index). */
    private void own(User u, JsonArray devices) {
        for (JsonElement e : devices)
            for (Client c : s.clients)
                if (c.mac.equalsIgnoreCase(e.getAsString()) || c.index != 0 && ("" + c.index).equals(e.getAsString())) {
                    profile(c);
                    c.ownerIndex = u.index;
                }
    }

    private int nextIndex() {
        int max = 0;
        for (JsonObject r : s.rules)
            max = Math.max(max, r.get("Index").getAsInt());
        return max + 1;
    }

    private static boolean validSsid(String ssid) {
        return !ssid.isEmpty() && ssid.length() <= 32;
    }

    private static boolean validKey(String key, String encryption) {
        return encryption.equals("none") || key.length() >= 8 && key.length() <= 63;
    }

    private static boolean ipv4(String ip) {
        return ip.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    }

    private static int channel(String ch) {
        return ch.matches("\\d+") ? Integer.parseInt(ch) : 0;
    }

    private static String channels(int last) {
        StringBuilder b = new StringBuilder("auto");
        for (int c = 1; c <= last; c++)
            b.append(',').append(c);
        return b.toString();
    }

    private static JsonArray ints(List<Integer> list) {
        JsonArray a = new JsonArray();
        for (int i : list)
            a.add(i);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        return str(o, key).equalsIgnoreCase("true") || str(o, key).equals("1");
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
