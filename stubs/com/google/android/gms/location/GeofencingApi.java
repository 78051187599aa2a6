// Stand-in for Play services' geofencing: follows the platform's GPS updates and fires the registered PendingIntent on enter, exit and dwell.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Play services watches fences with its own location sources, but here each PendingIntent gets one
 * GPS listener that asks for every update. Its fences are checked only when a GPS fix arrives, so
 * an exit, a dwell or an expiry is noticed only at the next fix, and nothing happens without one.
 */
public class GeofencingApi {

    private final Map<PendingIntent, Registration> registrations = new HashMap<>();

    private final class Registration implements LocationListener {
        final Context context;
        final PendingIntent pendingIntent;
        final Map<String, CircularFence> fences = new LinkedHashMap<>();

        Registration(Context context, PendingIntent pendingIntent) {
            this.context = context;
            this.pendingIntent = pendingIntent;
        }

        @Override
        public void onLocationChanged(Location location) {
            List<String> entered = new ArrayList<>(), exited = new ArrayList<>(), dwelt = new ArrayList<>();
            long now = SystemClock.elapsedRealtime();
            synchronized (GeofencingApi.this) {
            for (Iterator<CircularFence> it = fences.values().iterator(); it.hasNext(); ) {
                CircularFence fence = it.next();
                if (fence.expiresAt > 0 && now > fence.expiresAt) {
                    it.remove();
                    continue;
                }
                boolean inside = contains(fence, location);
                if (inside && !Boolean.TRUE.equals(fence.inside)) {
                    fence.enteredAt = now;
                    fence.dwelt = false;
                    if ((fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                        entered.add(fence.requestId);
                    }
                } else if (!inside && Boolean.TRUE.equals(fence.inside)
                        && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exited.add(fence.requestId);
                }
                fence.inside = inside;
                if (inside && !fence.dwelt && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) != 0
                        && now - fence.enteredAt >= fence.loiteringDelay) {
                    fence.dwelt = true;
                    dwelt.add(fence.requestId);
                }
            }
            }
            fire(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
            fire(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
            fire(Geofence.GEOFENCE_TRANSITION_DWELL, dwelt, location);
        }

        void fire(int transition, List<String> ids, Location location) {
            if (ids.isEmpty()) {
                return;
            }
            Intent event = new Intent();
            event.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            event.putExtra(GeofencingEvent.EXTRA_IDS, ids.toArray(new String[0]));
            event.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                pendingIntent.send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                remove(pendingIntent);
            }
        }
    }

    private static boolean contains(CircularFence fence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude, fence.longitude, distance);
        return distance[0] <= fence.radius;
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Registration registration = registrations.get(pendingIntent);
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (registration == null) {
            registration = new Registration(client.getContext(), pendingIntent);
            registrations.put(pendingIntent, registration);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, registration, Looper.getMainLooper());
        }
        Location location = LocationServices.FusedLocationApi.getLastLocation(client);
        List<String> entered = new ArrayList<>(), exited = new ArrayList<>();
        for (Geofence geofence : request.getGeofences()) {
            CircularFence fence = (CircularFence) geofence;
            fence.expiresAt = fence.duration < 0 ? 0 : SystemClock.elapsedRealtime() + fence.duration;
            registration.fences.put(fence.requestId, fence);
            if (location != null) {
                fence.inside = contains(fence, location);
                fence.enteredAt = SystemClock.elapsedRealtime();
                // Only the ENTER and EXIT bits of the initial trigger act here, and a DWELL bit
                // has no effect; dwell is reported only by later fixes.
                if (fence.inside && (request.getInitialTrigger() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(fence.requestId);
                } else if (!fence.inside && (request.getInitialTrigger() & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exited.add(fence.requestId);
                }
            }
        }
        registration.fire(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
        registration.fire(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        remove(pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private synchronized void remove(PendingIntent pendingIntent) {
        Registration registration = registrations.remove(pendingIntent);
        if (registration != null) {
            ((LocationManager) registration.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(registration);
        }
    }
}
