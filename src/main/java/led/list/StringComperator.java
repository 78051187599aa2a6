/*
 * Compares two data nodes for sorting, either as strings or, when AsIntegers is true, as numbers.
 * Each definition is given the default AsIntegers=False. compareItems reads AsIntegers on every
 * call and converts both nodes through the current scope's converter.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import ledata.core.DataNode;
import ledata.core.Context2;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class StringComperator extends Comperator {
	
	private DataNode defaults;

	public StringComperator() {
		try {
			// If parsing fails, the exception is logged and defaults stays null.
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults AsIntegers=\"False\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		DataNode defx = x.withChild(this.defaults);
		Instance i = new StringComparison(this, defx, c);
		i.init();
		return i;
	}
	
	public static class StringComparison extends ComperatorNode {
		
		private Object asIntegers;


		public StringComparison(TypeFactory spawner, DataNode definition, Context2 parent) {
			super(spawner, definition, parent);	
		}
		
		/**
		 * Compares items as strings if AsIntegers is false, otherwise as numbers.
		 */
		@Override
		public int compareItems(DataNode one, DataNode another) {
			int diff = 0;
			// AsIntegers is resolved on every comparison, not cached as a boolean.
			if (this.readBoolean(this.getAsIntegers(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AsIntegers")) {
				
				double x = 0;
				double y = 0;
				try {	
					// An integer conversion is tried first. If it throws, a double conversion is
					// used instead, and both conversions fall back to 0.
					x = getRuntime().getCurrentScope().getConverter().getInteger(one, Integer.valueOf(0)).intValue();
				} catch (Exception e) {
					x = getRuntime().getCurrentScope().getConverter().getDouble(one, Double.valueOf(0.0));
				}
				try {
					y = getRuntime().getCurrentScope().getConverter().getInteger(another, Integer.valueOf(0)).intValue();
				} catch (Exception e) {
					y = getRuntime().getCurrentScope().getConverter().getDouble(another, Double.valueOf(0.0));
				}
				// Only the sign is returned. As numbers, "2" against "10" gives -1.
				diff = (x > y ? 1 : y > x ? -1 : 0); 
			} else {
				String f = getRuntime().getCurrentScope().getConverter().getString(one, "");
				String s = getRuntime().getCurrentScope().getConverter().getString(another, "");
				// String.compareTo orders by UTF-16 code units and is case-sensitive. As strings,
				// "2" against "10" is positive because '2' sorts after '1'. Values that cannot be
				// read compare as "".
				diff = f.compareTo(s);
			}
			return diff;
		}
		
		public DataNode getAsIntegers(ValueConverter vc) {
			if (this.asIntegers == null) {
				this.asIntegers = this.getAttrObject("AsIntegers");
			}
			return this.resolveSource(this.asIntegers, vc);
		}

		@Override
		public ActionResult select(String property) {
			return Binding.empty();
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		
	}
	

}
