package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Logon settings and login attributes, NTLM and SAML single sign-on, mobile app settings, IP restriction (refusing other addresses) and disclaimer. */
class LogonSettingsServletTest
{
	private static String post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return TestServer.postWithToken(admin, "/ServletAPI/admin/LogonSettings/" + method, form).body();
	}

	private static JSONObject json(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(post(admin, method, form));
	}

	@Test
	void logonSettingsAreSavedWithTheirCaptchaRule() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String form = "{\"hideAdminDiv\":false,\"IP_RESTRICT_CHECKED\":false,\"SingleSignOn\":false,\"showDomainBox\":true,\"selectDomainOption\":false,\"SHOW_CAPTCHA_LOGIN_PAGE\":true,"
			+ "\"SHOW_CAPTCHA_RUL_PAGE\":false,\"HIDE_DU_HELP\":false,\"HIDE_MACCESS_BUTTON\":false,\"otherLoginAttributes\":false,\"audioCaptcha\":false}";
		Map<String, String> settings = Map.of("FORM_ELEMENTS", form, "DOMAIN_SHOW_STATUS", "[{\"DOMAIN_NAME\":\"adssp.local\",\"DISPLAY_STATUS\":true}]",
			"LOGIN_ATTRIBUTES", "[]", "CAPTCHA_DETAILS", "{\"IS_ENABLED\":true,\"MAX_INVALID_LOGIN\":3,\"TIME_TO_RESET\":10}");
		assertEquals("adssp.common.text.success_update", json(admin, "setLogonSettings", settings).getString("sSTATUS"));
		JSONObject saved = json(admin, "getLogonSettings", Map.of());
		assertEquals(3, saved.getJSONObject("CAPTCHA_DETAILS").getInt("MAX_INVALID_LOGIN"));
		assertEquals(true, saved.getJSONObject("FORM_ELEMENTS").getBoolean("SHOW_CAPTCHA_LOGIN_PAGE"));
		assertTrue(json(admin, "setLogonSettings", Map.of("FORM_ELEMENTS", "{}")).has("eSTATUS"));
		JSONObject added = json(admin, "addCustomLoginAttribute", Map.of("LOGIN_ATTRIBUTE", "{\"LDAP_NAME\":\"employeeID\",\"ENABLE_STATUS\":true,\"PREDEFINED\":false}"));
		assertEquals("employeeID", added.getJSONArray("LOGIN_ATTRIBUTES").getJSONObject(0).getString("LDAP_NAME"));
	}

	@Test
	void severalNewLoginAttributesAreAllSaved() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject read = json(admin, "getLogonSettings", Map.of());
		read.getJSONObject("FORM_ELEMENTS").remove("ENABLE_USER_DISCLAIMER");
		String attributes = "[{\"LDAP_NAME\":\"mail\",\"ENABLE_STATUS\":false,\"PREDEFINED\":true},{\"LDAP_NAME\":\"userPrincipalName\",\"ENABLE_STATUS\":false,\"PREDEFINED\":true}]";
		assertEquals("adssp.common.text.success_update", json(admin, "setLogonSettings", Map.of("FORM_ELEMENTS", read.getJSONObject("FORM_ELEMENTS").toString(),
			"DOMAIN_SHOW_STATUS", "[]", "LOGIN_ATTRIBUTES", attributes, "CAPTCHA_DETAILS", read.getJSONObject("CAPTCHA_DETAILS").toString())).getString("sSTATUS"));
		String saved = json(admin, "getLogonSettings", Map.of()).getJSONArray("LOGIN_ATTRIBUTES").toString();
		assertTrue(saved.contains("\"mail\"") && saved.contains("\"userPrincipalName\""), saved);
	}

	@Test
	void ntlmIsSetPerDomainAndSpMetadataIsServed() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertTrue(json(admin, "changeNTLMStatus", Map.of("IS_ENABLED", "true")).has("eSTATUS"));
		JSONObject saved = json(admin, "saveNTLMSSOConfig", Map.of("NTLM_SSO_PROPS", "{\"DOMAIN_NAME\":\"adssp.local\",\"COMPUTER_NAME\":\"SSPNTLM\",\"COMPUTER_PASSWORD\":\"pw\"}"));
		JSONObject domain = saved.getJSONArray("NTLM_SSO_PROPS").getJSONObject(0);
		assertEquals(true, domain.getBoolean("NTLM_ENABLED"));
		assertEquals(false, domain.has("COMPUTER_PASSWORD"));
		assertEquals(false, json(admin, "changeNTLMStatus", Map.of("DOMAIN_NAME", "adssp.local", "IS_ENABLED", "false")).getJSONArray("NTLM_SSO_PROPS").getJSONObject(0).getBoolean("NTLM_ENABLED"));
		assertTrue(post(admin, "downloadSPMetadata", Map.of()).contains("EntityDescriptor"));
	}

	@Test
	void mobileSettingsAreResetToTheDefaultHomeButtons() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject reset = json(admin, "resetMobileSettings", Map.of("DOMAIN_SHOW_STATUS", "[{\"DOMAIN_NAME\":\"adssp.local\"}]"));
		assertEquals("adssp.common.text.success_update", reset.getString("sSTATUS"));
		assertEquals(7, reset.getJSONObject("MOBILE_SETTINGS").getJSONArray("HOME_VIEW_PROPERTIES").length());
	}

	@Test
	void ipRestrictionTakesOnlyValidAddressesAndDisclaimerIsSaved() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals("ads.admin.iprestriction.invalid_ip", json(admin, "setIPRestrictionSettings", Map.of("ipDetails", "{\"IP_ADDRESS\":{\"uniqueAddress\":[\"10.0.0.500\"],\"ipRange\":[]}}")).getString("eSTATUS"));
		assertTrue(json(admin, "setIPRestrictionSettings", Map.of("ipDetails", "{\"IP_ADDRESS\":{\"uniqueAddress\":[\"10.0.0.5\"],\"ipRange\":[{\"FROM\":\"192.168.1.1\",\"TO\":\"192.168.1.9\"}]}}")).has("sSTATUS"));
		assertEquals("10.0.0.5", json(admin, "getLogonSettings", Map.of()).getJSONObject("IP_RESTRICT_DETAILS").getJSONArray("uniqueAddress").getString(0));
		assertTrue(json(admin, "setUserDisclaimerSettings", Map.of("USER_DISCLAIMER_DETAILS", "{\"USER_DISCLAIMER_TITLE\":\"Notice\"}")).has("eSTATUS"));
		assertTrue(json(admin, "setUserDisclaimerSettings", Map.of("USER_DISCLAIMER_DETAILS",
			"{\"USER_DISCLAIMER_TITLE\":\"Notice\",\"USER_DISCLAIMER_CONTENT\":\"Authorised use only\",\"USER_DISCLAIMER_CHKBOX_CONTENT\":\"I agree\"}")).has("sSTATUS"));
		assertEquals("Notice", json(admin, "getLogonSettings", Map.of()).getJSONObject("USER_DISCLAIMER_DETAILS").getString("USER_DISCLAIMER_TITLE"));
		json(admin, "enableDisableHtmlCustomize", Map.of("HTML_CUSTOMIZATION_ENABLED", "true"));
		assertEquals(true, json(admin, "getLogonSettings", Map.of()).getBoolean("HTML_CUSTOMIZATION_ENABLED"));
	}

	@Test
	void ipRestrictionRefusesAddressesOutsideTheAllowedOnes() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String form = "{\"hideAdminDiv\":false,\"IP_RESTRICT_CHECKED\":true,\"SingleSignOn\":false,\"showDomainBox\":true,\"selectDomainOption\":false,\"SHOW_CAPTCHA_LOGIN_PAGE\":false,"
			+ "\"SHOW_CAPTCHA_RUL_PAGE\":false,\"HIDE_DU_HELP\":false,\"HIDE_MACCESS_BUTTON\":false,\"otherLoginAttributes\":false,\"audioCaptcha\":false}";
		try
		{
			assertTrue(json(admin, "setIPRestrictionSettings", Map.of("ipDetails", "{\"IP_ADDRESS\":{\"uniqueAddress\":[\"10.1.1.1\"],\"ipRange\":[]}}")).has("sSTATUS"));
			json(admin, "setLogonSettings", Map.of("FORM_ELEMENTS", form, "DOMAIN_SHOW_STATUS", "[]", "LOGIN_ATTRIBUTES", "[]", "CAPTCHA_DETAILS", "{}"));
			HttpResponse<String> refused = TestServer.get(admin, "/ServletAPI/header/HeaderElements/getAdminLHS");
			assertEquals(403, refused.statusCode());
			assertEquals("IP_RESTRICTED", new JSONObject(refused.body()).getString("ERROR_CODE"));
			IPRestrictionHandler.saveSettings(new JSONObject("{\"IP_ADDRESS\":{\"uniqueAddress\":[\"10.1.1.1\"],\"ipRange\":[{\"FROM\":\"127.0.0.0\",\"TO\":\"127.0.0.9\"}]}}"));
			assertEquals(200, TestServer.get(admin, "/ServletAPI/header/HeaderElements/getAdminLHS").statusCode());
		}
		finally
		{
			ADSSPPersUtil.updateSyMParameter("IP_RESTRICT_CHECKED", "false");
		}
	}
}
