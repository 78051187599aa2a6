// Stand-in for Play services' activity recognition: there is no sensor, so a test or run feeds results with deliver().
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Nothing detects activity here: registered PendingIntents get results only when deliver() is
 * called, and detectionIntervalMillis is ignored.
 */
public class ActivityRecognitionApi {
    private final Map<PendingIntent, Context> receivers = new LinkedHashMap<>();

    public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        receivers.put(callbackIntent, client.getContext());
    }

    public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        receivers.remove(callbackIntent);
    }

    /** Sends a detected activity to every registered PendingIntent. */
    public synchronized void deliver(ActivityRecognitionResult result) {
        Intent intent = new Intent();
        intent.putExtra(ActivityRecognitionResult.EXTRA_TYPE, result.getMostProbableActivity().getType());
        intent.putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, result.getMostProbableActivity().getConfidence());
        intent.putExtra(ActivityRecognitionResult.EXTRA_TIME, result.time);
        for (Map.Entry<PendingIntent, Context> receiver : receivers.entrySet()) {
            try {
                receiver.getKey().send(receiver.getValue(), 0, intent);
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }
}
