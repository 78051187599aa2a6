/*
 * Repeats the Do action while Condition stays true, up to an optional limit, and then returns the
 * Result value. generate reads MaxIterations once, checks Condition before every pass and runs Do
 * through produce; Result is evaluated only after the loop ends. Defaults merged by the factory
 * set Condition to Y, MaxIterations to -1, Do to actions.NOP and Result to crux.AsInput. Do and
 * Result are cached after the first lookup and exposed by children and select.
 */
package led.crux;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;
import led.parser.ParseException2;

/**
 * <Type t="crux.While"
 *       Condition="Y"
 *       MaxIterations="-1"/>
 *
 * Attributes:
 * Condition (bool ["Y"])
 * MaxIterations (int ["-1"])
 *
 * TypeSlots:
 * Do (actions.NOP)
 * Result (crux.AsInput)
 *
 * Base classes: <b>Generator</b>
 *
 */
public class While extends TypeFactory {

    public Context2 instantiate(DataNode instructionData, Context2 parent) {
        DataNode defaultedData = instructionData.withChild(defaults);
        Instance result = new WhileInstance(this, defaultedData, parent);
        result.init();
        return result;
    }

    public While() {
        try {
            this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults Condition=\"Y\" MaxIterations=\"-1\"><Do t=\"actions.NOP\"/><Result t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 ex) {
            ErrorReporter.getReporter().logException(ex);
        }
    }

    private DataNode defaults;

    public static class WhileInstance extends Generator implements Evaluator {

        public WhileInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
            super(factory, instructionData, parent);
        }

        @Override
        public DataNode generate() {
            // The limit is read once per generate call, so a change to MaxIterations made by Do
            // does not affect the running loop.
            int iterations = this.getMaxIterations();
            // a negative limit means no limit
            if (iterations < 0) {
                // For example, the default -1 becomes Integer.MAX_VALUE, so in practice only
                // Condition ends the loop.
                iterations = Integer.MAX_VALUE;
            }
            // Condition is checked before the counter, so a false condition stops the loop without
            // decrementing. With MaxIterations 3 and a condition that stays true, the counter goes
            // 3, 2, 1 and Do runs three times; on the fourth check 0 > 0 fails. With 0, Do never
            // runs but Condition is still read once.
            while (this.isCondition() && iterations-- > 0) {
                // The body's produced value is discarded; Condition is re-read each pass, so Do
                // must change what it resolves to for the loop to end before the limit.
                this.runBody();
            }
            // Result is evaluated after the last pass, so it sees the state Do left behind.
            return this.getResultValue();
        }

        private Object conditionKey;

        public DataNode resolveCondition(ValueConverter converter) {
            if (conditionKey == null) {
                conditionKey = this.getAttrObject("Condition");
            }
            return this.resolveSource(conditionKey, converter);
        }

        public boolean isCondition() {
            return readBoolean(resolveCondition(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Condition");
        }

        private Producer doNode;

        public Producer getDoNode() {
            if (this.doNode == null) {
                // The Do child must implement Producer, otherwise this cast throws
                // ClassCastException.
                this.doNode = (Producer) this.getChildObject("Do");
            }
            return this.doNode;
        }

        public DataNode runBody() {
            return this.getDoNode().produce();
        }

        private Evaluator resultNode;

        public Evaluator getResultNode() {
            if (this.resultNode == null) {
                this.resultNode = this.getSource("Result");
            }
            return this.resultNode;
        }

        public DataNode getResultValue() {
            Evaluator node = getResultNode();
            if (node == null) {
                throw new RuntimeException("Failed to generate \"Result\" since it is null");
            }
            return node.evaluate();
        }

        @Override
        public java.util.List<Object> children() {
            java.util.ArrayList<Object> result = new java.util.ArrayList<>();
            if (getDoNode() != null) {
                result.add(getDoNode());
            }
            if (getResultNode() != null) {
                result.add(getResultNode());
            }
            return result;
        }

        @Override
        public Bindings.ActionResult select(String name) {
            Bindings.Binding result;
            if ("Do".equals(name)) {
                result = new Bindings.Binding(this.getDoNode(), false);
            } else if ("Result".equals(name)) {
                result = new Bindings.Binding(this.getResultNode(), false);
            } else {
                result = Bindings.Binding.empty();
            }
            return result;
        }

        /**
         * Only the raw MaxIterations attribute is cached; getMaxIterations resolves and converts
         * it again on each call.
         */
        private Object maxIterationsKey;

        public DataNode resolveMaxIterations(ValueConverter converter) {
            if (maxIterationsKey == null) {
                maxIterationsKey = this.getAttrObject("MaxIterations");
            }
            return this.resolveSource(maxIterationsKey, converter);
        }

        public int getMaxIterations() {
            return readInt(resolveMaxIterations(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "MaxIterations");
        }

    }
}
