/*
 * Carries a Nodes source slot and a TagName attribute for other code to read, with no generate or
 * execute of its own. The Nodes evaluator is looked up once and cached, and it is the only child
 * and the only name select binds. TagName is resolved through the current scope's converter
 * whenever getTagName is called.
 */
package led.crux;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;

/**
 * <Type t="crux.XmlPart"
 *       TagName=""/>
 *
 * Attributes:
 * TagName (string)
 *
 * TypeSlots:
 * Nodes
 *
 * Base classes: <b>Instance</b>
 *
 */
public class XmlPart extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode instructionData, Context2 parent) {
		Instance result = new XmlPartInstance(this, instructionData, parent);
		result.init();
		return result;
	}

	public static class XmlPartInstance extends Instance {

		public XmlPartInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
			super(factory, instructionData, parent);
		}

		private Evaluator nodesNode;

		/**
		 * Returns the evaluator itself, not its value; callers evaluate it when they need the
		 * nodes.
		 */
		public Evaluator getNodes() {
			if (this.nodesNode == null) {
				this.nodesNode = this.getSource("Nodes");
			}
			return this.nodesNode;
		}

		@Override
		public java.util.List<Object> children() {
			java.util.ArrayList<Object> result = new java.util.ArrayList<>();
			if (getNodes() != null) {
				result.add(getNodes());
			}
			return result;

		}

		@Override
		public Bindings.ActionResult select(String name) {
			return "Nodes".equals(name) ? new Bindings.Binding(this.getNodes(), false) : Bindings.Binding.empty();

		}

		/**
		 * Only the raw TagName object is cached, and a null lookup is retried on the next call.
		 */
		private Object tagNameKey;

		public DataNode resolveTagName(ValueConverter converter) {
			if (tagNameKey == null) {
				tagNameKey = this.getAttrObject("TagName");
			}
			return this.resolveSource(tagNameKey, converter);
		}

		public String getTagName() {
			return readString(resolveTagName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TagName");
		}
	}
}
