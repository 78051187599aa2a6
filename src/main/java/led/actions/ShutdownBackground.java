/*
 * Provides an action that stops a named BackgroundActions manager. On each run it looks up the
 * manager by ManagerName, calls shutdown and returns an empty wrapped node. No defaults are
 * attached, so ManagerName has no fallback value.
 */
package led.actions;

import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

public class ShutdownBackground extends TypeFactory {

	public static class ShutdownBackgroundInstance extends Action implements Producer {
		public ShutdownBackgroundInstance(TypeFactory tf, DataNode n, Context2 r) { super(tf, n, r); }
		
		@Override
		public ActionResult select(String e) {
			return Binding.empty();
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		@Override
		protected DataNode execute() {
			BackgroundActions.BackgroundManager manager = (BackgroundActions.BackgroundManager) this.getChild2(this.getManagerName());
			// After this the manager starts no more queued tasks; a manager that never had a task
			// enqueued ignores the call.
			manager.shutdown();
			return DataNode.wrap(null);
		}

		private Object manager;
		public String getManagerName() { return this.readString(
				getManagerName(this.getRuntime().getCurrentScope().getConverter()), 
				this.getRuntime().getCurrentScope().getConverter(), 
				"ManagerName");
		}
		public DataNode getManagerName(ValueConverter converter) {
			if (manager == null) this.manager = this.getAttrObject("ManagerName");
			return this.resolveSource(manager, converter);
		}
		
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 runtime) {
		ShutdownBackgroundInstance sbi = new ShutdownBackgroundInstance(this, definition, runtime);
		sbi.init();
		return sbi;
	}

}
