package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.start.TestServer;

import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A1-A4: connection settings and port check, general settings and closing sessions, proxy, access URL. */
class ConnectionServletTest
{
	private static JSONObject post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/admin/Connection/" + method, form).body());
	}

	@Test
	void portCheckTellsAFreePortFromOneInUse() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals(false, post(admin, "getConnectionSettings", Map.of()).getBoolean("isSSLEnabled"));
		int free;
		try (ServerSocket s = new ServerSocket(0))
		{
			free = s.getLocalPort();
			assertEquals("adssp.admin.general.connection.port_unavail", post(admin, "checkPortAvailability", Map.of("port", String.valueOf(free))).getString("eSTATUS"));
		}
		assertEquals("adssp.admin.general.connection.port_avail", post(admin, "checkPortAvailability", Map.of("port", String.valueOf(free))).getString("sSTATUS"));
	}

	@Test
	void sessionsAreClosedOnlyWhenConcurrentLoginIsDenied() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals(false, post(admin, "getGeneralSettings", Map.of()).getJSONObject("generalSettings").getBoolean("denyConcurrentLogin"));
		assertEquals("adssp.admin.connection.deny_concurrent_login_disabled", post(admin, "closeAllSession", Map.of()).getString("eSTATUS"));
	}

	/** L8: the usage statistics switch turns the usage figures' schedule off and on. */
	@Test
	void usageStatisticsSwitchTheirSchedule() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject settings = post(admin, "getGeneralSettings", Map.of()).getJSONObject("generalSettings");
		Map<String, String> form = new HashMap<>();
		for (String k : settings.keySet())
		{
			form.put(k, settings.get(k).toString());
		}
		form.put("usageStatistics", "false");
		post(admin, "updateGeneralSettings", form);
		assertEquals(4, trackingStatus());
		form.put("usageStatistics", "true");
		post(admin, "updateGeneralSettings", form);
		assertEquals(3, trackingStatus());
	}

	private static int trackingStatus() throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(
			"select st.ADMIN_STATUS from Scheduled_Task st join Schedule s on s.SCHEDULE_ID = st.SCHEDULE_ID where s.SCHEDULE_NAME = 'METrack'"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void proxyIsSavedOnlyWhenItAnswers() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		int closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		String unreachable = "{\"IS_ENABLED\":true,\"SERVER_NAME\":\"127.0.0.1\",\"PORT\":\"" + closed + "\"}";
		assertEquals("adssp.admin.server_settings.proxy_settings.fail", post(admin, "updateProxySettings", Map.of("PROXY_DATA", unreachable)).getString("eSTATUS"));
		try (ServerSocket proxy = new ServerSocket(0))
		{
			String answering = "{\"IS_ENABLED\":true,\"SERVER_NAME\":\"127.0.0.1\",\"PORT\":\"" + proxy.getLocalPort() + "\",\"USER_NAME\":\"px\",\"PASSWORD\":\"pw\"}";
			assertEquals("adssp.admin.server_settings.proxy_settings.success", post(admin, "updateProxySettings", Map.of("PROXY_DATA", answering)).getString("sSTATUS"));
		}
		JSONObject saved = post(admin, "getProxySettings", Map.of());
		assertEquals("px", saved.getString("USER_NAME"));
		assertEquals("", saved.getString("PASSWORD"));
		post(admin, "resetProxySettings", Map.of());
		assertEquals(false, post(admin, "getProxySettings", Map.of()).getBoolean("IS_ENABLED"));
	}

	@Test
	void accessUrlIsComputedFromTheSavedParts() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		assertEquals("adssp.admin.connection.access_url_success",
			post(admin, "updateAccessURLProperties", Map.of("PROTOCOL", "https", "PORT", "8443", "SERVER_NAME", "portal.adssp.local", "CONTEXT", "")).getString("sSTATUS"));
		assertEquals("https://portal.adssp.local:8443", post(admin, "getAccessURLProperties", Map.of()).getString("ACCESS_URL"));
	}
}
