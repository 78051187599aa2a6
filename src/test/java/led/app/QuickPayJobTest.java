/*
 * Starts the app through JobApp with two scope items and runs each by name. "paid" passes a string
 * as params to the GenericCallback operation. "dismiss" runs DismissAndDisplayScreen with a screen
 * name. Broadcasts are read from Robolectric's shadow of the application, and the result code and
 * intent from the activity's shadow.
 */
package led.app;

import static led.mobile.JobApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.android.MainActivity;
import led.mobile.JobApp;

/** QuickPay hands its data back to the host app, by broadcast or as the activity's result. */
@RunWith(RobolectricTestRunner.class)
public class QuickPayJobTest {

    @Test
    public void callbackBroadcastsTheDataAndDismissSetsTheResultAndFinishes() {
        MainActivity activity = JobApp.start("<ScopeItem ScopeName=\"paid\" t=\"crux.ActionWithParams\">"
                + "<Params t=\"crux.AsString\" Value=\"order 17 paid\"/><Action t=\"app.QuickPayAppOperation\" Operation=\"GenericCallback\"/></ScopeItem>"
                + "<ScopeItem ScopeName=\"dismiss\" t=\"app.QuickPayAppOperation\" Operation=\"DismissAndDisplayScreen\" ScreenName=\"Receipt\"/>");
        run("paid");
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast in the recorded list is checked; earlier entries are
        // ignored.
        Intent callback = sent.get(sent.size() - 1);
        assertEquals("from.led.MESSAGE", callback.getAction());
        // The message is carried in an extra whose key is the same string as the action.
        assertEquals("order 17 paid", callback.getStringExtra("from.led.MESSAGE"));

        run("dismiss");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The ScreenName value "Receipt" is expected as the result intent's action, alongside
        // RESULT_OK.
        assertEquals("Receipt", shadowOf(activity).getResultIntent().getAction());
        assertTrue(activity.isFinishing());
    }
}
