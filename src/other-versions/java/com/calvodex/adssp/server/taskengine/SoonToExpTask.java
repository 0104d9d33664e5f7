/*
 * Runs the scheduled soon-to-expire notification. It resolves the schedule id, loads its
 * properties, picks the report ids and hands them to ReportHandler.executeReport. If the inputs
 * have no params or request a dashboard update, it only clears the schedule's domain mappings;
 * otherwise it fills in the notification mail settings. The finally block removes the async
 * scheduler entry whenever an id was resolved, even after a failure.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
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
		Integer reportId = 2;
		Long scheduleId = null;
		try {
			reportLogger.log(Level.INFO, "Scheduling the Soon-To-Expire Report Starting............");
			JSONObject props = new JSONObject();
			//Getting schedule ID from taskinput
			Long mailSentTime = 0l;
			scheduleId = taskContext.getScheduleID();
			// With no schedule id on the context, the SCHEDULE_ID row among the default task
			// inputs supplies it. If none is found, the exception ends the run.
			if (scheduleId == null) {
				Iterator it = taskContext.getDefaultTaskInputs();
				while (it.hasNext()) {
					Row r = (Row) it.next();
					reportLogger.log(Level.INFO, "Row : " + r);
					if (r != null && r.get("VARIABLE_NAME").toString().equalsIgnoreCase("SCHEDULE_ID")) {
						if (r.get("VARIABLE_VALUE") != null) {
							scheduleId = Long.parseLong(r.get("VARIABLE_VALUE").toString());
						}
					}
				}
				if (scheduleId == null) {
					throw new Exception("Schedule Id is null");
				}
			}
			props.put("SCHEDULE_ID", scheduleId);
			String poolName = taskContext.getPoolName();
			if (poolName == null || poolName.isEmpty()) {
				poolName = "default";
			}
			props.put("POOL_NAME", poolName);
			props.put("GROUP_SELECTION", true);
			SchedulerHandler.getInstance().getSchedulerProps(scheduleId, props);
			Long notifyTypeId = 1l;
			JSONObject inputs = props.optJSONObject("inputParams");
			// "true".equals matches only the string "true"; a Boolean true value falls through to
			// the notification branch.
			if (inputs == null || (inputs.has("UpdateDashBoard") && "true".equals(inputs.get("UpdateDashBoard")))) {
				SchedulerHandler.getInstance().deleteScheduleDomainMapping(scheduleId);
			}
			else {
				SoonToExpireHandler.getInstance().setNotifyMailProps(scheduleId, props);
				// Notification type 2 switches the main report from 2 to 4. The days limit comes
				// from MAX_CONFIG_DAYS, which setNotifyMailProps is expected to provide.
				notifyTypeId = (Long) props.get("NOTIFY_TYPE_ID");
				if (notifyTypeId.longValue() == 2L) {
					reportId = 4;
				}
				mailSentTime = System.currentTimeMillis();
				props.put("MAIL_SENT_TIME", mailSentTime);
				props.put("NOTIFY_USERS", "true");
				inputs.put("noOfDays", Integer.parseInt(props.get("MAX_CONFIG_DAYS").toString()));
				props.put("CHECK_LICENSE", true);
			}
			ArrayList repIds = new ArrayList();
			repIds.add(reportId);
			// Adds a second report when expired users are also notified. For example, type 2 with
			// NOTIFY_PWD_EXPIRED_USERS "true" gives [4, 5], and any other type gives [2, 3].
			if (props.has("NOTIFY_PWD_EXPIRED_USERS")) {
				if (props.get("NOTIFY_PWD_EXPIRED_USERS").toString().equalsIgnoreCase("true")) {
					if (notifyTypeId.longValue() == 2L) {
						reportLogger.log(Level.INFO, "NOTIFY_ACC_EXPIRED_USERS enabled");
						repIds.add(new Integer(5));
					}
					else {
						reportLogger.log(Level.INFO, "NOTIFY_PWD_EXPIRED_USERS enabled");
						repIds.add(new Integer(3));
					}
				}
			}
			props.put("SCHEDULED_REPORT_IDS", repIds);
			props.put("DIRECTORY_NAME", "Expiry Notification");
			int notifyVia = Integer.parseInt(props.get("NOTIFY_VIA").toString());
			// The report is skipped only when the free tool module is active and NOTIFY_VIA is 4.
			if (!LicenseUtil.isFreeToolModule() || notifyVia != 4) {
				ReportHandler.executeReport(props);
			}
			reportLogger.log(Level.INFO, "Scheduling the Soon-To-Expire Report Ending............");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (scheduleId != null) {
				SchedulerHandler.getInstance().removeAsyncSchedulerEntry(scheduleId.toString());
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
