package com.calvodex.adssp.server.selfservice.layout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.TestDB;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Self update of the photo (U3): the cropped upload is checked against the layout's limits, written to the directory and read back. */
public class ProfilePhotoTest
{
	private static final String DN = "CN=John Smith,OU=Sales,DC=adssp,DC=local";

	@Test
	public void croppedPhotoGoesToTheDirectoryAndComesBack() throws Exception
	{
		TestDB.create();
		String saved = PhotoUploadHandler.photoPath;
		File dir = new File(System.getProperty("server.home"), "webapps/adssp/temp/profilephotos");
		// the program resolves the photo folder from bin/; the test JVM runs elsewhere
		PhotoUploadHandler.photoPath = dir.getPath() + "/";
		String guid = "u3-photo-test";
		try
		{
			dir.mkdirs();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, guid + "temp.jpg"));
			Map<String, String> params = Map.of("x", "5", "y", "5", "w", "20", "h", "100", "IsImgPresent", "false");
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
				(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : null);
			PhotoUploadHandler.cropPhoto(request, guid);
			assertEquals(25, ImageIO.read(new File(dir, "cropped.jpg")).getHeight());
			assertEquals("adssp.domain_user.my_info.update_photo.error_message",
				PhotoUploadHandler.validatePhoto(request, new JSONObject().put("SIZE", "100").put("WIDTH", "10"), "thumbnailPhoto"));
			assertEquals("adssp.domain_user.my_info.update_photo_attrib.success",
				PhotoUploadHandler.validatePhoto(request, new JSONObject().put("SIZE", "100").put("WIDTH", "20"), "thumbnailPhoto"));

			assertEquals(0, PhotoUploadHandler.uploadPhoto(request, guid, DN, "adssp.local", 1L, "thumbnailPhoto").getErrorMessage(guid).size());
			byte[] stored = Files.readAllBytes(new File(dir, guid + ".jpeg").toPath());
			ArrayList attrs = new ArrayList(List.of("thumbnailPhoto"));
			String inDirectory = (String) ((List) ADHandler.getObjectProperties("adssp.local", 1L, DN, attrs).get("thumbnailPhoto")).get(0);
			assertArrayEquals(stored, Base64.getDecoder().decode(inDirectory));

			PhotoUploadHandler.createPhoto(guid, DN, "adssp.local", 1L, "thumbnailPhoto");
			assertArrayEquals(stored, Files.readAllBytes(new File(dir, guid + ".jpeg").toPath()));
		}
		finally
		{
			ADHandler.removePhoto(DN, guid, "thumbnailPhoto", "adssp.local", 1L);
			for (String f : new String[]{guid + "temp.jpg", guid + ".jpeg", "cropped.jpg"})
			{
				new File(dir, f).delete();
			}
			PhotoUploadHandler.photoPath = saved;
		}
	}
}
