/*
 * Runs one document that sets up three background managers with different concurrency limits and
 * queues tasks on them, using priorities, categories, a clearing action, a shutdown and an HTTP
 * request. Each task's result shows up as a file under APP_DATA/bg, which the test polls for, in
 * some cases running main-thread work while it waits. A file that keeps its expected content, or
 * that never appears, shows how the managers ordered, held back or dropped each task.
 */
package led.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.android.MainActivity;
import app.android.TestApp;
import led.crux.Docs;
import ledata.core.FilePaths;

/** Background managers; compiled once app.android.MainActivity, which BackgroundActions reads, is in the build (pom testExcludes). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BackgroundManagerTest {

    /**
     * Resolves the document's APP_DATA paths the same way the runtime does.
     */
    private static File file(String path) {
        return new File(FilePaths.getInstance().buildPath(path, false));
    }

    /** Waits for a file one of the tasks writes, running what the tasks post to the main thread when idle is set. */
    private static String await(String name, boolean idle) throws Exception {
        File f = file("APP_DATA/bg/" + name);
        // Polls about 10 s (1000 tries of 10 ms) until the file has content; if it never appears,
        // reading it throws and the test fails.
        for (int i = 0; i < 1000 && f.length() == 0; i++) {
            if (idle)
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * InBackground runs on the manager, and AfterDone then runs with the result available as
     * %Result%.
     */
    private static String task(String attrs, String inBackground, String afterDone) {
        return "<Action t=\"actions.BackgroundAction\" " + attrs + "><InBackground t=\"crux.ToIAction\">" + inBackground
                + "</InBackground><AfterDone t=\"crux.ToIAction\">" + afterDone + "</AfterDone></Action>";
    }

    private static String write(String name, String source) {
        // The second argument must close the opening tag itself, either as " Source=...>" or as
        // ">" followed by a nested source.
        return "<Source t=\"io.ToFile\" Path=\"APP_DATA/bg/" + name + "\"" + source + "</Source>";
    }

    private static final String NOP = "<Source t=\"crux.AsInput\"/>";

    @Test
    public void managersRunTasksByPriorityAndCategory() throws Exception {
        MockWebServer server = new MockWebServer();
        // One queued plain-text reply of "3", which becomes l.txt's content through %Result%.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("3"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // A static flag, so it is reset before the managers read it.
        MainActivity.destroyed = false;
        // Writes "true" or "false", depending on whether the other file existed when the task ran.
        String exists = "><Source t=\"io.FileQuery\" Path=\"APP_DATA/bg/%s\" Operation=\"EXISTS\"/>";
        Docs.run("<Main t=\"crux.Actions\"><ScopeItem ScopeName=\"one\" t=\"actions.BackgroundActions\" MaxConcurrent=\"1\"/>"
                + "<ScopeItem ScopeName=\"two\" t=\"actions.BackgroundActions\" MaxConcurrent=\"2\"/>"
                + "<ScopeItem ScopeName=\"three\" t=\"actions.BackgroundActions\" MaxConcurrent=\"1\"/>"
                + task("ManagerName=\"one\" Priority=\"2\"", "<Source t=\"crux.AsString\" Value=\"ra\"/>", write("a.txt", " Source=\"%Result%\">"))
                + task("ManagerName=\"one\"", "<params t=\"actions.Sleep\"/>" + NOP, write("x.txt", " Source=\"x\">"))
                + task("ManagerName=\"one\" Priority=\"1\"", write("c.txt", " Source=\"c\">"), NOP)
                + task("ManagerName=\"one\"", write("b.txt", String.format(exists, "c.txt")), NOP)
                + task("ManagerName=\"one\" Priority=\"1\" Category=\"cc\"", write("g.txt", " Source=\"g\">"), NOP)
                + "<Action t=\"actions.ClearBackground\" ManagerName=\"one\" Priority=\"1\" Category=\"cc\"/>"
                + task("ManagerName=\"one\" Priority=\"7\"", write("k.txt", " Source=\"k\">"), NOP)
                + "<Action t=\"actions.BackgroundAction\" ManagerName=\"two\" Category=\"k\"><AfterDone t=\"crux.Actions\"/>"
                + "<InBackground t=\"actions.WaitUntil\" TestIntervalMS=\"10\"><Condition t=\"io.FileQuery\" Path=\"APP_DATA/go\" Operation=\"EXISTS\"/></InBackground></Action>"
                + task("ManagerName=\"two\" Category=\"k\"", write("e.txt", " Source=\"e\">"), NOP)
                + task("ManagerName=\"two\" Category=\"m\"", write("f.txt", String.format(exists, "e.txt")), NOP)
                + task("ManagerName=\"two\" ActionType=\"HttpRequest\"", "<Source t=\"io.HttpRequest\" AsString=\"Y\" AsXml=\"N\" Url=\"" + server.url("/h") + "\"/>",
                        write("l.txt", " Source=\"%Result%\">"))
                + task("ManagerName=\"three\"", write("h.txt", " Source=\"h\">"), NOP)
                + task("ManagerName=\"three\"", write("i.txt", " Source=\"i\">"), NOP)
                + "<Action t=\"actions.ShutdownBackground\" ManagerName=\"three\"/></Main>");
        // No error was recorded while the document ran.
        assertNull(Docs.lastError);
        // Read before "go" exists: the waiting k task still holds e behind it, so f, in category
        // m, finds no e.txt.
        assertEquals("false", await("f.txt", false));
        // Creating the file releases the WaitUntil task, which lets e run.
        assertTrue(file("APP_DATA/go").createNewFile());
        assertEquals("c", await("c.txt", true));
        // "false" shows b's check ran before c's file had been written.
        assertEquals("false", await("b.txt", true));
        assertEquals("ra", await("a.txt", true));
        assertEquals("x", await("x.txt", true));
        assertEquals("e", await("e.txt", true));
        // The request task's result is the server's body.
        assertEquals("3", await("l.txt", true));
        // g was cleared before it ran, i was queued behind h when its manager shut down, and k
        // never ran.
        for (String never : new String[] {"g.txt", "k.txt", "i.txt"})
            assertFalse(never, file("APP_DATA/bg/" + never).exists());
        server.shutdown();
    }
}
