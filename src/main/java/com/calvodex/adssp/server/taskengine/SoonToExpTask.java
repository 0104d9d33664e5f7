/*
 * Runs the expiry-notification report for a schedule and clears its async scheduler entry
 * afterwards. The schedule ID comes from the task context or, failing that, from a SCHEDULE_ID
 * default task input. Notification schedules (inputParams present and UpdateDashBoard not "true")
 * load mail settings, and their notify type picks the base report and the optional extra one.
 * Dashboard schedules instead drop the domain mapping. The report runs unless the free tool module
 * is active with NOTIFY_VIA 4. The finally block removes the async entry whenever an ID was found,
 * even after an exception.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SoonToExpTask implements Task {
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        //Using Exception handling to remove entry from ASYNC_SCHEDULER on all possible stages
        Long scheduleId =null;
        try {
            reportLogger.log(Level.INFO, "Scheduling the Soon-To-Expire Report Starting............");
            // The default report ID 2 is replaced by 4 when the notify type is 2.
            Integer reportId = 2;
            JSONObject props = new JSONObject();
            Long mailSentTime = 0L;

            scheduleId = taskContext.getScheduleID();
            if (scheduleId == null) {
                // The loop never breaks, so when several rows name SCHEDULE_ID the last one with a
                // value wins.
                Iterator it = taskContext.getDefaultTaskInputs();
                Row r;
                while (it.hasNext()) {
                    r = (Row) it.next();
                    reportLogger.log(Level.INFO, "Row : " + r);
                    if (r != null
                            && r.get("VARIABLE_NAME").toString().equalsIgnoreCase("SCHEDULE_ID")
                            && r.get("VARIABLE_VALUE") != null) {
                        // A non-numeric value throws NumberFormatException. The ID stays null, so
                        // the finally block has nothing to clear.
                        scheduleId = Long.parseLong(r.get("VARIABLE_VALUE").toString());
                    }
                }
                if (scheduleId == null) {
                    // Throwing routes the missing ID to the catch block, and the finally block
                    // then skips cleanup.
                    throw new Exception("Schedule Id is null");
                }
            }
            props.put("SCHEDULE_ID", scheduleId);

            String poolName = taskContext.getPoolName();
            // A null or empty pool name becomes "default".
            if (poolName == null || poolName.isEmpty()) {
                poolName = "default";
            }
            props.put("POOL_NAME", poolName);
            props.put("GROUP_SELECTION", true);
            SchedulerHandler.getInstance();
            SchedulerHandler.getSchedulerProps(scheduleId, props);
            // The notify type stays 1 on dashboard runs, so any extra report added below is ID 3
            // there.
            Long notifyTypeId = 1l;
            JSONObject inputs = props.optJSONObject("inputParams");
            // get returns the raw value, so a Boolean true (not the string "true") still counts as
            // a notification schedule here.
            if (inputs != null && (!inputs.has("UpdateDashBoard") || !"true".equals(inputs.get("UpdateDashBoard")))) {
                SoonToExpireHandler.getInstance();
                SoonToExpireHandler.setNotifyMailProps(scheduleId, props);
                notifyTypeId = (Long) props.get("NOTIFY_TYPE_ID");
                // Comparing a Long with the int literal unboxes it, so this tests the numeric
                // value, not the reference.
                if (notifyTypeId == 2) {
                    reportId = 4;
                }

                mailSentTime = System.currentTimeMillis(); //Send Notification mail time
                props.put("MAIL_SENT_TIME", mailSentTime);
                props.put("NOTIFY_USERS", "true");
                // inputs is the same object stored in props, so noOfDays reaches the report.
                // MAX_CONFIG_DAYS is parsed from its string form.
                inputs.put("noOfDays", Integer.parseInt(props.get("MAX_CONFIG_DAYS").toString()));
                props.put("CHECK_LICENSE", true);
            } else {
                SchedulerHandler.getInstance();
                SchedulerHandler.deleteScheduleDomainMapping(scheduleId);
            }

            ArrayList repIds = new ArrayList();
            repIds.add(reportId);
            // Example: notify type 2 with the flag "true" gives report IDs [4, 5]; type 1 gives
            // [2, 3].
            if (props.has("NOTIFY_PWD_EXPIRED_USERS") && props.get("NOTIFY_PWD_EXPIRED_USERS").toString().equalsIgnoreCase("true")) {
                if (notifyTypeId == 2) {
                    reportLogger.log(Level.INFO, "NOTIFY_ACC_EXPIRED_USERS enabled");
                    repIds.add(new Integer(5)); //Account Expired Template
                } else {
                    reportLogger.log(Level.INFO, "NOTIFY_PWD_EXPIRED_USERS enabled");
                    repIds.add(new Integer(3)); //pwd expired report
                }
            }
            props.put("SCHEDULED_REPORT_IDS", repIds);
            props.put("DIRECTORY_NAME", "Expiry Notification");

            // When NOTIFY_VIA is absent it stays 0, which never triggers the free-tool skip.
            int notifyVia = 0;
            if (props.has("NOTIFY_VIA")) {
                notifyVia = Integer.parseInt(props.get("NOTIFY_VIA").toString());
            }

            //Skipped for the Free Tool when NOTIFY_VIA is 4.
            if (!LicenseUtil.isFreeToolModule() || notifyVia != 4) {
                ReportHandler.executeReport(props);
            }

            reportLogger.log(Level.INFO, "Scheduling the Soon-To-Expire Report Ending............");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Cleanup runs on success and after a caught exception, but only once an ID has been
            // resolved.
            if (scheduleId != null) {
                SchedulerHandler.getInstance().removeAsyncSchedulerEntry(scheduleId.toString()); //clears asycn_scheduler in all cases
            }
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    public String toString() {
        return "SoonToExpTask";
    }
}
