package led.gui;

import static led.gui.GuiApp.app;
import static led.gui.GuiApp.click;
import static led.gui.GuiApp.find;
import static led.gui.GuiApp.screen;
import static led.gui.GuiApp.set;
import static led.gui.GuiApp.start;
import static led.gui.GuiApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.android.MainActivity;

/** The GUI components, each job run from a document the app starts with. */
@RunWith(RobolectricTestRunner.class)

public class GuiJobsTest {

    /** A 4x4 PNG of one colour in the app's files folder, where documents name images. */
    static void png(String name, int argb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 16; i++)
            image.setRGB(i % 4, i / 4, argb);
        File file = new File(System.getProperty("AndroidRootPath") + "led/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** The file the button's background image was read from. */
    static String image(Button button) {
        String path = shadowOf(((BitmapDrawable) button.getBackground()).getBitmap()).getCreatedFromPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Test
    public void textAndInput() throws Exception {
        png("go.png", 0xFFFF0000);
        png("home_back.png", 0xFF0000FF);
        MainActivity activity = start(app("said=nothing;img=home_back.png", screen(
                "<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Label\" Text=\"Said %${app}.said%\" global=\"said\" globalOverride=\"Y\"><Font Color=\"0xFF112233\" Size=\"20\"/></View>"
                + "<View t=\"gui.EditBox\" PlaceholderText=\"Type here\" global=\"box\" globalOverride=\"Y\">"
                + "<OnTextFieldDidChange t=\"crux.Actions\"><Action t=\"crux.SetVar\" Name=\"{app}said\"><Value t=\"crux.NamedISource\" Name=\"box\" XPath=\"\"/></Action>"
                + "<Action t=\"gui.GUIOperation\" Operation=\"UpdateViewContent\"><View t=\"gui.NamedIGUI\" Name=\"said\"/></Action>"
                + "</OnTextFieldDidChange></View>"
                + "<View t=\"gui.Button\" Text=\"Fill\" NormalImageName=\"go.png\">"
                + "<OnClick t=\"gui.EditBoxOperation\" EditBoxName=\"box\" Operation=\"SetText\" Text=\"from button\"/></View>"
                + "<View t=\"gui.Button\" Text=\"Off\" Enabled=\"No\" Selected=\"Yes\"/>"
                + "<View t=\"gui.Button\" Text=\"Back\" NormalImageName=\"%${app}.img%\" global=\"back\" globalOverride=\"Y\">"
                + "<OnClick t=\"crux.Actions\">" + set("img", "plain.png", "back").replace("UpdateViewContent", "SetViewStyle")
                + set("said", "%${app}.said% back", "said") + "</OnClick></View>"
                + "</View>")));
        TextView said = find(activity, TextView.class, "Said");
        assertEquals("Said nothing", said.getText().toString());
        assertEquals(0xFF112233, said.getCurrentTextColor());
        find(activity, EditText.class, "Type here").setText("hello");
        assertEquals("Said hello", text(activity, "Said"));
        click(activity, "Fill");
        assertEquals("from button", find(activity, EditText.class, null).getText().toString());
        assertEquals("Said from button", text(activity, "Said"));
        assertEquals("go.png", image(find(activity, Button.class, "Fill")));
        Button off = find(activity, Button.class, "Off");
        assertFalse(off.isEnabled());
        assertTrue(off.isSelected());
        // A button whose image names "back" takes the back key until its image changes.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("Said from button back", text(activity, "Said"));
    }

    @Test
    public void imagesAndProgress() throws Exception {
        png("photo.png", 0xFF00FF00);
        MainActivity activity = start(app("progress=40", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Image\" Image=\"back.png\"/><View t=\"gui.Image\" Image=\"photo.png\" BorderWidth=\"2\" BorderColor=\"0xFF000000\"/>"
                + "<View t=\"gui.ProgressBar\" Progress=\"%${app}.progress%\" global=\"bar\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.Indicator\" global=\"spin\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.Button\" Text=\"Done\"><OnClick t=\"crux.Actions\">" + set("progress", "75", "bar")
                + "<Action t=\"gui.IndicatorOperation\" IndicatorName=\"spin\" Operation=\"stopAnimation\"/></OnClick></View>"
                + "</View>")));
        android.view.ViewGroup images = (android.view.ViewGroup) find(activity, android.widget.ImageView.class, null).getParent();
        android.widget.ImageView asset = (android.widget.ImageView) images.getChildAt(0);
        android.widget.ImageView file = (android.widget.ImageView) images.getChildAt(1);
        assertTrue(GuiApp.await(() -> asset.getDrawable() != null && file.getDrawable() != null));
        assertTrue(shadowOf(((BitmapDrawable) file.getDrawable()).getBitmap()).getCreatedFromPath().endsWith("led/photo.png"));
        android.widget.ProgressBar bar = (android.widget.ProgressBar) images.getChildAt(2);
        assertEquals(40, bar.getProgress());
        click(activity, "Done");
        assertEquals(75, bar.getProgress());
        assertEquals(android.view.View.GONE, images.getChildAt(3).getVisibility());
    }

    static String label(String text) {
        return "<View t=\"gui.Label\" Text=\"" + text + "\"/>";
    }

    @Test
    public void layouts() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 40; i++)
            lines.append(label("line " + i));
        MainActivity activity = start(app("", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.FloatLayout\"><Size Width=\"-1\" Height=\"60\"/>" + label("float a") + label("float b") + "<Position X=\"10\" Y=\"-5\"/><Position X=\"0\" Y=\"0\" XAlign=\"Right\"/></View>"
                + "<View t=\"gui.GridLayout\"><Size Width=\"-1\" Height=\"60\"/>" + label("cell a") + label("cell b") + "<Position X=\"1\" Y=\"0\"/><Position X=\"0\" Y=\"1\"/></View>"
                + "<View t=\"gui.PanelView\" BackgroundColor=\"0xFF00FF00\"><Size Width=\"-1\" Height=\"40\"/>" + label("in panel") + "</View>"
                + "<View t=\"gui.ViewSeries\" Orientation=\"Horizontal\"><Items t=\"crux.AsData\" SourceType=\"JSON\" Inline=\"N\"><Source t=\"crux.AsString\" Value=\"[{&quot;n&quot;:&quot;one&quot;},{&quot;n&quot;:&quot;two&quot;}]\"/></Items>"
                + "<ViewTemplate t=\"gui.Label\" Text=\"item %n%\"/></View>"
                + "<View t=\"gui.Button\" Text=\"Down\"><OnClick t=\"gui.ScrollViewOperation\" ScrollViewName=\"scroll\" Operation=\"ScrollToBottom\"/></View>"
                + "<View t=\"gui.ScrollView\" global=\"scroll\" globalOverride=\"Y\"><Size Width=\"-1\" Height=\"100\"/><View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + lines + "</View></View></View>")));
        android.widget.FrameLayout.LayoutParams floatB = (android.widget.FrameLayout.LayoutParams) find(activity, TextView.class, "float b").getLayoutParams();
        assertEquals(android.view.Gravity.RIGHT, floatB.gravity);
        android.widget.FrameLayout.LayoutParams floatA = (android.widget.FrameLayout.LayoutParams) find(activity, TextView.class, "float a").getLayoutParams();
        assertEquals(0, floatA.topMargin);
        assertTrue(floatA.leftMargin > 0 && floatA.bottomMargin > 0);
        TextView cellA = find(activity, TextView.class, "cell a");
        TextView cellB = find(activity, TextView.class, "cell b");
        assertTrue(cellA.getLeft() > cellB.getLeft() && cellA.getTop() < cellB.getTop());
        assertEquals("in panel", find(activity, TextView.class, "in panel").getText().toString());
        TextView one = find(activity, TextView.class, "item one");
        assertTrue(one.getRight() <= find(activity, TextView.class, "item two").getLeft());
        android.widget.ScrollView scroll = find(activity, android.widget.ScrollView.class, null);
        assertEquals(0, scroll.getScrollY());
        click(activity, "Down");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(scroll.getScrollY() > 0);
    }

    static String named(String role, String name) {
        return "<" + role + " t=\"gui.NamedIViewController\" Name=\"" + name + "\"/>";
    }

    static String button(String text, String action) {
        return "<View t=\"gui.Button\" Text=\"" + text + "\"><OnClick t=\"crux.Actions\">" + action + "</OnClick></View>";
    }

    @Test
    public void navigation() throws Exception {
        MainActivity activity = start(app("", "<ScopeItem ScopeName=\"modal\" t=\"gui.InflateIViewController\"><Profile t=\"crux.AsData\">"
                + "<Data t=\"gui.ViewController\">" + button("Close", "<Action t=\"gui.DismissModal\">" + named("TargetController", "modal") + "</Action>")
                + "</Data></Profile></ScopeItem>"
                + "<RootController t=\"gui.NavigationController\"><RootController t=\"gui.TabController\">"
                + "<Controller t=\"gui.ViewController\" global=\"first\" globalOverride=\"Y\">" + button("Push", "<Action t=\"gui.NavigationOperation\">"
                + named("OnController", "first") + named("PushedController", "second") + "</Action>") + "</Controller>"
                + "<Controller t=\"gui.ViewController\" global=\"second\" globalOverride=\"Y\"><View t=\"gui.LinearLayout\">" + button("Modal",
                "<Action t=\"gui.GUIOperation\" Operation=\"InitializeController\">" + named("Controller", "modal") + "</Action>"
                + "<Action t=\"gui.GUIOperation\" Operation=\"UpdateControllerContent\">" + named("Controller", "modal") + "</Action>"
                + "<Action t=\"gui.ShowModal\">" + named("TargetController", "modal") + named("OpensOnController", "second") + "</Action>")
                + button("Renew", "<Action t=\"gui.InflateIViewControllerOperation\" InflateName=\"modal\" Operation=\"Refresh\"/>")
                + "</View></Controller></RootController></RootController>"));
        assertTrue(find(activity, Button.class, "Push") != null && find(activity, Button.class, "Modal") == null);
        click(activity, "Push");
        assertTrue(find(activity, Button.class, "Push") == null && find(activity, Button.class, "Modal") != null);
        click(activity, "Modal");
        Button close = find(activity, Button.class, "Close");
        assertTrue(close != null && find(activity, Button.class, "Modal") == null);
        click(activity, "Close");
        assertTrue(find(activity, Button.class, "Close") == null && find(activity, Button.class, "Modal") != null);
        click(activity, "Renew");
        click(activity, "Modal");
        assertTrue(find(activity, Button.class, "Close") != close);
    }

    static void dump(android.view.View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + "-" + v.getRight() + "," + v.getBottom() + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
