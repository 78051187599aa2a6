/*
 * Runs platform.GetFilePath and platform.QueryVersion through Docs under Robolectric. The path
 * helper sets the AndroidRootPath property, evaluates a GetFilePath element to text and asserts
 * that no failure was recorded. The QueryVersion tests first set up InspireDPActivity, then read
 * fields from the node the document returns.
 */
package led.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import led.crux.Docs;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private static String path(String attrs) {
        // MainApplication publishes the app's root the same way (AndroidPaths.setRootPath).
        System.setProperty("AndroidRootPath", "/data/app/");
        // attrs is pasted into the element as raw attribute text.
        String r = Docs.text("<P t=\"platform.GetFilePath\" " + attrs + "/>");
        assertNull(Docs.failure);
        return r;
    }

    @Test
    public void compiledPathUnderAliasResolvesBelowAndroidRoot() {
        assertEquals("/data/app/led/temp/data/x/./Compiled/client_a.led", path("Path=\"APP_DATA/x\" CompiledPath=\"client/a.xml\""));
    }

    @Test
    public void compiledPathDefaultsToEmpty() {
        // Without CompiledPath, only the alias path is resolved, here APP_CACHE to led/temp/cache.
        assertEquals("/data/app/led/temp/cache/logs", path("Path=\"APP_CACHE/logs\""));
    }

    @Test
    public void queryVersionDescribesTheRunningApp() {
        org.robolectric.Robolectric.buildActivity(led.android.inspiredp.InspireDPActivity.class).setup();
        ledata.core.DataNode v = Docs.run("<V t=\"platform.QueryVersion\"/>", ledata.core.DataNode.nullNode());
        assertEquals("Android", v.stringOf("Platform"));
        assertEquals("led.android.inspiredp", v.stringOf("BundleName"));
        assertEquals("Y", v.first("ExtraData").stringOf("SupportsShare"));
        assertEquals("1.0", v.stringOf("Version"));
        assertEquals("1", v.stringOf("Build"));
    }

    @Test
    public void queryVersionTargetIdentifierIsTheRefreshedPushToken() {
        org.robolectric.Robolectric.buildActivity(led.android.inspiredp.InspireDPActivity.class).setup();
        // Starting the token service with INSTANCE_ID_EVENT refreshes the push token first, so
        // TargetIdentifier has a token to report.
        org.robolectric.Robolectric.buildService(led.android.comoapp.Service.FirebaseInstanceIDService.class,
                new android.content.Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        ledata.core.DataNode v = Docs.run("<V t=\"platform.QueryVersion\"/>", ledata.core.DataNode.nullNode());
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), v.stringOf("TargetIdentifier"));
    }
}
