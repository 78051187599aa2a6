// Stand-in for the outside JSON codec vendor.json.io.JsonValue: hands the work to json-simple.
package vendor.json.io;

import java.io.IOException;
import java.io.Writer;

import org.json.simple.JSONValue;

public final class JsonValue
{
	private JsonValue()
	{
	}

	/** Maps and lists for objects and arrays, or a plain value. */
	public static Object parse(String json)
	{
		return JSONValue.parse(json);
	}

	public static String toJson(Object value)
	{
		return JSONValue.toJSONString(value);
	}

	public static void write(Object value, Writer out) throws IOException
	{
		JSONValue.writeJSONString(value, out);
	}
}
