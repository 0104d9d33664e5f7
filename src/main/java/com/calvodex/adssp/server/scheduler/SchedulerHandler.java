/*
 * Creates, reads, updates and deletes scheduled tasks through the persistence layer. A schedule is
 * a Schedule row plus either a Periodic row (hourly) or a Calendar row (daily, weekly or monthly),
 * a Scheduled_Task row binding it to a task, a Task_Input row holding admin status and next run
 * time, and optional Default_Task_Input variables. Builder methods only add rows to a caller's
 * DataObject, which is then written with one add call; the fill methods query those tables and put
 * the values into a caller's JSONObject. Times are stored as hours, or as total minutes with
 * UNIT_OF_TIME "Minutes", and readers split them back with /60 and %60. Asynchronous runs are
 * tracked in a static map from schedule id to task class, guarded by synchronizing on that map.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerHandler{
	private static Logger logger=Logger.getLogger(SchedulerHandler.class.getName());
    /**
     * Maps a schedule id string to the task class name that run started for it. The field is
     * static, so every instance shares it. run adds entries while holding this object's monitor,
     * and isSchedulerRunning or removeAsyncSchedulerEntry remove them.
     */
    private static JSONObject asyncSchedulers = new JSONObject();
    private static SchedulerHandler instance=null;
    /**
     * Looked up once, when the class loads, by the task's class name. getTaskID returns null if
     * the lookup throws. fillSchedulerPolicy and updatePolicyScheduler call taskId.equals on this
     * value, so a null here sends every task to their "reset" branch.
     */
    public static final Long UNLOCK_TASK_ID = getTaskID("com.calvodex.adssp.server.taskengine.LockedOutTask");
    public static final Long RESET_TASK_ID = getTaskID("com.calvodex.adssp.server.taskengine.PwdExpiredTask");
    
    /**
     * These two resource keys are also the SCHEDULE_NAME values that populateTaskSchedulers
     * searches for.
     */
    public static final String GINA_INSTALL_SCHEDULE = "adssp.configuration.admin_tools.gina_install_scheduler_title";
    public static final String GINA_CUSTOM_SCHEDULE = "adssp.configuration.admin_tools.gina_custom_scheduler_title";
    
    public static final Integer RESTRICTED_USER_REP_ID = new Integer(306);
    /**
     * setSchedulerDomainsAndOUs adds computer rows only when this id, as a string, is among the
     * ACCOUNT_TYPE values of the request.
     */
    public static final Integer SERVICE_ACCOUNTS_REP_ID = new Integer(307);
    /**
     * These are the admin status codes written to Scheduled_Task and Task_Input. Several methods
     * below compare against the raw numbers 3 and 4 instead of these constants.
     */
    public static final Integer ADMIN_STATUS_ENABLED = new Integer(3);
    public static final Integer ADMIN_STATUS_DISABLED = new Integer(4);
    
    /**
     * Report ids, held as strings. fillSchedulerReportsMapping gives these reports a single export
     * name instead of one name per domain.
     */
    public static final List USER_ATTEMPTS_IDS = Arrays.asList(new String[]{"111"});
    
    /**
     * schedulerName and taskNames are parallel arrays. populateDashBoardScheduler pairs the
     * schedule at index i with the task at the same index, so both arrays must keep the same order
     * and length.
     */
    private static String schedulerName[] = { "adssp.xml.schedule.name.adupdate", "adssp.xml.schedule.name.dashboard_lockedoutuser", 
		"adssp.xml.schedule.name.dashboard_pwdexpireduser", "adssp.xml.schedule.name.dashboard_soontoexpireuser" };
    
    private static String taskNames[] = { "reports.name.update_ad_objects","reports.name.locked_out_reports","reports.name.pwd_expired_reports",
    			"reports.name.soon_to_expire_reports"};
    
    /**
     * Returns a shared instance, building it on the first call that finds none. The instance
     * methods below (run, isSchedulerRunning and the policy methods) are reached through such an
     * instance.
     */
    public static SchedulerHandler getInstance() {
        if (instance == null) {
            synchronized (SchedulerHandler.class) {
                instance = new SchedulerHandler();
            }
        }
		return instance;
	}
    
    public static Object updateReportScheduler(HttpServletRequest request, JSONObject scheduleProps){
    	// Delegates to the three-argument overload with updateOUs set to true.
    	return updateReportScheduler(request, scheduleProps, true);
    }
    /**
     * Replaces a schedule by building a new one from scheduleProps. Domain/OU, report, policy and
     * notification rows are all keyed by the new id and gathered in one DataObject.
     */
    public static Object updateReportScheduler(HttpServletRequest request, JSONObject scheduleProps, boolean updateOUs){
    	Object newSchId = new Long(-1);
    	try{
    		Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleProps.get("SCHEDULE_NAME"),QueryConstants.EQUAL);
    		
    		Long scheduleId =scheduleProps.getLong("SCHEDULE_ID");
    		// A new schedule is built and written, and only then is the old one deleted. The caller gets back the new
    		// SCHEDULE_ID, not the one it passed in. The value is -1 if anything throws.
    		Long taskId = scheduleProps.getLong("TASK_ID");
    		
    		// The DataObject starts empty. Every row built below is written together by the single
    		// add at the end of the try block.
    		DataObject obj = CommonUtil.getPersistence().constructDataObject();
    	    // addSchedule wraps its failures in a RuntimeException. The catch below turns that
    	    // into the -1 result, and nothing is written.
    	    newSchId = addSchedule(obj,scheduleProps,taskId);
    	    
	   		// DOMAINS is optional. When it is present, setSchedulerDomainsAndOUs also reads
	   		// DOMAIN_PROPS, ACCOUNT_TYPE and the per-domain parameters from the request.
	   		if((scheduleProps.has("DOMAINS") && scheduleProps.get("DOMAINS")!=null)){
				setSchedulerDomainsAndOUs(request,obj, newSchId, scheduleProps.getJSONArray("DOMAINS"));
   		   	}
    	   
	   		JSONArray reportIds = scheduleProps.optJSONArray("MAPPING_REPORTS");
	   		if(reportIds!=null && reportIds.length()!=0){
	   			setSchedulerReportsMapping(reportIds, obj,newSchId);
	   		}
	   		
	   		JSONArray policyIds = scheduleProps.optJSONArray("MAPPING_POLICIES");
	   		if(policyIds!=null && policyIds.length()!=0){
	   			setSchedulerPolicyMapping(policyIds, obj, newSchId);
	   		}
	   		
	   		// optBoolean yields false when the key is missing, so a notification row is added only
	   		// when at least one of the two flags is true.
	   		Boolean notifyAdmin = scheduleProps.optBoolean("NOTIFY_ADMIN");
	   		Boolean notifyManager = scheduleProps.optBoolean("NOTIFY_MANAGER");
	   		if(notifyAdmin || notifyManager){
    	       setSchedulerNotification(scheduleProps,obj,newSchId);
	   		}
    	    // The old schedule is deleted only after this add succeeds. If the add throws, the old
    	    // schedule stays and -1 is returned. deleteScheduler does nothing when no Schedule row
    	    // has the old id.
    	    CommonUtil.getPersistence().add(obj);
    	    deleteScheduler(scheduleId);
    	}catch(Exception e){
    		e.printStackTrace();
    		newSchId=-1L;
    	}
    	return newSchId;
    }

	/**
	 * Adds a Schedule row, one timing row and the task rows to obj without persisting anything.
	 * The SCHEDULE_ID is read from the Schedule row right after addRow, and that same value is the
	 * foreign key of every child row. Missing keys make getString or getLong throw, and this
	 * method rethrows them as a RuntimeException.
	 */
	public static Object addSchedule(DataObject obj,JSONObject scheduleProps,Long taskId) {
		Object scheduleId= new Long(-1);
		try{
			Row scheduleRow = new Row("Schedule");
			scheduleRow.set("SCHEDULE_NAME",scheduleProps.getString("SCHEDULE_NAME"));
			String desc=scheduleProps.getString("DESCRIPTION");
			// Descriptions are cut to 150 characters. The cut text is also written back into
			// scheduleProps, so the caller sees the stored value.
			if(desc.length()>150){
				desc=desc.substring(0, 150);
				scheduleProps.put("DESCRIPTION",desc);
			}
			scheduleRow.set("DESCRIPTION",desc);
			obj.addRow(scheduleRow);
			scheduleId = scheduleRow.get("SCHEDULE_ID");
			String unitOfTime = "Hours";
			// With a nonzero minute part, the time becomes total minutes. For example, TIME_OF_DAY
			// 2 and MINS_OF_HOUR 30 give 2*60+30 = 150 with unit "Minutes". With MINS_OF_HOUR 0
			// the value stays 2 with unit "Hours".
			Long timeOfDay = scheduleProps.getLong("TIME_OF_DAY");
			Long minOfHour = scheduleProps.getLong("MINS_OF_HOUR");
			if(minOfHour!=null && !minOfHour.equals(0L)){
				timeOfDay = (timeOfDay*60)+minOfHour;
				unitOfTime = "Minutes";
			}
			String type = scheduleProps.getString("SCHEDULE_TYPE");
			// For "hourly" schedules, the value is an interval stored in Periodic.TIME_PERIOD. Any
			// type other than hourly, weekly or monthly (matched ignoring case) becomes a Daily
			// Calendar row.
			if(type.equalsIgnoreCase("hourly")){
				Row periodicRow = new Row("Periodic");
				periodicRow.set("SCHEDULE_ID",scheduleId);
				periodicRow.set("TIME_PERIOD",timeOfDay);
				periodicRow.set("UNIT_OF_TIME",unitOfTime);
				obj.addRow(periodicRow);
			}else{
				Row calendarRow = new Row("Calendar");
				calendarRow.set("SCHEDULE_ID",scheduleId);
				calendarRow.set("TIME_OF_DAY",timeOfDay);
				calendarRow.set("UNIT_OF_TIME",unitOfTime);
				if(type.equalsIgnoreCase("weekly")){
					// Weekly rows set only DAY_OF_WEEK, and monthly rows set only DATE_OF_MONTH.
					// getInt throws when the needed key is absent.
					calendarRow.set("DAY_OF_WEEK",Integer.valueOf(scheduleProps.getInt("DAY_OF_WEEK")));
					calendarRow.set("REPEAT_FREQUENCY","Weekly");
				}else if(type.equalsIgnoreCase("monthly")){
					calendarRow.set("DATE_OF_MONTH",Integer.valueOf(scheduleProps.getInt("DATE_OF_MONTH")));
					calendarRow.set("REPEAT_FREQUENCY","Monthly");
				}else{
					calendarRow.set("REPEAT_FREQUENCY","Daily");
				}	
				obj.addRow(calendarRow);
			}
			// This must run after the timing row is in obj, because addScheduledTask computes the
			// next run time from obj.
			addScheduledTask(obj, scheduleId, taskId, scheduleProps);
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return scheduleId;
	}


	/**
	 * Adds an enabled, audited Scheduled_Task row and a Task_Input row, plus Default_Task_Input
	 * rows when defaults are given. Failures are printed and not rethrown, so rows added before
	 * the failure stay in obj.
	 */
	public static void addScheduledTask(DataObject obj, Object scheduleId, Long taskId, JSONObject scheduleProps) {
		try{
			Row scheduledTask = new Row("Scheduled_Task");
			scheduledTask.set("SCHEDULE_ID",scheduleId);
			scheduledTask.set("TASK_ID",taskId);
			scheduledTask.set("TRANSACTION_TIME",new Integer(-1));
			// SKIP_MISSED_SCHEDULE defaults to false when the key is absent.
			Boolean skipMissedSchedule=(scheduleProps.has("SKIP_MISSED_SCHEDULE"))?scheduleProps.getBoolean("SKIP_MISSED_SCHEDULE"):Boolean.FALSE;
			scheduledTask.set("SKIP_MISSED_SCHEDULE",skipMissedSchedule);
			scheduledTask.set("ADMIN_STATUS",ADMIN_STATUS_ENABLED);
			scheduledTask.set("AUDIT_FLAG",Boolean.valueOf(true));
			obj.addRow(scheduledTask);
			Row taskInput = new Row("Task_Input");
			taskInput.set("SCHEDULE_ID",scheduleId);
			taskInput.set("TASK_ID",taskId);
			// The Task_Input status comes from the caller. Scheduled_Task is always marked
			// enabled, so a caller passing 4 gets a disabled instance under an enabled
			// Scheduled_Task.
			taskInput.set("ADMIN_STATUS",Integer.valueOf(scheduleProps.getInt("ADMIN_STATUS")));
			// obj already holds the Periodic or Calendar row from addSchedule, and the next run
			// time is calculated from it. Calling this before that row exists would leave nothing
			// to compute from.
			Long time = ScheduleUtil.calculateNextScheduleTime(obj,new Long(-1L),false);
			taskInput.set("SCHEDULE_TIME",new Timestamp(time.longValue()));
			obj.addRow(taskInput);
			if (scheduleProps.has("DEFAULT_TASK_PROPS")&&!scheduleProps.isNull("DEFAULT_TASK_PROPS")) {
	        JSONObject defaultTaskProps = scheduleProps.getJSONObject("DEFAULT_TASK_PROPS");
	        // The new INSTANCE_ID is put into the caller's nested JSON. Because
	        // setDefaultTaskInput writes one row per key, it also stores a variable named
	        // INSTANCE_ID.
	        defaultTaskProps.put("INSTANCE_ID", taskInput.get("INSTANCE_ID"));
	        setDefaultTaskInput(defaultTaskProps,obj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads first, so the delete runs only when a Schedule row with this id exists. Errors are
	 * printed and otherwise ignored.
	 */
	public static void deleteScheduler(Long scheduleId) {
		try{
    		Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
    		
    		DataObject o = CommonUtil.getPersistence().get("Schedule", crit);
    		if(!o.isEmpty()){
    			CommonUtil.getPersistence().delete(crit);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Returns the TASK_ID of the task whose CLASS_NAME matches. Returns null if the lookup fails
	 * in any way, for example when no row matches and reading the row throws.
	 */
	public static Long getTaskID(String className){
		Long taskId=null;
		try{
			Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "CLASS_NAME"), className,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
			Row r = dataObj.getRow("TaskEngine_Task");
			taskId = (Long) r.get("TASK_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return taskId;
	}

	

	/**
	 * Adds one SSPSchedulerReportOUs row per listed domain that also has an entry in the
	 * DOMAIN_PROPS request JSON, plus SSPSchRepObjects child rows. The children come from the
	 * first source present: a JSON selection of groups and OUs, then the repeated
	 * "<domain>_OULIST" parameters, then a single parameter named after the domain. Computer rows
	 * are added on top when report 307 is requested.
	 */
	public static void setSchedulerDomainsAndOUs(HttpServletRequest request,
			DataObject obj, Object scheduleId, JSONArray json) {
		try{
			// If DOMAIN_PROPS cannot be parsed, the catch at the end applies and no domain rows
			// are added to obj.
			JSONObject domainProps=new JSONObject(request.getParameter("DOMAIN_PROPS"));
			ArrayList reportIds=new ArrayList();
			if(request.getParameter("ACCOUNT_TYPE")!=null){
				// ACCOUNT_TYPE is split on commas without trimming. For example, "306,307" gives
				// ["306","307"], while "306, 307" gives " 307", which does not match the service
				// accounts id.
				StringTokenizer token=new StringTokenizer(request.getParameter("ACCOUNT_TYPE"),",");
				while(token.hasMoreElements()){
					reportIds.add((String)token.nextElement());
				}
			}
			for(int i=0;i<json.length();i++){
				String domainName = json.getString(i);
				// Domains without an entry in DOMAIN_PROPS are skipped entirely, with no parent
				// row and no objects.
				if(domainProps.has(domainName)){
					JSONObject domainParams = domainProps.getJSONObject(domainName);
					Row r = new Row("SSPSchedulerReportOUs");
					r.set("SCHEDULE_ID", scheduleId);
					r.set("DOMAIN_NAME", domainName);
					if(domainParams.has("DONT_INHERIT_OUs")){
						r.set("DONT_INHERIT_OUS", Boolean.valueOf(domainParams.getBoolean("DONT_INHERIT_OUs")));
					}
					obj.addRow(r);
					// A JSON selection takes precedence over the OULIST and plain request
					// parameters for this domain.
					if(domainParams.has("DOMAIN_SELECTED_OUS_GROUPS")){
						JSONObject grpsJson=domainParams.getJSONObject("DOMAIN_SELECTED_OUS_GROUPS");
						String objTypeArr[] = {"group","ou"};
						for(String objType:objTypeArr){
							if(grpsJson.has(objType)){
								JSONArray grpObj = grpsJson.getJSONArray(objType);
								for(int it=0;it<grpObj.length();it++){
									Row grpRow = new Row("SSPSchRepObjects");
									JSONObject props = grpObj.getJSONObject(it);
									// CONFIG_ID is read from the parent row already added to obj.
									// This is how each object row is tied to its domain row.
									grpRow.set("CONFIG_ID", r.get("CONFIG_ID"));
									grpRow.set("OBJECT_CLASS", objType.toUpperCase());
									if(objType.equalsIgnoreCase("OU")){
										// OUs are stored by distinguished name and groups by
										// OBJECT_GUID. fillSchedulerDomainsAndOUs later looks each
										// one up by that same key.
										grpRow.set("OBJECT_VALUE", props.get("DISTINGUISHED_NAME"));
									}else if(objType.equalsIgnoreCase("GROUP")){
										grpRow.set("OBJECT_VALUE", props.get("OBJECT_GUID"));
									}
									obj.addRow(grpRow);
								}
							}
						}
	 				}else if(request.getParameter(domainName+"_OULIST")!=null){
						String[] ouList = request.getParameterValues(domainName+"_OULIST");
						for(int j=0;j<ouList.length;j++){
							Row ouRow = new Row("SSPSchRepObjects");
							ouRow.set("CONFIG_ID", r.get("CONFIG_ID"));
							ouRow.set("OBJECT_CLASS", "OU");
							// Each OU value from the request is URI-decoded before it is stored.
							ouRow.set("OBJECT_VALUE", StringUtil.decodeURIComponent(ouList[j]));
							obj.addRow(ouRow);
						}
					}
					else{
						Row ouRow = new Row("SSPSchRepObjects");
						ouRow.set("CONFIG_ID", r.get("CONFIG_ID"));
						ouRow.set("OBJECT_CLASS", "OU");
						// This last fallback stores exactly one OU, taken from the request
						// parameter whose name is the domain name itself.
						ouRow.set("OBJECT_VALUE", StringUtil.decodeURIComponent(request.getParameter(domainName)));
						obj.addRow(ouRow);
					}
					//Computers
					 if(reportIds.contains(SERVICE_ACCOUNTS_REP_ID.toString())){
						 JSONObject compsJson=null;
						 if(domainParams.has("DOMAIN_SELECTED_COMPUTERS")){
							 compsJson=domainParams.getJSONObject("DOMAIN_SELECTED_COMPUTERS");
			 			 }else if(!StringUtil.isEmpty(request.getParameter(domainName+"_COMPLIST"))){
				 			 // The computer list is HTML-unescaped, URL-decoded as UTF-8 and then
				 			 // parsed as JSON. It must hold a "computer" array of strings.
				 			 String compList=StringUtil.htmlUnescape(request.getParameter(domainName+"_COMPLIST"));
				 			 compsJson=new JSONObject(URLDecoder.decode(compList,"UTF-8"));
				 		  }
						 String objType = "computer";
						if(compsJson!=null && compsJson.has(objType)){
							JSONArray comObj = compsJson.getJSONArray(objType);
							for(int k=0;k<comObj.length();k++){
								Row compRow = new Row("SSPSchRepObjects");
								compRow.set("CONFIG_ID", r.get("CONFIG_ID"));
								compRow.set("OBJECT_CLASS", objType.toUpperCase());
								// Each element is cast to String and URI-decoded. A non-string
								// element throws, and the outer catch ends the whole method.
								compRow.set("OBJECT_VALUE", StringUtil.decodeURIComponent((String)comObj.get(k)));
								obj.addRow(compRow);
							}
						 }
					 }
				}
			}	
		 }catch(Exception e){
			e.printStackTrace();
		 }
	}

	/**
	 * Adds one mapping row per report id. Each element must be a Long. Any other type throws at
	 * the cast, and the catch keeps only the rows added before it.
	 */
	public static void setSchedulerReportsMapping(JSONArray reportIds,DataObject obj, Object scheduleId) {
		try{
			for(int i=0;i<reportIds.length();i++){
				Long reportId = (Long)reportIds.get(i);
				Row reportMapRow = new Row("SSPSchedulerReportMapping");
				reportMapRow.set("SCHEDULE_ID", scheduleId);
				reportMapRow.set("REPORT_ID",reportId);
				obj.addRow(reportMapRow);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as the report mapping: one row per id. A non-Long element stops the loop at
	 * that point.
	 */
	public static void setSchedulerPolicyMapping(JSONArray policyIds,DataObject obj, Object scheduleId) {
		try{
			for(int i=0;i<policyIds.length();i++){
				Long policyId = (Long)policyIds.get(i);
				Row policyMapRow = new Row("SSPSchedulerPolicyMapping");
				policyMapRow.set("SCHEDULE_ID", scheduleId);
				policyMapRow.set("POLICY_ID",policyId);
				obj.addRow(policyMapRow);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Copies every SSPSchedulerNotification column whose name is a key in props, and forces
	 * SCHEDULE_ID to the new schedule's id. Columns missing from props are left unset.
	 */
	public static void setSchedulerNotification(JSONObject props,DataObject obj, Object scheduleId) {
		try{
			Row r = new Row("SSPSchedulerNotification");
			List columnList = r.getColumns();
			for(Object object : columnList){
				String cName = (String)object;
				Object cVal = (props.has(cName))?props.get(cName):null;
				if("SCHEDULE_ID".equals(cName))cVal = scheduleId;
				if(cVal!=null){
					r.set(cName, cVal);
				}
			}
			obj.addRow(r);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one Default_Task_Input row per key, including the INSTANCE_ID key itself. Every row is
	 * tagged with the instance id taken from the same JSON.
	 */
	public static void setDefaultTaskInput(JSONObject defaultTaskProps,DataObject obj) {
		try{
			Iterator keys=defaultTaskProps.keys();
			while (keys.hasNext()) {
				Row defaultTaskInput = new Row("Default_Task_Input");
				String propertyName=(String) keys.next();
				defaultTaskInput.set("INSTANCE_ID",defaultTaskProps.get("INSTANCE_ID"));
				defaultTaskInput.set("VARIABLE_NAME",propertyName);
				defaultTaskInput.set("VARIABLE_VALUE",defaultTaskProps.get(propertyName));
				obj.addRow(defaultTaskInput);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the map has an entry for the id and the stored class equals
	 * className. When className is null or empty, it is resolved from the task joined to the
	 * schedule. In every other case the entry is removed and false is returned.
	 */
	public boolean isSchedulerRunning(String scheduleId,String className){
		boolean isRunning = false;
		try{
			if(asyncSchedulers.has(scheduleId.toString())){
				if(className==null || className!=null && className.equals("")){
					Criteria crit=new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
					DataObject taskDO=CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(new String[]{"TaskEngine_Task","Scheduled_Task"})),crit);
					if(!taskDO.isEmpty()){
						Row r=taskDO.getRow("TaskEngine_Task");
						if(r!=null)className=r.get("CLASS_NAME").toString();
					}
				}
				// If the class could not be resolved, className is still empty or null. The
				// comparison then fails and falls through to the removal below.
				if(asyncSchedulers.getString(scheduleId.toString()).equals(className)){
					return true;
				}
			}
			// Reached when there is no entry or the entry names a different class. Outside this
			// path, an entry stays until removeAsyncSchedulerEntry is called for the id.
			removeAsyncSchedulerEntry(scheduleId);
		}catch(Exception e){
			e.printStackTrace();
			isRunning = false;
		}
		return isRunning;
	}
	
	public void removeAsyncSchedulerEntry(String scheduleId){
		try{
			// Holds the same monitor that run holds. When called from inside run, the lock is
			// simply reentered.
			synchronized(asyncSchedulers){
			if(asyncSchedulers.has(scheduleId)){
				asyncSchedulers.remove(scheduleId);
			}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The call order matters. fillDefaultTaskInput puts "inputParams", which
	 * fillSchedulerDomainsAndOUs and the notify checks below read. fillSchedulerDomainsAndOUs sets
	 * SCHEDULED_DOMAINS, which fillSchedulerReportsMapping uses last. Any exception skips the
	 * remaining steps and returns props partly filled.
	 */
	public static JSONObject getSchedulerProps(Long scheduleId, JSONObject props) {
		try{
			fillSchedulerDetails(scheduleId, props);
			fillDefaultTaskInput(scheduleId, props);
			fillSchedulerDomainsAndOUs(scheduleId, props);
			fillSchedulerPolicyMapping(scheduleId, props);
			
			JSONObject inputParams = props.getJSONObject("inputParams");
			// Notify flags stored as task inputs override those in props. Both are compared with
			// the string "true".
			String notifyAdmin = inputParams.has("NOTIFY_ADMIN")?inputParams.getString("NOTIFY_ADMIN"):props.optString("NOTIFY_ADMIN", "false");
			String notifyManager = inputParams.has("NOTIFY_MANAGER")?inputParams.getString("NOTIFY_MANAGER"):props.optString("NOTIFY_MANAGER", "false");
			if("true".equals(notifyAdmin) || "true".equals(notifyManager)){
				fillSchedulerNotification(scheduleId, props);
			}else{
				// Without notification, EMAIL_ID is filled from the admin mail id in the server
				// mail settings, when one is set.
				Properties mailProp = ServerUtil.getMailServerSettings();
	       	 	if(mailProp.get("ADMIN_MAIL_ID")!=null){
	       	 		props.put("EMAIL_ID", (String)mailProp.get("ADMIN_MAIL_ID"));
	       	 	}
			}
			fillSchedulerReportsMapping(scheduleId,props);
		 }catch(Exception e){
            e.printStackTrace();
         }
		return props;
	}

	/**
	 * Reverses addSchedule. A Periodic row marks an hourly schedule. Otherwise the Calendar row is
	 * read, and a "Minutes" value is split back, for example 150 into TIME_OF_DAY 2 and
	 * MINS_OF_HOUR 30. Errors, such as a missing Schedule row, are printed and leave the rest of
	 * props unfilled.
	 */
	public static void fillSchedulerDetails(Long scheduleId, JSONObject props) {
		try{
			Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("Schedule",crit);
			Row row = obj.getFirstRow("Schedule");
			props.put("SCHEDULE_NAME", (String)row.get("SCHEDULE_NAME"));
			props.put("DESCRIPTION", (String)row.get("DESCRIPTION"));
			crit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			obj = CommonUtil.getPersistence().get("Periodic",crit);
			if(!obj.isEmpty()){
				row = obj.getFirstRow("Periodic");
				if("Minutes".equalsIgnoreCase((String)row.get("UNIT_OF_TIME"))){
					props.put("TIME_OF_DAY",((Long)row.get("TIME_PERIOD"))/60);
					props.put("MINS_OF_HOUR",((Long)row.get("TIME_PERIOD"))%60);
				}else{
					props.put("TIME_OF_DAY",(Long)row.get("TIME_PERIOD"));
				}
					
				props.put("SCHEDULE_TYPE", "hourly");
			}else{
				crit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
				obj = CommonUtil.getPersistence().get("Calendar",crit);
				row = obj.getFirstRow("Calendar");
				if("Minutes".equalsIgnoreCase((String)row.get("UNIT_OF_TIME"))){
					props.put("TIME_OF_DAY",((Long)row.get("TIME_OF_DAY"))/60);
					props.put("MINS_OF_HOUR",((Long)row.get("TIME_OF_DAY"))%60);
				}else{
					props.put("TIME_OF_DAY",(Long)row.get("TIME_OF_DAY"));
				}
					
				// -1 marks an unused calendar field, as fillCalendarProperties writes it. Weekly
				// is checked before monthly. Both values must be non-null, or unboxing throws.
				Integer dayOfWeek = (Integer)row.get("DAY_OF_WEEK");
				Integer dateOfMonth = (Integer)row.get("DATE_OF_MONTH");
				if(dayOfWeek.intValue()!=-1){
					props.put("DAY_OF_WEEK",dayOfWeek);
					props.put("SCHEDULE_TYPE", "weekly");
				}else if(dateOfMonth.intValue()!=-1){
					props.put("DATE_OF_MONTH", dateOfMonth);
					props.put("SCHEDULE_TYPE", "monthly");
				}else{
					props.put("SCHEDULE_TYPE","daily");
				}
			}
			
			crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			obj = CommonUtil.getPersistence().get("Task_Input",crit);
			if(!obj.isEmpty()){
				row = obj.getFirstRow("Task_Input");
				// Task_Input supplies the next run time and the instance's admin status, when that
				// row exists.
				props.put("NEXT_SCHEDULE_TIME",(Timestamp)row.get("SCHEDULE_TIME"));
				props.put("ADMIN_STATUS",(Integer)row.get("ADMIN_STATUS"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins Default_Task_Input to Task_Input on INSTANCE_ID to collect the schedule's variables.
	 * It always puts "inputParams", an empty object when there are none. If a name repeats, the
	 * later value overwrites the earlier one.
	 */
	public static void fillDefaultTaskInput(Long scheduleId, JSONObject props) {
		try{
		  SelectQuery query = new SelectQueryImpl(new Table("Default_Task_Input"));
		  query.addJoin(new Join(new Table("Default_Task_Input"), new Table("Task_Input"), new String[]{"INSTANCE_ID"},new String[]{"INSTANCE_ID"},Join.INNER_JOIN));
		  Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
		  query.setCriteria(crit);
		  query.addSelectColumn(Column.getColumn("Default_Task_Input", "INSTANCE_ID") );
		  query.addSelectColumn(Column.getColumn("Default_Task_Input", "VARIABLE_NAME") );
		  query.addSelectColumn(Column.getColumn("Default_Task_Input", "VARIABLE_VALUE") );
		  DataObject obj = CommonUtil.getPersistence().get(query);
		  JSONObject inputParams = new JSONObject();
		  for(Iterator it = obj.getRows("Default_Task_Input");it.hasNext();) {
		    Row r = (Row)it.next();
		    String key = (String)r.get("VARIABLE_NAME");
		    String value = (String)r.get("VARIABLE_VALUE");
		    inputParams.put(key,value);
		  }
		  props.put("inputParams",inputParams);
			}catch(Exception e){
				e.printStackTrace();
			}
	}
		 
		 
	/**
	 * Fills the DOMAIN_VS_* maps and their *_DETAILS lookups from the stored domain rows. It needs
	 * "inputParams" in props, otherwise getJSONObject throws and nothing is filled. The Hashtables
	 * and Lists put into props are read back below with getJSONObject and getJSONArray, which
	 * relies on org.json wrapping Map and Collection values on put.
	 */
	public static void fillSchedulerDomainsAndOUs(Long scheduleId, JSONObject props) {
	  try{
		JSONObject inputs=props.getJSONObject("inputParams");
	    JSONObject domainDispNames = new JSONObject();
	    // Dashboard schedules ignore stored objects. Each configured domain gets its default
	    // naming context as its only OU, and the method returns before any detail lookups.
	    boolean dashBoardScheduler = inputs!=null && inputs.has("UpdateDashBoard") && "true".equals(inputs.get("UpdateDashBoard"));
	    JSONArray domainVsDontInheritOUs=getDontInheritOUsList(scheduleId);
	    props.put("DOMAIN_VS_DONTINHERITOUS",domainVsDontInheritOUs);
	    if(dashBoardScheduler)
	    {
	      JSONObject domains = DomainHandler.getConfiguredDomains();
	      Hashtable domainVsItems = new Hashtable();
	      List<String> domainList = new ArrayList<String>() ;
	      for(Iterator domainIterator = domains.keys();domainIterator.hasNext();){
	        String distinName = (String)domainIterator.next();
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
	    
	    String objClsArray[] = {"OU","GROUP","COMPUTER"};
	    String keyArray[] = {"DOMAIN_VS_OUS","DOMAIN_VS_GROUPS","DOMAIN_VS_COMPUTERS"};
	    
	    Criteria schCrit = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);  	    
		  // The parent rows and their object rows are fetched once. Each class pass below then
		  // filters them in memory.
		  DataObject sObj = CommonUtil.getPersistence().get((new ArrayList(Arrays.asList(new String[]{"SSPSchedulerReportOUs","SSPSchRepObjects"}))),schCrit);    
	           
	    for(int i=0;i<objClsArray.length;i++){
	    
	    	Hashtable domainVsItems = new Hashtable();
	    	List<String> domainList = new ArrayList<String>();
	    	List<String> domainDispList = new ArrayList<String>();
	    	ArrayList itemList = new ArrayList();
	    	String objClass = objClsArray[i];
	    	String propKey = keyArray[i];
	    	// The GROUP pass runs only when props has GROUP_SELECTION. The OU and COMPUTER passes
	    	// always run, so DOMAIN_VS_OUS and DOMAIN_VS_COMPUTERS are always set.
	    	if(props.has("GROUP_SELECTION") || !objClass.equalsIgnoreCase("GROUP")){
	    		  Iterator iterator = sObj.getRows("SSPSchedulerReportOUs");
		    		  while(iterator.hasNext()){
		    		  Row r = (Row)iterator.next();
			    String domainName = (String) r.get("DOMAIN_NAME");		
			    Criteria c = new Criteria(Column.getColumn("SSPSchRepObjects", "CONFIG_ID"),r.get("CONFIG_ID"),QueryConstants.EQUAL);
			    c = c.and(new Criteria(Column.getColumn("SSPSchRepObjects", "OBJECT_CLASS"),objClass,QueryConstants.EQUAL,false));
			    Iterator it = sObj.getRows("SSPSchRepObjects",c);
			    while(it.hasNext()){
			    	Row objRow = (Row)it.next();
			    	String uniqueId = (String)objRow.get("OBJECT_VALUE");				
			    	// Items gather in itemList, and a list is stored under the previous domain
			    	// once a new domain appears. For example, rows (A,ou1), (A,ou2), (B,ou3) store
			    	// A:[ou1,ou2] when B is first seen. B:[ou3] is stored after the loop. Only
			    	// domains with at least one object of this class enter domainList here.
			    	if(!domainList.contains(domainName)){
			    		if(itemList.size()>0){
			    			domainVsItems.put((String)domainList.get(domainList.size()-1), itemList);
			    		}
			    		domainList.add(domainName);
			    		itemList = new ArrayList();
			    	}
			    	itemList.add(uniqueId);			
	                }
	    		}
		    	if(itemList.size()>0){
		    		domainVsItems.put((String)domainList.get(domainList.size()-1), itemList);
		    	}
		    	props.put(propKey, domainVsItems);
		    	
		    // Domains already in SCHEDULED_DOMAINS, from the caller or from an earlier pass, are
		    // merged in. Display names are looked up once per domain and cached in
		    // domainDispNames. The display list gets names only for the domains merged here, not
		    // for those collected from rows in this pass.
		    if(props.has("SCHEDULED_DOMAINS")){
		      JSONArray domList = props.getJSONArray("SCHEDULED_DOMAINS");
		      for(int j=0;j<domList.length();j++){
			      if(!domainList.contains(domList.get(j))){
		            if(!domainDispNames.has(domList.getString(j))){
		                domainDispNames.put(domList.getString(j), DomainHandler.getDomainData("DOMAIN_NAME", domList.getString(j), "DOMAIN_DISPLAY_NAME"));
		            }
		            domainDispList.add(domainDispNames.getString(domList.getString(j)));
		            domainList.add(domList.getString(j));
			      }
		      }
		    }
		    props.put("SCHEDULED_DOMAINS",domainList);
		    props.put("SCHEDULED_DOMAINS_DISP_NAME",domainDispList);
	      }
	    }  
	    JSONObject domainVsComps = props.getJSONObject("DOMAIN_VS_COMPUTERS");
	    Hashtable domainVsItemDetails = new Hashtable();
	    if(domainVsComps!=null){
	    	for(Iterator keys = domainVsComps.keys();keys.hasNext();){
	    		String key = (String)keys.next();
	    		// Computer GUIDs are resolved against the domain's own computer table with a
	    		// single IN query.
	    		ArrayList guidList = new ArrayList(domainVsComps.getJSONArray(key).toList());
	    		String table = DomainUtil.getDomainComputerTableName(key);
	    		
	    		Criteria crit = new Criteria(Column.getColumn(table, "OBJECT_GUID"), (String[]) guidList.toArray(new String[guidList.size()]),QueryConstants.IN);
	    		DataObject compDO = CommonUtil.getPersistence().get(table,crit);
	    		    		    	    
		    	if(!compDO.isEmpty()){
		    		Iterator compIterator = compDO.getRows(table);
		    		ArrayList computerList = new ArrayList();
		    		while(compIterator.hasNext()){
		    			JSONObject itemDetails = new JSONObject();
		    			Row compRow = (Row)compIterator.next();		    				
		    			itemDetails.put("OBJECT_GUID",(String)compRow.get("OBJECT_GUID"));
		    			itemDetails.put("OBJECT_NAME",(String)compRow.get("NAME"));
		    			itemDetails.put("OBJECT_CLASS","computer");
		    			computerList.add(itemDetails);
		    		}
		    		domainVsItemDetails.put(key, computerList);
		    	}
	    	}
	    	// Maps a domain to a list of {OBJECT_GUID, OBJECT_NAME, OBJECT_CLASS "computer"}.
	    	// Domains whose GUIDs match no row are left out.
	    	props.put("DOMAIN_VS_COMPDETAILS", domainVsItemDetails);				    		
	    }
	    
	    JSONObject domainVsOus = props.getJSONObject("DOMAIN_VS_OUS");
	    Hashtable domainVsOusDetails = new Hashtable();
	    Hashtable domainDNMap = new Hashtable();
	    if(domainVsOus!=null){
	    	for(Iterator keys = domainVsOus.keys();keys.hasNext();){
	    		String domainName = (String)keys.next();
	    		// Each domain's default naming context is looked up once and cached. It is used
	    		// below to recognize a selection of the whole domain.
	    		if(!domainDNMap.containsKey(domainName)){
	    			String domainDN = (String)DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
	    			domainDNMap.put(domainName, domainDN);
	    		}
	    		ArrayList ouDNList = new ArrayList(domainVsOus.getJSONArray(domainName).toList());
	    		
	    		// OU details are matched by distinguished name alone, with no filter on the
	    		// domain.
	    		Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), (String[]) ouDNList.toArray(new String[ouDNList.size()]),QueryConstants.IN);
	    		DataObject obj = CommonUtil.getPersistence().get("ADSMOUDetails",crit);
	    		
	    		for(Iterator iter = obj.getRows("ADSMOUDetails");iter.hasNext();){
	    			Row row = (Row)iter.next();
	    			String ouDN = (String)row.get("DISTINGUISHED_NAME");
	    			String ouName = (String)row.get("NAME");
	    			String objGUID = (String)row.get("OBJECT_GUID");
	    			
	    			if(!domainVsOusDetails.containsKey(domainName)){
	    				domainVsOusDetails.put(domainName, new JSONArray());
	    			}
	    			JSONArray prevList = (JSONArray)domainVsOusDetails.get(domainName);
	    			JSONObject jObj = new JSONObject();
	    			jObj.put("DISTINGUISHED_NAME", ouDN);
	    			jObj.put("NAME", ouName);
	    			jObj.put("OBJECT_GUID",objGUID);
	    			prevList.put(jObj);
	    		}
	    		
	    		String domainDN = (String)domainDNMap.get(domainName);
	    		// When the selection includes the domain root, that root is not matched by the
	    		// query above. An entry with only its DISTINGUISHED_NAME is added for it.
	    		if(ouDNList.contains(domainDN)){
	    			if(!domainVsOusDetails.containsKey(domainName)){
	    				domainVsOusDetails.put(domainName, new JSONArray());
	    			}
	    			JSONArray prevList = (JSONArray)domainVsOusDetails.get(domainName);
	    			JSONObject jObj = new JSONObject();
	    			jObj.put("DISTINGUISHED_NAME", domainDN);
	    			prevList.put(jObj);
	    		}	
	    		props.put("DOMAIN_VS_OUS_DETAILS", domainVsOusDetails);
	    	}
	    }
	    
	    // DOMAIN_VS_GROUPS exists only when the GROUP pass ran, so it is checked with has before
	    // it is read.
	    JSONObject domainVsGroups = props.has("DOMAIN_VS_GROUPS")?props.getJSONObject("DOMAIN_VS_GROUPS"):null;
	    Hashtable domainVsGroupsDetails = new Hashtable();
	    if(domainVsGroups!=null){
	    	for(Iterator keys = domainVsGroups.keys();keys.hasNext();){
	    		String domainName = (String)keys.next();
	    		String tableName = DomainUtil.getDomainGroupTableName(domainName);
	    		ArrayList groupGUIDList = new ArrayList(domainVsGroups.getJSONArray(domainName).toList());
	    					    						    		    
	    		Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), (String[]) groupGUIDList.toArray(new String[groupGUIDList.size()]),QueryConstants.IN);
	    		DataObject obj = CommonUtil.getPersistence().get(tableName,crit);
	    		    		    	    
	    		for(Iterator iter = obj.getRows(tableName);iter.hasNext();){
	    			Row row = (Row)iter.next();
	    			String objGUID = (String)row.get("OBJECT_GUID");
	    			String displayName = (String)row.get("DISPLAY_NAME");
	    			if(!domainVsGroupsDetails.containsKey(domainName)){
	    				domainVsGroupsDetails.put(domainName, new JSONArray());
	    			}
	    			JSONArray prevList = (JSONArray)domainVsGroupsDetails.get(domainName);
	    			JSONObject jObj = new JSONObject();
	    			jObj.put("DISPLAY_NAME", displayName);
	    			jObj.put("OBJECT_GUID",objGUID);
	    			prevList.put(jObj);						    		
	    		}
	    		props.put("DOMAIN_VS_GROUPS_DETAILS", domainVsGroupsDetails);
	    	}
	    }
	 }catch(Exception e){
		 e.printStackTrace();
	 }
	}

	/**
	 * SCHEDULED_POLICY_IDS is set only when at least one mapping row exists.
	 */
	public static void fillSchedulerPolicyMapping(Long scheduleId, JSONObject props) {
		try{
			Criteria crit = new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping", crit);
			if(!obj.isEmpty()){
				ArrayList policyIds = new ArrayList();
				Iterator iterator = obj.getRows("SSPSchedulerPolicyMapping");
				while(iterator.hasNext()){
					Row r = (Row)iterator.next();
					policyIds.add((Long)r.get("POLICY_ID"));
				}
				props.put("SCHEDULED_POLICY_IDS", policyIds);
			}
		 }catch(Exception e){
         e.printStackTrace();
      }
	}

	/**
	 * Copies every column of the schedule's notification row into props, including SCHEDULE_ID.
	 * This overwrites props keys of the same name, and a null column value removes that key, as
	 * org.json's put does with null.
	 */
	public static void fillSchedulerNotification(Long scheduleId, JSONObject props) {
		try{
			Criteria crit = new Criteria(Column.getColumn("SSPSchedulerNotification", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerNotification", crit);
			if(!obj.isEmpty()){
				Row r = obj.getRow("SSPSchedulerNotification");
				List columnList = r.getColumns();
				for(Object object:columnList){
					String cN = (String)object;
					props.put(cN, r.get(cN));
				}
			}
		 }catch(Exception e){
         e.printStackTrace();
          }
	}

	/**
	 * Builds SCHEDULED_REPORT_IDS and EXPORT_REPORT_NAMES. With SCHEDULED_DOMAINS set, each report
	 * outside USER_ATTEMPTS_IDS gets one name per domain. For example, report "X", domain "a.com"
	 * and FILE_FORMAT "PDF" give "X_a.com.pdf". Any format containing "csv" becomes ".csv".
	 */
	public static void fillSchedulerReportsMapping(Long scheduleId,JSONObject props) {
		try{
			Criteria crit = new Criteria(Column.getColumn("SSPSchedulerReportMapping", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerReportMapping", crit);
			if(!obj.isEmpty()){
				ArrayList repIds = new ArrayList();
				ArrayList repNames = new ArrayList();
				Iterator iterator = obj.getRows("SSPSchedulerReportMapping");
				while(iterator.hasNext()){
					Row r = (Row)iterator.next();
					Integer repId = (Integer)r.get("REPORT_ID");
					repIds.add(repId);
					String reportName = ReportHandler.getSSPReportName(repId.toString());
					if(props.has("SCHEDULED_DOMAINS") && (!(USER_ATTEMPTS_IDS.contains(repId.toString())))){
						JSONArray domains = (JSONArray)props.get("SCHEDULED_DOMAINS");
						for(int i=0;i<domains.length();i++){
							StringBuffer reportAttachName = new StringBuffer(reportName);
							String domainName = (String)domains.get(i);
							reportAttachName.append("_").append(domainName);
							if(props.has("FILE_FORMAT")){
								String fileFormat = props.get("FILE_FORMAT").toString().toLowerCase();
								if(fileFormat.indexOf("csv")!=-1){
									fileFormat="csv";
								}
								reportAttachName.append(".").append(fileFormat);
							}
							repNames.add(reportAttachName.toString());
						}
					}else{
					
					repNames.add(reportName.toString());
					}
				}
				props.put("SCHEDULED_REPORT_IDS", repIds);
				props.put("EXPORT_REPORT_NAMES",repNames);
			}
		 }catch(Exception e){
         e.printStackTrace();
          }
	}

	/**
	 * Toggles the schedule between enabled (3) and disabled (4). Any status other than 3 becomes
	 * 3. The new value is applied to both the Task_Input instance and the Scheduled_Task. Returns
	 * the new status, or null when nothing is found or an error occurs before the toggle.
	 */
	public static Integer enableDisable(Long scheduleId)
	{
		Integer currentStatus=null;
	      try
	      {
	    	  Criteria crit=new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);			
			  Criteria schCrit=new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			  // Both tables are read without a filter. The schedule's rows are then picked in
			  // memory using the criteria built above.
			  DataObject obj=CommonUtil.getPersistence().get(Arrays.asList(new String[]{"Task_Input","Scheduled_Task"}), Arrays.asList(new String[]{"Task_Input"}),(Criteria)null);
			  if(!obj.isEmpty())
			  {
				  Row r=obj.getRow("Task_Input", crit);
				  currentStatus=(Integer)r.get("ADMIN_STATUS");
				  if(currentStatus == 3){
					  currentStatus=4;
				  }
				  else{
					  currentStatus=3;
				  }
				  SchedulerBean sB =new SchedulerBean();
				  sB.setTaskInputAdminStatus((Long)r.get("INSTANCE_ID"), currentStatus);
				  Row row=obj.getRow("Scheduled_Task", schCrit);
				  sB.setScheduledTaskAdminStatus(scheduleId, (Long)row.get("TASK_ID"), currentStatus);
			  }
	      }catch(Exception e){
		            e.printStackTrace();
		          }  
	      return currentStatus;
	}

	/**
	 * Sets only the Scheduled_Task status to 4 and leaves the Task_Input status as it is. When no
	 * Task_Input row exists, task id 0 is passed.
	 */
	public static void disableScheduler(Long scheduleId) {
		long taskId = 0L  ;
		try {
			taskId = getTaskId(scheduleId);
			SchedulerBean sB =new SchedulerBean();
			sB.setScheduledTaskAdminStatus(scheduleId, taskId, 4);
		}catch (Exception e) {
			e.printStackTrace();
	}
}
	

	/**
	 * Returns the TASK_ID from the schedule's first Task_Input row, or 0 when there is none or on
	 * error.
	 */
	public static long getTaskId(long scheduleId) {
		long taskId = 0L;
		try {
			Criteria c = new Criteria(new Column("TASK_INPUT", "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL);
		    DataObject obj = CommonUtil.getPersistence().get("TASK_INPUT", c);
		    if(!obj.isEmpty()){
			    Row r = obj.getFirstRow("TASK_INPUT");
			    taskId = (Long)r.get("TASK_ID");
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
		return taskId;
	}
	/**
	 * Returns the task's TASK_NAME, or an empty string when no row matches or on error.
	 */
	public static String getTaskName(long taskId) {
		String taskName = "";
		try {
			Criteria c = new Criteria(new Column("TaskEngine_Task", "TASK_ID"), Long.valueOf(taskId), QueryConstants.EQUAL);
		    DataObject obj = CommonUtil.getPersistence().get("TaskEngine_Task", c);
		    if(!obj.isEmpty()){
			    Row r = obj.getFirstRow("TaskEngine_Task");
			    taskName = (String)r.get("TASK_NAME");
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
		return taskName;
	}

	/**
	 * True when another schedule, with a different id, already uses this name. An id that matches
	 * no schedule makes the check cover every schedule. Errors return false.
	 */
	public static Boolean isSchedulerNameExist(Long scheduleId,String scheduleName) {
		try{
			Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName,QueryConstants.EQUAL,false);
			crit=crit.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId,QueryConstants.NOT_EQUAL));
			DataObject o=CommonUtil.getPersistence().get("Schedule", crit);
			if(!o.isEmpty()){
				return true;
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts the schedule's task class asynchronously, at most once per schedule id at a time. The
	 * returns are "success", a resource key when the task is already running, a failure key when
	 * no task class is found, or the exception message.
	 */
	public String run(Long scheduleId){
		String status = "success";
		try{
			String className="";
			Criteria crit=new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			DataObject taskDO=CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(new String[]{"TaskEngine_Task","Scheduled_Task"})),crit);
			if(!taskDO.isEmpty()){
				Row r=taskDO.getRow("TaskEngine_Task");
				if(r!=null)className=r.get("CLASS_NAME").toString();
			}
			// Properties are passed to the asynchronous scheduled task
			Properties taskProps = new Properties();
			taskProps.setProperty("SCHEDULE_ID",scheduleId.toString());
			if(!className.equals("")){
				// The check and the start happen under one lock, so two concurrent calls for the
				// same id cannot both start the task.
				synchronized(asyncSchedulers){
				// Passing the resolved class skips the second lookup inside isSchedulerRunning.
				if(!isSchedulerRunning(scheduleId.toString(),className) ){ //NO I18N
					Scheduler s = (Scheduler)BeanUtil.lookup(Scheduler.class.getSimpleName());
					s.executeAsynchronously(className, 10, taskProps, (Row)null, new Integer(-1));
			        // The entry is recorded only after executeAsynchronously returns without
			        // throwing.
			        asyncSchedulers.put(scheduleId.toString(),className);
			     }else{
			      status = "adssp.config.step.scheduler_already_started";
			     }
				}
			}else{
				status = "adssp.common.text.failure";
			}
		}catch(Exception e){
			e.printStackTrace();
			status = e.getMessage();
		}
		return status;
	}

	public static void deleteScheduleDomainMapping(Long scheduleId) {
		try{
			// Removes every domain row of the schedule in one criteria delete.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists schedules of the named task whose Default_Task_Input has a variable named varName,
	 * using a direct query through RelationalAPI. Because the filter is on left-joined columns,
	 * schedules without that variable or task are dropped. Each result carries its timing, status
	 * and BACKUP_LOCATION.
	 */
	public static ArrayList getTaskSchedulers(String varName, String taskName){
     ArrayList<Properties> scheduleConfigList=new ArrayList<Properties>();
     DataSet dataSet=null;
     Connection connection=null;
     try
     {
      SelectQuery selQuery=new SelectQueryImpl(new Table("Schedule"));
      Join taskInputJoin=new Join("Schedule","Task_Input", new String [] { "SCHEDULE_ID" }, new String [] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
      Join calendarJoin=new Join("Schedule","Calendar", new String [] { "SCHEDULE_ID" }, new String [] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
      Join periodicJoin=new Join("Schedule","Periodic", new String [] { "SCHEDULE_ID" }, new String [] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
      Join schTaskJoin=new Join("Schedule","Scheduled_Task", new String [] { "SCHEDULE_ID" }, new String [] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
      Join taskJoin=new Join("Scheduled_Task","TaskEngine_Task", new String [] { "TASK_ID" }, new String [] { "TASK_ID" }, Join.LEFT_JOIN);
      Join defTask = new Join("Task_Input","Default_Task_Input", new String [] { "INSTANCE_ID" }, new String [] { "INSTANCE_ID" }, Join.LEFT_JOIN);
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
      selQuery.addSelectColumn(new Column("Calendar","REPEAT_FREQUENCY"));
      selQuery.addSelectColumn(new Column("Periodic", "TIME_PERIOD"));
      selQuery.addSelectColumn(new Column("Scheduled_Task", "ADMIN_STATUS"));
      selQuery.addSelectColumn(new Column("Scheduled_Task", "TASK_ID"));
      selQuery.addSelectColumn(new Column("TaskEngine_Task", "TASK_NAME") );
      selQuery.addSelectColumn(new Column("Default_Task_Input", "VARIABLE_VALUE") );
      selQuery.addSelectColumn(new Column("Periodic", "UNIT_OF_TIME") );
      selQuery.addSelectColumn(new Column("Calendar", "UNIT_OF_TIME") );
      Criteria crit=new Criteria(new Column("Default_Task_Input","VARIABLE_NAME"),varName,QueryConstants.EQUAL);
      Criteria criteria = crit.and(new Criteria(new Column("TaskEngine_Task", "TASK_NAME"),taskName,QueryConstants.EQUAL));
      selQuery.setCriteria(criteria);
      RelationalAPI relationalAPI=RelationalAPI.getInstance();
      connection=relationalAPI.getConnection();
      dataSet=relationalAPI.executeQuery(selQuery,connection);
      while (dataSet.next())
      {
       Properties taskProps=new Properties();
       taskProps.put("SCHEDULE_ID",(Long)dataSet.getValue("SCHEDULE_ID"));
       taskProps.put("SCHEDULE_NAME",(String)dataSet.getValue("SCHEDULE_NAME"));
       taskProps.put("DESCRIPTION",(String)dataSet.getValue("DESCRIPTION"));
       taskProps.put("TASK_ID",(Long)dataSet.getValue("TASK_ID"));
       HashMap prop = new HashMap();
       prop.put("DAY_OF_WEEK", (Integer)dataSet.getValue("DAY_OF_WEEK"));
       prop.put("DATE_OF_MONTH", (Integer)dataSet.getValue("DATE_OF_MONTH"));
       Long timePeriod = (Long)dataSet.getValue("TIME_PERIOD");
       prop.put("TIME_PERIOD", timePeriod);
       // A non-null TIME_PERIOD other than -1 marks an hourly schedule. For example, 90 with unit
       // "Minutes" gives TIME_PERIOD 1 and HOURLY_MINS_OF_HOUR 30.
       if(timePeriod!=null && (timePeriod!=-1)){
        prop.put("SCHEDULE_TYPE", "Hourly");
        // The two UNIT_OF_TIME columns share a name, so they are read by position. The 13th select
        // column is Periodic's and the 14th is Calendar's. Adding or reordering select columns
        // above shifts these positions.
        if("Minutes".equalsIgnoreCase((String)dataSet.getValue(13))){
         prop.put("TIME_PERIOD", ((Long)dataSet.getValue("TIME_PERIOD"))/60);
         prop.put("HOURLY_MINS_OF_HOUR", ((Long)dataSet.getValue("TIME_PERIOD"))%60);
        }else{
         prop.put("TIME_PERIOD", ((Long)dataSet.getValue("TIME_PERIOD")));
        }
       }else{
        prop.put("SCHEDULE_TYPE", (String)dataSet.getValue("REPEAT_FREQUENCY"));
        if("Minutes".equalsIgnoreCase((String)dataSet.getValue(14))){
         prop.put("TIME_OF_DAY", ((Long)dataSet.getValue("TIME_OF_DAY"))/60);
         prop.put("MINS_OF_HOUR", ((Long)dataSet.getValue("TIME_OF_DAY"))%60);
        }else{
         prop.put("TIME_OF_DAY", (Long)dataSet.getValue("TIME_OF_DAY"));
        }
       }
    taskProps.put("SCHEDULED_AT",prop);
    taskProps.put("SCHEDULE_STATUS", (Integer)dataSet.getValue("ADMIN_STATUS"));
    String backupLocation = (String)dataSet.getValue("VARIABLE_VALUE");
    // With no stored value, the location is derived from server.home. The regex replaces the first
    // "\bin\" and the two characters after it with "\Backup", so "C:\App\bin\.." becomes
    // "C:\App\Backup". Paths without backslashes stay unchanged.
    if(backupLocation==null){
    	backupLocation = new File(System.getProperty("server.home")).getAbsolutePath(); 
    	backupLocation=backupLocation.replaceFirst("\\\\bin\\\\..", "\\\\Backup");  //For windows alone
    }
    taskProps.put("BACKUP_LOCATION", backupLocation);
    scheduleConfigList.add(taskProps);
      }
     }catch(Exception e){
      e.printStackTrace();
     }
     finally{
      // Each close has its own try, so a failure closing the connection still lets the data set be
      // closed.
      try{
       if(connection!=null){
        try{
         connection.close();
        }catch(Exception e){
         e.printStackTrace();
        }
       }
       if(dataSet!=null){
        try{
         dataSet.close();
        }catch(Exception ee){
         ee.printStackTrace();
        }
       }
      }catch(Exception e){
       e.printStackTrace();
      }
     }
     return scheduleConfigList;
    }
	
	/**
	 * Creates the dated report folder under filePath. If mkdirs fails, it tries the same relative
	 * path under "../audit-data", resolved against the working directory. The returned path may
	 * not exist if both attempts fail. An existing folder is reused as is.
	 */
	public static String makeDirectory(String scheduleName,String filePath){
		String dir = "";
		try{
			Long time = System.currentTimeMillis();
	        Date date = new Date(time);
	        String dateFormat = "MMMddyyyy"; //NO I18N
	        String timeFormat = "HH-mm-ss"; //NO I18N
	        // The month part uses the JVM default locale, so the folder name changes with that
	        // locale.
	        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
	        String formattedCurrentDate = simpleDateFormat.format(date);
	        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(timeFormat); 
	        String formattedCurrentTime = simpleTimeFormat.format(date);
	        // Only spaces are removed from the name. Other characters go into the path as they
	        // are.
	        scheduleName	= scheduleName.replaceAll(" ", "");	
	        // The folder is "<filePath>/reports/<MMMddyyyy>/<name without spaces><HH-mm-ss>".
	        // HH is the 24-hour clock, so runs at different times of the same day get
	        // different folder names.
	        String tempDir=	"reports"+File.separator+formattedCurrentDate+File.separator+scheduleName+formattedCurrentTime;
	        dir= filePath+File.separator+tempDir;
			File f = new File(dir);
			if (!f.exists())
			{
			  boolean isCustomDirCreated = f.mkdirs();
			  if(!isCustomDirCreated){
				  dir = ".."+File.separator+"audit-data"+File.separator+tempDir;
				  f = new File(dir);
				  if(!f.exists()){
				 	f.mkdirs();
				  }
			  }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dir;
	}
	 
	public static void updateScheduleStatus(String domName,Long scheduleId, String statusMsg){
		try{
			// The schedule's row of the domain keeps the last status; it is added when the schedule has none yet.
			Criteria c = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"), domName, QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("SSPSchedulerReportOUs", c);
			// When the row is new, it gets no SSPSchRepObjects children. If several rows match,
			// only the first is updated.
			Row r = dObj.isEmpty() ? new Row("SSPSchedulerReportOUs") : dObj.getFirstRow("SSPSchedulerReportOUs");
			r.set("SCHEDULE_ID", scheduleId);
			r.set("DOMAIN_NAME", domName);
			r.set("LAST_SCHEDULE_STATUS", statusMsg);
			if(dObj.isEmpty()){
				dObj.addRow(r);
			}else{
				dObj.updateRow(r);
			}
			// update writes the row whether it was added or changed above.
			CommonUtil.getPersistence().update(dObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	 /**
	  * Runs only when no SSPASConfiguration row matches the AGENT_ID not-equal-null criterion. It
	  * then links each GINA schedule found by name to a new SSPASConfiguration row, ensures the
	  * default custom values exist, and writes the rows.
	  */
	 public static void populateTaskSchedulers(String domainName){
			try{
			Criteria crit = new Criteria(Column.getColumn("SSPASConfiguration", "AGENT_ID"), null,QueryConstants.NOT_EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("SSPASConfiguration",crit);
			if(!dObj.isEmpty()){ return; }
			logger.log(Level.INFO,"Populating the values for TaskScheduler");
			String schedulerNames[] = {GINA_INSTALL_SCHEDULE,GINA_CUSTOM_SCHEDULE};
			for(String schedulerName : schedulerNames){
				Criteria criter = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName,QueryConstants.EQUAL);
				DataObject schObj = CommonUtil.getPersistence().get("Schedule", criter);
				if(!schObj.isEmpty()){
					Row sr = schObj.getFirstRow("Schedule");
					Row cR = new Row("SSPASConfiguration");
					cR.set("SCHEDULE_ID", (Long)sr.get("SCHEDULE_ID"));
					// The new configuration row gets only SCHEDULE_ID, and its AGENT_ID is left
					// unset.
					dObj.addRow(cR);
				}
			}
			populateASCustomValues();
			CommonUtil.getPersistence().add(dObj);
			}catch(Exception e){
			e.printStackTrace();
			}
	}
	 
	 /**
	  * Adds the default custom values row for agent -1 only when none exists. FRAME_TEXT and
	  * BUTTON_TEXT store resource keys, not literal text.
	  */
	 public static void populateASCustomValues(){
			try{
			Long agentId = -1L;
			DataObject dObj = CommonUtil.getPersistence().get("SSPASCustomValues", new Criteria(Column.getColumn("SSPASCustomValues", "AGENT_ID"), agentId,QueryConstants.EQUAL));
			if(dObj.isEmpty()){
				logger.log(Level.INFO,"Adding the Default server name, port name, protocol, Frame text, custom text etc., to the table SSPASCustomValues");
				Row cR = new Row("SSPASCustomValues");
				cR.set("AGENT_ID", agentId);
				cR.set("FRAME_TEXT", "adssp.config.management.gina_custom.def_frame_text");
				cR.set("BUTTON_TEXT", "adssp.config.management.gina_custom.def_button_text");
				cR.set("SHOW_ADSSP_TILE", "true");
				dObj.addRow(cR);
				CommonUtil.getPersistence().add(dObj);
			}
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	 
	/**
	 * For each dashboard schedule that exists, the schedule is re-enabled when no domain row has a
	 * non-empty DOMAIN_NAME. It then gets a row for this domain, whose only OU is the domain's
	 * default naming context, unless such a row is already present.
	 */
	public static void populateDashBoardScheduler(String domainName, Long loginId){
	try{
		Scheduler scheduler = (Scheduler) BeanUtil.lookup(Scheduler.class.getSimpleName());
		for (int i=0;i<taskNames.length;i++){
			// The configured values do not depend on i, so each pass re-reads the same naming
			// context.
			Properties p = DomainHandler.getConfiguredValues(domainName,loginId); 
			String dn = (String)p.get("DEFAULT_NAMING_CONTEXT");
			String scheduleName = schedulerName[i];
			Criteria crit = new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskNames[i],QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
			
			Criteria criter = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName,QueryConstants.EQUAL);
			DataObject schObj = CommonUtil.getPersistence().get("Schedule", criter);
			if(!schObj.isEmpty()){
				Row sr = schObj.getFirstRow("Schedule");
				Long scheduleId = (Long)sr.get("SCHEDULE_ID");
				Criteria c = new Criteria(new Column("SSPSchedulerReportOUs", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				c = c.and(new Criteria(new Column("SSPSchedulerReportOUs", "DOMAIN_NAME"),"",QueryConstants.NOT_EQUAL));
				dob = CommonUtil.getPersistence().get("SSPSchedulerReportOUs",c);
				if(dob.isEmpty()){
					enableDashBoardScheduler(taskNames[i], scheduleName);
				}
				Criteria cri = new Criteria(new Column("SSPSchedulerReportOUs", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
				// The domain rows fetched above are filtered in memory for this domain.
				Iterator itr = dob.getRows("SSPSchedulerReportOUs",cri);
				if(!itr.hasNext()){
					logger.log(Level.INFO,"Updating the SSPSchedulerReportOUs table for the scheduler :"+scheduleName);
					DataObject dObj = CommonUtil.getPersistence().constructDataObject();
					Row ur = new Row("SSPSchedulerReportOUs");
					ur.set("SCHEDULE_ID", scheduleId);
					ur.set("DOMAIN_NAME", domainName);
					dObj.addRow(ur);
					
					Row r = new Row("SSPSchRepObjects");
					r.set("CONFIG_ID", ur.get("CONFIG_ID"));
					r.set("OBJECT_CLASS", "OU");
					r.set("OBJECT_VALUE", dn);
					dObj.addRow(r);
					CommonUtil.getPersistence().add(dObj);
				}
			}
		}
	}catch(Exception e){
		e.printStackTrace();
	}
			
	}
	
    /**
     * Acts only when the scheduler reports status 4. It then sets Scheduled_Task.ADMIN_STATUS to 3
     * directly and leaves the Task_Input status as it is.
     */
    public static void enableDashBoardScheduler(String taskName, String scheduleName){  
    try{ 
		Scheduler scheduler = (Scheduler) BeanUtil.lookup(Scheduler.class.getSimpleName());
		int status = scheduler.getScheduledTaskAdminStatus(scheduleName, taskName);
		logger.log(Level.INFO,"Schedule Status :::"+status);
		if(status == 4){
			Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),scheduleName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("Schedule", c);
			if(!dataObj.isEmpty()){
				Row schRow = dataObj.getFirstRow("Schedule");
				Long scheduleId = (Long)schRow.get("SCHEDULE_ID");
				Criteria crit = new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL);
				DataObject dObj = CommonUtil.getPersistence().get("Scheduled_Task", crit);
				if(!dObj.isEmpty()){
					Row r = dObj.getFirstRow("Scheduled_Task");
					r.set("ADMIN_STATUS", ADMIN_STATUS_ENABLED);
					dObj.updateRow(r);
					CommonUtil.getPersistence().update(dObj);
				}
			}
		}
        }catch (Exception e) {
            e.printStackTrace();
        }
   }
   
    /**
     * Updates an existing schedule found by SCHEDULE_NAME and does nothing when none matches. It
     * swaps the timing kind by deleting the other kind's row, writes the new timing, recomputes
     * the next run, and re-enables the Scheduled_Task and the Task_Input instance if either is at
     * 4.
     */
    public static JSONObject updateScheduler(JSONObject scheduleDetails) throws Exception{
    	JSONObject resProp=new JSONObject();
    	Long scheduleId = -1L;
    	Long nextScheduleTime = -1L;
    	Criteria crit = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleDetails.getString("SCHEDULE_NAME"), QueryConstants.EQUAL);
    	DataObject obj = CommonUtil.getPersistence().get("Schedule", crit);
        logger.log(Level.INFO, "DO : "+obj);
        if(!obj.isEmpty()){
        	Row scheduleRow = obj.getFirstRow("Schedule");
        	scheduleId = (Long)scheduleRow.get("SCHEDULE_ID");
        	JSONObject defaultInputParams = scheduleDetails.has("inputParams")?scheduleDetails.getJSONObject("inputParams"):null;
        	Criteria calendarCriteria = new Criteria(new Column("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        	Criteria periodCriteria = new Criteria(new Column("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        	DataObject calendarObj = CommonUtil.getPersistence().get("Calendar", calendarCriteria);
        	DataObject periodObj = CommonUtil.getPersistence().get("Periodic", periodCriteria);
        	String scheduleType =  scheduleDetails.getString("SCHEDULE_TYPE");
        	logger.log(Level.INFO, "SCH_TYPE : "+scheduleType+" :: JSON :: "+scheduleDetails);
        	String unitOfTime = "Hours";
        	Long timeOfDay = scheduleDetails.getLong("TIME_OF_DAY");
        	if("Hourly".equalsIgnoreCase(scheduleType)){
        		CommonUtil.getPersistence().delete(calendarCriteria);
        		// The minute part comes from MINS_OF_HOUR, then HOURLY_MINS_OF_HOUR, with a
        		// default of -1. Any value other than -1 switches to minutes, so 0 turns
        		// TIME_OF_DAY 2 into 120 "Minutes". The calendar branch keeps 0 as hours.
        		Long minOfHour = scheduleDetails.optLong("MINS_OF_HOUR", scheduleDetails.optLong("HOURLY_MINS_OF_HOUR", -1));
        		if(!minOfHour.equals(-1L)){
        			unitOfTime = "Minutes";
        			timeOfDay = (timeOfDay*60)+minOfHour;
        			// The combined minutes are written back into scheduleDetails, because the
        			// Periodic row reads TIME_OF_DAY from there.
        			scheduleDetails.put("TIME_OF_DAY", timeOfDay);
        		}
        		if(periodObj.isEmpty()){
        			Row r = new Row("Periodic");
        			r.set("SCHEDULE_ID", scheduleId);
        			r.set("UNIT_OF_TIME", unitOfTime);
        			r.set("TIME_PERIOD", scheduleDetails.getLong("TIME_OF_DAY"));
        			periodObj.addRow(r);
        		}else{
        			Row r = periodObj.getFirstRow("Periodic");
        			r.set("UNIT_OF_TIME", unitOfTime);
        			r.set("TIME_PERIOD", scheduleDetails.getLong("TIME_OF_DAY"));
        			periodObj.updateRow(r);
        		}
        		// updateTime gets the in-memory DataObject, so the next run is computed from the
        		// new values before they are persisted on the following line.
        		nextScheduleTime = updateTime(periodObj, scheduleId, defaultInputParams);
        		CommonUtil.getPersistence().update(periodObj);
        	}else{
        		Long minOfHour = scheduleDetails.optLong("MINS_OF_HOUR" ,0);
        		if(minOfHour!=null && !minOfHour.equals(0L)){
        			timeOfDay = (timeOfDay*60)+minOfHour;
        			unitOfTime = "Minutes";
        		}
        		// optInt gives 0 when the key is absent. fillCalendarProperties writes these
        		// values only for the matching weekly or monthly type.
        		Integer dayOfWeek = scheduleDetails.optInt("DAY_OF_WEEK");
        		Integer dateOfMonth = scheduleDetails.optInt("DATE_OF_MONTH");
        		CommonUtil.getPersistence().delete(periodCriteria);
        		if(calendarObj.isEmpty()){
        			Row r = new Row("Calendar");
        			r.set("SCHEDULE_ID", scheduleId);
        			r.set("UNIT_OF_TIME", unitOfTime);
        			// REPEAT_FREQUENCY keeps scheduleType exactly as passed, while addSchedule
        			// writes "Daily", "Weekly" or "Monthly".
        			r.set("REPEAT_FREQUENCY", scheduleType);
        			r.set("TIME_OF_DAY", timeOfDay);
        			fillCalendarProperties(scheduleType, dayOfWeek, dateOfMonth, r);
        			calendarObj.addRow(r);
        		}else{
        			Row r = calendarObj.getFirstRow("Calendar");
        			r.set("REPEAT_FREQUENCY", scheduleType);
        			r.set("TIME_OF_DAY", timeOfDay);
        			r.set("UNIT_OF_TIME", unitOfTime);
        			fillCalendarProperties(scheduleType, dayOfWeek, dateOfMonth, r);
        			calendarObj.updateRow(r);
        		}
        		nextScheduleTime = updateTime(calendarObj, scheduleId, defaultInputParams);
        		CommonUtil.getPersistence().update(calendarObj);
        	}
        	
        	Criteria c = new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        	DataObject schTaskObj = CommonUtil.getPersistence().get("Scheduled_Task", c);
        	if(!schTaskObj.isEmpty()){
        		Row schTaskRow = schTaskObj.getFirstRow("Scheduled_Task");
        		Integer adminStatus = (Integer)schTaskRow.get("ADMIN_STATUS");
        		// Re-enabling goes through SchedulerBean, with the task id looked up from
        		// Task_Input.
        		if(adminStatus== 4){
        			SchedulerBean sB =new SchedulerBean();
        		    sB.setScheduledTaskAdminStatus(scheduleId, getTaskId(scheduleId), 3);
        		}
        	}
        	
        	
        	Criteria cr = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        	DataObject taskInputObj = CommonUtil.getPersistence().get("Task_Input", cr);
        	if(!taskInputObj.isEmpty()){
        	     Row taskInputRow = taskInputObj.getFirstRow("Task_Input");
        	     Integer adminStatus = (Integer)taskInputRow.get("ADMIN_STATUS");
        	     if(adminStatus == 4){
        	         SchedulerBean sB =new SchedulerBean();
        		     sB.setTaskInputAdminStatus(getInstanceId(scheduleId), 3);
        	     }
        	}
        	
        } 
        return resProp;
    }
   
    
   /**
    * Stores the next run time computed from dObj in the schedule's Task_Input row, then overwrites
    * the matching Default_Task_Input values. Each key must already have a row, and each value must
    * be a String. A failure stops the remaining keys but keeps the time already saved. Returns -1
    * when there is no Task_Input row.
    */
   public static Long updateTime(DataObject dObj,Long scheduleId,JSONObject defaultInputParams){
	   Long nextScheduleTime = -1L;
	   try{
		   DataObject taskInputObj = CommonUtil.getPersistence().get("Task_Input", new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		   if(!taskInputObj.isEmpty()){
			   Row taskInputRow = taskInputObj.getFirstRow("Task_Input");
			   Long instanceId = (Long)taskInputRow.get("INSTANCE_ID");
			   Date prevTime = (Date)taskInputRow.get("SCHEDULE_TIME");
			   nextScheduleTime = ScheduleUtil.calculateNextScheduleTime(dObj, -1L, false);
			   logger.log(Level.INFO, "New Time : "+new Timestamp(nextScheduleTime));
			   taskInputRow.set("SCHEDULE_TIME", new Timestamp(nextScheduleTime));
			   taskInputObj.updateRow(taskInputRow);
			   CommonUtil.getPersistence().update(taskInputObj);
			   
			   if(defaultInputParams!=null){
			  	   for(Iterator keysIterator = defaultInputParams.keys();keysIterator.hasNext();){
					   String key = (String)keysIterator.next();
					   String value = (String)defaultInputParams.get(key);
					   Criteria criter = new Criteria(new Column("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
					   criter = criter.and(new Criteria(new Column("Default_Task_Input", "VARIABLE_NAME"), key, QueryConstants.EQUAL));
					   DataObject defaultTIObj = CommonUtil.getPersistence().get("Default_Task_Input", criter);
					   Row defaultTIRow = defaultTIObj.getFirstRow("Default_Task_Input");
					   defaultTIRow.set("VARIABLE_VALUE", value);
					   defaultTIObj.updateRow(defaultTIRow);
					   CommonUtil.getPersistence().update(defaultTIObj);
				    }
			    }
		   }   
	   }catch(Exception e){
		   e.printStackTrace();
	   }   
	   return nextScheduleTime;
   }
    
   /**
    * -1 marks the calendar fields a type does not use. fillSchedulerDetails and
    * fillSchedulerPolicy rely on this to tell weekly from monthly from daily. Types other than
    * these three leave both fields untouched.
    */
   public static void fillCalendarProperties(String scheduleType,Integer dayOfWeek,Integer dateOfMonth,Row r){
	  try{
		 if("Daily".equalsIgnoreCase(scheduleType)){
			 r.set("DAY_OF_WEEK", Integer.valueOf(-1));
			 r.set("DATE_OF_MONTH", Integer.valueOf(-1));
		 }else if("Weekly".equalsIgnoreCase(scheduleType)){
			 r.set("DAY_OF_WEEK", dayOfWeek);
			 r.set("DATE_OF_MONTH", Integer.valueOf(-1));
		 }else if("Monthly".equalsIgnoreCase(scheduleType)){
			 r.set("DAY_OF_WEEK", Integer.valueOf(-1));
			 r.set("DATE_OF_MONTH", dateOfMonth);
		 } 
	   }catch(Exception e){
		  e.printStackTrace();
	  }
   }
   
   public static ArrayList getDefaultSchedulerProps(){
   	// Returns the properties of the four dashboard schedules, in ascending SCHEDULE_ID order.
   	return getSchedulerProps(schedulerName);
   }
	
   /**
	 * This method returns the Properties of the given Scheduler Name
	 * @param schedulerName
	 */
	public static Properties getSchedulerProps(String schedulerName){
		// An unknown name yields an empty list, and get(0) then throws IndexOutOfBoundsException
		// to the caller, since nothing here catches it.
		String[] schedulersName = new String[] { schedulerName };
		return (Properties)getSchedulerProps(schedulersName).get(0);
	}
	
	/**
	 * This method return ArrayList of Properties for corresponding Schedulers included in the schedulerName array
	 * @param schedulersName Array of Scheduler Name 
	 */
	public static ArrayList getSchedulerProps(String[]  schedulersName){
		ArrayList<Properties> scheduleList = new ArrayList<Properties>();
		try{		
		String tableNames[] = new String[]{"ADSMDomainConfiguration","SSPSchedulerReportOUs"};
		List<String> tableList = Arrays.asList(tableNames);
	    boolean[] isLeftJoins = new boolean[tableList.size()];
		Arrays.fill(isLeftJoins, true);
		//get the domain names
	    DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, DomainUtil.getCriteriaForLicensedDomains()));
	    String domainName = "";
	    ArrayList domainList = new ArrayList();
	    ArrayList domDisplayList = new ArrayList();
	    for(Iterator itr = dO.getRows("ADSMDomainConfiguration");itr.hasNext();){
	   	 Row r = (Row)itr.next();
	   	 String domDisplayName = (String) r.get("DOMAIN_DISPLAY_NAME");
	   	 // Builds a comma-and-space joined list of display names, for example "A, B".
	   	 // domDisplayList and domainList stay index-aligned.
	   	 if(!domainName.equals("")){
	   	 domainName = domainName +","+" ";
	   	 }
	   	 domainName = domainName+domDisplayName;					   		 
	   	 domDisplayList.add(domDisplayName);
	   	 domainList.add((String)r.get("DOMAIN_NAME"));
	    }
	    
		String schTables[] = new String[]{"Schedule","Calendar","Periodic","Scheduled_Task","Task_Input","Default_Task_Input"};
		List<String> schTableList = Arrays.asList(schTables);
	    isLeftJoins = new boolean[schTableList.size()];
		Arrays.fill(isLeftJoins, true);
		Criteria crit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),schedulersName, QueryConstants.IN);
		SelectQuery sq = QueryConstructor.get(schTableList, isLeftJoins,crit);
		sq.addSortColumn(new SortColumn(Column.getColumn("Schedule", "SCHEDULE_ID"), true));
		DataObject schObj = CommonUtil.getPersistence().get(sq);
		for(Iterator itr1 = schObj.getRows("Schedule");itr1.hasNext();){
		    Properties p = new Properties();
		    Row r = (Row)itr1.next();
		    java.util.ArrayList statusList = new java.util.ArrayList();
		    p.put("SCHEDULE_NAME", (String)r.get("SCHEDULE_NAME"));
		    Long scheduleId = (Long)r.get("SCHEDULE_ID");
		    p.put("SCHEDULE_ID",scheduleId);
	  		// A schedule without a Task_Input row makes this throw. The catch then returns only
	  		// the schedules collected so far.
	  		long scheduleTime = ((Date)schObj.getValue("Task_Input","SCHEDULE_TIME",new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL))).getTime();
		    p.put("SCHEDULE_TIME", scheduleTime);
		    
		    HashMap prop = new HashMap();
		    Row calRow = schObj.getRow("Calendar",new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		    if(calRow!=null){
		      prop.put("TIME_OF_DAY",(Long)calRow.get("TIME_OF_DAY"));
		      prop.put("C_UNIT_OF_TIME", (String)calRow.get("UNIT_OF_TIME"));
		      prop.put("DAY_OF_WEEK",(Integer)calRow.get("DAY_OF_WEEK"));
		      prop.put("DATE_OF_MONTH",(Integer)calRow.get("DATE_OF_MONTH"));
		    }
		    prop.put("P_UNIT_OF_TIME", (String)schObj.getValue("Periodic", "UNIT_OF_TIME", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)));
		    Long timePeriod = (Long)schObj.getValue("Periodic", "TIME_PERIOD", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		    prop.put("TIME_PERIOD", timePeriod);
		    
		    // Uses the same hourly rule as getTaskSchedulers, but the split values go to
		    // CUSTOM_TIME_PERIOD and CUSTOM_TIME_OF_DAY. The raw TIME_PERIOD, TIME_OF_DAY and unit
		    // keys stay for getScheduledTimeFormat, which does its own splitting.
		    if(timePeriod!=null && timePeriod!=-1L){
		    	prop.put("SCHEDULE_TYPE", "Hourly");
		    	if("Minutes".equalsIgnoreCase((String)prop.get("P_UNIT_OF_TIME"))){
		    		prop.put("CUSTOM_TIME_PERIOD", (timePeriod)/60);
		    		prop.put("HOURLY_MINS_OF_HOUR", timePeriod%60);
		    	}else{
		    		prop.put("CUSTOM_TIME_PERIOD", timePeriod);
		    	}
		    }else if(calRow!=null){
		    	  prop.put("SCHEDULE_TYPE", (String)calRow.get("REPEAT_FREQUENCY"));
		    	  if("Minutes".equalsIgnoreCase((String)prop.get("C_UNIT_OF_TIME"))){
		    		  prop.put("CUSTOM_TIME_OF_DAY", ((Long)calRow.get("TIME_OF_DAY"))/60);
		    		  prop.put("MINS_OF_HOUR", ((Long)calRow.get("TIME_OF_DAY"))%60);
		    	  }else{
		    		  prop.put("CUSTOM_TIME_OF_DAY", (Long)calRow.get("TIME_OF_DAY"));
		    	  }
		    }
		    p.put("SCHEDULED_AT", prop);
		  
		    Long instanceId = (Long)schObj.getValue("Task_Input","INSTANCE_ID", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		    Hashtable ht = new Hashtable();
		    for (Iterator ite = schObj.getRows("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)); ite.hasNext(); )
		    {
		      Row defaultRow = (Row)ite.next();
		      String key = (String)defaultRow.get("VARIABLE_NAME");
		      String value = (String)defaultRow.get("VARIABLE_VALUE");
		      ht.put(key, value);
		    }
		    p.put("inputParams", ht);
		    
		    Integer adminStatus = (Integer)schObj.getValue("Scheduled_Task","ADMIN_STATUS",new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
		    // Only status 3 reads as "ENABLED". A null status throws on unboxing.
		    p.put("ADMIN_STATUS",(Integer.compare(adminStatus,ADMIN_STATUS_ENABLED)==0) ? "ENABLED" : "DISABLED");
		    
		    // LAST_STATUS holds one single-entry map per licensed domain, keyed by display name.
		    // The value is "" when the schedule has no status row for that domain.
		    for(int i=0;i<domainList.size();i++){
		    	Criteria schCrit = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"),domainList.get(i),QueryConstants.EQUAL);
		    	schCrit=schCrit.and(new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
		    	Row schRow = dO.getRow("SSPSchedulerReportOUs", schCrit);
		    	String statusValue = "";
		    	if(schRow!=null && schRow.get("LAST_SCHEDULE_STATUS")!=null){
		    		statusValue = (String)schRow.get("LAST_SCHEDULE_STATUS");				    		
		    	}
		    	Hashtable errMap = new Hashtable();
			    errMap.put(domDisplayList.get(i), statusValue);
		    	statusList.add(errMap);	
		    }
		    p.put("LAST_STATUS", statusList);					   
		    p.put("DOMAIN_NAME", domainName);
		    scheduleList.add(p);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Returning the schedule list ::: "+scheduleList);
		return  scheduleList;
	}
   
	
    public static void setTaskInputAdminStatus(String schedulerName,int status) {
    	try{
    		List<String> tableList = new ArrayList<String>();
    		tableList.add("Schedule");
    		tableList.add("Scheduled_Task");
    		tableList.add("Task_Input");
    		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, QueryConstants.EQUAL);
			DataObject tasks = CommonUtil.getPersistence().get(tableList , c);
			// Writes only when the name resolves to exactly one Task_Input row. Otherwise nothing
			// changes.
			if(!tasks.isEmpty() && tasks.size("Task_Input")==1){
				Row r = tasks.getRow("Task_Input");
				r.set("ADMIN_STATUS", status);
				tasks.updateRow(r);
				CommonUtil.getPersistence().update(tasks);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

    /**
     * Returns -1 unless the name resolves to exactly one Task_Input row.
     */
    public static int getTaskInputAdminStatus(String schedulerName) {
    	int status=-1;
    	try{
    		List<String> tableList = new ArrayList<String>();
    		tableList.add("Schedule");
    		tableList.add("Scheduled_Task");
    		tableList.add("Task_Input");
    		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, QueryConstants.EQUAL);
			DataObject tasks = CommonUtil.getPersistence().get(tableList , c);
			if(!tasks.isEmpty() && tasks.size("Task_Input")==1){
				Row r = tasks.getRow("Task_Input");
				status =(Integer)r.get("ADMIN_STATUS");
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return status;
    }
    /**
     * Builds the schedule rows with addSchedule and adds one row in configTable linking the
     * schedule to the domain, all in one add. Returns null only when addSchedule throws.
     */
    public static Object createDomainSchedule(String domainName, Long taskId, JSONObject scheduleProps,String configTable){
    	Object scheduleId=null;
    	try{
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			scheduleId = addSchedule(obj,scheduleProps,taskId);
			Row r = new Row(configTable);
			r.set("SCHEDULE_ID",scheduleId);
			r.set("DOMAIN_NAME",domainName);
			obj.addRow(r);
    	    CommonUtil.getPersistence().add(obj);
    	    logger.log(Level.INFO,"New domain schedule "+scheduleId+" created for the domain "+domainName);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return scheduleId;
    }
    
    
    public static Long getTaskIDByName(String taskName){
		Long taskId=null;
		try{
			Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
			Row r = dataObj.getRow("TaskEngine_Task");
			taskId = (Long) r.get("TASK_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return taskId;
	}

	/**
	 * Creates four per-domain schedules from index-aligned arrays. Each is named "<key>_<domain>"
	 * and runs daily at hours 14, 8, 4 and 2, with zero minutes so the unit stays "Hours". They
	 * are created with Task_Input status 4, while addScheduledTask marks their Scheduled_Task
	 * enabled.
	 */
	public static void populateMDMSchedulers(String domainName) {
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
		
		Long[] timeOfDay = { 14L, 8L, 4L, 2L };
		
		try {
			logger.log(Level.INFO, "Populating MDM Schedulers for the domain " + domainName + " ...");
			for (int i = 0; i < schedulerNames.length; i++){
				JSONObject scheduleProps = new JSONObject();
				scheduleProps.put("SCHEDULE_NAME", schedulerNames[i] + "_" + domainName);
				scheduleProps.put("DESCRIPTION", schedulerDesc[i]);
				scheduleProps.put("SCHEDULE_TYPE", "Daily");
				scheduleProps.put("TIME_OF_DAY", timeOfDay[i]);
				scheduleProps.put("MINS_OF_HOUR", 0L);
				scheduleProps.put("ADMIN_STATUS", ADMIN_STATUS_DISABLED);
				Long taskId = getTaskIDByName(taskNames[i]);
				Object scheduleId = createDomainSchedule(domainName,taskId,scheduleProps,"SSPMASConfiguration");
				// If createDomainSchedule returned null, toString throws here, and the catch skips
				// the remaining schedules.
				logger.log(Level.INFO, "MDM Scheduler configured for the AgentTask " + taskNames[i] + " with scheduleId " + scheduleId.toString() + " under the domain : " + domainName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each configuration row of the domain, the agent's OU rows are cleared and the schedule
	 * is deleted. The configuration rows themselves are deleted after that. The domain's
	 * ADSMPMNotifiedUsers rows are deleted in every case, through a delete query.
	 */
	public static void deleteMDMSchedulers(String domainName) {
		String tableName = new String("SSPMASConfiguration");
		try {
			logger.log(Level.INFO, "Deleting MDM Schedulers for the domain " + domainName + " ...");
			Criteria crit = new Criteria(new Column(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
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
			crit = new Criteria(new Column("ADSMPMNotifiedUsers","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			deleteQuery.setCriteria(crit);
			CommonUtil.getPersistenceLite().delete(deleteQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the OU rows configured for one agent in one domain.
	 */
	public static void clearMDMSchedulerConfig(Long agentId, String domainName) {
		try {								
		Criteria crit = new Criteria(new Column("SSPMASDomainOUs","AGENT_ID"), agentId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(new Column("SSPMASDomainOUs","DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(crit);
		logger.log(Level.INFO, "All OUs configured for AgentID "+ agentId + " under the domain : " + domainName + "has been deleted");			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Returns the names of the schedule's domains that have DONT_INHERIT_OUS set to true, or an
     * empty array.
     */
    public static JSONArray getDontInheritOUsList(long schId) {
    	JSONArray domainlist=new JSONArray();
    	try {
    	Criteria crit = new Criteria(Column.getColumn("SSPSchedulerReportOUs","SCHEDULE_ID") ,Long.valueOf(schId),QueryConstants.EQUAL);
    	crit = crit.and(new Criteria(Column.getColumn("SSPSchedulerReportOUs","DONT_INHERIT_OUS") ,Boolean.valueOf(true),QueryConstants.EQUAL));
    	DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerReportOUs", crit);
    	if(!obj.isEmpty()){
    	    Iterator iterator = obj.getRows("SSPSchedulerReportOUs");
    	    while(iterator.hasNext()){
    	        Row r = (Row)iterator.next();
    		domainlist.put((String)r.get("DOMAIN_NAME"));
    	    }
    	}
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    	return domainlist;
        }
	 /**
	  * Formats a localized description of when a schedule runs, from the prop map built by
	  * getSchedulerProps. For example, Hourly with TIME_PERIOD 90 in "Minutes" formats the hourly
	  * message with 1 and 30. Unknown repeat types, or errors such as a null field, return "".
	  */
	 public static String getScheduledTimeFormat(HttpServletRequest request,HashMap prop) {
	        String scheduledAt = "";
	        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	        try{
	            Long timeOfDay = (Long)prop.get("TIME_OF_DAY");
	            Integer dayOfWeek = (Integer)prop.get("DAY_OF_WEEK");
	            Integer dateOfMonth = (Integer)prop.get("DATE_OF_MONTH");
	            String repeatFreq = (String)prop.get("SCHEDULE_TYPE");
	            String unitOfTimeP = (String)prop.get("P_UNIT_OF_TIME");
	            String unitOfTimeC = (String)prop.get("C_UNIT_OF_TIME");
	            Long timePeriod = (Long)prop.get("TIME_PERIOD");
	            Long minutes = (prop.get("MINS_OF_HOUR")==null?0L:((Long)prop.get("MINS_OF_HOUR")));
	            // TIME_PERIOD is null for calendar schedules, so the time of day stands in for it.
	            if(timePeriod==null)timePeriod=timeOfDay;
	            if("Hourly".equalsIgnoreCase(repeatFreq)){
	                if("Minutes".equalsIgnoreCase(unitOfTimeP)){
	                    minutes = (timePeriod%60);
	                    timePeriod = timePeriod/60;
	                }
	            }else{
	                if("Minutes".equalsIgnoreCase(unitOfTimeC)){
	                    minutes = (timeOfDay%60);
	                    timeOfDay = timeOfDay/60;
	                }
	            }
	            if("Hourly".equalsIgnoreCase(repeatFreq)){
	                return MessageFormat.format(rb.getString("adssp.admin.schedulelists.hourly_status.txt"), new Object[] { timePeriod, minutes });
	            }else if("Daily".equalsIgnoreCase(repeatFreq)){
	                return MessageFormat.format(rb.getString("adssp.admin.schedulelists.daily_status.txt"), new Object[] { timeOfDay, minutes });
	            }else if("Weekly".equalsIgnoreCase(repeatFreq)){
	                String dayOfWeekVal = "";
	                // Day numbers run from 1 = Sunday to 7 = Saturday. Other values leave the day
	                // text empty.
	                switch(dayOfWeek){
	                case 1 : dayOfWeekVal = rb.getString("adssp.admin.common.text.sunday");
	                break;
	                case 2 : dayOfWeekVal = rb.getString("adssp.admin.common.text.monday");
	                break;
	                case 3 : dayOfWeekVal = rb.getString("adssp.admin.common.text.tuesday");
	                break;
	                case 4 : dayOfWeekVal = rb.getString("adssp.admin.common.text.wednesday");
	                break;
	                case 5 : dayOfWeekVal = rb.getString("adssp.admin.common.text.thursday");
	                break;
	                case 6 : dayOfWeekVal = rb.getString("adssp.admin.common.text.friday");
	                break;
	                case 7 : dayOfWeekVal = rb.getString("adssp.admin.common.text.saturday");
	                break;
	                }
	                return MessageFormat.format(rb.getString("adssp.admin.schedulelists.weekly_status.txt"), new Object[] { dayOfWeekVal, timeOfDay, minutes });
	            }else if("Monthly".equalsIgnoreCase(repeatFreq)){
	                return MessageFormat.format(rb.getString("adssp.admin.schedulelists.monthly_status.txt"), new Object[] { dateOfMonth.toString(), timeOfDay, minutes });
	            }
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return scheduledAt;
	    }
	 /**
	  * Toggles only the Scheduled_Task status between 3 and 4 and returns the icon name for the
	  * new state. Returns "" when the status is neither value, for example 0 when no row exists.
	  */
	 public static String changeAdminStatus(String scheduleId) {
		 String image ="";
		 long taskId = 0  ;
		 try {
			 SchedulerBean sB =new SchedulerBean();
			 taskId = getTaskId(Long.valueOf(scheduleId));
			 int adminStatus = getAdminStatus(Long.valueOf(scheduleId));
			 if(adminStatus == 3){
				 sB.setScheduledTaskAdminStatus(Long.valueOf(scheduleId), taskId, 4);
				 image = "disableIcon";
			 }else if (adminStatus == 4){
				 sB.setScheduledTaskAdminStatus(Long.valueOf(scheduleId), taskId, 3);
				 image = "enableIcon";
			 }
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		 return image;
	 }
	 /**
	  * Returns the Scheduled_Task status, or 0 when there is no row or on error.
	  */
	 public static int getAdminStatus(long scheduleId) {
	 		int adminStatus = 0;
	 		try {
	 			Criteria c = new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL);

	 		DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);

	 		if (!obj.isEmpty()) {
	 		   Row r = obj.getFirstRow("Scheduled_Task");
	 		   adminStatus = Integer.parseInt(String.valueOf(r.get("ADMIN_STATUS")));
	 		}
	 		} catch (Exception e) {
	 			e.printStackTrace();
			}
			return adminStatus;
	}
		/**
		 * Writes the policy schedule's timing into json with the suffix _UNLOCK when taskId equals
		 * UNLOCK_TASK_ID, and _RESET for any other task. For "minutes" rows, day gets the hour
		 * part and hours the minute part. For example, 150 gives TIME_OF_DAY 2 and MINS_OF_HOUR
		 * 30.
		 */
		public static void fillSchedulerPolicy(Long policyId, Long taskId, JSONObject json) {
			try{
	        	Criteria crit = new Criteria(Column.getColumn("SchedulerConfiguration", "POLICY_ID"), policyId,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("SchedulerConfiguration", "TASK_ID"), taskId,QueryConstants.EQUAL));
				DataObject obj = CommonUtil.getPersistence().get("SchedulerConfiguration", crit);
				Row row = obj.getFirstRow("SchedulerConfiguration");
				Long scheduleId = (Long) row.get("SCHEDULE_ID"); 
				crit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
				obj = CommonUtil.getPersistence().get("Periodic",crit);
				if(!obj.isEmpty()){
				  row = obj.getFirstRow("Periodic");
				  String type = (String)row.get("UNIT_OF_TIME");
				  String setType = "hourly";
				  Long timeOfDay = (Long)row.get("TIME_PERIOD");
				  Long hours = 0L;
				  if(type.equalsIgnoreCase("minutes")){
					setType = "minutes";
					Long day = timeOfDay/60;
					hours = timeOfDay%60;
					timeOfDay = day;
				  }
				  if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
					json.put("SCHEDULE_TYPE_UNLOCK", "hourly");
					json.put("TIME_OF_DAY_UNLOCK",timeOfDay);
					if(type.equalsIgnoreCase("minutes")){
						json.put("MINS_OF_HOUR_UNLOCK", hours);
					}
				  }else{
					json.put("SCHEDULE_TYPE_RESET", "hourly");
					json.put("TIME_OF_DAY_RESET",timeOfDay);
					if(type.equalsIgnoreCase("minutes")){
						json.put("MINS_OF_HOUR_RESET", hours);
					}
				  }
				}else{
				  crit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
				  obj = CommonUtil.getPersistence().get("Calendar",crit);
				  row = obj.getFirstRow("Calendar");
				  Integer dayOfWeek = (Integer)row.get("DAY_OF_WEEK");
				  Integer dateOfMonth = (Integer)row.get("DATE_OF_MONTH");
				  // -1 marks an unused calendar field. Weekly is checked before monthly, and a row
				  // with neither set is daily.
				  if(dayOfWeek.intValue()!=-1){
					if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
					  json.put("SCHEDULE_TYPE_UNLOCK", "weekly");
					  json.put("DAY_OF_WEEK_UNLOCK",dayOfWeek);
					}else{
					  json.put("SCHEDULE_TYPE_RESET", "weekly");
					  json.put("DAY_OF_WEEK_RESET",dayOfWeek);
					}
				  }else if(dateOfMonth.intValue()!=-1){
					if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
						json.put("SCHEDULE_TYPE_UNLOCK", "monthly");
						json.put("DATE_OF_MONTH_UNLOCK", dateOfMonth);
					}else{
						json.put("SCHEDULE_TYPE_RESET", "monthly");
						json.put("DATE_OF_MONTH_RESET", dateOfMonth);
					}
				  }else{
					if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
					  json.put("SCHEDULE_TYPE_UNLOCK","daily");
					}else{
					  json.put("SCHEDULE_TYPE_RESET","daily");
					}
				  }
				  String type = (String)row.get("UNIT_OF_TIME");
				  Long timeOfDay = (Long)row.get("TIME_OF_DAY");
				  Long hours = 0L;
				  if(type.equalsIgnoreCase("minutes")){
					Long day = timeOfDay/60;
					hours = timeOfDay%60;
					timeOfDay = day;
				  }
				  if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
					json.put("TIME_OF_DAY_UNLOCK",timeOfDay);
					if(type.equalsIgnoreCase("minutes")){
						json.put("MINS_OF_HOUR_UNLOCK", hours);
					}
				  }else{
				    json.put("TIME_OF_DAY_RESET",timeOfDay);
				    if(type.equalsIgnoreCase("minutes")){
						json.put("MINS_OF_HOUR_RESET", hours);
				     }
				  }
				}
			   }catch (Exception e) {
				 e.printStackTrace();
			}
		}
		/**
		 * Replaces the policy's schedule for this task. The old schedule is deleted, then a new
		 * one is built under a fixed name, "LockedOutScheduler_<policyId>" or
		 * "PwdExpiredScheduler_<policyId>", and written together with a new SchedulerConfiguration
		 * row.
		 */
		public void updatePolicyScheduler(JSONObject scheduleProps, Long policyId, Long taskId) {
			try{
		        Criteria crit = new Criteria(Column.getColumn("SchedulerConfiguration", "POLICY_ID"), policyId,QueryConstants.EQUAL);
		        crit = crit.and(new Criteria(Column.getColumn("SchedulerConfiguration", "TASK_ID"), taskId,QueryConstants.EQUAL));
		        DataObject dataObj = CommonUtil.getPersistence().get("SchedulerConfiguration", crit);
		        if(!dataObj.isEmpty()){
					Row row = dataObj.getFirstRow("SchedulerConfiguration");
					Long scheduleId = (Long)row.get("SCHEDULE_ID");
					Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		            CommonUtil.getPersistence().delete(c);
		            CommonUtil.getPersistence().update(dataObj);
		        }
		        if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
		            scheduleProps.put("SCHEDULE_NAME", "LockedOutScheduler_"+policyId);
		            scheduleProps.put("DESCRIPTION","Takes a database incremental backup.");
		        }
		        else{
		            scheduleProps.put("SCHEDULE_NAME", "PwdExpiredScheduler_"+policyId);
		            scheduleProps.put("DESCRIPTION","Report Scheduled Task");
		        }
		        scheduleProps.put("POLICY_ID",policyId);
		        DataObject obj = CommonUtil.getPersistence().constructDataObject();
		        addSchedulePolicy(obj,scheduleProps,taskId);
		        CommonUtil.getPersistence().add(obj);
			}catch(Exception e){
				e.printStackTrace();
			}
	    }
		/**
		 * Follows addSchedule with several differences. Types are compared case-sensitively, so
		 * "Hourly" becomes a Daily calendar. The description is not shortened. The Task_Input
		 * status is forced to enabled. A SchedulerConfiguration row is added. Errors are printed,
		 * not rethrown.
		 */
		public void addSchedulePolicy(DataObject obj,JSONObject scheduleProps,Long taskId) {
			 try{
				Row scheduleRow = new Row("Schedule");
				scheduleRow.set("SCHEDULE_NAME",scheduleProps.get("SCHEDULE_NAME").toString());
				scheduleRow.set("DESCRIPTION",scheduleProps.get("DESCRIPTION").toString());
				obj.addRow(scheduleRow);
				Object scheduleId = scheduleRow.get("SCHEDULE_ID");
				String type = scheduleProps.getString("SCHEDULE_TYPE");
				String unitOfTime = "Hours";
				Long timeOfDay = scheduleProps.getLong("TIME_OF_DAY");
				Long minOfHour = scheduleProps.getLong("MINS_OF_HOUR");
				if(minOfHour!=null && !minOfHour.equals(0L)){
					timeOfDay = (timeOfDay*60)+minOfHour;
					unitOfTime = "Minutes";
				}
				if(type.equals("hourly")){
					Row periodicRow = new Row("Periodic");
					periodicRow.set("SCHEDULE_ID",scheduleId);
					periodicRow.set("TIME_PERIOD",timeOfDay);
					periodicRow.set("UNIT_OF_TIME",unitOfTime);
					obj.addRow(periodicRow);
				}else{
					Row calendarRow = new Row("Calendar");
					calendarRow.set("SCHEDULE_ID",scheduleId);
					calendarRow.set("TIME_OF_DAY",timeOfDay);
					calendarRow.set("UNIT_OF_TIME",unitOfTime);
					if(type.equals("weekly")){
						calendarRow.set("DAY_OF_WEEK",Integer.valueOf(scheduleProps.getInt("DAY_OF_WEEK")));
						calendarRow.set("REPEAT_FREQUENCY","Weekly");
					}else if(type.equals("monthly")){
						calendarRow.set("DATE_OF_MONTH",Integer.valueOf(scheduleProps.getInt("DATE_OF_MONTH")));
						calendarRow.set("REPEAT_FREQUENCY","Monthly");
					
					}else{
						calendarRow.set("REPEAT_FREQUENCY","Daily");
					}	
					obj.addRow(calendarRow);
				}
				scheduleProps.put("ADMIN_STATUS",ADMIN_STATUS_ENABLED);
				addScheduledTask(obj, scheduleId, taskId, scheduleProps);
				addScheduleConfiguration(obj,(Long) scheduleProps.get("POLICY_ID"),scheduleId,taskId);
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		}
		/**
		 * The domain comes from the policy's PolicyConfiguration row. Without that row, reading it
		 * throws and no configuration row is added.
		 */
		public static void addScheduleConfiguration(DataObject obj,Long policyId, Object scheduleId,Long taskId) {
		    try{
				Criteria c = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("PolicyConfiguration", c);
				Row r = dataObj.getFirstRow("PolicyConfiguration");
				Row row = new Row("SchedulerConfiguration");
				row.set("POLICY_ID",policyId);
				row.set("SCHEDULE_ID",scheduleId);
				row.set("TASK_ID",taskId);
				row.set("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
				obj.addRow(row);	
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Deletes the policy's schedule for this task, then its SchedulerConfiguration rows.
		 * Nothing happens when no configuration exists.
		 */
		public void deletePolicyScheduler(Long policyId, Long taskId) {
			try{
		        Criteria crit = new Criteria(Column.getColumn("SchedulerConfiguration", "POLICY_ID"), policyId,QueryConstants.EQUAL);
		        crit = crit.and(new Criteria(Column.getColumn("SchedulerConfiguration", "TASK_ID"), taskId,QueryConstants.EQUAL));
		        DataObject dataObj = CommonUtil.getPersistence().get("SchedulerConfiguration", crit);
		        if(!dataObj.isEmpty()){
					Row row = dataObj.getFirstRow("SchedulerConfiguration");
					Long scheduleId = (Long)row.get("SCHEDULE_ID");
					Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		            CommonUtil.getPersistence().delete(c);
		            CommonUtil.getPersistence().delete(crit);
		        }
			}catch(Exception e){
				e.printStackTrace();
			}
	    }
		/**
		 * Writes a bare Schedule row with no timing or task rows. The generated id is read after
		 * the add, and 0 is returned on failure.
		 */
		public static Long createSchedule(String scheduleName, String description) {
			Long scheduleId = 0L;
			try{
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row r = new Row("Schedule");
				r.set("SCHEDULE_NAME", scheduleName);
				r.set("DESCRIPTION", description);
				dataObject.addRow(r);
				CommonUtil.getPersistence().add(dataObject);
				scheduleId = (Long)r.get("SCHEDULE_ID");
			} catch(Exception e){
			e.printStackTrace();
			}
			return scheduleId;
		}
		/**
		 * Finds the listed users of the domain, collects their schedule ids from both scheduler
		 * tables, and deletes those schedules in one IN delete. Embedded dashboards are removed
		 * afterwards, even when no login row matched.
		 */
		public static void deleteTechnicianSchedulers(String domainName,String[] usersName) {
			try{	
				Criteria crit = new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainName,QueryConstants.EQUAL,false);
				crit = crit.and(Column.getColumn("AaaLogin","NAME"),usersName, QueryConstants.IN,false);
				DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(new String[]{"AaaLogin","SSPRestrictUsersScheduler","SSPReportsScheduler"})),crit);
				logger.log(Level.INFO, "DO : "+obj);
				if(!obj.isEmpty()){
				   ArrayList scheduleIds = new ArrayList();
				   String tableNames[] = new String[]{"SSPRestrictUsersScheduler","SSPReportsScheduler"};
				   for(String tableName:tableNames){
				  	   Iterator iterator = obj.getRows(tableName);
				  	   while(iterator.hasNext()) {
					       Row r = (Row)iterator.next();
					       scheduleIds.add((Long)r.get("SCHEDULE_ID"));
					   }
				   }
				   Criteria criteria=new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),scheduleIds.toArray(),QueryConstants.IN);
				   com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().delete(criteria);   
				}
				deleteTechnicianEmbedDashboard(domainName,usersName);
			   } catch(Exception e){
			       e.printStackTrace();
			   }
		}
		/**
		 * Same as the domain-and-names overload, but for one login id. A null id returns at once.
		 */
		public static void deleteTechnicianSchedulers(Long loginId) {
			try{	
				if(loginId==null) return;
				Criteria crit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId,QueryConstants.EQUAL);
				DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(new String[]{"AaaLogin","SSPRestrictUsersScheduler","SSPReportsScheduler"})),crit);
				logger.log(Level.INFO, "DO : "+obj);
				if(!obj.isEmpty()){
				   ArrayList scheduleIds = new ArrayList();
				   String tableNames[] = new String[]{"SSPRestrictUsersScheduler","SSPReportsScheduler"};
				   for(String tableName:tableNames){
				  	   Iterator iterator = obj.getRows(tableName);
				  	   while(iterator.hasNext()) {
					       Row r = (Row)iterator.next();
					       scheduleIds.add((Long)r.get("SCHEDULE_ID"));
					   }
				   }
				   Criteria criteria=new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),scheduleIds.toArray(),QueryConstants.IN);
				   com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().delete(criteria);   
				}
				deleteTechnicianEmbedDashboard(loginId);
			   } catch(Exception e){
			       e.printStackTrace();
			   }
		}
		
		/**
		 * Deletes the users' dashboard rows with a subquery. The USER_ID values selected from
		 * AaaLogin become a BIGINT derived column used in an IN criterion, so the whole delete
		 * runs as one statement.
		 */
		public static void deleteTechnicianEmbedDashboard(String domainName, String[] usersName) {
			try {
				 SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
				 selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
				 Criteria crit = new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainName,QueryConstants.EQUAL,false);
				 crit = crit.and(Column.getColumn("AaaLogin","NAME"),usersName, QueryConstants.IN,false);
				 selectQuery.setCriteria(crit);
				 DerivedColumn userId = new DerivedColumn("USER_ID", selectQuery);
				 userId.setDataType("BIGINT");   
				 Criteria criteria = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "USER_ID"), userId, QueryConstants.IN);
				 CommonUtil.getPersistence().delete(criteria);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Same subquery-based delete as the other overload, limited to a single login. A null id
		 * does nothing.
		 */
		public static void deleteTechnicianEmbedDashboard(Long loginId)  {
			try {
				if(loginId !=null)  {
				    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
					selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
					selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
					DerivedColumn userId = new DerivedColumn("USER_ID", selectQuery);
					userId.setDataType("BIGINT");
					Criteria criteria = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "USER_ID"), userId, QueryConstants.IN);
					CommonUtil.getPersistence().delete(criteria);
		         }
	         } catch(Exception e) {
			e.printStackTrace();
		}
		}
		
		/**
		 * Returns the INSTANCE_ID of the schedule's Task_Input row, or null when there is none or
		 * on error.
		 */
		public static Long getInstanceId(Long scheduleId) {
			Long instanceId = null;
			try{
				Criteria crit = new Criteria(Column.getColumn("TASK_INPUT", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("TASK_INPUT", crit);
				Row r = dataObj.getRow("TASK_INPUT");
				instanceId = (Long) r.get("INSTANCE_ID");
			}catch(Exception e){
				e.printStackTrace();
			}
			return instanceId;
		}

		/**
		 * Splits the policy's criteria rows into OU distinguished names and group GUIDs. All of
		 * them are stored under the DOMAIN_NAME of the last row read, so rows from several domains
		 * merge under that one name. Without a SchedulerConfiguration row for the schedule, props
		 * is left unchanged.
		 */
		public static void fillPolicyContainers(Long scheduleId, JSONObject props){
			Hashtable domainOUMap = new Hashtable();
			Hashtable domainGroupMap = new Hashtable();
			try{
				ArrayList ouList = new ArrayList();
				ArrayList groupList = new ArrayList();
				String domainName ="";
				Long policyId=null;
				Criteria c = new Criteria(new Column("SchedulerConfiguration", "SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL);
				DataObject obj = CommonUtil.getPersistence().get("SchedulerConfiguration", c);
				Row r = obj.getRow("SchedulerConfiguration");
				policyId = (Long) r.get("POLICY_ID");
				c = new Criteria(new Column("PolicyCriteria", "POLICY_ID"),policyId, QueryConstants.EQUAL);
				obj = CommonUtil.getPersistence().get("PolicyCriteria", c);
				if(!obj.isEmpty()){
					for(Iterator it = obj.getRows("PolicyCriteria");it.hasNext();){
						r = (Row)it.next();
						domainName = (String)r.get("DOMAIN_NAME");
						if("OU".equalsIgnoreCase((String)r.get("OBJECT_CLASS"))){
							ouList.add((String)r.get("DISTINGUISHED_NAME"));
						}else{
							groupList.add((String)r.get("OBJECT_GUID"));
						}
					}
					domainOUMap.put(domainName, ouList);
					domainGroupMap.put(domainName, groupList);
				}
				props.put("DOMAIN_VS_OUS", domainOUMap);
				props.put("DOMAIN_VS_GROUPS", domainGroupMap);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
}
