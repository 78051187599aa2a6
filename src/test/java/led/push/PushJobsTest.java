/*
 * Covers the push flows through the app document that JobApp builds. DOC's handlers note the
 * refreshed token, the registration result, the offer field of each push's pushdata and each app
 * message, and DOC adds a "register" action. Services are built with Robolectric and started with
 * the Firebase intents. The activity controller moves the app between foreground and background,
 * and notification content intents are replayed into the activity to check that a background push
 * reaches OnPushReceived once the app resumes.
 */
package led.push;

import static led.mobile.JobApp.note;
import static led.mobile.JobApp.noted;
import static led.mobile.JobApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.android.MainActivity;
import app.android.PushReceiver;
import led.android.comoapp.Service.FirebaseInstanceIDService;
import led.android.comoapp.Service.FirebaseMessagingService;
import led.mobile.JobApp;

/** Push token, registration, messages in the foreground and background, and app messages, with the app's document handling them. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * OnPushReceived notes only the offer field of pushdata, so each message is told apart by its
     * offer value.
     */
    static final String DOC = note("OnPushTokenRefreshed", "token", null) + note("OnPushRegistered", "registered", null)
            + note("OnPushReceived", "push", "pushdata/offer") + note("OnMessage", "message", null)
            + "<ScopeItem ScopeName=\"register\" t=\"push.PushOperation\" Operation=\"Register\"/>";

    /**
     * Shared by the tests; putExtra changes this intent in place, so one test edits it directly
     * while another copies it with new Intent(MESSAGE) before removing extras.
     */
    static final Intent MESSAGE = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "Shop")
            .putExtra("gcm.notification.body", "Lunch 10% off").putExtra("pushdata", "{\"offer\":\"o7\"}");

    @Test
    public void tokenAndRegistrationReachTheDocument() {
        JobApp.start(DOC);
        Robolectric.buildService(FirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, noted("token"));
        assertNull(run("register"));
        // The registration handler is expected to receive the literal "deviceToken".
        assertEquals("deviceToken", noted("registered"));
    }

    @Test
    public void messageInForegroundRunsOnPushReceivedInBackgroundPostsANotificationThatOpensTheApp() {
        MainActivity activity = JobApp.start(DOC);
        // In the foreground the message runs OnPushReceived at once with offer o7.
        Robolectric.buildService(FirebaseMessagingService.class, MESSAGE).create().startCommand(0, 1);
        assertEquals("o7", noted("push"));

        // Once paused and stopped, the o8 message must not run the handler; it posts notification
        // 10 with the body as its text instead.
        JobApp.app.pause().stop();
        Robolectric.buildService(FirebaseMessagingService.class, MESSAGE.putExtra("pushdata", "{\"offer\":\"o8\"}")).create().startCommand(0, 1);
        assertEquals("o7", noted("push"));
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        assertEquals("Lunch 10% off", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent must resolve to an activity, so tapping the notification opens the app.
        assertNotNull(activity.getPackageManager().resolveActivity(tap, 0));
        // Delivering the tap intent and resuming runs the handler with the pushed offer o8.
        JobApp.app.restart().newIntent(tap).resume();
        assertEquals("o8", noted("push"));
    }

    @Test
    public void launchPushRunsOnceAndAMessageWithoutBodyIsHandled() {
        JobApp.start(DOC);
        // A launch intent carrying pushdata is handled on the next restart (o5); after o6 arrives,
        // a second restart leaves o6, so the launch push is not replayed.
        JobApp.app.get().setIntent(new Intent(Intent.ACTION_MAIN).putExtra("pushdata", "{\"offer\":\"o5\"}"));
        JobApp.app.pause().stop().restart().resume();
        assertEquals("o5", noted("push"));
        Intent titleOnly = new Intent(MESSAGE).putExtra("pushdata", "{\"offer\":\"o6\"}");
        // Without a body the foreground message is still handled and notes o6.
        titleOnly.removeExtra("gcm.notification.body");
        Robolectric.buildService(FirebaseMessagingService.class, titleOnly).create().startCommand(0, 1);
        assertEquals("o6", noted("push"));
        JobApp.app.pause().stop().restart().resume();
        assertEquals("o6", noted("push"));
    }

    @Test
    public void appMessageAndLegacyPushReachTheDocument() {
        MainActivity activity = JobApp.start(DOC);
        // The action name and extra key are spelled as the app registers them; the extra's text
        // reaches OnMessage.
        activity.sendBroadcast(new Intent("led.android.RECIEVE_MESSAGE").putExtra("led.android.RECIEVE_MESSAGE", "table ready"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("table ready", noted("message"));

        JobApp.app.pause().stop();
        // An explicit broadcast to PushReceiver with push.data JSON, sent while the app is
        // stopped, posts notification 10; replaying its tap intent delivers offer o9.
        activity.sendBroadcast(new Intent("push").setClass(activity, PushReceiver.class).putExtra("push.data", "{\"msg\":\"hi\",\"pushdata\":{\"offer\":\"o9\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10).contentIntent).getSavedIntent();
        JobApp.app.restart().newIntent(tap).resume();
        assertEquals("o9", noted("push"));
    }
}
