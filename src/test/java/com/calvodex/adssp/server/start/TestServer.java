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
public final class TestServer
{
	private static String base;

	private TestServer()
	{
	}

	public static synchronized String start() throws Exception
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

	public static HttpClient browser()
	{
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public static HttpResponse<String> get(HttpClient client, String path) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(start() + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> post(HttpClient client, String path, Map<String, String> form) throws Exception
	{
		String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		return client.send(HttpRequest.newBuilder(URI.create(start() + path)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A browser signed in (domainName null: the product's own account); fails when the sign-in is refused. */
	public static HttpClient signedIn(String user, String password, String domainName) throws Exception
	{
		HttpClient client = browser();
		Map<String, String> form = new java.util.HashMap<>(Map.of("j_username", user, "j_password", password));
		if (domainName != null)
		{
			form.put("domainName", domainName);
		}
		HttpResponse<String> r = post(client, "/j_security_check", form);
		if (r.statusCode() != 200)
		{
			throw new IllegalStateException("sign-in refused: " + r.body());
		}
		get(client, "/ServletAPI/header/HeaderElements/getHeaderElements");
		return client;
	}

	/** A POST to /ServletAPI with the adscsrf value of the browser's cookie. */
	public static HttpResponse<String> postWithToken(HttpClient client, String path, Map<String, String> form) throws Exception
	{
		Map<String, String> all = new java.util.HashMap<>(form);
		((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().stream()
			.filter(c -> c.getName().equals(SecurityFilter.CSRF_NAME)).findFirst().ifPresent(c -> all.put(SecurityFilter.CSRF_NAME, c.getValue()));
		return post(client, path, all);
	}
}
