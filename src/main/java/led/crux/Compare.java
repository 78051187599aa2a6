/*
 * Defines a type factory whose instances compare two data values and return the comparator's
 * integer result as a data node. The attached Defaults child supplies a crux.AsInput Source and a
 * list.StringComperator Comperator. With those defaults, the current input is compared with To.
 * The comparator is created through the ComponentRegistry from the definition's Comperator child
 * on first use and then cached.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.list.Comperator.ComperatorNode;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class Compare extends TypeFactory {

	private DataNode defaults;
	
	public Compare() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString(
					"<Defaults><Source t=\"crux.AsInput\"/><Comperator t=\"list.StringComperator\"/></Defaults>");
		}
		catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		def = def.withChild(defaults);
		Instance ret = new CompareInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class CompareInstance extends Generator implements Evaluator {
	
		private Object source;
		private Object to;
		/**
		 * Created once by getComperator and reused for later comparisons.
		 */
		private ComperatorNode comperator;
		
		public CompareInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		public DataNode getSource(ValueConverter conv) {
			if (source == null) {
				source = getAttrObject("Source");
			}
			return resolveSource(source, conv);
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			if ("Comperator".equals(name)) {
				return new Binding(getComperator(), false);
			}
			else {
				return Binding.empty();
			}
		}
		
		public DataNode getTo(ValueConverter conv) {
			if (to == null) {
				to = getAttrObject("To");
			}
			return resolveSource(to, conv);
		}
		/**
		 *   Compares Source with To using the Comperator.
		 */
		@Override
		public DataNode generate() {
			DataNode src = getSourceValue();
			DataNode to = getToValue();
			// Source is read before To. The comparator's result is wrapped unchanged, so a
			// comparator returning -1 yields a node holding -1.
			int compResult = getComperator().compareItems(src, to);
			return DataNode.wrap(compResult);
		}
		/**
		 * Get the value of the Source Source.
		 */
		public DataNode getSourceValue()    {
			// The resolved node itself is returned, not a string read from it, so the comparator
			// receives the full data.
			return getSource(getRuntime().getCurrentScope().getConverter());
		}
		/**
		 * Get the value of the To Source.
		 */
		public DataNode getToValue()    {
			return getTo(getRuntime().getCurrentScope().getConverter());
		}
		
		public ComperatorNode getComperator()    {
			if (comperator == null) {
				DataNode src = getDefinition().first("Comperator");
				// Without a Comperator child, the field stays null and the lookup is repeated on
				// the next call.
				if (src.isEmpty()) {
					return null;
				}
				
				String aPackage = "led.list.Comperator";
				String type = src.stringOf("t");
				// The t attribute names the type relative to the led package. For example,
				// t="list.StringComperator" gives led.list.StringComperator. Without t, the name
				// stays led.list.Comperator.
				if (type != null) {
					aPackage = "led." + type;
				}
				Object result = ComponentRegistry.getInstance().createByName(aPackage, src, this);
				comperator = (ComperatorNode)result;
			}
			return comperator;
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			ArrayList<Object> ret = new ArrayList<Object>();
			if (getComperator() != null)
				ret.add(getComperator());
			return ret;
		}
	}

}
