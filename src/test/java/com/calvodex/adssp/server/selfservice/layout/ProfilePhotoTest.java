package com.calvodex.adssp.server.selfservice.layout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DirectoryStore;
import com.calvodex.adssp.TestDB;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest;
import com.calvodex.adssp.client.configuration.PolicyConfigServletTest;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.CommonUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Self update: the cropped photo upload is checked against the layout's limits, written to the directory and read back; a user's
 * change of an attribute of the Default Layout reaches the directory (behind the DirectoryUpdate licence check). */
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
			HttpServletRequest request = cropped(dir, guid, Map.of("x", "5", "y", "5", "w", "20", "h", "100", "IsImgPresent", "false"));
			assertEquals(25, ImageIO.read(new File(dir, guid + "cropped.jpg")).getHeight());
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
			for (String f : new String[]{guid + "temp.jpg", guid + ".jpeg", guid + "cropped.jpg"})
			{
				new File(dir, f).delete();
			}
			PhotoUploadHandler.photoPath = saved;
		}
	}

	/** Two users crop at the same time: the check of the first reads the first user's cropped photo, not the second's. */
	@Test
	public void twoUsersCropTheirOwnPhotos() throws Exception
	{
		String saved = PhotoUploadHandler.photoPath;
		File dir = new File(System.getProperty("server.home"), "webapps/adssp/temp/profilephotos");
		PhotoUploadHandler.photoPath = dir.getPath() + "/";
		try
		{
			dir.mkdirs();
			HttpServletRequest first = cropped(dir, "u3-crop-first", Map.of("x", "0", "y", "0", "w", "10", "h", "30", "IsImgPresent", "false"));
			cropped(dir, "u3-crop-second", Map.of("x", "0", "y", "0", "w", "30", "h", "30", "IsImgPresent", "false"));
			assertEquals("adssp.domain_user.my_info.update_photo_attrib.success",
				PhotoUploadHandler.validatePhoto(first, new JSONObject().put("SIZE", "100").put("WIDTH", "20"), "thumbnailPhoto"));
		}
		finally
		{
			for (File f : dir.listFiles((d, n) -> n.startsWith("u3-crop-")))
			{
				f.delete();
			}
			PhotoUploadHandler.photoPath = saved;
		}
	}

	/** The request of a user (objGuid in the session) who cropped an uploaded 40x30 photo with these parameters. */
	private HttpServletRequest cropped(File dir, String guid, Map<String, String> params) throws Exception
	{
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, guid + "temp.jpg"));
		HttpSession session = PasswordSelfServiceResultTest.session();
		session.setAttribute("objGuid", guid);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
			(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : m.getName().equals("getSession") ? session : null);
		PhotoUploadHandler.cropPhoto(request, guid);
		return request;
	}

	@Test
	public void telephoneNumberChangesInTheDirectory() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Long policyId = PolicyConfigServletTest.addPolicy(admin, "Self update policy", true);
		HttpClient john = TestServer.browser();
		long loginId = new JSONObject(TestServer.post(john, "/j_security_check", Map.of("j_username", "john.smith", "j_password", "John@12345", "domainName", "adssp.local")).body()).getLong("LOGIN_ID");
		TestServer.get(john, "/ServletAPI/header/HeaderElements/getHeaderElements");
		assertEquals(403, TestServer.postWithToken(john, "/ServletAPI/selfservice/layout/SelfUpdate/getLayoutDetails", Map.of()).statusCode());

		// behind the licence check: the session that the sign-in fills, for the policy with the Default Layout
		Row login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
		HttpSession session = PasswordSelfServiceResultTest.session();
		session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
		session.setAttribute("DOMAIN_NAME", "adssp.local");
		session.setAttribute("ROLES", new ArrayList());
		session.setAttribute("USER_DN", DN);
		Path file = Path.of(System.getProperty("directory.file"));
		String before = Files.readString(file);
		AuthUtil.setUserCredential(new Credential(loginId, (Long) login.get("USER_ID"), "john.smith", "adssp.local", "System"));
		try
		{
			session.setAttribute("ADMP_AAA_DETAILS", ADSSPRoleHandler.getAAADetailsForSU(login, ResourceBundleMgr.getInstance().getBundle(), policyId, session));
			JSONObject page = new JSONObject();
			SelfUpdateHandler.doSelfUpdate(policyId, session, new JSONObject().put("LOCALE", Locale.US).put("SESSION", session), page);
			JSONObject field = new JSONObject().put("ATTRIB_ACTION_NAME", "TELEPHONE_NUMBER").put("FIELD_VALUE", "+1 555 0199");
			JSONObject update = new JSONObject().put("LOCALE", Locale.US).put("SESSION", session).put("IS_UPDATE", "true").put("FIELD_DETAILS", new JSONObject().put("1214", field).toString());
			JSONObject result = new JSONObject();
			SelfUpdateHandler.doSelfUpdate(policyId, session, update, result);
			assertEquals("Your details have been updated.", result.getString("sSTATUS"));
			ArrayList attrs = new ArrayList(List.of("telephoneNumber"));
			assertEquals(List.of("+1 555 0199"), ADHandler.getObjectProperties("adssp.local", 1L, DN, attrs).get("telephoneNumber"));

			result = new JSONObject();
			SelfUpdateHandler.doSelfUpdate(policyId, session, update, result);
			assertEquals("Change a value before saving.", result.getString("eSTATUS"));
		}
		finally
		{
			AuthUtil.setUserCredential(null);
			Files.writeString(file, before);
			DirectoryStore.setFile(file.toFile());
		}
	}
}
