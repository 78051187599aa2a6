/*
 * Defines a type factory whose instances have no attributes, bindings or children. When generated,
 * they return the current scope's input parameter exactly as peekParam gives it. Other types in
 * this package, such as Compare and ActionWithParams, use crux.AsInput as their default source, so
 * by default they read from the current input.
 */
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
		public ActionResult select(String name) {
			return Binding.empty();
		}
		/**
		 *   Get the current context input data.
		 */
		@Override
		protected DataNode generate() {
			// No copy or conversion is made, so callers receive the same node the scope holds.
			return getRuntime().getCurrentScope().peekParam();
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
