package com.calvodex.adssp.server.selfservice.changepassword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DirectoryStore;
import com.calvodex.adssp.server.start.TestServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Change password: refused without the licence over HTTP; the handler checks the old password and sets the new one in the directory. */
public class ChangePasswordTest
{
	private static final String DOMAIN = "adssp.local";

	@Test
	public void changeChecksTheOldPasswordAndSetsTheNewOne() throws Exception
	{
		HttpClient alice = TestServer.browser();
		Long loginId = new JSONObject(TestServer.post(alice, "/j_security_check", Map.of("j_username", "alice.brown", "j_password", "Alice@12345", "domainName", DOMAIN)).body()).getLong("LOGIN_ID");
		TestServer.get(alice, "/ServletAPI/header/HeaderElements/getHeaderElements");
		JSONObject answer = new JSONObject(TestServer.postWithToken(alice, "/ServletAPI/selfservice/ChangePassword/changeDomainUserPassword",
			Map.of("OLD_PASSWORD", "Alice@12345", "NEW_PASSWORD", "Alice@2026x")).body());
		assertTrue(answer.getBoolean("IS_LICENSE_ERROR"));
		assertTrue(ADHandler.checkPassword(DOMAIN, "alice.brown", "Alice@12345"));

		File directory = new File(System.getProperty("directory.file"));
		byte[] before = Files.readAllBytes(directory.toPath());
		Map<String, Object> signedIn = Map.of("ADMP_SESSION_LOGIN_ID", loginId, "POLICY_ID", 1L, "USER_DN", "CN=Alice Brown,OU=Sales,DC=adssp,DC=local");
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpSession.class},
			(p, m, a) -> m.getName().equals("getAttribute") ? signedIn.get(a[0]) : null);
		try
		{
			assertEquals("specified_network_password_not_correct", assertThrows(Exception.class,
				() -> ChangePasswordHandler.changePassword(session, "alice.brown", DOMAIN, "Wrong@12345", "Alice@2026x", false)).getMessage());
			assertEquals("adssp.error.native.change_password_policy", assertThrows(Exception.class,
				() -> ChangePasswordHandler.changePassword(session, "alice.brown", DOMAIN, "Alice@12345", "", false)).getMessage());
			ChangePasswordHandler.changePassword(session, "alice.brown", DOMAIN, "Alice@12345", "Alice@2026x", false);
			assertTrue(ADHandler.checkPassword(DOMAIN, "alice.brown", "Alice@2026x"));
			assertFalse(ADHandler.checkPassword(DOMAIN, "alice.brown", "Alice@12345"));
		}
		finally
		{
			Files.write(directory.toPath(), before);
			DirectoryStore.setFile(directory);
		}
	}
}
