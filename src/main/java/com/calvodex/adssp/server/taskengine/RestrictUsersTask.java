/*
 * Runs a restricted-users report for a schedule. The properties come from
 * RestrictUsersSchedulerHandler and are marked with RESTRICT_USERS and a directory name. They are
 * then passed to ReportHandler.executeReport, whose result is ignored.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.scheduler.RestrictUsersSchedulerHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestrictUsersTask implements Task {

    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            reportLogger.log(Level.INFO, "Scheduling the Restrict User Report Starting............");

            Long scheduleId = taskContext.getScheduleID();
            // The returned object is extended in place, so a null return would fail on the next
            // put and land in the catch block.
            JSONObject props = RestrictUsersSchedulerHandler.getSchedulerProps(scheduleId, null);
            props.put("RESTRICT_USERS", "true");
            props.put("DIRECTORY_NAME", "Restricted Users");
            ReportHandler.executeReport(props);
            reportLogger.log(Level.INFO, "Scheduling the Restrict User Report Ending............");
        } catch (Exception e) {
            // The ending log line sits inside the try, so it is skipped when anything fails.
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    public String toString() {
        return "SchedulerRestrictUsers";
    }
}
