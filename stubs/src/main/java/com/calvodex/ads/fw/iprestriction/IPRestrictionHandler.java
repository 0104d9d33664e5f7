/* Stand-in for the maker's framework IPRestrictionHandler: the addresses and ranges allowed to reach the product,
   kept as the product parameter IP_RESTRICTION ({IS_ENABLED, IP_ADDRESS: "{ipRange:[{FROM,TO}], uniqueAddress:[..]}"}). */
package com.calvodex.ads.fw.iprestriction;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPRestrictionHandler
{
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

	public static JSONObject getSettings()
	{
		String value = CommonUtil.getProductParamValue("IP_RESTRICTION");
		return value != null ? new JSONObject(value)
			: new JSONObject().put("IS_ENABLED", false).put("IP_ADDRESS", "{\"ipRange\":[],\"uniqueAddress\":[]}");
	}

	/** Stores the settings when every address (and both ends of every range) is an IPv4 address. */
	public static JSONObject saveSettings(JSONObject details)
	{
		JSONObject status = new JSONObject();
		Object value = details.opt("IP_ADDRESS");
		JSONObject addresses = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value == null || value.toString().isEmpty() ? "{}" : value.toString());
		JSONArray unique = addresses.optJSONArray("uniqueAddress") != null ? addresses.getJSONArray("uniqueAddress") : new JSONArray();
		JSONArray ranges = addresses.optJSONArray("ipRange") != null ? addresses.getJSONArray("ipRange") : new JSONArray();
		for (int i = 0; i < unique.length(); i++)
		{
			if (!IPV4.matcher(unique.getString(i)).matches())
			{
				return status.put("eSTATUS", "ads.admin.iprestriction.invalid_ip").put("IP", unique.getString(i));
			}
		}
		for (int i = 0; i < ranges.length(); i++)
		{
			JSONObject range = ranges.getJSONObject(i);
			if (!IPV4.matcher(range.optString("FROM")).matches() || !IPV4.matcher(range.optString("TO")).matches())
			{
				return status.put("eSTATUS", "ads.admin.iprestriction.invalid_ip").put("IP", range.toString());
			}
		}
		JSONObject stored = new JSONObject().put("IS_ENABLED", details.optBoolean("IS_ENABLED"))
			.put("IP_ADDRESS", new JSONObject().put("ipRange", ranges).put("uniqueAddress", unique).toString());
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IP_RESTRICTION", stored.toString());
		return status.put("sSTATUS", "ads.common.text.success_update");
	}
}
