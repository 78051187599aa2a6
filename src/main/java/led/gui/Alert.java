/*
 * Builds modal Android dialogs from data nodes: either a progress dialog with a spinner or
 * horizontal bar, or an alert whose buttons run child TitledAction actions. Alert parses a
 * defaults node once and attaches it to each instance's attributes before building a Dialog2. A
 * Dialog2 reads its Title, Message, Type, AddCancelButton and IsWaitingMessage attributes when
 * show is called. It also stores the parameter that is current at that moment, so a later button
 * click can run its action inside a runtime call with that parameter. show does nothing while a
 * dialog is already held, and a click or dismiss clears it so the dialog can be shown again.
 */
package led.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.ReadOnlyList.ValueList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

public class Alert extends TypeFactory
{
	private DataNode defaults;
    public Alert()
    {
        try {
			// The defaults turn the cancel button on, choose the spinner type, and make a normal
			// alert rather than a waiting message. If parsing fails, the error is logged and
			// defaults stays null.
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults AddCancelButton=\"Y\" Type=\"Indicator\" IsWaitingMessage=\"N\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
    }    
    
    @Override
    public Context2 instantiate(DataNode attribs, Context2 parent)
    {
    	// The defaults node is added as a child of the element's own attributes before the
    	// instance is built and initialized.
    	DataNode newAttribs = attribs.withChild(defaults);
        Dialog2 result = new Dialog2(this, newAttribs, parent);
        result.init();
        return result;
    }

    public static class Dialog2 extends Instance
    {
        public Dialog2(TypeFactory base, DataNode attribs, Context2 parent)
            { super(base, attribs, parent); }

    	
    	private Object typeKey;
    	// "Indicator" shows a spinner, any other type a horizontal progress bar
   	    public String getType() 
   	    { 
   	        return readString(resolveType(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Type");
   	    }
   	    
    	/**
    	 * The Type attribute object is cached after its first lookup, while resolveSource is
    	 * repeated on each read.
    	 */
    	public DataNode resolveType(ValueConverter vc)
    	{
    		if (typeKey == null)
    			typeKey = getAttrObject("Type");
            return resolveSource(typeKey, vc);
    	}

    	 
        /**
         * Assigned only by show in waiting mode, so setProgress needs a waiting dialog that is
         * already shown.
         */
        ProgressDialog progressDialog;
        /**
         * The value is truncated to an int, so 42.9 becomes 42.
         */
        public void setProgress(double p) {
        	progressDialog.setProgress((int)p );
        }
        private Object titleKey;
    	public DataNode resolveTitle(ValueConverter vc)
    	{
    		if (titleKey == null)
    			titleKey = getAttrObject("Title");
            return resolveSource(titleKey, vc);
    	}

        private Object messageKey;
    	public DataNode resolveMessage(ValueConverter vc)
    	{
    		if (messageKey == null)
    			messageKey = getAttrObject("Message");
            return resolveSource(messageKey, vc);
    	}

   	    public String getTitle() 
   	    { 
   	        return readString(resolveTitle(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Title");
   	    }

        private Object cancelKey;
    	public DataNode resolveCancelButton(ValueConverter vc)
    	{
    		if (cancelKey == null)
    			cancelKey = getAttrObject("AddCancelButton");
            return resolveSource(cancelKey, vc);
    	}

   	    public String getMessage() 
   	    { 
   	        return readString(resolveMessage(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Message");
   	    }
   	    
        private Object waitingKey;
    	public DataNode resolveWaiting(ValueConverter vc)
    	{
    		if (waitingKey == null)
    			waitingKey = getAttrObject("IsWaitingMessage");
            return resolveSource(waitingKey, vc);
    	}

   	    public boolean hasCancelButton() 
   	    { 
   	        return readBoolean(resolveCancelButton(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AddCancelButton");
   	    }
        
        public boolean isWaiting() 
   	    { 
   	        return readBoolean(resolveWaiting(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "IsWaitingMessage");
   	    }
   	    
        /**
         * Non-null while a dialog built by show is open, and cleared by a button click or by
         * dismiss.
         */
        AlertDialog dialog;
        /**
         * Set by show: -1 for a waiting dialog, otherwise the index that the cancel button
         * reports.
         */
        int buttonCount;
        
        /**
         * The children are the TitledAction instances, in the same order used for the buttons.
         */
        @Override public List<Object> children()
        {
            List<Object> result = new ArrayList<Object>();
            for (Context2 action : getActions())
                result.add(action);
            return result;
        }
        
        private ValueList<TitledAction.TitledActionPresenter> actions;
        public ValueList<TitledAction.TitledActionPresenter> getActions()
        {
            // Every TitledAction child is instantiated once on first access, and the list is kept
            // for later calls.
            if (actions == null){
                ArrayList<TitledAction.TitledActionPresenter> actionsTemp = Converter.cast(instantiateAll("led.gui.TitledAction", "TitledAction"));
                actions = new ValueList<TitledAction.TitledActionPresenter>(actionsTemp);
            }
            return actions;
        }
        
    	public void show() 
    	{
    		// Repeated show calls are ignored while a dialog is held.
    		if (dialog != null)
                return;

        	String title = getTitle();
        	String message = getMessage();
        	
        	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GuiGlobals.getMainFrame().getContext());
        	dialogBuilder.setMessage(message).setTitle(title);
            
    		// A waiting dialog has no button listeners, so -1 marks that no index stands for
    		// cancel.
    		buttonCount = -1;
    		
 	        // IsWaitingMessage selects a progress dialog that shows the same title and message and
 	        // starts at 0.
 	        if (isWaiting()){
 	        	progressDialog = new ProgressDialog(GuiGlobals.getMainFrame().getContext());
                progressDialog.setMessage(message);
                progressDialog.setTitle(title);
                progressDialog.setProgressStyle(isIndicator() ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                dialog =  progressDialog;
 	        }else{
	        	ValueList<TitledAction.TitledActionPresenter> actions = getActions();
	    		int i = 0;
	    		// buttonCount ends as the index of the cancel button, which runs no action
	    		buttonCount = 0;
				// Actions fill the positive, neutral and negative buttons in list order, and each
				// listener keeps its own index. Actions past the third get no button. With two
				// actions, indices 0 and 1 are used and buttonCount ends at 2.
				if (actions.size() > 0){
					final int index = buttonCount++;
					dialogBuilder.setPositiveButton(actions.get(i++).getTitle(), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int i) {
				    	onButtonClicked(dialog, index);
				    }});
				}
				if (actions.size() > 1){
					final int index = buttonCount++;
					dialogBuilder.setNeutralButton(actions.get(i++).getTitle(), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int i) {
				    	onButtonClicked(dialog, index);
				    }});
				}
				if (actions.size() > 2){
					final int index = buttonCount++;
					dialogBuilder.setNegativeButton(actions.get(i++).getTitle(), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int i) {
				    	onButtonClicked(dialog, index);
				    }});
				}
				// The cancel button takes the negative slot, so it is added only when no third
				// action has claimed that slot and AddCancelButton is true.
				if (actions.size() < 3){
					if(hasCancelButton()){
						final int index = buttonCount;
						dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int i) {
					    	onButtonClicked(dialog, index);
					    }});
					}
				}
		        dialog = dialogBuilder.create();
	        }
	        // The dialog cannot be closed by the back key or by touching outside, so it ends only
	        // through a button or dismiss.
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
	        // The current scope's parameter is kept for the button handler, which runs the action
	        // with it after show has returned.
	        state = getRuntime().getCurrentScope().peekParam();
    	}

    	public boolean isIndicator()
    	{
    		return getType().equalsIgnoreCase("Indicator");
    	}
    	
    	DataNode state;
	    public void onButtonClicked(DialogInterface d, int i)
	    {
			// Clearing dialog first lets show build a new dialog, even from inside the action.
			dialog = null;
			// The index equal to buttonCount belongs to the cancel button and runs nothing. Any
			// other index runs the matching action in a new runtime call with the stored state,
			// and endCall in the finally block restores the parent context even if the action
			// throws.
			if (i != buttonCount) {
				TitledAction.TitledActionPresenter action = getActions().get(i);
				ExecutionContext parentContext = getRuntime().beginCall(state, true);
				try {
					Producer action2 = action.getAction();
					if (action2 != null)
						action2.produce();
				}
				finally {
					getRuntime().endCall(parentContext);
				}
				state = null;
			}
		}

		public void dismiss() 
		{
			// Does nothing when no dialog is held. Otherwise it closes the dialog and clears the
			// reference so show can build a new one.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

		@Override public ActionResult select(String member) 
		{
			// TitledAction returns a fresh list of all action presenters with the true flag, and
			// any other member gives an empty binding.
			if ("TitledAction".equals(member)){
				List<TitledAction.TitledActionPresenter> operations = new ArrayList<TitledAction.TitledActionPresenter>();
				for (TitledAction.TitledActionPresenter i: getActions())
					operations.add(i);	    
				
				return new Binding(operations, true);
			} else {
				return Binding.empty();
			}
		}
    }
}
