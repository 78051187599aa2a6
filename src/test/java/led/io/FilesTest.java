/*
 * Writes, reads, lists, checks and deletes files under APP_DATA through the io document types,
 * each step its own Docs.run call, and confirms the round trip for XML, JSON and plain text. A
 * second test shows that reading or deleting a file that does not exist gives the null node and
 * sets no error.
 */
package led.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.android.TestApp;
import led.crux.Docs;
import ledata.core.DataNode;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FilesTest {

    @Test
    public void writeReadListExistsDelete() {
        Docs.run("<W t=\"io.ToFile\" Path=\"APP_DATA/files/a.xml\"><Source><Item>1</Item></Source></W>");
        // The written XML is read back as a node whose Item child holds 1.
        assertEquals("1", Docs.run("<R t=\"io.FromFile\" Path=\"APP_DATA/files/a.xml\"/>").stringOf("Item"));
        // The write gives DataFormat in lower case and the read in upper case, and both select
        // JSON.
        Docs.run("<W t=\"io.ToFile\" Path=\"APP_DATA/files/b.json\" DataFormat=\"json\"><Source><Item>2</Item></Source></W>");
        assertEquals("2", Docs.run("<R t=\"io.FromFile\" Path=\"APP_DATA/files/b.json\" DataFormat=\"JSON\"/>").stringOf("Item"));
        // The Source attribute supplies literal text. AsString on the read returns it as a single
        // string.
        Docs.run("<W t=\"io.ToFile\" Path=\"APP_DATA/files/c.txt\" Source=\"text\"/>");
        assertEquals("text", Docs.run("<R t=\"io.FromFile\" Path=\"APP_DATA/files/c.txt\" AsString=\"Y\"/>").string());

        // Of the three files a.xml, b.json and c.txt, the filter Ext=.json leaves only b.json,
        // listed by file name.
        DataNode list = Docs.run("<Q t=\"io.FileQuery\" Path=\"APP_DATA/files\" Operation=\"LIST\" Ext=\".json\"/>");
        assertEquals(1, list.children().size());
        assertEquals("b.json", ((DataNode) list.children().get(0)).string());
        assertEquals("true", Docs.run("<Q t=\"io.FileQuery\" Path=\"APP_DATA/files/a.xml\" Operation=\"EXISTS\"/>").string());

        Docs.run("<D t=\"io.FileOperation\" Path=\"APP_DATA/files/a.xml\" Operation=\"DELETE\"/>");
        assertEquals("false", Docs.run("<Q t=\"io.FileQuery\" Path=\"APP_DATA/files/a.xml\" Operation=\"EXISTS\"/>").string());
        // lastError reflects only the last Docs.run, the final EXISTS query.
        assertNull(Docs.lastError);
    }

    /** A missing file is reported, not failed: the reads give the null node and the scope goes on. */
    @Test
    public void missingFileGivesNull() {
        assertNull(Docs.run("<R t=\"io.FromFile\" Path=\"APP_DATA/none.xml\"/>").string());
        // DELETE of a missing file also yields the null node rather than an error.
        assertNull(Docs.run("<D t=\"io.FileOperation\" Path=\"APP_DATA/none.xml\" Operation=\"DELETE\"/>").string());
        assertNull(Docs.lastError);
    }
}
