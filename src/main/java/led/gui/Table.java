/*
 * Shows a data-driven list on Android. Table merges its default attributes into the model and
 * creates a TableView. When Items has rows or there are no Sections, the TableView builds a flat
 * ListView; otherwise it builds an ExpandableListView with every section expanded. Each adapter
 * call opens a runtime call with the row node, plus a RowIndex or SectionIndex child, pushed as a
 * parameter, so templates and attributes evaluate against that row. Views are recycled by mapping
 * a view's hash code back to the PageItem that owns it. An optional lazy-load producer runs per
 * cell; once the user has scrolled, it is deferred until scrolling stops.
 */
package led.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.LoggingErrorReporter;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

/**
 * Factory for table instances. It parses one Defaults node and attaches it to the model of every
 * TableView it creates.
 */
public class Table extends BaseGUI {

    public Table() {
        try {
            // The defaults give HeaderHeight 0, CellTypeIdentifier Default, an empty
            // CellLazyLoadActionName and a fallback EmptyTableMessage. If parsing fails, the error
            // is logged and defaults stays null.
            defaults = DataNode.NodeFactory.fromXmlString(
                     "<Defaults HeaderHeight=\"0\" ManagesSelection=\"Yes\" CellTypeIdentifier=\"Default\" CustomSelectionHandling=\"No\" CellBackgroundImageName=\"\" CellLazyLoadActionName=\"\" CellSelectedBackgroundImageName=\"\" HeightFromContent=\"NO\"><Items t=\"crux.AsInput\"/><EmptyTableMessage>No items to present</EmptyTableMessage><Sections t=\"types.EmptyData\"/><Size Height=\"-1\" Width=\"-1\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }
    private DataNode defaults;

    @Override
    public Context2 instantiate(final DataNode model, Context2 parent) {
        // Collects this factory's defaults and then those of BaseGUI, and attaches them as extra
        // children of the model. addDefaults here always appends at least one entry, so defs is
        // never empty at the check.
        List<DataNode> defs = new ArrayList<DataNode>();
        addDefaults(defs);
        DataNode m2 = model;
        if (defs.size() != 0) {
            m2 = model.withChildren(defs);
        }
        // init runs before the instance is returned, so the caller receives an initialised
        // TableView.
        Instance i = new TableView(this, m2, parent);
        i.init();
        return i;
    }

    @Override
    public void addDefaults(List<DataNode> l) {
        // This table's own defaults go ahead of those added by BaseGUI; this list order is the
        // order in which they are attached to the model.
        l.add(defaults);
        super.addDefaults(l);
    }

    /**
     * Live table instance. It owns the list widget and one adapter, caches attribute sources and
     * templates lazily, and keeps maps from views and row indexes to the PageItems that render
     * them.
     */
    public static class TableView extends BaseGUI.ViewInstance {

        /**
         * Items and Sections as last evaluated by createView or applyVisibility. Adapters and the
         * click listener read these fields between refreshes instead of evaluating again.
         */
        private DataNode itemsData;
        private DataNode sectionsData;
        // cell type name -> view type id handed to the list adapter
        private HashMap<String,Integer> cellTypeIds = new HashMap<String,Integer>();
        // row view hash -> item that owns that view, for view recycling
        private HashMap<Integer,PageItem> cellViews = new HashMap<Integer,PageItem>();
        private HashMap<Integer,String> cellTypeNames = new HashMap<Integer,String>();
        // row index -> item last shown for that row
        private HashMap<Integer,PageItem> rowViews = new HashMap<Integer,PageItem>();
        private HashMap<Integer,PageItem> groupViews = new HashMap<Integer,PageItem>();
        // once the list has been scrolled, lazy loading only happens when scrolling stops
        private boolean scrolled = false;
        /**
         * -1 means no section selection is waiting. Any other value is applied by applyVisibility
         * after it expands the groups, and is then reset to -1.
         */
        private int pendingGroup = -1;
        /**
         * Lazily filled caches: each getter below fills its field on first use, and release clears
         * most of them.
         */
        private Evaluator items;
        private Evaluator sections;
        private Object cellTypeIdentifier;
        private Object rowTemplateCache;
        private PageItem cellViewTemplate;
        private PageItem headerViewTemplate;
        private Object cellLazyLoadAction;
        private Object sectionHeaderCache;
        private Object footerTemplate;
        private Object rowHeight;
        private Object headerHeight;
        private Object sectionFooterCache;
        private Object cellSizeCache;
        private Producer onClickAction;
        private Object emptyTableMessage;
        private TextView emptyView;

        public TableView(TypeFactory type, DataNode model, Context2 parent) {
            super(type, model, parent);
        }

        /**
         * Returns only the non-null sources and templates, in a fixed order: Items, Sections, cell
         * template, header template, OnClick. Calling it also fills those lazy caches.
         */
        @Override
        public List<Object> children() {
            ArrayList<Object> l = new ArrayList<Object>();
            if (this.getItems() != null)
                l.add(this.getItems());
            if (this.getSections() != null)
                l.add(this.getSections());
            if (this.getCellTemplate() != null)
                l.add(this.getCellTemplate());
            if (this.getHeaderTemplate() != null)
                l.add(this.getHeaderTemplate());
            if (this.getOnClickAction() != null)
                l.add(this.getOnClickAction());
            return l;
        }

        @Override
        protected View createView() {

            // Uses the same test as applyVisibility to choose the widget. applyVisibility later
            // casts this.view to ListView or ExpandableListView on that basis, so both tests must
            // stay identical.
            itemsData = this.getItemsData();
            sectionsData = this.getSectionsData();
            if (itemsData != null && itemsData.size() > 0 ||
                    sectionsData == null || sectionsData.size() == 0) {
                final ListView scrollable = new ListView(GuiGlobals.current()
                        .getContext());
                // Removes the dividers and sets the cache colour hint to 0, which is transparent,
                // so row backgrounds are not overdrawn while scrolling.
                scrollable.setDivider(null);
                scrollable.setCacheColorHint(0);
                scrollable
                        .setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView view,
                                                 int firstVisibleItem, int visibleItemCount,
                                                 int totalItemCount) {
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view,
                                                             int scrollState) {
                                // Any scroll state change, including the first touch, sets
                                // scrolled. After that, getRowView stops binding cells itself.
                                scrolled = true;
                                if (scrollState == SCROLL_STATE_IDLE) {
                                    // When the list comes to rest, the lazy-load action runs for
                                    // every visible row that has a recorded item. For example, if
                                    // the list stops showing rows 12 to 19, those eight rows are
                                    // bound.
                                    refreshRange(scrollable.getFirstVisiblePosition(),
                                            scrollable.getLastVisiblePosition());
                                }
                            }
                        });
                return scrollable;
            } else {
                final ExpandableListView scrollable2 = new ExpandableListView(GuiGlobals.current()
                        .getContext());
                scrollable2
                        .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            @Override
                            public boolean onGroupClick(ExpandableListView parent,
                                                        View v1, int group, long id) {
                                // sections stay expanded
                                return true;
                            }
                        });
                scrollable2.setDivider(null);
                scrollable2.setCacheColorHint(0);
                return scrollable2;
            }
        }

        @Override
        public void applyVisibility() {
            // Items and Sections are re-evaluated on every call, so the adapters see fresh data
            // before notifyDataSetChanged.
            itemsData = this.getItemsData();
            sectionsData = this.getSectionsData();
            // The empty-state view is built only once, and its text is read only then. A later
            // change to EmptyTableMessage does not reach an existing emptyView.
            if (this.emptyView == null) {
                this.emptyView = new TextView(GuiGlobals.current()
                        .getContext());
                this.emptyView.setTextSize(18);
                this.emptyView.setTextColor(Color.BLACK);
                this.emptyView.setPadding(20, 10, 20, 10);
                this.emptyView.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                this.emptyView.setText(this.getEmptyMessage());
            }
            // This call must come after the two assignments above, because updateEmptyView decides
            // from the freshly read itemsData.
            this.updateEmptyView();
            if ((itemsData != null && itemsData.size() > 0) ||
                    (sectionsData == null || sectionsData.size() == 0)) {
                    // The first call creates the adapter with the current RowHeight. Later calls
                    // only notify the adapter, so the row height stays as it was captured.
                    if (this.rowAdapter == null) {
                        this.rowAdapter = new RowAdapter(GuiGlobals.current().getContext(),this.getRowHeight());
                        ((ListView)this.view).setAdapter(rowAdapter);
                    } else {
                        this.rowAdapter.notifyDataSetChanged();
                    }
            } else if (sectionsData != null && sectionsData.size() > 0) {
                final ExpandableListView scrollable = (ExpandableListView) this.view;
                // Header height, row height and lazy-load action name are all captured once, when
                // the adapter is created.
                if (this.sectionAdapter == null) {
                    boolean custom = this.getCellTypeIdentifier().equalsIgnoreCase("Default");
                    this.sectionAdapter = new SectionAdapter(this
                            .getHeaderHeight(), this.getRowHeight(),
                            this.getCellLazyLoadAction());
                    scrollable.setAdapter(sectionAdapter);
                    // Hides the expand and collapse arrow, since group clicks are consumed and
                    // sections stay open.
                    scrollable.setGroupIndicator(null);
                } else {
                    this.sectionAdapter.notifyDataSetChanged();
                }
                // Every section is expanded after each refresh, so newly added sections show their
                // rows at once.
                for (int ii = 0; ii < sectionsData.size(); ii++)
                    scrollable.expandGroup(ii);
                // A section requested through selectGroup is applied here, after expansion, and
                // only once.
                if (pendingGroup != -1) {
                    scrollable.setSelectedGroup(pendingGroup);
                    pendingGroup = -1;
                }
            }
            // The listener is installed only when there is an OnClick producer and itemsData has
            // rows, which is the flat ListView case.
            final Producer onClick = this.getOnClickAction();
            if (onClick != null && itemsData != null && itemsData.size() > 0) {
                ((ListView)this.view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                        // Reads itemsData at click time, so the row comes from the data of the
                        // most recent applyVisibility.
                        DataNode n = (itemsData != null && itemsData.size() > 0 ?
                                itemsData : (DataNode) sectionsData.child(position).child(0).select("items").get()).child(position);

                        // beginCall makes the clicked row the current context while OnClick
                        // produces; endCall restores the previous context.
                        ExecutionContext previous = getRuntime().beginCall(n, true);
                        onClick.produce();
                        getRuntime().endCall(previous);
                    }
                });
            }
        }

        private void updateEmptyView() {
            try {
                // The empty view becomes a sibling of the list in the list's parent. It is removed
                // before being added because a ViewGroup refuses a child that already has a
                // parent.
                if (itemsData == null || itemsData.size() == 0) {
                    ((ViewGroup) this.view.getParent())
                            .removeView(this.emptyView);
                    ((ViewGroup) this.view.getParent())
                            .addView(this.emptyView);
                    this.emptyView.setVisibility(View.VISIBLE);
                    ((ListView) this.view).setEmptyView(this.emptyView);
                } else {
                    // With rows present, the empty view is hidden and detached again, and the list
                    // no longer refers to it.
                    this.emptyView.setVisibility(View.INVISIBLE);
                    ((ViewGroup) this.view.getParent())
                            .removeView(this.emptyView);
                    ((ListView) this.view).setEmptyView(null);
                }
            } catch (Exception ex) {
                // Any failure here is logged rather than thrown, for example when the list has no
                // parent yet. Because of this, the list still renders without its empty view.
                LoggingErrorReporter.getReporter().logException(ex);
            }
        }

        /**
         * Releases only the row items created by getRowView. Cells built by SectionAdapter live in
         * that adapter's own cellCache.
         */
        public void releaseCellViews() {
            for (PageItem pageItem : this.cellViews.values())
                pageItem.release();
        }

        @Override
        public void release() {
            // Drops the adapter, the data and the cached attribute sources, and releases the row
            // cells before the base class releases itself.
            this.rowAdapter = null;
            releaseCellViews();
            this.itemsData = null;
            this.items = null;
            this.cellTypeIdentifier = null;
            this.rowTemplateCache = null;
            this.cellViewTemplate = null;
            this.cellLazyLoadAction = null;
            this.sectionHeaderCache = null;
            this.footerTemplate = null;
            this.rowHeight = null;
            this.sectionFooterCache = null;
            this.cellSizeCache = null;
            this.onClickAction = null;
            this.emptyTableMessage = null;
            this.emptyView = null;
            super.release();
        }

        /**
         * Builds or recycles the view for one flat row. The row node, with RowIndex added, is both
         * the call context and a pushed parameter, so CellTypeIdentifier and the template evaluate
         * against that row. The finally block pops the parameter and ends the call even if the
         * template throws.
         */
        private View getRowView(int rowIndex, View convertView) {
            DataNode m = this.withRowIndex(rowIndex,itemsData.child(rowIndex));
            ExecutionContext previous = getRuntime()
                    .beginCall(m, false);
            getRuntime().getCurrentScope().pushParam(m);
            PageItem item;
            try {
                // Default maps to the CellViewTemplate child. Any other value names the child
                // template to instantiate for this row.
                String cellType = this.getCellTypeIdentifier();
                if (cellType.equalsIgnoreCase("Default"))
                    cellType = "CellViewTemplate";

                // A new view is registered under its hash code so that it can be found again when
                // the list hands it back as convertView.
                if (convertView == null) {
                    item = (PageItem)this.getChildObject(cellType);
                    item.attachTo(null, null);
                    this.cellViews.put(item.getView().hashCode(),item);
                } else {
                    item = this.cellViews.get(convertView.hashCode());
                }
                // Records which item now shows this row, so refreshRange can bind it later. A
                // recycled item is stored under its new row index.
                this.rowViews.put(rowIndex, item);

                // Style and content are refreshed on every call, because a recycled item still
                // shows its previous row.
                item.setViewStyle();
                item.updateViewContent();
                // Before the first scroll, the lazy-load action runs immediately. After that,
                // binding waits for refreshRange when scrolling stops.
                if (!scrolled) this.bindCell(item, rowIndex);

            } finally {
                getRuntime().getCurrentScope().popParam();
                getRuntime()
                        .endCall(previous);
            }
            return item.getView();
        }

        /**
         * Returns the node with an extra child map that holds RowIndex as a decimal string. For
         * example, row 3 gets RowIndex "3".
         */
        private DataNode withRowIndex(int rowIndex, DataNode node) {
            HashMap<String,DataNode> childs = new HashMap<String,DataNode>();
            childs.put("RowIndex", DataNode.wrap(String.format("%d",rowIndex)));
            return node.withChild(DataNode.wrap(childs));
        }

        /**
         * Flat adapter over itemsData, where each list position is the child index.
         */
        public class RowAdapter extends BaseAdapter {

            /**
             * Row height in dp; a value of 0 or less leaves the cell's own layout height in place.
             */
            private int rowHeight;

            public RowAdapter(Context context,int rowHeight) {
                this.rowHeight = rowHeight;
            }

            /**
             * Counts the itemsData held since the last refresh, without evaluating Items again.
             */
            @Override
            public int getCount() {
                return TableView.this.itemsData.size();
            }

            /**
             * No item objects or ids are exposed here. The click listener reads the row from
             * itemsData instead.
             */
            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int rowIndex, View convertView, ViewGroup parent) {
                View c = TableView.this.getRowView(rowIndex, convertView);
                // A width of -1 is MATCH_PARENT. The height is rowHeight converted from dp to
                // pixels.
                if (this.rowHeight > 0) {
                    c.setLayoutParams(new AbsListView.LayoutParams(-1, GuiGlobals
                            .dpToPx(this.rowHeight)));
                }
                return c;
            }

            @Override
            public int getViewTypeCount() {
                // The list can hold at most 5 view types. Ids are handed out from 0, so a sixth
                // distinct cell type would get the id 5, which is outside the allowed range 0..4.
                return 5;
            }

            /**
             * Evaluates the cell type in the same row call context as getRowView, so both choose
             * the same type for a given position.
             */
            @Override
            public int getItemViewType(int position) {

                DataNode m = TableView.this.withRowIndex(position,TableView.this.itemsData.child(position));
                ExecutionContext previous = getRuntime()
                        .beginCall(m, false);
                getRuntime().getCurrentScope().pushParam(m);
                try {
                    String cellType = TableView.this.getCellTypeIdentifier();
                    if (cellType.equalsIgnoreCase("Default"))
                        cellType = "CellViewTemplate";

                    Integer i = cellTypeIds.get(cellType);
                    if (i == null) {
                        // New cell types get ids in order of first appearance: the first type gets
                        // 0, the second gets 1, and so on.
                        i = cellTypeIds.size();
                        cellTypeIds.put(cellType, i);
                    }
                    return i;
                } finally {
                    getRuntime().getCurrentScope().popParam();
                    getRuntime()
                            .endCall(previous);
                }
            }
        }

        /**
         * Grouped adapter. Each entry of sectionsData holds a header node as its first child, and
         * that node's items selection lists the section's rows.
         */
        public class SectionAdapter extends BaseExpandableListAdapter {

            /**
             * Holds both header and row views, keyed by view hash code. Row views carry their cell
             * type as the view tag; header views carry no tag.
             */
            private HashMap<Integer,PageItem> cellCache = new HashMap<Integer,PageItem>();
            int headerHeight;
            int rowHeight;
            String lazyLoadAction;

            public SectionAdapter(int headerHeight, int rowHeight,
                                  String lazyLoadAction) {
                this.headerHeight = headerHeight;
                this.rowHeight = rowHeight;
                this.lazyLoadAction = lazyLoadAction;
            }

            /**
             * RowIndex here is the position within the section, so it restarts at 0 in each
             * section.
             */
            private View getChildCellView(int groupPosition,
                                          int childPosition, View convertView) {
                DataNode m = withRowIndex(childPosition,this.getRow(groupPosition,childPosition));
                ExecutionContext previous = getRuntime()
                        .beginCall(m, false);
                getRuntime().getCurrentScope().pushParam(m);
                PageItem item;
                try {
                    String cellType = TableView.this.getCellTypeIdentifier();
                    if (cellType.equalsIgnoreCase("Default"))
                        cellType = "CellViewTemplate";

                    // New views are tagged with their cell type, so a recycled view can be checked
                    // against the type this row needs.
                    if (convertView == null) {
                        item = (PageItem)TableView.this.getChildObject(cellType);
                        item.attachTo(null, null);
                        item.getView().setTag(cellType);
                        this.cellCache.put(item.getView().hashCode(),item);
                    } else {
                        item = this.cellCache.get(convertView.hashCode());
                        // a recycled view of another cell type cannot be reused
                        if (!item.getView().getTag().equals(cellType)) {
                            // The replacement view is cached under its own hash code; the recycled
                            // view keeps its entry as well.
                            item = (PageItem)TableView.this.getChildObject(cellType);
                            item.attachTo(null, null);
                            item.getView().setTag(cellType);
                            this.cellCache.put(item.getView().hashCode(),item);
                        }
                    }
                    // Unlike flat rows, setViewStyle is not called here, and the lazy-load action
                    // runs on every bind whether or not the list was scrolled.
                    item.updateViewContent();
                    bindChildCell(item, groupPosition, childPosition);

                } finally {
                    getRuntime().getCurrentScope().popParam();
                    getRuntime()
                            .endCall(previous);
                }
                return item.getView();
            }

            /**
             * Header views come from the HeaderViewTemplate child, with a SectionIndex child added
             * to the section node. Recycled header views are looked up by hash code without a tag
             * check.
             */
            private View getGroupCellView(int section, View convertView) {
                DataNode m = withSectionIndex(section,this.getSection(section));
                ExecutionContext previous = getRuntime()
                        .beginCall(m, false);
                getRuntime().getCurrentScope().pushParam(m);
                PageItem item;
                try {
                    if (convertView == null) {
                        item = (PageItem) TableView.this.getChildObject("HeaderViewTemplate");
                        item.attachTo(null, null);
                        this.cellCache.put(item.getView().hashCode(),item);
                    } else {
                        item = this.cellCache.get(convertView.hashCode());
                    }
                    item.updateViewContent();
                } finally {
                    getRuntime().getCurrentScope().popParam();
                    getRuntime()
                            .endCall(previous);
                }
                return item.getView();
            }

            /**
             * Builds the same node as the outer withRowIndex does; inside this adapter, this copy
             * is the one called.
             */
            private DataNode withRowIndex(int rowIndex, DataNode node) {
                HashMap<String,DataNode> childs = new HashMap<String,DataNode>();
                childs.put("RowIndex", DataNode.wrap(String.format("%d",rowIndex)));
                return node.withChild(DataNode.wrap(childs));
            }

            /**
             * Adds SectionIndex as a decimal string; for example, section 2 gives "2".
             */
            private DataNode withSectionIndex(int section, DataNode node) {
                HashMap<String,DataNode> childs = new HashMap<String,DataNode>();
                childs.put("SectionIndex", DataNode.wrap(String.format("%d",section)));
                return node.withChild(DataNode.wrap(childs));
            }
            @Override
            public Object getChild(int section, int row) {
                return this.getRow(section, row);
            }

            /**
             * A section's node is the first child of its entry in sectionsData.
             */
            public DataNode getSection(int section) {
                return sectionsData.child(section).child(0);
            }

            /**
             * A row is taken from the items selection of the section node, whose value is cast to
             * a DataNode.
             */
            public DataNode getRow(int section, int row) {
                return ((DataNode)sectionsData.child(section).child(0).select("items").get()).child(row);
            }

            /**
             * Row and group ids are just their positions.
             */
            @Override
            public long getChildId(int section, int row) {
                return row;
            }

            /**
             * Reads the action name fresh on each call instead of using the lazyLoadAction field.
             * With an empty name, nothing runs. Otherwise, the child of the cell item with that
             * name is run as a producer on the plain row node, which has no RowIndex.
             */
            void bindChildCell(PageItem subItem, int section, int row) {
                String lazyLoadAction = getCellLazyLoadAction();
                if (lazyLoadAction != null && !lazyLoadAction.isEmpty()) {
                    Producer p = (Producer) subItem.getChild2(lazyLoadAction);
                    getRuntime().getCurrentScope().evaluateProducer(p, getRow(section, row));
                }
            }

            @Override
            public View getChildView(int section, int row, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
                View c = this
                        .getChildCellView(section, row, convertView);
                // Rows are sized the same way as in RowAdapter.
                if (this.rowHeight > 0) {
                    c.setLayoutParams(new AbsListView.LayoutParams(-1, GuiGlobals
                            .dpToPx(this.rowHeight)));
                }
                return c;
            }

            /**
             * Counts the items selection of the section node, as evaluated at the last refresh.
             */
            @Override
            public int getChildrenCount(int section) {
                DataNode ts = (DataNode)this.getSection(section).select("items").get();
                return ts.size();
            }

            @Override
            public Object getGroup(int section) {
                return this.getSection(section);
            }

            /**
             * One group per entry in sectionsData.
             */
            @Override
            public int getGroupCount() {
                return sectionsData.size();
            }

            @Override
            public long getGroupId(int group) {
                return group;
            }

            @Override
            public View getGroupView(int group, boolean isExpanded, View convertView,
                                     ViewGroup parent) {
                View c = this.getGroupCellView(group,
                        convertView);
                // HeaderHeight defaults to 0, so headers keep their template's own height unless
                // the attribute is set.
                if (this.headerHeight > 0) {
                    c.setLayoutParams(new AbsListView.LayoutParams(-1, GuiGlobals
                            .dpToPx(this.headerHeight)));
                }
                return c;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            /**
             * Every row can be selected.
             */
            @Override
            public boolean isChildSelectable(int section, int row) {
                return true;
            }
        }


        /**
         * Binds rows start to end inclusive under a call whose context is a null node; rows with
         * no recorded item are skipped.
         */
        void refreshRange(int start, int end) {
            ExecutionContext previous = getRuntime().beginCall(DataNode.nullNode(),false);
            try {
                for (int ii = start; ii <= end; ii++) {
                    PageItem item = rowViews.get(ii);
                    if (item != null) {
                        bindCell(item,ii);
                    }
                }
            } finally {
                getRuntime().endCall(previous);
            }
        }

        /**
         * The producer is the cell item's child named by CellLazyLoadActionName, evaluated on the
         * row node without RowIndex. The default empty name disables lazy loading.
         */
        void bindCell(PageItem item, int rowIndex) {
            String lazyLoadAction = getCellLazyLoadAction();
            if (lazyLoadAction != null && !lazyLoadAction.isEmpty()) {
                Producer p = (Producer) item.getChild2(lazyLoadAction);
                getRuntime().getCurrentScope().evaluateProducer(p, itemsData.child(rowIndex));
            }
        }

        /**
         * Maps binding names to the same lazy getters that children uses. Matching is
         * case-sensitive, and an unknown name gives an empty binding.
         */
        @Override
        public ActionResult select(String name) {
            if ("Items".equals(name))
                return new Binding(this.getItems(),false);
            else if ("Sections".equals(name))
                return new Binding(this.getSections(),false);
            else if ("CellViewTemplate".equals(name))
                return new Binding(this.getCellTemplate(),false);
            else if ("HeaderViewTemplate".equals(name))
                return new Binding(this.getHeaderTemplate(),false);
            else if ("OnClick".equals(name))
                return new Binding(this.getOnClickAction(),false);
            return Binding.empty();
        }

        /**
         * Expects this.view to be the ExpandableListView built for sectioned mode.
         */
        public void selectGroup(int group) {
            ExpandableListView scrollable = (ExpandableListView) this.view;
            // remembered so the selection is applied once the sections are laid out
            pendingGroup = group;
            // When the view exists, the group is selected now as well. pendingGroup makes
            // applyVisibility select it again after the next expansion.
            if (scrollable != null) {
                scrollable.setSelectedGroup(group);
            }
        }


        /**
         * Only the adapter that matches the widget chosen in createView is ever created.
         */
        private RowAdapter rowAdapter;
        private SectionAdapter sectionAdapter;

        /**
         * The Items source is resolved once and then cached.
         */
        public Evaluator getItems() {

            if (this.items == null)
                this.items = getSource("Items");
            return this.items;
        }

        /**
         * Evaluates the cached source on every call, and throws when no Items source resolves.
         */
        public DataNode getItemsData() {

            Evaluator e = this.getItems();

            if (e != null)
                return e.evaluate();

            else
                throw new RuntimeException(
                        "Failed to generate \"Items\" since it is null");
        }

        /**
         * The Sections source is resolved once and then cached.
         */
        public Evaluator getSections() {

            if (this.sections == null)
                this.sections = getSource("Sections");
            return this.sections;
        }

        /**
         * Evaluates Sections on every call, and throws when no source resolves.
         */
        public DataNode getSectionsData() {

            Evaluator e = this.getSections();

            if (e != null)
                return e.evaluate();

            else
                throw new RuntimeException(
                        "Failed to generate \"Sections\" since it is null");
        }

        /**
         * Resolves the attribute through the current scope's converter on every call, so its value
         * can depend on the row that the caller pushed.
         */
        public String getCellTypeIdentifier() {

            return readString(getCellType(getRuntime().getCurrentScope()
                    .getConverter()), getRuntime().getCurrentScope()
                    .getConverter(), "CellTypeIdentifier");
        }

        /**
         * The attribute object is fetched once, but resolveSource runs on every call.
         */
        public DataNode getCellType(ValueConverter converter) {

            if (this.cellTypeIdentifier == null)
                this.cellTypeIdentifier = getAttrObject("CellTypeIdentifier");
            return resolveSource(this.cellTypeIdentifier, converter);
        }

        /**
         * The CellViewTemplate child is looked up once and then cached.
         */
        public PageItem getCellTemplate() {

            if (this.cellViewTemplate == null)
                this.cellViewTemplate = (PageItem)this.getChildObject("CellViewTemplate");
            return this.cellViewTemplate;
        }

        /**
         * The HeaderViewTemplate child is looked up once and then cached.
         */
        public PageItem getHeaderTemplate() {

            if (this.headerViewTemplate == null)
                this.headerViewTemplate = (PageItem)this.getChildObject("HeaderViewTemplate");
            return this.headerViewTemplate;
        }

        /**
         * Read fresh in the current scope on every call; the Defaults make the name empty.
         */
        public String getCellLazyLoadAction() {

            return readString(getCellLazyLoad(getRuntime().getCurrentScope()
                    .getConverter()), getRuntime().getCurrentScope()
                    .getConverter(), "CellLazyLoadActionName");
        }

        public DataNode getCellLazyLoad(ValueConverter converter) {

            if (this.cellLazyLoadAction == null)
                this.cellLazyLoadAction = getAttrObject("CellLazyLoadActionName");
            return resolveSource(this.cellLazyLoadAction, converter);
        }

        /**
         * RowHeight has no entry in this table's Defaults.
         */
        public int getRowHeight() {

            return readInt(getRowHeightSource(getRuntime().getCurrentScope()
                    .getConverter()), getRuntime().getCurrentScope()
                    .getConverter(), "RowHeight");
        }

        public DataNode getRowHeightSource(ValueConverter converter) {

            if (this.rowHeight == null)
                this.rowHeight = getAttrObject("RowHeight");
            return resolveSource(this.rowHeight, converter);
        }

        /**
         * Read in the current scope; the Defaults give 0.
         */
        public int getHeaderHeight() {

            return readInt(getHeaderHeightSource(getRuntime().getCurrentScope()
                    .getConverter()), getRuntime().getCurrentScope()
                    .getConverter(), "HeaderHeight");
        }

        public DataNode getHeaderHeightSource(ValueConverter converter) {

            if (this.headerHeight == null)
                this.headerHeight = getAttrObject("HeaderHeight");
            return resolveSource(this.headerHeight, converter);
        }

        /**
         * The OnClick child is looked up once and cast to Producer.
         */
        public Producer getOnClickAction() {

            if (this.onClickAction == null)
                this.onClickAction = (Producer)this.getChildObject("OnClick");
            return this.onClickAction;
        }

        /**
         * Falls back to the EmptyTableMessage text given in the Defaults.
         */
        public String getEmptyMessage() {

            return readString(getEmptyMessageSource(getRuntime()
                    .getCurrentScope().getConverter()), getRuntime().getCurrentScope()
                    .getConverter(), "EmptyTableMessage");
        }

        public DataNode getEmptyMessageSource(ValueConverter converter) {

            if (this.emptyTableMessage == null)
                this.emptyTableMessage = getAttrObject("EmptyTableMessage");
            return resolveSource(this.emptyTableMessage, converter);
        }

    }
}
