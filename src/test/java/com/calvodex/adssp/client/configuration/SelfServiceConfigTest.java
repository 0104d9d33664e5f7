package com.calvodex.adssp.client.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** MFA settings of a policy, self-update layouts, group subscriptions and workflow questions are saved and read back. */
class SelfServiceConfigTest
{
	private static JSONObject post(HttpClient admin, String path, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/configuration/" + path, form).body());
	}

	@Test
	void mfaSettingsKeepNoMoreFactorsThanAuthenticators() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String policyId = String.valueOf(PolicyConfigServletTest.addPolicy(admin, "MFA policy"));
		String settings = "{\"ENROLLMENT_AUTH_DETAILS\":[{\"AUTHENTICATOR_ID\":1,\"IS_ENABLED\":true,\"IS_MANDATORY\":false,\"PRIORITY\":1}],\"MFA_NO_OF_FACTORS\":%d,"
			+ "\"MFA_AUTH_DETAILS\":{\"1\":{\"IS_ENABLED\":true,\"IS_MANDATORY\":true,\"PRIORITY\":1}}}";
		assertEquals("No. Of Factors should be less than or equal to enabled auths",
			post(admin, "MFAConfig/setMFASettings", Map.of("POLICY_ID", policyId, "AUTH_SETTINGS", String.format(settings, 2))).getString("eSTATUS"));
		assertTrue(post(admin, "MFAConfig/setMFASettings", Map.of("POLICY_ID", policyId, "AUTH_SETTINGS", String.format(settings, 1))).has("sSTATUS"));
		JSONObject mfa = post(admin, "MFAConfig/getMFASettings", Map.of("POLICY_ID", policyId));
		assertEquals(1, mfa.getInt("MFA_NO_OF_FACTORS"));
		assertEquals("An unexpected error occurred. Try again.", post(admin, "MFAConfig/setMFASettings", Map.of("POLICY_ID", "999999", "AUTH_SETTINGS", "{}")).getString("eSTATUS"));
	}

	@Test
	void layoutsHaveUniqueNamesAndAreReadBackAndDeletedWhole() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Map<String, String> layout = Map.of("LAYOUT_NAME", "Phones layout", "GROUPS", "{\"1\":\"Phones\"}", "FIELDS", "{\"1\":[{\"ATTRIB_ACTION_ID\":1214,\"FIELD_ID\":1,"
			+ "\"ATTRIB_SEQ\":1,\"ISMANDATORY\":true,\"ATTRIB_DISPLAY_TEXT\":\"Desk phone\",\"ATTRIB_TXT_KEY\":\"adssp.self_update.attribute.telephone_number\",\"HELPTEXT\":\"Your desk line\"}]}");
		assertEquals("adssp.common.text.success_added", post(admin, "SelfUpdateConfig/setLayoutDetails", layout).getString("sSTATUS"));
		assertEquals("adssp_admin_self_update_layout_name_exists",
			post(admin, "SelfUpdateConfig/setLayoutDetails", Map.of("LAYOUT_NAME", " Phones layout ", "GROUPS", "{}", "FIELDS", "{}")).getString("eSTATUS"));
		JSONArray all = post(admin, "SelfUpdateConfig/getAllLayoutDetails", Map.of()).getJSONArray("ALL_LAYOUTS");
		JSONObject saved = all.getJSONObject(all.length() - 1);
		assertEquals("Phones layout", saved.getString("LAYOUT_NAME"));
		JSONObject details = post(admin, "SelfUpdateConfig/getLayoutDetails", Map.of("LAYOUT_ID", String.valueOf(saved.getLong("LAYOUT_ID"))));
		assertEquals("Phones", details.getJSONArray("groups").getJSONObject(0).getString("SECTION_NAME"));
		JSONObject field = details.getJSONArray("fields").getJSONArray(0).getJSONArray(0).getJSONObject(0);
		assertTrue(field.getBoolean("ISMANDATORY"));
		assertEquals("Desk phone|Your desk line|TELEPHONE_NUMBER", field.getString("ATTRIB_DISPLAY_TEXT") + "|" + field.getString("HELPTEXT") + "|" + field.getString("ATTRIB_ACTION_NAME"));
		assertTrue(details.getJSONArray("ATTRIBUTE_DETAILS").toString().contains("\"ACTION_ID\":1214"));
		assertEquals("adssp.common.text.success_deleted", post(admin, "SelfUpdateConfig/deleteLayout", Map.of("LAYOUT_ID", String.valueOf(saved.getLong("LAYOUT_ID")))).getString("sSTATUS"));
		assertTrue(!post(admin, "SelfUpdateConfig/getAllLayoutDetails", Map.of()).toString().contains("Phones layout"));
		assertTrue(CommonUtil.getPersistence().get("SUSections", new Criteria(Column.getColumn("SUSections", "LAYOUT_ID"), saved.getLong("LAYOUT_ID"), QueryConstants.EQUAL)).isEmpty());
		assertEquals("adssp_admin_selfupdate_layout_sorry_cant_del_default_lay", post(admin, "SelfUpdateConfig/deleteLayout", Map.of("LAYOUT_ID", "1")).getString("eSTATUS"));
		// a rule without its MODIFY list is not saved, and the save says so
		assertTrue(post(admin, "SelfUpdateConfig/setLayoutDetails", Map.of("LAYOUT_NAME", "Ruled layout", "GROUPS", "{}", "FIELDS", "{}",
			"RULES", "[{\"MOD_RULE_NAME\":\"Phones rule\",\"IS_ENABLED\":true,\"CONDITIONS\":[]}]")).has("eSTATUS"));
		all = post(admin, "SelfUpdateConfig/getAllLayoutDetails", Map.of()).getJSONArray("ALL_LAYOUTS");
		post(admin, "SelfUpdateConfig/deleteLayout", Map.of("LAYOUT_ID", String.valueOf(all.getJSONObject(all.length() - 1).getLong("LAYOUT_ID"))));
	}

	@Test
	void aNewLayoutIsCopiedWithItsPhotoSettings() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals("adssp.common.text.success_added", post(admin, "SelfUpdateConfig/setLayoutDetails", Map.of("LAYOUT_NAME", "Parent layout", "GROUPS", "{}", "FIELDS", "{}")).getString("sSTATUS"));
		JSONArray all = post(admin, "SelfUpdateConfig/getAllLayoutDetails", Map.of()).getJSONArray("ALL_LAYOUTS");
		String parentId = String.valueOf(all.getJSONObject(all.length() - 1).getLong("LAYOUT_ID"));
		assertEquals("adssp.common.text.success_added", post(admin, "SelfUpdateConfig/setLayoutDetails",
			Map.of("LAYOUT_NAME", "Copied layout", "GROUPS", "{}", "FIELDS", "{}", "IS_COPY", "true", "PARENT_LAYOUT_ID", parentId)).optString("sSTATUS"));
		all = post(admin, "SelfUpdateConfig/getAllLayoutDetails", Map.of()).getJSONArray("ALL_LAYOUTS");
		Long copyId = all.getJSONObject(all.length() - 1).getLong("LAYOUT_ID");
		assertEquals(100L, CommonUtil.getPersistence().get("SUPhotoUploadConfig", new Criteria(Column.getColumn("SUPhotoUploadConfig", "LAYOUT_ID"), copyId, QueryConstants.EQUAL))
			.getFirstRow("SUPhotoUploadConfig").get("SIZE"));
	}

	@Test
	void groupSubscriptionNamesAreUnique() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Map<String, String> sub = Map.of("SUBSCRIPTION_NAME", "News ", "DESCRIPTION", "d", "DOMAIN_NAME", "adssp.local", "SELECTED_GROUP_GUID_LIST", "[]",
			"SELECTED_USER_GUID_LIST", "[]", "SELECTED_OU_GUID_LIST", "[]", "DONT_INHERIT_OUS", "false", "VIEW_MEMBERS", "true");
		assertEquals("adssp.config.mail_group_sub.added_sub", post(admin, "GroupSubscriptionConfig/addOrUpdateSubscription", sub).getString("sSTATUS"));
		assertEquals("adssp.config.mail_group_sub.name_already_exist", post(admin, "GroupSubscriptionConfig/addOrUpdateSubscription", sub).getString("eSTATUS"));
		assertTrue(post(admin, "GroupSubscriptionConfig/getAllMailGroupDetails", Map.of()).getJSONArray("ALL_GROUP_DETAILS").toString().contains("\"NAME\":\"News\""));
		JSONArray all = post(admin, "GroupSubscriptionConfig/getAllMailGroupDetails", Map.of()).getJSONArray("ALL_GROUP_DETAILS");
		String id = all.toList().stream().map(o -> new JSONObject((Map<?, ?>) o)).filter(o -> o.optString("NAME").equals("News")).findFirst().get().get("SUB_ID").toString();
		Map<String, String> withoutUsers = new java.util.HashMap<>(sub);
		withoutUsers.remove("SELECTED_USER_GUID_LIST");
		withoutUsers.put("subId", id);
		post(admin, "GroupSubscriptionConfig/addOrUpdateSubscription", withoutUsers);
		assertTrue(post(admin, "GroupSubscriptionConfig/getAllMailGroupDetails", Map.of()).getJSONArray("ALL_GROUP_DETAILS").toString().contains("\"NAME\":\"News\""));
	}

	@Test
	void workflowQuestionsAreSavedSelected() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertTrue(post(admin, "WorkFlowConfig/updateWorkFlowQuestions", Map.of("DELETED_QID", "[]",
			"MODIFIED_QLIST", "[{\"QTEXT\":\"Your employee number?\",\"ATTRIB_LDAP_NAME\":\"employeeID\",\"IS_ENABLED\":true}]")).has("sSTATUS"));
		// other tests may have added questions of their own
		JSONArray questions = post(admin, "WorkFlowConfig/getWorkFlowQuestions", Map.of()).getJSONArray("WF_QUESTION_DETAILS");
		JSONObject question = null;
		for (int i = 0; i < questions.length(); i++)
		{
			if ("employeeID".equals(questions.getJSONObject(i).optString("ATTRIB_LDAP_NAME")))
			{
				question = questions.getJSONObject(i);
			}
		}
		assertTrue(question != null && question.getBoolean("IS_SELECTED"), questions.toString());
	}
}
