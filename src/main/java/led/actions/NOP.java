package led.actions;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.TypeFactory;

/**
 * Type factory for the action that does nothing; it gives the null node.
 */
public class NOP extends TypeFactory {

	public static class NOPInstance extends Action {
		public NOPInstance(TypeFactory tf, DataNode n, Context2 r) {
			super(tf, n, r);
		}

		@Override
		protected DataNode execute() {
			return DataNode.nullNode();
		}
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		NOPInstance i = new NOPInstance(this, definition, parent);
		i.init();
		return i;
	}
}
