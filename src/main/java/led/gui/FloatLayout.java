/*
 * Lays out child views on a FrameLayout at explicit sizes and offsets: FloatLayout adds zero
 * defaults for the margin attributes, and FloatLayoutNode pairs the i-th child item with the i-th
 * ViewSize and the i-th Position instance. onInitialized builds each child's
 * FrameLayout.LayoutParams from those instances, falling back to the item's own width and height
 * when no ViewSize is left, then adds the item's own location margins. The ViewSize and Position
 * lists are instantiated once and cached, and the same cached lists back select and children.
 * getLocation turns this layout's margin attributes into a left, top, right, bottom array in
 * pixels.
 */
package led.gui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class FloatLayout extends BaseGUILayout {
    /**
     * Parsed once in the constructor and shared by every node this factory instantiates.
     */
    private DataNode defaults;
    public FloatLayout() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults MarginBottom=\"0\" MarginRight=\"0\" MarginTop=\"0\" MarginLeft=\"0\" Margin=\"0\"/>");
        } catch (ParseException2 ex) {
            ledata.core.Logger2 reporter = ErrorReporter.getReporter();
            reporter.logException(ex);
        }
    }
    @Override
    public void addDefaults(List<DataNode> list) {
        // This type's defaults go in before those of BaseGUILayout, keeping the list ordered from
        // most specific to most general.
        list.add(defaults);
        super.addDefaults(list);
    }
    @Override
    public Context2 instantiate(DataNode node, Context2 scope) {
        DataNode src = node;
        List<DataNode> l = new ArrayList<DataNode>();
        this.addDefaults(l);
        if (l.size() != 0) 
            src = node.withChildren(l);
        FloatLayoutNode floatLayoutNode = new FloatLayoutNode(this, src, scope);
        floatLayoutNode.init();
        return floatLayoutNode;
    }
    public static class FloatLayoutNode extends BaseGUILayout.LayoutInstance {
        public FloatLayoutNode(TypeFactory factory, DataNode node, Context2 scope) {
            super(factory, node, scope);
        }
        private Object marginAttr;
        private ReadOnlyList.ValueList<ViewSize.SizeInstance> sizes;
        private Object marginTopAttr;
        private Object marginBottomAttr;
        private Object marginRightAttr;
        private Object marginLeftAttr;
        private ReadOnlyList.ValueList<ViewOffset.OffsetInstance> offsets;
        public int getMarginLeft() {
            return readInt(this.getMarginLeftAttr(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "MarginLeft");
        }
        @Override
        public int[] getLocation() {
            // A non-zero Margin wins on all four sides; only when it is 0 are the per-side
            // attributes used, e.g. Margin=8 gives dpToPx(8) on every side, while Margin=0 with
            // MarginLeft=4 gives dpToPx(4) on the left and the other sides from their own
            // attributes.
            int all = this.getMargin();
            int[] results = GuiGlobals.uniformArray(
                    GuiGlobals.dpToPx(all));
            if (all == 0) {
                // Index order is left, top, right, bottom, matching how onInitialized adds a
                // child's location to its margins.
                results[0] = GuiGlobals.dpToPx(this.getMarginLeft());
                results[1] = GuiGlobals.dpToPx(this.getMarginTop());
                results[2] = GuiGlobals.dpToPx(this.getMarginRight());
                results[3] = GuiGlobals.dpToPx(this.getMarginBottom());
            }
            return results;
        }
        @Override
        public ActionResult select(String name) {
            // Both branches copy the cached instance lists into new lists, so the returned
            // bindings do not expose the read-only lists themselves.
            if ("ViewSize".equals(name)) {
                ArrayList<Context2> l = new ArrayList<Context2>();
                for (Context2 c: this.initChildren())
                    l.add(c);
                return new Binding(l, true);
            } else if ("Position".equals(name)) {
                ArrayList<Context2> l = new ArrayList<Context2>();
                for (Context2 c: this.getOffsets())
                    l.add(c);
                return new Binding(l, true);
            }
            return Binding.empty();
        }
        public DataNode getMarginAttr(ValueConverter fmt) {
            if (this.marginAttr == null) 
                this.marginAttr = getAttrObject("Margin");
            return resolveSource(this.marginAttr, fmt);
        }
        public DataNode getMarginTopAttr(ValueConverter fmt) {
            if (this.marginTopAttr == null) 
                this.marginTopAttr = getAttrObject("MarginTop");
            return resolveSource(this.marginTopAttr, fmt);
        }
        public DataNode getMarginBottomAttr(ValueConverter fmt) {
            if (this.marginBottomAttr == null) 
                this.marginBottomAttr = getAttrObject("MarginBottom");
            return resolveSource(this.marginBottomAttr, fmt);
        }
        public DataNode getMarginRightAttr(ValueConverter fmt) {
            if (this.marginRightAttr == null) 
                this.marginRightAttr = getAttrObject("MarginRight");
            return resolveSource(this.marginRightAttr, fmt);
        }
        @Override
        protected ViewGroup createView() {
            FrameLayout absolute = new FrameLayout(GuiGlobals
                    .getMainFrame()
                    .getContext());
            // Clipping is turned off so children pushed past the frame's bounds by their offsets
            // stay visible.
            absolute.setClipChildren(false);
            return absolute;
        }
        public DataNode getMarginLeftAttr(ValueConverter fmt) {
            if (this.marginLeftAttr == null) 
                this.marginLeftAttr = getAttrObject("MarginLeft");
            return resolveSource(this.marginLeftAttr, fmt);
        }
        @Override
        public List<Object> children() {
            // Sizes come before positions, in the same order as their declarations.
            ArrayList<Object> list = new ArrayList<Object>();
            for (Context2 c:
                    this.initChildren()) 
                list.add(c);
            for (Context2 c:
                    this.getOffsets()) 
                list.add(c);
            return list;
        }
        @Override
        protected void onInitialized() {
            // Sizes and positions are matched to child items by index, so the declaration order of
            // ViewSize and Position entries must follow the order of the children.
            ReadOnlyList.ValueList<ViewSize.SizeInstance> szs = initChildren();
            ReadOnlyList.ValueList<ViewOffset.OffsetInstance> offs = getOffsets();
            int i = 0;
            for (PageItem item : this.getChildren()) {
                View view = item.getView();
                // Both dimensions start at -1 (MATCH_PARENT), so a child with no ViewSize and a
                // zero item width or height fills the frame in that direction.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                if (i < szs.size()) {
                    ViewSize.SizeInstance si = szs.get(i);
                    // Sizes are truncated to whole dp before conversion to pixels, e.g. a width of
                    // 120.7 becomes dpToPx(120).
                    int width = (int)si.getWidth();
                    int height = (int)si.getHeight();
                    params.width = GuiGlobals.dpToPx(width);
                    params.height = GuiGlobals.dpToPx(height);
                } else {
                    // Without a matching ViewSize, only non-zero item dimensions override the
                    // match-parent default.
                    if (item.getHeight() != 0) 
                        params.height = GuiGlobals.dpToPx(item.getHeight());
                    if (item.getWidth() != 0) 
                        params.width = GuiGlobals.dpToPx(item.getWidth());
                }
                if (i < offs.size()) {
                    ViewOffset.OffsetInstance oi = offs.get(i);
                    int x = (int)oi.getX();
                    int y = (int)oi.getY();
                    // Gravity is reset only when a Position applies; an alignment other than the
                    // ones checked adds no gravity for that axis, so the child stays at the left
                    // or top edge.
                    params.gravity = 0;
                    if (!oi.getXAlign().equalsIgnoreCase("")) {
                        if (oi.getXAlign().equalsIgnoreCase("RIGHT")) {
                            params.gravity |= Gravity.RIGHT;
                        } else if (oi.getXAlign().equalsIgnoreCase("CENTER")) {
                            params.gravity |= Gravity.CENTER_HORIZONTAL;
                        }
                    }
                    if (!oi.getYAlign().equalsIgnoreCase("")) {
                        if (oi.getYAlign().equalsIgnoreCase("BOTTOM")) {
                            params.gravity |= Gravity.BOTTOM;
                        } else if (oi.getYAlign().equalsIgnoreCase("CENTER")) {
                            params.gravity |= Gravity.CENTER_VERTICAL;
                        }
                    }
                    // positive offsets measure from the left/top edge, others from the right/bottom edge
                    if (x > 0) {
                        params.leftMargin = GuiGlobals.dpToPx(x);
                    } else {
                        // x = -10 sets rightMargin to dpToPx(10); x = 0 also takes this branch and
                        // sets a zero right margin.
                        params.rightMargin = GuiGlobals.dpToPx(0-x);
                    }
                    if (y > 0) {
                        params.topMargin = GuiGlobals.dpToPx(y);
                    } else {
                        params.bottomMargin = GuiGlobals.dpToPx(0-y);
                    }
                }
                // The item's own location margins are added on top of any offset margins rather
                // than replacing them.
                int[] loc = item.getLocation();
                params.leftMargin += loc[0];
                params.topMargin += loc[1];
                params.rightMargin += loc[2];
                params.bottomMargin += loc[3];
                view.setLayoutParams(params);
                i+=1;
            }
        }
        public ReadOnlyList.ValueList<ViewSize.SizeInstance> initChildren() {
            // Instantiated once from the ViewSize declarations and cached, so later changes to
            // those declarations do not alter the list.
            if (sizes == null) {
                ArrayList<ViewSize.SizeInstance> l = 
                        (ArrayList<ViewSize.SizeInstance>)
                        Converter.cast(
                                this.instantiateAll(
                                        "led.gui.ViewSize", 
                                        "ViewSize"));
                sizes = new ReadOnlyList.ValueList<ViewSize.SizeInstance>(l);
            }
            return sizes;
        }
        public ReadOnlyList.ValueList<ViewOffset.OffsetInstance> getOffsets() {
            // Built from the Position declarations as led.gui.ViewOffset instances and cached
            // after the first call.
            if (offsets == null) {
                ArrayList<ViewOffset.OffsetInstance> l = 
                        (ArrayList<ViewOffset.OffsetInstance>)
                        Converter.cast(
                                this.instantiateAll(
                                        "led.gui.ViewOffset", 
                                        "Position"));
                offsets = new ReadOnlyList.ValueList<ViewOffset.OffsetInstance>(l);
            }
            return offsets;
        }
        public int getMargin() {
            // A value of 0, which is the default, makes getLocation use the per-side margins
            // instead.
            return readInt(this.getMarginAttr(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Margin");
        }
        public int getMarginTop() {
            return readInt(this.getMarginTopAttr(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "MarginTop");
        }
        public int getMarginBottom() {
            return readInt(this.getMarginBottomAttr(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "MarginBottom");
        }
        public int getMarginRight() {
            return readInt(this.getMarginRightAttr(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "MarginRight");
        }
    }
}
