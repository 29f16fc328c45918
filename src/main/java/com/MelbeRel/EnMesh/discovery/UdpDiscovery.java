/*
 * Runs discovery as repeated rounds on its own thread. Each round rebinds a UDP socket to local
 * port 10000 with broadcast on and a 2500 ms receive timeout, sends one query carrying a fresh
 * four-hex-digit session key, then reads replies until the timeout, a close or a stop. Each reply
 * is hex-encoded, kept only if it starts with the configured reply prefix, and its text body is
 * parsed into a MeshDevice for the listener. stopDiscovery, called from another thread, clears the
 * volatile flags and closes the socket, which unblocks a pending receive so the loop ends.
 */
package com.MelbeRel.EnMesh.discovery;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.MelbeRel.EnMesh.gatt.MeshDevice;

import app.common.AppConfig;
import app.common.NetworkHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Background thread that sends its query to AppConfig.discoveryHost:discoveryPort (by default a
 * broadcast to port 10000) and listens on port 10000. It repeats rounds until stopDiscovery().
 */
public class UdpDiscovery extends Thread {
    private DiscoveryListener listener;
    private WifiManager wifiManager;
    private DatagramSocket socket;
    /**
     * Checked at each step of run and in the receive loop; volatile so a stop from another thread
     * is seen.
     */
    private volatile boolean running;
    /**
     * Set true once a query is sent and cleared only by stopDiscovery, after which the receive
     * loop exits following the packet in hand.
     */
    private volatile boolean scanning;
    private String sessionKey;
    /**
     * Incremented after every round, including rounds that failed with an IOException, but not
     * when a stop arrives during the send.
     */
    private int round;
    private boolean sendDone;

    /**
     * When true, the null end-of-round callback is suppressed; device callbacks still arrive.
     */
    private boolean oneShot = false;

    public UdpDiscovery(WifiManager wifiManager) {
        this.scanning = false;
        this.socket = null;
        this.sessionKey = "";
        this.round = 0;
        this.sendDone = false;
        this.wifiManager = wifiManager;
        this.running = true;
    }

    /**
     * Closing the socket makes a blocked receive throw SocketException, so the thread ends without
     * waiting out the 2500 ms timeout.
     */
    public void stopDiscovery() {
        this.running = false;
        this.scanning = false;
        if (this.socket != null) {
            this.socket.close();
        }
    }

    public int getRound() {
        return this.round;
    }

    public void setListener(DiscoveryListener discoveryListener, boolean skip) {
        this.listener = discoveryListener;
        oneShot = skip;
    }

