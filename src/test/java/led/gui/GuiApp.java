package led.gui;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.android.MainActivity;

/** Starts the app, as its launcher does, with a document of the test's own as the packaged one. */
final class GuiApp {
    private GuiApp() {
    }

    /** The app's activity, started with its packaged PTBE files and the given document. */
    public static class DocActivity extends MainActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the activity starts with the test document and the two
            // compiled definition files.
            setStartArgs("gui-test.led", "led/Compiled/client_xmls_code_common_AppPTBEs.led",
                    "led/Compiled/client_xmls_coreXmls_Common_CruxPTBEs.led");
            super.onCreate(savedInstanceState);
        }
    }

    /** Packs the document as the asset led/Compiled/gui-test.led beside the app's own assets. */
    static MainActivity start(String document) throws Exception {
        // The zip is added as an extra asset path, and its entry lies under assets/ so it is found
        // as led/Compiled/gui-test.led.
        File apk = File.createTempFile("gui-test", ".zip");
        apk.deleteOnExit();
        // The zip is closed before it is added, so the asset manager reads it complete.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/led/Compiled/gui-test.led"));
            zip.write(document.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Called by reflection because addAssetPath isn't part of the public API.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // setup takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(DocActivity.class).setup().get();
        // Runs the posted work so the first screen is built before returning.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main loop until the condition holds (work on other threads posts back to it). */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 times 10 ms, about two seconds, before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        return condition.getAsBoolean();
    }

    /** The first shown view of that type whose text (or hint) starts so; any text when null. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // A view that isn't visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // String.valueOf turns a missing hint into "null" instead of failing.
        if (type.isInstance(view) && (text == null || (view instanceof TextView
                && (((TextView) view).getText().toString().startsWith(text)
                || String.valueOf(((TextView) view).getHint()).startsWith(text)))))
            return type.cast(view);
        // Depth first, so the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    static <T extends View> T find(MainActivity activity, Class<T> type, String text) {
        // Runs pending work first so recent updates are on screen.
        idle();
        return find(activity.getWindow().getDecorView(), type, text);
    }

    static String text(MainActivity activity, String startsWith) {
        TextView view = find(activity, TextView.class, startsWith);
        return view == null ? null : view.getText().toString();
    }

    static void click(MainActivity activity, String text) {
        // A missing view fails the test here with a NullPointerException.
        find(activity, TextView.class, text).performClick();
        idle();
    }

    /** An App document: scope item "app" holding the given variables (name=value), then the body. */
    static String app(String vars, String body) {
        StringBuilder s = new StringBuilder("<App t=\"gui.AppGUI\"><ScopeItem ScopeName=\"app\" t=\"crux.AsString\" Value=\"\">");
        // Entries are separated by ';'. The name ends at the first '=', and the value is
        // everything after it, so it may itself hold '='. An empty string adds no variables.
        for (String v : vars.split(";"))
            if (!v.isEmpty())
                s.append("<Var VarName=\"").append(v.split("=")[0]).append("\" t=\"crux.AsString\" Value=\"")
                        .append(v.substring(v.indexOf('=') + 1)).append("\"/>");
        return s.append("</ScopeItem>").append(body).append("</App>").toString();
    }

    /** A root ViewController showing the view. */
    static String screen(String view) {
        return "<RootController t=\"gui.ViewController\">" + view + "</RootController>";
    }

    /** Sets {app}name to the text and refreshes the named view. */
    static String set(String name, String value, String refresh) {
        // refresh is the global name of the view to update after the variable is set.
        return "<Action t=\"crux.SetVar\" Name=\"{app}" + name + "\"><Value t=\"crux.AsString\" Value=\"" + value + "\"/></Action>"
                + "<Action t=\"gui.GUIOperation\" Operation=\"UpdateViewContent\"><View t=\"gui.NamedIGUI\" Name=\"" + refresh + "\"/></Action>";
    }
}
