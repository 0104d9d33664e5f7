/* Stand-in for the maker's scheduled CSV enrollment task: runs the product's CSV enrollment for the file,
   policy and columns of its schedule (SSPAutoEnrollmentScheduler). */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.client.configuration.CSVEnrollmentSchedulerServlet;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentSchedulerHandler;

import java.io.File;

import org.json.JSONObject;

/**
 * Builds enrollment props from the schedule and enrolls for its first scheduled policy only; any
 * failure becomes a TaskExecutionException carrying its message.
 */
public class AutoEnrollment implements Task
{
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			JSONObject schedule = CSVEnrollmentSchedulerHandler.getSchedulerProps(context.getScheduleID(), null);
			JSONObject props = new JSONObject().put("QUESTION_ID", schedule.opt("QUESTION_ID")).put("OVERWRITE_ENROLLMENT_DATA", schedule.optInt("OVERWRITE") == 1)
				.put("FILE_ENCODING", schedule.opt("FILE_ENCODING")).put("CSV_FILE_NAME", new File(schedule.getString("FILE_PATH")).getName());
			CSVEnrollmentHandler.initiateEnrollment(CSVEnrollmentHandler.getCSVEnrollmentProps(schedule.getJSONArray("SCHEDULED_POLICY_IDS").getLong(0),
				new File(schedule.getString("FILE_PATH")), CSVEnrollmentSchedulerServlet.getImportColumn(schedule.getLong("IMPORT_COLUMNS"), false), props));
		}
		catch (Exception e)
		{
			throw new TaskExecutionException(e.getMessage(), e);
		}
	}

	public void stopTask()
	{
	}
}
