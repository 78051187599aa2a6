/*
 * Runs a named operation on a scratch card that it finds by name. execute reads the Operation and
 * ScratchCardName attributes through the current scope's converter, looks up the card with
 * getChild2 and, for StartNew in any letter case, resets its cover. Any other operation fails the
 * current scope with a message that names it. The action has no children or bindings and returns a
 * null node.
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

public class ScratchCardOperation extends TypeFactory {
    public ScratchCardOperation() {
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        ScratchCardOperationInstance layout = new ScratchCardOperationInstance(this, definition, parent);
        layout.init();

        return layout;
    }

    public static class ScratchCardOperationInstance extends Action implements Producer {
        private Object nameProperty;
        private Object operationProperty;

        public ScratchCardOperationInstance(TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }

        public DataNode getScratchCardNameSource(ValueConverter cv) {
            if (nameProperty == null) nameProperty = getAttrObject("ScratchCardName");
            return resolveSource(nameProperty, cv);
        }

        public String getScratchCardName() {
            return readString(getScratchCardNameSource(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ScratchCardName");
        }

        public DataNode getOperationSource(ValueConverter cv) {
            if (operationProperty == null) operationProperty = getAttrObject("Operation");
            return resolveSource(operationProperty, cv);
        }

        public String getOperation() {
            return readString(getOperationSource(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
        }


        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }

        @Override
        public ActionResult select(String name) {
            return Binding.empty();
        }

        @Override
        public DataNode execute() {
            String operation = getOperation();
            // The node found under the given name must be a ScratchCardInstance, or the cast
            // throws ClassCastException.
            ScratchCard.ScratchCardInstance scratchCard = (ScratchCard.ScratchCardInstance)getChild2(getScratchCardName());
            // Compared without regard to case, so "startnew" and "STARTNEW" both reset the card.
            if (operation.equalsIgnoreCase("StartNew")) {
                scratchCard.reset();
            }
            else {
                // An operation such as "Clear" produces the message "Unknown ScratchCard
                // operation: Clear".
                getRuntime().getCurrentScope().fail(String.format("Unknown ScratchCard operation: %s", operation));
            }

            return DataNode.nullNode();
        }
    }
}
