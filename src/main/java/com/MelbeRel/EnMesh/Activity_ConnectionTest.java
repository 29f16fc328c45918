/*
 * Measures how long a Wi-Fi join takes. Tapping start passes the typed SSID and password to a
 * WifiConnector. When its callback reports success, the first view shows the milliseconds since
 * NetworkHelper.startTime, and connectionChecker is posted to the handler. That runnable polls
 * ConnectivityManager once a second until Wi-Fi reports connected, then shows the milliseconds
 * since NetworkHelper.middleTimeSamsung in the second view, or it gives up after maxRetries polls.
 * Both outcomes reset retryCount, which the polls share, so the next tap counts from zero.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.Melberel.EnMesh.R;
import app.common.LocalizedAppCompatActivity;
import app.common.NetworkHelper;
import connect.WifiConnector;

public class Activity_ConnectionTest extends LocalizedAppCompatActivity {

    private Activity_ConnectionTest activity = null;
    private TextView firstTimeView, secondTimeView;
    private EditText ssidInput, passwordInput;
    private Button startButton;
    private Handler handler;
    private String defaultSsid = "";
    private String defaultPassword = "";

    /**
     * Counts polls that found no connection. With maxRetries 30 and retryDelayMs 1000, the checker
     * waits about 30 seconds: 31 runs in all, with the last one taking the give-up branch.
     */
    private int retryCount = 0;
    private int maxRetries = 30;
    private int retryDelayMs = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_connectiontest);
        activity = this;
        firstTimeView = (TextView) findViewById(R.id.textView_time1);
        secondTimeView = (TextView) findViewById(R.id.textView_time2);

        ssidInput = (EditText) findViewById(R.id.editText_ssid);
        passwordInput = (EditText) findViewById(R.id.editText_password);

        // The defaults are set unconditionally but are never written into the input fields. Only
        // DeviceInfo2.ssid receives the default SSID, while the connection uses whatever is typed.
        if (true) {
            defaultSsid = "EMRSetup426426";
            defaultPassword = "12345678";
        }

        DeviceInfo2.ssid = defaultSsid;

        startButton = (Button) findViewById(R.id.button_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                firstTimeView.setText("Processing");
                secondTimeView.setText("Processing");

                WifiConnector connector = new WifiConnector();

                // The callback is assigned before startConnect is called, because startConnect is
                // what produces the result.
                connector.callback = new WifiConnector.ConnectCallback() {
                    @Override
                    public void onResult(boolean result) {
                        Log.e("Connecting", "Get Result: " + result);

                        if (result) {
                            // Called before the poll is posted, and the poll's second timing is
                            // measured against NetworkHelper.middleTimeSamsung.
                            NetworkHelper.markMiddleTimeSamsung();
                            firstTimeView.setText((System.currentTimeMillis() - NetworkHelper.startTime) + "");
                            Log.e("Wi-Fi Connected", (System.currentTimeMillis() - NetworkHelper.startTime) + "");

                            // handler is only assigned at the end of onCreate, but this line is
                            // reached only after a click, by which time onCreate has finished.
                            handler.post(connectionChecker);

                        } else {
                            Log.e("Wi-Fi Connect fail", "Fail");
                        }
                    }
                };

                connector.startConnect(activity, ssidInput.getText().toString(), passwordInput.getText().toString(), false);
            }
        });

        // Created on the UI thread, so connectionChecker and its delayed reposts run there and can
        // update the text views directly.
        handler = new Handler();

    }

    // Polls the Wi-Fi state every retryDelayMs until connected or maxRetries is reached
    Runnable connectionChecker = new Runnable() {
        @Override
        public void run() {
            Log.e("Connection Handler", "Handler start " + retryCount);

            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean isWifiConnected = false;

            // The branch taken depends only on the Wi-Fi network's isConnected state. The
            // active-network and supplicant-state values read nearby do not affect it.
            isWifiConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                boolean isNetWorkConnected = activeNetwork.isConnectedOrConnecting();
            }

            NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());

            if (retryCount < maxRetries) {

                if (isWifiConnected) {
                    Log.e("Connection", "WiFi connection　" + Formatter.formatIpAddress(wifiInfo.getIpAddress()));

                    // Drops any queued repeat and resets the count, so a later tap starts polling
                    // from zero.
                    handler.removeCallbacks(connectionChecker);
                    retryCount = 0;

                    Log.e("Wi-Fi Enable", (System.currentTimeMillis() - NetworkHelper.middleTimeSamsung) + "");
                    secondTimeView.setText((System.currentTimeMillis() - NetworkHelper.middleTimeSamsung) + "");


                } else {

                    retryCount++;
                    Log.e("Connection", "No WiFi connection　" + Formatter.formatIpAddress(wifiInfo.getIpAddress()));
                    handler.postDelayed(connectionChecker, retryDelayMs);
                }
            } else {
                handler.removeCallbacks(connectionChecker);
                retryCount = 0;

                Log.e("Wi-Fi Connect fail", "check fail");
            }
        }
    };
}
