/*
 * Runs a named operation on a scroll view that it finds by name. execute reads the Operation and
 * ScrollViewName attributes through the current scope's converter, looks up the target with
 * getChild2 and, for ScrollToBottom in any letter case, scrolls it to the end. Any other operation
 * fails the current scope with a message that names it. An optional Offset child is built lazily
 * as a point component and exposed through select and children.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class ScrollViewOperation extends TypeFactory {
    public ScrollViewOperation() {
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        ScrollViewOperationInstance layout = new ScrollViewOperationInstance(this, definition, parent);
        layout.init();

        return layout;
    }

    public static class ScrollViewOperationInstance extends Action implements Producer {
        private Object operationProperty;
        private Object scrollViewNameProperty;
        /**
         * Built on first use from the Offset child node; it stays null while that node is empty.
         */
        private Point2D.Point2DInstance offsetPoint;

        public ScrollViewOperationInstance(TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }

        public String getOperation () {
            return readString(getOperationSource(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
        }

        public DataNode getOperationSource (ValueConverter cv) {
            if (operationProperty == null) operationProperty = getAttrObject("Operation");
            return resolveSource(operationProperty, cv);
        }

        @Override
        public ActionResult select(String name) {
            Binding ret;
            if ("Offset".equals(name)) {
                ret = new Binding(getOffset(), false);
            }
            else {
                ret = Binding.empty();
            }

            return ret;
        }

        public DataNode getScrollViewNameSource (ValueConverter cv) {
            if (scrollViewNameProperty == null) scrollViewNameProperty = getAttrObject("ScrollViewName");
            return resolveSource(scrollViewNameProperty, cv);
        }

        public String getScrollViewName () {
            return readString(getScrollViewNameSource(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ScrollViewName");
        }


        public Point2D.Point2DInstance getOffset() {
            if (offsetPoint == null) {
                DataNode n = getDefinition().first("Offset");
                // Nothing is cached for an empty Offset node, so each call checks the definition
                // again.
                if (n.isEmpty() ) return null;
                String type = n.stringOf("t");
                // With no t attribute the type is led.gui.Point2D; otherwise led. is prefixed, so
                // a t of gui.Point2D also gives led.gui.Point2D.
                type = (type == null) ? "led.gui.Point2D" : "led." + type;
                // The component is created from the Offset node with this action as its parent
                // context.
                offsetPoint = (Point2D.Point2DInstance) ComponentRegistry.getInstance().createByName(type, n, this);
            }

            return offsetPoint;
        }


        @Override
        public List<Object> children() {
            List<Object> ret = new ArrayList<Object>();
            if (getOffset() != null) ret.add(getOffset());
            return ret;
        }

        @Override
        public DataNode execute() {
            String operation = getOperation();
            // The named child must be a ScrollViewInstance, and scrollToBottom in turn needs it to
            // hold the vertical container.
            ScrollView.ScrollViewInstance scrollView = (ScrollView.ScrollViewInstance)getChild2(getScrollViewName());
            if (operation.equalsIgnoreCase("ScrollToBottom")) {
                scrollView.scrollToBottom();
            }
            else {
                // An operation such as "ScrollToTop" fails with "Unknown ScrollView operation:
                // ScrollToTop".
                getRuntime().getCurrentScope().fail(String.format("Unknown ScrollView operation: %s", operation));
            }

            return DataNode.nullNode();
        }
    }
}
