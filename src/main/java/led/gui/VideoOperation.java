/*
 * Defines a video operation action. The factory builds a presenter that is both an Action and a
 * Producer; it has no bindings or children, and its execute returns null.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class VideoOperation extends TypeFactory {
	@Override
        public Context2 instantiate(DataNode scriptNode, Context2 parent) 
	{
		// Unlike the view types, no defaults are added here; the script node is used as given.
		Instance newInst = new VideoOperationPresenter(this,scriptNode, parent);
		newInst.init();
		return newInst;

	}
	public static class VideoOperationPresenter extends Action implements Producer {
        
       
        public VideoOperationPresenter(TypeFactory f, DataNode data, Context2 parent) {
            super(f,data,parent);
            
        }
        
        @Override
        public ActionResult select(String name)
        {
            Binding bb;
            // Every name gives an empty binding.
            bb = Binding.empty();
            return bb;
            
        }
    
		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
		@Override
		public DataNode execute() {
			
			// Running this action yields null.
			return null;
		}
        
        
	}
}
