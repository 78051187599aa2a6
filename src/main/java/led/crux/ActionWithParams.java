/*
 * Defines a type factory whose instances run a child Action producer on a Params data node. Before
 * an instance is built, the factory attaches a Defaults child to its definition carrying
 * AddDefaults="True" and a Params child of type crux.AsInput. On execute, the instance evaluates
 * Params. It may then add the current scope's input parameter as a child. It passes the result to
 * the current scope, which evaluates the Action with it. Child objects and attributes are looked
 * up on first access and cached in fields.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class ActionWithParams extends TypeFactory {

	/**
	 * Parsed once per factory. If parsing fails, the exception is only logged and this stays null.
	 */
	private DataNode defaults;
	
	public ActionWithParams() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults AddDefaults=\"True\"><Params t=\"crux.AsInput\"/></Defaults>");
		}
		catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		def = def.withChild(defaults);
		Instance ret = new ActionWithParamsInstance(this, def, outerContext);
		// The instance is initialised only after the defaults are attached to its definition, so
		// its lookups can see them.
		ret.init();
		return ret;
	}
	
	public static class ActionWithParamsInstance extends Action implements Producer {
	
		/**
		 * Cached on the first call to getAction. A null lookup leaves the field null, so it is
		 * retried on each later call.
		 */
		private Producer action;
		private Object addDefaults;
		private Evaluator params3;
		
		public ActionWithParamsInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		/**
		 * Get the Action
		 */
		public Producer getAction()    {
			if (action == null) {
				action = (Producer)getChildObject("Action");
			}
			return action;
		}
		
		public DataNode getAddDefaults(ValueConverter conv) {
			if (addDefaults == null) {
				addDefaults = getAttrObject("AddDefaults");
			}
			// Only the raw attribute object is cached. It is resolved again on each call with the
			// given converter.
			return resolveSource(addDefaults, conv);
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			if ("Action".equals(name)) {
				return new Binding(getAction(), false);
			}
			else if ("Params".equals(name)) {
				return new Binding(getParams(), false);
			}
			else {
				return Binding.empty();
			}
		}
		
		public Evaluator getParams()    {
			if (params3 == null) {
				params3 = getSource("Params");
			}
			return params3;
		}
		/**
		 * Get the value of the Params Source.
		 */
		public DataNode getParamsValue()    {
			Evaluator src = getParams();
			if (src == null) {
				// Params is required, so a missing source stops execution here instead of handing
				// null on.
				throw new RuntimeException("Failed to generate \"Params\" since it is null");
			}
			return src.evaluate();
		}
		
		public boolean hasAddDefaults() {
			// The current scope's converter is fetched for both the resolve and the boolean read,
			// so the value reflects the scope active at this call.
			return readBoolean(getAddDefaults(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AddDefaults");
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			ArrayList<Object> ret = new ArrayList<Object>();
			if (getAction() != null)
				ret.add(getAction());
			if (getParams() != null)
				ret.add(getParams());
			return ret;
		}
		/**
		 * Runs the Action with the Params, adding the current input when AddDefaults is set.
		 */
		@Override
		protected DataNode execute() {
			DataNode params = getParamsValue();
			// Params is evaluated before AddDefaults is checked. The scope's input parameter is
			// then added to it as a child, so the action receives both.
			if (hasAddDefaults()) {
				params = params.withChild(getRuntime().getCurrentScope().peekParam());
			}
			
			// The scope evaluates the action with params as its input, and that result becomes
			// this action's result.
			return getRuntime().getCurrentScope().evaluateProducer(getAction(), params);
		}
	}

}
