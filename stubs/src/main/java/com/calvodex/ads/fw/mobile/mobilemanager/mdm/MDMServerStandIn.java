/* Stand-in for the MDM server that the mobile device management module talks to (MDMServer, setting mdm.server.url):
   a plain HTTP server on this machine that takes the JSON commands (installApps, syncApps, syncAppStatusExternal), keeps
   the users each command named per domain, and answers {"status":"ok","command":..,"count":<users>}; a command without
   a domain is refused with 400. Run: java ... MDMServerStandIn <port>. */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMServerStandIn
{
	/** "command/domain" -> the users of the last such command */
	public final Map<String, JSONArray> received = new ConcurrentHashMap<>();
	private final HttpServer server;

	public MDMServerStandIn(int port) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mdm", ex -> {
			JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			int code = 200;
			JSONObject out = new JSONObject();
			if (in.optString("domain").isEmpty())
			{
				code = 400;
				out.put("status", "error").put("error", "domain missing");
			}
			else
			{
				JSONArray users = in.optJSONArray("users");
				received.put(in.optString("command") + "/" + in.getString("domain"), users == null ? new JSONArray() : users);
				out.put("status", "ok").put("command", in.optString("command")).put("count", users == null ? 0 : users.length());
			}
			byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, body.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		new MDMServerStandIn(Integer.parseInt(args.length > 0 ? args[0] : "18443"));
	}
}
