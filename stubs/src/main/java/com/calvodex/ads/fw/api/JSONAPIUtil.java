/* Stand-in for the maker's framework JSONAPIUtil: builds JSON:API style documents
   ({"data":..,"meta":..}, {"errors":[..]}, {"type":..,"id":..}). */
package com.calvodex.ads.fw.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONAPIUtil
{
	public static JSONObject getResourceIdentifierObject(String type, String id)
	{
		return new JSONObject().put("type", type).put("id", id);
	}

	public static JSONObject getResourceObject(Object data)
	{
		return new JSONObject().put("data", data == null ? JSONObject.NULL : data);
	}

	public static JSONObject getResourceObject(Object data, JSONObject meta)
	{
		JSONObject doc = getResourceObject(data);
		return meta == null ? doc : doc.put("meta", meta);
	}

	public static JSONObject getBaseErrorObject(String message)
	{
		return new JSONObject().put("detail", message == null ? "" : message);
	}

	public static JSONObject getErrorObject(String message)
	{
		return getBaseErrorObject(message);
	}

	public static JSONObject getErrorObject(JSONArray errors)
	{
		return new JSONObject().put("errors", errors);
	}

	/** Writes the paging of a list into meta. */
	public static void getPaginationMeta(JSONObject meta, int pageNumber, int pageSize, int totalCount)
	{
		meta.put("PAGE_NUMBER", pageNumber).put("PAGE_SIZE", pageSize).put("TOTAL_COUNT", totalCount)
			.put("TOTAL_PAGES", pageSize > 0 ? (totalCount + pageSize - 1) / pageSize : 1);
	}
}
