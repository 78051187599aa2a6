package com.cyrevik.androidsdk.ble;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class ScanRecord {

    // Flags of the advertising data.
    private final int advertiseFlags;

    private final List<ParcelUuid> serviceUuids;

    // Service data, key is UUID, value is service data.
    private final Map<ParcelUuid, byte[]> serviceData;

    // Local name of the Bluetooth LE device.
    private final String deviceName;

    // TX power level field of the advertising data.
    private final int txPowerLevel;

    // Raw bytes of scan record.
    private final byte[] bytes;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData,
                       Map<ParcelUuid, byte[]> serviceData, int advertiseFlags,
                       int txPowerLevel, String localName, byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.deviceName = localName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
        this.bytes = bytes;
    }

    private final SparseArray<byte[]> manufacturerData;


    /**
     * Parse service UUIDs.
     */
    private static int parseServiceUuids(byte[] scanRecord, int currentPos,
                                         int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
        // A dataLength that is not a multiple of uuidLength makes the last read run past the field
        // into the next bytes or out of range.
        while (dataLength > 0) {
            byte[] uuidBytes = extractBytes(scanRecord, currentPos,
                    uuidLength);
            serviceUuids.add(BluetoothUuid.parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    /**
     * Parse scan record bytes to {@link com.cyrevik.androidsdk.ble.ScanRecord}.
     * <p>
     * All numerical multi-byte entities and values shall use little-endian <strong>byte</strong>
     * order.
     *
     * @param scanRecord raw advertising bytes
     * @return Parsed record or null if parsing failed
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        int advertiseFlag = -1;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        String localName = null;
        int txPowerLevel = Integer.MIN_VALUE;

        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
        Map<ParcelUuid, byte[]> serviceData = new android.support.v4.util.ArrayMap<ParcelUuid, byte[]>();

        try {
            // Each AD structure is [length][type][data], where length counts the type byte plus
            // the data.
            while (currentPos < scanRecord.length) {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length marks the end of significant data; the trailing padding is
                // ignored.
                if (length == 0) {
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = length - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case 0x01:
                        // Reads one byte even when dataLength is 0; an index past the end is
                        // caught below.
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                        // The returned position is ignored because currentPos is advanced by
                        // dataLength after the switch.
                        parseServiceUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case 0x04: // Partial list of 32 bit service UUIDs
                    case 0x05: // Complete list of 32 bit service UUIDs
                        parseServiceUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                        parseServiceUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case 0x08: // Short local device name
                    case 0x09: // Complete local device name
                        localName = new String(
                                extractBytes(scanRecord, currentPos, dataLength));
                        break;
                    case 0x0A: // TX Power Level
                        // Kept signed, since TX power is a signed dBm value.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 0x16: // service data
                        // Only 16-bit service data UUIDs are read; the first 2 data bytes are the
                        // UUID and the rest is the payload.
                        ParcelUuid serviceDataUuid = BluetoothUuid.parseUuidFrom(
                                extractBytes(scanRecord, currentPos, 2));
                        byte[] serviceDataArray = extractBytes(scanRecord, currentPos + 2,
                                dataLength - 2);
                        // A repeated UUID in one packet replaces the earlier service data.
                        serviceData.put(serviceDataUuid, serviceDataArray);
                        break;
                    case 0xFF: // Manufacturer Specific data
                        // Manufacturer ID is little-endian, e.g. bytes 0x4C,0x00 give 0x004C.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) +
                                (scanRecord[currentPos] & 0xFF);
                        byte[] manufacturerDataBytes = extractBytes(scanRecord, currentPos + 2,
                                dataLength - 2);
                        manufacturerData.put(manufacturerId, manufacturerDataBytes);
                        break;
                    default:
                        break;
                }

                currentPos += dataLength;
            }

            // An empty UUID list is stored as null instead of an empty list.
            return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids,
                    manufacturerData, serviceData, advertiseFlag, txPowerLevel, localName, scanRecord);
        } catch (Exception e) {
            Log.e("ScanRecord", "unable to parse scan record: " + Arrays.toString(scanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            return null;
        }
    }

    // Extract bytes from scan record bytes.
    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        // A negative length throws NegativeArraySizeException, and a range past the end throws
        // from arraycopy; both are caught by the caller.
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    /**
     * Returns the service data byte array associated with the {@code serviceUuid}. Returns
     * {@code null} if the {@code serviceDataUuid} is not found.
     */
    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        if (serviceDataUuid == null) {
            return null;
        }
        return serviceData.get(serviceDataUuid);
    }


    @Override
    public String toString() {
        return "ScanRecord [mAdvertiseFlags=" + advertiseFlags
                + ", mServiceUuids=" + serviceUuids + ", mTxPowerLevel="
                + txPowerLevel + ", mDeviceName=" + deviceName + "]";
    }

}
