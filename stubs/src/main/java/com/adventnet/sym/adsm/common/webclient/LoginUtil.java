/* Stand-in for the maker's framework class com.adventnet.sym.adsm.common.webclient.LoginUtil: the
   self-service permissions of a signed-in directory user, from the policy that the product's
   PolicyHandler finds for the user's OU and groups. */
package com.adventnet.sym.adsm.common.webclient;

import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class LoginUtil
{
	/** The policy's permissions with POLICY_ID; POLICY_ID is -1 when no policy applies to the user. */
	public static JSONObject getUserPermissions(Long loginId, String userDN, ArrayList userGroups) throws Exception
	{
		Properties login = ADAuthHandler.getLoginUserDetails(loginId);
		String domainName = login.getProperty("LOGIN_DOMAIN_NAME");
		JSONObject match = PolicyHandler.checkUserPermission(domainName, userDN == null ? "" : userDN.toLowerCase(), userGroups);
		if (!match.optBoolean("status") || !match.has("policyId"))
		{
			return new JSONObject().put("POLICY_ID", -1L);
		}
		Long policyId = ((Number) match.get("policyId")).longValue();
		JSONObject permissions = PolicyHandler.getUserPermissionsfromPId(policyId, loginId);
		permissions.put("POLICY_ID", policyId);
		return permissions;
	}
}
