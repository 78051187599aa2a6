package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Factory whose value is the current context input, used as a default Source or Params elsewhere.
 */
public class AsInput extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		Instance ret = new AsInputInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class AsInputInstance extends Generator implements Evaluator {
		
		public AsInputInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult promote(String name) {
			return Binding.none();
		}
		/**
		 *   Get the current context input data.
		 */
		@Override
		protected DataNode produce() {
			// Evaluated on each call, so the result follows whatever input is current at that
			// moment.
			return getRuntime().getContext().getInput();
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}
	}

}
