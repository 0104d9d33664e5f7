package com.calvodex.adssp.server.selfservice.pss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.adsm.common.server.sms.SMSGatewayStandIn;
import com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentHandler;
import com.calvodex.adssp.server.domain.process.DomainProcess;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.OUUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * From the start, the admin makes a policy for the OU Sales (security questions, a mail code and an SMS
 * code), enrolls john.smith, bob.locked and alice.brown by CSV (answer, mail, mobile), and the users reset and unlock
 * through /ServletAPI/accounts/selfservice and /ServletAPI/mfa/MFA/doAuthenticate; codes arrive at a local SMTP server
 * and SMS gateway.
 */
public class PasswordResetFlowTest
{
	static GreenMail smtp;
	static SMSGatewayStandIn gateway;
	static HttpClient admin;
	static String policy;
	static byte[] directory;

	static JSONObject post(HttpClient c, String path, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(c, "/ServletAPI/" + path, form).body());
	}

	@BeforeAll
	static void enrolledByCsv() throws Exception
	{
		admin = EnrollmentSourcesTest.fixture();
		directory = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(System.getProperty("directory.file")));
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.start();
		gateway = new SMSGatewayStandIn(0);
		post(admin, "admin/ServerSettings/sendTestMail", Map.of("MAIL_SETTINGS", "{\"SERVER_NAME\":\"127.0.0.1\",\"PORT\":\"" + port + "\",\"FROM_MAIL_ID\":\"portal@adssp.local\",\"ADMIN_MAIL_ID\":\"helpdesk@adssp.local\",\"CONNECTION_SECURITY_ID\":0}"));
		post(admin, "admin/ServerSettings/sendTestSMS", Map.of("TEST_MOBILE_NO", "5551234", "TEST_SMS_CONTENT", "hello", "SMS_SETTINGS", "{\"SELECTED_PROVIDER\":\"Custom\",\"API_SETTINGS\":{\"API_TYPE\":\"HTTP\","
			+ "\"API_ID\":\"a1\",\"USER_NAME\":\"u\",\"PASSWORD\":\"p\",\"ACCESS_PARAM\":{\"CUSTOM_SMS_TYPE\":\"HTTP\",\"URL\":\"http://127.0.0.1:" + gateway.getPort() + "/send\"}}}"));
		URI base = URI.create(TestServer.start());
		post(admin, "admin/Connection/updateAccessURLProperties", Map.of("PROTOCOL", "http", "PORT", "" + base.getPort(), "SERVER_NAME", base.getHost()));

		for (int i = 0; i < 100 && DomainProcess.getInstance().isAnyDomainUpdateInProgress(); i++, Thread.sleep(100));
		post(admin, "domain/DomainSettings/refreshDomain", Map.of("DOMAIN_NAME", "adssp.local", "UPDATE_PARAMS", "[\"OU\",\"Others\"]"));
		for (int i = 0; i < 100 && DomainProcess.getInstance().isAnyDomainUpdateInProgress(); i++, Thread.sleep(100));
		String sales = OUUtil.getOUProp("NAME", "Sales", "OBJECT_GUID", "adssp.local", 1L);
		post(admin, "configuration/PolicyConfig/updatePolicy", Map.of("METHOD", "add", "DOMAIN_NAME", "adssp.local", "SELECTED_OU_LIST", "[\"" + sales + "\"]", "SELECTED_GROUP_LIST", "[]",
			"POLICY_PROPS", "{\"POLICY_NAME\":\"Sales codes\",\"RESET_PASSWORD\":\"true\",\"UNLOCK_ACCOUNT\":\"true\",\"SELF_UPDATE\":\"false\"}"));
		JSONArray all = post(admin, "configuration/PolicyConfig/getAllPolicyDetails", Map.of()).getJSONArray("ALL_POLICY_DETAILS");
		for (int i = 0; i < all.length(); i++)
		{
			policy = "Sales codes".equals(all.getJSONObject(i).getString("POLICY_NAME")) ? all.getJSONObject(i).get("POLICY_ID") + "" : policy;
		}
		post(admin, "configuration/PolicyConfig/setPolicyPriority", Map.of("POLICY_PRIORITY_MAP", "{\"" + policy + "\":0}"));
		post(admin, "configuration/MFAConfig/updateSecurityQuestions", Map.of("POLICY_ID", policy, "QUESTION_DETAILS",
			"{\"OLD_QUESTION_DETAILS\":{},\"NEW_QUESTIONS_ARRAY\":[{\"QUESTION_TEXT\":\"First pet?\",\"IS_MANDATORY\":true}]}"));
		String auths = "";
		for (String id : new String[] { "1", "2", "13" })
		{
			auths += (auths.isEmpty() ? "" : ",") + "\"" + id + "\":{\"IS_ENABLED\":true,\"IS_MANDATORY\":true,\"PRIORITY\":" + id + "}";
		}
		post(admin, "configuration/MFAConfig/setMFASettings", Map.of("POLICY_ID", policy, "AUTH_SETTINGS", "{\"MFA_NO_OF_FACTORS\":3,\"MFA_AUTH_DETAILS\":{" + auths + "},\"ENROLLMENT_AUTH_DETAILS\":[]}"));
		assertEquals(com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance().getBundle().getString("adssp.configuration.mfa.advanced.success"), post(admin, "configuration/MFAConfig/setAdvancedIdentityDetails", Map.of("policyId", policy,
			"QA_SETTINGS", "{\"PRE_DEFINED_QUESTIONS\":1}", "VC_SETTINGS", "{\"ENABLE_SEC_MAIL_MOBILE\":\"1\",\"VERIFICATION_CODE_LENGTH\":6}")).getString("sSTATUS"));

		// answers that other tests enrolled for these users would be asked too
		for (String table : new String[] { "SSPBuildInQAMap", "SSPCustomQAMap" })
		{
			EnrollmentSourcesTest.sql("DELETE FROM " + table + " WHERE USER_LOGIN_ID IN (SELECT LOGIN_ID FROM AaaLogin WHERE NAME IN ('john.smith', 'bob.locked', 'alice.brown'))");
		}
		EnrollmentSourcesTest.upload("CSVEnrollment/processCSV", "enrollmentFile", "sAMAccountName,answer,mail,mobile\njohn.smith,Rex the Dog,john.home@example.com,+15550111\n"
			+ "bob.locked,Bobby Cat,bob.locked@adssp.local,+15550112\nalice.brown,Fluffy Bunny,alice.brown@adssp.local,+15550113\n",
			Map.of("POLICY_ID", policy, "IMPORT_COLUMNS", "[\"answer\",\"mail\",\"mobile\"]", "QUESTION_ID",
				EnrollmentSourcesTest.value("SELECT QUESTION_ID FROM SSPSecretQues WHERE POLICY_ID = " + policy + " AND QUESTION_TEXT = 'First pet?'")));
		post(admin, "configuration/CSVEnrollment/initiateEnrollment", Map.of());
		for (int i = 0; i < 100 && CSVEnrollmentHandler.isRunning(); i++, Thread.sleep(100));
	}

	/** The users' passwords and lockout, and the OU's policies, as the other tests expect them. */
	@AfterAll
	static void stop() throws Exception
	{
		smtp.stop();
		gateway.stop();
		post(admin, "configuration/PolicyConfig/deletePolicy", Map.of("POLICY_ID", policy, "DOMAIN_NAME", "adssp.local", "POLICY_NAME", "Sales codes"));
		java.io.File file = new java.io.File(System.getProperty("directory.file"));
		java.nio.file.Files.write(file.toPath(), directory);
		com.adventnet.sym.adsm.common.server.DirectoryStore.setFile(file);
		// the audit rows of the resets and the unlock are written in the background: done after at most 5 s
		PasswordSelfServiceResultTest.audits("audit.action.reset_pwd", -1);
	}

	/** The advanced settings as read, posted back with the captcha shown or hidden on every page and retry after a failed reset on. */
	static void captcha(boolean hidden) throws Exception
	{
		JSONObject apc = post(admin, "configuration/PolicyConfig/getAPCDetails", Map.of("POLICY_ID", policy)).put("RETRY_RESET", "1");
		for (int i = 0; i < apc.getJSONArray("HIDE_CAPTCHA_DETAILS").length(); i++)
		{
			apc.getJSONArray("HIDE_CAPTCHA_DETAILS").getJSONObject(i).put("HIDE_CAPTCHA_ENABLED", hidden);
		}
		post(admin, "configuration/PolicyConfig/setAPCDetails", Map.of("APC_SETTINGS_DETAILS", apc.toString(), "POLICY_NAME", "Sales codes"));
	}

	static String code(String text)
	{
		Matcher m = Pattern.compile("code is (\\w+)").matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/** The code of the last mail to the address. */
	static String mailCode(String address) throws Exception
	{
		String found = null;
		for (MimeMessage m : smtp.getReceivedMessages())
		{
			found = m.getAllRecipients()[0].toString().equals(address) ? GreenMailUtil.getBody(m) : found;
		}
		return found;
	}

	/** A new browser through the user check and the security question of the operation. */
	static HttpClient verifiedByQuestion(String user, String operation, String answer) throws Exception
	{
		HttpClient c = TestServer.browser();
		TestServer.get(c, "/ServletAPI/header/HeaderElements/getHeaderElements");
		post(c, "accounts/selfservice", Map.of("OPERATION", operation, "init", "true"));
		JSONObject checked = post(c, "accounts/selfservice", Map.of("DOMAIN_USER_NAME", user, "DOMAIN_NAME", "adssp.local"));
		assertEquals("mfa-components/security-questions", checked.optString("LOAD"), checked.toString());
		JSONObject answered = post(c, "mfa/MFA/doAuthenticate", Map.of("Ans", "[\"" + answer + "\"]"));
		assertEquals("mfa-components/mail-verification", answered.optString("LOAD"), checked + " " + answered);
		return c;
	}

	/** The mail code (sent to the address offered at the index) and the SMS code of the steps after the question. */
	static JSONObject codes(HttpClient c, String address) throws Exception
	{
		JSONObject offered = post(c, "mfa/MFA/doAuthenticate", Map.of());
		String index = null;
		for (Object a : offered.getJSONArray("MAIL_ADDRESSES"))
		{
			index = ((JSONObject) a).getString("CLIENT_VALUE").equals(address) ? ((JSONObject) a).getString("SERVER_VALUE") : index;
		}
		assertEquals("adssp.common.text.mail_sent_success", post(c, "mfa/MFA/doAuthenticate", Map.of("SELECTED_INDEX", index, "GENERATE_OTP", "true")).getString("sSTATUS"));
		assertEquals("mfa-components/sms-verification", post(c, "mfa/MFA/doAuthenticate", Map.of("VALIDATE_OTP", "true", "ENTERED_OTP", code(mailCode(address)))).getString("LOAD"));
		post(c, "mfa/MFA/doAuthenticate", Map.of("SELECTED_INDEX", "0", "GENERATE_OTP", "true"));
		return post(c, "mfa/MFA/doAuthenticate", Map.of("VALIDATE_OTP", "true", "ENTERED_OTP", code(gateway.received.get(gateway.received.size() - 1).get("message"))));
	}

	@Test
	public void csvEnrolledUserResetsWithQuestionAndCodes() throws Exception
	{
		captcha(false);
		HttpClient shown = TestServer.browser();
		TestServer.get(shown, "/ServletAPI/header/HeaderElements/getHeaderElements");
		post(shown, "accounts/selfservice", Map.of("OPERATION", "reset", "init", "true"));
		assertTrue(post(shown, "accounts/selfservice", Map.of("DOMAIN_USER_NAME", "john.smith", "DOMAIN_NAME", "adssp.local")).getBoolean("CAPTCHA"));
		assertEquals("image/png", TestServer.get(shown, "/Captcha.png").headers().firstValue("Content-Type").get());
		assertEquals("adssp.reset_unlock.accounts.captcha.enter_img_text", post(shown, "mfa/MFA/doAuthenticate", Map.of("Ans", "[\"Rex the Dog\"]", "DIGEST", "wrong")).getString("eSTATUS"));

		captcha(true);
		HttpClient c = TestServer.browser();
		TestServer.get(c, "/ServletAPI/header/HeaderElements/getHeaderElements");
		post(c, "accounts/selfservice", Map.of("OPERATION", "reset", "init", "true"));
		post(c, "accounts/selfservice", Map.of("DOMAIN_USER_NAME", "john.smith", "DOMAIN_NAME", "adssp.local"));
		assertEquals("adssp.security.que.rp.ua.page.invalid.answer", post(c, "mfa/MFA/doAuthenticate", Map.of("Ans", "[\"Rex\"]")).getString("eSTATUS"));
		assertEquals("mfa-components/mail-verification", post(c, "mfa/MFA/doAuthenticate", Map.of("Ans", "[\"rex the dog\"]")).getString("LOAD"));
		JSONObject offered = post(c, "mfa/MFA/doAuthenticate", Map.of());
		assertEquals(2, offered.getJSONArray("MAIL_ADDRESSES").length());
		assertEquals("john.home@example.com", offered.getJSONArray("MAIL_ADDRESSES").getJSONObject(1).getString("CLIENT_VALUE"));
		int before = smtp.getReceivedMessages().length;
		post(c, "mfa/MFA/doAuthenticate", Map.of("SELECTED_INDEX", "1", "GENERATE_OTP", "true"));
		assertEquals(before + 1, smtp.getReceivedMessages().length);
		String mail = code(mailCode("john.home@example.com"));
		assertEquals(6, mail.length());
		assertEquals("adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code", post(c, "mfa/MFA/doAuthenticate", Map.of("VALIDATE_OTP", "true", "ENTERED_OTP", "x" + mail)).getString("eSTATUS"));
		assertEquals("mfa-components/sms-verification", post(c, "mfa/MFA/doAuthenticate", Map.of("VALIDATE_OTP", "true", "ENTERED_OTP", mail)).getString("LOAD"));
		post(c, "mfa/MFA/doAuthenticate", Map.of("SELECTED_INDEX", "0", "GENERATE_OTP", "true"));
		Map<String, String> sms = gateway.received.get(gateway.received.size() - 1);
		assertEquals("+15550101", sms.get("to"));
		assertEquals("adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code", post(c, "mfa/MFA/doAuthenticate", Map.of("VALIDATE_OTP", "true", "ENTERED_OTP", "0")).getString("eSTATUS"));
		assertEquals("selfservice-components/reset-password", post(c, "mfa/MFA/doAuthenticate", Map.of("VALIDATE_OTP", "true", "ENTERED_OTP", code(sms.get("message")))).getString("LOAD"));

		assertTrue(post(c, "accounts/selfservice", Map.of("NEW_PASSWORD", "abc", "AD", "enable")).getJSONArray("FAILED_ACCOUNTS").length() > 0);
		assertEquals(1, post(c, "accounts/selfservice", Map.of("NEW_PASSWORD", "Reset#2026a", "AD", "enable")).getJSONArray("SUCCEEDED_ACCOUNTS").length());
		TestServer.signedIn("john.smith", "Reset#2026a", "adssp.local");
	}

	@Test
	public void csvEnrolledUserUnlocksWithTheSameChecks() throws Exception
	{
		captcha(true);
		HttpClient c = verifiedByQuestion("bob.locked", "unlock", "Bobby Cat");
		assertEquals("selfservice-components/unlock-account", codes(c, "bob.locked@adssp.local").getString("LOAD"));
		assertEquals(1, post(c, "accounts/selfservice", Map.of("unlock", "true", "AD", "enable")).getJSONArray("SUCCEEDED_ACCOUNTS").length());
		TestServer.signedIn("bob.locked", "Bob@12345", "adssp.local");
	}

	@Test
	public void mailedSecureLinkOpensOneReset() throws Exception
	{
		captcha(true);
		post(admin, "configuration/MFAConfig/setAuthConfiguration", Map.of("policyId", policy, "AUTHENTICATOR_ID", "2", "MAIL_SECURE_LINK", "1",
			"MAIL_INFO", "[{\"SUBJECT\":\"Your reset link\",\"MAIL_CONTENT\":\"Open %secureLink% within %linkExpireTime% minutes.\"},{},{}]"));
		try
		{
			HttpClient c = verifiedByQuestion("alice.brown", "reset", "fluffy bunny");
			post(c, "mfa/MFA/doAuthenticate", Map.of());
			assertEquals("SUCCESS", post(c, "mfa/MFA/doAuthenticate", Map.of("SELECTED_INDEX", "0", "GENERATE_OTP", "true")).getJSONObject("SL_STATUS").getString("STATUS"));
			Matcher link = Pattern.compile("http\\S+Token=\\w+").matcher(mailCode("alice.brown@adssp.local"));
			assertTrue(link.find());
			HttpClient opened = TestServer.browser();
			HttpRequest get = HttpRequest.newBuilder(URI.create(link.group())).GET().build();
			assertEquals("selfservice-components/reset-password", new JSONObject(opened.send(get, HttpResponse.BodyHandlers.ofString()).body()).getString("LOAD"));
			assertEquals(1, post(opened, "accounts/selfservice", Map.of("NEW_PASSWORD", "Linked#2026a", "AD", "enable")).getJSONArray("SUCCEEDED_ACCOUNTS").length());
			TestServer.signedIn("alice.brown", "Linked#2026a", "adssp.local");
			assertEquals("adssp.domainuser.selfservice.linkaccounts.code_not_found_expiry", new JSONObject(TestServer.browser().send(get, HttpResponse.BodyHandlers.ofString()).body()).getString("eSTATUS"));
		}
		finally
		{
			post(admin, "configuration/MFAConfig/setAuthConfiguration", Map.of("policyId", policy, "AUTHENTICATOR_ID", "2", "MAIL_SECURE_LINK", "0",
				"MAIL_INFO", "[{\"MAIL_CONTENT\":\"adssp.admin.policies.policy_config.apc_notify_rp_mail_verify_code_body\"},{},{}]"));
		}
	}

	@Test
	public void captchaImageTextIsTheOneChecked() throws Exception
	{
		javax.servlet.http.HttpSession session = PasswordSelfServiceResultTest.session();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.servlet.ServletOutputStream out = new javax.servlet.ServletOutputStream()
		{
			public void write(int b)
			{
				png.write(b);
			}

			public boolean isReady()
			{
				return true;
			}

			public void setWriteListener(javax.servlet.WriteListener l)
			{
			}
		};
		Object request = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { javax.servlet.http.HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? session : null);
		Object response = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { javax.servlet.http.HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
		new com.calvodex.adssp.server.start.CaptchaServlet()
		{
			{
				doGet((javax.servlet.http.HttpServletRequest) request, (javax.servlet.http.HttpServletResponse) response);
			}
		};
		assertTrue(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png.toByteArray())) != null);
		String text = (String) session.getAttribute("SIMPLE_CAPCHA_SESSION_KEY");
		JSONObject captchaAnswer = new JSONObject().put("SESSION", session).put("DIGEST", text.toUpperCase());
		assertTrue(com.calvodex.adssp.server.selfservice.SelfServiceUtil.validateCaptcha(captchaAnswer, new JSONObject()));
		assertFalse(com.calvodex.adssp.server.selfservice.SelfServiceUtil.validateCaptcha(captchaAnswer, new JSONObject()));
	}
}
