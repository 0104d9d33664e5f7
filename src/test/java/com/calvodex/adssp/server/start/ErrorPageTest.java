package com.calvodex.adssp.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A failing /ServletAPI request (a POST without the adscsrf token) answers with the JSON error of ADSSPExceptionParser. */
class ErrorPageTest
{
	@Test
	void failingRequestAnswersJsonError() throws Exception
	{
		HttpResponse<String> r = TestServer.post(TestServer.signedIn("admin", "admin", null), "/ServletAPI/admin/Personalize/getPersonalizeSettings", Map.of("x", "1"));
		assertEquals(403, r.statusCode());
		JSONObject error = new JSONObject(r.body());
		assertEquals("INVALID_CSRF_TOKEN", error.getString("ERROR_CODE"));
		assertEquals("adssp.security.exception.invalid_csrf", error.getString("eSTATUS"));
	}
}
