package com.cyrevik.androidsdk.net;

import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers which campaign regions are in range. evaluate gives 2 when a region comes into range
 * (display), 1 while it stays in range (display only when the listener asks for it) and 0 when
 * it is out of range (nothing).
 */
public class BeaconLimiter {
    private final Map<String, Boolean> inRange = new HashMap<>();

    public int evaluate(BeaconRegion region, boolean nowInRange) {
        // put stores the new state and returns the old one; null means the region was never seen
        // and counts as out of range.
        Boolean wasInRange = inRange.put(region.id, nowInRange);
        if (!nowInRange) {
            // Being stored as out of range makes the next sighting return 2 again.
            return 0;
        }
        return wasInRange != null && wasInRange ? 1 : 2;
    }

    public void clear() {
        inRange.clear();
    }
}
