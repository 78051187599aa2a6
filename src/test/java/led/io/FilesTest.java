package led.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.android.TestApp;
import ledata.core.DataNode;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FilesTest {

    @Test
    public void writeReadListExistsDelete() {
        TestApp.run("<W t=\"io.ToFile\" Path=\"APP_DATA/files/a.xml\"><Source><Item>1</Item></Source></W>");
        assertEquals("1", TestApp.run("<R t=\"io.FromFile\" Path=\"APP_DATA/files/a.xml\"/>").stringOf("Item"));
        TestApp.run("<W t=\"io.ToFile\" Path=\"APP_DATA/files/b.json\" DataFormat=\"json\"><Source><Item>2</Item></Source></W>");
        assertEquals("2", TestApp.run("<R t=\"io.FromFile\" Path=\"APP_DATA/files/b.json\" DataFormat=\"JSON\"/>").stringOf("Item"));
        TestApp.run("<W t=\"io.ToFile\" Path=\"APP_DATA/files/c.txt\" Source=\"text\"/>");
        assertEquals("text", TestApp.run("<R t=\"io.FromFile\" Path=\"APP_DATA/files/c.txt\" AsString=\"Y\"/>").string());

        DataNode list = TestApp.run("<Q t=\"io.FileQuery\" Path=\"APP_DATA/files\" Operation=\"LIST\" Ext=\".json\"/>");
        assertEquals(1, list.children().size());
        assertEquals("b.json", ((DataNode) list.children().get(0)).string());
        assertEquals("true", TestApp.run("<Q t=\"io.FileQuery\" Path=\"APP_DATA/files/a.xml\" Operation=\"EXISTS\"/>").string());

        TestApp.run("<D t=\"io.FileOperation\" Path=\"APP_DATA/files/a.xml\" Operation=\"DELETE\"/>");
        assertEquals("false", TestApp.run("<Q t=\"io.FileQuery\" Path=\"APP_DATA/files/a.xml\" Operation=\"EXISTS\"/>").string());
        assertFalse(TestApp.failed);
    }

    /** A missing file is reported, not failed: the reads give the null node and the scope goes on. */
    @Test
    public void missingFileGivesNull() {
        assertNull(TestApp.run("<R t=\"io.FromFile\" Path=\"APP_DATA/none.xml\"/>").string());
        assertNull(TestApp.run("<D t=\"io.FileOperation\" Path=\"APP_DATA/none.xml\" Operation=\"DELETE\"/>").string());
        assertFalse(TestApp.failed);
    }
}
