/*
 * Creates, reads, updates and removes task-engine schedules stored as persistence rows: a Schedule
 * row, one Periodic or Calendar timing row, Scheduled_Task and Task_Input rows that tie it to a
 * task, optional Default_Task_Input variables, and rows of its own for domains and OUs, report and
 * policy mappings and notifications. The creation path (updateReportScheduler, addSchedule,
 * addScheduledTask and the set* helpers) adds every row to one DataObject before a single add, so
 * IDs generated on one row (SCHEDULE_ID, CONFIG_ID, INSTANCE_ID) can be copied into dependent rows
 * first. The read path (getSchedulerProps and the fill* helpers) copies those rows back into a
 * JSONObject and splits minute-based times into hour and minute fields. A shared static
 * JSONObject, asyncSchedulers, records schedules started by run; isSchedulerRunning checks it and
 * prunes it. Most methods catch every exception, print the stack trace and return a default such
 * as -1, 0, null, false or an empty collection.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerHandler {
	private static Logger logger = Logger.getLogger(SchedulerHandler.class.getName());	
	
	/**
	 * Maps a schedule ID, as a string, to the task class name started for it by run. Every access
	 * in this class synchronizes on this object, and Java monitors are reentrant, so run can call
	 * isSchedulerRunning, which calls removeAsyncSchedulerEntry, while already holding the lock.
	 */
	private static JSONObject asyncSchedulers = new JSONObject();
	
    /**
     * Shared instance handed out by getInstance. The instance methods keep their state in the
     * static asyncSchedulers map, so every instance sees the same running-schedule entries.
     */
    private static SchedulerHandler instance = null;
    
    /**
     * Resolved once, when the class is loaded, by looking up TaskEngine_Task by class name. The
     * persistence layer must therefore be usable at that point. getTaskID swallows errors, so this
     * field is null if the lookup fails or finds no row.
     */
    public static final Long UNLOCK_TASK_ID = getTaskID("com.adventnet.sym.adsm.common.server.taskengine.LockedOutTask");
    
    /**
     * Resolved at class load in the same way as UNLOCK_TASK_ID, and null on the same failures.
     */
    public static final Long RESET_TASK_ID = getTaskID("com.adventnet.sym.adsm.common.server.taskengine.PwdExpiredTask");
    
    /**
     * Resource key used as a SCHEDULE_NAME value. populateTaskSchedulers looks a Schedule row up
     * by it.
     */
    public static final String GINA_INSTALL_SCHEDULE = "adssp.configuration.admin_tools.gina_install_scheduler_title";

    public static final String GINA_CUSTOM_SCHEDULE = "adssp.configuration.admin_tools.gina_custom_scheduler_title";
    
    public static final Integer RESTRICTED_USER_REP_ID = new Integer(306);
    
    /**
     * setSchedulerDomainsAndOUs compares this ID, as the string "307", with the ACCOUNT_TYPE
     * request values to decide whether computer objects are stored for a domain.
     */
    public static final Integer SERVICE_ACCOUNTS_REP_ID = new Integer(307);
    
    /**
     * Report IDs, held as strings, for which fillSchedulerReportsMapping adds a single plain
     * report name rather than one file name per scheduled domain.
     */
    public static final List USER_ATTEMPTS_IDS = Arrays.asList(new String[] { "111" });
    
    /**
     * Names of the built-in schedules. populateDashBoardScheduler pairs entry i with taskNames[i],
     * so both arrays must keep the same length and order. getDefaultSchedulerProps uses the whole
     * array as the SCHEDULE_NAME criterion value.
     */
    private static String[] schedulerName =  {"adssp.xml.schedule.name.adupdate",
    	"adssp.xml.schedule.name.dashboard_lockedoutuser",
    	"adssp.xml.schedule.name.dashboard_pwdexpireduser",
    	"adssp.xml.schedule.name.dashboard_soontoexpireuser"};
    
    /**
     * Task names matched by index to schedulerName in populateDashBoardScheduler.
     */
    private static String[] taskNames = {"reports.name.update_ad_objects",
    	"reports.name.locked_out_reports",
    	"reports.name.pwd_expired_reports",
    	"reports.name.soon_to_expire_reports"};
    
    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static SchedulerHandler getInstance() {
        if (instance == null) {
            synchronized (SchedulerHandler.class) {
                instance = new SchedulerHandler();
            }
        }
        return instance;
    }
    
	/**
	 * Delegates to the three-argument overload, passing true for updateOUs.
	 */
	public static Object updateReportScheduler(HttpServletRequest request, JSONObject scheduleProps) {
		return SchedulerHandler.updateReportScheduler(request, scheduleProps, true);
	}
	
    /**
     * Replaces a schedule: it deletes the row with the given SCHEDULE_ID, then builds a new
     * schedule that gets a newly generated ID and returns that ID. It returns -1 when any step
     * throws. The delete is committed on its own before the new rows are added, so if building or
     * adding the new rows fails, the old schedule is already gone.
     */
    public static Object updateReportScheduler(HttpServletRequest request, JSONObject scheduleProps, boolean updateOUs) {
    	Object newSchId = new Long(-1);
    	try {
    		Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleProps.get("SCHEDULE_NAME"), 0);
    		// getLong throws when SCHEDULE_ID is absent. The catch below then makes the method
    		// return -1 without deleting anything.
    		Long scheduleId = scheduleProps.getLong("SCHEDULE_ID");
    		deleteScheduler(scheduleId);
    		Long taskId = scheduleProps.getLong("TASK_ID");
    		// Every new row goes into this DataObject, and nothing is written until the single add
    		// at the end. The helpers can then read generated IDs from rows they have just added.
    		DataObject obj = CommonUtil.getPersistence().constructDataObject();
    		// addSchedule returns the SCHEDULE_ID the new Schedule row received when it was added
    		// to obj. The mapping rows below use it before anything is saved.
    		newSchId = addSchedule(obj, scheduleProps, taskId);
    		// DOMAINS lists domain names only. setSchedulerDomainsAndOUs reads each domain's
    		// settings from the request.
    		if(scheduleProps.has("DOMAINS") && scheduleProps.get("DOMAINS") != null) {
    			setSchedulerDomainsAndOUs(request, obj, newSchId, scheduleProps.getJSONArray("DOMAINS"));
    		}
    		// MAPPING_REPORTS must be a java.util.ArrayList stored directly in the JSONObject,
    		// because of the cast. Any other type throws ClassCastException, and the method
    		// returns -1.
    		ArrayList reportIds =  scheduleProps.has("MAPPING_REPORTS")? (ArrayList)scheduleProps.get("MAPPING_REPORTS"): null;
    		if(reportIds != null && !reportIds.isEmpty()) {
    			setSchedulerReportsMapping(reportIds, obj, newSchId);
    		}
    		ArrayList policyIds =  scheduleProps.has("MAPPING_POLICIES")? (ArrayList)scheduleProps.get("MAPPING_POLICIES"): null;
    		if(policyIds != null && !policyIds.isEmpty()) {
    			setSchedulerPolicyMapping(policyIds, obj, newSchId);
    		}
    		// A notification row is added only when at least one of the two flags is true. Both
    		// flags default to false when absent.
    		Boolean notifyAdmin = scheduleProps.has("NOTIFY_ADMIN")? scheduleProps.getBoolean("NOTIFY_ADMIN"): false;
    		Boolean notifyManager = scheduleProps.has("NOTIFY_MANAGER")? scheduleProps.getBoolean("NOTIFY_MANAGER"): false;
    		if(notifyAdmin || notifyManager) {
    			setSchedulerNotification(scheduleProps, obj, newSchId);    			
    		}
    		// One add persists the Schedule, timing, task, domain, mapping and notification rows
    		// together.
    		CommonUtil.getPersistence().add(obj);
    	} catch (Exception e) {
			e.printStackTrace();
			newSchId = new Long(-1);
		}
    	return newSchId;
    }
    
    /**
     * Adds a Schedule row, one timing row and the task rows to obj without saving them. It returns
     * the SCHEDULE_ID read back from the Schedule row after addRow, or -1 if a failure comes
     * before that point. A failure after that point is printed, and the ID is still returned even
     * though some rows may be missing.
     */
    public static Object addSchedule(DataObject obj, JSONObject scheduleProps, Long taskId){
        Object scheduleId = new Long(-1);
        try {
        	Row scheduleRow = new Row("Schedule");
        	scheduleRow.set("SCHEDULE_NAME", scheduleProps.getString("SCHEDULE_NAME"));
        	String desc = scheduleProps.getString("DESCRIPTION");
        	// DESCRIPTION is cut to its first 150 characters. The shortened text is written back
        	// into scheduleProps, so the caller's object changes as well.
        	if(desc.length() > 150) {
        		desc = desc.substring(0, 150);
        		scheduleProps.put("DESCRIPTION", desc);
        	}
        	scheduleRow.set("DESCRIPTION", desc);
        	obj.addRow(scheduleRow);
        	// The ID is read only after addRow, because adding the row to the DataObject is what
        	// fills in its generated SCHEDULE_ID.
        	scheduleId = scheduleRow.get("SCHEDULE_ID");
        	// The stored time is in Hours unless a minute part is given. Example: TIME_OF_DAY 2
        	// with MINS_OF_HOUR 30 gives 2*60+30 = 150 in Minutes, while MINS_OF_HOUR 0 keeps 2 in
        	// Hours. getLong throws when either key is missing, so both keys are required.
        	String unitOfTime = "Hours";
    		Long timeOfDay = scheduleProps.getLong("TIME_OF_DAY");
    		Long minOfHour = scheduleProps.getLong("MINS_OF_HOUR");
    		if( (minOfHour != null) && (!(minOfHour.equals(0L))) ) {
				timeOfDay = (timeOfDay * 60) + minOfHour;
				unitOfTime = "Minutes";
    		}
        	// SCHEDULE_TYPE is compared without regard to case. "hourly" gives a Periodic row, and
        	// every other value gives a Calendar row: weekly, monthly, or Daily for anything else.
        	String type = scheduleProps.getString("SCHEDULE_TYPE");
        	if(type.equalsIgnoreCase("hourly")) {
        		// For hourly schedules, TIME_OF_DAY becomes the repeat period, for example every 2
        		// Hours or every 150 Minutes.
        		Row periodicRow = new Row("Periodic");
        		periodicRow.set("SCHEDULE_ID", scheduleId);
        		periodicRow.set("TIME_PERIOD", timeOfDay);
        		periodicRow.set("UNIT_OF_TIME", unitOfTime);
        		obj.addRow(periodicRow);
        	}
        	else {
        		Row calendarRow = new Row("Calendar");
            	calendarRow.set("SCHEDULE_ID", scheduleId);
            	calendarRow.set("TIME_OF_DAY", timeOfDay);
            	calendarRow.set("UNIT_OF_TIME", unitOfTime);
            	if(type.equalsIgnoreCase("weekly")) {
            		// DAY_OF_WEEK is required for weekly schedules and DATE_OF_MONTH for monthly
            		// ones. getInt throws when the key is missing.
            		calendarRow.set("DAY_OF_WEEK", Integer.valueOf(scheduleProps.getInt("DAY_OF_WEEK")));
            		calendarRow.set("REPEAT_FREQUENCY", "Weekly");
            	}
            	else if(type.equalsIgnoreCase("monthly")) {
            		calendarRow.set("DATE_OF_MONTH", Integer.valueOf(scheduleProps.getInt("DATE_OF_MONTH")));
            		calendarRow.set("REPEAT_FREQUENCY", "Monthly");
            	}
            	else {
            		calendarRow.set("REPEAT_FREQUENCY", "Daily");
            	}
            	obj.addRow(calendarRow);
        	}
        	// The task rows must come after the timing row, because addScheduledTask computes the
        	// first run time from the Calendar or Periodic row already in obj.
        	addScheduledTask(obj, scheduleId, taskId, scheduleProps);
        } catch (Exception e) {
			e.printStackTrace();
		}
    	return scheduleId;
    }
    
    /**
     * Adds the Scheduled_Task and Task_Input rows for the schedule and task pair, plus optional
     * Default_Task_Input variables. Scheduled_Task ADMIN_STATUS is always set to 3. Task_Input
     * takes ADMIN_STATUS from scheduleProps, which must contain it or the method stops after the
     * Scheduled_Task row.
     */
    public static void addScheduledTask(DataObject obj, Object scheduleId, Long taskId, JSONObject scheduleProps) {
    	try {
    		Row scheduledTask = new Row("Scheduled_Task");
    		scheduledTask.set("SCHEDULE_ID", scheduleId);
    		scheduledTask.set("TASK_ID", taskId);
    		scheduledTask.set("TRANSACTION_TIME", new Integer(-1));
    		// SKIP_MISSED_SCHEDULE defaults to false when the key is absent.
    		Boolean skipMissedSchedule = scheduleProps.has("SKIP_MISSED_SCHEDULE") ? scheduleProps.getBoolean("SKIP_MISSED_SCHEDULE") : Boolean.FALSE;
    		scheduledTask.set("SKIP_MISSED_SCHEDULE", skipMissedSchedule);
    		scheduledTask.set("ADMIN_STATUS", new Integer(3));
    		scheduledTask.set("AUDIT_FLAG", Boolean.valueOf(true));
    		obj.addRow(scheduledTask);
    		
    		Row taskInput = new Row("Task_Input");
    		taskInput.set("SCHEDULE_ID", scheduleId);
    		taskInput.set("TASK_ID", taskId);
    		taskInput.set("ADMIN_STATUS", Integer.valueOf(scheduleProps.getInt("ADMIN_STATUS")));
    		// The next run time is computed from the timing rows already in obj and stored on
    		// Task_Input as SCHEDULE_TIME.
    		Long time = ScheduleUtil.calculateNextScheduleTime(obj, new Long(-1), false);
    		taskInput.set("SCHEDULE_TIME", new Timestamp(time));
    		obj.addRow(taskInput);
    		// DEFAULT_TASK_PROPS is optional, and it is skipped when present but JSON null.
    		if (scheduleProps.has("DEFAULT_TASK_PROPS") && !scheduleProps.isNull("DEFAULT_TASK_PROPS")) {
        		JSONObject defaultTaskProps = scheduleProps.getJSONObject("DEFAULT_TASK_PROPS");
        		// The Task_Input row's generated INSTANCE_ID is put into the caller's
        		// DEFAULT_TASK_PROPS object. setDefaultTaskInput uses it as every variable row's
        		// INSTANCE_ID, and also stores it as a variable row named INSTANCE_ID.
        		defaultTaskProps.put("INSTANCE_ID", (Object)(taskInput.get("INSTANCE_ID")));
				setDefaultTaskInput(defaultTaskProps,obj);
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Deletes rows matching the SCHEDULE_ID criterion only when a Schedule row with that ID
     * exists, so an unknown ID does nothing. Errors are printed and swallowed.
     */
    public static void deleteScheduler( Long scheduleId){
        try {
            Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);
            DataObject o = CommonUtil.getPersistence().get("Schedule", crit);
            if(!o.isEmpty()) {
                CommonUtil.getPersistence().delete(crit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the TASK_ID of the TaskEngine_Task row whose CLASS_NAME matches. It returns null
     * when no row matches or the lookup throws, because the failing row access lands in the catch.
     */
    public static Long getTaskID(String className) {
        Long taskId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "CLASS_NAME"), className, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
            Row r = dataObj.getRow("TaskEngine_Task");
            taskId = (Long) r.get("TASK_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskId;
    }
    
    /**
     * For each domain named in json that is also a key of the DOMAIN_PROPS request parameter, adds
     * an SSPSchedulerReportOUs row and SSPSchRepObjects rows that carry its CONFIG_ID. Objects
     * come from the first source present: DOMAIN_SELECTED_OUS_GROUPS in the domain's props, then
     * the <domain>_OULIST parameter values, then the single parameter named after the domain.
     * Computers are added on top of that. A failure stops the loop, but rows already added stay in
     * obj.
     */
    public static void setSchedulerDomainsAndOUs(HttpServletRequest request, DataObject obj, Object scheduleId, JSONArray json) {
    	try {
    		// DOMAIN_PROPS must be JSON text keyed by domain name. If the text cannot be parsed,
    		// the constructor throws and no domain rows are added.
    		JSONObject domainProps = new JSONObject(request.getParameter("DOMAIN_PROPS"));
    		// ACCOUNT_TYPE is read only for the computer check further down. That check looks at
    		// it only when the domain's _COMPLIST parameter is non-empty.
    		String[] repIds = request.getParameterValues("ACCOUNT_TYPE");
			for(int i=0; i<json.length(); i++)
			{
				String domainName = json.getString(i);
				// Domains that have no entry in DOMAIN_PROPS are skipped without any row.
				if(domainProps.has(domainName))
				{
					//to add scheduler for domain
					JSONObject domainParams = domainProps.getJSONObject(domainName);
					Row r = new Row("SSPSchedulerReportOUs");
					r.set("SCHEDULE_ID", scheduleId);
					r.set("DOMAIN_NAME", domainName);
					// The request key DONT_INHERIT_OUs maps to the column DONT_INHERIT_OUS. When
					// the key is absent, the column is left unset, and getDontInheritOUsList then
					// does not list the domain.
					if(domainParams.has("DONT_INHERIT_OUs")) {
						r.set("DONT_INHERIT_OUS", Boolean.valueOf(domainParams.getBoolean("DONT_INHERIT_OUs")));
					}
					obj.addRow(r);
					//to add OUs and Groups for domain
					if(domainParams.has("DOMAIN_SELECTED_OUS_GROUPS")) { 
						JSONObject grpsJson = domainParams.getJSONObject("DOMAIN_SELECTED_OUS_GROUPS");
						// Groups are processed before OUs. OBJECT_CLASS is stored upper-cased as
						// GROUP or OU. A group's OBJECT_VALUE is its OBJECT_GUID and an OU's is
						// its DISTINGUISHED_NAME.
						String[] objTypeArr = {"group", "ou"};
						for(String objType : objTypeArr) {
							if(grpsJson.has(objType)) {
								JSONArray grpObj = grpsJson.getJSONArray(objType);
								for (int it = 0; it < grpObj.length(); it++) {
									Row grpRow = new Row("SSPSchRepObjects");
									JSONObject props = grpObj.getJSONObject(it);
									// CONFIG_ID is read from the domain row after its addRow, so
									// each object row points at the generated ID of its domain
									// row.
									grpRow.set("CONFIG_ID", r.get("CONFIG_ID"));
									grpRow.set("OBJECT_CLASS", objType.toUpperCase());
									if(objType.equalsIgnoreCase("OU")) {
										grpRow.set("OBJECT_VALUE", props.get("DISTINGUISHED_NAME"));
									}
									else if(objType.equalsIgnoreCase("GROUP")) {
										grpRow.set("OBJECT_VALUE", props.get("OBJECT_GUID"));
									}
									obj.addRow(grpRow);
								}
							}
						}
					}//end to add OUs and Groups
					else if(request.getParameter(domainName+"_OULIST") != null)
					{
						// Each OU value in the multi-valued parameter is URI-decoded before it is
						// stored.
						String oulist[] = request.getParameterValues(domainName+"_OULIST");
						for(int j=0; j<oulist.length; j++)
						{
							Row ouRow = new Row("SSPSchRepObjects");
							ouRow.set("CONFIG_ID", r.get("CONFIG_ID"));
							ouRow.set("OBJECT_CLASS", "OU");
							ouRow.set("OBJECT_VALUE", StringUtil.decodeURIComponent(oulist[j]));
							obj.addRow(ouRow);
						}
					}
					else
					{
						// Fallback when neither selected objects nor an OU list is given: one OU
						// row whose value is the decoded parameter named exactly after the domain.
						Row ouRow = new Row("SSPSchRepObjects");
						ouRow.set("CONFIG_ID", r.get("CONFIG_ID"));
						ouRow.set("OBJECT_CLASS", "OU");
						ouRow.set("OBJECT_VALUE", StringUtil.decodeURIComponent(request.getParameter(domainName)));
						obj.addRow(ouRow);
					}
					// Computers are stored only when <domain>_COMPLIST is non-empty and
					// ACCOUNT_TYPE includes the service-accounts report ID.
					if(!StringUtil.isEmpty(request.getParameter(domainName+"_COMPLIST")) && Arrays.asList(repIds).contains(SERVICE_ACCOUNTS_REP_ID.toString())) {
						// The list is HTML-unescaped, then URL-decoded as UTF-8, then parsed as
						// JSON. The keys of its "computer" object, each URI-decoded again, become
						// the OBJECT_VALUE entries; the values of that object are not read.
						String compList = StringUtil.htmlUnescape(request.getParameter(domainName+"_COMPLIST"));
						JSONObject compsJson = new JSONObject(URLDecoder.decode(compList, "UTF-8"));
						String objType = "computer";
						if(compsJson.has(objType)) {
							JSONObject grpObj = compsJson.getJSONObject(objType);
							Iterator objIterator = grpObj.keys();
							while (objIterator.hasNext()) {
								Row compRow = new Row("SSPSchRepObjects");
								compRow.set("CONFIG_ID", r.get("CONFIG_ID"));
								compRow.set("OBJECT_CLASS", objType.toUpperCase());
								compRow.set("OBJECT_VALUE", StringUtil.decodeURIComponent((String) objIterator.next()));
								obj.addRow(compRow);
							}
						}
					}
				}
			}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Adds one SSPSchedulerReportMapping row per element. Each element must be a Long, or the cast
     * throws and the remaining IDs are skipped.
     */
    public static void setSchedulerReportsMapping(ArrayList reportIds, DataObject obj, Object scheduleId) {
    	try {
    		for(int i=0; i<reportIds.size(); i++) {
    			Long reportId = (Long) reportIds.get(i);
    			Row reportMapRow = new Row("SSPSchedulerReportMapping");
    			reportMapRow.set("SCHEDULE_ID", scheduleId);
    			reportMapRow.set("REPORT_ID", reportId);
    			obj.addRow(reportMapRow);
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Adds one SSPSchedulerPolicyMapping row per element, which must be a Long. A cast failure
     * ends the loop early.
     */
    public static void setSchedulerPolicyMapping(ArrayList policyIds, DataObject obj, Object scheduleId) {
    	try {
    		for(int i=0; i<policyIds.size(); i++) {
    			Long policyId = (Long) policyIds.get(i);
    			Row policyMapRow = new Row("SSPSchedulerPolicyMapping");
    			policyMapRow.set("SCHEDULE_ID", scheduleId);
    			policyMapRow.set("POLICY_ID", policyId);
    			obj.addRow(policyMapRow);
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Fills an SSPSchedulerNotification row by column name. Each column whose name is also a key
     * in props takes that value, and SCHEDULE_ID is always replaced with the new schedule's ID.
     * Columns with no matching key are left unset, so the row mirrors whatever notification fields
     * the caller supplied.
     */
    public static void setSchedulerNotification(JSONObject props, DataObject obj, Object scheduleId) {
    	try {
    		Row r = new Row("SSPSchedulerNotification");
			List columnList = r.getColumns();
			for (Object object : columnList) {
				String cName = (String) object;
				Object cVal = props.has(cName) ? props.get(cName) : null;
				if("SCHEDULE_ID".equals(cName)){
					cVal = scheduleId;
				}
				if(cVal != null) {
					r.set(cName, cVal);
				}				
			}
    		obj.addRow(r);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Adds one Default_Task_Input row per key. Every row gets the INSTANCE_ID held in the same
     * map, and the INSTANCE_ID key itself becomes a variable row too. Values are stored as the
     * objects found in the map.
     */
    public static void setDefaultTaskInput(JSONObject defaultTaskProps, DataObject obj){
    	try {
    		Iterator keys = defaultTaskProps.keys();
			while (keys.hasNext()) {
    			Row defaultTaskInput = new Row("Default_Task_Input");
    			String propertyName = (String) keys.next();
    			defaultTaskInput.set("INSTANCE_ID", (defaultTaskProps.get("INSTANCE_ID")));
    			defaultTaskInput.set("VARIABLE_NAME", propertyName);
    			defaultTaskInput.set("VARIABLE_VALUE", defaultTaskProps.get(propertyName));
    			obj.addRow(defaultTaskInput);
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns true only when asyncSchedulers has an entry for the ID and it equals the class name.
     * When className is null or empty, the class is looked up from the schedule's task first. In
     * every other case the entry is removed, even when none existed, and false is returned. A
     * stale or mismatched entry is therefore cleared by the first check that does not match it.
     */
    public boolean isSchedulerRunning(String scheduleId, String className) {
    	boolean isRunning = false;
    	synchronized (asyncSchedulers) {
    	try {
			if(asyncSchedulers.has(scheduleId.toString())) {
				// With no class name given, it is resolved through Scheduled_Task to
				// TaskEngine_Task CLASS_NAME. It stays null or empty if that lookup finds nothing.
				if(className==null || (className != null && className.equals(""))) {
					Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
					DataObject taskDO = CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(new String[]{"TaskEngine_Task", "Scheduled_Task"})), crit);
					if(!taskDO.isEmpty()) {
						Row r = taskDO.getRow("TaskEngine_Task");
						if(r!=null) {
							className = r.get("CLASS_NAME").toString();
						}
					}
				}
				// This early return is the only path that keeps the entry. It also skips the
				// removal below.
				if(asyncSchedulers.getString(scheduleId.toString()).equals(className)) {
					return true;
				}
			}
			removeAsyncSchedulerEntry(scheduleId);
		} catch (Exception e) {
			e.printStackTrace();
			isRunning = false;
		}
    	}
    	return isRunning;
    }
    
    /**
     * Removes the entry for the ID, or does nothing if there is none. It takes the map's lock
     * itself, so it can also be called from outside run.
     */
    public void removeAsyncSchedulerEntry(String scheduleId) {
    	try {
    		synchronized (asyncSchedulers) {
    		if(asyncSchedulers.has(scheduleId)) {
    			asyncSchedulers.remove(scheduleId);
    		}
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Fills props for one schedule and returns the same object. fillDefaultTaskInput must run
     * before fillSchedulerDomainsAndOUs, which reads inputParams. fillSchedulerReportsMapping runs
     * last because it builds per-domain file names from SCHEDULED_DOMAINS. NOTIFY_ADMIN and
     * NOTIFY_MANAGER are not set by the earlier helpers, so the caller's props supply them.
     */
    public static JSONObject getSchedulerProps(Long scheduleId, JSONObject props) {
		try {
			fillSchedulerDetails(scheduleId, props);
			fillDefaultTaskInput(scheduleId, props);
			fillSchedulerDomainsAndOUs(scheduleId, props);
			fillSchedulerPolicyMapping(scheduleId, props);
			String notifyAdmin = props.has("NOTIFY_ADMIN") ? props.getString("NOTIFY_ADMIN") : null;
			String notifyManager = props.has("NOTIFY_MANAGER") ? props.getString("NOTIFY_MANAGER") : null;
			// Only the string "true" counts as set. When either flag is set, the stored
			// notification columns are copied into props.
			if("true".equals(notifyAdmin) || "true".equals(notifyManager)) {
				fillSchedulerNotification(scheduleId, props);				
			} else {
				// With no notification configured, EMAIL_ID is filled in from the mail server
				// settings' ADMIN_MAIL_ID, if one is present.
				Properties mailProp = ServerUtil.getMailServerSettings();
				if(mailProp.get("ADMIN_MAIL_ID") != null) {
					props.put("EMAIL_ID", (String) mailProp.get("ADMIN_MAIL_ID"));
				}
			}
			fillSchedulerReportsMapping(scheduleId, props);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Reverses addSchedule. A Periodic row gives hourly. Otherwise the Calendar row decides:
	 * DAY_OF_WEEK other than -1 gives weekly, then DATE_OF_MONTH other than -1 gives monthly, and
	 * anything else gives daily. Minute-based times are split back into TIME_OF_DAY and
	 * MINS_OF_HOUR. If a step throws, filling stops and the keys already set stay in props.
	 */
	public static void fillSchedulerDetails(Long scheduleId, JSONObject props) {
		try {
			Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = CommonUtil.getPersistence().get("Schedule", crit);
			Row row = obj.getFirstRow("Schedule");
			props.put("SCHEDULE_NAME", (String)row.get("SCHEDULE_NAME"));
			props.put("DESCRIPTION", (String)row.get("DESCRIPTION"));
			crit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
			obj = CommonUtil.getPersistence().get("Periodic", crit);
			if(!obj.isEmpty()) {
				row = obj.getFirstRow("Periodic");
				// Example: a Periodic TIME_PERIOD of 90 in Minutes gives TIME_OF_DAY 1 and
				// MINS_OF_HOUR 30. In Hours, only TIME_OF_DAY is set and MINS_OF_HOUR is left out.
				if("Minutes".equalsIgnoreCase((String)row.get("UNIT_OF_TIME"))) {
					props.put("TIME_OF_DAY", (((Long)row.get("TIME_PERIOD"))/60));
					props.put("MINS_OF_HOUR", (((Long)row.get("TIME_PERIOD"))%60));
				}else {
					props.put("TIME_OF_DAY", (Object)row.get("TIME_PERIOD"));
				}
				props.put("SCHEDULE_TYPE", "hourly");
			}
			else {
				crit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
				obj = CommonUtil.getPersistence().get("Calendar", crit);
				row = obj.getFirstRow("Calendar");
				
				// Calendar times stored in Minutes are split back: 150 gives TIME_OF_DAY 2 and
				// MINS_OF_HOUR 30, the same way as Periodic times above.
				if("Minutes".equalsIgnoreCase((String)row.get("UNIT_OF_TIME"))) {
					props.put("TIME_OF_DAY", (((Long)row.get("TIME_OF_DAY"))/60));
					props.put("MINS_OF_HOUR", (((Long)row.get("TIME_OF_DAY"))%60));
				}else {
					props.put("TIME_OF_DAY", (Object)row.get("TIME_OF_DAY"));					
				}

				
				Integer dayOfWeek = (Integer)row.get("DAY_OF_WEEK");
				Integer dateOfMonth = (Integer)row.get("DATE_OF_MONTH");
				// Weekly is checked first, so a row with both fields other than -1 reads back as
				// weekly.
				if(dayOfWeek.intValue() != -1) {
					props.put("DAY_OF_WEEK", (Object)dayOfWeek);
					props.put("SCHEDULE_TYPE", "weekly");
				}
				else if(dateOfMonth.intValue() != -1) {
					props.put("DATE_OF_MONTH", (Object)dateOfMonth);
					props.put("SCHEDULE_TYPE", "monthly");
				}
				else {
					props.put("SCHEDULE_TYPE", "daily");
				}
			}
			// NEXT_SCHEDULE_TIME and ADMIN_STATUS come from Task_Input. Both are left unset when
			// the schedule has no Task_Input row.
			crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
    		obj = CommonUtil.getPersistence().get("Task_Input", crit);
    		if(!obj.isEmpty()) {
    			row = obj.getFirstRow("Task_Input");
    			props.put("NEXT_SCHEDULE_TIME", (Timestamp)row.get("SCHEDULE_TIME"));
    			props.put("ADMIN_STATUS", (Integer)row.get("ADMIN_STATUS"));
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the schedule's task variables by joining Default_Task_Input to Task_Input on
	 * INSTANCE_ID and filtering on SCHEDULE_ID. It always puts an inputParams object, which may be
	 * empty, unless the query fails. A repeated VARIABLE_NAME keeps the last value read.
	 */
	public static void fillDefaultTaskInput(Long scheduleId, JSONObject props) {
		try {
			SelectQuery query = new SelectQueryImpl(new Table("Default_Task_Input"));
			query.addJoin(new Join(new Table("Default_Task_Input"), new Table("Task_Input"), new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"}, 2));
			Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("Default_Task_Input", "INSTANCE_ID"));
			query.addSelectColumn(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"));
			query.addSelectColumn(Column.getColumn("Default_Task_Input", "VARIABLE_VALUE"));
			DataObject obj = CommonUtil.getPersistence().get(query);
			JSONObject inputParams = new JSONObject();
			Iterator it = obj.getRows("Default_Task_Input");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String key = (String)r.get("VARIABLE_NAME");
				String value = (String)r.get("VARIABLE_VALUE");
				inputParams.put(key, value);
			}
			props.put("inputParams", inputParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works in two modes. Dashboard schedules, marked by inputParams UpdateDashBoard equal to
	 * "true", map every configured domain to its default naming context and ignore stored objects.
	 * Other schedules build DOMAIN_VS_OUS, DOMAIN_VS_COMPUTERS and, only when props has
	 * GROUP_SELECTION, DOMAIN_VS_GROUPS from stored rows, then resolve computer GUIDs to names.
	 */
	public static void fillSchedulerDomainsAndOUs(Long scheduleId, JSONObject props) {
		try {
			// getJSONObject throws when inputParams is absent, which aborts the whole method. That
			// is why fillDefaultTaskInput has to run first.
			JSONObject inputs = props.getJSONObject("inputParams");
			JSONObject domainDispNames = new JSONObject();
			boolean dashBoardScheduler = ((inputs != null) && inputs.has("UpdateDashBoard") && "true".equals(inputs.get("UpdateDashBoard")));
			
			// DOMAIN_VS_DONTINHERITOUS is set before the mode branch, so both modes carry it.
			JSONArray domainVsDontInheritOUs = getDontInheritOUsList(scheduleId);
			props.put("DOMAIN_VS_DONTINHERITOUS", domainVsDontInheritOUs);
			
			// The dashboard mode returns early, so the computer details below are never filled for
			// such schedules.
			if(dashBoardScheduler) {
				JSONObject domains = DomainHandler.getConfiguredDomains();
				Hashtable domainVsItems = new Hashtable();
				List<String> domainList = new ArrayList<String>();				
				Iterator domainIterator = domains.keys();
				while (domainIterator.hasNext()) {
					String distinName = (String) domainIterator.next();
					JSONObject p = (JSONObject)domains.get(distinName);
					String domainName = p.optString("DOMAIN_NAME");
					String defaultNamingContext = p.optString("DEFAULT_NAMING_CONTEXT");
					ArrayList itemList = new ArrayList();
					itemList.add(defaultNamingContext);
					domainVsItems.put(domainName, itemList);
					domainList.add(domainName);
				}
				props.put("DOMAIN_VS_OUS", domainVsItems);
				props.put("SCHEDULED_DOMAINS", domainList);
				return;
			}
			
			String[] objClsArray = {"OU", "GROUP", "COMPUTER"};
			String[] keyArray = {"DOMAIN_VS_OUS", "DOMAIN_VS_GROUPS", "DOMAIN_VS_COMPUTERS"};
			Criteria schCrit = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, 0);
			// Both tables are fetched once. Each class pass then filters the object rows in memory
			// by CONFIG_ID and OBJECT_CLASS.
			DataObject sObj = CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(new String[]{"SSPSchedulerReportOUs","SSPSchRepObjects"})), schCrit);
			for (int i=0; i<objClsArray.length; i++) {
				Hashtable domainVsItems = new Hashtable();
				List<String> domainList = new ArrayList<String>();
				List<String> domainDispList = new ArrayList<String>();
				ArrayList itemList = new ArrayList();
				String objClass = objClsArray[i];
				String propKey = keyArray[i];
				// The GROUP pass runs only when props has GROUP_SELECTION. The OU and COMPUTER
				// passes always run.
				if(props.has("GROUP_SELECTION") || (!objClass.equalsIgnoreCase("GROUP"))) {
					Iterator iterator = sObj.getRows("SSPSchedulerReportOUs");
					while(iterator.hasNext()) {
						Row r = (Row) iterator.next();
						String domainName = (String)r.get("DOMAIN_NAME");
						Criteria c = new Criteria(Column.getColumn("SSPSchRepObjects", "CONFIG_ID"), r.get("CONFIG_ID"), 0);
						c = c.and(new Criteria(Column.getColumn("SSPSchRepObjects", "OBJECT_CLASS"), objClass, 0, false));
						Iterator it = sObj.getRows("SSPSchRepObjects", c);
						while(it.hasNext()) {
							Row objRow = (Row) it.next();
							String uniqueId = (String) objRow.get("OBJECT_VALUE");
							// Items are collected until a new domain appears, then stored under
							// the previous domain. Example: rows A(OU1), A(OU2), B(OU3) give
							// A:[OU1,OU2] and B:[OU3]. Each domain's rows are expected to be
							// contiguous; a repeated domain that is not adjacent adds its items to
							// the most recently added domain. Domains with no objects of this
							// class are not added here.
							if(!domainList.contains(domainName)) {
								if(itemList.size() > 0){
									domainVsItems.put(domainList.get(domainList.size()-1), itemList);
								}
								domainList.add(domainName);
								itemList = new ArrayList();
							}
							itemList.add(uniqueId);
						}
					}
					// Flushes the last domain's items, which the loop never stores because no
					// further domain follows it.
					if(itemList.size()>0) {
						domainVsItems.put(domainList.get(domainList.size()-1), itemList);
					}
					props.put(propKey, domainVsItems);
					// Adds the domains already listed in SCHEDULED_DOMAINS by the caller or an
					// earlier pass that have no items of this class. Their display names come from
					// DomainHandler and are cached in domainDispNames across passes. Only domains
					// appended here get a display name.
					if(props.has("SCHEDULED_DOMAINS")) {
						JSONArray domList = props.getJSONArray("SCHEDULED_DOMAINS");
						for(int j=0; j<domList.length(); j++) {
							if(!domainList.contains(domList.get(j))) {
								if(!domainDispNames.has(domList.getString(j))) {
									domainDispNames.put(domList.getString(j), DomainHandler.getDomainData("DOMAIN_NAME", domList.getString(j), "DOMAIN_DISPLAY_NAME"));
								}
								domainDispList.add(domainDispNames.getString(domList.getString(j)));
								domainList.add(domList.getString(j));
							}
						}
					}
					// Both keys are overwritten on each pass. SCHEDULED_DOMAINS ends as the union
					// over the passes that ran. SCHEDULED_DOMAINS_DISP_NAME holds only the names
					// appended in the last pass.
					props.put("SCHEDULED_DOMAINS", domainList);
					props.put("SCHEDULED_DOMAINS_DISP_NAME", domainDispList);
				}
			}
			
			// For each domain with stored computer GUIDs, one query on that domain's computer
			// table fetches all of them. The matches become OBJECT_GUID, OBJECT_NAME and
			// OBJECT_CLASS entries under DOMAIN_VS_COMPDETAILS, and domains with no matching rows
			// are left out.
			JSONObject domainVsComps = props.getJSONObject("DOMAIN_VS_COMPUTERS");
			JSONObject domainVsItemDetails = new JSONObject();
			if(domainVsComps != null) {
				
				Iterator keys = domainVsComps.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					ArrayList guidList = (ArrayList)domainVsComps.get(key);
					String table = DomainUtil.getDomainComputerTableName(key);
					Criteria crit = new Criteria(Column.getColumn(table, "OBJECT_GUID"), guidList.toArray(new String[guidList.size()]), 8);
					DataObject compDO = CommonUtil.getPersistence().get(table, crit);
					
					if (!compDO.isEmpty()) {
						Iterator compIterator = compDO.getRows(table);
						ArrayList computerList = new ArrayList();
						while (compIterator.hasNext()) {
							JSONObject itemDetails = new JSONObject();
							Row compRow = (Row) compIterator.next();
							itemDetails.put("OBJECT_GUID", (String)compRow.get("OBJECT_GUID"));
							itemDetails.put("OBJECT_NAME", (String)compRow.get("NAME"));
							itemDetails.put("OBJECT_CLASS", "computer");
							computerList.add(itemDetails);
						}
						domainVsItemDetails.put(key, computerList);
					}
				}
				props.put("DOMAIN_VS_COMPDETAILS", domainVsItemDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts SCHEDULED_POLICY_IDS only when the schedule has at least one policy mapping row.
	 * Otherwise the key stays absent.
	 */
	public static void fillSchedulerPolicyMapping(Long scheduleId, JSONObject props) {
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping", crit);
			if(!obj.isEmpty()) {
				ArrayList policyIds = new ArrayList();
				Iterator iterator = obj.getRows("SSPSchedulerPolicyMapping");
				while (iterator.hasNext()) {
					Row r = (Row) iterator.next();
					policyIds.add((Long)r.get("POLICY_ID"));
				}
				props.put("SCHEDULED_POLICY_IDS", policyIds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every column of the stored notification row into props, SCHEDULE_ID included.
	 * Existing keys with the same names, such as the notify flags, are overwritten with the stored
	 * values.
	 */
	public static void fillSchedulerNotification(Long scheduleId, JSONObject props) {
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPSchedulerNotification", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerNotification", crit);
			if(!obj.isEmpty()) {
				Row r = obj.getRow("SSPSchedulerNotification");
				List columnList = r.getColumns();
				for (Object object : columnList) {
					String cN = (String) object;
					props.put(cN, (Object)r.get(cN));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets SCHEDULED_REPORT_IDS and EXPORT_REPORT_NAMES. When SCHEDULED_DOMAINS is known and the
	 * report is not in USER_ATTEMPTS_IDS, it adds one name per domain of the form name_domain,
	 * plus a lower-cased extension when FILE_FORMAT is set. Example: report R, domains d1 and d2,
	 * FILE_FORMAT "CSV" give R_d1.csv and R_d2.csv.
	 */
	public static void fillSchedulerReportsMapping(Long scheduleId, JSONObject props) {
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPSchedulerReportMapping", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerReportMapping", crit);
			if(!obj.isEmpty()) {
				ArrayList repIds = new ArrayList();
				ArrayList repNames = new ArrayList();
				Iterator iterator = obj.getRows("SSPSchedulerReportMapping");
				while (iterator.hasNext()) {
					Row r = (Row) iterator.next();
					// REPORT_ID is read as an Integer here, and its string form is used for the
					// name lookup and the USER_ATTEMPTS_IDS check.
					Integer repId =(Integer)r.get("REPORT_ID");
					repIds.add(repId);
					String reportName = ReportHandler.getSSPReportName(repId.toString());
					if(props.has("SCHEDULED_DOMAINS") && !USER_ATTEMPTS_IDS.contains(repId.toString())) {
						JSONArray domains = props.getJSONArray("SCHEDULED_DOMAINS");
						for(int i=0;i<domains.length();i++) {
							StringBuffer reportAttachName = new StringBuffer(reportName);
							String domainName = domains.getString(i);
							reportAttachName.append("_").append(domainName);
							if (props.has("FILE_FORMAT")) {
								String fileFormat = props.get("FILE_FORMAT").toString().toLowerCase();
								// Any format text containing "csv" is shortened to plain "csv".
								// Other formats keep their lower-cased text, for example "PDF"
								// becomes "pdf".
								if (fileFormat.indexOf("csv") != -1) {
									fileFormat = "csv";
								}
								reportAttachName.append(".").append(fileFormat);
							}
							repNames.add(reportAttachName.toString());
						}
					}
					else {
						repNames.add(reportName.toString());
					}
				}
				props.put("SCHEDULED_REPORT_IDS", repIds);
				props.put("EXPORT_REPORT_NAMES", repNames);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Toggles ADMIN_STATUS on the schedule's Task_Input and Scheduled_Task rows together: 3
	 * becomes 4, and any other value becomes 3. Both rows are saved in one update. If either row
	 * is missing, the null row throws and nothing is saved.
	 */
	public static void enableDisable(Long scheduleId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
			Criteria schCrit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			// The query carries no criteria. The schedule's rows are picked from the result in
			// memory with crit and schCrit.
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"Task_Input","Scheduled_Task"}), Arrays.asList(new String[]{"Task_Input"}),(Criteria)null);
			if(!obj.isEmpty()) {
				Row r = obj.getRow("Task_Input",crit);
				int status = (Integer)r.get("ADMIN_STATUS");
				if(status == 3) {
					status = 4;
				}
				else {
					status = 3;
				}
				r.set("ADMIN_STATUS", Integer.valueOf(status));
				obj.updateRow(r);
				Row row = obj.getRow("Scheduled_Task", schCrit);
				row.set("ADMIN_STATUS", Integer.valueOf(status));
				obj.updateRow(row);
				CommonUtil.getPersistence().update(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the scheduled task's admin status to 4 through the task engine's SchedulerBean, using
	 * the task ID found in Task_Input. The ID is 0 when no Task_Input row exists.
	 */
	public static void disableScheduler(Long scheduleId) {
		long taskId = 0;
		try {
			taskId = getTaskId(scheduleId);
			SchedulerBean sB = new SchedulerBean();
			sB.setScheduledTaskAdminStatus(scheduleId, taskId, 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Returns the TASK_ID of the first Task_Input row for the schedule, or 0 when there is none or
     * the lookup fails.
     */
    public static long getTaskId(long scheduleId) {
    	long taskId = 0;
    	try {
    		Criteria c = new Criteria(new Column("TASK_INPUT", "SCHEDULE_ID"), scheduleId, 0);
    		DataObject obj = CommonUtil.getPersistence().get("TASK_INPUT", c);
    		if(!obj.isEmpty()) {
    			Row r = obj.getFirstRow("TASK_INPUT");
    			taskId = (Long)r.get("TASK_ID");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return taskId;
    }
	
	/**
	 * Returns true when a Schedule row other than scheduleId has the given name. When checking a
	 * name for a new schedule, pass an ID that no schedule has so that any match counts. Returns
	 * false on error.
	 */
	public static Boolean isSchedulerNameExist(Long scheduleId, String scheduleName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false);
			crit = crit.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 1));
			DataObject o = CommonUtil.getPersistence().get("Schedule", crit);
            if (!o.isEmpty()) {
                return true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*****
	* This method runs the scheduler's task asynchronously
	* unless it is already running.
	* @param java.lang.Long scheduleId 
	* @return java.lang.String   
	*/
	public String run(Long scheduleId) {
		// Returns "success", the already-started resource key, the failure key when no task class
		// is found, or an exception's message. The lookup, the running check, the start and the
		// recording of the entry all happen under the asyncSchedulers lock, so two concurrent
		// calls for one schedule cannot both start it. The entry is removed only by
		// removeAsyncSchedulerEntry, called directly or from isSchedulerRunning.
		String status = "success";
		try {
			synchronized (asyncSchedulers) {
			String className = "";
			Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			DataObject taskDO = CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(new String[]{"TaskEngine_Task", "Scheduled_Task"})), crit);
			if(!taskDO.isEmpty()) {
				Row r = taskDO.getRow("TaskEngine_Task");
				if(r!=null) {
					className = r.get("CLASS_NAME").toString();
				}
			}
			Properties taskProps = new Properties();
			// The task receives the schedule ID as its SCHEDULE_ID property.
			taskProps.setProperty("SCHEDULE_ID", scheduleId.toString());
			if(!className.equals("")) {
				if(!isSchedulerRunning(scheduleId.toString(), className)) {
					Scheduler s = (Scheduler)BeanUtil.lookup("Scheduler");
					s.executeAsynchronously(className, 10L, taskProps, (Row) null, new Integer(-1));
					// The entry is recorded only after the start call returns without throwing. A
					// failed start leaves no entry and returns the exception message.
					asyncSchedulers.put(scheduleId.toString(), className);
				}
				else { 
					status = "adssp.config.step.scheduler_already_started";
				}  
			} else { 
				status = "adssp.common.text.failure";
			} 			
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = e.getMessage();
		}
		return status;
	}
	
	/**
	 * Deletes only the schedule's SSPSchedulerReportOUs rows. The Schedule, timing and task rows
	 * are kept.
	 */
	public static void deleteScheduleDomainMapping(Long scheduleId) {
		try {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	* This method collects all the scheduler tasks with the given variable name and task name. 
	*/
	public static ArrayList getTaskSchedulers(String varName, String taskName) {	
		// Builds one Properties object per row of a joined query over the schedule, timing, task
		// and variable tables. It runs through RelationalAPI on its own connection, which is
		// closed in the finally block. The SCHEDULED_AT map holds the timing in the same split
		// hour and minute form as fillSchedulerDetails, but with different keys for hourly
		// minutes.
		ArrayList<Properties> scheduleConfigList = new ArrayList<Properties>();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery selQuery = new SelectQueryImpl(new Table("Schedule"));
			Join taskInputJoin = new Join("Schedule", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1);
			Join calendarJoin = new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1);
			Join periodicJoin = new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1);
			Join schTaskJoin = new Join("Schedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1);
			Join taskJoin = new Join("Scheduled_Task", "TaskEngine_Task", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 1);
			Join defTask = new Join("Task_Input","Default_Task_Input", new String[]{ "INSTANCE_ID" },new String[]{ "INSTANCE_ID" }, 1);
			selQuery.addJoin(taskInputJoin);
			selQuery.addJoin(calendarJoin);
			selQuery.addJoin(periodicJoin);
			selQuery.addJoin(schTaskJoin);
			selQuery.addJoin(taskJoin);
			selQuery.addJoin(defTask);
		    selQuery.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
	    	selQuery.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
	    	selQuery.addSelectColumn(new Column("Schedule", "DESCRIPTION"));
	    	selQuery.addSelectColumn(new Column("Calendar", "TIME_OF_DAY"));
	    	selQuery.addSelectColumn(new Column("Calendar", "DAY_OF_WEEK"));
	    	selQuery.addSelectColumn(new Column("Calendar", "DATE_OF_MONTH"));
	    	selQuery.addSelectColumn(new Column("Calendar", "REPEAT_FREQUENCY"));
	    	selQuery.addSelectColumn(new Column("Periodic", "TIME_PERIOD"));
	    	selQuery.addSelectColumn(new Column("Scheduled_Task", "ADMIN_STATUS"));
	    	selQuery.addSelectColumn(new Column("Scheduled_Task", "TASK_ID"));
	    	selQuery.addSelectColumn(new Column("TaskEngine_Task", "TASK_NAME"));
	    	selQuery.addSelectColumn(new Column("Default_Task_Input","VARIABLE_VALUE"));
	    	selQuery.addSelectColumn(new Column("Periodic", "UNIT_OF_TIME"));
	    	selQuery.addSelectColumn(new Column("Calendar", "UNIT_OF_TIME"));
	    	
	    	// The equality test on Default_Task_Input.VARIABLE_NAME keeps only schedules that have
	    	// a variable with this name and whose task is named taskName.
	    	Criteria crit = new Criteria(new Column("Default_Task_Input", "VARIABLE_NAME"), varName, 0);
	    	Criteria criteria = crit.and(new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskName, 0));
	    	selQuery.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selQuery, connection);
			while (dataSet.next()) {
				Properties taskProps = new Properties();
				taskProps.put("SCHEDULE_ID", (Long) dataSet.getValue("SCHEDULE_ID"));
				taskProps.put("SCHEDULE_NAME", (String) dataSet.getValue("SCHEDULE_NAME"));
				taskProps.put("DESCRIPTION", (String) dataSet.getValue("DESCRIPTION"));
				taskProps.put("TASK_ID", (Long) dataSet.getValue("TASK_ID"));
				HashMap prop = new HashMap();
				prop.put("DAY_OF_WEEK", (Integer) dataSet.getValue("DAY_OF_WEEK"));
				prop.put("DATE_OF_MONTH", (Integer) dataSet.getValue("DATE_OF_MONTH"));
				Long timePeriod = (Long) dataSet.getValue("TIME_PERIOD");
				prop.put("TIME_PERIOD", timePeriod);
				// A non-null Periodic TIME_PERIOD other than -1 marks an Hourly schedule. In
				// Minutes, 150 gives TIME_PERIOD 2 and HOURLY_MINS_OF_HOUR 30, the key names that
				// updateScheduler reads back.
				if(timePeriod!=null && timePeriod != -1) {
					prop.put("SCHEDULE_TYPE", "Hourly");
					if("Minutes".equalsIgnoreCase((String)dataSet.getValue(13))){//13 is Periodic's UNIT_OF_TIME; the column name is shared with Calendar
						prop.put("TIME_PERIOD", ((Long) dataSet.getValue("TIME_PERIOD"))/60);
						prop.put("HOURLY_MINS_OF_HOUR", ((Long) dataSet.getValue("TIME_PERIOD"))%60);
					}else{
						prop.put("TIME_PERIOD", ((Long) dataSet.getValue("TIME_PERIOD")));
					}
				} else {
					// For calendar schedules, SCHEDULE_TYPE is REPEAT_FREQUENCY exactly as stored,
					// such as Daily, Weekly or Monthly.
					prop.put("SCHEDULE_TYPE", (String) dataSet.getValue("REPEAT_FREQUENCY"));
					if("Minutes".equalsIgnoreCase((String)dataSet.getValue(14))){//14 is Calendar's UNIT_OF_TIME; the column name is shared with Periodic
						prop.put("TIME_OF_DAY", (Long) dataSet.getValue("TIME_OF_DAY") / 60);
						prop.put("MINS_OF_HOUR", (Long) dataSet.getValue("TIME_OF_DAY") % 60);
					}else{
						prop.put("TIME_OF_DAY", (Long) dataSet.getValue("TIME_OF_DAY"));
					}
				}
				taskProps.put("SCHEDULED_AT", prop);
				taskProps.put("SCHEDULE_STATUS", (Integer) dataSet.getValue("ADMIN_STATUS"));
				// The variable's value is used as the backup location. When it is null, the
				// absolute server.home path is used, with its first "\bin\" plus the next two
				// characters replaced by "\Backup". Example: C:\srv\bin\.. becomes C:\srv\Backup.
				// A path without that part is used unchanged.
				String backupLocation = (String) dataSet.getValue("VARIABLE_VALUE");	
				if(backupLocation == null)
				{
					backupLocation = (new File(System.getProperty("server.home"))).getAbsolutePath();
					backupLocation = backupLocation.replaceFirst("\\\\bin\\\\..", "\\\\Backup");
				}
				taskProps.put("BACKUP_LOCATION",backupLocation);
				scheduleConfigList.add(taskProps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection and the data set are closed in separate guarded blocks, so a failure
			// closing one does not skip the other.
			try {
				if(connection != null) {
					try {
						connection.close();
					}
					catch(final Exception e) {
						e.printStackTrace();
					}
					connection = null;
				}
				if(dataSet != null) {
					try {
						dataSet.close();
					}
				    catch(final Exception e) {
						e.printStackTrace();
					}
					dataSet = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return scheduleConfigList;
	}	
	
	/*
	* This method makes a directory with schedule name and date.
	* @param scheduleName, used for making directory with the reportName
	*/
	public static String makeDirectory(String scheduleName, String filePath) {

	   	// Returns filePath/reports/<date as MMMddyyyy>/<name without spaces><time as hh-mm-ss>. hh
	   	// is a 12-hour clock, so 3:05:09 PM gives ...03-05-09, and the month abbreviation follows
	   	// the default locale. An existing directory is reused. If creating it fails,
	   	// ../audit-data/reports/... relative to the working directory is tried, and that path is
	   	// returned whether or not it could be created. An exception returns an empty string.
	   	String dir = "";
	   	try{
			Long time = System.currentTimeMillis();
			Date date = new Date(time);
			String dateFormat = "MMMddyyyy";
			String timeFormat = "hh-mm-ss";

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
			String formattedCurrentDate = simpleDateFormat.format(date);
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(timeFormat);
			String formattedCurrentTime = simpleTimeFormat.format(date);
			scheduleName = scheduleName.replaceAll(" ", "");
			String tempDir = "reports" + File.separator + formattedCurrentDate + File.separator + scheduleName + formattedCurrentTime;
			dir = filePath + File.separator + tempDir;
			File f = new File(dir);			
			if(!f.exists()) {
				boolean isCustomDirCreated = f.mkdirs();
				if(!isCustomDirCreated) {
					dir =  ".." + File.separator + "audit-data" + File.separator + tempDir;
					f = new File(dir);
					if(!f.exists()) {
						f.mkdirs();
					}
				}
			}
	   }catch(Exception e)
	   {
		   e.printStackTrace();
	   }
	   return dir;
	}
	
	/**
	 * Stores the status text on the schedule's SSPSchedulerReportOUs rows for the domain, and adds
	 * a new row only when none exists.
	 */
	public static void updateScheduleStatus(String domName, Long scheduleId, String statusMsg)
	{
		try {
			// Existing rows for the schedule and domain are all updated in a single update before
			// returning. A new row carries only the ID, domain and status, with no
			// SSPSchRepObjects rows.
			Criteria crit = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, 0);
			crit = crit.and(new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"), domName, 0));
			DataObject sObj = CommonUtil.getPersistence().get("SSPSchedulerReportOUs", crit);
			if(!sObj.isEmpty()) {
				Iterator it = sObj.getRows("SSPSchedulerReportOUs");
				while(it.hasNext()) {
					Row sr = (Row) it.next();
					sr.set("LAST_SCHEDULE_STATUS",statusMsg);
					sObj.updateRow(sr);
				}
				CommonUtil.getPersistence().update(sObj);
				return;
			}
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("SSPSchedulerReportOUs");
			r.set("SCHEDULE_ID",scheduleId);
			r.set("DOMAIN_NAME",domName);
			r.set("LAST_SCHEDULE_STATUS",statusMsg);
			dObj.addRow(r);
			CommonUtil.getPersistence().add(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public static void populateTaskSchedulers(String domainName)
	{
		// Does nothing when SSPASConfiguration already has a row matching the AGENT_ID criterion.
		// Otherwise it adds an SSPASConfiguration row for each GINA schedule that exists and makes
		// sure the default custom values row is present.
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPASConfiguration", "AGENT_ID"), null, 1);
			DataObject dObj =  CommonUtil.getPersistence().get("SSPASConfiguration",crit);
			if(!dObj.isEmpty()) {
				return;
			} else {
				logger.log(Level.INFO, "Populating the values for TaskScheduler");
				String[] schedulerNames = {GINA_INSTALL_SCHEDULE, GINA_CUSTOM_SCHEDULE};
				for (String schedulerName : schedulerNames) {
					Criteria criter = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, 0);
					DataObject schObj =  CommonUtil.getPersistence().get("Schedule",criter);
					if(!schObj.isEmpty()) {
						Row sr = schObj.getFirstRow("Schedule");					
						Row cR = new Row("SSPASConfiguration");
						cR.set("SCHEDULE_ID", (Long)sr.get("SCHEDULE_ID"));
						// The empty result fetched above doubles as the container for the new
						// configuration rows. They are saved together at the end.
						dObj.addRow(cR);
					}
				}							
				// The custom values are saved by their own add, before the configuration rows.
				populateASCustomValues();
				CommonUtil.getPersistence().add(dObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void populateASCustomValues()
	{
		try {
			//in ASCustomValues populate button text and frame text
			Long agentId = -1l;
			// Ensures a single SSPASCustomValues row for AGENT_ID -1, holding default resource
			// keys for the frame and button text. It does nothing when that row exists, and it
			// reuses the empty result object as the container for the new row.
			DataObject dObj =  CommonUtil.getPersistence().get("SSPASCustomValues",new Criteria(Column.getColumn("SSPASCustomValues", "AGENT_ID"), agentId, 0));
				if(dObj.isEmpty()) {
					logger.log(Level.INFO, "Adding the Default server name, port name, protocol, Frame text, custom text etc., to the table SSPASCustomValues");
					Row customRow = new Row("SSPASCustomValues");
					customRow.set("AGENT_ID", agentId);   		
					customRow.set("FRAME_TEXT","adssp.config.management.gina_custom.def_frame_text");   		
					customRow.set("BUTTON_TEXT","adssp.config.management.gina_custom.def_button_text");
					customRow.set("SHOW_ADSSP_TILE", "true");
					dObj.addRow(customRow);
					CommonUtil.getPersistence().add(dObj);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void populateDashBoardScheduler(String domainName, Long loginId)
	{
		try {
			Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
			// For each built-in schedule that exists, it may re-enable the schedule and then makes
			// sure the given domain has a row whose OU object is the domain's default naming
			// context. Schedules without a Schedule row are skipped.
			for(int i=0; i<taskNames.length; i++)
			{
				// The domain's configured values are fetched on every iteration, and each time
				// they give the same DEFAULT_NAMING_CONTEXT.
				Properties p = DomainHandler.getConfiguredValues(domainName, loginId);
				String dn = (String)p.get("DEFAULT_NAMING_CONTEXT");
				String scheduleName = schedulerName[i];
				Criteria crit = new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskNames[i], 0);
				DataObject dObject = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
				Criteria criter = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
				DataObject schObj =  CommonUtil.getPersistence().get("Schedule",criter);
				if(!schObj.isEmpty())
				{
					Row sr = schObj.getFirstRow("Schedule");
					Long scheduleId = (Long)sr.get("SCHEDULE_ID");					
					Criteria c = new Criteria(new Column("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, 0);
					c = c.and(new Criteria(new Column("SSPSchedulerReportOUs", "DOMAIN_NAME"), "", 1));
					DataObject dob =  CommonUtil.getPersistence().get("SSPSchedulerReportOUs",c);
					// enableDashBoardScheduler runs only when no SSPSchedulerReportOUs row for
					// this schedule matches the DOMAIN_NAME criterion.
					if(dob.isEmpty())
					{
						enableDashBoardScheduler(taskNames[i], scheduleName);
					}
					// The domain is looked for only among the rows fetched under that same
					// DOMAIN_NAME criterion. If it is missing, a new domain row and an OU row are
					// added and saved together.
					Criteria cri = new Criteria(new Column("SSPSchedulerReportOUs", "DOMAIN_NAME"), domainName, 0);
					Iterator itr = dob.getRows("SSPSchedulerReportOUs", cri);
					if(itr.hasNext()==false)
					{
						logger.log(Level.INFO, "Updating the SSPSchedulerReportOUs table for the scheduler :" + scheduleName);
						DataObject dObj = CommonUtil.getPersistence().constructDataObject();
						Row ur = new Row("SSPSchedulerReportOUs");
						ur.set("SCHEDULE_ID", (Long)sr.get("SCHEDULE_ID"));
						ur.set("DOMAIN_NAME", domainName);
						dObj.addRow(ur);
						Row r = new Row("SSPSchRepObjects");
						// CONFIG_ID is read from the new domain row after its addRow, which links
						// the OU row to it before the add.
						r.set("CONFIG_ID", ur.get("CONFIG_ID"));
						r.set("OBJECT_CLASS", "OU");
						r.set("OBJECT_VALUE", dn);
						dObj.addRow(r);
						CommonUtil.getPersistence().add(dObj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void enableDashBoardScheduler(String taskName, String scheduleName)
	{
		try {
			Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
			 // Only status 4, as reported by the task engine for this schedule name and task name,
			 // leads to a change. Any other status leaves the rows untouched.
			 int status = scheduler.getScheduledTaskAdminStatus(scheduleName, taskName);
			logger.log(Level.INFO, "Schedule Status :::" + status);
			if(status == 4)
			{
				Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
				DataObject dataObj = CommonUtil.getPersistence().get("Schedule", c);
				if(!dataObj.isEmpty())
				{				
					Row schRow = dataObj.getFirstRow("Schedule");
					Long scheduleId = (Long)schRow.get("SCHEDULE_ID");
					Criteria crit = new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
					DataObject dObj = CommonUtil.getPersistence().get("Scheduled_Task",crit);
					if(!dObj.isEmpty())
					{
						Row r = dObj.getFirstRow("Scheduled_Task");
						// Sets Scheduled_Task ADMIN_STATUS to 3 directly in the table and leaves
						// Task_Input unchanged.
						r.set("ADMIN_STATUS", new Integer(3));
						dObj.updateRow(r);
						CommonUtil.getPersistence().update(dObj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Properties updateScheduler(Map bean) throws Exception
	{
		// Updates the timing of the schedule whose SCHEDULE_NAME is in bean. It replaces the other
		// timing table's rows, recomputes the next run and the given task variables through
		// updateTime, and sets a status 4 schedule to 3 through SchedulerBean. An unknown name
		// changes nothing. The returned Properties is always empty, and exceptions outside
		// updateTime propagate to the caller.
		Properties resProp = new Properties();

		Long scheduleId = -1l;
		Long nextScheduleTime = -1l;
		Criteria crit = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), (String) bean.get("SCHEDULE_NAME"), 0);
		DataObject obj = CommonUtil.getPersistence().get("Schedule", crit);
		logger.log(Level.INFO, "DO : "+obj);
		if(!obj.isEmpty()) {

			Row scheduleRow = obj.getFirstRow("Schedule");
			scheduleId = (Long)scheduleRow.get("SCHEDULE_ID");
			
			// inputParams must be a Hashtable or absent. updateTime skips the variable updates
			// when it is null.
			Hashtable defaultInputParams = (Hashtable) bean.get("inputParams");
			Criteria calendarCriteria = new Criteria(new Column("Calendar", "SCHEDULE_ID"), scheduleId, 0);
			Criteria periodCriteria = new Criteria(new Column("Periodic", "SCHEDULE_ID"), scheduleId, 0);
			DataObject calendarObj = CommonUtil.getPersistence().get("Calendar", calendarCriteria);
			DataObject periodObj = CommonUtil.getPersistence().get("Periodic", periodCriteria);
			Row r = null;
			//updating calendar or periodic schedule
			String scheduleType = (String) bean.get("SCHEDULE_TYPE");
			logger.log(Level.INFO, "SCH_TYPE : "+scheduleType+" :: MAP :: "+bean);
			// Hourly schedules delete any Calendar row and keep a single Periodic row. Other types
			// do the reverse below.
			if ("Hourly".equalsIgnoreCase(scheduleType)) {
				CommonUtil.getPersistence().delete(calendarCriteria);
				String unitOfTime = "Hours";
				// Minutes are handled only for the AD update schedule. Example: TIME_OF_DAY 1 and
				// HOURLY_MINS_OF_HOUR 30 give 90 in Minutes, and that value is written back into
				// bean. An absent value or -1 keeps Hours, and so do all other schedules.
				if("adssp.xml.schedule.name.adupdate".equalsIgnoreCase((String) bean.get("SCHEDULE_NAME"))){
					Long timePeriod = (Long)bean.get("TIME_OF_DAY");
					Long minOfHour = (Long)bean.get("HOURLY_MINS_OF_HOUR");
					if( (minOfHour != null) && (!(minOfHour.equals(-1L))) ) {
						unitOfTime = "Minutes";
						timePeriod = (timePeriod * 60) + minOfHour;
						bean.put("TIME_OF_DAY", timePeriod);
					}
				}
				if (periodObj.isEmpty()) {
			    	r = new Row("Periodic");
			    	r.set("SCHEDULE_ID", scheduleId);
			    	r.set("UNIT_OF_TIME", unitOfTime);
			    	r.set("TIME_PERIOD", (Long)bean.get("TIME_OF_DAY"));
			    	periodObj.addRow(r);
				} else {
					r = periodObj.getFirstRow("Periodic");
					r.set("UNIT_OF_TIME", unitOfTime);
					r.set("TIME_PERIOD", (Long)bean.get("TIME_OF_DAY"));
					periodObj.updateRow(r);
				}
				// updateTime reads the modified, not yet saved Periodic row held in periodObj, so
				// the new period decides the next run. It saves Task_Input before the timing row
				// is saved on the next line.
				nextScheduleTime = updateTime(periodObj, scheduleId, defaultInputParams);
				CommonUtil.getPersistence().update(periodObj);
			} else {
				Integer dayOfWeek = (Integer) bean.get("DAY_OF_WEEK");
				Integer dateOfMonth = (Integer) bean.get("DATE_OF_MONTH");			
				CommonUtil.getPersistence().delete(periodCriteria);
				if (calendarObj.isEmpty()) {
			    	r = new Row("Calendar");
			    	r.set("SCHEDULE_ID", scheduleId);
			    	// TIME_OF_DAY here is in hours, so new and existing Calendar rows both get
			    	// Hours.
			    	r.set("UNIT_OF_TIME", "Hours");
			    	// REPEAT_FREQUENCY stores scheduleType as given, in any letter case.
			    	// getTaskSchedulers later returns it verbatim.
			    	r.set("REPEAT_FREQUENCY", scheduleType);
			    	r.set("TIME_OF_DAY", (Long)bean.get("TIME_OF_DAY"));
			    	// Sets the -1 markers for the unused day fields. A type other than Daily,
			    	// Weekly or Monthly leaves them unset on a new row, or unchanged on an
			    	// existing one.
			    	fillCalendarProperties(scheduleType, dayOfWeek, dateOfMonth, r);
			    	calendarObj.addRow(r);
				} else {
					r = calendarObj.getFirstRow("Calendar");
					r.set("UNIT_OF_TIME", "Hours");
					r.set("REPEAT_FREQUENCY", scheduleType);
					r.set("TIME_OF_DAY", (Long)bean.get("TIME_OF_DAY"));
					fillCalendarProperties(scheduleType, dayOfWeek, dateOfMonth, r);
					calendarObj.updateRow(r);
				}
				nextScheduleTime = updateTime(calendarObj, scheduleId, defaultInputParams);
				CommonUtil.getPersistence().update(calendarObj);
			}
			Criteria c = new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			DataObject schTaskObj = CommonUtil.getPersistence().get("Scheduled_Task", c);
			if(!schTaskObj.isEmpty())
			{
				Row schTaskRow = schTaskObj.getFirstRow("Scheduled_Task");
				Integer adminStatus = (Integer) schTaskRow.get("ADMIN_STATUS");
				// A schedule with status 4 is set to 3 through the task engine's SchedulerBean,
				// using the task ID held in Task_Input.
				if(adminStatus.intValue() == 4)
				{
					SchedulerBean sB = new SchedulerBean();
					sB.setScheduledTaskAdminStatus(scheduleId, getTaskId(scheduleId), 3);
				}
			}
		}
		return resProp;
	}
	
	public static Long updateTime(DataObject dObj, Long scheduleId, Hashtable defaultInputParams)
	{
		// Stores the next run time computed from dObj's timing row on the schedule's Task_Input,
		// then overwrites each named Default_Task_Input variable. It returns the next time in
		// milliseconds, or -1 when there is no Task_Input row or the computation fails. Each
		// variable must already exist: a missing one throws into the catch and skips the remaining
		// keys, after Task_Input has already been saved.
		Long nextScheduleTime = -1l;
		try {
			Criteria crit = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
			DataObject taskInputObj = CommonUtil.getPersistence().get("Task_Input", crit);
			if(!taskInputObj.isEmpty()) {
				Row taskInputRow = taskInputObj.getFirstRow("Task_Input");
				Long instanceId = (Long) taskInputRow.get("INSTANCE_ID");
				
				Date prevTime = (Date)taskInputRow.get("SCHEDULE_TIME");
				
				nextScheduleTime = ScheduleUtil.calculateNextScheduleTime(dObj, new Long(-1), false);
				logger.log(Level.INFO, "New Time : "+new Timestamp(nextScheduleTime));
				taskInputRow.set("SCHEDULE_TIME", new Timestamp(nextScheduleTime));
				taskInputObj.updateRow(taskInputRow);
				CommonUtil.getPersistence().update(taskInputObj);
				
				if(defaultInputParams != null){
					Enumeration e = defaultInputParams.keys();
					while(e.hasMoreElements()){
						String key = (String) e.nextElement();
						// Values must be Strings, or the cast throws and stops the loop.
						String value = (String) defaultInputParams.get(key);
						Criteria criter = new Criteria(new Column("Default_Task_Input", "INSTANCE_ID"), instanceId, 0);						
						criter = criter.and(new Criteria(new Column("Default_Task_Input", "VARIABLE_NAME"), key, 0));						
						DataObject defaultTIObj = CommonUtil.getPersistence().get("Default_Task_Input", criter);						
						Row defaultTIRow = defaultTIObj.getFirstRow("Default_Task_Input");
						defaultTIRow.set("VARIABLE_VALUE", value);
						defaultTIObj.updateRow(defaultTIRow);
						CommonUtil.getPersistence().update(defaultTIObj);
					}				
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nextScheduleTime;
	}
	
	public static void fillCalendarProperties(String scheduleType, Integer dayOfWeek, Integer dateOfMonth, Row r){
		// -1 marks the day field that does not apply. fillSchedulerDetails relies on it to tell
		// weekly, monthly and daily apart. Example: Weekly with dayOfWeek 2 stores DAY_OF_WEEK 2
		// and DATE_OF_MONTH -1, which reads back as weekly.
		try {
			if ("Daily".equalsIgnoreCase(scheduleType)) {
				r.set("DAY_OF_WEEK", Integer.valueOf(-1));
				r.set("DATE_OF_MONTH", Integer.valueOf(-1));
			} else if ("Weekly".equalsIgnoreCase(scheduleType)) {
				r.set("DAY_OF_WEEK", dayOfWeek);
				r.set("DATE_OF_MONTH", Integer.valueOf(-1));
			} else if ("Monthly".equalsIgnoreCase(scheduleType)) {
				r.set("DAY_OF_WEEK", Integer.valueOf(-1));
				r.set("DATE_OF_MONTH", dateOfMonth);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ArrayList getDefaultSchedulerProps()
	{
		// Lists the built-in schedules named in schedulerName, ordered by SCHEDULE_ID. Each entry
		// holds its raw timing, next time, task variables, status and last status per licensed
		// domain. DOMAIN_NAME is every licensed domain's display name joined with ", ", for
		// example "A, B".
		ArrayList<Properties> scheduleList = new ArrayList<Properties>();
		try {
			String[] tableNames = {"ADSMDomainConfiguration", "SSPSchedulerReportOUs"};
			List<String> tableList = Arrays.asList(tableNames);
			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);
			// Licensed domains are loaded together with their SSPSchedulerReportOUs rows. The
			// status lookup below searches these rows in memory.
			DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, DomainUtil.getCriteriaForLicensedDomains()));
			String domainName = "";
			ArrayList domainList = new ArrayList();
			ArrayList domDisplayList = new ArrayList();
			Iterator itr = dO.getRows("ADSMDomainConfiguration");
			while(itr.hasNext()) {
				Row r = (Row) itr.next();
				String domDisplayName = (String) r.get("DOMAIN_DISPLAY_NAME");
				if(!domainName.equals("")) {
					domainName = domainName + ", ";
				}					
				domainName = domainName + domDisplayName;
				domDisplayList.add(domDisplayName);
				domainList.add((String)r.get("DOMAIN_NAME"));
			}
			String[] schTables = {"Schedule", "Calendar", "Periodic", "Scheduled_Task", "Task_Input", "Default_Task_Input"};
			List<String> schTableList = Arrays.asList(schTables);
			isLeftJoins = new boolean[schTableList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, 8);
			SelectQuery sq = QueryConstructor.get(schTableList, isLeftJoins, crit);
			sq.addSortColumn(new SortColumn(Column.getColumn("Schedule", "SCHEDULE_ID"), true));
			DataObject schObj = CommonUtil.getPersistence().get(sq);
			Iterator itr1 = schObj.getRows("Schedule");
			while(itr1.hasNext()) {
				Properties p = new Properties();
				Row r = (Row) itr1.next();
				ArrayList statusList = new ArrayList();
				p.put("SCHEDULE_NAME", (String) r.get("SCHEDULE_NAME"));
				Long scheduleId = (Long) r.get("SCHEDULE_ID");
				p.put("SCHEDULE_ID", scheduleId);
				// Every listed schedule is expected to have a Task_Input row. A missing one makes
				// getValue return nothing, the call throws, and the listing ends with the
				// schedules gathered so far.
				long scheduleTime = ((Date) schObj.getValue("Task_Input", "SCHEDULE_TIME", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0))).getTime();
				p.put("SCHEDULE_TIME", scheduleTime);
				HashMap prop = new HashMap();
				Row calRow = schObj.getRow("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0));
				if (calRow != null) {
					prop.put("TIME_OF_DAY", (Long) calRow.get("TIME_OF_DAY"));
					prop.put("C_UNIT_OF_TIME", (String) calRow.get("UNIT_OF_TIME"));
					prop.put("DAY_OF_WEEK", (Integer) calRow.get("DAY_OF_WEEK"));
					prop.put("DATE_OF_MONTH", (Integer) calRow.get("DATE_OF_MONTH"));
				}
				// Times are kept raw here, with the P_ and C_ prefixes telling the Periodic and
				// Calendar units apart. This differs from getTaskSchedulers, which splits minutes.
				// A non-null period other than -1 marks Hourly; otherwise REPEAT_FREQUENCY gives
				// the type when a Calendar row exists.
				Long timePeriod = (Long) schObj.getValue("Periodic", "TIME_PERIOD", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
				prop.put("TIME_PERIOD", timePeriod);
				if(timePeriod!=null && timePeriod != -1) {
					prop.put("SCHEDULE_TYPE", "Hourly");
				} else {
					if (calRow != null) prop.put("SCHEDULE_TYPE", (String) calRow.get("REPEAT_FREQUENCY"));
				}
				prop.put("P_UNIT_OF_TIME", (String) schObj.getValue("Periodic", "UNIT_OF_TIME", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0)));
				p.put("SCHEDULED_AT", prop);
				Long instanceId = (Long)schObj.getValue("Task_Input", "INSTANCE_ID", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0));
				Hashtable ht = new Hashtable();
				Iterator ite = schObj.getRows("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, 0));
				while(ite.hasNext()){
					Row defaultRow = (Row) ite.next();
					String key = (String) defaultRow.get("VARIABLE_NAME");
					String value = (String) defaultRow.get("VARIABLE_VALUE");
					ht.put(key, value);
				}
				p.put("inputParams", ht);
				p.put("ADMIN_STATUS", (Integer) schObj.getValue("Scheduled_Task", "ADMIN_STATUS", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0)));
				// LAST_STATUS holds one single-entry Hashtable per licensed domain, keyed by
				// display name, with an empty string when no status is stored. Index i matches
				// domainList and domDisplayList because both were filled in the same loop.
				for(int i=0; i<domainList.size(); i++) {
					Criteria schCrit = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"), domainList.get(i), 0);
					schCrit = schCrit.and(new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, 0));
					Row schRow = dO.getRow("SSPSchedulerReportOUs", schCrit);
					String statusValue = "";
					if(schRow != null && schRow.get("LAST_SCHEDULE_STATUS") != null) {
						statusValue = (String) schRow.get("LAST_SCHEDULE_STATUS");
					}
					Hashtable errMap = new Hashtable();
					errMap.put(domDisplayList.get(i), statusValue);
					statusList.add(errMap);
				}
				p.put("LAST_STATUS", statusList);
				p.put("DOMAIN_NAME", domainName);
				scheduleList.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Returning the schedule list ::: "+scheduleList);
		return scheduleList;
	}
	
	/**
	 * Sets Task_Input ADMIN_STATUS for the named schedule only when exactly one Task_Input row is
	 * joined. Scheduled_Task is not changed.
	 */
	public static void setTaskInputAdminStatus(String schedulerName, int status) {
		try {
			List<String> tableList = new ArrayList<String>();
			tableList.add("Schedule");
			tableList.add("Scheduled_Task");
			tableList.add("Task_Input");
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, 0);
			DataObject tasks = CommonUtil.getPersistence().get(tableList,c);
			if(!tasks.isEmpty() && tasks.size("Task_Input") == 1) {
					Row r = tasks.getRow("Task_Input");
					r.set("ADMIN_STATUS", Integer.valueOf(status));
					tasks.updateRow(r);
				CommonUtil.getPersistence().update(tasks);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns Task_Input ADMIN_STATUS for the named schedule, or -1 unless exactly one Task_Input
	 * row is joined or if the lookup fails.
	 */
	public static int getTaskInputAdminStatus(String schedulerName) {
		int status = -1;
		try {
			List<String> tableList = new ArrayList<String>();
			tableList.add("Schedule");
			tableList.add("Scheduled_Task");
			tableList.add("Task_Input");
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, 0);
			DataObject tasks = CommonUtil.getPersistence().get(tableList,c);
			if(!tasks.isEmpty() && tasks.size("Task_Input") == 1) {
					Row r = tasks.getRow("Task_Input");
					status = (Integer)r.get("ADMIN_STATUS");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	public static void populateMDMSchedulers(String domainName) {
		// Creates four daily schedules for the domain, each named with the domain as a suffix and
		// linked to it by an SSPMASConfiguration row. The four arrays are read by the same index,
		// so they must stay aligned.
		String[] schedulerNames = {
				"ads.configuration.mdm.schedulers.notification_scheduler",									// 0
				"ads.configuration.mdm.schedulers.installation_scheduler",									// 1
				"ads.configuration.mdm.schedulers.status_update.scheduler",									// 2
				"ads.configuration.mdm.schedulers.sync_app_status.external" };								// 3
		
		String[] schedulerDesc = {
				"ads.configuration.mdm.schedulers.notification_scheduler.desc",								// 0
				"ads.configuration.mdm.schedulers.installation_scheduler.desc",								// 1
				"ads.configuration.mdm.schedulers.status_update_scheduler.desc",							// 2
				"ads.configuration.mdm.schedulers.sync_app_status_scheduler.desc" };						// 3
		
		String[] taskNames = {
				"MADNotificationTask",																		// 0
				"MADInstallationTask",																		// 1
				"MADStatusUpdateTask",																		// 2
				"MADStatusUpdateTaskExternal" };															// 3
		
		// Start hour for each schedule by index. With MINS_OF_HOUR 0, addSchedule keeps Hours, so
		// index 0 becomes a Daily Calendar row at TIME_OF_DAY 14.
		Long[] timeOfDay = { 14L, 8L, 4L, 2L };
		
		try {
			logger.log(Level.INFO, "Populating MDM Schedulers for the domain " + domainName + " ...");
			for (int i = 0; i < schedulerNames.length; i++){
				JSONObject scheduleProps = new JSONObject();
				scheduleProps.put("SCHEDULE_NAME", schedulerNames[i] + "_" + domainName);
				scheduleProps.put("DESCRIPTION", schedulerDesc[i]);
				// "Daily" reaches addSchedule's default branch and is stored as REPEAT_FREQUENCY
				// Daily.
				scheduleProps.put("SCHEDULE_TYPE", "Daily");
				scheduleProps.put("TIME_OF_DAY", timeOfDay[i]);
				scheduleProps.put("MINS_OF_HOUR", 0L);
				// This status goes only to Task_Input. addScheduledTask always gives
				// Scheduled_Task 3.
				scheduleProps.put("ADMIN_STATUS", new Integer(4));
				Long taskId = getTaskIDByName(taskNames[i]);
				Object scheduleId = createDomainSchedule(domainName,taskId,scheduleProps,"SSPMASConfiguration");
				// If createDomainSchedule returns null, toString throws, and the catch ends the
				// loop before the remaining schedules are created.
				logger.log(Level.INFO, "MDM Scheduler configured for the AgentTask " + taskNames[i] + " with scheduleId " + scheduleId.toString() + " under the domain : " + domainName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteMDMSchedulers(String domainName) {
		// For each SSPMASConfiguration row of the domain, it clears that agent's OU rows and
		// deletes its schedule. The configuration rows are deleted afterwards.
		// ADMSMPMNotifiedUsers rows for the domain are then deleted even when no configuration row
		// existed.
		String tableName = new String("SSPMASConfiguration");
		try {
			logger.log(Level.INFO, "Deleting MDM Schedulers for the domain " + domainName + " ...");
			Criteria crit = new Criteria(new Column(tableName, "DOMAIN_NAME"), domainName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rowIt = dataObject.getRows(tableName);
				while (rowIt.hasNext()) {
					Row row = rowIt.next();
					Long agentId = (Long) row.get("AGENT_ID");
					Long scheduleId = (Long) row.get("SCHEDULE_ID");
					clearMDMSchedulerConfig(agentId,domainName);
					deleteScheduler(scheduleId);
				}
				CommonUtil.getPersistence().delete(crit);
			}
			final DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMNotifiedUsers");
			crit = new Criteria(new Column("ADSMPMNotifiedUsers","DOMAIN_NAME"),domainName,0);
			deleteQuery.setCriteria(crit);
			CommonUtil.getPersistenceLite().delete(deleteQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void clearMDMSchedulerConfig(Long agentId, String domainName) {
		try {								
		// Deletes the SSPMASDomainOUs rows that match both the agent ID and the domain name.
		Criteria crit = new Criteria(new Column("SSPMASDomainOUs","AGENT_ID"), agentId, 0);
		crit = crit.and(new Criteria(new Column("SSPMASDomainOUs","DOMAIN_NAME"),domainName,0));
		CommonUtil.getPersistence().delete(crit);
		logger.log(Level.INFO, "All OUs configured for AgentID "+ agentId + " under the domain : " + domainName + "has been deleted");			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Object createDomainSchedule(String domainName, Long taskId, JSONObject scheduleProps, String configTable) {
		// Builds the schedule with addSchedule and a configTable row carrying SCHEDULE_ID and
		// DOMAIN_NAME, then saves both in one add. It returns addSchedule's ID, or null if the
		// DataObject cannot be built.
		Object scheduleId = null; 
		try {
	    	DataObject obj = CommonUtil.getPersistence().constructDataObject();
			scheduleId = addSchedule(obj, scheduleProps, taskId);
			Row r = new Row(configTable);
			r.set("SCHEDULE_ID", scheduleId);
			r.set("DOMAIN_NAME", domainName);
			obj.addRow(r);
			CommonUtil.getPersistence().add(obj);
			logger.log(Level.INFO, "New domain schedule " + scheduleId + " created for the domain " + domainName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scheduleId;
	}
	
    public static Long getTaskIDByName(String taskName) {
        // Same lookup as getTaskID but by TASK_NAME. It returns null when nothing matches or the
        // lookup fails.
        Long taskId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
            Row r = dataObj.getRow("TaskEngine_Task");
            taskId = (Long) r.get("TASK_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskId;
    }
    
    public static JSONArray getDontInheritOUsList(long schId) {
    	// Returns the names of the schedule's domains whose DONT_INHERIT_OUS is true. Rows where
    	// the flag was never set are not matched. The array is empty when no domain matches or the
    	// query fails.
    	JSONArray domainlist = new JSONArray();
    	try {
    		Criteria crit = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), Long.valueOf(schId), 0);
			crit = crit.and(new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DONT_INHERIT_OUS"), Boolean.valueOf(true), 0));
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerReportOUs", crit);
			if(!obj.isEmpty()) {
				Iterator iterator = obj.getRows("SSPSchedulerReportOUs");
				while(iterator.hasNext()) {
					Row r = (Row) iterator.next();
					domainlist.put((String)r.get("DOMAIN_NAME"));
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return domainlist;
    }
}
