/*
 * Tests the app as its launcher starts it, reading the visible screen after letting the main
 * thread settle. `view` idles the main looper and then searches the visible tree for a text view
 * by text prefix; `text` reads that view's text. The tests cover the first page, the lifecycle
 * hooks whose names the page prints, a button's action, the back key, and startup with one of the
 * document files missing.
 */
package app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import led.android.inspiredp.InspireDPActivity;

/** The app started from its launcher activity with the packaged document, as the host runs it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The app as ComoAppActivity starts it, but with its app PTBE file missing. */
    public static class MissingPtbeActivity extends MainActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The start arguments must be set before super.onCreate, which reads them; the middle
            // path names a file that does not exist.
            setStartArgs("client_xmls_code_Client_AppCore.led", "led/Compiled/no_such_AppPTBEs.led",
                    "led/Compiled/client_xmls_coreXmls_Common_CruxPTBEs.led");
            super.onCreate(savedInstanceState);
        }
    }

    static String text(MainActivity activity, String startsWith) {
        // If no visible view starts with the prefix, find returns null and this throws, which
        // fails the test.
        return view(activity, startsWith).getText().toString();
    }

    /** The visible text view whose text starts so. */
    static TextView view(MainActivity activity, String startsWith) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity.getWindow().getDecorView(), startsWith);
    }

    static TextView find(View view, String startsWith) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // The match is by prefix, so a caller can find text whose ending changes, such as the
        // growing hook log.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(startsWith))
            return (TextView) view;
        // Putting the instanceof check in the loop condition makes the loop skip plain views that
        // have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), startsWith);
            if (found != null)
                return found;
        }
        return null;
    }

    static ActivityController<InspireDPActivity> start() {
        return Robolectric.buildActivity(InspireDPActivity.class).setup();
    }

    @Test
    public void startsAndShowsTheFirstPage() {
        MainActivity activity = start().get();
        assertEquals("Hello from the packaged document", text(activity, "Hello"));
        assertNotNull(view(activity, "Press me"));
        assertNotNull(view(activity, "Back"));
    }

    @Test
    public void lifecycleHooksRunAtStartPauseAndResume() {
        ActivityController<InspireDPActivity> app = start();
        // Each hook appends its name and a space; after setup the text is exactly these three
        // names.
        assertEquals("OnLoad OnRootControllerLoaded OnWillEnterForeground ", text(app.get(), "OnLoad"));
        app.pause();
        // The log only grows, so only its ending is checked after pause and after resume.
        assertTrue(text(app.get(), "OnLoad").endsWith("OnWillEnterForeground OnDidEnterBackground "));
        app.resume();
        assertTrue(text(app.get(), "OnLoad").endsWith("OnDidEnterBackground OnWillEnterForeground "));
    }

    @Test
    public void buttonRunsItsActionAndThePageShowsIt() {
        MainActivity activity = start().get();
        view(activity, "Press me").performClick();
        assertEquals("The button was pressed", text(activity, "The button"));
    }

    @Test
    public void backKeyClicksTheVisibleBackButtonElseLeaves() {
        MainActivity activity = start().get();
        View back = view(activity, "Back");
        // With the Back button gone, the back key finishes the activity; once it is visible again,
        // the back key clicks it instead.
        back.setVisibility(View.GONE);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        back.setVisibility(View.VISIBLE);
        activity.onBackPressed();
        assertEquals("Back was pressed", text(activity, "Back was"));
    }

    @Test
    public void missingPtbeFileIsLoggedAndTheAppStillStarts() {
        MainActivity activity = Robolectric.buildActivity(MissingPtbeActivity.class).setup().get();
        // Matches the tag and the end of the message, so the path prefix in front of the file name
        // does not matter.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("Cannot load PTBE:")
                && l.msg.endsWith("led/Compiled/no_such_AppPTBEs.led")));
        assertNotNull(view(activity, "Press me"));
        assertFalse(activity.isFinishing());
    }
}
