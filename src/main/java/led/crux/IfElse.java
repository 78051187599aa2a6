/*
 * Chooses between two child evaluators, Yes and No, by the boolean Condition attribute. Condition
 * defaults to False, so No is taken unless the data sets it. Only the chosen branch is evaluated.
 * A missing chosen branch raises a RuntimeException, while a missing branch that is not taken
 * causes no error. The factory adds the defaults, builds an IfElseNode and initialises it.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class IfElse extends TypeFactory {

    /**
     * Parsed once per factory; a parse error is logged and leaves this null.
     */
    private DataNode defaults;

    public IfElse() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString(
                    "<Defaults Condition=\"False\"/>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        data = data.withChild(defaults);
        Instance instance = new IfElseNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class IfElseNode extends Generator implements Evaluator {

        /**
         * Raw Condition attribute object, cached after the first lookup.
         */
        private Object condition;

        /**
         * Branch evaluators found by name on first use and then reused.
         */
        private Evaluator yes;

        private Evaluator no;

        public IfElseNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        public DataNode getCondition(ValueConverter valueConverter) {
            if (condition == null) {
                condition = getAttrObject("Condition");
            }
            return resolveSource(condition, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            // "Yes" and "No" each bind to their branch evaluator; any other name gets an empty
            // binding.
            return "Yes".equals(name) ? new Binding(getYes(), false)
                    : "No".equals(name) ? new Binding(getNo(), false)
                            : Binding.empty();
        }

        /**
         * Condition is read at every call, so the same node can return different branches as the
         * scope changes.
         */
        @Override
        protected DataNode generate() {

            // return yes or no
            return isCondition() ? getYesValue()
                    : getNoValue();
        }

        public boolean isCondition() {
            // Condition is resolved and read as a boolean with the converter of the scope that is
            // current at call time.
            return readBoolean(getCondition(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Condition");
        }

        public Evaluator getYes() {
            if (yes == null) {
                yes = getSource("Yes");
            }
            return yes;
        }

        public DataNode getYesValue() {
            Evaluator child = getYes();
            // This check is reached only when Yes is chosen; a missing Yes is harmless while
            // Condition is false.
            if (child == null) {
                throw new RuntimeException("Failed to generate \"Yes\" since it is null");
            }
            return child.evaluate();
        }

        public Evaluator getNo() {
            if (no == null) {
                no = getSource("No");
            }
            return no;
        }

        public DataNode getNoValue() {
            Evaluator child = getNo();
            // This check is reached only when No is chosen.
            if (child == null) {
                throw new RuntimeException("Failed to generate \"No\" since it is null");
            }
            return child.evaluate();
        }

        @Override
        public List<Object> children() {

            List<Object> ret = new ArrayList<>();

            // Yes is listed before No, and each only when it exists, giving zero, one or two
            // entries.
            Object yes = getYes();
            if (yes != null) {
                ret.add(yes);
            }
            Object no = getNo();
            if (no != null) {
                ret.add(no);
            }

            return ret;
        }

    }
}
