package com.calvodex.adssp.client.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Self-service policies are added (after the others of their domain), cloned (not under a taken name) and deleted with their settings rows. */
public class PolicyConfigServletTest
{
	static JSONObject post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/configuration/PolicyConfig/" + method, form).body());
	}

	static long addPolicy(HttpClient admin, String name) throws Exception
	{
		return addPolicy(admin, name, false);
	}

	/** A policy of adssp.local with no OUs or groups: reset password, or self update alone. */
	public static long addPolicy(HttpClient admin, String name, boolean selfUpdate) throws Exception
	{
		post(admin, "updatePolicy", Map.of("METHOD", "add", "DOMAIN_NAME", "adssp.local", "SELECTED_OU_LIST", "[]", "SELECTED_GROUP_LIST", "[]",
			"POLICY_PROPS", "{\"POLICY_NAME\":\"" + name + "\",\"RESET_PASSWORD\":\"" + !selfUpdate + "\",\"UNLOCK_ACCOUNT\":\"false\",\"SELF_UPDATE\":\"" + selfUpdate + "\"}"));
		return policyId(admin, name);
	}

	static long policyId(HttpClient admin, String name) throws Exception
	{
		JSONArray all = post(admin, "getAllPolicyDetails", Map.of()).getJSONArray("ALL_POLICY_DETAILS");
		for (int i = 0; i < all.length(); i++)
		{
			if (name.equals(all.getJSONObject(i).getString("POLICY_NAME")))
			{
				return all.getJSONObject(i).getLong("POLICY_ID");
			}
		}
		throw new AssertionError(name + " not listed: " + all);
	}

	private static int notifications(long policyId) throws Exception
	{
		return Math.max(0, CommonUtil.getPersistence().get("PolicyNotifications", new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"), policyId, QueryConstants.EQUAL)).size("PolicyNotifications"));
	}

	@Test
	void policiesAreAddedClonedAndDeleted() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		long sales = addPolicy(admin, "Sales policy");
		assertEquals(25, notifications(sales));
		assertTrue(post(admin, "editPolicy", Map.of("POLICY_ID", String.valueOf(sales))).getJSONObject("OPEN_POLICY_CONFIG").length() > 0);

		Map<String, String> clone = new HashMap<>(Map.of("OLD_POLICY_ID", String.valueOf(sales), "OLD_POLICY_NAME", "Sales policy", "DOMAIN_NAME", "adssp.local",
			"POLICY_PROPS", "{\"POLICY_NAME\":\" Sales policy \",\"RESET_PASSWORD\":\"true\",\"UNLOCK_ACCOUNT\":\"false\",\"SELF_UPDATE\":\"false\"}"));
		assertEquals("A policy named Sales policy already exists.", post(admin, "clonePolicy", clone).getString("eSTATUS"));
		clone.put("POLICY_PROPS", clone.get("POLICY_PROPS").replace(" Sales policy ", "Sales copy"));
		assertTrue(post(admin, "clonePolicy", clone).has("sSTATUS"));
		long copy = policyId(admin, "Sales copy");
		assertEquals(25, notifications(copy));

		assertTrue(post(admin, "checkDeletePolicy", Map.of("POLICY_ID", String.valueOf(copy), "DOMAIN_NAME", "adssp.local")).getBoolean("CAN_DELETE_POLICY"));
		post(admin, "deletePolicy", Map.of("POLICY_ID", String.valueOf(copy), "DOMAIN_NAME", "adssp.local", "POLICY_NAME", "Sales copy"));
		assertEquals(0, notifications(copy));
		assertFalse(post(admin, "getAllPolicyDetails", Map.of()).toString().contains("Sales copy"));
		assertEquals("adssp.common.text.unexpected_error", post(admin, "editPolicy", Map.of("POLICY_ID", String.valueOf(copy))).getString("eSTATUS"));
	}

	@Test
	void sampleDomainsHaveTheDefaultPolicyThatSignInFinds() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		long policy = policyId(admin, "adssp.local");
		assertTrue(post(admin, "editPolicy", Map.of("POLICY_ID", String.valueOf(policy))).getJSONObject("OPEN_POLICY_CONFIG").getBoolean("CHANGE_PASSWORD"));
		assertEquals(25, notifications(policy));
		JSONObject john = new JSONObject(TestServer.post(TestServer.browser(), "/j_security_check", Map.of("j_username", "john.smith", "j_password", "John@12345", "domainName", "adssp.local")).body());
		assertEquals(policy, LoginUtil.getUserPermissions(john.getLong("LOGIN_ID"), "CN=John Smith,OU=Sales,DC=adssp,DC=local", new ArrayList()).getLong("POLICY_ID"));
	}

	@Test
	void advancedSettingsSaveAsRead() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		long id = addPolicy(admin, "Advanced policy");
		JSONObject apc = post(admin, "getAPCDetails", Map.of("POLICY_ID", String.valueOf(id)));
		apc.getJSONArray("HIDE_CAPTCHA_DETAILS").getJSONObject(4).put("HIDE_CAPTCHA_ENABLED", true);
		apc.put("MBA", 3).put("PRU", 2).put("PRP_LIMIT", 4).put("PRP_DAYS", 2);
		post(admin, "setAPCDetails", Map.of("APC_SETTINGS_DETAILS", apc.toString(), "POLICY_NAME", "Advanced policy"));
		JSONObject saved = post(admin, "getAPCDetails", Map.of("POLICY_ID", String.valueOf(id)));
		assertEquals(List.of(3, 2, 4, 2, 16), List.of(saved.getInt("MBA"), saved.getInt("PRU"), saved.getInt("PRP_LIMIT"), saved.getInt("PRP_DAYS"), saved.getInt("HIDE_CAPTCHA")));
		assertEquals(apc.getJSONArray("TAB_DETAILS").toString(), saved.getJSONArray("TAB_DETAILS").toString());
	}

	@Test
	void advancedSettingsKeepAColumnTheRequestLeavesOut() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		long id = addPolicy(admin, "Partial policy");
		JSONObject apc = post(admin, "getAPCDetails", Map.of("POLICY_ID", String.valueOf(id)));
		int attempts = apc.getInt("MBA");
		apc.remove("MBA");
		post(admin, "setAPCDetails", Map.of("APC_SETTINGS_DETAILS", apc.put("PRU", 2).toString(), "POLICY_NAME", "Partial policy"));
		JSONObject saved = post(admin, "getAPCDetails", Map.of("POLICY_ID", String.valueOf(id)));
		assertEquals(List.of(2, attempts), List.of(saved.getInt("PRU"), saved.getInt("MBA")));
	}

	@Test
	void aNewPolicyComesAfterTheOthersOfItsDomain() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		post(admin, "updatePolicy", Map.of("METHOD", "add", "DOMAIN_NAME", "branch.adssp.local", "SELECTED_OU_LIST", "[]",
			"SELECTED_GROUP_LIST", "[]", "POLICY_PROPS", "{\"POLICY_NAME\":\"All staff\",\"RESET_PASSWORD\":\"false\",\"UNLOCK_ACCOUNT\":\"false\",\"SELF_UPDATE\":\"false\"}"));
		JSONArray all = post(admin, "getAllPolicyDetails", Map.of()).getJSONArray("ALL_POLICY_DETAILS");
		int others = 0, added = 0;
		for (int i = 0; i < all.length(); i++)
		{
			JSONObject policy = all.getJSONObject(i);
			if ("All staff".equals(policy.getString("POLICY_NAME")))
			{
				added = policy.getInt("PRIORITY");
			}
			else if ("branch.adssp.local".equals(policy.getString("DOMAIN_NAME")))
			{
				others = Math.max(others, policy.getInt("PRIORITY"));
			}
		}
		assertEquals(others + 1, added);
	}
}
