/*
 * Logs in to a mesh device, either straight to a saved target when AppState.remember is set or
 * after UDP discovery (optionally joined by a Bonjour watcher) has picked an address. Login itself
 * is asynchronous: MeshHttpConnector.login posts its answer to the static handler, which hands it
 * to whichever instance is stored in currentInstance. That field must therefore be set before each
 * login call, and it is cleared when a result is handled or a login fails to start.
 * handleLoginResult turns the returned device info into status strings and an address token for
 * the LoginCallback listener, which must be assigned before start is called.
 */
package connect;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;

import com.MelbeRel.EnMesh.discovery.DiscoveryListener;
import com.MelbeRel.EnMesh.discovery.UdpDiscovery;
import com.MelbeRel.EnMesh.gatt.MeshDevice;
import com.lorsara.log.FileLogger;

import java.util.ArrayList;
import java.util.Timer;

public class LoginProcess extends LocalizedActivity implements DiscoveryListener {
    public LoginCallback listener;
    private final int searchDelay = 3 * 1000;
    /**
     * Discovery counts as finished once udpSearcher reports at least this many rounds; see
     * hasEnoughDevices.
     */
    private final int requiredCount = 4;
    private ArrayList<MeshDevice> scannedDevices = new ArrayList<>();
    private String serviceType = "_senao-camera._tcp.local.";
    /**
     * The one instance that receives login results from the shared static handler; null means no
     * login is waiting for an answer.
     */
    private static LoginProcess currentInstance;
    /**
     * Address chosen for the login; it is passed to AppState.setLoginInfo on every outcome that
     * stores login info.
     */
    public String resolvedAddress = "";
    public Boolean autoLogin = false;
    private boolean searchDone = false;
    private final boolean debugEnabled = AppConfig.isDebug;
    private Timer searchTimer     = null;
    private UdpDiscovery udpSearcher     = null;
    private  LoginParams loginParams = null;
    private BonjourWatcher bonjour;
    private BonjourWatcher.BonjourListener bonjourListener;


    public Activity activity;
    private String profileUserName;
    private String profilePassword;
    public String target;
    private final int messageWhat = 100;
    /**
     * When non-empty, only a scanned device with this meshId is used (mesh mode); when empty, the
     * first usable device triggers a login at once.
     */
    public String meshId = "";
    /**
     * Only startWithOptions assigns this, and only to 1, so once set it stays 1 for later starts
     * on the same instance.
     */
    public int deviceMode = 0;

    private BonjourWatcher gattSession = null;
    private BonjourWatcher.BonjourListener gattCallback;
    /**
     * Copied from isUseBonjour in startUdpDiscovery; when true, loginToScannedDevice forces the
     * new-API flag regardless of what the device reported.
     */
    public boolean forceLogin = false;
    /**
     * Shared by all instances. The no-argument Handler binds to the looper of the thread that
     * first loads this class. A result that arrives while currentInstance is null is only logged
     * and dropped.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (currentInstance == null) {
                Log.e("LoginProcess", "fail to retrieve mThis!");
            } else {
                currentInstance.handleResult(msg.what, msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    public LoginProcess() {
        super();
        Log.d("LoginProcess", "Create instance...");
    }

    /**
     * onResult receives status strings such as "ok", "slave", "pw error" or "Login fail"; onToken
     * receives the meshId used as the address token, or "" in the full-account cases.
     */
    public interface LoginCallback {
        abstract void onResult(String status);
        abstract void onToken(String address);
    }

    /**
     * Same as startWithOptions with Bonjour turned off.
     */
    public void start(Activity act, String userName, String password, String target, int mode, Boolean forceLogin) {
        startWithOptions(act, userName, password, target, mode, forceLogin, false);
    }

