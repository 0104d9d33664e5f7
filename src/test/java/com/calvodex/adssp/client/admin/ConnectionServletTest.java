package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.start.ADSSPServer;
import com.calvodex.adssp.server.start.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Connection settings (HTTPS after a restart) and port check, general settings and closing sessions, proxy, access URL. */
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
		HttpClient other = TestServer.signedIn("admin", "admin", null);
		ConnectionHandler.updateConcurrentLogin(true);
		try
		{
			assertEquals(401, TestServer.post(TestServer.browser(), "/j_security_check", Map.of("j_username", "admin", "j_password", "admin")).statusCode());
			assertEquals("adssp.admin.connection.concurrent_login_reseted", post(admin, "closeAllSession", Map.of()).getString("sSTATUS"));
			HttpResponse<String> closed = TestServer.get(other, "/ServletAPI/header/HeaderElements/getAdminLHS");
			assertEquals(403, closed.statusCode());
			assertEquals("UNAUTHENTICATED", new JSONObject(closed.body()).getString("ERROR_CODE"));
			assertEquals(200, TestServer.get(TestServer.signedIn("admin", "admin", null), "/ServletAPI/header/HeaderElements/getAdminLHS").statusCode());
		}
		finally
		{
			ConnectionHandler.updateConcurrentLogin(false);
		}
	}

	@Test
	void httpsIsServedAfterARestartWithTheKeystoresCertificate() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		File home = new File(System.getProperty("server.home"));
		Path serverXml = new File(home, "conf/server.xml").toPath(), webXml = new File(home, "webapps/adssp/WEB-INF/web.xml").toPath();
		byte[] server = Files.readAllBytes(serverXml), web = Files.readAllBytes(webXml);
		String httpPort = System.getProperty("http.port");
		Tomcat restarted = null;
		int https, http;
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0))
		{
			https = a.getLocalPort();
			http = b.getLocalPort();
		}
		try
		{
			TestServer.postWithToken(admin, "/ServletAPI/admin/SSLTool/applySelfSignedCertificate", Map.of("COMMON_NAME", "tls-test.adssp.local", "ORGANIZATION", "Test", "COUNTRY", "US", "KEY_SIZE", "2048", "VALIDITY", "30"));
			assertEquals("adssp.common.text.success_update", post(admin, "updateConnectionSettings", Map.of("protocol", "https", "httpPort", "8888", "httpsPort", String.valueOf(https), "TLSVersions", "TLSv1.2")).getString("sSTATUS"));
			assertTrue(new String(Files.readAllBytes(webXml)).contains("CONFIDENTIAL"));
			System.setProperty("http.port", String.valueOf(http));
			restarted = ADSSPServer.start();
			HttpResponse<String> redirected = TestServer.browser().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + "/ServletAPI/header/HeaderElements/getHeaderElements")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("https://127.0.0.1:" + https + "/ServletAPI/header/HeaderElements/getHeaderElements", redirected.headers().firstValue("Location").orElse(redirected.statusCode() + " " + redirected.body()));
			SSLContext trustAll = SSLContext.getInstance("TLS");
			trustAll.init(null, new TrustManager[] { new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			try (SSLSocket socket = (SSLSocket) trustAll.getSocketFactory().createSocket("127.0.0.1", https))
			{
				socket.startHandshake();
				assertEquals("TLSv1.2", socket.getSession().getProtocol());
				assertTrue(((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName().contains("CN=tls-test.adssp.local"));
			}
		}
		finally
		{
			if (restarted != null)
			{
				restarted.stop();
				restarted.destroy();
			}
			System.setProperty("http.port", httpPort);
			Files.write(serverXml, server);
			Files.write(webXml, web);
			new File(home, "conf/server.keystore").delete();
			new File(home, "Certificates/rootCA.crt").delete();
			new File(home, "Certificates").delete();
		}
	}

	/** The usage statistics switch turns the usage figures' schedule off and on. */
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
		try (ServerSocket proxy = new ServerSocket(0))
		{
			String tried = "{\"IS_ENABLED\":true,\"SERVER_NAME\":\"127.0.0.1\",\"PORT\":\"" + proxy.getLocalPort() + "\"}";
			assertEquals("adssp.admin.connection.proxy.test_success", post(admin, "testProxySettings", Map.of("PROXY_DATA", tried)).getString("sSTATUS"));
		}
		assertEquals(false, post(admin, "getProxySettings", Map.of()).getBoolean("IS_ENABLED")); // a test saves nothing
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
