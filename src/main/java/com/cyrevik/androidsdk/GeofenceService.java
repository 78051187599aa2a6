/*
 * Keeps Play services geofences registered around the device for campaign targets, and turns
 * geofence intents into tracked events and campaign actions. onCreate connects a GoogleApiClient.
 * onConfigLoaded passes the target map to reloadGeofences, which, once connected, has
 * registerGeofences clear the fences tied to this service's PendingIntent. It then adds the
 * nearest targets plus a reload fence, or only a centroid reload fence when no last location is
 * known. Events come back to BeaconService with the geofence_event action. handleGeofenceIntent
 * tracks enter and exit events and re-registers when the reload fence fires.
 * prepareGeofenceCallback must run before listener so that listener sees the current event.
 */
package com.cyrevik.androidsdk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.cyrevik.model.proto.BeaconRegionStore.BeaconRecord;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction.RegionRule;
import com.cyrevik.androidsdk.activity.ActivityUpdatesRemover;
import com.cyrevik.androidsdk.activity.ActivityUpdatesRequester;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class GeofenceService extends Service {

    /**
     * Started in onCreate; its PendingIntent is used in onDestroy to remove activity updates.
     */
    private ActivityUpdatesRequester activityTracker;
    private GoogleApiClient googleApiClient;
    /**
     * Written by prepareGeofenceCallback and read by listener. Null means the last prepared intent
     * was not a usable geofence event.
     */
    private GeofencingEvent pendingGeofencingEvent;

    /**
     * Handles campaigns only while pendingGeofencingEvent holds the current intent's event. Each
     * triggering geofence that matches a rule produces its own enqueued record, tagged with that
     * geofence id as the group.
     */
    CampaignHandler.Callback listener = new CampaignHandler.Callback() {
        @Override
        public void onAction(CampaignHandler handler, BeaconRegion region, CampaignAction action, BeaconEventReporter reporter) {
            if (pendingGeofencingEvent != null) {
                int transition = pendingGeofencingEvent.getGeofenceTransition();
                for (Geofence geofence : pendingGeofencingEvent.getTriggeringGeofences()) {
                    if (matchesGeofence(action.rules, geofence.getRequestId(), transition)) {
                        // Everything but EXIT counts as entering, so a DWELL transition is handled
                        // as an enter.
                        boolean enter = Geofence.GEOFENCE_TRANSITION_EXIT != transition;
                        JSONObject adData = handler.handleCampaign(getApplicationContext(), region, action.campaign, enter);
                        if (adData != null) {
                            BeaconEventReporter.putGroupId(adData, geofence.getRequestId());
                            reporter.enqueue(adData);
                            reporter.startTaskService(getApplicationContext());
                        }
                    }
                }
            }
        }
    };

    /**
     * Sorts the targets by distance from location to each circle's edge, then adds fences in that
     * order. Returns 0 when every target was added; otherwise returns, for the target it stopped
     * at, the radius for an outer reload fence.
     */
    private int addNearestGeofences(GeofencingRequest.Builder builder, final Location location, Map<String, BeaconRecord> requests) {
        Set<Map.Entry<String, BeaconRecord>> set = requests.entrySet();
        List<Map.Entry<String, BeaconRecord>> list = new ArrayList<Map.Entry<String, BeaconRecord>>(set);
        // One scratch array is shared by the comparator and the loop; each distanceBetween call
        // overwrites element 0.
        final float[] distance = new float[1];
        try {
            Collections.sort(list, new Comparator<Map.Entry<String, BeaconRecord>>() {
                @Override
                public int compare(Map.Entry<String, BeaconRecord> lhs, Map.Entry<String, BeaconRecord> rhs) {
                    BeaconRecord lhs2 = lhs.getValue();
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), lhs2.latitude, lhs2.longitude, distance);
                    float leftDist = distance[0] - lhs2.radius;
                    BeaconRecord rhs2 = rhs.getValue();
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), rhs2.latitude, rhs2.longitude, distance);
                    float rightDist = distance[0] - rhs2.radius;
                    float diff = leftDist - rightDist;
                    // Edge distances less than 1 m apart count as equal.
                    if (diff < 1 && diff > -1) {
                        return 0;
                    }
                    return Float.compare(leftDist, rightDist);
                }
            });
        } catch (Exception e) {
        }
        // If sorting throws, the catch leaves the list in whatever order it holds, and the loop
        // below still runs over it.
        int numClosestGeofences = 0;
        // The loop stops after 100 entries. Because index 99 fails the next test, at most 99
        // fences are added, and a hundredth target ends the loop through the else branch.
        while (numClosestGeofences < list.size() && numClosestGeofences < 100) {
            Map.Entry<String, BeaconRecord> entry = list.get(numClosestGeofences);
            BeaconRecord req = entry.getValue();
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), req.latitude, req.longitude, distance);

            // A target whose centre is 100000 m or more away also ends the loop. Later entries may
            // be nearer by centre, because the sort is by edge distance.
            if (numClosestGeofences < 99 && distance[0] < 100000) {
                // Fences expire after 604800000 ms, which is seven days, and allow up to 300000
                // ms, five minutes, of notification delay.
                Geofence.Builder fenceBuilder = new Geofence.Builder()
                        .setRequestId(entry.getKey())
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setNotificationResponsiveness(300000)
                        .setCircularRegion(req.latitude, req.longitude, req.radius)
                        .setExpirationDuration(604800000L);
                // The transition types set in the chain are replaced here. Loitering targets keep
                // DWELL with a delay of loiteringSeconds times 1000 ms, so 30 s gives 30000; the
                // others get only ENTER and EXIT.
                if (req.loiteringSeconds > 0) {
                    fenceBuilder.setLoiteringDelay(req.loiteringSeconds * 1000);
                    fenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL);
                } else {
                    fenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                }
                builder.addGeofence(fenceBuilder.build());
            } else {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), req.latitude, req.longitude, distance);
                // distance to the edge of the first geofence left out, or to its centre when inside it
                int minDistance = Math.round(distance[0]) - req.radius;
                // For a centre 1500 m away with radius 200 this gives 1300. For a centre 150 m
                // away with radius 200 it gives -50, so the centre distance of 150 is used
                // instead.
                if (minDistance <= 0) {
                    minDistance = Math.round(distance[0]);
                }
                return minDistance;
            }
            numClosestGeofences++;
        }
        // Every target was added, so no outer reload fence is needed.
        return 0;
    }

    /**
     * Used when no last location is known: one ENTER and EXIT fence of 25000 m radius on the mean
     * of all target coordinates, so latitudes 10 and 20 give 15. reloadGeofences rejects empty
     * maps before reaching here, so the division is never by zero.
     */
    private void addReloadGeofence(GeofencingRequest.Builder request, Map<String, BeaconRecord> requests) {
        float[] sum = {0, 0};
        for (Map.Entry<String, BeaconRecord> entry : requests.entrySet()) {
            sum[0] += entry.getValue().latitude;
            sum[1] += entry.getValue().longitude;
        }

        sum[0] = sum[0] / requests.size();
        sum[1] = sum[1] / requests.size();
        Geofence.Builder fenceBuilder = new Geofence.Builder()
                .setRequestId("reload")
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(300000)
                .setCircularRegion(sum[0], sum[1], 25000.0f)
                .setExpirationDuration(604800000L);
        request.addGeofence(fenceBuilder.build());
    }

    /**
     * Null or empty maps are ignored. If the client is not connected yet the call does nothing, so
     * fences appear only on a later call.
     */
    private synchronized void reloadGeofences(final Map<String, BeaconRecord> requests) {
        if (requests == null || requests.size() == 0) {
            return;
        }

        if (googleApiClient.isConnected()) {
            registerGeofences(requests);
        }
    }

    private boolean hasLocationPermission() {
        // 0 is PackageManager.PERMISSION_GRANTED; only fine location is checked.
        if (checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
            return true;
        }
        return false;
    }

    /**
     * A rule matches when it accepts the transition and lists the geofence id; DWELL needs a
     * dwellTime above zero. The first match returns true, and an empty rule array gives false.
     */
    public static boolean matchesGeofence(RegionRule[] rules, String scanGeofenceId, int transition) {
        for (RegionRule rule : rules) {
            if (((transition == Geofence.GEOFENCE_TRANSITION_ENTER && rule.onEnter) ||
                    (transition == Geofence.GEOFENCE_TRANSITION_EXIT && rule.onExit) ||
                    (transition == Geofence.GEOFENCE_TRANSITION_DWELL && rule.dwellTime > 0)) &&
                    Arrays.asList(rule.geofenceIds).contains(scanGeofenceId)) {
                return true;
            }
        }
        return false;
    }

    private PendingIntent createGeofencePendingIntent() {
        // Targets BeaconService with the geofence_event action that getGeofencingEvent checks.
        // Request code 0 with FLAG_UPDATE_CURRENT gives a matching PendingIntent on every call,
        // which lets removeGeofences clear fences added by earlier calls.
        Intent intent = new Intent(this, BeaconService.class);
        intent.setAction("geofence_event");
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns null for a null intent, another action, or an event reporting an error.
     */
    private GeofencingEvent getGeofencingEvent(Intent intent) {
        if (intent != null) {
            if ("geofence_event".equals(intent.getAction())) {
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                if (geofencingEvent.hasError()) {
                    return null;
                }
                return geofencingEvent;
            }
        }
        return null;
    }

    /**
     * Returns null when the user limits ad tracking, or when Play services or I/O fails. The
     * lookup blocks, which is why BeaconEventReporter calls it from a background task.
     */
    static String fetchAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            if (adInfo == null || adInfo.isLimitAdTrackingEnabled()) {
                return null;
            }
            return adInfo.getId();
        } catch (IOException e) {
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e2) {
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e3) {
        }
        return null;
    }

    /**
     * Builds the new fence set first, then removes all fences tied to the PendingIntent and adds
     * the new ones inside the removal callback, so the old and new sets are not registered
     * together.
     */
    private void registerGeofences(final Map<String, BeaconRecord> requests) {
        int distance = 0;
        final Location location = LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient);
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(4);
        if (location == null) {
            addReloadGeofence(builder, requests);
        } else {
            distance = addNearestGeofences(builder, location, requests);
        }

        final PendingIntent pendingIntent = createGeofencePendingIntent();

        if (this.googleApiClient.isConnected()) {
            // Effectively final copy so the callback can read the distance.
            final int radius = distance;
            LocationServices.GeofencingApi.removeGeofences(this.googleApiClient, pendingIntent).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (GeofenceService.this.googleApiClient.isConnected()) {
                        try {
                            // When addNearestGeofences stopped early, an EXIT-only reload fence of
                            // that radius is centred on the location used for sorting.
                            if (radius != 0) {
                                GeofencingRequest request = new GeofencingRequest.Builder()
                                        .setInitialTrigger(2)
                                        .addGeofence(new Geofence.Builder()
                                                .setRequestId("reload")
                                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                                                .setNotificationResponsiveness(300000)
                                                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                                                .setExpirationDuration(604800000L)
                                                .build())
                                        .build();
                                LocationServices.GeofencingApi.addGeofences(GeofenceService.this.googleApiClient, request, pendingIntent).setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        // Compares the newest last location with the one used for
                                        // sorting. When it lies beyond the reload radius, the
                                        // whole set is rebuilt at once instead of waiting for an
                                        // exit event.
                                        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(GeofenceService.this.googleApiClient);
                                        if (currentLocation != null && location.distanceTo(currentLocation) > radius) {
                                            GeofenceService.this.reloadGeofences(requests);
                                        }
                                    }
                                });
                            }
                            // The nearest-target fences are added whether or not a reload fence
                            // was added, and only when the request holds at least one fence.
                            GeofencingRequest request2 = builder.build();
                            if (request2.getGeofences().size() > 0)
                                LocationServices.GeofencingApi.addGeofences(GeofenceService.this.googleApiClient, request2, pendingIntent);
                        } catch (Exception e) {
                            Log.e("BeaconService", e.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the parsed event for the listener to use, so this must run before the listener's
     * onAction.
     */
    protected CampaignHandler.Callback prepareGeofenceCallback(Intent intent) {
        // Overwritten on every call, so an intent that is not a geofence event clears the field,
        // and listener then does nothing.
        pendingGeofencingEvent = getGeofencingEvent(intent);
        if (pendingGeofencingEvent != null) {
            return listener;
        }
        return null;
    }

    /**
     * DWELL events are skipped here and reach campaigns only through listener. Each triggering
     * fence other than reload is tracked, and a reload fence makes the whole target set
     * re-register once after the loop.
     */
    protected void handleGeofenceIntent(Intent intent, BeaconCampaignIndex index, BeaconEventReporter reporter) {
        boolean reload = false;
        GeofencingEvent geofencingEvent = getGeofencingEvent(intent);
        if (!(index == null || geofencingEvent == null)) {
            int transition = geofencingEvent.getGeofenceTransition();
            if (transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
                Map<String, BeaconRecord> requests = index.getTargets();
                if (requests != null) {
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    }
                    for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                        String geofenceId = geofence.getRequestId();
                        if (geofenceId.equals("reload")) {
                            reload = true;
                        } else if (reporter != null) {
                            // DWELL was excluded above, so false here means an exit.
                            reporter.trackGeofence(geofenceId, geofencingEvent.getTriggeringLocation(), geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER);
                        }
                    }
                    if (reload) {
                        reloadGeofences(requests);
                    }
                }
            }
        }
    }

    /**
     * Without fine location permission, geofences are not touched.
     */
    public void onConfigLoaded(BeaconCampaignIndex index) {
        if (hasLocationPermission()) {
            reloadGeofences(index.getTargets());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        activityTracker = new ActivityUpdatesRequester(this);
        activityTracker.start();
        googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        // connect is asynchronous; reloadGeofences checks isConnected and does nothing until the
        // connection succeeds.
        googleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        // Removes activity updates using the same PendingIntent the requester registered.
        PendingIntent intent = activityTracker.getPendingIntent();
        (new ActivityUpdatesRemover(this)).removeUpdates(intent);
        super.onDestroy();
    }
}
