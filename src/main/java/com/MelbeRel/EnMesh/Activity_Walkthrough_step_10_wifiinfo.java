/*
 * Shows a Wi-Fi SSID and password form, fills it either from values read over BLE or from
 * DeviceInfo2 fields, checks the entries and passes them on to the next walkthrough screen. When
 * AppState.getShowSplash() is true, onCreate starts a read sequence: processMessage queues GATT
 * requests on a RequestQueue, and mGattUpdateReceiver parses each broadcast reply and posts the
 * next step code back to the static messageHandler. The steps run in order: 0x65 (SSID length),
 * 0x66 (SSID chunks), 0x67 (password length), 0x68 (password chunks) and 0x69 (show results and
 * enable Next). The receiver is registered only between onResume and onPause, and onDestroy clears
 * pending handler messages.
 */
package com.MelbeRel.EnMesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.MelbeRel.EnMesh.gatt.RequestQueue;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;

import java.lang.ref.WeakReference;

public class Activity_Walkthrough_step_10_wifiinfo extends LocalizedActivity {
    // ===== UI references =====
    TextView ssidView;
    TextView passwordView;
    TextView nextButton;
    Button backButton;
    private ProgressBar progressBar;
    /**
     * Set to this activity in onCreate. showErrorDialog builds its AlertDialog on it, so dialogs
     * need onCreate to have run first.
     */
    private Activity_Walkthrough_step_10_wifiinfo dialogContext = null;

    // ===== Messaging / BLE queue =====
    private static Handler messageHandler;
    /**
     * Set in onDestroy. processMessage checks it first and drops any step that arrives afterwards.
     */
    private boolean destroyed = false;
    /**
     * Created only in startBleSession, so it stays null when the screen opens without a BLE
     * session.
     */
    private RequestQueue bleWriter;

    /**
     * Records the step code that processMessage last started. Steps 0x69 and 0x12d leave it
     * unchanged.
     */
    private int currentCommand = -1;
    /**
     * Countdown used by the chunk-request loops of steps 0x66 and 0x68.
     */
    int remainingSends = 0;

    /**
     * Maps step 0x66 or 0x68 to the number of query/null-packet pairs to queue, as derived from
     * the reported length. A missing key reads as 0, which queues nothing.
     */
    private SparseIntArray sendCounts = new SparseIntArray();
    /**
     * Maps step 0x66 or 0x68 to the reply text collected so far, with chunks appended in arrival
     * order.
     */
    private SparseArray<StringBuilder> receivedData = new SparseArray<>();

    // ===== State =====
    Boolean connected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // Remove notification bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep screen on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Apply activity content view.
        setContentView(R.layout.activity_walkthrough_step_10_wifiinfo);

        /* Assign dialogContext to current class context */
        dialogContext = this;

