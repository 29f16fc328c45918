/*
 * Moves the device onto a given Wi-Fi network and reports the outcome through callback.onResult,
 * so callback must be set before startConnect. startConnect first checks whether the device is
 * already on the target or a setup SSID was requested and answers at once; otherwise
 * addAndEnableNetwork saves a WPA-PSK configuration, registers a network-state receiver, starts a
 * one-second tick timer and enables the target alone. The receiver reports on the first CONNECTED
 * broadcast, while handlerTimer reports failure after about 21 seconds; both cancel the timer and
 * unregister the receiver. checkRunnable is a separate poll that compares the current SSID with
 * retries.
 */
package connect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import app.common.AppConfig;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiConnector extends LocalizedActivity {

    public Activity activity;
    public ConnectCallback callback;
    private WifiManager wifiManager;
    private Handler handler;
    private BroadcastReceiver receiver;
    private boolean wifiConnecting;
    private boolean receiverRegistered;
    private Timer timer;
    private final String logTag = "WiFiConnect";
    /**
     * retryCount, maxRetries and retryDelay drive checkRunnable only: it checks up to 1 + 17
     * times, 1000 ms apart, before reporting false.
     */
    private int retryCount = 0;
    private int maxRetries = 17;
    private int retryDelay = 1000;
    private int timeoutMs = 2000;
    public String ssid = "";
    public String password = "";
    private final boolean debug = AppConfig.isDebug;
    private boolean useEncryption = true;
    /**
     * Reset by startConnect and raised by each handlerTimer tick.
     */
    private int elapsedSeconds = 0;

    /**
     * Receives true when the device is judged to be on the requested network, false on timeout, a
     * mismatched SSID or exhausted retries.
     */
    public interface ConnectCallback {
        void onResult(boolean connected);
    }

    /**
     * Polls the current SSID until it matches ssid or retries run out; handler is only assigned in
     * addAndEnableNetwork, so a retry can be posted only after that has run.
     */
    Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            if (debug)
                Log.e("Handler", "Handler start");
            String networkSsid;
            networkSsid = getCurrentSsid();
            // getCurrentSsid signals no connection with the literal string "null", not a null
            // reference.
            if (!networkSsid.equals("null")) {

                // For either setup SSID any Wi-Fi connection counts as success, without comparing
                // names.
                if (ssid.equals("EMRSetup") || ssid.equals("ESRSetup")) {
                    callback.onResult(true);
                    return;
                }

                // WifiInfo reports the SSID in double quotes, e.g. "Home" with quotes, so they are
                // stripped before comparing with the plain ssid.
                if (networkSsid.replace("\"", "").equals(ssid)) {
                    if (debug)
                        Log.e("Result", "SSID:" + networkSsid);

                    callback.onResult(true);
                    return;
                }

                // Second source: the active network's extra info, also compared with quotes
                // stripped.
                networkSsid = getActiveNetworkSsid();
                if (networkSsid.replace("\"", "").equals(ssid)) {
                    if (debug)
                        Log.e("Result", "SSID2:" + networkSsid);

                    callback.onResult(true);
                    return;
                }

                if (debug)
                    Log.e("Result", "Checkfail:retry:" + retryCount);
                // With maxRetries 17 this branch reposts on retries 1 to 17 and reports false on
                // the eighteenth check, about 17 s after the first.
                if (retryCount < maxRetries) {
                    retryCount++;
                    handler.postDelayed(checkRunnable, retryDelay);
                } else {
                    handler.removeCallbacks(checkRunnable);
                    callback.onResult(false);
                }
            } else {

                if (debug)
                    Log.e("Handler", "No WiFi connection");
                if (retryCount < maxRetries) {
                    if (debug)
                        Log.e("Result", "Checkfail:retry:" + retryCount);
                    retryCount++;
                    handler.postDelayed(checkRunnable, retryDelay);
                } else {
                    handler.removeCallbacks(checkRunnable);
                    callback.onResult(false);
                }
            }
        }
    };

    // Counts the seconds since the connection attempt started and gives up after 20
    private Handler handlerTimer = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                elapsedSeconds++;
                if (debug)
                    Log.e("ConnectTime", elapsedSeconds + " sec");

                // This fires on the 21st tick, about 21 s after startTimer, because the first tick
                // comes after 1 s. startConnect resets elapsedSeconds for each attempt.
                if (elapsedSeconds > 20) {
                    timer.cancel();
                    activity.unregisterReceiver(receiver);
                    callback.onResult(false);
                }
            }
        }
    };

    public void startConnect(final Activity activity, String ssid, String password, final boolean checkCurrentSSID) {
        // A new Timer per attempt is needed because a cancelled java.util.Timer cannot schedule
        // again.
        timer = new Timer();
        elapsedSeconds = 0;
        // The receiver reads this.activity and ssid, which are assigned below before
        // addAndEnableNetwork registers it.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The sticky state handed over at registration predates the switch below, so it
                // may still describe the network left behind.
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && !isInitialStickyBroadcast()) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    Log.d(logTag, "--NetworkDetailedState--" + info.getDetailedState().toString());
                    Log.d(logTag, "--NetworkInfo--" + info.toString());
                    // A disconnect that arrives before any CONNECTING broadcast is ignored; one
                    // after CONNECTING unregisters the receiver, and no result is reported then.
                    if (NetworkInfo.State.DISCONNECTED == info.getState()) {
                        Log.d(logTag, "DISCONNECTED:" + wifiConnecting);
                        if (wifiConnecting) {
                            if (receiverRegistered) {
                                if (receiver != null) {
                                    unregisterReceiver(receiver);
                                    receiverRegistered = false;
                                }
                            }
                            Log.d(logTag, "wifi disconnected.");
                        } else {
                            return;
                        }
                    } else if (NetworkInfo.State.CONNECTING == info.getState()) {

                        // Lets a later DISCONNECTED unregister the receiver instead of being
                        // ignored.
                        wifiConnecting = true;
                        Log.d(logTag, "wifi connecting");
                    } else if (NetworkInfo.State.CONNECTED == info.getState()) {
                        Log.d(logTag, "CONNECTED:" + wifiConnecting);
                        wifiConnecting = false;
                        if (receiverRegistered) {
                            if (receiver != null) {
                                unregisterReceiver(receiver);
                                receiverRegistered = false;
                            }
                        }

                        Log.d(logTag, "wifi connected.");
                        // Stopping the timer here keeps handlerTimer from also reporting failure
                        // for this attempt.
                        timer.cancel();
                        WifiConnector.this.activity.unregisterReceiver(receiver);
                        // Without checkCurrentSSID any CONNECTED broadcast counts; with it the
                        // connected SSID, quotes stripped, must equal ssid, e.g. landing on Cafe
                        // while asking for Home reports false.
                        if (!checkCurrentSSID) {
                            callback.onResult(true);
                        } else {
                            String networkSsid = getCurrentSsid();
                            networkSsid = networkSsid.replace("\"", "");
                            if (WifiConnector.this.ssid.equals(networkSsid)) {
                                callback.onResult(true);
                            } else {
                                callback.onResult(false);
                            }
                        }
                    }
                }
            }
        };

        this.activity = activity;
        wifiManager = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.ssid = ssid;
        this.password = password;

        // When checkCurrentSSID is false, either setup SSID gets true at once without adding a
        // network; any other SSID is joined only if the device is not already on it.
        if (!checkCurrentSSID) {
            if (!ssid.equals("EMRSetup") && !ssid.equals("ESRSetup")) {
                String userSSID = getCurrentSsid();
                userSSID = userSSID.replace("\"", "");

                if (this.ssid.equals(userSSID)) {
                    callback.onResult(true);
                } else {
                    addAndEnableNetwork(this.ssid, this.password);
                }
            } else {
                if (this.ssid.startsWith("EMRSetup") || ssid.equals("ESRSetup")) {
                    callback.onResult(true);
                } else {
                    addAndEnableNetwork(this.ssid, this.password);
                }
            }
        } else {
            // With checkCurrentSSID the setup SSIDs get no special case: the device switches
            // unless it is already on ssid.
            String networkSsid = getCurrentSsid();
            networkSsid = networkSsid.replace("\"", "");
            if (this.ssid.equals(networkSsid)) {
                callback.onResult(true);
            } else {
                addAndEnableNetwork(this.ssid, this.password);
            }
        }
    }

    /**
     * Returns the quoted SSID while the supplicant state maps to CONNECTED or OBTAINING_IPADDR, so
     * a link still waiting for an address already counts; otherwise the string "null".
     */
    private String getCurrentSsid() {
        String ssid = "null";
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
            if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                ssid = wifiInfo.getSSID();

                if (debug)
                    Log.e("WifiInfo", "WiFi SSID: " + ssid + " " + Formatter.formatIpAddress(wifiInfo.getIpAddress()));
            } else {
                if (debug)
                    Log.e("WifiInfo", "No WiFi connection " + Formatter.formatIpAddress(wifiInfo.getIpAddress()));
            }
        } else {
            if (debug)
                Log.e("SSIDProfile", "No WiFi connection");
        }
        return ssid;
    }

    /**
     * Reads the active network's extra info when it is connected and returns "null" otherwise;
     * checkRunnable compares it with quotes stripped.
     */
    private String getActiveNetworkSsid() {
        String ssid = "null";
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            ssid = activeNetwork.getExtraInfo();
            if (debug)
                Log.e("NetworkInfo", "WiFi SSID: " + ssid);
        } else {
            if (debug)
                Log.e("SSIDProfile", "No WiFi connection");
        }
        return ssid;
    }

    /**
     * The TimerTask runs on the Timer's own thread, so each tick is sent to handlerTimer, which
     * handles it on the thread it was created on; the first tick comes after 1000 ms, then one
     * every 1000 ms.
     */
    private void startTimer() {
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                handlerTimer.sendMessage(message);
            }
        }, 1000, 1000);
    }

    /**
     * Only when Wi-Fi is off does it request enabling and start a scan; returns whether Wi-Fi was
     * already on or the enable request was accepted.
     */
    private boolean enableWifi() {
        boolean enabled = wifiManager.isWifiEnabled();
        if (!enabled) {
            enabled = wifiManager.setWifiEnabled(true);
            wifiManager.startScan();
        }
        if (debug)
            Log.i(logTag, "WiFi Enable result: " + enabled);
        return enabled;
    }

    private void addAndEnableNetwork(String ssid, String password) {
        if (debug)
            Log.e("StartWiFi", "try disconnect");

        wifiManager.disconnect();
        handler = new Handler();
        NetworkHelper.markStartTime();

        if (debug)
            Log.e("Connect SSID", ssid);
        enableWifi();
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID and passphrase wrapped in double quotes, e.g. Home
        // becomes "Home"; the same quoted form is used to find saved networks below.
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        // Both TKIP and CCMP ciphers and both WPA and RSN protocols are allowed, so WPA and WPA2
        // personal networks both match; hiddenSSID makes scans probe for this SSID by name.
        if (useEncryption) {
            wifiConfig.preSharedKey = String.format("\"%s\"", password);
            wifiConfig.hiddenSSID = true;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            if (debug)
                Log.e("Encryption", "WPA-PSK");

        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            if (debug)
                Log.e("Encryption", "NONE");
        }
        int netId = wifiManager.addNetwork(wifiConfig);
        if (debug)
            Log.e("NetworkID", netId + "");

        // The network may already be configured; reuse its id then
        if (netId == -1) {
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration i : list) {
                    if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                        netId = i.networkId;
                        break;
                    }
                }
            }
        }
        // Registered and timed before the network is enabled, so the CONNECTED broadcast and the
        // 21-second limit cover the whole switch.
        activity.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        startTimer();

        // Every saved network is disabled, then only netId is enabled, so the target is the only
        // candidate left. Without a usable netId the saved networks are left as they are.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null && netId != -1) {
            for (WifiConfiguration conf : configs) {
                wifiManager.disableNetwork(conf.networkId);
            }
        }
        // The second argument also asks the system to disable other networks for this connection;
        // saveConfiguration then stores the changes.
        wifiManager.enableNetwork(netId, true);
        wifiManager.saveConfiguration();
        if (debug)
            Log.e("NetworkID", netId + "");
    }

}
