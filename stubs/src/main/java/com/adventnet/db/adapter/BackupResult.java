/* Stand-in for the maker's backup result: the status of a backup run. */
package com.adventnet.db.adapter;

public class BackupResult
{
	private final BackupRestoreConfigurations.BACKUP_STATUS status;

	public BackupResult(BackupRestoreConfigurations.BACKUP_STATUS status)
	{
		this.status = status;
	}

	public BackupRestoreConfigurations.BACKUP_STATUS getBackupStatus()
	{
		return status;
	}
}
