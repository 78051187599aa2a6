/*
 * Shows a list of data items as a plain swipeable pager with one fragment per item. CarouselOrg
 * attaches its XML defaults to the declaring node and creates a CarouselOrgView. createView makes
 * a bare ViewPager, and applyVisibility evaluates Items into itemList, installs a
 * CarouselOrgAdapter and jumps to the Index attribute. The adapter builds each page by evaluating
 * the cell template with the item pushed as the current parameter, then wraps the page in a
 * ViewFragment. No scaling, rotation or fragment cache is involved.
 */
package led.gui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import app.android.ViewFragment;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class CarouselOrg extends BaseGUI {

    /**
     * Parsed once per factory instance; it stays null if the XML fails to parse, because the
     * exception is only logged.
     */
    private DataNode defaults;

    public CarouselOrg() {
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
        // This class's defaults go before the base class's, so the list runs from the most
        // specific to the most general.
        list.add(defaults);
        super.addDefaults(list);
    }

    @Override
    public Context2 instantiate(DataNode node, Context2 cx) {
        List<DataNode> defList = new ArrayList<DataNode>();
        addDefaults(defList);
        DataNode dataNode = node;
        // The node is rebuilt only when at least one default was collected; otherwise the
        // declaring node is used unchanged.
        if (defList.size() != 0) {
            dataNode = node.withChildren(defList);
        }

        Instance iv = new CarouselOrgView(this, dataNode, cx);
        iv.init();
        return iv;
    }

    public static class CarouselOrgView extends BaseGUI.ViewInstance {

        private ViewPager pager;
        private CarouselOrgAdapter adapter;
        private Evaluator items;
        private Object indexAttr;
        private Object cellTypeAttr;
        private Producer onClick;
        /**
         * A copy of onClick taken in applyVisibility; only when it is non-null do new cells get a
         * click listener.
         */
        private Producer clickAction;
        private PageItem cellViewTemplate;
        /**
         * Set in applyVisibility and read by the adapter for its count, its pages and click
         * lookups.
         */
        private DataNode itemList;

        public CarouselOrgView(TypeFactory f, DataNode dataNode, Context2 cx) {
            super(f, dataNode, cx);

        }

        /**
         * itemList must be set before setAdapter because getCount reads it. The pager is then
         * limited to one kept page on each side before it jumps to the Index position, which is 0
         * under the defaults.
         */
        @Override
        public void applyVisibility() {
            clickAction = getOnClick();

            itemList = getItemList();

            adapter = new CarouselOrgAdapter(GuiGlobals.getActivity().getSupportFragmentManager());
            pager.setAdapter(adapter);
            pager.setOffscreenPageLimit(1);
            pager.setCurrentItem(getIndex());

        }

        public int getIndex() {
            return readInt(indexAttribute(getRuntime().getCurrentScope().getConverter()), getRuntime()
                    .getCurrentScope()
                    .getConverter(), "Index");
        }

        /**
         * The attribute object is cached, but it is resolved with the given converter on every
         * call.
         */
        public DataNode indexAttribute(ValueConverter cv) {
            if (indexAttr == null) {
                indexAttr = getAttrObject("Index");
            }
            return resolveSource(indexAttr, cv);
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
         * Evaluates Items afresh on each call, and throws RuntimeException when no Items source
         * exists.
         */
        public DataNode getItemList() {

            Evaluator items = getItems();
            if (items == null) {
                throw new RuntimeException("Failed to generate \"Items\" since it is null");
            }

            return items.evaluate();
        }

        /**
         * Uses the current scope, so a call from getItem reads the attribute with that item's
         * parameter in place.
         */
        public String getCellType() {
            return readString(cellTypeAttribute(getRuntime().getCurrentScope().getConverter()), getRuntime()
                    .getCurrentScope()
                    .getConverter(), "CellTypeIdentifier");
        }

        @Override
        public View createView() {
            pager = new ViewPager(GuiGlobals.getMainFrame().getContext());
            pager.setId(GuiGlobals.nextId());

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
                onClick = (Producer) getChildObject("OnClick");
            }
            return onClick;
        }

        /**
         * Adapter over itemList that builds each page fragment on demand and keeps no cache of its
         * own.
         */
        class CarouselOrgAdapter extends FragmentStatePagerAdapter {

            public CarouselOrgAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public int getCount() {
                return itemList.size();
            }

            @Override
            public Fragment getItem(int position) {
                View cell;
                PageItem child;

                DataNode cellObject = itemList.child(position);
                // The item is pushed as the parameter inside a call frame so the cell type and the
                // template evaluate against it; the finally block undoes both even if building the
                // cell throws.
                ExecutionContext ec = getRuntime().beginCall(cellObject, false);
                getRuntime().getCurrentScope().pushParam(cellObject);

                try {
                    String cellType = getCellType();
                    // Default, in any letter case, selects the CellViewTemplate child; any other
                    // value names the child to use.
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
                                // The item comes from the pager's current page, not from the
                                // clicked cell's position.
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

                // The template instance and its view are handed to the fragment together.
                return new ViewFragment(child, cell);
            }
        }
    }
}
