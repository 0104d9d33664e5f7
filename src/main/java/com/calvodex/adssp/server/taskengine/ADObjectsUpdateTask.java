/*
 * Schedules an Active Directory objects update for each configured domain, one domain at a time,
 * when the task engine runs this task. It first clears the schedule's domain mappings, then stops
 * at once if any domain update is already in progress. Before each domain it polls that same
 * in-progress flag, so a domain is handed to DomainHandler.scheduleUpdate only once no update is
 * reported running.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.process.DomainProcess;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADObjectsUpdateTask implements Task {
		private static Logger out = Logger.getLogger(ADObjectsUpdateTask.class.getName());
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		out.log(Level.INFO, "Scheduling ADObjectsUpdateTask Starts");
		try {
			Long scheduleId = taskContext.getScheduleID();
			// This runs before the in-progress check, so the mappings are cleared even when the
			// task then exits early.
			SchedulerHandler.getInstance().deleteScheduleDomainMapping(scheduleId);
			JSONObject domains = DomainHandler.getConfiguredDomains();
			if(DomainProcess.getInstance().isAnyDomainUpdateInProgress()){
				out.log(Level.INFO, "Scheduling ADObjectsUpdateTask Ends.");
				return;
			}
			for (Iterator itr = domains.keys(); itr.hasNext();) {
				int count = 0;
				String distinName = (String) itr.next();
				JSONObject p = (JSONObject) domains.get(distinName);
				String domainName = (String) p.get("DOMAIN_NAME");
				// Polls every 5 seconds. After 120 checks (120 × 5 s = 600 s, ten minutes) the
				// whole task returns, and the remaining domains are not scheduled.
				while (DomainProcess.getInstance().isAnyDomainUpdateInProgress()) {
					try {
						//wait for a maximum of 10 minutes
						if(count >= 120){
							out.log(Level.INFO, "Scheduling UpdateADObjects Ends...");
							return;
						}
						Thread.sleep(5000);
						count++;
					} catch (InterruptedException e) {
						// Restores the interrupt flag so the caller can still see it, then stops
						// without scheduling any further domains.
						Thread.currentThread().interrupt();
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				DomainHandler.scheduleUpdate(domainName,scheduleId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		out.log(Level.INFO, "Scheduling ADObjectsUpdateTask Ends.");
	
	}

	public void stopTask() throws TaskExecutionException {

	}

	public String toString() {
		return "ADObjectsUpdateTask";
	}

}
