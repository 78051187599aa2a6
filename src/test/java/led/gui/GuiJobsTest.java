/*
 * Drives the app's GUI components under Robolectric: each test writes the app document as XML,
 * builds it with the GuiApp helpers app and screen, starts MainActivity on it, and then works the
 * resulting Android views through find, click and text or through Robolectric shadows. The first
 * argument to app seeds app variables as name=value pairs separated by ';', read in documents as
 * %${app}.name%. Views and controllers given a global name with globalOverride can be named from
 * actions and fetched from ThreadContext; some tests release a component through that global
 * before ending. Small static helpers build the recurring XML fragments.
 */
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

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.android.MainActivity;
import ledata.core.Context2;
import ledata.core.ThreadContext;

/** The GUI components, each job run from a document the app starts with. */
@RunWith(RobolectricTestRunner.class)
public class GuiJobsTest {

    /** A 4x4 PNG in the app's files folder, where documents name images. */
    static void png(String name) throws Exception {
        // Every one of the 16 pixels gets the same opaque colour; i % 4 and i / 4 walk the 4x4
        // grid row by row, e.g. i=6 sets (2,1).
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 16; i++)
            image.setRGB(i % 4, i / 4, 0xFF808080);
        // mkdirs creates the led folder under AndroidRootPath on first use.
        File file = new File(System.getProperty("AndroidRootPath") + "led/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** The file the button's background image was read from. */
    static String image(Button button) {
        // Robolectric records the path a shadow bitmap was decoded from; only the part after the
        // last '/' is returned, so callers compare plain names such as go.png.
        String path = shadowOf(((BitmapDrawable) button.getBackground()).getBitmap()).getCreatedFromPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Test
    public void textAndInput() throws Exception {
        // Both images are written before start, since the Fill and Back buttons name them.
        png("go.png");
        png("home_back.png");
        // said starts as nothing and img as home_back.png, which the Back button shows through
        // %${app}.img%.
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
        // The label's %${app}.said% expanded to the seeded value.
        assertEquals("Said nothing", said.getText().toString());
        assertEquals(0xFF112233, said.getCurrentTextColor());
        // Typing fires OnTextFieldDidChange, which stores the box's text in {app}said and
        // refreshes the label named said.
        find(activity, EditText.class, "Type here").setText("hello");
        assertEquals("Said hello", text(activity, "Said"));
        // Setting the text from the button's action fires the same change handler, so the label
        // follows.
        click(activity, "Fill");
        assertEquals("from button", find(activity, EditText.class, null).getText().toString());
        assertEquals("Said from button", text(activity, "Said"));
        // The background bitmap was decoded from the NormalImageName, go.png.
        assertEquals("go.png", image(find(activity, Button.class, "Fill")));
        Button off = find(activity, Button.class, "Off");
        assertFalse(off.isEnabled());
        // Enabled="No" and Selected="Yes" map to the view's enabled and selected flags.
        assertTrue(off.isSelected());
        // A button whose image names "back" takes the back key until its image changes.
        activity.onBackPressed();
        // Trace: the first press runs Back's OnClick, which appends " back" to said and sets img
        // to plain.png; the second press finds no image naming back, so said gains no second "
        // back".
        activity.onBackPressed();
        assertEquals("Said from button back", text(activity, "Said"));
    }

    @Test
    public void imagesAndProgress() throws Exception {
        // Only photo.png is written here; the first image names back.png, which this test does not
        // create.
        png("photo.png");
        MainActivity activity = start(app("progress=40", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Image\" Image=\"back.png\"/><View t=\"gui.Image\" Image=\"photo.png\" BorderWidth=\"2\" BorderColor=\"0xFF000000\"/>"
                + "<View t=\"gui.ProgressBar\" Progress=\"%${app}.progress%\" global=\"bar\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.Indicator\" global=\"spin\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.Button\" Text=\"Done\"><OnClick t=\"crux.Actions\">" + set("progress", "75", "bar")
                + "<Action t=\"gui.IndicatorOperation\" IndicatorName=\"spin\" Operation=\"stopAnimation\"/></OnClick></View>"
                + "</View>")));
        // The two images, the bar and the indicator share one parent and are read by position.
        ViewGroup images = (ViewGroup) find(activity, ImageView.class, null).getParent();
        ImageView asset = (ImageView) images.getChildAt(0);
        ImageView file = (ImageView) images.getChildAt(1);
        // Images may receive their drawables after start returns, so the test waits for both
        // before reading them.
        assertTrue(GuiApp.await(() -> asset.getDrawable() != null && file.getDrawable() != null));
        // The second image was decoded from the file written above.
        assertTrue(shadowOf(((BitmapDrawable) file.getDrawable()).getBitmap()).getCreatedFromPath().endsWith("led/photo.png"));
        ProgressBar bar = (ProgressBar) images.getChildAt(2);
        // Progress starts at the seeded 40.
        assertEquals(40, bar.getProgress());
        click(activity, "Done");
        // Done sets progress to 75 and refreshes the bar, then stops the indicator.
        assertEquals(75, bar.getProgress());
        // The stopped indicator, the fourth child, is hidden with GONE.
        assertEquals(View.GONE, images.getChildAt(3).getVisibility());
    }

    @Test
    public void indicatorSpinsAgainAfterStop() throws Exception {
        // %s is a String.format slot, filled below with stop or start to give stopAnimation and
        // startAnimation.
        String op = "<Action t=\"gui.IndicatorOperation\" IndicatorName=\"spin\" Operation=\"%sAnimation\"/>";
        MainActivity activity = start(app("", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Indicator\" global=\"spin\" globalOverride=\"Y\"/>"
                + button("Stop", String.format(op, "stop")) + button("Start", String.format(op, "start")) + "</View>")));
        click(activity, "Stop");
        click(activity, "Start");
        ProgressBar spin = find(activity, ProgressBar.class, null);
        // After a stop followed by a start the indicator is an indeterminate progress bar again.
        assertTrue(spin != null && spin.isIndeterminate());
    }

