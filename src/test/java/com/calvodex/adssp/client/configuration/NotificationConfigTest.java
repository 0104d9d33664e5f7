package com.calvodex.adssp.client.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.adsm.common.server.DirectoryStore;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.VPNSettingsHandler;
import com.calvodex.adssp.server.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Expiry notification schedules and their report, enrollment mails through the mail settings, and the licensed VPN settings. */
class NotificationConfigTest
{
	private static JSONObject post(HttpClient admin, String path, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/configuration/" + path, form).body());
	}

	/** A GreenMail SMTP server on a free port, set in the mail settings. */
	private static GreenMail smtp() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		MailHandler.setMailSettings(new JSONObject(Map.of("SERVER_NAME", "127.0.0.1", "PORT", String.valueOf(port), "FROM_MAIL_ID", "portal@adssp.local")), new boolean[0]);
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.start();
		return smtp;
	}

	@Test
	void expiryNotificationSchedulesAreSavedRunAndDeleted() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		// alice's password expires in 5 days (the sample domain's maximum password age is 3650 days)
		Path file = Path.of(System.getProperty("directory.file"));
		String before = Files.readString(file);
		JSONObject directory = new JSONObject(before);
		for (Object o : directory.getJSONArray("domains").getJSONObject(0).getJSONArray("objects"))
		{
			if ("alice.brown".equals(((JSONObject) o).optString("sAMAccountName")))
			{
				((JSONObject) o).put("pwdLastSet", String.valueOf(DirectoryStore.fileTime(System.currentTimeMillis() - 3645 * 86400000L)));
			}
		}
		Files.writeString(file, directory.toString());
		GreenMail smtp = smtp();
		String props = "{\"SCHEDULE_ID\":\"0\",\"SCHEDULE_NAME\":\"Expiry reminder\",\"SCHEDULE_TYPE\":\"daily\",\"TIME_OF_DAY\":6,\"MINS_OF_HOUR\":0,\"DATE_OF_MONTH\":1,\"DAY_OF_WEEK\":1,"
			+ "\"ADMIN_STATUS\":3,\"DOMAINS\":[\"adssp.local\"],\"NOTIFY_ADMIN\":\"false\",\"NOTIFY_MANAGER\":\"false\",\"NOTIFY_TYPE_ID\":1,\"SCHEDULE_TYPE_ID\":1,\"NOTIFY_ENROLLED\":\"false\","
			+ "\"EXCLUDE_DISABLED_USERS\":\"true\",\"EXCLUDE_SMARTCARD_USERS\":\"false\",\"RETRY_NOTIFICATION\":\"false\",\"CREATED_TIME\":0,\"NOTIFY_VIA\":1,\"NOTIFY_PWD_EXPIRED_USERS\":\"false\","
			+ "\"LAST_RUN_TIME\":0,\"UNIQUE_GENERATION_ID\":\"\",\"USER_MAIL_SUBJECT\":[\"Expires soon\"],\"USER_MAIL_CONTENT\":[\"Change it\"],\"NO_OF_DAYS\":[\"7\"],\"MAIL_ATT_PATH\":[\"-\"],\"MAIL_PRIORITY\":[\"3\"]}";
		Map<String, String> form = Map.of("IS_CREATE", "true", "STEP_PROPS", props, "DOMAIN_PROPS", "{\"adssp.local\":{\"DOMAIN_SELECTED_OUS_GROUPS\":{\"ou\":[{\"DISTINGUISHED_NAME\":\"DC=adssp,DC=local\"}]}}}");
		assertEquals("adssp.admin.policies.scheduler.soon_to_expire_success_created", post(admin, "SoonToExpireConfig/createOrUpdate", form).getString("sSTATUS"));
		assertEquals("adssp.admin.policies.scheduler.soon_to_expire_exists", post(admin, "SoonToExpireConfig/createOrUpdate", form).getString("eSTATUS"));

		JSONObject schedule = post(admin, "SoonToExpireConfig/getAllScheduleDetails", Map.of()).getJSONArray("SCHEDULE_DETAILS").getJSONObject(0);
		String id = String.valueOf(schedule.getLong("SCHEDULE_ID"));
		assertEquals("Expires soon", schedule.getJSONArray("EXPIRY_MAIL_DETAILS").getJSONObject(0).getString("MAIL_SUBJECT"));
		try
		{
			assertTrue(post(admin, "SoonToExpireConfig/run", Map.of("SCHEDULE_ID", id)).has("sSTATUS"));
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			assertEquals("alice.brown@adssp.local", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			// the delivery report of the run, paged as the server hands the paging out
			JSONObject ran = schedule;
			for (int i = 0; i < 100 && !ran.optBoolean("IS_REPORT_AVAILABLE"); i++, Thread.sleep(200))
			{
				ran = post(admin, "SoonToExpireConfig/getAllScheduleDetails", Map.of()).getJSONArray("SCHEDULE_DETAILS").getJSONObject(0);
			}
			String run = ran.getString("UNIQUE_GENERATION_ID");
			JSONObject report = post(admin, "SoonToExpireConfig/getReportDetails", Map.of("UNIQUE_GENERATION_ID", run,
				"NAVIGATION_DETAILS", "{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}"));
			assertEquals("alice.brown", report.getJSONArray("REPORT_DETAILS").getJSONObject(0).getString("NAME"));
			assertEquals(1, report.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"));
		}
		finally
		{
			smtp.stop();
			Files.writeString(file, before);
			DirectoryStore.setFile(file.toFile());
		}
		post(admin, "SoonToExpireConfig/deleteSchedule", Map.of("SCHEDULE_ID", id));
		assertTrue(CommonUtil.getPersistence().get("SSPSTENotifications", (com.adventnet.ds.query.Criteria) null).isEmpty());
	}

	@Test
	void enrollmentMailGoesThroughTheMailSettings() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		GreenMail smtp = smtp();
		try
		{
			Map<String, String> manual = Map.of("SELECTED_VALUE", "-", "SELECTION_TYPE", "manual", "MODE", "0", "SUBJECT", "Please enroll", "MESSAGE", "Enroll now",
				"MAIL_ADDRESSES", "alice.brown@adssp.local,john.smith@adssp.local");
			assertEquals("adssp.common.text.mail_triggered_successfully", post(admin, "EnrollmentNotification/sendEnrollmentNotification", manual).getString("sSTATUS"));
			assertEquals(2, smtp.getReceivedMessages().length);
			assertEquals("Please enroll", smtp.getReceivedMessages()[0].getSubject());
			assertEquals("Please enroll", post(admin, "EnrollmentNotification/getNotificationDetails", Map.of()).getJSONObject("MAIL_NOTIFICATION_DETAILS").getString("SUBJECT"));
			Map<String, String> badPolicy = Map.of("SELECTED_VALUE", "abc", "SELECTION_TYPE", "policy", "MODE", "0", "SUBJECT", "s", "MESSAGE", "m");
			assertEquals("For input string: \"abc\"", post(admin, "EnrollmentNotification/sendEnrollmentNotification", badPolicy).getString("eSTATUS"));
			Map<String, String> schedule = Map.of("SCHEDULE_NAME", "Enrollment reminder", "SCHEDULE_TYPE", "daily", "TIME_OF_DAY", "9", "MAIL_SUBJECT", "s", "MAIL_CONTENT", "c",
				"PUSH_SUBJECT", "p", "PUSH_CONTENT", "c", "NOTIFY_VIA", "1", "SCHEDULED_POLICY_IDS", "[]", "NOTIFICATION_FILTER", "all");
			assertTrue(post(admin, "EnrollmentNotification/saveScheduleDetails", schedule).has("sSTATUS"));
			assertEquals("adssp_admin_policies_scheduler_soon_to_expire_scheduler_name_exist", post(admin, "EnrollmentNotification/saveScheduleDetails", schedule).getString("eSTATUS"));
			assertEquals("Enrollment reminder", post(admin, "EnrollmentNotification/getAllSchedulers", Map.of()).getJSONArray("SCHEDULERS_DETAILS").getJSONObject(0).getString("SCHEDULE_NAME"));
		}
		finally
		{
			smtp.stop();
		}
	}

	@Test
	void vpnSettingsNeedTheLicenceAndSaveBehindIt() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertTrue(post(admin, "VPNSettings/getVPNSettings", Map.of()).has("VPN_TYPE_VS_PARAM"));
		assertEquals("Some features are not part of your edition. Upgrade to use them.", post(admin, "VPNSettings/setVPNSettings", Map.of("IS_VPN_ENABLED", "true", "VPN_PROVIDER_ID", "1")).getString("eSTATUS"));
		// behind the licence check: the group-name client (type 3) saves its server, port and parameters
		JSONArray providers = VPNSettingsHandler.getVPNProviders();
		long providerId = providers.getJSONObject(2).getLong("VPN_PROVIDER_ID");
		assertEquals(3L, VPNSettingsHandler.getVPNProviderColumnValue(providerId, "VPN_TYPE"));
		assertTrue(VPNSettingsHandler.setVpnSettings(new JSONObject(Map.of("IS_VPN_ENABLED", "true", "VPN_PROVIDER_ID", String.valueOf(providerId),
			"VPN_SERVER_NAME", "vpn.adssp.local", "VPN_PORT_NO", "443", "VPN_GROUP_NAME", "staff", "VPN_CLIENT_LOCATION", "C:\\vpn\\client.exe")), 3L));
		JSONObject saved = post(admin, "VPNSettings/getVPNSettings", Map.of()).getJSONObject("VPN_PROVIDER_SETTINGS");
		assertEquals("vpn.adssp.local", saved.getString("VPN_SERVER_NAME"));
		assertEquals(443, saved.getInt("VPN_PORT_NO"));
		assertEquals("3", saved.getString("VPN_TYPE"));
		assertEquals("staff", saved.getJSONObject("VPN_PARAMS").getString("VPN_GROUP_NAME"));
		assertTrue(saved.getBoolean("IS_VPN_ENABLED"));
		assertFalse(VPNSettingsHandler.setVpnSettings(new JSONObject(Map.of("VPN_PROVIDER_ID", String.valueOf(providerId))), 9L));
	}
}
