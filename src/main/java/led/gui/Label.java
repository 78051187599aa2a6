/*
 * Builds a text element whose text, padding, margin, alignment, line limit, gradient, shadow and
 * font come from attributes. The factory attaches a built-in defaults node, and then the
 * superclass defaults, as children of the definition, so attribute reads have a fallback.
 * applyStyle sets typeface, size, colour, line limit, gravity and shadow on the TextView.
 * applyVisibility sets the gradient background, horizontal padding and text. Font and ShadowOffset
 * are child components built lazily through the component registry; select and children both
 * expose them.
 */
package led.gui;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.StringSplitter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class Label extends BaseGUI {

    /**
     * The defaults node is parsed once per factory; if parsing fails, the exception is logged and
     * the field stays null.
     */
    private DataNode defaults;

    public Label() {
        try {
            // Defaults: empty text, left and top alignment, zero padding and margin, gradient "N",
            // no shadow colour, NumberOfLines 0, AutoFit False, and a black size-16 Font child.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults Text=\"\" HAlign=\"Left\" RightPadding=\"0\" LeftPadding=\"0\" Gradient=\"N\" ShadowColor=\"\" NumberOfLines=\"0\" BackgroundColor=\"0x00000000\" VAlign=\"Top\" AutoFit=\"False\" Margin=\"0\"><Font Color=\"black\" Size=\"16\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public void addDefaults(List<DataNode> out) {
        // This type's defaults are added ahead of the inherited ones.
        out.add(defaults);
        super.addDefaults(out);
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        List<DataNode> defs = new ArrayList<>();
        addDefaults(defs);
        DataNode def = definition;
        // A non-empty defaults list replaces the definition with the result of withChildren; an
        // empty list keeps the definition unchanged.
        if (defs.size() != 0) def = definition.withChildren(defs);
        LabelElement e = new LabelElement(this, def, parent);
        e.init();
        return e;
    }

    public static class LabelElement extends BaseGUI.ViewInstance {

        /**
         * Raw attribute objects, each fetched on its first lookup and reused afterwards; values
         * are still resolved against the current converter on every read.
         */
        private Object textCache;
        private Object vAlignCache;
        private Object hAlignCache;
        private Object gradientCache;
        private Object leftPaddingCache;
        private Object rightPaddingCache;
        private Object marginCache;
        /**
         * The Font child component stays null until getFont finds a Font node in the definition.
         */
        private Font.FontNode font;
        private Object shadowColorCache;
        private Point2D.Point2DInstance shadowOffset;
        private Object numberOfLinesCache;
        public LabelElement(TypeFactory factory, DataNode definition, Context2 parent) {
            super(factory, definition, parent);
        }

        @Override
        public void applyVisibility() {
            super.applyVisibility();
            TextView v = (TextView) this.view;
            // Only the exact, case-sensitive value "Y" sets a top-to-bottom gradient with colours
            // 0 and 0x66000000 as the background. The default "N" leaves the background as it was.
            if (getGradient().equals("Y")) {
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new
                        int[] {0, 0x66000000});
                gd.setCornerRadius(0f);
                v.setBackgroundDrawable(gd);
            }
            // Left and right padding are passed as raw ints, without the dpToPx conversion the
            // margin gets; top and bottom padding are always 0.
            v.setPadding(getLeftPadding(), 0, getRightPadding(), 0);
            String text = getText();
            // Text passes through StringSplitter.exportString before it is displayed.
            v.setText(StringSplitter.exportString(text));
        }

        @Override
        public int[] getLocation() {
            // Margin is in dp, converted to pixels and applied to the left and right slots only,
            // in the order left, top, right, bottom. For example, Margin 8 gives {px(8), 0, px(8),
            // 0}.
            int l = GuiGlobals.dpToPx(getMargin());
            return new int[] {l, 0, l, 0};
        }

        public int getMargin() {
            return readInt(lookupMargin(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Margin");
        }

        public Font.FontNode getFont() {
            if (font == null) {
                DataNode def = getDefinition().first("Font");
                // With no Font node, null is returned and nothing is cached, so the lookup runs
                // again on the next call.
                if (def.isEmpty())
                    return null;
                // An optional t attribute picks another component class: t="x.Y" yields led.x.Y.
                // Without t, led.gui.Font is used.
                String prefix = def.stringOf("t");
                if (prefix == null)
                    prefix = "led.gui.Font";
                else
                    prefix = "led." + prefix;
                // The font is created with this element as its parent and cached for later calls.
                font = (Font.FontNode) ComponentRegistry.getInstance().createByName(prefix, def, this);
            }
            return font;
        }

        public String getShadowColor() {
            return readString(lookupShadowColor(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ShadowColor");
        }

        public Point2D.Point2DInstance getShadowOffset() {
            if (shadowOffset == null) {
                // Follows the same lazy pattern as getFont: a missing node returns null without
                // caching, and led.gui.Point2D is the default class.
                DataNode def = getDefinition().first("ShadowOffset");
                if (def.isEmpty())
                    return null;
                String prefix = def.stringOf("t");
                if (prefix == null)
                    prefix = "led.gui.Point2D";
                else
                    prefix = "led." + prefix;
                shadowOffset = (Point2D.Point2DInstance) ComponentRegistry.getInstance().createByName(prefix, def, this);
            }
            return shadowOffset;
        }

        public int getNumberOfLines() {
            return readInt(lookupNumberOfLines(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "NumberOfLines");
        }

        public String getText() {
            return readString(lookupText(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Text");
        }

        public DataNode lookupText(ValueConverter t) {
            if (textCache == null)
                textCache = getAttrObject("Text");
            return resolveSource(textCache, t);
        }

        @Override
        public ActionResult select(String n) {
            // Only Font and ShadowOffset are bound by name; any other name gets an empty binding.
            if ("Font".equals(n))
                return new Binding(getFont(), false);
            if ("ShadowOffset".equals(n))
                return new Binding(getShadowOffset(), false);
            return Binding.empty();
        }

        public DataNode lookupVAlign(ValueConverter t) {
            if (vAlignCache == null)
                vAlignCache = getAttrObject("VAlign");
            return resolveSource(vAlignCache, t);
        }

        public DataNode lookupHAlign(ValueConverter t) {
            if (hAlignCache == null)
                hAlignCache = getAttrObject("HAlign");
            return resolveSource(hAlignCache, t);
        }

        public String getVAlign() {
            return readString(lookupVAlign(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "VAlign");
        }

        public String getHAlign() {
            return readString(lookupHAlign(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "HAlign");
        }

        public String getGradient() {
            return readString(lookupGradient(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Gradient");
        }

        @Override
        protected View createView() {
            return new TextView(GuiGlobals.getMainFrame().getContext());
        }

        @Override
        public List<Object> children() {
            ArrayList<Object> list = new ArrayList<>();
            // Only children that exist are listed, Font first and then ShadowOffset.
            if (getFont() != null)
                list.add(getFont());
            if (getShadowOffset() != null)
                list.add(getShadowOffset());
            return list;
        }

        public DataNode lookupGradient(ValueConverter t) {
            if (gradientCache == null)
                gradientCache = getAttrObject("Gradient");
            return resolveSource(gradientCache, t);
        }

        public DataNode lookupLeftPadding(ValueConverter t) {
            if (leftPaddingCache == null)
                leftPaddingCache = getAttrObject("LeftPadding");
            return resolveSource(leftPaddingCache, t);
        }

        @Override
        public void applyStyle() {
            super.applyStyle();
            TextView v = (TextView) this.view;
            Font.FontNode font = getFont();
            Typeface face = font.getTypeface();
            v.setTypeface(face);
            // Font size is applied in scaled pixels (SP).
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) font.getSize());
            v.setTextColor(font.getColorValue());
            int lines = getNumberOfLines();
            // A value of 0 or less leaves the line count unlimited. A positive value caps the
            // lines and ellipsizes at the end; for example, 2 shows at most two lines.
            if (lines > 0) {
                v.setMaxLines(lines);
                v.setEllipsize(TextUtils.TruncateAt.END);
            }
            String hAlign = getHAlign();
            // Horizontal and vertical flags are OR-ed into one gravity, matched
            // case-insensitively. Empty or unrecognised values add nothing. For example,
            // HAlign=center with VAlign=bottom gives CENTER_HORIZONTAL|BOTTOM.
            int alignFlags = 0;
            if (!hAlign.isEmpty()) {
                if (hAlign.equalsIgnoreCase("left"))
                    alignFlags = Gravity.LEFT;
                else if (hAlign.equalsIgnoreCase("right"))
                    alignFlags = Gravity.RIGHT;
                else if (hAlign.equalsIgnoreCase("center"))
                    alignFlags = Gravity.CENTER_HORIZONTAL;
            }
            String vAlign = getVAlign();
            if (!vAlign.isEmpty()) {
                if (vAlign.equalsIgnoreCase("top"))
                    alignFlags |= Gravity.TOP;
                else if (vAlign.equalsIgnoreCase("bottom"))
                    alignFlags |= Gravity.BOTTOM;
                else if (vAlign.equalsIgnoreCase("center"))
                    alignFlags |= Gravity.CENTER_VERTICAL;
            }
            v.setGravity(alignFlags);
            String shadowcolor = getShadowColor();
            if (!shadowcolor.isEmpty()) {
                int color = GuiGlobals.parseColor(shadowcolor);
                // A shadow colour that parses to 0 means no shadow. The radius is Float.MIN_VALUE.
                // Without a ShadowOffset, the shadow sits at offset 0,0 under the text.
                if (color != 0) {
                    Point2D.Point2DInstance p = getShadowOffset();
                    if (p == null)
                        v.setShadowLayer(Float.MIN_VALUE, 0f, 0f, color);
                    else
                        v.setShadowLayer(Float.MIN_VALUE, (float)p.getX(), (float)p.getY(), color);
                }
            }
        }

        public DataNode lookupRightPadding(ValueConverter t) {
            if (rightPaddingCache == null)
                rightPaddingCache = getAttrObject("RightPadding");
            return resolveSource(rightPaddingCache, t);
        }

        public DataNode lookupMargin(ValueConverter t) {
            if (marginCache == null)
                marginCache = getAttrObject("Margin");
            return resolveSource(marginCache, t);
        }

        public DataNode lookupShadowColor(ValueConverter t) {
            if (shadowColorCache == null)
                shadowColorCache = getAttrObject("ShadowColor");
            return resolveSource(shadowColorCache, t);
        }

        public DataNode lookupNumberOfLines(ValueConverter t) {
            if (numberOfLinesCache == null)
                numberOfLinesCache = getAttrObject("NumberOfLines");
            return resolveSource(numberOfLinesCache, t);
        }

        public int getLeftPadding() {
            return readInt(lookupLeftPadding(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "LeftPadding");
        }

        public int getRightPadding() {
            return readInt(lookupRightPadding(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "RightPadding");
        }
    }
}
