/*
 * Receives activity recognition results and keeps the last detected type and a moving flag in
 * private shared preferences. It asks BeaconService to switch to high or low power mode when the
 * moving flag flips. onHandleIntent opens the preferences before storeActivity or
 * hasActivityChanged run, because both helpers read that field.
 */
package com.cyrevik.androidsdk.activity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrevik.androidsdk.BeaconService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService {

    /**
     * Set at the start of each onHandleIntent call and null before the first one.
     */
    private SharedPreferences prefs;

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    private void storeActivity(int type) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("com.example.android.activityrecognition.KEY_PREVIOUS_ACTIVITY_TYPE", type);
        // Later results are compared against this flag, not against the stored activity type.
        editor.putBoolean("state", isMoving(type));
        // commit writes synchronously, so the next intent already sees the new state.
        editor.commit();
    }

    private boolean isMoving(int type) {
        // These activity types count as not moving.
        switch (type) {
            case 0:
            case 3:
            case 4:
            case 5:
                return false;
            default:
                return true;
        }
    }

    private boolean hasActivityChanged(int type) {
        // This value is read but takes no part in the result, so a switch between two moving types
        // does not count as a change.
        int previousActivityType = this.prefs.getInt("com.example.android.activityrecognition.KEY_PREVIOUS_ACTIVITY_TYPE", 4);
        boolean wasMoving = prefs.getBoolean("state", false);
        boolean isMoving = isMoving(type);

        return isMoving != wasMoving;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.prefs = getApplicationContext()
                .getSharedPreferences("com.example.android.activityrecognition.SHARED_PREFERENCES",
                        Context.MODE_PRIVATE);

        if (ActivityRecognitionResult.hasResult(intent)) {

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            int confidence = mostProbableActivity.getConfidence();
            int activityType = mostProbableActivity.getType();

            // With no stored state yet, the result becomes the baseline whatever its confidence,
            // and no mode switch is started.
            if(!this.prefs.contains("state")) {
                storeActivity(activityType);
            } else if(isMoving(activityType) && this.hasActivityChanged(activityType) && confidence >= 50) {
                storeActivity(activityType);

                Intent service = new Intent(this, BeaconService.class);
                service.setAction("com.cyrevik.androidsdk.HIGH_POWER_MODE");
                startService(service);
            } else if(!isMoving(activityType) && this.hasActivityChanged(activityType) && confidence >= 50) {
                storeActivity(activityType);

                Intent service = new Intent(this, BeaconService.class);
                service.setAction("com.cyrevik.androidsdk.LOW_POWER_MODE");
                startService(service);
            }
        }
    }
}
