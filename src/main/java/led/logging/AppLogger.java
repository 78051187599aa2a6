package led.logging;

import android.text.TextUtils;
import android.util.Log;

import ledata.core.ErrorReporter;
import led.template.debug.LogManager;
import led.util.Stopwatch;

/**
 * Process-wide logger that writes each message to the platform log and to the LogManager file log.
 */
public class AppLogger
    implements Logger2, ledata.core.Logger2
{
	/**
	 * Registers itself as the ErrorReporter target, so the first getInstance call also wires up
	 * error reporting.
	 */
	private AppLogger()
	{
		ErrorReporter.setReporter(this);

		timer = Stopwatch.start();
	}

	/**
	 * Double-checked lazy creation; instance is not volatile, so the lock alone guards
	 * construction.
	 */
	public static Logger2 getInstance()
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
					instance = new AppLogger();
			}
		}

		return instance;
	}

	/**
	 * Empty messages are kept out of the platform log but still reach the LogManager file log.
	 */
	private boolean isLoggable(String s)
	{
		return enabled && !TextUtils.isEmpty(s);
	}

	/**
	 * Stops the load timer once, on the first "EnsureZappSaved" info message; clearing the timer
	 * makes later matches no-ops.
	 */
	private void logLoadTime(String s)
	{
		try
		{
			if (!TextUtils.isEmpty(s) && s.startsWith("EnsureZappSaved") && timer != null)
			{
				long l = timer.stop("TimeMeasurement: appLoadTime");
				// The elapsed time is written here only when platform logging is off; failures in
				// measuring are swallowed.
				if (!enabled)
					Log.i("CompApp", "TimeMeasurement: appLoadTime time: " + l);
				timer = null;
			}
		}
		catch (Exception e)
		{}
	}

	@Override
	public void logException(Exception exception1)
	{
		logError("CompApp", "", exception1);
	}

	@Override
	public void logError(String s)
	{
		error("CompApp", s);
	}

	@Override
	public void debug(String s, String s1)
	{
		if (isLoggable(s1))
			Log.d(s, s1);
		LogManager.getInstance().writeLog("[DBG]", s + " " + s1);
	}

	@Override
	public void warn(String s, String s1, Throwable throwable)
	{
		if (isLoggable(s1))
			Log.w(s, s1, throwable);
		LogManager.getInstance().writeLog("[WRN]", s + " " + s1 + " " + throwable);
	}

	@Override
	public void exception(String s, Throwable throwable)
	{
		// Logged even with an empty tag message, unlike the other methods, which check the text.
		if (enabled)
			Log.e(s, "", throwable);
		LogManager.getInstance().writeLog("[ERR]", s + " " + throwable);
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public void logInfo(String s)
	{
		info("CompApp", s);
		// Runs after the message is logged, so the measured time includes that write.
		logLoadTime(s);
	}

	@Override
	public void info(String s, String s1)
	{
		if (isLoggable(s1))
			Log.i(s, s1);
		LogManager.getInstance().writeLog("[INF]", s + " " + s1);
	}

	@Override
	public void logError(String s, String s1, Throwable throwable)
	{
		if (isLoggable(s1))
			Log.e(s, s1, throwable);
		LogManager.getInstance().writeLog("[ERR]", s + " " + s1 + " " + throwable);
	}

	@Override
	public void warn(String s, String s1)
	{
		if (isLoggable(s1))
			Log.w(s, s1);
		LogManager.getInstance().writeLog("[WRN]", s + " " + s1);
	}

	@Override
	public void error(String s, String s1)
	{
		if (isLoggable(s1))
			Log.e(s, s1);
		LogManager.getInstance().writeLog("[ERR]", s + " " + s1);
	}

	private static AppLogger instance;
	private static final Object lock = new Object();
	private boolean enabled = true;
	private Stopwatch timer;

}
