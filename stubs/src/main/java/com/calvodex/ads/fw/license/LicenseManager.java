/* Stand-in for the maker's licence framework class com.calvodex.ads.fw.license.LicenseManager: licence
   details and the licence file of a bundled component. There is no licence: the details hold only the
   user type F (free) and no component licence is ever written. */
package com.calvodex.ads.fw.license;

import org.json.JSONObject;

public class LicenseManager
{
	private final String productName;

	public LicenseManager(String productName, String componentLicense)
	{
		this.productName = productName;
	}

	public static JSONObject getLicenseDetails()
	{
		JSONObject details = new JSONObject();
		details.put("USER_TYPE", com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager.getInstance().getUserType());
		return details;
	}

	/** Where the component licence was written; throws as none is accepted. */
	public String getLicenseFileLocation() throws Exception
	{
		throw new Exception("No licence of " + productName + " is accepted");
	}
}
