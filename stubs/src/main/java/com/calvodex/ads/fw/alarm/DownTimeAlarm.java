/* Stand-in for the maker's framework class DownTimeAlarm: whether the product's down-time alarm is on, kept as the
   product parameter DOWNTIME_ALARM_ENABLED. */
package com.calvodex.ads.fw.alarm;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class DownTimeAlarm
{
	private static final String PARAM = "DOWNTIME_ALARM_ENABLED";

	/** PRODUCT_NAME and IS_ENABLED of the product; null when never set. */
	public static JSONObject getDownTimeSettings(String productName)
	{
		String value = CommonUtil.getProductParamValue(CommonUtil.getProductId(productName), PARAM);
		return value == null ? null : new JSONObject().put("PRODUCT_NAME", productName).put("IS_ENABLED", Boolean.parseBoolean(value));
	}

	public static void updateDownTimeSettings(JSONObject settings)
	{
		CommonUtil.setProductParamValue(CommonUtil.getProductId(settings.getString("PRODUCT_NAME")).toString(), PARAM, String.valueOf(settings.getBoolean("IS_ENABLED")));
	}
}
