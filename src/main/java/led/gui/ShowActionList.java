/*
 * Defines an action type whose instances have no children, answer every select with an empty
 * binding and return Java null from execute instead of a null node.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class ShowActionList extends TypeFactory {

    public ShowActionList() {
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        // The instance is initialized before it is returned, as in the other factories.
        Instance layout = new ShowActionListInstance(this, definition, parent);
        layout.init();

        return layout;
    }

    public static class ShowActionListInstance extends Action implements Producer {
        public ShowActionListInstance(TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }

        @Override
        public ActionResult select(String name) {
            return Binding.empty();
        }

        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }

        @Override
        public DataNode execute() {
            return null;
        }
    }
}
