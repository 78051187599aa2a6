/*
 * Runs one scripted action against a named EditBox: execute reads the EditBoxName and Operation
 * attributes, finds the EditBox instance with that name through getChild2, and calls
 * setTextSilently, hideKeyboard or showKeyboard on it. Attribute objects are fetched once and
 * cached, then resolved with the current scope's converter each time they are read. An unknown
 * operation is reported through the current scope's fail, a missing box makes the action do
 * nothing, and execute returns a null node in every case.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class EditBoxOperation extends TypeFactory {
    @Override
    public Context2 instantiate(DataNode node, Context2 scope) {
        EditBoxOperationNode editBoxOperationNode = new EditBoxOperationNode(
                this, node, scope);
        editBoxOperationNode.init();
        return editBoxOperationNode;
    }

    public static class EditBoxOperationNode extends Action implements
            Producer {
        public EditBoxOperationNode(TypeFactory factory, DataNode node,
                Context2 scope) {
            super(factory, node, scope);
        }
        private Object editBoxName;
        private Object operation;
        private Object text;

        public String getEditBoxName() {
            // Resolved with the converter of the runtime's current scope at the moment execute
            // runs.
            String val = readString(this.getEditBoxNameAttr(this
                    .getRuntime().getCurrentScope().getConverter()), this.getRuntime()
                    .getCurrentScope().getConverter(), "EditBoxName");
            return val;
        }

        public DataNode getEditBoxNameAttr(ValueConverter fmt) {
            if (this.editBoxName == null) {
                this.editBoxName = getAttrObject("EditBoxName");
            }
            return resolveSource(this.editBoxName, fmt);
        }

        @Override
        public ActionResult select(String name) {
            Object result = null;
            if (result == null) {
                result = Binding.empty();
            }
            return (ActionResult) result;
        }

        public DataNode getOperationAttr(ValueConverter fmt) {
            if (this.operation == null) {
                this.operation = getAttrObject("Operation");
            }
            return resolveSource(this.operation, fmt);
        }

        public DataNode getTextAttr(ValueConverter fmt) {
            if (this.text == null) {
                this.text = getAttrObject("Text");
            }
            return resolveSource(this.text, fmt);
        }

        public String getOperation() {
            String val = readString(this.getOperationAttr(this.getRuntime()
                    .getCurrentScope().getConverter()), this.getRuntime().getCurrentScope()
                    .getConverter(), "Operation");
            return val;
        }

        public String getText() {
            // Only the SetText operation reads this value.
            String val = readString(this.getTextAttr(this.getRuntime()
                    .getCurrentScope().getConverter()), this.getRuntime().getCurrentScope()
                    .getConverter(), "Text");
            return val;
        }

        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }

        @Override
        public DataNode execute() {
            DataNode result = null;
            String editBoxName = this.getEditBoxName();
            String operation = this.getOperation();
            // A name that matches no child leaves editBox null and the action does nothing,
            // without reporting a failure.
            EditBox.EditBoxNode editBox = (EditBox.EditBoxNode) getChild2(editBoxName);
            if (editBox != null) {
                // Operation names are matched case-insensitively.
                if (operation.equalsIgnoreCase("Clear")) {
                    // Clearing goes through setTextSilently, so the change handler still runs but
                    // with the flag that marks a programmatic edit.
                    editBox.setTextSilently("");
                } else if (operation.equalsIgnoreCase("SetText")) {
                    editBox.setTextSilently(getText());
                } else if (operation.equalsIgnoreCase("EndEditing")) {
                    editBox.hideKeyboard();
                } else if (operation.equalsIgnoreCase("BeginEditing")) {
                    editBox.showKeyboard();
                } else {
                    // Any operation other than Clear, SetText, EndEditing or BeginEditing is
                    // reported as a failure on the current scope, with the operation text in the
                    // message.
                    this.getRuntime().getCurrentScope().fail(
                            String.format("Unknown EditBox operation: %s",
                                    operation));
                }
            }
            if (result == null) {
                // result is never assigned above, so execute always returns a null node.
                result = DataNode.nullNode();
            }
            return result;
        }
    }
}
