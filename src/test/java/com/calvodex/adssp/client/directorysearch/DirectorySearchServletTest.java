package com.calvodex.adssp.client.directorysearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Directory search configuration, search (refused without a licence) and stop, organization chart. */
class DirectorySearchServletTest
{
	private static JSONObject post(HttpClient c, String path, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(c, "/ServletAPI/" + path, form).body());
	}

	@Test
	void configuredSearchShowsTheOrganizationChartButSearchesOnlyWithLicence() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject profile = post(admin, "configuration/DirectorySearchConfig/getDirectorySearchConfig", Map.of()).getJSONObject("SEARCH_PROFILE");
		assertEquals("(&(objectCategory=person)(objectClass=user))", profile.getJSONObject("user").getString("OBJECT_LDAP_CRITERIA"));
		String user = "{\"IS_OBJECT_ENABLED\":\"1\",\"OBJECT_ID\":1,\"SEL_DIS_COLS_DET\":[{\"ATTRIB_ID\":1001,\"ATTRIB_LDAP_NAME\":\"displayName\",\"ATTRIB_DISP_NAME\":\"adssp.reports.column.display_name\",\"PRIORITY\":\"1\"},"
			+ "{\"ATTRIB_ID\":1004,\"ATTRIB_LDAP_NAME\":\"mail\",\"ATTRIB_DISP_NAME\":\"adssp.reports.column.email\",\"PRIORITY\":\"2\"}],"
			+ "\"SEL_SEA_CRIS_DET\":[{\"ATTRIB_ID\":1004,\"ATTRIB_LDAP_NAME\":\"mail\",\"ATTRIB_DISP_NAME\":\"Mail\",\"PRIORITY\":1},{\"ATTRIB_ID\":1,\"ATTRIB_LDAP_NAME\":\"x)(cn=*\",\"ATTRIB_DISP_NAME\":\"x\",\"PRIORITY\":2}]}";
		String none = "{\"IS_OBJECT_ENABLED\":\"0\",\"OBJECT_ID\":%d,\"SEL_DIS_COLS_DET\":[],\"SEL_SEA_CRIS_DET\":[]}";
		Map<String, String> form = new HashMap<>(Map.of("SEARCH_PROFILE_ID", "1", "IS_ENABLED", "true", "ENABLE_OU_CHART", "true", "selectedPolicy", "[]",
			"DOMAIN_VS_OUS_DETAILS", "{\"adssp.local\":[{\"DISTINGUISHED_NAME\":\"DC=adssp,DC=local\"}]}", "user", user, "contact", String.format(none, 2), "group", String.format(none, 3)));
		JSONObject saved = post(admin, "configuration/DirectorySearchConfig/updateDirectorySearchConfig", form).getJSONObject("SEARCH_PROFILE");
		JSONArray criteria = saved.getJSONObject("user").getJSONArray("SEL_SEA_CRIS_DET");
		assertEquals(1, criteria.length());
		assertEquals("(mail=%searchString%)", criteria.getJSONObject(0).getString("LDAP_CRITERIA"));

		String search = "{\"FILTER_PARAMS\":{\"action\":\"search\",\"SEARCH_STRING\":\"john\"}}";
		assertEquals("LICENSE_ISSUE", post(admin, "directorysearch/DirectorySearch/execute", Map.of("REQUEST_PARAMS", search)).getString("ERROR"));
		assertEquals(200, TestServer.postWithToken(admin, "/ServletAPI/directorysearch/DirectorySearch/stopDirSearch", Map.of()).statusCode());
		HttpClient anonymous = TestServer.browser();
		TestServer.get(anonymous, "/ServletAPI/header/HeaderElements/getHeaderElements");
		assertEquals("INVALID_ACCESS", post(anonymous, "directorysearch/DirectorySearch/execute", Map.of("REQUEST_PARAMS", search)).getString("ERROR"));

		JSONObject chart = post(admin, "directorysearch/OrganizationChart/getAllManagers", Map.of("DOMAIN_NAME", "adssp.local"));
		JSONArray managers = chart.getJSONArray("MANAGERS");
		java.util.TreeSet<String> unmanaged = new java.util.TreeSet<>();
		chart.getJSONArray("UNMANAGED_USERS").forEach(u -> unmanaged.add(((JSONObject) u).getJSONArray("name").getString(0)));
		assertEquals("[Carol Disabled]", unmanaged.toString());
		assertEquals("John Smith", managers.getJSONObject(1).getJSONArray("name").getString(0));
		assertEquals(2, managers.getJSONObject(1).getInt("DIRECT_REPORTS_COUNT"));
		String john = "CN=John Smith,OU=Sales,DC=adssp,DC=local";
		JSONArray reports = post(admin, "directorysearch/OrganizationChart/getDirectReports", Map.of("DOMAIN_NAME", "adssp.local", "MANAGER_DN", john)).getJSONArray("DATA");
		assertEquals("Alice Brown", reports.getJSONObject(0).getJSONArray("name").getString(0));
		assertEquals("John Smith", reports.getJSONObject(1).getJSONArray("manager").getString(0));
		JSONObject props = post(admin, "directorysearch/OrganizationChart/getUserProperties", Map.of("DISTINGUISHED_NAME", john));
		assertEquals("john.smith@adssp.local", props.getString("EMAIL"));
		assertEquals("John Smith", props.getJSONArray("USER_PROPS").getJSONObject(0).getString("ATTRIB_LDAP_VALUE"));
		assertEquals("adssp.directory.organization_chart.problem_loading_orgchart", post(admin, "directorysearch/OrganizationChart/getUserProperties", Map.of("DISTINGUISHED_NAME", "CN=Nobody,DC=adssp,DC=local")).getString("eSTATUS"));
	}
}
