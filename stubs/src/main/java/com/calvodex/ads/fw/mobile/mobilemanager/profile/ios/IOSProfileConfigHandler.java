/* Stand-in for the maker's framework class IOSProfileConfigHandler: the state of the mobile device management set-up,
   kept as system parameters (MDM_PROFILE_STEP: "step1" .. "step4" when complete, EXTERNAL_MDM_SERVER: "true" when an
   outside MDM server is used). No Apple push certificate is held here, so none is expired or being renewed. */
package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import com.calvodex.adssp.server.util.ADSSPPersUtil;

public class IOSProfileConfigHandler
{
	public static String getStepfromDB()
	{
		String step = ADSSPPersUtil.getSyMParameter("MDM_PROFILE_STEP");
		return step == null ? "step1" : step;
	}

	public static boolean isMPMConfigured()
	{
		return "step4".equalsIgnoreCase(getStepfromDB());
	}

	public static boolean isExternalMDMServerConfigured()
	{
		return Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("EXTERNAL_MDM_SERVER"));
	}

	public static boolean isInBuiltMDMServer()
	{
		return !isExternalMDMServerConfigured();
	}

	/** The built-in MDM server answers only when its set-up is complete. */
	public static boolean verifyServerXML()
	{
		return isMPMConfigured();
	}

	public static boolean isAPNsExpired()
	{
		return false;
	}

	public static boolean isAPNsRenewal()
	{
		return false;
	}
}
