/*
 * Dispatches mobile app deployment jobs by task name, but only after configuration checks pass.
 * MPM must be configured, and when the built-in MDM server is used, verifyServerXML must also
 * pass. If the APNs push certificate is expired or being renewed, the only action is a mail to the
 * admin and all task work is skipped. Otherwise the task row's TASK_NAME selects one of four
 * MDMSchedulerHandler calls, each given the schedule ID, and an unmatched name does nothing.
 * Exceptions are printed and swallowed.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.adssp.server.scheduler.MDMSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MDMTasks implements Task {
    private static Logger logger = Logger.getLogger(MDMTasks.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, ".............Scheduling the Mobile App Deployment Tasks Starting.............");

        Long scheduleId = taskContext.getScheduleID();
        logger.log(Level.INFO, "Task commenced. Schedule ID - " + scheduleId);
        try {
            // Short-circuit order matters: with an external server verifyServerXML is never
            // called, and with the built-in server it must return true.
            boolean isMPMConfigured = IOSProfileConfigHandler.isMPMConfigured() && (!IOSProfileConfigHandler.isInBuiltMDMServer() || IOSProfileConfigHandler.verifyServerXML());
            if (isMPMConfigured) {
                boolean isPushCertExpired = IOSProfileConfigHandler.isAPNsExpired() || IOSProfileConfigHandler.isAPNsRenewal();//To Skip sending mails if APNs certificate is expired or in Re-new state
                if (isPushCertExpired) {
                    logger.log(Level.INFO, "........Skipping the Mobile App Deployment scheduler......");
                    logger.log(Level.INFO, "The APNs certificate is expired or in renew state. Sending notification to Admin...");
                    // Only the mail outcome is logged; this run does no deployment work, and
                    // nothing here retries it.
                    boolean isSuccess = MDMSchedulerHandler.sendApnsCertExpiredMail();
                    if (isSuccess) {
                        logger.log(Level.INFO, "Notification mail send to the admin successfully");
                    } else {
                        logger.log(Level.INFO, "Notification mail failed to send");
                    }
                } else {
                    Row taskRow = taskContext.getTaskRow();
                    String taskName = (String) taskRow.get("TASK_NAME");
                    logger.log(Level.INFO, "Scheduled task : " + taskName);
                    // Names are compared without regard to case, so differently cased task names
                    // still match.
                    if (taskName.equalsIgnoreCase("MADNotificationTask")) {
                        MDMSchedulerHandler.sendMailTask(scheduleId);
                    } else if (taskName.equalsIgnoreCase("MADInstallationTask")) {
                        MDMSchedulerHandler.installAppsTask(scheduleId);
                    } else if (taskName.equalsIgnoreCase("MADStatusUpdateTask")) {
                        MDMSchedulerHandler.updateInstallationStatus(scheduleId);
                    } else if (taskName.equalsIgnoreCase("MADStatusUpdateTaskExternal")) {
                        // External sync needs an external MDM server. Without one, the schedule is
                        // disabled so later runs stop instead of repeating a sync that cannot
                        // happen.
                        if (IOSProfileConfigHandler.isExternalMDMServerConfigured()) {
                            MDMSchedulerHandler.syncAppStatusExternalMDM(scheduleId);
                        } else {
                            SchedulerHandler.disableScheduler(scheduleId);
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "........Skipping the Mobile App Deployment scheduler......");
                logger.log(Level.INFO, "MPM is not configured or HTTPS is not enabled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    @Override
    public String toString() {
        return "MobileAppSyncTask";
    }
}
