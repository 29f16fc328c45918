package connect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import com.Melberel.EnMesh.R;

import common.AppConfig;
import app.common.NetworkHelper;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.connector.TransferAgent;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each static entry point returns false when getInstance() yields no connector. Otherwise it
 * returns requestProc's result for a LoginRequest whose result is the authorizer's HTTP result
 * object.
 */
public class MeshHttpConnector extends HttpConnectorBase {
    private static final String TAG = "EnMeshHttpConnector";
    private static final boolean DEBUG = AppConfig.isDebug;
    /**
     * Set by checkSuperInit and cleared by the release handler. It keeps registration to once per
     * subclass lifetime.
     */
    private static boolean superInited = false;
    /**
     * When this is null or the context has been collected, the user-agent step is skipped, and
     * setDebug receives a null context.
     */
    public static WeakReference<Context> wAppContext = null;
    public static boolean WITH_FAKE = false;

    /**
     * A plain holder for four client lists. The lists are stored as given, without copying.
     */
    public static class EntryLists {
        public final ArrayList<ClientEntry> clients24g, candidates, cameras, fourth;
        public EntryLists(
                ArrayList<ClientEntry> clients24g,
                ArrayList<ClientEntry> candidates,
                ArrayList<ClientEntry> cameras,
                ArrayList<ClientEntry> fourth) {
            this.clients24g= clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            this.fourth = fourth;
        }
    }
    /**
     * A plain holder for four string lists, stored as given, without copying.
     */
    public static class StringLists {
        public final ArrayList<String> first, second, third, fourth;
        public StringLists(
                ArrayList<String> first,
                ArrayList<String> second,
                ArrayList<String> third,
                ArrayList<String> fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    public static class GroupInfo implements Serializable {
        public int count;
        public HashMap<String, DeviceInfo> devices;
        public GroupInfo(int count, HashMap<String, DeviceInfo> devices) {
            this.count = count;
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

        public ClientInfo(String macName, String macAddr, String macIp, int macPort, String robotModel, int port2) {
            name = macName; mac = macAddr; ip = macIp; port = macPort; model = robotModel; this.port2 = port2;
        }
    }

    public static class DeviceGroup implements Serializable {
        public String groupName;
        public ArrayList<ClientInfo> devices;
        public DeviceGroup(String gname, ArrayList<ClientInfo> devices) {
            groupName = gname; this.devices = devices;
        }
    }

    /**
     * index, name and address are fixed after construction, and the rest can be edited in place.
     * The creation time is stored as fromTime.
     */
    public static class DeviceDetail implements Serializable {
        public final int index;
        public final String name, address;
        public boolean blockAll, blocked, blockSocialMedia, active, online, blockVideoMedia, blockCustomUrl;
        public int level;
        public String note, fromTime;
        public DeviceDetail(
                int index,
                String name,
                String address,
                boolean blockAll,
                boolean blocked,
                boolean blockSocialMedia,
                boolean active,
                boolean blockVideoMedia,
                boolean blockCustomUrl,
                int level,
                boolean online,
                String creationTime,
                String note) {
            this.index = index;
            this.name = name; this.address = address; this.blockAll = blockAll; this.blocked = blocked;
            this.blockSocialMedia = blockSocialMedia; this.active = active; this.blockVideoMedia = blockVideoMedia;
            this.blockCustomUrl = blockCustomUrl; this.level = level; this.online = online;
            this.fromTime = creationTime; this.note = note;
        }
    }
    public static class ChannelInfo implements Serializable {
        public int id;
        public String name;
        public boolean allowInternet, allowLan, active;
        /**
         * The index argument is stored as id, and that id is what SetMeshUserProfileList sends as
         * "Index".
         */
        public ChannelInfo(int index, String name, boolean allowI, boolean allowL, boolean active) {
            this.id = index;
            this.name = name;
            allowInternet = allowI;
            allowLan =  allowL;
            this.active = active;
        }
    }

    public static class AccessInfo {
        public final String user, password, token;
        public AccessInfo(String user, String password, String token) {
            this.user = user;
            this.password = password;
            this.token = token;
        }
    }

    public static class WifiSettings {
        public final String name, adminPassword, encryptionType, guestSsid, guestPassword, bandwidth;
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
    
    public enum EncryptionType {
    	ENC_UNKNOWN,
    	ENC_NONE,
    	ENC_WPA_AES,
    	ENC_WPA_TKIP,
    	ENC_WPA,
    	ENC_WPA2_AES,
    	ENC_WPA2_TKIP,
    	ENC_WPA2
    }

    /**
     * Holds 100 until the first onLoginResult overwrites it with the reply's MeshNetworkStatus.
     */
    private static int MeshNetworStatus = 100;

    /**
     * The Mesh calls post to getAppMeshPath with only the admin credentials plus call-specific
     * fields. Unlike the WIZ calls, they do not run checkSuperInit or pass an IPv6 flag. token and
     * deviceType are not sent.
     */
    public static boolean EzSetupGetCandidates(String token, int deviceType, String meshAdminUsername,
                                               String meshAdminPassword, Handler handler, int msgWhat) {
        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            // A JSONException is only logged in debug builds, and the request is still sent with
            // the fields put so far. The same pattern applies to every request builder in this
            // class.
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
                AppConfig.udpPort,
                AppConfig.httpPort) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }
    
    /**
     * Each MAC becomes {"MeshMac": mac} inside "MeshNodeList", in list order. An empty list sends
     * an empty array. A null list throws NullPointerException, which the JSONException handler
     * does not catch.
     */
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
		return requestProc(new LoginRequest("EzSetupAddMeshNotes",
                httpConnector.getAppMeshPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.udpPort,
                AppConfig.httpPort) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}
			@Override
			public void onStop() { }
		});
	}
	
