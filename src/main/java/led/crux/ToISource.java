/*
 * Turns an action into a value source: generate runs the Action child's produce and returns what
 * it yields. The child is fetched once with getChildObject, cast to Producer and cached. It is the
 * only entry in children and the only slot select binds.
 */
package led.crux;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings;

/**
 * <Type t="crux.ToISource">
 *
 * TypeSlots:
 * Action(*Producer)
 *
 * Base classes: <b>Generator</b>
 *
 */
public class ToISource extends TypeFactory {

	public Context2 instantiate(DataNode instructionData, Context2 parent) {
		Instance result = new ToISourceInstance(this, instructionData, parent);
		result.init();
		return result;
	}

	public static class ToISourceInstance extends Generator implements Evaluator {

		public ToISourceInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
			super(factory, instructionData, parent);
		}

		public DataNode generate() {
                    return getActionValue();
                };

		private Producer actionNode;
		public Producer getActionNode() {
			if (this.actionNode == null) {
				// The Action child must implement Producer, otherwise this cast throws
				// ClassCastException.
				this.actionNode = (Producer)this.getChildObject("Action");
			}
			return this.actionNode;
		}

		public DataNode getActionValue() {
                    // Each call runs the action again; only the child lookup is cached, not its
                    // output.
                    return getActionNode().produce();
		}

		public java.util.List<Object> children() {
			java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
			if (getActionNode() != null) {
				result.add(getActionNode());
			}
			return result;
		}

		public Bindings.ActionResult select(String name) {
			Bindings.Binding result;
			if ("Action".equals(name)) {
				result = new Bindings.Binding(this.getActionNode(), false);
			} else {
				result = Bindings.Binding.empty();
			}
			return result;
		}

	}
}