        /* Get connect state */
        connected = AppState.getShowSplash();
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar); // ProgressBar

        /* Get SSID/PWD editText object */
        ssidView = (TextView) this.findViewById(R.id.editText_Name);
        passwordView = (TextView) this.findViewById(R.id.editText_Password);
        // Both fields stay disabled until values are available. Step 0x69 or the local branch
        // below enables them.
        ssidView.setEnabled(false);
        passwordView.setEnabled(false);

        /* Buttom: nextButton Click */
        nextButton = (TextView) this.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            // Reset at the start of every click, so a failure from an earlier click does not block
            // a later valid entry.
            boolean noError = true;

            @Override
            public void onClick(View view) {
                noError = true;

                /* Error detecting */
                if (ssidView.getText().toString().isEmpty() || !NetworkHelper.isValidSsid(ssidView.getText().toString())) { // ssid Error
                    noError = false;
                    showErrorDialog(getResources().getString(R.string.wizard_dialog_ssid_invalid));
                } else if (passwordView.getText().toString().length() < 8) {
                    noError = false;
                    showErrorDialog(getResources().getString(R.string.wizard_step8_loginpw_password_error));
                } else if (!NetworkHelper.isValidWpaKey(passwordView.getText().toString())) {
                    noError = false;
                    showErrorDialog(getResources().getString(R.string.wizard_dialog_password_invalid));
                } else {
                    noError = true;
                }

                if (noError) {
                    // The Intent carries no extras, so the entries reach the next screen only
                    // through these static GattData fields.
                    GattData.wanWlanSsid = ssidView.getText().toString();
                    GattData.wanWlanPassword = passwordView.getText().toString();

                    startActivity(new Intent(Activity_Walkthrough_step_10_wifiinfo.this, Activity_Walkthrough_step_11_finalcheck.class));
                }
            }
        });

        /* Buttom: backButton */
        backButton = (Button) this.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Next stays disabled until step 0x69 completes the BLE read.
        if (connected == true) {
            progressBar.setVisibility(View.VISIBLE);
            setNextEnabled(false);

            startBleSession();
        } else {
            progressBar.setVisibility(View.GONE);
            setNextEnabled(true);
            ssidView.setEnabled(true);
            passwordView.setEnabled(true);
            ssidView.setBackgroundResource(R.drawable.abc_edit_text_material);
            passwordView.setBackgroundResource(R.drawable.abc_edit_text_material);
            // Without a BLE session, the SSID field is prefilled from DeviceInfo2.key and the
            // password field from DeviceInfo2.mac.
            ssidView.setText(DeviceInfo2.key);
            passwordView.setText(DeviceInfo2.mac);
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // The handler is static, so its queue is cleared here to drop step messages still pending
        // for this instance.
        if (Activity_Walkthrough_step_10_wifiinfo.messageHandler != null) {
            Activity_Walkthrough_step_10_wifiinfo.messageHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        // Half opacity marks the button as disabled.
        nextButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    // *** BLE Flow: SSID/PWD ***
    private void startBleSession() {
        // Initialize connection through the activity-scoped queue.
        bleWriter = new RequestQueue(Activity_Walkthrough_step_10_wifiinfo.this);

        // Initial message starts the sequence of commands to fetch SSID and password from device.
        messageHandler = new WifiInfoHandler(this);
        // Step 0x65 begins the chain. Each later step is posted either by processMessage or by
        // mGattUpdateReceiver once the previous reply has arrived.
        messageHandler.sendEmptyMessage(0x65);
    }
    // *** BLE Flow: SSID/PWD ***

    private static class WifiInfoHandler extends Handler {
        /**
         * A weak reference stops pending messages from keeping a finished activity alive. Being a
         * static nested class, the handler has no implicit outer reference either.
         */
        private final WeakReference<Activity_Walkthrough_step_10_wifiinfo> activityRef;

        public WifiInfoHandler(Activity_Walkthrough_step_10_wifiinfo activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity_Walkthrough_step_10_wifiinfo activity = activityRef.get();
            // If the activity has already been collected, the message is dropped.
            if (activity != null) {
                // The message's arg1 arrives as progressCount, and only step 0x12d reads it.
                activity.processMessage(msg.what, msg.obj, msg.arg1);
            }
        }
    }

    /**
     * Runs one step of the read sequence, chosen by messageType. Steps 0x65, 0x67 and 0x68 queue
     * requests and start sending, 0x66 queues requests and hands off to 0x67, and 0x69 shows the
     * results.
     */
    private void processMessage(int messageType, Object o, int progressCount) {

        // If this activity is destroyed, just exit.
        if (destroyed) {
            return;
        }

        final Message message = new Message();
        switch (messageType) {
            // Restart the GATT service and retry the given message a second later.
            case 0x12d: {
                // Relaunches GattConnectService, then re-posts the code carried in arg1 after one
                // second, so that step runs again.
                GattConnectService.launch(Activity_Walkthrough_step_10_wifiinfo.this);
                Activity_Walkthrough_step_10_wifiinfo.messageHandler.sendEmptyMessageDelayed(progressCount, 1000);
            }
            break;
            // Step 1: Send a "packet" to request size of upcoming SSID from the device.
            case 0x65: {
                currentCommand = 0x65;
                // Each query is paired with a null packet. The reply is handled in the receiver
                // under request code 0x65.
                bleWriter.add(messageType, GattData.querySsidLengthBytes());
                bleWriter.add(messageType, GattData.nullPacket());
                bleWriter.sendNext();
            }
            break;
            // Step 2: Send requests to fetch SSID.
            case 0x66: {
                currentCommand = 0x66;

                remainingSends = sendCounts.get(0x66);
                // Queues one pair per count. For example, a count of 3 adds six requests.
                while (remainingSends > 0) {
                    remainingSends--;
                    bleWriter.add(messageType, GattData.querySsidBytes());
                    bleWriter.add(messageType, GattData.nullPacket());
                }
                // No sendNext here. Step 0x67 appends the password-length query behind the SSID
                // chunk queries and then starts sending, so the SSID chunks go out first.
                Activity_Walkthrough_step_10_wifiinfo.messageHandler.sendEmptyMessage(0x67);
            }
            break;
            // Step 3: Send a "packet" to request size of upcoming PASSWORD from the device.
            case 0x67: {
                currentCommand = 0x67;
                bleWriter.add(messageType, GattData.queryPasswordLengthBytes());
                bleWriter.add(messageType, GattData.nullPacket());
                // Starts draining the queue, beginning with any SSID chunk queries added by step
                // 0x66.
                bleWriter.sendNext();
            }
            break;
            // Step 4: Send requests to fetch PASSWORD.
            case 0x68: {
                currentCommand = 0x68;

                remainingSends = sendCounts.get(0x68);
                while (remainingSends > 0) {
                    remainingSends--;
                    bleWriter.add(messageType, GattData.queryPasswordBytes());
                    bleWriter.add(messageType, GattData.nullPacket());
                }
                // Starts sending the password chunk queries. Each reply appends to receivedData
                // until the queue is empty.
                bleWriter.sendNext();
            }
            break;

            // Final step
            case 0x69: {
                // View changes are posted with runOnUiThread. Each field is filled from the text
                // accumulated for its step.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ssidView.setText(receivedData.get(0x66));
                        passwordView.setText(receivedData.get(0x68));
                        ssidView.setEnabled(true);
                        passwordView.setEnabled(true);
                        ssidView.setBackgroundResource(R.drawable.abc_edit_text_material);
                        passwordView.setBackgroundResource(R.drawable.abc_edit_text_material);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
                setNextEnabled(true);
            }
            break;
        }
    }

    /*
     * Intent Filter
     * */

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so replies that arrive while the screen is
        // paused are not handled.
        this.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        this.unregisterReceiver(mGattUpdateReceiver);
        super.onPause();
    }

    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String strData = null;
            String strDataInByte = null;
            // Defaults to -1 when the extra is missing, which falls through to the error log in
            // the inner switch.
            final int requestCode = intent.getIntExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_REQUEST_CODE", -1);

            switch (action) {
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE": {
                    strData = intent.getStringExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA").trim();
                    strDataInByte = intent.getStringExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_IN_BYTE").trim();

                    switch (requestCode) {
                        // SSID length
                        case 0x65: {
                            // The length arrives as a hexadecimal string. For example, "2A" parses
                            // to 42, and 42 / 21 + 1 gives 3 chunk requests.
                            final int packetLength = Integer.parseInt(strDataInByte, 16);
                            if (AppConfig.isDebug) {
                                Log.d("Walkthrough_step_9", "SSID Length: " + strDataInByte + " to " + packetLength + " , Send times: " + (packetLength / 21 + 1));
                            }
                            // Integer division plus one always rounds up by at least one. A length
                            // of 20 gives 1 request, and an exact multiple such as 42 still gets
                            // an extra request.
                            sendCounts.put(0x66, ((packetLength / 21) + 1));
                            Activity_Walkthrough_step_10_wifiinfo.messageHandler.sendEmptyMessage(0x66);
                        }
                        break;

                        // SSID
                        case 0x66: {
                            StringBuilder rawData = receivedData.get(0x66);
                            if (rawData == null) {
                                // The first chunk creates the builder, and later chunks append to
                                // it.
                                rawData = new StringBuilder(strData);
                            } else {
                                rawData.append(strData);
                            }
                            receivedData.put(0x66, rawData);
                            // Each SSID reply advances the queue by one request, which eventually
                            // reaches the password-length query queued by step 0x67.
                            bleWriter.sendNext();
                        }
                        break;

                        // Password length
                        case 0x67: {
                            final int packetLength = Integer.parseInt(strDataInByte, 16);
                            if (AppConfig.isDebug) {
                                Log.d("Walkthrough_step_9", "PASSWORD Length: " + strDataInByte + " to " + packetLength + " , Send times: " + (packetLength / 21 + 1));
                            }
                            // Uses the same 21-per-request rule as the SSID length.
                            sendCounts.put(0x68, ((packetLength / 21) + 1));
                            Activity_Walkthrough_step_10_wifiinfo.messageHandler.sendEmptyMessage(0x68);
                        }
                        break;

                        // pwd
                        case 0x68: {
                            StringBuilder rawData = receivedData.get(0x68);
                            if (rawData == null) {
                                rawData = new StringBuilder(strData);
                            } else {
                                rawData.append(strData);
                            }
                            receivedData.put(0x68, rawData);

                            // The last password reply leaves the queue empty, which posts the
                            // final step 0x69. Otherwise the next chunk request is sent.
                            if (bleWriter.isEmpty()) {
                                Activity_Walkthrough_step_10_wifiinfo.messageHandler.sendEmptyMessage(0x69);
                            } else {
                                bleWriter.sendNext();
                            }
                        }
                        break;

                        default:
                            Log.e("Walkthrough_step_9", "Error requestCode: " + requestCode);
                            break;
                    }
                }
                break;
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT": {
                    boolean isSuccessful = intent.getBooleanExtra("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT_EXTRA", false);
                    // A failed write returns before sendNext, so this event does not advance the
                    // queue. The toast appears only in debug builds.
                    if (!isSuccessful) {
                        if (AppConfig.isDebug) {
                            Toast.makeText(context, "GATT WRITE FAILED", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // A successful write also advances the queue. This sits alongside the sendNext
                    // calls made when data replies arrive.
                    bleWriter.sendNext();
                }
                break;
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT": {
                    // A failed read only raises a debug toast and does not change the sequence.
                    boolean isSuccessful = intent.getBooleanExtra("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT_EXTRA", false);
                    if (!isSuccessful) {
                        if (AppConfig.isDebug) {
                            Toast.makeText(context, "GATT READ FAILED", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                // A disconnect only raises a debug toast. The sequence is neither reset nor
                // retried here.
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED": {
                    if (AppConfig.isDebug) {
                        Toast.makeText(context, "GATT DISCONNECTED, please try again.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists the four broadcast actions that mGattUpdateReceiver handles in its switch.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    public void showErrorDialog(String message) {
        // The OK button has an empty handler, so pressing it just dismisses the dialog and leaves
        // the form as it was.
        new AlertDialog.Builder(dialogContext).setTitle(getResources().getString(R.string.wizard_dialog_title)).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }
}
