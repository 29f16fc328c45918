package connect;
import android.os.Handler;

import config.AppConfig;
import com.MelbeRel.EnMesh.gatt.BeaconConfig;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.HttpConnectorBase;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request helpers. Each one builds a JSON body and queues a LoginRequest through
 * requestProc against the singleton instance, then returns requestProc's result. getResult on
 * every request returns the authorizer's HTTP result object.
 */
public class MeshHttpConnector extends HttpConnectorBase
{
    /**
     * JSON build errors are logged only when AppConfig.debugEnabled is set; otherwise they are
     * dropped without a trace.
     */
    private static final boolean DEBUG = AppConfig.debugEnabled;

    public enum EncryptionType { ENC_UNKNOWN, ENC_NONE, ENC_WPA_AES, ENC_WPA_TKIP, ENC_WPA, ENC_WPA2_AES, ENC_WPA2_TKIP, ENC_WPA2}

    private boolean fwdetNeeded;

    /**
     * Holds the caller's four lists by reference. The final fields fix the references, not the
     * list contents, so later changes to those lists show here.
     */
    public static class StringLists {
        public final ArrayList<String> first;
        public final ArrayList<String> second;
        public final ArrayList<String> third;
        public final ArrayList<String> fourth;

        public StringLists(
                ArrayList<String> list1, ArrayList<String> list2, ArrayList<String> list3, ArrayList<String> list4) {
            this.first = list1;
            this.second = list2;
            this.third = list3;
            this.fourth = list4;
        }
    }

    public static class ClientEntry implements Serializable {
        public final String key;
        public final String value;
        /**
         * label is the only field that can change after construction; key and value are fixed.
         */
        public String label;

        public ClientEntry(String key, String value, String label) {
            this.key = key;
            this.value = value;
            this.label = label;
        }
    }

    public static class EntryLists {
        public final ArrayList<ClientEntry> clients24g;
        public final ArrayList<ClientEntry> candidates;
        public final ArrayList<ClientEntry> cameras;
        public final ArrayList<ClientEntry> fourth;

        public EntryLists(
                ArrayList<ClientEntry> clients24g, ArrayList<ClientEntry> candidates, ArrayList<ClientEntry> cameras, ArrayList<ClientEntry> remaining) {
            this.clients24g = clients24g;
            this.candidates = candidates;
            this.cameras = cameras;
            // The constructor parameter remaining is stored in the field fourth.
            this.fourth = remaining;
        }
    }

    /**
     * All fields are final. encryptionType is kept as a String rather than an EncryptionType, and
     * channel is not range-checked.
     */
    public static class WifiSettings {
        public final String name;
        public final String adminPassword;
        public final String encryptionType;
        public final String guestSsid;
        public final String guestPassword;
        public final String bandwidth;
        public final int channel;

