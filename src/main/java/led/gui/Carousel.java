/*
 * Builds a paged, cover-flow style carousel from a list of data items. Carousel attaches its XML
 * defaults to the declaring node and creates a CarouselView. applyVisibility evaluates the Items
 * source into itemList, installs a CarouselAdapter on the pager that createView built, and jumps
 * to the Index attribute. The adapter builds one fragment per item by evaluating the cell template
 * with that item pushed as the current parameter, and it records each fragment in cellViews. The
 * pager's scroll listener reads cellViews to scale and rotate the current and next pages, and the
 * WILL_DISAPPEAR phase drops both the adapter and that cache.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class Carousel extends BaseGUI {

    /**
     * Parsed once per factory instance; it stays null if the XML fails to parse, because the
     * exception is only logged.
     */
    private DataNode defaults;

    public Carousel() {
        // Supplies fallback values that every instantiated node receives, such as Index=0,
        // CellTypeIdentifier=Default, an Items child and a Size of -1 by -1.
        try {
            defaults = DataNode.NodeFactory
                    .fromXmlString("<Defaults ManagesSelection=\"Yes\" WidthFromContent=\"No\" "
                    + "CellLazyLoadActionName=\"\" AutoScroll=\"No\" Index=\"0\" CellTypeIdentifier=\"Default\" "
                    + "CustomSelectionHandling=\"No\" ScrollSpeed=\"0.25\" CellBackgroundImageName=\"\" "
                    + "HeightFromContent=\"NO\" CellSelectedBackgroundImageName=\"\"><Items t=\"crux.AsInput\"/>"
                    + "<EmptyCarouselMessage>No items to present</EmptyCarouselMessage>"
                    + "<Size Height=\"-1\" Width=\"-1\"/></Defaults>");
        } catch (ParseException2 ex) {
            ErrorReporter.getReporter().logException(ex);
        }
    }

    @Override
    public void addDefaults(List<DataNode> list) {
        // This class's defaults go into the list before the base class's, so the list runs from
        // the most specific to the most general.
        list.add(defaults);
        super.addDefaults(list);
    }

    @Override
    public Context2 instantiate(DataNode node, Context2 cx) {
        List<DataNode> defList = new ArrayList<DataNode>();
        addDefaults(defList);
        DataNode dataNode = node;
        // The node is rebuilt with withChildren only when at least one default was collected;
        // otherwise the declaring node is used unchanged.
        if (defList.size() != 0) {
            dataNode = node.withChildren(defList);
        }

        Instance iv = new CarouselView(this, dataNode, cx);
        iv.init();
        return iv;
    }

    /**
     * Runtime instance of the carousel. It owns the pager, its adapter and the
     * position-to-fragment cache, and it resolves its Items, Index, CellTypeIdentifier, OnClick
     * and CellViewTemplate members lazily from the node.
     */
    public static class CarouselView extends BaseGUI.ViewInstance {

        private OffsetViewPager pager;
        private CarouselAdapter adapter;
        PagerAdapter pagerAdapter;
        public int pageIndex = 0;
        private Evaluator items;
        private float pageScale;
        private Object indexAttr;
        private Object cellTypeAttr;
        private Producer onClick;
        /**
         * A copy of onClick taken in applyVisibility; getItem gives new cells a click listener
         * only when this is non-null.
         */
        private Producer clickAction;
        private PageItem cellViewTemplate;
        private DataNode itemList;
        /**
         * The Index value captured in applyVisibility; getItem compares it with each position to
         * set the fragment's initial selected-and-load flag.
         */
        public int selectedIndex;
        /**
         * The pages at and just after the scroll position, refreshed on every onPageScrolled call.
         */
        private View currentView = null;
        private View nextView = null;
        /**
         * Filled by getItem and read by getCellView; it is replaced with an empty map when the
         * view is about to disappear.
         */
        private HashMap<Integer, PageFragment> cellViews = new HashMap<Integer, PageFragment>();

        public CarouselView(TypeFactory f, DataNode dataNode, Context2 cx) {
            super(f, dataNode, cx);

        }

        /**
         * Attaches a child node that holds RowIndex as a decimal string, so the cell template can
         * read its own position; for example, n=3 gives RowIndex "3".
         */
        private DataNode withRowIndex(int n, DataNode cellObject) {
            HashMap<String, DataNode> map = new HashMap<String, DataNode>();
            map.put("RowIndex", DataNode.wrap(String.format("%d", n)));
            return cellObject.withChild(DataNode.wrap(map));
        }

        /**
         * Returns null when no fragment has been created for that position yet, which is routine
         * for the position after the last page.
         */
        private View getCellView(int pos) {
            View v = null;
            PageFragment F = cellViews.get(pos);
            if (F != null) {
                v = F.getPageView();
            } else {
                AppLogger.getInstance().debug("---", "F is null position : " + pos);
            }
            return v;
        }

        /**
         * Order matters here: the pager from createView must already exist, and itemList must be
         * evaluated before the adapter is set because getCount reads it. A new adapter is built on
         * each call, so showing the carousel again re-evaluates Items.
         */
        @Override
        public void applyVisibility() {
            clickAction = getOnClick();

            itemList = getItemList();
            selectedIndex = getIndex();
            adapter = new CarouselAdapter(GuiGlobals.getMainFrame().getContext(), GuiGlobals.getActivity()
                    .getSupportFragmentManager());
            pager.setAdapter(adapter);
            pager.setCurrentItem(selectedIndex);
            
        }

        /**
         * Resolves the Index attribute with the current scope's converter; under the defaults it
         * reads 0.
         */
        public int getIndex() {
            return readInt(indexAttribute(getRuntime().getCurrentScope().getConverter()), getRuntime()
                    .getCurrentScope()
                    .getConverter(), "Index");
        }

        /**
         * The attribute object is fetched once and cached, but it is resolved against the given
         * converter on every call, so its value can change between calls.
         */
        public DataNode indexAttribute(ValueConverter cv) {
            if (indexAttr == null) {
                indexAttr = getAttrObject("Index");
            }
            return resolveSource(indexAttr, cv);
        }

        @Override
        public void doInit(PageItem parent, ViewGroup group) {
            super.doInit(parent, group);
            registerSelf();
        }

        @Override
        public ActionResult select(String varName) {
            // Items:CellViewTemplate; OnClick
            if ("Items".equals(varName)) {
                return new Binding(getItems(), false);
            } else if ("CellViewTemplate".equals(varName)) {
                return new Binding(getCellViewTemplate(), false);
            } else if ("OnClick".equals(varName)) {
                return new Binding(getOnClick(), false);
            }
            return Binding.empty();
        }

        public DataNode cellTypeAttribute(ValueConverter cv) {
            if (cellTypeAttr == null) {
                cellTypeAttr = getAttrObject("CellTypeIdentifier");
            }
            return resolveSource(cellTypeAttr, cv);
        }

        @Override
        public void onPhaseChanged(Appearable.Phase phase, Object payload) {
            if (phase == Appearable.Phase.WILL_DISAPPEAR) {
                AppLogger.getInstance().info("carousel", "WILL_DISAPPEAR");
                adapter = null;
                pagerAdapter = null;
                pager.setAdapter(null);
                cellViews = new HashMap<Integer, PageFragment>();
            }
        }

        /**
         * Cached after the first non-null lookup; while no Items source exists, every call looks
         * it up again.
         */
        public Evaluator getItems() {
            if (items == null) {
                items = getSource("Items");
            }
            return items;
        }

        /**
         * Evaluates Items afresh on every call. When no Items source exists it throws
         * RuntimeException instead of returning an empty list.
         */
        public DataNode getItemList() {

            Evaluator items = getItems();
            if (items == null) {
                throw new RuntimeException("Failed to generate \"Items\" since it is null");
            }

            return items.evaluate();
        }

        /**
         * Resolved in the current scope, so a call from getItem sees the cell object that getItem
         * pushed there.
         */
        public String getCellType() {
            return readString(cellTypeAttribute(getRuntime().getCurrentScope().getConverter()), getRuntime()
                    .getCurrentScope()
                    .getConverter(), "CellTypeIdentifier");
        }

        @Override
        @SuppressLint("NewApi")
        public View createView() {
            pager = new OffsetViewPager(GuiGlobals.getMainFrame().getContext());
            pager.setId(GuiGlobals.nextId());
            // Keeps four pages on each side of the current page alive, so their fragments stay
            // available in cellViews for the scroll transform.
            pager.setOffscreenPageLimit(4);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                }

                @Override
                public void onPageScrolled(int position, float arg1, int arg2) {
                    // position is the left page and arg1 is the fraction scrolled toward the next
                    // page; offsets outside the range 0 to 1 are ignored.
                    if (!(arg1 >= 0 && arg1 <= 1)) {
                        return;
                    }
                    currentView = getCellView(position);
                    nextView = getCellView(position + 1);
                    if (currentView != null) {
                        // The leaving page shrinks from 0.8 to about 0.6 and turns up to 60
                        // degrees; at arg1=0.5, s is 0.7 and the rotation is 30. The scale and
                        // rotation setters exist only from API level 11 on, hence the SDK_INT > 10
                        // check.
                        float s = 0.8f - 0.19999999f * arg1;
                        if (Build.VERSION.SDK_INT > 10) {
                            currentView.setScaleX(s);
                            currentView.setScaleY(s);
                            currentView.setRotationY(60 * arg1);
                        }
                    } else {
                        AppLogger.getInstance().debug("----", "cur = null");
                    }
                    if (nextView != null) {
                        // The incoming page mirrors that motion: it grows from 0.6 to about 0.8
                        // while its rotation goes from -60 to 0 degrees; at arg1=0.25, s is 0.65
                        // and the rotation is -45.
                        float s = 0.6f + 0.19999999f * arg1;
                        if (Build.VERSION.SDK_INT > 10) {
                            nextView.setScaleX(s);
                            nextView.setScaleY(s);
                            nextView.setRotationY(-60 * (1 - arg1));
                        }
                    } else {
                        AppLogger.getInstance().debug("----", "next = null");
                    }

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

            });

            if (Build.VERSION.SDK_INT > 10) {
                // A negative margin of half the screen width, e.g. -540 px on a 1080 px screen,
                // makes neighbouring pages overlap the current page so they show at its sides.
                pager.setPageMargin(-GuiGlobals.getScreenSize().x * 50 / 100);
            }
            return pager;
        }

        @Override
        public List<Object> children() {
            ArrayList<Object> list = new ArrayList<Object>();

            if (getItems() != null) {
                list.add(getItems());
            }

            if (getCellViewTemplate() != null) {
                list.add(getCellViewTemplate());
            }

            if (getOnClick() != null) {
                list.add(getOnClick());
            }
            return list;
        }

        public PageItem getCellViewTemplate() {
            if (cellViewTemplate == null) {
                cellViewTemplate = (PageItem) getChildObject("CellViewTemplate");
            }
            return cellViewTemplate;
        }

        public Producer getOnClick() {
            if (onClick == null) {
                // The cast throws ClassCastException if the OnClick child is not a Producer.
                onClick = (Producer) getChildObject("OnClick");
            }
            return onClick;
        }

        /**
         * Adapter over itemList. getItem evaluates the cell template once per page and stores the
         * resulting fragment in the enclosing cellViews.
         */
        class CarouselAdapter extends FragmentStatePagerAdapter {

            private FragmentManager fragmentManager;
            private Context cx;

            public CarouselAdapter(Context c, FragmentManager fm) {
                super(fm);
                fragmentManager = fm;
                cx = c;
            }

            @Override
            public int getCount() {
                return itemList.size();
            }

            @Override
            public Fragment getItem(int position) {
                AppLogger.getInstance().debug("CarouselAdapter", "getItem pos:" + position);
                View cell;
                PageItem child;

                DataNode cellObject = itemList.child(position);
                // position is always below getCount, so the modulo leaves it unchanged; for
                // example, position 2 of 5 items gives RowIndex 2.
                cellObject = withRowIndex(position % itemList.size(), cellObject);
                // Opening a call frame with the item and pushing it as the parameter makes
                // getCellType and the template evaluate against this item. The finally block pops
                // the parameter and closes the frame in reverse order even if building the cell
                // throws.
                ExecutionContext ec = getRuntime().beginCall(cellObject, false);
                getRuntime().getCurrentScope().pushParam(cellObject);
                pageScale = 0.6f;
                try {
                    String cellType = getCellType();
                    // The identifier Default, in any letter case, maps to the CellViewTemplate
                    // child; any other value names the child to use directly.
                    if (cellType.equalsIgnoreCase("Default")) {
                        cellType = "CellViewTemplate";
                    }

                    child = (PageItem) getChildObject(cellType);

                    child.attachTo(null, null);
                    child.updateViewContent();
                    cell = child.getView();
                    ViewPager.LayoutParams lp = new ViewPager.LayoutParams(); // always center
                    lp.gravity = Gravity.CENTER;
                    cell.setLayoutParams(lp);

                    if (clickAction != null) { // register listener
                        cell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The item is taken from the pager's current page, not from this
                                // cell's position, so tapping a visible neighbour runs the action
                                // for the centred item.
                                DataNode clickedChild = itemList.child(pager.getCurrentItem());
                                ExecutionContext ec = getRuntime().beginCall(clickedChild, true);
                                clickAction.produce();
                                getRuntime().endCall(ec);
                            }
                        });
                    }
                } finally {
                    getRuntime().getCurrentScope().popParam();
                    getRuntime().endCall(ec);
                }

                // True until the cache holds as many fragments as there are items.
                boolean needsLoad = cellViews.size() < itemList.size();// 需要加载
                // The flags are: selected-and-loading, set only for the Index position while the
                // cache is still filling; then whether the page lies left of the current item,
                // then whether it lies right of it. With current item 2 and position 3, the last
                // two flags are false and true.
                PageFragment F = PageFragment.newInstance(child, cell, cx, position,
                        pageScale, selectedIndex == (position % itemList.size()) && needsLoad, pager
                        .getCurrentItem() > position, pager.getCurrentItem() >= position ? false
                                : true);
                cellViews.put(position, F);
                return F;
            }
        }
    }
}
