package led.gui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.PathResolver;
import led.util.Bindings;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class NamedIGUI extends TypeFactory {
    /**
     * Parsed once and attached to every definition; a parse failure is logged rather than thrown.
     */
    private DataNode defaults;

    public NamedIGUI() {
        try {
            this.defaults = DataNode.NodeFactory.fromXmlString ("<Defaults Name=\"\" XPath=\"\"/>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter ().logException (e);
        }
    }

    @Override
    public Context2 instantiate (final DataNode definition, final Context2 aParent) {
        DataNode actualDefinition = definition.withChild(this.defaults);
        Instance i = new NamedGUIDelegate (this, actualDefinition, aParent);
        i.init ();
        return i;
    }

    /**
     * Forwards all IGUI calls to the IGUI found by XPath, or by name when no XPath is set.
     */
    public static class NamedGUIDelegate extends Instance
            implements PageItem {
        public NamedGUIDelegate(TypeFactory type, final DataNode definition, Context2 parent) {
            super (type, definition, parent);
        }

        /**
         * Holds the most recently resolved target; the forwarding methods resolve again instead of
         * reading it, and release clears it.
         */
        private PageItem delegate = null;
        
        /**
         * With an empty XPath, the Name value is used as a child name: for example, Name set to
         * header leads to getChild2 with header. Otherwise the path is resolved starting from this
         * instance, and for a list result only the first element is used.
         */
        private PageItem resolveDelegate() {
            String xPath  =  this.getXPath();
            Object gui = null;
            
            if (xPath.isEmpty()) {
                xPath  =  this.getName();
                gui = this.getChild2 (xPath);
            }
            else {
                ActionResult selection = PathResolver.resolve(null, this, xPath);
                if (selection.isMissing()) {
                    // A missing path records a failure on the current scope and returns null
                    // without updating delegate.
                    this.getRuntime().getCurrentScope().fail("No IGUI found at: "+xPath);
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
            
            // A result that is not a PageItem records a failure on the scope, and the logger notes
            // whether the result was null.
            if (!(gui instanceof PageItem)) {
                this.getRuntime().getCurrentScope().fail("Not an IGUI at: "+xPath);
                
                Logger2 logger = AppLogger.getInstance();
                if(gui == null)
                    logger.error("NamedIGUI", "gui is null");
                else
                    logger.error("NamedIGUI", "hmpf...");
                
            }
            
            this.delegate = (PageItem) gui;
            return this.delegate;
        }

        @Override
        public View getView() {
        	// Each forwarding method resolves the target afresh rather than using the delegate
        	// field.
        	return this.resolveDelegate().getView();
        }

        @Override
        public void setViewStyle() {
        	this.resolveDelegate().setViewStyle();
        }

        @Override
        public boolean isAttached() {
            return this.resolveDelegate().isAttached();
        }

        @Override
        public void refreshViewContent() {
           this.resolveDelegate().refreshViewContent();
        }
        
        @Override
        public int[] getLocation() {
            return this.resolveDelegate().getLocation();
        }

        @Override
        public int getWidth() {
            return this.resolveDelegate().getWidth();
        }

        @Override
        public int getHeight() {
            return this.resolveDelegate().getHeight();
        }




        private Object name;

        public String getName() {
            DataNode element = this.getNameElement (this.getRuntime ().getCurrentScope ().getConverter ());
            return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "Name");
        }

        public void updateContent(PageItem parent, ViewGroup container) {
            this.resolveDelegate().attachTo(parent, container);
        }


        public DataNode getNameElement (ValueConverter converter) {
            if (null == this.name) {
                this.name = this.getAttrObject ("Name");
            }
            return resolveSource (this.name, converter);
        }

        @Override
        public void notifyPhase (Appearable.Phase phase, Object aData2) {
            this.resolveDelegate().notifyPhase (phase, aData2);
        }

        @Override
        public void setHidden (boolean yesOrNo) {
           this.resolveDelegate().setHidden (yesOrNo);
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
        public void attachTo(PageItem parent, ViewGroup container) {
            // Skipped entirely when the current scope already has an error, so an earlier failure
            // stops further attachment.
            if (!this.getRuntime ().getCurrentScope ().hasError ()) {
                // applyParams reports whether it pushed a parameter set, and popParam in the
                // finally block runs only in that case, keeping the scope's parameter stack
                // balanced.
                boolean ownsParamSet = this.applyParams ();
                this.generateVars (this.getDefinition ());
                try {
                    this.updateContent(parent, container);
                } catch (Exception ex) {
                    // Exceptions from the target are turned into a scope failure and logged, not
                    // rethrown.
                    this.getRuntime().getCurrentScope().fail("NamedIGUI.updateContent failed: "+Converter.describe(ex));
                    ErrorReporter.getReporter ().logException (ex);
                } finally {
                    // popFrame runs even when updateContent throws; if the popped frame is not
                    // this instance, a failure is recorded.
                    if (this.getRuntime ().getCurrentScope ().popFrame () != this) {
                        this.getRuntime ().getCurrentScope ().fail ("NamedIGUI.updateContent popped a different instance");
                    }
                    if (ownsParamSet) {
                        this.getRuntime ().getCurrentScope ().popParam ();
                    }
                }
            }
        }

        @Override
        public void onPhaseChanged(Appearable.Phase phase, Object somePhaseData) {
            this.resolveDelegate().onPhaseChanged(phase, somePhaseData);
            
        }

        @Override
        public boolean addPhaseListener(Appearable page) {
            return this.resolveDelegate().addPhaseListener(page);
        }

        public String getXPath () {
            DataNode element = this.getXPathElement (this.getRuntime ().getCurrentScope ().getConverter ());
            return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "XPath");
        }

        @Override
        public boolean removePhaseListener(Appearable page) {
            return this.resolveDelegate().removePhaseListener(page);
        }

        public void refreshContent() {
            // This is where updateViewContent ends up after its setup: the target's own
            // updateViewContent.
            this.resolveDelegate().updateViewContent();
        }

        @Override
        public List<Object> children () {
            // Reports no children, so the target is not listed in this instance's subtree.
            return new ArrayList<Object> ();
       }

        @Override
        public void release() {
            this.delegate = null;
            this.name = null;
            this.xPath = null;
        }

        @Override
        public void updateViewContent() {
            // This mirrors attachTo, with the same busy guard and the same pop rule, but forwards
            // to updateViewContent on the delegate.
            if (!this.getRuntime ().getCurrentScope ().hasError ()) {
                boolean ownsParamSet = this.applyParams ();
                this.generateVars (this.getDefinition ());
                try {
                    this.refreshContent();
                } catch (Exception ex) {
                    this.getRuntime().getCurrentScope().fail("NamedIGUI.updateContent failed: "+Converter.describe(ex));
                    ErrorReporter.getReporter ().logException (ex);
                } finally {
                    if (this.getRuntime ().getCurrentScope ().popFrame () != this) {
                        this.getRuntime ().getCurrentScope ().fail ("NamedIGUI.updateContent popped a different instance");
                    }
                    if (ownsParamSet) {
                        this.getRuntime ().getCurrentScope ().popParam ();
                    }
                }
            }
            
        }
    }
}
