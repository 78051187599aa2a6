/*
 * Feeds one computed value to several targets and then returns a separate result. generate
 * evaluates Source once, hands that value to each Target evaluator in order through the current
 * scope's evaluateEvaluator, and finally evaluates Result. Source and Result default to
 * crux.AsInput through the merged Defaults node. Each slot is looked up once and cached, and
 * children and select expose Source, the Target list and Result in that order.
 */
package led.crux;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Converter;
import led.util.Bindings;
import led.parser.ParseException2;

/**
 * <Type t="crux.SwitchSource">
 *
 * TypeSlots:
 * Source (crux.AsInput)
 * Target[0..*]
 * Result (crux.AsInput)
 *
 * Base classes: <b>Generator</b>
 *
 */
public class SwitchSource extends TypeFactory {

	public Context2 instantiate(DataNode instructionData, Context2 parent) {
		DataNode defaultedData = instructionData.withChild(defaults);
		Instance result = new SwitchSourceInstance(this, defaultedData, parent);
		result.init();
		return result;
	}

	public SwitchSource(){
		try {
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults><Source t=\"crux.AsInput\"/><Result t=\"crux.AsInput\"/></Defaults>");
		} catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}

	private DataNode defaults;
	public static class SwitchSourceInstance extends Generator implements Evaluator {

		public SwitchSourceInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
			super(factory, instructionData, parent);
		}

		public DataNode generate() {
                    // Source is evaluated only once, so every target receives the same value even
                    // if a target changes something Source reads.
                    DataNode value = getSourceValue();
                    for (Evaluator e : this.getTargets()) {
                        getRuntime().getCurrentScope().evaluateEvaluator(e, value);
                    }
                    // Result is evaluated after all targets have run, so it sees whatever they
                    // changed.
                    return this.getResultValue();
                };

		private Evaluator sourceNode;
		public Evaluator getSourceNode() {
			if (this.sourceNode == null) {
				this.sourceNode = this.getSource("Source");
			}
			return this.sourceNode;
		}

		public DataNode getSourceValue() {
			Evaluator node = getSourceNode();
			// A missing Source evaluator is an error here rather than a null value passed on to
			// the targets.
			if (node == null) {
                            throw new RuntimeException("Failed to generate \"Source\" since it is null");
                        }
			return node.evaluate();
		}

		private ReadOnlyList.TypedList<Evaluator> targets;
		public ReadOnlyList.TypedList<Evaluator> getTargets() {
			if (this.targets == null) {
				// Every Target child is gathered in order; if the list is empty, generate
				// evaluates Source and then Result and nothing else.
				java.util.ArrayList list = (java.util.ArrayList) Converter.toList(this.getChildren("Target", true));
				this.targets = new ReadOnlyList.TypedList<Evaluator>(list);
			}
			return this.targets;
		}

		private Evaluator resultNode;
		public Evaluator getResultNode() {
			if (this.resultNode == null) {
				this.resultNode = this.getSource("Result");
			}
			return this.resultNode;
		}

		public DataNode getResultValue() {
			Evaluator node = getResultNode();
			if (node == null) {
                            throw new RuntimeException("Failed to generate \"Result\" since it is null");
                        }
			return node.evaluate();
		}

		public java.util.List<Object> children() {
			java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
			if (getSourceNode() != null) {
				result.add(getSourceNode());
			}
			for (Evaluator itm : getTargets()) {
				result.add(itm);
			}
			if (getResultNode() != null) {
				result.add(getResultNode());
			}
			return result;
		}

		public Bindings.ActionResult select(String name) {
			Bindings.Binding result;
			if ("Source".equals(name)) {
				result = new Bindings.Binding(this.getSourceNode(), false);
			} else if ("Target".equals(name)) {
				java.util.List<Context2> list = new java.util.ArrayList<Context2>();
				for (Evaluator itm : this.getTargets()) {
					list.add(itm);
				}
				// Targets are bound as a list with true, while Source and Result are bound as
				// single values with false.
				result = new Bindings.Binding(list, true);
			} else if ("Result".equals(name)) {
				result = new Bindings.Binding(this.getResultNode(), false);
			} else {
				result = Bindings.Binding.empty();
			}
			return result;
		}

	}
}
