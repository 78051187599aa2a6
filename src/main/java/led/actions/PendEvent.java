/*
 * Provides an action that queues another action on the runtime instead of running it. A run
 * evaluates Params, passes Action and that value to the runtime's enqueue, and returns an empty
 * wrapped node at once. When the queued action actually runs is up to the runtime. Params defaults
 * to a types.EmptyData child.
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
import ledata.core.Evaluator;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.parser.ParseException2;

public class PendEvent extends TypeFactory {

	public static class PendEventInstance extends Action implements Producer {
		
		public PendEventInstance(TypeFactory tf, DataNode n, Context2 r) {
			super(tf, n, r);
		}
		
		private Producer action = null;
		public Producer getAction() { 
			if (action == null) { 
				action = (Producer)this.getChildObject("Action"); 
			}
			return action;
		}
		
		@Override
		public ActionResult select(String e) {
			if ("Action".equals(e)) return new Binding(this.getAction(), false);
			if ("Params".equals(e)) return new Binding(this.getParams(), false);
			return Binding.empty();
		}
		
		private Evaluator params2;
		/**
		 * The evaluator is cached, but it is evaluated afresh on every run.
		 */
		public Evaluator getParams() { if (params2 == null) params2 = this.getSource("Params"); return params2; };
		public DataNode getParamsValue() {
			Evaluator params = this.getParams();
			if (params == null) {
				// Reached only if Params is still missing after the defaults are attached.
				throw new RuntimeException("Failed to generate " + "\"Params\" since it is null");
			}
			return params.evaluate(); 
		};
		
		@Override
		public List<Object> children() {
			List<Object> retVal = new ArrayList<Object>();
			if (this.getAction() != null) { retVal.add(this.getAction()); }
			if (this.getParams() != null) { retVal.add(this.getParams()); }
			return retVal;
		}

		@Override
		protected DataNode execute() {
			// Params is evaluated here, so the queued action sees the value as of queuing, not as
			// of running.
			this.getRuntime().enqueue(this.getAction(), this.getParamsValue());
			return DataNode.wrap(null);
		}
	}


	private DataNode defaults;

	public PendEvent() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults><Params t=\"types.EmptyData\"/></Defaults>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode definition, Context2 runtime) {
		definition = definition.withChild(this.defaults);
		PendEventInstance pei = new PendEventInstance(this, definition, runtime);
		pei.init();
		return pei;
	}

}
