/* Stand-in for the forwarding server (the integrated product of id 1 that ForwardingServerServlet asks through
   RestAPI): a plain HTTP server on this machine that answers GET /RestAPI/GET_FORWARDING_SERVER_CONFIG with the
   forwarding configuration it holds ({"CONTEXT_CONFIG":{"CONFIG":{...}},"PORT_CONFIG":{"HOST":..,"CONFIG":[...]}}),
   read from a JSON file; any other API answers 404. Run: java ... ForwardingServerStandIn <port> <config.json>. */
package com.calvodex.ads.fw.api;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class ForwardingServerStandIn
{
	private final HttpServer server;

	public ForwardingServerStandIn(int port, JSONObject config) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/RestAPI/", ex -> {
			String api = ex.getRequestURI().getPath().substring("/RestAPI/".length());
			JSONObject answer = "GET_FORWARDING_SERVER_CONFIG".equals(api) ? config : new JSONObject().put("STATUS_MESSAGE", "ads.restapi.error.api_not_found");
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(answer == config ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	/** Stops answering at once. */
	public void stop()
	{
		server.stop(0);
	}

	/** Port and configuration file of a stand-in run by hand. */
	public static void main(String[] args) throws Exception
	{
		JSONObject config = new JSONObject(Files.readString(Paths.get(args[1])));
		new ForwardingServerStandIn(Integer.parseInt(args[0]), config);
	}
}
