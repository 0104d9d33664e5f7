package com.calvodex.idmf.fw.iamapps.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The text sent is handed back as a download under the given name, quotes and control characters escaped; a render without its file answers the error. */
class FileParserServletTest
{
	@Test
	void textIsDownloadedUnderAQuotedName() throws Exception
	{
		HttpResponse<String> r = TestServer.postWithToken(TestServer.signedIn("admin", "admin", null), "/ServletAPI/common/FileParser/fileDownload",
			Map.of("TEXT", "key=value", "FILE_NAME", "a\"b\\c\u0001.txt"));
		assertEquals("key=value", r.body());
		assertEquals("attachment;filename=\"a\\\"b\\\\c.txt\"", r.headers().firstValue("Content-Disposition").orElse(""));
		assertEquals("application/octet-stream", r.headers().firstValue("Content-Type").orElse(""));
	}

	@Test
	void renderWithoutTheFileAnswersTheError() throws Exception
	{
		HttpResponse<String> r = TestServer.postWithToken(TestServer.signedIn("admin", "admin", null), "/ServletAPI/common/FileParser/renderFile",
			Map.of("RENDER_FILE_TYPE", "TEXT", "RENDER_FILE_PARAM_NAME", "SP_METADATA"));
		assertEquals("{\"eSTATUS\":\"error\"}", r.body());
	}
}
