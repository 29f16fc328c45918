/*
 * A bound Android service that owns one Bluetooth LE GATT connection and turns its callbacks into
 * broadcast Intents. Callers bind through LocalBinder and call initialize once to get the adapter
 * and a main-looper Handler, then call connect with a device address. Connection changes, service
 * discovery, reads, notifications and write results each come back as a broadcast carrying one of
 * the ACTION_ constants. writeCharacteristic records a request code that later result broadcasts
 * echo, and close releases the GATT handle, which onUnbind also does.
 */
package com.MelbeRel.EnMesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.MelbeRel.EnMesh.huddle.HuddleUuids;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";




    /**
     * The characteristic whose value broadcastCharacteristic decodes as a flagged integer; values
     * of every other characteristic are sent as raw text and hex.
     */
    public static final UUID SERVICE_UUID = UUID.fromString(HuddleUuids.characteristicUuid);

    public final static String ACTION_GATT_CONNECTED =
            "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_WRITE_RESULT =
            "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT";
    public final static String ACTION_DATA_WRITE_RESULT_EXTRA =
            "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT_EXTRA";
    public final static String ACTION_DATA_READ_RESULT =
            "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT";
    public final static String ACTION_DATA_READ_RESULT_EXTRA =
            "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT_EXTRA";
    public final static String EXTRA_DATA =
            "com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_DATA_IN_BYTE =
            "com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_IN_BYTE";
    public final static String EXTRA_DATA_REQUEST_CODE =
            "com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_REQUEST_CODE";

    protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private Handler handler;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Holds BluetoothProfile state constants written by connect and the GATT callback; its
     * starting value of 0 equals STATE_DISCONNECTED.
     */
    private int connectionState = 0;
    /**
     * Only the code of the most recent writeCharacteristic is held. A second write issued before
     * the first callback arrives makes both results carry the second code.
     */
    private int requestCode;


    /**
     * The same flag goes under both the write and the read extra keys, so a receiver can read it
     * with either key whatever the action.
     */
    private void broadcastResult(final String actionType, boolean result) {
        final Intent intent = new Intent(actionType);
        intent.putExtra(EXTRA_DATA_REQUEST_CODE, requestCode);
        intent.putExtra(ACTION_DATA_WRITE_RESULT_EXTRA, result);
        intent.putExtra(ACTION_DATA_READ_RESULT_EXTRA, result);
        sendBroadcast(intent);
    }

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction(ACTION_GATT_CONNECTED);
                // Discovery starts as soon as the link is up. Its outcome arrives in
                // onServicesDiscovered, which broadcasts only on success, so a failed discovery
                // sends no Intent.
                bluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastAction(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // A successful read is reported as data. Any other status, GATT_FAILURE or not,
            // becomes a false read result carrying the current request code.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                broadcastResult(ACTION_DATA_READ_RESULT, false);
            } else {
                broadcastResult(ACTION_DATA_READ_RESULT, false);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastResult(ACTION_DATA_WRITE_RESULT, true);
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                broadcastResult(ACTION_DATA_WRITE_RESULT, false);
            } else {

                broadcastResult(ACTION_DATA_WRITE_RESULT, false);
            }
        }

        // Notifications reuse the ACTION_DATA_AVAILABLE path of a successful read, so receivers
        // cannot tell the two apart by action.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * For the flagged characteristic with value bytes 01 34 12, bit 0x01 is set, so UINT16 is read
     * little-endian from offset 1, giving 0x1234 and an extra of "4660". For any other
     * characteristic, bytes 48 69 give EXTRA_DATA "Hi" in the platform charset and
     * EXTRA_DATA_IN_BYTE "48 69 ". Null or empty data still sends an Intent with the action and no
     * extras.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (SERVICE_UUID.equals(characteristic.getUuid())) {
            final int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            final int format;
            // Bit 0x01 of the value's flag byte (byte 0) selects a 16-bit value. Otherwise the
            // value is 8 bits.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            final int value = characteristic.getIntValue(format, 1);
            intent.putExtra(EXTRA_DATA, String.valueOf(value));
        } else {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // The capacity is only a starting size; each byte appends three characters, so the
                // builder grows as needed.
                final StringBuilder hex = new StringBuilder(data.length);
                for (byte byteChar : data) {
                    hex.append(String.format(Locale.US, "%02X ", byteChar));
                }
                intent.putExtra(EXTRA_DATA_REQUEST_CODE, requestCode);
                intent.putExtra(EXTRA_DATA, new String(data));
                intent.putExtra(EXTRA_DATA_IN_BYTE, hex.toString());
            }
        }
        sendBroadcast(intent);
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Releasing the GATT handle when clients unbind keeps the connection from outliving the
        // components that used it.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the system has no BluetoothManager or no adapter; until this succeeds,
     * connect returns false and reads and writes do nothing. The Handler is created only on the
     * success path, so connect never posts to a null handler.
     */
    public boolean initialize() {

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            return false;
        }

        handler = new Handler(getApplicationContext().getMainLooper());

        return true;
    }

    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        // For the same address with a live handle, the existing GATT object is reconnected instead
        // of a new one being built, and the result is that object's connect() result.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // The new connection is made on the main looper after close releases any earlier handle.
        // bluetoothGatt therefore still holds the old value or null when connect returns, and
        // changes only once the posted task runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                close();
                // On Lollipop and later the LE transport is requested; if that call throws, the
                // overload without a transport is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    try {
                        bluetoothGatt = device.connectGatt(getApplicationContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } catch (Exception ex) {
                        bluetoothGatt = device.connectGatt(getApplicationContext(), false, gattCallback);
                    }
                else {
                    bluetoothGatt = device.connectGatt(getApplicationContext(), false, gattCallback);
                }
            }
        });

        // The address and CONNECTING state are recorded right away, before the posted task has
        // run.
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        // Only drops the link. The handle stays open so connect can reuse it for the same address,
        // and the callback later reports STATE_DISCONNECTED.
        bluetoothGatt.disconnect();
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, int requestCode, byte[] value) {

        // Silently skipped before initialize or before a handle exists, and then no write result
        // broadcast follows.
        if (bluetoothAdapter == null || bluetoothGatt == null) return;

        this.requestCode = requestCode;
        characteristic.setValue(value);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) return;

        bluetoothGatt.readCharacteristic(characteristic);

    }

    /**
     * Returns null rather than an empty list when there is no handle; services are listed only
     * after discovery has completed.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private; it gives callers in the same package the running service instance to
         * call directly.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

}
