/*
 * Defines a picker view that exposes two parts of its definition for binding: a Titles source and
 * an OnPick producer. Both are looked up on first use and cached once found. Each appears in
 * children only when the definition provides it.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class Picker extends BaseGUI {

	@Override
	public Context2 instantiate (final DataNode definition, final Context2 aParent) {
		List<DataNode> addDefaults = new ArrayList<DataNode> ();
		this.addDefaults (addDefaults);

		// Default nodes from addDefaults are merged only if any were added; otherwise the
		// definition is used as given.
		DataNode actualDefinition = (addDefaults.size () != 0)
				? definition.withChildren (addDefaults)
				: definition;
		Instance i = new PickerInstance (this, actualDefinition, aParent);
		i.init ();
		return i;
	}

	public static class PickerInstance extends ViewInstance {


		public PickerInstance (TypeFactory type, DataNode definition, Context2 parent) {
			super (type, definition, parent);
		}

		private Evaluator titles;

		public Evaluator getTitles () {
			if (null == this.titles) {
				// Titles is read as an evaluator source, not a child object; a null result is not
				// cached, so the lookup repeats on the next call.
				this.titles = getSource ("Titles");
			}
			return this.titles;
		}

		@Override
		public ActionResult select (final String aName) {
			if ("Titles".equals (aName)) {
				return new Binding (this.getTitles (), false);
			}
			if ("OnPick".equals (aName)) {
				return new Binding (this.getOnPick (), false);
			}
			return Binding.empty ();
		}

		@Override
		public List<Object> children () {
			List<Object> result = new ArrayList<Object> ();
			{
				Object element = this.getTitles ();
				if (null != element) {
					result.add (element);
				}
			}
			{
				Object element = this.getOnPick ();
				if (null != element) {
					result.add (element);
				}
			}
			return result;
		}


		private Producer onPick;

		public Producer getOnPick () {
			if (null == this.onPick) {
				// The OnPick child must be a Producer, because the lookup result is cast without a
				// check.
				this.onPick = (Producer) getChildObject ("OnPick");
			}
			return this.onPick;
		}


	}
}
