/*
 * Runs the Wi-Fi connecting step of the setup walkthrough: five seconds after creation it asks a
 * WifiConnector to join the SSID from the intent extra "ssid", then polls the Wi-Fi state until
 * connected, logs in and requests the device's system status. The status reply arrives as message
 * 101 on the static callbackHandler, which forwards it to the screen held in activeInstance. The
 * reply either routes by its channel field or copies ssid, key, mac and the regular domain into
 * DeviceInfo2 and AppState. navigateToResult ends the step by cancelling pending status requests
 * and opening a success, configuration, unusable-connection or error screen. A 20-second countdown
 * runs alongside and only changes the progress message.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedAppCompatActivity;
import app.common.NetworkHelper;
import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.lorsara.log.FileLogger;
import connect.LoginProcess;
import connect.MeshHttpConnector;
import connect.WifiConnector;

public class Activity_Walkthrough_step_5_wificonnecting extends LocalizedAppCompatActivity {

    /**
     * Seconds counted by the countdown. Being static, it is shared by every instance;
     * startCountdown resets it to 0.
     */
    static int progressTicks = 0;
    /**
     * Set in onCreate and used as the Context by the static handler and the connect, login and
     * navigation calls; while it is null, incoming messages are logged and dropped.
     */
    private static Activity_Walkthrough_step_5_wificonnecting activeInstance;
    /**
     * SSID from the launching intent, also copied into DeviceInfo2.setupSsid.
     */
    public static String currentSsid = "";

    TextView messageView;

    // Handler for callback
    private static Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (activeInstance == null) {
                Log.e("API", "fail to retrieve mThis!");
            } else {
                activeInstance.onHandlerMessage(msg.what, msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Drops queued 101 messages and stops status requests bound to callbackHandler, so a late
     * status reply is not handled again once navigation has begun.
     */
    private void cancelRequests() {
        callbackHandler.removeMessages(101);
        MeshHttpConnector.stopRequests(callbackHandler);
    }

    /**
     * Only message 101, the system status reply, is handled; any other id is only logged.
     */
    private void onHandlerMessage(int msgId, Object msgObject) {

        switch (msgId) {

            case 101:
                // A null or foreign object is passed on as null, which handleSysStatusResult
                // ignores, so the screen keeps waiting.
                if (msgObject != null && msgObject instanceof MeshHttpConnector.SysStatusResult) {
                    handleSysStatusResult((MeshHttpConnector.SysStatusResult) msgObject);
                } else {
                    handleSysStatusResult(null);
                }
                break;
            default:
                FileLogger.error("Step_5_WiFi_wificonnecting", "unknown update message: " + msgId + "!");
                break;
        }
    }

    /**
     * A non-zero channel is used directly as the result code: for example channel 2 opens the
     * configuration screen, 3 the unusable-connection screen and 1 the error screen, while a value
     * with no case such as 5 only cancels requests. Channel 0 stores the reply fields and reports
     * success.
     */
    private void handleSysStatusResult(MeshHttpConnector.SysStatusResult msgObject) {
        if (msgObject == null)
            return;
        if (debug)
            FileLogger.debug("Step_5_WiFi_wificonnecting", "GetWizGetSysStatusResult: " + msgObject);
        if (msgObject.channel != 0) {
            navigateToResult(msgObject.channel);
            return;
        }

        // These static fields are filled before navigateToResult(-1) starts the success screen.
        DeviceInfo2.ssid = msgObject.ssid;
        DeviceInfo2.key = msgObject.key;
        DeviceInfo2.mac = msgObject.mac;

        // Step 7 reads this value through AppState.getRegularDomain to choose its country list.
        AppState.setRegularDomain(msgObject.regularDomain);

        navigateToResult(-1);
    }

    int state = 1;
    Boolean meshEnabled = false;

    /**
     * The first check plus up to 25 reposts 1000 ms apart gives about 25 seconds of polling before
     * result 3.
     */
    private int retryCount = 0;
    private int maxRetries = 25;
    private int pollIntervalMs = 1000;

    /**
     * Account name and password handed to LoginProcess in startLogin.
     */
    private String adminUsername = "admin";
    private String defaultPassword = "emradmin";
    /**
     * Holds the latest value reported through onToken.
     */
    private String lastStatus = "";
    /**
     * Passed unchanged as an option to LoginProcess.startWithOptions.
     */
    boolean secureFlag = false;

    private final boolean debug = AppConfig.isDebug;

    @Override
    public void onBackPressed() {
        // backBlocked starts true and nothing in this class clears it, so Back is ignored here.
        if (backBlocked)
            return;
        super.onBackPressed();
    }

    /**
     * Result codes: -1 success, 2 success needing configuration, 3 connected but unusable, 0 and 1
     * failure. Requests are cancelled before the switch, so even an unmatched code stops status
     * polling.
     */
    private void navigateToResult(int resultCode) {
        cancelRequests();
        // One intent is reused; each case sets its target class before starting it.
        Intent checktimerServiceIntent = new Intent();
        switch (resultCode) {
            case -1:

                Log.e("Result", "Checksuccess");
                if (debug) Log.e("Time", NetworkHelper.getTimingReport());
                checktimerServiceIntent.setClass(activeInstance, Activity_Walkthrough_step_5_wifi_connect_success.class);
                startActivity(checktimerServiceIntent);
                finish();
                break;
            case 2:

                Log.e("Result", "Checksuccess but configuration");
                if (debug) Log.e("Time", NetworkHelper.getTimingReport());
                checktimerServiceIntent.setClass(activeInstance, Activity_Walkthrough_step_5_wifi_connect_success_configuration.class);
                startActivity(checktimerServiceIntent);
                finish();


                break;


            case 3:

                Log.e("Result", "WiFi Connected but can't use.");
                if (debug) Log.e("Time", NetworkHelper.getTimingReport());
                checktimerServiceIntent.setClass(activeInstance, Activity_Walkthrough_step_5_wifi_connect_error_4g.class);
                startActivity(checktimerServiceIntent);
                finish();


                break;

            // 0 comes from a failed Wi-Fi join or "No Device scanned", 1 from login or
            // status-request failures; both open the same error screen with errortype 1.
            case 0:
            case 1:

                Log.e("Result", "Checkfail");
                Bundle bundle_error1 = new Bundle();
                checktimerServiceIntent.setClass(activeInstance, Activity_Walkthrough_step_5_wifi_connect_error.class);
                bundle_error1.putInt("errortype", 1);
                checktimerServiceIntent.putExtras(bundle_error1);
                startActivity(checktimerServiceIntent);
                finish();
                break;
            // Unmatched codes leave this screen open with its requests already cancelled.
            default:
                break;

        }
    }

    CountDownTimer countdownTimer;
    TextView titleView;
    ImageView radioImage;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature has to run before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_5_wificonnecting);
        if (debug) Log.e("WiFi", "Oncreate");
        meshEnabled = AppState.getLoggedIn();
        titleView = (TextView) findViewById(android.support.v4.R.id.title);
        radioImage = (ImageView) findViewById(R.id.radio);
        messageView = (TextView) findViewById(R.id.message);

        // Set before any callback or handler message can need it.
        activeInstance = this;
        // The launching intent must carry extras, since getExtras() is dereferenced directly; a
        // missing "ssid" becomes an empty string.
        currentSsid = this.getIntent().getExtras().getString("ssid", "");
        DeviceInfo2.setupSsid = currentSsid;
        // Created here so the delayed connect and the polling task run on the thread that runs
        // onCreate.
        uiHandler = new Handler();
        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        WifiConnector wifiConnector = new WifiConnector();
        // Success starts polling the Wi-Fi state through uiHandler; failure goes straight to
        // result 0.
        wifiConnector.callback = new WifiConnector.ConnectCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (debug) Log.e("Connecting", "Get Result: " + isSuccess);
                if (isSuccess) {
                    uiHandler.post(connectionCheckTask);
                    return;
                }
                navigateToResult(0);
            }
        };

        final Runnable connectRunnable = new Runnable() {
            @Override
            public void run() {
                if (debug) Log.e("WiFi", "Start");
                wifiConnector.startConnect(activeInstance, currentSsid, "12345678", false);
            }
        };

        // The join starts 5000 ms after onCreate, while the countdown starts at once.
        uiHandler.postDelayed(connectRunnable, 5000);
        startCountdown();
    }

    private Handler uiHandler;
    private WifiManager wifiManager;

    /**
     * While Wi-Fi is not connected the task reposts itself every pollIntervalMs, up to maxRetries
     * times, and then hands over to result 3. Once connected it resets retryCount and starts login.
     */
    Runnable connectionCheckTask = new Runnable() {
        @Override
        public void run() {

            if (debug) Log.e("Connection Handler", "Handler start " + retryCount);
            // Connection state comes from ConnectivityManager's Wi-Fi NetworkInfo; wifiInfo is
            // used only for the debug IP log.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isConnected = mWifi.isConnected();

            if (isConnected) {

                if (debug)
                    Log.e("Connection", "WiFi connected　" + Formatter.formatIpAddress(wifiInfo.getIpAddress()));
                // Removes any other pending copy of this task so polling stops before login
                // begins.
                uiHandler.removeCallbacks(connectionCheckTask);
                retryCount = 0;
                startLogin();

            } else if (retryCount < maxRetries) {
                retryCount++;
                uiHandler.postDelayed(connectionCheckTask, pollIntervalMs);
            } else {
                uiHandler.removeCallbacks(connectionCheckTask);
                retryCount = 0;
                navigateToResult(3);
            }

        }
    };


    private void startLogin() {
        // Debug-only timing mark; NetworkHelper.getTimingReport logs the timings when navigation
        // happens.
        if (debug) NetworkHelper.markMiddle1Time();

        LoginProcess loginProcess = new LoginProcess();
        // onResult carries the final login status; onToken only records an intermediate value in
        // lastStatus.
        loginProcess.listener = new LoginProcess.LoginCallback() {
            @Override
            public void onResult(String status) {
                handleLoginResult(status);
            }

            @Override
            public void onToken(String status) {
                lastStatus = status;
            }
        };
        loginProcess.startWithOptions(activeInstance,
                adminUsername,
                defaultPassword,
                "",
                0,
                secureFlag,
                true);
    }

    /**
     * "pw error", "fail", "login fail", the full-account codes, "upgrade_app" and "No Device
     * scanned" all go to the error screen. "slave" and any other string ask for system status, and
     * the reply arrives as message 101 on callbackHandler. If that request cannot be sent, the error
     * screen opens. The catch-all branch passes a null address when no login info is stored.
     */
    private void handleLoginResult(String status) {
        // status must not be null, because equals is called on it.
        if (status.equals("pw error")) {
            navigateToResult(1);
        } else if (status.equals("slave")) {
            // This branch reads serverUrl without a null check, so it requires login info to be
            // stored in AppState.
            boolean rv = MeshHttpConnector.WIZGetSysStatus(
                    AppState.getLoginInfo().serverUrl, AppConfig.controlPort, callbackHandler, 101);
            if (!rv) {
                if (debug) Log.d("KK", "Login fail");
                navigateToResult(1);
            }
        } else if (status.equals("No Device scanned")) {
            navigateToResult(0);
        } else if (status.equals("fail") || status.equals("login fail")) {
            navigateToResult(1);
        } else if (status.equals("ERROR_FULL_ACCOUNT")) {
            navigateToResult(1);
        } else if (status.equals("ERROR_FULL_ACCOUNT_WITH_KICK")) {
            navigateToResult(1);
        } else if (status.equals("upgrade_app")) {
            navigateToResult(1);
        } else {
            boolean rv = MeshHttpConnector.WIZGetSysStatus(
                    (AppState.getLoginInfo() == null) ? null : AppState.getLoginInfo().serverUrl,
                    AppConfig.controlPort,
                    callbackHandler, 101);
            if (!rv) {
                if (debug) Log.d("KK", "Login fail");
                navigateToResult(1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private boolean backBlocked = true;
    private final int maxPolls = 100;

    /**
     * Adds time to progressTicks and picks a message by range: ticks 1 to 5 keep the layout text,
     * 6 to 10 show message 1, 11 to 15 message 2 and 16 to 20 message 3. For example the 12th tick
     * shows message 2.
     */
    public void onProgressTick(int time) {

        this.progressTicks += time;

        if (0 < this.progressTicks && this.progressTicks <= 5) {

        } else if (5 < this.progressTicks && this.progressTicks <= 10) {
            this.messageView.setText(getResources().getString(R.string.wizard_step5_message_wificonnecting_1));

        } else if (10 < this.progressTicks && this.progressTicks <= 15) {
            this.messageView.setText(getResources().getString(R.string.wizard_step5_message_wificonnecting_2));

        } else if (15 < this.progressTicks && this.progressTicks <= 20) {
            this.messageView.setText(getResources().getString(R.string.wizard_step5_message_wificonnecting_3));

        } else if (15 < this.progressTicks && this.progressTicks <= 20) {
            this.messageView.setText(getResources().getString(R.string.wizard_step5_message_wificonnecting_4));

        }
    }

    /**
     * A 20000 ms timer with a 1000 ms interval calls onProgressTick(1) about once a second;
     * onFinish shows message 4.
     */
    private void startCountdown() {
        this.progressTicks = 0;
        countdownTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                onProgressTick(1);
            }

            @Override
            public void onFinish() {
                messageView.setText(getResources().getString(R.string.wizard_step5_message_wificonnecting_4));
            }

        };
        countdownTimer.start();
    }


}
