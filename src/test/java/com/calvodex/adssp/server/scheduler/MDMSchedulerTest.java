package com.calvodex.adssp.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMServerStandIn;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.adssp.TestDB;
import com.calvodex.adssp.server.taskengine.ADObjectsUpdateTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The MDM schedules of a (seeded) domain, saved with an OU, push that OU's users to the MDM server. */
class MDMSchedulerTest
{
	@Test
	void installationScheduleSendsTheSelectedOusUsersToTheMdmServer() throws Exception
	{
		TestDB.create();
		System.setProperty("mdm.server.url", "http://127.0.0.1:18129/mdm");
		MDMServerStandIn mdm = new MDMServerStandIn(18129);
		try
		{
			new ADObjectsUpdateTask().executeTask(new TaskContext(1L, null, null, null, null)); // the directory's users into the domain tables
			JSONArray list = MDMSchedulerHandler.getMDMSchedulersTaskDetails("adssp.local", null, new JSONObject());
			assertEquals(3, list.length()); // the external-sync schedule is not listed
			JSONObject install = null;
			for (int i = 0; i < list.length(); i++)
			{
				if ("MADInstallationTask".equals(list.getJSONObject(i).optString("TASK_NAME")))
				{
					install = list.getJSONObject(i);
				}
			}
			HashMap props = new HashMap();
			for (String k : new String[] { "SCHEDULE_ID", "AGENT_ID", "TASK_ID" })
			{
				props.put(k, install.getLong(k));
			}
			props.put("SCHEDULE_NAME", "mdm_install");
			props.put("DESCRIPTION", "d");
			props.put("ADMIN_STATUS", 3);
			props.put("SCHEDULE_TYPE", "Daily");
			props.put("TIME_OF_DAY", 8L);
			props.put("MINS_OF_HOUR", 0L);
			props.put("DOMAIN_NAME", "adssp.local");
			props.put("DOMAIN_DEFAULT_NAMING_CONTEXT", "DC=adssp,DC=local");
			assertTrue(MDMSchedulerHandler.updateScheduler(props));
			Long scheduleId = MDMSchedulerHandler.getMDMSchedulersTaskDetails("adssp.local", install.getLong("AGENT_ID"), new JSONObject()).getJSONObject(0).getLong("SCHEDULE_ID");
			MDMSchedulerHandler.installAppsTask(scheduleId);
			JSONArray users = mdm.received.get("installApps/adssp.local");
			assertTrue(users != null && users.toList().contains("john.smith"), String.valueOf(mdm.received));
		}
		finally
		{
			mdm.stop();
		}
	}
}
