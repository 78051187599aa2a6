package app.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import led.social.FacebookManager;

/**
 * Process-wide holders for the running activity, its root frame and the Facebook manager, and the
 * small view helpers (dp, colours, ids, fonts) the GUI components share.
 */
public class GuiGlobals {

    /** Extra key of the "led.android.RECIEVE_MESSAGE" broadcast that carries the message. */
    public static final String MESSAGE_ACTION = "led.android.RECIEVE_MESSAGE";

    /** Marks a saved state or container id that is not set yet. */
    public static final int DEFAULT_SIZE = -1;

    /** Delay between two steps of a tile animation. */
    public static final long DELAY_MS = 100;

    /**
     * Set by the activity and read from anywhere in the process.
     */
    private static FrameLayout mainFrame;
    private static MainActivity activity;
    private static Intent pushIntent;
    private static FacebookManager.FacebookManagerInstance facebook;

    public static void setMainFrame(FrameLayout frame) {
        mainFrame = frame;
    }

    public static FrameLayout getMainFrame() {
        return mainFrame;
    }

    /**
     * The same frame as getMainFrame.
     */
    public static FrameLayout current() {
        return mainFrame;
    }

    public static void setActivity(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public static MainActivity getActivity() {
        return activity;
    }

    public static void setPushIntent(Intent intent) {
        pushIntent = intent;
    }

    public static void setFacebook(FacebookManager.FacebookManagerInstance manager) {
        facebook = manager;
    }

    public static FacebookManager.FacebookManagerInstance getFacebook() {
        return facebook;
    }

    /**
     * Drops every static reference so the process keeps no handle on a destroyed activity or its
     * views.
     */
    public static void reset() {
        mainFrame = null;
        activity = null;
        pushIntent = null;
        facebook = null;
    }

    private static DisplayMetrics metrics() {
        // Before the main frame is set, the system-wide metrics are used instead.
        return mainFrame != null ? mainFrame.getContext().getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
    }

    /** Negative values are layout constants (-1 match parent, -2 wrap content) and pass unchanged. */
    public static int dpToPx(int dp) {
        if (dp < 0)
            return dp;
        // Example: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * metrics().density);
    }

    /** A new array each call: callers add their margins into it. */
    public static int[] getZeroPadding() {
        return new int[] {0, 0, 0, 0};
    }

    public static int[] uniformArray(int v) {
        return new int[] {v, v, v, v};
    }

    public static Point getScreenSize() {
        DisplayMetrics dm = metrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int nextId() {
        // Ids from generateViewId do not clash with resource ids.
        return View.generateViewId();
    }

    /** Reads "0xAARRGGBB", "#..." and colour names; 0 when the text is not a colour. */
    public static int parseColor(String color) {
        try {
            // The "0x" prefix becomes "#", so "0xFF00FF00" reads as "#FF00FF00"; surrounding
            // spaces are dropped.
            return Color.parseColor(color.trim().replaceFirst("^0x", "#"));
        } catch (Exception e) {
            // 0 is also fully transparent black, so a failed parse looks the same as "#00000000".
            return 0;
        }
    }

    /** Scales the colour's saturation by the factor and lowers its brightness by the amount. */
    public static int adjustColor(int color, float saturationFactor, float darken) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation is capped at 1 and brightness floored at 0; alpha comes from the input
        // unchanged.
        hsv[1] = Math.min(1f, hsv[1] * saturationFactor);
        hsv[2] = Math.max(0f, hsv[2] - darken);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** A font file under the assets by that name, else the system family of that name. */
    public static Typeface loadTypeface(Context context, String name) {
        // A null or empty name gives the default face without touching the assets.
        if (name == null || name.isEmpty())
            return Typeface.DEFAULT;
        try {
            return Typeface.createFromAsset(context.getAssets(), name);
        } catch (RuntimeException e) {
            // createFromAsset throws when no such asset can be read, so the name is then tried as
            // a system family.
            return Typeface.create(name, Typeface.NORMAL);
        }
    }
}
