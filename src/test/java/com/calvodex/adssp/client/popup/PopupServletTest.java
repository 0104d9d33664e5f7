package com.calvodex.adssp.client.popup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The OU and group pickers and the OU tree. */
class PopupServletTest
{
	private static JSONObject picker(HttpClient admin, String domain, String type, String nav, String sort, String search, String selectedOus) throws Exception
	{
		Map<String, String> form = new HashMap<>(Map.of("DOMAIN_NAME", domain, "REQUEST_OBJ_TYPE", type, "NAVIGATION_DETAILS", nav, "SORTING_DETAILS", sort,
			"SEARCH_DETAILS", search, "DOMAIN_VS_OUS", selectedOus, "DOMAIN_VS_GROUPS", "{}", "DOMAIN_VS_USERS", "{}"));
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/popup/Popup/getGroupAndOu", form).body());
	}

	@Test
	void pickersListSortPageAndMarkTheSelectedObjects() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject ous = picker(admin, "adssp.local", "OU", "{}", "{}", "{}", "{\"adssp.local\":[\"ou=sales,dc=adssp,dc=local\"]}");
		JSONArray data = ous.getJSONArray("DATA");
		assertEquals(2, data.length());
		assertEquals("IT", data.getJSONObject(0).getString("NAME"));
		assertEquals(false, data.getJSONObject(0).getBoolean("IS_SELECTED"));
		assertEquals(true, data.getJSONObject(1).getBoolean("IS_SELECTED"));

		JSONObject groups = picker(admin, "no.such.domain", "GROUP", "{\"START_COUNT\":2,\"RECORDS_PER_PAGE\":2}", "{\"DISPLAY_NAME\":false}", "{\"DISPLAY_NAME\":\"DOMAIN\"}", "{}");
		assertEquals(2, groups.getJSONObject("NAVIGATION_DETAILS").getInt("TOTAL_COUNT"));
		assertEquals("Domain Admins", groups.getJSONArray("DATA").getJSONObject(0).getString("DISPLAY_NAME"));
		assertEquals("adssp.local", groups.getJSONArray("DATA").getJSONObject(0).getString("DOMAIN_NAME"));
	}

	@Test
	void treeShowsTheDomainThenTheOusUnderANode() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONArray root = new JSONArray(TestServer.postWithToken(admin, "/ServletAPI/popup/Popup/getTreeViewOu", Map.of("id", "#", "domainDetails", "{\"DOMAIN_NAME\":\"branch.adssp.local\"}")).body());
		assertEquals("DC=branch,DC=adssp,DC=local", root.getJSONObject(0).getString("id"));
		assertTrue(root.getJSONObject(0).getBoolean("children"));
		JSONArray level = new JSONArray(TestServer.postWithToken(admin, "/ServletAPI/popup/Popup/getTreeViewOu", Map.of("id", "DC=branch,DC=adssp,DC=local", "domainDetails", "{\"DOMAIN_NAME\":\"branch.adssp.local\"}")).body());
		assertEquals(2, level.length());
		assertEquals("adssp.common.text.unexpected_error", new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/popup/Popup/getTreeViewOu", Map.of("id", "#", "domainDetails", "x")).body()).getString("eSTATUS"));
	}
}
