/*
 * Handles the report-schedule screens: listing a page of schedules, loading one schedule (or
 * defaults for a new one) for editing, saving, toggling and deleting. Most handlers copy request
 * parameters into a JSONObject with CommonUtil.parseRequest and read the login id from the session
 * attribute ADMP_SESSION_LOGIN_ID. Storage and scheduling are delegated to ReportSchedulerHandler
 * and SchedulerHandler, and replies are written through the framework's setResponseJSON. The two
 * read handlers answer failures with a bare HTTP 500 error. The three write handlers instead
 * always send a JSON body carrying an sSTATUS or eSTATUS message key, even after an exception. One
 * shared instance comes from getInstance.
 */
package com.calvodex.adssp.client.reports;

import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSchedulerServlet
 
{

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ReportSchedulerServlet instance = null;

    /**
     * The inner null check under the class lock keeps two racing threads from creating two
     * instances.
     */
    public static ReportSchedulerServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (ReportSchedulerServlet.class)
            {
                if (instance == null)
                {
                    instance = new ReportSchedulerServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private ReportSchedulerServlet()
    {

    }

    /**
     * Returns one page of the login's schedules. The reply also carries the column headers, the
     * navigation block adjusted to the result, and the search and sort settings echoed back.
     */
    public void getReportSchedulers(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            JSONObject requestObject = new JSONObject();
            CommonUtil.parseRequest(request, requestObject);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject returnObj = new JSONObject();
            // Default paging when the client sends none: page 1, records 1 to 10.
            JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}");
            if (request.getParameter("NAVIGATION_DETAILS") != null)
            {
                navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            }
            // Stored in requestObject, so getSchedulersProps receives the paging together with the
            // other parsed parameters.
            requestObject.put("NAVIGATION_DETAILS", navigationDetails);
            ArrayList scheduledList = ReportSchedulerHandler.getSchedulersProps(loginId, requestObject);
            ReportSchedulerHandler.setAvailableList(request, requestObject, scheduledList);
            if (navigationDetails != null)
            {
                // The end count is set from the size of the list actually returned, after
                // setAvailableList has run on it.
                CommonUtil.setEndCntForNavData(navigationDetails, scheduledList.size());
            }
            returnObj.put("SCHEDULED_REPORTS", scheduledList);
            returnObj.put("HEADER_DETAILS", ReportSchedulerHandler.columnHeaderNames);
            returnObj.put("NAVIGATION_DETAILS", navigationDetails);

            // Echoed back with an empty search, SCHEDULE_NAME as sort column and ascending order
            // when the request gave none.
            returnObj.put("SEARCH_STRING", requestObject.optString("SEARCH_STRING", ""));
            returnObj.put("SORT_COLUMN_NAME", requestObject.optString("SORT_COLUMN_NAME", "SCHEDULE_NAME"));
            returnObj.put("IS_ASCENDING", requestObject.optBoolean("IS_ASCENDING", true));

            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Loads a schedule for editing when SCHEDULE_ID is sent, or builds a blank one otherwise. It
     * then fills in mail defaults, the list of available reports and the reports already chosen.
     */
    public void getReportSchedulerDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Boolean isMailConfigured = MailHandler.isMailConfigured();
            JSONObject requestObject = new JSONObject();
            CommonUtil.parseRequest(request, requestObject);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject returnObj = new JSONObject();
            JSONObject reportSchedulerDetails = new JSONObject();
            JSONArray configuredDomains = DomainHandler.getDomainListObject();
            if (requestObject.has("SCHEDULE_ID"))
            {
                // The stored name and description are passed through the request's resource bundle
                // before being returned.
                Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
                reportSchedulerDetails = ReportSchedulerHandler.getSchedulerProps(scheduleId, loginId);
                reportSchedulerDetails.put("SCHEDULE_NAME", rb.getString(reportSchedulerDetails.optString("SCHEDULE_NAME", "")));
                reportSchedulerDetails.put("DESCRIPTION", rb.getString(reportSchedulerDetails.optString("DESCRIPTION", "")));
            }
            else
            {
                // A new schedule starts with no domains, an empty OU list for each configured
                // domain and both notifications off. For example, two configured domains give
                // DOMAIN_VS_OUS with two keys, each mapping to an empty list.
                reportSchedulerDetails.put("SCHEDULED_DOMAINS", new JSONArray());
                JSONObject domainVsOus = new JSONObject();
                for (int i = 0; i < configuredDomains.length(); i++)
                {
                    JSONObject configuredDomainsObj = configuredDomains.optJSONObject(i);
                    domainVsOus.put(configuredDomainsObj.optString("DOMAIN_NAME"), new ArrayList());
                }
                reportSchedulerDetails.put("DOMAIN_VS_OUS", domainVsOus);
                JSONObject inputParams = new JSONObject();
                inputParams.put("NOTIFY_ADMIN", false);
                inputParams.put("NOTIFY_MANAGER", false);
                reportSchedulerDetails.put("inputParams", inputParams);
            }
            // Runs for existing and new schedules alike; in the new case DOMAIN_VS_OUS has just
            // been filled.
            ReportSchedulerHandler.updateSelectedOUs(reportSchedulerDetails);
            // The absence of MAIL_SUBJECT alone decides whether the six admin mail defaults are
            // applied, so none of them is defaulted once a subject exists.
            if (!reportSchedulerDetails.has("MAIL_SUBJECT"))
            {
                reportSchedulerDetails.put("MAIL_SUBJECT", "adssp.reports.schedule_reports.mail_settings_sub");
                reportSchedulerDetails.put("MAIL_CONTENT", "adssp.reports.schedule_reports.mail_settings_msg_html");
                reportSchedulerDetails.put("ADMIN_MAIL_PRIORITY", "Medium");
                reportSchedulerDetails.put("FILE_FORMAT", "HTML");
                reportSchedulerDetails.put("ATTACHMENT_TYPE", "FILE");
                reportSchedulerDetails.put("STORAGE_PATH", FileUtil.getFolderPath("audit-data"));
            }
            // Manager mail settings are defaulted the same way, keyed on MANAGER_MAIL_SUBJECT
            // alone.
            if (!reportSchedulerDetails.has("MANAGER_MAIL_SUBJECT"))
            {
                reportSchedulerDetails.put("MANAGER_MAIL_SUBJECT", "adssp.reports.schedule_reports.mail_settings_mgr_sub");
                reportSchedulerDetails.put("MANAGER_MAIL_CONTENT", "adssp.reports.schedule_reports.mail_settings_mgr_msg_html");
                reportSchedulerDetails.put("MANAGER_FILE_FORMAT", "HTML");
                reportSchedulerDetails.put("MANAGER_ATTACHMENT_TYPE", "FILE");
            }
            // has is tested first, so get is not reached for a missing key. Without a configured
            // mail server the address defaults to an empty string.
            if (!reportSchedulerDetails.has("EMAIL_ID") || reportSchedulerDetails.get("EMAIL_ID") == null)
            {
                reportSchedulerDetails.put("EMAIL_ID", isMailConfigured ? ServerUtil.getMailServerSettings().get("ADMIN_MAIL_ID") : "");
            }
            returnObj.put("SCHEDULE_DETAILS", reportSchedulerDetails);
            returnObj.put("CONFIGURED_DOMAINS", configuredDomains);
            JSONArray reportList = ReportSchedulerHandler.getReportList(request);
            JSONArray selectedReportList = new JSONArray();
            // Preselection runs only when SCHEDULED_REPORT_IDS holds at least one id; otherwise
            // SELECTED_REPORT_LIST is sent as an empty array.
            if (reportSchedulerDetails.has("SCHEDULED_REPORT_IDS") && reportSchedulerDetails.getJSONArray("SCHEDULED_REPORT_IDS").length() > 0)
            {
                ReportSchedulerHandler.setSelectedReports(reportList, selectedReportList, reportSchedulerDetails);
            }
            returnObj.put("REPORT_LIST", reportList);
            returnObj.put("SELECTED_REPORT_LIST", selectedReportList);
            returnObj.put("IS_MAIL_CONFIGURED", isMailConfigured);
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Creates or updates a schedule: a SCHEDULE_ID of 0 means create, any other value means
     * update. A name that isSchedulerNameExist reports as taken is rejected before
     * setSchedulerProps runs.
     */
    public void saveReportScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The session login id is added to the parsed parameters handed to setSchedulerProps.
            requestObj.put("LOGIN_ID", loginId);
            // getString or parseLong throws when SCHEDULE_ID is missing or not numeric, which ends
            // in the unexpected-error reply.
            Long scheduleId = Long.parseLong(requestObj.getString("SCHEDULE_ID"));
            String scheduleName = requestObj.getString("SCHEDULE_NAME");
            if (SchedulerHandler.isSchedulerNameExist(scheduleId, scheduleName))
            {
                responseObj.put("eSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_exists");
            }
            else
            {
                ReportSchedulerHandler.setSchedulerProps(request, requestObj);
                if (scheduleId == 0L)
                {
                    responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_created");
                }
                else
                {
                    responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_updated");
                }
            }
        }
        catch (Exception e)
        {
            responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            e.printStackTrace();
        }
        // Written after the try, so every outcome, including a failure, sends a JSON body.
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Flips a schedule's enabled state. It then reloads the schedule's details to report its next
     * run time in the reply.
     */
    public void enableDisableReportScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            // A missing SCHEDULE_ID becomes null and is passed on as is.
            Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.valueOf(request.getParameter("SCHEDULE_ID")) : null;
            SchedulerHandler.enableDisable(scheduleId);
            JSONObject schedulerProps = new JSONObject();
            SchedulerHandler.fillSchedulerDetails(scheduleId, schedulerProps);
            // A NEXT_SCHEDULE_TIME of 0 epoch milliseconds is shown as "-". Any other value is
            // formatted by TimeZoneUtil using the parsed request values.
            String nextRun = "-";
            if (((Date) schedulerProps.get("NEXT_SCHEDULE_TIME")).getTime() != 0L)
            {
                nextRun = TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(((Date) schedulerProps.get("NEXT_SCHEDULE_TIME")).getTime()), requestObj); // No I18N
            }
            responseObj.put("NEXT_RUN_TIME", nextRun);
            responseObj.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
        }
        catch (Exception e)
        {
            // Any failure, including a missing NEXT_SCHEDULE_TIME that makes get throw, is
            // reported with the update-failed key.
            responseObj.put("eSTATUS", "adssp.common.text.update_failed");
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void deleteReportScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.valueOf(Long.parseLong(request.getParameter("SCHEDULE_ID"))) : null;
            // deleteScheduler receives the session login id. A false result is reported with a
            // missing-privilege key rather than the generic error key.
            boolean isDeleted = ReportSchedulerHandler.deleteScheduler(scheduleId, loginId);
            if (isDeleted)
            {
                responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
            }
            else
            {
                responseObj.put("eSTATUS", "adssp.scheduler.common.del_sch_no_privilege");
            }
        }
        catch (Exception e)
        {
            responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }
}
