/*
 * Answers a read-only query against a MapNode produced by the "Map" source. The query comes from
 * the "Query" attribute, and GetValue and Contains also read the "Key" attribute. generate reads
 * the query name, then evaluates Map and fails the current scope unless the value is a MapNode.
 * The Map evaluator and the Query and Key attribute objects are cached on first lookup.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.DataNode.MapNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class MapQuery extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new MapQueryInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class MapQueryInstance
	extends Generator
	implements Evaluator
	{
		public MapQueryInstance(TypeFactory fac, DataNode def, Context2 parent)
		{
			super(fac, def, parent);
		}
		
		private Object query;

		public DataNode getQueryData(ValueConverter vc)
		{
			if (query == null)
			{
				query = getAttrObject("Query");
			}
			return resolveSource(query, vc);
		}

		@Override
		public ActionResult select(String name)
		{
			if ("Map".equals(name))
			{
				return new Binding(getMap(), false);
			}
			else
			{
				return Binding.empty();
			}
		}

		private Object key;

		public DataNode getKeyData(ValueConverter vc)
		{
			if (key == null)
			{
				key = getAttrObject("Key");
			}
			return resolveSource(key, vc);
		}

		@Override
		public DataNode generate()
		{
			// The query name is read before Map is evaluated, so Query is resolved even when the
			// map check later fails.
			String queryName = getQueryName();
			DataNode uninitializedMap = getMapData();

			if (!(uninitializedMap instanceof MapNode))
			{
				this.getRuntime().getCurrentScope().fail
					("Map is not LedDataMap");
				return DataNode.wrap(null);
			}
				
			MapNode map = (MapNode)uninitializedMap;
			// Names match ignoring case. GetValue is the only query that returns the node from
			// first without wrapping; the other queries wrap their result with DataNode.wrap.
			if (queryName.equalsIgnoreCase("GetKeys"))
			{
				return DataNode.wrap(map.childList());
			}
			else if (queryName.equalsIgnoreCase("GetValue"))
			{
				return map.first(getKeyName());
			}
			else if (queryName.equalsIgnoreCase("GetAllValues"))
			{
				return DataNode.wrap(map.children());
			}
			else if (queryName.equalsIgnoreCase("Contains"))
			{
				String key = getKeyName();
				return DataNode.wrap(map.containsKey(key));
			}
			else
			{
				// Failing the scope and returning a wrapped null mirrors the non-map case above,
				// so callers get a value either way.
				this.getRuntime().getCurrentScope().fail
					("Query of type: " + queryName
						+ ", is not supported by map.");
				return DataNode.wrap(null);
			}
		}

		public String getQueryName()
		{
			return readString(getQueryData(getRuntime().getCurrentScope().getConverter()),
				getRuntime().getCurrentScope().getConverter(), "Query");
		}

		private Evaluator map;

		public Evaluator getMap()
		{
			// A null lookup is not cached, so a missing Map is searched for again on every call;
			// getMapData throws rather than failing the scope.
			if (map == null)
			{
				map = getSource("Map");
			}
			return map;
		}

		public DataNode getMapData()
		{
			Evaluator value = getMap();
			if (value == null)
			{
				throw new RuntimeException(
						"Failed to generate \"Map\" since it is null");
			}
			return value.evaluate();
		}

		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			if (getMap() != null)
			{
				result.add(getMap());
			}
			return result;
		}

		public String getKeyName()
		{
			return readString(getKeyData(getRuntime().getCurrentScope().getConverter()),
				getRuntime().getCurrentScope().getConverter(), "Key");
		}
	}
}
