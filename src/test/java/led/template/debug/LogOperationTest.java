/*
 * Runs LogOperation as one-element documents through Docs.run. A call without Operation must fail
 * and create nothing. EnableLocationLogs followed by UploadLogFile must leave one log file under
 * storage and one record under database/logs/L1/U1. All output goes to a temporary folder named by
 * a system property.
 */
package led.template.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import app.android.TestApp;
import led.crux.Docs;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LogOperationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the operation from a document as the app does; true when the call ends with an error. */
    private static boolean run(String attributes) {
        // Attributes are pasted into the element as they are, so any value must already be
        // XML-escaped.
        Docs.run("<Log t=\"template.debug.LogOperation\" " + attributes + "/>");
        return Docs.failure != null;
    }

    @Test
    public void logLinesAreWrittenAndUploaded() throws Exception {
        File dir = tmp.newFolder();
        // Set before any run, because the storage and database folders checked below are looked
        // for under this folder.
        System.setProperty("firebase.standin.dir", dir.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertTrue(run("LocationId=\"L1\" UserKey=\"U1\""));
        assertFalse(new File(dir, "storage").exists());

        // Logs are enabled for L1 first, and the upload after it must then succeed too.
        assertFalse(run("Operation=\"EnableLocationLogs\" EnableLocationLogs=\"Y\" LocationId=\"L1\" UserKey=\"U1\""));
        assertFalse(run("Operation=\"UploadLogFile\" LocationId=\"L1\" UserKey=\"U1\""));

        File[] stored = new File(dir, "storage").listFiles();
        assertEquals(1, stored.length);
        // The name holds the location and user ids, then groups of 8, 6 and 3 digits, as in
        // L1_U1_12345678_123456_789.log.
        assertTrue(stored[0].getName().matches("L1_U1_\\d{8}_\\d{6}_\\d{3}\\.log"));
        assertTrue(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8).contains("[INF] LogOperation LogOperation doAct operation: UploadLogFile"));
        File[] records = new File(dir, "database/logs/L1/U1").listFiles();
        assertEquals(1, records.length);
        String record = new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(record, record.contains("\"platform\":\"Android\"") && record.contains(stored[0].getName()));
    }
}
