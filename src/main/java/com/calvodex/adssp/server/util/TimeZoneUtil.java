package com.calvodex.adssp.server.util;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dates and times in the format and time zone that a login chose (ADMPUsersPersonal: TIME_ZONE,
 * DATE_FORMAT, TIME_FORMAT; login id 1 holds the defaults). The "date format map" is that row with
 * "simpleDateFormat", a SimpleDateFormat of DATE_FORMAT + " " + TIME_FORMAT in the zone.
 */
public class TimeZoneUtil
{
	private static final String[] FORMATS = {"TIME_ZONE", "DATE_FORMAT", "TIME_FORMAT"};
	private static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";
	private static final String DEFAULT_TIME_FORMAT = "hh:mm a";
	private static final long DAY = 24L * 60L * 60L * 1000L;

	public static JSONObject getCustomDateFormat(Long loginId)
	{
		return getCustomDateFormat(loginId, (Locale) null);
	}

	/** The login and locale come from ADMP_SESSION_LOGIN_ID (else login 1) and LOCALE of the request object. */
	public static JSONObject getCustomDateFormat(JSONObject requestObject)
	{
		return getCustomDateFormat(getLoginId(requestObject), (Locale) requestObject.opt("LOCALE"));
	}

	public static JSONObject getCustomDateFormat(Long loginId, JSONObject requestObject)
	{
		return getCustomDateFormat(loginId, (Locale) requestObject.opt("LOCALE"));
	}

	public static JSONObject getCustomDateFormat(Long loginId, Locale locale)
	{
		JSONObject map = UserUtil.getUserPersonal(loginId == null ? 1L : loginId, FORMATS);
		if (map == null)
		{
			map = new JSONObject();
		}
		String pattern = map.optString("DATE_FORMAT", DEFAULT_DATE_FORMAT) + " " + map.optString("TIME_FORMAT", DEFAULT_TIME_FORMAT);
		SimpleDateFormat sdf = locale == null ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
		sdf.setTimeZone(TimeZone.getTimeZone(map.optString("TIME_ZONE", TimeZone.getDefault().getID())));
		map.put("simpleDateFormat", sdf);
		return map;
	}

	/** The time in the map's format, with the month and day names of the bundle's language. */
	public static String getTimeInCustomFormat(Long time, JSONObject dateFormatMap, ADSSPResourceBundle rb)
	{
		if (time == null)
		{
			return "-";
		}
		SimpleDateFormat sdf = (SimpleDateFormat) dateFormatMap.opt("simpleDateFormat");
		if (sdf == null)
		{
			sdf = (SimpleDateFormat) getCustomDateFormat(1L).opt("simpleDateFormat");
		}
		if (rb != null && rb.getLocale() != null)
		{
			TimeZone zone = sdf.getTimeZone();
			sdf = new SimpleDateFormat(sdf.toPattern(), rb.getLocale());
			sdf.setTimeZone(zone);
		}
		synchronized (sdf)
		{
			return sdf.format(new Date(time));
		}
	}

	/** The JSON object is either a date format map or a request object (its login and locale). */
	public static String getTimeInCustomFormat(Long time, JSONObject formatOrRequest)
	{
		JSONObject map = formatOrRequest.has("simpleDateFormat") ? formatOrRequest : getCustomDateFormat(formatOrRequest);
		return getTimeInCustomFormat(time, map, null);
	}

	public static String getTimeInCustomFormat(Long time, Long loginId, Locale locale)
	{
		return getTimeInCustomFormat(time, getCustomDateFormat(loginId, locale), null);
	}

	/** "today", "yesterday" or the date alone in the login's date format and zone. */
	public static String getDateInCustomFormat(Long time, JSONObject requestObject)
	{
		JSONObject map = getCustomDateFormat(requestObject);
		SimpleDateFormat sdf = (SimpleDateFormat) map.get("simpleDateFormat");
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		day.setTimeZone(sdf.getTimeZone());
		long now = System.currentTimeMillis();
		String date = day.format(new Date(time));
		if (date.equals(day.format(new Date(now))))
		{
			return "today";
		}
		if (date.equals(day.format(new Date(now - DAY))))
		{
			return "yesterday";
		}
		SimpleDateFormat dateOnly = new SimpleDateFormat(map.optString("DATE_FORMAT", DEFAULT_DATE_FORMAT));
		dateOnly.setTimeZone(sdf.getTimeZone());
		return dateOnly.format(new Date(time));
	}

	/** Now, formatted for the login (login id 1 when loginId and the request object name none). */
	public static String getPresentDateTime(JSONObject requestObject, Long loginId)
	{
		return getTimeInCustomFormat(System.currentTimeMillis(), getCustomDateFormat(loginId != null ? loginId : getLoginId(requestObject), (Locale) requestObject.opt("LOCALE")), null);
	}

	/** Now, formatted for the login (else the session's login, else login id 1) in the session's language. */
	public static String getPresentDateTime(HttpServletRequest request, Long loginId)
	{
		HttpSession session = request.getSession(false);
		if (loginId == null && session != null && session.getAttribute("ADMP_SESSION_LOGIN_ID") != null)
		{
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		Locale locale = session != null ? (Locale) session.getAttribute("USER_LOCALE") : null;
		return getTimeInCustomFormat(System.currentTimeMillis(), getCustomDateFormat(loginId, locale), null);
	}

	public static String getPresentDateTime(Long time, JSONObject dateFormatMap)
	{
		return getTimeInCustomFormat(time, dateFormatMap, null);
	}

	/** Milliseconds from now to the next midnight of the server's zone. */
	public static long getRemainingTimeToday()
	{
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		return midnight.getTimeInMillis() - System.currentTimeMillis();
	}

	/** The date moved by the given number of days. */
	public static Long getDateInMillis(Date date, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTimeInMillis();
	}

	public static Long getDateFromFileTime(Long fileTime)
	{
		return CommonUtil.getDateFromFileTime(fileTime);
	}

	public static Long getSystemTimeFromFileTime(Long fileTime)
	{
		return CommonUtil.getSystemTimeFromFileTime(fileTime);
	}

	public static JSONObject getSystemTimeZone()
	{
		return new JSONObject().put("TIME_ZONE", TimeZone.getDefault().getID());
	}

	/** Every zone as SERVER_VALUE (its id) and CLIENT_VALUE ("(GMT+hh:mm) name" in the locale's language). */
	public static JSONArray getAvailableTimeZones(Locale locale)
	{
		JSONArray zones = new JSONArray();
		for (String id : TimeZone.getAvailableIDs())
		{
			TimeZone zone = TimeZone.getTimeZone(id);
			int minutes = Math.abs(zone.getRawOffset()) / 60000;
			String offset = String.format("(GMT%s%02d:%02d) ", zone.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60);
			zones.put(new JSONObject().put("SERVER_VALUE", id).put("CLIENT_VALUE", offset + zone.getDisplayName(locale != null ? locale : Locale.getDefault()) + " (" + id + ")"));
		}
		return zones;
	}

	private static Long getLoginId(JSONObject requestObject)
	{
		return requestObject.has("ADMP_SESSION_LOGIN_ID") ? Long.valueOf(requestObject.optLong("ADMP_SESSION_LOGIN_ID", 1L)) : 1L;
	}
}
