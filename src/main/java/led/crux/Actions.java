/*
 * Defines a type factory whose instances run a list of child Action producers in sequence and
 * return a null node. The list is built on first use from the definition's Action children and
 * cached. The same cached list backs select, children and execute.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.ReadOnlyList.TypedList;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.Converter;

public class Actions extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		Instance ret = new ActionsInstance(this, def, outerContext);
		ret.init();
		return ret;
	}

	public static class ActionsInstance extends Action implements Producer {
	
		/**
		 * Built once by getActions and reused afterwards.
		 */
		private TypedList<Producer> actions;
		
		public ActionsInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		/**
		 * Get a List of all actions
		 */
		public TypedList<Producer> getActions()    {
			if (actions == null) {
				// The result of Converter.toList is cast to ArrayList and wrapped as a typed list
				// of producers.
				ArrayList lst = (ArrayList) Converter.toList(getChildren("Action", false));
				actions = new TypedList<Producer>(lst);
			}
			return actions;
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			if ("Action".equals(name)) {
				// The actions are copied into a fresh list, so the binding does not share the
				// cached list object.
				List<Object> result = new ArrayList<Object>();
				for (Producer var : getActions()) {
					result.add(var);
				}
				return new Binding(result, true);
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
			for (Producer item : getActions()) {
				ret.add(item);
			}
			return ret;
		}
		/**
		 * Runs all actions in order.
		 */
		@Override
		protected DataNode execute() {
			for (Producer item : getActions()) {
				// Actions run in list order and each produced value is dropped, so only their
				// effects carry over from one action to the next.
				item.produce();
			}
			return DataNode.NullNode.nullNode();
		}
	}

}
