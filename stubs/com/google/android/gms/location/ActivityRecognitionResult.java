// Stand-in for Play services' ActivityRecognitionResult, carried in the intent ActivityRecognitionApi sends.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    static final String EXTRA_TYPE = "gms.location.activity.type";
    static final String EXTRA_CONFIDENCE = "gms.location.activity.confidence";
    static final String EXTRA_TIME = "gms.location.activity.time";

    private final DetectedActivity mostProbableActivity;
    final long time;

    /**
     * This drops elapsedRealtimeMillis, which Play services keeps with the result.
     */
    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        DetectedActivity activity = new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, 4), intent.getIntExtra(EXTRA_CONFIDENCE, 0));
        return new ActivityRecognitionResult(activity, intent.getLongExtra(EXTRA_TIME, 0), 0);
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
