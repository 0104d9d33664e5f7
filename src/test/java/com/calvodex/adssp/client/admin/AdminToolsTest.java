package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.api.ForwardingServerStandIn;
import com.calvodex.adssp.server.start.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Backup and its schedule, high availability, forwarding server details, help desk and log forwarding integration. */
class AdminToolsTest
{
	private static JSONObject post(HttpClient admin, String path, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/admin/" + path, form).body());
	}

	private static void sql(String statement) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			c.createStatement().executeUpdate(statement);
		}
	}

	@Test
	void backupIsWrittenAndItsScheduleRuns() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject schedule = post(admin, "BackupScheduler/getBackUpSettings", Map.of());
		assertEquals("Weekly", schedule.getString("SCHEDULE_TYPE"));
		assertEquals("../Backup", schedule.getString("BACKUP_LOCATION"));
		File now = Files.createTempDirectory("backup").toFile();
		assertEquals("The database has been backed up.", post(admin, "BackupScheduler/doDBBackup", Map.of("bkLocation", now.getPath())).getString("sSTATUS"));
		assertTrue(now.list()[0].endsWith(".zip"));

		File scheduled = Files.createTempDirectory("scheduled").toFile();
		JSONObject props = new JSONObject().put("SCHEDULE_ID", schedule.getLong("SCHEDULE_ID")).put("TASK_ID", schedule.getLong("TASK_ID")).put("SCHEDULE_NAME", schedule.getString("SCHEDULE_NAME")).put("DESCRIPTION", schedule.getString("DESCRIPTION"))
			.put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 3).put("MINS_OF_HOUR", 15).put("BACKUP_LOCATION", scheduled.getPath());
		assertTrue(post(admin, "BackupScheduler/updateBackUpSettings", Map.of("SCHEDULE_PROPS", props.toString())).has("sSTATUS"));
		assertEquals(scheduled.getPath(), post(admin, "BackupScheduler/getBackUpSettings", Map.of()).getString("BACKUP_LOCATION"));
		// due now: the task engine runs the saved schedule's backup
		com.adventnet.taskengine.Scheduler.start();
		sql("update Task_Input set SCHEDULE_TIME = now() where SCHEDULE_ID = (select SCHEDULE_ID from Schedule where SCHEDULE_NAME = '" + schedule.getString("SCHEDULE_NAME") + "')");
		for (int i = 0; i < 60 && scheduled.list().length == 0; i++, Thread.sleep(500));
		assertTrue(scheduled.list()[0].endsWith(".zip"));
		// a schedule saved without a location is kept (the default location is used)
		props.remove("BACKUP_LOCATION");
		assertTrue(post(admin, "BackupScheduler/updateBackUpSettings", Map.of("SCHEDULE_PROPS", props.toString())).has("sSTATUS"));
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
		assertEquals("success", post(admin, "HA/restartServer", Map.of()).getString("status"));
		post(admin, "HA/save", Map.of("STATUS", "false"));
	}

	@Test
	void configuredForwardingServerIsAsked() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		JSONObject config = new JSONObject("{\"CONTEXT_CONFIG\":{\"CONFIG\":{\"IS_ENABLED\":false}},\"PORT_CONFIG\":{\"HOST\":\"gateway.adssp.local\",\"CONFIG\":[{\"IS_ENABLED\":true,"
			+ "\"PROTOCOL\":\"HTTPS\",\"PORT\":\"8443\",\"PRODUCT_CONFIG\":[{\"PRODUCT_ID\":\"4\",\"PROTOCOL\":\"HTTP\",\"HOST\":\"127.0.0.1\",\"PORT\":\"8888\"}]}]}}");
		ForwardingServerStandIn server = new ForwardingServerStandIn(port, config);
		try
		{
			// the forwarding server's product (id 1) with its saved connection settings
			sql("insert into ADSProductDetails (PRODUCT_ID, HOST, PORT, PROTOCOL) values (1, '127.0.0.1', '" + port + "', 'http')");
			JSONObject details = post(admin, "ForwardingServer/getFSDetails", Map.of());
			assertEquals(false, details.getBoolean("NO_CONFIG"));
			assertEquals("https://gateway.adssp.local:8443", details.getJSONObject("ADSSP_PORT_CONFIG").getString("ACCESS_URL"));
			assertEquals("http://127.0.0.1:8888", details.getJSONObject("ADSSP_PORT_CONFIG").getString("TARGET_URL"));
		}
		finally
		{
			server.stop();
			sql("delete from ADSProductDetails where PRODUCT_ID = 1");
		}
	}

	@Test
	void helpDeskIsSavedThroughItsScreen() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		HttpServer helpDesk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		helpDesk.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		helpDesk.start();
		String port = String.valueOf(helpDesk.getAddress().getPort());
		try
		{
			assertEquals("adssp.admin.general.connection.port_out_of_range",
				post(admin, "Integration/updateProductSettings", Map.of("PRODUCT_NAME", "sdp", "HOST", "127.0.0.1", "PORT", "70000", "PROTOCOL", "http")).getString("eSTATUS"));
			assertEquals("adssp.admin.general.server_settgs.success_con_updated",
				post(admin, "Integration/updateProductSettings", Map.of("PRODUCT_NAME", "sdp", "HOST", "127.0.0.1", "PORT", port, "PROTOCOL", "http")).getString("sSTATUS"));
			assertEquals(port, post(admin, "Integration/getProductSettings", Map.of("PRODUCT_NAME", "sdp")).getJSONObject("PRODUCT_SETTINGS").get("PORT").toString());
		}
		finally
		{
			helpDesk.stop(0);
		}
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
