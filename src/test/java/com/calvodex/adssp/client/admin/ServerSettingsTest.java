package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.common.server.sms.SMSGatewayStandIn;
import com.calvodex.adssp.server.mail.MailServerHandler;
import com.calvodex.adssp.server.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Mail server settings and test mail (GreenMail), SMS settings and test SMS (gateway stand-in), mail and mobile attributes. */
class ServerSettingsTest
{
	private static JSONObject post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/admin/ServerSettings/" + method, form).body());
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@Test
	void testMailGoesToTheMailServerOfTheSettingsAndAnUnreachableOneIsReported() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		int port = freePort();
		String settings = "{\"SERVER_NAME\":\"127.0.0.1\",\"PORT\":\"%d\",\"FROM_MAIL_ID\":\"portal@adssp.local\",\"ADMIN_MAIL_ID\":\"helpdesk@adssp.local\",\"CONNECTION_SECURITY_ID\":0}";
		assertEquals("Connection refused", post(admin, "sendTestMail", Map.of("MAIL_SETTINGS", String.format(settings, port))).getString("eSTATUS"));
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.start();
		try
		{
			assertTrue(post(admin, "sendTestMail", Map.of("MAIL_SETTINGS", String.format(settings, port))).has("sSTATUS"));
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("helpdesk@adssp.local", received[0].getAllRecipients()[0].toString());
			assertEquals("127.0.0.1", post(admin, "getMailSettings", Map.of()).getJSONObject("MAIL_SETTINGS").getString("SERVER_NAME"));
		}
		finally
		{
			smtp.stop();
		}
	}

	/** Mail settings saved as they were read back (the stored password comes back blank) count as unchanged. */
	@Test
	void mailSettingsSavedAsReadBackAreUnchanged() throws Exception
	{
		JSONObject saved = new JSONObject("{\"SERVER_NAME\":\"127.0.0.1\",\"PORT\":\"25\",\"USER_NAME\":\"mailer\",\"PASSWORD\":\"Mailer123\"}");
		assertFalse(MailServerHandler.checkForChanges(saved, new JSONObject(saved.toString()).put("PASSWORD", "")));
	}

	@Test
	void testSmsGoesToTheGatewayOfTheSettingsWhichAreThenSaved() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String settings = "{\"SELECTED_PROVIDER\":\"Custom\",\"API_SETTINGS\":{\"API_TYPE\":\"HTTP\",\"API_ID\":\"a1\",\"USER_NAME\":\"u\",\"PASSWORD\":\"p\",\"ACCESS_PARAM\":{\"CUSTOM_SMS_TYPE\":\"HTTP\",\"URL\":\"http://127.0.0.1:%d/send\"}}}";
		int closed = freePort();
		assertEquals("Connection refused", post(admin, "sendTestSMS", Map.of("SMS_SETTINGS", String.format(settings, closed), "TEST_MOBILE_NO", "5551234", "TEST_SMS_CONTENT", "hello")).getString("eSTATUS"));
		SMSGatewayStandIn gateway = new SMSGatewayStandIn(0);
		try
		{
			JSONObject sent = post(admin, "sendTestSMS", Map.of("SMS_SETTINGS", String.format(settings, gateway.getPort()), "TEST_MOBILE_NO", "5551234", "TEST_SMS_CONTENT", "hello"));
			assertEquals("adssp.admin.server_settings.test_sms_sent_success", sent.getString("sSTATUS"));
			assertEquals(Map.of("to", "5551234", "message", "hello", "user", "u", "password", "p", "api_id", "a1"), gateway.received.get(0));
			assertEquals("Custom", post(admin, "getSMSSettings", Map.of()).getString("SELECTED_PROVIDER"));
			assertEquals("The settings could not be saved.", post(admin, "setSMSSettings", Map.of("SMS_SETTINGS", "{\"SELECTED_PROVIDER\":\"Nosuch\",\"API_SETTINGS\":{\"API_TYPE\":\"HTTP\"}}")).getString("eSTATUS"));
		}
		finally
		{
			gateway.stop();
		}
	}

	@Test
	void mailAttributesAreAddedOncePerDomainAndABadIdIsRefused() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Map<String, String> add = Map.of("ACTION", "addAttribute", "DOMAIN_NAME", "adssp.local", "ATTRIBUTE_TYPE", "MAIL", "ATTRIBUTE_NAME", "otherMailbox");
		post(admin, "alterMailMobileAttributes", add);
		JSONObject again = post(admin, "alterMailMobileAttributes", add);
		assertEquals(2, again.getJSONObject("MAIL_MOB_ATTRIBUTES").getJSONArray("mail").length());
		assertEquals("adssp.admin.server.save_error", post(admin, "alterMailMobileAttributes", Map.of("ACTION", "delAttribute", "ATTRIBUTE_ID", "x")).getString("eSTATUS"));
		assertTrue(post(admin, "getMailMobileAttributes", Map.of()).getJSONObject("MAIL_ATTRIBUTES").has("adssp.local"));
	}

	/** A domain left without mail and mobile attributes gets the first one that is added. */
	@Test
	void theFirstAttributeOfADomainWithoutAttributesIsAdded() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals("adssp.admin.server.saved_success", post(admin, "setMailMobileAttributes", Map.of("ATTRIBUTE_DETAILS", "{\"branch.adssp.local\":{}}", "CHANGED_DOMAINS", "[]")).getString("sSTATUS"));
		try
		{
			JSONObject added = post(admin, "alterMailMobileAttributes", Map.of("ACTION", "addAttribute", "DOMAIN_NAME", "branch.adssp.local", "ATTRIBUTE_TYPE", "MAIL", "ATTRIBUTE_NAME", "mail"));
			assertEquals(1, added.getJSONObject("MAIL_MOB_ATTRIBUTES").getJSONArray("mail").length(), added.toString());
		}
		finally
		{
			// the seeded attributes of the domain again
			try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement del = c.prepareStatement("DELETE FROM SSPSecondaryAttributes WHERE DOMAIN_NAME = ?");
				PreparedStatement add = c.prepareStatement("INSERT INTO SSPSecondaryAttributes (ORDER_ID, IS_ENABLED, DOMAIN_NAME, ATTRIBUTE_TYPE, ATTRIBUTE_NAME, IS_PREDEFINED) VALUES (1, true, ?, ?, ?, true)"))
			{
				del.setString(1, "branch.adssp.local");
				del.executeUpdate();
				for (String type : new String[] {"MAIL", "MOBILE"})
				{
					add.setString(1, "branch.adssp.local");
					add.setString(2, type);
					add.setString(3, type.toLowerCase());
					add.executeUpdate();
				}
			}
		}
	}
}
