/*
 * Collects SDK events as JSON objects, queues their text through JsonCacheHelper, and uploads the
 * queue as one batched payload. Each track method builds one event with a private builder and
 * hands it to enqueue, which only stores it. uploadPendingEvents runs flushPendingEvents on a
 * background task. That task reads every queued row, wraps the rows with device and app fields in
 * buildPayload, posts the result, and deletes the sent rows only when the post succeeds.
 * setCampaignIds must first be called with a non-null first id, because that id becomes the
 * payload's t value.
 */
package com.cyrevik.androidsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.cyrevik.androidsdk.ble.EddystoneParser.TelemetryFrame;
import com.cyrevik.androidsdk.net.NetworkHelper;
import com.google.android.gms.location.Geofence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconEventReporter {

    /**
     * Persistent queue of serialized events: enqueue writes to it, and flushPendingEvents reads it
     * and trims it.
     */
    private final JsonCacheHelper store;
    private final String androidId;
    /**
     * Filled from PackageManager in the constructor and left null if the lookup fails;
     * JSONObject.put with a null value stores nothing, so av and aid are then absent from
     * payloads.
     */
    private String packageName;
    private String versionName;

    /**
     * Sent as the payload's t value; uploadPendingEvents does nothing while it is null.
     */
    private String campaignId;
    /**
     * Added under cids as cid1 and cid2 only when non-empty.
     */
    private String firstCampaignId;
    private String secondCampaignId;

    public BeaconEventReporter(Context context) {
        store = new JsonCacheHelper(context);
        androidId = getAndroidId(context);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            packageName = info.packageName;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Local time with a colon-separated zone offset, produced by formatDate.
     */
    static String currentTimestamp() {
        return formatDate(new Date());
    }

    /**
     * Any value other than the enter and exit constants, including unknown ones, is reported as
     * dwell.
     */
    private String transitionName(int transitionType) {
        switch (transitionType) {
        case Geofence.GEOFENCE_TRANSITION_ENTER:
            return "enter";
        case Geofence.GEOFENCE_TRANSITION_EXIT:
            return "exit";
        }
        return "dwell";
    }

    private static String formatTimestamp(long timestamp) {
        return formatDate(new Date(timestamp));
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String formatDate(Date date) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(date);
        } else {
            // Z gives an offset such as +0530, so the last two characters are split off and
            // rejoined with a colon to give +05:30, the same form ZZZZZ produces in the other
            // branch.
            String output = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
            return output.substring(0, output.length() - 2) + ":" + output.substring(output.length() - 2, output.length());
        }
    }

    /**
     * The object is returned, not enqueued, and dismissed is written as 1 or 0. A JSONException
     * leaves whichever keys were already set.
     */
    public static JSONObject buildNotificationJson(String campaignId, boolean dismissed, String actionType) {
        JSONObject json = new JSONObject();
        try {
            json.put("n", "notification"); // type
            json.put("at", actionType);
            json.put("cid", campaignId);
            json.put("dis", dismissed ? 1 : 0);
        } catch (JSONException jsonException) {
        }
        return json;
    }

    /**
     * Synchronized so two flushes on this instance cannot read and delete the same rows at once.
     * The fresh cursor starts before its first row, and buildPayload relies on that when it walks
     * the cursor with moveToNext.
     */
    private synchronized void flushPendingEvents(Context context, String apiKey, String adId) {
        Cursor cursor = store.queryAll();
        if (cursor.getCount() != 0) {
            String json = buildPayload(cursor, apiKey, adId);
            if (json != null) {
                // Column 0 of the last row is passed to deleteRowsUpTo only after a successful
                // post. On failure nothing is deleted, and the same rows are read again by the
                // next flush.
                cursor.moveToLast();
                int high = cursor.getInt(0);
                // The endpoint can be overridden through the cyrevik.events.url system property.
                if (NetworkHelper.postJson(context, System.getProperty("cyrevik.events.url", "https://api.sdk-events.example/v1/capture"), json)) {
                    store.deleteRowsUpTo(high);
                }
            }
        }
        // Closed on every path, including an empty queue or a failed post.
        cursor.close();
    }

    /**
     * Writes beacon identity fields into an existing object. A null beacon leaves the object
     * unchanged, and a JSONException stops at the key that failed.
     */
    public static void putBeaconFields(JSONObject json, Beacon beacon) {
        if (beacon != null) {
            try {
                json.put("entered_at", formatTimestamp(beacon.lastActionTime));
                json.put("id", beacon.getLabel());
                json.put("uuid", beacon.getUuid().toString());
                json.put("major", beacon.getMajor());
                json.put("minor", beacon.getMinor());
            } catch (JSONException e) {
            }
        }
    }

    public static void putGroupId(JSONObject dict, String groupId) {
        try {
            dict.put("gid", groupId);
        } catch (JSONException e) {
        }
    }

    /**
     * Records how many beacons, tags and geofences were known at start, stamped with the current
     * time.
     */
    private JSONObject buildAppStartJson(int nearbyBeaconsCount, int nearbyTagsCount, int geofencesCount) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", "appstart");
        json.put("at", currentTimestamp());

        json.put("ble", nearbyBeaconsCount);
        json.put("nfc", nearbyTagsCount);
        json.put("loc", geofencesCount);
        return json;
    }

    /**
     * Location accuracy is truncated to whole metres, so 12.8 becomes 12. bat is written only when
     * flags is non-zero, and at is the time the beacon was last seen, not now.
     */
    private JSONObject buildScanJson(Beacon beacon, Location location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", "scan");

        json.put("uuid", beacon.getUuid());
        json.put("major", beacon.getMajor());
        json.put("minor", beacon.getMinor());
        json.put("rssi", beacon.getRssi());
        json.put("cal", beacon.getTxPower());
        if (beacon.flags != 0) {
            json.put("bat", beacon.flags);
        }
        json.put("at", formatTimestamp(beacon.getLastSeenTime()));

        if (location != null) {
            JSONObject g = new JSONObject();
            g.put("lat", location.getLatitude());
            g.put("lon", location.getLongitude());
            g.put("acc", Float.valueOf(location.getAccuracy()).intValue());
            g.put("ts", formatTimestamp(location.getTime()));
            json.put("g", g);
        }
        return json;
    }

    /**
     * Same fields as a scan event plus the transition name, stamped with the current time, with
     * the beacon's lastActionTime as entered_at.
     */
    private JSONObject buildBeaconJson(Beacon beacon, Location location, int enterOrExit) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("t", transitionName(enterOrExit));

        json.put("n", "beacon");
        json.put("at", currentTimestamp());
        json.put("entered_at", formatTimestamp(beacon.lastActionTime));
        json.put("id", beacon.getLabel());
        json.put("uuid", beacon.getUuid());
        json.put("major", beacon.getMajor());
        json.put("minor", beacon.getMinor());

        json.put("rssi", beacon.getRssi());
        json.put("cal", beacon.getTxPower());
        if (beacon.flags != 0) {
            json.put("bat", beacon.flags);
        }

        if (location != null) {
            JSONObject g = new JSONObject();
            g.put("lat", location.getLatitude());
            g.put("lon", location.getLongitude());
            g.put("acc", Float.valueOf(location.getAccuracy()).intValue());
            g.put("ts", formatTimestamp(location.getTime()));
            json.put("g", g);
        }
        return json;
    }

    /**
     * Telemetry values are nested under tlm, and at comes from the telemetry frame's own
     * timestamp.
     */
    private JSONObject buildTlmJson(Beacon beacon, TelemetryFrame telemetry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", "tlm");

        json.put("uuid", beacon.getUuid());
        json.put("major", beacon.getMajor());
        json.put("minor", beacon.getMinor());
        json.put("at", formatTimestamp(telemetry.timestamp));

        JSONObject t = new JSONObject();
        t.put("vol", telemetry.voltage);
        t.put("cnt", telemetry.advertisingCount);
        t.put("up", telemetry.secondsSincePowerOn);
        t.put("temp", telemetry.temperature);
        json.put("tlm", t);
        return json;
    }

    /**
     * The boolean picks only enter or exit; this event type never records dwell.
     */
    private JSONObject buildGeofenceJson(String bigGeofenceId, Location location, boolean enterOrExit) throws JSONException {
        JSONObject json = new JSONObject();
        if (enterOrExit) {
            json.put("t", "enter");
        } else {
            json.put("t", "exit");
        }

        json.put("n", "geofence");
        json.put("id", bigGeofenceId);
        json.put("at", formatTimestamp(System.currentTimeMillis()));

        if (location != null) {
            JSONObject g = new JSONObject();
            g.put("lat", location.getLatitude());
            g.put("lon", location.getLongitude());
            g.put("acc", Float.valueOf(location.getAccuracy()).intValue());
            g.put("ts", formatTimestamp(location.getTime()));
            json.put("g", g);
        }
        return json;
    }

    private JSONObject buildConversionJson(String campaignId, String trg) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", "conversion");
        json.put("at", currentTimestamp());
        json.put("trg", trg);
        json.put("cid", campaignId);
        return json;
    }

    /**
     * Joins the stored event strings into JSON array text and parses it, so every row must hold
     * valid JSON. For rows {"n":"scan"} and {"n":"tlm"} the text is [{"n":"scan"},{"n":"tlm"}]. If
     * parsing throws, the exception is printed and the object is returned with only the keys set
     * before p.
     */
    String buildPayload(Cursor cursor, String apiKey, String adId) {
        StringBuilder actionsBuilder = new StringBuilder("[");
        while (cursor.moveToNext()) {
            // Position 0 is the first row, so a comma goes before each later row only.
            if (cursor.getPosition() != 0) {
                actionsBuilder.append(",");
            }
            actionsBuilder.append(cursor.getString(1));
        }
        actionsBuilder.append("]");
        JSONObject json = new JSONObject();

        // Device text has the form manufacturer, model, then product in parentheses.
        String deviceDescription = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";

        try {
            json.put("t", apiKey);

            json.put("u", androidId);
            json.put("os", "Android");
            // A fixed string, not read from the package.
            json.put("v", "2.7.2");

            json.put("d", deviceDescription);
            json.put("osv", Build.VERSION.RELEASE);

            json.put("av", versionName);
            json.put("aid", packageName);

            json.put("at", currentTimestamp());
            json.put("p", new JSONArray(actionsBuilder.toString()));

            // When all three ids are empty, cids is still sent as an empty object.
            JSONObject cids = new JSONObject();
            if (!TextUtils.isEmpty(adId)) {
                cids.put("adid", adId);
            }
            if (!TextUtils.isEmpty(firstCampaignId)) {
                cids.put("cid1", firstCampaignId);
            }
            if (!TextUtils.isEmpty(secondCampaignId)) {
                cids.put("cid2", secondCampaignId);
            }
            json.put("cids", cids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Each track method drops its event silently if building it throws JSONException.
     */
    public void trackAppStart(int nearbyBeaconsCount, int nearbyTagsCount, int geofencesCount) {
        try {
            enqueue(buildAppStartJson(nearbyBeaconsCount, nearbyTagsCount, geofencesCount));
        } catch (JSONException e) {
        }
    }

    public void trackScan(Beacon beacon, Location location) {
        try {
            enqueue(buildScanJson(beacon, location));
        } catch (JSONException e) {
        }
    }

    public void trackBeacon(Beacon beacon, Location location, int enterOrExit) {
        try {
            enqueue(buildBeaconJson(beacon, location, enterOrExit));
        } catch (JSONException e) {
        }
    }

    public void trackTlm(Beacon beacon, TelemetryFrame telemetry) {
        try {
            enqueue(buildTlmJson(beacon, telemetry));
        } catch (JSONException e) {
        }
    }

    public void trackGeofence(String bigGeofenceId, Location location, boolean enterOrExit) {
        try {
            enqueue(buildGeofenceJson(bigGeofenceId, location, enterOrExit));
        } catch (JSONException e) {
        }
    }

    public void trackConversion(String campaignId, String trg) {
        try {
            enqueue(buildConversionJson(campaignId, trg));
        } catch (JSONException e) {
        }
    }

    public void setCampaignIds(String bigId, String firstCampaignId, String secondCampaignId) {
        this.campaignId = bigId;
        this.firstCampaignId = firstCampaignId;
        this.secondCampaignId = secondCampaignId;
    }

    /**
     * Only stores the text; sending happens later through uploadPendingEvents.
     */
    public void enqueue(JSONObject jsonObject) {
        store.insertJson(jsonObject.toString());
    }

    void startTaskService(Context context) {
        TaskService.schedule(context);
    }

    /**
     * Runs the flush off the main thread, where the advertising-id lookup can block. campaignId is
     * read when the task runs, not when it is created.
     */
    public void uploadPendingEvents(final Context context) {
        if (campaignId != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    flushPendingEvents(context, campaignId, GeofenceService.fetchAdvertisingId(context));
                    return null;
                }
            }.execute();
        }
    }
}