	public static boolean EzSetupGetFailMeshNodes(String token, int deviceType, String meshAdminUsername,
            String meshAdminPassword, Handler handler, int msgWhat)
    {
        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("MeshAdminUsername", meshAdminUsername);
            json.put("MeshAdminPassword", meshAdminPassword);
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
                AppConfig.udpPort,
                AppConfig.httpPort) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}
			@Override
			public void onStop() { }
		});
	}
	
	/**
	 * channelList and clienList are read in parallel, so clienList.get(i) must hold the devices of
	 * channelList.get(i). The last channel is never sent: with 4 channels the loop builds 3 users
	 * from indexes 0 to 2. An empty channelList gives a bound of -1, so the body carries an empty
	 * "Users" array. clienList needs at least size() - 1 entries, or get(i) throws
	 * IndexOutOfBoundsException.
	 */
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
            
        	for (int i = 0; i < channelList.size() - 1; i++) {
        		JSONObject user = new JSONObject();
                
        		user.put("Index", channelList.get(i).id);
        		user.put("Name", channelList.get(i).name);
            	
        		JSONArray clientArray = new JSONArray();            	
            	for (int j = 0; j < clienList.get(i).size(); j++) {
            		// Only the address of each DeviceDetail goes into the request. The flags,
            		// level and note stay on the client side.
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
                AppConfig.udpPort,
                AppConfig.httpPort) {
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
                AppConfig.udpPort,
                AppConfig.httpPort) {
			@Override
			public Object getResult() {
				return authorizer.getHttpResultObject();
			}

			@Override
			public void onStop() {
			}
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
            json.put("TargetMeshMac ", TargetMeshMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while GetMeshDeviceClientInfo...");
                e.printStackTrace();
            }
        }

        return requestProc(new LoginRequest("GetMeshDeviceClientInfo",
                httpConnector.getAppMeshPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.udpPort,
                AppConfig.httpPort) {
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
     * Calls checkSuperInit before getInstance so that registration happens first. hostUrl is used
     * only to choose IPv6. This is the only call here that sends no body and passes
     * myLoginErrorHandler.
     */
    public static boolean WIZGetSysStatus(String hostUrl, int loginCount, Handler handler, int msgWhat)
    {
        checkSuperInit();

        MeshHttpConnector httpConnector = getInstance();
        if (httpConnector == null) {
            return false;
        }

        return requestProc(new LoginRequest("WIZGetSysStatus",
                httpConnector.getAppPath(),
                null,
                handler, msgWhat,
                httpConnector.myLoginErrorHandler,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.udpPort,
                AppConfig.httpPort,
                isIPv6(hostUrl)) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }

    /**
     * WanType decides which fields go into the body. A type outside the five checked strings sends
     * only "WanType". A null WanType throws NullPointerException, which the JSONException handler
     * does not catch. The comparisons are case-sensitive.
     */
    public static boolean WIZSetWanConnection(String hostUrl, String meshAdminUsername, String meshAdminPassword,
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
                // A ConnType of 1 adds the static address fields. The tunnel server still goes
                // under "Gateway", while the gateway address goes under "PPTPGateway".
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
                // The same ConnType rule as PPTP applies, using the L2TP-prefixed keys.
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

        return requestProc(new LoginRequest("WIZSetWanConnection",
                httpConnector.getAppPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.udpPort,
                AppConfig.httpPort,
                isIPv6(hostUrl)) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }

    /**
     * org.json's put with a null value removes the key, so any null argument is left out of the
     * body rather than sent as null.
     */
    public static boolean WIZSetAll(String hostUrl, String adminUsername, String adminPassword,
        String Location, String WifiSSID, String WifiPassword, String WifiCountryCode,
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
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error(TAG, "Parsing error while WIZSetAll...");
                e.printStackTrace();
            }
        }

        return requestProc(new LoginRequest("WIZSetAll",
                httpConnector.getAppPath(),
                json.toString(),
                handler, msgWhat,
                null,
                httpConnector, httpConnector,
                AppConfig.maxRetryCount,
                AppConfig.udpPort,
                AppConfig.httpPort,
                isIPv6(hostUrl)) {
            @Override
            public Object getResult() {
                return authorizer.getHttpResultObject();
            }
            @Override
            public void onStop() { }
        });
    }

    public void resetLogin() {
        clearLoginStatus();
    }

    /**
     * The cast assumes mHostUrls is a MeshHostUrls. Any other type throws ClassCastException.
     */
    public MeshHostUrls getMeshHostUrls()
    {
        return (MeshHostUrls)mHostUrls;
    }

    /**
     * Runs the one-time setup before the first WIZ call. The flag is set before any work, so a
     * step that throws is not retried. Setup runs again only after the release handler clears the
     * flag.
     */
    private static void checkSuperInit() {
        if (superInited) {
            return;
        }
        superInited = true;

        Context appContext = wAppContext == null ? null : wAppContext.get();
        if (appContext != null) {
            String appName = appContext.getResources().getString(R.string.app_name);
            String appVer = null;
            try {
                // If the package lookup fails, the exception is only logged. appVer then stays
                // null and is written as "null" in the debug line.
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
            // mockApiPairs is a flat array of alternating key and value. A length of 4 gives 2 map
            // entries. An odd length throws ArrayIndexOutOfBoundsException at i + 1.
            for (int i = 0; i < MockApiResponses.mockApiPairs.length; i += 2)
                fakeMap.put(MockApiResponses.mockApiPairs[i], MockApiResponses.mockApiPairs[i + 1]);
            FileLogger.debug(TAG, "with fake results of " + fakeMap.keySet());
            TransferAgent.setFakeResults(fakeMap, 1500);
        } else {
            FileLogger.debug(TAG, "no fake results");
            TransferAgent.setFakeResults(null, 0);
        }

        HttpConnectorBase.setDebug(appContext, DEBUG, DEBUG, DEBUG);

        registerSubclass(MeshHttpConnector.class, getMethodMap(), getSubclassReleaseHandler(),
                "YOUR_APP_SERVICE_SECRET");
    }

    /**
     * Port 9091 is used when the new API is on and 9090 when it is off. With no connector
     * instance, the call logs and returns, and nothing changes.
     */
    public static void enableNewApi(boolean enable) {
        final MeshHttpConnector connector = getInstance();
        if (connector == null) {
            FileLogger.error(TAG, "cannot update new-api with null connector...");
            return;
        }
        if (DEBUG) {
            FileLogger.info(TAG, "update new-api from " + (connector.isNewApi() ? "on" : "off") + " to " + (enable ? "on" : "off"));
        }
        connector.setNewApi(enable, enable ? 9091 : 9090);
    }

    // Returns true when the cached mesh admin credentials were changed by this login result.
    public boolean onLoginResult(TransferAgent requestAgent, HttpConnectorBase baseConnector) {
        MeshNetworStatus = requestAgent.getIntOrNull("MeshNetworkStatus");

        boolean needsUpdate = false;
        final String name = requestAgent.getString("MeshAdminUsername");
        final String host = requestAgent.getString("MeshAdminPassword");

        // A credential is cached only when the reply contains it and it differs from the cached
        // value. Absent fields leave the cache untouched.
        if (name != null && !name.equals(NetworkHelper.cachedText)) {
            needsUpdate = true;
            NetworkHelper.cachedText = name;
        }
        if (host != null && !host.equals(NetworkHelper.cachedHost)) {
            needsUpdate = true;
            NetworkHelper.cachedHost = host;
        }
        
        // When both fields are absent nothing above changed, so returning false matches
        // needsUpdate. This branch exists to log the device UID.
        if (name == null && host == null) {
            FileLogger.error(TAG, "MeshNetworkStatus is not supported for " + requestAgent.getConfig().getDeviceUid() + "!");
        	return false;
        }

        return needsUpdate;
    }

    /**
     * Clearing the flag on release lets the next WIZ call rerun setup and register the subclass
     * again.
     */
    private static Callback2 getSubclassReleaseHandler() {
        return new Callback2() {
            @Override
            public void onRelease() {
                superInited = false;
            }
        };
    }

    /**
     * Builds a DeviceInfo2 from a login reply and fills in defaults for missing fields. A missing
     * ModelName with a non-empty MeshKey becomes modelEmr3000. A missing ModelType or Domain
     * becomes -1. An empty FirmwareVersion becomes "0.0.0".
     */
    private static DeviceInfo2 parseLoginInfo(TransferAgent data) {
        String mesh_key = data.getStringOrEmpty("MeshKey");
        String model_name = data.getStringOrEmpty("ModelName");
        if (model_name.isEmpty() && !mesh_key.isEmpty())
            model_name = NetworkHelper.modelEmr3000;
        int channel = data.getInt("WiFiChannel");
        int countryCode = data.getInt("CountryCode");
        String mesh_id = data.getStringOrEmpty("MeshID");
        String uid = data.getStringOrEmpty("UID");
        Integer modelType = data.getIntOrNull("ModelType");
        int int_modelType = modelType == null ? -1 : modelType;
        String mesh_master = data.getStringOrEmpty("MeshController");
        // A MeshController of "master" is stored as "server", and any other non-empty value is
        // kept as it is. Only an empty MeshController falls back to MeshRole.
        if (!mesh_master.isEmpty())
            mesh_master = mesh_master.equals("master") ? "server" : mesh_master;
        else
            mesh_master = data.getStringOrEmpty("MeshRole");
        Integer zone = data.getIntOrNull("Domain");
        int int_zone = zone == null ? -1 : zone;
        String fwVer = data.getStringOrEmpty("FirmwareVersion");
        if (fwVer.isEmpty())
            fwVer = "0.0.0";
        // srv_type has three states for DeviceInfo2: null when the field is absent, true only when
        // it equals 1, and false for any other number.
        Integer srv_type = data.getIntOrNull("srv_type");
        String token = data.getStringOrEmpty("Token");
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

}
