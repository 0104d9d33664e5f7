package com.calvodex.idmf.fw.iamapps.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest;
import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An application is configured, assigned to a policy and its accounts mapped through the admin's application calls. */
class IDMAppsAPITest
{
	static JSONObject call(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/admin/IDMApps/" + method, form).body());
	}

	static String config(String port)
	{
		return "{\"attributes\":{\"APPLICATION_NAME\":\"API PostgreSQL\",\"IS_CUSTOM_APP\":false,\"MODULES\":2,\"HOST_NAME\":\"127.0.0.1\",\"PORT_NO\":\"" + port
			+ "\",\"DATABASE_NAME\":\"postgres\",\"USER_NAME\":\"postgres\",\"PASSWORD\":\"x\"},\"relationships\":{\"APP\":{\"data\":{\"type\":\"idmapp\",\"id\":1}}}}";
	}

	@Test
	void localPostgreSQLIsConfiguredAssignedAndMapped() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		// the connection is checked before anything is saved
		assertTrue(call(admin, "updateIDMAppConfigDetails", Map.of("data", config("1"))).toString().contains("idm.nonad.pwdsync.postgres.error.host_port"));
		assertFalse(call(admin, "getIDMAppConfigDetails", Map.of()).toString().contains("API PostgreSQL"));

		JSONObject saved = call(admin, "updateIDMAppConfigDetails", Map.of("data", config("5432"))).getJSONObject("data");
		long id = saved.getLong("id");
		assertEquals("Password Sync", saved.getJSONObject("attributes").getString("SELECTED_MODULES_DISPLAY_NAME"));

		long policy = PasswordSelfServiceResultTest.newPolicy("Applications API policy");
		String selected = "{\"id\":" + id + "}";
		JSONObject assigned = call(admin, "assignEntityDetails", Map.of("data", selected, "ENTITY_TYPE", "POLICY", "SELECTED_ENTITY_IDS", "[" + policy + "]"));
		assertEquals(1, assigned.getJSONObject("data").getJSONObject("attributes").getInt("MAPPED_FOR_POLICY_COUNT"));
		assertEquals(policy, call(admin, "getEntityMappingDetails", Map.of("APP_CONFIG_ID", "" + id, "ENTITY_TYPE", "POLICY", "DATA_MAPPED_FOR", "ASSIGNED_DATA"))
			.getJSONArray("data").getJSONObject(0).getLong("id"));
		assertEquals(new org.json.JSONArray().put(id).toString(), com.adventnet.sym.adsm.common.server.configuration.PasswordSyncHandler.getHostList(policy).toString());

		TestServer.postWithToken(admin, "/ServletAPI/admin/IDMApps/updateAccountMappingDetails", Map.of("data", "{\"id\":1,\"attributes\":{\"CONFIG_ID\":" + id
			+ ",\"SELECTED_DIR_ATTRIBUTES\":[{\"ATTRIBUTE_NAME\":\"userPrincipalName\",\"PRIORITY\":1}],\"SELECTED_APP_ATTRIBUTE\":\"username\",\"IS_AUTO_LINK_ENABLED\":false,\"INCLUDE_DOMAIN_NAME\":false}}"));
		JSONObject mapping = call(admin, "getAccountMappingDetails", Map.of("CONFIG_ID", "" + id, "APP_ID", "1")).getJSONArray("data").getJSONObject(0).getJSONObject("attributes");
		assertEquals("userPrincipalName", mapping.getJSONArray("SELECTED_DIR_ATTRIBUTES").getJSONObject(0).getString("ATTRIBUTE_NAME"));
		assertEquals("username", mapping.getString("SELECTED_APP_ATTRIBUTE"));
		assertEquals(false, mapping.getBoolean("INCLUDE_DOMAIN_NAME"));
		assertTrue(call(admin, "getAdvConfigDetails", Map.of("APP_ID", "1")).getJSONObject("data").getJSONObject("attributes").getJSONObject("DIR_ATTRIBUTES_LIST").getJSONObject("1").has("userPrincipalName"));
	}
}
