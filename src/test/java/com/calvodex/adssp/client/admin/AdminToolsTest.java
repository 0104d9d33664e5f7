package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A10-A13: backup schedule, high availability, forwarding server details, log forwarding integration. */
class AdminToolsTest
{
	private static JSONObject post(HttpClient admin, String path, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/admin/" + path, form).body());
	}

	@Test
	void backupScheduleIsSeededAndBackupNeedsTheBuiltInDatabase() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject schedule = post(admin, "BackupScheduler/getBackUpSettings", Map.of());
		assertEquals("Weekly", schedule.getString("SCHEDULE_TYPE"));
		assertEquals("../Backup", schedule.getString("BACKUP_LOCATION"));
		// conf/database_params.conf: the database is not one the product starts
		assertEquals("Backups can only be scheduled for the built-in database.", post(admin, "BackupScheduler/doDBBackup", Map.of("bkLocation", "/tmp")).getString("eSTATUS"));
	}

	@Test
	void highAvailabilityNeedsAStandbyServerAndAServiceAccount() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Map<String, String> save = Map.of("STATUS", "true", "SLAVE_SERVER_NAME", "", "SLAVE_ADMIN_NAME", "admin", "SLAVE_ADMIN_PASSWORD", "admin");
		assertEquals("ads.admin.ha.invalid_standby_server", post(admin, "HA/save", save).getString("eSTATUS"));
		assertTrue(post(admin, "HA/save", Map.of("STATUS", "true", "SLAVE_SERVER_NAME", "standby.adssp.local", "SLAVE_ADMIN_NAME", "admin", "SLAVE_ADMIN_PASSWORD", "admin")).has("sSTATUS"));
		JSONObject ha = post(admin, "HA/getHADetails", Map.of()).getJSONObject("HA_SETTINGS");
		assertEquals("standby.adssp.local", ha.getString("SLAVE_SERVER_NAME"));
		assertTrue(!ha.has("SLAVE_ADMIN_PASSWORD"));
		assertEquals("ads.admin.ha.service_account_required", post(admin, "HA/installService", Map.of("ACCOUNT_NAME", "svc", "DOMAIN", "adssp.local")).getString("eSTATUS"));
		assertTrue(post(admin, "HA/installService", Map.of("ACCOUNT_NAME", "svc", "DOMAIN", "adssp.local", "PASSWORD", "pw")).has("sSTATUS"));
		assertEquals("success", post(admin, "HA/restartServer", Map.of("HA_PRODUCT", "Security")).getString("status"));
		post(admin, "HA/save", Map.of("STATUS", "false"));
	}

	@Test
	void forwardingServerIsNotConfigured() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals(true, post(admin, "ForwardingServer/getFSDetails", Map.of()).getBoolean("NO_CONFIG"));
	}

	@Test
	void syslogForwardingIsSavedOnlyForAKnownHost() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Map<String, String> unknown = Map.of("PRODUCT_NAME", "syslog", "HOST", "nohost.invalid", "PORT", "514", "protocol", "TCP");
		assertEquals("adssp.admin.integration.destination_unreachable", post(admin, "Integration/updateProductSettings", unknown).getString("eSTATUS"));
		JSONObject saved = post(admin, "Integration/updateProductSettings", Map.of("PRODUCT_NAME", "syslog", "HOST", "127.0.0.1", "PORT", "514", "protocol", "UDP"));
		assertTrue(saved.has("CONFIG_ID"), saved.toString());
		assertEquals("127.0.0.1", post(admin, "Integration/getProductSettings", Map.of("PRODUCT_NAME", "syslog")).getJSONObject("PRODUCT_SETTINGS").getString("HOST"));
	}
}
