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

    static String json(String value) {
        return "<Items t=\"crux.AsData\" SourceType=\"JSON\" Inline=\"N\"><Source t=\"crux.AsString\" Value=\"" + value.replace("'", "&quot;") + "\"/></Items>";
    }

    static String size(int height) {
        return "<Size Width=\"-1\" Height=\"" + height + "\"/>";
    }

    @Test
    public void listsAndPagers() throws Exception {
        String items = json("[{'n':'one'},{'n':'two'}]");
        String pick = "<OnClick t=\"crux.Actions\">" + set("picked", "%n%", "picked") + "</OnClick>";
        MainActivity activity = start(app("picked=none", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Label\" Text=\"Picked %${app}.picked%\" global=\"picked\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.Table\" RowHeight=\"30\">" + size(90) + items + "<CellViewTemplate t=\"gui.Label\" Text=\"row %n%\"/>" + pick + "</View>"
                + "<View t=\"gui.Table\" RowHeight=\"30\" HeaderHeight=\"20\" global=\"sections\" globalOverride=\"Y\">" + size(60) + json("[{'t':'A','items':[{'n':'a1'}]},{'t':'B','items':[{'n':'b1'},{'n':'b2'}]}]").replace("Items", "Sections")
                + "<HeaderViewTemplate t=\"gui.Label\" Text=\"head %t%\"/><CellViewTemplate t=\"gui.Label\" Text=\"cell %n%\"/></View>"
                + "<View t=\"gui.Carousel\">" + size(60) + items + "<CellViewTemplate t=\"gui.Label\" Text=\"card %n%\"/>" + pick + "</View>"
                + "<View t=\"gui.CarouselOrg\">" + size(60) + items + "<CellViewTemplate t=\"gui.Label\" Text=\"page %n%\"/></View>"
                + "<View t=\"gui.AnimatedViews\" global=\"anim\" globalOverride=\"Y\">" + size(40)
                + "<ScopeItem ScopeName=\"first\" t=\"gui.Label\" Text=\"first view\"/><ScopeItem ScopeName=\"second\" t=\"gui.Label\" Text=\"second view\"/>"
                + "<OnLoad t=\"gui.AnimatedViewsOperation\" AnimatedViewsName=\"anim\" ViewNames=\"first,second\" Operation=\"SetViewNames\"/></View>"
                + button("Last", "<Action t=\"gui.TableOperation\" TableName=\"sections\" Operation=\"moveToSection\" SectionIndex=\"1\"/>")
                + "</View>")));
        android.widget.ListView rows = find(activity, android.widget.ListView.class, null);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("Picked two", text(activity, "Picked"));
        android.widget.ExpandableListView sections = find(activity, android.widget.ExpandableListView.class, null);
        assertEquals("cell a1", ((TextView) sections.getChildAt(1)).getText().toString());
        click(activity, "Last");
        assertEquals(2, sections.getFirstVisiblePosition());
        click(activity, "card one");
        assertEquals("Picked one", text(activity, "Picked"));
        assertTrue(find(activity, TextView.class, "page one") != null && find(activity, TextView.class, "first view") != null);
    }

    @Test
    public void tiles() throws Exception {
        MainActivity activity = start(app("shown=no", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Label\" Text=\"Shown %${app}.shown%\" global=\"shown\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.TileView\" TransitionStyle=\"Fade\" global=\"tv\" globalOverride=\"Y\">" + size(40) + label("tile 1").replace("/>", " Margin=\"2\"/>") + label("tile 2").replace("/>", " Margin=\"8\"/>") + label("tile 3") + "</View>"
                + "<View t=\"gui.TileViewPager\">" + size(40) + label("pager 1") + label("pager 2") + "</View>"
                + "<View t=\"gui.TileContainer\" global=\"home\" globalOverride=\"Y\">" + size(120) + "<ScopeItem ScopeName=\"main\" t=\"gui.TileCollection\">"
                + "<Tile t=\"gui.TileView\" global=\"ta\" globalOverride=\"Y\">" + label("tile A") + "</Tile><Tile t=\"gui.TileView\" global=\"tb\" globalOverride=\"Y\">" + label("tile B") + "</Tile>"
                + "<TileGroup t=\"gui.TileGroup\"/><TileArrangement t=\"gui.LinearLayout\"><View t=\"gui.NamedIGUI\" Name=\"ta\"/><View t=\"gui.NamedIGUI\" Name=\"tb\"/></TileArrangement>"
                + "<OnCollectionWillShow t=\"crux.Actions\">" + set("shown", "yes", "shown") + "</OnCollectionWillShow></ScopeItem></View>"
                + button("Tiles", "<Action t=\"gui.TileViewOperation\" TileViewName=\"tv\" Operation=\"SetContentIndex\" ContentIndex=\"1\" TransitionStyle=\"Fade\"/>"
                + "<Action t=\"gui.TileContainerOperation\" TileContainerName=\"home\" Operation=\"SetTileCollectionName\" TileCollectionName=\"main\"/>")
                + button("Out", "<Action t=\"gui.TileContainerOperation\" TileContainerName=\"home\" Operation=\"SendTilesOut\" AnimationType=\"FadeOut\"/>")
                + "</View>")));
        assertTrue(find(activity, TextView.class, "tile 1") != null && find(activity, TextView.class, "pager 1") != null);
        assertEquals(null, find(activity, TextView.class, "tile A"));
        click(activity, "Tiles");
        TextView second = find(activity, TextView.class, "tile 2");
        assertTrue(find(activity, TextView.class, "tile 1") == null && second != null);
        // Each tile keeps its own margins.
        int[] firstMargins = {((android.view.ViewGroup.MarginLayoutParams) ((android.view.ViewGroup) second.getParent()).getChildAt(0).getLayoutParams()).leftMargin,
                ((android.view.ViewGroup.MarginLayoutParams) second.getLayoutParams()).leftMargin};
        assertTrue(firstMargins[0] > 0 && firstMargins[1] == 4 * firstMargins[0]);
        assertEquals("Shown yes", text(activity, "Shown"));
        click(activity, "Out");
        android.view.animation.Animation fade = ((android.view.View) find(activity, TextView.class, "tile A").getParent()).getAnimation();
        assertTrue(fade.hasEnded() && fade.getFillAfter());
    }

    static void dump(android.view.View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + "-" + v.getRight() + "," + v.getBottom() + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
