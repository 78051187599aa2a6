/*
 * Turns incoming Firebase messages that carry a notification payload into the app's push format
 * and drops data-only messages. On the UI thread of GuiGlobals' activity, it builds a JSON object
 * holding the body as msg and alert, the title, applicationState "active" and an optional pushdata
 * object. It puts that JSON as the "push.data" extra of a launcher intent for the activity's class
 * and registers the intent through MainActivity.setPushIntent. In the foreground, MainActivity
 * handles the intent at once. Otherwise a pending flag is set unless the activity is destroyed,
 * and a system notification that opens the intent is posted.
 */
package led.android.comoapp.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import app.android.GuiGlobals;
import app.android.MainActivity;
import app.android.PushReceiver;
import led.logging.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        if (null == remoteMessage || null == remoteMessage.getNotification()){
            // not a notification for us. Ignore it.
            return;
        }
        // All work runs on the UI thread of the current activity, so that activity must exist when
        // a message arrives.
        GuiGlobals.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    AppLogger.getInstance().info("FirebaseMessagingService", "onRecieve push");

                    String msg = remoteMessage.getNotification().getBody();
                    if (msg != null) {
                        // Each percent sign in the body is replaced by the fixed sequence shown,
                        // and the same is done to pushdata below; a null body is stored as null.
                        msg = msg.replace("%", "%&37;%");
                    }
                    data.put("msg", msg);
                    data.put("alert", msg);
                    data.put("title", remoteMessage.getNotification().getTitle());
                    data.put("applicationState", "active");

                    String pushData = remoteMessage.getData().get("pushdata");
                    if (pushData != null && !pushData.isEmpty()) {
                        pushData = pushData.replace("%", "%&37;%");
                        // pushdata must be a JSON object string; otherwise a JSONException skips
                        // every step after this one, so no intent is stored and nothing is shown.
                        data.put("pushdata", new JSONObject(pushData));
                    }

                    MainActivity.setIgnored(true);
                    Intent notificationIntent = new Intent(GuiGlobals.getActivity(), GuiGlobals.getActivity().getClass());
                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notificationIntent.putExtra("push.data", data.toString());
                    MainActivity.setPushIntent(notificationIntent);

                    // In the foreground the push is handled right away; otherwise it is
                    // shown in the notification area.
                    if (MainActivity.foreground) {
                        MainActivity.handlePushIntent();
                    } else {
                        if (!MainActivity.destroyed) {
                            MainActivity.setPendingPush(true);
                        }

                        // -1 sets every default flag, so sound, vibration and lights follow the
                        // system defaults; the text shown is the raw body, without the percent
                        // replacement.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(GuiGlobals.getActivity())
                                .setSmallIcon(PushReceiver.getPushIcon())
                                .setContentTitle(PushReceiver.getPushTitle())
                                .setContentText(remoteMessage.getNotification().getBody())
                                .setDefaults(-1);

                        builder.setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(remoteMessage.getNotification().getBody()));

                        // With request code 0 and FLAG_UPDATE_CURRENT, a later push updates the
                        // extras of the existing PendingIntent, so tapping the notification
                        // delivers the latest push data.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        PendingIntent contentIntent = PendingIntent.getActivity(GuiGlobals.getActivity(), 0, notificationIntent, flags);
                        builder.setContentIntent(contentIntent);

                        NotificationManager manager = (NotificationManager) GuiGlobals.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(PushReceiver.getNotificationId(), builder.build());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
