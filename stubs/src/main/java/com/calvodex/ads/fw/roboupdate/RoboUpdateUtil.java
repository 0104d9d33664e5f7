/* Stand-in for the maker's product-update helper: the details of a failed upgrade are kept as the product
   parameter FAILED_UPDATE_DETAILS (JSON, with BUILD_NO); there is none unless an upgrade recorded one. The downloaded
   patches are kept as the product parameter ROBO_UPDATE_HISTORY (a JSON array); the update server's URL is the setting
   adssp.update.server.url (default: a stand-in on this machine). */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoboUpdateUtil
{
	private static final String FAILED_UPDATE_DETAILS = "FAILED_UPDATE_DETAILS";

	public static boolean isPreviousUpgradeFailed(String productName)
	{
		return CommonUtil.getProductParamValue(CommonUtil.getProductId(productName), FAILED_UPDATE_DETAILS) != null;
	}

	public static JSONObject getFailedUpdateDetails(String productName)
	{
		String details = CommonUtil.getProductParamValue(CommonUtil.getProductId(productName), FAILED_UPDATE_DETAILS);
		return details == null ? new JSONObject() : new JSONObject(details);
	}

	public static String getRUMParam(String productName)
	{
		return System.getProperty("adssp.update.server.url", "http://127.0.0.1:8096/update");
	}

	public static synchronized void addToDB(Properties patch)
	{
		JSONArray history = getDownloadedPatches();
		JSONObject row = new JSONObject();
		for (String key : patch.stringPropertyNames())
		{
			row.put(key, patch.getProperty(key));
		}
		history.put(row.put("STATUS", "DOWNLOADED").put("DOWNLOADED_TIME", System.currentTimeMillis()));
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "ROBO_UPDATE_HISTORY", history.toString());
	}

	public static JSONArray getDownloadedPatches()
	{
		String history = CommonUtil.getProductParamValue("ROBO_UPDATE_HISTORY");
		return history == null ? new JSONArray() : new JSONArray(history);
	}

	public static boolean isDownloaded(String buildNo)
	{
		JSONArray history = getDownloadedPatches();
		for (int i = 0; i < history.length(); i++)
		{
			if (buildNo.equals(history.getJSONObject(i).optString("BUILD_NO")))
			{
				return true;
			}
		}
		return false;
	}
}