    static String json(String value) {
        // Each single quote becomes &quot;, which the XML parser decodes to a double quote, so
        // [{'n':'one'}] reaches the JSON parser as [{"n":"one"}]; Inline N with SourceType JSON
        // makes the string parsed as JSON data.
        return "<Items t=\"crux.AsData\" SourceType=\"JSON\" Inline=\"N\"><Source t=\"crux.AsString\" Value=\"" + value.replace("'", "&quot;") + "\"/></Items>";
    }

    static String size(int height) {
        // Only the height varies between uses.
        return "<Size Width=\"-1\" Height=\"" + height + "\"/>";
    }

    static String label(String text) {
        return "<View t=\"gui.Label\" Text=\"" + text + "\"/>";
    }

    @Test
    public void layouts() throws Exception {
        StringBuilder lines = new StringBuilder();
        // Forty labels make the scroll content taller than the scroll view's height of 100, so
        // there is room to scroll.
        for (int i = 0; i < 40; i++)
            lines.append(label("line " + i));
        // Position elements pair with the children in order: in the float layout float a gets
        // X=10,Y=-5 and float b XAlign Right; in the grid cell a goes to column 1 row 0 and cell b
        // to column 0 row 1.
        MainActivity activity = start(app("", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.FloatLayout\">" + size(60) + label("float a") + label("float b") + "<Position X=\"10\" Y=\"-5\"/><Position X=\"0\" Y=\"0\" XAlign=\"Right\"/></View>"
                + "<View t=\"gui.GridLayout\">" + size(60) + label("cell a") + label("cell b") + "<Position X=\"1\" Y=\"0\"/><Position X=\"0\" Y=\"1\"/></View>"
                + "<View t=\"gui.PanelView\" BackgroundColor=\"0xFF00FF00\">" + size(40) + label("in panel") + "</View>"
                + "<View t=\"gui.ViewSeries\" Orientation=\"Horizontal\">" + json("[{'n':'one'},{'n':'two'}]")
                + "<ViewTemplate t=\"gui.Label\" Text=\"item %n%\"/></View>"
                + "<View t=\"gui.Button\" Text=\"Down\"><OnClick t=\"gui.ScrollViewOperation\" ScrollViewName=\"scroll\" Operation=\"ScrollToBottom\"/></View>"
                + "<View t=\"gui.ScrollView\" global=\"scroll\" globalOverride=\"Y\">" + size(100) + "<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + lines + "</View></View></View>")));
        FrameLayout.LayoutParams floatB = (FrameLayout.LayoutParams) find(activity, TextView.class, "float b").getLayoutParams();
        // XAlign Right becomes right gravity in the float layout.
        assertEquals(Gravity.RIGHT, floatB.gravity);
        FrameLayout.LayoutParams floatA = (FrameLayout.LayoutParams) find(activity, TextView.class, "float a").getLayoutParams();
        assertEquals(0, floatA.topMargin);
        // The negative Y of float a is kept as a bottom margin with top margin 0, and X=10 as a
        // left margin.
        assertTrue(floatA.leftMargin > 0 && floatA.bottomMargin > 0);
        TextView cellA = find(activity, TextView.class, "cell a");
        TextView cellB = find(activity, TextView.class, "cell b");
        // cell a at (1,0) sits right of and above cell b at (0,1).
        assertTrue(cellA.getLeft() > cellB.getLeft() && cellA.getTop() < cellB.getTop());
        assertEquals("in panel", find(activity, TextView.class, "in panel").getText().toString());
        TextView one = find(activity, TextView.class, "item one");
        // The horizontal series lays its template copies side by side: item one ends at or before
        // item two begins.
        assertTrue(one.getRight() <= find(activity, TextView.class, "item two").getLeft());
        ScrollView scroll = find(activity, ScrollView.class, null);
        // The scroll view starts at the top.
        assertEquals(0, scroll.getScrollY());
        click(activity, "Down");
        // The scroll may be animated, so the main looper runs a second of queued work before
        // checking.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The bottom is reached when the offset equals content height minus viewport height, the
        // largest offset a ScrollView allows.
        assertEquals(scroll.getChildAt(0).getHeight() - scroll.getHeight(), scroll.getScrollY());
    }

    static String named(String role, String name) {
        // role is the element name the enclosing action expects; name is the controller's global
        // name.
        return "<" + role + " t=\"gui.NamedIViewController\" Name=\"" + name + "\"/>";
    }

    static String button(String text, String action) {
        // click and find locate the button by the label text.
        return "<View t=\"gui.Button\" Text=\"" + text + "\"><OnClick t=\"crux.Actions\">" + action + "</OnClick></View>";
    }

    @Test
    public void navigation() throws Exception {
        // The modal is a ScopeItem that inflates a ViewController from its Profile, with a Close
        // button that dismisses it. The root is a navigation controller holding a tab controller
        // with controllers first and second.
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
        // Only the first controller's view is on screen at start.
        assertTrue(find(activity, Button.class, "Push") != null && find(activity, Button.class, "Modal") == null);
        click(activity, "Push");
        // Push puts second onto the navigation stack over first.
        assertTrue(find(activity, Button.class, "Push") == null && find(activity, Button.class, "Modal") != null);
        // Modal initializes the modal controller, updates its content and presents it over second,
        // hiding second's buttons.
        click(activity, "Modal");
        Button close = find(activity, Button.class, "Close");
        assertTrue(close != null && find(activity, Button.class, "Modal") == null);
        click(activity, "Close");
        // DismissModal removes the modal and second's buttons show again.
        assertTrue(find(activity, Button.class, "Close") == null && find(activity, Button.class, "Modal") != null);
        // Refresh re-inflates modal, so the next Modal shows a new Close button object, which the
        // identity check tells apart from the first.
        click(activity, "Renew");
        click(activity, "Modal");
        assertTrue(find(activity, Button.class, "Close") != close);
    }

    @Test
    public void listsAndPagers() throws Exception {
        String items = json("[{'n':'one'},{'n':'two'}]");
        // Each row's %n% is stored as picked and the label named picked is refreshed.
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
        ListView rows = find(activity, ListView.class, null);
        // Position 1 is the second item, two.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("Picked two", text(activity, "Picked"));
        ExpandableListView sections = find(activity, ExpandableListView.class, null);
        // Child 0 is the header "head A", child 1 its only cell, "cell a1".
        assertEquals("cell a1", ((TextView) sections.getChildAt(1)).getText().toString());
        click(activity, "Last");
        // moveToSection 1 jumps to section B's header: header A at 0, cell a1 at 1, header B at 2.
        assertEquals(2, sections.getFirstVisiblePosition());
        // The carousel card is found by its label and runs the same pick handler.
        click(activity, "card one");
        assertEquals("Picked one", text(activity, "Picked"));
        // The pager's first page and the animated views' first named view are shown at start.
        assertTrue(find(activity, TextView.class, "page one") != null && find(activity, TextView.class, "first view") != null);
        ((AnimatedViews.Cycler) ThreadContext.current().getGlobal("anim")).release();
    }

    @Test
    public void tableRowsOfFiveCellTypesRefresh() throws Exception {
        StringBuilder templates = new StringBuilder();
        // The templates are named A through E, each showing its letter and the app variable n.
        for (String t : new String[] {"A", "B", "C", "D", "E"})
            templates.append("<").append(t).append(" t=\"gui.Label\" Text=\"type ").append(t).append(" %${app}.n%\"/>");
        // CellTypeIdentifier %t% picks, for each row, the template whose element name matches the
        // item's t, so the five rows use five different templates.
        MainActivity activity = start(app("n=1", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Table\" RowHeight=\"20\" CellTypeIdentifier=\"%t%\" global=\"rows\" globalOverride=\"Y\">" + size(200)
                + json("[{'t':'A'},{'t':'B'},{'t':'C'},{'t':'D'},{'t':'E'}]") + templates + "</View>"
                + button("Refresh", set("n", "2", "rows")) + "</View>")));
        // Five rows of height 20 fit in a table of height 200, so the last row is shown.
        assertEquals("type E 1", text(activity, "type E"));
        click(activity, "Refresh");
        // Refresh sets n to 2 and refreshes the table, and the last template's row shows the new
        // value.
        assertEquals("type E 2", text(activity, "type E"));
    }

    @Test
    public void animatedViewsShowTheirViewsInTurn() throws Exception {
        MainActivity activity = start(app("", screen("<View t=\"gui.AnimatedViews\" Speed=\"0.3\" global=\"anim\" globalOverride=\"Y\">" + size(40)
                + "<ScopeItem ScopeName=\"a\" t=\"gui.Label\" Text=\"view a\"/><ScopeItem ScopeName=\"b\" t=\"gui.Label\" Text=\"view b\"/>"
                + "<ScopeItem ScopeName=\"c\" t=\"gui.Label\" Text=\"view c\"/>"
                + "<OnLoad t=\"gui.AnimatedViewsOperation\" AnimatedViewsName=\"anim\" ViewNames=\"a,b,c\" Operation=\"SetViewNames\"/></View>")));
        // The labels share one parent, the AnimatedViews container.
        ViewGroup anim = (ViewGroup) find(activity, TextView.class, "view a").getParent();
        // Each name is awaited in turn, reading the child second from the end; after view c, view
        // a comes back, so the cycle wraps to the first name.
        for (String shown : new String[] {"view b", "view c", "view a"})
            assertTrue(shown, GuiApp.await(() -> ((TextView) anim.getChildAt(anim.getChildCount() - 2)).getText().toString().equals(shown)));
        // Released as a page's views are, so that its timer stops before the next test.
        ((AnimatedViews.Cycler) ThreadContext.current().getGlobal("anim")).release();
    }

    @Test
    public void tiles() throws Exception {
        // Tile 1 has margin 2 and tile 2 margin 8; the container's collection main holds tiles ta
        // and tb, arranged by named references, and sets shown to yes as it is about to appear.
        MainActivity activity = start(app("shown=no", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Label\" Text=\"Shown %${app}.shown%\" global=\"shown\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.TileView\" TransitionStyle=\"Fade\" global=\"tv\" globalOverride=\"Y\">" + size(40) + "<View t=\"gui.Label\" Text=\"tile 1\" Margin=\"2\"/><View t=\"gui.Label\" Text=\"tile 2\" Margin=\"8\"/>" + label("tile 3") + "</View>"
                + "<View t=\"gui.TileViewPager\">" + size(40) + label("pager 1") + label("pager 2") + "</View>"
                + "<View t=\"gui.TileContainer\" global=\"home\" globalOverride=\"Y\">" + size(120) + "<ScopeItem ScopeName=\"main\" t=\"gui.TileCollection\">"
                + "<Tile t=\"gui.TileView\" global=\"ta\" globalOverride=\"Y\">" + label("tile A") + "</Tile><Tile t=\"gui.TileView\" global=\"tb\" globalOverride=\"Y\">" + label("tile B") + "</Tile>"
                + "<TileGroup t=\"gui.TileGroup\"/><TileArrangement t=\"gui.LinearLayout\"><View t=\"gui.NamedIGUI\" Name=\"ta\"/><View t=\"gui.NamedIGUI\" Name=\"tb\"/></TileArrangement>"
                + "<OnCollectionWillShow t=\"crux.Actions\">" + set("shown", "yes", "shown") + "</OnCollectionWillShow></ScopeItem></View>"
                + button("Tiles", "<Action t=\"gui.TileViewOperation\" TileViewName=\"tv\" Operation=\"SetContentIndex\" ContentIndex=\"1\" TransitionStyle=\"Fade\"/>"
                + "<Action t=\"gui.TileContainerOperation\" TileContainerName=\"home\" Operation=\"SetTileCollectionName\" TileCollectionName=\"main\"/>")
                + button("Out", "<Action t=\"gui.TileContainerOperation\" TileContainerName=\"home\" Operation=\"SendTilesOut\" AnimationType=\"FadeOut\"/>")
                + "</View>")));
        // Before any operation the tile view shows its first child and the pager its first page.
        assertTrue(find(activity, TextView.class, "tile 1") != null && find(activity, TextView.class, "pager 1") != null);
        // The container shows no tiles until a collection name is set.
        assertEquals(null, find(activity, TextView.class, "tile A"));
        // Tiles moves the tile view to content index 1 with a fade and sets the container's
        // collection to main.
        click(activity, "Tiles");
        TextView second = find(activity, TextView.class, "tile 2");
        assertTrue(find(activity, TextView.class, "tile 1") == null && second != null);
        // Each tile keeps its own margins.
        int left = ((ViewGroup.MarginLayoutParams) ((ViewGroup) second.getParent()).getChildAt(0).getLayoutParams()).leftMargin;
        // The first child's margin 2 and tile 2's margin 8 give a ratio of 4, so the check
        // compares the ratio rather than a fixed pixel count.
        assertTrue(left > 0 && ((ViewGroup.MarginLayoutParams) second.getLayoutParams()).leftMargin == 4 * left);
        // OnCollectionWillShow ran when main was set.
        assertEquals("Shown yes", text(activity, "Shown"));
        click(activity, "Out");
        Animation fade = ((View) find(activity, TextView.class, "tile A").getParent()).getAnimation();
        // SendTilesOut plays FadeOut on tile A's parent; fillAfter keeps the faded end state once
        // the animation has ended.
        assertTrue(fade.hasEnded() && fade.getFillAfter());
    }

