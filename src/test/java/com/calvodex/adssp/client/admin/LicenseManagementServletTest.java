package com.calvodex.adssp.client.admin;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Restricting users (by hand, by report and by schedule) writes the restriction rows that the reset checks; restriction schedules run under the task engine. */
class LicenseManagementServletTest
{
	private static final String API = "/ServletAPI/admin/LicenseManagement/";

	private static String one(String sql) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The users restricted here (by hand and by the scheduled task) are unrestricted again for the tests after. */
	@AfterAll
	static void unrestrict() throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			c.createStatement().executeUpdate("delete from StaleAccountUsers");
		}
	}

	@Test
	void restrictSelectedUsers() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String guid = "3b4d4c26-a9d3-5d3b-b60c-e1471d02d449";
		JSONObject ok = new JSONObject(TestServer.postWithToken(admin, API + "toRestrictUsers", Map.of("REPORT_ID", "301", "DOMAIN_NAME", "adssp.local", "SELECTED_USERS", guid)).body());
		assertEquals("The users have been restricted.", ok.getString("sSTATUS"));
		assertEquals("301", one("select REASON_FOR_RESTRICTION from StaleAccountUsers where OBJECT_GUID = '" + guid + "'"));
		JSONObject noReport = new JSONObject(TestServer.postWithToken(admin, API + "toRestrictUsers", Map.of("DOMAIN_NAME", "adssp.local", "SELECTED_USERS", guid)).body());
		assertEquals("The users could not be restricted.", noReport.getString("eSTATUS"));
	}

	/** The disabled users' report lists carol.disabled; restricted, she is listed with her OU and her reset is refused. */
	@Test
	void restrictUsersOfAReport() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Map<String, String> generate = Map.of("REPORT_ID", "302", "DOMAIN_NAME", "adssp.local", "DOMAINS", "DC=adssp,DC=local", "ACTION", "GENERATE", "GENERATION_ID", "");
		String generation = new JSONObject(TestServer.postWithToken(admin, API + "getToBeRestrictedUsers", generate).body()).get("GENERATION_ID").toString();
		JSONObject report = null;
		for (int i = 0; i < 40 && (report == null || report.getBoolean("IS_GENERATING")); i++, Thread.sleep(250))
		{
			report = new JSONObject(TestServer.postWithToken(admin, API + "getToBeRestrictedUsers", Map.of("REPORT_ID", "302", "DOMAIN_NAME", "adssp.local", "ACTION", "GENERATE", "GENERATION_ID", generation)).body());
		}
		JSONArray users = report.getJSONArray("RESULT_USERS_LIST");
		assertEquals(1, users.length(), report.toString());
		String guid = users.getJSONObject(0).getString("OBJECT_GUID");
		assertEquals("carol.disabled", users.getJSONObject(0).getString("SAM_ACCOUNT_NAME"));

		TestServer.postWithToken(admin, API + "toRestrictUsers", Map.of("REPORT_ID", "302", "DOMAIN_NAME", "adssp.local", "SELECTED_USERS", guid));
		JSONArray restricted = new JSONObject(TestServer.postWithToken(admin, API + "getRestrictedUsers", Map.of("DOMAIN_NAME", "adssp.local")).body()).getJSONArray("RESULT_USERS_LIST");
		JSONObject carol = null;
		for (int i = 0; i < restricted.length(); i++)
		{
			carol = guid.equals(restricted.getJSONObject(i).getString("OBJECT_GUID")) ? restricted.getJSONObject(i) : carol;
		}
		assertEquals("IT", carol.getString("OU_NAME"));
		// the reset looks the user up by the directory tables' GUID form
		assertTrue(PolicyHandler.isUserRestricted("{" + guid.toUpperCase() + "}"));
	}

	@Test
	void restrictScheduleAndUnrestrictSettings() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Map<String, String> form = Map.of("SCHEDULE_ID", "0", "SCHEDULE_NAME", "Nightly restrict", "ACCOUNT_TYPE", "301,304", "TIME_OF_DAY", "2",
			"MINS_OF_HOUR", "30", "SCHEDULE_TYPE", "daily", "DOMAINS", "[\"adssp.local\"]",
			"DOMAIN_PROPS", "{\"adssp.local\":{\"DOMAIN_SELECTED_OUS_GROUPS\":{\"ou\":[{\"DISTINGUISHED_NAME\":\"DC=adssp,DC=local\"}]}}}");
		assertEquals("adssp.admin.policies.scheduler.soon_to_expire_success_created", new JSONObject(TestServer.postWithToken(admin, API + "saveRestrictScheduler", form).body()).getString("sSTATUS"));
		assertEquals("com.calvodex.adssp.server.taskengine.RestrictUsersTask", one("select t.CLASS_NAME from Schedule s join Task_Input i on i.SCHEDULE_ID = s.SCHEDULE_ID"
			+ " join TaskEngine_Task t on t.TASK_ID = i.TASK_ID where s.SCHEDULE_NAME = 'Nightly restrict'"));
		// due now: the task engine runs the restrict task (started here too: an earlier test may have stopped it)
		com.adventnet.taskengine.Scheduler.start();
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			c.createStatement().executeUpdate("update Task_Input set SCHEDULE_TIME = now() where SCHEDULE_ID = (select SCHEDULE_ID from Schedule where SCHEDULE_NAME = 'Nightly restrict')");
		}
		String ran = null;
		for (int i = 0; i < 40 && ran == null; i++, Thread.sleep(500))
		{
			ran = one("select i.LAST_RUN_STATUS from Task_Input i join Schedule s on s.SCHEDULE_ID = i.SCHEDULE_ID where s.SCHEDULE_NAME = 'Nightly restrict'");
		}
		assertEquals("SUCCESS", ran);
		// the run restricted the domain's inactive users (dave.expired never signs in)
		assertEquals("301", one("select REASON_FOR_RESTRICTION from StaleAccountUsers where OBJECT_GUID = '0e421668-7f05-5985-be4e-dfa86b9f6cd4'"));
		assertEquals("adssp.admin.policies.scheduler.soon_to_expire_exists", new JSONObject(TestServer.postWithToken(admin, API + "saveRestrictScheduler", form).body()).getString("eSTATUS"));

		JSONObject saved = new JSONObject(TestServer.postWithToken(admin, API + "setUnrestrictScheduler", Map.of("DOMAIN_NAME", "adssp.local", "ACCOUNT_ENABLED", "true", "USER_LOGGED_IN", "true", "NO_OF_DAYS", "10")).body());
		assertEquals("9", one("select UNRESTRICTION_FLAGS from SSPStaleAccountUnrestriction where DOMAIN_NAME = 'adssp.local'"));
		assertEquals(true, saved.getJSONObject("UNRESTRICT_SCHEDULE_DETAILS").getBoolean("USER_LOGGED_IN"));
		assertEquals("adssp.common.text.update_failed", new JSONObject(TestServer.postWithToken(admin, API + "setUnrestrictScheduler", Map.of("DOMAIN_NAME", "adssp.local", "NO_OF_DAYS", "ten")).body()).getString("eSTATUS"));
	}
}
