package com.calvodex.adssp.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adssp.server.start.SecurityFilter;
import com.calvodex.adssp.server.start.TestServer;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** File and image attachments: an upload is written under the product home and served back; a folder outside is refused. */
public class FileAttachmentTest
{
	@Test
	public void attachmentsAreStoredUnderTheWebAppAndServed() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		File home = new File(System.getProperty("server.home"));
		String cwd = System.getProperty("user.dir");
		// the servlet places files relative to the working directory, which is bin/ when the program runs
		System.setProperty("user.dir", new File(home, "bin").getPath());
		try
		{
			JSONObject file = upload(admin, "fileAttachment", Map.of("EDITOR_ID", "ed", "ed_FOLDER_NAME", "u6test"), "note.txt");
			assertEquals("mail_attachments/scheduler/u6test/note.txt", file.getString("FILE_URL"));
			assertEquals("attachment text", TestServer.get(admin, "/" + file.getString("FILE_URL")).body());
			JSONObject image = upload(admin, "imageAttachment", Map.of(), "pic.png");
			assertEquals("attachment text", TestServer.get(admin, "/image_links/" + image.getString("FILE_NAME")).body());
			new File(home, "webapps/adssp/image_links/" + image.getString("FILE_NAME")).delete();
			assertEquals("adssp.common.file.pass_exp.attach_err", upload(admin, "fileAttachment", Map.of("EDITOR_ID", "ed", "ed_FOLDER_NAME", "../../x"), "note.txt").getString("eSTATUS"));
			assertEquals("adssp.common.file.pass_exp.attach_err", upload(admin, "fileAttachment", Map.of("EDITOR_ID", "ed", "ed_FOLDER_NAME", "u6test"), "page.jsp").getString("eSTATUS"));
		}
		finally
		{
			System.setProperty("user.dir", cwd);
			File dir = new File(home, "webapps/adssp/mail_attachments/scheduler/u6test");
			if (dir.exists())
			{
				Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	private static JSONObject upload(HttpClient client, String method, Map<String, String> fields, String fileName) throws Exception
	{
		String b = "----u6boundary";
		StringBuilder body = new StringBuilder();
		String token = ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().stream()
			.filter(c -> c.getName().equals(SecurityFilter.CSRF_NAME)).findFirst().get().getValue();
		Map<String, String> all = new java.util.HashMap<>(fields);
		all.put(SecurityFilter.CSRF_NAME, token);
		for (Map.Entry<String, String> e : all.entrySet())
		{
			body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
		}
		body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"UPLOADED_FILE\"; filename=\"").append(fileName)
			.append("\"\r\nContent-Type: application/octet-stream\r\n\r\nattachment text\r\n--").append(b).append("--\r\n");
		HttpRequest r = HttpRequest.newBuilder(URI.create(TestServer.start() + "/ServletAPI/common/FileAttachment/" + method))
			.header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return new JSONObject(client.send(r, HttpResponse.BodyHandlers.ofString()).body());
	}
}
