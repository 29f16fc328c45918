package com.MelbeRel.EnMesh.discovery;

import com.MelbeRel.EnMesh.gatt.MeshDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.common.NetworkHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A discovery reply becomes the device the listener gets; other packets are dropped. */
@RunWith(RobolectricTestRunner.class)
public class UdpDiscoveryTest {
    private final List<MeshDevice> found = new ArrayList<>();

    private boolean receive(String text) {
        UdpDiscovery discovery = new UdpDiscovery(null);
        discovery.setListener(found::add, true);
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return discovery.onPacket(NetworkHelper.toHex(text), new DatagramPacket(bytes, bytes.length));
    }

    @Test
    public void replyBecomesDevice() {
        assertTrue(receive("EG\u0001\u0012\u0034\u0000ver=1,model=\"EMR3000\",fwver=\"1.5.0\",ipaddr=\"192.168.0.1\","
                + "macaddr=\"00:AA:BB:CC:DD:EE\",mesh_id=\"63530012\",srv_type=1\u0000\u0000"));
        MeshDevice device = found.get(0);
        assertEquals("EMR3000", device.model);
        assertEquals("1.5.0", device.fwVersion);
        assertEquals("192.168.0.1", device.ipAddress);
        assertEquals("00:aa:bb:cc:dd:ee", device.macAddress);
        assertEquals("63530012", device.meshId);
        assertTrue(device.meshServer);
    }

    @Test
    public void queryAndOtherPacketsAreDropped() {
        assertFalse(receive("EG\u0000\u0012\u0034"));
        assertFalse(receive("hello, world"));
        assertTrue(found.isEmpty());
    }
}
