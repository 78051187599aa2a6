package ledata.core;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import led.util.Converter;
import led.util.Bindings;
import led.util.PathResolver;
import led.util.StringSplitter;

/**
 * Converts values to different types according to the expectations.
 * Used in conversion of textual representation to value/object representation.
 */
public class ValueConverter
{
	public ValueConverter (ExecutionContext c)
	{
		context = c;
	}

	public static Boolean toBoolean (String s, Boolean defaultValue)
	{
		Boolean b;
		if (s == null)
		{
			b = defaultValue;
		}
		else
		{
			// Strings longer than five characters cannot be one of the accepted words and get the
			// default.
			if (s.length() <= 5)
			{
				s = s.toUpperCase(Locale.ENGLISH);
				if ("T".equals(s) || "TRUE".equals(s)
					|| "Y".equals(s) || "YES".equals(s))
				{
					b = Boolean.TRUE;
				}
				else
				if ("F".equals(s) || "FALSE".equals(s)
					|| "N".equals(s) || "NO".equals(s))
				{
					b = Boolean.FALSE;
				}
				else
				{
					b = defaultValue;
				}
			}
			else
			{
				b = defaultValue;
			}
		}

		return b;
	}

	public static Double toDouble (String s, Double defaultValue)
	{
		Double d;
		if (s == null)
		{
			d = defaultValue;
		}
		else
		{
			// Only null gets the default; an empty or malformed string throws
			// NumberFormatException.
			d = Double.parseDouble(s);
		}

		return d;
	}

	public static Integer toInteger (String s, Integer defaultValue)
	{
		Integer i;
		if (s == null || s.isEmpty())
		{
			i = defaultValue;
		}
		else
		{
			i = Integer.parseInt(s);
		}

		return i;
	}

	public static Date toDate (String value, DateFormatter dateFormatter, Date defaultValue)
	{
		Date result;
		if (value == null)
		{
			result = defaultValue;
		}
		else
		{
			// Unparseable input falls back to the default instead of throwing.
			result = dateFormatter.parseUtc(value);
			if (result == null)
			{
				result = defaultValue;
			}
		}

		return result;
	}

	/**
	 * Locates the data by specified path.
	 * @param path of the data.
	 * @return the result.
	 */
	public static Bindings.ActionResult lookup(String path, ExecutionContext context, DataNode value)
	{
		String instanceName = "", pathToValue;
		Context2 instance = null;

		// "{x}.p" evaluates child x as an Evaluator; "${x}.p" reads a variable of child x.
		if (path.startsWith("{") || path.startsWith("${"))
		{
			// With no context, references cannot resolve and give an empty binding.
			if (context == null)
				return Bindings.Binding.empty();

			// it is "${instance}.property1.property2" or {instance}.p1.p2
			String [] parts = Converter.split(path.substring(path.indexOf('{')));
			instanceName = parts[0];
			// Assumes a current instance exists; a missing child is recorded as a failure and
			// lookup goes on.
			instance = context.currentInstance().getChild2(instanceName);
			pathToValue = parts.length > 1 ? parts[1] : null;
			if (instance == null)
			{
				context.fail(parts[0] + " was not found");
			}
		}
		else
		if (path.startsWith("$"))
		{
			// it is "$property1.property2"
			pathToValue = path.substring(1);
		}
		else
		{
			// it is "text"
			pathToValue = path;
		}

		if (path.startsWith("$"))
		{
			// we must get the value
			if (context == null)
				return Bindings.Binding.empty();

			String property, pathToProperty;
			// sep is a property/path split on '/', e.g. "$a/b/c" gives property "a" and path
			// "b/c".
			int sep = pathToValue != null ? pathToValue.indexOf('/') : 0;
			if (sep < 0)
			{
				// it is just "property"
				property = pathToValue;
				pathToProperty = null;
			}
			else
			{
				if (pathToValue != null)
				{
					property = pathToValue.substring(0, sep);
					pathToProperty = pathToValue.substring(sep + 1);
				}
				else
				{
					property = null;
					pathToProperty = null;
				}
			}

			// get the property
			Object propertyValue;
			if (instance == null)
			{
				// only property is written, thus this is the name of variable
				propertyValue = context.lookupValue(property);
			}
			else
			{
				propertyValue = instance.getVar(property);
			}
			pathToValue = pathToProperty;
			value = (DataNode)propertyValue;
		}
		else
		if (path.startsWith("{"))
		{
			if (!(instance instanceof Evaluator))
			{
				context.fail(instanceName + " is not an ISource");
			}
			else
			{
				Evaluator source = (Evaluator)instance;
				value = source.evaluate();
			}
		}

		Bindings.ActionResult result;
		// When there is no path left, or no value, the value is bound as it is.
		if (pathToValue == null || value == null)
		{
			// we must not navigate
			result = new Bindings.Binding(value, false);
		}
		else
		{
			// we can now navigate to the specified path
			result = PathResolver.resolve(null, value, pathToValue);
		}

		return result;
	}

