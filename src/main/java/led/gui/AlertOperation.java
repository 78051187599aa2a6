/*
 * Runs a command against an alert dialog located by name: show it, dismiss it or set its progress
 * bar. The factory attaches a defaults node with Value 0.0 and builds an Operation. Its execute
 * method reads AlertName and Operation, plus Value for progress updates, then calls the matching
 * Dialog2 method. Attribute objects are cached on first lookup and resolved anew through the
 * current converter on each read.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;
import led.logging.AppLogger;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

public class AlertOperation extends TypeFactory
{
	private DataNode defaults;
    public AlertOperation()
    {
        try {
			// Value defaults to 0.0, and a parse failure is logged and leaves defaults null.
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Value=\"0.0\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
    }    
    
    @Override
    public Context2 instantiate(DataNode attribs, Context2 parent)
    {
    	DataNode newAttribs = attribs.withChild(defaults);
        Operation result = new Operation(this, newAttribs, parent);
        result.init();
        return result;
    }

    public static class Operation extends Action
        implements Producer
    {
        public Operation(TypeFactory base, DataNode attribs, Context2 parent)
            { super(base, attribs, parent); }

    	
        private Object nameKey;
   	    public String getAlertName() 
   	    { 
   	        return readString(resolveAlertName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AlertName");
   	    }
   	    
    	public DataNode resolveAlertName(ValueConverter vc)
    	{
    		if (nameKey == null)
    			nameKey = getAttrObject("AlertName");
            return resolveSource(nameKey, vc);
    	}

        private Object operationKey;
		private Object valueKey;
    	public DataNode resolveOperation (ValueConverter vc)
    	{
    		if (operationKey == null)
    			operationKey = getAttrObject("Operation");
            return resolveSource(operationKey, vc);
    	}

    	public DataNode resolveValue (ValueConverter vc)
    	{
    		if (valueKey == null)
    			valueKey = getAttrObject("Value");
            return resolveSource(valueKey, vc);
    	}

   	    public String getOperation() 
   	    { 
   	        return readString(resolveOperation (getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
   	    }
   	    
   	    /**
   	     * Read only by updateProgress and passed to Dialog2.setProgress, which truncates it to an
   	     * int.
   	     */
   	    public double getValue() 
   	    { 
   	        return readDouble(resolveValue (getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Value");
   	    }
   	    
        @Override public List<Object> children()
        { return new ArrayList<Object>(); }

        /// Returns connections attached to dynamic properties on this state (not children).
        @Override public ActionResult select(String member) { return Binding.empty(); }

        @Override public DataNode execute()
        {
        	String alertName = getAlertName();
        	// The node named by AlertName is fetched through getChild2 and cast to Alert.Dialog2,
        	// so the name must refer to an alert instance.
        	Alert.Dialog2 dialog = (Alert.Dialog2)this.getChild2(alertName);
        	String operation = getOperation();
        	AppLogger.getInstance().info("Alert", "AlertOp:   --"+operation+"-- on --"+alertName);
        	// Operation names are compared ignoring case. An unknown name fails the current scope
        	// with a message, and the method still returns a null node.
        	if (operation.equalsIgnoreCase("dismiss")) {
				dialog.dismiss();
			} else if (operation.equalsIgnoreCase("show")) {
				dialog.show();
			} else if (operation.equalsIgnoreCase("updateProgress")) {
				// updateProgress needs the alert to be showing in waiting mode, because only then
				// does it hold a progress dialog.
				double value = getValue();
				dialog.setProgress(value);
			} else {
                getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s", operation));
            }
            
            return DataNode.nullNode();
        }
    }
}
