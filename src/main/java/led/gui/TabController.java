/*
 * Hosts a set of tab page containers taken from the Controller children. The list is built once
 * and cached, then used by select, children, layout setup and reload. ensureLayoutRequirements
 * adds each tab to the host, and onUpdate reloads each one. Fragment transaction handling and the
 * appear and disappear callbacks go to the first controller only, so these calls depend on there
 * being at least one Controller child.
 */
package led.gui;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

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
        /**
         * Cached list of tab containers, filled on the first call to getControllers.
         */
        private ReadOnlyList.TypedList<PageContainer> controllers;

        public TabControllerInstance(TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }

        public ReadOnlyList.TypedList<PageContainer> getControllers() {
            if (controllers == null) {
                // Cached on first use; the false flag is passed to getChildren unchanged.
                List<PageContainer> l = Converter.toList(getChildren("Controller", false));
                controllers = new ReadOnlyList.TypedList<PageContainer>(l);
            }

            return controllers;
        }

        @Override
        public ActionResult select(String name) {
            Binding ret;

            if ("Controller".equals(name)) {
                // The binding receives a new list that holds each tab container in its original
                // order.
                ArrayList<PageContainer> result = new ArrayList<PageContainer>();
                for (PageContainer tc : getControllers()) {
                    result.add(tc);
                }
                ret = new Binding(result, true);
            }
            else {
                ret = Binding.empty();
            }

            return ret;
        }

        @Override
        public List<Object> children() {
            List<Object> result = new ArrayList<Object>();
            for (Object o : getControllers()) {
                result.add(o);
            }

            return result;
        }

        /**
         * Every tab's controller is set up in the host; the first tab is shown in this
         * controller's place and gets the screen steps.
         */
        @Override
        protected void ensureLayoutRequirements(FrameLayout host) {
            for (PageContainer c : getControllers()) {
                // Each tab attaches itself into the shared host frame, with this controller as its
                // parent.
                c.addChildTo(this, host);
            }
        }

        @Override
        protected void specificInitialization(Context context) {
        }

        @Override
        public void onUpdate() {
            for (PageContainer c : getControllers()) {
                // Every tab is reloaded, not only the first one.
                c.reload();
            }
        }

        @Override
        public FragmentTransaction getFragmentManager() {
            // The first tab's fragment transaction stands in for this controller's own.
            return getControllers().get(0).getFragmentManager();
        }

        @Override
        public void attachFragmentManager(FragmentTransaction tr) {
            getControllers().get(0).attachFragmentManager(tr);
        }

        @Override
        public void detachFragmentManager(FragmentTransaction tr) {
            getControllers().get(0).detachFragmentManager(tr);
        }

        @Override
        public void viewDidAppear() {
            getControllers().get(0).viewDidAppear();
        }

        @Override
        public void viewWillDisappear() {
            getControllers().get(0).viewWillDisappear();
        }
    }
}
