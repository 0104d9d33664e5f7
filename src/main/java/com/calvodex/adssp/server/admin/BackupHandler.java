package com.calvodex.adssp.server.admin;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.ha.HAConstants;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupHandler
{
    private static Logger logger = Logger.getLogger(BackupHandler.class.getName());
    /**
     * The fallback backup path replaces the first "\bin\.." with "\Backup", so "D:\srv\bin\.."
     * becomes "D:\srv\Backup". A home path without that sequence is used unchanged.
     */
    private static String defaultBackupDIR = new File(System.getProperty("server.home")).getAbsolutePath();

    /**
     * Reads only the first scheduler entry, and an empty list throws. Timing fields come from
     * SCHEDULED_AT, the rest from the schedule itself. Each cast throws if a value has another
     * type.
     */
    public static JSONObject getScheduledProps() throws Exception
    {
        JSONObject props = new JSONObject();

        ArrayList scheduleConfigList = SchedulerHandler.getTaskSchedulers("adssp.admin.customization.dbbackup_scheduler", "adssp.xml.taskflow.dbbackup_scheduler");

        Properties pro = (Properties) scheduleConfigList.get(0);

        HashMap hashMap = (HashMap) pro.get("SCHEDULED_AT");

        props.put("SCHEDULE_TYPE", (String) hashMap.get("SCHEDULE_TYPE"));
        props.put("TIME_PERIOD", (Long) hashMap.get("TIME_PERIOD"));
        props.put("DATE_OF_MONTH", (Integer) hashMap.get("DATE_OF_MONTH"));
        props.put("DAY_OF_WEEK", (Integer) hashMap.get("DAY_OF_WEEK"));
        props.put("TIME_OF_DAY", (Long) hashMap.get("TIME_OF_DAY"));
        props.put("SCHEDULE_ID", (Long) pro.get("SCHEDULE_ID"));
        props.put("SCHEDULE_NAME", (String) pro.get("SCHEDULE_NAME"));
        props.put("DESCRIPTION", (String) pro.get("DESCRIPTION"));
        props.put("TASK_ID", (Long) pro.get("TASK_ID"));
        props.put("BACKUP_LOCATION", (String) pro.get("BACKUP_LOCATION"));
        props.put("HOURLY_MINS_OF_HOUR", (Long) hashMap.get("HOURLY_MINS_OF_HOUR"));
        props.put("MINS_OF_HOUR", (Long) hashMap.get("MINS_OF_HOUR"));

        return props;
    }

    /**
     * Defaults to true, which is also the result if any lookup throws. Under HA with the database
     * not started by the product, a PostgreSQL driver in the HA parameters still counts as built
     * in.
     */
    public static Boolean isBuiltInDB()
    {
        Boolean isBuiltInDB = true;

        try
        {
            String startDB = PersistenceInitializer.getConfigurationValue("StartDBServer");
            if (startDB.equalsIgnoreCase("false") && HAHandler.isHAEnabled())
            {
                Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
                String dbDriver = props.getProperty("drivername");

                if ("org.postgresql.Driver".equalsIgnoreCase(dbDriver))
                {
                    return true;
                }
            }

            isBuiltInDB = startDB != null && startDB.equalsIgnoreCase("true");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isBuiltInDB;
    }

    /**
     * Starts as BACKUP_PROCESS_FAILED, so any failure not handled below reports failed. Returns 0
     * when no domains are configured and the backup is skipped.
     */
    public static int executeDBBackupOperation(String backupDir)
    {
        int backUpStatus = BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue();

        logger.log(Level.INFO, "The database backup operation : {0}", backupDir);

        try
        {
            if (DomainHandler.getConfiguredDomains().length() > 0)
            {
                File file = new File(backupDir);

                File check = new File(backupDir + "\\check");

                // The check subfolder is a write probe. If it cannot be created under an existing
                // directory, the backup goes to the default folder instead.
                check.mkdirs();

                if ((check.exists() || !file.isDirectory()) && (file.exists() || file.isDirectory() || file.mkdirs()))
                {
                    // The backup directory specified is good
                }
                else
                {
                    backupDir = defaultBackupDIR.replaceFirst("\\\\bin\\\\..", "\\\\Backup");
                }

                if (check.exists())
                {
                    // Removes the probe so it is not left in the backup location.
                    check.delete();
                }

                BackupDBParams params = new BackupDBParams();

                params.incrementalBackupEnabled = false;

                params.backupStartTime = System.currentTimeMillis();

                params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;

                params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;

                params.backupFolder = new File(backupDir);

                params.backupLabelWaitDuration = 20;

                params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.OFFLINE_BACKUP;

                // Names the zip yyMMdd-HHmmss from the current time, using a 24-hour clock.
                params.zipFileName = new SimpleDateFormat("yyMMdd-HHmmss").format(Calendar.getInstance().getTime()) + ".zip";

                backUpStatus = RelationalAPI.getInstance().getDBAdapter().getBackupHandler().doBackup(params).getBackupStatus().getValue();
            }
            else
            {
                backUpStatus = 0;

                logger.log(Level.INFO, "No Domains configured. Hence skipping DB backup operation.");
            }
            logger.log(Level.INFO, "BackupStatus............. {0} ", backUpStatus);
        }
        catch (BackupRestoreException bre)
        {
            // Matched on exact message text, ignoring case. A concurrent run reports
            // BACKUP_PROCESS_IN_PROGRESS; other backup errors keep the failed status.
            if ("Already a backup DB process is running.".equalsIgnoreCase(bre.getMessage()))
            {
                logger.log(Level.WARNING, bre.getMessage());
                backUpStatus = BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS.getValue();
            }
            else
            {
                bre.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return backUpStatus;
    }
}