	/**
	 * Given some string with possible references in it, interpolates all the references with the
	 * according values.
	 * @param s is the text.
	 * @return the text with interpolated references.
	 */
	public static String interpolate(String s, ExecutionContext context, DataNode value)
	{
		String r = null;

		if (s != null)
		{
			if (s.indexOf('%') >= 0)
			{
				// first we split the text
				String[] parts = StringSplitter.split(s, '%');
				String result = "";
				int i, count;
				String part;
				for (i=0, count=parts.length - 2;
					 i<count;
					 i+=2)
				{
					part = parts[i+1];
					String sub = null;
					if ("\\n".equals(part))
					{
						sub = StringSplitter.newline();
					}
					else
					if ("\\N".equals(part))
					{
						sub = "\n";
					}
					else
					if ("\\R".equals(part))
					{
						sub = "\r";
					}
					else
					if ("\\T".equals(part))
					{
						sub = "\t";
					}
					else
					if (part.startsWith("&"))
					{
						if ("&lt;".equals(part))
							sub = "<";
						else
						if ("&gt;".equals(part))
							sub = ">";
						else
						if ("&amp;".equals(part))
							sub = "&";
						else
						if ("&37;".equals(part))
							sub = "%";
						else
						if ("&per;".equals(part))
							sub = "%";
						else
						if ("&quot;".equals(part))
							sub = "\"";
					}
					else
					{
						// An unresolved reference is written back with its '%' marks.
						sub = '%' + part + '%';
						Bindings.ActionResult binding = lookup(part, context, value);
						if (!binding.isMissing())
						{
							if (binding.isList())
							{
								List<Object> content = binding.list();
								if (!content.isEmpty())
								{
									sub = "";
									for (Object item : content)
									{
										// Resolved values are interpolated again for escapes only;
										// with no context, nested references stay as written.
										sub += interpolate(((DataNode)item).string(), null, null);
									}
								}
							}
							else
							{
								DataNode node = (DataNode) binding.get();
								if (!node.isEmpty())
									sub = interpolate(node.string(), null, null);
							}
						}
					}

					result += parts[i] + sub;
				}
				result += parts[parts.length - 1];
				r = result;
			}
			else
			{
				r = s;
			}
		}

		return r;
	}

	/**
	 * Locates the boolean value.
	 * @return the value.
	 */
	public Boolean getBoolean(DataNode path, Boolean defaultValue)
	{
		return toBoolean(getString(path, null), defaultValue);
	}

	/**
	 * Retrieves the double value of the node.
	 * @param path to the value.
	 * @param defaultValue to return when the value is absent.
	 * @return the double.
	 */
	public Double getDouble(DataNode path, Double defaultValue)
	{
		return toDouble(getString(path, null), defaultValue);
	}

	/**
	 * Retrieves the integer value of the node.
	 * @param path to the value.
	 * @param defaultValue to return when the value is absent.
	 * @return the integer.
	 */
	public Integer getInteger (DataNode path, Integer defaultValue)
	{
		return toInteger(getString(path, null), defaultValue);
	}

	/**
	 * Retrieves the string with specified path from the context.
	 * @param atomicValue at which to get the string.
	 * @return the string.
	 */
	public String getString(DataNode atomicValue, String fallback)
	{
		// References are resolved against the top param, so a param must be on the stack.
		String result = interpolate(atomicValue.string(), context, context.peekParam());
		return result != null ? result : fallback;
	}

	/**
	 * Retrieves the date with specified path from the context.
	 * @param atomicValue at which to get the date.
	 * @return the date.
	 */
	public Date getDate (DataNode atomicValue, Date defaultValue)
	{
		return toDate(getString(atomicValue, null), DateFormatter.getInstance(), defaultValue);
	}


	private ExecutionContext context;
}
