/*
 * Posts a system notification for a campaign action and returns an id that the caller reports.
 * showNotification takes the action's "text" and "target_url" data and the app label.
 * buildNotification builds a big-text notification; tapping it starts BeaconService with the url,
 * the campaign id and that id as extras.
 */
package com.cyrevik.androidsdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction.ActionItem;

import java.util.Random;

public class NotificationHelper {
    /**
     * Uses the app's own icon and falls back to a bundled drawable only when the package lookup
     * fails.
     */
    private static int getSmallIcon(Context context) {
        int iconResId;
        PackageManager pm = context.getPackageManager();
        try {
            iconResId = pm.getApplicationInfo(context.getPackageName(), 128).icon;
        } catch (PackageManager.NameNotFoundException e) {
            iconResId = ResourceIds.DrawableIds.ic_stat_message;
        }
        return iconResId;
    }

    static String showNotification(Context context, BeaconRegion region, ActionItem action) {
        // The timestamp serves as both the trigger_time extra and the return value, which ties a
        // later tap to this notification.
        String notificationId = BeaconEventReporter.currentTimestamp();
        buildNotification(context, region.id, action.data.get("target_url"), getAppLabel(context), action.data.get("text"), notificationId);
        return notificationId;
    }

    @TargetApi(16)
    static void buildNotification(Context context, String campaignId, String url, String title, String message, String notificationId) {
        Notification.Builder builder = new Notification.Builder(context).setContentTitle(title).setSmallIcon(getSmallIcon(context)).setDefaults(3).setContentText(message).setAutoCancel(true);
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(message);
        builder.setStyle(style);
        Intent webIntent = new Intent(context, BeaconService.class);
        webIntent.setAction("com.cyrevik.androidapp.VIEW");
        webIntent.putExtra("url", url);
        webIntent.putExtra("id", campaignId);
        webIntent.putExtra("trigger_time", notificationId);
        // A random request code keeps each notification's PendingIntent separate, so extras are
        // not shared.
        builder.setContentIntent(PendingIntent.getService(context, new Random().nextInt(), webIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the campaign id as tag with a fixed id 0 makes a newer notification for the same
        // campaign replace the earlier one.
        nm.notify(campaignId, 0, builder.build());
    }

    private static String getAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo packageInfo = null;
        try {
            packageInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
        }
        // Returns "???" when the package lookup fails, so the notification still gets a title.
        return (String) ((String) (packageInfo != null ? pm.getApplicationLabel(packageInfo) : "???"));
    }
}
