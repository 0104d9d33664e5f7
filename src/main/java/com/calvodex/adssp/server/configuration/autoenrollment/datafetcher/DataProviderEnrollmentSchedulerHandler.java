/*
 * Links each fetcher row to a scheduler entry through its SCHEDULE_ID column and reads or writes
 * that entry through SchedulerHandler. getSchedulerDetails reports a stored schedule or fixed
 * defaults. setSchedulerDetails updates or disables an existing schedule, or creates a new
 * schedule for TASK_CLASS and records its id with setSchedulerId. getSchedulerId is the shared
 * lookup for the other methods.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.datafetcher;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderEnrollmentSchedulerHandler 
{
	/**
	 * Used to look up the task id when a new schedule is created.
	 */
	public static final String TASK_CLASS="com.adventnet.sym.adsm.common.server.taskengine.SQAFetcher";
	/**
	 * This method is used to get scheduler details of given verification id
	 * @param verificationId
	 */
	public static JSONObject getSchedulerDetails(Long verificationId) throws JSONException
	{
		JSONObject scheduleDetails = new JSONObject();
		// A null id or a fetcher without SCHEDULE_ID leads to the default branch.
		Long schedulerId = verificationId!=null?getSchedulerId(verificationId):null;
		if(schedulerId != null)
		{
			SchedulerHandler.fillSchedulerDetails(schedulerId, scheduleDetails);
			// IS_ENABLED is true only when the stored admin status equals the enable constant.
			scheduleDetails.put("IS_ENABLED", scheduleDetails.optInt("ADMIN_STATUS")==SchedulerUtil.ADMIN_STATUS_ENABLE);
		}
		else
		{
			scheduleDetails.put("NO_SCHEDULER_FOUND", "true");
			// The defaults describe a disabled daily run at 0:00; 4 is the same status
			// setSchedulerDetails writes for a disabled request.
			scheduleDetails.put("ADMIN_STATUS", 4L);
			scheduleDetails.put("IS_ENABLED", false);
			scheduleDetails.put("SCHEDULE_TYPE", "daily");
			scheduleDetails.put("TIME_OF_DAY", 0L);
			scheduleDetails.put("MINS_OF_HOUR", 0L);	
		}
		return scheduleDetails;
	}
	/**
	 * This method is used to retrieve scheduler id of given verification id
	 * @param verId
	 */

	public static Long getSchedulerId(Long verId)
	{
		Long scheduleId=null;
		try
		{
			Criteria crit=new Criteria(Column.getColumn("SSPSQAVerification","VERIFICATION_ID"),verId,QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistenceLite().get("SSPSQAVerification", crit);
			if(!obj.isEmpty()){
				Row r=obj.getFirstRow("SSPSQAVerification");
				// Stays null when the fetcher row is missing or has no schedule.
				scheduleId=(Long) r.get("SCHEDULE_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return scheduleId;
	}
	/**
	 * This method is used to get admin status of given verification id
	 * @param verId
	 * @return Integer
	 */

	public static Integer getAdminStatus(Long verId)
	{
		// The disable status is returned when no Task_Input row exists or the lookup fails.
		Integer adminStatus=SchedulerUtil.ADMIN_STATUS_DISABLE;	// NO I18N
		try
		{
			Hashtable params=new Hashtable();
			Long scheduleId=getSchedulerId(verId);
			Criteria crit=new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistence().get("Task_Input", crit);
			if(!obj.isEmpty()){
				Row row =obj.getFirstRow("Task_Input");
				adminStatus=(Integer) row.get("ADMIN_STATUS");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return adminStatus;
	}
	/**
	 * This method is used to add or update scheduler details 
	 * @param requestObject
	 */

	public static void setSchedulerDetails(JSONObject requestObject)
	{
		Long verId = requestObject.optLong("VERIFICATION_ID");
		try{
			JSONObject scheduleDetails = new JSONObject();
			Long schedulerId = getSchedulerId(verId);
			// An enabled request maps to status 3 and any other request to 4.
			Long adminStatus = requestObject.optBoolean("IS_ENABLED")?3L:4L;
			scheduleDetails.put("ADMIN_STATUS", adminStatus);
			// The name carries the fetcher id, for example SQAFetcher_12.
			scheduleDetails.put("SCHEDULE_NAME", "SQAFetcher_"+verId);
			scheduleDetails.put("DESCRIPTION", "Scheduler to fetch Ques and Ans from DB");
			String scheduleType = requestObject.optString("SCHEDULE_TYPE");
			scheduleDetails.put("TIME_OF_DAY", requestObject.optLong("TIME_OF_DAY"));
			scheduleDetails.put("MINS_OF_HOUR", requestObject.optLong("MINS_OF_HOUR"));
			scheduleDetails.put("SCHEDULE_TYPE", scheduleType);
			// Only weekly and monthly schedules get a day field; other types get none.
			if(scheduleType.equalsIgnoreCase("weekly")){
				scheduleDetails.put("DAY_OF_WEEK", requestObject.optInt("DAY_OF_WEEK"));
			}
			else if(scheduleType.equalsIgnoreCase("monthly")){
				scheduleDetails.put("DATE_OF_MONTH", requestObject.optInt("DATE_OF_MONTH"));
			}
			// An existing schedule is refreshed when enabled, or only disabled otherwise, in which
			// case the new timing is not saved. With no schedule, nothing is created unless
			// enabled.
			if(schedulerId != null)
			{
				if(requestObject.optBoolean("IS_ENABLED"))
				{
					SchedulerHandler.fillDefaultTaskInput(schedulerId, scheduleDetails);
					SchedulerHandler.updateScheduler(scheduleDetails);	
				}
				else
				{
					SchedulerHandler.disableScheduler(schedulerId);	
				}
			}
			else if(requestObject.optBoolean("IS_ENABLED"))
			{
				// The schedule is built into obj and persisted before its id is stored on the
				// fetcher row.
				Long taskId = SchedulerHandler.getTaskID(TASK_CLASS);
				DataObject obj = CommonUtil.getPersistence().constructDataObject();
				Object schId = SchedulerHandler.addSchedule(obj, scheduleDetails, taskId);
				CommonUtil.getPersistence().add(obj);
				setSchedulerId(verId, schId);
			}
		}
		catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return;
	}
	/**
	 * This method is used to set scheduler id of given verification id
	 * @param verificationId
	 * @param scheduleId
	 */

	public static void setSchedulerId(Long verificationId,Object scheduleId)
	{
		try
		{
			Criteria crit=new Criteria(Column.getColumn("SSPSQAVerification","VERIFICATION_ID"),verificationId,QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistence().get("SSPSQAVerification", crit);
			// With no matching fetcher row, the id is not recorded anywhere.
			if(!obj.isEmpty())
			{
				Row r=obj.getFirstRow("SSPSQAVerification");
				r.set("SCHEDULE_ID", scheduleId);
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return;
	}


}
