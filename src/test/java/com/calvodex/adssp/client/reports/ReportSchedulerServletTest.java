package com.calvodex.adssp.client.reports;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.start.TestServer;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Report schedules through /ServletAPI/reports/ReportScheduler, and their run under the scheduler. */
public class ReportSchedulerServletTest
{
	static final String PATH = "/ServletAPI/reports/ReportScheduler/";

	static JSONObject call(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, PATH + method, form).body());
	}

	static Map<String, String> schedule(String name, File dir)
	{
		Map<String, String> f = new HashMap<>(Map.of("SCHEDULE_ID", "0", "SCHEDULE_NAME", name, "DESCRIPTION", "lockouts", "SELECTED_REPORTS", "1",
			"REPORT_CATEGORY", "1", "SCHEDULE_TYPE", "Daily", "TIME_OF_DAY", "23", "MINS_OF_HOUR", "30", "ADMIN_STATUS", "3", "NOTIFY_ADMIN", "true"));
		f.putAll(Map.of("EMAIL_ID", "boss@example.com", "STORAGE_PATH", dir.getPath(), "FILE_FORMAT", "csv", "ATTACHMENT_TYPE", "FILE",
			"ADMIN_MAIL_SUBJECT", "Lockouts", "ADMIN_MAIL_CONTENT", "Attached", "ADMIN_MAIL_PRIORITY", "Medium", "DOMAINS", "[\"adssp.local\"]",
			"DOMAIN_PROPS", "{\"adssp.local\":{}}", "adssp.local", "DC=adssp,DC=local"));
		f.put("SELECTED_REPORT_LIST", "[{\"REPORT_LIST\":[{\"REPORT_ID\":\"1\",\"SCHEDULE_ELEMENTS\":[]}]}]");
		return f;
	}

	@Test
	public void aSavedScheduleIsListedRunsUnderTheSchedulerAndExportsItsReport() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		ReportServletTest.lockBob();
		File dir = Files.createTempDirectory("reports").toFile();
		assertTrue(call(admin, "saveReportScheduler", schedule("Lockouts", dir)).has("sSTATUS"));
		assertTrue(call(admin, "saveReportScheduler", schedule("Lockouts", dir)).has("eSTATUS"));
		Map<String, String> misTimed = schedule("Lockouts at nine", dir);
		misTimed.put("TIME_OF_DAY", "9am");
		assertTrue(call(admin, "saveReportScheduler", misTimed).has("eSTATUS"));
		JSONArray list = call(admin, "getReportSchedulers", Map.of()).getJSONArray("SCHEDULED_REPORTS");
		JSONObject saved = list.getJSONObject(0);
		assertEquals(1, list.length(), list.toString());
		assertEquals("boss@example.com", saved.getString("EMAIL_ADDRESS"));
		String id = String.valueOf(saved.getLong("SCHEDULE_ID"));
		call(admin, "enableDisableReportScheduler", Map.of("SCHEDULE_ID", id));
		assertEquals(false, call(admin, "getReportSchedulers", Map.of()).getJSONArray("SCHEDULED_REPORTS").getJSONObject(0).getBoolean("IS_ENABLED"));
		call(admin, "enableDisableReportScheduler", Map.of("SCHEDULE_ID", id));
		com.adventnet.taskengine.Scheduler.start(); // an earlier test may have stopped the engine
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = now() WHERE SCHEDULE_ID = ?"))
		{
			ps.setLong(1, Long.parseLong(id));
			assertEquals(1, ps.executeUpdate());
		}
		File csv = null;
		for (int i = 0; i < 100 && csv == null; i++)
		{
			Thread.sleep(300);
			csv = Files.walk(dir.toPath()).map(p -> p.toFile()).filter(f -> f.getName().endsWith(".csv")).findFirst().orElse(null);
		}
		assertTrue(csv != null && Files.readString(csv.toPath()).contains("bob.locked"), String.valueOf(csv));
		assertTrue(call(admin, "deleteReportScheduler", Map.of("SCHEDULE_ID", "999999")).has("eSTATUS"));
		assertTrue(call(admin, "deleteReportScheduler", Map.of("SCHEDULE_ID", id)).has("sSTATUS"));
		assertEquals(0, call(admin, "getReportSchedulers", Map.of()).getJSONArray("SCHEDULED_REPORTS").length());
	}
}
