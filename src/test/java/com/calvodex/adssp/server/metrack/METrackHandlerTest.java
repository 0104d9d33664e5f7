package com.calvodex.adssp.server.metrack;

import com.calvodex.adssp.TestDB;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each request whose path starts with a tracked URL counts one more use of it. */
class METrackHandlerTest
{
	private static HttpServletRequest request(String uri, String query)
	{
		return (HttpServletRequest) Proxy.newProxyInstance(METrackHandlerTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(p, m, a) -> m.getName().equals("getRequestURI") ? uri : m.getName().equals("getQueryString") ? query : null);
	}

	@Test
	void requestPathsAreCounted() throws Exception
	{
		TestDB.create();
		long before = METrackHandler.getUrlCount("ServletAPI/admin/SSLTool/generateCSR");
		long added = METrackHandler.getUrlCount("ServletAPI/admin/SSLTool/addNewCertificate");
		long applied = METrackHandler.getUrlCount("ServletAPI/admin/SSLTool/applySelfSignedCertificate");
		METrackHandler.getInstance().updateClicks(request("/ServletAPI/admin/SSLTool/generateCSR", null));
		METrackHandler.getInstance().updateClicks(request("/ServletAPI/admin/SSLTool/generateCSR", "a=1"));
		METrackHandler.getInstance().updateClicks(request("/ServletAPI/admin/SSLTool/applySelfSignedCertificate", null));
		METrackHandler.getInstance().updateClicks(request("/ServletAPI/admin/SSLTool/generate", null));
		assertEquals(before + 2, METrackHandler.getUrlCount("ServletAPI/admin/SSLTool/generateCSR"));
		assertEquals(added, METrackHandler.getUrlCount("ServletAPI/admin/SSLTool/addNewCertificate"));
		assertEquals(applied + 1, METrackHandler.getUrlCount("ServletAPI/admin/SSLTool/applySelfSignedCertificate"));
	}
}
