/* Stand-in for the maker's task engine bean interface Scheduler: runs tasks now, reports schedule status; start() starts the engine thread. */
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;

import java.util.Properties;

public interface Scheduler
{
	/** Runs the task class once, now, in the engine's pool; props become its default task inputs. */
	void executeAsynchronously(String className, int priority, Properties props, Row taskRow, Integer timeout);

	/** ADMIN_STATUS (3 enabled, 4 disabled) of the Scheduled_Task row of the named schedule and task, -1 if none. */
	int getScheduledTaskAdminStatus(String scheduleName, String taskName);

	/** The engine bean, as the bean lookup "Scheduler" gives it. */
	static Scheduler getInstance()
	{
		return SchedulerBean.getEngine();
	}

	/** Starts the background thread that runs the saved schedules at their time (once; later calls do nothing). */
	static Scheduler start()
	{
		SchedulerBean.startEngine();
		return getInstance();
	}

	/** Stops the background thread. */
	static void stop()
	{
		SchedulerBean.stopEngine();
	}
}
