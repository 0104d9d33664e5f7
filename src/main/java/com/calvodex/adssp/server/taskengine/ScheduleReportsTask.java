/*
 * Runs a user-configured report schedule. It loads the schedule's properties, groups the scheduled
 * report IDs by category, and runs each group through the ReportHandler method for that category,
 * reusing one props object throughout. After the loop it zips the output directory when a report
 * was produced and ZIP attachment is chosen, then mails the admin if NOTIFY_ADMIN is "true".
 * DIRECTORY_PATH (put empty here) and IS_REPORT_AVAILABLE (default false) are read back from props
 * after the report runs.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportSchedulerHandler;
import com.calvodex.adssp.server.util.ZipUtility;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleReportsTask implements Task {
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            reportLogger.log(Level.INFO, "Scheduling the Reports Starting............");
            Long scheduleId = taskContext.getScheduleID();
            JSONObject props = ReportSchedulerHandler.getSchedulerProps(scheduleId, null);
            props.put("EXPORT", Boolean.TRUE);
            props.put("SEND_REPORT_MAIL", false);
            props.put("DIRECTORY_NAME", "ScheduleReports_");
            props.put("DIRECTORY_PATH", "");
            JSONObject inputParams = (JSONObject) props.get("inputParams");
            JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
            JSONObject categoryIdVSReportId = ReportHandler.getCategoryIdVSReportId(reportIds);
            Iterator<String> keys = categoryIdVSReportId.keys();
            while(keys.hasNext()){
                String categoryId = keys.next();
                JSONArray reportIdArr = categoryIdVSReportId.optJSONArray(categoryId);
                // The ID list is overwritten with only this category's IDs, so after the loop it
                // holds the last category's array.
                props.put("SCHEDULED_REPORT_IDS", reportIdArr);
                // Clearing EXPORT_REPORT_NAMES keeps names from the previous category out of this
                // run.
                if(props.has("EXPORT_REPORT_NAMES")){
                    props.remove("EXPORT_REPORT_NAMES");
                }
                // Category keys are strings and are parsed here, so a non-numeric key throws
                // NumberFormatException and ends the run in the catch.
                JSONObject scheduleElements = ReportSchedulerHandler.getScheduleElements(Long.parseLong(categoryId));
                props.put("SCHEDULE_ELEMENTS",scheduleElements);
                if(categoryId.equals("2")){
                    ReportHandler.executeAuditReport(props);
                } else if (categoryId.equals("3")){
                    // Only category "3" copies every inputParams entry to the top level of props,
                    // overwriting keys with the same name. Because props is shared, those keys
                    // remain for any category handled later. Keys other than "1", "2" and "3" run
                    // no report.
                    for (String key : JSONObject.getNames(inputParams)) {
                        props.put(key, inputParams.get(key));
                    }
                    ReportHandler.executeEnrollReport(props);
                } else if(categoryId.equals("1")){
                    ReportHandler.executeReport(props);
                }
            }

            String attachType = (String) props.get("ATTACHMENT_TYPE");
            boolean isRepAvail = props.optBoolean("IS_REPORT_AVAILABLE", false);
            if (isRepAvail && "ZIP".equals(attachType)) {
                String dirPath = (String) props.get("DIRECTORY_PATH");
                ZipUtility.addtoZip(dirPath, "adssp-reports.zip");
            }
            // A NOTIFY_ADMIN value in inputParams takes precedence; the top-level props value is
            // only a fallback.
            String notifyAdmin = (String) inputParams.opt("NOTIFY_ADMIN");
            if (notifyAdmin == null) {
                notifyAdmin = (String) props.get("NOTIFY_ADMIN");
            }

            if ("true".equals(notifyAdmin)) {
                props.put("DOMAIN_LIST", props.get("SCHEDULED_DOMAINS").toString());
                // The string round trip gives mailToAdmin a separate object from props.
                JSONObject adminMailProps = new JSONObject(props.toString());
                ReportHandler.mailToAdmin(adminMailProps, isRepAvail);
            }
            reportLogger.log(Level.INFO, "Scheduling the Report Ending............");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    public String toString() {
        return "ScheduleReports";
    }
}
