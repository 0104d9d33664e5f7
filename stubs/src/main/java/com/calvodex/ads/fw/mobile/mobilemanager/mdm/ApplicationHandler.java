/* Stand-in for the maker's framework class ApplicationHandler: asks the MDM server (MDMServer) for the app
   installation status of a domain's users. */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import org.json.JSONObject;

public class ApplicationHandler
{
	public static JSONObject syncAppsToDomain(String[] users, String domainName) throws Exception
	{
		return MDMServer.send("syncApps", users, domainName, null);
	}
}
