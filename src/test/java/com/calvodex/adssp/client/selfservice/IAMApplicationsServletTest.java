package com.calvodex.adssp.client.selfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adssp.server.start.TestServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** I1: the linked accounts requests are closed to a user while the PasswordSync module has no licence. */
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
}
