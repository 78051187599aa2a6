/*
 * Sets every AppPreferences value on the Robolectric application and checks that each getter reads
 * back what was set, then clears the upload-failed flag again and checks it reads false.
 */
package led.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void readsBackWhatIsSet() {
        // getInstance takes the application context, so the values are stored in that
        // application's preferences.
        AppPreferences p = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        p.setFirstLaunchApp(true);
        p.setLocationId("L7");
        p.setUserKey("U7");
        p.setFcmToken("token");
        p.setLastLoadCount(2);
        p.setLocLogEnabled(true);
        p.setUserLogEnabled(true);
        p.setUploadLogFileFailed(true);
        assertTrue(p.isFirstLaunchApp() && p.isLocLogEnabled() && p.isUserLogEnabled() && p.isUploadLogFileFailed());
        assertEquals("L7", p.getLocationId());
        assertEquals("U7", p.getUserKey());
        assertEquals("token", p.getFcmToken());
        assertEquals(2, p.getLastLoadCount());
        // Left set, a failed upload would start one when the debug log first starts.
        p.setUploadLogFileFailed(false);
        assertFalse(p.isUploadLogFileFailed());
    }
}
