/*
 * Builds the top-level application object from a definition node and exposes its root page
 * container, its PTBE file list and its lifecycle and push handlers. instantiate adds a defaults
 * node to the definition, constructs a GuiInstance and calls init, which loads each PTBE file
 * before the base initialisation runs. Each member comes from a lazily filled field, read by child
 * name through getChildObject or getChildren. select and children hand those same getters to the
 * runtime, so adding a member means extending the field, the getter, select and children together.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class AppGUI extends TypeFactory {
    private DataNode defaults = null;

    public AppGUI() {
        try {
            // The parsed node holds one attribute, RegisterForPush set to N; instantiate attaches
            // it as a child to every definition this factory builds.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults RegisterForPush=\"N\"/>");
        } catch (ParseException2 e) {
            // On a parse failure the exception is only logged, and defaults stays null for the
            // factory's lifetime.
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 instanceParent) {
        // The defaults node is added as a child here rather than in the constructor, so each
        // instance gets a definition carrying it without changing the caller's node.
        DataNode def2 = definition.withChild(defaults);
        GuiInstance result = new GuiInstance(this, def2, instanceParent);
        // init runs before the instance is returned, so every PTBE file has already been loaded,
        // or has failed, by the time the caller sees the result.
        result.init();
        return result;
    }

    public static class GuiInstance extends Instance implements GuiListener {
        public GuiInstance(TypeFactory type, DataNode definition, Context2 instanceParent) {
            super(type, definition, instanceParent);
        }

        private Object registerForPush = null;

        /**
         * The raw attribute object is looked up once and cached, but resolveSource runs on every
         * call with the converter passed in, so a bound value is resolved again each time.
         */
        public DataNode getRegisterForPush(ValueConverter c) {
            if (registerForPush == null) {
                registerForPush = getAttrObject("RegisterForPush");
            }
            return resolveSource(registerForPush, c);
        }

        private ReadOnlyList.TypedList<Evaluator> ptbes;

        /**
         * The list is built on the first call and then cached, even when it is empty, so
         * PTBEsFromFile children added later are not seen.
         */
        public ReadOnlyList.TypedList<Evaluator> getPtbes() {
            if (ptbes == null) {
                // The cast assumes Converter.toList returns an ArrayList; any other List type
                // would fail here with a ClassCastException.
                List<Evaluator> results = Converter.toList(getChildren("PTBEsFromFile", true));
                ptbes = new ReadOnlyList.TypedList<Evaluator>((ArrayList<Evaluator>)results);
            }
            return ptbes;
        }

        /**
         * Each member is served by the getter of its name; RootController by getPageContainer.
         * Keep this table in step with getChildren.
         */
        @Override
        public ActionResult select(String name) {
            if ("PTBEsFromFile".equals(name)) {
                // The evaluators are copied into a fresh list, so the binding never exposes the
                // cached read-only list itself.
                ArrayList<Object> list = new ArrayList<Object>();
                for (Evaluator m : getPtbes()) {
                    list.add(m);
                }
                // This entry is the only one built with the true flag; every single-valued entry
                // below passes false.
                return new Binding(list, true);
            }
            if ("RootController".equals(name)) {
                return new Binding(this.getPageContainer(), false);
            }
            if ("OnOpenUrl".equals(name)) {
                return new Binding(this.getOnOpenUrl(), false);
            }
            if ("OnLoad".equals(name)) {
                return new Binding(this.getOnLoad(), false);
            }
            if ("OnRootControllerLoaded".equals(name)) {
                return new Binding(this.getOnRootControllerLoaded(), false);
            }
            if ("OnWillResignActive".equals(name)) {
                return new Binding(this.getOnWillResignActive(), false);
            }
            if ("OnDidEnterBackground".equals(name)) {
                return new Binding(this.getOnDidEnterBackground(), false);
            }
            if ("OnWillEnterForeground".equals(name)) {
                return new Binding(this.getOnWillEnterForeground(), false);
            }
            if ("OnDidBecomeActive".equals(name)) {
                return new Binding(this.getOnDidBecomeActive(), false);
            }
            if ("OnPushRegistered".equals(name)) {
                return new Binding(this.getOnPushRegistered(), false);
            }
            if ("OnPushReceived".equals(name)) {
                return new Binding(this.getOnPushReceived(), false);
            }
            if ("OnMessage".equals(name)) {
                return new Binding(this.getOnMessage(), false);
            }
            if ("OnPushTokenRefreshed".equals(name)) {
                return new Binding(this.getOnPushTokenRefreshed(), false);
            }
            // A name matching none of the entries gives an empty binding rather than an error.
            return Binding.empty();
        }

        private PageContainer rootController = null;

        @Override
        public PageContainer getPageContainer() {
            // Only a non-null result is cached, so when no RootController child exists the lookup
            // runs again on every call.
            if (rootController == null) {
                rootController = (PageContainer)getChildObject("RootController");
            }
            return rootController;
        }
        
        private Producer onOpenUrl = null;
        
        public Producer getOnOpenUrl() {
        	if (onOpenUrl == null) {
        		onOpenUrl = (Producer)getChildObject("OnOpenUrl");
        	}
        	return onOpenUrl;
        }

        /**
         * Loads the file named by each PTBE before the regular initialisation.
         */
        @Override
        public void init() {
            for (Evaluator m : getPtbes()) {
                try {
                    // Each evaluator must produce a node whose string is a file name, which the
                    // registry then loads with the flag set to true.
                    String filename = m.evaluate().string();
                    ComponentRegistry.getInstance().loadFile(filename, true);
                } catch (Exception e) {
                    // A failing file marks the current scope as failed and is logged, but the loop
                    // goes on with the next evaluator.
                    getRuntime().getCurrentScope().fail("Failed loading PTBEs from " + m);
                    ErrorReporter.getReporter().logException(e);
                }
            }

            // The base initialisation runs only after every PTBE file has been tried, whether it
            // loaded or not.
            super.init();
        }

        private Producer onLoad = null;

        @Override
        public Producer getOnLoad() {
        	if (onLoad == null) {
        		onLoad = (Producer)getChildObject("OnLoad");
        	}
        	return onLoad;
        }

        private Producer onRootControllerLoaded = null;

        @Override
        public Producer getOnRootControllerLoaded() {
        	if (onRootControllerLoaded == null) {
        		onRootControllerLoaded = (Producer)getChildObject("OnRootControllerLoaded");
        	}
        	return onRootControllerLoaded;
        }

        @Override
        public List<Object> children() {
            // The order is fixed: PTBE evaluators first, then the root controller, then the
            // handlers as listed; absent members are left out rather than added as null.
            ArrayList<Object> list = new ArrayList<Object>();
            for (Evaluator e : getPtbes()) {
                list.add(e);
            }
            // Each getter call here also fills its lazy field, so listing the children looks up
            // every member once.
            if (getPageContainer() != null)
                list.add(getPageContainer());
            if (getOnOpenUrl() != null)
            	list.add(getOnOpenUrl());
            if (getOnLoad() != null)
                list.add(getOnLoad());
            if (getOnRootControllerLoaded() != null)
                list.add(getOnRootControllerLoaded());
            if (getOnWillResignActive() != null)
                list.add(getOnWillResignActive());
            if (getOnDidEnterBackground() != null)
                list.add(getOnDidEnterBackground());
            if (getOnWillEnterForeground() != null)
                list.add(getOnWillEnterForeground());
            if (getOnDidBecomeActive() != null)
                list.add(getOnDidBecomeActive());
            if (getOnPushRegistered() != null)
                list.add(getOnPushRegistered());
            if (getOnPushReceived() != null)
                list.add(getOnPushReceived());
            if (getOnMessage() != null)
                list.add(getOnMessage());
            if (getOnPushTokenRefreshed() != null)
                list.add(getOnPushTokenRefreshed());
            return list;
        }

        private Producer onWillResignActive;
        private Producer onDidEnterBackground;
        private Producer onWillEnterForeground;
        private Producer onDidBecomeActive;
        private Producer onPushRegistered;
        private Producer onPushReceived;
        private Producer onMessage;
        private Producer onPushTokenRefreshed;

        public Producer getOnWillResignActive() {
        	if (onWillResignActive == null) {
        		onWillResignActive = (Producer)getChildObject("OnWillResignActive");
        	}
        	return onWillResignActive;
        }

        @Override
        public Producer getOnDidEnterBackground() {
        	if (onDidEnterBackground == null) {
        		onDidEnterBackground = (Producer)getChildObject("OnDidEnterBackground");
        	}
        	return onDidEnterBackground;
        }

        @Override
        public Producer getOnWillEnterForeground() {
        	if (onWillEnterForeground == null) {
        		onWillEnterForeground = (Producer)getChildObject("OnWillEnterForeground");
        	}
        	return onWillEnterForeground;
        }
        
        /**
         * Always returns null; refresh consults it and so returns at once.
         */
        public Producer getNullHandler() {
        	return null;
        }

        public Producer getOnDidBecomeActive() {
        	if (onDidBecomeActive == null) {
        		onDidBecomeActive = (Producer)getChildObject("OnDidBecomeActive");
        	}
        	return onDidBecomeActive;
        } 

        @Override
        public Producer getOnPushTokenRefreshed() {
        	if (onPushTokenRefreshed == null) {
        		onPushTokenRefreshed = (Producer)getChildObject("OnPushTokenRefreshed");
        	}
        	return onPushTokenRefreshed;
        } 
        
        @Override
        public boolean shouldRegisterForPush() {
            // The current scope's converter is fetched twice: once to resolve the attribute and
            // once to read it as a boolean under the name RegisterForPush.
            return readBoolean(getRegisterForPush(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "RegisterForPush");
        }

        @Override
        public Producer getOnPushRegistered() {
            if (onPushRegistered == null) {
                onPushRegistered = (Producer)getChildObject("OnPushRegistered");
            }
            return onPushRegistered;
        }

        @Override
        public Producer getOnPushReceived() {
            if (onPushReceived == null) {
                onPushReceived = (Producer)getChildObject("OnPushReceived");
            }
            return onPushReceived;
        }

        @Override
        public Producer getOnMessage() {
            if (onMessage == null) {
                onMessage = (Producer)getChildObject("OnMessage");
            }
            return onMessage;
        }

        @Override
        public void refresh() {
            if (getNullHandler() == null) {
                return;
            }
        }
    }
}
