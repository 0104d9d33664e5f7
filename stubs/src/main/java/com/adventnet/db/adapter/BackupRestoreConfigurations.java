/* Stand-in for the maker's backup settings: backup status codes and kinds. */
package com.adventnet.db.adapter;

public class BackupRestoreConfigurations
{
	public enum BACKUP_STATUS
	{
		BACKUP_PROCESS_TERMINATED(-2), BACKUP_PROCESS_FAILED(-1), BACKUP_PROCESS_STARTED(1), APPENDING_WALFILES_IN_FULLBACKUPZIP_COMPLETED(2), BACKUP_PROCESS_IN_PROGRESS(3), BACKUP_SUCCESSFULLY_COMPLETED(10), RESTORED_BACKUP(11);

		private final int value;

		BACKUP_STATUS(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	public enum BACKUP_CONTENT_TYPE
	{
		DUMP, BINARY
	}

	public enum BACKUP_TYPE
	{
		FULL_BACKUP, INCREMENTAL_BACKUP
	}

	public enum BACKUP_MODE
	{
		OFFLINE_BACKUP, ONLINE_BACKUP
	}
}
