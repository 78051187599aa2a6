package com.cyrevik.androidsdk.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Averages the last RSSI samples of each beacon and turns the average into a proximity zone
 * (0 immediate, 1 near, 2 far, -1 unknown) with RssiMath.
 */
public class RssiSmoother {
    private static final int WINDOW = 5;

    private static class Samples {
        /**
         * A ring buffer of the last WINDOW readings; the oldest is overwritten once it is full.
         */
        final int[] rssi = new int[WINDOW];
        int count;
        int next;
        int txPower;
        int zone = -1;
    }

    private final Map<String, Samples> samples = new HashMap<>();

    /**
     * @param txPower the beacon's calibrated power at 0 m
     */
    public void addSample(String key, int rssi, int txPower) {
        Samples s = samples.get(key);
        if (s == null) {
            s = new Samples();
            samples.put(key, s);
        }
        s.rssi[s.next] = rssi;
        s.next = (s.next + 1) % WINDOW;
        // Until the buffer is full, slots 0 to count-1 hold every sample, so the average never
        // reads an empty slot.
        s.count = Math.min(s.count + 1, WINDOW);
        // The latest calibrated power replaces any earlier one.
        s.txPower = txPower;
    }

    public void recalculate(String key) {
        Samples s = samples.get(key);
        if (s == null || s.count == 0) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < s.count; i++) {
            sum += s.rssi[i];
        }
        // Example: -60, -62 and -65 average to -62.33, rounded to -62.
        int average = Math.round((float) sum / s.count);
        // The zone changes only here; addSample alone leaves getSmoothedValue as it was.
        s.zone = RssiMath.proximityZone(RssiMath.distanceFromRssi(average, s.txPower));
    }

    public int getSmoothedValue(String key) {
        Samples s = samples.get(key);
        return s == null ? -1 : s.zone;
    }
}
