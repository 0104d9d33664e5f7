/* Stand-in for the maker's scheduled data-source enrollment task: fetches the answers of its schedule's
   SSPSQAVerification query from the data source and enrolls them through the product's handler. */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.configuration.autoenrollment.datafetcher.DataProviderEnrollmentHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import org.json.JSONObject;

/**
 * Takes the schedule's first SSPSQAVerification row and passes its query, COLUMN_FLAGS and
 * OVERWRITE (true only for Boolean TRUE) on; failures become TaskExecutionException.
 */
public class SQAFetcher implements Task
{
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get("SSPSQAVerification", new Criteria(Column.getColumn("SSPSQAVerification", "SCHEDULE_ID"), context.getScheduleID(), QueryConstants.EQUAL));
			Row row = dobj.getFirstRow("SSPSQAVerification");
			DataProviderEnrollmentHandler.enrollUsers((Long) row.get("POLICY_ID"),
				DataProviderEnrollmentHandler.fetchData(String.valueOf(row.get("DSID")), (String) row.get("QUERY"), ((Number) row.get("COLUMN_FLAGS")).intValue(), new JSONObject()),
				Boolean.TRUE.equals(row.get("OVERWRITE")), true);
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
