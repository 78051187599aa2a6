/*
 * Registers a component type whose instances ignore their definition and always evaluate to a
 * fixed failed node, so using it yields that marker instead of converted content. The factory
 * builds each instance and calls init on it before returning it.
 */
package led.str;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.TypeFactory;
import led.util.Bindings;

public class HtmlToXml extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode definition, Context2 parent)
	{
		FailedConverter provider = new FailedConverter(this, definition, parent);
		provider.init();

		return provider;
	}

	/**
	 * Always produces a <failed/> node.
	 */
	public static class FailedConverter extends Generator implements Evaluator
	{
		public FailedConverter(TypeFactory provider, DataNode definition, Context2 parent)
		{
			super(provider, definition, parent);
		}

        @Override
        public Bindings.ActionResult select(String key)
        {
        	return Bindings.Binding.empty();
        }

		@Override
		public DataNode generate()
		{
			// The same literal markup comes back on every call, whatever the definition holds.
			return DataNode.wrap("<failed/>");
		}

		@Override
		public List<Object> children()
		{
			return new ArrayList<Object>();
		}
	}
}
