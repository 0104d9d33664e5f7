/* Stand-in for the maker's task engine bean SchedulerBean: the engine itself. A background thread reads the saved
   schedules (Task_Input, Scheduled_Task, TaskEngine_Task, Calendar, Periodic, Default_Task_Input) over JDBC, runs
   each due task class by name with its TaskContext, moves SCHEDULE_TIME to the next run and records the last run. */
package com.adventnet.taskengine.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerBean implements Scheduler
{
	private static final Logger LOGGER = Logger.getLogger(SchedulerBean.class.getName());
	private static final SchedulerBean ENGINE = new SchedulerBean();
	/** Seconds between two looks for due tasks (system property taskengine.poll.seconds). */
	private static final long POLL_SECONDS = Long.getLong("taskengine.poll.seconds", 5L);
	/** A run later than this is a missed run, skipped when the task says SKIP_MISSED_SCHEDULE. */
	private static final long MISSED_MS = 2 * 60 * 1000L;
	private static final Set<Long> RUNNING = ConcurrentHashMap.newKeySet();
	private static ScheduledExecutorService timer;
	private static ExecutorService pool;

	private static final String DUE_SQL = "select ti.INSTANCE_ID, ti.SCHEDULE_ID, ti.TASK_ID, t.TASK_NAME, t.CLASS_NAME, ti.SCHEDULE_TIME, st.SKIP_MISSED_SCHEDULE"
		+ " from Task_Input ti join TaskEngine_Task t on t.TASK_ID = ti.TASK_ID"
		+ " left join Scheduled_Task st on st.SCHEDULE_ID = ti.SCHEDULE_ID and st.TASK_ID = ti.TASK_ID"
		+ " where ti.SCHEDULE_TIME <= ? and coalesce(ti.ADMIN_STATUS, 3) <> 4 and coalesce(st.ADMIN_STATUS, 3) <> 4 order by ti.SCHEDULE_TIME";

	public static Scheduler getEngine()
	{
		return ENGINE;
	}

	public static synchronized void startEngine()
	{
		if (timer != null)
		{
			return;
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "taskengine-timer"));
		timer.scheduleWithFixedDelay(SchedulerBean::runDueTasks, 1, POLL_SECONDS, TimeUnit.SECONDS);
		LOGGER.log(Level.INFO, "Task engine started, looking for due tasks every {0} s", POLL_SECONDS);
	}

	public static synchronized void stopEngine()
	{
		if (timer != null)
		{
			timer.shutdownNow();
			timer = null;
		}
	}

	private static Thread daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.setContextClassLoader(SchedulerBean.class.getClassLoader());
		return t;
	}

	private static synchronized ExecutorService pool()
	{
		if (pool == null)
		{
			pool = Executors.newCachedThreadPool(r -> daemon(r, "taskengine-task"));
		}
		return pool;
	}

	private static Connection connection() throws Exception
	{
		return RelationalAPI.getInstance().getConnection();
	}

	/** One look: every enabled Task_Input whose SCHEDULE_TIME has come is moved to its next time and run. */
	static void runDueTasks()
	{
		long now = System.currentTimeMillis();
		try (Connection c = connection())
		{
			List<Object[]> due = new ArrayList<>();
			try (PreparedStatement ps = c.prepareStatement(DUE_SQL))
			{
				ps.setTimestamp(1, new Timestamp(now));
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						due.add(new Object[] { rs.getLong(1), rs.getObject(2) == null ? null : rs.getLong(2), rs.getLong(3), rs.getString(4), rs.getString(5), rs.getTimestamp(6), rs.getBoolean(7) });
					}
				}
			}
			for (Object[] d : due)
			{
				Long instanceId = (Long) d[0];
				Long scheduleId = (Long) d[1];
				Timestamp scheduleTime = (Timestamp) d[5];
				if (RUNNING.contains(instanceId))
				{
					continue;
				}
				long next = scheduleId == null ? -1L : nextTime(c, scheduleId, now);
				// The conditional update claims this run, so a second engine on the same database does not run it too.
				try (PreparedStatement ps = c.prepareStatement("update Task_Input set SCHEDULE_TIME = ? where INSTANCE_ID = ? and SCHEDULE_TIME = ?"))
				{
					if (next > 0)
					{
						ps.setTimestamp(1, new Timestamp(next));
					}
					else
					{
						ps.setNull(1, Types.TIMESTAMP);
					}
					ps.setLong(2, instanceId);
					ps.setTimestamp(3, scheduleTime);
					if (ps.executeUpdate() != 1)
					{
						continue;
					}
				}
				if ((Boolean) d[6] && now - scheduleTime.getTime() > MISSED_MS)
				{
					LOGGER.log(Level.INFO, "Skipping the missed run of {0} (schedule {1}) due at {2}", new Object[] { d[4], scheduleId, scheduleTime });
					recordRun(instanceId, "SKIPPED");
					continue;
				}
				Row taskRow = taskRow((Long) d[2], (String) d[3], (String) d[4]);
				submit((String) d[4], new TaskContext(scheduleId, instanceId, taskRow, defaultTaskInputs(c, instanceId), "default"), instanceId);
			}
		}
		catch (Throwable e)
		{
			LOGGER.log(Level.WARNING, "Task engine could not look for due tasks", e);
		}
	}

	private static void submit(String className, TaskContext context, Long instanceId)
	{
		if (instanceId != null)
		{
			RUNNING.add(instanceId);
		}
		pool().submit(() -> {
			String status = "SUCCESS";
			try
			{
				LOGGER.log(Level.INFO, "Running task {0} (schedule {1})", new Object[] { className, context.getScheduleID() });
				Task task = (Task) Class.forName(className, true, SchedulerBean.class.getClassLoader()).getDeclaredConstructor().newInstance();
				task.executeTask(context);
			}
			catch (Throwable e)
			{
				status = "FAILED";
				LOGGER.log(Level.WARNING, "Task " + className + " failed", e);
			}
			finally
			{
				if (instanceId != null)
				{
					RUNNING.remove(instanceId);
					recordRun(instanceId, status);
				}
			}
		});
	}

	private static void recordRun(Long instanceId, String status)
	{
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("update Task_Input set LAST_RUN_TIME = ?, LAST_RUN_STATUS = ? where INSTANCE_ID = ?"))
		{
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setString(2, status);
			ps.setLong(3, instanceId);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not record the run of task input " + instanceId, e);
		}
	}

	private static Row taskRow(Long taskId, String taskName, String className)
	{
		Row r = new Row("TaskEngine_Task");
		r.set("TASK_ID", taskId);
		r.set("TASK_NAME", taskName);
		r.set("CLASS_NAME", className);
		return r;
	}

	private static List<Row> defaultTaskInputs(Connection c, Long instanceId) throws Exception
	{
		List<Row> rows = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("select VARIABLE_NAME, VARIABLE_VALUE from Default_Task_Input where INSTANCE_ID = ?"))
		{
			ps.setLong(1, instanceId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					rows.add(input(instanceId, rs.getString(1), rs.getString(2)));
				}
			}
		}
		return rows;
	}

	private static Row input(Long instanceId, String name, String value)
	{
		Row r = new Row("Default_Task_Input");
		r.set("INSTANCE_ID", instanceId);
		r.set("VARIABLE_NAME", name);
		r.set("VARIABLE_VALUE", value);
		return r;
	}

	/** Next run after {@code from} from the schedule's Periodic or Calendar row; -1 when it has neither (a one-off run). */
	static long nextTime(Connection c, Long scheduleId, long from) throws Exception
	{
		try (PreparedStatement ps = c.prepareStatement("select TIME_PERIOD, UNIT_OF_TIME from Periodic where SCHEDULE_ID = ?"))
		{
			ps.setLong(1, scheduleId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					return ScheduleUtil.periodicNext(rs.getLong(1), rs.getString(2), from);
				}
			}
		}
		try (PreparedStatement ps = c.prepareStatement("select REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME, DAY_OF_WEEK, DATE_OF_MONTH from Calendar where SCHEDULE_ID = ?"))
		{
			ps.setLong(1, scheduleId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					Object dow = rs.getObject(4), dom = rs.getObject(5);
					return ScheduleUtil.calendarNext(rs.getString(1), rs.getLong(2), rs.getString(3), dow == null ? -1 : ((Number) dow).intValue(), dom == null ? -1 : ((Number) dom).intValue(), from);
				}
			}
		}
		return -1L;
	}

	/** On enabling, a SCHEDULE_TIME already past moves to the next run, so the schedule does not fire at once. */
	private static void movePastTimes(Connection c, String where, Long id, Long id2) throws Exception
	{
		long now = System.currentTimeMillis();
		List<long[]> past = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("select INSTANCE_ID, SCHEDULE_ID from Task_Input where SCHEDULE_TIME < ? and SCHEDULE_ID is not null and " + where))
		{
			ps.setTimestamp(1, new Timestamp(now));
			ps.setLong(2, id);
			if (id2 != null)
			{
				ps.setLong(3, id2);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					past.add(new long[] { rs.getLong(1), rs.getLong(2) });
				}
			}
		}
		for (long[] p : past)
		{
			long next = nextTime(c, p[1], now);
			if (next > 0)
			{
				try (PreparedStatement ps = c.prepareStatement("update Task_Input set SCHEDULE_TIME = ? where INSTANCE_ID = ?"))
				{
					ps.setTimestamp(1, new Timestamp(next));
					ps.setLong(2, p[0]);
					ps.executeUpdate();
				}
			}
		}
	}

	public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int status)
	{
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("update Scheduled_Task set ADMIN_STATUS = ? where SCHEDULE_ID = ? and TASK_ID = ?"))
		{
			ps.setInt(1, status);
			ps.setLong(2, scheduleId);
			ps.setLong(3, taskId);
			ps.executeUpdate();
			if (status == 3)
			{
				movePastTimes(c, "SCHEDULE_ID = ? and TASK_ID = ?", scheduleId, taskId);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not set the status of schedule " + scheduleId, e);
		}
	}

	public void setTaskInputAdminStatus(Long instanceId, int status)
	{
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("update Task_Input set ADMIN_STATUS = ? where INSTANCE_ID = ?"))
		{
			ps.setInt(1, status);
			ps.setLong(2, instanceId);
			ps.executeUpdate();
			if (status == 3)
			{
				movePastTimes(c, "INSTANCE_ID = ?", instanceId, null);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not set the status of task input " + instanceId, e);
		}
	}

	@Override
	public void executeAsynchronously(String className, int priority, Properties props, Row taskRow, Integer timeout)
	{
		Long scheduleId = null;
		List<Row> inputs = new ArrayList<>();
		if (props != null)
		{
			for (String name : props.stringPropertyNames())
			{
				inputs.add(input(null, name, props.getProperty(name)));
			}
			String id = props.getProperty("SCHEDULE_ID");
			scheduleId = id == null ? null : Long.valueOf(id);
		}
		if (taskRow == null)
		{
			try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("select TASK_ID, TASK_NAME from TaskEngine_Task where CLASS_NAME = ?"))
			{
				ps.setString(1, className);
				try (ResultSet rs = ps.executeQuery())
				{
					taskRow = rs.next() ? taskRow(rs.getLong(1), rs.getString(2), className) : taskRow(null, null, className);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Could not read the task row of " + className, e);
				taskRow = taskRow(null, null, className);
			}
		}
		submit(className, new TaskContext(scheduleId, null, taskRow, inputs, "default"), null);
	}

	@Override
	public int getScheduledTaskAdminStatus(String scheduleName, String taskName)
	{
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("select st.ADMIN_STATUS from Scheduled_Task st join Schedule s on s.SCHEDULE_ID = st.SCHEDULE_ID"
			+ " join TaskEngine_Task t on t.TASK_ID = st.TASK_ID where s.SCHEDULE_NAME = ? and t.TASK_NAME = ?"))
		{
			ps.setString(1, scheduleName);
			ps.setString(2, taskName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getInt(1) : -1;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not read the status of schedule " + scheduleName, e);
			return -1;
		}
	}
}
