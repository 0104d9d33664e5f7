/*
 * Serves JSON actions for logon agent schedulers. The actions list the schedulers of a domain,
 * switch one schedule on or off, read one schedule's details and save configuration. Callers reach
 * the shared instance through getInstance. Each action reads request parameters or the session,
 * hands the work to LogonAgentSchedulerHandler, SchedulerHandler or DomainHandler, and writes a
 * JSON object back. Failures inside each try block are caught and reported under eSTATUS, and
 * success messages use sSTATUS.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogonAgentSchedulerServlet {
    /**
     * Resource-bundle keys for the list table's columns, returned unchanged as HEADER_DETAILS with
     * every successful list response.
     */
    public static final String[] COLUMN_HEADER_NAMES = { "adssp.common.text.actions", "adssp.common.text.scheduler_name", "adssp.common.text.domain_name", "adssp.reports.common.text.description", "adssp.common.text.schedule_frequency", "adssp.common.text.technician_name.label" };
    /**
     * Volatile is required for the double-checked locking below, so that another thread never
     * reads a reference to a partly constructed object.
     */
    private static volatile LogonAgentSchedulerServlet instance = null;
    
    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static LogonAgentSchedulerServlet getInstance() {
        if (instance == null) {
            synchronized (LogonAgentSchedulerServlet.class) {
                if (instance == null) {
                    instance = new LogonAgentSchedulerServlet();
                }
            }
        }
        return instance;
    }
    
    public void getAllSchedulers(final HttpServletRequest request, final HttpServletResponse response) {
    	JSONObject responseObj = new JSONObject();
    	try {
    		// Read from the session rather than from AuthUtil. It is only used when no domain was
    		// chosen.
    		Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    		String domainName;
    		// An absent or empty SELECTED_DOMAIN falls back to the logged-in user's default
    		// domain, so SELECTED_DOMAIN="" and a missing parameter behave alike.
    		if(request.getParameter("SELECTED_DOMAIN") != null && !request.getParameter("SELECTED_DOMAIN").equals("")) {
    			domainName = request.getParameter("SELECTED_DOMAIN");
    		} else {
    			domainName = DomainHandler.getDefaultDomain(loginId);
    		}
    		
    		JSONArray logonAgentSchedulerArr = LogonAgentSchedulerHandler.getLogonAgentSchedulers(request, domainName);
    		responseObj.put("SCHEDULER_LIST", logonAgentSchedulerArr);
    		responseObj.put("DOMAIN_LIST", DomainHandler.getDomainListObject());
    		// The domain actually used is echoed back, so the client learns which one was picked
    		// when the default applied.
    		responseObj.put("SELECTED_DOMAIN", domainName);
    		responseObj.put("HEADER_DETAILS", COLUMN_HEADER_NAMES);
    	}
    	catch (Exception e) {
    		// Whatever keys were already put stay in the response. eSTATUS falls back to
    		// toString() when the exception has no message.
    		e.printStackTrace();
    		try {
    			responseObj.put("eSTATUS", e.getMessage() != null ? e.getMessage() : e.toString());
    		} catch (JSONException je) {
    			je.printStackTrace();
    		}
    	}
    	// Outside the try, so a response is written on both success and failure.
    	CommonUtil.setResponseText(request, response, responseObj);
    }
    
    public void toggleScheduleState(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        JSONObject responseObject = new JSONObject();
        try {
            // A missing SCHEDULE_ID becomes -1. A non-numeric value throws NumberFormatException,
            // which ends up as update_failed below.
            final Long scheduleId = (request.getParameter("SCHEDULE_ID") != null) ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : -1L;
            // Returns the admin status after the flip, and null signals that nothing was updated.
            final Integer currentAdminStatus = SchedulerHandler.enableDisable(scheduleId);
            if (currentAdminStatus != null) {
            	String technicianName = LogonAgentSchedulerHandler.updateTechnician(scheduleId);
          	  	Long taskId = SchedulerHandler.getTaskId(scheduleId);
          	  	String taskName=SchedulerHandler.getTaskName(taskId);
          	  	// The Integer is unboxed for the comparison. The custom task is only populated
          	  	// when the schedule has just been enabled.
          	  	if(currentAdminStatus==SchedulerUtil.ADMIN_STATUS_ENABLE)
                {
           		  LogonAgentSchedulerHandler.populatecustomGinaTask(scheduleId, taskName);
                }
                responseObject.put("IS_ENABLED", currentAdminStatus);
                responseObject.put("UPDATED_TECHNICAN", technicianName);
                responseObject.put("sSTATUS", "adssp.common.text.success_update");
            }
            else {
                responseObject.put("eSTATUS", "adssp.config.admin_tools.helpdesk.update_failed");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Every exception maps to the same generic key instead of the exception message.
            responseObject.put("eSTATUS", "adssp.config.admin_tools.helpdesk.update_failed");
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }
    
    public void getScheduleDetails(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject responseObject = new JSONObject();
    	// Resolved outside the try, so a failure here propagates out of the method instead of
    	// being reported as eSTATUS.
    	Long loginId = AuthUtil.getUserCredential().getLoginId();
      String userDomainName = DomainHandler.getDomainName(loginId);
        try {
            final Long scheduleId = (request.getParameter("SCHEDULE_ID") != null) ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : -1L;
            // The lookup is scoped to the caller's own domain, not to a domain from the request.
            final JSONObject schedulerProp = LogonAgentSchedulerHandler.getLogonAgentSchedulerDetails(scheduleId,userDomainName);
            responseObject.put("SCHEDULE_DETAILS", schedulerProp);
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }
    
    public void saveScheduleDetails(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            // All request parameters are copied into requestObject, which is handed whole to the
            // handler.
            CommonUtil.parseRequest(request, requestObject);
            LogonAgentSchedulerHandler.updateLogonAgentConfiguration(requestObject);
            responseObject.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_updated");
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }
}
