/*
 * Edits a map produced by the "Map" source according to the "Operation" attribute, using the "Key"
 * attribute and the "Values" source as each operation needs. execute evaluates Map first and fails
 * the current scope unless the value is a NodeMutator; it then reads Operation and dispatches on
 * it. The Map and Values evaluators and the Operation and Key attribute objects are cached on
 * first lookup, while attribute values are resolved on every read.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.DataNode.NodeMutator;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class MapOperation extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new MapOperationInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class MapOperationInstance
	extends Action
	implements Producer
	{
		public MapOperationInstance(TypeFactory fac, DataNode def,
			Context2 parent)
		{
			super(fac, def, parent);
		}

		public String getOperationName()
		{
			return readString(getOperationData(getRuntime().getCurrentScope().getConverter()),
				getRuntime().getCurrentScope().getConverter(), "Operation");
		}

		private Object operation;

		public DataNode getOperationData(ValueConverter vc)
		{
			if (operation == null)
			{
				operation = getAttrObject("Operation");
			}
			return resolveSource(operation, vc);
		}

		@Override
		public ActionResult select(String name)
		{
			if ("Map".equals(name))
			{
				return new Binding(getMap(), false);
			}
			else if ("Values".equals(name))
			{
				return new Binding(getValues(), false);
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

		private Evaluator map;

		public Evaluator getMap()
		{
			// A null lookup is not cached, so a missing Map is searched for again on every call.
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

		public String getKeyName()
		{
			return readString(getKeyData(getRuntime().getCurrentScope().getConverter()),
				getRuntime().getCurrentScope().getConverter(), "Key");
		}

		private Evaluator values;

		public Evaluator getValues()
		{
			if (values == null)
			{
				values = getSource("Values");
			}
			return values;
		}

		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			if (getMap() != null)
			{
				result.add(getMap());
			}
			if (getValues() != null)
			{
				result.add(getValues());
			}
			return result;
		}

		@Override
		protected DataNode execute()
		{
			// Map is evaluated before the operation name is read, so a non-editable map fails
			// whatever the operation is.
			DataNode uninitializedMap = getMapData();
			if (!(uninitializedMap instanceof NodeMutator))
			{
				this.getRuntime().getCurrentScope().fail
					("Map is not LedDataEditable");
				return DataNode.wrap(null);
			}
				
			NodeMutator map = (NodeMutator)uninitializedMap;
			String op = getOperationName();
			// ReplaceMap clears here and is then handled again by the ReplaceMap branch below, so
			// its effect is a clear followed by a put of every Values entry. For a map {a:1, b:2}
			// and Values {b:3}, ReplaceMap leaves only b, while ReplaceValues keeps a and puts the
			// new b.
			if (op.equalsIgnoreCase("ReplaceMap"))
			{
				map.clear();
			}
			// AddToMap uses append for each key, while ReplaceMap and ReplaceValues use put; the
			// two write paths can treat an existing key differently.
			if (op.equalsIgnoreCase("AddToMap"))
			{
				DataNode operationValue = getValuesData();
				for(String key : operationValue.keys())
				{
					// Each value comes from select(key).get() and is cast to DataNode; keys are
					// visited in whatever order keys() yields.
					DataNode value = (DataNode) operationValue.select(key).get();
					map.append(key, value);
				}
			}
			else if (op.equalsIgnoreCase("ReplaceMap")
				|| op.equalsIgnoreCase("ReplaceValues"))
			{
				DataNode operationValue = getValuesData();
				for(String key : operationValue.keys())
				{
					DataNode value = (DataNode) operationValue.select(key).get();
					map.put(key, value);
				}
			}
			else if (op.equalsIgnoreCase("RemoveValue"))
			{
				// RemoveValue and SetValue use the Key attribute as the single key; SetValue
				// stores the whole evaluated Values node under it.
				map.remove(getKeyName());
			}
			else if (op.equalsIgnoreCase("SetValue"))
			{
				map.put(getKeyName(), getValuesData());
			}
			else if (op.equalsIgnoreCase("AddValues"))
			{
				// AddValues passes the evaluated Values as a list to addAll under one key.
				map.addAll(getKeyName(), getValuesData().toList());
			}
			else
			{
				// Only unsupported names reach here. Because the clear above runs only for
				// ReplaceMap, a failing operation leaves the map untouched.
				getRuntime().getCurrentScope().fail
					("Operation of type: " + op
						+ ", is not supported by map.");
				return DataNode.wrap(null);
			}

			return DataNode.wrap(null);
		}

		public DataNode getValuesData()
		{
			Evaluator value = getValues();
			// Thrown as an exception rather than reported through the scope, unlike the type check
			// in execute.
			if (value == null)
			{
				throw new RuntimeException(
						"Failed to generate \"Values\" since it is null");
			}
			return value.evaluate();
		}
	}
}
