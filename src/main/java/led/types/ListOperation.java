/*
 * Edits a ListStore produced by the "List" source, choosing what to do from the "Operation"
 * attribute. execute evaluates List first and fails the current scope if the value is not a
 * ListStore. It then reads Operation, and reads Index and Values only when the chosen operation
 * needs them. The List and Values evaluators and the Operation and Index attribute objects are
 * cached in fields on first lookup.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.DataNode.ListStore;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class ListOperation extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new ListOperationInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class ListOperationInstance
	extends Action
	implements Producer
	{
		public ListOperationInstance(TypeFactory fac, DataNode def,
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
			// Only the raw attribute object is cached; resolveSource runs on every call, so the
			// value is resolved afresh each time.
			if (operation == null)
			{
				operation = getAttrObject("Operation");
			}
			return resolveSource(operation, vc);
		}

		@Override
		public ActionResult select(String name)
		{
			if ("List".equals(name))
			{
				return new Binding(getList(), false);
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

		private Object index;

		public DataNode getIndexData(ValueConverter vc)
		{
			if (index == null)
			{
				index = getAttrObject("Index");
			}
			return resolveSource(index, vc);
		}

		private Evaluator list;

		public Evaluator getList()
		{
			// A null lookup is not cached, so a missing List is searched for again on every call.
			if (list == null)
			{
				list = getSource("List");
			}
			return list;
		}

		public DataNode getListData()
		{
			Evaluator value = getList();
			if (value == null)
			{
				throw new RuntimeException(
						"Failed to generate \"List\" since it is null");
			}
			return value.evaluate();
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

		public DataNode getValuesData()
		{
			Evaluator value = getValues();
			if (value == null)
			{
				throw new RuntimeException(
						"Failed to generate \"Values\" since it is null");
			}
			return value.evaluate();
		}

		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			if (getList() != null)
			{
				result.add(getList());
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
			// List is evaluated before the operation name is read, so a non-ListStore value fails
			// even when the operation name is unsupported.
			DataNode uninitializedList = getListData();
			if (!(uninitializedList instanceof ListStore))
			{
				this.getRuntime().getCurrentScope().fail
					("List is not LedDataListEditable");
				return DataNode.wrap(null);
			}
			ListStore list = (ListStore)uninitializedList;
			String op = getOperationName();

			// Names match ignoring case, so "addtolist" and "AddToList" behave alike.
			if (op.equalsIgnoreCase("SetItem"))
			{
				// SetItem stores the whole evaluated Values node at Index, not its children;
				// DeleteItem returns the removed element wrapped.
				int index = getIndex();
				DataNode operationValue = getValuesData();
				list.list().set(index, operationValue);
				return DataNode.wrap(null);
			}
			else if (op.equalsIgnoreCase("DeleteItem"))
			{
				int index = getIndex();
				return DataNode.wrap(list.list().remove(index));
			}
			else if (op.equalsIgnoreCase("ReplaceList"))
			{
				// ReplaceList clears the list and then falls through to the append loop below, so
				// it shares that loop with AddToList; any other name fails in the next branch.
				list.list().clear();
			}
			else if (!op.equalsIgnoreCase("AddToList"))
			{
				getRuntime().getCurrentScope().fail
					("Operation of type: " + op
						+ ", is not supported by list.");
				return DataNode.wrap(null);
			}

			DataNode operationValue = getValuesData();
			// Each child of Values is appended in order. For a list [a, b] and Values [c, d],
			// AddToList gives [a, b, c, d] and ReplaceList gives [c, d].
			for (int i = 0; i < operationValue.size(); i++)
			{
				DataNode value = operationValue.child(i);
				list.list().add(value);
			}

			return DataNode.wrap(null);
		}

		public int getIndex()
		{
			return readInt(getIndexData(getRuntime().getCurrentScope().getConverter()),
				getRuntime().getCurrentScope().getConverter(), "Index");
		}
	}
}
