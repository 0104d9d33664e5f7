package com.calvodex.adssp.server.audit;

import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A self-service attempt is written to the audit trail (AuditAPI) and read back by the user attempts report. */
public class AuditTrailTest
{
	static JSONArray userAttempts(HttpClient admin, String search) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/reports/Report/doGet",
			Map.of("REPORT_ID", "111", "DOMAIN_NAME", "adssp.local", "SEARCH_CRITERIA", search)).body()).getJSONArray("RESULTLIST");
	}

	@Test
	public void anUnlockAttemptIsReadBackByTheUserAttemptsReport() throws Exception
	{
		for (int attempt = 0; attempt < 2; attempt++)
		{
			HttpClient user = TestServer.browser();
			TestServer.get(user, "/ServletAPI/header/HeaderElements/getHeaderElements");
			TestServer.postWithToken(user, "/ServletAPI/accounts/selfservice", Map.of("OPERATION", "unlock", "init", "true"));
			TestServer.postWithToken(user, "/ServletAPI/accounts/selfservice", Map.of("DOMAIN_USER_NAME", "bob.locked", "SELECTED_DOMAIN", "adssp.local"));
		}
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		// other tests may have left attempts of other users: the search keeps bob's
		JSONArray rows = userAttempts(admin, "SEARCH_101=bob.locked");
		for (int i = 0; i < 20 && rows.length() == 0; i++)
		{
			Thread.sleep(200);
			rows = userAttempts(admin, "SEARCH_101=bob.locked");
		}
		assertTrue(rows.length() > 0, rows.toString());
		assertEquals("bob.locked", rows.getJSONObject(0).getString("LOGIN_NAME"));
		assertTrue(rows.toString().contains("\"adssp.common.text.unlock\""), rows.toString());
		// the client asks for the previous attempts of a row with the row itself
		JSONObject row = userAttempts(admin, "SEARCH_101=bob.locked").getJSONObject(0).put("REPORT_TYPE", "USER_ATTEMPTS");
		JSONArray previous = new JSONArray(TestServer.postWithToken(admin, "/ServletAPI/reports/Report/getPreviousAttempts", Map.of("RECORD_DATA", row.toString())).body());
		assertTrue(previous.length() >= 2, previous.toString());
		assertEquals(0, userAttempts(admin, "SEARCH_101=nobody").length());
		String csv = TestServer.postWithToken(admin, "/ServletAPI/reports/Report/exportReport", Map.of("REPORT_ID", "111", "reportId", "111",
			"REPORT_TYPE", "csv", "DOMAIN_NAME", "adssp.local", "SEARCH_CRITERIA", "")).body();
		assertTrue(csv.contains("bob.locked,"), csv);
	}
}
