/*
 * Checks a condition while passing a value through unchanged: generate evaluates Source, reads the
 * Condition flag and, when it is false, calls fail on the current scope with the Message text.
 * Source defaults to crux.AsInput through the merged Defaults node, while Condition and Message
 * get no defaults here. Source is cached after its first lookup and is the only child and the only
 * slot select binds.
 */
package led.crux;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;
import led.parser.ParseException2;

/**
 * <Type t="crux.Validate"
 *       Condition=""
 *       Message=""/>
 *
 * Reports Message when Condition is false and passes Source through.
 *
 * Attributes:
 * Condition (bool)
 * Message (string)
 *
 * TypeSlots:
 * Source (crux.AsInput)
 *
 * Base classes: <b>Generator</b>
 *
 */
public class Validate extends TypeFactory {

	public Context2 instantiate(DataNode instructionData, Context2 parent) {
		DataNode defaultedData = instructionData.withChild(defaults);
		Instance result = new ValidateInstance(this, defaultedData, parent);
		result.init();
		return result;
	}

	public Validate(){
		try {
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults><Source t=\"crux.AsInput\"/></Defaults>");
		} catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}

	private DataNode defaults;
	public static class ValidateInstance extends Generator implements Evaluator {

		public ValidateInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
			super(factory, instructionData, parent);
		}

		public DataNode generate() {
                    // Source is evaluated before Condition is read, so its evaluation happens
                    // whether or not the check passes.
                    DataNode result = getSourceValue();
                    boolean isOk = this.isCondition();
                    if (!isOk) {
                        // Message is resolved only on this failing path; if fail returns, the
                        // Source value is still returned below.
                        getRuntime().getCurrentScope().fail(this.getMessage());
                    }
                    return result;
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
			if (node == null) {
                            throw new RuntimeException("Failed to generate \"Source\" since it is null");
                        }
			return node.evaluate();
		}

		/**
		 * Caches only the raw Condition attribute; it is resolved again with the current converter
		 * on each isCondition call.
		 */
		private Object conditionKey;
		public DataNode resolveCondition(ValueConverter converter) {
			if (conditionKey == null) {
				conditionKey = this.getAttrObject("Condition");
			}
			return this.resolveSource(conditionKey, converter);
		}

		public boolean isCondition(){
			return readBoolean(resolveCondition(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Condition");
		}

		/**
		 * Message is cached the same way: the raw object is kept and the string is resolved only
		 * when needed.
		 */
		private Object messageKey;
		public DataNode resolveMessage(ValueConverter converter) {
			if (messageKey == null) {
				messageKey = this.getAttrObject("Message");
			}
			return this.resolveSource(messageKey, converter);
		}

		public java.util.List<Object> children() {
			java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
			if (getSourceNode() != null) {
				result.add(getSourceNode());
			}
			return result;
		}

		public String getMessage(){
			return readString(resolveMessage(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Message");
		}

		public Bindings.ActionResult select(String name) {
			Bindings.Binding result;
			// Condition and Message are attributes, not slots, so Source is the only name that
			// binds.
			if ("Source".equals(name)) {
				result = new Bindings.Binding(this.getSourceNode(), false);
			} else {
				result = Bindings.Binding.empty();
			}
			return result;
		}

	}
}
