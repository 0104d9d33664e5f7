/*
 * Manages enrollment notifications: the saved mail and push text, the scheduled enrollment
 * notification jobs, and the audit records of push deliveries. Text is stored as one
 * SSPEnrollmentNotificationText row per notify mode and read back through the caller's resource
 * bundle, with bundle defaults where no row exists. A schedule is saved in two steps:
 * setSchedulerProps builds the properties and hands them to SchedulerHandler, then
 * addReportsSchedulerTable writes the matching SSPEnrollmentScheduler row with the returned id.
 * getSchedulersProps joins those rows with AaaLogin and merges in SchedulerHandler's own
 * properties, and deleteScheduler checks that the caller owns the row first. The only shared state
 * is the static logger.
 */
package com.calvodex.adssp.server.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.ads.fw.mobile.pushnotification.PushNotificationConstants;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnrollmentNotifyHandler implements PushNotificationConstants {

    private static Logger enrollmentNotifyHandlerLogger = Logger.getLogger("EnrollmentNotifyHandlerLogger");
    public static final String SSP_ENROLLMENT_SCHEDULER = "SSPEnrollmentScheduler";
    public static final String NOTIFICATION_TEXT_TABLE  ="SSPEnrollmentNotificationText";
    /**
     * Fully qualified task class name that setSchedulerProps passes to SchedulerHandler.getTaskID
     * to get the task id stored with each schedule.
     */
    public static final String TASK_CLASS  ="com.adventnet.sym.adsm.common.server.taskengine.EnrollmentNotification";
    /**
     * NOTIFY_MODE values in the notification text table. getNotificationDetails also reports
     * NOTIFICATION_TYPE "0", which is the mail mode.
     */
    public static final int MAIL_NOTIFICATION=0;
    public static final int PUSH_NOTIFICATION=1;

    /**
     * Builds one Properties entry per notified user, keyed by DEVICE_TOKEN, so a repeated token
     * keeps only the last user's entry. getString and getLong throw if a user object lacks a key.
     * Nothing is written when the list is empty.
     */
    public static void auditProcess(final JSONArray notifiedUserList, final Hashtable notificationProps) throws Exception {
        Hashtable auditProps = new Hashtable();
        JSONObject userProp;
        Properties p;
        for (int i=0, length=notifiedUserList.length(); i<length; i++){
            p = new Properties();
            userProp = notifiedUserList.getJSONObject(i);
            String mDeviceToken = userProp.getString("DEVICE_TOKEN");

            p.put("NAME", userProp.getString("NAME"));
            p.put("DOMAIN_NAME", userProp.getString("DOMAIN_NAME"));
            p.put("STATUS", userProp.getString("STATUS"));
            p.put("MAIL_SENT_TIME", userProp.getLong("SENT_TIME"));
            p.put("DELIVERED_TIME", userProp.getLong("DELIVERED_TIME"));
            p.put("ACTION_NAME", notificationProps.get("ACTION_NAME").toString());
            // Changes the caller's table: a missing generation id, or any id in the free tool
            // module, becomes "0", and the next user then sees that value.
            if(!notificationProps.containsKey("UNIQUE_GENERATION_ID") || LicenseUtil.isFreeToolModule()) {
                notificationProps.put("UNIQUE_GENERATION_ID", "0");
            }
            p.put("UNIQUE_GENERATION_ID", notificationProps.get("UNIQUE_GENERATION_ID").toString());
            p.put("NOTIFICATION_TYPE", getNotifyType(userProp.getString("PROVIDER_NAME")));
            if(notificationProps.get("SCHEDULE_ID")!=null) {
                p.put("SCHEDULE_ID", (Long)notificationProps.get("SCHEDULE_ID"));
            }
            // When the notification carries its own MAIL_SENT_TIME, it replaces the per-user
            // SENT_TIME stored just above.
            if(notificationProps.get("MAIL_SENT_TIME") != null) {
                p.put("MAIL_SENT_TIME", (Long)notificationProps.get("MAIL_SENT_TIME"));
            }
            auditProps.put(mDeviceToken, p);
        }
        if (!auditProps.isEmpty()) {
            // Quick enrollment and MFA deliveries go to the audit log, and every other source goes
            // to the soon-to-expire delivery report. A missing NOTIFICATION_FROM makes toString
            // throw here.
            if(notificationProps.get("NOTIFICATION_FROM").toString().equals("QUICK_ENROLLMENT")||notificationProps.get("NOTIFICATION_FROM").toString().equals("MFA_NOTIFICATION")) {
                AuditAPI.addAuditLogs(auditProps);
            }
            else {
                SoonToExpireHandler.addSTEPushNotificationDeliveryReport(auditProps);
            }
        }
    }

    /**
     * Returns a resource key, not display text. Any provider other than "ANDROID" (case ignored)
     * maps to the iOS key. A null provider throws inside the try, so the method returns "".
     */
    public static String getNotifyType (String providerName) {
        String notificationtype ="";
        try
        {
            if(providerName.equalsIgnoreCase("ANDROID"))
                notificationtype = "adssp.reports.audit_report.notification_delivery_report.android.push_notification";
            else
                notificationtype = "adssp.reports.audit_report.notification_delivery_report.ios.push_notification";

        }catch (Exception e) {
            e.printStackTrace();
        }
        return notificationtype;
    }

    /**
     * Joins the DOMAIN_NAME of every configured domain, each followed by a space, so rows "A" and
     * "B" give "A B ". A failure is logged, and the text built so far is returned.
     */
    public static String getMachineDomainNames () {
        String ADSM_DOMAIN_CONFIGURATION = "ADSMDomainConfiguration";
        String domainNames = "";
        try {
            DataObject obj = CommonUtil.getPersistence().get(ADSM_DOMAIN_CONFIGURATION, (Criteria)null);
            if(!obj.isEmpty()) {
                Iterator it = obj.getRows(ADSM_DOMAIN_CONFIGURATION);
                Row r;
                while (it.hasNext()) {
                    r = (Row) it.next();
                    domainNames = domainNames + r.get("DOMAIN_NAME")+" ";
                }
            }
        } catch (Exception e) {
            enrollmentNotifyHandlerLogger.log(Level.INFO, " ", e);
        }
        return  domainNames;
    }

    /**
     * Fills responseObject with the mail and push text, the enrollment-enabled policies, the
     * domain list and the current login's default domain. Stored SUBJECT and NOTIFICATION_MSG
     * values are passed through rb.getString. If several rows share a mode, the last row read
     * wins.
     */
    public static void getNotificationDetails(JSONObject requestObject, JSONObject responseObject) throws Exception {
        DataObject obj = CommonUtil.getPersistence().get(NOTIFICATION_TEXT_TABLE, (Criteria)null);
        JSONObject pushNotificationText = new JSONObject();
        JSONObject mailNotificationText = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        String subKey = "SUBJECT";
        String msgKey = "NOTIFICATION_MSG";
        if(!obj.isEmpty()){
            Iterator notifyTextIterator = obj.getRows("SSPEnrollmentNotificationText");
            while (notifyTextIterator.hasNext()) {
                Row notifyTextRow = (Row) notifyTextIterator.next();
                // NOTIFY_MODE is read through String.valueOf, so the code does not depend on the
                // column's Java type. A mode other than 0 or 1 is ignored.
                int notifyMode  = Integer.parseInt(String.valueOf(notifyTextRow.get("NOTIFY_MODE")));
                if (notifyMode == PUSH_NOTIFICATION) {
                    pushNotificationText.put(msgKey, rb.getString(notifyTextRow.get("NOTIFICATION_MSG").toString()));
                    pushNotificationText.put(subKey, rb.getString(notifyTextRow.get("SUBJECT").toString()));
                } else if (notifyMode == MAIL_NOTIFICATION){
                    mailNotificationText.put(msgKey, rb.getString(notifyTextRow.get("NOTIFICATION_MSG").toString()));
                    mailNotificationText.put(subKey, rb.getString(notifyTextRow.get("SUBJECT").toString()));
                }
            }
        }
        // A mode with no stored row falls back to fixed bundle keys, so both objects always carry
        // SUBJECT and NOTIFICATION_MSG.
        if (pushNotificationText.length() == 0) {
            pushNotificationText.put(msgKey, rb.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.message_mobile_push"));
            pushNotificationText.put(subKey, rb.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.subject_mobile_push"));
        }
        if (mailNotificationText.length() == 0) {
            mailNotificationText.put(msgKey, rb.getString("adssp.admin.policies.enroll_settings.mail_body"));
            mailNotificationText.put(subKey, rb.getString("adssp.admin.policies.enroll_settings.from_enroll_req"));
        }
        responseObject.put("MAIL_NOTIFICATION_DETAILS", mailNotificationText);
        responseObject.put("PUSH_NOTIFICATION_DETAILS", pushNotificationText);
        responseObject.put("ENROLLMENT_ENABLED_POLICIES", PolicyHandler.getAllPoliciesWithEnrollPermission());
        responseObject.put("DOMAINS", DomainHandler.getDomainListObject());
        responseObject.put("SELECTED_VALUE", DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId()));
        responseObject.put("NOTIFICATION_TYPE", "0");
    }

    /**
     * Replaces the row for one mode: deleting first keeps at most one row per mode. Errors are
     * only printed. If the delete succeeds but the add fails, the mode has no row, and
     * getNotificationDetails shows the defaults.
     */
    public static void setNotificationMessage (String subject, String message, int mode) {
        try {
            DBUtil.delete(NOTIFICATION_TEXT_TABLE, "NOTIFY_MODE", mode,QueryConstants.EQUAL);
            DataObject dataObject = DBUtil.getPersistenceLite().constructDataObject();
            Row row = new Row(NOTIFICATION_TEXT_TABLE);
            row.set("SUBJECT", subject);
            row.set("NOTIFICATION_MSG", message);
            row.set("NOTIFY_MODE", mode);
            dataObject.addRow(row);
            DBUtil.getPersistenceLite().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no schedule matches, or when the caller may not see it, because
     * optJSONObject(0) on an empty array gives null.
     */
    public static JSONObject getSchedulerProps(final Long scheduleId, final Long loginId) {
        return getSchedulersProps(scheduleId, loginId).optJSONObject(0);
    }

    /**
     * Lists every schedule visible to the login, with no filter on schedule id.
     */
    public static JSONArray getSchedulersProps(final Long loginId) {
        return getSchedulersProps(null, loginId);
    }

    /**
     * A login that is not the default admin sees only its own schedules. A null login or the
     * default admin sees all of them, and scheduleId narrows the list further when given. On
     * error, the rows gathered so far are returned.
     */
    public static JSONArray getSchedulersProps(final Long scheduleId, final Long loginId) {
        JSONArray schedulersProps = new JSONArray();
        try {
            Criteria crit = null;

            // Both tables are read in one query, so each schedule's AaaLogin row can be found in
            // memory below without another lookup.
            String[] tableList = {SSP_ENROLLMENT_SCHEDULER, "AaaLogin"};
            List tableNames = new ArrayList();
            tableNames.addAll(Arrays.asList(tableList));

            if((loginId != null) && (!ADSSPRoleHandler.isDefaultAdmin(loginId))){
                crit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"LOGIN_ID"), loginId, QueryConstants.EQUAL);
            }
            if(scheduleId != null) {
                Criteria schCrit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                crit = (crit != null) ? crit.and(schCrit) : schCrit;
            }

            DataObject obj = CommonUtil.getPersistenceLite().get(tableNames, crit);
            if(!obj.isEmpty()) {
                Iterator iterator = obj.getRows(SSP_ENROLLMENT_SCHEDULER);
                Row r, row;
                while (iterator.hasNext()) {
                    r = (Row)iterator.next();
                    Long schId = (Long)r.get("SCHEDULE_ID");
                    row = obj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), r.get("LOGIN_ID"), QueryConstants.EQUAL));
                    JSONObject props=new JSONObject();
                    props.put("SCHEDULE_ID", schId);
                    props.put("CREATED_TIME", r.get("CREATED_TIME"));
                    props.put("MODIFIED_TIME", r.get("MODIFIED_TIME"));
                    props.put("LOGIN_ID", r.get("LOGIN_ID"));
                    props.put("MAIL_SUBJECT", r.get("MAIL_SUBJECT"));
                    props.put("MAIL_CONTENT", r.get("MAIL_CONTENT"));
                    props.put("PUSH_SUBJECT", r.get("PUSH_SUBJECT"));
                    props.put("PUSH_CONTENT", r.get("PUSH_CONTENT"));
                    props.put("NOTIFY_VIA", r.get("NOTIFY_VIA"));
                    // Product users show their raw DOMAINNAME. Other logins show the domain's
                    // display name, giving "NAME (display name)".
                    if(ADSSPRoleHandler.isADSSPUser((Long)r.get("LOGIN_ID")))
                        props.put("TECHNICIAN_NAME", row.get("NAME")+" ("+row.get("DOMAINNAME")+")");
                    else {
                        props.put("TECHNICIAN_NAME", row.get("NAME")+" ("+ DomainUtil.getDomainData((String)row.get("DOMAINNAME"), "DOMAIN_DISPLAY_NAME") +")");
                    }
                    // SchedulerHandler adds the generic scheduler fields to props for this id. Its
                    // return value is stored, not the original object.
                    props = SchedulerHandler.getInstance().getSchedulerProps(schId,props);
                    schedulersProps.put(props);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return schedulersProps;
    }

    /**
     * Deletes only when a row matches both the login and the schedule id. Otherwise it throws
     * ADSSPException with the no-privilege key, and the scheduler is left unchanged.
     */
    public static void deleteScheduler(final Long scheduleId, final Long loginId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"LOGIN_ID"), loginId ,QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject obj = CommonUtil.getPersistence().get(SSP_ENROLLMENT_SCHEDULER, crit);
        if(!obj.isEmpty()) {
            SchedulerHandler.getInstance().deleteScheduler(scheduleId);
        } else {
            throw new ADSSPException("adssp.scheduler.common.del_sch_no_privilege");
        }
    }

    /**
     * optLong gives 0 when SCHEDULE_ID is absent, and 0 means a new schedule owned by the current
     * login, created now.
     */
    public static void setSchedulerProps(HttpServletRequest request, JSONObject requestObject)  throws Exception {
        Long loginId = AuthUtil.getUserCredential().getLoginId();
        Long scheduleId = requestObject.optLong("SCHEDULE_ID");
        Long createdTime = new Long(System.currentTimeMillis());
        Long taskId = SchedulerHandler.getInstance().getTaskID(TASK_CLASS);
        if (!scheduleId.equals(0L)) {
            Criteria scheduleCrit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject scheduleObj = CommonUtil.getPersistenceLite().get(SSP_ENROLLMENT_SCHEDULER, scheduleCrit);
            // For an existing schedule, the stored owner and creation time replace the caller's,
            // so editing keeps the original creator.
            if(!scheduleObj.isEmpty()) {
                Row r = scheduleObj.getRow(SSP_ENROLLMENT_SCHEDULER);
                loginId =(Long) r.get("LOGIN_ID");
                createdTime = (Long)r.get("CREATED_TIME");
            }
        }
        String schType =requestObject.optString("SCHEDULE_TYPE");
        Long timeOfDay = requestObject.optLong("TIME_OF_DAY");
        Long minOfHour = requestObject.optLong("MINS_OF_HOUR");

        List policyIds = new ArrayList();
        // SCHEDULED_POLICY_IDS arrives as a JSON array string, for example "[3,7]", and becomes
        // the Long list [3, 7]. Entries that are not numbers become 0 through optLong.
        if(requestObject.has("SCHEDULED_POLICY_IDS")) {
            JSONArray ids = new JSONArray(requestObject.optString("SCHEDULED_POLICY_IDS"));
            for(int i=0;i<ids.length();i++){
                policyIds.add(Long.valueOf(ids.optLong(i)));
            }
        }
        JSONObject props = new JSONObject();
        props.put("LOGIN_ID", loginId);
        props.put("TASK_ID", taskId);
        props.put("SCHEDULE_ID", scheduleId);
        props.put("CREATED_TIME", createdTime);
        props.put("SCHEDULE_NAME", requestObject.getString("SCHEDULE_NAME"));
        props.put("DESCRIPTION", requestObject.optString("DESCRIPTION"));
        props.put("SCHEDULE_TYPE", schType);
        // A missing date of month or day of week defaults to 1.
        props.put("DATE_OF_MONTH", requestObject.optInt("DATE_OF_MONTH",1));
        props.put("DAY_OF_WEEK", requestObject.optInt("DAY_OF_WEEK",1));
        props.put("TIME_OF_DAY", timeOfDay);
        props.put("MINS_OF_HOUR", minOfHour);
        props.put("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_ENABLE);
        props.put("MAIL_SUBJECT", requestObject.getString("MAIL_SUBJECT"));
        props.put("MAIL_CONTENT", requestObject.getString("MAIL_CONTENT"));
        props.put("PUSH_SUBJECT", requestObject.getString("PUSH_SUBJECT"));
        props.put("PUSH_CONTENT", requestObject.getString("PUSH_CONTENT"));
        props.put("MAPPING_POLICIES",policyIds);
        props.put("NOTIFY_VIA", requestObject.optInt("NOTIFY_VIA"));
        if(requestObject.has("DOMAINS"))
            props.put("DOMAINS", new JSONArray(requestObject.optString("DOMAINS")));
        // NOTIFICATION_FILTER is required, because getString throws without it. It is carried with
        // the time fields as the task's default properties.
        JSONObject defTaskProps = new JSONObject();
        defTaskProps.put("NOTIFICATION_FILTER", requestObject.getString("NOTIFICATION_FILTER"));
        defTaskProps.put("TIME_OF_DAY", timeOfDay);
        defTaskProps.put("MINS_OF_HOUR", minOfHour);
        props.put("DEFAULT_TASK_PROPS", defTaskProps);
        
        // The scheduler's returned id, not the request's SCHEDULE_ID, is written to the companion
        // row, so new schedules get the id SchedulerHandler assigns.
        Object schId = SchedulerHandler.getInstance().updateReportScheduler(request, props, false);
        DataObject obj = CommonUtil.getPersistence().constructDataObject();
        addReportsSchedulerTable(props, obj, schId);
        CommonUtil.getPersistence().add(obj);
    }

    /**
     * MODIFIED_TIME is always set to the current time, while CREATED_TIME comes from props. An
     * exception is only printed, and the row is then not added, although the caller still calls
     * add.
     */
    public static void addReportsSchedulerTable(JSONObject props, DataObject obj, Object scheduleId) {
        try {
            Row r = new Row(SSP_ENROLLMENT_SCHEDULER);
            r.set("SCHEDULE_ID", scheduleId);
            r.set("CREATED_TIME", props.get("CREATED_TIME"));
            r.set("MODIFIED_TIME", new Long(System.currentTimeMillis()));
            r.set("LOGIN_ID", props.get("LOGIN_ID"));
            r.set("MAIL_SUBJECT", props.get("MAIL_SUBJECT"));
            r.set("MAIL_CONTENT", props.get("MAIL_CONTENT"));
            r.set("PUSH_SUBJECT", props.get("PUSH_SUBJECT"));
            r.set("PUSH_CONTENT", props.get("PUSH_CONTENT"));
            r.set("NOTIFY_VIA", props.get("NOTIFY_VIA"));
            obj.addRow(r);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
