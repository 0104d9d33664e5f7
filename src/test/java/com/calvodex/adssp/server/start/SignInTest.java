package com.calvodex.adssp.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The seeded admin signs in and out; a wrong password, of the admin or of a directory user, is refused. */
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

	/**
	 * Without sign-in only the open paths answer; a directory user (signed in without an error while his
	 * roles and self-update layout are computed) reaches his self-service but no admin area, the admin no self-service.
	 */
	@Test
	void requestsNeedTheSignInAndTheRoleOfTheirArea() throws Exception
	{
		HttpClient anonymous = TestServer.browser();
		HttpResponse<String> refused = TestServer.get(anonymous, "/ServletAPI/header/HeaderElements/getAdminLHS");
		assertEquals(403, refused.statusCode());
		assertEquals("UNAUTHENTICATED", new JSONObject(refused.body()).getString("ERROR_CODE"));
		assertEquals(403, TestServer.get(anonymous, "/api/ADSDomainAPI.do?methodToCall=getDomains").statusCode());
		TestServer.get(anonymous, "/ServletAPI/header/HeaderElements/getHeaderElements");
		assertEquals("reset", new JSONObject(TestServer.postWithToken(anonymous, "/ServletAPI/accounts/selfservice", Map.of("OPERATION", "reset")).body()).getString("OPERATION"));

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		HttpClient john;
		try
		{
			john = TestServer.signedIn("john.smith", "John@12345", "adssp.local");
		}
		finally
		{
			System.setErr(err);
		}
		assertFalse(printed.toString().contains("PolicyHandler.getAllPolicies"), "the roles of a directory user are computed with his account set");
		HttpResponse<String> rename = TestServer.postWithToken(john, "/ServletAPI/domain/DomainSettings/editDisplayName", Map.of("DOMAIN_NAME", "adssp.local", "DISPLAY_NAME", "X"));
		assertEquals(403, rename.statusCode());
		assertEquals("UNAUTHORISED", new JSONObject(rename.body()).getString("ERROR_CODE"));
		HttpResponse<String> own = TestServer.postWithToken(john, "/ServletAPI/selfservice/ChangePassword/getChangePasswordProps", Map.of());
		assertEquals(200, own.statusCode(), own.body());

		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals(200, TestServer.get(admin, "/ServletAPI/header/HeaderElements/getAdminLHS").statusCode());
		assertEquals(403, TestServer.postWithToken(admin, "/ServletAPI/selfservice/ChangePassword/getChangePasswordProps", Map.of()).statusCode());
		TestServer.get(admin, "/logout");
		assertEquals(403, TestServer.get(admin, "/ServletAPI/header/HeaderElements/getAdminLHS").statusCode());
	}
}
