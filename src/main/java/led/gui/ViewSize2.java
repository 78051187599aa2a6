/*
 * Defines a type factory for a size component that carries only its definition. instantiate
 * appends a Defaults child with Height and Width of -1 and initialises a Size2Instance. Unlike
 * ViewSize, the instance reads no attributes itself and exposes no selectable properties and no
 * children.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class ViewSize2 extends TypeFactory {
	private DataNode defaults = null;
	public ViewSize2() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Height=\"-1\" Width=\"-1\"/>");
		}
		catch (ParseException2 ex){
			ErrorReporter.getReporter().logException(ex);
		}
	}

	@Override
	public Context2 instantiate(DataNode def, Context2 context) {
		// This runs for every instance, so each definition gets the shared Defaults node as an
		// extra child.
		def = def.withChild(defaults);
		Size2Instance i = new Size2Instance(this, def, context);
		i.init();
		return i;
	}

	public static class Size2Instance extends Instance {
		public Size2Instance(TypeFactory factory, DataNode def, Context2 context) {
			super(factory, def, context);
		}

		@Override
		public ActionResult select(String name) {
			return Binding.empty();
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
	}
}
