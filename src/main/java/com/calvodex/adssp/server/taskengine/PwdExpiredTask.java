/*
 * Runs a scheduled job that builds one report for a schedule and, for schedules that are not
 * dashboard refreshes, calls ReportHandler.resetPassword for each domain's generation. Schedule
 * properties are loaded into a JSON object keyed by the schedule ID, and the report ID list is
 * added before ReportHandler.executeReport runs. The returned Hashtable maps domain names to
 * Properties holding GENERATION_ID. Exceptions are printed and swallowed, so the closing log line
 * always runs.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PwdExpiredTask implements Task {
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        reportLogger.log(Level.INFO, "Scheduling the Password Expired Report Task Starting............");
        try {
            JSONObject props = new JSONObject();

            Long scheduleId = taskContext.getScheduleID();
            props.put("SCHEDULE_ID", scheduleId);

            SchedulerHandler.getInstance();
            SchedulerHandler.getSchedulerProps(scheduleId, props);
            // In org.json, getJSONObject throws JSONException when inputParams is absent or not an
            // object. Such a schedule ends in the catch block without running the report.
            JSONObject inputs = props.getJSONObject("inputParams");
            boolean dashBoardScheduler = inputs == null || "true".equals(inputs.optString("UpdateDashBoard", "false"));
            if (!dashBoardScheduler) {
                SchedulerHandler.fillPolicyContainers(scheduleId, props); //fill the policy qualified domain list alone
            } else {
                SchedulerHandler.getInstance();
                // Dashboard runs drop the schedule's domain mapping rather than filling policy
                // containers.
                SchedulerHandler.deleteScheduleDomainMapping(scheduleId);
            }

            ArrayList repIds = new ArrayList();
            repIds.add(new Integer(3)); //pwd expired report
            props.put("SCHEDULED_REPORT_IDS", repIds);
            Hashtable result = ReportHandler.executeReport(props);
            if (!dashBoardScheduler) {
                // Every domain in the result gets a resetPassword call with its own generation ID.
                // A missing GENERATION_ID passes null.
                Enumeration e = result.keys();
                String domainName;
                while (e.hasMoreElements()) {
                    domainName = (String) e.nextElement();
                    Properties domainResult = (Properties) result.get(domainName);
                    Long generationId = (Long) domainResult.get("GENERATION_ID");
                    ReportHandler.resetPassword(generationId,scheduleId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        reportLogger.log(Level.INFO, "Scheduling the Password Expired Report Task Ending............");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    public String toString() {
        return "PwdExpiredTask";
    }

}
