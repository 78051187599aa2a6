package led.template.debug;

import led.debug.source.SourceLocation;

/**
 * Formats source locations for call-stack dumps.
 */
public class TraceFormatter
{
	public static String format(SourceLocation location)
	{
		// A null location gives the fixed text "unknown location" instead of failing.
		return location == null ? "unknown location" : location.toString();
	}
}
