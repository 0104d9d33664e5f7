/* Stand-in for the maker's framework class METrackScheduler: the task of the "METrack" schedule; it gathers
   the usage figures that the product counts from request paths (server.metrack.METrackHandler); the usage data goes to the maker's tracking
   server, which is remote, so uploading is only logged. */
package com.adventnet.sym.adsm.common.server.metracker;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Properties;
import java.util.logging.Logger;

public class METrackScheduler implements Task
{
	private static final Logger LOGGER = Logger.getLogger(METrackScheduler.class.getName());

	/** The figures that the product's handler counts from the request paths (METrackURL). */
	public static Properties getUsageData()
	{
		Properties pro = new Properties();
		com.calvodex.adssp.server.metrack.METrackHandler.setCertificateToolDetails(pro);
		com.calvodex.adssp.server.metrack.METrackHandler.setLangCustomizationDetails(pro);
		return pro;
	}

	public void uploadData()
	{
		LOGGER.info("Usage data not uploaded: no tracking server; figures " + getUsageData());
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		uploadData();
	}

	public void stopTask() throws TaskExecutionException
	{
	}
}
