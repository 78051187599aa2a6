/*
 * Template action type whose instances have no children, expose no bindings, and return null when
 * executed. instantiate passes the node through unchanged and calls init before returning the
 * instance.
 */
package led.template.debug;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings;

public class XmppDebuggerOperation extends TypeFactory {


    @Override
    public Context2 instantiate(DataNode node, Context2 parentContext) {
        // Unlike LogOperation, no defaults node is appended.
        ledata.core.Instance instance = new Instance(this, node, parentContext);
        instance.init();
        return instance;
    }

    public static class Instance extends Action implements Producer {

        public Instance(TypeFactory templet, DataNode node, Context2 parentContext) {
            super(templet, node, parentContext);
        }

        @Override
        public List<Object> children() {
            return new ArrayList<Object>() ;
        }


        @Override
        public Bindings.ActionResult select(String name) {
            return Bindings.Binding.empty();
        }

        @Override
        public DataNode execute() {


            // Returns plain null rather than DataNode.NullNode.nullNode(), so callers of execute
            // must accept null.
            return null;
        }

    }
}
