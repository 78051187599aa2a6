/*
 * Provides a generator type that reads Operator, Operand1 and Operand2 from its arguments and
 * returns the arithmetic result as a node. The factory parses a Defaults node, with both operands
 * at 0, once per factory and attaches it to each instance's arguments. The runner resolves every
 * attribute through the current scope's converter each time generate runs, so operands can change
 * between calls while the attribute lookup itself is cached. Operator names are matched ignoring
 * case, and an unmatched name yields a wrapped null.
 */
package led.math;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Implements a Generator that calculates arithmetic functions of double operands.
 */

public class DoubleOperation extends TypeFactory {
    /**
     * Parsed once in the constructor and shared by every instance this factory creates; it stays
     * null if the XML fails to parse.
     */
    private DataNode defaults;

    public DoubleOperation() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults Operand1=\"0\" Operand2=\"0\"/>");
        } catch (ParseException2 parseException2) {
            // The parse failure is logged and not rethrown, so the factory is still constructed.
            ErrorReporter.getReporter().logException(parseException2);
        }
    }

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        // Attaches the shared Defaults node to the caller's arguments before the runner is built
        // from them.
        DataNode attrs = argNode.withChild(defaults);
        Instance instance = new DoubleOperationRunner(this, attrs, currentContext);
        // init runs before the instance is returned, so callers always receive an initialized
        // runner.
        instance.init();
        return instance;
    }

    /**
     * Supports the following attributes:
     * <table BORDER CELLSPACING=1 CELLPADDING=7>
     * <tr><td>Operator</td><td>Currently supports one of these strings: "plus", "minus", "mul", "div", "round"</td></tr>
     * <tr><td>Operand1</td><td>First operand, a number</td></tr>
     * <tr><td>Operand2</td><td>Second operand, a number</td></tr>
     * </table>
     */

    public static class DoubleOperationRunner extends Generator implements Evaluator {
        /**
         * Each cache holds a raw attribute object, fetched on first use; null means not fetched
         * yet, so a null lookup result is fetched again on the next call.
         */
        private Object operatorCache;
        private Object operand1Cache;
        private Object operand2Cache;

        public DoubleOperationRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);
        }

        public DataNode getOperator(ValueConverter resolver) {
            if (operatorCache == null) operatorCache = getAttrObject("Operator");
            // Resolution runs on every call with the converter passed in, so only the lookup is
            // cached, not the resolved value.
            return resolveSource(operatorCache, resolver);
        }

        @Override
        public ActionResult select(String action) {
            // This runner exposes no named actions, so every action name gets an empty binding.
            return Binding.empty();
        }

        public DataNode getOperand1(ValueConverter resolver) {
            if (operand1Cache == null) operand1Cache = getAttrObject("Operand1");
            return resolveSource(operand1Cache, resolver);
        }

        public DataNode getOperand2(ValueConverter resolver) {
            if (operand2Cache == null) operand2Cache = getAttrObject("Operand2");
            return resolveSource(operand2Cache, resolver);
        }

        @Override
        public DataNode generate() {
            // Both operands are read before the operator is known, even for round, which uses only
            // Operand1.
            double op1 = getOperand1Value();
            double op2 = getOperand2Value();
            String operator = getOperatorName();
            // Division follows double rules, so 1.0 div 0 gives Infinity and 0 div 0 gives NaN
            // instead of an exception. round rounds half up to a long and narrows it to int: 2.5
            // becomes 3 and -2.5 becomes -2, while values beyond the int range keep only their low
            // 32 bits.
            if (operator.equalsIgnoreCase("plus"))
                return DataNode.wrap(op1 + op2);
            else if (operator.equalsIgnoreCase("minus"))
                return DataNode.wrap(op1 - op2);
            else if (operator.equalsIgnoreCase("mul"))
                return DataNode.wrap(op1 * op2);
            else if (operator.equalsIgnoreCase("div"))
                return DataNode.wrap(op1/op2);
            else if (operator.equalsIgnoreCase("round"))
                return DataNode.wrap((int) Math.round(op1));
            // Reached for any unrecognised operator name; the result is the node DataNode.wrap
            // builds from null, not an error.
            return DataNode.wrap(null);
        }

        public String getOperatorName() {
            // Resolves the cached Operator attribute with the current scope's converter and reads
            // it as a string under the name Operator.
            DataNode node = getOperator(getRuntime().getCurrentScope().getConverter());
            return readString(node, getRuntime().getCurrentScope().getConverter(), "Operator");
        }

        public double getOperand1Value() {
            DataNode node = getOperand1(getRuntime().getCurrentScope().getConverter());
            return readDouble(node, getRuntime().getCurrentScope().getConverter(), "Operand1");
        }

        public double getOperand2Value() {
            DataNode node = getOperand2(getRuntime().getCurrentScope().getConverter());
            return readDouble(node, getRuntime().getCurrentScope().getConverter(), "Operand2");
        }

        @Override
        public List<Object> children() {
            // A fresh empty list on every call, since this runner has no child elements.
            return new ArrayList();
        }

    }
}
