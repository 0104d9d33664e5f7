/* Stand-in for the maker's framework class SplunkForwarder: posts a log entry as one event to the Splunk HTTP event
   collector URL of the profile (PARAMS.postURL, PARAMS.authenticationToken). */
package com.calvodex.ads.fw.logforward.impl;

import com.calvodex.ads.fw.logforward.LogForwarder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class SplunkForwarder implements LogForwarder
{
	@Override
	public void send(JSONObject profile, JSONObject log) throws Exception
	{
		JSONObject params = profile.getJSONObject("PARAMS");
		HttpURLConnection conn = (HttpURLConnection) new URL(params.getString("postURL")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestProperty("Authorization", "Splunk " + params.optString("authenticationToken"));
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream())
		{
			out.write(new JSONObject().put("event", log).put("sourcetype", "adssp").toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = conn.getResponseCode();
		conn.disconnect();
		if (code >= 300)
		{
			throw new Exception("Splunk answered HTTP " + code);
		}
	}
}
