package com.calvodex.adssp.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The server starts on an empty database and answers a /ServletAPI request with JSON. */
class StartTest
{
	@Test
	void startsAndAnswers() throws Exception
	{
		HttpResponse<String> r = TestServer.get(TestServer.browser(), "/ServletAPI/header/HeaderElements/getHeaderElements");
		assertEquals(200, r.statusCode());
		JSONObject json = new JSONObject(r.body());
		assertTrue(json.has("adscsrf") || json.has("PERSONALIZE_DATA"), r.body());
		assertEquals(8888, ADSSPServer.readHttpPort(new java.io.File(System.getProperty("server.home"), "conf/server.xml")));
	}
}
