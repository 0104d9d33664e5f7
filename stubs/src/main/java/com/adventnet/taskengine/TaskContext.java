/* Stand-in for the maker's task engine class TaskContext: what a running task learns about its schedule, task row and inputs. */
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskContext
{
	private final Long scheduleId;
	private final Long instanceId;
	private final Row taskRow;
	private final List<Row> defaultTaskInputs;
	private final String poolName;

	public TaskContext(Long scheduleId, Long instanceId, Row taskRow, List<Row> defaultTaskInputs, String poolName)
	{
		this.scheduleId = scheduleId;
		this.instanceId = instanceId;
		this.taskRow = taskRow;
		this.defaultTaskInputs = defaultTaskInputs == null ? new ArrayList<Row>() : defaultTaskInputs;
		this.poolName = poolName;
	}

	public Long getScheduleID()
	{
		return scheduleId;
	}

	public Long getInstanceID()
	{
		return instanceId;
	}

	/** The TaskEngine_Task row of the task (TASK_ID, TASK_NAME, CLASS_NAME). */
	public Row getTaskRow()
	{
		return taskRow;
	}

	/** Default_Task_Input rows (VARIABLE_NAME, VARIABLE_VALUE) of this run. */
	public Iterator getDefaultTaskInputs()
	{
		return defaultTaskInputs.iterator();
	}

	public String getPoolName()
	{
		return poolName;
	}
}
