package com.calvodex.adssp.client.license;

import com.calvodex.adssp.server.start.SecurityFilter;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** With no licence the details show the free edition and every upgrade is refused; the admin registration choice is kept. */
class LicenseServletTest
{
	private static final String API = "/ServletAPI/license/License/";

	private static String upload(HttpClient admin, String fileText) throws Exception
	{
		String token = ((CookieManager) admin.cookieHandler().get()).getCookieStore().getCookies().stream()
			.filter(c -> c.getName().equals(SecurityFilter.CSRF_NAME)).findFirst().get().getValue();
		String b = "----hlboundary";
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"adscsrf\"\r\n\r\n" + token + "\r\n--" + b
			+ "\r\nContent-Disposition: form-data; name=\"UPLOADED_FILE\"; filename=\"License.xml\"\r\nContent-Type: text/xml\r\n\r\n" + fileText + "\r\n--" + b + "--\r\n";
		return admin.send(HttpRequest.newBuilder(URI.create(TestServer.start() + API + "upgradeLicense")).header("Content-Type", "multipart/form-data; boundary=" + b)
			.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void noLicenceIsAcceptedAndDetailsShowTheFreeEdition() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject details = new JSONObject(TestServer.get(admin, API + "getLicenseDetails").body());
		assertEquals("F", details.getString("USER_TYPE"));
		assertEquals("Free Edition", details.getString("LICENSE_TYPE"));
		assertEquals("Security", details.getString("PRODUCT_NAME"));
		assertEquals("adssp.tabcomponents.license.enter_valid_license", new JSONObject(upload(admin, "not a licence")).getString("eSTATUS"));
		assertEquals("adssp.tabcomponents.license.enter_valid_license",
			new JSONObject(upload(admin, "<License><UserInfo daysToExpire=\"30\"/></License>")).getString("eSTATUS"));
		assertEquals("adssp.tabcomponents.license.contact_sales", new JSONObject(TestServer.postWithToken(admin, API + "upgradeLicense", Map.of()).body()).getString("eSTATUS"));
	}

	@Test
	void registrationChoiceIsStored() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		TestServer.postWithToken(admin, API + "registerAdmin", Map.of("choice", "later"));
		assertEquals("later", ADSSPPersUtil.getSyMParameter("NOTIFY_REG_STATUS"));
		TestServer.postWithToken(admin, API + "registerAdmin", Map.of("choice", "other"));
		assertEquals("later", ADSSPPersUtil.getSyMParameter("NOTIFY_REG_STATUS"));
		TestServer.postWithToken(admin, API + "registerAdmin", Map.of("choice", "register", "email", "admin@adssp.local"));
		assertEquals("deny", ADSSPPersUtil.getSyMParameter("NOTIFY_ADMIN_REG"));
		assertEquals("admin@adssp.local", ADSSPPersUtil.getSyMParameter("FREE_TOOL_REG_MAIL"));
	}
}
