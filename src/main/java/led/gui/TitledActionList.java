/*
 * Defines a list of titled actions with an optional Controller. The presenter builds every
 * TitledAction child through the TitledAction factory on first access and caches the list. It
 * exposes the entries and the controller through select and children.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class TitledActionList extends TypeFactory {
    @Override
    public Context2 instantiate(DataNode dn, Context2 parent) {
        Instance i = new TitledActionListPresenter(this, dn, parent);
        i.init();
        return i;
    }
    public static class TitledActionListPresenter extends Instance {

	private ReadOnlyList.ValueList<TitledAction.TitledActionPresenter> _TitledAction;		// node for body ReadOnlyList
	private PageContainer _Controller;		// node for child Controller

	public TitledActionListPresenter(TypeFactory ft, DataNode dn, Context2 parent) {
			super(ft, dn, parent);
    }

	public ReadOnlyList.ValueList<TitledAction.TitledActionPresenter> getTabs()
	{
		if(_TitledAction == null)
		{
			// Every TitledAction child is instantiated by the factory named
			// "led.gui.TitledAction", then cast to a list of presenters.
			ArrayList<TitledAction.TitledActionPresenter> array = (ArrayList<TitledAction.TitledActionPresenter>) Converter.cast(instantiateAll("led.gui.TitledAction","TitledAction"));

			_TitledAction = new ReadOnlyList.ValueList<TitledAction.TitledActionPresenter>(array);
		}
		return _TitledAction;
	}  

	@Override
	public ActionResult select(String key) {
		Binding result;
		// "TitledAction" yields a fresh copy of the entries flagged true, "Controller" yields one
		// value flagged false, and any other key gives an empty binding.
		if("TitledAction".equals(key)) {
			ArrayList<Object> newArray = new ArrayList<Object>();
	    for(TitledAction.TitledActionPresenter it : getTabs())
    		newArray.add(it);
			result = new Binding(newArray,true);
		} else if("Controller".equals(key))
			result = new Binding(getController(), false);
        	else
            		result = Binding.empty();
        	return result;
	}
	
	public PageContainer getController()
	{
		// A missing Controller leaves the cache null, so later calls look it up again.
		if(_Controller == null)
			_Controller = (PageContainer)getChildObject("Controller");
		return _Controller;
	}
	
	@Override
	public List<Object> children() {
		List<Object> cc = new ArrayList<Object>();
		// The entries come first, then the controller when present.
		for(TitledAction.TitledActionPresenter x : getTabs()) cc.add(x);
		if( getController() != null) cc.add(getController());
		return cc;
	}

	}
}
