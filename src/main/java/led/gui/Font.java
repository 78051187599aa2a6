/*
 * Describes a text font for other components: Font adds a Defaults child with an empty name, black
 * colour and size 10 to each declaring node and builds a FontNode from it. FontNode reads Name,
 * Size and Color lazily, caching the attribute objects and resolving them with the current scope's
 * converter on each read. It turns the name into an Android Typeface through GuiGlobals and the
 * colour text into an ARGB int, falling back to black when the colour does not parse.
 * EditBox.applyStyle is the consumer shown here, using the typeface, size and colour value.
 */
package led.gui;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class Font extends TypeFactory {
    private DataNode defaults;
    public Font() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults Name=\"\" Color=\"black\" Size=\"10\"/>");
        } catch (ParseException2 ex) {
            ledata.core.Logger2 reporter = ErrorReporter.getReporter();
            reporter.logException(ex);
        }
    }
    @Override
    public Context2 instantiate(DataNode node, Context2 scope) {
        // Unlike the GUI factories, the defaults node is added directly with withChild, without
        // collecting defaults from superclasses.
        DataNode src = node.withChild(defaults);
        FontNode fontNode = new FontNode(this, src, scope);
        fontNode.init();
        return fontNode;
    }
    public static class FontNode extends Instance {
        public FontNode(TypeFactory factory, DataNode node, Context2 scope) {
            super(factory, node, scope);
        }
        private Object name;
        private Object size;
        private Object color;
        public String getName() {
            return readString(this.getNameAttr(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Name");
        }
        public DataNode getNameAttr(ValueConverter fmt) {
            if (this.name == null) 
                this.name = getAttrObject("Name");
            return resolveSource(this.name, fmt);
        }
        @Override
        public ActionResult select(String name) {
            Object result = null;
            if (result == null) 
                result = Binding.empty();
            return (ActionResult) result;
        }
        public DataNode getSizeAttr(ValueConverter fmt) {
            if (this.size == null) 
                this.size = getAttrObject("Size");
            return resolveSource(this.size, fmt);
        }
        public DataNode getColorAttr(ValueConverter fmt) {
            if (this.color == null) 
                this.color = getAttrObject("Color");
            return resolveSource(this.color, fmt);
        }
        public double getSize() {
            // Read as a double; EditBox passes it to setTextSize as a float.
            return readDouble(this.getSizeAttr(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Size");
        }
        public String getColor() {
            return readString(this.getColorAttr(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Color");
        }
        public Typeface getTypeface() {
            // The typeface is loaded on every call rather than cached, using the main frame's
            // context.
            String fontName = this.getName();
            return GuiGlobals.loadTypeface(
                    GuiGlobals.getMainFrame()
                        .getContext(), fontName);
        }
        public int getColorValue() {
            String c8 = getColor();
            int val = Color.BLACK;
            try {
                // "0x" is rewritten to "#", so "0xFF0000" becomes "#FF0000"; colour names such as
                // the default "black" pass through unchanged, and any parse failure, or a null
                // colour, leaves the value at black.
                val = Color.parseColor(c8.replace("0x", "#"));
            } catch (Exception e) {
            }
            return val;
        }
        @Override
        public List<Object> children() {
            // A font has no child components, so this list is always empty.
            List<Object> list = new ArrayList<Object>();
        
            return list;
        }
    }
}
