package com.calvodex.adssp.server.selfservice.pss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import com.calvodex.adssp.server.start.TestServer;

import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The last step of a password reset and an account unlock: the action on the directory and its audit entry. */
public class PasswordSelfServiceResultTest
{
	static long POLICY;

	/** A new reset/unlock policy of the sample domain with the rows the product makes for it (policy configuration's own code). */
	public static long newPolicy(String name) throws Exception
	{
		com.calvodex.adssp.TestDB.create();
		Long id = com.calvodex.adssp.server.configuration.policy.PolicyHandler.addPolicyConfig(new JSONObject().put("POLICY_NAME", name).put("DOMAIN_NAME", "adssp.local")
			.put("PRIORITY", "1").put("RESET_PASSWORD", "true").put("UNLOCK_ACCOUNT", "true").put("SELF_UPDATE", "false"));
		com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler.addAPCRows(id);
		return id;
	}

	@BeforeAll
	public static void policy() throws Exception
	{
		POLICY = newPolicy("Reset and unlock");
	}

	/** A session as the web container keeps it, for the request of one user. */
	public static HttpSession session()
	{
		Map<String, Object> attrs = new HashMap<>();
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class }, (p, m, a) -> {
			switch (m.getName())
			{
				case "getAttribute": return attrs.get(a[0]);
				case "setAttribute": return attrs.put((String) a[0], a[1]);
				case "removeAttribute": return attrs.remove(a[0]);
				case "getId": return "test-session";
				default: return null;
			}
		});
	}

	/** The session's props of a user who passed the verification steps of the policy. */
	public static JSONObject verifiedProps(String user, String dn, String operation) throws Exception
	{
		return new JSONObject().put("OPERATION", operation).put("HIDE_CAPTCHA", 1023).put("DOMAIN_USER_NAME", user).put("DOMAIN_NAME", "adssp.local")
			.put("USER_DN", dn).put("POLICY_ID", POLICY).put("LOGIN_ID", ADSSPUserHandler.addDomainUser(user, "adssp.local"))
			.put("OBJECT_SID", UserUtil.getSID("adssp.local", user)).put("OBJECT_GUID", UserUtil.getReqUserAttribute(user, "adssp.local", "OBJECT_GUID") + "").put("IS_VALID_USER", true).put("IS_VPN_ENABLED", false);
	}

	static JSONObject[] verified(String user, String dn, String operation, String newPassword) throws Exception
	{
		return verified(verifiedProps(user, dn, operation), newPassword);
	}

	public static JSONObject[] verified(JSONObject pss, String newPassword) throws Exception
	{
		JSONObject request = new JSONObject().put("SESSION", session()).put("AD", "enable").put("IP_ADDRESS", "127.0.0.1").put("USER_AGENT", "JUnit").put("IS_MOBILE", false).put("LOCALE", java.util.Locale.US).put("NEW_PASSWORD", newPassword);
		JSONObject result = new JSONObject();
		PasswordSelfServiceResult.doAction(request, result, pss);
		return new JSONObject[] { result, pss };
	}

	/** The successful audit rows of an action, written in the background: waits up to 5 s for the expected count. */
	public static int audits(String action, int expected) throws Exception
	{
		int n = 0;
		for (int i = 0; i < 50 && (i == 0 || n != expected); i++, Thread.sleep(i == 1 ? 0 : 100))
		{
			java.util.Iterator it = CommonUtil.getPersistence().get("SSPAudit", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPAudit", "TYPE"), action, com.adventnet.ds.query.QueryConstants.EQUAL)
				.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPAudit", "STATUS"), 1, com.adventnet.ds.query.QueryConstants.EQUAL))).getRows("SSPAudit");
			for (n = 0; it.hasNext(); it.next(), n++);
		}
		return n;
	}

	@Test
	public void resetSetsThePasswordInTheDirectoryAndIsAudited() throws Exception
	{
		int before = audits("audit.action.reset_pwd", 0);
		JSONObject result = verified("dave.expired", "CN=Dave Expired,OU=IT,DC=adssp,DC=local", "reset", "Fresh@2024x")[0];
		assertEquals("success", result.getString("status"), result.toString());
		assertTrue(ADHandler.checkPassword("adssp.local", "dave.expired", "Fresh@2024x"));
		assertEquals(before + 1, audits("audit.action.reset_pwd", before + 1));
	}

	@Test
	public void aMailedSecureLinkLeadsToOneReset() throws Exception
	{
		JSONObject saved = new JSONObject().put("PSS_PROPS", verifiedProps("administrator", "CN=Administrator,CN=Users,DC=adssp,DC=local", "reset")).put("OPERATION", "reset");
		String link = com.calvodex.adssp.server.selfservice.securelink.SendSecureLink.getSecureLink(saved.put("LOGIN_ID", saved.getJSONObject("PSS_PROPS").getLong("LOGIN_ID")));
		Map<String, String> token = Map.of("Token", link.replaceAll(".*Token=", ""), "operation", "reset");
		HttpClient browser = TestServer.browser();
		TestServer.get(browser, "/ServletAPI/header/HeaderElements/getHeaderElements");
		assertEquals("selfservice-components/reset-password", new JSONObject(TestServer.postWithToken(browser, "/ServletAPI/accounts/selfservice", token).body()).getString("LOAD"));
		JSONObject done = new JSONObject(TestServer.postWithToken(browser, "/ServletAPI/accounts/selfservice", Map.of("NEW_PASSWORD", "Admin@2026x", "AD", "enable")).body());
		assertEquals(1, done.getJSONArray("SUCCEEDED_ACCOUNTS").length(), done.toString());
		assertTrue(ADHandler.checkPassword("adssp.local", "administrator", "Admin@2026x"));
		HttpClient again = TestServer.browser();
		TestServer.get(again, "/ServletAPI/header/HeaderElements/getHeaderElements");
		String reused = TestServer.postWithToken(again, "/ServletAPI/accounts/selfservice", token).body();
		assertTrue(new JSONObject(reused).has("eSTATUS"), reused);
	}

	@Test
	public void aPasswordTheDomainRefusesLeavesTheOldOne() throws Exception
	{
		JSONObject result = verified("john.smith", "CN=John Smith,OU=Sales,DC=adssp,DC=local", "reset", "abc")[0];
		assertEquals("error", result.getString("status"));
		assertTrue(ADHandler.checkPassword("adssp.local", "john.smith", "John@12345"));
	}

	@Test
	public void unlockClearsTheLockoutAndIsAudited() throws Exception
	{
		String dn = "CN=Bob Locked,OU=Sales,DC=adssp,DC=local";
		assertTrue(UserUtil.isUserLockedOut("adssp.local", 1L, dn));
		int before = audits("audit.action.unlocked", 0);
		JSONObject result = verified("bob.locked", dn, "unlock", null)[0];
		assertEquals("success", result.getString("status"), result.toString());
		assertFalse(UserUtil.isUserLockedOut("adssp.local", 1L, dn));
		assertEquals(before + 1, audits("audit.action.unlocked", before + 1));
	}
}
