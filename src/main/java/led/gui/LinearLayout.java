/*
 * Builds a LinearLayout container whose orientation, outer margins and inner spacing come from
 * attributes merged with defaults. Each child's size and alignment come from the LayoutSize and
 * Position nodes at the same index. onAfterInit sets the Android orientation from the Orientation
 * attribute, and later reads use that view's orientation. onInitialized walks the children and
 * builds LayoutParams from several sources: the size entry (weight, percent of screen, or dp),
 * gravity and offset margins from the position entry, the child's own location margins, and half
 * the inner margin on each side that faces a neighbour. getLocation gives the parent this layout's
 * outer margins.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class LinearLayout extends BaseGUILayout {

    /**
     * The defaults node is parsed once per factory; if parsing fails, the exception is logged and
     * the field stays null.
     */
    private DataNode defaults;

    public LinearLayout() {
        try {
            // Defaults: vertical orientation, with every outer margin and the inner margin set to
            // 0.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults Orientation=\"vertical\" OuterMargin=\"0\" OuterMarginLeft=\"0\" OuterMarginRight=\"0\" OuterMarginBottom=\"0\" OuterMarginTop=\"0\" InnerMargin=\"0\"/>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public void addDefaults(List<DataNode> out) {
        out.add(defaults);
        super.addDefaults(out);
    }
    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        List<DataNode> defs = new ArrayList<>();
        addDefaults(defs);
        DataNode def = definition;
        if (defs.size() != 0) def = definition.withChildren(defs);
        LinearLayoutElement e = new LinearLayoutElement(this, def, parent);
        e.init();
        return e;
    }

    public static class LinearLayoutElement extends BaseGUILayout.LayoutInstance {

        /**
         * LayoutSize and Position child instances, each built on first access and cached
         * afterwards.
         */
        private ReadOnlyList.ValueList<ViewLayoutSize.LayoutSizeInstance> layoutSizes;
        private ReadOnlyList.ValueList<ViewOffset.OffsetInstance> positions;
        private Object innerMarginCache;
        private Object outerMarginCache;
        private Object orientationCache;
        private Object outerMarginTopCache;
        private Object outerMarginBottomCache;
        private Object outerMarginRightCache;
        private Object outerMarginLeftCache;

        public LinearLayoutElement(TypeFactory factory, DataNode definition, Context2 parent) {
            super(factory, definition, parent);
        }

        private boolean isVertical() {
            // Orientation is read back from the Android view, which onAfterInit sets.
            return ((android.widget.LinearLayout) contentView).getOrientation() == android.widget.LinearLayout.VERTICAL;
        }

        @SuppressLint("DefaultLocale")
        private float sumWeights(ReadOnlyList.ValueList<ViewLayoutSize.LayoutSizeInstance> layoutSize, boolean isVertical) {
            float total = 0f;
            for (int i = 0; i < layoutSize.size(); i++) {
                ViewLayoutSize.LayoutSizeInstance ls = layoutSize.get(i);
                if (isVertical) {
                    String height = ls.getHeight().toLowerCase();
                    if (height.contains("w")) {
                        total += Float.parseFloat(height.split("w")[0]);
                    }
                } else {
                    String width = ls.getWidth().toLowerCase();
                    if (width.contains("w")) {
                        total += Float.parseFloat(width.split("w")[0]);
                    }

                }
            }
            return total;
        }

        public int getOuterMarginBottom() {
            return readInt(lookupOuterMarginBottom(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OuterMarginBottom");
        }

        public int getOuterMarginRight() {
            return readInt(lookupOuterMarginRight(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OuterMarginRight");
        }

        @Override
        public int[] getLocation() {
            // A non-zero OuterMargin applies to all four sides, and the per-side attributes are
            // ignored. Only when it is 0 are OuterMarginLeft, Top, Right and Bottom used,
            // converted from dp, in the order left, top, right, bottom. For example, OuterMargin 0
            // with OuterMarginTop 8 gives {px(0), px(8), px(0), px(0)}.
            int om = getOuterMargin();
            int[] margin = GuiGlobals.uniformArray(GuiGlobals.dpToPx(om));
            if (om == 0) {
                margin[0] = GuiGlobals.dpToPx(getOuterMarginLeft());
                margin[1] = GuiGlobals.dpToPx(getOuterMarginTop());
                margin[2] = GuiGlobals.dpToPx(getOuterMarginRight());
                margin[3] = GuiGlobals.dpToPx(getOuterMarginBottom());
            }
            return margin;
        }

        public int getOuterMarginLeft() {
            return readInt(lookupOuterMarginLeft(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OuterMarginLeft");
        }

        @Override
        public ActionResult select(String n) {
            // LayoutSize and Position return the cached lists copied into new ArrayLists; any
            // other name gets an empty binding.
            if ("LayoutSize".equals(n)) {
                ArrayList<ViewLayoutSize.LayoutSizeInstance> list = new ArrayList<>();
                for (ViewLayoutSize.LayoutSizeInstance ls : getLayoutSizes()) {
                    list.add(ls);
                }
                return new Binding(list, true);
            } else if ("Position".equals(n)) {
                ArrayList<ViewOffset.OffsetInstance> list = new ArrayList<>();
                for (ViewOffset.OffsetInstance lp : getPositions()) {
                    list.add(lp);
                }
                return new Binding(list, true);
            } else
                return Binding.empty();
        }

        public DataNode lookupInnerMargin(ValueConverter t) {
            if (innerMarginCache == null)
                innerMarginCache = getAttrObject("InnerMargin");
            return resolveSource(innerMarginCache, t);
        }

        public DataNode lookupOuterMargin(ValueConverter t) {
            if (outerMarginCache == null)
                outerMarginCache = getAttrObject("OuterMargin");
            return resolveSource(outerMarginCache, t);
        }

        public DataNode lookupOrientation(ValueConverter t) {
            if (orientationCache == null)
                orientationCache = getAttrObject("Orientation");
            return resolveSource(orientationCache, t);
        }

        public DataNode lookupOuterMarginTop(ValueConverter t) {
            if (outerMarginTopCache == null)
                outerMarginTopCache = getAttrObject("OuterMarginTop");
            return resolveSource(outerMarginTopCache, t);
        }

        @Override
        protected ViewGroup createView() {
            ViewGroup v = new android.widget.LinearLayout(GuiGlobals.getMainFrame().getContext());
            // With clipping disabled, children may draw outside this layout's bounds.
            v.setClipChildren(false);
            return v;
        }

        public DataNode lookupOuterMarginBottom(ValueConverter t) {
            if (outerMarginBottomCache == null)
                outerMarginBottomCache = getAttrObject("OuterMarginBottom");
            return resolveSource(outerMarginBottomCache, t);
        }

        @Override
        protected void onAfterInit() {
            android.widget.LinearLayout v = (android.widget.LinearLayout) contentView;
            // Any value other than "vertical" (ignoring case), including an empty one, gives a
            // horizontal layout.
            if (getOrientation().equalsIgnoreCase("vertical")) {
                v.setOrientation(android.widget.LinearLayout.VERTICAL);
            } else {
                v.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            }
        }

        @Override
        public List<Object> children() {
            ArrayList<Object> list = new ArrayList<>();
            // Lists the LayoutSize entries first, then the Position entries.
            for (ViewLayoutSize.LayoutSizeInstance ls : getLayoutSizes())
                list.add(ls);
            for (ViewOffset.OffsetInstance lp : getPositions())
                list.add(lp);
            return list;
        }

        public DataNode lookupOuterMarginRight(ValueConverter t) {
            if (outerMarginRightCache == null)
                outerMarginRightCache = getAttrObject("OuterMarginRight");
            return resolveSource(outerMarginRightCache, t);
        }

        public DataNode lookupOuterMarginLeft(ValueConverter t) {
            if (outerMarginLeftCache == null)
                outerMarginLeftCache = getAttrObject("OuterMarginLeft");
            return resolveSource(outerMarginLeftCache, t);
        }

        @Override
        protected void onInitialized() {
            android.widget.LinearLayout layout = (android.widget.LinearLayout) contentView;
            ReadOnlyList.ValueList<ViewLayoutSize.LayoutSizeInstance> layoutSize = getLayoutSizes();
            ReadOnlyList.ValueList<ViewOffset.OffsetInstance> layoutPosition = getPositions();

            sumWeights(layoutSize, isVertical());

            // counter is the child's index: the i-th child uses the i-th LayoutSize and Position
            // entries when they exist.
            int counter = 0;
            for (PageItem view : getChildren()) {
                View v = view.getView();
                // Both axes start at MATCH_PARENT, and that value survives only when no branch
                // below replaces it.
                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Children beyond the end of the LayoutSize list take their own width and height,
                // converted from dp.
                if (counter < layoutSize.size()) {
                    ViewLayoutSize.LayoutSizeInstance ls = layoutSize.get(counter);
                    String width = ls.getWidth().toLowerCase();

                    // Accepted width forms: "none" uses the child's own width. "Nw" in a
                    // horizontal layout sets weight N and width 0, so the weights share out the
                    // space. "Npr" is N percent of the screen width. A plain integer is taken as
                    // dp. Any "px" text is removed first, so "20px" is treated as 20 dp.
                    if (!width.equalsIgnoreCase("none")) {
                        width = width.replace("px", "");
                        if (width.toLowerCase().contains("w") && !isVertical()) {

                            params.weight = Float.parseFloat(width.split("w")[0]);
                            params.width = 0;

                        } else if (width.toLowerCase().contains("pr")) {
                            DisplayMetrics metrics = contentView.getResources().getDisplayMetrics();
                            int screenWidth = metrics.widthPixels;
                            // Multiplication happens before the integer division. For example,
                            // 50pr on a 1080-pixel-wide screen gives 540.
                            params.width = (Integer.parseInt(width.split("pr")[0]) * screenWidth) / 100;
                        } else {

                            // A non-numeric width keeps the current value (MATCH_PARENT). A
                            // positive width reported by the child then overrides the attribute in
                            // either case.
                            try {
                                params.width = GuiGlobals.dpToPx(Integer.parseInt(width));
                            } catch (NumberFormatException e) {
                                // do nothing
                            }

                            if (view.getWidth() > 0)
                                params.width = GuiGlobals.dpToPx(view.getWidth());
                        }

                    } else {
                        // With "none", the child's own width is used even when it is 0.
                        params.width = GuiGlobals.dpToPx(view.getWidth());
                    }

                    // Height follows the same rules as width, except that a weight applies only in
                    // a vertical layout and percentages use the screen height.
                    String height = ls.getHeight().toLowerCase();

                    if (!height.equalsIgnoreCase("none")) {

                        height = height.replace("px", "");
                        if (height.toLowerCase().contains("w") && isVertical()) {
                            params.weight = Float.parseFloat(height.split("w")[0]);
                            params.height = 0;

                        } else if (height.toLowerCase().contains("pr")) {
                            DisplayMetrics metrics = contentView.getResources().getDisplayMetrics();
                            int screenHeight = metrics.heightPixels;
                            params.height = (Integer.parseInt(height.split("pr")[0]) * screenHeight) / 100;
                        } else {
                            try {
                                params.height = GuiGlobals.dpToPx(Integer.parseInt(height));
                            } catch (NumberFormatException e) {

                            }

                            // A positive child height overrides the parsed attribute value, the
                            // same as for width.
                            if (view.getHeight() > 0) {
                                params.height = GuiGlobals.dpToPx(view.getHeight());
                            }

                        }
                    } else {

                        params.height = GuiGlobals.dpToPx(view.getHeight());
                    }
                } else {
                    params.height = GuiGlobals.dpToPx(view.getHeight());
                    params.width = GuiGlobals.dpToPx(view.getWidth());
                }
                // A child still at MATCH_PARENT along the main axis gets weight 1, unless it
                // already has a weight. Several such children therefore share the remaining space
                // equally.
                boolean matchScreenW = false;
                boolean matchScreenH = false;

                if (layout.getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
                    if (params.width == ViewGroup.LayoutParams.MATCH_PARENT)
                        matchScreenW = true;
                } else if (layout.getOrientation() == android.widget.LinearLayout.VERTICAL) {
                    if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        matchScreenH = true;
                    }
                }

                if ((matchScreenW || matchScreenH) && params.weight == 0) {
                    params.weight = 1f;
                }

                // Position entries are matched to children by the same index as the LayoutSize
                // entries.
                if (counter < layoutPosition.size()) {
                    ViewOffset.OffsetInstance lp = layoutPosition.get(counter);
                    int gravity = 0;
                    // XAlign and YAlign are compared case-insensitively and OR-ed together. If
                    // neither matches, CENTER is used. For example, XAlign=RIGHT with an empty
                    // YAlign gives RIGHT alone, because that value is non-zero.
                    if (!lp.getXAlign().equalsIgnoreCase("")) {
                        if (lp.getXAlign().equalsIgnoreCase("RIGHT")) {
                            gravity = Gravity.RIGHT;
                        } else if (lp.getXAlign().equalsIgnoreCase("LEFT")) {
                            gravity = Gravity.LEFT;

                        } else if (lp.getXAlign().equalsIgnoreCase("CENTER")) {
                            gravity = Gravity.CENTER_HORIZONTAL;
                        }
                    }

                    if (!lp.getYAlign().equalsIgnoreCase("")) {
                        if (lp.getYAlign().equalsIgnoreCase("BOTTOM")) {
                            gravity |= Gravity.BOTTOM;

                        } else if (lp.getYAlign().equalsIgnoreCase("TOP")) {
                            gravity |= Gravity.TOP;

                        } else if (lp.getYAlign().equalsIgnoreCase("CENTER")) {
                            gravity |= Gravity.CENTER_VERTICAL;
                        }
                    }
                    if (gravity == 0) {
                        gravity = Gravity.CENTER;
                    }

                    params.gravity = gravity;
                    // The sign of the offset picks the side. A positive X becomes a left margin,
                    // while zero or negative X becomes a right margin of its magnitude; Y works
                    // the same way for top and bottom. These raw values are added to the margins
                    // passed to setMargins below.
                    int margin = (int) lp.getX();
                    if (margin > 0) {
                        params.leftMargin = margin;
                    } else {
                        params.rightMargin = -margin;
                    }

                    margin = (int) lp.getY();
                    if (margin > 0) {
                        params.topMargin = margin;
                    } else {
                        params.bottomMargin = -margin;
                    }
                }
                // Starts from the child's own location margins, then adds half the inner margin on
                // each side that faces a neighbour. The first child gets it on its trailing side,
                // middle children on both sides, and the last child on its leading side, so
                // adjacent children are separated by the whole inner margin. A single child gets
                // none. For example, 16 px of inner margin adds 8 px per side, and an odd pixel
                // count loses one pixel to integer division.
                int[] margins = view.getLocation();
                int innerMargin = GuiGlobals.dpToPx(getInnerMargin());
                if (counter == 0 && innerMargin > 0) {
                    if (getChildren().size() > 1) {
                        if (((android.widget.LinearLayout) contentView).getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
                            margins[2] += innerMargin / 2;// right

                        } else {
                            margins[3] += innerMargin / 2;// bottom
                        }
                    }
                } else if (counter < getChildren().size() - 1 && innerMargin > 0) {
                    if (((android.widget.LinearLayout) contentView).getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
                        margins[2] += innerMargin / 2;// right
                        margins[0] += innerMargin / 2;// left
                    } else {
                        margins[1] += innerMargin / 2;// top
                        margins[3] += innerMargin / 2;// bottom
                    }
                } else {
                    if (innerMargin > 0) {
                        if (((android.widget.LinearLayout) contentView).getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
                            margins[0] += innerMargin / 2;// left
                        } else {
                            margins[1] += innerMargin / 2;// top
                        }
                    }
                }

                // The Position offsets set above are added to getLocation plus inner spacing.
                params.setMargins(margins[0] + params.leftMargin, margins[1] + params.topMargin, margins[2] + params.rightMargin, margins[3] + params.bottomMargin);
                v.setLayoutParams(params);

                counter++;
            }
        }

        public ReadOnlyList.ValueList<ViewLayoutSize.LayoutSizeInstance> getLayoutSizes() {
            if (layoutSizes == null) {
                // Every LayoutSize node is instantiated as led.gui.ViewLayoutSize once. The cast
                // requires Converter.toList to return an ArrayList; anything else throws
                // ClassCastException.
                ArrayList<ViewLayoutSize.LayoutSizeInstance> children = (ArrayList<ViewLayoutSize.LayoutSizeInstance>) Converter.toList(instantiateAll("led.gui.ViewLayoutSize", "LayoutSize"));
                layoutSizes = new ReadOnlyList.ValueList<>(children);
            }
            return layoutSizes;
        }

        public ReadOnlyList.ValueList<ViewOffset.OffsetInstance> getPositions() {
            if (positions == null) {
                // Every Position node is instantiated as led.gui.ViewOffset once, with the same
                // ArrayList cast requirement as the LayoutSize list.
                ArrayList<ViewOffset.OffsetInstance> children = (ArrayList<ViewOffset.OffsetInstance>) Converter.toList(instantiateAll("led.gui.ViewOffset", "Position"));
                positions = new ReadOnlyList.ValueList<>(children);
            }
            return positions;
        }
        public int getInnerMargin() {
            return readInt(lookupInnerMargin(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "InnerMargin");
        }

        public int getOuterMargin() {
            return readInt(lookupOuterMargin(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OuterMargin");
        }

        public String getOrientation() {
            return readString(lookupOrientation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Orientation");
        }

        public int getOuterMarginTop() {
            return readInt(lookupOuterMarginTop(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OuterMarginTop");
        }
    }
}