    @Override
    public void run() {
        while (this.running) {
            try {
                this.sendDone = false;
                // The previous round's socket must be closed to free port 10000; otherwise the
                // bind below fails with an IOException, which is handled at the bottom of the
                // loop.
                if (this.socket != null) {
                    this.socket.close();
                }
                Log.d("UdpDiscovery", "send discovery... " + this.round + "1");
                // Binding the fixed port means the query leaves from 10000, so replies sent back
                // to the source port land on this socket.
                this.socket = new DatagramSocket(10000);
                this.socket.setBroadcast(true);
                this.socket.setSoTimeout(2500);
                sendDiscovery(this.socket);
                // stopDiscovery may have run during the send; continue then skips round++ and the
                // while check ends the loop.
                if (this.running) {
                    this.scanning = true;
                    this.sendDone = true;
                    Log.d("UdpDiscovery", "send discovery done");
                    receiveResponses(this.socket);
                    Log.d("UdpDiscovery", "receive discovery done");
                    if (this.running) {
                        // An interrupt during the pause closes the socket and ends the thread at
                        // once.
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            if (this.socket != null) {
                                this.socket.close();
                                this.socket = null;
                                return;
                            }
                            return;
                        }
                        // Null here marks the end of a round for the listener rather than a
                        // device.
                        if (listener != null && !oneShot) {
                            Log.d("UdpDiscovery", "three" + listener.toString() + " " + oneShot);
                            listener.onDeviceFound(null);
                        }
                    }
                } else {
                    continue;
                }
            } catch (IOException ex) {
                Log.d("UdpDiscovery", "four" + ex.toString());
            }
            this.round++;
        }
        // Releases the port once the loop exits.
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }

    /**
     * Two random bytes, each as two lowercase hex digits, so the result is always four characters;
     * e.g. 10 and 171 give "0a" and "ab", so "0aab".
     */
    private String randomHex() {
        Random random = new Random();
        String hex1 = Integer.toHexString(random.nextInt(256));
        if (hex1.length() == 1) {
            hex1 = "0".concat(hex1);
        }
        String hex2 = Integer.toHexString(random.nextInt(256));
        if (hex2.length() == 1) {
            hex2 = "0".concat(hex2);
        }
        return hex1 + hex2;
    }

    /**
     * Send errors are swallowed, so the round still listens even if nothing went out; only a
     * failed host lookup throws.
     */
    private void sendDiscovery(DatagramSocket datagramSocket) throws UnknownHostException {
        if (!this.running) {
            return;
        }
        this.sessionKey = randomHex();
        String msg = NetworkHelper.fromHex(AppConfig.discoveryQueryPrefix + this.sessionKey);
        InetAddress broadcast = InetAddress.getByName(AppConfig.discoveryHost);
        // ISO-8859-1 maps each char from U+0000 to U+00FF to a single byte.
        byte[] bytes = msg.getBytes(StandardCharsets.ISO_8859_1);
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, broadcast, AppConfig.discoveryPort);
        try {
            datagramSocket.send(packet);
        } catch (Exception e) {
        }
    }

    // Reads replies until the socket times out or is closed, or scanning stops.
    private void receiveResponses(DatagramSocket datagramSocket) throws IOException {
        if (datagramSocket.isClosed()) {
            return;
        }
        // One buffer is reused for every packet; a datagram longer than 1024 bytes is cut to that
        // length.
        byte[] buf = new byte[1024];
        Log.d("UdpDiscovery", "===Scan Start=== " + this.round);
        try {
            while (true) {
                if (!this.running) {
                    break;
                }
                DatagramPacket data = new DatagramPacket(buf, buf.length);
                datagramSocket.receive(data);
                // Decoded with the platform default charset before hex encoding.
                String recvData = new String(data.getData(), 0, data.getLength());
                handleResponse(recvData, data);
                if (!this.scanning) {
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
        } catch (SocketException e2) {
        }
        Log.d("UdpDiscovery", "===ScanEnd=== " + this.round);
    }

    /**
     * Hex-encodes the received text so its start can be compared with the hex reply prefix.
     */
    private void handleResponse(String hexResponse, DatagramPacket packet) {
        onPacket(NetworkHelper.toHex(hexResponse), packet);
    }

    /**
     * Works on the raw packet text, not the hex form. The first six and last two characters are
     * dropped, so input under eight characters is rejected; e.g. a 13-character reply yields
     * characters 6 through 10 as the body.
     */
    private boolean parseAndDispatch(String hexResponse, DatagramPacket packet) {
        String body;
        try {
            String prefix = new String(packet.getData(), 0, packet.getLength());
            String s = new String(prefix.getBytes(), "UTF-8");
            if (s.length() < 8) {
                return false;
            }
            body = s.substring(6, s.length() - 2);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        MeshDevice device = parseDeviceData(body);
        // running is checked so no device reaches the listener after a stop.
        if (listener != null && running) {
            listener.onDeviceFound(device);
        }
        return true;
    }

    /**
     * Quotes are removed and the text is split into comma-separated key=value pairs; e.g.
     * ver="2",srv_type=1,macaddr=AB gives version "2", macAddress "ab" and meshServer true.
     */
    public static MeshDevice parseDeviceData(String deviceData) {
        Log.i("UdpDiscovery", "parseResultData: " + deviceData);
        String[] parts = deviceData.replace("\"", "").split(",");
        Map<String, String> deviceMap = new HashMap<>();
        boolean isServer = false;
        for (int i = 0; i < parts.length; i++) {
            String[] tempArray = parts[i].split("=");
            Log.i("UdpDiscovery", "temp: " + parts[i]);
            // Only a pair with exactly one "=" keeps its value; "a", "a=" and "a=b=c" all map the
            // key to "". A later duplicate key replaces an earlier one.
            if (tempArray.length == 0) {
                continue;
            }
            if (tempArray.length == 2) {
                deviceMap.put(tempArray[0], tempArray[1]);
            } else {
                deviceMap.put(tempArray[0], "");
            }
        }
        // Absent keys yield null, which replaces the MeshDevice defaults below; only the MAC
        // address falls back to "".
        String version = deviceMap.get("ver");
        String meshId = deviceMap.get("mesh_id");
        String model = deviceMap.get("model");
        String fwVer = deviceMap.get("fwver");
        String ip = deviceMap.get("ipaddr");
        String macValue = deviceMap.get("macaddr");
        String mac = macValue == null ? "" : macValue.toLowerCase();
        // Only the exact value "1" marks a server.
        if (deviceMap.containsKey("srv_type") && deviceMap.get("srv_type").toString().equals("1")) {
            isServer = true;
        }

        MeshDevice meshDevice = new MeshDevice();
        meshDevice.version = version;
        meshDevice.model = model;
        meshDevice.fwVersion = fwVer;
        meshDevice.ipAddress = ip;
        meshDevice.macAddress = mac;
        meshDevice.meshId = meshId;
        meshDevice.meshServer = isServer;
        return meshDevice;
    }

    /**
     * Matches when the first six hex characters equal AppConfig.discoveryReplyPrefix, ignoring case.
     * Shorter input never matches.
     */
    private boolean isDiscoveryReply(String hexResponse) {
        if (hexResponse.length() >= 6) {
            return hexResponse.substring(0, 6).compareToIgnoreCase(AppConfig.discoveryReplyPrefix) == 0;
        }
        return false;
    }

    /**
     * True only when the hex form has the reply prefix and the raw text is long enough to hold a
     * body.
     */
    boolean onPacket(String hexResponse, DatagramPacket packet) {
        if (!isDiscoveryReply(hexResponse)) {
            return false;
        }
        if (!parseAndDispatch(hexResponse, packet)) {
            return false;
        }
        return true;
    }
}
