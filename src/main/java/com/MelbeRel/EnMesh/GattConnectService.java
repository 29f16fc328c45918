/*
 * Runs as a started Android service that binds to BluetoothLeService, connects it to the address
 * stored in GattData.deviceAddress, and moves bytes through one GATT characteristic. onCreate
 * registers gattReceiver and starts the asynchronous bind, so gattService stays null until
 * onServiceConnected runs. Connection broadcasts update the shared static isConnected flag.
 * Service discovery selects dataCharacteristic and announces status 1; a disconnect announces
 * status 0 and stops the service. The static helpers build the start intents: intents with an
 * action connect or disconnect, and intents without one write or read dataCharacteristic.
 */
package com.MelbeRel.EnMesh;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.MelbeRel.EnMesh.gatt.GattData;
import com.MelbeRel.EnMesh.huddle.HuddleUuids;

import java.util.List;

public class GattConnectService extends Service {
    /**
     * Set only by gattReceiver from connection broadcasts, and read by onStartCommand to decide
     * whether a connect, disconnect or transfer is allowed.
     */
    public static boolean isConnected = false;
    private final static String INTENT_ACTION_CONNECT = "intent_action_connect";
    private final static String INTENT_ACTION_DISCONNECT = "intent_action_disconnect";
    private final static String INTENT_EXTRA_REQUEST_CODE = "intent_extra_request_code";
    private final static String INTENT_EXTRA_GATT_DATA = "intent_extra_gatt_data";
    private BluetoothLeService gattService;
    /**
     * Assigned only in handleDiscoveredServices, so any write or read requested before discovery
     * finishes is dropped.
     */
    private BluetoothGattCharacteristic dataCharacteristic;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            gattService = ((BluetoothLeService.LocalBinder) service).getService();
            gattService.initialize();

            // Connects as soon as binding completes if startConnect already stored an address.
            // This covers a CONNECT intent that arrived while gattService was still null, which
            // onStartCommand skipped.
            if (!GattData.deviceAddress.isEmpty())
                gattService.connect(GattData.deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            gattService = null;
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_CONNECTED":
                    isConnected = true;
                    break;
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    isConnected = false;
                    // Status 0 tells local listeners the link is gone, and stopSelf then leads to
                    // onDestroy, which unregisters the receiver and unbinds.
                    LocalBroadcastManager.getInstance(GattConnectService.this)
                            .sendBroadcast(new Intent("com.MelbeRel.Huddle.GattConnectService.BROADCAST")
                                    .putExtra("com.MelbeRel.Huddle.GattConnectService.STATUS", 0));
                    stopSelf();
                    break;
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
                    handleDiscoveredServices(gattService.getSupportedGattServices());
                    break;
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE":
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action come from launch, sendData, sendRequestData or
        // sendPendingData, and they reach the characteristic only while connected.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case INTENT_ACTION_CONNECT:
                    if (gattService != null && !isConnected && !GattData.deviceAddress.isEmpty())
                        gattService.connect(GattData.deviceAddress);
                    break;
                case INTENT_ACTION_DISCONNECT:
                    if (isConnected)
                        gattService.disconnect();
                    break;
            }
        } else if (isConnected) {
            writeCharacteristicFromIntent(intent);
        }

        return START_NOT_STICKY;
    }

    /**
     * If the data extra is present, the bytes are written along with the request code, which
     * defaults to -1 when sendData left it out. Otherwise the characteristic is read. For example,
     * sendPendingData with a null payload calls launch, and that intent causes a read.
     */
    private void writeCharacteristicFromIntent(Intent intent) {
        if (dataCharacteristic != null) {
            if (intent.hasExtra(INTENT_EXTRA_GATT_DATA))
                gattService.writeCharacteristic(dataCharacteristic,
                        intent.getIntExtra(INTENT_EXTRA_REQUEST_CODE, -1),
                        intent.getByteArrayExtra(INTENT_EXTRA_GATT_DATA));
            else
                gattService.readCharacteristic(dataCharacteristic);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(gattReceiver, createIntentFilter());
        // BIND_AUTO_CREATE creates BluetoothLeService if it is not already running; the binder
        // arrives later through serviceConnection.
        bindService(new Intent(this, BluetoothLeService.class),
                serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        gattService = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The four actions match the cases handled in gattReceiver; an action missing here would never
     * reach onReceive.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * A null service list is treated as a failed discovery and leads straight to a disconnect.
     */
    private void handleDiscoveredServices(List<BluetoothGattService> supportedGattServices) {
        boolean validService = false;

        if (supportedGattServices == null) {
            gattService.disconnect();
            return;
        }

        // The loop variable hides the gattService field, so gattService inside the loop is a
        // BluetoothGattService. After the loop the name refers to the bound BluetoothLeService
        // again.
        for (BluetoothGattService gattService : supportedGattServices) {
            // Only services whose UUID string HuddleUuids.lookupName recognises, meaning it
            // returns non-null, are searched for the data characteristic.
            if (HuddleUuids.lookupName(gattService.getUuid().toString()) != null) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();

                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    switch (gattCharacteristic.getUuid().toString()) {
                        case "b5ba5323-a902-4ee5-82f2-417da538fc32":
                            // If several recognised services carry this characteristic UUID, the
                            // last one found in iteration order is kept.
                            dataCharacteristic = gattCharacteristic;
                            validService = true;
                            break;
                    }
                }
            }
        }

        // Status 1 is broadcast only when a matching characteristic was found; otherwise the
        // device is disconnected.
        if (validService)
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.MelbeRel.Huddle.GattConnectService.BROADCAST")
                            .putExtra("com.MelbeRel.Huddle.GattConnectService.STATUS", 1));
        else
            gattService.disconnect();
    }

    public static void startConnect(Context context, String deviceAddress) {
        // The address goes into the shared GattData before the intent is sent, so both
        // onStartCommand and onServiceConnected can read it, whichever runs first.
        GattData.deviceAddress = deviceAddress;

        Intent intent = new Intent(context, GattConnectService.class);
        intent.setAction(INTENT_ACTION_CONNECT);
        context.startService(intent);
    }

    public static void startDisconnect(Context context) {
        Intent intent = new Intent(context, GattConnectService.class);
        intent.setAction(INTENT_ACTION_DISCONNECT);
        context.startService(intent);
    }

    public static void launch(Context context) {
        context.startService(new Intent(context, GattConnectService.class));
    }

    public static void sendData(Context context, byte[] gattData) {
        Intent intent = new Intent(context, GattConnectService.class);
        intent.putExtra(INTENT_EXTRA_GATT_DATA, gattData);
        context.startService(intent);
    }

    public static void sendRequestData(Context context, int requestCode, byte[] gattData) {
        Intent intent = new Intent(context, GattConnectService.class);
        intent.putExtra(INTENT_EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(INTENT_EXTRA_GATT_DATA, gattData);
        context.startService(intent);
    }

    public static void sendPendingData(Context context, Pair<Integer, byte[]> pendingData) {
        // A null payload becomes a plain launch, which reads the characteristic when connected.
        // Otherwise first is sent as the request code with second as the bytes to write.
        if (pendingData.second == null)
            launch(context);
        else
            sendRequestData(context, pendingData.first, pendingData.second);
    }
}
