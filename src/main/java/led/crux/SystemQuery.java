/*
 * Answers a small set of questions about the running system, chosen by the Operation attribute and
 * matched without regard to case. generate returns the string "JAVA" for Language, a Boolean for
 * IsServer, and a wrapped null for anything else. The type has no slots, so children and select
 * are empty.
 */
package led.crux;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings;

/**
 * <Type t="crux.SystemQuery">
 *
 * Attributes:
 * Operation (string)
 *
 * Base classes: <b>Generator</b>
 *
 */
public class SystemQuery extends TypeFactory {

    @Override
    public Context2 instantiate(DataNode instructionData, Context2 parent) {
        Instance result = new SystemQueryInstance(this, instructionData, parent);
        result.init();
        return result;
    }

    public static class SystemQueryInstance extends Generator implements Evaluator {

        public SystemQueryInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
            super(factory, instructionData, parent);
        }

        @Override
        public DataNode generate() {
            String op = this.getOperation();
            // equalsIgnoreCase means "language" or "LANGUAGE" match too; a null operation matches
            // neither branch and falls through to the null result.
            if ("Language".equalsIgnoreCase(op)) {
                return DataNode.wrap("JAVA");
            } else if ("IsServer".equalsIgnoreCase(op)) {
                // The flag is true when Converter reports either a server or a headless
                // environment, and false only when both checks are false.
                return DataNode.wrap(Boolean.valueOf(Converter.isServer() || Converter.isHeadless()));
            } else {
                return DataNode.wrap(null);
            }
        }

        /**
         * Holds the raw Operation attribute; it is resolved again with the current converter on
         * each getOperation call.
         */
        private Object operationKey;

        public DataNode resolveOperation(ValueConverter converter) {
            if (operationKey == null) {
                operationKey = this.getAttrObject("Operation");
            }
            return this.resolveSource(operationKey, converter);
        }

        @Override
        public java.util.List<Object> children() {
            return new java.util.ArrayList<>();
        }

        public Bindings.ActionResult select(String name) {
            return Bindings.Binding.empty();
        }

        public String getOperation() {
            return readString(resolveOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
        }

    }
}
