/*
 * Serves JSON actions for enrollment-reminder schedulers: listing them, loading one for editing or
 * defaults for a new one, saving, toggling and deleting. Each action parses the request into a
 * JSONObject with CommonUtil.parseRequest, calls AgentSchedulerHandler, SchedulerHandler or
 * PolicyHandler, and writes a JSON object back. That object carries sSTATUS, wSTATUS or eSTATUS.
 * Saving passes a chain of checks before it updates the scheduler, the reminder record and the
 * logon script file.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogonScriptEnrollmentServlet {
    /**
     * Assigned in the static block at the end of the class.
     */
    private static Logger logger;
    private static volatile LogonScriptEnrollmentServlet instance;
    /**
     * Unlike the logon agent list, these columns show policy name and next run time instead of
     * domain and technician.
     */
    public static final String[] COLUMN_HEADER_NAMES;

    /**
     * Double-checked lazy creation. The field is volatile so the instance is published fully
     * built.
     */
    public static LogonScriptEnrollmentServlet getInstance() {
        if (LogonScriptEnrollmentServlet.instance == null) {
            synchronized (LogonScriptEnrollmentServlet.class) {
                if (LogonScriptEnrollmentServlet.instance == null) {
                    LogonScriptEnrollmentServlet.instance = new LogonScriptEnrollmentServlet();
                }
            }
        }
        return LogonScriptEnrollmentServlet.instance;
    }

    public void getAllSchedulers(final HttpServletRequest request, final HttpServletResponse response) {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // The domain comes from the authenticated user's credential, not from the request, so
            // the list is limited to that user's domain.
            final Long loginId = AuthUtil.getUserCredential().getLoginId();
            final String domainName = DomainHandler.getDomainName(loginId);
            responseObject.put("HEADER_DETAILS", LogonScriptEnrollmentServlet.COLUMN_HEADER_NAMES);
            final JSONArray schedulersDetails = AgentSchedulerHandler.getEnrollReminderSchedulerDetails(domainName);
            final JSONArray allSchedulersGeneralDetails = new JSONArray();
            // Reduces each full scheduler record to the fields the list table shows, adding policy
            // names and a formatted frequency.
            for (int i = 0; i < schedulersDetails.length(); ++i) {
                final JSONObject schedulerProp = schedulersDetails.getJSONObject(i);
                final JSONObject scheduleGeneralProp = new JSONObject();
                // optLong yields 0 when SCHEDULE_ID is missing, and that 0 is then used for the
                // policy lookup.
                final Long scheduleId = schedulerProp.optLong("SCHEDULE_ID");
                // Sent as a boolean. optInt yields 0 when ADMIN_STATUS is absent, and that is
                // compared against ADMIN_STATUS_ENABLE like any other value.
                scheduleGeneralProp.put("IS_ENABLED", schedulerProp.optInt("ADMIN_STATUS") == SchedulerUtil.ADMIN_STATUS_ENABLE);
                scheduleGeneralProp.put("SCHEDULE_ID", scheduleId);
                scheduleGeneralProp.put("SCHEDULE_NAME", schedulerProp.optString("SCHEDULE_NAME"));
                scheduleGeneralProp.put("DESCRIPTION", schedulerProp.optString("DESCRIPTION"));
                scheduleGeneralProp.put("POLICY_NAME", AgentSchedulerHandler.getPolicies(scheduleId));
                scheduleGeneralProp.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(request, schedulerProp));
                // "..." stays when there is no next run time or it is the epoch (getTime() == 0).
                String nextRun = "...";
                if (schedulerProp.has("NEXT_SCHEDULE_TIME")) {
                    // The cast requires a java.util.Date. Any other type throws
                    // ClassCastException, and the whole list then fails into eSTATUS.
                    final Date nextRunDate = (Date)schedulerProp.get("NEXT_SCHEDULE_TIME");
                    if (nextRunDate.getTime() != 0L) {
                        // The parsed request is passed to TimeZoneUtil alongside the millisecond
                        // value for formatting.
                        nextRun = TimeZoneUtil.getTimeInCustomFormat(nextRunDate.getTime(), requestObject);
                    }
                }
                scheduleGeneralProp.put("NEXT_SCHEDULE_TIME", nextRun);
                allSchedulersGeneralDetails.put(scheduleGeneralProp);
            }
            responseObject.put("SCHEDULERS_DETAILS", allSchedulersGeneralDetails);
        }
        catch (Exception ex) {
            // If one record fails, SCHEDULERS_DETAILS is not added at all, although HEADER_DETAILS
            // may already be in the response.
            ex.printStackTrace();
            try {
                responseObject.put("eSTATUS", ex.getMessage());
            }
            catch (JSONException je) {
                je.printStackTrace();
            }
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void getScheduleDetails(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // This array serves both as the policy options returned to the client and as the
            // source of the default policy for a new reminder.
            final JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission();
            JSONObject schedulerProp;
            // With SCHEDULE_ID the saved reminder is loaded for editing. Without it, defaults for
            // a new reminder are built from the bundle chosen by the parsed request.
            if (requestObject.has("SCHEDULE_ID")) {
                schedulerProp = AgentSchedulerHandler.fillDetailsForEnrollReminder(requestObject.optLong("SCHEDULE_ID"));
                schedulerProp.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(requestObject, schedulerProp));
            }
            else {
                final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
                schedulerProp = new JSONObject();
                schedulerProp.put("WINDOW_TITLE", rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.window_title"));
                schedulerProp.put("ENROLL_UI_TEXT", rb.getString("adssp.config.management.agent_scheduler.default_ui_text"));
                schedulerProp.put("ENROLL_BUTTON_TEXT", rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.enroll_button_text"));
                schedulerProp.put("CANCEL_BUTTON_TEXT", rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.cancel_button_text"));
                schedulerProp.put("CLOSE_BUTTON_TEXT", rb.getString("adssp.common.text.close"));
                schedulerProp.put("LOADING_TEXT", rb.getString("ads.common.text.loading"));
                // New reminders start as not enforced.
                schedulerProp.put("ENFORCE", false);
                // The first enrollment-enabled policy is preselected. If there are none, POLICY_ID
                // is left out and the check below is skipped.
                if (enrollmentEnabledPolicies.length() > 0) {
                    final Long policyId = enrollmentEnabledPolicies.getJSONObject(0).optLong("POLICY_ID");
                    schedulerProp.put("POLICY_ID", policyId);
                }
            }
            // Makes sure the saved policy appears among the options even if it no longer has
            // enroll permission. For example, saved policy 7 with options [3, 5] gives [3, 5, 7],
            // with 7's name looked up. A new reminder's default was taken from the list, so it is
            // always found.
            if (schedulerProp.has("POLICY_ID")) {
                boolean isSavedPolicyPresent = false;
                for (int i = 0; i < enrollmentEnabledPolicies.length(); ++i) {
                    final JSONObject enrollmentEnabledPolicy = enrollmentEnabledPolicies.getJSONObject(i);
                    if (enrollmentEnabledPolicy.optLong("POLICY_ID") == schedulerProp.optLong("POLICY_ID")) {
                        isSavedPolicyPresent = true;
                        break;
                    }
                }
                if (!isSavedPolicyPresent) {
                    final JSONObject policyObject = new JSONObject();
                    policyObject.put("POLICY_ID", schedulerProp.optLong("POLICY_ID"));
                    policyObject.put("POLICY_NAME", PolicyHandler.getPolicyName(schedulerProp.optLong("POLICY_ID")));
                    enrollmentEnabledPolicies.put(policyObject);
                }
            }
            responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);
            responseObject.put("SCHEDULE_DETAILS", schedulerProp);
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Saves a new or existing reminder. Nothing changes unless the name is non-blank and the
     * policy id is positive.
     */
    public void saveScheduleDetails(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            final Long loginId = AuthUtil.getUserCredential().getLoginId();
            // optLong yields 0 when POLICY_ID is missing, so the policyId > 0 check below rejects
            // it.
            final Long policyId = requestObject.optLong("POLICY_ID");
            // No SCHEDULE_ID means a new reminder, marked by id 0 and starting enabled.
            if (!requestObject.has("SCHEDULE_ID")) {
                requestObject.put("SCHEDULE_ID", 0L);
                requestObject.put("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_ENABLE);
            }
            if (!requestObject.has("DESCRIPTION")) {
                requestObject.put("DESCRIPTION", "");
            }
            final Long scheduleId = requestObject.optLong("SCHEDULE_ID");
            // getString throws JSONException when SCHEDULE_NAME is missing, which is reported via
            // eSTATUS.
            final String scheduleName = requestObject.getString("SCHEDULE_NAME");
            final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
            // A blank name or a non-positive policy id skips every step, and the response then
            // carries no status key.
            if (!requestObject.optString("SCHEDULE_NAME").trim().isEmpty() && policyId > 0L) {
                // The checks run in this order: name in use, policy already configured for a
                // reminder, user not allowed for the policy. The first failure sets its own
                // eSTATUS key and stops the save.
                if (!SchedulerHandler.isSchedulerNameExist(scheduleId, scheduleName)) {
                    if (!AgentSchedulerHandler.isPolicyConfiguredForReminder(policyId, scheduleId)) {
                        if (AgentSchedulerHandler.isUserAllowedToConfigurePolicy(loginId, policyId)) {
                            // The task id is looked up by the RemindToEnroll task class name.
                            // ADMIN_STATUS is forced to enabled on every save, including edits of
                            // a disabled reminder.
                            requestObject.put("TASK_ID", SchedulerHandler.getTaskID("com.adventnet.sym.adsm.common.server.taskengine.RemindToEnroll"));
                            requestObject.put("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_ENABLE);
                            // The current reminder details are read before the scheduler update.
                            // They are then logged and handed to updateEnrollRemainder along with
                            // the new data.
                            final JSONObject enrollmentReminderDetails = AgentSchedulerHandler.getEnrollRemainderDetails(scheduleId);
                            LogonScriptEnrollmentServlet.logger.log(Level.INFO, "The schedule props before update :: " + enrollmentReminderDetails);
                            // The value returned here, not the requested scheduleId, is what
                            // updateEnrollRemainder receives as the schedule id.
                            final Object newScheduleId = SchedulerHandler.updateReportScheduler(request, requestObject, false);
                            LogonScriptEnrollmentServlet.logger.log(Level.INFO, "Enrollment Reminder Sceduler is Id " + scheduleId);
                            AgentSchedulerHandler.updateEnrollRemainder(newScheduleId, requestObject, enrollmentReminderDetails);
                            // The script file is written only after the reminder record is
                            // updated, and the copy for the chosen policy follows it.
                            AgentSchedulerUtil.writeScriptFile();
                            final Properties prop = AgentSchedulerUtil.copyScriptFile(policyId);
                            // A copy error does not undo the save. It is returned as a warning
                            // built from the localized message plus the domain name, with
                            // AUTO_CLOSE false.
                            if ("error".equals(prop.get("MSG_STATUS"))) {
                                responseObject.put("AUTO_CLOSE", false);
                                responseObject.put("wSTATUS", rb.getString((String)prop.get("MESSAGE")) + " - " + prop.get("DOMAIN_NAME"));
                            }
                            else {
                                responseObject.put("sSTATUS", "adssp.common.scheduler.config_success");
                            }
                        }
                        else {
                            responseObject.put("eSTATUS", "adssp.config.quick_enrollment.logon_script.permission_denied");
                        }
                    }
                    else {
                        responseObject.put("eSTATUS", "adssp.common.selected_policy_configured");
                    }
                }
                else {
                    responseObject.put("eSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_exists");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void toggleScheduleState(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // Without SCHEDULE_ID nothing is toggled and the response has no status key.
            if (requestObject.has("SCHEDULE_ID")) {
                final Long scheduleId = requestObject.optLong("SCHEDULE_ID");
                // The returned status is ignored. The schedule is reloaded below to report its new
                // next run time.
                SchedulerHandler.enableDisable(requestObject.optLong("SCHEDULE_ID"));
                final JSONObject schedulerProps = new JSONObject();
                SchedulerHandler.fillSchedulerDetails(scheduleId, schedulerProps);
                String nextRun = "-";
                // NEXT_SCHEDULE_TIME must be present as a Date, or the exception is reported as
                // eSTATUS. A time of 0 is shown as "-".
                if (((Date)schedulerProps.get("NEXT_SCHEDULE_TIME")).getTime() != 0L) {
                    nextRun = TimeZoneUtil.getTimeInCustomFormat(((Date)schedulerProps.get("NEXT_SCHEDULE_TIME")).getTime(), requestObject);
                }
                responseObject.put("NEXT_RUN_TIME", nextRun);
                responseObject.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void deleteSchedule(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // Without SCHEDULE_ID nothing is deleted and the response has no status key.
            if (requestObject.has("SCHEDULE_ID")) {
                AgentSchedulerHandler.deleteEnrollmentReminder(requestObject.optLong("SCHEDULE_ID"));
                responseObject.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    static {
        // Runs once at class load, so the logger and headers exist before getInstance or any
        // action runs.
        LogonScriptEnrollmentServlet.logger = Logger.getLogger(LogonScriptEnrollmentServlet.class.getName());
        LogonScriptEnrollmentServlet.instance = null;
        COLUMN_HEADER_NAMES = new String[] { "adssp.common.text.actions", "adssp.common.text.scheduler_name", "adssp.reports.common.text.description", "adssp.common.text.policy_name", "adssp.common.text.schedule_frequency", "adssp.admin.schedulelist.column.schedule_next_run" };
    }
}
