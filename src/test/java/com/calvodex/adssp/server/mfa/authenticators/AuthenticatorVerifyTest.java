package com.calvodex.adssp.server.mfa.authenticators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Each authenticator verifies a right answer and refuses a wrong one. */
public class AuthenticatorVerifyTest
{
	/** RFC 6238 code (HMAC-SHA1, 30 s steps) of a time step. */
	static long totp(byte[] key, long step, int digits) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		int o = h[19] & 0xf;
		return (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % (long) Math.pow(10, digits);
	}

	@Test
	public void totpAuthenticatorsAcceptTheCurrentCodeOnly() throws Exception
	{
		byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
		String secret = new Base32().encodeAsString(key);
		long now = System.currentTimeMillis(), step = now / 30000;
		assertTrue(MobileAuthenticator.verifyCode(secret, totp(key, step, 6), now, 5));
		assertTrue(MicrosoftAuthenticator.verifyCode(secret, totp(key, step - 1, 6), now, 5));
		assertFalse(MobileAuthenticator.verifyCode(secret, (totp(key, step, 6) + 1) % 1000000, now, 0));
		assertFalse(MicrosoftAuthenticator.verifyCode(secret, totp(key, step - 20, 6), now, 5));
	}

	static String duoSigned(String key, String prefix, String value) throws Exception
	{
		String cookie = prefix + "|" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(cookie.getBytes(StandardCharsets.UTF_8)))
		{
			hex.append(String.format("%02x", b));
		}
		return cookie + "|" + hex;
	}

	@Test
	public void duoAcceptsTheSignedAnswerOfItsOwnRequestOnly() throws Exception
	{
		String ikey = "DIXXXXXXXXXXXXXXXXXX", skey = "s".repeat(40), akey = DUOAuthenticator.generateAKEYforDuo();
		String request = com.duosecurity.duoweb.DuoWeb.signRequest(ikey, skey, akey, "john.smith");
		String app = request.split(":")[1];
		long exp = System.currentTimeMillis() / 1000 + 300;
		assertEquals("john.smith", DUOAuthenticator.verifyDuoResponse(duoSigned(skey, "AUTH", "john.smith|" + ikey + "|" + exp) + ":" + app, ikey, skey, akey));
		assertThrows(Exception.class, () -> DUOAuthenticator.verifyDuoResponse(duoSigned("x".repeat(40), "AUTH", "john.smith|" + ikey + "|" + exp) + ":" + app, ikey, skey, akey));
		assertThrows(Exception.class, () -> DUOAuthenticator.verifyDuoResponse(duoSigned(skey, "AUTH", "alice.brown|" + ikey + "|" + exp) + ":" + app, ikey, skey, akey));
	}

	/** A RADIUS server for one request: accepts when the RFC 2865 User-Password decrypts to the expected one. */
	static DatagramSocket radiusServer(String secret, String password) throws Exception
	{
		DatagramSocket s = new DatagramSocket(0);
		new Thread(() -> {
			try
			{
				byte[] buf = new byte[4096];
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				s.receive(in);
				byte[] ra = Arrays.copyOfRange(buf, 4, 20), pwd = null;
				for (int i = 20; i < in.getLength(); i += buf[i + 1] & 0xff)
				{
					if (buf[i] == 2)
					{
						pwd = Arrays.copyOfRange(buf, i + 2, i + (buf[i + 1] & 0xff));
					}
				}
				byte[] prev = ra, plain = new byte[pwd.length];
				for (int i = 0; i < pwd.length; i += 16)
				{
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					md5.update(secret.getBytes());
					byte[] b = md5.digest(prev);
					for (int j = 0; j < 16; j++)
					{
						plain[i + j] = (byte) (pwd[i + j] ^ b[j]);
					}
					prev = Arrays.copyOfRange(pwd, i, i + 16);
				}
				boolean ok = new String(plain, StandardCharsets.UTF_8).replace("\0", "").equals(password);
				byte[] reply = { (byte) (ok ? 2 : 3), buf[1], 0, 20 };
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(reply);
				md5.update(ra);
				byte[] out = ByteBuffer.allocate(20).put(reply).put(md5.digest(secret.getBytes())).array();
				s.send(new DatagramPacket(out, 20, in.getSocketAddress()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}).start();
		return s;
	}

	@Test
	public void radiusAsksTheServerOfTheSettings() throws Exception
	{
		for (String given : new String[] { "Passw0rd!", "wrong" })
		{
			try (DatagramSocket server = radiusServer("testing123", "Passw0rd!"))
			{
				JSONObject settings = new JSONObject().put("SERVER_NAME", "127.0.0.1").put("SERVER_PORT", server.getLocalPort()).put("SERVER_SECRET", "testing123").put("TIME_OUT", "3");
				assertEquals(given.equals("wrong") ? 3 : 2, RADIUSAuthenticator.radiusAuth("john.smith", given, settings));
			}
		}
	}

	@Test
	public void yubiKeyAsksTheValidationServerOfTheSetting() throws Exception
	{
		long policy = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.newPolicy("YubiKey");
		String apiKey = Base64.getEncoder().encodeToString("yubico-api-secret-20".getBytes()), good = "cccccbcdefgh" + "ijklnrtuvcbdefghijklnrtuvcbdefgh", other = "cccccbcdefgj" + "ijklnrtuvcbdefghijklnrtuvcbdefgh";
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/verify", x -> {
			java.util.Map<String, String> q = new java.util.TreeMap<>();
			for (String kv : x.getRequestURI().getRawQuery().split("&"))
			{
				q.put(kv.split("=")[0], java.net.URLDecoder.decode(kv.split("=", 2)[1], StandardCharsets.UTF_8));
			}
			java.util.Map<String, String> r = new java.util.TreeMap<>(java.util.Map.of("t", "2024-01-01T00:00:00Z0000", "otp", q.get("otp"), "nonce", q.get("nonce"), "sl", "100",
				"status", q.get("otp").equals(good) || q.get("otp").equals(other) ? "OK" : q.get("otp").startsWith("cccccckl") ? "REPLAYED_OTP" : "BAD_OTP"));
			StringBuilder data = new StringBuilder(), body = new StringBuilder();
			r.forEach((k, v) -> { data.append(data.length() > 0 ? "&" : "").append(k).append('=').append(v); body.append(k).append('=').append(v).append("\r\n"); });
			try
			{
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(Base64.getDecoder().decode(apiKey), "HmacSHA1"));
				byte[] out = ("h=" + Base64.getEncoder().encodeToString(mac.doFinal(data.toString().getBytes())) + "\r\n" + body).getBytes();
				x.sendResponseHeaders(200, out.length);
				x.getResponseBody().write(out);
			}
			catch (Exception e)
			{
				throw new java.io.IOException(e);
			}
			x.close();
		});
		server.start();
		System.setProperty("adssp.yubico.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/verify");
		try
		{
			assertFalse(YubiKeyAuthenticator.isValidYubikeyConfiguration("4711", Base64.getEncoder().encodeToString("another-api-secret".getBytes())));
			assertTrue(YubiKeyAuthenticator.saveYubikeyConfiguration(policy, null, new JSONObject().put("YUBIKEY_CLIENT_ID", "4711").put("YUBIKEY_SECRET_KEY", apiKey)));
			assertEquals("cccccbcdefgh", YubiKeyAuthenticator.validateYubikeyOTP(good, policy));
			assertEquals(null, YubiKeyAuthenticator.validateYubikeyOTP("cccccbcdefghvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv", policy));

			JSONObject request = mfaRequest("john.smith", policy).put(YubiKeyAuthenticator.YK_AUTH_CODE, good);
			((JSONObject) ((javax.servlet.http.HttpSession) request.get("SESSION")).getAttribute("MFA_PROPS")).put("HIDE_CAPTCHA_YK", "1");
			assertEquals("REGISTRATION_SUCCESS", step(new YubiKeyAuthenticator(), request, new JSONObject(), true));
			assertEquals("TRUE", new YubiKeyAuthenticator().isEnrolled(15L, request.getLong("LOGIN_ID"), policy, "john.smith", "adssp.local", request));
			JSONObject response = new JSONObject();
			assertEquals("", step(new YubiKeyAuthenticator(), request.put(YubiKeyAuthenticator.YK_AUTH_CODE, other), response));
			assertEquals("adssp.domain_user.enrollment.ykauth.invalid_code", response.getString("eSTATUS"));
			assertEquals("VERIFICATION_SUCCESS", step(new YubiKeyAuthenticator(), request.put(YubiKeyAuthenticator.YK_AUTH_CODE, good), response));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void rsaChecksThePasscodeWithTheAgentOfTheSettings() throws Exception
	{
		com.calvodex.adssp.TestDB.create();
		java.io.File passcodes = java.io.File.createTempFile("rsa", ".properties"), sdconf = new java.io.File(System.getProperty("server.home"), "bin/sdconf.rec");
		passcodes.deleteOnExit();
		java.nio.file.Files.writeString(passcodes.toPath(), "john.smith=314159\n");
		java.nio.file.Files.writeString(sdconf.toPath(), "passcode.file=" + passcodes.getPath().replace("\\", "/") + "\n");
		try
		{
			for (String code : new String[] { "271828", "314159" })
			{
				javax.servlet.http.HttpSession session = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.session();
				session.setAttribute("RSA_AUTH_STATUS", new JSONObject().put("USER", "john.smith"));
				assertEquals(code.equals("314159"), RSAAuthenticator.authenticate("john.smith", new JSONObject().put("SESSION", session).put("passCode", code).put("LOCALE", java.util.Locale.US), new JSONObject()));
			}
		}
		finally
		{
			sdconf.delete();
		}
	}

	@Test
	public void securityQuestionsCheckTheStoredAnswer() throws Exception
	{
		com.calvodex.adssp.TestDB.create();
		Long login = ADSSPUserHandler.addDomainUser("dave.expired", "adssp.local"), policy = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.newPolicy("Questions");
		SQAAuthenticator.register(login, policy, new JSONObject().put("QA_REG_DATA", "{\"userQues\":[\"First pet?\"],\"userAns\":[\"Rex the Dog\"]}"));
		Long qId = (Long) CommonUtil.getPersistence().get("SSPCustomQAMap", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"), login, com.adventnet.ds.query.QueryConstants.EQUAL)).getFirstRow("SSPCustomQAMap").get("QUESTION_ID");
		assertTrue(SQAAuthenticator.verifyAnswers(login, qId, "rex the dog", "SSPCustomQAMap", policy));
		assertFalse(SQAAuthenticator.verifyAnswers(login, qId, "Rex", "SSPCustomQAMap", policy));
	}

	/** A request of the MFA flow for a user of the sample domain, with the session props MFAController hands the factor. */
	static JSONObject mfaRequest(String user, long policy) throws Exception
	{
		javax.servlet.http.HttpSession session = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.session();
		Long login = ADSSPUserHandler.addDomainUser(user, "adssp.local");
		JSONObject request = new JSONObject().put("SESSION", session).put("LOGIN_ID", login).put("LOCALE", java.util.Locale.US).put("IP_ADDRESS", "127.0.0.1").put("USER_AGENT", "JUnit")
			.put("ENROLL_MODULES", new org.json.JSONArray().put(new JSONObject().put("MODULE_TABLE", "SSPMFAVerificationsSettings").put("AUTH_DETAILS", new org.json.JSONArray())));
		session.setAttribute("ENROLLMENT_TOKEN", new com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken(login, policy, user, "adssp.local", request));
		session.setAttribute("MFA_PROPS", new JSONObject().put("LOGIN_ID", login).put("POLICY_ID", policy).put("DOMAIN_NAME", "adssp.local").put("DOMAIN_USER_NAME", user).put("OPERATION", "reset").put("IS_GINA", "false").put("HIDE_CAPTCHA", 1023).put("SESSION_EXPIRY_TIME", "5"));
		session.setAttribute("MFA_CLIENT_PROPS", new JSONObject());
		return request;
	}

	/** One step of a factor as MFAController runs it: the outcome it throws, or "" with the answer in the response. */
	static String step(MultiFactAuthenticatorInterface factor, JSONObject request, JSONObject response) throws Exception
	{
		return step(factor, request, response, false);
	}

	/** One step of a factor, an enrollment step (as EnrollmentToken runs it) when enroll is set. */
	static String step(MultiFactAuthenticatorInterface factor, JSONObject request, JSONObject response, boolean enroll) throws Exception
	{
		try
		{
			if (enroll)
			{
				factor.doEnrollmentAction(request, response);
			}
			else
			{
				factor.doAuthenticate(request, response);
			}
			return "";
		}
		catch (com.calvodex.adssp.server.exception.ADSSPException e)
		{
			return e.getMessage();
		}
	}

	@Test
	public void googleAuthenticatorEnrolledByTheUserPassesItsCodeOnly() throws Exception
	{
		long policy = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.newPolicy("Google Authenticator");
		JSONObject request = mfaRequest("alice.brown", policy), response = new JSONObject();
		javax.servlet.http.HttpSession session = (javax.servlet.http.HttpSession) request.get("SESSION");
		((JSONObject) session.getAttribute("MFA_PROPS")).put("HIDE_CAPTCHA_UV", "1");
		assertEquals("", step(new MobileAuthenticator(), request, response, true));
		byte[] key = new Base32().decode(response.getString("SECRET_KEY").replace(" ", ""));
		long now = System.currentTimeMillis();
		assertEquals("REGISTRATION_SUCCESS", step(new MobileAuthenticator(), request.put("AUTH_CODE", "" + totp(key, now / 30000, 6)).put("time", now), response, true));
		assertEquals("TRUE", new MobileAuthenticator().isEnrolled(3L, request.getLong("LOGIN_ID"), policy, "alice.brown", "adssp.local", request));
		assertEquals("", step(new MobileAuthenticator(), request.put("AUTH_CODE", "" + (totp(key, now / 30000, 6) + 1) % 1000000), response));
		assertEquals("adssp.domain_user.enrollment.auth.invalid_code", response.getString("eSTATUS"));
		assertEquals("VERIFICATION_SUCCESS", step(new MobileAuthenticator(), request.put("AUTH_CODE", "" + totp(key, now / 30000, 6)), response));
	}

	@Test
	public void mobileNumberEnrollmentTakesNoCodeWhileTheUserIsBlocked() throws Exception
	{
		long policy = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.newPolicy("Mobile number");
		com.adventnet.persistence.DataObject blocking = CommonUtil.getPersistence().get("SSPBlocking", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPBlocking", "POLICY_ID"), policy, com.adventnet.ds.query.QueryConstants.EQUAL));
		blocking.getFirstRow("SSPBlocking").set("MAX_ATTEMPTS", 1L);
		blocking.updateRow(blocking.getFirstRow("SSPBlocking"));
		CommonUtil.getPersistence().update(blocking);
		JSONObject request = mfaRequest("john.smith", policy).put("otherMobileNumber", "+15550100").put("GENERATE_OTP", true), response = new JSONObject();
		com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler.updateEnrollmentType(request.getLong("LOGIN_ID"), 1L, true, false);
		step(new VCMobileAuthenticator(), request, response, true);
		String code = (String) ((javax.servlet.http.HttpSession) request.get("SESSION")).getAttribute("MOBILE_VC_OTP");
		request.remove("GENERATE_OTP");
		try
		{
			assertEquals("", step(new VCMobileAuthenticator(), request.put("ENTERED_OTP", code + "1"), response, true));
			assertEquals("", step(new VCMobileAuthenticator(), request.put("ENTERED_OTP", code), response, true));
			assertEquals(com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance().getBundle().getString("adssp.security.que.rp.ua.page.account.blocked"), response.getString("eSTATUS"));
		}
		finally
		{
			com.calvodex.adssp.server.configuration.mfa.MFAUtil.resetBlockCount(policy, request.getLong("LOGIN_ID"));
		}
	}

	@Test
	public void directoryQuestionsCompareTheUsersAttribute() throws Exception
	{
		long policy = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.newPolicy("Directory questions");
		java.net.http.HttpClient admin = com.calvodex.adssp.server.start.TestServer.signedIn("admin", "admin", null);
		String saved = com.calvodex.adssp.server.start.TestServer.postWithToken(admin, "/ServletAPI/configuration/MFAConfig/setAuthConfiguration", java.util.Map.of("policyId", "" + policy, "AUTHENTICATOR_ID", "12",
			"DELETED_QID", "[]", "MODIFIED_QLIST", "[{\"QTEXT\":\"Your department?\",\"ATTRIB_LDAP_NAME\":\"department\",\"IS_ENABLED\":true,\"IS_MANDATORY_ENABLED\":true}]")).body();
		assertTrue(new JSONObject(saved).has("sSTATUS"), saved);
		JSONObject request = mfaRequest("john.smith", policy), response = new JSONObject();
		com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler.updateEnrollmentType(request.getLong("LOGIN_ID"), 1L, true, false);
		assertEquals("", step(new ADQuestionsAuthenticator(), request, response));
		assertEquals("Your department?", response.getJSONArray("QUE_SHOW_LIST").getJSONObject(0).getString("QUESTION_TEXT"));
		assertEquals("", step(new ADQuestionsAuthenticator(), request.put("Ans", "[\"Marketing\"]"), response));
		assertEquals("adssp.security.que.rp.ua.page.invalid.answer", response.getString("eSTATUS"));
		assertEquals("VERIFICATION_SUCCESS", step(new ADQuestionsAuthenticator(), request.put("Ans", "[\"sales\"]"), response));
	}

	@Test
	public void mobileAppTotpChecksTheCodeOfItsRequest() throws Exception
	{
		long policy = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.newPolicy("Mobile app");
		JSONObject request = mfaRequest("john.smith", policy).put("CURR_AUTH_ID", 10L).put("init", "true"), response = new JSONObject();
		new SSPMobileAppAuthenticator().register(new JSONObject().put("LOGIN_ID", request.getLong("LOGIN_ID")).put("ONE_AUTH_UNIQUE_TOKEN", "").put("DEVICE_ID", "phone-1")
			.put("PUSH_NOTIFICATION_AUTH", "0").put("FINGER_PRINT_AUTH", "0").put("QR_CODE_AUTH", "0").put("TOTP_AUTH", "1"));
		assertEquals("TRUE", new SSPMobileAppAuthenticator().isEnrolled(10L, request.getLong("LOGIN_ID"), policy, "john.smith", "adssp.local", request));
		assertEquals("", step(new SSPMobileAppAuthenticator(), request, response));
		assertFalse(response.has("REQUEST_ID")); // the browser never learns the secret; the app has it from the buffer, as the session does here
		String requestId = ((JSONObject) ((javax.servlet.http.HttpSession) request.get("SESSION")).getAttribute("MFA_PROPS")).getString("REQUEST_ID");
		assertTrue(SSPMobileAppAuthenticator.getRowNumber(requestId) > 0);
		byte[] key = requestId.replace("-", "").toUpperCase().getBytes();
		long code = totp(key, System.currentTimeMillis() / 30000, 8);
		request.remove("init");
		assertEquals("", step(new SSPMobileAppAuthenticator(), request.put("CONFIRMATION_CODE", "" + (code + 1) % 100000000), response));
		assertEquals("adssp.reset_unlock.accounts.status_msg.totp.enter_valid_ver_code", response.getString("eSTATUS"));
		assertEquals("VERIFICATION_SUCCESS", step(new SSPMobileAppAuthenticator(), request.put("CONFIRMATION_CODE", "" + code), response));
	}

}
