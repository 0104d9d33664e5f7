package com.calvodex.adssp.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Custom attributes, each a column of ADSMUserCustomDetails with its attribute row and self-update action. */
class CustomAttributesServletTest
{
	private static JSONObject post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/common/CustomAttributes/" + method, form).body());
	}

	private static boolean hasColumn(String column)
	{
		MetaDataUtil.removeTableDefinition("ADSMUserCustomDetails");
		return MetaDataUtil.getTableDefinitionByName("ADSMUserCustomDetails").getColumnDefinitionByName(column) != null;
	}

	@Test
	void attributesAreAddedUpdatedAndDeletedWithTheirColumn() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject added = post(admin, "addAttribute", Map.of("LDAP_NAME", "extensionAttribute1", "DATA_TYPE", "CHAR", "DISPLAY_NAME", "Badge id"));
		assertEquals("adssp_successfully_added", added.getString("sSTATUS"));
		JSONObject second = post(admin, "addAttribute", Map.of("LDAP_NAME", "employeeType", "DATA_TYPE", "INTEGER", "DISPLAY_NAME", "Badge-id"));
		assertTrue(hasColumn("BADGE_ID") && hasColumn("BADGE_ID_1"));

		assertEquals("adssp_admin_selfupdate_layout_custom_field_ldap_name_already_exist",
			post(admin, "addAttribute", Map.of("LDAP_NAME", "EXTENSIONATTRIBUTE1", "DATA_TYPE", "CHAR", "DISPLAY_NAME", "Other")).getString("eSTATUS"));
		assertEquals("adssp_admin_selfupdate_layout_custom_field_disp_name_already_exist",
			post(admin, "updateAttribute", Map.of("FIELD_ID", second.getString("FIELD_ID"), "ACTION_ID", second.get("ACTION_ID").toString(), "LDAP_NAME", "employeeType", "DATA_TYPE", "CHAR", "DISPLAY_NAME", "badge ID")).getString("eSTATUS"));
		assertEquals("adssp_config_su_custom_attrib_unsupported_datatype",
			post(admin, "addAttribute", Map.of("LDAP_NAME", "lockoutTime", "DATA_TYPE", "BOOLEAN", "DISPLAY_NAME", "Locked at")).getString("eSTATUS"));

		assertEquals("adssp_successfully_updated", post(admin, "updateAttribute", Map.of("FIELD_ID", second.getString("FIELD_ID"), "ACTION_ID", second.get("ACTION_ID").toString(),
			"LDAP_NAME", "employeeNumber", "DATA_TYPE", "DATETIME", "DISPLAY_NAME", "Hired")).getString("sSTATUS"));
		assertEquals("employeeNumber", post(admin, "getCustomAttributes", Map.of()).getJSONArray("CUSTOM_ATTRIBUTES").getJSONObject(1).getString("LDAP_NAME"));

		assertEquals(added.getLong("ACTION_ID"), post(admin, "deleteAttribute", Map.of("FIELD_ID", added.getString("FIELD_ID"), "ACTION_ID", added.get("ACTION_ID").toString())).getLong("ACTION_ID"));
		assertFalse(hasColumn("BADGE_ID"));
		assertEquals("adssp.common.text.unexpected_error", post(admin, "deleteAttribute", Map.of("FIELD_ID", added.getString("FIELD_ID"), "ACTION_ID", "1")).getString("eSTATUS"));
		assertEquals(1, post(admin, "getCustomAttributes", Map.of()).getJSONArray("CUSTOM_ATTRIBUTES").length());
	}
}
