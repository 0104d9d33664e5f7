package com.calvodex.adssp.client.selfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The linked accounts requests are closed to a user while the PasswordSync module has no licence. */
class IAMApplicationsServletTest
{
	@Test
	void linkRequestsAreRefusedWithoutTheModuleLicence() throws Exception
	{
		java.net.http.HttpClient user = TestServer.signedIn("john.smith", "John@12345", "adssp.local");
		assertEquals(403, TestServer.postWithToken(user, "/ServletAPI/selfservice/IAMApplications/getIAMApps", Map.of()).statusCode());
		assertEquals(403, TestServer.postWithToken(user, "/ServletAPI/selfservice/IAMApplications/linkAccountUsingPass",
			Map.of("USERNAME", "john", "PASSWORD", "wrong", "APP_CONFIG_ID", "1", "APP_ID", "1", "HOST_NAME", "pg")).statusCode());
	}

	/** Behind the licence check: the mailed code is digits, the servlet's check of it passes, and the account is linked. */
	@Test
	void aMailedCodeIsDigitsAndLinksTheAccount() throws Exception
	{
		TestServer.start();
		String code = MFAConfigurationHandler.generateVerificationCode(1L, ResourceBundleMgr.getInstance().getBundle(Locale.US));
		assertTrue(code.matches("[0-9]{6,}"), code);
		HttpSession session = PasswordSelfServiceResultTest.session();
		session.setAttribute("LINKED_ACC_VERIFY_CODE9", code);
		session.setAttribute("LINKED_ACC_VERIFY_NAME9", "jsmith");
		Map<String, String> params = Map.of("APP_CONFIG_ID", "9", "USERNAME", "jsmith");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
			(p, m, a) -> m.getName().equals("getSession") ? session : m.getName().equals("getParameter") ? params.get(a[0]) : null);
		assertEquals("adssp.domainuser.selfservice.linkaccounts.verify_code_invalid", IAMApplicationsServlet.verifyCode(request, Long.parseLong(code) + 1, "pg"));
		session.setAttribute("LINKED_ACC_VERIFY_CODE9", code);
		assertEquals("success", IAMApplicationsServlet.verifyCode(request, Long.parseLong(code), "pg"));
		IDMAPIFactory.getInstance().getIdmApplicationsImpl().linkAccount(new JSONObject().put("LOGIN_ID", 2L).put("APP_CONFIG_ID", 9L).put("USER_NAME", "jsmith"));
		assertEquals("jsmith", CommonUtil.getPersistence().get("SSPPSLinkedAccounts", new Criteria(Column.getColumn("SSPPSLinkedAccounts", "APP_CONFIG_ID"), 9L, QueryConstants.EQUAL))
			.getFirstValue("SSPPSLinkedAccounts", "USER_NAME"));
	}
}
