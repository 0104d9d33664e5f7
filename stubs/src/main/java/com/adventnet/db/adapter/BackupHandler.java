/* Stand-in for the maker's database backup handler: a pg_dump of the product database, written into a zip file in the backup folder. */
package com.adventnet.db.adapter;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupHandler
{
	private boolean running;

	public BackupResult doBackup(BackupDBParams params) throws BackupRestoreException
	{
		synchronized (this)
		{
			if (running)
			{
				throw new BackupRestoreException("Already a backup DB process is running.");
			}
			running = true;
		}
		try
		{
			Properties db = PersistenceInitializer.getDefaultDBProps();
			params.backupFolder.mkdirs();
			ProcessBuilder pb = new ProcessBuilder("pg_dump", "-h", db.getProperty("host"), "-p", db.getProperty("port"), "-U", db.getProperty("username"), db.getProperty("database"));
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process p = pb.start();
			try (InputStream in = p.getInputStream(); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(params.backupFolder, params.zipFileName))))
			{
				zip.putNextEntry(new ZipEntry(db.getProperty("database") + ".sql"));
				in.transferTo(zip);
				zip.closeEntry();
			}
			return new BackupResult(p.waitFor() == 0 ? BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED : BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED);
		}
		catch (Exception e)
		{
			throw new BackupRestoreException("Backup failed: " + e.getMessage());
		}
		finally
		{
			synchronized (this)
			{
				running = false;
			}
		}
	}
}
