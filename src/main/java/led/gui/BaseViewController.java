/*
 * Screen controller factory: each definition gets TabBarIconFileName and Title defaulting to empty
 * and HidesTabBar defaulting to "No", then becomes a ViewControllerInstance. A container calls
 * addChildTo, which runs doInit inside the instance's frame. doInit stores the container, prepares
 * the frame layout, runs subclass initialization with the layout's Android context and finally
 * produces the OnCreate action. reload runs onUpdate with the same frame handling. Several base
 * methods only record a scope failure, so a working controller is a subclass that overrides them.
 */
package led.gui;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Main screen container, bound to ViewControllers.
 */
public class BaseViewController extends TypeFactory {
    private DataNode defaults;

    public BaseViewController() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults TabBarIconFileName=\"\" Title=\"\" HidesTabBar=\"No\"/>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public void addDefaults(List<DataNode> defaults) {
        defaults.add(this.defaults);
        super.addDefaults(defaults);
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        ArrayList<DataNode> defaults = new ArrayList<DataNode>();
        addDefaults(defaults);
        DataNode named = defaults.size() == 0 ? definition : definition.withChildren(defaults);
        Instance instance = new ViewControllerInstance(this, named, parent);
        instance.init();
        return instance;
    }

    public static class ViewControllerInstance extends Instance implements PageContainer {
        /**
         * OnCreate producer, looked up through getChildObject on first use and then cached.
         */
        private Producer onCreateAction;
        protected PageContainer parentController;

        public ViewControllerInstance(TypeFactory factory, DataNode definition, Context2 parent) {
            super(factory, definition, parent);
        }

        protected void specificInitialization(Context context) {
            // Marks the current scope as failed. Because the guarded entry points check hasError,
            // later style, update and attach calls on that scope return early.
            getRuntime().getCurrentScope().fail("Subclass must implemented specificInitialization");
        }

        @Override
        public PageContainer getParent() {
            return this.parentController;
        }

        @Override
        public List<Object> children() {
            ArrayList<Object> list = new ArrayList<Object>();
            if (getOnCreateAction() != null) {
                list.add(getOnCreateAction());
            }
            return list;
        }

        @Override
        public ActionResult select(String name) {
            return "OnCreate".equals(name) ? new Binding(getOnCreateAction(), false) : Binding.empty();
        }

        public Producer getOnCreateAction() {
            if (onCreateAction == null) {
                onCreateAction = (Producer) getChildObject("OnCreate");
            }
            return onCreateAction;
        }

        @Override
        public void viewWillDisappear() {

        }

        @Override
        public void viewDidAppear() {

        }

        public void onUpdate() {

        }

        @Override
        public FragmentTransaction getFragmentManager() {
            // The base controller holds no fragment transaction.
            return null;
        }

        @Override
        public void attachFragmentManager(FragmentTransaction fragmentManager) {
            getRuntime().getCurrentScope().fail("Subclass must implemented placeFragments");
        }

        @Override
        public void detachFragmentManager(FragmentTransaction fragmentManager) {
            getRuntime().getCurrentScope().fail("Subclass must implemented removeFragments");
        }

        @Override
        public void addChild(PageContainer child) {
            // The given container becomes the value that getParent returns.
            this.parentController = child;
        }

        public PageItem getCustomHandler() {
            return null;
        }

        protected void ensureLayoutRequirements(FrameLayout frameBoundLayout) {
            getRuntime().getCurrentScope().fail("Subclass must implemented ensureLayoutRequirements");
        }

        @Override
        public void reload() {
            if (getRuntime().getCurrentScope().hasError()) {
                return;
            }
            // Uses the same bracketing as the layouts: the finally block pops this instance's
            // frame, records a failure if a different one comes off, and pops the parameter frame
            // only when applyParams pushed one.
            boolean needPop = applyParams();
            DataNode current = getDefinition();
            generateVars(current);
            try {
                onUpdate();
            } catch (Exception e) {
                getRuntime().getCurrentScope().fail("BaseViewController.updateViewController failed: " + Converter.cast(e));
                ErrorReporter.getReporter().logException(e);
            } finally {
                Context2 inst = getRuntime().getCurrentScope().popFrame();
                if (inst != this) {
                    getRuntime().getCurrentScope().fail("BaseViewController.updateViewController popped a different instance");
                }
                if (needPop) {
                    getRuntime().getCurrentScope().popParam();
                }
            }
        }

        @Override
        public void addChildTo(PageContainer child, FrameLayout frameBoundLayout) {
            if (getRuntime().getCurrentScope().hasError()) {
                return;
            }
            boolean needPop = applyParams();
            DataNode current = getDefinition();
            generateVars(current);
            try {
                // Exceptions from doInit are recorded on the scope and logged, not rethrown.
                doInit(child, frameBoundLayout);
            } catch (Exception e) {
                getRuntime().getCurrentScope().fail("BaseViewController.init failed: " + Converter.cast(e));
                ErrorReporter.getReporter().logException(e);
            } finally {
                Context2 inst = getRuntime().getCurrentScope().popFrame();
                if (inst != this) {
                    getRuntime().getCurrentScope().fail("BaseViewController.init popped a different instance");
                }
                if (needPop) {
                    getRuntime().getCurrentScope().popParam();
                }
            }
        }

        public void doInit(PageContainer controller, FrameLayout frameBoundLayout) {
            // The parent is stored before the layout requirements and specific initialization run,
            // and OnCreate is produced last, once the controller is set up. frameBoundLayout must
            // be non-null, since its context is read.
            addChild(controller);
            ensureLayoutRequirements(frameBoundLayout);
            specificInitialization(frameBoundLayout.getContext());

            Producer action = getOnCreateAction();
            if (action != null) {
                action.produce();
            }
        }
    }
}
