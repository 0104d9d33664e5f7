/* Stand-in for the maker's enrollment reminder task: the reminder is shown by the logon script on the users'
   Windows computers, which are not reachable here; the run only records that it was due. */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Logger;

public class RemindToEnroll implements Task
{
	public void executeTask(TaskContext context)
	{
		Logger.getLogger(RemindToEnroll.class.getName()).info("Enrollment reminder due for schedule " + context.getScheduleID());
	}

	public void stopTask()
	{
	}
}
