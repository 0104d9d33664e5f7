package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Admin password change, personal settings with their format checks, and restoring the defaults. */
class PersonalizeServletTest
{
	private static JSONObject post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/admin/Personalize/" + method, form).body());
	}

	@Test
	void adminPasswordChangesOnlyWithTheRightOldPassword() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertTrue(post(admin, "changePassword", Map.of("OLD_PASSWORD", "wrong", "NEW_PASSWORD", "Secret12")).has("eSTATUS"));
		assertTrue(post(admin, "changePassword", Map.of("OLD_PASSWORD", "admin", "NEW_PASSWORD", "Secret12")).has("sSTATUS"));
		TestServer.signedIn("admin", "Secret12", null);
		assertTrue(post(admin, "changePassword", Map.of("OLD_PASSWORD", "Secret12", "NEW_PASSWORD", "admin")).has("sSTATUS"));
	}

	@Test
	void settingsAreCheckedSavedAndRestored() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String settings = "{\"TITLE\":\"Portal\",\"EDIT_PWD_POLICY\":\"true\",\"TIME_ZONE\":\"Europe/Paris\",\"DATE_FORMAT\":\"%s\",\"TIME_FORMAT\":\"HH:mm:ss\",\"THEME_COLOR\":\"blue\",\"LOCALE_ID\":\"1\"}";
		assertTrue(post(admin, "setPersonalizeSettings", Map.of("PERSONALIZE_SETTINGS", String.format(settings, "dd.MM.yy"))).has("eSTATUS"));
		assertTrue(post(admin, "setPersonalizeSettings", Map.of("PERSONALIZE_SETTINGS", String.format(settings, "dd/MM/yyyy"))).has("sSTATUS"));
		JSONObject saved = post(admin, "getPersonalizeSettings", Map.of());
		assertEquals("Europe/Paris", saved.getString("TIME_ZONE"));
		assertEquals("dd/MM/yyyy", saved.getString("DATE_FORMAT"));
		JSONObject restored = post(admin, "restoreDefaults", Map.of("IS_LANG_MODIFIED", "false")).getJSONObject("PERSONALIZE_DATA");
		assertEquals("yyyy/MM/dd", restored.getString("DATE_FORMAT"));
		assertEquals("424f56", restored.getString("THEME_COLOR"));
		assertEquals("false", restored.getString("EDIT_PWD_POLICY"));
	}
}