    /**
     * Stores the credentials and target used by every later step, then branches: a remembered
     * profile logs in directly, otherwise discovery runs and the login happens from a discovery
     * callback.
     */
    public void startWithOptions(Activity act, String userName, String password, String target, int mode, Boolean forceLogin, boolean isUseBonjour) {
        if(debugEnabled) {
            Log.e("Login", "StartLogin: "+(isUseBonjour?" with Bonjour":""));
        }
        activity = act;
        scannedDevices.clear(); // always clear the list
        profileUserName = userName;
        profilePassword = password;
        this.target = target;

        if(mode == 1){
            deviceMode = 1;
        }

        if(AppState.remember) {
            // On this path the forceLogin argument becomes the API flag for the login call, and
            // scannedDevices stays empty, so handleLoginResult falls back to info.meshId.
            loginWithProfile(forceLogin);
        } else {
            startUdpDiscovery(isUseBonjour);
        }
    }

    /**
     * Any payload that is not a DeviceInfo2, null included, is handled as a failed login.
     */
    private void handleResult(int msgId, Object obj) {
        switch(msgId) {
            case messageWhat:
                if (obj == null || !(obj instanceof MeshHttpConnector.DeviceInfo2)) {
                    handleLoginResult((MeshHttpConnector.DeviceInfo2)null);
                } else {
                    handleLoginResult((MeshHttpConnector.DeviceInfo2)obj);
                }
                break;
            default:
                FileLogger.error("LoginProcess", "unknown update message: "+msgId+"!");
                break;
        }
    }

    private void startUdpDiscovery(boolean isUseBonjour) {
        // The Bonjour choice doubles as the force-new-API flag later read by loginToScannedDevice.
        forceLogin = isUseBonjour;
        scannedDevices.clear(); // always clear the list

        // Feeds one fixed device record straight to onDeviceFound and skips network discovery
        // entirely; udpSearcher stays null on this path.
        if(MeshHttpConnector.WITH_FAKE) {
            // set fake device
            String data = "ver=1,model=\"EMR3000\",fwver=\"1.50.1.1\",ipaddr=\"192.168.0.1\",macaddr=\"00:aa:bb:cc:33:66\",mesh_id=\"63530012\"";
            this.onDeviceFound(UdpDiscovery.parseDeviceData(data));
            return;
        }

        if(debugEnabled) {
            Log.d("LoginProcess", "start UDP discover...");
        }
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        udpSearcher = new UdpDiscovery(wifiManager);
        udpSearcher.setListener(this, false);
        udpSearcher.start();

        // With bonjour left null, onDeviceFound logs in on the first UDP hit instead of waiting
        // for an IPv6 note from Bonjour.
        if(isUseBonjour){
            startBonjour();
        } else {
            bonjour=null;
        }
    }

