/*
 * Manages scheduled reports: it lists, saves and deletes schedules and builds the per-report
 * options a schedule carries. Listing queries SSPReportsScheduler joined with Schedule and
 * AaaLogin, turns each row into a JSON props object that SchedulerHandler then fills out, and
 * setAvailableList rewrites those objects into display text. Saving parses the request JSON into
 * schedule props plus per-report option values keyed "<elementName>_<reportId>". It passes them to
 * SchedulerHandler.updateReportScheduler, then stores a mapping row under the id that call
 * returns. getReportList and getScheduleElements build a category, report and option catalog from
 * the database; setSelectedReports, setScheduleElementsSelectedValue and setInputParams lay a
 * stored schedule's saved values over that catalog. Most methods print exceptions and return what
 * they built so far, while setSchedulerProps prints and rethrows.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so no state carries over between calls apart from the public static
 * fields below.
 */
public class ReportSchedulerHandler {
	/**
	 * Used both as the queried table and as the owner table of every column in the criteria, so
	 * all lookups here read the same table.
	 */
	public static final String SSP_REPORTS_SCHEDULER		= "SSPReportsScheduler";
	/**
	 * These category keys are Strings while the report constants below are Longs, so a comparison
	 * only matches a value of the same boxed type.
	 */
	public static final String USER_REP						= "1";
	public static final String AUDIT_REP					= "2";
	public static final String ENROLL_REP					= "3";
	public static final Long PWD_EXPIRY_REP					= 2L;
	public static final Long ACC_EXPIRY_REP					= 4L;
	public static final Long NON_ENROLL_REP					= 105L;
	public static final Long ENROLLED_USER_REP				= 104L;
	
	/**
	 * JSON-style text mapping category keys 1 to 3 to task class names; keys 2 and 3 name the same
	 * class.
	 */
	public static String categoryClasses ="{1:\"com.adventnet.sym.adsm.common.server.taskengine.ScheduleUserReps\", "
										+ "2:\"com.adventnet.sym.adsm.common.server.taskengine.ScheduleSSPReps\", "
										+ "3:\"com.adventnet.sym.adsm.common.server.taskengine.ScheduleSSPReps\"}";
	/**
	 * Seven resource-bundle keys, to be translated before display, for the columns of the schedule
	 * list.
	 */
	public static String[] columnHeaderNames = {"adssp.common.text.scheduler_name", "adssp.reports.common.text.description", "adssp.common.text.report_names", "adssp.common.text.schedule_frequency", "adssp.admin.schedulelist.column.schedule_next_run","adssp.common.text.notification_email_address",	"adssp.configuration.tech_side_heading"};
	/**
	 * JSON array text of period options, each pairing a resource key for the client with the token
	 * for the server; getScheduleElements builds the same CLIENT_VALUE/SERVER_VALUE shape from
	 * database rows for select elements.
	 */
	public static String auditPeriod = "[{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_today\",\"SERVER_VALUE\":\"today\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_yesterday\",\"SERVER_VALUE\":\"yesterday\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_this_week\",\"SERVER_VALUE\":\"thisWeek\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_last_7_days\",\"SERVER_VALUE\":\"Last_7_Days\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_last_week\",\"SERVER_VALUE\":\"lastWeek\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_this_month\",\"SERVER_VALUE\":\"thisMonth\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_last_30_days\",\"SERVER_VALUE\":\"Last_30_Days\"},{\"CLIENT_VALUE\":\"adssp.report.common.select_element_client_text_last_month\",\"SERVER_VALUE\":\"lastMonth\"}]";
	
	/**
	 * Reuses the list query with an empty request, so no search, SCHEDULE_NAME ascending order and
	 * no paging apply. A default admin matches any owner's schedule, while other logins match only
	 * their own. Returns null when nothing matches, because query failures also leave the list
	 * empty.
	 */
	public static JSONObject getSchedulerProps(Long scheduleId, Long loginId){
		ArrayList props = getSchedulersProps(scheduleId, loginId, new JSONObject());
		return props.isEmpty() ? null : (JSONObject) props.get(0);
	}
	
	/**
	 * Lists the schedules visible to loginId, with search, sort and paging taken from requestObj.
	 */
	public static ArrayList getSchedulersProps(Long loginId, JSONObject requestObj){
		return getSchedulersProps(null, loginId, requestObj);
	}
	
