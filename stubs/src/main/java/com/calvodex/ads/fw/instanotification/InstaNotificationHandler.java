/* Stand-in for the maker's framework class InstaNotificationHandler: the instant notification types (ID,
   NOTIFICATION_PARENT_NAME, IS_ENABLED, ...), kept as a JSON array in the product parameter INSTA_NOTIFICATION_TYPES. */
package com.calvodex.ads.fw.instanotification;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstaNotificationHandler
{
	private static final String PARAM = "INSTA_NOTIFICATION_TYPES";

	public static JSONArray getAllNotificationTypes()
	{
		String value = CommonUtil.getProductParamValue(PARAM);
		return value == null ? new JSONArray() : new JSONArray(value);
	}

	/** Sets IS_ENABLED of each type whose ID is a key of the status object. */
	public static synchronized void updateNotificationTypeDetails(JSONObject status)
	{
		JSONArray types = getAllNotificationTypes();
		for (int i = 0; i < types.length(); i++)
		{
			JSONObject type = types.getJSONObject(i);
			if (status.has(type.getString("ID")))
			{
				type.put("IS_ENABLED", status.getBoolean(type.getString("ID")));
			}
		}
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), PARAM, types.toString());
	}
}
