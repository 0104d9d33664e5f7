package com.calvodex.adssp.client.dashboard;

import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin dashboard's widgets and their figures, chart export, embedding and the forced admin pop-up. */
class DashboardServletTest
{
	private static final String API = "/ServletAPI/dashboard/Dashboard/";

	@Test
	void widgetsWithTheDomainsFigures() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject init = new JSONObject(TestServer.postWithToken(admin, API + "initDashboard", Map.of()).body());
		assertEquals(3, init.getJSONObject("CONTAINERS_DATA").getJSONArray("WIDGETS").length());
		assertEquals("50", init.getJSONObject("DASHBOARD_WIDGET_DATA").getJSONObject("LICENSE_USER_WIDGET_DATA").getJSONObject("WIDGET_CONTENT").getString("PURCHASED_USER_COUNT"));
		JSONObject loaded = new JSONObject(TestServer.postWithToken(admin, API + "loadDashboardContainer", Map.of("params", "{\"LAYOUT_ID\":1,\"domainName\":\"adssp.local\"}")).body());
		JSONObject accounts = loaded.getJSONArray("WIDGETS").getJSONObject(2).getJSONObject("WIDGET_CONTENT");
		// the sample domain's six users, one locked out and one disabled (other tests may change them)
		assertTrue(accounts.getInt("ALL_USERS_COUNT") >= 6 && accounts.getInt("ALL_USERS_COUNT") > accounts.getInt("LOCKED_USERS_COUNT") + accounts.getInt("DISABLED_USERS_COUNT"));
	}

	@Test
	void chartExportEmbeddingAndPopup() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		var pdf = TestServer.postWithToken(admin, API + "exportChart", Map.of("svgString",
			"<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\"><rect width=\"80\" height=\"80\" fill=\"#c00\"/><text x=\"100\" y=\"50\">Locked</text></svg>"));
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
		assertTrue(pdf.body().startsWith("%PDF"));
		// the drawn chart: one page of the chart's size holding its picture
		assertTrue(pdf.body().contains("/MediaBox[0 0 200 100]"), pdf.body());
		assertTrue(pdf.body().contains("/Subtype/Image") && pdf.body().contains("/Width 200"));
		assertEquals("", TestServer.postWithToken(admin, API + "exportChart", Map.of("svgString", "<svg><text>cut")).body());

		JSONObject on = new JSONObject(TestServer.postWithToken(admin, API + "updateEmbedDashboardDetails", Map.of("params", "{\"LAYOUT_ID\":1,\"IS_EMBED_ENABLED\":true}")).body());
		JSONObject again = new JSONObject(TestServer.postWithToken(admin, API + "updateEmbedDashboardDetails", Map.of("params", "{\"LAYOUT_ID\":1,\"IS_EMBED_ENABLED\":true}")).body());
		assertEquals(on.getString("EMBED_KEY"), again.getString("EMBED_KEY"));
		JSONObject off = new JSONObject(TestServer.postWithToken(admin, API + "updateEmbedDashboardDetails", Map.of("params", "{\"LAYOUT_ID\":1}")).body());
		assertEquals(false, off.getBoolean("IS_EMBED_ENABLED"));
		JSONObject onAgain = new JSONObject(TestServer.postWithToken(admin, API + "updateEmbedDashboardDetails", Map.of("params", "{\"LAYOUT_ID\":1,\"IS_EMBED_ENABLED\":true}")).body());
		assertNotEquals(on.getString("EMBED_KEY"), onAgain.getString("EMBED_KEY"));

		ADSSPPersUtil.updateSyMParameter("FORCE_ADMIN_POPUP", "true");
		assertEquals("adssp.dashboard.force_admin.invalid_action", new JSONObject(TestServer.postWithToken(admin, API + "forceAdminPopup", Map.of("ACTION", "later")).body()).getString("eSTATUS"));
		assertEquals("true", ADSSPPersUtil.getSyMParameter("FORCE_ADMIN_POPUP"));
		TestServer.postWithToken(admin, API + "forceAdminPopup", Map.of("ACTION", "close"));
		assertEquals("false", ADSSPPersUtil.getSyMParameter("FORCE_ADMIN_POPUP"));
	}
}
