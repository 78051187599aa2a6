/*
 * Provides an action that blocks the thread it runs on for IntervalMS milliseconds, then returns
 * an empty wrapped node. IntervalMS is 1000 unless the definition sets another value.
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

public class Sleep extends TypeFactory {

	public static class SleepInstance extends Action implements Producer {
		public SleepInstance(TypeFactory tf, DataNode n, Context2 r) {
			super(tf, n, r);
		}
		
		private Object intervalMS;
		public int getIntervalMS() {
			return this.readInt(
					getIntervalMS(this.getRuntime().getCurrentScope().getConverter()), 
					this.getRuntime().getCurrentScope().getConverter(), "IntervalMS");
		}
		public DataNode getIntervalMS(ValueConverter converter) {
			if (intervalMS == null) intervalMS = this.getAttrObject("IntervalMS");
			return this.resolveSource(intervalMS, converter);
		}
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
			try {
				// The interval is read on every run. A negative value makes Thread.sleep throw
				// IllegalArgumentException, which is not caught here.
				Thread.sleep(this.getIntervalMS());
			} catch (InterruptedException e) {
				// An interrupt ends the sleep early and is logged, and the action still returns
				// normally. The interrupt flag stays cleared, as Thread.sleep leaves it.
				ErrorReporter.getReporter().logException(e);
			}
			return DataNode.wrap(null);
		}
	}
	
	private DataNode defaults;
	
	public Sleep() {
		try {
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults IntervalMS=\"1000\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 runtime) {
		definition = definition.withChild(this.defaults);
		SleepInstance si = new SleepInstance(this, definition, runtime);
		si.init();
		return si;
	}
	
	

}
