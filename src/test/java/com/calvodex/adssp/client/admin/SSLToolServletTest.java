package com.calvodex.adssp.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.start.TestServer;

import java.io.File;
import java.net.http.HttpClient;
import java.util.Map;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The SSL tool writes a CSR (and its key) that can be downloaded; without a common name nothing is generated. */
class SSLToolServletTest
{
	@Test
	void csrIsWrittenAndDownloadedAndNeedsACommonName() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		String path = "/ServletAPI/admin/SSLTool/";
		File dir = new File(System.getProperty("server.home"), "Certificates");
		try
		{
			assertTrue(new JSONObject(TestServer.postWithToken(admin, path + "generateCSR", Map.of("ORGANIZATION", "Test")).body()).has("eSTATUS"));
			JSONObject made = new JSONObject(TestServer.postWithToken(admin, path + "generateCSR",
				Map.of("COMMON_NAME", "csr-test.adssp.local", "ORGANIZATION", "Test", "COUNTRY", "US", "KEY_SIZE", "2048", "VALIDITY", "365")).body());
			assertEquals("csr-test.adssp.local.csr", made.getJSONArray("TROUBLESHOOT_ACTION_PARAMS").getString(0));
			assertTrue(new File(dir, "csr-test.adssp.local.key").isFile());
			String pem = TestServer.postWithToken(admin, path + "downloadCSR", Map.of()).body();
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(new PemReader(new java.io.StringReader(pem)).readPemObject().getContent());
			assertTrue(csr.getSubject().toString().contains("CN=csr-test.adssp.local"));
		}
		finally
		{
			new File(dir, "csr-test.adssp.local.csr").delete();
			new File(dir, "csr-test.adssp.local.key").delete();
		}
	}
}
