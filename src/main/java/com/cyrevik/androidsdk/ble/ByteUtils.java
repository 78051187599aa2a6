/*
 * Builds unsigned little-endian integers by masking each byte to 0-255 before shifting, so
 * readUint16(0x34, 0x12) gives 0x1234.
 */
package com.cyrevik.androidsdk.ble;

public class ByteUtils {

    private static int toUnsigned(byte i) {
        return i & 0xFF;
    }

    public static int readUint16(byte a, byte b) {
        return toUnsigned(a) + (toUnsigned(b) << 8);
    }

    public static int readUint32(byte a, byte b, byte c, byte d) {
        return toUnsigned(a) + (toUnsigned(b) << 8) + (toUnsigned(c) << 16)
                + (toUnsigned(d) << 24);
    }
}
