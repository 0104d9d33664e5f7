/* Stand-in for the maker's framework HAClusterHandler: the cluster admin account (product parameter HA_ADMIN_NAME)
   and the restart of the servers of a cluster. Restarting the product service is the Windows service wrapper's job,
   so this plain stand-in only logs the restart request. */
package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class HAClusterHandler
{
	private static final Logger LOGGER = Logger.getLogger(HAClusterHandler.class.getName());

	public static void setHACredential(String adminName, String password, String productName) throws Exception
	{
		if (adminName != null && !adminName.isEmpty())
		{
			CommonUtil.setProductParamValue(CommonUtil.getProductId(productName).toString(), "HA_ADMIN_NAME", adminName);
		}
	}

	public static void restartServer(JSONObject settings) throws Exception
	{
		if (!"true".equalsIgnoreCase(settings.optString("STATUS")))
		{
			throw new IllegalStateException("High availability is not enabled");
		}
		LOGGER.info("Restart requested for " + settings.optString("MASTER_SERVER_NAME") + " and " + settings.optString("SLAVE_SERVER_NAME"));
	}
}
