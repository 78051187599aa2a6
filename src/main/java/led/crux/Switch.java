/*
 * Builds the Switch action, whose children are a list of Case instances and a Default producer.
 * The factory merges a Defaults node into the instruction data so Default is an actions.NOP when
 * none is given. Cases are created once through instantiateAll under the "Case" name and cached in
 * a read-only list, and Default is cached the same way. children lists the cases in order followed
 * by Default, and select binds "Case" as a list and "Default" as a single child.
 */
package led.crux;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Converter;
import led.util.Bindings;
import led.parser.ParseException2;

/**
 * <Type t="crux.Switch">
 *
 * TypeSlots:
 * Case[0..*]
 * Default (actions.NOP)
 *
 * Base classes: <b>Action</b>
 *
 */
public class Switch extends TypeFactory {

	public Context2 instantiate(DataNode instructionData, Context2 parent) {
		// The Defaults node is attached with withChild before the instance is built, which is how
		// the NOP Default reaches instruction data that lacks one.
		DataNode defaultedData = instructionData.withChild(defaults);
		Instance result = new SwitchInstance(this, defaultedData, parent);
		result.init();
		return result;
	}

	public Switch(){
		try {
			// If parsing fails the exception is logged and defaults stays unset.
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults><Default t=\"actions.NOP\"/></Defaults>");
		} catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}

	private DataNode defaults;
	public static class SwitchInstance extends Action implements Producer {

		public SwitchInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
			super(factory, instructionData, parent);
		}

		public DataNode execute() {
			return null;
                    };

		private ReadOnlyList.ValueList<Case.CaseInstance> cases;
		public ReadOnlyList.ValueList<Case.CaseInstance> getCases() {
			if (this.cases == null) {
				// The raw list from instantiateAll is cast to ArrayList, so any other List type
				// makes this cast throw ClassCastException.
				java.util.ArrayList list = (java.util.ArrayList) Converter.toList(this.instantiateAll("led.crux.Case", "Case"));
				this.cases = new ReadOnlyList.ValueList<Case.CaseInstance>(list);
			}
			return this.cases;
		}

		private Producer defaultNode;
		public Producer getDefaultNode() {
			if (this.defaultNode == null) {
				// The Default child must implement Producer, otherwise this cast throws
				// ClassCastException.
				this.defaultNode = (Producer)this.getChildObject("Default");
			}
			return this.defaultNode;
		}

		public java.util.List<Object> children() {
			java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
			for (Context2 itm : getCases()) {
				result.add(itm);
			}
			if (getDefaultNode() != null) {
				result.add(getDefaultNode());
			}
			return result;
		}

		public Bindings.ActionResult select(String name) {
			Bindings.Binding result;
			if ("Case".equals(name)) {
				// A new list is built on each call so the binding holds the cases typed as
				// Context2.
				java.util.List<Context2> list = new java.util.ArrayList<Context2>();
				for (Context2 itm : this.getCases()) {
					list.add(itm);
				}
				result = new Bindings.Binding(list, true);
			} else if ("Default".equals(name)) {
				result = new Bindings.Binding(this.getDefaultNode(), false);
			} else {
				result = Bindings.Binding.empty();
			}
			return result;
		}

	}
}
