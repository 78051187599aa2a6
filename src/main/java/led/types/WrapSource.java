/*
 * Evaluates the single "Source" child and returns its result inside a one-element list. The
 * evaluator is looked up once and cached, and generate, children and the "Source" binding all use
 * it.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class WrapSource extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new WrapSourceInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class WrapSourceInstance
		extends Generator
		implements Evaluator
	{
		public WrapSourceInstance(TypeFactory fac, DataNode def, Context2 parent)
		{
			super(fac, def, parent);
		}

		@Override
		public ActionResult select(String name)
		{
			if ("Source".equals(name))
			{
				return new Binding(getWrappedSource(), false);
			}
			else
			{
				return Binding.empty();
			}
		}

		@Override
		public DataNode generate()
		{
			// A list of exactly one element is always built, so a source that yields a list
			// becomes a list holding that list.
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(getSourceValue());
			return DataNode.wrap(list);
		}

		private Evaluator source;

		public Evaluator getWrappedSource()
		{
			if (source == null)
			{
				source = getSource("Source");
			}
			return source;
		}

		public DataNode getSourceValue()
		{
			Evaluator value = getWrappedSource();
			// With no Source child this throws instead of failing the scope, and the lookup is
			// retried on every call because a null result is not cached.
			if (value == null)
			{
				throw new RuntimeException(
						"Failed to generate \"Source\" since it is null");
			}
			return value.evaluate();
		}
		
		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			if (getWrappedSource() != null)
			{
				result.add(getWrappedSource());
			}
			return result;
		}
	}
}
