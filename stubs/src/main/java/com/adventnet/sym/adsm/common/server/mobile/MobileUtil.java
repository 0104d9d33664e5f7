/* Stand-in for the maker's framework class MobileUtil: mobile app checks; hands on to the product's
   server.mobile.MobileUtil. */
package com.adventnet.sym.adsm.common.server.mobile;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MobileUtil
{
	public static Boolean getSelectDomainOption()
	{
		return com.calvodex.adssp.server.mobile.MobileUtil.getSelectDomainOption();
	}

	/** Native app (User-Agent) whose App-Version reaches the minimum of its platform. */
	public static boolean isThisFeatureSupported(HttpServletRequest request, Long minAndroidVersion, Long minIOSVersion)
	{
		if (!com.calvodex.adssp.server.mobile.MobileUtil.isNativeApp(request))
		{
			return false;
		}
		return isSupported(request.getHeader("App-Version"), com.calvodex.adssp.server.mobile.MobileUtil.isProviderAndroid(request), minAndroidVersion, minIOSVersion);
	}

	/** The same from a request object (IS_NATIVE_APP, APP_VERSION, MOBILE_PROVIDER). */
	public static boolean isThisFeatureSupported(JSONObject requestObject, Long minAndroidVersion, Long minIOSVersion)
	{
		return requestObject.optBoolean("IS_NATIVE_APP") && isSupported(requestObject.optString("APP_VERSION", null),
			"NApp_Android".equalsIgnoreCase(requestObject.optString("MOBILE_PROVIDER")), minAndroidVersion, minIOSVersion);
	}

	private static boolean isSupported(String appVersion, boolean android, Long minAndroid, Long minIOS)
	{
		try
		{
			Long v = com.calvodex.adssp.server.mobile.MobileUtil.convertVersionToLong(appVersion);
			return v != null && v >= (android ? minAndroid : minIOS);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
