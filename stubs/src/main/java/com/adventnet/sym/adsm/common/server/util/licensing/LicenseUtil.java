/* Stand-in for the maker's licence framework class com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil:
   licence checks of the framework, answered by the product's own licence rules
   (com.calvodex.adssp.server.license.LicenseUtil) over the always-unlicensed state. */
package com.adventnet.sym.adsm.common.server.util.licensing;

import com.adventnet.sym.adsm.common.server.ADSSPException;

public class LicenseUtil
{
	/** Throws when the licensed user count is used up; never returns true. */
	public static boolean isUserCountExceeded() throws ADSSPException
	{
		return com.calvodex.adssp.server.license.LicenseUtil.isUserCountExceeded();
	}

	public static boolean isLicenseMessageNeeded()
	{
		return com.calvodex.adssp.server.license.LicenseUtil.isLicenseMessageNeeded();
	}

	public static boolean isFreeToolModule()
	{
		return com.calvodex.adssp.server.license.LicenseUtil.isFreeToolModule();
	}

	public static int getPurchasedDomains()
	{
		return com.calvodex.adssp.server.license.LicenseUtil.getPurchasedDomains();
	}
}
