package com.calvodex.adssp.server.start;

import com.calvodex.adssp.TestDB;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Test support: the product's server started once per JVM on a free port with a fresh database, and an
 * HTTP client with its own cookies (one per browser session).
 */
final class TestServer
{
	private static String base;

	private TestServer()
	{
	}

	static synchronized String start() throws Exception
	{
		if (base == null)
		{
			TestDB.create();
			int port;
			try (ServerSocket s = new ServerSocket(0))
			{
				port = s.getLocalPort();
			}
			System.setProperty("http.port", String.valueOf(port));
			ADSSPServer.start();
			base = "http://127.0.0.1:" + port;
		}
		return base;
	}

	static HttpClient browser()
	{
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static HttpResponse<String> get(HttpClient client, String path) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(start() + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(HttpClient client, String path, Map<String, String> form) throws Exception
	{
		String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		return client.send(HttpRequest.newBuilder(URI.create(start() + path)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
