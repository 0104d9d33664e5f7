/* Stand-in for the maker's task engine class ScheduleUtil: next run time of a schedule from its Periodic or Calendar row. */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Calendar;

public class ScheduleUtil
{
	/**
	 * Next run after {@code from} (now when null or negative) from the Periodic or Calendar row held in the DataObject;
	 * -1 when it holds neither.
	 */
	public static Long calculateNextScheduleTime(DataObject obj, Long from, boolean skipMissed)
	{
		long base = from == null || from < 0 ? System.currentTimeMillis() : from;
		Row p = row(obj, "Periodic");
		if (p != null)
		{
			return periodicNext(num(p.get("TIME_PERIOD"), 0), (String) p.get("UNIT_OF_TIME"), base);
		}
		Row c = row(obj, "Calendar");
		if (c != null)
		{
			return calendarNext((String) c.get("REPEAT_FREQUENCY"), num(c.get("TIME_OF_DAY"), 0), (String) c.get("UNIT_OF_TIME"),
				(int) num(c.get("DAY_OF_WEEK"), -1), (int) num(c.get("DATE_OF_MONTH"), -1), base);
		}
		return -1L;
	}

	private static Row row(DataObject obj, String table)
	{
		try
		{
			return obj.getRow(table);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static long num(Object value, long dflt)
	{
		return value == null ? dflt : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	/** A period of TIME_PERIOD units ("Minutes", "Hours", "Days", "Seconds") after {@code from}. */
	public static long periodicNext(long period, String unit, long from)
	{
		long unitMs = "Minutes".equalsIgnoreCase(unit) ? 60000L : "Seconds".equalsIgnoreCase(unit) ? 1000L : "Days".equalsIgnoreCase(unit) ? 86400000L : 3600000L;
		return from + Math.max(period, 1) * unitMs;
	}

	/**
	 * First time after {@code from} at TIME_OF_DAY (hours, or minutes of the day when the unit is "Minutes"), daily,
	 * weekly on DAY_OF_WEEK (1 Sunday .. 7 Saturday) or monthly on DATE_OF_MONTH (the month's last day when it is shorter).
	 */
	public static long calendarNext(String frequency, long timeOfDay, String unit, int dayOfWeek, int dateOfMonth, long from)
	{
		long minutes = "Minutes".equalsIgnoreCase(unit) ? timeOfDay : timeOfDay * 60;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(from);
		cal.set(Calendar.HOUR_OF_DAY, (int) (minutes / 60));
		cal.set(Calendar.MINUTE, (int) (minutes % 60));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if ("Weekly".equalsIgnoreCase(frequency) && dayOfWeek >= 1 && dayOfWeek <= 7)
		{
			while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek || cal.getTimeInMillis() <= from)
			{
				cal.add(Calendar.DATE, 1);
			}
		}
		else if ("Monthly".equalsIgnoreCase(frequency) && dateOfMonth >= 1)
		{
			cal.set(Calendar.DAY_OF_MONTH, 1);
			while (true)
			{
				int month = cal.get(Calendar.MONTH);
				cal.set(Calendar.DAY_OF_MONTH, Math.min(dateOfMonth, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
				if (cal.getTimeInMillis() > from)
				{
					break;
				}
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, month + 1);
			}
		}
		else
		{
			while (cal.getTimeInMillis() <= from)
			{
				cal.add(Calendar.DATE, 1);
			}
		}
		return cal.getTimeInMillis();
	}
}
