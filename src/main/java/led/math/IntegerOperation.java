/*
 * Provides a generator type that applies an integer operator to Operand1 and Operand2 and returns
 * the result as a node. The factory attaches a Defaults node with both operands at 0, and the
 * runner caches the raw attribute objects and resolves them through the current scope's converter
 * on each generate call. Operator names match ignoring case. Division and remainder by zero return
 * 0 instead of throwing, and random draws from a range set by Operand1.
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
 * Implements a Generator that calculates arithmetic functions of integer operands.
 */

public class IntegerOperation extends TypeFactory {
    /**
     * Shared by every instance of this factory; null if parsing the defaults XML failed.
     */
    private DataNode defaults;

    public IntegerOperation() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults Operand1=\"0\" Operand2=\"0\"/>");
        } catch (ParseException2 parseException2) {
            // Logged and swallowed, so construction still completes.
            ErrorReporter.getReporter().logException(parseException2);
        }
    }

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        // Attaches the shared Defaults node to the caller's arguments before the runner is built.
        DataNode attrs = argNode.withChild(defaults);
        Instance instance = new IntegerOperationRunner(this, attrs, currentContext);
        instance.init();
        return instance;
    }

    /**
     * Supports the following attributes:
     * <table BORDER CELLSPACING=1 CELLPADDING=7>
     * <tr><td>Operator</td><td>Currently supports one of these strings: "inc", "dec", "plus", "minus", "mod", "mul", "div", "random"</td></tr>
     * <tr><td>Operand1</td><td>First operand, a number</td></tr>
     * <tr><td>Operand2</td><td>Second operand, a number</td></tr>
     * </table>
     */


    public static class IntegerOperationRunner extends Generator implements Evaluator {
        /**
         * Raw attribute objects, fetched once on first use; null marks "not fetched", so a null
         * lookup result is tried again on the next call.
         */
        private Object operatorCache;
        private Object operand1Cache;
        private Object operand2Cache;

        public IntegerOperationRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);
        }

        public DataNode getOperator(ValueConverter resolver) {
            if (operatorCache == null) operatorCache = getAttrObject("Operator");
            // Only the lookup is cached; the value is resolved with the given converter on every
            // call.
            return resolveSource(operatorCache, resolver);
        }

        @Override
        public ActionResult select(String action) {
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
            // Each branch assigns this exactly once, and an unmatched operator leaves it as a
            // wrapped null.
            DataNode returnValue;
            // Both operands are read up front, even though inc, dec and random ignore Operand2.
            int op1 = getOperand1Value();
            int op2 = getOperand2Value();
            String operator = getOperatorName();
            // Pre-increment and pre-decrement return the changed value: Operand1 5 gives 6 for inc
            // and 4 for dec. For mod and div, a zero Operand2 yields 0 instead of an
            // ArithmeticException, so 7 div 0 is 0.
            if (operator.equalsIgnoreCase("inc")) {
                returnValue = DataNode.wrap(++op1);
            } else if (operator.equalsIgnoreCase("dec")) {
                returnValue = DataNode.wrap(--op1);
            } else if (operator.equalsIgnoreCase("plus"))
                returnValue = DataNode.wrap(op1 + op2);
            else if (operator.equalsIgnoreCase("minus"))
                returnValue = DataNode.wrap(op1 - op2);
            else if (operator.equalsIgnoreCase("mod"))
                returnValue = DataNode.wrap(op2 != 0 ? op1 % op2 : 0);
            else if (operator.equalsIgnoreCase("mul"))
                returnValue = DataNode.wrap(op1 * op2);
            else if (operator.equalsIgnoreCase("div"))
                returnValue = DataNode.wrap(op2 != 0 ? op1 / op2 : 0);
            else if (operator.equalsIgnoreCase("random"))
                returnValue = DataNode.wrap((int) (op1 != 0 ? op1 * Math.random() : Math.random() * Integer.MAX_VALUE));
            else
                returnValue = DataNode.wrap(null);

            // plus, minus and mul wrap on int overflow, so 2147483647 plus 1 gives -2147483648.
            // For random, Operand1 6 with a draw of 0.73 gives 4.38, truncated to 4, so results
            // fall from 0 to 5; Operand1 0 draws from 0 up to Integer.MAX_VALUE instead.
            return returnValue;
        }

        public String getOperatorName() {
            // Resolves the cached Operator attribute with the current scope's converter and reads
            // it as a string.
            return readString(getOperator(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operator");
        }

        public int getOperand1Value() {
            // Resolves Operand1 with the current scope's converter and converts it with readInt
            // under the name Operand1.
            return readInt(getOperand1(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operand1");
        }

        public int getOperand2Value() {
            return readInt(getOperand2(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operand2");
        }

        @Override
        public List<Object> children() {
            // A fresh empty list on each call, since this runner has no child elements.
            return new ArrayList();
        }

    }
}
