package com.calvodex.adssp.server.taskengine;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.admin.BackupHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled database backup: backs up into the folder that the schedule's default input
 * "adssp.admin.customization.dbbackup_scheduler" names (BackupSchedulerServlet saves it there).
 */
public class DBBackupTask implements Task {

    private static Logger logger = Logger.getLogger(DBBackupTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        String backupDir = null;
        for (Iterator it = taskContext.getDefaultTaskInputs(); it.hasNext();) {
            Row input = (Row) it.next();
            if ("adssp.admin.customization.dbbackup_scheduler".equals(input.get("VARIABLE_NAME"))) {
                backupDir = (String) input.get("VARIABLE_VALUE");
            }
        }
        if (backupDir == null || !BackupHandler.isBuiltInDB()) {
            logger.log(Level.INFO, "Scheduled database backup skipped: no backup folder or no built-in database");
            return;
        }
        logger.log(Level.INFO, "Scheduled database backup status {0}", BackupHandler.executeDBBackupOperation(backupDir));
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
