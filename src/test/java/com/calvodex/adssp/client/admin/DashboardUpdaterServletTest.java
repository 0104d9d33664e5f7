package com.calvodex.adssp.client.admin;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The scheduler overview lists the dashboard schedules with their last status, switches them on and off and saves their times. */
class DashboardUpdaterServletTest
{
	private static final String API = "/ServletAPI/admin/DashboardUpdater/";

	private static int status(String scheduleName) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(
			"select st.ADMIN_STATUS from Scheduled_Task st join Schedule s on s.SCHEDULE_ID = st.SCHEDULE_ID where s.SCHEDULE_NAME = '" + scheduleName + "'"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	/** A run of the locked-out users' schedule (due now) records each domain's status, which the overview shows. */
	@Test
	void lastStatusOfARun() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		com.adventnet.taskengine.Scheduler.start();
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			c.createStatement().executeUpdate("update Task_Input set SCHEDULE_TIME = now() where SCHEDULE_ID = (select SCHEDULE_ID from Schedule where SCHEDULE_NAME = 'adssp.xml.schedule.name.dashboard_lockedoutuser')");
		}
		String name = "adssp.xml.schedule.name.dashboard_lockedoutuser", last = "";
		for (int i = 0; i < 60 && last.isEmpty(); i++, Thread.sleep(500))
		{
			JSONArray list = new JSONObject(TestServer.get(admin, API + "getSchedulersList").body()).getJSONArray("scheduleList");
			for (int j = 0; j < list.length(); j++)
			{
				if (name.equals(list.getJSONObject(j).getString("SCHEDULE_NAME")))
				{
					last = list.getJSONObject(j).getJSONArray("LAST_STATUS").getJSONObject(0).getString("ADSSP");
				}
			}
		}
		assertEquals("adssp.admin.schedulelist.column.status_msg_success", last);
	}

	@Test
	void listToggleAndSave() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONArray list = new JSONObject(TestServer.get(admin, API + "getSchedulersList").body()).getJSONArray("scheduleList");
		assertEquals(4, list.length());
		JSONObject adUpdate = list.getJSONObject(0);
		assertEquals("adssp.xml.schedule.name.adupdate", adUpdate.getString("SCHEDULE_NAME"));
		assertEquals("ENABLED", adUpdate.getString("ADMIN_STATUS"));
		// not yet run: one "yet to run" entry per domain of the schedule
		assertEquals(adUpdate.getJSONArray("LAST_STATUS").length(), adUpdate.getJSONObject("LAST_RUN_STATUS").getJSONArray("ERROR_LIST").length());

		String name = "adssp.xml.schedule.name.dashboard_lockedoutuser";
		String id = String.valueOf(list.getJSONObject(1).getLong("SCHEDULE_ID"));
		TestServer.postWithToken(admin, API + "enableDisableScheduler", Map.of("scheduleId", id));
		assertEquals(4, status(name));
		TestServer.postWithToken(admin, API + "enableDisableScheduler", Map.of("scheduleId", id));
		assertEquals(3, status(name));

		TestServer.postWithToken(admin, API + "saveScheduler", Map.of("save", "1", "SCHEDULE_NAME", name, "SCHEDULE_TYPE", "Weekly", "DAY_OF_WEEK", "3", "DATE_OF_MONTH", "-1", "TIME_OF_DAY", "5"));
		JSONObject at = new JSONObject(TestServer.get(admin, API + "getSchedulersList?scheduleName=" + name).body()).getJSONObject("SCHEDULED_AT");
		assertEquals("Weekly", at.getString("SCHEDULE_TYPE"));
		assertEquals(3, at.getInt("DAY_OF_WEEK"));
		assertEquals("{}", TestServer.postWithToken(admin, API + "saveScheduler", Map.of("save", "1", "SCHEDULE_NAME", name, "SCHEDULE_TYPE", "Daily", "DAY_OF_WEEK", "x")).body());
		assertEquals(5, new JSONObject(TestServer.get(admin, API + "getSchedulersList?scheduleName=" + name).body()).getJSONObject("SCHEDULED_AT").getInt("TIME_OF_DAY"));
	}
}
