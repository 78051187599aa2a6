/*
 * Declares an action type whose instances take no children, bind no members and do nothing when
 * executed.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;

public class InflateIGUIOperation extends TypeFactory {
	public InflateIGUIOperation() {
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		InflateOperationState state = new InflateOperationState(this,
				definition, parent);
		state.init();
		return state;
	}

	public static class InflateOperationState extends Action implements
			Producer {
		public InflateOperationState(TypeFactory parent, DataNode definition,
				Context2 cr) {
			super(parent, definition, cr);
		}

		@Override
		public led.util.Bindings.ActionResult select(String name) {
			return led.util.Bindings.Binding.empty();
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		@Override
		public DataNode execute() {
			// Execution has no effect; callers receive null rather than a node.
			return null;
		}

	}
}
