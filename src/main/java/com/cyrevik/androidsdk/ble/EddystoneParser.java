/*
 * Takes the service data for the 0000FEAA UUID out of raw advertising bytes and decodes a matching
 * frame of at least 14 bytes into a TelemetryFrame stamped with local time. It returns null when
 * the record fails to parse or the frame does not match.
 */
package com.cyrevik.androidsdk.ble;

import android.os.ParcelUuid;

public class EddystoneParser {

    private static final ParcelUuid eddystoneUuid =
            ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    public static TelemetryFrame parse(byte[] data) {
        ScanRecord scanRecord = ScanRecord.parseFromBytes(data);

        if (scanRecord == null)
            return null;

        byte[] payload = scanRecord.getServiceData(eddystoneUuid);

        if (payload == null || payload.length < 14 || payload[0] != 0x20
                || payload[1] != 0x00) {
            return null;
        }

        TelemetryFrame frame = new TelemetryFrame();
        frame.timestamp = System.currentTimeMillis();
        // Multi-byte telemetry fields are big-endian.
        frame.voltage = ByteUtils.readUint16(payload[3], payload[2]);
        // Whole degrees come from the signed byte and the fraction from the next byte over 256, so
        // bytes 0x19 and 0x80 give 25.5.
        frame.temperature = payload[4] + (payload[5] & 0xFF) / 256f;
        frame.advertisingCount = ByteUtils.readUint32(payload[9], payload[8],
                payload[7], payload[6]);
        // The 32-bit counter is read in tenths of a second, and integer division drops the
        // remainder.
        frame.secondsSincePowerOn = ByteUtils.readUint32(payload[13],
                payload[12], payload[11], payload[10]) / 10;

        return frame;
    }

    public static class TelemetryFrame {
        public long timestamp;
        public int voltage;
        public double temperature;
        public int advertisingCount;
        public int secondsSincePowerOn;
    }

}
