/*
 * Runs a timed Bluetooth LE scan for nearby configurable devices during the setup walkthrough and
 * passes what it finds to the next screen. onCreate calls initBluetooth, which checks the adapter,
 * asks to turn Bluetooth on if needed, prepares the scanner and calls setScanning(true). That
 * clears foundDevices, posts scanTimeoutTask and starts a scan whose callbacks add matching
 * devices to the list. When the timeout runs, it stops the scan and opens either the device list,
 * with the devices, or the error screen. Separately, onResume checks location permissions and
 * location settings, and a satisfied or fixed setting leads to initBluetooth again. With
 * MeshHttpConnector.WITH_FAKE set, no radio scan happens and one placeholder device is reported
 * after two seconds.
 */
package com.MelbeRel.EnMesh;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedAppCompatActivity;

import com.MelbeRel.EnMesh.gatt.GattData;
import com.MelbeRel.EnMesh.gatt.ScannedDevice;
import com.MelbeRel.EnMesh.huddle.HuddleScanRecord;
import com.Melberel.EnMesh.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import connect.MeshHttpConnector;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.List;

public class Activity_Walkthrough_step_4_new extends LocalizedAppCompatActivity implements EasyPermissions.PermissionCallbacks {
    TextView titleView;
    TextView titleMessageView;
    TextView messageView;
    ImageView radioImage;
    ProgressBar scanProgress;
    int stepNumber = 1;
    /**
     * Set from AppState.getLoggedIn() in onCreate; when true, the title reads "2." and the six-dot
     * progress image is shown.
     */
    Boolean stepNumbered = false;

    /**
     * Devices kept for the next screen. The list is cleared at every scan start and filled by the
     * scan callbacks with devices whose family is 0, skipping any that the list already contains
     * by ScannedDevice equality.
     */
    private ArrayList<ScannedDevice> foundDevices = new ArrayList<>();

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Scanner, settings and filters are set only on API 21 and up, once the adapter is enabled.
     * The filter list stays empty, so every advertisement reaches scanCallback and the filtering
     * by name happens there.
     */
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    /**
     * Stays null below API 21, where leScanCallback is used instead; on newer versions it is built
     * in onCreate by createScanCallback.
     */
    private ScanCallback scanCallback = null;
    private Handler handler; // For scan over seconds.

    private ProgressBar scanProgressSecond;
    /**
     * Gates GattStatusReceiver: broadcasts are ignored while this is false, and the receiver sets
     * it back to false after handling one.
     */
    private boolean awaitingConnectStatus = false;
    /**
     * Set when onActivityResult handles a result, which runs before the onResume that follows.
     * That onResume then skips one location check instead of reopening the permission or settings
     * flow the user just returned from, and clears the flag.
     */
    private boolean returnedFromSettings = false;
    private GattStatusReceiver gattStatusReceiver = new GattStatusReceiver();

    /**
     * Set to true in onCreate and not cleared anywhere in this class, so back presses are ignored
     * for this screen's whole lifetime. The screen is left through scanTimeoutTask, finish calls
     * or the screens it starts.
     */
    private boolean backLocked = false;
    @Override
    public void onBackPressed() {
        if (backLocked) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_4_new);
        stepNumbered = AppState.getLoggedIn();

        titleView = (TextView)findViewById(R.id.title);
        titleMessageView = (TextView)findViewById(R.id.title_message);
        messageView = (TextView)findViewById(R.id.message_2);
        radioImage = (ImageView)findViewById(R.id.radio);
        scanProgress = (ProgressBar)findViewById(R.id.progress_scanning);
        scanProgressSecond = (ProgressBar)findViewById(R.id.progress_scanning);

        // ScanCallback exists only from API 21, so the callback object is built only there; older
        // versions use leScanCallback.
        if(Build.VERSION.SDK_INT >= 21) {
            createScanCallback();
        }
        // Created before initBluetooth below, because setScanning posts scanTimeoutTask on it.
        handler = new Handler();

