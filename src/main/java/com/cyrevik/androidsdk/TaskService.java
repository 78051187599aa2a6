/*
 * Schedules a one-off task through GcmNetworkManager, tagged "analytics", with a
 * zero-to-one-second window. When the task runs it starts BeaconService with the SEND_ANALYTICS
 * action, so the upload itself happens in that service.
 */
package com.cyrevik.androidsdk;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;

public class TaskService extends GcmTaskService {

    public static void schedule(Context context) {
        OneoffTask task = new OneoffTask.Builder()
                .setService(TaskService.class)
                .setExecutionWindow(0L, 1L)
                .setTag("analytics")
                .build();

        GcmNetworkManager.getInstance(context)
                .schedule(task);
    }

    @Override
    public int onRunTask(TaskParams params) {
        BeaconService.sendAnalytics(this);

        // Success is returned once the intent is sent, so the task is not rescheduled even if the
        // later upload fails.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