    @Test
    public void tilesReleasedWhileTheyMoveEndQuietly() throws Exception {
        MainActivity activity = start(app("", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.TileContainer\" global=\"home\" globalOverride=\"Y\">" + size(120) + "<ScopeItem ScopeName=\"main\" t=\"gui.TileCollection\">"
                + "<Tile t=\"gui.TileView\" global=\"ta\" globalOverride=\"Y\">" + label("tile A") + "</Tile><TileGroup t=\"gui.TileGroup\"/>"
                + "<TileArrangement t=\"gui.LinearLayout\"><View t=\"gui.NamedIGUI\" Name=\"ta\"/></TileArrangement></ScopeItem></View>"
                + button("Tiles", "<Action t=\"gui.TileContainerOperation\" TileContainerName=\"home\" Operation=\"SetTileCollectionName\" TileCollectionName=\"main\"/>")
                + button("Out", "<Action t=\"gui.TileContainerOperation\" TileContainerName=\"home\" Operation=\"SendTilesOut\" AnimationType=\"FadeOut\"/>")
                + "</View>")));
        // Collection main is shown first, so there are tiles to send out.
        click(activity, "Tiles");
        // performClick runs Out's action at once; the container is then released while its tiles
        // are still being sent out.
        find(activity, TextView.class, "Out").performClick();
        ((TileContainer.Instance) ThreadContext.current().getGlobal("home")).release();
        // Runs the remaining queued work; the test passes if nothing throws after the release.
        GuiApp.idle();
    }

    static String alertOp(String name, String operation) {
        // Value 40 is what updateProgress sets; the other operations are given it too.
        return "<Action t=\"gui.AlertOperation\" AlertName=\"" + name + "\" Operation=\"" + operation + "\" Value=\"40\"/>";
    }

    @Test
    public void dialogs() throws Exception {
        // Yes stores yes into answer and refreshes the label; it is reused in the ask alert and
        // the menu list.
        String yes = "<TitledAction t=\"gui.TitledAction\" Title=\"Yes\"><Action t=\"crux.Actions\">" + set("answer", "yes", "answer") + "</Action></TitledAction>";
        // ask is an alert with two titled actions, wait a waiting message of type Bar, and menu a
        // titled action list with one action and a controller.
        MainActivity activity = start(app("answer=none", "<ScopeItem ScopeName=\"ask\" t=\"gui.Alert\" Title=\"Sure?\" Message=\"Really\">" + yes
                + "<TitledAction t=\"gui.TitledAction\" Title=\"No\"/></ScopeItem>"
                + "<ScopeItem ScopeName=\"wait\" t=\"gui.Alert\" Title=\"Wait\" Message=\"Loading\" IsWaitingMessage=\"Y\" Type=\"Bar\"/>"
                + "<ScopeItem ScopeName=\"menu\" t=\"gui.TitledActionList\">" + yes + "<Controller t=\"gui.ViewController\"/></ScopeItem>"
                + screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Label\" Text=\"Answer %${app}.answer%\" global=\"answer\" globalOverride=\"Y\"/>"
                + button("Ask", alertOp("ask", "show")) + button("Wait", alertOp("wait", "show") + alertOp("wait", "updateProgress"))
                + button("Done", alertOp("wait", "dismiss")) + "</View>")));
        click(activity, "Ask");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really", shadowOf(ask).getMessage().toString());
        // The negative button reads Cancel.
        assertEquals("Cancel", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Pressing the positive button runs the Yes action.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Answer yes", text(activity, "Answer"));
        click(activity, "Wait");
        ProgressDialog wait = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // updateProgress set the dialog's progress to the Value 40.
        assertEquals(40, wait.getProgress());
        click(activity, "Done");
        // dismiss closes the same dialog.
        assertFalse(wait.isShowing());
        // An action list holds its titled actions and the controller they act on.
        Context2 menu = ((Context2) MainActivity.appGui).findChild("menu", true);
        // findChild locates the menu by its scope name; it holds one TitledAction.
        assertEquals(1, menu.select("TitledAction").list().size());
        // The Controller declared as gui.ViewController is found as a PageContainer.
        assertTrue(menu.select("Controller").get() instanceof PageContainer);
    }

    static String webOp(String operation, String more) {
        return "<Action t=\"gui.WebViewOperation\" WebViewName=\"web\" Operation=\"" + operation + "\" " + more + "/>";
    }

    @Test
    public void web() throws Exception {
        File page = new File(System.getProperty("AndroidRootPath") + "led/page.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>local</p>".getBytes());
        // OnDidEndLoad sets loaded and OnAction stores its input in action; both refresh the state
        // label.
        MainActivity activity = start(app("loaded=no;action=none", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Label\" Text=\"Web %${app}.loaded% %${app}.action%\" global=\"state\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.WebView\" global=\"web\" globalOverride=\"Y\">" + size(100)
                + "<OnDidEndLoad t=\"crux.Actions\">" + set("loaded", "yes", "state") + "</OnDidEndLoad>"
                + "<OnAction t=\"crux.Actions\"><Action t=\"crux.SetVar\" Name=\"{app}action\"><Value t=\"crux.AsInput\"/></Action>"
                + "<Action t=\"gui.GUIOperation\" Operation=\"UpdateViewContent\"><View t=\"gui.NamedIGUI\" Name=\"state\"/></Action></OnAction></View>"
                + button("Page", webOp("LoadUrl", "Url=\"file://" + page.getPath() + "\""))
                + button("Html", webOp("LoadHtml", "Html=\"&lt;b&gt;hi&lt;/b&gt;\""))
                + "</View>")));
        android.webkit.WebView web = find(activity, android.webkit.WebView.class, null);
        click(activity, "Page");
        // The shadow records the last URL passed to the web view.
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
        // Page events with no action leave no call behind.
        assertEquals(null, ThreadContext.current().getCurrentScope());
        // The document has no action for a page start, and replaying onPageStarted must leave the
        // current scope null.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(null, ThreadContext.current().getCurrentScope());
        // The finished load runs OnDidEndLoad, setting loaded to yes.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The web view exposes a JavaScript interface named Android; deviceCallback is called
        // reflectively, as page script would call it, with a JSON string that becomes OnAction's
        // input.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        bridge.getClass().getMethod("deviceCallback", String.class).invoke(bridge, "{\"id\":7}");
        // Both handlers ran: loaded is yes and action holds the JSON text.
        assertEquals("Web yes {\"id\":7}", text(activity, "Web"));
        click(activity, "Html");
        // The attribute's &lt;b&gt; decodes to <b>, and LoadHtml hands the markup to
        // loadDataWithBaseURL.
        assertEquals("<b>hi</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    static String mapOp(String operation, String more) {
        // Every operation targets the view with global name map and the annotation id shop, so add
        // and remove refer to the same marker.
        return "<Action t=\"gui.MapViewOperation\" MapViewName=\"map\" Operation=\"" + operation + "\" AnnotationId=\"shop\" " + more + "/>";
    }

    @Test
    public void map() throws Exception {
        // All three map operations run from OnViewDidAppear.
        MainActivity activity = start(app("", "<RootController t=\"gui.ViewController\"><OnViewDidAppear t=\"crux.Actions\">"
                + mapOp("AddAnnotation", "Latitude=\"32.1\" Longtitude=\"34.8\" Address=\"Shop\" Name=\"Open late\"")
                + mapOp("Center", "Latitude=\"32\" Longtitude=\"34.8\" Distance=\"2217\"") + mapOp("setShowsUserLocation", "ShowsUserLocation=\"Y\"")
                + "</OnViewDidAppear><View t=\"gui.LinearLayout\" Orientation=\"vertical\"><View t=\"gui.MapView\" global=\"map\" globalOverride=\"Y\">" + size(200) + "</View>"
                + button("Unmark", mapOp("RemoveAnotation", "")) + "</View></RootController>"));
        GoogleMap map = null;
        // The map is read from the SupportMapFragment among the activity's fragments.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SupportMapFragment)
                map = ((SupportMapFragment) f).map;
        assertEquals(1, map.markers.size());
        MarkerOptions shop = map.markers.get(0).options;
        // Address becomes the marker title and Name its snippet, each prefixed with U+200E, the
        // left-to-right mark.
        assertEquals("\u200EShop|\u200EOpen late|32.1", shop.title + "|" + shop.snippet + "|" + shop.position.latitude);
        assertEquals(31.99, map.camera.bounds.southwest.latitude, 0.001);
        // Centering on 32 with Distance 2217 gives bounds 0.01 degrees either side, 31.99 to
        // 32.01, within a tolerance of 0.001.
        assertEquals(32.01, map.camera.bounds.northeast.latitude, 0.001);
        // ShowsUserLocation Y turns on the map's location layer.
        assertTrue(map.myLocationEnabled);
        click(activity, "Unmark");
        // Unmark removes the shop marker by its id.
        assertEquals(0, map.markers.size());
    }

    @Test
    public void annotationRemovedBeforeTheMapIsReadyIsNotDrawn() throws Exception {
        // The add and the remove run back to back in OnViewDidAppear.
        MainActivity activity = start(app("", "<RootController t=\"gui.ViewController\"><OnViewDidAppear t=\"crux.Actions\">"
                + mapOp("AddAnnotation", "Latitude=\"32.1\" Longtitude=\"34.8\" Address=\"Shop\" Name=\"Open late\"") + mapOp("RemoveAnotation", "")
                + "</OnViewDidAppear><View t=\"gui.MapView\" global=\"map\" globalOverride=\"Y\">" + size(200) + "</View></RootController>"));
        // Each map fragment must end with no markers, so an annotation removed right after being
        // added is not drawn.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SupportMapFragment)
                assertEquals(0, ((SupportMapFragment) f).map.markers.size());
    }

    @Test
    public void scratchCard() throws Exception {
        // cover.png is the scratch card's cover image.
        png("cover.png");
        MainActivity activity = start(app("scratched=none", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Label\" Text=\"Scratched %${app}.scratched%\" global=\"scratched\" globalOverride=\"Y\"/>"
                + "<View t=\"gui.ScratchCard\" Image=\"cover.png\" global=\"card\" globalOverride=\"Y\">" + size(100)
                + "<OnScratch t=\"crux.Actions\"><Action t=\"crux.SetVar\" Name=\"{app}scratched\"><Value t=\"crux.AsInput\"/></Action>"
                + "<Action t=\"gui.GUIOperation\" Operation=\"UpdateViewContent\"><View t=\"gui.NamedIGUI\" Name=\"scratched\"/></Action></OnScratch></View>"
                + button("Again", "<Action t=\"gui.ScratchCardOperation\" ScratchCardName=\"card\" Operation=\"StartNew\"/>") + "</View>")));
        ScratchView card = find(activity, ScratchView.class, null);
        // All events share the time t; the stroke goes down at x 0 and moves and lifts at x 300, y
        // 50.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? 0 : 300, 50, 0));
        // A stroke reports the scratched share; a new card reports none.
        assertTrue(text(activity, "Scratched").matches("Scratched \\d+\\.\\d+"));
        click(activity, "Again");
        // StartNew resets the card, and the reported share is 0 printed with eight decimals.
        assertEquals("Scratched 0.00000000", text(activity, "Scratched"));
    }

    @Test
    public void namedAndInflatedViews() throws Exception {
        // greeting is a scope item label shown by name, and the inflated view builds its label
        // from a Profile; both read who.
        MainActivity activity = start(app("who=world", "<ScopeItem ScopeName=\"greeting\" t=\"gui.Label\" Text=\"Hello %${app}.who%\"/>" + screen(
                "<View t=\"gui.LinearLayout\" Orientation=\"vertical\"><View t=\"gui.NamedIGUI\" Name=\"greeting\"/>"
                + "<View t=\"gui.InflateIGUI\" global=\"inflated\" globalOverride=\"Y\"><Profile t=\"crux.AsData\"><Data t=\"gui.Label\" Text=\"Made %${app}.who%\"/></Profile></View>"
                + button("Who", set("who", "you", "inflated") + "<Action t=\"gui.GUIOperation\" Operation=\"UpdateViewContent\"><View t=\"gui.NamedIGUI\" Name=\"greeting\"/></Action>"
                + "<Action t=\"gui.InflateIGUIOperation\"/>") + "</View>")));
        assertTrue(find(activity, TextView.class, "Hello world") != null && find(activity, TextView.class, "Made world") != null);
        // Who sets who to you, refreshes inflated, updates greeting and reruns the inflation.
        click(activity, "Who");
        // Both the named and the inflated label now show the new value.
        assertTrue(find(activity, TextView.class, "Hello you") != null && find(activity, TextView.class, "Made you") != null);
    }

    static String appOp(String operation, String more) {
        // more must close the start tag itself: attributes ending in ">", or just ">" when there
        // are none, optionally followed by child elements.
        return "<Action t=\"gui.AppOperation\" Operation=\"" + operation + "\" " + more + "</Action>";
    }

    @Test
    public void appOperations() throws Exception {
        // Go opens a navigate link, Load registers test.Shout from data, Use reads it into said,
        // and Quit closes the app.
        MainActivity activity = start(app("said=nothing", screen("<View t=\"gui.LinearLayout\" Orientation=\"vertical\">"
                + "<View t=\"gui.Label\" Text=\"Said %${app}.said%\" global=\"said\" globalOverride=\"Y\"/>"
                + button("Go", appOp("OpenUrl", "Url=\"navigate?ll=32.1,34.8\">"))
                + button("Load", appOp("LoadPTBEs", "><PTBEs t=\"crux.AsData\"><Data FullName=\"test.Shout\"><Example t=\"crux.AsString\" Value=\"loud\"/></Data></PTBEs>"))
                + button("Use", "<Action t=\"crux.SetVar\" Name=\"{app}said\"><Value t=\"test.Shout\"/></Action>"
                + "<Action t=\"gui.GUIOperation\" Operation=\"UpdateViewContent\"><View t=\"gui.NamedIGUI\" Name=\"said\"/></Action>")
                + button("Quit", appOp("Close", ">")) + "</View>")));
        // Two apps take waze links: the chooser still offers Waze.
        for (String name : new String[] {"waze", "waze.beta"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Main";
            // Each ResolveInfo is registered for a view intent on the waze URI as written, so the
            // package manager reports two handlers.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("waze://?ll=%f,%f&navigate=yes")), info);
        }
        click(activity, "Go");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser offers Waze on its positive button.
        assertEquals("Waze", chooser.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The neutral button leads to a maps.google.com URL built from the link's ll pair:
        // daddr=32.1,34.8 with navigate=yes.
        chooser.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets queued work run so the started activity is recorded.
        GuiApp.idle();
        assertEquals("http://maps.google.com/maps?daddr=32.1,34.8&navigate=yes", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, "Load");
        click(activity, "Use");
        // test.Shout, registered while the app runs, evaluates to loud.
        assertEquals("Said loud", text(activity, "Said"));
        click(activity, "Quit");
        // Close finishes the activity.
        assertTrue(activity.isFinishing());
    }

}