        public WifiSettings(
                String name,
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

    /**
     * Serializable only because its contents are: ArrayList and ClientInfo both implement
     * Serializable.
     */
    public static class DeviceGroup implements Serializable{
        public String groupName;
        public ArrayList<ClientInfo> devices;

        public DeviceGroup(String s, ArrayList<ClientInfo> c){
            groupName=s;
            devices=c;
        }
    }

    public static class ClientInfo implements Serializable{
        public String name;
        public String mac;
        public String ip;
        public int port;
        public String model;
        public int port2;

        /**
         * Argument order matters: m goes to name, n to mac, ac to port and httpac to port2. All
         * values are stored as given, with no checks.
         */
        public ClientInfo(String m ,String n , String i, int ac, String model, int httpac){
            name=m;
            mac=n;
            ip=i;
            port=ac;
            this.model = model;
            this.port2 = httpac;
        }
    }

    public static class GroupInfo implements Serializable{
        /**
         * count is stored as given and is never checked against the size of devices.
         */
        public int count;
        public HashMap<String, DeviceInfo> devices;

        public  GroupInfo(int icount, HashMap<String, DeviceInfo> m){
            count=icount;
            devices=m;
        }
    }

    public static class DeviceInfo implements Serializable{
        public String host;
        public String deviceType;
        public String address;
        public int index;

        /**
         * h goes to host, d to deviceType, a to address and i to index, stored without checks.
         */
        public DeviceInfo(String h ,String d , String a, int i){
            host=h;
            deviceType=d;
            address=a;
            index=i;
        }
    }


    // API list
    public static boolean ExecuteFirmwareUpgrade (String username, int password, int action, Handler handler, int timeout)
    {
        // Returns false without sending anything when no connector instance exists. On a
        // JSONException the request is still sent, with whatever fields were added before the
        // failure. That pattern holds for every call below.
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("Action", action);
            // Always sent as false; callers have no way to set this field.
            inobj.put("EnableAutoFirmwareUpgrade", false);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while ExecuteFirmwareUpgrade...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("ExecuteFirmwareUpgrade", thiz.getAppPath(), inobj.toString(),
                true, handler, timeout, thiz.myLoginErrorHandler, thiz, thiz) {

            @Override public void onStop ()
            {  }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean DoManualFirmwareUpgrade(int action, String targetMeshIp, final Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("Action", action);
            inobj.put("TargetMeshIP", targetMeshIp);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while DoManualFirmwareUpgrade...");
                e.printStackTrace();
            }
        }
        // Sets the default wait, a static setting shared by all requests, to 20000 ms before this
        // request is queued.
        setDefaultWaitTimeout(20000);
        // Passes 2, 20000 and 20000 in the positions where the mesh calls pass
        // AppConfig.maxRetryCount, udpPort and httpPort.
        return requestProc (new HttpConnectorBase.LoginRequest ("DoManualFirmwareUpgrade", thiz.getAppPath(), inobj.toString(),
                handler, timeout, thiz.myLoginErrorHandler, thiz, thiz, 2, 20000, 20000) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetInternetStatus (String username, int password, Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        // Passes null as the body; no input fields are built for this request.
        return requestProc (new HttpConnectorBase.LoginRequest ("GetInternetStatus", thiz.getAppPath(), null,
                true, handler, timeout, thiz.myLoginErrorHandler, thiz, thiz) {

            @Override public void onStop ()
            {  }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetCountryCode (int countrycode, Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            // Sent as a decimal string, not a number: 840 becomes "840".
            inobj.put("Country", "" + countrycode);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetCountryCode...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetCountryCode", thiz.getAppPath(), inobj.toString(),
                true, handler, timeout, thiz.myLoginErrorHandler, thiz, thiz) {

            @Override public void onStop ()
            {  }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshDeviceIbeacon (String username, String password, int action, Handler handler, int timeout)
    {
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
        // Uses the mesh path, passes null where the app-path calls pass myLoginErrorHandler, and
        // takes the retry count and ports from AppConfig.
        return requestProc (new HttpConnectorBase.LoginRequest ("GetMeshDeviceIbeacon", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshDeviceIbeacon (
            String username, String password, BeaconConfig device, Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", password);
            // device must not be null. Only JSONException is caught, so a null device throws
            // NullPointerException here. Advertising is sent as a number: true becomes 1, false
            // becomes 0.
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
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshLedDisabled (String user, int password, String username, String description,
                                               String on, String targetMac,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            // The description argument, not password, is sent as MeshAdminPassword, and username
            // is sent as MeshAdminUsername. The later mesh calls map their arguments the same way.
            inobj.put("MeshAdminPassword", description);
            inobj.put("Brightness", on);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshLedDisabled...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshLedDisabled", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshWifiDisabled (String user, int password, String username, String description,
                                               String wifidisable, String targetMeshIp,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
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
        // Uses the shorter constructor with the true flag, like the app-path calls, instead of the
        // retry count and port settings the other mesh calls pass.
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshWifiDisabled", thiz.getAppMeshPath(), inobj.toString(),
                true, handler, timeout, null, thiz, thiz) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean CheckMeshWifiTriggerWps (String user, int password, String username, String description,
                                               String targetMac,  Handler handler, int timeout)
    {
        // Runs checkSuperInit before getInstance, unlike the other calls, and clears fwdetNeeded
        // on the instance before every check.
        checkSuperInit ();
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;
        thiz.fwdetNeeded = false;
        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while CheckMeshWifiTriggerWps...");
                e.printStackTrace();
            }
        }
        // The only call on the mesh path that passes myLoginErrorHandler. It also adds a trailing
        // 30000 after the retry count and port settings.
        return requestProc (new HttpConnectorBase.LoginRequest ("CheckMeshWifiTriggerWps", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, thiz.myLoginErrorHandler, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort, 30000) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshWifiTriggerWps (String user, int password, String username, String description,
                                           String targetMac,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshWifiTriggerWps...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshWifiTriggerWps", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshDeviceReboot (String user, int password, String username, String description,
                                           String targetMac,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshDeviceReboot...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshDeviceReboot", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean DeleteMeshDevice (String user, int password, String username, String description,
                                              String hopcount,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;
        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            // The hopcount argument is sent as the TargetMeshMac field.
            inobj.put("TargetMeshMac", hopcount);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while DeleteMeshDevice...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("DeleteMeshDevice", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean MeshResetTargetDevice (String user, int password, String username, String description,
                                            String mac,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("TargetMeshMac", mac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while MeshResetTargetDevice...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("MeshResetTargetDevice", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshWifiLocation (String user, int password, String username, String description,
                                           String targetMac, String locationid,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("Location", locationid);
            inobj.put("TargetMeshMac", targetMac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshWifiLocation...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshWifiLocation", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshBasicModeWifiInfo (String user, int password, String username, String description,
                                           String targetMeshIp,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("TargetMeshIP", targetMeshIp);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshBasicModeWifiInfo...");
                e.printStackTrace();
            }
        }
        // Same shorter constructor form as SetMeshWifiDisabled, with no retry count or port
        // settings.
        return requestProc (new HttpConnectorBase.LoginRequest ("GetMeshBasicModeWifiInfo", thiz.getAppMeshPath(), inobj.toString(),
                true, handler, timeout, null, thiz, thiz) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean SetMeshDeviceUSB (String user, int password, String username, String description,
                                                    String usbSetting, String mac,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("USBSettings", usbSetting);
            inobj.put("TargetMeshMac", mac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while SetMeshDeviceUSB...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("SetMeshDeviceUSB", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshDeviceUSB (String user, int password, String username, String description,
                                            String mac,  Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            inobj.put("TargetMeshMac", mac);
        } catch (JSONException e) {
            if (DEBUG) {
                FileLogger.error("EnMeshHttpConnector", "Parsing error while GetMeshDeviceUSB...");
                e.printStackTrace();
            }
        }
        return requestProc (new HttpConnectorBase.LoginRequest ("GetMeshDeviceUSB", thiz.getAppMeshPath(), inobj.toString(),
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            @Override public void onStop ()
            { }

            @Override public Object getResult ()
            { return authorizer.getHttpResultObject(); }
        });
    }

    public static boolean GetMeshSimplePeopleInfo (String user, int password, String username, String description,
                                            Handler handler, int timeout)
    {
        MeshHttpConnector thiz = MeshHttpConnector.getInstance(); if (thiz == null) return false;

        JSONObject inobj = new JSONObject();
        try {
            inobj.put("MeshAdminUsername", username);
            inobj.put("MeshAdminPassword", description);
            // Requests the user, client and rule sections in one call; all three flags are always
            // true.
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
                handler, timeout, null, thiz, thiz, AppConfig.maxRetryCount, AppConfig.udpPort, AppConfig.httpPort) {

            // Puts the default wait back to 5000 ms on the stop path too, so a stopped request
            // does not leave the 20000 ms wait set above in force for later calls.
            @Override public void onStop ()
            { MeshHttpConnector.setDefaultWaitTimeout (5000); }

            // Puts the default wait back before handing back the result; this value and the one in
            // onStop must stay the same.
            @Override public Object getResult ()
            { MeshHttpConnector.setDefaultWaitTimeout (5000); return authorizer.getHttpResultObject(); }
        });
    }

}
