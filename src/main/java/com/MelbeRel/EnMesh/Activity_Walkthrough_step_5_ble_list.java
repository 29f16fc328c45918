/*
 * Lists the nodes handed over by the scan step and connects to the one tapped, then waits for the
 * connect service's status broadcast to choose the next screen. The rows and the devices list are
 * built in the same order, so a list position indexes devices directly. The awaitingConnectStatus
 * flag ties each broadcast to a tap: it is set before the connect starts and cleared by the first
 * status that arrives, and the receiver listens only between onResume and onPause.
 */
package com.MelbeRel.EnMesh;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.common.AppState;
import app.common.LocalizedActivity;

import com.MelbeRel.EnMesh.gatt.ScannedDevice;
import com.Melberel.EnMesh.R;

import java.util.ArrayList;

// Scan result: the configurable nodes found; tapping one connects to it over GATT.
public class Activity_Walkthrough_step_5_ble_list extends LocalizedActivity {
    ImageView radioImage;
    TextView titleView;
    ListView deviceList;
    ProgressBar connectProgress;
    Button backButton;
    private final ArrayList<ScannedDevice> devices = new ArrayList<>();
    /**
     * True only between a tap and the first status broadcast after it; any broadcast outside that
     * window is ignored.
     */
    private boolean awaitingConnectStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_5_ble_list);

        // Step 4 sends ScannedDevices, the older step 1to4 plain BluetoothDevices (domain unknown: 0).
        ArrayList<Parcelable> found = getIntent().getParcelableArrayListExtra("INTENT_EXTRA_DEVICES");
        if (found == null) {
            // Opened again from an error screen: scan again.
            rescan();
            return;
        }
        // A ScannedDevice keeps its own domain index and a plain BluetoothDevice is wrapped with
        // domain 0, so the list must hold only these two types.
        for (Parcelable p : found)
            devices.add(p instanceof ScannedDevice ? (ScannedDevice) p : new ScannedDevice((BluetoothDevice) p, 0));

        radioImage = (ImageView) findViewById(R.id.radio);
        titleView = (TextView) findViewById(R.id.title);
        // When logged in, the wizard shows this screen as step 3 with the matching progress image.
        if (AppState.getLoggedIn()) {
            titleView.setText("3.");
            radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_3);
        }

        // Each row shows the device name above its address, one row per entry of devices.
        ArrayList<String> rows = new ArrayList<>();
        for (ScannedDevice d : devices)
            rows.add(d.getDevice().getName() + "\n" + d.getDevice().getAddress());
        connectProgress = (ProgressBar) findViewById(R.id.progress_connecting);
        deviceList = (ListView) findViewById(R.id.list_devices);
        deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScannedDevice device = devices.get(position);
                // The scan's domain index picks the country list of step 7.
                AppState.setRegularDomain(device.getDomain());
                awaitingConnectStatus = true;
                connectProgress.setVisibility(View.VISIBLE);
                // The outcome comes back as a local broadcast handled by statusReceiver, and the
                // spinner stays visible until then.
                GattConnectService.startConnect(Activity_Walkthrough_step_5_ble_list.this, device.getDevice().getAddress());
            }
        });

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes to the scan step rather than the previous screen, so a new scan
                // replaces this list.
                rescan();
            }
        });
    }

    private void rescan() {
        // finish() keeps this screen out of the back stack, and a fresh scan starts it again with
        // new results.
        startActivity(new Intent(this, Activity_Walkthrough_step_4_new.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground, so a status sent while paused is not seen and
        // the flag stays set.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.MelbeRel.Huddle.GattConnectService.BROADCAST"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    /**
     * STATUS 1: the node's data characteristic was found, go on to naming it. STATUS 0: the link
     * failed or dropped, show the connection error (which comes back here to scan again).
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!awaitingConnectStatus)
                return;
            awaitingConnectStatus = false;
            connectProgress.setVisibility(View.GONE);
            // A missing STATUS extra reads as 0 and is handled as a failure.
            if (intent.getIntExtra("com.MelbeRel.Huddle.GattConnectService.STATUS", 0) == 1) {
                // On success this screen stays in the back stack, so back from naming returns to
                // the list.
                startActivity(new Intent(Activity_Walkthrough_step_5_ble_list.this, Activity_Walkthrough_step_6_nameit.class));
            } else {
                startActivity(new Intent(Activity_Walkthrough_step_5_ble_list.this, Activity_Walkthrough_step_5_ble_connect_error.class));
                // Finished so the error screen replaces it in the back stack.
                finish();
            }
        }
    };
}
