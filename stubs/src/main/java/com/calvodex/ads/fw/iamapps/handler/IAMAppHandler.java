/* Stand-in for the maker's framework class IAMAppHandler: reads and switches the product's application
   configurations (IDMFAppConfig, IDMFAppConfigParams, IDMFPasswordSyncProps) through the product's IDMAppHandler. */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAMAppHandler
{
	public static String getConfigParamValue(String paramName, String appConfigId)
	{
		return IDMAppHandler.getAppConfigParams(Long.valueOf(appConfigId), paramName);
	}

	/** CLASS_LOCATION: the app's <type>_CLASS class name (for example AUTHENTICATION_CLASS); empty when it has none. */
	public static JSONObject getClassLocationInJSON(Long appId, String classType)
	{
		Object location = IDMAppHandler.getPasswordSyncProperty(appId, classType + "_CLASS");
		JSONObject json = new JSONObject();
		if (location != null)
		{
			json.put("CLASS_LOCATION", location);
		}
		return json;
	}

	/** Enables or disables the application configurations. */
	public static void setHostStatus(JSONArray appConfigIds, boolean enabled) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("update IDMFAppConfig set IS_ENABLED = ? where APP_CONFIG_ID = ?"))
		{
			for (int i = 0; i < appConfigIds.length(); i++)
			{
				ps.setBoolean(1, enabled);
				ps.setLong(2, Long.parseLong(appConfigIds.get(i).toString()));
				ps.executeUpdate();
			}
		}
	}
}
