/*
 * Defines one named property of StringDataMap: a "Name" attribute, a "Value" source that the map
 * evaluates, and an "IgnoreEmpty" flag. The factory parses a defaults node once in its constructor
 * and attaches it to every definition before instantiating, which gives IgnoreEmpty a default of
 * False. Attribute objects and the Value evaluator are cached on first lookup.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class StringDataProperty extends TypeFactory
{
	private DataNode defaults;

	public StringDataProperty()
	{
		// If parsing fails, the exception is logged and defaults stays null; instantiate still
		// passes that null to withChild.
		try
		{
			defaults = DataNode.NodeFactory
				.fromXmlString("<Defaults IgnoreEmpty=\"False\"/>");
		}
		catch (ParseException2 e)
		{
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		// Attaching defaults here lets isIgnoreEmpty read IgnoreEmpty even when the definition
		// omits it.
		DataNode nonNullDef = def.withChild(defaults);
		Instance result =
			new StringDataPropertyInstance(this, nonNullDef, parent);
		result.init();
		return result;
	}

	public static class StringDataPropertyInstance
		extends Instance
	{
		public StringDataPropertyInstance(TypeFactory fac, DataNode def,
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
			if ("Value".equals(name))
			{
				return new Binding(getValue(), false);
			}
			else
			{
				return Binding.empty();
			}
		}

		private Evaluator value;

		private Object ignoreEmpty;

		public DataNode getIgnoreEmptyData(ValueConverter vc)
		{
			if (ignoreEmpty == null)
			{
				ignoreEmpty = getAttrObject("IgnoreEmpty");
			}
			return resolveSource(ignoreEmpty, vc);
		}

		public Evaluator getValue()
		{
			if (value == null)
			{
				value = getSource("Value");
			}
			return value;
		}

		public boolean isIgnoreEmpty()
		{
			// The attribute object is cached, but it is resolved and read as a boolean through the
			// current scope's converter on every call.
			return readBoolean(getIgnoreEmptyData(getRuntime().getCurrentScope().getConverter()),
				getRuntime().getCurrentScope().getConverter(), "IgnoreEmpty");
		}

		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			if (getValue() != null)
			{
				result.add(getValue());
			}
			return result;
		}
	}
}
