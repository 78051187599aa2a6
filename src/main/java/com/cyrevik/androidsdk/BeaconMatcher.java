/*
 * Picks the first beacon whose label equals an identifier of some trigger and whose proximity
 * satisfies that trigger's proximity code. It checks triggers in order and, for each one, beacons
 * in map order.
 */
package com.cyrevik.androidsdk;

import android.support.v4.util.ArrayMap;

import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction.BeaconTrigger;

public class BeaconMatcher {
    public static Beacon findMatchingBeacon(BeaconTrigger[] triggers, ArrayMap<String, Beacon> beacons) {
        for (BeaconTrigger trigger : triggers) {
            for (Beacon beacon : beacons.values()) {
                int length = trigger.identifiers.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    String identifier = trigger.identifiers[i];
                    if (!identifier.equals(beacon.getLabel()) || !isInRange(beacon, trigger.proximity)) {
                        i++;
                    } else {
                        return beacon;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Trigger code 1 admits only proximity 0, code 5 admits proximity 0 or 1, and any other code
     * admits up to 2. Beacons with more than 3 misses never match.
     */
    private static boolean isInRange(Beacon beacon, int distance) {
        int required = 2;
        if (distance == 1) {
            required = 0;
        } else if (distance == 5) {
            required = 1;
        }
        return beacon.getProximity() <= required && beacon.missCount <= 3;
    }
}
