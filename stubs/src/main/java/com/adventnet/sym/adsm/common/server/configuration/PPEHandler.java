/* Stand-in for the maker's framework class PPEHandler: password policy checks and history; hands on to
   the product's server.configuration.ppe.PPEHandler. */
package com.adventnet.sym.adsm.common.server.configuration;

import org.json.JSONObject;

public class PPEHandler
{
	public static JSONObject validatePasswordPolicy(String pwd, String oldPwd, long policyId, String loginName) throws Exception
	{
		return com.calvodex.adssp.server.configuration.ppe.PPEHandler.validatePasswordPolicy(pwd, oldPwd, policyId, loginName);
	}

	public static boolean isPHSatisfied(Long policyId, Long loginId, String password)
	{
		return com.calvodex.adssp.server.configuration.ppe.PPEHandler.isPHSatisfied(policyId, loginId, password);
	}

	public static void updatePasswordHistory(Long loginId, String password, Long policyId)
	{
		com.calvodex.adssp.server.configuration.ppe.PPEHandler.updatePasswordHistory(loginId, password, policyId);
	}

	public static void deleteAllDictsForDomain(String domainName)
	{
		com.calvodex.adssp.server.configuration.ppe.PPEHandler.deleteAllDictsForDomain(domainName);
	}
}
