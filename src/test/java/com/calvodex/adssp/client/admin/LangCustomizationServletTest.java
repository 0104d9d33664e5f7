package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.ads.fw.i18n.I18N;
import com.adventnet.sym.adsm.common.server.metracker.METrackScheduler;

import java.net.http.HttpClient;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Texts are searched, customized (only known keys, not empty), shown customized by the bundles and the product's texts, counted in the usage figures, and reset. */
class LangCustomizationServletTest
{
	private static String post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return TestServer.postWithToken(admin, "/ServletAPI/admin/LangCustomization/" + method, form).body();
	}

	@Test
	void textIsCustomizedAndReset() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String key = "ads.restapi.error.unknown_error", path = "adssp/ApplicationResources";
		long modified = (Long) METrackScheduler.getUsageData().get("LAN_CUS_MODIFIED_COUNT");
		JSONArray found = new JSONArray(post(admin, "getResources", Map.of("SEARCH_QUERY", "could not be completed", "LOCALE_ID", "1")));
		assertEquals(key, found.getJSONObject(0).getString("KEY"));
		assertTrue(new JSONObject(post(admin, "modify", Map.of("KEY", "no.such.key", "VALUE", "x", "PATH", path, "LOCALE_ID", "1"))).has("eSTATUS"));
		assertTrue(new JSONObject(post(admin, "modify", Map.of("KEY", key, "VALUE", " ", "PATH", path, "LOCALE_ID", "1"))).has("eSTATUS"));
		try
		{
			assertTrue(new JSONObject(post(admin, "modify", Map.of("KEY", key, "VALUE", "Something went wrong.", "PATH", path, "LOCALE_ID", "1"))).has("sSTATUS"));
			assertEquals("Something went wrong.", I18N.getInstance().getBundle(Locale.US).getString(key));
			assertEquals("Something went wrong.", new JSONObject(TestServer.get(admin, "/ServletAPI/i18n/I18NLoader/getI18NKeys").body()).getString(key));
			// the usage figures count each customization request
			assertEquals(modified + 3, METrackScheduler.getUsageData().get("LAN_CUS_MODIFIED_COUNT"));
			assertEquals(1, new JSONObject(post(admin, "getInitValues", Map.of("SEARCH_QUERY", "x", "LOCALE_ID", "1"))).getInt("modifiedCount"));
			assertEquals("The request could not be completed.", new JSONObject(post(admin, "getParentText", Map.of("KEY", key, "PATH", path, "LOCALE_ID", "1"))).getString("to_be_replaced"));
			assertTrue(new JSONObject(post(admin, "reset", Map.of("KEY", key, "PATH", path, "LOCALE_ID", "1"))).has("sSTATUS"));
			assertTrue(new JSONObject(post(admin, "reset", Map.of("KEY", key, "PATH", path, "LOCALE_ID", "1"))).has("eSTATUS"));
		}
		finally
		{
			post(admin, "resetAll", Map.of("LOCALE_ID", "1"));
		}
		assertEquals("The request could not be completed.", I18N.getInstance().getBundle(Locale.US).getString(key));
		assertEquals("The request could not be completed.", new JSONObject(TestServer.get(admin, "/ServletAPI/i18n/I18NLoader/getI18NKeys").body()).getString(key));
	}

	/** The result count is the one of the asked locale and query, not of the last search made. */
	@Test
	void resultCountIsThatOfTheQuery() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		int found = new JSONArray(post(admin, "getResources", Map.of("SEARCH_QUERY", "could not be completed", "LOCALE_ID", "1"))).length();
		assertTrue(new JSONArray(post(admin, "getResources", Map.of("SEARCH_QUERY", "password", "LOCALE_ID", "1"))).length() != found);
		assertEquals(found, new JSONObject(post(admin, "getInitValues", Map.of("SEARCH_QUERY", "could not be completed", "LOCALE_ID", "1"))).getInt("resultCount"));
	}
}
