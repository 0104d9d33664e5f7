/* Stand-in for the maker's licence framework class com.adventnet.sym.adsm.common.webclient.api.LicenseMgr:
   passes an applied licence on to a parent suite product; there is none, and no licence is ever applied. */
package com.adventnet.sym.adsm.common.webclient.api;

import org.json.JSONObject;

public class LicenseMgr
{
	public static void handleParentAppLicense(String licenseFile, JSONObject previousLicenseDetails)
	{
	}
}
