/*
 * Builds a launcher intent for targetActivity from a push broadcast's push.data JSON and stores it
 * with MainActivity.setPushIntent. A foreground activity handles it at once. Otherwise a
 * notification showing the msg or title text opens that intent, and a live activity is also
 * flagged to deliver it on restart. The static icon, title and target activity must be set before
 * the first broadcast.
 */
package app.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Iterator;

import led.logging.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast receiver for push messages. It hands the message to the running activity,
 * or shows a notification when the activity is not in the foreground.
 */
public class PushReceiver extends BroadcastReceiver {

    private static int pushIcon;
    private static String pushTitle;
    private static Class<Activity> targetActivity;
    /**
     * Fetched in onReceive before parsing; posting the notification relies on it being set there.
     */
    private NotificationManager notificationManager;

    public static int getPushIcon() {
        return pushIcon;
    }

    public static void setPushIcon(int pushIcon) {
        PushReceiver.pushIcon = pushIcon;
    }

    public static void setTargetActivity(@SuppressWarnings("rawtypes") Class activityToRun) {
        PushReceiver.targetActivity = activityToRun;
    }

    public static void setPushTitle(String title) {
        PushReceiver.pushTitle = title;
    }

    public static String getPushTitle() {
        return pushTitle;
    }

    /**
     * A fixed id, so each new notification replaces the previous one instead of stacking.
     */
    public static int getNotificationId() {
        return 10;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String pushJson = "";
        String pushMessage = "";
        MainActivity.setIgnored(true);
        AppLogger.getInstance().info("PushCustomReciever", "onRecieve");
        try {
            // USER_PRESENT broadcasts end here, before any extras are read.
            if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
                return;
            }
            pushJson = intent.getExtras().getString("push.data");
            Log.i("PushCustomReceiver", "onReceive jsonString" + pushJson);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            JSONObject root = new JSONObject(pushJson);

            try {
                // msg is preferred. Without it, title is used and all current notifications are
                // cancelled first, e.g. {"title":"Hi"} shows Hi. If neither key exists, the outer
                // catch logs and the message stays empty.
                pushMessage = root.getString("msg");

            } catch (JSONException e) {
                pushMessage = root.getString("title");
                notificationManager.cancelAll();
            }

            Iterator<String> keys = root.keys();

            while (keys.hasNext()) {
                String key = keys.next();
            }
        } catch (JSONException e) {
            AppLogger.getInstance().logError("PushCustomReceiver", "JSONException: ", e);
        }

        // Built even after a parse failure, so the raw push.data string is still passed on and an
        // empty-text notification can still post.
        Intent pushintent = new Intent(context, targetActivity);
        pushintent.setAction(Intent.ACTION_MAIN);
        pushintent.addCategory(Intent.CATEGORY_LAUNCHER);
        pushintent.putExtra("push.data", pushJson);
        MainActivity.setPushIntent(pushintent);

        if (MainActivity.foreground) {
            MainActivity.handlePushIntent();
        } else {
            if (!MainActivity.destroyed) {
                MainActivity.setPendingPush(true);
            }
            NotificationCompat.Builder mBuilder = (new NotificationCompat.Builder(context))
                    .setSmallIcon(pushIcon)
                    .setContentTitle(pushTitle)
                    .setContentText(pushMessage)
                    .setDefaults(-1);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(pushMessage);
            mBuilder.setStyle(bigTextStyle);
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing matching
            // PendingIntent, so a tap opens the latest push.data.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pushintent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            int id = PushReceiver.getNotificationId();
            notificationManager.notify(id, mBuilder.build());
        }

    }
}