        if(stepNumbered) {
            radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_2);
            titleView.setText("2.");
        }

        backLocked = true;

        scanProgress.setVisibility(View.VISIBLE);
        // Scanning can start right here, before onResume runs the location permission and settings
        // check.
        initBluetooth();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so GATT status broadcasts are handled only while
        // this screen is in the foreground.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(gattStatusReceiver,
                        new IntentFilter("com.MelbeRel.Huddle.GattConnectService.BROADCAST"));

        if(!returnedFromSettings) {
            ensureLocationReady();
        }

        returnedFromSettings = false;
    }

    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattStatusReceiver);

        // Stop scanning!
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Stops the scan when leaving the screen. It is skipped when the adapter is off, since
            // setScanning(false) would return early in that case anyway.
            setScanning(false);
        }

        // Remove scan timeout check task.
        if (handler != null) {
            // Removed here as well because setScanning(false) is not reached when the adapter is
            // off; otherwise the pending timeout could still open the next screen after this one
            // is paused.
            handler.removeCallbacks(scanTimeoutTask);
        }

        super.onPause();
    }

    /**
     * On API N and up, asks Play services whether the current location settings meet a
     * high-accuracy request, and reacts to the answer asynchronously in onResult. Below N it
     * returns at once, so initBluetooth is not called from this path.
     */
    private void ensureLocationEnabled(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(ctx)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Intervals are in milliseconds: 10 * 1000 = 10000 ms, and the fastest is 5 * 1000 = 5000
        // ms. They only describe the request being checked; no location updates are started here.
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();

                // Status codes other than these three fall through and leave the screen as it is.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        // If succeed, then init BT.
                        initBluetooth();
                        break;
                    // The dialog's result comes back to onActivityResult under request code 102,
                    // where OK calls initBluetooth and cancel finishes this screen.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(Activity_Walkthrough_step_4_new.this, /*REQUEST_CHECK_SETTINGS*/102);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Handles three request codes: 1 from the Bluetooth enable request in initBluetooth, 102 from
     * the location settings dialog, and 16061, which recreates the activity. For code 1, results
     * other than OK and CANCELED fall through to super with no other action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == /*REQUEST_ENABLE_BT*/1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Marks the return so the onResume that follows does not rerun the location check.
                returnedFromSettings = true;
                if (Build.VERSION.SDK_INT >= 21) {
                    // The adapter was just enabled, so the scanner setup that initBluetooth does
                    // for an enabled adapter is repeated here before scanning.
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();

                    scanFilters = new ArrayList<>();
                }
                setScanning(true);
                return;
            } else if(resultCode == RESULT_CANCELED) {
                // The error screen is opened without finishing this activity, which stays below
                // it.
                returnedFromSettings = true;
                // If Bluetooth was not turned on, show the connection error screen.
                startActivity(new Intent(Activity_Walkthrough_step_4_new.this, Activity_Walkthrough_step_5_ble_connect_error.class));
                return;
            }
        } else if (requestCode == 16061) {
            // Recreating runs onCreate again, and with it the whole Bluetooth setup.
            recreate();
        } else if (requestCode == 102) {
            // For 102, OK means the user turned location on, so Bluetooth setup runs. CANCELED
            // ends this step, and any other result is ignored.
            returnedFromSettings = true;

            switch (resultCode) {
                case Activity.RESULT_OK:
                    initBluetooth();
                    break;
                case Activity.RESULT_CANCELED:
                    finish();
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Starts or stops the device scan. Starting clears foundDevices and posts scanTimeoutTask,
     * which ends the scan and picks the next screen. Stopping removes that task and stops
     * whichever scan API matches the platform version. Before a real scan starts, callers must
     * have set bluetoothAdapter, and on API 21 and up also leScanner.
     */
    private void setScanning(boolean scanning) {
        if (scanning) {

            Log.d("Step_1to5", "------ Start BLE Scan ------");

            // Cleared first so that devices from an earlier scan are not carried into this one.
            foundDevices.clear();

            if (MeshHttpConnector.WITH_FAKE) {
                // Make a fake device to trigger next step.
                Log.d("Step_1to5", "get fake BLE device");

                // Placeholder built from (0, 0). It goes through the same family check as real
                // results, so it is added only if its family reads 0.
                GattData.ManufacturerType manufacturerWrapper = new GattData.ManufacturerType(0, 0);

                int family = manufacturerWrapper.getFamily();
                int domain = manufacturerWrapper.getIndex();

                Log.d("Step_1to5", "Got fake BLE device: "
                        + "Configurable = " + String.valueOf(family == 0)
                        + " - Domain = " + domain);
                // Added fake device into list.
                ScannedDevice device = new ScannedDevice(null, domain);
                // Ignore not configurable devices.
                if (family == 0 && !foundDevices.contains(device)) {
                    foundDevices.add(device);
                }

                // Fake 2 seconds duration.
                handler.postDelayed(scanTimeoutTask, 2000);
                // In fake mode this returns before any radio scan is started.
                return;
            } else {
                // Scan timeout.
                handler.postDelayed(scanTimeoutTask, 15000);

                // The 15000 ms timeout was posted just above, so results are gathered for 15
                // seconds before scanTimeoutTask stops the scan and moves on.
                if (Build.VERSION.SDK_INT < 21) {
                    bluetoothAdapter.startLeScan(leScanCallback);
                } else {
                    // Uses the empty filter list and the low-latency settings built in
                    // initBluetooth or onActivityResult.
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }

            }
        } else { // Scan stop.
            Log.d("Step_1to5", "++++++ Stop BLE Scan ++++++");
            // Returns when the adapter is off, leaving both the scan and any pending timeout
            // untouched; onPause removes the timeout itself for that case.
            if (!bluetoothAdapter.isEnabled()) {
                return;
            }

            // Remove scan timeout check task.
            if (handler != null) {
                // Removed so that stopping early, as from onPause, does not later fire the timeout
                // and navigate away.
                handler.removeCallbacks(scanTimeoutTask);
            }

            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                // leScanner can still be null if the adapter was never enabled while this screen
                // ran.
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
            }

            Log.d("Step_1to5", "------ Stop BLE Scan ------");
        }
    }

    /**
     * Builds the callback used on API 21 and up. onScanResult drops devices whose name is missing
     * or lacks the expected substring, and devices without a scan record. It then reads family and
     * domain from the manufacturer data and adds the device only when family is 0. Batch results
     * and failures are only logged, so after a failure the timeout still fires and, with nothing
     * found, opens the error screen.
     */
    @TargetApi(21)
    private void createScanCallback() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                // Get the BluetoothDevice
                BluetoothDevice device = result.getDevice();
                // This path accepts only names containing "MelbeRel"; the pre-21 callback also
                // accepts "Fujitsu". Devices that advertise no name are always dropped.
                if(device.getName() == null || !device.getName().contains("MelbeRel")) {
                    return;
                }

                ScanRecord record = result.getScanRecord();
                if (record == null) {
                    return;
                }

                // Now we can extract whatever information we need from the scan record
                // and do something with the device
                GattData.ManufacturerType manufacturerWrapper = GattData.findManufacturer(record);
                // Family 0 marks a configurable device, as the debug log below also reports;
                // domain travels with the device into ScannedDevice.
                int family = manufacturerWrapper.getFamily();
                int domain = manufacturerWrapper.getIndex();

                // Logging runs only when AppConfig.isDebug is true.
                if (AppConfig.isDebug) {
                    Log.d("Step_1to5", "Got BLE devices: "
                            + device.getName() + " - " + device.getAddress()
                            + " - Configurable = " + String.valueOf(family == 0)
                            + " - Domain = " + domain);
                }

                ScannedDevice ScannedDevice = new ScannedDevice(device, domain);
                // Ignore not configurable devices.
                if (family == 0 && !foundDevices.contains(ScannedDevice)) {
                    foundDevices.add(ScannedDevice);
                }
            }

            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                for (ScanResult result : results) {
                    Log.i("ScanResult - Results", result.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e("Scan Failed", "Error Code: " + errorCode);
            }
        };
    }
    /**
     * Gets the system adapter and starts scanning if it is on. A null adapter means there is no
     * Bluetooth hardware, so a toast and the error screen follow. In fake mode the scan starts
     * without checking whether the adapter is enabled. If the adapter is off, the system enable
     * request is shown, and onActivityResult continues under request code 1.
     */
    private void initBluetooth() {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Activity_Walkthrough_step_4_new.this, Activity_Walkthrough_step_5_ble_connect_error.class));
            return;
        }

        if (MeshHttpConnector.WITH_FAKE) {
            Log.i("Step_1to5", "Bluetooth fake scan...");
            Toast.makeText(this, "Bluetooth fake scan...", Toast.LENGTH_SHORT).show();
            setScanning(true);
        } else {
            // Check if Bluetooth is enabled. Ask to turn on, if needed.
            if (!bluetoothAdapter.isEnabled()) {

                // ask to turn Bluetooth on.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, /*REQUEST_ENABLE_BT*/1);

            } else {
                // If BT adapter is already there, then scan.
                if (Build.VERSION.SDK_INT >= 21) {
                    // These must be set before setScanning(true), which uses leScanner,
                    // scanSettings and scanFilters on API 21 and up.
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();

                    scanFilters = new ArrayList<>();
                }

                setScanning(true);
            }
        }
    }

    /**
     * Checks location settings only once both location permissions are held. Otherwise
     * checkLocationPermission has just requested them, and onPermissionsGranted calls back in
     * here.
     */
    private void ensureLocationReady() {
        // BLE check.
        if (checkLocationPermission()) {
            ensureLocationEnabled(this);
        }
    }

    /**
     * Returns true only when both fine and coarse location are granted. If not, it shows the
     * system request with the rationale string under request code 101 and returns false.
     */
    @AfterPermissionGranted(/*PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION*/101)
    public boolean checkLocationPermission() {
        // Request the permission
        if(EasyPermissions.hasPermissions(this,
                new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION})) {
            // Already have permission, do the thing

            return true;

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.permission_ble_rationale),
                    /*PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION*/101, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION});

        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Runs the full check again instead of assuming success, since the granted list can hold
        // only one of the two permissions. If one is still missing, checkLocationPermission asks
        // again.
        ensureLocationReady();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // If the user blocked the request for good, only the app settings screen can change it, so
        // a dialog offers that; a plain denial ends this step.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.permission_open_settings_title)
                    .setRationale(R.string.permission_open_settings_rationale)
                    .build().show();
        } else {
            finish();
        }
    }
    // Stops scanning when the scan time is over.
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.isDebug) {
                Log.d("Step_1to5", "scan resulted: " + foundDevices.size());
            }
            // Stops the scan before navigating, so no further results are delivered to this
            // screen.
            setScanning(false);
            if (foundDevices.isEmpty()) {
                startActivity(new Intent(Activity_Walkthrough_step_4_new.this, Activity_Walkthrough_step_5_ble_connect_error.class));
            } else {
                // Send devices to the device list Activity.
                Intent intent = new Intent(Activity_Walkthrough_step_4_new.this, Activity_Walkthrough_step_5_ble_list.class);
                // ScannedDevice is Parcelable, so the list goes as a parcelable list extra.
                intent.putParcelableArrayListExtra("INTENT_EXTRA_DEVICES", foundDevices);

                startActivity(intent);
                finish();
            }
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    if (device.getName() == null || !(device.getName().contains("MelbeRel") || device.getName().contains("Fujitsu"))) {
                        return;
                    }

                    // Now we can extract whatever information we need from the scan record
                    // and do something with the device
                    GattData.ManufacturerType manufacturerWrapper = GattData.findManufacturerWrapper(HuddleScanRecord.parseScanRecord(scanRecord));
                    int family = manufacturerWrapper.getFamily();
                    int domain = manufacturerWrapper.getIndex();

                    if (AppConfig.isDebug) {
                        Log.d("Step_1to5", "Got BLE devices: "
                                + device.getName() + " - " + device.getAddress()
                                + " - Configurable = " + String.valueOf(family == 0)
                                + " - Domain = " + domain);
                    }

                    ScannedDevice ScannedDevice = new ScannedDevice(device, domain);
                    // Ignore not configurable devices.
                    if (family == 0 && !foundDevices.contains(ScannedDevice)) {
                        foundDevices.add(ScannedDevice);
                    }

                }
            };
    /**
     * Reacts to GATT connection broadcasts only while awaitingConnectStatus is true. A broadcast
     * carrying a status of 0 opens the error screen. Whatever the status, the flag is then
     * cleared, so only one broadcast is acted on.
     */
    private class GattStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!awaitingConnectStatus) {
                return;
            }

            // hasExtra is checked first because getIntExtra would return the default 0 for a
            // missing extra, which would otherwise count as a failure.
            if (intent.hasExtra("com.MelbeRel.Huddle.GattConnectService.STATUS")
                    && intent.getIntExtra("com.MelbeRel.Huddle.GattConnectService.STATUS", 0) == 0) {
                startActivity(new Intent(Activity_Walkthrough_step_4_new.this, Activity_Walkthrough_step_5_ble_connect_error.class));
            }
            awaitingConnectStatus = false;
        }
    }
}
