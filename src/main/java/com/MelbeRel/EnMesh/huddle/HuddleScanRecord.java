package com.MelbeRel.EnMesh.huddle;

import android.os.Build;
import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a BluetoothLE scan record from Bluetooth LE scan.
 */
public final class HuddleScanRecord
{

    private final List<ParcelUuid> serviceUuids;

    private final Map<ParcelUuid, byte[]> serviceData;

    private final SparseArray<byte[]> manufacturerData;

    private final int flags;

    private final String deviceName;

    private final int txPowerLevel;

    private final byte[] rawBytes;

    public byte[] getManufacturerData(int manufacturerId){
        return manufacturerData == null ? null : manufacturerData.get(manufacturerId);
    }

    /**
     * Parsed fields may be absent: serviceUuids is null when none were advertised, and after a
     * failed parse every parsed field holds its "not present" value.
     */
    private HuddleScanRecord(
            List<ParcelUuid> serviceUuids,
            SparseArray<byte[]> manufacturerData,
            Map<ParcelUuid, byte[]> serviceData,
            int flags,
            int txPowerLevel,
            String deviceName,
            byte[] bytes)
    {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.deviceName = deviceName;
        this.flags = flags;
        this.txPowerLevel = txPowerLevel;
        this.rawBytes = bytes;
    }

    /**
     * Parses the raw bytes of a Bluetooth LE advertisement and scan response.
     * <p>
     * Multi-byte values are read in little-endian byte order.
     *
     * @param scanRecord The scan record of Bluetooth LE advertisement and scan response.
     */
    public static HuddleScanRecord parseScanRecord(byte[] scanRecord)
    {
        // A null record gives null, not an empty HuddleScanRecord.
        if (scanRecord == null)
        {
            return null;
        }

        int currentPos = 0;
        // -1 and Integer.MIN_VALUE below mark "not present"; the failure path returns the same
        // values.
        int advertiseFlag = -1;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        String localName = null;
        int txPowerLevel = Integer.MIN_VALUE;

        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();

        // ArrayMap exists only from API 19, so older devices use HashMap.
        Map<ParcelUuid, byte[]> serviceData = android.os.Build.VERSION.SDK_INT < 19 ? new HashMap<ParcelUuid, byte[]>() : new ArrayMap<ParcelUuid, byte[]>();

        try
        {
            // Each structure is [length][type][data]; length counts the type byte but not itself.
            // For example, bytes 02 01 06 give length 2, type 0x01 and one data byte, 0x06.
            while (currentPos < scanRecord.length)
            {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length ends the significant part; any trailing padding is not read.
                if (length == 0)
                {
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = length - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType)
                {
                    case 0x01:
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case 0x02: // 16-bit service UUIDs
                    case 0x03:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 2,
                                serviceUuids);
                        break;
                    case 0x04: // 32-bit service UUIDs
                    case 0x05:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 4,
                                serviceUuids);
                        break;
                    case 0x06: // 128-bit service UUIDs
                    case 0x07:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 16,
                                serviceUuids);
                        break;
                    case 0x08: // Local name
                    case 0x09:
                        localName = new String(extractBytes(scanRecord, currentPos, dataLength));
                        break;
                    case 0x0A: // Tx power level
                        // Tx power is a signed byte, so it is kept without masking; 0xF4 gives
                        // -12.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 0x16: // Service data, keyed by a 16-bit UUID
                        // The first two data bytes are the UUID, and the remaining dataLength - 2
                        // bytes are its payload.
                        ParcelUuid serviceUuid = UuidParser.parseUuidFrom(extractBytes(scanRecord, currentPos, 2));
                        serviceData.put(serviceUuid,
                                extractBytes(scanRecord, currentPos + 2, dataLength
                                        - 2));
                        break;
                    case 0xFF: // Manufacturer Specific data
                        // The ID is little-endian: data bytes 0x4C 0x00 give 0x004C.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                        manufacturerData.put(manufacturerId,
                                extractBytes(scanRecord, currentPos + 2, dataLength - 2));
                        break;
                    default:
                        // Just ignore, we don't handle such data type.
                        break;
                }
                // Advances by the declared length for every type, so unknown types are skipped
                // whole.
                currentPos += dataLength;
            }

            // Callers get null, not an empty list, when no service UUIDs were present.
            if (serviceUuids.isEmpty())
            {
                serviceUuids = null;
            }
            return new HuddleScanRecord(serviceUuids, manufacturerData, serviceData,
                    advertiseFlag, txPowerLevel, localName, scanRecord);
        }
        catch (Exception e)
        {
            Log.e("HuddleScanRecord", "unable to parse scan record: " + Arrays.toString(scanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            return new HuddleScanRecord(null, null, null, -1, Integer.MIN_VALUE, null, scanRecord);
        }
    }

    // Parse service UUIDs.
    private static int parseServiceUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength,
                                         List<ParcelUuid> serviceUuids)
    {
        while (dataLength > 0)
        {
            ParcelUuid parcelUuid = null;
            parcelUuid = UuidParser.parseUuidFrom(extractBytes(scanRecord, currentPos, uuidLength));

            serviceUuids.add(parcelUuid);
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    // Helper method to extract bytes from byte array.
    private static byte[] extractBytes(byte[] scanRecord, int start, int length)
    {
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

}
