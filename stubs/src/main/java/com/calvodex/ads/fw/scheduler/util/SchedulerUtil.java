/* Stand-in for the maker's framework class SchedulerUtil: schedule status constants and the list of schedule types a screen offers. */
package com.calvodex.ads.fw.scheduler.util;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerUtil
{
	public static final Integer ADMIN_STATUS_ENABLE = 3;
	public static final Integer ADMIN_STATUS_DISABLE = 4;

	/** The schedule types the scheduler stores (SCHEDULE_TYPE values): hourly, daily, weekly, monthly. */
	public static JSONArray getScheduleTimePeriods()
	{
		return getScheduleTimePeriods(Locale.getDefault());
	}

	public static JSONArray getScheduleTimePeriods(Locale locale)
	{
		JSONArray periods = new JSONArray();
		for (String type : new String[] { "Hourly", "Daily", "Weekly", "Monthly" })
		{
			periods.put(new JSONObject().put("VALUE", type.toLowerCase(Locale.ROOT)).put("DISPLAY_NAME", type));
		}
		return periods;
	}
}
