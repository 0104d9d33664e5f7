/* Stand-in for the maker's framework RestAPI client: asks an integrated product's API (by name, at the endpoint
   that RestAPIUtil resolves, or at a given URL with parameters) and keeps the answer; an API that is not known
   answers api_not_found. */
package com.calvodex.ads.fw.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class RestAPI
{
	private String responseText = "";
	private JSONObject responseJSON = new JSONObject();

	public void execute(Long productId, String apiName) throws Exception
	{
		Long apiId = RestAPIUtil.getAPIId(productId, apiName);
		if (apiId == null)
		{
			responseText = "";
			responseJSON = new JSONObject().put("ERROR_CODE", RestAPIErrorHandlerImpl.API_NOT_FOUND).put("STATUS_MESSAGE", "ads.restapi.error.api_not_found");
			return;
		}
		responseText = RestAPIUtil.getConnectionResult(RestAPIUtil.getAPIUrl(productId, apiName), "").trim();
		responseJSON = responseText.startsWith("{") ? new JSONObject(responseText) : new JSONObject();
	}

	public void execute(Long apiId, CharSequence apiUrl, Properties params) throws Exception
	{
		StringBuilder data = new StringBuilder();
		for (Map.Entry<Object, Object> e : params.entrySet())
		{
			data.append(data.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
		}
		responseText = RestAPIUtil.getConnectionResult(apiUrl.toString(), data.toString()).trim();
		responseJSON = responseText.startsWith("{") ? new JSONObject(responseText) : new JSONObject();
	}

	public String getResponseText()
	{
		return responseText;
	}

	public JSONObject getResponseJSON()
	{
		return responseJSON;
	}
}
