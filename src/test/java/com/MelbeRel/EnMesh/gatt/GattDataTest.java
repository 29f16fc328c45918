/*
 * Checks the byte packets GattData builds for the wizard's BLE writes. A field is its code byte
 * followed by the value's bytes, and coded settings are mapped to wire numbers. A long value is
 * split into chunks closed by a 0xB0 terminator, and a command is a fixed seven-byte header plus
 * one byte. Each test first sets the static GattData fields it reads, because that state is
 * shared.
 */
package com.MelbeRel.EnMesh.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class GattDataTest {

    @Test
    public void fieldPacketIsCodeThenValueBytes() {
        GattData.loginUsername = "admin";
        assertArrayEquals(new byte[]{0x27, 'a', 'd', 'm', 'i', 'n'}, GattData.loginUsernameBytes());
        // An empty value still gives a one-byte packet holding just the field code.
        GattData.loginUsername = "";
        assertArrayEquals(new byte[]{0x27}, GattData.loginUsernameBytes());
    }

    @Test
    public void codedFieldsMapToTheirWireValues() {
        int[] wire = new int[6];
        for (int type = 0; type <= 5; type++) {
            GattData.wanType = type;
            byte[] packet = GattData.wanTypeBytes();
            assertEquals(0x13, packet[0]);
            wire[type] = packet[1];
        }
        // 2 and anything outside 0-4 go out as 0x03.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 3}, wire);

        GattData.wanPppoeConnectType = 0;
        // The PPPoE connect type goes out swapped: 0 is sent as 0x02 and 1 as 0x01.
        assertArrayEquals(new byte[]{0x20, 0x02}, GattData.pppoeConnectTypeBytes());
        GattData.wanPppoeConnectType = 1;
        assertArrayEquals(new byte[]{0x20, 0x01}, GattData.pppoeConnectTypeBytes());
    }

    @Test
    public void longFieldIsSentIn19ByteChunksThenTerminator() {
        // 40 bytes give chunks of 19, 19 and 2 value bytes, each behind the code 0x12, then the
        // terminator: 4 packets. Chunk 3 holds bytes 38 and 39, 'C' and 'D'.
        String location = "0123456789abcdefghijklmnopqrstuvwxyzABCD"; // 40 bytes
        GattData.deviceLocation = location;
        byte[][] packets = GattData.deviceLocationBytes();

        assertEquals(4, packets.length);
        assertEquals(0x12, packets[0][0]);
        assertArrayEquals(location.substring(0, 19).getBytes(), Arrays.copyOfRange(packets[0], 1, 20));
        assertEquals(20, packets[1].length);
        assertArrayEquals(new byte[]{0x12, 'C', 'D'}, packets[2]);
        assertArrayEquals(new byte[]{(byte) 0xB0, 0x12}, packets[3]);

        // An empty value sends no data chunk, only the terminator [0xB0, 0x1A].
        GattData.wanPppoePassword = "";
        assertArrayEquals(new byte[][]{{(byte) 0xB0, 0x1A}}, GattData.pppoePasswordBytes());
    }

    @Test
    public void commandIsSevenByteHeaderThenCommandByte() {
        // The header is ASCII "A111111" (0x41, then six 0x31). 0x3E and 0x41 are the command
        // bytes.
        assertArrayEquals(new byte[]{0x41, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x3e}, GattData.queryReloadingConnectStatusBytes());
        assertArrayEquals(new byte[]{0x41, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x41}, GattData.queryVpnSupportBytes());
    }
}
