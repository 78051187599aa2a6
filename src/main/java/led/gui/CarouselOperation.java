/*
 * Declares a carousel operation action whose factory creates and initialises a
 * CarouselOperationView for each node, without merging any defaults. The view exposes no bindings
 * and no children, and its execute returns null.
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

public class CarouselOperation extends TypeFactory {  

    @Override
    public Context2 instantiate(DataNode node, Context2 cx) {

        Instance iv = new CarouselOperationView(this,node,cx);
        iv.init();
        return iv;
    }
    
    public static class CarouselOperationView extends Action implements Producer {

        public CarouselOperationView(TypeFactory f, DataNode dataNode, Context2 cx) {
            super(f, dataNode, cx);
        
        }
        
        @Override
        public ActionResult select(String varName) {
            return Binding.empty();
        }
        
        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }
        
        @Override
        public DataNode execute() {
           return null;
        }
    }
}
