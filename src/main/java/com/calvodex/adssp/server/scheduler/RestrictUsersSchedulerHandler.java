/*
 * Maintains schedules for the restrict-users task: it lists them as JSON, saves them from request
 * data and deletes them. Listing reads SSPRestrictUsersScheduler rows with their AaaLogin records,
 * then asks SchedulerHandler for each schedule's settings and fills in default input parameters.
 * Saving builds a property object, passes it to SchedulerHandler.updateReportScheduler, and then
 * inserts a row for the returned schedule id. Deleting first checks that the schedule belongs to
 * the given login.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestrictUsersSchedulerHandler 
{
	public static final String SSP_RU_SCHEDULER = "SSPRestrictUsersScheduler";
	/**
	 * Passed to SchedulerHandler.getTaskID when saving, to resolve the task id stored with each
	 * schedule.
	 */
	public static String taskClass = "com.calvodex.adssp.server.taskengine.RestrictUsersTask";
	public static final Long INACTIVE_REP = 301L;
	public static final Long DELETED_REP = 304L;

	/**
	 * Returns the first match from the list query. With no match, get(0) throws, and the empty
	 * object created above is returned.
	 */
	public static JSONObject getSchedulerProps(final Long scheduleId, final Long loginId)
	{
		JSONObject scheduleProps = new JSONObject();

		try
		{
			scheduleProps = (JSONObject) getSchedulersProps(scheduleId, loginId).get(0);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return scheduleProps;
	}
	
	public static JSONArray getSchedulersProps(final Long loginId)
	{
		return getSchedulersProps(null,loginId);
	}
	
	public static JSONArray getSchedulersProps(final Long scheduleId, final Long loginId)
	{
		JSONArray schedulersProps = new JSONArray();

		try
		{
			String[] tableList = { SSP_RU_SCHEDULER, "AaaLogin" };
			ArrayList tableNames = new ArrayList();
			tableNames.addAll(Arrays.asList(tableList));
			Criteria loginCrit = new Criteria(Column.getColumn(SSP_RU_SCHEDULER, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			Criteria schCrit = new Criteria(Column.getColumn(SSP_RU_SCHEDULER, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			Criteria crit = null;
			// A null login or the default admin gets no owner filter, so every user's schedules
			// are listed.
			if (loginId != null && !ADSSPRoleHandler.isDefaultAdmin(loginId)) {
				crit = loginCrit;
			}
			// A null scheduleId lists every schedule allowed by the owner filter; otherwise the
			// two criteria are ANDed.
			if (scheduleId != null) {
				crit = (crit != null) ? crit.and(schCrit) : schCrit;
			}
			DataObject obj = CommonUtil.getPersistence().get(tableNames, crit);
			
			if (!obj.isEmpty())
			{
				Iterator iterator = obj.getRows(SSP_RU_SCHEDULER);

				while (iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					// Looks up the creator's login row among the fetched AaaLogin rows to build
					// the technician label.
					Row row = obj.getRow("AaaLogin",new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),(Long)r.get("LOGIN_ID"),QueryConstants.EQUAL));
					Long schId = (Long) r.get("SCHEDULE_ID");
					JSONObject props = new JSONObject();
					props.put("SCHEDULE_ID", schId);
					props.put("CREATED_TIME", (Long)r.get("CREATED_TIME"));
					props.put("MODIFIED_TIME", (Long)r.get("MODIFIED_TIME"));
					// For ADSSP users the stored DOMAINNAME is shown as is; for others it is
					// mapped through DomainHandler to its display name, giving a label such as
					// "name(Display Domain)".
					if(ADSSPRoleHandler.isADSSPUser((Long)r.get("LOGIN_ID")))
					{
						props.put("TECHNICIAN_NAME",(String)row.get("NAME")+"("+(String)row.get("DOMAINNAME")+")");
					}
					else
					{
					
						props.put("TECHNICIAN_NAME",(String)row.get("NAME")+"("+DomainHandler.getDomainData("DOMAIN_NAME", (String)row.get("DOMAINNAME"), "DOMAIN_DISPLAY_NAME")+")");
					}
					
					// The merged result must contain "inputParams"; otherwise getJSONObject
					// throws, the loop stops, and only the schedules already collected are
					// returned.
					props = SchedulerHandler.getInstance().getSchedulerProps(schId, props);
					JSONObject inputParams = props.getJSONObject("inputParams");
					
					// Schedules saved without these keys show defaults of 7 days and notifications
					// off.
					if(!inputParams.has("INACTIVE_NO_OF_DAYS"))
						inputParams.put("INACTIVE_NO_OF_DAYS", 7);
					if(!inputParams.has("DELETE_NO_OF_DAYS"))	
						inputParams.put("DELETE_NO_OF_DAYS", 7);
					if(!inputParams.has("NOTIFY_ADMIN"))	
						inputParams.put("NOTIFY_ADMIN", "false");
					
					schedulersProps.put(props);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return schedulersProps;

	}
	
	public static void setSchedulerProps(HttpServletRequest request, JSONObject requestObj) throws Exception
	{
		try
		{
			Long loginId = requestObj.getLong("LOGIN_ID");
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			JSONObject scheduleProps = new JSONObject();
			JSONArray reportIds = new JSONArray();
			String nAdmin = requestObj.optString("NOTIFY_ADMIN","false");
			// ACCOUNT_TYPE is a comma-separated id list, for example "5,9" becomes [5,9]. A
			// non-numeric token throws and is rethrown to the caller.
			StringTokenizer token = new StringTokenizer(requestObj.getString("ACCOUNT_TYPE"),",");
			while (token.hasMoreTokens()) {
				reportIds.put(Long.parseLong((String) token.nextElement()));
			}
			// The id is read from the servlet parameters, not from requestObj. An id with no
			// stored row is handled as a new schedule.
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			Criteria scheduleCrit = new Criteria(Column.getColumn("SSPRestrictUsersScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject scheduleObj = CommonUtil.getPersistence().get("SSPRestrictUsersScheduler", scheduleCrit);
			Long createdTime = 0l;
			// An existing schedule keeps its stored owner and creation time, overriding the
			// LOGIN_ID sent in the request.
			if(!scheduleObj.isEmpty()){
				Row r = scheduleObj.getRow("SSPRestrictUsersScheduler");
				loginId =  (Long)r.get("LOGIN_ID");
				createdTime = (Long)r.get("CREATED_TIME");
			}
			Long timeOfDay = requestObj.getLong("TIME_OF_DAY");
			Long minOfHour = requestObj.getLong("MINS_OF_HOUR");
			Long taskId = SchedulerHandler.getInstance().getTaskID(taskClass);
			String schType = requestObj.getString("SCHEDULE_TYPE");

			scheduleProps.put("LOGIN_ID", loginId);
			scheduleProps.put("TASK_ID", taskId);
			scheduleProps.put("SCHEDULE_ID", scheduleId);
			// Id 0 is stamped with the current time. Other ids use the stored creation time, or 0
			// if no row was found.
			scheduleProps.put("CREATED_TIME", scheduleId.equals(0L) ? System.currentTimeMillis(): createdTime);
			scheduleProps.put("SCHEDULE_NAME", requestObj.getString("SCHEDULE_NAME"));
			scheduleProps.put("DESCRIPTION", requestObj.optString("DESCRIPTION"));
			scheduleProps.put("SCHEDULE_TYPE", schType);
			scheduleProps.put("DATE_OF_MONTH", requestObj.optInt("DATE_OF_MONTH"));
			scheduleProps.put("DAY_OF_WEEK", requestObj.optInt("DAY_OF_WEEK"));
			scheduleProps.put("DOMAINS", new JSONArray(requestObj.getString("DOMAINS")));
			scheduleProps.put("TIME_OF_DAY", timeOfDay);
			scheduleProps.put("MINS_OF_HOUR", minOfHour);
			scheduleProps.put("ADMIN_STATUS", requestObj.optInt("ADMIN_STATUS"));
			scheduleProps.put("NOTIFY_ADMIN", nAdmin);
			// The mail and export fields are copied only when NOTIFY_ADMIN is exactly "true".
			if(nAdmin.equals("true")){
				scheduleProps.put("EMAIL_ID", requestObj.optString("EMAIL_ID"));
				scheduleProps.put("STORAGE_PATH", requestObj.optString("STORAGE_PATH"));
				scheduleProps.put("FILE_FORMAT", requestObj.optString("FILE_FORMAT"));
				scheduleProps.put("ATTACHMENT_TYPE", requestObj.optString("ATTACHMENT_TYPE"));
				scheduleProps.put("ADMIN_MAIL_PRIORITY", requestObj.optString("ADMIN_MAIL_PRIORITY"));
				scheduleProps.put("MAIL_SUBJECT", requestObj.optString("ADMIN_MAIL_SUBJECT"));
				scheduleProps.put("MAIL_CONTENT", requestObj.optString("ADMIN_MAIL_CONTENT"));
			}
			scheduleProps.put("MAPPING_REPORTS", reportIds);		
			Hashtable defTaskProps = new Hashtable();
			defTaskProps.put("NOTIFY_ADMIN", nAdmin);
			defTaskProps.put("TIME_OF_DAY", timeOfDay);
			defTaskProps.put("MINS_OF_HOUR", minOfHour);
			
		
			// The day counts go into the task properties only when they are supplied, so the
			// listing defaults of 7 apply otherwise.
			if(requestObj.has("INACTIVE_NO_OF_DAYS"))
				defTaskProps.put("INACTIVE_NO_OF_DAYS", requestObj.getInt("INACTIVE_NO_OF_DAYS"));
			if(requestObj.has("DELETE_NO_OF_DAYS"))	
				defTaskProps.put("DELETE_NO_OF_DAYS", requestObj.getInt("DELETE_NO_OF_DAYS"));
			

			scheduleProps.put("DEFAULT_TASK_PROPS", defTaskProps);
			// The returned id, rather than the request's scheduleId, keys the row written below.
			Object schId = SchedulerHandler.getInstance().updateReportScheduler(request, scheduleProps, false);
			addReportsSchedulerTable(scheduleProps, obj, schId);
			CommonUtil.getPersistence().add(obj);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// The error is rethrown after logging, so the caller sees the failure, unlike in the
			// other methods.
			throw e;
		}

	}

	/**
	 * Returns true only if a schedule row matches both the id and the login. A default admin is
	 * not exempt here, so another user's schedule is left in place and false is returned.
	 */
	public static boolean deleteScheduler(final Long scheduleId,final Long loginId)
	{
		boolean isDeleted = false;
		
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPRestrictUsersScheduler", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("SSPRestrictUsersScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(SSP_RU_SCHEDULER, crit);

			if (!obj.isEmpty())
			{
				SchedulerHandler.getInstance().deleteScheduler(scheduleId);
				isDeleted = true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return isDeleted;
	}
	
	/**
	 * Adds the row to the caller's DataObject without saving it; the caller must persist obj
	 * afterwards. Errors are only logged, so the caller may then save an object with no row.
	 */
	public static void addReportsSchedulerTable(JSONObject props, DataObject obj, Object scheduleId) 
	{
		try
		{
			Row r = new Row("SSPRestrictUsersScheduler");
			r.set("SCHEDULE_ID", scheduleId);
			r.set("CREATED_TIME", props.get("CREATED_TIME"));
			// MODIFIED_TIME is set to the save time, while CREATED_TIME comes from the props
			// prepared by setSchedulerProps.
			r.set("MODIFIED_TIME", System.currentTimeMillis());
			r.set("LOGIN_ID", (Long) props.get("LOGIN_ID"));
			obj.addRow(r);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	

	
}
