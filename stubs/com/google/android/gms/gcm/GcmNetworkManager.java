// Stand-in for Play services' GcmNetworkManager: starts the task's service when its window opens.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Posts the service start to a main-thread Handler at the window start, so a pending run is lost
 * if the process dies.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        final Intent intent = new Intent(context, task.service);
        intent.setAction(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK);
        intent.putExtra(GcmTaskService.EXTRA_TAG, task.tag);
        long delay = task instanceof OneoffTask ? ((OneoffTask) task).windowStart * 1000 : 0;
        if (delay == 0) {
            context.startService(intent);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                context.startService(intent);
            }
        }, delay);
    }
}
