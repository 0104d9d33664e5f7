/* Stand-in for the maker's framework class AdvancedPolicyHandler: advanced policy values; hands on
   to the product's server.configuration.policy.AdvancedPolicyHandler. */
package com.adventnet.sym.adsm.common.server.admin;

import java.util.Hashtable;

import org.json.JSONObject;

public class AdvancedPolicyHandler
{
	public static String getRequiredPCValue(Long policyId, String columnName, String tableName)
	{
		return com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler.getRequiredPCValue(policyId, columnName, tableName);
	}

	/** isEnabled and scriptCommand of the policy's custom script for the operation; empty when none. */
	public static Hashtable getCustomScriptValues(Long policyId, Long operationId)
	{
		Hashtable h = new Hashtable();
		JSONObject json = com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler.getCustomScriptValues(policyId, operationId);
		for (String key : json.keySet())
		{
			Object v = json.opt(key);
			if (v != null && v != JSONObject.NULL)
			{
				h.put(key, v instanceof String ? v : String.valueOf(v));
			}
		}
		return h;
	}
}
