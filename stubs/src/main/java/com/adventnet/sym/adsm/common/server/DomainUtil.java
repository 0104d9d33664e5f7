/* Stand-in for the maker's domain helper: whether an attribute is one of the sign-in attributes
 * kept in the product's SSPLoginAttributes table. */
package com.adventnet.sym.adsm.common.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainUtil
{
	/** True when ldapName is a login attribute, enabled when onlyEnabled, predefined ones counted only when withPredefined. */
	public static boolean isLoginAttributePresent(String ldapName, boolean onlyEnabled, boolean withPredefined)
	{
		JSONArray a = com.calvodex.adssp.server.domain.DomainUtil.getLoginAttributeList();
		for(int i = 0; i < a.length(); i++)
		{
			JSONObject o = a.getJSONObject(i);
			if(o.optString("LDAP_NAME").equalsIgnoreCase(ldapName) && (!onlyEnabled || o.optBoolean("ENABLE_STATUS")) && (withPredefined || !o.optBoolean("PREDEFINED")))
			{
				return true;
			}
		}
		return false;
	}
}
