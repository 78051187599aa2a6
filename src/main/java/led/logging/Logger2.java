/*
 * Logging contract of per-level methods taking a tag, plus an isEnabled query; AppLogger
 * implements it for Android.
 */
package led.logging;

public interface Logger2
{
	boolean isEnabled();

	void exception (String tag, Throwable throwable);

	void debug (String tag, String message);

	void info (String tag, String message);

	void warn (String tag, String message);

	void error (String tag, String message);

	void warn (String tag, String message, Throwable throwable);

	void logError (String tag, String message, Throwable throwable);
}
