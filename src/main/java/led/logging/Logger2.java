package led.logging;

/**
 * Logging contract with an explicit tag; isEnabled reports whether platform logging is on.
 */
public interface Logger2
{
	boolean isEnabled();

	void exception (String s, Throwable throwable);

	void debug (String s, String s1);

	void info (String s, String s1);

	void warn (String s, String s1);

	void error (String s, String s1);

	void warn (String s, String s1, Throwable throwable);

	void logError (String s, String s1, Throwable throwable);
}
