/*
 * Runs the final wizard step: a full-screen loading screen that pushes settings to the device and
 * then hands off to step 13. When AppState.getShowSplash() is true, it picks a time-zone id from a
 * bundled JSON list and sends a chain of GATT requests. When the user is not yet logged in, that
 * chain also queries mesh values whose replies fill GattData. Otherwise it works over HTTP: it
 * asks the server for time-zone capability, then sends one set-all call, with replies routed
 * through messageHandler to dispatchMessage by message code. The successful paths end in a
 * 60-second countdown that drives a shared static percentage, saves login data, disconnects GATT
 * and opens step 13.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.MelbeRel.EnMesh.gatt.GattRequest;
import com.Melberel.EnMesh.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.NetworkHelper;
import app.common.LocalizedActivity;
import app.common.AppState;

import connect.MeshHttpConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_Walkthrough_step_12_reloading extends LocalizedActivity {
    /**
     * Codes that MeshHttpConnector hands back as msg.what so dispatchMessage can tell the two HTTP
     * replies apart; the two values must stay distinct.
     */
    private static final int kGetTimeZoneCapability = 1000;
    private static final int kWIZSetAll = 101;

    /**
     * Static so the static updateProgress can reach it; onDestroy clears it only when it still
     * points at this activity's view.
     */
    public static TextView progressText;
    public final boolean ready = true;
    private final static boolean debugMode = AppConfig.isDebug;
    CountDownTimer countDownTimer;
    public Activity_Walkthrough_step_12_reloading instance = null;
    Boolean running = true;
    Boolean cancelled = false;
    private boolean destroyed = false;
    /**
     * Static percentage from 0 to 100 shared by the GATT callbacks, the HTTP result and the
     * countdown; onCreate resets it, so a value left by an earlier instance never carries over.
     */
    private static int progress = 0;
    private AnimationDrawable loadingAnimation;
    ImageView loadingGif;
    private int pendingId = -1;
    /**
     * Set after the first Bluetooth error dialog, so repeated failures from one request chain show
     * only one dialog.
     */
    private boolean finishRequested = false;
    /**
     * Selects both the path (GATT or HTTP) and which source, GattData or DeviceInfo2, fills the
     * saved login data in onFinish.
     */
    Boolean useMeshSettings = true;

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so HTTP
     * replies reach dispatchMessage on that thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity_Walkthrough_step_12_reloading.this.dispatchMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user on this screen while settings are being applied;
        // other keys get default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // remove status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Window features must be requested before setContentView; requesting them after the
        // content is set throws.
        setContentView(R.layout.activity_walkthrough_step_12_reloading);

        this.instance = this;

        loadingGif = (ImageView) findViewById(R.id.loading_gif);
        loadingGif.setVisibility(android.view.View.VISIBLE);
        loadingGif.setBackgroundResource(R.drawable.gif_enmesh_loading);
        // The cast only works because the drawable resource is an animation list; start() then
        // loops its frames.
        loadingAnimation = (AnimationDrawable) loadingGif.getBackground();
        loadingAnimation.start();

        progressText = (TextView) findViewById(R.id.time);
        progress = 0;

        // True selects the GATT path, false the HTTP path.
        useMeshSettings = AppState.getShowSplash();

        if (useMeshSettings) {
            // Runs before requestSettings so GattData.timeZoneId is set before the request chain
            // is built.
            loadTimeZone();
            requestSettings();
        } else {
            login();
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

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Cancelling stops onFinish from saving login data and opening step 13 after this screen
        // is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The comparison keeps a newer instance's view from being cleared by an older instance's
        // late destroy.
        if (progressText != null && progressText == findViewById(R.id.time)) {
            progressText = null;
        }
        super.onDestroy();
    }

    private void loadTimeZone() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                getResources().openRawResource(R.raw.timezone)));
        try {
            StringBuilder sb = new StringBuilder();
            // readLine strips line endings, so the lines are joined with no separators before
            // parsing.
            while (reader.ready()) {
                sb.append(reader.readLine());
            }

            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray timeZoneList = jsonObject.getJSONArray("TimeZones");
            // The anonymous TypeToken subclass keeps the generic list type that Gson needs to
            // build TimeZoneEntry objects.
            Type listType = new TypeToken<ArrayList<MeshHttpConnector.TimeZoneInfo.TimeZoneEntry>>()
            {
            }.getType();
            List<MeshHttpConnector.TimeZoneInfo.TimeZoneEntry> timeZoneItems = new Gson()
                    .fromJson(timeZoneList.toString(), listType);
            // Matches the system default zone against the bundled list and stores the resulting id
            // as a decimal string.
            int id = NetworkHelper.getTimeZoneId(org.threeten.bp.ZoneId.systemDefault(), timeZoneItems);
            GattData.timeZoneId = String.valueOf(id);

            if (debugMode) {
                Log.w("Wizard_finish", "TimezoneId: " + GattData.timeZoneId);
                for (MeshHttpConnector.TimeZoneInfo.TimeZoneEntry item : timeZoneItems) {
                    Log.w("Wizard_finish", item.label);
                }
            }
        } catch (Exception e) {
            // Any read or parse error is only printed, leaving GattData.timeZoneId as it was.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void requestSettings() {
        // Without a login, the chain also queries mesh ID, password, 5G channel, country code and
        // UID with acknowledgement. With a login, it only writes credentials, location, extra
        // networks, time zone and the flag. In both, id 11 gets null when wanWlanSsid is empty.
        if (!AppState.getLoggedIn()) {
            new GattRequest.Builder(this)
                    .addRequest(3, GattData.loginUsernameBytes())
                    .addRequest(1, GattData.loginPasswordBytes())
                    .addRequests(2, GattData.deviceLocationBytes())
                    .addRequests(11, GattData.wanWlanSsid.isEmpty() ? null : GattData.encodeExtraNetworks())
                    .addRequest(12, GattData.encodeTimeZone())
                    .addRequestWithAck(105, GattData.countryCodeBytes(), true)
                    .addRequestWithAck(102, GattData.queryMeshIdBytes(), true)
                    .addRequestWithAck(103, GattData.queryMeshPasswordBytes(), true)
                    .addRequestWithAck(104, GattData.queryMeshChannelBytes(), true)
                    .addRequestWithAck(105, GattData.queryCountryCodeBytes(), true)
                    .addRequestWithAck(107, GattData.queryUidBytes(), true)
                    .addRequest(108, GattData.flag35Bytes())
                    .addRequest(201, GattData.flagNeg77Bytes())
                    .setCallback(new GattRequest.Callback2() {
                @Override
                public void onDataAvailable(int id, String message, String message2) {
                    String tag = "";
                    // Each mesh value reply, and any unknown id, adds 2 percent. For example,
                    // replies for 102, 103, 104 and 105 raise progress from 0 to 8. The UID reply
                    // adds nothing.
                    switch (id) {
                        case 102:
                            GattData.meshId = message;
                            tag = "Mesh ID: ";
                            updateProgress(0, 1);
                            break;
                        case 103:
                            GattData.meshPassword = message;
                            tag = "Mesh Password: ";
                            updateProgress(0, 1);
                            break;
                        case 104:
                            GattData.mesh5gChannel = message;
                            tag = "5G channel: ";
                            updateProgress(0, 1);
                            break;
                        case 105:
                            GattData.countryCode = message;
                            tag = "Country Code: ";
                            updateProgress(0, 1);
                            break;
                        case 107:

                            // A null UID becomes an empty string, so the equals call in the
                            // countdown's onFinish never sees null.
                            GattData.meshUid = (message == null) ? "" : message;
                            tag = "UID: ";
                            break;
                        default:
                            Log.e("Wizard_finish", "Error requestCode: " + id);
                            updateProgress(0, 1);
                    }

                    if (debugMode) {
                        Log.d("api response", tag + " " + message);
                    }
                    if (debugMode) {
                        Toast.makeText(Activity_Walkthrough_step_12_reloading.this,
                                tag + message, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailed() {
                    if (!finishRequested) {
                        NetworkHelper.showBluetoothErrorDialog(Activity_Walkthrough_step_12_reloading.this);
                        finishRequested = true;
                    }
                }

                @Override
                public void onFinished() {
                    if (debugMode) {
                        Log.d("Wizard_finish", GattData.toStringFull());
                    }
                    // The countdown starts only after the whole chain completes; after a failure,
                    // only the error dialog is shown.
                    startCountdown();
                }
            }).buildAndStart();
        } else {
            new GattRequest.Builder(this)
                    .addRequest(3, GattData.loginUsernameBytes())
                    .addRequest(1, GattData.loginPasswordBytes())
                    .addRequests(2, GattData.deviceLocationBytes())
                    .addRequests(11, GattData.wanWlanSsid.isEmpty() ? null : GattData.encodeExtraNetworks())
                    .addRequest(12, GattData.encodeTimeZone())
                    .addRequest(201, GattData.flagNeg77Bytes())
                    .setCallback(new GattRequest.Callback2() {
                @Override
                public void onFailed() {
                    if (!finishRequested) {
                        NetworkHelper.showBluetoothErrorDialog(Activity_Walkthrough_step_12_reloading.this);
                        finishRequested = true;
                    }
                }
                @Override
                public void onFinished() {
                    if (debugMode) {
                        Log.d("Wizard_finish", GattData.toStringFull());
                    }
                    startCountdown();
                }

                @Override
                public void onDataAvailable(int id, String message, String message2) {

                }
            }).buildAndStart();
        }
    }

    /**
     * Type 0 adds twice the speed. Any other type adds the speed while progress is 40 or less, and
     * twice it above 40. The result is capped at 100. For example, from 40, type 1 with speed 1
     * gives 41, and the next call gives 43.
     */
    public static void updateProgress(int type, int speed) {
        if (type == 0)
            progress += speed * 2;
        else {
            if (progress <= 40)
                progress += speed * 1;
            else
                progress += speed * 2;
        }
        if (progress >= 100) {
            progress = 100;
        }
        if (debugMode)
            Log.d("settime", type + " " + speed + " " + progress + "%");
        // The view is null after onDestroy, or before the first onCreate.
        if (progressText != null)
            progressText.setText("" + Math.round(progress) + "%");
    }

    private void startCountdown() {
        // Runs 60 seconds and ticks every second, each tick calling updateProgress(1, 1). Starting
        // from 0, 41 ticks reach 41, and each later tick adds 2, so progress climbs more slowly
        // below 41 than above it.
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (AppConfig.isDebug)
                    Log.e("tick set process", "" + millisUntilFinished / 1000);
                updateProgress(1, 1);
            }

            @Override
            public void onFinish() {
                // Speed 100 pushes progress past the cap, so the display shows 100 percent
                // whatever it read before.
                updateProgress(1, 100);
                if (AppConfig.isDebug)
                    Log.e("tick set process", "finish");

                // Field order is the layout handed to NetworkHelper.saveLoginInfo: name, admin
                // password, two fixed flags, admin account, uid, and two fixed zeros. Reordering
                // entries changes what is saved.
                String[] login_remote_data = new String[]{
                        useMeshSettings ? GattData.meshId : DeviceInfo2.deviceName,
                        useMeshSettings ? GattData.loginPassword : DeviceInfo2.loginPassword,
                        "1",
                        "0",
                        useMeshSettings ? GattData.loginUsername : DeviceInfo2.loginUsername,
                        useMeshSettings ? GattData.meshUid.equals("A111111@") ? "" : GattData.meshUid
                                                                                     : DeviceInfo2.deviceName,
                        "0",
                        "0"
                };

                // The uid slot is the mesh UID, or empty when it equals "A111111@". On the HTTP
                // path the device name fills both the name slot and the uid slot.
                NetworkHelper.saveLoginInfo(Activity_Walkthrough_step_12_reloading.this, login_remote_data);

                // Disconnecting GATT and starting step 13 wait one more second after the login
                // data is saved.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        GattConnectService.startDisconnect(Activity_Walkthrough_step_12_reloading.this);
                        Intent intent = new Intent(Activity_Walkthrough_step_12_reloading.this, Activity_Walkthrough_step_13_finish.class);
                        startActivity(intent);
                    }
                }, 1000);

            }
        };
        countDownTimer.start();
    }

    private void login() {
        // The capability reply comes back later as kGetTimeZoneCapability; a false return is only
        // logged in debug builds.
        if (!MeshHttpConnector.GetTimeZoneCapability(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret,
                messageHandler, kGetTimeZoneCapability)) {
            if (debugMode)
                Log.d("Wizard_finish", "Login fail");
        }
    }

    private void dispatchMessage(int what, Object obj) {
        switch (what) {
            case kGetTimeZoneCapability:
                // instanceof is already false for null, so a null or wrongly typed reply is passed
                // on as null.
                if (obj != null && obj instanceof MeshHttpConnector.TimeZoneInfo)
                    applyTimeZone((MeshHttpConnector.TimeZoneInfo) obj);
                else
                    applyTimeZone((MeshHttpConnector.TimeZoneInfo) null);
                break;

            case kWIZSetAll:
                // A missing or non-Boolean set-all reply is passed on as null, which
                // handleSetAllResult treats as failure.
                if (obj != null && obj instanceof Boolean)
                    handleSetAllResult((Boolean) obj);
                else
                    handleSetAllResult(null);
                break;

            default:
                // Codes other than the two known ones are only written to the file log.
                FileLogger.debug("Wizard_finish", "unknown update message: " + what + "!");
                break;
        }
    }
    private void applyTimeZone(MeshHttpConnector.TimeZoneInfo obj) {
        // A null reply sends the capability request again, so this step repeats until the server
        // returns time-zone info.
        if (obj == null) {
            login();
            return;
        }

        // Daylight saving is sent as disabled, with an empty rule map.
        NetworkHelper.resetTimeZone();
        Map<String, Integer> dayLight = new HashMap<>();
        boolean enableDaylight = false;

        // Unlike the GATT path, the id is matched against the server's list, not the bundled
        // resource.
        int id = NetworkHelper.getTimeZoneId(org.threeten.bp.ZoneId.systemDefault(), obj.timeZones);
        sendWizSetAll(id, enableDaylight, dayLight);
    }

    private void sendWizSetAll(int timezoneId, boolean daylight, Map<String, Integer> dayLight) {
        // Device credentials, name, Wi-Fi and country come from DeviceInfo2, and the result
        // returns as kWIZSetAll.
        if (!MeshHttpConnector.WIZSetAll(AppState.getLoginInfo().serverUrl, DeviceInfo2.loginUsername,
                DeviceInfo2.loginPassword, DeviceInfo2.deviceName, DeviceInfo2.ssid,
                DeviceInfo2.password, DeviceInfo2.countryCode,
                timezoneId, daylight, dayLight,
                messageHandler, kWIZSetAll)) {
            if (debugMode)
                Log.d("Result", "Login fail");
        }
    }

    /**
     * Null or false ends here without starting the countdown, and the network error dialog leads
     * back to the login screen.
     */
    private void handleSetAllResult(Boolean obj) {
        if (obj == null || !obj) {
            NetworkHelper.showNetworkErrorDialog(this);
            return;
        }

        if (debugMode)
            FileLogger.debug("Wizard_finish", "GetSetAllResult: " + obj);

        if (obj) {
            // The five calls add 10 percent before the countdown; for example, 0 becomes 10.
            updateProgress(0, 1);
            updateProgress(0, 1);
            updateProgress(0, 1);
            updateProgress(0, 1);
            updateProgress(0, 1);
            startCountdown();
        }
    }
}
