/*
 * Turns a report request's time filter into a start and end instant in milliseconds.
 * getAuditPeriod reads either explicit fromTime/toTime values or a named period, and works out
 * both bounds on one shared Calendar. It writes the bounds back into the request as dd MM yyyy
 * text and into the query parameters as raw milliseconds. convertUTCToLocal and getLong handle the
 * explicit values, and getDateString produces the text form.
 */
package com.calvodex.adssp.server.reports.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class AuditTimeUtil {
	
	/**
	 * Moves the calendar to 00:00:00.000 of the date it already holds, using each field's minimum;
	 * the date itself is not changed.
	 */
	private static void setStartTimeOfDay(Calendar calInstance){
		calInstance.set(Calendar.HOUR_OF_DAY, calInstance.getMinimum(Calendar.HOUR_OF_DAY));
		calInstance.set(Calendar.MINUTE, calInstance.getMinimum(Calendar.MINUTE));
		calInstance.set(Calendar.SECOND, calInstance.getMinimum(Calendar.SECOND));
		calInstance.set(Calendar.MILLISECOND, calInstance.getMinimum(Calendar.MILLISECOND));
	}
	
	/**
	 * Moves the calendar to 23:59:59.999 of the same date, the largest value of each field.
	 */
	private static void setEndTimeOfDay(Calendar calInstance){
		calInstance.set(Calendar.HOUR_OF_DAY, calInstance.getMaximum(Calendar.HOUR_OF_DAY));
		calInstance.set(Calendar.MINUTE, calInstance.getMaximum(Calendar.MINUTE));
		calInstance.set(Calendar.SECOND, calInstance.getMaximum(Calendar.SECOND));
		calInstance.set(Calendar.MILLISECOND, calInstance.getMaximum(Calendar.MILLISECOND));
	}
	
	/**
	 * Changes both arguments in place; an unrecognised period leaves frmTime at 0, so the range
	 * runs from the epoch to now.
	 */
	public static void getAuditPeriod(JSONObject requestObject,JSONObject queryInputParamsJSON) throws Exception{
		String period = requestObject.optString("period",null);
		Calendar cal=Calendar.getInstance();
		long frmTime=0L;
		long toTime=cal.getTime().getTime();

		String fromTimeStr=requestObject.optString("fromTime",null);
		String toTimeStr=requestObject.optString("toTime",null);
		// Both explicit bounds must be non-empty; if either is missing, the named period decides
		// and the other explicit value is ignored.
		if(fromTimeStr != null && !"".equals(fromTimeStr) && toTimeStr != null && !"".equals(toTimeStr)){
			Long toTimeLong = convertUTCToLocal(toTimeStr);
			Long fromTimeLong = convertUTCToLocal(fromTimeStr);
			// If toTime can't be converted, the fallback is the end of the current month's last
			// day. Because cal is shared, the fromTime fallback below starts from this moved date,
			// which is still in the same month.
			if(toTimeLong == null){
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				setEndTimeOfDay(cal);
				toTime=cal.getTime().getTime();
			}else{
				toTime = toTimeLong;
			}
			if(fromTimeLong == null){
				cal.set(Calendar.DATE, 1);

				//set to start of day 
				setStartTimeOfDay(cal);
				frmTime=cal.getTime().getTime();
			}else{
				frmTime = fromTimeLong;
			}
		} else {
			if(period == null || "".equals(period)){
				period = "THIS_MONTH";
			}
			if(period.equals("TODAY")){
				setStartTimeOfDay(cal);
				frmTime=cal.getTime().getTime();
			}
			else if(period.equals("YESTERDAY")){
				cal.add(Calendar.DATE, -1);
				setStartTimeOfDay(cal);
				frmTime=cal.getTime().getTime();
				setEndTimeOfDay(cal);
				toTime=cal.getTime().getTime();
			}
			else if(period.equals("LAST_MONTH")){
				cal.add(Calendar.MONTH, -1);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				//set to start of day 
				setStartTimeOfDay(cal);
				frmTime=cal.getTime().getTime();

				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				setEndTimeOfDay(cal);
				toTime=cal.getTime().getTime();
			}
			else if(period.equals("THIS_MONTH")){
				// toTime is the end of today, not the month's last day, so it must be taken before
				// cal is moved back to the 1st.
				setEndTimeOfDay(cal);
				toTime=cal.getTime().getTime();
				cal.set(Calendar.DATE, 1);
				//set to start of day 
				setStartTimeOfDay(cal);
				frmTime=cal.getTime().getTime();
			} else if(period.equals("7_DAYS")) {
				// Runs from midnight seven days ago up to the current moment, which is seven whole
				// days plus today so far.
				cal.add(Calendar.DAY_OF_MONTH, -7);
				setStartTimeOfDay(cal);
				frmTime=cal.getTime().getTime();
			} else if(period.equals("30_DAYS")) {
				cal.add(Calendar.DAY_OF_MONTH, -30);
				setStartTimeOfDay(cal);
				frmTime=cal.getTime().getTime();
			}
		}
		
		// The request gets day-only text, so the time of day is lost there; only the query keeps
		// exact milliseconds.
		requestObject.put("fromTime", getDateString(frmTime));
		requestObject.put("toTime", getDateString(toTime));
		
		queryInputParamsJSON.put("FROM_TIME",frmTime);
		queryInputParamsJSON.put("TO_TIME",toTime);		
	}

	public static long getLong(String s) {
		return getLong(s, "dd MM yyyy");
	}

	/**
	 * On any parse failure this returns the current time instead of throwing.
	 */
	public static long getLong(String s, String _format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(_format);
			return sdf.parse(s).getTime();
		} catch (Exception e) {
			e.printStackTrace();
			return System.currentTimeMillis();
		}
	}

	public static String getDateString(long time) {//returns date in dd MM yyyy format
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy");
			return sdf.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Formats the epoch-millis string as UTC wall-clock text, then parses that text in the default
	 * zone. The result is shifted by the local offset: for "0" in a UTC+05:30 zone, "1970-01-01
	 * 00:00:00" parses to -19800000.
	 */
	public static Long convertUTCToLocal(String time) {
		SimpleDateFormat sdfmad = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Long longVal = null;
		try {
			SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdfgmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			String inpt = sdfgmt.format(new Date(Long.parseLong(time)));
			
			String localZone = TimeZone.getDefault().getID();
			sdfmad.setTimeZone(TimeZone.getTimeZone(localZone));
			longVal = getLong(inpt,"yyyy-MM-dd HH:mm:ss");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null only when time is not a valid long, because getLong handles its own errors.
		return longVal;
	}
}
