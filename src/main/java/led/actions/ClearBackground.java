/*
 * Provides an action that removes waiting tasks from a named BackgroundActions manager by priority
 * and category. On each run it looks up the manager by ManagerName and reads Priority, which
 * defaults to 0, and Category through the current scope's converter. It then calls cancelQueued
 * and returns an empty wrapped node. Tasks that are already running keep running.
 */
package led.actions;

import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.Action;
import ledata.core.ValueConverter;
import led.parser.ParseException2;

public class ClearBackground extends TypeFactory {

	public static class ClearBackgroundInstance extends Action implements Producer {
		public ClearBackgroundInstance(TypeFactory tf, DataNode n, Context2 r) {
			super(tf, n, r);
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
		
		@Override
		public ActionResult select(String e) {
			return Binding.empty();
		}
		
		private Object category;
		public String getCategory() { return this.readString(
				getCategory(this.getRuntime().getCurrentScope().getConverter()), 
				this.getRuntime().getCurrentScope().getConverter(), 
				"Category");
		}
		public DataNode getCategory(ValueConverter converter) {
			if (category == null) category = this.getAttrObject("Category");
			return this.resolveSource(category, converter);
		}

		private Object priority;
		public int getPriority() { return this.readInt(getPriority(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Priority"); }
		public DataNode getPriority(ValueConverter converter) {
			if (priority == null) priority = this.getAttrObject("Priority");
			return this.resolveSource(priority, converter);
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		@Override
		protected DataNode execute() {
			// The manager is looked up by name on every run rather than cached, and the cast
			// requires the named child to be a BackgroundManager.
			BackgroundActions.BackgroundManager manager = (BackgroundActions.BackgroundManager) this.getChild2(this.getManagerName());
			int priority = this.getPriority();
			String category = this.getCategory();
			// Matching ignores case. An out-of-range priority, or a manager that has had no task
			// enqueued yet, leaves everything unchanged.
			manager.cancelQueued(priority, category);
			return DataNode.wrap(null);
		}
		
	}
	
	private DataNode defaults;
	
	public ClearBackground() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Priority=\"0\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	

	@Override
	public Context2 instantiate(DataNode definition, Context2 runtime) {
		// With Priority defaulting to 0, only queue 0 is cleared when the definition gives no
		// priority.
		definition = definition.withChild(this.defaults);
		ClearBackgroundInstance cbi = new ClearBackgroundInstance(this, definition, runtime);
		cbi.init();
		return cbi;
	}

}
