/*
 * Checks that a schedule saved through SchedulerHandler runs its task when the scheduler reaches
 * its time. The test adds a task row that names ProbeTask, saves an hourly schedule at minute 1
 * (one run a minute), and moves its time two seconds ahead in SQL. ProbeTask records its context
 * and releases a latch, which the test waits on before checking the schedule id, task row and
 * default inputs. It then polls until the run is recorded as SUCCESS and checks that the next time
 * is about a minute after the run.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.adssp.TestDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A schedule saved through the product's SchedulerHandler runs its task when its time comes. */
class SchedulerRunTest
{
	/**
	 * Released once by ProbeTask, so the test can wait for the run on another thread.
	 */
	static final CountDownLatch RAN = new CountDownLatch(1);
	/**
	 * volatile because the scheduler thread writes it and the test thread reads it.
	 */
	static volatile TaskContext context;

	/**
	 * Public and static with the implicit no-argument constructor, so it can be created from the
	 * CLASS_NAME stored in the task row.
	 */
	public static class ProbeTask implements Task
	{
		@Override
		public void executeTask(TaskContext taskContext)
		{
			context = taskContext;
			RAN.countDown();
		}

		@Override
		public void stopTask()
		{
		}
	}

	@BeforeAll
	static void db() throws Exception
	{
		// Set before the database and engine come up, so the one-second poll is in place when the
		// scheduler starts.
		System.setProperty("taskengine.poll.seconds", "1");
		TestDB.create();
	}

	@Test
	void savedScheduleRunsItsTask() throws Exception
	{
		Persistence per = (Persistence) BeanUtil.lookup("Persistence");
		DataObject taskDO = per.constructDataObject();
		Row task = new Row("TaskEngine_Task");
		task.set("TASK_NAME", "scheduler-test-probe");
		task.set("CLASS_NAME", ProbeTask.class.getName());
		taskDO.addRow(task);
		per.add(taskDO);
		// TASK_ID is filled in on the row once persistence has added it.
		Long taskId = (Long) task.get("TASK_ID");

		// Every minute, with one default task input.
		JSONObject props = new JSONObject().put("SCHEDULE_NAME", "scheduler-test-schedule").put("DESCRIPTION", "test").put("SCHEDULE_TYPE", "hourly")
			.put("TIME_OF_DAY", 0L).put("MINS_OF_HOUR", 1L).put("ADMIN_STATUS", 3).put("DEFAULT_TASK_PROPS", new JSONObject().put("GREETING", "hello"));
		// Taken before saving, so the first run should fall close to saved plus 60 s.
		long saved = System.currentTimeMillis();
		DataObject obj = per.constructDataObject();
		// addSchedule only adds rows to obj; they are written by the add on the next line.
		SchedulerHandler.addSchedule(obj, props, taskId);
		per.add(obj);
		long scheduleId;
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select SCHEDULE_ID from Schedule where SCHEDULE_NAME = ?"))
		{
			ps.setString(1, "scheduler-test-schedule");
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				scheduleId = rs.getLong(1);
			}
		}
		long first = scheduleTime(scheduleId);
		// Allows 10 s either way around one minute after saving.
		assertTrue(Math.abs(first - (saved + 60000L)) < 10000L, "first run one minute ahead");

		// Bring the run a moment ahead instead of waiting the minute.
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("update Task_Input set SCHEDULE_TIME = ? where SCHEDULE_ID = ?"))
		{
			// Two seconds ahead leaves time to start the scheduler before the run is due.
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() + 2000L));
			ps.setLong(2, scheduleId);
			ps.executeUpdate();
		}
		// The scheduler is started only after the time is moved, so its first poll sees the new
		// time.
		Scheduler.start();
		// Waits at most 30 s, so a run that never comes fails instead of hanging.
		assertTrue(RAN.await(30, TimeUnit.SECONDS), "task ran");
		long ran = System.currentTimeMillis();
		assertEquals(scheduleId, context.getScheduleID().longValue());
		assertEquals("scheduler-test-probe", context.getTaskRow().get("TASK_NAME"));
		Map<String, Object> inputs = new HashMap<>();
		for (Iterator it = context.getDefaultTaskInputs(); it.hasNext();)
		{
			Row r = (Row) it.next();
			inputs.put((String) r.get("VARIABLE_NAME"), r.get("VARIABLE_VALUE"));
		}
		assertEquals("hello", inputs.get("GREETING"));

		// The run is recorded and the next one is a minute later.
		String status = null;
		// The status is written after executeTask returns, so it is polled at most 50 times, 100
		// ms apart, up to 5 s.
		for (int i = 0; i < 50 && !"SUCCESS".equals(status); i++)
		{
			Thread.sleep(100);
			try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select LAST_RUN_STATUS from Task_Input where SCHEDULE_ID = ?"))
			{
				ps.setLong(1, scheduleId);
				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					status = rs.getString(1);
				}
			}
		}
		assertEquals("SUCCESS", status);
		long next = scheduleTime(scheduleId);
		// The next time must be 50 to 70 s after the run, that is, one minute later.
		assertTrue(next > ran + 50000L && next < ran + 70000L, "next run one minute after the run");
	}

	/**
	 * Reads SCHEDULE_TIME of the schedule's task input in epoch milliseconds; it expects exactly
	 * one row to exist.
	 */
	private static long scheduleTime(long scheduleId) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select SCHEDULE_TIME from Task_Input where SCHEDULE_ID = ?"))
		{
			ps.setLong(1, scheduleId);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getTimestamp(1).getTime();
			}
		}
	}
}
