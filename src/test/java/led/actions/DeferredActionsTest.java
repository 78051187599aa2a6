/*
 * Runs three documents through Docs.run, each in its own call, and checks actions that act later
 * or wait. A pended action's write must land after the event's own write. A Sleep must block for
 * its interval. A WaitUntil must poll a file-exists condition until a second thread creates the
 * file. Files are located through FilePaths, as the documents locate them, so the Java checks read
 * what the actions wrote.
 */
package led.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.android.TestApp;
import led.crux.Docs;
import ledata.core.FilePaths;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DeferredActionsTest {

    /**
     * Resolves an APP_DATA path through FilePaths, the same way the io document types resolve
     * their Path, so the test and the documents see the same file.
     */
    private static File file(String path) {
        return new File(FilePaths.getInstance().buildPath(path, false));
    }

    @Test
    public void pendSleepWaitUntil() throws Exception {
        // The pended action runs when the event's call ends, after the event's own actions.
        Docs.run("<A t=\"crux.Actions\"><Action t=\"actions.PendEvent\"><Action t=\"crux.ToIAction\"><Source t=\"io.ToFile\" Path=\"APP_DATA/pend.txt\"/></Action>"
                + "<Params t=\"crux.AsString\" Value=\"pended\"/></Action><Action t=\"crux.ToIAction\"><Source t=\"io.ToFile\" Path=\"APP_DATA/pend.txt\">"
                + "<Source t=\"crux.AsString\" Value=\"direct\"/></Source></Action></A>");
        // Both writes target pend.txt. The direct write runs first inside the call, and the pended
        // one runs when Docs.run ends the call, so "pended" is what remains.
        assertEquals("pended", new String(Files.readAllBytes(file("APP_DATA/pend.txt").toPath()), StandardCharsets.UTF_8));

        long t0 = System.currentTimeMillis();
        Docs.run("<S t=\"actions.Sleep\" IntervalMS=\"100\"/>");
        // The time is measured around the whole Docs.run, so loading the document only adds to the
        // elapsed value and the 100 ms lower bound still holds.
        assertTrue(System.currentTimeMillis() - t0 >= 100);

        final File flag = file("APP_DATA/flag");
        new Thread() {
            public void run() {
                // The flag appears after 200 ms, about ten polls at the 20 ms TestIntervalMS, so
                // WaitUntil has to test its condition several times before it returns.
                try { Thread.sleep(200); flag.createNewFile(); } catch (Exception e) { throw new RuntimeException(e); }
            }
        }.start();
        Docs.run("<W t=\"actions.WaitUntil\" TestIntervalMS=\"20\"><Condition t=\"io.FileQuery\" Path=\"APP_DATA/flag\" Operation=\"EXISTS\"/></W>");
        assertTrue(flag.exists());
        // Docs.lastError is reset by every Docs.run, so this checks only the WaitUntil call.
        assertNull(Docs.lastError);
    }
}
