package connect;

import android.content.Context;
import android.os.Handler;

import config.AppConfig;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.KeyValuePair;
import com.lorsara.connector.ServerAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshHttpConnector extends HttpConnectorBase {

    public static class ConnectFailure extends KeyValuePair {
        public ConnectFailure(String key, String value) {
            super(key, value);
        }
    }

    private static final boolean DEBUG = AppConfig.isDebug;

    private boolean fwdetNeeded;

    /**
     * Tries to log in again with the given credentials, making at most three attempts (retry 0, 1,
     * 2). A null user or password returns false before any request is sent. The loop also stops
     * early once isLoginError(false) reports an error.
     */
    boolean relogin(LoginRequest request, String user, String password) {
        if (DEBUG) FileLogger.debug("MeshHttpConnector", "start re-login now... " + mHostUrls.getHostWithPort());
        if (user == null || password == null) return false;

        int retry = 0;
        do {
            // Each attempt starts from a reset login state, so a stale session from the previous
            // attempt cannot make isLoggedIn(true) succeed.
            resetLogin();
            String loginTag = getLoginTag();
            if (mTxAgent.startRequest(loginTag, getLoginPath(), getLoginRequestJson(user, password)))
                mTxAgent.waitForRequest(loginTag);
            // The tag is always removed, whether or not the request started, so the next attempt
            // can register the same login tag again.
            mTxAgent.removeRequest(loginTag);
            // This check comes before the login check, so a request that can proceed ends the loop
            // with false even if the login has just succeeded.
            if (request.canProceed()) return false;
            if (isLoggedIn(true)) return true;
        } while (!isLoginError(false) && (++retry < 3));

        return false;
    }

    /**
     * Starts a fresh login on the shared instance. Any login requests still pending are cancelled
     * first, so only this one holds the login tag.
     */
    public static boolean login(Context context, String host
                , String ssid, int channel, String key, String security
                , Handler handler, int maxRetryCount, Boolean newApi) {
        checkSuperInit();

        MeshHttpConnector instance = MeshHttpConnector.getInstance(context, host
            , ssid, key, security, "" + channel);
        instance.configConnectionType(false, host == null);
        instance.cancelLoginRequests();

        // A null newApi keeps the instance's current API choice. True selects port 9091 and false
        // selects port 9090.
        if (newApi != null) {
            instance.setNewApi(newApi, newApi ? 9091 : 9090);
        }
        // Path, tag and body are read after setNewApi, so they match the API just selected.
        final String loginPath = instance.getLoginPath();
        final String tag = instance.getLoginTag();
        // Every new login clears this flag.
        instance.fwdetNeeded = false;
        final String json = instance.getLoginRequestJson(key, security);
        return requestProc(new LoginRequest(
            tag, loginPath, json, handler, maxRetryCount
          , null, instance, instance
          , AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort
          , 8000, isIPv6(ssid)) {
            @Override
            public void onStart() {
                MeshHttpConnector home = (MeshHttpConnector) authorizer;
                if (!home.validateApiHost(this, json, true)) return;
                loggedIn = true;
                // An already active session marks this request as cancelled, which is how a second
                // login round is avoided.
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


    private static boolean isIPv6(String ssid){
        if(ssid == null)
            return false;
        String[] tmp = ssid.split("://");

        // Whatever follows the scheme is taken as IPv6 when it still holds a colon.
        return tmp[tmp.length - 1].split(":").length > 1;
    }

    /**
     * This request works only on the old API. On the new API it logs an error and returns false
     * without sending anything.
     */
    public static boolean forcelogin(String ssid, String channel, int signal, String user, String mode, Handler handler, int maxRetryCount) {
        checkSuperInit();

        MeshHttpConnector instance = getInstance();
        if (instance.isNewApi()) {
            FileLogger.error("EnMeshHttpConnector", "No force login to new API!");
            return false;
        }

        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("AdminUsername", user);
            loginParam.put("AdminPassword", mode);
            loginParam.put("APPType", 2);
        } catch (JSONException e) {
            if (DEBUG)
                e.printStackTrace();
        }

        return requestProc(new LoginRequest(
                "ForceLogin", instance.getLoginPath(), loginParam.toString(), handler, maxRetryCount
              , null, instance, instance
              , AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    public static boolean GetWifiOptList(String ssid, int channel, String user, String mode, Handler handler, int maxRetryCount) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        // Query requests send a null body to the app path. Unlike the login requests, they pass
        // myLoginErrorHandler, so login errors are handled by the instance.
        return requestProc(new LoginRequest(
                "GetWifiOptList", instance.getAppPath(), null, handler, maxRetryCount
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    public static boolean GetWifiInfo(String ssid, int channel, String user, String mode, Handler handler, int maxRetryCount) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetWifiInfo", instance.getAppPath(), null, handler, maxRetryCount
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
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
    public static boolean SetWifiInfo(String host, int channel, String sysadmin, String syspwd
            , String ssid, String pwd, int guestWifi, String guestWifiSsid
            , String guestWifiPwd, String WifiBandwith24g, String Wifi24Channel, String Enc24g
            , String EncGuest24g, String WifiBandwith5g, String Wifi5Channel, String Enc5g, String EncGuest5g, String WifiBandwith5g2
            , String Wifi5Channel2, String Enc5g2, String EncGuest5g2, int meshBackhaulINT,
                                            int bandSteerINT,String Wifi5g1SsidStr,String WifiSsid5g2Str,String GuestNetworkSsid5g1Str,String GuestNetworkSsid5g2Str
            , Handler handler, int maxRetryCount) {
        // WifiBandwith5g and WifiBandwith5g2 must not be null, because equals is called on them.
        // The 2.4 GHz fields and the admin credentials are always sent.
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        JSONObject wifiParam = new JSONObject();
        try {
            wifiParam.put("AdminUsername", sysadmin);
            wifiParam.put("AdminPassword", syspwd);
            wifiParam.put("SSID", ssid);
            wifiParam.put("Password", pwd);
            wifiParam.put("GuestNetworkSwitch", guestWifi);
            wifiParam.put("GuestNetworkSSID", guestWifiSsid);
            wifiParam.put("GuestNetworkPassword", guestWifiPwd);
            wifiParam.put("Wifi24gBandwith", WifiBandwith24g);
            wifiParam.put("Wifi24gChannel", Wifi24Channel);
            wifiParam.put("Wifi24gEncrType", Enc24g);
            wifiParam.put("Wifi24gGuestEncrType", EncGuest24g);

            if(bandSteerINT!=-1){
                wifiParam.put("Bandsteer", bandSteerINT);
            }

            // A band is included only when its bandwidth is not "-1". In that case its channel and
            // both encryption types are sent together with it.
            if(!WifiBandwith5g.equals("-1")){
                wifiParam.put( "Wifi5gBandwith", WifiBandwith5g);
                wifiParam.put("Wifi5gChannel", Wifi5Channel);
                wifiParam.put("Wifi5gEncrType", Enc5g);
                wifiParam.put( "Wifi5gGuestEncrType", EncGuest5g);

                // Per-band SSIDs are added only when the band is included and bandSteerINT is not
                // -1. With bandSteer left out, no per-band SSID is sent for either band.
                if(bandSteerINT!=-1) {
                    wifiParam.put("Wifi5g1Ssid", Wifi5g1SsidStr);
                    wifiParam.put("GuestNetwork5g1SSID", GuestNetworkSsid5g1Str);
                }
            }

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

            if(meshBackhaulINT!=-1)
                wifiParam.put("MeshBackhaul", meshBackhaulINT);

        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetWifiInfo...");
                e.printStackTrace();
            }
        }

        return requestProc(new LoginRequest(
                "SetWifiInfo", instance.getAppPath(), wifiParam.toString(), handler, maxRetryCount
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }


    public static boolean GetBaseStatus(String ssid, int channel, Handler handler, int maxRetryCount) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetBaseStatus", instance.getAppPath(), null, handler, maxRetryCount
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    public static boolean SetFWAutoUpgrade(String ssid, int channel, String user
            , String password, int mode, Handler handler, int maxRetryCount) {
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
                , handler, maxRetryCount, instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    public static boolean MeshConnectedHistory(String ssid, int channel, Handler handler, int maxRetryCount) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "MeshConnectedHistory", instance.getAppPath(), null, handler, maxRetryCount
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }

            @Override
            public void onStop() {
            }
        });
    }

    public static boolean RebootAllDevices(String ssid, int channel, Handler handler, int maxRetryCount) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        // The default wait timeout is static, so the 20 s value also applies to any request that
        // starts while this one runs.
        HttpConnectorBase.setDefaultWaitTimeout(20 * 1000);
        return requestProc(new LoginRequest(
                "RebootAllDevices", instance.getAppPath(), null, handler, maxRetryCount
              , instance.myLoginErrorHandler, instance, instance, 2, 4 * 10000, 2 * 10000) {
            @Override
            public void onStop() {
                MeshHttpConnector.setDefaultWaitTimeout(5 * 1000);
            }

            @Override
            public Object getResult() {
                MeshHttpConnector.setDefaultWaitTimeout(5 * 1000);
                return authorizer.getHttpResultObject();
            }
        });
    }

    public static boolean ResetAllDevices(String ssid, int channel, Handler handler, int maxRetryCount) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "ResetAllDevices", instance.getAppPath(), null, handler, maxRetryCount
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount
              , AppConfig.udpPort, AppConfig.httpPort, 30000) {
            @Override
            public void onStart() {
                MeshHttpConnector home = (MeshHttpConnector) authorizer;
                if (!home.validateApiHost(this, true)) return;
                loggedIn = true;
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


    public static boolean GetSCMeshNodeSimplifyInfo(String ssid, int channel, Handler handler, int maxRetryCount) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        // The request is tagged "GetMeshNodeSimplifyInfo", not with the method's own name.
        return requestProc(new LoginRequest(
                "GetMeshNodeSimplifyInfo", instance.getAppPath(), null, handler, maxRetryCount
              , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount
              , AppConfig.udpPort, AppConfig.httpPort, 30000) {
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
            , String user, String userPwd, String newPassword, Handler handler, int maxRetryCount) {
        checkSuperInit();
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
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
        return requestProc(new LoginRequest(
                "SetAccountPassword", instance.getAppPath(), app.toString()
                , handler, maxRetryCount, instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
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
     * Unlike the methods above, this one calls getInstance without a preceding checkSuperInit
     * call. wanSettings and wanSettings.name must not be null.
     */
    public static boolean SetApWanAllSettings(String host, int channel, String user, String password,WanSettings wanSettings, Handler handler, int maxRetryCount) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        JSONObject wanInfo = new JSONObject();
        try {
            wanInfo.put("AdminUsername", user);
            wanInfo.put("AdminPassword", password);
            wanInfo.put("RoutingMode", wanSettings.id);
            wanInfo.put("WanType", wanSettings.name);
            wanInfo.put("Username", wanSettings.username);
            wanInfo.put("Password", wanSettings.password);
            wanInfo.put("ConnectionType", wanSettings.channel);

            wanInfo.put("IPAddress", wanSettings.security);
            wanInfo.put("SubnetMask", wanSettings.encryption);

            // For "Static IP", bssid is sent as Gateway and no ServerGateway is sent. For any
            // other WAN type, bssid is sent as ServerGateway and token as Gateway.
            if (wanSettings.name.equals("Static IP")){
                wanInfo.put("Gateway", wanSettings.bssid);
            }else {
                wanInfo.put("ServerGateway", wanSettings.bssid);
                wanInfo.put("Gateway", wanSettings.token);
            }

            wanInfo.put("AutoDetection", wanSettings.mode);
            wanInfo.put("IPAddressType", wanSettings.region);
            // The DNS servers are sent as a nested object, not as top-level fields.
            JSONObject dns = new JSONObject();
            dns.put("Primary", wanSettings.country);
            dns.put("Secondary", wanSettings.ssid);
            wanInfo.put("DNS", dns);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetSCWanSettings...");
                e.printStackTrace();
            }
        }
        return requestProc(new LoginRequest(
                "SetApWanAllSettings", instance.getAppPath(), wanInfo.toString(), handler, maxRetryCount
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    public static boolean GetApWanAllSettings( String host, int channel, Handler handler, int maxRetryCount) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetApWanAllSettings", instance.getAppPath(), null, handler, maxRetryCount
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    public static boolean GetLanSettings( String host, int channel, Handler handler, int maxRetryCount) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "GetLanSettings", instance.getAppPath(), null, handler, maxRetryCount
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    public static boolean Logout( String host, int channel, Handler handler, int maxRetryCount) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;

        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("APPType", 2);
        } catch (JSONException e) {
            if (DEBUG)
                e.printStackTrace();
        }

        // Logout goes to the app path, not the login path, and carries only the APPType field that
        // the login bodies also send.
        return requestProc(new LoginRequest(
                "Logout", instance.getAppPath(), loginParam.toString(), handler, maxRetryCount
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() {
            }
        });
    }

    public static boolean UpdateMeshNodesInfo( String host, int channel, Handler handler, int maxRetryCount) {
        MeshHttpConnector instance = getInstance();
        if (instance == null) return false;
        return requestProc(new LoginRequest(
                "UpdateMeshNodesInfo", instance.getAppPath(), null, handler, maxRetryCount
                , instance.myLoginErrorHandler, instance, instance, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {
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
     * Holds a device count and a map of devices. Because it is Serializable, anything stored in
     * the map must stay Serializable; DeviceInfo already is.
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
     * This class is not Serializable, unlike ClientEntry, the type it holds.
     */
    public static class EntryLists{
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        public EntryLists(ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> fourth){
            this.clients24g = clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = fourth;
        }
    }

    public static class StringLists{
        public final ArrayList<String> first;
        public final ArrayList<String> second;
        public final ArrayList<String> third;
        public final ArrayList<String> fourth;

        public StringLists(ArrayList<String> first, ArrayList<String> second, ArrayList<String> third, ArrayList<String> fourth){
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    /**
     * key and value are fixed at construction, while label can be reassigned later.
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

    public static class DeviceInfo implements Serializable{
        public String host;
        public String deviceType;
        public String address;
        public int index;

        public DeviceInfo(String host, String type, String address, int index){
            this.host = host;
            this.deviceType = type;
            this.address = address;
            this.index = index;
        }
    }

    public static class ClientInfo implements Serializable{
        public String name;
        public String mac;
        public String ip;
        public int port;
        public String model;
        public int port2;

        public ClientInfo(String name, String mac, String ip, int port, String model, int port2) {
            this.name = name;
            this.mac = mac;
            this.ip = ip;
            this.port = port;
            this.model = model;
            this.port2 = port2;
        }
    }

    /**
     * Because this class is Serializable, the ClientInfo elements it holds must stay Serializable
     * too.
     */
    public static class DeviceGroup implements Serializable{
        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String groupName, ArrayList<ClientInfo> devices){
            this.groupName = groupName;
            this.devices = devices;
        }
    }


    public static class AccessSettings implements Serializable{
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

    public static class ClientSettings{
        public String adminUsername;
        public String adminPassword;
        public boolean enabled;
        public String address;
        public String address2;
        public String gateway;
        public String dns;

        public ClientSettings( String adminUsername, String adminPassword, boolean enabled, String address, String address2, String gateway, String dns) {
            this.adminUsername = adminUsername;
            this.adminPassword = adminPassword;
            this.enabled = enabled;
            this.address = address;
            this.address2 = address2;
            this.gateway = gateway;
            this.dns = dns;
        }
    }

    public static class WifiSettings{
        public final String name;
        public final String adminPassword;
        public final String encryptionType;
        public final String guestSsid;
        public final String guestPassword;
        public final String bandwidth;
        public final int channel;

        public WifiSettings(String name, String adminPassword, String encryptionType, String guestSsid
                , String guestPassword,  String bandwidth, int channel) {
            this.name = name;
            this.adminPassword = adminPassword;
            this.encryptionType = encryptionType;
            this.guestSsid = guestSsid;
            this.guestPassword = guestPassword;
            this.bandwidth = bandwidth;
            this.channel = channel;
        }
    }

    /**
     * A ServerAddress that also carries a device type and a connection name.
     */
    public static class DeviceEntry extends ServerAddress {

        public final DeviceType deviceType;
        public final String connectionName;
        /**
         * The parameter order differs from the super call: fragment is last here but third in
         * ServerAddress. Arguments must be passed in this constructor's own order.
         */
        DeviceEntry(String scheme, String host, String connectionName, String path, String query, DeviceType deviceType, String fragment) {
            super(scheme, host, fragment, path, query);
            this.connectionName = connectionName;
            this.deviceType = deviceType;
        }
        /**
         * Copies the address parts only. The device type becomes UNKNOWN and connectionName is
         * null.
         */
        DeviceEntry(ServerAddress address) {
            super(address.scheme, address.host, address.fragment, address.path, address.query);
            this.deviceType = DeviceType.UNKNOWN;
            this.connectionName = null;
        }
    }

    public enum EncryptionType {
        ENC_UNKNOWN, ENC_NONE, ENC_WPA_AES, ENC_WPA_TKIP, ENC_WPA, ENC_WPA2_AES, ENC_WPA2_TKIP, ENC_WPA2
    }

}
