/*
 * Assigns the evaluated Value slot to a variable when this action runs. execute reads Name,
 * evaluates Value, then either stores the value on a child context addressed by a "{"-prefixed
 * name or writes it into the current runtime scope, and returns Boolean.TRUE. The Value evaluator
 * is fetched once and cached. It is the only entry returned by children and the only name select
 * binds.
 */
package led.crux;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings;

/**
 * <Type t="crux.SetVar"
 *       Name=""/>
 *
 * Attributes:
 * Name (string)
 *
 * TypeSlots:
 * Value
 *
 * Base classes: <b>Action</b>
 *
 */
public class SetVar extends TypeFactory {

    public Context2 instantiate(DataNode instructionData, Context2 parent) {
            Instance result = new SetVarInstance(this, instructionData, parent);
            result.init();
            return result;
    }

    public static class SetVarInstance extends Action implements Producer {

        public SetVarInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
            super(factory, instructionData, parent);
        }

        protected DataNode execute() {
                // Name is read first, and Value is evaluated before the target is chosen, so the
                // evaluation and its side effects happen in both branches.
                String name = getName();
                DataNode value = this.getValue();
                if (name.startsWith("{")) {
                        // a name starting with "{" addresses a variable of another context
                        String[] namespaceVar = Converter.split(name);
                        // Element 0 of the split name picks the child context and element 1 names
                        // the variable; a context that is not an Instance makes the cast throw
                        // ClassCastException.
                        Context2 targetContext = this.getChild2(namespaceVar[0]);
                        String varName = namespaceVar[1];
                        Instance varContainer = (Instance)targetContext;
                        varContainer.setVar(varName, value);
                } else {
                        // updateVariable is tried first, and only when it returns false is the
                        // name declared in the current scope with the same value, so one run never
                        // does both.
                        boolean isTypeOwned = getRuntime().getCurrentScope().updateVariable(name, value);
                        if (!isTypeOwned) {
                                getRuntime().getCurrentScope().declareVariable(name, value);
                        }
                }
                return DataNode.wrap(Boolean.TRUE);
        }

        private Evaluator valueNode;
        public Evaluator getValueNode() {
            if (this.valueNode == null) {
                this.valueNode = this.getSource("Value");
            }
            return this.valueNode;
        }

        public DataNode getValue() {
            Evaluator node = this.getValueNode();
            // Without a Value slot there is nothing to store, so the action fails with a
            // RuntimeException rather than storing null.
            if (node == null) {
                throw new RuntimeException("Failed to generate \"Value\" since it is null");
            }
            return node.evaluate();
        }

        public java.util.List<Object> children() {
            java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
            if (getValueNode() != null) {
                result.add(getValueNode());
            }
            return result;
        }

        /**
         * Caches only the raw Name attribute object; it is resolved again with the current
         * converter on every getName call, and a null lookup is retried.
         */
        private Object name;
        public DataNode resolveName(ValueConverter converter) {
            if (name == null) {
                name = this.getAttrObject("Name");
            }
            return this.resolveSource(name, converter);
        }

        public String getName(){
            return readString(resolveName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Name");
        }

        public Bindings.ActionResult select(String name) {
            Bindings.Binding result;
            if ("Value".equals(name)) {
                    // Value is bound as a single evaluator with false, the same way every single
                    // slot in these types is bound, while list slots pass true.
                    result = new Bindings.Binding(this.getValueNode(), false);
            } else {
                    result = Bindings.Binding.empty();
            }
           return result;
        }

    }
}
