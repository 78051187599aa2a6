/*
 * Merges the results of every "Source" child into one data node. The sources are found once
 * through getSources, which caches them. generate evaluates them in order, and the "Source"
 * binding and children expose that same list.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.ReadOnlyList.TypedList;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.Converter;

public class CombineDatas extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new CombineDatasInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class CombineDatasInstance
		extends Generator
		implements Evaluator
	{
		public CombineDatasInstance(TypeFactory fac, DataNode def,
			Context2 parent)
		{
			super(fac, def, parent);
		}

		@Override
		public ActionResult select(String name)
		{
			if ("Source".equals(name))
			{
				ArrayList<Object> listSinks = new ArrayList<Object>();
				// Copies the cached sources into an Object list so they can be handed to the
				// binding.
				for (Evaluator evaluator : getSources())
				{
					listSinks.add(evaluator);
				}
				return new Binding(listSinks, true);
			}
			else
			{
				return Binding.empty();
			}
		}

		@Override
		public DataNode generate()
		{
			// Folds the sources left to right: the first result becomes the base and each later
			// result is attached with withChild. For sources A, B and C the result is
			// A.withChild(B).withChild(C). With no sources, lastResult stays null and a wrapped
			// null is returned.
			DataNode lastResult = null;
			for (Evaluator source : getSources())
			{
				DataNode newData = source.evaluate();
				if (lastResult != null)
				{
					lastResult = lastResult.withChild(newData);
				}
				else
				{
					lastResult = newData;
				}
			}
			return DataNode.wrap(lastResult);
		}

		private TypedList<Evaluator> sources;

		public TypedList<Evaluator> getSources()
		{
			// Built on the first call only; every later call returns the same list.
			if (sources == null)
			{
				ArrayList<Evaluator> list =
					(ArrayList<Evaluator>)Converter.toList(getChildren("Source",
						true));
				sources = new TypedList<Evaluator>(list);
			}
			return sources;
		}
		
		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			for(Evaluator ev : getSources())
			{
				result.add(ev);
			}
			return result;
		}
	}
}
