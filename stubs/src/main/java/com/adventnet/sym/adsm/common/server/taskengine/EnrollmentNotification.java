/* Stand-in for the maker's scheduled enrollment notification task: for its schedule (SSPEnrollmentScheduler and the
   schedule's policies, or else its domains and their OUs) it sends the saved enrollment mail and/or push notification
   (NOTIFY_VIA 1 mail, 4 push, 5 both), as the admin tool's enrollment notification does. */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.sym.adsm.common.server.configuration.EnrollmentNotifyHandler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds one target holding all policy ids when the schedule lists policies, otherwise one per
 * scheduled domain with its OU list, null when none; each target is then sent mail, push or both
 * by NOTIFY_VIA, each result only logged; a missing schedule or other failure ends as
 * TaskExecutionException.
 */
public class EnrollmentNotification implements Task
{
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			JSONObject s = com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler.getSchedulerProps(context.getScheduleID(), null);
			if (s == null)
			{
				throw new TaskExecutionException("No enrollment notification schedule " + context.getScheduleID());
			}
			int via = s.optInt("NOTIFY_VIA");
			Properties mailProp = ADSMPersUtil.getMailServerSettings();
			Properties mailConfig = new Properties();
			for (String str : ServerUtil.MAIL_PARAMS)
			{
				mailConfig.put(str, mailProp.get(str));
			}
			mailConfig.put("IMG_ATTACHMENT", "true");
			// targets: {selection type, domain, OU DNs, policy IDs}
			ArrayList<Object[]> targets = new ArrayList<Object[]>();
			JSONArray policies = s.optJSONArray("SCHEDULED_POLICY_IDS");
			if (policies != null)
			{
				ArrayList ids = new ArrayList();
				for (int i = 0; i < policies.length(); i++)
				{
					ids.add(policies.getLong(i));
				}
				targets.add(new Object[] {"policy", null, null, ids});
			}
			else
			{
				JSONArray domains = s.optJSONArray("SCHEDULED_DOMAINS");
				JSONObject domainVsOUs = s.optJSONObject("DOMAIN_VS_OUS");
				for (int i = 0; domains != null && i < domains.length(); i++)
				{
					JSONArray ous = domainVsOUs == null ? null : domainVsOUs.optJSONArray(domains.getString(i));
					targets.add(new Object[] {"domains", domains.getString(i), ous == null || ous.length() == 0 ? null : new ArrayList(ous.toList()), null});
				}
			}
			for (Object[] t : targets)
			{
				if (via == 1 || via == 5)
				{
					log(t, EnrollmentNotifyHandler.sendEnrollmentMailReq((String) t[1], mailConfig, s.optString("MAIL_SUBJECT"), s.optString("MAIL_CONTENT"), (String) t[0], null, (ArrayList) t[2], (ArrayList) t[3]));
				}
				if (via == 4 || via == 5)
				{
					log(t, EnrollmentNotifyHandler.sendEnrollmentPNReq((String) t[1], s.optString("PUSH_SUBJECT"), s.optString("PUSH_CONTENT"), (String) t[0], (ArrayList) t[2], (ArrayList) t[3]));
				}
			}
		}
		catch (TaskExecutionException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new TaskExecutionException(e.getMessage(), e);
		}
	}

	private static void log(Object[] target, JSONObject status)
	{
		Logger.getLogger(EnrollmentNotification.class.getName()).info("Enrollment notification to " + (target[1] != null ? target[1] : "policies " + target[3]) + ": " + status);
	}

	public void stopTask()
	{
	}
}
