/*
 * Serves the admin screens for soon-to-expire notification schedules. Each public method reads
 * request parameters, calls SoonToExpireHandler or SchedulerHandler, and writes one JSON object
 * through CommonUtil.setResponseJSON. Most methods parse the same three optional JSON parameters
 * for navigation, search and sorting. They answer with a page of schedule rows plus TOTAL_RECORDS,
 * so a list view can redraw after each action. Exceptions are caught inside each method and
 * reported as an eSTATUS resource key instead of propagating. The single shared instance from
 * getInstance holds no per-request state.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.sms.SMSHandler;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoonToExpireConfigServlet 
{ 
	private static Logger logger = Logger.getLogger(SoonToExpireConfigServlet.class.getName());
	
	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private SoonToExpireConfigServlet()
	{
		
	}
	
	
	/**
	 * Builds the full payload for the schedule list screen: domains, one page of schedules with
	 * its total, mail and SMS availability, schedule periods, admin mail, access URL settings, the
	 * audit storage path, custom LDAP attributes and the navigation used. Any exception, including
	 * malformed JSON in a parameter, replaces the whole payload with the unexpected_error key.
	 */
	public void getAllScheduleDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject returnObj = new JSONObject();
			JSONArray domainList =  DomainHandler.getDomainListObject();
			
			// A missing SCHEDULE_ID becomes null. A non-numeric one throws, and the catch below
			// writes an error response.
			Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : null;
			
			returnObj.put("CONFIGURED_DOMAINS", domainList);
			
			// Default paging when the client sends none: first page, rows 1 to 10, ten per page. A
			// supplied NAVIGATION_DETAILS replaces this object whole, so keys it lacks are not
			// filled from the default.
			JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}"); 
			if(request.getParameter("NAVIGATION_DETAILS")!=null){
				navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			}
			  JSONObject searchDetails = new JSONObject();
			if(request.getParameter("SEARCH_DETAILS")!=null){
				searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
			} 
			  JSONObject sortDetails = new JSONObject();
			if(request.getParameter("SORTING_DETAILS")!=null){
				sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
			}
			// With org.json, putting null removes the key. So when the SCHEDULE_ID parameter is
			// absent, any SCHEDULE_ID the client placed in SEARCH_DETAILS is dropped; otherwise
			// the request parameter overrides it.
			searchDetails.put("SCHEDULE_ID", scheduleId);
			
			SoonToExpireHandler steHandler = SoonToExpireHandler.getInstance();
			returnObj.put("SCHEDULE_DETAILS", SoonToExpireHandler.getSTENotificationProps(searchDetails,navigationDetails,sortDetails));
			// TOTAL_RECORDS is read right after the page is fetched, and every list refresh in
			// this class keeps that order.
			returnObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
			
			returnObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			returnObj.put("IS_SMS_CONFIGURED", SMSHandler.isSMSConfigured());
			returnObj.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
			JSONObject mailSettings = MailHandler.getMailSettings();
			// Falls back to an empty string so the response always carries an ADMIN_MAIL_ID key.
			String adminMail = mailSettings.has("ADMIN_MAIL_ID") ? mailSettings.getString("ADMIN_MAIL_ID"):"";
			returnObj.put("ADMIN_MAIL_ID", adminMail);
			
			JSONObject accessURLProps = new JSONObject();
			// The handler fills the passed object in place rather than returning one.
			AccessURLHandler.getAccessURLProperties(accessURLProps);
			returnObj.put("ACCESS_URL_PROPS", accessURLProps);
			// new File(null) throws NullPointerException, so an unset server.home ends in the
			// error response.
			String auditDataPath = new File(System.getProperty("server.home")).getAbsolutePath();
			// Regex replacement of the first \bin\ and the two characters after it (the dots are
			// regex wildcards) with \audit-data; for example C:\App\bin\.. becomes
			// C:\App\audit-data. A path without a backslash-separated bin segment is left
			// unchanged.
			auditDataPath = auditDataPath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
			returnObj.put("AUDIT_STORAGE_PATH", auditDataPath);
			returnObj.put("CUSTOM_LDAP_ATTRIBUTES", ReportAttributeHandler.getInstance().getFieldList());
			
			// Echoed back so the client can keep its paging state.
			returnObj.put("NAVIGATION_DETAILS", navigationDetails);
			CommonUtil.setResponseJSON(response, returnObj.toString());
		}
		catch(Exception e){
			e.printStackTrace();
			JSONObject errorObj = new JSONObject();
			errorObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			CommonUtil.setResponseJSON(response, errorObj.toString());
		}
	} 
	
	/**
	 * Same lookup as getAllScheduleDetails, but the response leaves out CUSTOM_LDAP_ATTRIBUTES and
	 * NAVIGATION_DETAILS.
	 */
	public void getScheduleDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject returnObj = new JSONObject();
			JSONArray domainList =  DomainHandler.getDomainListObject();
			
			Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : null;
			
			returnObj.put("CONFIGURED_DOMAINS", domainList);
			
			JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}"); 
			if(request.getParameter("NAVIGATION_DETAILS")!=null){
				navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			}
			  JSONObject searchDetails = new JSONObject();
			if(request.getParameter("SEARCH_DETAILS")!=null){
				searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
			} 
			  JSONObject sortDetails = new JSONObject();
			if(request.getParameter("SORTING_DETAILS")!=null){
				sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
			}
			searchDetails.put("SCHEDULE_ID", scheduleId);
			
			SoonToExpireHandler steHandler = SoonToExpireHandler.getInstance();
			returnObj.put("SCHEDULE_DETAILS", SoonToExpireHandler.getSTENotificationProps(searchDetails,navigationDetails,sortDetails));
			returnObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
			
			returnObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			returnObj.put("IS_SMS_CONFIGURED", SMSHandler.isSMSConfigured());
			returnObj.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
			JSONObject mailSettings = MailHandler.getMailSettings();
			String adminMail = mailSettings.has("ADMIN_MAIL_ID") ? mailSettings.getString("ADMIN_MAIL_ID"):"";
			returnObj.put("ADMIN_MAIL_ID", adminMail);
			
			JSONObject accessURLProps = new JSONObject();
			AccessURLHandler.getAccessURLProperties(accessURLProps);
			returnObj.put("ACCESS_URL_PROPS", accessURLProps);
			String auditDataPath = new File(System.getProperty("server.home")).getAbsolutePath();
			auditDataPath = auditDataPath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
			returnObj.put("AUDIT_STORAGE_PATH", auditDataPath);
			CommonUtil.setResponseJSON(response, returnObj.toString());
		}
		catch(Exception e){
			e.printStackTrace();
			JSONObject errorObj = new JSONObject();
			errorObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			CommonUtil.setResponseJSON(response, errorObj.toString());
		}
	}
	
	/**
	 * Saves a new or edited schedule from the STEP_PROPS JSON, which must carry SCHEDULE_ID (read
	 * with getString and parsed as a long) and SCHEDULE_NAME. statusJson is created before the
	 * try, so exactly one response is written after it, carrying either sSTATUS or eSTATUS.
	 */
	public void createOrUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusJson = new JSONObject();	
		try
		{
			Boolean  isNameChanged = false;
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			String isCreate = request.getParameter("IS_CREATE");
			JSONObject stepParams = new JSONObject(request.getParameter("STEP_PROPS"));
			
			Long scheduleId = Long.parseLong(stepParams.getString("SCHEDULE_ID"));
			String scheduleName = stepParams.getString("SCHEDULE_NAME");
			
			// When the check reports the name as taken, nothing is saved and only the exists key
			// is returned.
			if(SchedulerHandler.isSchedulerNameExist(scheduleId,scheduleName))
			{
				statusJson.put("eSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_exists");
			}
			else
			{
				SoonToExpireHandler steHandler = SoonToExpireHandler.getInstance();
				steHandler.saveSTENotificationProps(stepParams, request);
				String sStatus = "adssp.admin.policies.scheduler.soon_to_expire_success_updated";
				// Only the exact string true picks the created message. A missing IS_CREATE or any
				// other value reports an update, though the save call is the same either way.
				if("true".equals(isCreate)) {
					sStatus="adssp.admin.policies.scheduler.soon_to_expire_success_created";
				}

				statusJson.put("sSTATUS",sStatus);
			}
		} 
		catch(Exception e) 
		{
			statusJson.put("eSTATUS", "adssp.common.text.unexpected_error");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, statusJson.toString());
	}
	
	/**
	 * Passes the schedule id to SchedulerHandler.enableDisable, then reloads one page of schedules
	 * with the caller's paging, search and sort so the list shows the change. SCHEDULE_ID is
	 * required: Long.parseLong throws on a missing or non-numeric value, which leads to the error
	 * response.
	 */
	public void enableDisable(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{	
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			SchedulerHandler sHandler = SchedulerHandler.getInstance();
			sHandler.enableDisable(scheduleId);
			
			JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}"); 
			if(request.getParameter("NAVIGATION_DETAILS")!=null){
				navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			}
			  JSONObject searchDetails = new JSONObject();
			if(request.getParameter("SEARCH_DETAILS")!=null){
				searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
			} 
			  JSONObject sortDetails = new JSONObject();
			if(request.getParameter("SORTING_DETAILS")!=null){
				sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
			}
			
			JSONArray steProps = SoonToExpireHandler.getSTENotificationProps(searchDetails,navigationDetails,sortDetails);
			JSONObject returnObj = new JSONObject();
			returnObj.put("SCHEDULE_DETAILS", steProps);
			returnObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
			returnObj.put("sSTATUS","Successfully changed the scheduler status");
			CommonUtil.setResponseJSON(response, returnObj.toString());
		}
		catch(Exception e){
			e.printStackTrace();
			JSONObject errorObj = new JSONObject();
			errorObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			CommonUtil.setResponseJSON(response, errorObj.toString());
		}
	}
	
	/**
	 * The deletion runs before the page and count are read. Unlike enableDisable and run, this
	 * method also echoes NAVIGATION_DETAILS back.
	 */
	public void deleteSchedule(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{	
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			
			SoonToExpireHandler sHandler = SoonToExpireHandler.getInstance();
			
			sHandler.deleteScheduler(scheduleId);
			
			JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}"); 
			if(request.getParameter("NAVIGATION_DETAILS")!=null){
				navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			}
			  JSONObject searchDetails = new JSONObject();
			if(request.getParameter("SEARCH_DETAILS")!=null){
				searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
			} 
			  JSONObject sortDetails = new JSONObject();
			if(request.getParameter("SORTING_DETAILS")!=null){
				sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
			}
			
			JSONArray steProps = SoonToExpireHandler.getSTENotificationProps(searchDetails,navigationDetails,sortDetails);
			JSONObject returnObj = new JSONObject();
			returnObj.put("SCHEDULE_DETAILS", steProps);
			returnObj.put("TOTAL_RECORDS",SoonToExpireHandler.totalRecords());
			returnObj.put("NAVIGATION_DETAILS", navigationDetails);
			returnObj.put("sSTATUS","Successfully deleted Scheduler");	
			CommonUtil.setResponseJSON(response, returnObj.toString());
		}
		catch(Exception e){ 
			e.printStackTrace();
			JSONObject errorObj = new JSONObject();
			errorObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			CommonUtil.setResponseJSON(response, errorObj.toString());
		}
	}
	
	/**
	 * Runs a schedule on demand and returns the localized result text plus a refreshed page of
	 * schedules. rb is resolved before the try so the catch block can translate the exception
	 * message.
	 */
	public void run(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		 JSONObject responseObj = new JSONObject();
		
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		
		String status = "success";
		try
		{
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			
			 // The asynchronous scheduler entry keyed by the id's string form is removed before
			 // run is called.
			 SchedulerHandler.getInstance().removeAsyncSchedulerEntry(scheduleId.toString());
				 
			// run returns a resource key, which is translated here into the sSTATUS text.
			status = rb.getString(SchedulerHandler.getInstance().run(scheduleId));
			
			responseObj.put("sSTATUS",status);
			
			JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}"); 
			if(request.getParameter("NAVIGATION_DETAILS")!=null){
				navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			}
			  JSONObject searchDetails = new JSONObject();
			if(request.getParameter("SEARCH_DETAILS")!=null){
				searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
			} 
			  JSONObject sortDetails = new JSONObject();
			if(request.getParameter("SORTING_DETAILS")!=null){
				sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
			}
			
			
			JSONArray steProps = SoonToExpireHandler.getSTENotificationProps(searchDetails,navigationDetails,sortDetails);
			
			responseObj.put("SCHEDULE_DETAILS", steProps);
			responseObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
		}
		catch(Exception e){
			// The exception message is treated as a resource key. When the lookup returns the same
			// text (compared ignoring case), the generic failure text is used instead; for
			// example, a message adssp.x that comes back as adssp.x becomes the failure text.
			status = rb.getString(e.getMessage());
			if(status.equalsIgnoreCase(e.getMessage()))
				status = rb.getString("adssp.common.text.failure");
			responseObj.put("eSTATUS",status);
			e.printStackTrace();
		}
		
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * Returns the handler's result for one UNIQUE_GENERATION_ID, paged by NAVIGATION_DETAILS and
	 * passing the fixed name SSPSTEMailAudit. NAVIGATION_DETAILS has no default here.
	 */
	public void getReportDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			String uuId = request.getParameter("UNIQUE_GENERATION_ID");
			JSONObject navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			
			JSONObject obj = SoonToExpireHandler.getPasswordExpReportDetails(uuId,navigationDetails,"SSPSTEMailAudit");
			
			CommonUtil.setResponseJSON(response, obj.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Lazily created with double-checked locking. volatile makes the fully built object visible to
	 * threads that skip the synchronized block.
	 */
	private static volatile SoonToExpireConfigServlet instance = null;
	public static SoonToExpireConfigServlet getInstance() {
		if (instance == null) {
			synchronized(SoonToExpireConfigServlet.class) {
				if(instance == null) {
					instance = new SoonToExpireConfigServlet();
				}
			}
		}
		return instance;
	}
}
