/*
 * Keeps router settings in process-wide static fields and turns them into byte packets for a GATT
 * link. A setting packet is one code byte followed by the value's text bytes. Longer values pass
 * through splitChunks and encodeChunks, which yield several packets ended by a terminator, so
 * those encoders return byte[][]. Query commands instead append one type byte to the fixed header.
 * Encoders read the fields at call time, so values must be assigned first, and resetConfig
 * restores defaults between runs. findManufacturer maps manufacturer ids found in a scan record to
 * a family and index pair.
 */
package com.MelbeRel.EnMesh.gatt;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.util.Log;

import com.MelbeRel.EnMesh.huddle.HuddleScanRecord;

import app.common.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class GattData {

	/*
	 * HEADER
	 */

	private static final byte[] header = new byte[] { 0x41, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31 };


	/**
	 * Strings start empty, not null. Each encoder calls getBytes on its field, so setting a field
	 * to null makes its encoder throw.
	 */
	public static String deviceAddress = "";
	public static String loginUsername = "";

	public static String loginPassword = "";
	public static String deviceLocation = "";
	/**
	 * The default 2 is not a case in wanTypeBytes, so it takes the default branch and is sent as
	 * 0x03.
	 */
	public static int wanType = 2;
	public static String wanStaticIp = "";
	public static String wanStaticMask = "";
	public static String wanStaticGateway = "";
	public static String wanStaticDns1 = "";
	public static String wanStaticDns2 = "";
	public static String wanPppoeUsername = "";
	public static String wanPppoePassword = "";

	/**
	 * Only 0 changes the PPPoE byte, to 0x02; this default 1, like any other value, is sent as
	 * 0x01.
	 */
	public static int wanPppoeConnectType = 1;
	public static String wanWlanSsid = "";
	public static String wanWlanPassword = "";
	public static String countryCode = "";
	public static String reservedString = "";
	public static String meshId = "";
	public static String meshPassword = "";
	public static String mesh5gChannel = "";
	public static String meshUid = "";
	public static String timeZoneId = "";


	public static String wanPptpUsername = "";
	public static String wanPptpPassword = "";
	public static String wanPptpGateway = "";
	/**
	 * Kept as text and sent as its character bytes, so "0" goes out as the single byte 0x30, not
	 * 0x00.
	 */
	public static String wanPptpConnectType = "0";
	public static String wanPptpIpaddress = "";
	public static String wanPptpSubnetmask = "";
	public static String wanPptpDefaultgateway = "";


	public static String wanL2tpUsername = "";
	public static String wanL2tpPassword = "";
	public static String wanL2tpGateway = "";
	/**
	 * Uses the same text encoding as the PPTP connect type; it is read by l2tpConnectTypeBytes and
	 * reset to "0".
	 */
	public static String wanL2pConnectType = "0";
	public static String wanL2tpIpaddress = "";
	public static String wanL2tpSubnetmask = "";
	public static String wanL2tpDefaultgateway = "";

	/**
	 * Restores the settings to their initial values, including wanType 2, PPPoE type 1 and both
	 * tunnel connect types "0". deviceAddress, loginUsername, meshUid and reservedString are left
	 * as they are.
	 */
	public static void resetConfig() {
		loginPassword = "";
		deviceLocation = "";
		wanType = 2;
		wanStaticIp = "";
		wanStaticMask = "";
		wanStaticGateway = "";
		wanStaticDns1 = "";
		wanStaticDns2 = "";
		wanPppoeUsername = "";
		wanPppoePassword = "";
		wanPppoeConnectType = 1;
		wanWlanSsid = "";
		wanWlanPassword = "";
		countryCode = "";
		meshId = "";
		meshPassword = "";
		mesh5gChannel = "";
		timeZoneId = "";


		wanPptpUsername = "";
		wanPptpPassword = "";
		wanPptpGateway = "";
		wanPptpConnectType = "0";
		wanPptpIpaddress = "";
		wanPptpSubnetmask = "";
		wanPptpDefaultgateway = "";




		wanL2tpUsername = "";
		wanL2tpPassword = "";
		wanL2tpGateway = "";
		wanL2pConnectType = "0";
		wanL2tpIpaddress = "";
		wanL2tpSubnetmask = "";
		wanL2tpDefaultgateway = "";
	}

	/*
	 * DATA - Login Username
	 */
	public static byte[] loginUsernameBytes() {
		// Builds one packet: 0x27, then the whole username in the platform default charset, with
		// no chunking or length limit. An empty username yields just the code byte, because
		// concatBytes skips an empty payload.
		byte code = (byte) 0x27;
		byte[] payload = loginUsername.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - Login Password
	 */
	public static byte[] loginPasswordBytes() {
		// Sent in one packet like the username, so a long password makes a single long packet
		// rather than 19-byte chunks.
		byte code = (byte) 0x11;
		byte[] payload = loginPassword.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - Device Location
	 */
	public static byte[][] deviceLocationBytes() {
		// Chunked: a 25-byte location gives {0x12 + 19 bytes}, {0x12 + 6 bytes} and then the
		// terminator {0xB0, 0x12}.
		byte code = (byte) 0x12;
		return encodeChunks(code, splitChunks(deviceLocation));
	}


	/*
	 * DATA - PPPoE Connect Type
	 */
	public static byte[] pppoeConnectTypeBytes() {
		byte code = (byte) 0x20;
		byte connectType = 0x01;
		// Always a two-byte packet {0x20, type}; for example, wanPppoeConnectType 0 gives {0x20,
		// 0x02}.
		switch (wanPppoeConnectType) {
			case 0:
				connectType = 0x02;
				break;
		}
		return packetOf(code, connectType);
	}

	/*
	 * DATA - WAN Type
	 */
	public static byte[] wanTypeBytes() {
		byte code = (byte) 0x13;
		byte type = 0x03;
		// Field values 0, 1, 3 and 4 are each sent as one more than themselves, so wanType 3 gives
		// {0x13, 0x04}. The value 2 and every unlisted value fall through to 0x03.
		switch (wanType) {
			case 0:
				type = 0x01;
				break;
			case 1:
				type = 0x02;
				break;
			case 3:
				type = 0x04;
				break;
			case 4:
				type = 0x05;
				break;
		}
		return packetOf(code, type);
	}

	/*
	 * DATA - WAN Static IP
	 */
	public static byte[] wanStaticIpBytes() {
		byte code = (byte) 0x14;
		byte[] payload = wanStaticIp.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - WAN Static Mask
	 */
	public static byte[] wanStaticMaskBytes() {
		byte code = (byte) 0x15;
		byte[] payload = wanStaticMask.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - WAN Static Gateway
	 */
	public static byte[] wanStaticGatewayBytes() {
		byte code = (byte) 0x16;
		byte[] payload = wanStaticGateway.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - WAN Static DNS1
	 */
	public static byte[] wanStaticDns1Bytes() {
		// DNS entries, like the other static-address fields, each travel in one unchunked packet.
		byte code = (byte) 0x17;
		byte[] payload = wanStaticDns1.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - WAN Static DNS2
	 */
	public static byte[] wanStaticDns2Bytes() {
		byte code = (byte) 0x18;
		byte[] payload = wanStaticDns2.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - PPPoE Username
	 */
	public static byte[][] pppoeUsernameBytes() {
		// Username and password use chunking, so any length is accepted. An empty value still
		// sends the terminator {0xB0, 0x19} on its own.
		byte code = (byte) 0x19;
		return encodeChunks(code, splitChunks(wanPppoeUsername));
	}

	/*
	 * DATA - PPPoE Password
	 */
	public static byte[][] pppoePasswordBytes() {
		byte code = (byte) 0x1A;
		return encodeChunks(code, splitChunks(wanPppoePassword));
	}



	public static byte[][] pptpUsernameBytes() {
		byte code = (byte) 0x28;
		// Debug log tags are the code bytes in decimal, with 0x28 being 40; the username itself is
		// written to the log.
		if(AppConfig.isDebug) Log.e("40", wanPptpUsername);
		return encodeChunks(code, splitChunks(wanPptpUsername));
	}

	public static byte[][] pptpPasswordBytes() {
		byte code = (byte) 0x29;
		// The password is masked in the log; only "***" is written.
		if(AppConfig.isDebug) Log.e("41", "***");
		return encodeChunks(code, splitChunks(wanPptpPassword));
	}

	public static byte[] pptpGatewayBytes() {
		// Gateway and the other PPTP addresses are single, unchunked packets, with codes 0x2a to
		// 0x2e.
		byte code = (byte) 0x2a;
		if(AppConfig.isDebug) Log.e("42", wanPptpGateway);
		byte[] payload = wanPptpGateway.getBytes();
		return packetWithPayload(code, payload);
	}
	
	/**
	 * Sent as text like the other connect-type fields, so "0" becomes {0x2b, 0x30}.
	 */
	public static byte[] pptpConnectTypeBytes() {
		byte code = (byte) 0x2b;
		if(AppConfig.isDebug) Log.e("43", wanPptpConnectType);
		byte[] payload = wanPptpConnectType.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] pptpIpaddressBytes() {
		byte code = (byte) 0x2c;
		if(AppConfig.isDebug) Log.e("44", wanPptpIpaddress);
		byte[] payload = wanPptpIpaddress.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] pptpSubnetmaskBytes() {
		byte code = (byte) 0x2d;
		if(AppConfig.isDebug) Log.e("45", wanPptpSubnetmask);
		byte[] payload = wanPptpSubnetmask.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] pptpDefaultgatewayBytes() {
		byte code = (byte) 0x2e;
		if(AppConfig.isDebug) Log.e("46", wanPptpDefaultgateway);
		byte[] payload = wanPptpDefaultgateway.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] pptpEnableFlagBytes() {
		// The payload is always 0x02, whatever the PPTP fields hold; it carries no field value.
		byte code = (byte) 0x36;
		if(AppConfig.isDebug) Log.e("54", "0x02");
		byte payload = 0x02;
		return packetOf(code, payload);
	}
	
	
	
	
	//L2TP
	public static byte[][] l2tpUsernameBytes() {
		// L2TP mirrors PPTP field by field with codes 0x2f to 0x35, chunking only the username and
		// password. The log tags are again the codes in decimal.
		byte code = (byte) 0x2f;
		if(AppConfig.isDebug) Log.e("47", wanL2tpUsername);
		return encodeChunks(code, splitChunks(wanL2tpUsername));
	}

	public static byte[][] l2tpPasswordBytes() {
		byte code = (byte) 0x30;
		if(AppConfig.isDebug) Log.e("48", "***");
		return encodeChunks(code, splitChunks(wanL2tpPassword));
	}

	public static byte[] l2tpGatewayBytes() {
		byte code = (byte) 0x31;
		if(AppConfig.isDebug) Log.e("49", wanL2tpGateway);
		byte[] payload = wanL2tpGateway.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] l2tpConnectTypeBytes() {
		byte code = (byte) 0x32;
		if(AppConfig.isDebug) Log.e("50", wanL2pConnectType);
		byte[] payload = wanL2pConnectType.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] l2tpIpaddressBytes() {
		byte code = (byte) 0x33;
		if(AppConfig.isDebug) Log.e("51", wanL2tpIpaddress);
		byte[] payload = wanL2tpIpaddress.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] l2tpSubnetmaskBytes() {
		byte code = (byte) 0x34;
		if(AppConfig.isDebug) Log.e("52", wanL2tpSubnetmask);
		byte[] payload = wanL2tpSubnetmask.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] l2tpDefaultgatewayBytes() {
		byte code = (byte) 0x35;
		if(AppConfig.isDebug) Log.e("53", wanL2tpDefaultgateway);
		byte[] payload = wanL2tpDefaultgateway.getBytes();
		return packetWithPayload(code, payload);
	}
	
	public static byte[] l2tpEnableFlagBytes() {
		// Constant 0x02 payload under code 0x37, as with the PPTP enable flag.
		byte code = (byte) 0x37;
		if(AppConfig.isDebug) Log.e("55", "0x02");
		byte payload = 0x02;
		return packetOf(code, payload);
	}
	

	/*
	 * DATA - WLAN SSID
	 */
	public static byte[][] wlanSsidBytes() {
		byte code = (byte) 0x1B;
		return encodeChunks(code, splitChunks(wanWlanSsid));
	}

	/*
	 * DATA - WLAN Password
	 */
	public static byte[][] wlanPasswordBytes() {
		byte code = (byte) 0x1C;
		return encodeChunks(code, splitChunks(wanWlanPassword));
	}

	/*
	 * DATA - the Wi-Fi network the wizard sets: its SSID, then its password
	 */
	public static byte[][] encodeExtraNetworks() {
		// Each run keeps its own terminator. A 5-byte SSID and a 25-byte password give {0x1B + 5},
		// {0xB0, 0x1B}, {0x1C + 19}, {0x1C + 6} and {0xB0, 0x1C}, which is five packets.
		byte[][] ssid = wlanSsidBytes();
		byte[][] password = wlanPasswordBytes();
		// copyOf pads the array with nulls up to the combined length, and arraycopy then fills
		// those slots with the password packets.
		byte[][] packets = Arrays.copyOf(ssid, ssid.length + password.length);
		System.arraycopy(password, 0, packets, ssid.length, password.length);
		return packets;
	}

	/*
	 * DATA - Time Zone (the id in the router's time-zone list)
	 */
	public static byte[] encodeTimeZone() {
		// Sent as a single packet, not chunked; the id goes out as its text bytes.
		byte code = (byte) 0x24;
		byte[] payload = timeZoneId.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - Country Code
	 */
	public static byte[] countryCodeBytes() {
		byte code = (byte) 0x21;
		byte[] payload = countryCode.getBytes();
		return packetWithPayload(code, payload);
	}

	
	/*
	 * DATA - Mesh ID
	 */
	public static byte[] meshIdBytes() {
		// Mesh values go in single packets with no chunking, unlike the Wi-Fi SSID and password.
		byte code = (byte) 0x1D;
		byte[] payload = meshId.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - Mesh Password
	 */
	public static byte[] meshPasswordBytes() {
		// A mesh password of any length becomes one packet of 1 plus its byte length.
		byte code = (byte) 0x1E;
		byte[] payload = meshPassword.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * DATA - Mesh 5G Channel
	 */
	public static byte[] mesh5gChannelBytes() {
		byte code = (byte) 0x1F;
		byte[] payload = mesh5gChannel.getBytes();
		return packetWithPayload(code, payload);
	}

	/*
	 * CMD - code followed by a 0x01 flag
	 */
	public static byte[] flag34Bytes() {
		// The number in each name is the code byte read as a signed decimal: 0x22 is 34 and 0xB3
		// is -77. Each packet is two bytes, the code followed by 0x01.
		byte code = (byte) 0x22;
		byte flag = 0x01;
		return packetOf(code, flag);
	}

	public static byte[] flag35Bytes() {
		byte code = (byte) 0x23;
		byte flag = 0x01;
		return packetOf(code, flag);
	}

	public static byte[] wifiReloadBytes() {
		byte code = (byte) 0xB2;
		byte flag = 0x01;
		return packetOf(code, flag);
	}

	public static byte[] flagNeg77Bytes() {
		byte code = (byte) 0xB3;
		byte flag = 0x01;
		return packetOf(code, flag);
	}





	/*
	 * CMD - header followed by a single command byte
	 */
	public static byte[] queryMeshRoleBytes() {
		// A command is the 7-byte header with one byte appended, 8 bytes in all.
		byte type = (byte) 0x31;
		return packetWithValue(header, type);
	}

	public static byte[] queryConnectStatusBytes() {
		byte type = (byte) 0x32;
		return packetWithValue(header, type);
	}

	public static byte[] queryReloadingConnectStatusBytes() {
		byte type = (byte) 0x3e;
		return packetWithValue(header, type);
	}

	public static byte[] queryMeshIdBytes() {
		byte type = (byte) 0x33;
		return packetWithValue(header, type);
	}

	public static byte[] queryMeshPasswordBytes() {
		byte type = (byte) 0x34;
		return packetWithValue(header, type);
	}

	public static byte[] queryMeshChannelBytes() {
		byte type = (byte) 0x35;
		return packetWithValue(header, type);
	}

	public static byte[] querySsidLengthBytes() {
		byte type = (byte) 0x38;
		return packetWithValue(header, type);
	}

	public static byte[] queryUidBytes() {
		byte type = (byte) 0x40;
		return packetWithValue(header, type);
	}

	public static byte[] queryPasswordLengthBytes() {
		byte type = (byte) 0x39;
		return packetWithValue(header, type);
	}

	public static byte[] querySsidBytes() {
		byte type = (byte) 0x36;
		return packetWithValue(header, type);
	}

	public static byte[] queryPasswordBytes() {
		byte type = (byte) 0x37;
		return packetWithValue(header, type);
	}

	public static byte[] queryCountryCodeBytes() {
		byte type = (byte) 0x3a;
		return packetWithValue(header, type);
	}

	public static byte[] queryWanTypeBytes() {
		byte type = (byte) 0x3b;
		return packetWithValue(header, type);
	}

	public static byte[] queryWanPortBytes() {
		byte type = (byte) 0x3c;
		return packetWithValue(header, type);
	}

	public static byte[] queryVpnSupportBytes() {
		byte type = (byte) 0x41;
		return packetWithValue(header, type);
	}

	/*
	 * PROTOCOL HELPERS
	 */

	private static byte[] packetWithPayload(byte code, byte[] payload) {
		// Puts the code byte first and the payload after it; a null or empty payload leaves a
		// one-byte packet.
		byte[] a = {code};
		byte[] b = payload;
		byte[] packet = concatBytes(a, b);
		return packet;
	}

	private static byte[] packetWithValue(byte[] data, byte value) {
		// The shared header is only read: concatBytes copies it into a new stream, so each query
		// gets a fresh array and header stays unchanged.
		byte[] a = data;
		byte[] b = {value};
		byte[] packet = concatBytes(a, b);
		return packet;
	}

	private static byte[] packetOf(byte code, byte data) {
		// Always two bytes: code, then data.
		byte[] a = {code};
		byte[] b = {data};
		byte[] packet = concatBytes(a, b);
		return packet;
	}

	private static byte[] concatBytes(byte[] a, byte[] b) {
		// Returns a new array holding a followed by b. A null or empty side is skipped, so two
		// nulls give an empty array.
		ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();

		// The catch is needed because OutputStream.write(byte[]) declares IOException;
		// ByteArrayOutputStream writes to memory and does not throw it.
		try {
			//Write data to our ByteArrayOutputStream
			if (a != null && a.length != 0) outputBytes.write(a);
			if (b != null && b.length != 0) outputBytes.write(b);
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] outputArray = outputBytes.toByteArray();
		return outputArray;
	}

	// One packet per chunk, followed by an 0xB0 terminator carrying the prefix
	private static byte[][] encodeChunks(byte prefix, List<byte[]> byteArr) {
		// Holds one slot per chunk plus one for the terminator; with no chunks, the result holds
		// only the terminator.
		byte[][] packets = new byte[byteArr.size() + 1][];
		for (int i = 0; i < byteArr.size(); i++) {
			byte[] packet = packetWithPayload(prefix, byteArr.get(i));
			packets[i] = packet;
		}
		// The terminator names the field that just ended, for example {0xB0, 0x1A} after the PPPoE
		// password chunks.
		packets[byteArr.size()] = packetOf((byte) 0xB0, prefix);
		return packets;
	}

	private static List<byte[]> splitChunks(String str) {
		byte[] source = str.getBytes();
		// With the one code byte added, each chunk packet is at most 20 bytes.
		final int CHUNK_SIZE = 19;

		int sourceByteLength = source.length;
		int offset = 0;
		int i = 0;

		List<byte[]> byteArr = new ArrayList<byte[]>();
		// For example, 40 bytes give chunks at offsets 0, 19 and 38, of 19, 19 and 2 bytes; an
		// empty string gives no chunks. Chunks count bytes, so a multi-byte character can be split
		// across two packets.
		while (offset < sourceByteLength) {
			byte[] b = Arrays.copyOfRange(source, offset, Math.min(sourceByteLength, offset + CHUNK_SIZE));
			// i always equals the list size here, so add(i, b) appends.
			byteArr.add(i, b);
			offset = offset + CHUNK_SIZE;
			i = i + 1;
		}
		return byteArr;
	}

	/**
	 * Returns null; GattRequest.Builder.addRequestWithAck queues this as the data of an extra
	 * pair.
	 */
	public static byte[] nullPacket() {
		return null;
	}

	/**
	 * Family and index taken from a manufacturer id in a scan record; the keys of
	 * manufacturerTypes show how ids map to them.
	 */
	public static class ManufacturerType {
		private int family;
		private int index;
		/**
		 * Argument order is (index, family): the first argument is stored as index.
		 */
		public ManufacturerType(int data, int family) {
			this.family = family;
			this.index = data;
		}

		public int getFamily() {
			return family;
		}

		public int getIndex() {
			return index;
		}
	}

	/*
	 * HELPERS
	 */

	private static final HashMap<Integer, ManufacturerType> manufacturerTypes = new HashMap<>();

	static {
		// Each key's high byte is the family and its low byte the index, so 0x0103 maps to index
		// 3, family 1. Only these ten ids are recognised.
		manufacturerTypes.put(0x0000, new ManufacturerType(0x00, 0x00));
		manufacturerTypes.put(0x0001, new ManufacturerType(0x01, 0x00));
		manufacturerTypes.put(0x0002,  new ManufacturerType(0x02, 0x00));
		manufacturerTypes.put(0x0003,  new ManufacturerType(0x03, 0x00));
		manufacturerTypes.put(0x0004,  new ManufacturerType(0x04, 0x00));

		manufacturerTypes.put(0x0100, new ManufacturerType(0x00, 0x01));
		manufacturerTypes.put(0x0101, new ManufacturerType(0x01, 0x01));
		manufacturerTypes.put(0x0102,  new ManufacturerType(0x02, 0x01));
		manufacturerTypes.put(0x0103,  new ManufacturerType(0x03, 0x01));
		manufacturerTypes.put(0x0104,  new ManufacturerType(0x04, 0x01));

	}

	@TargetApi (Build.VERSION_CODES.LOLLIPOP)
	public static ManufacturerType findManufacturer(ScanRecord scanRecord) {
		// HashMap iteration order is unspecified, so when a record carries more than one listed
		// id, which one is returned is not fixed.
		for (Map.Entry<Integer, ManufacturerType> entry : manufacturerTypes.entrySet()) {
			// getManufacturerSpecificData returns null when the record has no data for that id, so
			// a non-null result means the id is present.
			byte manufacturerData[] = scanRecord.getManufacturerSpecificData(entry.getKey());
			if (manufacturerData != null) return entry.getValue();
		}
		// A fresh pair with index 0 and family 0 is returned when no listed id is present; id
		// 0x0000 maps to the same values.
		return new ManufacturerType(0, 0);
	}


	public static ManufacturerType findManufacturerWrapper(HuddleScanRecord scanRecord) {
		// Runs the same search over HuddleScanRecord without an API-level annotation; any non-null
		// result for an id counts as a match.
		for (Map.Entry<Integer, ManufacturerType> entry : manufacturerTypes.entrySet()) {
			byte manufacturerData[] = scanRecord.getManufacturerData(entry.getKey());
			if (manufacturerData != null) return entry.getValue();
		}
		return new ManufacturerType(0, 0);
	}


	/**
	 * Builds a multi-line dump of the login, static and PPPoE WAN, Wi-Fi and mesh fields; PPTP,
	 * L2TP, time zone and reservedString are not included.
	 */
	public static String toStringFull() {
		return "GattData[" +
				"\ndeviceAddress = " + deviceAddress +
				"\nlogin_username = " + loginUsername +
				"\nlogin_password = " + loginPassword +
				"\ndevice_location = " + deviceLocation +
				"\nwan_type = " + wanType +
				"\nwan_static_ip = " + wanStaticIp +
				"\nwan_static_mask = " + wanStaticMask +
				"\nwan_static_gateway = " + wanStaticGateway +
				"\nwan_static_dns1 = " + wanStaticDns1 +
				"\nwan_static_dns2 = " + wanStaticDns2 +
				"\nwan_pppoe_username = " + wanPppoeUsername +
				"\nwan_pppoe_password = " + wanPppoePassword +
				"\nwan_pppoe_connect_type = " + wanPppoeConnectType +
				"\nwan_wlan_ssid = " + wanWlanSsid +
				"\nwan_wlan_password = " + wanWlanPassword +
				"\ncountry_code = " + countryCode +
				"\nmesh_id = " + meshId +
				"\nmesh_password = " + meshPassword +
				"\nmesh_5g_channel = " + mesh5gChannel +
				"\nmesh_uid = " + meshUid +
				"\n]";
	}


	public static String toStringWan() {
		// A WAN-only dump that adds the PPTP and L2TP fields toStringFull leaves out.
		return "GattData[" +
				"\nwan_type = " + wanType +
				"\nwan_static_ip = " + wanStaticIp +
				"\nwan_static_mask = " + wanStaticMask +
				"\nwan_static_gateway = " + wanStaticGateway +
				"\nwan_static_dns1 = " + wanStaticDns1 +
				"\nwan_static_dns2 = " + wanStaticDns2 +
				"\nwan_pppoe_username = " + wanPppoeUsername +
				"\nwan_pppoe_password = " + wanPppoePassword +
				"\nwan_pppoe_connect_type = " + wanPppoeConnectType +
				"\nwan_pptp_username = " + wanPptpUsername +
				"\nwan_pptp_password = " + wanPptpPassword +
				"\nwan_pptp_gateway = " + wanPptpGateway +
				"\nwan_pptp_connect_type = " + wanPptpConnectType +
				"\nwan_pptp_ipaddress = " + wanPptpIpaddress +
				"\nwan_pptp_subnetmask = " + wanPptpSubnetmask +
				"\nwan_pptp_defaultgateway = " + wanPptpDefaultgateway +


				"\nwan_l2tp_username = " + wanL2tpUsername +
				"\nwan_l2tp_password = " + wanL2tpPassword +
				"\nwan_l2tp_gateway = " + wanL2tpGateway +
				"\nwan_l2p_connect_type = " + wanL2pConnectType +
				"\nwan_l2tp_ipaddress = " + wanL2tpIpaddress +
				"\nwan_l2tp_subnetmask = " + wanL2tpSubnetmask +
				"\nwan_l2tp_defaultgateway = " + wanL2tpDefaultgateway +
				"\n\n]";
	}



}
