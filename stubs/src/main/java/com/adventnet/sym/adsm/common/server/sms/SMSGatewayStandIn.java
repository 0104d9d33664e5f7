/* Plain stand-in for a remote SMS gateway: an HTTP server on this machine that answers every form POST with 200 and
   keeps what it received (the form fields of each request, in order). HTTPSMSProvider reaches it through the URL of
   the SMS settings. Run: java ... SMSGatewayStandIn <port> (prints each message). */
package com.adventnet.sym.adsm.common.server.sms;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SMSGatewayStandIn
{
	public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public SMSGatewayStandIn(int port) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new LinkedHashMap<>();
			try (InputStream in = exchange.getRequestBody())
			{
				for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
					{
						form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			received.add(form);
			System.out.println("SMS " + form);
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		new SMSGatewayStandIn(Integer.parseInt(args[0]));
	}
}
