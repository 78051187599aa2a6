/*
 * Defines a scripted action that, when executed, finds the child named by its InflateName
 * attribute and calls execute on it if the Operation attribute is Refresh; any other operation
 * reports a failure through the current scope. The factory builds the element and calls init
 * before returning it. Each attribute's raw object is fetched once and then passed through
 * resolveSource with the current scope's converter on every read.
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

public class InflateIViewControllerOperation extends TypeFactory {

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        // init runs before the element is returned, so callers receive an element that is already
        // initialised.
        InflateOperationElement e = new InflateOperationElement(this, definition, parent);
        e.init();
        return e;
    }

    public static class InflateOperationElement extends Action implements Producer {

        /**
         * Raw Operation and InflateName attribute objects, fetched on the first lookup and reused;
         * only the resolution step repeats on each call.
         */
        private Object operationCache;
        private Object inflateNameCache;

        public InflateOperationElement(TypeFactory factory, DataNode definition, Context2 parent) {
            super(factory, definition, parent);
        }

        public String getOperation() {
            return readString(lookupOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
        }

        public DataNode lookupOperation(ValueConverter t) {
            if (operationCache == null)
                operationCache = getAttrObject("Operation");
            return resolveSource(operationCache, t);
        }

        @Override
        public ActionResult select(String n) {
            return Binding.empty();
        }

        public DataNode lookupInflateName(ValueConverter t) {
            if (inflateNameCache == null)
                inflateNameCache = getAttrObject("InflateName");
            return resolveSource(inflateNameCache, t);
        }

        public String getInflateName() {
            return readString(lookupInflateName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "InflateName");
        }

        @Override
        public List<Object> children() {
            // This action has no child elements, and each call returns a new empty list.
            return new ArrayList<>();
        }


        @Override
        public DataNode execute() {
            String reference = getInflateName();
            String oper = getOperation();
            // The cast requires the child named by InflateName to be an InflateControllerState;
            // any other type throws ClassCastException.
            InflateIViewController.InflateControllerState inflateController = (InflateIViewController.InflateControllerState) getChild2(reference);
            // The match ignores case, so "refresh" and "REFRESH" also trigger the child's execute.
            if (oper.equalsIgnoreCase("Refresh")) {
                inflateController.execute();
            } else {
                getRuntime().getCurrentScope().fail(String.format("Unknown InflateIViewControlelr operation: %s", oper));
            }
            // The null node is returned whether the operation ran or failed.
            return DataNode.nullNode();
        }
    }
}
