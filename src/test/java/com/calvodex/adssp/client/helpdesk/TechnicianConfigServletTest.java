package com.calvodex.adssp.client.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A product technician is added once, signs in with a reset password, and is deleted; the signed-in admin cannot delete itself. */
class TechnicianConfigServletTest
{
	private static final String OWN = com.calvodex.adssp.server.authentication.ADSSPRoleHandler.ADSSP_AUTHENTICATION;

	private static JSONObject post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/helpdesk/TechnicianConfig/" + method, form).body());
	}

	private static List<String> names(JSONObject list)
	{
		List<String> names = new ArrayList<>();
		JSONArray all = list.getJSONArray("TECHNICIAN_DETAIL");
		for (int i = 0; i < all.length(); i++)
		{
			names.add(all.getJSONObject(i).getString("NAME"));
		}
		return names;
	}

	@Test
	void technicianLifecycle() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Map<String, String> add = Map.of("DOMAIN_NAME", OWN, "ROLE_ID", "2", "LOGIN_NAME", "helper1", "PASSWORD", "Helper123");
		assertEquals("adssp.configuration.tech_success_user_created", post(admin, "addTechnician", add).getString("sSTATUS"));
		JSONObject twice = post(admin, "addTechnician", add);
		assertEquals("adssp.configuration.technician.user_account_exist", twice.getString("eSTATUS"));
		JSONObject helper = twice.getJSONArray("TECHNICIAN_DETAIL").getJSONObject(names(twice).indexOf("helper1"));
		String id = String.valueOf(helper.getLong("LOGIN_ID"));
		assertEquals("Operator", helper.getString("ADMP_ROLE_NAME"));
		post(admin, "resetPassword", Map.of("LOGIN_ID", id, "NEW_PASSWORD", "NewHelper1"));
		TestServer.signedIn("helper1", "NewHelper1", null);
		assertEquals("adssp.config.tech.error_cannot_delete_logon_user", post(admin, "deleteTechnician", Map.of("TECHNICIAN_TYPE", "TECHNICIAN_USER", "DOMAIN_NAME", OWN, "LOGIN_ID", "1")).getString("eSTATUS"));
		post(admin, "deleteTechnician", Map.of("TECHNICIAN_TYPE", "TECHNICIAN_USER", "DOMAIN_NAME", OWN, "LOGIN_ID", id));
		assertEquals(false, names(post(admin, "getTechnicians", Map.of())).contains("helper1"));
	}

	@Test
	void searchFromALaterPageAnswersTheFirstPageOfMatches() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		for (int i = 0; i < 10; i++)
		{
			post(admin, "addTechnician", Map.of("DOMAIN_NAME", OWN, "ROLE_ID", "2", "LOGIN_NAME", "pager" + i, "PASSWORD", "Pager1234"));
		}
		post(admin, "getTechnicians", Map.of());
		assertEquals(2, post(admin, "getTechnicians", Map.of("PAGE_SIZE", "10", "SHOW_NEXT", "true")).getInt("CURRENT_PAGE"));
		String search = "{\"NAME\":\"pager3\",\"ADMP_ROLE_ID\":\"\",\"DOMAINNAME\":\"\",\"TECHNICIAN_TYPE\":\"\"}";
		assertEquals(List.of("pager3"), names(post(admin, "getTechnicians", Map.of("PAGE_SIZE", "10", "SEARCH_STRING", search))));
	}
}
