package led.gui;

import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.PathResolver;
import led.util.Bindings;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class NamedIViewController extends TypeFactory {
    /**
     * Holds empty Name and XPath defaults, parsed once; a parse failure is logged, not thrown.
     */
    private DataNode defaults;

    public NamedIViewController() {
        try {
            this.defaults = DataNode.NodeFactory.fromXmlString ("<Defaults Name=\"\" XPath=\"\"/>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter ().logException (e);
        }
    }

    @Override
    public Context2 instantiate (final DataNode definition, final Context2 aParent) {
        DataNode actualDefinition = definition.withChild(this.defaults);
        Instance i = new NamedViewControllerDelegate (this, actualDefinition, aParent);
        i.init ();
        return i;
    }

    /**
     * Forwards all view controller calls to the controller found by XPath, or by name when no XPath is set.
     */
    public static class NamedViewControllerDelegate extends Instance
            implements PageContainer {
        public NamedViewControllerDelegate(TypeFactory type, final DataNode definition, Context2 parent) {
            super (type, definition, parent);
        }

        /**
         * An empty XPath means Name is used as a child name. Otherwise the path is resolved from
         * this instance, and either the first list element or the single value is taken. A missing
         * path records a failure and returns null, and a result that is not a container records a
         * failure before the cast.
         */
        private PageContainer resolveDelegate() {
            String xPath  =  this.getXPath();
            Object gui = null;
            
            if (xPath.isEmpty()) {
                xPath  =  this.getName();
                gui = this.getChild2 (xPath);
            }
            else {
                ActionResult selection = PathResolver.resolve(null, this, xPath);
                if (selection.isMissing()) {
                    this.getRuntime().getCurrentScope().fail("No IViewController found at: "+xPath);
                    return null;
                }
                else {
                    if (selection.isList()) {
                        gui = selection.list().get(0);
                    }else {
                        gui = selection.get();
                    }
                }
            }
            
            if (!(gui instanceof PageContainer)) {
                this.getRuntime().getCurrentScope().fail("Not an IViewController at: "+xPath);
            }
            
            return (PageContainer) gui;
        }



        /**
         * Raw Name source, fetched once on first use and kept for the instance's lifetime.
         */
        private Object name;

        public String getName() {
            DataNode element = this.getNameElement (this.getRuntime ().getCurrentScope ().getConverter ());
            return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "Name");
        }

        public DataNode getNameElement (ValueConverter converter) {
            if (null == this.name) {
                this.name = this.getAttrObject ("Name");
            }
            return resolveSource (this.name, converter);
        }

        @Override
        public void attachFragmentManager(FragmentTransaction fragmentManager) {
            this.resolveDelegate().attachFragmentManager(fragmentManager);
        }

        @Override
        public void addChild(PageContainer child) {
            this.resolveDelegate().addChild(child);           
        }

        @Override
        public ActionResult select (final String aName) {
            // Exposes no bindable names; select is not forwarded to the target.
            return Binding.empty ();
        }

        private Object xPath;

        public DataNode getXPathElement (ValueConverter converter) {
            if (null == this.xPath) {
                this.xPath = this.getAttrObject ("XPath");
            }
            return resolveSource (this.xPath, converter);
        }

        @Override
        public void detachFragmentManager(FragmentTransaction fragmentManager) {
            this.resolveDelegate().detachFragmentManager(fragmentManager);
        }

        @Override
        public void addChildTo(PageContainer child, FrameLayout container) {
            // Does nothing once the current scope has an error.
            if (!this.getRuntime ().getCurrentScope ().hasError ()) {
                // popParam below runs only if applyParams reports that it pushed a set, keeping
                // the parameter stack balanced.
                boolean ownsParamSet = this.applyParams ();
                this.generateVars (this.getDefinition ());
                try {
                    // initDelegate forwards to the target's addChildTo, so the child is added to
                    // the target with the same container.
                    this.initDelegate(child, container);
                } catch (Exception ex) {
                    // Exceptions are recorded as a scope failure and logged rather than rethrown.
                    this.getRuntime().getCurrentScope().fail("NamedIViewController.init failed: "+Converter.describe(ex));
                    ErrorReporter.getReporter ().logException (ex);
                } finally {
                    // Runs even after an exception; a popped frame other than this instance is
                    // recorded as a failure.
                    if (this.getRuntime ().getCurrentScope ().popFrame () != this) {
                        this.getRuntime ().getCurrentScope ().fail ("NamedIViewController.init popped a different instance");
                    }
                    if (ownsParamSet) {
                        this.getRuntime ().getCurrentScope ().popParam ();
                    }
                }
            }
        }
        
        @Override
        public FragmentTransaction getFragmentManager() {
            return this.resolveDelegate().getFragmentManager();
        }

        public String getXPath () {
            DataNode element = this.getXPathElement (this.getRuntime ().getCurrentScope ().getConverter ());
            return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "XPath");
        }

        @Override
        public PageContainer getParent() {
            return this.resolveDelegate().getParent();
        }

        @Override
        public List<Object> children () {
            // Reports no children, so the target is not listed in this instance's subtree.
            return new ArrayList<Object> ();
       }

        public void initDelegate(PageContainer child, FrameLayout container) {
            this.resolveDelegate().addChildTo(child, container);
        }

        @Override
        public void viewDidAppear() {
            this.resolveDelegate().viewDidAppear();
        }

        @Override
        public void reload() {
            // Uses the same guard and cleanup as addChildTo, but forwards to the target's reload
            // through refreshViewController.
            if (!this.getRuntime ().getCurrentScope ().hasError ()) {
                boolean ownsParamSet = this.applyParams ();
                this.generateVars (this.getDefinition ());
                try {
                    this.refreshViewController();
                } catch (Exception ex) {
                    this.getRuntime().getCurrentScope().fail("NamedIViewController.updateViewController failed: "+Converter.describe(ex));
                    ErrorReporter.getReporter ().logException (ex);
                } finally {
                    if (this.getRuntime ().getCurrentScope ().popFrame () != this) {
                        this.getRuntime ().getCurrentScope ().fail ("NamedIViewController.updateViewController popped a different instance");
                    }
                    if (ownsParamSet) {
                        this.getRuntime ().getCurrentScope ().popParam ();
                    }
                }
            }
        }

        public void refreshViewController() {
            this.resolveDelegate().reload();
        }

        @Override
        public void viewWillDisappear() {
            this.resolveDelegate().viewWillDisappear();
            
        }      
    }
}
