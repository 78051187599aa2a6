// Stand-in for Play services' GeofencingEvent: read from the intent GeofencingApi sends.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "gms.location.geofence.transition";
    static final String EXTRA_IDS = "gms.location.geofence.ids";
    static final String EXTRA_LOCATION = "gms.location.geofence.location";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                // A rebuilt fence carries only its request id, and its region and transition types
                // stay unset.
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        location = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        // An error here means only that the transition extra is missing.
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
