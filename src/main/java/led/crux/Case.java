/*
 * Defines a type factory whose instances hold a single child Action producer. The producer is
 * looked up lazily and exposed through the Action binding and children. execute itself returns
 * null without running it.
 */
package led.crux;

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

public class Case extends TypeFactory {
	
	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		Instance ret = new CaseInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class CaseInstance extends Action implements Producer {
	
		private Producer action;
		
		public CaseInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		public Producer getAction()    {
			// A null lookup is not cached, so a missing Action is looked up again on each call.
			if (action == null) {
				action = (Producer)getChildObject("Action");
			}
			return action;
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			if ("Action".equals(name)) {
				return new Binding(getAction(), false);
			}
			else {
				return Binding.empty();
			}
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			ArrayList<Object> ret = new ArrayList<Object>();
			if (getAction() != null)
				ret.add(getAction());
			return ret;
		}
		
		@Override
		public DataNode execute() {
			// The held Action is not run here; it is reached through getAction or the Action
			// binding.
			return null;
		}
	}

}
