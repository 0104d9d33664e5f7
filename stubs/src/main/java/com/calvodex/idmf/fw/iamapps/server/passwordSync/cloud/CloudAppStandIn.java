/* Plain stand-in for the cloud applications the password sync handlers call (Zendesk, ServiceNow, the Google
   directory and its token server): an HTTP server on this machine holding accounts (login name -> password) that
   answers the user look-ups and password changes of these handlers and keeps each request it received
   ("METHOD path body"). Basic auth and the Google service account (the JWT's issuer) must name an account; a
   user's id is its place in the account list, from 1. The handlers reach it through the settings
   adssp.cloud.zendesk.url, adssp.cloud.servicenow.url, adssp.cloud.google.url (+ "/") and adssp.cloud.google.tokenurl
   (+ "/token"). Run: java ... CloudAppStandIn <port> <login> <password> ... */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAppStandIn
{
	public final Map<String, String> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public CloudAppStandIn(int port) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try
			{
				answer(exchange);
			}
			catch (Exception e)
			{
				reply(exchange, 500, new JSONObject().put("error", String.valueOf(e)));
			}
		});
		server.start();
	}

	private void answer(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		query = query == null ? "" : URLDecoder.decode(query, "UTF-8");
		InputStream in = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		received.add(ex.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + body);
		if (path.equals("/token"))
		{
			// Google service account: the JWT assertion's issuer must be an account
			String jwt = URLDecoder.decode(body.replaceAll(".*assertion=([^&]*).*", "$1"), "UTF-8");
			// Only the issuer claim is read from the assertion: its signature, audience and times
			// go unchecked in this stub, whereas Google's token endpoint verifies the signature
			// with the service account's key.
			JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
			if (!accounts.containsKey(claims.optString("iss")))
			{
				reply(ex, 400, new JSONObject().put("error", "invalid_grant"));
				return;
			}
			// The access token is token- plus the issuer, which the Bearer branch below maps
			// straight back to the account; expires_in is never enforced here.
			reply(ex, 200, new JSONObject().put("access_token", "token-" + claims.optString("iss")).put("token_type", "Bearer").put("expires_in", 3600));
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String login = null;
		if (auth != null && auth.startsWith("Basic "))
		{
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			login = up.length == 2 && up[1].equals(accounts.get(up[0])) ? up[0] : null;
		}
		else if (auth != null && auth.startsWith("Bearer token-"))
		{
			login = accounts.containsKey(auth.substring(13)) ? auth.substring(13) : null;
		}
		if (login == null)
		{
			reply(ex, 401, new JSONObject().put("error", new JSONObject().put("message", "User Not Authenticated")));
			return;
		}
		List<String> names = new ArrayList<>(accounts.keySet());
		String[] part = path.split("/");
		if (path.startsWith("/api/v2/")) // Zendesk
		{
			if (path.endsWith("/groups.json") || path.endsWith("/me.json"))
			{
				// Both paths answer with the caller's own user record in this stub, whereas
				// Zendesk's groups endpoint lists groups.
				reply(ex, 200, "{\"user\":{\"id\":" + (names.indexOf(login) + 1) + ",\"name\":\"" + login + "\"}}"); // read up to the comma
			}
			else if (path.endsWith("/search.json"))
			{
				JSONArray users = find(names, query.substring(query.lastIndexOf(':') + 1), "id");
				reply(ex, 200, new JSONObject().put("count", users.length()).put("users", users));
			}
			else
			{
				// Any other Zendesk path sets a password, whatever the method: part[4] is the id
				// (/api/v2/users/3/password.json gives 3). A non-numeric id ends in a 500, and the
				// caller's rights are not checked.
				setPassword(ex, names, part[4], new JSONObject(body).getString("password"));
			}
		}
		else if (path.startsWith("/api/now/table/sys_user")) // ServiceNow, PATCH sent as POST
		{
			if (part.length > 5)
			{
				setPassword(ex, names, part[5], new JSONObject(body).getString("user_password"));
				return;
			}
			JSONArray result = find(names, query.replaceAll(".*sysparm_query=[^=]*=([^&]*).*", "$1"), "sys_id");
			for (int i = 0; i < result.length(); i++)
			{
				result.getJSONObject(i).put("user_password", "********").put("locked_out", "false");
			}
			reply(ex, 200, new JSONObject().put("result", result));
		}
		else if (path.startsWith("/admin/directory/v1/users")) // Google directory
		{
			if (ex.getRequestMethod().equals("PUT"))
			{
				setPassword(ex, names, String.valueOf(names.indexOf(part[5]) + 1), new JSONObject(body).getString("password"));
				return;
			}
			JSONArray users = find(names, query.replaceAll(".*='(.*)'.*", "$1"), "id");
			for (int i = 0; i < users.length(); i++)
			{
				JSONObject u = users.getJSONObject(i);
				u.put("primaryEmail", names.get(u.getInt("id") - 1)).remove("id");
			}
			reply(ex, 200, users.length() == 0 ? new JSONObject() : new JSONObject().put("users", users));
		}
		else
		{
			reply(ex, 404, new JSONObject().put("error", "not found"));
		}
	}

	private JSONArray find(List<String> names, String name, String idKey)
	{
		JSONArray found = new JSONArray();
		if (names.contains(name))
		{
			found.put(new JSONObject().put(idKey, String.valueOf(names.indexOf(name) + 1)));
		}
		return found;
	}

	private void setPassword(HttpExchange ex, List<String> names, String id, String password) throws Exception
	{
		int i = Integer.parseInt(id) - 1;
		if (i < 0 || i >= names.size())
		{
			reply(ex, 404, new JSONObject().put("error", "no such user"));
			return;
		}
		accounts.put(names.get(i), password);
		reply(ex, 200, new JSONObject().put("id", id));
	}

	private static void reply(HttpExchange ex, int code, Object body) throws java.io.IOException
	{
		byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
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
		CloudAppStandIn s = new CloudAppStandIn(Integer.parseInt(args[0]));
		for (int i = 1; i + 1 < args.length; i += 2)
		{
			s.accounts.put(args[i], args[i + 1]);
		}
	}
}
