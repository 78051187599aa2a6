/*
 * Builds a MapNode from StringDataProperty children, each giving a name and an evaluated value.
 * The properties are instantiated once from the "Property" elements and cached. generate, children
 * and the "Property" binding all read that same list.
 */
package led.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.DataNode.MapNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.ReadOnlyList.ValueList;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.Converter;

public class StringDataMap extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new StringDataMapInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class StringDataMapInstance
		extends Generator
		implements Evaluator
	{
		public StringDataMapInstance(TypeFactory fac, DataNode def,
			Context2 parent)
		{
			super(fac, def, parent);
		}

		@Override
		public ActionResult select(String name)
		{
			if ("Property".equals(name))
			{
				ArrayList<Object> listPropertys = new ArrayList<Object>();
				for (StringDataProperty.StringDataPropertyInstance
					string_data_proprty : getProperties())
				{
					listPropertys.add(string_data_proprty);
				}
				return new Binding(listPropertys, true);
			}
			else
			{
				return Binding.empty();
			}
		}

		@Override
		public DataNode generate()
		{
			HashMap<String, DataNode> body = new HashMap<String, DataNode>();
			// For each property, the Value evaluator is run and the result is passed through
			// withChildren with the property name. The entry is skipped when IgnoreEmpty is set
			// and the value is empty. Properties with the same name overwrite each other in the
			// HashMap, so the last one wins, and a skipped duplicate leaves the earlier entry in
			// place.
			for (StringDataProperty.StringDataPropertyInstance prop : this
				.getProperties())
			{
				String name = prop.getName();
				DataNode value = prop.getValue().evaluate();

				value = value.withChildren(null, name);
				if (prop.isIgnoreEmpty() && value.isEmpty())
					continue;
					
				body.put(name, value);
			}
			return new MapNode(body);
		}

		private ValueList<StringDataProperty.StringDataPropertyInstance> properties;

		public ValueList<StringDataProperty.StringDataPropertyInstance> getProperties()
		{
			if (properties == null)
			{
				// instantiateAll is given the StringDataProperty type name, and the cast to
				// StringDataPropertyInstance relies on that; the list is built on the first call
				// only.
				ArrayList<StringDataProperty.StringDataPropertyInstance> list =
					(ArrayList<StringDataProperty.StringDataPropertyInstance>)Converter
						.toList(instantiateAll(
							"led.types.StringDataProperty", "Property"));
				properties =
					new ValueList<StringDataProperty.StringDataPropertyInstance>(
						list);
			}
			return properties;
		}

		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			for(StringDataProperty.StringDataPropertyInstance subObj : getProperties())
			{
				result.add(subObj);
			}
			return result;
		}
	}
}
