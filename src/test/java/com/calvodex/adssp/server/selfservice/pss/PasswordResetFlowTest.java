package com.calvodex.adssp.server.selfservice.pss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.domain.process.DomainProcess;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.OUUtil;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * S1 from the start: an admin makes a reset policy for the OU Support with security questions, the user
 * signs in to enroll and then asks for a reset. Without a licence the enrollment is not offered, so the
 * reset stops at "not enrolled", as it does for a user outside the OU, whom the domain's default policy covers.
 */
public class PasswordResetFlowTest
{
	static JSONObject post(HttpClient c, String path, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(c, "/ServletAPI/" + path, form).body());
	}

	static String resetUserCheck(String user) throws Exception
	{
		HttpClient anon = TestServer.browser();
		TestServer.get(anon, "/ServletAPI/header/HeaderElements/getHeaderElements");
		post(anon, "accounts/selfservice", Map.of("OPERATION", "reset"));
		return post(anon, "accounts/selfservice", Map.of("DOMAIN_USER_NAME", user, "DOMAIN_NAME", "branch.adssp.local")).optString("eSTATUS");
	}

	@Test
	public void resetPolicyReachesTheOUButEnrollmentNeedsALicence() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		for (int i = 0; i < 100 && DomainProcess.getInstance().isAnyDomainUpdateInProgress(); i++, Thread.sleep(100));
		post(admin, "domain/DomainSettings/refreshDomain", Map.of("DOMAIN_NAME", "branch.adssp.local", "UPDATE_PARAMS", "[\"OU\",\"Others\"]"));
		for (int i = 0; i < 100 && DomainProcess.getInstance().isAnyDomainUpdateInProgress(); i++, Thread.sleep(100));
		String support = OUUtil.getOUProp("NAME", "Support", "OBJECT_GUID", "branch.adssp.local", 1L);
		post(admin, "configuration/PolicyConfig/updatePolicy", Map.of("METHOD", "add", "DOMAIN_NAME", "branch.adssp.local", "SELECTED_OU_LIST", "[\"" + support + "\"]",
			"SELECTED_GROUP_LIST", "[]", "POLICY_PROPS", "{\"POLICY_NAME\":\"S1 Support\",\"RESET_PASSWORD\":\"true\",\"UNLOCK_ACCOUNT\":\"false\",\"SELF_UPDATE\":\"false\"}"));
		JSONArray all = post(admin, "configuration/PolicyConfig/getAllPolicyDetails", Map.of()).getJSONArray("ALL_POLICY_DETAILS");
		String id = null;
		for (int i = 0; i < all.length(); i++)
		{
			id = "S1 Support".equals(all.getJSONObject(i).getString("POLICY_NAME")) ? all.getJSONObject(i).get("POLICY_ID") + "" : id;
		}
		assertEquals("Updated successfully.", post(admin, "configuration/MFAConfig/updateSecurityQuestions", Map.of("POLICY_ID", id, "QUESTION_DETAILS",
			"{\"OLD_QUESTION_DETAILS\":{},\"NEW_QUESTIONS_ARRAY\":[{\"QUESTION_TEXT\":\"First pet?\",\"IS_MANDATORY\":true},{\"QUESTION_TEXT\":\"Birth town?\",\"IS_MANDATORY\":true}]}")).getString("sSTATUS"));
		String questions = com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator.getQuestionDetails(Long.valueOf(id)).toString();
		assertTrue(questions.contains("First pet?") && questions.contains("Birth town?"), questions);
		post(admin, "configuration/MFAConfig/setMFASettings", Map.of("POLICY_ID", id, "AUTH_SETTINGS", "{\"ENROLLMENT_AUTH_DETAILS\":[{\"AUTHENTICATOR_ID\":1,\"IS_ENABLED\":true,"
			+ "\"IS_MANDATORY\":true,\"PRIORITY\":1}],\"MFA_NO_OF_FACTORS\":1,\"MFA_AUTH_DETAILS\":{\"1\":{\"IS_ENABLED\":true,\"IS_MANDATORY\":true,\"PRIORITY\":1}}}"));

		HttpClient frank = TestServer.signedIn("frank.miller", "Frank@12345", "branch.adssp.local");
		assertFalse(post(frank, "header/HeaderElements/getMainTabs", Map.of()).getBoolean("IS_ENROLLMENT_ENABLED"));
		assertFalse(post(frank, "accounts/enrollment", Map.of()).has("TOTAL_STEPS"));

		assertEquals("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled", resetUserCheck("frank.miller"));
		assertEquals("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled", resetUserCheck("henry.disabled"));
	}
}