    /**
     * Each Bonjour hit is merged into the first scanned device, discovery is stopped, and a login
     * is scheduled after a delay.
     */
    private void startBonjour() {
        if(debugEnabled) {
            Log.d("LoginProcess", "start bonjour...");
        }

        bonjour = new BonjourWatcher(activity.getApplicationContext());

        bonjourListener = new BonjourWatcher.BonjourListener() {
            @Override
            public void onDeviceAdded(String mac, MeshDevice dev) {
                // Callbacks are moved onto the UI thread before scannedDevices is read or changed.
                LoginProcess.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (debugEnabled) {
                            Log.d("LoginProcess", "found mac : " + mac);
                        }

                        // combine data from UDP discovery
                        MeshDevice neededReplace;
                        // If Bonjour answers before UDP, its device becomes the only entry. A
                        // later UDP result then merges into it through onDeviceFound, because that
                        // entry's macAddress is checked for being empty. Otherwise only the note
                        // is copied, and loginToScannedDevice prefers a non-empty note over
                        // ipAddress.
                        if (scannedDevices.size() == 0) {
                            scannedDevices.add(dev); // add MeshDevice to scannedDevices
                            if(debugEnabled) {
                                Log.d("LoginProcess", "wait for UDP search update 1st device: "+dev.note);
                            }
                        } else {
                            neededReplace = scannedDevices.get(0);
                            if(debugEnabled) {
                                Log.d("LoginProcess", "update IPv6 to 1st device: " + neededReplace.macAddress + " ("+dev.note+")");
                            }
                            neededReplace.setNote(dev.note);

                        }

                        // Both discoveries are stopped before the delayed login, so only entries
                        // gathered up to this point are considered.
                        stopBonjour();
                        releaseConnector();

                        // start login after 5 seconds
                        final Handler loginHandler = new Handler();
                        loginHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loginToScannedDevice();
                            }
                        }, 5000);
                    }
                });
            }

            @Override
            public void onDeviceRemoved(String mac) {
                LoginProcess.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(debugEnabled) {
                            Log.d("LoginProcess", "Removed mac : "+mac);
                        }
                    }
                });
            }

            @Override
            public void onError(BonjourWatcher.BonjourError code,int errorCode,String dnsError) {
                // Errors are ignored; the posted Runnable is empty.
                LoginProcess.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };

        bonjour.addListener(bonjourListener);
        bonjour.startBrowse(true, false);
    }

    /**
     * Stops browsing only; the watcher is released in onDestroy.
     */
    private void stopBonjour() {
        if(debugEnabled) {
            Log.d("LoginProcess", "stop bonjour...");
        }

        if(bonjour != null) { bonjour.stopBrowse(); }
    }

    @Override
    protected void onDestroy() {
        if(bonjour != null) {
            bonjour.release();
        }
        super.onDestroy();
    }

    /**
     * Turns the connector's answer into listener calls. currentInstance is cleared first, so
     * further handler messages are dropped unless the new-API branch arms it again.
     */
    private void handleLoginResult(MeshHttpConnector.DeviceInfo2 info) {
        if(currentInstance == this) {
            Log.d("LoginProcess", "remove this...");
            currentInstance = null;
        }

        if(info == null) {
            listener.onResult("login fail");
            return;
        }

        // Reset on every result that has info; only the feature-enabled, version-compatible branch
        // sets it back to true.
        NetworkHelper.skipChecks = false;

        // isServer is true only when modelName starts with "EMR" or "ESR".
        boolean isServer = info.modelName.startsWith("EMR");
        if(info.modelName.startsWith("ESR")){
            isServer=true;
        }
        // result carries the login outcome and is compared case-insensitively. "ok" continues
        // below. "error" becomes "pw error". The two full-account codes store login info with
        // empty credentials and report an empty address.
        if(!info.result.toLowerCase().equals("ok"))
        {
            if(info.result.toLowerCase().equals("error")){
                listener.onResult("pw error");
            }else if(info.result.toUpperCase().equals("ERROR_FULL_ACCOUNT")){
                listener.onResult("ERROR_FULL_ACCOUNT");
                AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, "","",info.newApi);
                listener.onToken("");
            }else if(info.result.toUpperCase().equals("ERROR_FULL_ACCOUNT_WITH_KICK")){
                listener.onResult("ERROR_FULL_ACCOUNT_WITH_KICK");
                AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, "","",info.newApi);
                listener.onToken("");
            }else{
                listener.onResult("fail");
            }
        }
        else if(info.newApi!=null && info.newApi){
                if (debugEnabled) {
                    FileLogger.info("LoginProcess", "redirect login to "+(info.newApi?"new":"old")+" API...");
                }
                currentInstance = this;
                AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword,info.meshId,info.meshKey,info.newApi);
                loginParams = new LoginParams(loginParams.name, loginParams.address, loginParams.port, loginParams.user, loginParams.password, info.newApi);
                // If the repeated login cannot even start, the firmware version and connect config
                // are still stored before "Login fail" is reported.
                if(!MeshHttpConnector.login(activity, loginParams.name, loginParams.address, loginParams.port, loginParams.user, loginParams.password, handler, messageWhat, loginParams.secure)) {
                    NetworkHelper.setCurrentVersion(info.firmwareVersion);
                    AppState.setConnectConfig(info);
                    listener.onResult("Login fail");
                    currentInstance = null;
                }
        } else {
            // Reached when the result is "ok" and newApi is false or null; the version and config
            // are stored before any role checks.
            NetworkHelper.setCurrentVersion(info.firmwareVersion);
            AppState.setConnectConfig(info);
            Boolean withNewApi = info.newApi;
            // When the device did not state its API, the connector's current setting decides which
            // flag is stored with the login info.
            if(withNewApi == null) {
                withNewApi = MeshHttpConnector.getInstance().withNewApi();
            }
            // Any typeName other than "server" is reported as "slave" with login info stored. A
            // "server" whose modelName lacks both prefixes is also "slave", but its login info is
            // not stored.
            if(!info.meshRole.equals("server")){
                AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, info.meshId, info.meshKey, withNewApi);
                listener.onResult("slave");
            }
            else if(!isServer){
                listener.onResult("slave");
            }
            else if(!AppConfig.featureEnabled){
                // Firmware "0.0.0" skips the version check and is reported as "ok".
                if(info.firmwareVersion.equals("0.0.0")) {
                    // The reported address prefers the meshId of the first scanned device. On the
                    // profile path nothing was scanned, so info.meshId is used.
                    if (scannedDevices.size() != 0) {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, scannedDevices.get(0).meshId, info.meshKey, withNewApi);
                        listener.onToken(scannedDevices.get(0).meshId);
                    } else {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, info.meshId, info.meshKey, withNewApi);
                        listener.onToken(info.meshId);
                    }
                    listener.onResult("ok");
                } else if(NetworkHelper.isCurrentVersionCompatible(NetworkHelper.buildVersion)) {
                    AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, info.meshId, info.meshKey, withNewApi);
                    listener.onToken(info.meshId);
                    listener.onResult("upgrade_app");
                } else {
                    if (scannedDevices.size() != 0) {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, scannedDevices.get(0).meshId, info.meshKey, withNewApi);
                        listener.onToken(scannedDevices.get(0).meshId);
                    } else {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, info.meshId, info.meshKey, withNewApi);
                        listener.onToken(info.meshId);
                    }
                    listener.onResult("ok");
                }
            }else{
                // With the feature on, all three branches report "ok"; they differ only in that
                // the compatible case sets NetworkHelper.skipChecks to true.
                if(info.firmwareVersion.equals("0.0.0"))
                {
                    if (scannedDevices.size() != 0) {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, scannedDevices.get(0).meshId, info.meshKey, withNewApi);
                        listener.onToken(scannedDevices.get(0).meshId);
                    } else {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, info.meshId, info.meshKey, withNewApi);
                        listener.onToken(info.meshId);
                    }
                    listener.onResult("ok");
                } else if(!NetworkHelper.isCurrentVersionCompatible(NetworkHelper.buildVersion))
                {
                    if (scannedDevices.size() != 0) {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, scannedDevices.get(0).meshId, info.meshKey, withNewApi);
                        listener.onToken(scannedDevices.get(0).meshId);
                    } else {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, info.meshId, info.meshKey, withNewApi);
                        listener.onToken(info.meshId);
                    }
                    listener.onResult("ok");
                } else {
                    // The only place in this class that turns the skip flag on; the next result
                    // resets it.
                    NetworkHelper.skipChecks = true;
                    if (scannedDevices.size() != 0) {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, scannedDevices.get(0).meshId, info.meshKey, withNewApi);
                        listener.onToken(scannedDevices.get(0).meshId);
                    } else {
                        AppState.setLoginInfo(resolvedAddress, profileUserName, profilePassword, info.meshId, info.meshKey, withNewApi);
                        listener.onToken(info.meshId);
                    }
                    listener.onResult("ok");
                }
            }
        }
    }

    private void stopUdpSearch() {
        if(udpSearcher!=null) {
            udpSearcher.stopDiscovery();
        }
    }

    /**
     * Stops UDP discovery at once; any gattSession teardown runs on an AsyncTask background
     * thread.
     */
    private void releaseConnector() {
        stopUdpSearch();
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... args) {
                if (gattSession != null) {
                    gattSession.addListener(gattCallback);
                    gattSession.stopBrowse();
                    gattSession.release();
                    gattSession = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

            }
        }.execute();
    }

    /**
     * Requires udpSearcher to be non-null. With requiredCount 4, a round count of 3 returns false
     * and 4 returns true.
     */
    private boolean hasEnoughDevices() {
        if(debugEnabled) {
            Log.d("LoginProcess", "count "+udpSearcher.getRound() +" "+ requiredCount);
        }

        return udpSearcher.getRound() >= requiredCount;
    }

    /**
     * A null device triggers the round check, and login starts once enough rounds have passed. A
     * device without a meshId is ignored.
     */
    @Override
    public void onDeviceFound(MeshDevice dev) {
        if(dev==null) {
            Log.e("LoginProcess", "result: null "+hasEnoughDevices());
            if(hasEnoughDevices()) {
                stopBonjour();
                releaseConnector();
                loginToScannedDevice();
            }
            return;
        }

        if(dev.meshId == null || dev.meshId.equals("")) {
            return;
        }

        // Set only for the first device when Bonjour is running, so the login waits for Bonjour's
        // note instead of starting now.
        boolean needWaitBonJorMessage = false;

        // combine data from Bonjour discovery
        if (scannedDevices.size() == 0) {
            scannedDevices.add(dev); // add MeshDevice to scannedDevices
            if(bonjour != null) {
                needWaitBonJorMessage = true;
            }
        } else {
            // Only the first device is ever added. Later devices are merged into the last entry
            // when its macAddress is empty, and are otherwise discarded.
            MeshDevice neededReplace = scannedDevices.get(scannedDevices.size() - 1);
            if (neededReplace.macAddress.isEmpty()) {
                if(debugEnabled) {
                    Log.i("LoginProcess", "replace IPV6 message with UDP info: " + neededReplace.macAddress);
                }

                neededReplace.mergeFrom(dev);
            }
        }

        // With a meshId filter set, this method never starts the login for a real device. The
        // login then comes from the round check on a null device or from Bonjour's delayed login.
        if(meshId.equals("")) { // no need to filter
            if(needWaitBonJorMessage) {
                if(debugEnabled) {
                    Log.i("LoginProcess", "wait for IPV6 message: "+dev.macAddress);
                }
                return;
            }
            stopBonjour();
            releaseConnector();
            loginToScannedDevice();
            return;
        }
    }

    /**
     * Picks the login address from scannedDevices and starts an asynchronous login whose answer
     * reaches handleLoginResult through the static handler. Each device prefers its note over its
     * ipAddress. For example, a note of "" with ipAddress "a" gives "a", while a note "n" gives
     * "n".
     */
    private void loginToScannedDevice() {
        if (scannedDevices.isEmpty() || scannedDevices.size() ==0) {
            listener.onResult("No Device scanned");
        } else {
        //Mesh Mode
        if(!meshId.equals("")){
            if (debugEnabled) {
                FileLogger.warn("LoginProcess", "mesh id = " + meshId);
            }
            // Cleared first, so a mesh-mode search with no matching meshId ends with an empty
            // address and reports "No Device Mesh_ID match".
            resolvedAddress = "";
            // Every entry is checked and later matches overwrite earlier ones, so the last device
            // with the wanted meshId wins.
            for (int i = 0; i < scannedDevices.size(); i++) {
                MeshDevice dev = scannedDevices.get(i);
                if (debugEnabled) {
                    FileLogger.warn("LoginProcess", "scan result " + i + ": IP addr = " + dev.ipAddress + " IPV6 = " + dev.note);
                }

                if (dev.meshId.equals(meshId)) {
                    resolvedAddress = dev.note.isEmpty() ? dev.ipAddress : dev.note;
                }
            }
        }
        //General Mode
        else{
                MeshDevice dev = scannedDevices.get(0);
                if (debugEnabled) {
                    FileLogger.warn("LoginProcess", "scan result no mesh: IP addr = " + dev.ipAddress + " IPV6 = " + dev.note);
                }
                resolvedAddress = dev.note.isEmpty() ? dev.ipAddress : dev.note;
        }
        if (resolvedAddress == null || resolvedAddress.isEmpty()) {
            listener.onResult("No Device Mesh_ID match");
                return;
        }

            // Only a log; the earlier owner loses its place and any later answer is routed to this
            // instance.
            if (currentInstance != null) {
                Log.e("LoginProcess", "login is on the go, continue anyway...");
            }
            currentInstance = this;
            // Drops existing connector instances so the login starts from a fresh connector.
            MeshHttpConnector.releaseAll();

            // The API flag comes from the first scanned device even in mesh mode, where the
            // matched device may be a different entry.
            boolean withNewApi = scannedDevices.get(0).meshServer;

            if(forceLogin) {
                withNewApi = true;
            }

            if (debugEnabled) {
                FileLogger.warn("LoginProcess", "try login with " + resolvedAddress + ", profile : " + profileUserName + "/****" + " : " + withNewApi);
            }
            // Saved so that handleLoginResult can repeat the same login with the new-API flag.
            loginParams = new LoginParams("", resolvedAddress, AppConfig.controlPort, profileUserName, profilePassword, withNewApi);
            Log.e("IP", resolvedAddress);
            if(debugEnabled) {
                NetworkHelper.markMiddle2Time();
            }
            if (!MeshHttpConnector.login(activity, "", resolvedAddress, AppConfig.controlPort, profileUserName, profilePassword, handler, messageWhat, withNewApi)) {
                listener.onResult("Login fail");
                currentInstance = null;
                }
        }
    }

    /**
     * Arguments of the last login call. secure holds the API flag that was passed to
     * MeshHttpConnector.login, not a transport setting chosen here.
     */
    private static class LoginParams {
        final String name;
        final String address;
        final int port;
        final String user;
        final String password;
        final Boolean secure;

        LoginParams(String name, String address, int port, String user, String password, Boolean secure) {
            this.name = name;
            this.address = address;
            this.port = port;
            this.user = user;
            this.password = password;
            this.secure = secure;
        }
    }

    /**
     * Logs in to the saved target without discovery. In deviceMode 0, a target containing "." is
     * passed as the address and any other target as the name; for example "a.b" goes as the
     * address and "ab" as the name. In deviceMode 1, the target is the address unless
     * AppState.debugMode is set.
     */
    private void loginWithProfile(Boolean withNewApi) {

        MeshHttpConnector connector = MeshHttpConnector.getInstance();
        if (currentInstance != null) {
            Log.e("LoginProcess", "login is on the go, continue anyway...");
        }
        currentInstance = this;

        if(deviceMode==0) {
            if (connector != null) {
                if (debugEnabled) {
                    FileLogger.warn("LoginProcess", "previous instance not dead yet, kill now...");
                }

                // Existing connectors are released only in deviceMode 0; mode 1 logs in without
                // releasing them.
                MeshHttpConnector.releaseAll();
            }

            if (target.contains(".")) {
                loginParams = new LoginParams(null, target, AppConfig.controlPort, profileUserName, profilePassword, withNewApi);
                if (MeshHttpConnector.login(activity, null, target, AppConfig.controlPort, profileUserName, profilePassword, handler, messageWhat, withNewApi) == false) {
                    listener.onResult("Login fail");
                    currentInstance = null;
                }
            } else {
                loginParams = new LoginParams(target, null, AppConfig.controlPort, profileUserName, profilePassword, withNewApi);
                if (MeshHttpConnector.login(activity, target, null, AppConfig.controlPort, profileUserName, profilePassword, handler, messageWhat, withNewApi) == false) {
                    listener.onResult("Login fail");
                    currentInstance = null;
                }
            }
        }
        else {
            if (!AppState.debugMode) {
                loginParams = new LoginParams(null, target, AppConfig.controlPort, profileUserName, profilePassword, withNewApi);
                if (MeshHttpConnector.login(activity, null, target, AppConfig.controlPort, profileUserName, profilePassword, handler, messageWhat, withNewApi) == false) {
                    listener.onResult("Login fail");
                    currentInstance = null;
                }

            } else {
                loginParams = new LoginParams(target, null, AppConfig.controlPort, profileUserName, profilePassword, withNewApi);
                if (MeshHttpConnector.login(activity, target, null, AppConfig.controlPort, profileUserName, profilePassword, handler, messageWhat, withNewApi) == false) {
                    listener.onResult("Login fail");
                    currentInstance = null;
                }
            }
        }
    }
}
