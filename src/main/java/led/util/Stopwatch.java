package led.util;

/**
 * Measures elapsed time from start() to stop().
 */
public class Stopwatch
{
	/**
	 * Set at construction, so timing begins when start() is called.
	 */
	private final long started = System.currentTimeMillis();

	public static Stopwatch start()
	{
		return new Stopwatch();
	}

	/** The milliseconds since start; the label names the measurement for the caller's log. */
	public long stop(String label)
	{
		return System.currentTimeMillis() - started;
	}
}
