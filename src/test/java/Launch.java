/*
 * Starts the app's launcher activity under Robolectric with real rendering and prints the app's
 * log to standard output. After startup and after each successful click, `show` runs pending
 * main-thread work, prints the visible view tree and saves the screen as a PNG. `tree` and `find`
 * walk the same visible part of the hierarchy depth-first, and a hidden view hides its whole
 * subtree from both.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import led.android.inspiredp.InspireDPActivity;

/**
 * Starts the app as its launcher would, with Robolectric as the host: prints the app's log, the
 * visible view tree and writes the screen to target/screen-N.png; -Dclicks="a,b" clicks the views
 * with those texts in turn. Run: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws IOException {
        // Sending the shadow log to System.out prints the app's android.util.Log calls while the
        // run is in progress.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so the first screen is laid
        // out before it is captured.
        Activity activity = Robolectric.buildActivity(InspireDPActivity.class).setup().get();
        show(activity, 0);
        int step = 0;
        // With the property unset, split gives one empty string, and the check below skips it;
        // "a,,b" likewise clicks only a and b.
        for (String text : System.getProperty("clicks", "").split(",")) {
            if (text.isEmpty())
                continue;
            // The search starts again from the decor view on each click, so it sees the tree as
            // the previous click left it.
            View view = find(activity.getWindow().getDecorView(), text);
            System.out.println("== click \"" + text + "\"" + (view == null ? ": no such view" : ""));
            if (view != null) {
                view.performClick();
                // The step counts only clicks that found a view, so screen numbers stay
                // consecutive: clicks "a,zz,b" with no "zz" view write screen-1 and screen-2.
                show(activity, ++step);
            }
        }
    }

    static void show(Activity activity, int step) throws IOException {
        // Idling the main looper runs posted layout and handler work first, so the tree and the
        // picture show the settled state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== view tree");
        System.out.print(tree(root, ""));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + step + ".png";
        // The path is relative to the working directory; if target does not exist, the IOException
        // ends the test.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + file);
    }

    /** One line per visible view: class, id and text. */
    public static String tree(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID)
            sb.append(" #").append(Integer.toHexString(view.getId()));
        if (view instanceof TextView)
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        sb.append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(tree(((ViewGroup) view).getChildAt(i), indent + "  "));
        return sb.toString();
    }

    /** The visible view showing that text. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals needs the whole text to match exactly, and the first match in depth-first
        // order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
