/*
 * Routes log calls from two logger interfaces to Android's Log and also, on every call, to
 * LogManager's log with a level prefix such as [DBG] or [ERR]. Android output needs enabled to be
 * true and, except in exception, a non-empty message, while the LogManager write happens
 * regardless. One instance is created lazily under a lock. Its constructor registers it as
 * ErrorReporter's reporter and starts a stopwatch that logInfo later stops. logInfo,
 * logError(String) and logException forward to the tag-based methods under the fixed tag
 * "CompApp".
 */
package led.logging;

import android.text.TextUtils;
import android.util.Log;

import ledata.core.ErrorReporter;
import led.template.debug.LogManager;
import led.util.Stopwatch;

public class AppLogger
    implements Logger2, ledata.core.Logger2
{
	private AppLogger()
	{
		ErrorReporter.setReporter(this);

		timer = Stopwatch.start();
	}

	/**
	 * The outer null test skips the lock once the instance exists; the inner test stops two
	 * threads that both saw null from each building one.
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

	private boolean isLoggable(String message)
	{
		return enabled && !TextUtils.isEmpty(message);
	}

	private void logLoadTime(String message)
	{
		try
		{
			// The stopwatch is stopped at the first info message starting with EnsureZappSaved;
			// nulling timer makes later matches no-ops, and exceptions are swallowed so logInfo
			// cannot fail here.
			if (!TextUtils.isEmpty(message) && message.startsWith("EnsureZappSaved") && timer != null)
			{
				long elapsed = timer.stop("TimeMeasurement: appLoadTime");
				if (!enabled)
					Log.i("CompApp", "TimeMeasurement: appLoadTime time: " + elapsed);
				timer = null;
			}
		}
		catch (Exception e)
		{}
	}

	@Override
	public void logException(Exception exception)
	{
		// With an empty message isLoggable is false, so the exception reaches only the LogManager
		// log, not Android's Log.
		logError("CompApp", "", exception);
	}

	@Override
	public void logError(String message)
	{
		error("CompApp", message);
	}

	@Override
	public void debug(String tag, String message)
	{
		if (isLoggable(message))
			Log.d(tag, message);
		LogManager.getInstance().writeLog("[DBG]", tag + " " + message);
	}

	@Override
	public void warn(String tag, String message, Throwable throwable)
	{
		if (isLoggable(message))
			Log.w(tag, message, throwable);
		LogManager.getInstance().writeLog("[WRN]", tag + " " + message + " " + throwable);
	}

	@Override
	public void exception(String tag, Throwable throwable)
	{
		if (enabled)
			Log.e(tag, "", throwable);
		LogManager.getInstance().writeLog("[ERR]", tag + " " + throwable);
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public void logInfo(String message)
	{
		info("CompApp", message);
		logLoadTime(message);
	}

	@Override
	public void info(String tag, String message)
	{
		if (isLoggable(message))
			Log.i(tag, message);
		LogManager.getInstance().writeLog("[INF]", tag + " " + message);
	}

	@Override
	public void logError(String tag, String message, Throwable throwable)
	{
		if (isLoggable(message))
			Log.e(tag, message, throwable);
		LogManager.getInstance().writeLog("[ERR]", tag + " " + message + " " + throwable);
	}

	@Override
	public void warn(String tag, String message)
	{
		if (isLoggable(message))
			Log.w(tag, message);
		LogManager.getInstance().writeLog("[WRN]", tag + " " + message);
	}

	@Override
	public void error(String tag, String message)
	{
		if (isLoggable(message))
			Log.e(tag, message);
		LogManager.getInstance().writeLog("[ERR]", tag + " " + message);
	}

	private static AppLogger instance;
	private static final Object lock = new Object();
	private boolean enabled = true;
	private Stopwatch timer;

}
