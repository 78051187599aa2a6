package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Controller that holds a list of child controllers taken from its "Controller" children.
 */
public class TabController extends BaseViewController {

    public TabController() {
    }

    /**
     * Process the node that defines this component and create an instance based on its type
     * @param definition The node for the component
     * @param parent The parent context
     * @return The instance that was created
     */
    @Override
    public Context2 instantiate (DataNode definition, Context2 parent) {
        List<DataNode> defaults = new ArrayList();
        addDefaults(defaults);
        if (defaults.size() != 0) {
            definition = definition.withChildren(defaults);
        }

        TabControllerInstance ret = new TabControllerInstance(this, definition, parent);
        ret.init();
        return ret;
    }

    public static class TabControllerInstance extends ViewControllerInstance {
        private ReadOnlyList.TypedList<ViewController> controllers;

        public TabControllerInstance(TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }

        public ReadOnlyList.TypedList<ViewController> getControllers() {
            if (controllers == null) {
                // Cached on first use; the false flag is passed to getChildList unchanged.
                List<ViewController> l = Converter.toList(this.<ViewController>getChildList("Controller", false));
                controllers = new ReadOnlyList.TypedList<ViewController>(l);
            }

            return controllers;
        }

        @Override
        public ActionResult resolveMember(String name) {
            Binding ret;

            if ("Controller".equals(name)) {
                ArrayList<ViewController> result = new ArrayList<ViewController>();
                for (ViewController tc : getControllers()) {
                    result.add(tc);
                }
                // A copy is returned so callers cannot change the cached list.
                ret = new Binding(result, true);
            }
            else {
                ret = Binding.empty();
            }

            return ret;
        }

        @Override
        public List<Object> getChildren() {
            List<Object> result = new ArrayList<Object>();
            for (Object o : getControllers()) {
                result.add(o);
            }

            return result;
        }
    }
}
