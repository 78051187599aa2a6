/*
 * Provides an action that blocks its thread until Condition reads true, checking every
 * TestIntervalMS milliseconds (1000 by default), then returns an empty wrapped node. Condition
 * gets no default here.
 */
package led.actions;

import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;

public class WaitUntil extends TypeFactory {

	public static class WaitUntilInstance extends Action implements Producer {
		
		public WaitUntilInstance(TypeFactory tf, DataNode n, Context2 r) {
			super(tf, n, r);
		}
		
		private Object condition;
		public DataNode getCondition(ValueConverter converter) {
			if (condition == null) condition = this.getAttrObject("Condition");
			return this.resolveSource(condition, converter);
		}
		
		public boolean isCondition() {
			return this.readBoolean(getCondition(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Condition");
		}
		
		@Override
		public ActionResult select(String e) {
			return Binding.empty();
		}
		
		private Object testIntervalMS;
		public int getTestIntervalMS() { 
			return this.readInt(
					getTestIntervalMS(this.getRuntime().getCurrentScope().getConverter()), 
					this.getRuntime().getCurrentScope().getConverter(), 
					"TestIntervalMS");
		}
		public DataNode getTestIntervalMS(ValueConverter converter) {
			if (testIntervalMS == null) testIntervalMS = this.getAttrObject("TestIntervalMS");
			return this.resolveSource(testIntervalMS, converter);
		}
		
		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		@Override
		protected DataNode execute() {
			// The interval is read once per run, while Condition is resolved again through the
			// converter on every check.
			int testIntervalMS = this.getTestIntervalMS();
			// With a 1000 ms interval and a condition that turns true 2.5 s in, the checks fall at
			// about 0, 1, 2 and 3 s, and the action returns after about 3 s. A condition that is
			// already true means no sleep at all.
			while (this.isCondition() == false) {
				try { 
					Thread.sleep(testIntervalMS); }
				catch (InterruptedException e) {
					// An interrupt ends the wait even though Condition is still false, and the
					// return value does not tell the caller which case occurred.
					ErrorReporter.getReporter().logException(e);
					break;
				}
			}
			return DataNode.wrap(null);
		}
	}
	
	private DataNode defaults;
	
	public WaitUntil() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults TestIntervalMS=\"1000\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	

	@Override
	public Context2 instantiate(DataNode definition, Context2 runtime) {
		definition = definition.withChild(this.defaults);
		WaitUntilInstance wui = new WaitUntilInstance(this, definition, runtime);
		wui.init();
		return wui;
	}

}
