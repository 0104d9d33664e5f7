package com.calvodex.adssp.client.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.process.DomainProcess;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.taskengine.ADObjectsUpdateTask;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Domain settings (list, add, credentials, default domain, delete) and the directory sync schedule and its task. */
class DomainSettingsServletTest
{
	private static JSONObject post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/domain/DomainSettings/" + method, form).body());
	}

	private static String props(String domain, String user, String password)
	{
		return new JSONObject().put("DOMAIN_NAME", domain).put("IS_AUTHENTICATION_REQUIRED", "true").put("USER_DISTINGUISHED_NAME", user)
			.put("PASSWORD", password).put("DOMAIN_CONTROLLERS_NAME", new JSONArray().put("dc1." + domain)).toString();
	}

	private static int rows(String table) throws Exception
	{
		return CommonUtil.getPersistence().get(table, (Criteria) null).size(table);
	}

	private static void waitForSync() throws Exception
	{
		for (int i = 0; i < 100 && DomainProcess.getInstance().isAnyDomainUpdateInProgress(); i++)
		{
			Thread.sleep(100);
		}
	}

	@Test
	void domainIsDeletedAndAddedBackWithItsObjectsOnlyWithRightCredentials() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONArray domains = post(admin, "getDomainSettings", Map.of()).getJSONArray("DOMAIN_DETAILS");
		assertEquals(2, domains.length());
		assertEquals("adssp.local", domains.getJSONObject(0).getString("DOMAIN_NAME"));
		assertTrue(post(admin, "updateDomainDetails", Map.of("OPERATION", "add", "DOMAIN_PROPS", props("adssp.local", "administrator", "Admin@12345"))).has("eSTATUS"));
		assertTrue(post(admin, "updateDomainDetails", Map.of("OPERATION", "update", "DOMAIN_PROPS", props("branch.adssp.local", "admin.branch", "wrong"))).has("eSTATUS"));

		assertTrue(post(admin, "deleteDomain", Map.of("DOMAIN_NAME", "branch.adssp.local")).has("sSTATUS"));
		assertEquals(1, post(admin, "getDomainSettings", Map.of()).getJSONArray("DOMAIN_DETAILS").length());
		assertTrue(post(admin, "updateDomainDetails", Map.of("OPERATION", "add", "DOMAIN_PROPS", props("branch.adssp.local", "BRANCH\\admin.branch", "Branch@12345"))).has("sSTATUS"));
		waitForSync();
		assertEquals(6, rows("BRANCH_ADSSP_LOCAL_Users"));
		assertEquals(1, CommonUtil.getPersistence().get("ADSMDCConfiguration", new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), "branch.adssp.local", QueryConstants.EQUAL)).size("ADSMDCConfiguration"));
		assertEquals(4, rows("BRANCH_ADSSP_LOCAL_Groups"));
		assertEquals(2, CommonUtil.getPersistence().get("ADSMOUDetails", new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), "branch.adssp.local", QueryConstants.EQUAL)).size("ADSMOUDetails"));
	}

	@Test
	void defaultDomainChangeAnswersItsText() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals("adssp.local is now the default domain.", post(admin, "setDefaultDomain", Map.of("DOMAIN_NAME", "adssp.local")).getString("sSTATUS"));
	}

	@Test
	void syncScheduleIsSavedAndItsTaskRefreshesEveryDomain() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject hourly = new JSONObject(Map.of("IS_ENABLED", "true", "SCHEDULE_TYPE", "Hourly", "SCHEDULE_NAME", "adssp.xml.schedule.name.adupdate",
			"DAY_OF_WEEK", "-1", "DATE_OF_MONTH", "-1", "TIME_PERIOD", "2", "HOURLY_MINS_OF_HOUR", "30"));
		assertTrue(post(admin, "saveADSyncScheduler", Map.of("SCHEDULE_ID", "1", "SCHEDULE_PROPS", hourly.toString())).has("sSTATUS"));
		assertEquals("For input string: \"x\"", post(admin, "saveADSyncScheduler", Map.of("SCHEDULE_ID", "1", "SCHEDULE_PROPS", hourly.put("DAY_OF_WEEK", "x").toString())).getString("eSTATUS"));
		JSONObject saved = post(admin, "getDomainSettings", Map.of()).getJSONObject("SCHEDULER_PROPS");
		assertEquals("Hourly", saved.getString("SCHEDULE_TYPE"));
		assertEquals(2, saved.getLong("TIME_PERIOD"));
		assertEquals(30, saved.getLong("HOURLY_MINS_OF_HOUR"));

		waitForSync();
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSSP_LOCAL_Users", "OBJECT_GUID"), null, QueryConstants.NOT_EQUAL));
		new ADObjectsUpdateTask().executeTask(new TaskContext(1L, null, null, null, null));
		waitForSync();
		assertEquals(6, rows("ADSSP_LOCAL_Users"));
		// the newer of the two logon times is kept in both
		Row john = CommonUtil.getPersistence().get("ADSSP_LOCAL_Users", new Criteria(Column.getColumn("ADSSP_LOCAL_Users", "SAM_ACCOUNT_NAME"), "john.smith", QueryConstants.EQUAL)).getFirstRow("ADSSP_LOCAL_Users");
		assertTrue((Long) john.get("LAST_LOGON_TIMESTAMP") > 0);
		assertEquals(john.get("LAST_LOGON_TIMESTAMP"), john.get("LAST_LOGON_TIME"));
	}
}
