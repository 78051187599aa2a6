/*
 * Provides an action type that drives a ScanManager instance named by its ScanManagerName
 * attribute. execute reads Operation, matched ignoring case. encode passes Content and Path to the
 * manager's clearDialogListener, decode starts a scan in QR_CODE_MODE, and any other value fails
 * the current scope. Every branch ends by returning a null node, and scan results reach the script
 * later through the manager's OnGetScan child.
 */
package led.mobile;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class ScanOperation extends TypeFactory {
    public ScanOperation() {
    }

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        Instance instance = new ScanOperationRunner(this, argNode, currentContext);
        instance.init();
        return instance;
    }

    public static class ScanOperationRunner extends Action implements Producer {
        /**
         * Raw attribute objects, fetched on first use; each getter resolves them again with the
         * current scope's converter.
         */
        private Object pathCache;
        private Object operationCache;
        private Object scanManagerNameCache;
        private Object contentCache;

        public ScanOperationRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);
        }

        public String getContent() {
            DataNode node = getContentArg(getRuntime().getCurrentScope().getConverter());
            // Read only on the encode branch of execute.
            return readString(node, getRuntime().getCurrentScope().getConverter(), "Content");
        }

        public DataNode getContentArg(ValueConverter resolver) {
            if (contentCache == null) contentCache = getAttrObject("Content");
            return resolveSource(contentCache, resolver);
        }

        @Override
        public ActionResult select(String action) {
            // This action has no named actions, so every action name gets an empty binding.
            return Binding.empty();
        }

        public DataNode getOperationArg(ValueConverter resolver) {
            if (operationCache == null) operationCache = getAttrObject("Operation");
            return resolveSource(operationCache, resolver);
        }

        public DataNode getPathArg(ValueConverter resolver) {
            if (pathCache == null) pathCache = getAttrObject("Path");
            return resolveSource(pathCache, resolver);
        }

        public String getOperation() {
            DataNode node = getOperationArg(getRuntime().getCurrentScope().getConverter());
            return readString(node, getRuntime().getCurrentScope().getConverter(), "Operation");
        }

        public DataNode getScanManagerNameArg(ValueConverter resolver) {
            if (scanManagerNameCache == null) scanManagerNameCache = getAttrObject("ScanManagerName");
            return resolveSource(scanManagerNameCache, resolver);
        }

        public String getPath() {
            DataNode node = getPathArg(getRuntime().getCurrentScope().getConverter());
            return readString(node, getRuntime().getCurrentScope().getConverter(), "Path");
        }

        public String getScanManagerName() {
            DataNode node = getScanManagerNameArg(getRuntime().getCurrentScope().getConverter());
            return readString(node, getRuntime().getCurrentScope().getConverter(), "ScanManagerName");
        }

        @Override
        public List<Object> children() {
            // This action has no child elements, so it returns a fresh empty list.
            return new ArrayList();
        }

        @Override
        public DataNode execute() {
            // Looks up the scan manager instance by its configured name
            ScanManager.ScanManagerRunner scanManager = (ScanManager.ScanManagerRunner) getChild2(getScanManagerName());
            // The manager lookup and cast happen before the command is read, so a ScanManagerName
            // naming a child of another type fails for every command.
            String option = getOperation();
            if (option.equalsIgnoreCase("encode")) {
                // Content and Path are resolved only here, on the encode branch.
                scanManager.clearDialogListener(getContent(), getPath());
            } else if (option.equalsIgnoreCase("decode"))
                scanManager.startScan("QR_CODE_MODE");
            else {
                // For example, Operation "scan" fails the scope with that text, and execution then
                // reaches the null-node return.
                getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s", option));
            }

            return DataNode.nullNode();
        }
    }
}
