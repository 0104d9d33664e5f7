/* Stand-in for the maker's framework class SyslogForwarder: sends a log entry as one syslog message (RFC 5424 header,
   key=value body) over UDP, or TCP when PARAMS.protocol says so. */
package com.calvodex.ads.fw.logforward.impl;

import com.calvodex.ads.fw.logforward.LogForwarder;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SyslogForwarder implements LogForwarder
{
	@Override
	public void validate(JSONObject profile) throws Exception
	{
		LogForwarder.super.validate(profile);
		if (isTcp(profile))
		{
			try (Socket s = new Socket())
			{
				s.connect(new InetSocketAddress(profile.getString("HOST"), Integer.parseInt(profile.get("PORT").toString())), 10000);
			}
		}
	}

	private static boolean isTcp(JSONObject profile)
	{
		JSONObject params = profile.optJSONObject("PARAMS");
		return params != null && "TCP".equalsIgnoreCase(params.optString("protocol"));
	}

	@Override
	public void send(JSONObject profile, JSONObject log) throws Exception
	{
		JSONObject params = profile.optJSONObject("PARAMS") == null ? new JSONObject() : profile.getJSONObject("PARAMS");
		String kv = params.optString("keyValueSeparator", "="), sep = params.optString("valueSuffix", " "), prefix = params.optString("keyPrefix", "");
		StringBuilder body = new StringBuilder();
		for (String key : log.keySet())
		{
			body.append(prefix).append(key).append(kv).append(log.get(key)).append(sep);
		}
		int severity = params.optInt("severity", 6);
		String message = "<" + (8 + severity) + ">1 " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()) + " "
			+ InetAddress.getLocalHost().getHostName() + " adssp - - - " + body.toString().trim();
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		String host = profile.getString("HOST");
		int port = Integer.parseInt(profile.get("PORT").toString());
		if (isTcp(profile))
		{
			try (Socket s = new Socket(host, port); OutputStream out = s.getOutputStream())
			{
				out.write((data.length + " ").getBytes(StandardCharsets.US_ASCII));
				out.write(data);
			}
		}
		else
		{
			try (DatagramSocket s = new DatagramSocket())
			{
				s.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			}
		}
	}
}
