/* Stand-in for the maker's product-update settings and history: the first entry of the history is the installed build
   with the update check schedule (product parameter ROBO_UPDATE_SCHEDULE), then the downloaded patches. */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoboUpdateHandler
{
	public static JSONArray getAllUpdateHistory(HttpServletRequest request)
	{
		JSONArray history = new JSONArray();
		String schedule = CommonUtil.getProductParamValue("ROBO_UPDATE_SCHEDULE");
		history.put(new JSONObject().put("BUILD_NO", CommonUtil.getBuildNumber()).put("PRODUCT_VERSION", CommonUtil.getProductVerion())
			.put("STATUS", "INSTALLED").put("SCHEDULER_SETTINGS", schedule == null ? new JSONObject() : new JSONObject(schedule)));
		JSONArray downloaded = RoboUpdateUtil.getDownloadedPatches();
		for (int i = 0; i < downloaded.length(); i++)
		{
			history.put(downloaded.get(i));
		}
		return history;
	}

	/** Saves IS_ENABLED (true/false) and FREQUENCY (daily, weekly or monthly) of the update check; refuses others. */
	public static JSONArray setSchedulerSettings(HttpServletRequest request)
	{
		String enabled = request.getParameter("IS_ENABLED");
		String frequency = request.getParameter("FREQUENCY");
		if (frequency == null || !frequency.matches("daily|weekly|monthly"))
		{
			return new JSONArray().put(new JSONObject().put("eSTATUS", "ads.support.roboupdate.invalid_schedule"));
		}
		JSONObject settings = new JSONObject().put("IS_ENABLED", Boolean.parseBoolean(enabled)).put("FREQUENCY", frequency);
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "ROBO_UPDATE_SCHEDULE", settings.toString());
		return new JSONArray().put(new JSONObject().put("sSTATUS", "ads.support.roboupdate.schedule_saved").put("SCHEDULER_SETTINGS", settings));
	}
}
