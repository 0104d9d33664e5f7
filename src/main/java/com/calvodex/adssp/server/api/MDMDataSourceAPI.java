/*
 * Serves mobile-device-management data by passing calls to the domain, scheduler, user, mail,
 * time-zone and access-URL helpers and shaping their results as JSON. Methods that take a servlet
 * request first copy its parameters into a JSONObject with CommonUtil.parseRequest and use a
 * locale bundle for status messages. Most methods catch exceptions, log them and return whatever
 * they had built so far, so callers may get an empty or partial object instead of an error. Saving
 * the status-update task can write two schedulers: a paired inbuilt sync scheduler first, then the
 * requested one.
 */
package com.calvodex.adssp.server.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMDataSource;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.MDMSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method fills one call declared by MDMDataSource and holds no state of its own apart from
 * the shared logger.
 */
public class MDMDataSourceAPI implements MDMDataSource {

    private static Logger logger = Logger.getLogger(MDMDataSourceAPI.class.getName());

    @Override
    public JSONArray getDomainList(Long loginId) {
        // Filled one domain at a time, so an exception partway through returns the domains already
        // added.
        JSONArray domainDetails = new JSONArray();
        try {
            JSONObject domains = DomainHandler.getDomainsAndOUs(loginId, false);
            // opt gives null when the key is absent, and the loop's length() call then throws,
            // which is caught and yields an empty array.
            JSONArray domainList = (JSONArray) domains.opt("domainList");
            for (int i = 0; i < domainList.length(); i++) {
                JSONObject domainProp = (JSONObject) domainList.opt(i);
                String domainName = domainProp.getString("DOMAIN_NAME");
                String domainGuid = domainProp.getString("OBJECT_GUID");
                String defaultDomain = domainProp.getString("IS_DEFAULT_DOMAIN");
                String domainDisplayName = domainProp.getString("DOMAIN_DISPLAY_NAME");
                String defaultNamingContext = domainProp.getString("DEFAULT_NAMING_CONTEXT");
                // Only these five keys are copied, so any other domain properties from
                // DomainHandler are dropped from the result.
                JSONObject tempJson = new JSONObject();
                tempJson.put("DOMAIN_NAME", domainName);
                tempJson.put("OBJECT_GUID", domainGuid);
                tempJson.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
                tempJson.put("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
                // The flag arrives as a string; parseBoolean turns "true" in any case into true
                // and anything else, including null, into false.
                tempJson.put("IS_DEFAULT_DOMAIN", Boolean.parseBoolean(defaultDomain));
                domainDetails.put(tempJson);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getDomainList :" + e.toString());
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return domainDetails;
    }

    @Override
    public JSONObject getSchedulerDetails(HttpServletRequest request) {
        JSONObject mdmSchedulersDetails = new JSONObject();
        ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            // A request without domainName counts as the first page load: the login's default
            // domain is used and the domain list is added to the response, while later requests
            // reuse the list the client already has.
            Boolean isInitialLoad = requestObj.opt("domainName") == null;
            String domainName = (isInitialLoad) ? DomainHandler.getDefaultDomain(loginId) : requestObj.getString("domainName");
            logger.log(Level.INFO, "Fetching MDM scheduler details for the domain: " + domainName);
            if (isInitialLoad) {
                mdmSchedulersDetails.put("DOMAIN_LIST", getDomainList(loginId));
            }
            JSONArray schedulerConfigList = MDMSchedulerHandler.getMDMSchedulersTaskDetails(domainName, null, requestObj);
            mdmSchedulersDetails.put("MDM_SCHEDULER_LIST", schedulerConfigList);
            // Period labels use the client locale taken from the request, not the server locale.
            mdmSchedulersDetails.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods(ResourceBundleMgr.getInstance().getClientLocale(request)));
            mdmSchedulersDetails.put("IS_MAIL_SERVER_CONFIGURED", MailHandler.isMailConfigured());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getMDMSchedulerDetails :" + e.toString());
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return mdmSchedulersDetails;
    }

    @Override
    public JSONObject saveSchedulerDetails(HttpServletRequest request) {
        JSONObject status = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        // Any exception is reported to callers through eSTATUS as a failed update.
        try {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            // The schedule settings come as a JSON string inside one request parameter and are
            // parsed separately.
            JSONObject inputProps = new JSONObject(requestObj.getString("SCHEDULE_CONFIG_PROPS"));
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            HashMap scheduleProps = new HashMap();
            scheduleProps.put("SCHEDULE_ID", inputProps.getLong("SCHEDULE_ID"));
            scheduleProps.put("AGENT_ID", inputProps.getLong("AGENT_ID"));
            scheduleProps.put("SCHEDULE_NAME", inputProps.getString("SCHEDULE_NAME"));
            scheduleProps.put("DESCRIPTION", inputProps.getString("DESCRIPTION"));
            // Every save stores the schedule as enabled, whatever its previous admin status.
            scheduleProps.put("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_ENABLE);
            scheduleProps.put("TASK_ID", inputProps.getLong("TASK_ID"));
            // The technician recorded is the SAM account name of the user doing the save.
            scheduleProps.put("TECHNICIAN_NAME", UserUtil.getSamAccountNameByLoginId(loginId));
            JSONObject timeProps = inputProps.getJSONObject("SCHEDULE_TIME_PROPS");
            String schType = timeProps.getString("SCHEDULE_TYPE");
            // Hourly schedules store TIME_PERIOD in TIME_OF_DAY and never set DAY_OF_WEEK or
            // DATE_OF_MONTH; optLong and optInt give 0 for any missing field.
            if ("Hourly".equalsIgnoreCase(schType)) {
                scheduleProps.put("TIME_OF_DAY", timeProps.optLong("TIME_PERIOD"));
                scheduleProps.put("MINS_OF_HOUR", timeProps.optLong("HOURLY_MINS_OF_HOUR"));
            } else {
                scheduleProps.put("TIME_OF_DAY", timeProps.optLong("TIME_OF_DAY"));
                scheduleProps.put("MINS_OF_HOUR", timeProps.optLong("MINS_OF_HOUR"));
                scheduleProps.put("DAY_OF_WEEK", timeProps.optInt("DAY_OF_WEEK"));
                scheduleProps.put("DATE_OF_MONTH", timeProps.optInt("DATE_OF_MONTH"));
            }
            scheduleProps.put("SCHEDULE_TYPE", schType);
            String domainName = inputProps.getString("DOMAIN_NAME");
            scheduleProps.put("DOMAIN_NAME", domainName);
            scheduleProps.put("DOMAIN_DEFAULT_NAMING_CONTEXT", DomainHandler.getDefaultNamingContext(domainName));
            scheduleProps.put("SELECTED_OUS", inputProps.optJSONArray("SELECTED_OUS"));
            scheduleProps.put("SELECTED_GROUPS", inputProps.optJSONArray("SELECTED_GROUPS"));
            String taskName = inputProps.getString("TASK_NAME");
            // The task name is matched without regard to case, and the paired scheduler is written
            // only when an external MDM server is configured.
            if (taskName.equalsIgnoreCase("MADStatusUpdateTask") && IOSProfileConfigHandler.isExternalMDMServerConfigured()) {
                Map inbuiltSyncSchedulerProps = MDMSchedulerHandler.getExternalStatusSchedulerDetails(inputProps.getString("DOMAIN_NAME"));
                // The shallow copy keeps the timing, domain, OUs and groups of the requested
                // schedule, while the id, name, description, task and agent fields are replaced by
                // those of the inbuilt sync scheduler.
                HashMap clonedScheduleProps = (HashMap) scheduleProps.clone();
                clonedScheduleProps.put("SCHEDULE_ID", (Long) inbuiltSyncSchedulerProps.get("SCHEDULE_ID"));
                clonedScheduleProps.put("SCHEDULE_NAME", inbuiltSyncSchedulerProps.get("SCHEDULE_NAME"));
                clonedScheduleProps.put("DESCRIPTION", inbuiltSyncSchedulerProps.get("DESCRIPTION"));
                clonedScheduleProps.put("TASK_ID", (Long) inbuiltSyncSchedulerProps.get("TASK_ID"));
                clonedScheduleProps.put("AGENT_ID", (Long) inbuiltSyncSchedulerProps.get("AGENT_ID"));
                Long timeOfDay = (Long) scheduleProps.get("TIME_OF_DAY");
                // For non-hourly schedules, the inbuilt sync scheduler runs one hour earlier, wrapping around midnight
                timeOfDay = "Hourly".equalsIgnoreCase(schType) ? timeOfDay : ((timeOfDay - 1) >= 0L ? timeOfDay - 1 : 24 + (timeOfDay - 1));
                // For example, a daily schedule at TIME_OF_DAY 5 gives the paired scheduler 4, and
                // 0 gives 24 + (0 - 1) = 23; an hourly schedule keeps its TIME_PERIOD unchanged.
                clonedScheduleProps.put("TIME_OF_DAY", timeOfDay);
                // If the paired scheduler fails to save, the method returns at once and the
                // requested scheduler is left unchanged.
                if (!MDMSchedulerHandler.updateScheduler(clonedScheduleProps)) {
                    return status.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
                }
            }
            // On success sSTATUS is set and on failure eSTATUS, so callers can tell the outcome by
            // which key is present.
            if (!MDMSchedulerHandler.updateScheduler(scheduleProps)) {
                status.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
            } else {
                status.put("sSTATUS", rb.getString("adssp.common.text.success_update"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in saveSchedulerDetails :" + e.toString());
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            // The put sits in its own try because JSONObject.put can throw, and this handler must
            // still return the status object.
            try {
                status.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception in saveSchedulerDetails :" + ex.toString());
            }
        }
        return status;
    }

    @Override
    public JSONObject enableDisableScheduler(HttpServletRequest request) {
        JSONObject status = new JSONObject();
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // A missing SCHEDULE_ID is sent on as -1; a value that is not a number throws
            // NumberFormatException, which is caught below.
            Long scheduleId = (request.getParameter("SCHEDULE_ID") != null) ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : new Long(-1L).longValue();
            // A null result is taken as a failed toggle; otherwise it is the admin status after
            // the switch, which is sent back to the client.
            Integer currentAdminStatus = SchedulerHandler.enableDisable(scheduleId);
            if (currentAdminStatus != null) {
                // The technician is updated only after the toggle succeeds, and its returned name
                // goes into the response.
                String technicianName = MDMSchedulerHandler.updateTechnician(scheduleId);
                status.put("CURRENT_ADMIN_STATUS", currentAdminStatus);
                status.put("UPDATED_TECHNICAN", technicianName);
                status.put("sSTATUS", rb.getString("adssp.common.text.success_update"));
            } else {
                status.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in enableDisableScheduler :" + e.toString());
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return status;
    }

    @Override
    public void disableMDMSchedulers() {
        MDMSchedulerHandler.disableMDMSchedulers();
    }

    @Override
    public String getTimeinCustomFormat(Long time, HttpServletRequest request) {
        // The request parameters are parsed so that TimeZoneUtil can use the client's settings
        // when formatting the time.
        JSONObject requestObj = new JSONObject();
        CommonUtil.parseRequest(request, requestObj);
        return TimeZoneUtil.getTimeInCustomFormat(time, requestObj);
    }

    @Override
    public SelectQuery getSQForUsers(Hashtable props) {
        // The query is built from the given properties by UserUtil and is not run here.
        return UserUtil.getSQForUsersList(props);
    }

    @Override
    public ArrayList<Properties> getUsersList(Hashtable queryData) {
        // The user rows come back as a list of Properties, one per user, straight from UserUtil.
        return UserUtil.getUsersList(queryData);
    }

    @Override
    public JSONObject getAccessUrlProps() {
        JSONObject serverProps = new JSONObject();
        try {
            // The helper fills serverProps in place, so an exception partway through returns the
            // properties set before it.
            AccessURLHandler.getAccessURLProperties(serverProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverProps;
    }

    @Override
    public String getDefaultDomainName() {
        // Uses the overload without a login id, unlike getSchedulerDetails, which asks for the
        // default domain of the current login.
        return DomainHandler.getDefaultDomain();
    }
}
