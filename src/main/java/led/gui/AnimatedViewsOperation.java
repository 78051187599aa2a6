/*
 * Sends a command to an AnimatedViews cycler found by name, and SetViewNames is the only command
 * it carries out. The factory attaches a defaults node with an empty AnimationType and builds an
 * Operation, whose execute method reads AnimatedViewsName, Operation and ViewNames. Each attribute
 * object is cached on first lookup and then resolved through the current scope's converter on
 * every read.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

public class AnimatedViewsOperation extends TypeFactory
{
	private DataNode defaults;
    public AnimatedViewsOperation()
    {
        try {
			// A parse failure is logged and leaves defaults null.
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults AnimationType=\"\"/>");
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
   	    public String getViewsName() 
   	    { 
   	        return readString(resolveViewsName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AnimatedViewsName");
   	    }
   	    
    	/**
    	 * Caches the AnimatedViewsName attribute object, while resolution repeats on each read, so
    	 * a bound name is evaluated again on every execute.
    	 */
    	public DataNode resolveViewsName(ValueConverter vc)
    	{
    		if (nameKey == null)
    			nameKey = getAttrObject("AnimatedViewsName");
            return resolveSource(nameKey, vc);
    	}

        private Object operationKey;
		private Object viewNamesKey;
    	public DataNode resolveOperation (ValueConverter vc)
    	{
    		if (operationKey == null)
    			operationKey = getAttrObject("Operation");
            return resolveSource(operationKey, vc);
    	}

    	public DataNode resolveViewNames (ValueConverter vc)
    	{
    		if (viewNamesKey == null)
    			viewNamesKey = getAttrObject("ViewNames");
            return resolveSource(viewNamesKey, vc);
    	}

   	    public String getOperation() 
   	    { 
   	        return readString(resolveOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
   	    }
   	    
   	    public String getViewNames() 
   	    { 
   	        return readString(resolveViewNames(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ViewNames");
   	    }
   	    
        @Override public List<Object> children()
        { return new ArrayList<Object>(); }

        /// Returns connections attached to dynamic properties on this state (not children).
        @Override public ActionResult select(String member) { return Binding.empty(); }

        @Override public DataNode execute()
        {
        	
    		// The node named by AnimatedViewsName is fetched through getChild2 and cast to
    		// AnimatedViews.Cycler, so the name must refer to a cycler.
    		AnimatedViews.Cycler dialog = (AnimatedViews.Cycler)this.getChild2(getViewsName());
        	String operation = getOperation();
            // The operation name is matched case-insensitively; anything else fails the current
            // parameter and still returns a null node.
            if (operation.equalsIgnoreCase("SetViewNames")) {
				// Passes the whole ViewNames string to the cycler, which splits it on commas,
				// restarts from the first name and shows it at once.
				dialog.setViewNames(getViewNames());
			} else {
                getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s", operation));
            }
            
            return DataNode.nullNode();
        }
    }
}
