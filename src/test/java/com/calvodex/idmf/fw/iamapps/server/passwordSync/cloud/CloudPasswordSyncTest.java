package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adssp.TestDB;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.google.GoogleHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.servicenow.ServiceNowHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zendesk.ZendeskHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A password change in a cloud application reaches the stand-in; wrong admin credentials give the handler's error. */
class CloudPasswordSyncTest
{
	static CloudAppStandIn cloud;

	@BeforeAll
	static void start() throws Exception
	{
		TestDB.create();
		cloud = new CloudAppStandIn(0);
		String base = "http://127.0.0.1:" + cloud.getPort();
		for (String app : new String[]{"zendesk", "servicenow"})
		{
			System.setProperty("adssp.cloud." + app + ".url", base);
		}
		System.setProperty("adssp.cloud.google.url", base + "/");
		System.setProperty("adssp.cloud.google.tokenurl", base + "/token");
		cloud.accounts.put("admin@acme.com", "Admin@123");
		cloud.accounts.put("john.smith@acme.com", "Old@12345");
		cloud.accounts.put("sync@acme.iam.example", "");
	}

	@AfterAll
	static void stop()
	{
		cloud.stop();
	}

	static JSONObject change(PasswordSynchronizer handler, String adminPassword, JSONObject more) throws Exception
	{
		cloud.accounts.put("john.smith@acme.com", "Old@12345");
		JSONObject details = new JSONObject().put("DOMAIN_NAME", "acme").put("USER_NAME", "admin@acme.com").put("PASSWORD", adminPassword)
			.put("END_USER_NAME", "john.smith@acme.com").put("MAPPED_APP_ATTRIBUTE", "email").put("NEW_PASSWORD", "New@12345");
		for (String key : JSONObject.getNames(more) == null ? new String[0] : JSONObject.getNames(more))
		{
			details.put(key, more.get(key));
		}
		handler.changePassword(details);
		return handler.getStatus();
	}

	@Test
	void zendesk() throws Exception
	{
		assertEquals("idm.nonad.pwdsync.zendesk.password_change_success_message", change(new ZendeskHandler(), "Admin@123", new JSONObject()).get("DISPLAY_MESSAGE"));
		assertEquals("New@12345", cloud.accounts.get("john.smith@acme.com"));
		assertEquals("idm.nonad.pwdsync.zendesk.access_denied_message", change(new ZendeskHandler(), "wrong", new JSONObject()).get("DISPLAY_MESSAGE"));
		assertEquals("Old@12345", cloud.accounts.get("john.smith@acme.com"));
	}

	@Test
	void serviceNow() throws Exception
	{
		assertEquals("idm.nonad.pwdsync.servicenow.password_change_success", change(new ServiceNowHandler(), "Admin@123", new JSONObject()).get("DISPLAY_MESSAGE"));
		assertEquals("New@12345", cloud.accounts.get("john.smith@acme.com"));
		assertEquals("Error 00007", change(new ServiceNowHandler(), "wrong", new JSONObject()).get("DISPLAY_MESSAGE"));
		assertEquals("Old@12345", cloud.accounts.get("john.smith@acme.com"));
	}

	@Test
	void serviceNowKeepsAPasswordBeyondAscii() throws Exception
	{
		assertEquals("idm.nonad.pwdsync.servicenow.password_change_success", change(new ServiceNowHandler(), "Admin@123", new JSONObject().put("NEW_PASSWORD", "Grüße@12345")).get("DISPLAY_MESSAGE"));
		assertEquals("Grüße@12345", cloud.accounts.get("john.smith@acme.com"));
	}

	@Test
	void google() throws Exception
	{
		Path p12 = Files.createTempDirectory("p12").resolve("key.p12");
		new ProcessBuilder("keytool", "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", p12.toString(),
			"-storepass", "notasecret", "-keypass", "notasecret", "-dname", "CN=sync").inheritIO().start().waitFor();
		JSONObject key = new JSONObject().put("P12_KEY", "data:application/x-pkcs12;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(p12)));
		assertEquals("idm.nonad.pwdsync.google.password_change_success_message",
			change(new GoogleHandler(), "", new JSONObject(key.toString()).put("SERVICE_ACC_EMAIL", "sync@acme.iam.example")).get("DISPLAY_MESSAGE"));
		assertEquals("New@12345", cloud.accounts.get("john.smith@acme.com"));
		assertEquals("idm.nonad.pwdsync.google.reset_internal_error_message",
			change(new GoogleHandler(), "", key.put("SERVICE_ACC_EMAIL", "other@acme.iam.example")).get("DISPLAY_MESSAGE"));
		assertEquals("Old@12345", cloud.accounts.get("john.smith@acme.com"));
	}
}
