/* Stand-in for the maker's database adapter: gives the backup handler. */
package com.adventnet.db.adapter;

public class DBAdapter
{
	private final BackupHandler backupHandler = new BackupHandler();

	public BackupHandler getBackupHandler()
	{
		return backupHandler;
	}
}
