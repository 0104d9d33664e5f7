package com.calvodex.adssp.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The domain API's Struts actions. */
class ADSDomainAPITest
{
	@Test
	void domainsAreListedAndCredentialsUpdatedPerDomain() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		JSONObject list = new JSONObject(TestServer.get(admin, "/api/ADSDomainAPI.do?methodToCall=getDomains").body());
		assertEquals("SUCCESS", list.getString("STATUS"));
		assertEquals("BRANCH", list.getJSONArray("DOMAINS").getJSONObject(1).getString("DOMAIN_FLAT_NAME"));

		String domains = "[{\"DOMAIN_NAME\":\"BRANCH\",\"USER_NAME\":\"BRANCH\\\\admin.branch\",\"USER_PASSWORD\":\"Branch@12345\"},{\"DOMAIN_NAME\":\"adssp.local\",\"USER_NAME\":\"administrator\",\"USER_PASSWORD\":\"wrong\"},{\"DOMAIN_NAME\":\"nowhere.local\"},{}]";
		JSONObject status = new JSONObject(TestServer.postWithToken(admin, "/api/ADSDomainAPI.do", Map.of("methodToCall", "updateDomainCredential", "DOMAINS", domains)).body())
			.getJSONObject("DOMAINS");
		assertEquals("SUCCESS", new JSONObject(status.getString("branch.adssp.local")).getString("DOMAIN_STATUS"));
		assertEquals("INVALID_OR_INSUFFICIENT_CREDENTIAL", new JSONObject(status.getString("adssp.local")).getString("ERROR_MSG"));
		assertNull(DomainHandler.getConfiguredValues("adssp.local", 1L).get("PASSWORD"));
		assertEquals("DOMAIN_NOT_AVAILABLE", new JSONObject(status.getString("nowhere.local")).getString("ERROR_MSG"));
		assertEquals("INVALID_DOMAIN", new JSONObject(status.getString("--")).getString("ERROR_MSG"));
	}
}
