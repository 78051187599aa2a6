/*
 * Provides a horizontal, determinate progress bar component whose value comes from a Progress
 * attribute. The factory merges its own default of Progress 0.0 and the base class defaults into
 * the definition, then builds and initializes a ProgressBarInstance. The instance reads the value
 * through the current scope's converter, truncates it to an int and posts it to the Android view
 * through a Handler whenever visibility is applied or the instance is prepared. TitledAction
 * children are built lazily once, then exposed through both select and children.
 */
package led.gui;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class ProgressBar extends BaseGUI {
    
    /**
     * Parsed once per factory from a fixed XML snippet; it stays null if parsing throws, after the
     * exception is logged.
     */
    private DataNode progressDefaults;
    
    public ProgressBar () {
        try {
            progressDefaults = DataNode.NodeFactory.fromXmlString("<Defaults Progress=\"0.0\"/>");
        } catch (ParseException2 ex) {
            ErrorReporter.getReporter().logException(ex);
        }
    }
    
    
    @Override
    public void addDefaults (List<DataNode> defaults) {
        // This type's defaults go into the list ahead of those the base class appends.
        defaults.add(progressDefaults);
        super.addDefaults(defaults);
    }
    
    
    @Override
    public Context2 instantiate (DataNode definition, Context2 parent) {
        //process default value expressions
        List<DataNode> defaults = new ArrayList();
        addDefaults(defaults);
        // The definition is rebuilt only when there is at least one default to merge.
        if (defaults.size() != 0) {
            definition = definition.withChildren(defaults);
        }
        
        ProgressBarInstance ret = new ProgressBarInstance(this, definition, parent);
        ret.init();
        return ret;
    }

    
    
    public static class ProgressBarInstance extends BaseGUI.ViewInstance {
        
        private ReadOnlyList.ValueList<TitledAction.TitledActionPresenter> actions;
        /**
         * Attribute handle fetched on first use and reused on every later read.
         */
        private Object progressProperty;
        
        public ProgressBarInstance (TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }
        
        public DataNode getProgressSource (ValueConverter cv) {           
            if (progressProperty == null) progressProperty = getAttrObject("Progress");
            return resolveSource(progressProperty, cv);
        }
        
        public double getProgress() {
            return readDouble(getProgressSource(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Progress");
        }
        
        void postProgress(final double progress) {
            // The cast truncates toward zero, so a progress of 42.9 is shown as 42.
            final int p = (int) progress;
            // A Handler built with no arguments posts to the calling thread's looper, so the view
            // update runs later from that thread's message queue rather than inline.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyProgress(p);
                }
            });
        }
        
        @Override
        public void applyVisibility() {
            android.widget.ProgressBar progressBar = (android.widget.ProgressBar) view;
            // Takes the widget out of indeterminate mode so the posted value is actually drawn.
            progressBar.setIndeterminate(false);
            postProgress(getProgress());
        }
        
        @Override
        void onPrepare() {
            postProgress(getProgress());            
        }
        
        @Override
        public ActionResult select (String name) {
            Binding ret;
            if ("TitledAction".equals(name)) {
                ArrayList<TitledAction.TitledActionPresenter> result = new ArrayList();
                // The binding gets a fresh ArrayList copied from the cached actions rather than
                // the cached list itself.
                for (TitledAction.TitledActionPresenter a : getActions()) {
                    result.add(a);
                }
                ret = new Binding(result, true);
            }
            else {
                ret = Binding.empty();
            }
            
            return ret;
        }
        
        void applyProgress (int progress) {
            android.widget.ProgressBar progressBar = (android.widget.ProgressBar) view;
            progressBar.setProgress(progress);
        }
        
        public ReadOnlyList.ValueList<TitledAction.TitledActionPresenter> getActions() {
            if (actions == null) {
                // Instantiated only on the first call; later calls return the same cached list.
                List<TitledAction.TitledActionPresenter> l = Converter.toList(this.<TitledAction.TitledActionPresenter>instantiateAll("led.gui.TitledAction", "TitledAction"));
                actions = new ReadOnlyList.ValueList(l);
            }
            
            return actions;
        }

        
        @Override
        public List<Object> children () {
            List<Object> ret = new ArrayList();            
            for (TitledAction.TitledActionPresenter a : getActions()) {
                ret.add(a);
            }
            
            return ret;
        }
        
        
        @Override
        public View createView () {
            Context context = GuiGlobals.getMainFrame().getContext();
            // The horizontal bar style is passed as the default style attribute; a ProgressBar
            // without it shows a spinner.
            return new android.widget.ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        }
    }
    
       
}
