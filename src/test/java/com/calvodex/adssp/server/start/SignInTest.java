package com.calvodex.adssp.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** F2: the seeded admin signs in and out; a wrong password, of the admin or of a directory user, is refused. */
class SignInTest
{
	@Test
	void adminSignsInAndWrongPasswordsAreRefused() throws Exception
	{
		HttpClient browser = TestServer.browser();
		HttpResponse<String> wrong = TestServer.post(browser, "/j_security_check", Map.of("j_username", "admin", "j_password", "wrong"));
		assertEquals(401, wrong.statusCode());
		HttpResponse<String> wrongDirectory = TestServer.post(browser, "/j_security_check", Map.of("j_username", "john.smith", "j_password", "wrong", "domainName", "adssp.local"));
		assertEquals(401, wrongDirectory.statusCode());

		HttpResponse<String> ok = TestServer.post(browser, "/j_security_check", Map.of("j_username", "admin", "j_password", "admin"));
		assertEquals(200, ok.statusCode(), ok.body());
		JSONObject signedIn = new JSONObject(ok.body());
		assertEquals(1L, signedIn.getLong("LOGIN_ID"));
		assertTrue(signedIn.getJSONArray("ROLES").toList().contains("Super Admin"));

		JSONObject tabs = new JSONObject(TestServer.get(browser, "/ServletAPI/header/HeaderElements/getMainTabs").body());
		assertTrue(tabs.getBoolean("IS_ADMIN_USER"));

		assertEquals(200, TestServer.get(browser, "/logout").statusCode());
		assertEquals(false, new JSONObject(TestServer.get(browser, "/ServletAPI/header/HeaderElements/getHeaderElements").body()).has("LICENSE_DETAILS"));
	}
}
