/*
 * Removes a named variable when this action runs, either from the current runtime scope or, for a
 * name starting with "{", from a child context that the name points to. instantiate builds and
 * initializes the instance. execute reads Name through the current scope's converter, picks the
 * target and then reports Boolean.TRUE. The action has no slots, so children is empty and select
 * binds nothing.
 */
package led.crux;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings;

/**
 * <Type t="crux.RemoveVar"
 *       Name=""/>
 *
 * Attributes:
 * Name (string)
 *
 * Base classes: <b>Action</b>
 *
 */
public class RemoveVar extends TypeFactory {

    /**
     * The instance is initialized before it is returned, so callers receive it ready to run.
     */
    public Context2 instantiate(DataNode instructionData, Context2 parent) {
            Instance result = new RemoveVarInstance(this, instructionData, parent);
            result.init();
            return result;
    }

    public static class RemoveVarInstance extends Action implements Producer {

        public RemoveVarInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
            super(factory, instructionData, parent);
        }

        protected DataNode execute() {
                String name = getName();
                if (name.startsWith("{")) {
                        // a name starting with "{" addresses a variable of another context
                        String[] namespaceVar = Converter.split(name);
                        // The first element of the split name selects the child context and the
                        // second names the variable; the cast below throws ClassCastException if
                        // that context is not an Instance.
                        Context2 targetContext = this.getChild2(namespaceVar[0]);
                        String varName = namespaceVar[1];
                        Instance varContainer = (Instance)targetContext;
                        varContainer.removeVar(varName);
                } else {
                        // A plain name is removed from the current scope, with false passed as the
                        // second argument.
                        getRuntime().getCurrentScope().removeVariable(name, false);
                }
                return DataNode.wrap(Boolean.TRUE);
        }

        /**
         * Caches only the raw Name attribute object; resolveName still resolves it on every call
         * with the converter it is given, and a null attribute is looked up again the next time.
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
           return Bindings.Binding.empty();
        }

        public java.util.List<Object> children() {
            return new java.util.ArrayList<Object>();
        }

    }
}
