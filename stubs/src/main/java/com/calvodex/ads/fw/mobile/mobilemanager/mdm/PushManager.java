/* Stand-in for the maker's framework class PushManager: asks the MDM server (MDMServer) to sync app status from an
   outside MDM server for a domain's users. */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import org.json.JSONObject;

public class PushManager
{
	public static JSONObject syncAppStatusExternalMDM(String[] users, String domainName) throws Exception
	{
		return MDMServer.send("syncAppStatusExternal", users, domainName, null);
	}
}
