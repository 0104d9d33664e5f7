/*
 * Turns schedule settings held in a JSON object into a localized sentence, maps report ids to
 * names, reads and writes ADMIN_STATUS on the Task_Input row of a named schedule, computes start
 * and end instants for named date ranges, and loads schedule element rows for a category. Every
 * method is static, and the only shared state is the logger. Each method catches every exception,
 * prints the stack trace and returns a fallback: an empty string, a possibly empty JSON object,
 * -1, or null.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.CommonUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This class is used as utility class for Scheduler.
 */
public class SchedulerUtil {
	
	public static final int ADMIN_STATUS_ENABLE = 3;
	public static final int ADMIN_STATUS_DISABLE = 4;

	private static Logger logger = Logger.getLogger(SchedulerUtil.class.getName());

	/**
	 * The request parameters are flattened into a JSON object, and the overload below passes that
	 * object to ResourceBundleMgr to choose the bundle for the text.
	 */
	public static String getScheduledTimeFormat(HttpServletRequest request,JSONObject prop) {
		JSONObject requestObj = new JSONObject();
		CommonUtil.parseRequest(request, requestObj);
		return getScheduledTimeFormat(requestObj,prop);
	}

	public static String getScheduledTimeFormat(JSONObject requestObj,JSONObject prop) {
		String scheduledAt = "";
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
		try {
		Long timeOfDay = prop.optLong("TIME_OF_DAY");
		Integer dayOfWeek = prop.optInt("DAY_OF_WEEK");
		Integer dateOfMonth = prop.optInt("DATE_OF_MONTH");
		String repeatFreq = prop.optString("SCHEDULE_TYPE");
		String unitOfTimeP = prop.optString("P_UNIT_OF_TIME");
		String unitOfTimeC = prop.optString("C_UNIT_OF_TIME");
		// TIME_PERIOD stays null only when the key is absent, so the fallback below can tell a
		// missing value from zero. The other optLong and optInt reads give 0 for missing keys.
		Long timePeriod = prop.has("TIME_PERIOD") ? prop.optLong("TIME_PERIOD") : null;
		Long minutes = prop.optLong("MINS_OF_HOUR",0);
		
		if (timePeriod == null) {
			timePeriod = timeOfDay;
		}
		
		// When the unit is Minutes, the stored value is a total number of minutes split into hours
		// and minutes. For example, an Hourly period of 135 becomes 2 and 15, and a daily time of
		// 570 becomes 9 and 30. With any other unit, minutes keeps MINS_OF_HOUR, which defaults to
		// 0.
		if ("Hourly".equalsIgnoreCase(repeatFreq)){
			if("Minutes".equalsIgnoreCase(unitOfTimeP)){
				minutes = timePeriod%60;
				timePeriod = timePeriod/60;
			}
		} else{
			if("Minutes".equalsIgnoreCase(unitOfTimeC)){
				minutes = timeOfDay%60;
				timeOfDay = timeOfDay/60;
			}
		}
	
			// Each schedule type fills its own bundle pattern in argument order. A SCHEDULE_TYPE
			// matching none of the four types falls through and returns the empty string.
			if ("Hourly".equalsIgnoreCase(repeatFreq)) {
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.hourly_status.txt"), timePeriod, minutes);
			} else if ("Daily".equalsIgnoreCase(repeatFreq)) {
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.daily_status.txt"), timeOfDay, minutes);
			} else if ("Weekly".equalsIgnoreCase(repeatFreq)) {
				String dayOfWeekVal = "";
				// The cases match java.util.Calendar numbering, from 1 for Sunday to 7 for
				// Saturday. Any other value, including the default 0, leaves the day name empty.
				switch (dayOfWeek) {
				case 1:
					dayOfWeekVal = rb.getString("adssp.admin.common.text.sunday");
					break;
				case 2:
					dayOfWeekVal = rb.getString("adssp.admin.common.text.monday");
					break;
				case 3:
					dayOfWeekVal = rb.getString("adssp.admin.common.text.tuesday");
					break;
				case 4:
					dayOfWeekVal = rb.getString("adssp.admin.common.text.wednesday");
					break;
				case 5:
					dayOfWeekVal = rb.getString("adssp.admin.common.text.thursday");
					break;
				case 6:
					dayOfWeekVal = rb.getString("adssp.admin.common.text.friday");
					break;
				case 7:
					dayOfWeekVal = rb.getString("adssp.admin.common.text.saturday");
					break;
				}
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.weekly_status.txt"), dayOfWeekVal, timeOfDay, minutes);
			} else if ("Monthly".equalsIgnoreCase(repeatFreq)) {
				// dateOfMonth is 0 when DATE_OF_MONTH is missing, so the text then shows 0.
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.monthly_status.txt"), dateOfMonth.toString(), timeOfDay, minutes);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scheduledAt;
	}
	
	/**
	 * Uses one IN query to build a map from REPORT_ID, as a string key, to REPORT_NAME. Ids with
	 * no ADSMReports row are simply absent from the result.
	 */
	public static JSONObject getReportNames(JSONArray reportIds) {
		JSONObject names = new JSONObject();
		try {
			ArrayList reportIdList = new ArrayList();
			for (int i = 0; i < reportIds.length(); i++) {
				// An element that is not an Integer throws ClassCastException here, and the catch
				// then returns an empty object.
				reportIdList.add((Integer)reportIds.get(i));
			}
			Integer[] ids = (Integer[]) reportIdList.toArray(new Integer[reportIdList.size()]);
			Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), ids, QueryConstants.IN);
			DataObject obj = CommonUtil.getPersistence().get("ADSMReports", criteria);
			if (!obj.isEmpty()) {
				Iterator iterator = obj.getRows("ADSMReports");
				while (iterator.hasNext()) {
					Row r = (Row) iterator.next();
					names.put(String.valueOf(r.get("REPORT_ID")),(String)r.get("REPORT_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return names;
	}

	/**
	 * Loads the Schedule, Scheduled_Task and Task_Input rows for the schedule name. If that name
	 * does not match, the result is -1.
	 */
	public static int getTaskInputAdminStatus(String schedulerName) {
		int status = -1;
		try {

			List<String> tableList = new ArrayList<String>();
			tableList.add("Schedule");
			tableList.add("Scheduled_Task");
			tableList.add("Task_Input");

			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, QueryConstants.EQUAL);
			DataObject tasks = CommonUtil.getPersistence().get(tableList, c);
			if (!tasks.isEmpty()) {
				// A status is read only when exactly one Task_Input row matches. Zero rows or
				// several rows leave the result at -1.
				if (tasks.size("Task_Input") == 1) {
					Row r = tasks.getRow("Task_Input");
					status = (Integer) r.get("ADMIN_STATUS");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Uses the same lookup as getTaskInputAdminStatus and writes only when exactly one Task_Input
	 * row matches. In every other case nothing changes, and the caller is not told.
	 */
	public static void setTaskInputAdminStatus(String schedulerName, int status) {
		try {

			List<String> tableList = new ArrayList<String>();
			tableList.add("Schedule");
			tableList.add("Scheduled_Task");
			tableList.add("Task_Input");

			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, QueryConstants.EQUAL);
			DataObject tasks = CommonUtil.getPersistence().get(tableList, c);
			if (!tasks.isEmpty()) {
				if (tasks.size("Task_Input") == 1) {
					Row r = tasks.getRow("Task_Input");
					r.set("ADMIN_STATUS", status);
					// updateRow only marks the row as changed inside the DataObject. The
					// persistence update on the next line is what stores it.
					tasks.updateRow(r);
					CommonUtil.getPersistence().update(tasks);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns FROM_TIME and TO_TIME as epoch milliseconds in the default time zone. FROM_TIME is
	 * midnight of the first day, and TO_TIME is 23:59:59.999 of the last day. A null customDays
	 * throws inside the try and yields an empty object. Any unmatched value is treated as this
	 * month.
	 */
	public static JSONObject getDurationPeriod(String customDays) {
		JSONObject props = new JSONObject();
		try {
			long fromTime = 0;
			long toTime = 0;
			// The calendar is first cut to today's midnight. Each branch moves it to the first
			// day, records fromTime, then raises the time to the end of the day before moving to
			// the last day.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND,0);
			if (customDays.equalsIgnoreCase("today")) {
				fromTime = cal.getTimeInMillis();
				setActualMaximum(cal);
				toTime = cal.getTimeInMillis();
			} else if (customDays.equalsIgnoreCase("yesterday")) {
				cal.add(Calendar.DATE, -1);
				fromTime = cal.getTimeInMillis();
				setActualMaximum(cal);
				toTime = cal.getTimeInMillis();
			} else if (customDays.equalsIgnoreCase("Last_7_Days")) {
				// The range runs from 7 days back to yesterday, because -7 + 6 = -1. With today as
				// the 10th, it covers the 3rd at 00:00 through the 9th at 23:59:59.999, so today
				// is excluded. The same holds for 30 days below.
				cal.add(Calendar.DATE, -7);
				fromTime = cal.getTimeInMillis();
				setActualMaximum(cal);
				cal.add(Calendar.DATE, 6);
				toTime = cal.getTimeInMillis();
			} else if (customDays.equalsIgnoreCase("Last_30_Days")) {
				cal.add(Calendar.DATE, -30);
				fromTime = cal.getTimeInMillis();
				setActualMaximum(cal);
				cal.add(Calendar.DATE, 29);
				toTime = cal.getTimeInMillis();
			} else if (customDays.equalsIgnoreCase("thisWeek")) {
				// The range runs from Sunday of the current calendar week to the day whose
				// DAY_OF_WEEK is the maximum, 7, which is Saturday.
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // first
				fromTime = cal.getTimeInMillis();
				setActualMaximum(cal);
				cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK)); // Last
				toTime = cal.getTimeInMillis();
			} else if (customDays.equalsIgnoreCase("lastWeek")) {
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // first
				// This steps back one week within the month, and the lenient Calendar carries week
				// 0 into the previous month. The range then runs from that Sunday to the following
				// Saturday.
				cal.set(Calendar.WEEK_OF_MONTH, (cal.get(Calendar.WEEK_OF_MONTH) - 1));
				fromTime = cal.getTimeInMillis();
				setActualMaximum(cal);
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY); // Last
				toTime = cal.getTimeInMillis();
			} else if (customDays.equalsIgnoreCase("lastMonth")) {
				cal.set(Calendar.DAY_OF_MONTH, 1); // first
				// The day is set to 1 before the month changes, so a date such as March 31 does
				// not overflow while moving back. Month -1 from January rolls into December of the
				// previous year.
				cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) - 1));
				fromTime = cal.getTimeInMillis();
				setActualMaximum(cal);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH)); // Last
				toTime = cal.getTimeInMillis();
			} else { // this month
				cal.set(Calendar.DAY_OF_MONTH, 1); // first
				fromTime = cal.getTimeInMillis();
				setActualMaximum(cal);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH)); // Last
				toTime = cal.getTimeInMillis();
			}
			// Both bounds are logged in local time for checking.
			logger.log(Level.INFO, "fromTime ::: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(fromTime));
			logger.log(Level.INFO, "toTime ::: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(toTime));
			
			props.put("FROM_TIME", fromTime);
			props.put("TO_TIME", toTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Raises the time-of-day fields to their maximum, which is 23:59:59.999, and leaves the date
	 * unchanged.
	 */
	private static void setActualMaximum(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE,cal.getActualMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
	}
	
	/**
	 * Selects the rows of tableName that have the given CATEGORY_ID, left-joined to three schedule
	 * element tables on SCHEDULE_ELEMENT_ID and ordered by PRIORITY_ID. tableName must therefore
	 * have both columns. The result is null if the query fails.
	 */
	public static DataObject getScheduleElements(Long categoryId,String tableName){
		DataObject obj = null;
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
			Criteria c = new Criteria(Column.getColumn(tableName, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			sq.setCriteria(c);
			sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("ScheduleElement"), new String[] { "SCHEDULE_ELEMENT_ID" }, new String[] { "SCHEDULE_ELEMENT_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("ScheduleElementAttr"), new String[] { "SCHEDULE_ELEMENT_ID" }, new String[] { "SCHEDULE_ELEMENT_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("ScheduleSelectElementAttr"), new String[] { "SCHEDULE_ELEMENT_ID" }, new String[] { "SCHEDULE_ELEMENT_ID" }, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			sq.addSelectColumn(Column.getColumn("ScheduleElement", "*"));
			sq.addSelectColumn(Column.getColumn("ScheduleElementAttr", "*"));
			sq.addSelectColumn(Column.getColumn("ScheduleSelectElementAttr", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("ScheduleSelectElementAttr", "PRIORITY_ID"), true));
			obj = CommonUtil.getPersistence().get(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
}
