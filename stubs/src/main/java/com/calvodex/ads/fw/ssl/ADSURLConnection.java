/* Stand-in for the maker's framework class ADSURLConnection: opens an outgoing URL connection, through the saved proxy when there is one. */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.proxy.ProxyHandler;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class ADSURLConnection
{
	public static URLConnection openADSURLConnection(String url) throws Exception
	{
		return open(new URL(url));
	}

	public static HttpURLConnection openADSURLGetConnection(URL url) throws Exception
	{
		return (HttpURLConnection) open(url);
	}

	private static URLConnection open(URL url) throws Exception
	{
		JSONObject proxy = ProxyHandler.getProxySettings();
		URLConnection conn;
		if (proxy.optString("SERVER_NAME").length() > 0)
		{
			conn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getString("SERVER_NAME"), Integer.parseInt(proxy.getString("PORT")))));
			if (proxy.optString("USER_NAME").length() > 0)
			{
				conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((proxy.getString("USER_NAME") + ":" + proxy.optString("PASSWORD")).getBytes(StandardCharsets.UTF_8)));
			}
		}
		else
		{
			conn = url.openConnection();
		}
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		return conn;
	}
}
