/* Stand-in for the maker's framework class TFAHandler: whether two-factor authentication applies to a
   user: ENABLED when the user's policy has enabled sign-in (TFA) authenticators. */
package com.adventnet.sym.adsm.common.server.tfa;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TFAHandler
{
	private static final Logger LOGGER = Logger.getLogger(TFAHandler.class.getName());

	public static JSONObject getUserTFAProps(String userName, String domainName, Long objectId)
	{
		JSONObject props = new JSONObject();
		try
		{
			Long policyId = CommonUtil.getPolicyId(domainName, userName);
			props.put("POLICY_ID", policyId);
			props.put("ENABLED", policyId != null && MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "SSPTFAVerificationsSettings", true).length() > 0);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getUserTFAProps", e);
			props.put("ENABLED", false);
		}
		return props;
	}
}
