/*
 * Defines one property of StringMap: a "Name" and a "Value", both attributes read as strings. Each
 * raw attribute object is cached on first lookup and resolved again through the current scope's
 * converter on every read. The instance has no children and answers every select with an empty
 * binding.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class StringProperty extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new StringPropertyInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class StringPropertyInstance
		extends Instance
	{
		public StringPropertyInstance(TypeFactory fac, DataNode def,
			Context2 parent)
		{
			super(fac, def, parent);
		}

		private Object name;

		public String getName()
		{
			return readString(getNameData(getRuntime().getCurrentScope().getConverter()),
				getRuntime().getCurrentScope().getConverter(), "Name");
		}

		public DataNode getNameData(ValueConverter vc)
		{
			if (name == null)
			{
				name = getAttrObject("Name");
			}
			return resolveSource(name, vc);
		}

		@Override
		public ActionResult select(String name)
		{
			return Binding.empty();
		}

		private Object value;

		public DataNode getValueData(ValueConverter vc)
		{
			if (value == null)
			{
				value = getAttrObject("Value");
			}
			return resolveSource(value, vc);
		}


		/**
		 * Value is read as a string attribute, not evaluated as a source, so it yields only text;
		 * StringMap wraps this string.
		 */
		public String getValue()
		{
			return readString(getValueData(getRuntime().getCurrentScope().getConverter()),
				getRuntime().getCurrentScope().getConverter(), "Value");
		}

		@Override
		public List<Object> children()
		{
			return new ArrayList<Object>();
		}
	}
}
