/* Stand-in for the maker's backup exception. */
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception
{
	public BackupRestoreException(String message)
	{
		super(message);
	}
}
