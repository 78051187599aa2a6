/*
 * Defines an action type that exposes no bindable names and no children; its execute does no work
 * and returns null.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class PickerOperation extends TypeFactory {


	@Override
	public Context2 instantiate (final DataNode definition, final Context2 aParent) {
		// No defaults are merged; the definition is used as given.
		Instance i = new PickerOperationInstance (this, definition, aParent);
		i.init ();
		return i;
	}

	public static class PickerOperationInstance extends Action
			implements Producer {
		public PickerOperationInstance(TypeFactory type, final DataNode definition, Context2 parent) {
			super (type, definition, parent);
		}

		@Override
		public ActionResult select (final String aName) {
			return Binding.empty ();
		}

		@Override
		public List<Object> children () {
			return new ArrayList<Object> ();
		}

		@Override
		public DataNode execute () {
			return null;
		}
	}
}
