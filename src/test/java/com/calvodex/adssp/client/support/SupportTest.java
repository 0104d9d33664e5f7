package com.calvodex.adssp.client.support;

import com.calvodex.adssp.server.start.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Support, feedback and product updates, against stand-ins of the feeds, feedback and update servers on this machine. */
class SupportTest
{
	private static HttpServer remote;
	private static String url;
	private static final List<String> POSTS = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void standIns() throws Exception
	{
		remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + remote.getAddress().getPort();
		JSONArray topics = new JSONArray();
		for (int i = 0; i < 12; i++)
		{
			topics.put(new JSONObject().put("topictitle", "T" + i).put("authorscreenname", "a").put("topicpermalink", "t" + i).put("topiccreatedtime", "1"));
		}
		JSONArray few = new JSONArray(topics.toList().subList(0, 3));
		Map<String, String> answers = Map.of("/feeds", new JSONObject().put("topiclist", topics).toString(), "/few", new JSONObject().put("topiclist", few).toString(), "/patch/p5000.ppm", "PATCH",
			"/update", "{\"patches\":[{\"BUILD_NO\":\"900\"},{\"BUILD_NO\":\"5000\",\"PRODUCT_VERSION\":\"5.0\",\"FILE_NAME\":\"p5000.ppm\",\"URL\":\"" + url + "/patch/p5000.ppm\"}]}");
		remote.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			if ("POST".equals(x.getRequestMethod()))
			{
				POSTS.add(path + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			byte[] body = answers.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(answers.containsKey(path) || path.startsWith("/feedback") ? 200 : 404, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		remote.start();
		System.setProperty("adssp.update.server.url", url + "/update");
		System.setProperty("adssp.feedback.server.url", url + "/feedback");
		System.setProperty("adssp.community.url", url + "/");
	}

	@AfterAll
	static void stop()
	{
		remote.stop(0);
	}

	@Test
	void supportFeedsLogsAndRating() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String api = "/ServletAPI/support/Support/";
		assertEquals("1000", new JSONObject(TestServer.get(admin, api + "getProductDetails").body()).getJSONObject("PRODUCT_DETAILS").getString("product.build_number"));
		assertEquals(10, new JSONObject(TestServer.postWithToken(admin, api + "loadFeeds", Map.of("TYPE", "FORUM", "URL", url + "/feeds")).body()).getJSONArray("FEEDS").length());
		assertEquals(12, new JSONObject(TestServer.postWithToken(admin, api + "loadFeeds", Map.of("TYPE", "BLOG", "URL", url + "/feeds")).body()).getJSONArray("FEEDS").length());
		assertEquals(3, new JSONObject(TestServer.postWithToken(admin, api + "loadFeeds", Map.of("TYPE", "FORUM", "URL", url + "/few")).body()).getJSONArray("FEEDS").length());
		assertEquals("{}", TestServer.postWithToken(admin, api + "loadFeeds", Map.of("TYPE", "FORUM", "URL", url + "/none")).body());
		assertEquals("{}", TestServer.postWithToken(admin, api + "loadFeeds", Map.of("TYPE", "FORUM", "URL", url.replace("127.0.0.1", "localhost") + "/feeds")).body());

		File logs = new File(System.getProperty("server.home"), "logs");
		logs.mkdirs();
		Files.writeString(new File(logs, "test-server.log").toPath(), "a log line");
		assertEquals("adssp.support.upload_log_success", new JSONObject(TestServer.postWithToken(admin, api + "compressLogs", Map.of("FROM_ADDRESS", "admin@adssp.local", "MAIL_CONTENT", "logs")).body()).getString("sSTATUS"));
		File[] zips = new File(logs, "archive").listFiles((d, n) -> n.endsWith(".zip"));
		assertTrue(zips != null && zips.length > 0);

		TestServer.postWithToken(admin, api + "updateRating", Map.of("PRODUCT_RATING", "4"));
		assertEquals(true, SupportServlet.isRated());
	}

	@Test
	void feedback() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String api = "/ServletAPI/support/Feedback/";
		assertEquals("ads.feedback.submitted", new JSONObject(TestServer.postWithToken(admin, api + "submitForm", Map.of("MESSAGE", "Works well")).body()).getString("sSTATUS"));
		assertTrue(POSTS.stream().anyMatch(p -> p.startsWith("/feedback/form ") && p.contains("Works well") && !p.contains("adscsrf")));
		assertEquals("ads.feedback.message_empty", new JSONObject(TestServer.postWithToken(admin, api + "submitTalkBack", Map.of("MESSAGE", " ")).body()).getString("eSTATUS"));
		assertEquals("ads.feedback.invalid_email", new JSONObject(TestServer.postWithToken(admin, api + "attachLogs", Map.of("FROM_ADDRESS", "nobody")).body()).getString("eSTATUS"));
		assertEquals("ads.feedback.invalid_settings", new JSONObject(TestServer.postWithToken(admin, api + "updateFeedbackSettings", Map.of("feedbackDetails", "{\"IS_ENABLED\":true,\"MAIL\":\"x@\"}")).body()).getString("eSTATUS"));
		TestServer.postWithToken(admin, api + "updateFeedbackSettings", Map.of("feedbackDetails", "{\"IS_ENABLED\":false}"));
		JSONObject status = new JSONObject(TestServer.postWithToken(admin, api + "getFeedbackStatus", Map.of()).body());
		assertFalse(status.getJSONObject("SETTINGS").getBoolean("IS_ENABLED"));
		assertEquals("form", status.getJSONObject("LAST_STATUS").getString("TYPE"));
		assertTrue(new JSONObject(TestServer.postWithToken(admin, api + "checkConnectivity", Map.of("URL", url + "/feeds")).body()).has("sSTATUS"));
		assertTrue(new JSONObject(TestServer.postWithToken(admin, api + "checkConnectivity", Map.of("URL", url + "/none")).body()).has("eSTATUS"));
	}

	@Test
	void productUpdate() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String api = "/ServletAPI/support/RoboUpdate/";
		JSONObject check = new JSONObject(TestServer.postWithToken(admin, api + "checkVersion", Map.of()).body());
		assertEquals("5000", check.getString("BUILD_NO"));
		assertEquals("1000", check.getString("EXISTING_BUILD_NO"));
		assertEquals(true, new JSONObject(TestServer.postWithToken(admin, api + "download", Map.of()).body()).getBoolean("IS_DOWNLOAD_DONE"));
		File patch = new File(System.getProperty("server.home"), "Patch/p5000.ppm");
		assertEquals("PATCH", Files.readString(patch.toPath()));
		patch.delete();
		patch.getParentFile().delete();
		JSONArray history = new JSONArray(TestServer.get(admin, api + "getUpdateHistory").body());
		assertEquals("5000", history.getJSONObject(1).getString("BUILD_NO"));
		assertEquals(true, new JSONObject(TestServer.postWithToken(admin, api + "checkVersion", Map.of()).body()).getBoolean("IS_DOWNLOAD_DONE"));
		assertEquals("ads.support.roboupdate.invalid_schedule", new JSONArray(TestServer.postWithToken(admin, api + "saveSchedulerSettings", Map.of("FREQUENCY", "yearly")).body()).getJSONObject(0).getString("eSTATUS"));
	}
}
