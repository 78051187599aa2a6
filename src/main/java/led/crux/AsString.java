/*
 * Defines a type factory whose instances produce a string node. The string comes either from the
 * Value attribute or from XML serialised out of their own definition. It is then passed through
 * the scope converter's getString Expand times, with each pass working on the previous pass's
 * output. The attached Defaults child sets Expand to 1.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class AsString extends TypeFactory {

	private DataNode defaults;
	
	public AsString() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Expand=\"1\"/>");
		}
		catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		def = def.withChild(defaults);
		Instance ret = new AsStringInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class AsStringInstance extends Generator implements Evaluator {
	
		/**
		 * Raw attribute objects, each looked up once and then resolved again on every read.
		 */
		private Object expand;
		private Object value;
		private Object dataName;
		
		public AsStringInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		public DataNode getValue(ValueConverter conv) {
			if (value == null) {
				value = getAttrObject("Value");
			}
			return resolveSource(value, conv);
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			return Binding.empty();
		}
		
		public DataNode getDataName(ValueConverter conv) {
			if (dataName == null) {
				dataName = getAttrObject("DataName");
			}
			return resolveSource(dataName, conv);
		}
		
		public DataNode getExpand(ValueConverter conv) {
			if (expand == null) {
				expand = getAttrObject("Expand");
			}
			return resolveSource(expand, conv);
		}
		/**
		 *   Returns the Value, or the definition as xml, expanded Expand times.
		 */
		@Override
		protected DataNode generate() {
			// Value is resolved with a null converter. An empty result switches to serialising the
			// definition below.
			DataNode result = getValue(null);
			
			if (result.isEmpty()) {
				DataNode def = getDefinition();
				String name = getDataName(getRuntime().getCurrentScope().getConverter()).string();
				// Value might come from the definition itself, or from a sub element.
				result = (name == null) ? def : getDefinition().first(name);
				
				String xml = DataNode.NodeConverter.toXml(result);
				result = DataNode.wrap(xml);
			}

			int expand = getExpandValue();
			// Zero or a negative Expand skips the loop and returns the text unchanged. With Expand
			// 2, the text goes through getString twice, and the second pass works on the first
			// pass's output.
			if (expand > 0) {
				for (int i=expand; i>0; i--) {
					String str = getRuntime().getCurrentScope().getConverter().getString(result, null);
					result = DataNode.wrap(str);
				}
			}
			
			return result;
		}
		/**
		 * Get the value of the Expand Source.
		 */
		public int getExpandValue()    {
			return readInt(getExpand(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Expand");
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
	}

}
