/*
 * Keeps scheduled CSV auto-enrollment jobs, each made of a generic scheduler entry handled by
 * SchedulerHandler plus a row in the SSPAutoEnrollmentScheduler table holding the CSV path, import
 * columns, overwrite flag, question id and file encoding. Reads load that table together with
 * AaaLogin, label each schedule with its owner's name and domain, and merge in the generic
 * scheduler properties. Saving passes the request to SchedulerHandler first and then adds the CSV
 * row under the schedule id it returns. Deletion checks that the caller owns the schedule before
 * delegating, and domain-wide deletion reaches schedules through their policy mappings.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.csv;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSVEnrollmentSchedulerHandler
{

    /**
     * Used both as a table name and when building column references on that table.
     */
    public static final String    SSP_ENROLLMENT_SCHEDULER = "SSPAutoEnrollmentScheduler";
    /**
     * Looked up through SchedulerHandler.getTaskID to get the TASK_ID stored with each new or
     * edited schedule.
     */
    public static final String    TASK_CLASS               = "com.adventnet.sym.adsm.common.server.taskengine.AutoEnrollment";

    /**
     * Returns the first match, or null when nothing matches or the lookup failed, because
     * optJSONObject gives null for an index past the end.
     */
    public static JSONObject getSchedulerProps(Long scheduleId, Long loginId)
    {
        return getSchedulersProps(scheduleId, loginId).optJSONObject(0);
    }

    /**
     * A null schedule id leaves only the owner filter, so this lists every schedule the login may
     * see.
     */
    public static JSONArray getSchedulersProps(Long loginId)
    {
        return getSchedulersProps(null, loginId);
    }

    /**
     * Filtering: a non-default admin sees only their own rows, while the default admin or a null
     * login gets no owner filter. With both ids null the criteria stays null and all rows are
     * read. Errors are printed and whatever was collected so far is returned.
     */
    public static JSONArray getSchedulersProps(Long scheduleId, Long loginId)
    {
        JSONArray schedulersProps = new JSONArray();

        try
        {
            Criteria crit = null;
            ArrayList tableNames = new ArrayList();
            tableNames.add(SSP_ENROLLMENT_SCHEDULER);
            tableNames.add("AaaLogin");


            if (loginId != null)
            {
                if (!ADSSPRoleHandler.isDefaultAdmin(loginId))
                {
                    crit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                }
            }

            if (scheduleId != null)
            {
                Criteria schCrit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                // For a non-default admin with login 5 asking for schedule 12, this yields
                // LOGIN_ID = 5 AND SCHEDULE_ID = 12.
                crit = crit != null ? crit.and(schCrit) : schCrit;
            }

            DataObject obj = CommonUtil.getPersistence().get(tableNames, crit);

            if (!obj.isEmpty())
            {
                Iterator iterator = obj.getRows(SSP_ENROLLMENT_SCHEDULER);

                while (iterator.hasNext())
                {
                    Row r = (Row) iterator.next();
                    Long schId = (Long) r.get("SCHEDULE_ID");

                    // The owner's login row comes from the same DataObject, which is why AaaLogin
                    // was requested with the scheduler table.
                    Row row = obj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), r.get("LOGIN_ID"), QueryConstants.EQUAL));

                    JSONObject scheduleProps = new JSONObject();
                    scheduleProps.put("SCHEDULE_ID", schId);
                    scheduleProps.put("CREATED_TIME", r.get("CREATED_TIME"));
                    scheduleProps.put("MODIFIED_TIME", r.get("MODIFIED_TIME"));
                    scheduleProps.put("LOGIN_ID", r.get("LOGIN_ID"));
                    scheduleProps.put("FILE_PATH", r.get("FILE_PATH"));
                    scheduleProps.put("IMPORT_COLUMNS", r.get("IMPORT_COLUMNS"));
                    scheduleProps.put("OVERWRITE", r.get("OVERWRITE"));
                    scheduleProps.put("QUESTION_ID", r.get("QUESTION_ID"));
                    scheduleProps.put("FILE_ENCODING", r.get("FILE_ENCODING"));
                    // ADSSP users show the stored domain name as it is; other owners show the
                    // domain's display name from DomainUtil, giving for example "admin (Sales)".
                    if (ADSSPRoleHandler.isADSSPUser((Long) r.get("LOGIN_ID")))
                    {
                        scheduleProps.put("TECHNICIAN_NAME", row.get("NAME") + " (" + row.get("DOMAINNAME") + ")");
                    }
                    else
                    {
                        scheduleProps.put("TECHNICIAN_NAME", row.get("NAME") + " (" + DomainUtil.getDomainData((String) row.get("DOMAINNAME"), "DOMAIN_DISPLAY_NAME") + ")");
                    }
                    // The returned instance is not kept; the calls that follow are static.
                    SchedulerHandler.getInstance();
                    // The generic scheduler fields for this id are added, and the returned object
                    // replaces the local one.
                    scheduleProps = SchedulerHandler.getSchedulerProps(schId, scheduleProps);
                    schedulersProps.put(scheduleProps);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return schedulersProps;
    }

    /**
     * Collects, as strings, the schedule ids mapped to any of the given policy ids. A schedule
     * mapped to several of those policies appears once per mapping.
     */
    public static ArrayList<String> getScheduleIds(JSONArray policyArray) throws Exception
    {
        ArrayList<String> policyIdsList = new ArrayList<>();
        ArrayList<String> scheduleIdList = new ArrayList<>();

        for (int i = 0; i < policyArray.length(); i++)
        {
            policyIdsList.add(policyArray.getString(i));
        }
        Criteria c = new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "POLICY_ID"), policyIdsList.toArray(), QueryConstants.IN, false);
        DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping", c);
        Iterator it = null;
        if (!obj.isEmpty())
        {
            it = obj.getRows("SSPSchedulerPolicyMapping");
            while (it.hasNext())
            {
                Row r = (Row) it.next();
                scheduleIdList.add(r.get("SCHEDULE_ID").toString());
            }
        }
        return scheduleIdList;
    }

    /**
     * Only the schedule's own owner passes this check; unlike the read path there is no
     * default-admin bypass. Otherwise it throws the no-privilege ADSSPException without deleting
     * anything.
     */
    public static void deleteScheduler(Long scheduleId, Long loginId) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);

        DataObject obj = CommonUtil.getPersistence().get(SSP_ENROLLMENT_SCHEDULER, crit);
        if (!obj.isEmpty())
        {
            SchedulerHandler.getInstance();
            SchedulerHandler.deleteScheduler(scheduleId);
        }
        else
        {
            throw new ADSSPException("adssp.scheduler.common.del_sch_no_privilege");
        }
    }

    /**
     * Deletes every schedule mapped to the domain's policies as the current login, carrying on
     * past individual failures. Errors while looking up ids are printed and swallowed, while the
     * first per-schedule failure is rethrown after all have been tried.
     */
    public static void deleteScheduler(String domainName) throws Exception
    {
        Exception deleteError = null;
        try
        {
            JSONArray policyArray = PolicyHandler.getDomainPolicyIDs(domainName);
            ArrayList<String> scheduleIdList = getScheduleIds(policyArray);
            Long loginId = AuthUtil.getUserCredential().getLoginId();

            for (int i = 0; i < scheduleIdList.size(); i++)
            {
                try
                {
                    deleteScheduler(Long.valueOf(scheduleIdList.get(i)), loginId);
                }
                catch (Exception ex)
                {
                    // Only the first failure is kept; later ones are dropped.
                    if (deleteError == null)
                    {
                        deleteError = ex;
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (deleteError != null)
        {
            throw deleteError;
        }

    }

    /**
     * A missing or zero SCHEDULE_ID makes a new schedule owned by the current login and created
     * now. SCHEDULE_NAME, FILE_PATH and IMPORT_COLUMNS are read with getString, so a missing one
     * throws JSONException before anything is stored.
     */
    public static void setSchedulerProps(JSONObject requestObject) throws Exception
    {

        Long loginId = AuthUtil.getUserCredential().getLoginId();
        Long scheduleId = requestObject.optLong("SCHEDULE_ID");
        Long createdTime = System.currentTimeMillis();
        SchedulerHandler.getInstance();
        Long taskId = SchedulerHandler.getTaskID(TASK_CLASS);

        // For an existing schedule the stored owner and creation time are kept, so an edit by
        // another admin does not take over ownership.
        if (!scheduleId.equals(0L))
        {
            Criteria scheduleCrit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject scheduleObj = CommonUtil.getPersistenceLite().get(SSP_ENROLLMENT_SCHEDULER, scheduleCrit);

            if (!scheduleObj.isEmpty())
            {
                Row r = scheduleObj.getRow(SSP_ENROLLMENT_SCHEDULER);
                loginId = (Long) r.get("LOGIN_ID");
                createdTime = (Long) r.get("CREATED_TIME");
            }
        }

        String schType = requestObject.optString("SCHEDULE_TYPE");
        Long timeOfDay = requestObject.optLong("TIME_OF_DAY");
        Long minOfHour = requestObject.optLong("MINS_OF_HOUR");
        List<Long> policyIds = new ArrayList<>();
        // At most one policy is mapped; a present but non-numeric value becomes 0 through optLong.
        if (requestObject.has("POLICY_ID"))
        {
            policyIds.add(Long.valueOf(requestObject.optLong("POLICY_ID")));
        }


        JSONObject scheduleProps = new JSONObject();
        scheduleProps.put("LOGIN_ID", loginId);
        scheduleProps.put("TASK_ID", taskId);
        scheduleProps.put("SCHEDULE_ID", scheduleId);
        scheduleProps.put("CREATED_TIME", createdTime);
        scheduleProps.put("SCHEDULE_NAME", requestObject.getString("SCHEDULE_NAME"));
        scheduleProps.put("DESCRIPTION", requestObject.optString("DESCRIPTION"));
        scheduleProps.put("SCHEDULE_TYPE", schType);
        // Defaults: day 1 of the month, Calendar.SUNDAY for the weekday, question "1" and UTF-8
        // encoding; the overwrite flag is stored as 1 or 0.
        scheduleProps.put("DATE_OF_MONTH", requestObject.optInt("DATE_OF_MONTH", 1));
        scheduleProps.put("DAY_OF_WEEK", requestObject.optInt("DAY_OF_WEEK", Calendar.SUNDAY));
        scheduleProps.put("TIME_OF_DAY", timeOfDay);
        scheduleProps.put("MINS_OF_HOUR", minOfHour);
        scheduleProps.put("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_ENABLE);
        scheduleProps.put("FILE_PATH", requestObject.getString("FILE_PATH"));
        scheduleProps.put("IMPORT_COLUMNS", requestObject.getString("IMPORT_COLUMNS"));
        scheduleProps.put("OVERWRITE", requestObject.optBoolean("IS_OVERWRITE") ? 1 : 0);
        scheduleProps.put("QUESTION_ID", requestObject.optString("QUESTION_ID", "1"));
        scheduleProps.put("MAPPING_POLICIES", policyIds);
        scheduleProps.put("FILE_ENCODING", requestObject.optString("FILE_ENCODING", StandardCharsets.UTF_8.toString()));

        // The time of day and minute are also passed separately as the default task properties.
        JSONObject defTaskProps = new JSONObject();
        defTaskProps.put("TIME_OF_DAY", timeOfDay);
        defTaskProps.put("MINS_OF_HOUR", minOfHour);

        scheduleProps.put("DEFAULT_TASK_PROPS", defTaskProps);
        SchedulerHandler.getInstance();
        // The id returned here, not the request's SCHEDULE_ID (which is 0 for a new schedule),
        // keys the CSV row.
        Object schId = SchedulerHandler.updateReportScheduler(null, scheduleProps, false);

        DataObject obj = CommonUtil.getPersistence().constructDataObject();
        addReportsSchedulerTable(scheduleProps, obj, schId);
        CommonUtil.getPersistence().add(obj);
    }

    /**
     * CREATED_TIME comes from props so edits keep the first value, while MODIFIED_TIME is always
     * now. A failure is printed and leaves obj without the row, yet the caller still persists obj.
     */
    public static void addReportsSchedulerTable(JSONObject props, DataObject obj, Object scheduleId)
    {
        try
        {
            Row r = new Row(SSP_ENROLLMENT_SCHEDULER);
            r.set("SCHEDULE_ID", scheduleId);
            r.set("CREATED_TIME", props.get("CREATED_TIME"));
            r.set("MODIFIED_TIME", Long.valueOf(System.currentTimeMillis()));
            r.set("LOGIN_ID", props.get("LOGIN_ID"));
            r.set("FILE_PATH", props.get("FILE_PATH"));
            r.set("IMPORT_COLUMNS", props.get("IMPORT_COLUMNS"));
            r.set("OVERWRITE", props.get("OVERWRITE"));
            r.set("QUESTION_ID", props.get("QUESTION_ID"));
            r.set("FILE_ENCODING", props.get("FILE_ENCODING"));
            obj.addRow(r);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
