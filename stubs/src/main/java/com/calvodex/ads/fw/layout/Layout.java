/* Stand-in for the maker's dashboard layout framework: the embedding of a dashboard layout (LAYOUT_ID) or widget
   (WIDGET_ID) in other pages. Enabling gives the item a random embed key (kept, until disabled, in the product
   parameters EMBED_DASHBOARD_DETAILS / EMBED_WIDGET_DETAILS, JSON by id); the answer holds the item's embed details. */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.util.CommonUtil;

import java.security.SecureRandom;
import java.util.HexFormat;

import org.json.JSONObject;

public class Layout
{
	public static JSONObject updateEmbedDashboardDetails(JSONObject params)
	{
		return update("EMBED_DASHBOARD_DETAILS", "LAYOUT_ID", params);
	}

	public static JSONObject updateEmbedWidgetDetails(JSONObject params)
	{
		return update("EMBED_WIDGET_DETAILS", "WIDGET_ID", params);
	}

	private static synchronized JSONObject update(String param, String idKey, JSONObject params)
	{
		String id = String.valueOf(params.getLong(idKey));
		String stored = CommonUtil.getProductParamValue(param);
		JSONObject all = stored == null ? new JSONObject() : new JSONObject(stored);
		JSONObject details = all.optJSONObject(id);
		if (params.optBoolean("IS_EMBED_ENABLED"))
		{
			if (details == null)
			{
				byte[] key = new byte[16];
				new SecureRandom().nextBytes(key);
				details = new JSONObject().put(idKey, Long.valueOf(id)).put("EMBED_KEY", HexFormat.of().formatHex(key));
				all.put(id, details);
			}
		}
		else
		{
			all.remove(id);
			details = new JSONObject().put(idKey, Long.valueOf(id));
		}
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), param, all.toString());
		return new JSONObject(details.toString()).put("IS_EMBED_ENABLED", details.has("EMBED_KEY"));
	}
}