	/**
	 * Reads SEARCH_STRING, SORT_COLUMN_NAME, IS_ASCENDING and NAVIGATION_DETAILS from requestObj,
	 * defaulting to no search and ascending SCHEDULE_NAME. Returns one JSON object per schedule,
	 * or an empty list on any failure before the rows are read.
	 */
	public static ArrayList getSchedulersProps(Long scheduleId, Long loginId, JSONObject requestObj){
		ArrayList schedulersProps = new ArrayList();		
		try {
			String searchString = requestObj.optString("SEARCH_STRING", "");
			String sortColumnName = requestObj.optString("SORT_COLUMN_NAME", "SCHEDULE_NAME");
			boolean isAscending = requestObj.optBoolean("IS_ASCENDING", true);
			JSONObject navigationDetails = requestObj.optJSONObject("NAVIGATION_DETAILS");
			
			Criteria crit = null;
			// A default admin is not limited to its own schedules: clearing loginId keeps the
			// owner filter out of crit below.
			if(ADSSPRoleHandler.isDefaultAdmin(loginId)) {
				loginId = null;
			}
			// Both criteria are built up front, but each joins crit only when its value is
			// non-null. With no owner, no id and no search, crit stays null and every joined row
			// is returned.
			Criteria loginCrit = new Criteria(Column.getColumn(SSP_REPORTS_SCHEDULER, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			Criteria schCrit = new Criteria(Column.getColumn(SSP_REPORTS_SCHEDULER, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			
			if(loginId!=null){
				crit = loginCrit;
			}		
			if(scheduleId!=null){
				crit = crit!=null?crit.and(schCrit):schCrit;
			}
			
			SelectQuery query = new SelectQueryImpl(new Table(SSP_REPORTS_SCHEDULER));
			
			// Both joins are inner, so a scheduler row without a matching Schedule or AaaLogin row
			// is left out of the result.
			query.addJoin(new Join(new Table(SSP_REPORTS_SCHEDULER),new Table("Schedule"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join(new Table(SSP_REPORTS_SCHEDULER),new Table("AaaLogin"),new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN));
			
			// The search text is escaped through QueryUtil before it becomes a CONTAINS match on
			// the schedule name.
			if(!searchString.equalsIgnoreCase("")) {
				Criteria searchcrit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), QueryUtil.mickeyCriteriaEscape(searchString), QueryConstants.CONTAINS, false);
				crit = crit!=null?crit.and(searchcrit):searchcrit;
			}
			
			// The sort column named by the request is resolved on the Schedule table; an empty
			// name leaves the result unsorted.
			if(!sortColumnName.equalsIgnoreCase("")){
				query.addSortColumn(new SortColumn(Column.getColumn("Schedule", sortColumnName), isAscending));	
			}
			
			query.setCriteria(crit);				

			// The count runs after the criteria are set but before the range is applied, so it
			// covers all matching rows rather than one page. The range then starts at START_COUNT
			// and takes RECORDS_PER_PAGE rows.
			if(navigationDetails!=null && navigationDetails.length()!=0) {
				int totalRecords = QueryUtil.getQueryResultCount(query);
				CommonUtil.getRangeforNavData(navigationDetails, totalRecords);
				query.setRange(new Range(navigationDetails.getInt("START_COUNT"), navigationDetails.getInt("RECORDS_PER_PAGE")));
			}
			query.addSelectColumn(Column.getColumn(SSP_REPORTS_SCHEDULER, "*"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			Connection connection = null;
			DataSet dataSet = null;
			try {
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);				
				while(dataSet.next()) {
					Long schId = (Long) dataSet.getValue("SCHEDULE_ID");
					JSONObject props = new JSONObject();
					props.put("SCHEDULE_ID", schId);
					props.put("CREATED_TIME", dataSet.getValue("CREATED_TIME"));
					props.put("MODIFIED_TIME", dataSet.getValue("MODIFIED_TIME"));
					props.put("LOGIN_ID",(Long) dataSet.getValue("LOGIN_ID"));
					// TECHNICIAN_NAME has the form name(domain). For ADSSP users the raw
					// DOMAINNAME column is used. For other logins that value is looked up through
					// DomainHandler, which returns the matching DOMAIN_DISPLAY_NAME.
					if(ADSSPRoleHandler.isADSSPUser((Long) dataSet.getValue("LOGIN_ID"))) {
						props.put("TECHNICIAN_NAME", (String)  dataSet.getValue("NAME") + "(" + (String) dataSet.getValue("DOMAINNAME") + ")");
					}
					else {
						props.put("TECHNICIAN_NAME", (String)  dataSet.getValue("NAME") + "(" + DomainHandler.getDomainData("DOMAIN_NAME",(String) dataSet.getValue("DOMAINNAME"),"DOMAIN_DISPLAY_NAME") + ")");
					}
					// SchedulerHandler receives the partly filled props and its return value
					// replaces them, so the fields it adds are what later methods such as
					// setAvailableList read.
					props = SchedulerHandler.getInstance().getSchedulerProps(schId, props);
					schedulersProps.add(props);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// The connection and the data set are closed in separate try blocks, so a failure
				// closing one does not skip the other.
				if(connection != null) {
					try {
						connection.close();
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			
				if(dataSet != null) {
					try {
						dataSet.close();
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schedulersProps;
	}
	
		
	/**
	 * Saves a schedule from requestObj. SELECTED_REPORTS, SCHEDULE_ID, TIME_OF_DAY, MINS_OF_HOUR,
	 * ADMIN_STATUS and SELECTED_REPORT_LIST must be present and parse, or the exception is printed
	 * and rethrown to the caller.
	 */
	public static void setSchedulerProps(HttpServletRequest request, JSONObject requestObj) throws Exception {
		try {			
			// This session login becomes the owner only for a schedule not yet stored; the lookup
			// below replaces it for an existing one.
			Long loginId = (Long) requestObj.get("ADMP_SESSION_LOGIN_ID");
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			JSONObject scheduleProps = new JSONObject();
			ArrayList<Long> reportIds = new ArrayList<Long>();
			String nAdmin = requestObj.optString("NOTIFY_ADMIN", "false"), nManager = requestObj.optString("NOTIFY_MANAGER", "false");
			String catId = requestObj.optString("REPORT_CATEGORY");
			// For example, "101,102" gives [101, 102]. Any piece that is not a number, including
			// an empty string, throws NumberFormatException.
			String[] repIds = requestObj.optString("SELECTED_REPORTS").split(",");
			for(String repId : repIds) {
				reportIds.add(Long.parseLong(repId));
			}
			ReportHandler.getCategoryIds(reportIds);
			Long scheduleId =  Long.parseLong(requestObj.optString("SCHEDULE_ID"));
			Criteria scheduleCrit = new Criteria(Column.getColumn(SSP_REPORTS_SCHEDULER, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject scheduleObj = CommonUtil.getPersistence().get(SSP_REPORTS_SCHEDULER, scheduleCrit);
			// An existing schedule keeps its stored LOGIN_ID, so editing it from another login
			// does not change its owner.
			if(!scheduleObj.isEmpty()) {
				Row r = scheduleObj.getRow(SSP_REPORTS_SCHEDULER);
				loginId = (Long) r.get("LOGIN_ID");
			}
			
			Long createdTime = Long.parseLong(requestObj.optString("CREATED_TIME", "0"));
			Long taskId = SchedulerHandler.getInstance().getTaskID("com.calvodex.adssp.server.taskengine.ScheduleReportsTask");
			String schType = requestObj.optString("SCHEDULE_TYPE");
			Long timeOfDay = Long.parseLong(requestObj.optString("TIME_OF_DAY"));
			Long minOfHour = Long.parseLong(requestObj.optString("MINS_OF_HOUR"));
			scheduleProps.put("LOGIN_ID", loginId);
			scheduleProps.put("TASK_ID", taskId);
			scheduleProps.put("SCHEDULE_ID", scheduleId);
			// A SCHEDULE_ID of 0 gets the current time as CREATED_TIME; any other id keeps the
			// CREATED_TIME sent in the request, which defaults to 0 when absent.
			scheduleProps.put("CREATED_TIME", scheduleId.equals(0L) ? System.currentTimeMillis() : createdTime);
			scheduleProps.put("SCHEDULE_NAME", requestObj.optString("SCHEDULE_NAME"));
			scheduleProps.put("DESCRIPTION", requestObj.optString("DESCRIPTION"));
			scheduleProps.put("SCHEDULE_TYPE", schType);
			// DATE_OF_MONTH and DAY_OF_WEEK default to 1 when absent. ADMIN_STATUS has no default,
			// so a missing value fails Integer.parseInt.
			scheduleProps.put("DATE_OF_MONTH", Integer.parseInt(requestObj.optString("DATE_OF_MONTH", "1")));
			scheduleProps.put("DAY_OF_WEEK", Integer.parseInt(requestObj.optString("DAY_OF_WEEK", "1")));
			scheduleProps.put("TIME_OF_DAY",timeOfDay );
			scheduleProps.put("MINS_OF_HOUR",minOfHour);
			scheduleProps.put("ADMIN_STATUS", Integer.parseInt(requestObj.optString("ADMIN_STATUS")));
			scheduleProps.put("NOTIFY_ADMIN", nAdmin);
			scheduleProps.put("NOTIFY_MANAGER", nManager);
			// Mail and storage fields are copied only when NOTIFY_ADMIN or NOTIFY_MANAGER is
			// exactly the lowercase string "true".
			if(nAdmin.equals("true") || nManager.equals("true")) {
				scheduleProps.put("EMAIL_ID", requestObj.optString("EMAIL_ID"));
				scheduleProps.put("STORAGE_PATH", requestObj.optString("STORAGE_PATH"));
				scheduleProps.put("FILE_FORMAT", requestObj.optString("FILE_FORMAT"));
				scheduleProps.put("ATTACHMENT_TYPE", requestObj.optString("ATTACHMENT_TYPE"));
				scheduleProps.put("MAIL_SUBJECT", requestObj.optString("ADMIN_MAIL_SUBJECT"));
				scheduleProps.put("MAIL_CONTENT", requestObj.optString("ADMIN_MAIL_CONTENT"));
				scheduleProps.put("ADMIN_MAIL_PRIORITY", requestObj.optString("ADMIN_MAIL_PRIORITY"));
				if(requestObj.optString("MANAGER_MAIL_SUBJECT")!=null && requestObj.optString("MANAGER_MAIL_CONTENT")!=null){
					scheduleProps.put("MANAGER_MAIL_SUBJECT", requestObj.optString("MANAGER_MAIL_SUBJECT"));
					scheduleProps.put("MANAGER_MAIL_CONTENT", requestObj.optString("MANAGER_MAIL_CONTENT"));
					scheduleProps.put("MANAGER_FILE_FORMAT", requestObj.optString("MANAGER_FILE_FORMAT"));
					scheduleProps.put("MANAGER_ATTACHMENT_TYPE", requestObj.optString("MANAGER_ATTACHMENT_TYPE"));
				}
			}
			scheduleProps.put("MAPPING_REPORTS", reportIds);
			
			// DOMAINS arrives as JSON array text and is parsed here; malformed text throws and
			// aborts the save.
			if(requestObj.has("DOMAINS")) {
				scheduleProps.put("DOMAINS", new JSONArray(requestObj.optString("DOMAINS")));
			}
						
			// Task-level properties: the category, the notify flags, the run time, and one entry
			// per report option, added by the loop below.
			JSONObject defTaskProps = new JSONObject();
			defTaskProps.put("REPORT_CATEGORY_ID", catId);
			defTaskProps.put("NOTIFY_ADMIN", nAdmin);
			defTaskProps.put("NOTIFY_MANAGER", nManager);
			defTaskProps.put("TIME_OF_DAY",timeOfDay );
			defTaskProps.put("MINS_OF_HOUR",minOfHour);
			// Expects an array of categories, each holding a REPORT_LIST of reports with REPORT_ID
			// and SCHEDULE_ELEMENTS.
			JSONArray selectedReportCategoryList = new JSONArray(requestObj.getString("SELECTED_REPORT_LIST"));
			for(int sRCL = 0 ; sRCL < selectedReportCategoryList.length(); sRCL++) {
				
				JSONArray selectedReportList = selectedReportCategoryList.getJSONObject(sRCL).getJSONArray("REPORT_LIST");
				for(int sRL = 0 ; sRL < selectedReportList.length(); sRL++ ) {
					JSONObject selectedReportObj = selectedReportList.getJSONObject(sRL);
					String reportId = selectedReportObj.getString("REPORT_ID");
					JSONArray scheduleElementsArr = selectedReportObj.optJSONArray("SCHEDULE_ELEMENTS");
					for(int sE = 0 ; sE <scheduleElementsArr.length(); sE++ ) {
						JSONObject schedEleObj = scheduleElementsArr.getJSONObject(sE);
						// Key is "<name>_<reportId>". An element named period on report 7 becomes
						// "period_7". ELEMENT_VALUE is used when present, otherwise DEFAULT_VALUE.
						// A later report with the same id and element name overwrites the earlier
						// entry.
						defTaskProps.put(schedEleObj.getString("name")+"_"+reportId, (schedEleObj.has("ELEMENT_VALUE")&&schedEleObj.get("ELEMENT_VALUE")!=null)?schedEleObj.get("ELEMENT_VALUE"):schedEleObj.get("DEFAULT_VALUE"));
					}
				}
			}
			
			
			scheduleProps.put("DEFAULT_TASK_PROPS", defTaskProps);
				
			SchedulerHandler scheduler = SchedulerHandler.getInstance();
			// The scheduler update must run first, because the mapping row stores the id it
			// returns, not the request's SCHEDULE_ID.
			Object schId = scheduler.updateReportScheduler(request, scheduleProps,false);
			addReportsSchedulerTable(scheduleProps, obj, schId);
			// Only this call writes the mapping row built by addReportsSchedulerTable; that method
			// only stages it in obj.
			CommonUtil.getPersistence().add(obj);			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns true only when a row matches both loginId and scheduleId and SchedulerHandler's
	 * delete returns without throwing. A schedule owned by another login is left alone and gives
	 * false.
	 */
	public static boolean deleteScheduler(Long scheduleId, Long loginId){
		boolean isDeleted = false;
		try {
			Criteria crit = new Criteria(Column.getColumn(SSP_REPORTS_SCHEDULER, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(SSP_REPORTS_SCHEDULER, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			
			DataObject obj = CommonUtil.getPersistence().get(SSP_REPORTS_SCHEDULER, crit);
			if(!obj.isEmpty()){
				SchedulerHandler scheduler = SchedulerHandler.getInstance();
				scheduler.deleteScheduler(scheduleId);
				isDeleted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return isDeleted;
	}
	
	/**
	 * Stages one mapping row in obj without saving it; the caller persists obj. Both exclude flags
	 * are always stored as false. Errors are printed, and obj is then left without the row.
	 */
	public static void addReportsSchedulerTable(JSONObject props, DataObject obj, Object scheduleId){
		try {
			Row r = new Row(SSP_REPORTS_SCHEDULER);				
			r.set("SCHEDULE_ID", scheduleId);
			r.set("CREATED_TIME", props.get("CREATED_TIME"));
			r.set("MODIFIED_TIME", System.currentTimeMillis());
			r.set("LOGIN_ID", (Long) props.get("LOGIN_ID") );
			r.set("EXCLUDE_DISABLED_USERS", false);
			r.set("EXCLUDE_SMARTCARD_USERS", false);
			obj.addRow(r);				
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	
	
	/**
	 * Rewrites each props object in place for list display, expecting the keys filled by
	 * getSchedulersProps and SchedulerHandler. The try surrounds the whole loop, so one malformed
	 * entry stops the remaining ones, while earlier entries stay converted.
	 */
	public static void setAvailableList(HttpServletRequest request, JSONObject requestObj, ArrayList scheduleProps){
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			for(int i=0;i<scheduleProps.size();i++){
				JSONObject props =(JSONObject) scheduleProps.get(i);
				JSONObject inputParams = (JSONObject) props.get("inputParams");
				// A null inputParams is replaced by an empty object, so the later optString and
				// has checks fall back to their defaults.
				if(inputParams==null){
					inputParams = new JSONObject();
				}
				Long schId = (Long) props.get("SCHEDULE_ID");
				String desciption = props.getString("DESCRIPTION");
				// An empty description is shown as "-".
				props.put("DESCRIPTION", !desciption.equals("") ? desciption : "-");
				boolean isEnabled = ((Integer) props.get("ADMIN_STATUS")) == SchedulerUtil.ADMIN_STATUS_ENABLE;
				JSONArray rIds = props.optJSONArray("SCHEDULED_REPORT_IDS");
				// names maps report ids to resource keys. Each key is translated and joined with
				// ", ", so two reports give "A, B". The order follows the JSONObject's key
				// iteration, not the order of rIds. With no ids or no names the column shows "-".
				JSONObject names = rIds!=null && rIds.length()>0 ? SchedulerUtil.getReportNames(rIds) : null;
				String repNames = "-";
				if(names!=null && names.length()>0){
					repNames = "";
					Iterator it = names.keys();
					while (it.hasNext()){
						String id = (String) it.next();
						String name = rb.getString((String)names.get(id));
						repNames += !repNames.equals("") ? ", "+name : name;
						}
				}
				String nextRun = "-";
				// A NEXT_SCHEDULE_TIME of epoch 0 is shown as "-"; any other time is formatted
				// using the settings carried in requestObj.
				if(((Date) props.get("NEXT_SCHEDULE_TIME")).getTime()!=0)
					nextRun = TimeZoneUtil.getTimeInCustomFormat(((Date) props.get("NEXT_SCHEDULE_TIME")).getTime(),requestObj);
				
				String nAdmin = inputParams.optString("NOTIFY_ADMIN", null);
				// The email address is shown only when inputParams has NOTIFY_ADMIN set to "true";
				// a schedule that notifies only managers shows "-".
				String adMail = "true".equals(nAdmin) ? (String) props.get("EMAIL_ID"): "-";
				String technicianName = (String)  props.get("TECHNICIAN_NAME");
				
				JSONObject map = new JSONObject();
				map.put("TIME_OF_DAY", (Long) props.get("TIME_OF_DAY"));
				map.put("TIME_PERIOD", props.optString("TIME_PERIOD", null));
				map.put("SCHEDULE_TYPE", (String) props.get("SCHEDULE_TYPE"));
				map.put("DAY_OF_WEEK", props.optString("DAY_OF_WEEK",null));
				map.put("DATE_OF_MONTH", props.optString("DATE_OF_MONTH",null));
				// When inputParams holds MINS_OF_HOUR, its string values for minutes and
				// TIME_OF_DAY replace the props TIME_OF_DAY in the frequency text. Both must then
				// be numeric strings, or the cast or the parse fails.
				if(inputParams.has("MINS_OF_HOUR") && inputParams.get("MINS_OF_HOUR")!=null) {
					map.put("MINS_OF_HOUR", Long.parseLong((String) inputParams.get("MINS_OF_HOUR")));
					map.put("TIME_OF_DAY", Long.parseLong((String) inputParams.get("TIME_OF_DAY")));
				}
				props.put("REPORT_NAMES", repNames);
				props.put("SCHEDULER_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(request,map));
				props.put("NEXT_RUN_TIME", nextRun);
				props.put("EMAIL_ADDRESS", adMail);
				props.put("TECHNICIAN_NAME", technicianName);
				props.put("IS_ENABLED", isEnabled);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks IS_SELECTED on the catalog from getReportList, changing reportCategList in place. It
	 * appends to selectedReportMenu every category with at least one selected report, each holding
	 * only copies of its selected reports with the saved option values filled in.
	 */
	public static void setSelectedReports(JSONArray reportCategList, JSONArray selectedReportMenu, JSONObject reportSchedulerDetails) {
		try {
			JSONArray selectedReports = reportSchedulerDetails.getJSONArray("SCHEDULED_REPORT_IDS");//Get all reportIDs that is stored in report schedule 
			JSONObject inputParams = reportSchedulerDetails.getJSONObject("inputParams");
			for(int i=0; i < reportCategList.length(); i++) {
				JSONObject reportCategListObj = reportCategList.getJSONObject(i);							//Get all reports of reportCategory[i]
				JSONArray reportList = reportCategListObj.getJSONArray("REPORT_LIST");						//Get REPORT_LIST object of reportCategory[i]
				JSONArray selectedReportList = new JSONArray();
				for(int j=0; j < reportList.length(); j++) {
					boolean isSelected = false;
					JSONObject reportObj = reportList.getJSONObject(j);
					for(int k=0; k < selectedReports.length(); k++) {
						// Catalog REPORT_IDs are Strings, while stored ids may be numbers, so each
						// stored id is turned into a String first; for example 101 then matches
						// "101".
						if(reportObj.get("REPORT_ID").equals(selectedReports.get(k).toString())) {						//If reportId is present in SCHEDULED_REPORT_IDS JSONArray 
							isSelected = true;
							break;
						}
					}
					reportObj.put("IS_SELECTED", isSelected);
					if(isSelected){																					//If report is selected
						reportCategListObj.put("IS_SELECTED", true);
						// A deep copy made by a JSON text round trip, so writing the saved values
						// into its elements leaves the catalog's SCHEDULE_ELEMENTS unchanged.
						JSONObject reportObjCopy = new JSONObject(reportObj.toString());
						JSONArray scheduleElementsArr = reportObjCopy.optJSONArray("SCHEDULE_ELEMENTS");
						setScheduleElementsSelectedValue(reportObjCopy.getString("REPORT_ID"), scheduleElementsArr, inputParams);
						reportObjCopy.put("SCHEDULE_ELEMENTS", scheduleElementsArr);
						selectedReportList.put(reportObjCopy);
					}
				}
				// Categories never marked above read as false through the default and are left out
				// of the menu.
				if(reportCategListObj.optBoolean("IS_SELECTED", false)) {											//If atleast one report in the report category is selected 
					// Copies the category's keys into a new object and replaces its REPORT_LIST
					// with the selected copies, so the catalog keeps its full list.
					JSONObject reportMenuObjCopy = new JSONObject(reportCategListObj, JSONObject.getNames(reportCategListObj));
					reportMenuObjCopy.put("REPORT_LIST", selectedReportList);
					selectedReportMenu.put(reportMenuObjCopy);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets each element's value to inputParams["<name>_<reportId>"], or its DEFAULT_VALUE when
	 * that key is absent, and writes it to both ELEMENT_VALUE and DEFAULT_VALUE. Errors are
	 * printed, and elements already set keep their new values.
	 */
	public static void setScheduleElementsSelectedValue(String reportId, JSONArray scheduleElementsArr, JSONObject inputParams) {
		try {
			for(int sE = 0 ; sE <scheduleElementsArr.length(); sE++ ) {
				JSONObject schedEleObj = scheduleElementsArr.getJSONObject(sE);
				Object defValue = inputParams.optString(schedEleObj.getString("name")+"_"+reportId, schedEleObj.getString("DEFAULT_VALUE"));
				if(schedEleObj.get("TYPE").equals("checkbox")) {
					// Checkbox values are turned into Booleans: "true" in any case gives true, and
					// any other text gives false.
					defValue = ((String) defValue).equalsIgnoreCase("true");
				}
				schedEleObj.put("ELEMENT_VALUE", defValue);
				schedEleObj.put("DEFAULT_VALUE", defValue);
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds SELECTED_OUS to reportSchedulerDetails, mapping each scheduled domain to an array of
	 * {NAME, DISTINGUISHED_NAME} entries. A domain with no DOMAIN_VS_OUS entry gets an empty
	 * array, and NAME is taken from the DN by StringUtil.
	 */
	public static void updateSelectedOUs(JSONObject reportSchedulerDetails) {
		try {
			JSONObject selectedOuDetails = new JSONObject();
			JSONArray scheduledDomains = reportSchedulerDetails.getJSONArray("SCHEDULED_DOMAINS");
			JSONObject domainVsOUs = reportSchedulerDetails.getJSONObject("DOMAIN_VS_OUS");
			for(int i=0;i < scheduledDomains.length(); i++) {
				String domainName = (String) scheduledDomains.get(i);
				JSONArray selectedOus = new JSONArray();
				ArrayList<String> selectedOuList = new ArrayList();
				if(domainVsOUs.has(domainName)) {
					selectedOuList = new ArrayList(domainVsOUs.getJSONArray(domainName).toList());
					for(int j=0; j< selectedOuList.size(); j++) {
						JSONObject selectedOu = new JSONObject();
						String ouName = StringUtil.getNameFromDN(selectedOuList.get(j));
						selectedOu.put("NAME",ouName );
						selectedOu.put("DISTINGUISHED_NAME", selectedOuList.get(j));
						selectedOus.put(selectedOu);
					}
				}
				selectedOuDetails.put(domainName, selectedOus);
			}
			reportSchedulerDetails.put("SELECTED_OUS", selectedOuDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the catalog of categories, their reports and each report's options. The ROLES session
	 * attribute must be an ArrayList. The role check runs outside the try, so its failures reach
	 * the caller, while later failures return the categories built so far.
	 */
	public static JSONArray getReportList(HttpServletRequest request) {
		JSONArray reportsCategoryArr = new JSONArray();
		DataObject categoryObject = CategoryHandler.getReportCategories();
		DataObject reportObject = CategoryHandler.getReports(request);
		boolean hideSQAReport = false;
		ArrayList adsspRoles = (ArrayList) request.getSession().getAttribute("ROLES");
		ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
		if(!actions.contains(TechnicianHandler.SQA_REPORT)) {
			hideSQAReport = true;
		}
		try {
			Row r;												
			Iterator it = categoryObject.getRows("ADSMReportCategory");
			while(it.hasNext()) {
				JSONObject reportCategory = new JSONObject();
				r = (Row) it.next();
				Long category_id = (Long) r.get("REPORT_CATEGORY_ID");
				reportCategory.put("REPORT_CATEGORY_NAME", r.get("REPORT_CATEGORY_NAME"));
				reportCategory.put("REPORT_CATEGORY_ID", category_id.toString());
				JSONObject scheduleElements =  getScheduleElements(category_id);
				Column col = new Column("ADSMReports","SUB_CATEGORY_ID");
				Criteria crit = new Criteria(col,category_id,QueryConstants.EQUAL);
				Iterator reports = reportObject.getRows("ADSMReports",crit);
				
				ArrayList reportList = new ArrayList();
				while(reports.hasNext()) {
					JSONObject reportObj = new JSONObject();
					Row report = (Row) reports.next();
					String reportName = (String) report.get("REPORT_NAME");
					String reportId = ((Integer) report.get("REPORT_ID")).toString();
					// One report id is always left out, and the other only when the session's
					// roles lack the SQA_REPORT action.
					if(reportId.equalsIgnoreCase("112")||(reportId.equalsIgnoreCase("109")&&hideSQAReport)){
						continue;
					}
					JSONArray scheduleElementsArr = new JSONArray();
					// The report's own elements come first, then the category's shared elements
					// are appended. A report with no elements of its own gets a fresh array.
					if(scheduleElements.has(reportId)){
						scheduleElementsArr = scheduleElements.getJSONArray(reportId);
					}
					if(scheduleElements.has("CATEGORY_ELEMENT")){
						JSONArray scheduleElementCatElementArr = scheduleElements.getJSONArray("CATEGORY_ELEMENT");
						for(int i = 0;i < scheduleElementCatElementArr.length(); i++){
							scheduleElementsArr.put(scheduleElementCatElementArr.get(i));
						}
					}
					reportObj.put("REPORT_NAME",reportName);
					reportObj.put("REPORT_ID",reportId);
					// IS_EDIT is true when the report has at least one option of its own or from
					// its category.
					reportObj.put("IS_EDIT",scheduleElementsArr.length()>0);
					reportObj.put("SCHEDULE_ELEMENTS",scheduleElementsArr);
					reportObj.put("CATEGORY_ID", category_id.toString());
					reportList.add(reportObj);
					
				}
				// org.json wraps the ArrayList as a JSON array, so later
				// getJSONArray("REPORT_LIST") calls on this object succeed.
				reportCategory.put("REPORT_LIST", reportList);
				reportsCategoryArr.put(reportCategory);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return reportsCategoryArr;
	}
	
	/**
	 * Returns an object keyed by report id, for rows from ScheduleReportElementMap, or by
	 * "CATEGORY_ELEMENT", for rows from ScheduleCategoryElementMap. Each value is an array of
	 * element objects. The element, select-option and attribute rows are read from the same
	 * DataObject as the map rows.
	 */
	public static JSONObject getScheduleElements(Long categoryId) {
		JSONObject scheduleElementObj = new JSONObject();
		try {
			String[] tableNames = {"ScheduleReportElementMap","ScheduleCategoryElementMap"};
			for(int i = 0; i < tableNames.length; i++) {
				DataObject obj =  SchedulerUtil.getScheduleElements(categoryId,tableNames[i]);
				if(!obj.isEmpty()){
					Iterator catIt = obj.getRows(tableNames[i]);
					while(catIt.hasNext()) {
						Row catR = (Row) catIt.next();
						Long eleId = (Long)catR.get("SCHEDULE_ELEMENT_ID");
						String keyName = "CATEGORY_ELEMENT";
						if(tableNames[i].equalsIgnoreCase("ScheduleReportElementMap")) {
							keyName = ((Integer) catR.get("REPORT_ID")).toString();
						}
						JSONArray scheduleElementArr = new JSONArray();
						if(scheduleElementObj.has(keyName)){
							scheduleElementArr = scheduleElementObj.getJSONArray(keyName);
						}
						JSONObject scheduleElement = new JSONObject();
						Iterator eleIt = obj.getRows("ScheduleElement", new Criteria(Column.getColumn("ScheduleElement", "SCHEDULE_ELEMENT_ID"), eleId, QueryConstants.EQUAL));
						while(eleIt.hasNext()) {
							Row eleR = (Row)  eleIt.next();
							scheduleElement.put("TYPE", eleR.get("TYPE"));
							Object defValue = eleR.get("DEFAULT_VALUE");
							// A checkbox default is stored as a Boolean: "true" in any case gives
							// true, and any other text gives false.
							if(eleR.get("TYPE").equals("checkbox")) {
								defValue=((String)defValue).equalsIgnoreCase("true");
							}else
							if(eleR.get("TYPE").equals("select")) {
								// Select elements get their option list from
								// ScheduleSelectElementAttr rows, in the same
								// CLIENT_VALUE/SERVER_VALUE shape as auditPeriod.
								Iterator selAttIt = obj.getRows("ScheduleSelectElementAttr", new Criteria(Column.getColumn("ScheduleSelectElementAttr", "SCHEDULE_ELEMENT_ID"), eleId, QueryConstants.EQUAL));
								JSONArray auditPeriodArr = new JSONArray();
								while(selAttIt.hasNext()) {
									Row selAttR = (Row) selAttIt.next();
									JSONObject auditPeriodObj = new JSONObject();
									auditPeriodObj.put("CLIENT_VALUE", selAttR.get("CLIENT_VALUE"));
									auditPeriodObj.put("SERVER_VALUE", selAttR.get("SERVER_VALUE"));
									auditPeriodArr.put(auditPeriodObj);
								}
								scheduleElement.put("SELECT_OPTIONS",auditPeriodArr);
							}
							scheduleElement.put("DEFAULT_VALUE", defValue);
							// ELEMENT_VALUE starts equal to the default;
							// setScheduleElementsSelectedValue later replaces both with saved
							// values.
							scheduleElement.put("ELEMENT_VALUE", defValue);
							Iterator attIt  = obj.getRows("ScheduleElementAttr", new Criteria(Column.getColumn("ScheduleElementAttr", "SCHEDULE_ELEMENT_ID"), eleId, QueryConstants.EQUAL));
							while(attIt.hasNext()) {
								Row attR  = (Row) attIt.next();
								// Attribute rows become keys on the element object, set after the
								// defaults, so an attribute with the same name replaces them.
								scheduleElement.put((String)attR.get("ATTRNAME"), attR.get("ATTRVALUE"));
							}
						}
						// The element is appended even when no ScheduleElement row matched, in
						// which case it is an empty object.
						scheduleElementArr.put(scheduleElement);
						scheduleElementObj.put(keyName,scheduleElementArr);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return scheduleElementObj;
	}
	/**
	 * Reads SCHEDULE_ELEMENTS as an object keyed by report id and "CATEGORY_ELEMENT", as built by
	 * getScheduleElements. Each element's value is inputParams["<name>_<reportId>"] or its
	 * DEFAULT_VALUE, written under the bare name into both props and inputParams. With name
	 * period, report 7 and {"period_7":"today"}, both get period = "today". Calls for other
	 * reports overwrite the same bare keys.
	 */
	public static void setInputParams(String reportId, JSONObject inputParams, JSONObject props) {
		try {
			if(props.has("SCHEDULE_ELEMENTS") && props.getJSONObject("SCHEDULE_ELEMENTS")!=null){
				JSONObject scheduleElement = props.getJSONObject("SCHEDULE_ELEMENTS");
				String[] schedElementType = {reportId,"CATEGORY_ELEMENT"};
				for(int sET = 0; sET < schedElementType.length; sET++) {
					JSONArray scheduleElementArr = (scheduleElement.has(schedElementType[sET])&&scheduleElement.get(schedElementType[sET])!=null) ? scheduleElement.getJSONArray(schedElementType[sET]) : new JSONArray();
					for(int sEA = 0; sEA < scheduleElementArr.length(); sEA++) {
						JSONObject elementObj = scheduleElementArr.getJSONObject(sEA);
						String eleName = elementObj.getString("name");
						props.put(eleName, inputParams.optString(eleName+"_"+reportId,elementObj.getString("DEFAULT_VALUE")));
						inputParams.put(eleName, inputParams.optString(eleName+"_"+reportId,elementObj.getString("DEFAULT_VALUE")));
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
