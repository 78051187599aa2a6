/*
 * Defines a titled action. The factory builds a presenter that reads a Title attribute and an
 * Action child producer, caching each on first access, and exposes the action through select and
 * children.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class TitledAction extends TypeFactory {
    @Override
    public Context2 instantiate(DataNode dn, Context2 parent) {
        Instance i = new TitledActionPresenter(this, dn, parent);
        i.init();
        return i;
    }
    public static class TitledActionPresenter extends Instance {

	private Object _Title;		// node associated with attribute Title
	private Producer _Action;		// node for child Action

	public TitledActionPresenter(TypeFactory ft, DataNode dn, Context2 parent) {
			super(ft, dn, parent);
    }

	public String getTitle() {
			return readString(titleFor(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Title");
	}
	/**
	 * The Title node is looked up once and then cached; it is resolved with the given converter on
	 * every call.
	 */
	public DataNode titleFor(ValueConverter conv)
	{
		if(_Title == null)
				_Title = getAttrObject("Title");
		return resolveSource(_Title, conv);
	}

	@Override
	public ActionResult select(String key) {
		// Only "Action" is bound, as a single value flagged false; any other key gives an empty
		// binding.
		Binding result;
		if("Action".equals(key))
			result = new Binding(getAction(), false);
        	else
            		result = Binding.empty();
        	return result;
	}
	
	public Producer getAction()
	{
		// A missing Action child leaves the cache null, so later calls look it up again.
		if(_Action == null)
			_Action = (Producer)getChildObject("Action");
		return _Action;
	}
	
	@Override
	public List<Object> children() {
		List<Object> cc = new ArrayList<Object>();
		// The list is empty when there is no Action child.
		if( getAction() != null) cc.add(getAction());
		return cc;
	}

}
}
