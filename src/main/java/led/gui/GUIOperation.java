/*
 * Runs one scripted lifecycle action on a page view or page controller: execute reads the
 * Operation attribute and dispatches it case-insensitively. View operations (RefreshViewContent,
 * SetViewStyle, UpdateViewContent) call the PageItem from the View child, and controller
 * operations (InitializeController, UpdateControllerContent) call the PageContainer from the
 * Controller child. Both children are looked up on first use and cached, and select and children
 * expose them. An unrecognised operation does nothing and, like every other path, returns a null
 * node.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class GUIOperation extends TypeFactory {
    @Override
    public Context2 instantiate(DataNode node, Context2 scope) {
        GUIOperationNode gUIOperationNode = new GUIOperationNode(
                this, node, scope);
        gUIOperationNode.init();
        return gUIOperationNode;
    }

    public static class GUIOperationNode extends Action implements
            Producer {
        public GUIOperationNode(TypeFactory factory, DataNode node,
                Context2 scope) {
            super(factory, node, scope);
        }
        private Object operation;
        /**
         * Cached View child; an operation that targets the view requires this child to be
         * declared.
         */
        private PageItem view;
        /**
         * Cached Controller child; an operation that targets the controller requires this child to
         * be declared.
         */
        private PageContainer controller;

        public String getOperation() {
            String val = readString(this.getOperationAttr(this
                    .getRuntime().getCurrentScope().getConverter()), this.getRuntime()
                    .getCurrentScope().getConverter(), "Operation");
            return val;
        }

        public DataNode getOperationAttr(ValueConverter fmt) {
            if (this.operation == null) {
                this.operation = getAttrObject("Operation");
            }
            return resolveSource(this.operation, fmt);
        }

        @Override
        public ActionResult select(String name) {
            Object result = null;
            // Only View and Controller are selectable; other names get an empty binding.
            if ("View".equals(name)) {
                result = new Binding(this.getView(), false);
            } else if ("Controller".equals(name)) {
                result = new Binding(this.getController(), false);
            }
            if (result == null) {
                result = Binding.empty();
            }
            return (ActionResult) result;
        }

        public PageItem getView() {
            if (this.view == null) {
                // The lookup repeats on each call while it returns null, because only a non-null
                // result is cached.
                this.view = (PageItem) getChildObject("View");
            }
            return view;
        }

        public PageContainer getController() {
            if (this.controller == null) {
                this.controller = (PageContainer) getChildObject("Controller");
            }
            return controller;
        }

        @Override
        public List<Object> children() {
            List<Object> list = new ArrayList<Object>();
            if (this.getView() != null) {
                list.add(this.getView());
            }
            if (this.getController() != null) {
                list.add(this.getController());
            }
            return list;
        }

        @Override
        public DataNode execute() {
            // Matching is case-insensitive, so "refreshviewcontent" selects the same branch as
            // "RefreshViewContent".
            String op = this.getOperation();
            DataNode result = null;
            if (op.equalsIgnoreCase("RefreshViewContent")) {
                this.getView().refreshViewContent();
                result = DataNode.nullNode();
            } else if (op.equalsIgnoreCase("SetViewStyle")) {
                this.getView().setViewStyle();
                result = DataNode.nullNode();
            } else if (op.equalsIgnoreCase("UpdateViewContent")) {
                this.getView().updateViewContent();
                result = DataNode.nullNode();
            } else {
                if (op.equalsIgnoreCase("InitializeController")) {
                    // The controller is attached directly to the main frame, with null passed as
                    // its parent item.
                    this.getController().addChildTo(null, 
                           GuiGlobals.getMainFrame());
                    result = DataNode.nullNode();
                } else if (op.equalsIgnoreCase("UpdateControllerContent")) {
                    this.getController().reload();
                    result = DataNode.nullNode();
                }

            }
            // Reached when no operation name matched, so unknown operations quietly return a null
            // node instead of failing.
            if (result == null) {
                result = DataNode.nullNode();
            }
            return result;
        }
    }
}
