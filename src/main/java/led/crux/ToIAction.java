/*
 * Wraps an evaluator so it can run as an action: execute evaluates the Source slot and returns its
 * value as the action's result. Source is looked up once and cached, and it is the only child and
 * the only name select binds.
 */
package led.crux;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings;

/**
 * <Type t="crux.ToIAction">
 *
 * TypeSlots:
 * Source
 *
 * Base classes: <b>Action</b>
 *
 */
public class ToIAction extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode instructionData, Context2 parent) {
		Instance result = new ToIActionInstance(this, instructionData, parent);
		result.init();
		return result;
	}

	public static class ToIActionInstance extends Action implements Producer {

		public ToIActionInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
			super(factory, instructionData, parent);
		}

		@Override
		protected DataNode execute() {
			// Whatever Source evaluates to is handed back unchanged as the action's result.
			return this.getSourceValue();
                    };

		private Evaluator sourceNode;

		public Evaluator getSourceNode() {
			if (this.sourceNode == null) {
				this.sourceNode = this.getSource("Source");
			}
			return this.sourceNode;
		}

		public DataNode getSourceValue() {
			Evaluator node = this.getSourceNode();
			// Source has no default, so a missing slot is an error here rather than an empty
			// result.
			if (node == null) {
                            throw new RuntimeException("Failed to generate \"Source\" since it is null");
                        }
			return node.evaluate();
		}

		@Override
		public java.util.List<Object> children() {
			java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
			if (getSourceNode() != null) {
				result.add(getSourceNode());
			}
			return result;
		}

		@Override
		public Bindings.ActionResult select(String name) {
                    // Any name other than Source binds nothing.
                    return "Source".equals(name) ? new Bindings.Binding(this.getSourceNode(), false) : Bindings.Binding.empty();
		}

	}
}
