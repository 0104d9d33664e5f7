package com.calvodex.adssp.client.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.start.SecurityFilter;
import com.calvodex.adssp.server.start.TestServer;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The password policy enforcer checks a password against its custom rules and an uploaded dictionary, which can be deleted again; its rule messages are customized. */
class PPEServletTest
{
	private static JSONObject post(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/configuration/PPE/" + method, form).body());
	}

	private static JSONObject validate(HttpClient admin, long policyId, String password) throws Exception
	{
		return post(admin, "validatePPE", Map.of("POLICY_ID", String.valueOf(policyId), "LOGIN_NAME", "alice.brown", "NEW_PASSWORD", password, "OLD_PASSWORD", "x"));
	}

	private static String upload(HttpClient admin, long policyId, String fileName, String content) throws Exception
	{
		String token = ((CookieManager) admin.cookieHandler().get()).getCookieStore().getCookies().stream()
			.filter(c -> c.getName().equals(SecurityFilter.CSRF_NAME)).findFirst().get().getValue();
		String b = "----p3boundary", body = "--" + b + "\r\nContent-Disposition: form-data; name=\"adscsrf\"\r\n\r\n" + token + "\r\n--" + b
			+ "\r\nContent-Disposition: form-data; name=\"POLICY_ID\"\r\n\r\n" + policyId + "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"DICT_FILE\"; filename=\""
			+ fileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
		return admin.send(HttpRequest.newBuilder(URI.create(TestServer.start() + "/ServletAPI/configuration/PPE/saveDictFile")).header("Content-Type", "multipart/form-data; boundary=" + b)
			.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void passwordsAreCheckedAgainstRulesAndDictionary() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		long policyId = PolicyConfigServletTest.addPolicy(admin, "Enforcer policy");
		String userDir = System.getProperty("user.dir");
		// the program runs with bin/ as its working directory; dictionaries lie in ../webapps/adssp/resources/dictionaries
		System.setProperty("user.dir", new File(System.getProperty("server.home"), "bin").getPath());
		try
		{
			assertTrue(upload(admin, policyId, "p3words.txt", "sunshine\nmonkey").contains("sSTATUS"));
			String dict = "p3words___" + policyId + ".txt";
			String rules = "{\"PLEVEL\":\"Custom\",\"MIN\":8,\"MAX\":-1,\"SPL_CHAR\":1,\"ALPHA\":0,\"UPP_CASE\":1,\"LOW_CASE\":1,\"NUMERAL\":1,\"PAL\":0,\"REP_CHARS\":0,"
				+ "\"CHARS_FRM_NAME\":0,\"EXCLUDED\":\"\",\"SHOW_POLICY\":1,\"MIN_COND\":-1,\"PASS_PH_MIN\":0,\"UNICODE_CHARS\":0,\"INC_PWD\":0,\"DIC_VALUE\":\"" + dict
				+ "\",\"DICT_WORDS_CONTAINS\":\"true\",\"PWD_HIS\":0,\"DIGIT_AS_LAST\":0,\"GINA_ENFORCE\":\"0\",\"WEB_ENFORCE\":\"%s\",\"MOB_ENFORCE\":\"0\"}";
			assertFalse(post(admin, "saveCustomPPESettings", Map.of("POLICY_ID", String.valueOf(policyId), "PPE_PARAMS", String.format(rules, "2"))).has("sSTATUS"));
			assertEquals(0, validate(admin, policyId, "abc").getInt("isFailed"), "nothing enforced yet");
			assertTrue(post(admin, "saveCustomPPESettings", Map.of("POLICY_ID", String.valueOf(policyId), "PPE_PARAMS", String.format(rules, "1"))).has("sSTATUS"));

			JSONObject shortOne = validate(admin, policyId, "Ab1#");
			assertEquals(1, shortOne.getInt("isFailed"));
			assertEquals(0, shortOne.getJSONObject("condresult").getInt("minLen"));
			JSONObject dictWord = validate(admin, policyId, "MySunshine#2024");
			assertEquals(1, dictWord.getInt("isFailed"));
			assertEquals("sunshine", dictWord.getJSONObject("condresult").getString("matchedDicWord"));
			assertEquals(0, validate(admin, policyId, "Kx7#pqLm2").getInt("isFailed"));

			assertEquals("Success", post(admin, "deleteDictFile", Map.of("DICTIONARY_TO_DEL", dict)).getString("sSTATUS"));
			assertFalse(new File(System.getProperty("server.home"), "webapps/adssp/resources/dictionaries/" + dict).exists());
			assertEquals(0, validate(admin, policyId, "MySunshine#2024").getInt("isFailed"));
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	void ruleMessagesAreListedCustomizedAndReadBack() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		long policyId = PolicyConfigServletTest.addPolicy(admin, "Enforcer messages");
		JSONObject defaults = post(admin, "getDefCustomPPEMessage", Map.of("MSG_MODE", "MOB"));
		assertEquals(32, defaults.length());
		assertEquals("adssp.ppe.rule.min_len", defaults.getString("MIN_LEN_MOB"));
		JSONObject priorities = new JSONObject();
		for (String platform : new String[]{"WEB", "MOB", "GINA"})
		{
			for (String key : post(admin, "getDefCustomPPEMessage", Map.of("MSG_MODE", platform)).keySet())
			{
				if (key.contains("_POS_"))
				{
					priorities.put(key.substring(0, key.lastIndexOf('_') + 1) + platform, "1");
				}
			}
		}
		Map<String, String> save = Map.of("POLICY_ID", String.valueOf(policyId), "PPE_CUSTOM_MESSAGE", "{\"MIN_LEN_WEB\":\"Use %count% characters or more\"}",
			"PPE_CUSTOM_MSG_PRIORITY", priorities.toString());
		assertEquals("success", post(admin, "saveCustomPPEMessage", save).getString("sSTATUS"));
		JSONObject messages = post(admin, "getCustomPPEMessage", Map.of("POLICY_ID", String.valueOf(policyId)));
		assertEquals("Use %count% characters or more", messages.getString("MIN_LEN_WEB"));
		assertEquals("Must contain at most %count% characters", messages.getString("MAX_LEN_WEB"));
		priorities.remove("MAX_LEN_POS_GINA");
		assertFalse(post(admin, "saveCustomPPEMessage", Map.of("POLICY_ID", String.valueOf(policyId), "PPE_CUSTOM_MESSAGE", "{}", "PPE_CUSTOM_MSG_PRIORITY", priorities.toString())).has("sSTATUS"));
		priorities.put("MAX_LEN_POS_GINA", "1");
		save = Map.of("POLICY_ID", String.valueOf(policyId), "PPE_CUSTOM_MESSAGE", "{\"MIN_LEN_WEB\":\"Use {count} characters or more\"}", "PPE_CUSTOM_MSG_PRIORITY", priorities.toString());
		assertEquals("success", post(admin, "saveCustomPPEMessage", save).getString("sSTATUS"));
		assertEquals("Use {count} characters or more", post(admin, "getCustomPPEMessage", Map.of("POLICY_ID", String.valueOf(policyId))).getString("MIN_LEN_WEB"));
	}
}
