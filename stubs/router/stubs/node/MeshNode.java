/*
 * Stand-in for a mesh node in setup mode (a device, not rebuilt): it advertises over Bluetooth LE
 * and answers the setup wizard's GATT writes and reads. The app is not changed for it: a test (or
 * an example run) joins it to Robolectric's Bluetooth shadows with attach(), after which the app's
 * own BLE scan finds it and BluetoothLeService's connectGatt reaches it.
 *
 *   MeshNode node = new MeshNode();          // factory state; change fields before attach()
 *   node.ispType = "PPPoE"; node.attach();
 *   ... run the wizard ...
 *   assertEquals("Kitchen", node.settings.get(MeshNode.LOCATION));
 *
 * Wire form (what the app writes; see gatt.GattData): a field is [code][value], a long field comes
 * in chunks under the same code closed by [0xB0, code]; a command is "A111111" + one byte, and its
 * answer is what the next read returns. As on a real characteristic, a read otherwise returns the
 * last value written (so a command the node does not know reads back as its own echo).
 */
package stubs.node;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class MeshNode {
    public static final UUID SERVICE = UUID.fromString("ea991ec7-5b7e-4a9c-896c-f8a5e4c9e738");
    public static final UUID DATA = UUID.fromString("b5ba5323-a902-4ee5-82f2-417da538fc32");
    // field codes (GattData)
    public static final int LOGIN_PASSWORD = 0x11, LOCATION = 0x12, WAN_TYPE = 0x13, PPPOE_USER = 0x19,
            PPPOE_PASSWORD = 0x1A, WLAN_SSID = 0x1B, WLAN_PASSWORD = 0x1C, MESH_ID = 0x1D, MESH_PASSWORD = 0x1E,
            MESH_CHANNEL = 0x1F, COUNTRY = 0x21, TIME_ZONE = 0x24, LOGIN_USER = 0x27;
    private static final java.util.List<Integer> CHUNKED = Arrays.asList(LOCATION, PPPOE_USER, PPPOE_PASSWORD,
            WLAN_SSID, WLAN_PASSWORD, 0x28, 0x29, 0x2F, 0x30);
    private static final byte[] HEADER = "A111111".getBytes(StandardCharsets.US_ASCII);
    /** WAN type values of field 0x13: 1 static, 2 PPPoE, 3 DHCP, 4 PPTP, 5 L2TP. */
    private static final String[] WAN_TYPES = {"", "Static", "PPPoE", "DHCP", "PPTP", "L2TP"};

    // the device
    public String name = "MelbeRel EnMesh-3F2A", address = "8E:DC:96:00:10:01", uid = "CD34ef5";
    public int regularDomain = 2;                 // advertised in the manufacturer id (family 0 = in setup)
    public boolean powered = true, wanCable = true, pptp = true, l2tp = true;
    public long bootMillis = 40000;               // from applying a mesh join until the node is in the mesh
    /** The Internet line on the WAN port: the WAN type it needs, and the PPPoE account it accepts. */
    public String ispType = "DHCP", ispUser = "", ispPassword = "";
    /** The mesh this node can hear (a satellite joins only with its ID and password). */
    public String meshInRange = "", meshInRangePassword = "";
    /** Applied settings by field code (factory: DHCP WAN, its own Wi-Fi, its own new mesh). */
    public final Map<Integer, String> settings = new HashMap<>();
    /** Written but not yet applied. */
    public final Map<Integer, String> pending = new HashMap<>();
    public String role = "", wanApplied = "DHCP";
    public boolean configured, connected;
    public long joinedAt = -1;                    // uptime when the mesh join completes; -1 none

    private final Map<Integer, Integer> readCursor = new HashMap<>();
    private final Map<Integer, Boolean> chunkOpen = new HashMap<>();
    private BluetoothDevice device;

    public MeshNode() {
        settings.put(WAN_TYPE, "3");
        settings.put(WLAN_SSID, "EnMesh-3F2A");
        settings.put(WLAN_PASSWORD, "k7Pq2Xw9mB4tR8sV3nL6yH1c");
        settings.put(MESH_ID, "60512873");
        settings.put(MESH_PASSWORD, "QX7RBN2LKD4F");
        settings.put(MESH_CHANNEL, "36");
        settings.put(COUNTRY, "840");
        settings.put(LOGIN_USER, "admin");
        settings.put(LOGIN_PASSWORD, "emradmin");
    }

    /** Joins the node to the shadows: Bluetooth on, advertising every second, GATT connections to it. */
    public MeshNode attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        advertise(adapter);
        return this;
    }

    private void advertise(final BluetoothAdapter adapter) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (powered && adapter.getBluetoothLeScanner() != null)
                    for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult());
                main.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /** Flags, complete name, manufacturer data under id family * 0x100 + regular domain. */
    private ScanResult scanResult() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        int id = (configured ? 0x100 : 0) + regularDomain;
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2); ad.write(0x01); ad.write(0x06);
        ad.write(n.length + 1); ad.write(0x09); ad.write(n, 0, n.length);
        ad.write(4); ad.write(0xFF); ad.write(id & 0xFF); ad.write(id >> 8); ad.write(configured ? 1 : 0);
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -52, SystemClock.elapsedRealtimeNanos());
    }

    private void onConnect(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.setValue(new byte[] {0});
        service.addCharacteristic(data);
        link.addDiscoverableService(service);
        link.setGattCallback(new Link(link.getGattCallback()));
        if (powered)   // the link comes up a moment later, as over the air
            new Handler(Looper.getMainLooper()).postDelayed(() -> link.notifyConnection(address), 300);
    }

    /** Sits between the shadow gatt and the app's callback: a write is answered before the app hears of it. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] reply = receive(c.getValue());
            if (reply != null)
                c.setValue(reply);
            app.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(gatt, c, value, status);
        }
    }

    /** One write from the app; returns what the characteristic reads afterwards (null: the written value). */
    public synchronized byte[] receive(byte[] w) {
        if (w.length == HEADER.length + 1 && Arrays.equals(Arrays.copyOf(w, HEADER.length), HEADER))
            return command(w[HEADER.length] & 0xFF);
        int code = w[0] & 0xFF;
        String value = new String(w, 1, w.length - 1, StandardCharsets.UTF_8);
        if (code == 0xB0) {                       // end of a chunked field (alone: the field is empty)
            if (!Boolean.TRUE.equals(chunkOpen.put(w[1] & 0xFF, false)))
                pending.put(w[1] & 0xFF, "");
        } else if (w.length == 2 && w[1] == 1 && (code == 0x22 || code == 0x23 || code == 0xB2 || code == 0xB3)) {
            apply(code);
        } else if (CHUNKED.contains(code) && Boolean.TRUE.equals(chunkOpen.get(code))) {
            pending.put(code, pending.get(code) + value);
        } else {
            pending.put(code, value);
            chunkOpen.put(code, CHUNKED.contains(code));
        }
        return null;
    }

    /** 0xB2 WAN settings, 0x22 mesh join, 0x23 system settings, 0xB3 apply and leave setup mode. */
    private void apply(int flag) {
        for (Map.Entry<Integer, String> e : pending.entrySet())
            settings.put(e.getKey(), e.getKey() == WAN_TYPE ? "" + (int) e.getValue().charAt(0) : e.getValue());
        pending.clear();
        chunkOpen.clear();
        if (flag == 0xB2)
            wanApplied = WAN_TYPES[Integer.parseInt(settings.get(WAN_TYPE))];
        if (flag == 0x22)
            joinedAt = settings.get(MESH_ID).equals(meshInRange) && settings.get(MESH_PASSWORD).equals(meshInRangePassword)
                    ? SystemClock.uptimeMillis() + bootMillis : -1;
        if (flag == 0xB3)
            configured = true;
    }

    public boolean internet() {
        return wanCable && ispType.equals(wanApplied) && (!ispType.equals("PPPoE")
                || ispUser.equals(settings.get(PPPOE_USER)) && ispPassword.equals(settings.get(PPPOE_PASSWORD)));
    }

    private byte[] command(int c) {
        switch (c) {
            case 0x3C: return new byte[] {(byte) (wanCable ? 0 : 1)};         // WAN port: 01 = nothing plugged in
            case 0x31: role = "master"; return new byte[] {1};                  // be the mesh's main node
            case 0x32: return new byte[] {(byte) (internet() ? 1 : 0)};        // Internet reachable
            case 0x3E: return new byte[] {(byte) (joinedAt >= 0 && SystemClock.uptimeMillis() >= joinedAt ? 1 : 0)};
            case 0x41: return new byte[] {(byte) (4 + (pptp ? 2 : 0) + (l2tp ? 1 : 0))};  // bits 1 PPTP 2 L2TP
            case 0x38: return length(WLAN_SSID);
            case 0x36: return chunk(WLAN_SSID);
            case 0x39: return length(WLAN_PASSWORD);
            case 0x37: return chunk(WLAN_PASSWORD);
            case 0x33: return text(current(MESH_ID));
            case 0x34: return text(current(MESH_PASSWORD));
            case 0x35: return text(current(MESH_CHANNEL));
            case 0x3A: return text(current(COUNTRY));
            case 0x40: return text(uid);
            default: return null;
        }
    }

    private byte[] length(int field) {
        readCursor.put(field, 0);
        return new byte[] {(byte) text(current(field)).length};
    }

    /** The value in pieces of 21 bytes; past its end a single 0 byte. */
    private byte[] chunk(int field) {
        byte[] all = text(current(field));
        int from = readCursor.get(field);
        readCursor.put(field, Math.min(all.length, from + 21));
        return from >= all.length ? new byte[] {0} : Arrays.copyOfRange(all, from, Math.min(all.length, from + 21));
    }

    /** A setting as the node holds it now: the value written last, applied or not. */
    public String current(int field) {
        return pending.containsKey(field) ? pending.get(field) : settings.get(field);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
