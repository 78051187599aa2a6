package led.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.android.MainActivity;
import led.android.inspiredp.InspireDPActivity;
import led.gui.GuiListener;
import ledata.core.DataNode;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.ThreadContext;

/**
 * The app started from its launcher, then given a job document as its app document (loaded as
 * MainActivity.loadApp loads one). The document's handlers note what they get in variables of its
 * scope item "out"; run(name) runs its action of that name as a button would.
 */
public final class JobApp {
    /**
     * Both fields are static and replaced by every start, so only one app and document are live at
     * a time.
     */
    public static ActivityController<InspireDPActivity> app;
    public static Instance doc;

    private JobApp() {
    }

    public static MainActivity start(String body) {
        // setup() takes the activity through create, start and resume, as a launch would.
        app = Robolectric.buildActivity(InspireDPActivity.class).setup();
        ThreadContext tc = ThreadContext.current();
        // The document is loaded inside a call scope. finally ends it even if loading throws.
        ExecutionContext ctx = tc.beginCall(DataNode.nullNode(), true);
        try {
            doc = (Instance) tc.loadDocument(new ByteArrayInputStream(("<App t=\"gui.AppGUI\" RegisterForPush=\"Y\">"
                    + "<ScopeItem ScopeName=\"out\" t=\"crux.AsString\" Value=\"\"/>" + body + "</App>")
                    .getBytes(StandardCharsets.UTF_8)), null);
            // The activity passes its events to the document through this field.
            MainActivity.appGui = (GuiListener) doc;
        } finally {
            tc.endCall(ctx);
        }
        return app.get();
    }

    /** Runs the action of that name; returns the scope's failure message or null. */
    public static String run(String name) {
        ThreadContext tc = ThreadContext.current();
        ExecutionContext ctx = tc.beginCall(DataNode.nullNode(), true);
        try {
            ((Producer) doc.getChild2(name)).produce();
            // The error is read here because the scope is ended in finally.
            return ctx.hasError() ? ctx.getError().message : null;
        } finally {
            tc.endCall(ctx);
            // Idling runs main-thread work the action posted, so its results are noted before run
            // returns.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the document noted under that name, or null. */
    public static String noted(String name) {
        // getVar gives null for a name never set. noted then returns null.
        DataNode v = ((Instance) doc.getChild2("out")).getVar(name);
        return v == null ? null : v.string();
    }

    /** A handler that notes its input (or the field path of it) under a name. */
    public static String note(String handler, String name, String path) {
        // A null path notes the whole input. Otherwise only the field at that path is noted.
        String value = path == null ? "<Value t=\"crux.AsInput\"/>"
                : "<Value t=\"list.XPath\" Path=\"" + path + "\"><Source t=\"crux.AsInput\"/></Value>";
        // The "{out}" prefix stores the value in scope item "out", where noted reads it.
        return "<" + handler + " t=\"crux.SetVar\" Name=\"{out}" + name + "\">" + value + "</" + handler + ">";
    }
}
