package com.cyrevik.androidsdk.net;

public class RssiMath {

    /**
     * Returns the proximity zone for a given distance in meters.
     *
     * -1: unknown
     * 0: immediate (<= 0.5m)
     * 1: near (0.5 - 5m)
     * 2: far (> 5m)
     */
    public static int proximityZone(double distance) {
        // Negative distance is the unknown marker.
        if (distance < 0) {
            return -1;
        } else if (distance <= 0.5) {
            return 0;
        } else if (distance <= 5) {
            return 1;
        }

        return 2;
    }

    /**
     * Returns the rssi value a beacon calibrated to {@code txPower}
     * would emit at {@code distance}.
     */
    public static int expectedRssi(double distance, int txPower) {
        // Free-space model: 20·log10(d) dB loss from txPower, e.g. txPower -59 at 10 m gives -79.
        // Distance 0 gives Infinity, and the int cast yields Integer.MAX_VALUE.
        return (int) (txPower - (20.0 * Math.log10(distance)));
    }

    /**
     * Returns the difference of 2 rssi values.
     */
    public static int rssiDelta(int rssi1, int rssi2) {
        return rssi2 - rssi1;
    }

    /**
     * Estimates the distance from a measured rssi and the calibrated tx power.
     *
     * @param rssi measured signal strength
     * @param txPower the beacon's power at 0 m (the caller adds 41 to its 1 m calibration)
     * @return distance
     */
    public static double distanceFromRssi(int rssi, int txPower) {
        // The -41 takes the 1 m path loss off txPower again: a beacon calibrated to -59 at 1 m is
        // passed as -18, and rssi -79 then gives 10^((-18 + 79 - 41)/20) = 10 m.
        return Math.pow(10d, ((double) txPower - rssi - 41) / (10 * 2.0));
    }

}
