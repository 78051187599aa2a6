/*
 * Defines a scripted action that runs its InBackground producer away from the calling flow and
 * then runs its AfterDone producer with a map of the original parameter and the result. On a
 * thread that has its own looper other than the main one, both run inline. Otherwise the instance
 * hands itself to a named BackgroundActions manager, which later calls resolveInBackgroundAction
 * and getAfterDoneAction. Each attribute has two getters: one caches the raw attribute object, and
 * the other turns it into a typed value through the current scope's converter.
 */
package led.actions;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.ComponentRegistry;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;

public class BackgroundAction extends TypeFactory {

	public static class BackgroundActionInstance extends Action implements Producer {
		/**
		 * Found by ManagerName on the first queued run and then kept, so later changes to
		 * ManagerName are not seen.
		 */
		BackgroundActions.BackgroundManager manager = null;
		/**
		 * Built by resolveInBackgroundAction and separate from the child returned by
		 * getInBackgroundAction.
		 */
		Producer resolvedInBackgroundAction = null;
		public BackgroundActionInstance(TypeFactory tf, DataNode n, Context2 r) {
			super(tf, n, r);
		}
		
		private Object managerName;
		public String getManagerName() { return this.readString(
				getManagerName(this.getRuntime().getCurrentScope().getConverter()), 
				this.getRuntime().getCurrentScope().getConverter(), 
				"ManagerName");
		}
		public DataNode getManagerName(ValueConverter converter) {
			// The raw attribute object is fetched once, but resolveSource runs on every call, so a
			// bound value is re-read each time.
			if (managerName == null) managerName = this.getAttrObject("ManagerName");
			return this.resolveSource(managerName, converter);
		}

		@Override
		public ActionResult select(String e) {
			if ("InBackground".equals(e)) { return new Binding(this.getInBackgroundAction(), false); }
			if ("AfterDone".equals(e)) { return new Binding(this.getAfterDoneAction(), false); }
			return Binding.empty();
		}
		
		private Object actionType;
		public String getActionType() { return this.readString(
				getActionType(this.getRuntime().getCurrentScope().getConverter()), 
				this.getRuntime().getCurrentScope().getConverter(), 
				"ActionType");
		}
		public DataNode getActionType(ValueConverter converter) {
			if (actionType == null) actionType = this.getAttrObject("ActionType");
			return this.resolveSource(actionType, converter);
		}
		
		private Object category;
		public DataNode getCategory(ValueConverter converter) {
			if (category == null) category = this.getAttrObject("Category");
			return this.resolveSource(category, converter);
		}
		
		private Producer afterDoneAction;
		public Producer getAfterDoneAction() {
			if (afterDoneAction == null) {
				afterDoneAction = (Producer)this.getChildObject("AfterDone");
			}
			return afterDoneAction;
		}
		
		private Object waitForCategory;
		public DataNode getWaitForCategory(ValueConverter converter) {
			if (waitForCategory == null) waitForCategory = this.getAttrObject("WaitForCategory");
			return this.resolveSource(waitForCategory, converter);
		}
		
		public String getCategory() {
			return this.readString(getCategory(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Category");
		}
		
		private Object priority;
		public DataNode getPriority(ValueConverter converter) {
			if (priority == null) priority = this.getAttrObject("Priority");
			return this.resolveSource(priority, converter);
		}
		
		public int getPriority() {
			return this.readInt(getPriority(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Priority");
		}
		
		private Object unsafe;
		public DataNode getUnsafe(ValueConverter converter) {
			if (unsafe == null) unsafe = this.getAttrObject("Unsafe");
			return this.resolveSource(unsafe, converter);
		}
		
		public boolean isUnsafe() {
			return this.readBoolean(getUnsafe(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Unsafe");
		}
		
		private Producer inBackgroundAction;
		public Producer getInBackgroundAction() {
			if (inBackgroundAction == null) {
				inBackgroundAction = (Producer)this.getChildObject("InBackground");
			}
			return inBackgroundAction;
		}
		
		@Override
		public List<Object> children() {
			List<Object> rv = new ArrayList<Object>();
			
			if (this.getInBackgroundAction() != null) {
				rv.add(this.getInBackgroundAction());
			}
			if (this.getAfterDoneAction() != null) {
				rv.add(this.getAfterDoneAction());
			}
			
			return rv;
		}
		
		@Override
		protected DataNode execute() {
			DataNode rv;
			
			// Looper.myLooper() is null on a thread without a looper, such as a plain pool thread,
			// so such a thread takes the enqueue path just like the main thread; only a thread
			// with its own non-main looper runs inline.
			boolean mainThread = Looper.myLooper() == null || Looper.myLooper() == Looper.getMainLooper();
			if (!mainThread) {
				// Already on a worker thread: run inline and hand the result to AfterDone
				DataNode inBackgroundResult = this.getInBackgroundAction().produce();
				// Original is the current scope's parameter and Result is the InBackground output,
				// the same map shape the manager builds.
				DataNode params = DataNode.MapNode.of(new String[]{"Original", "Result"}, 
						new DataNode[]{this.getRuntime().getCurrentScope().peekParam(), inBackgroundResult}, "Params");
				this.getRuntime().getCurrentScope().evaluateProducer(this.getAfterDoneAction(), params);
				
				rv = DataNode.nullNode();
			} else {
				// When Unsafe is true on this path, nothing is enqueued and a null node is
				// returned.
				if (this.isUnsafe()) {
					rv = DataNode.nullNode();
				} else {
					if (this.manager == null) {
						this.manager = (BackgroundActions.BackgroundManager) this.getChild2(this.getManagerName());
					}
					// The manager reads ActionType, Priority and Category from this instance. The
					// real result arrives later through AfterDone, so the caller gets an empty
					// wrapped node at once.
					this.manager.enqueue(this.getRuntime().getCurrentScope(), this);
					rv = DataNode.wrap(null);
				}
			}
			return rv;
		}
		
		public Producer resolveInBackgroundAction() {
			if (this.resolvedInBackgroundAction == null) {
				// Built once from the InBackground definition node through ComponentRegistry with
				// a null second argument, then reused for every queued run.
				DataNode inBackgroundActionDef = this.getDefinition().first("InBackground");
				this.resolvedInBackgroundAction = (Producer)ComponentRegistry.getInstance().createFromDefinition(inBackgroundActionDef, null);
			}
			return resolvedInBackgroundAction;
		}
	}
	
	private DataNode defaults;
	
	public BackgroundAction() {
		try {
			// Sets WaitForCategory true, Unsafe false, Priority 0, a Category child and an
			// AfterDone child of type actions.NOP. If parsing throws, the error is logged and
			// defaults stays null.
			this.defaults = DataNode.NodeFactory.fromXmlString(
					"<Defaults ActionType=\"\" WaitForCategory=\"True\" Unsafe=\"False\" Priority=\"0\"><Category Value=\"\" t=\"crux.AsString\"/><AfterDone t=\"actions.NOP\"/></Defaults>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 runtime) {
		// The defaults are attached through withChild before the instance is built, and init runs
		// before the instance is returned.
		definition = definition.withChild(this.defaults);
		BackgroundActionInstance bai = new BackgroundActionInstance(this, definition, runtime);
		bai.init();
		return bai;
	}

}
