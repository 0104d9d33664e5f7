/* Stand-in for the maker's task engine interface Task: a class the scheduler instantiates by name and runs. */
package com.adventnet.taskengine;

public interface Task
{
	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
