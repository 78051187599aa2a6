/*
 * Builds a MapNode from StringProperty children whose values are plain strings rather than
 * evaluated sources. The properties are instantiated once from the "Property" elements and cached.
 * generate, children and the "Property" binding share that list.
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

public class StringMap extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new StringMapInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class StringMapInstance
		extends Generator
		implements Evaluator
	{
		public StringMapInstance(TypeFactory fac, DataNode def, Context2 parent)
		{
			super(fac, def, parent);
		}

		@Override
		public ActionResult select(String name)
		{
			if ("Property".equals(name))
			{
				ArrayList<Object> listPropertys = new ArrayList<Object>();
				for (StringProperty.StringPropertyInstance string_data_proprty : getProperties())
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
			// Each string value is wrapped with its property name through DataNode.wrap, and
			// unlike StringDataMap no empty values are skipped. Duplicate names overwrite earlier
			// entries in the HashMap, so with two properties named x the later value is kept.
			for (StringProperty.StringPropertyInstance prop : this.getProperties())
			{
				String name = prop.getName();
				DataNode value = DataNode.wrap(prop.getValue(), name);
				body.put(name, value);
			}
			return new MapNode(body);
		}

		private ValueList<StringProperty.StringPropertyInstance> properties;

		public ValueList<StringProperty.StringPropertyInstance> getProperties()
		{
			if (properties == null)
			{
				// Built on the first call only; later calls return the same list.
				ArrayList<StringProperty.StringPropertyInstance> list =
						(ArrayList<StringProperty.StringPropertyInstance>) Converter
								.toList(instantiateAll("led.types.StringProperty",
										"Property"));
				properties = new ValueList<StringProperty.StringPropertyInstance>(
						list);
			}
			return properties;
		}

		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			for (StringProperty.StringPropertyInstance subObj : getProperties())
			{
				result.add(subObj);
			}
			return result;
		}
	}
}
