/* Stand-in for the maker's mobile device management module's link to its MDM server: posts one JSON command to the
   server that the setting mdm.server.url names (a system property; the default points at this machine) and returns
   its JSON answer. MDMServerStandIn is the plain server that answers it. Also the module's request entry for the
   scheduler screen: /ServletAPI/mdm/MDMServer/<method> runs that method of the product's data source. */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMServer
{
	static final String DATA_SOURCE = "com.calvodex.adssp.server.api.MDMDataSourceAPI";

	public static String getServerUrl()
	{
		return System.getProperty("mdm.server.url", "http://127.0.0.1:18443/mdm");
	}

	/** Posts {"command":command,"domain":domainName,"users":[...]} (plus extra's keys) and returns the answer. */
	public static JSONObject send(String command, String[] users, String domainName, JSONObject extra) throws IOException
	{
		JSONObject body = extra == null ? new JSONObject() : new JSONObject(extra.toString());
		body.put("command", command).put("domain", domainName).put("users", new JSONArray(users == null ? new String[0] : users));
		HttpURLConnection con = (HttpURLConnection) new URL(getServerUrl()).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = con.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = con.getResponseCode();
		try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream())
		{
			String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (code >= 400)
			{
				throw new IOException("MDM server answered " + code + ": " + answer);
			}
			return new JSONObject(answer);
		}
	}

	public static MDMDataSource getDataSource() throws Exception
	{
		return (MDMDataSource) Class.forName(DATA_SOURCE).getDeclaredConstructor().newInstance();
	}

	private static void write(HttpServletResponse response, Object json) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(String.valueOf(json));
	}

	public void getSchedulerDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		write(response, getDataSource().getSchedulerDetails(request));
	}

	public void saveSchedulerDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		write(response, getDataSource().saveSchedulerDetails(request));
	}

	public void enableDisableScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		write(response, getDataSource().enableDisableScheduler(request));
	}
}
