/*
 * Parses and formats dates through one lazily created instance whose calendars and
 * SimpleDateFormat objects are reused across calls, which is why every public method is
 * synchronized on that instance. Methods that take a zone name set it on a shared calendar or
 * format first. A null or empty name falls back to UTC, or to the device default zone in
 * formatWithPattern.
 */
package ledata.core;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Singleton holding shared mutable calendars and formats; its methods take turns on them.
 */
public class DateFormatter
	implements Serializable
{
	protected DateFormatter ()
	{

	}

	public static DateFormatter getInstance()
	{
		if (instance == null)
		{
			synchronized (DateFormatter.lock)
			{
				if (instance == null)
					instance = new DateFormatter();
			}
		}
		return instance;
	}

	public synchronized int getCalendarField(int field, Date date, String tzName)
	{
		if (tzName != null && !tzName.isEmpty())
			localCalendar.setTimeZone(TimeZone.getTimeZone(tzName));
		else
			localCalendar.setTimeZone(utc);

		localCalendar.setTime(date);

		return localCalendar.get(field);
	}

	public synchronized String formatDateTime(Date date)
	{
		utcCalendar.setTime(date);
		// Binding the UTC calendar makes the output UTC wall-clock time; this stays set on the
		// shared format, and parseDate rebinds it before each parse.
		dateTimeFormat.setCalendar(utcCalendar);
		return dateTimeFormat.format(date);
	}

	public synchronized String formatWithPattern(Date date, String pattern, String tzName)
	{
		utcCalendar.setTime(date);
		if (tzName != null && !tzName.isEmpty())
			defaultFormat.setTimeZone(TimeZone.getTimeZone(tzName));
		else
			defaultFormat.setTimeZone(TimeZone.getDefault());
		defaultFormat.applyPattern(pattern);

		return defaultFormat.format(date);
	}

	public synchronized Date parseUtc(String str)
	{
		return parseDate(str, utcCalendar);
	}

	public synchronized Date parseInTimeZone(String str, String zoneStr)
	{
		if (zoneStr != null && !zoneStr.isEmpty())
			localCalendar.setTimeZone(TimeZone.getTimeZone(zoneStr));
		else
			localCalendar.setTimeZone(utc);

		return parseDate(str, localCalendar);
	}

	public synchronized Date parseDate(String str, Calendar calendar)
	{
		Date result = null;
		try
		{
			str = str.replace('/', '.');

			// Slashes become dots first, so 01/02/2020 parses like 01.02.2020; input of up to 10
			// characters uses dd.MM.yyyy, longer input dd.MM.yyyy HH:mm:ss, and a ParseException
			// returns null.
			if (str.length() <= 10)
			{
				dateFormat.setCalendar(calendar);
				result = dateFormat.parse(str);
			}
			else
			{
				dateTimeFormat.setCalendar(calendar);
				result = dateTimeFormat.parse(str);
			}
		}
		catch (ParseException ignored)
		{
		}

		return result;
	}

	private static volatile DateFormatter instance = null;
	private static final Object lock = new Object();

	private TimeZone utc = TimeZone.getTimeZone("UTC");
	private GregorianCalendar utcCalendar = new GregorianCalendar(utc);

	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	private SimpleDateFormat defaultFormat = new SimpleDateFormat();
	private GregorianCalendar localCalendar = new GregorianCalendar();
}
