/* Stand-in for the maker's task engine exception TaskExecutionException: thrown by a failing task. */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
	public TaskExecutionException(String message)
	{
		super(message);
	}

	public TaskExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TaskExecutionException(Throwable cause)
	{
		super(cause);
	}
}
