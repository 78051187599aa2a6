/*
 * Turns a 2, 4 or 16-byte service UUID from advertising data into a ParcelUuid. The short forms
 * are placed into the Bluetooth base UUID, and a null array or any other length throws
 * IllegalArgumentException.
 */
package com.cyrevik.androidsdk.ble;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Reads 16, 32 and 128-bit Bluetooth UUIDs from little-endian advertising bytes.
 */
public class BluetoothUuid {
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    public static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length == 16) {
            // Little-endian, so the first eight bytes hold the low half of the UUID and the last
            // eight the high half.
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buf.getLong(0);
            long msb = buf.getLong(8);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid;
        if (length == 2) {
            shortUuid = ByteUtils.readUint16(uuidBytes[0], uuidBytes[1]);
        } else if (length == 4) {
            shortUuid = ByteUtils.readUint32(uuidBytes[0], uuidBytes[1], uuidBytes[2], uuidBytes[3]) & 0xFFFFFFFFL;
        } else {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }
        // The short value fills the top 32 bits, where the base has zeros: a value of 0x180F gives
        // 0000180F-0000-1000-8000-00805F9B34FB.
        long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
        return new ParcelUuid(new UUID(msb, BASE_UUID.getLeastSignificantBits()));
    }
}
