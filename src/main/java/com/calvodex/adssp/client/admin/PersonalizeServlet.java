/*
 * Handles the portal's personalization requests: changing the password, reading and saving
 * per-user display settings, uploading branding images and titles, toggling password-policy
 * editing, and restoring defaults. Each public method reads request parameters and calls the
 * handler and utility classes. It answers with a JSON object holding sSTATUS on success or eSTATUS
 * on failure, and it catches its own exceptions. The class keeps no per-request fields, so one
 * shared instance from getInstance serves every call. State lives in persistence, files and
 * session attributes. Both save paths run validate before storing anything, then set the locale
 * and reload the bundle.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.ChangePasswordHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.ImageUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizeServlet
{
	/**
	 * volatile is needed for the double-checked locking in getInstance, so that another thread
	 * never sees a reference to a partly constructed instance.
	 */
	private static volatile PersonalizeServlet instance = null;

	public static PersonalizeServlet getInstance()
	{
		if (instance == null)
		{
			synchronized (PersonalizeServlet.class)
			{
				// This second check inside the lock stops two threads that both saw null outside
				// it from each creating an instance.
				if (instance == null)
				{
					instance = new PersonalizeServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * A private constructor means the shared instance can only be obtained through getInstance.
	 */
	private PersonalizeServlet()
	{
	}

	private static Logger logger = Logger.getLogger(PersonalizeServlet.class.getName());

	/**
	 * Acts only when both OLD_PASSWORD and NEW_PASSWORD are non-null and non-empty. Otherwise
	 * neither key is set and the reply is an empty JSON object.
	 */
	public void changePassword(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		StringBuffer buf = new StringBuffer();
		try
		{
			String oldPass = request.getParameter("OLD_PASSWORD");
			String newPass = request.getParameter("NEW_PASSWORD");
			if (oldPass != null && !oldPass.equals("") && newPass != null && !newPass.equals(""))
			{
				ChangePasswordHandler.changePassword(oldPass, newPass);

				String isPasswordChanged = ADSSPPersUtil.getSyMParameter("IS_PASSWORD_CHANGED");
				// The system parameter is written only on the first successful change, when it
				// still reads "false". Later changes leave it alone.
				if (isPasswordChanged.equals("false"))
				{
					ADSSPPersUtil.updateSyMParameter("IS_PASSWORD_CHANGED", "true");
				}
				status.put("sSTATUS", rb.getString("adssp.admin.personalize.change_pwd_success"));
			}
		}
		catch (Exception e)
		{
			// Two known messages are matched, one exactly and one as a substring, and replaced
			// with localized text. Any other message is appended as it stands after the generic
			// "change failed" text and a ". " separator.
			String message = e.getMessage();
			if (("Old password specified does not match").equals(message))
			{
				message = rb.getString("adssp.custom.error.text_old_pwd_incorrect");
			}
			else	if(message != null && message.contains("Length of the new password is greater than expected value of"))
			{
				message = rb.getString("adssp.admin.personalize.change_pwd_length_exceeded");
			}
			buf.append(rb.getString("adssp.custom.error.text_change_pwd_failed")+ ". " +message);
			status.put("eSTATUS",buf);
			logger.log(Level.WARNING, rb.getString("adssp.admin.general.personalize.exception_change_pwd"), e);
		}
		CommonUtil.setResponseJSON(response, status.toString());
	}

	/**
	 * Writes the logged-in user's settings as plain text. On failure the response gets no body and
	 * the error is only printed.
	 */
	public void getPersonalizeSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(loginId);
			CommonUtil.setResponseText(response, personalizeSettings.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setPersonalizeSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// The failure text is resolved before the try, so both catch blocks can use it however
		// early the failure happens. It uses the bundle the request had on entry.
		String msg = rb.getString("adssp.config.admin_tools.helpdesk.update_failed");
		try
		{
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Properties statusProps = (Properties) request.getAttribute("statusProps");
			// A STATUS_MESSAGE in the statusProps request attribute aborts before anything is
			// changed and is routed to the IAMSecurityException handler below.
			if (statusProps != null && statusProps.get("STATUS_MESSAGE") != null)
				throw new IAMSecurityException((String) statusProps.get("STATUS_MESSAGE"));

			JSONObject personalizeSettings = new JSONObject(request.getParameter("PERSONALIZE_SETTINGS"));
			// Font size and family are always overwritten with fixed values, whatever the client
			// sent.
			personalizeSettings.put("THEME_FONT_SIZE", "10px");
			personalizeSettings.put("THEME_FONT_FAMILY", "verdana");
			JSONObject logoProps = new JSONObject();
			
			String logoPath = null;
			String iconPath = null;			
			Integer imageWidth = -1;
			Integer imageHeight = -1;

			// getString throws when TITLE is absent, so TITLE is required. It is removed after use
			// so that setUserPersonal does not store it as a per-user setting.
			String titleMsg = personalizeSettings.getString("TITLE");
			logoProps.put("TITLE", titleMsg);
			HtmlUtil.setTitleOnIndexPage(titleMsg);
			personalizeSettings.remove("TITLE");
			
			// EDIT_PWD_POLICY is stored as a system parameter, not a user setting, and is then
			// removed from the object like TITLE.
			String editPwdPolicy = personalizeSettings.getString("EDIT_PWD_POLICY");
			if (editPwdPolicy != null)
			{
				ADSSPPersUtil.updateSyMParameter("editPwdPolicy", editPwdPolicy);
			}
			personalizeSettings.remove("EDIT_PWD_POLICY");

			File formFile = ClientUtil.getFileFromRequest(request, "UPLOADED_FILE");
			String fileName = null;
			if (formFile != null)
			{
				fileName = ClientUtil.getUploadedFileName(request, "UPLOADED_FILE");
			}
			// Both the logo and the title icon are written into this one images/logos directory
			// under adsspDir.
			String directory = com.calvodex.adssp.server.util.CommonUtil.adsspDir + File.separator + "images" + File.separator + "logos";

			File titleIconFile = ClientUtil.getFileFromRequest(request, "UPLOADED_TITLE_IMAGE");
			String titleIconName = null;
			if (titleIconFile != null)
			{
				titleIconName = ClientUtil.getUploadedFileName(request, "UPLOADED_TITLE_IMAGE");
			}

			// The icon is stored twice: once under the fixed name ADSSPDesktop.ico, whose path
			// goes to setTitleIcon, and once under the stored File's own name, which forms the
			// favicon path.
			if (titleIconName != null && !titleIconName.equals(""))
			{
				String titlePath = FileUtil.storeFile(titleIconFile, directory, "ADSSPDesktop.ico");
				PersonalizeHandler.setTitleIcon(titlePath);
				iconPath = FileUtil.storeFile(titleIconFile, directory, titleIconFile.getName());
				logoProps.put("FAVICON_PATH", "/images/logos/" + titleIconFile.getName());
			}

			if (fileName != null && !fileName.equals(""))
			{
				// Rejects any name that resolves outside the logos directory or to the directory
				// itself, such as "../x.png". The thrown localized message is replaced by the
				// generic failure text in the catch below.
				if (!isWithinDirectory(directory, fileName))
				{
					request.setAttribute("isError", "true");
					throw new Exception(rb.getString("adssp.admin.rebranding.image.error_message"));
				}
				FileUtil.storeFile(formFile, directory, fileName);
				logoPath = "images/logos/" + fileName;

				// To check the file type and set width/height
				String imageFilePath = com.calvodex.adssp.server.util.CommonUtil.adsspDir + File.separator + "images" + File.separator + "logos" + File.separator + fileName;
				// A missing width or height is treated as an invalid image. By then the file has
				// already been stored in the logos directory.
				Properties p = ImageUtil.getImageDimension(imageFilePath, 200, 50);
				imageWidth = (Integer) p.get("ImageWidth");
				imageHeight = (Integer) p.get("ImageHeight");
				if (imageWidth == null || imageHeight == null)
				{
					request.setAttribute("isError", "true");
					throw new Exception(rb.getString("adssp.admin.rebranding.image.error_message"));
				}
				// The same dimension Properties, with the logo path added, are handed on to update
				// the logon page.
				p.put("LogoName", logoPath);
				HtmlUtil.setLogonOnDULPage(p);

				logoProps.put("LOGO_PATH", logoPath);
				logoProps.put("LOGO_WIDTH", imageWidth);
				logoProps.put("LOGO_HEIGHT", imageHeight);
			}

			// validate either returns true or throws. A failure therefore skips the rest,
			// including the logoProps save, although the files and index-page title written above
			// stay changed.
			if (validate(personalizeSettings))
			{
				PersonalizeHandler.setUserPersonal(loginId, personalizeSettings);

				// Update the user's default locale settings
				Long localeId = personalizeSettings.getLong("LOCALE_ID");
				if (localeId.equals(0L))
				{
					Locale locale = request.getLocale();
					ResourceBundleMgr.getInstance().updateLocaleDetails(localeId, locale.getLanguage(), locale.getCountry());
				}
				ResourceBundleMgr.getInstance().setUserLocale(loginId, localeId, request);
				// The bundle is reloaded so that the success text comes back in the newly chosen
				// language.
				rb = ResourceBundleMgr.getInstance().getBundle(request);
			}

			// Logo properties and the BROWSER_TITLE system default are saved only if a logo or
			// icon was stored or the title is non-empty.
			if (logoPath != null || iconPath != null || (titleMsg != null && !titleMsg.isEmpty()))
			{
				ADSSPPersUtil.updateLogoProps(logoProps, false);
				com.calvodex.ads.fw.personalize.PersonalizeHandler.updateADSSystemDefaults("BROWSER_TITLE", titleMsg);
			}

			JSONObject requestObject = new JSONObject();
			// All request parameters are collected into requestObject. The user's custom date
			// format is computed from it and cached in the session.
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
			request.getSession().setAttribute("CUSTOM_DATE_FORMAT", TimeZoneUtil.getCustomDateFormat(loginId, requestObject));

			Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
			// A stored locale id of -1 is reported to the client as 0.
			if (localeId == -1L)
			{
				localeId = 0L;
			}
			status.put("SELECTED_LANGUAGE", localeId);

			status.put("sSTATUS", rb.getString("adssp.admin.general.adsearch.update_success"));
		}
		catch (IAMSecurityException iamEx)
		{
			// The content-type mismatch adds its own text to the eSTATUS. Any other security message
			// gives the generic failure text.
			if ("UNMATCHED_FILE_CONTENT_TYPE".equals(iamEx.getMessage()))
				status.put("eSTATUS", msg + " " + rb.getString("adssp.admin.personalize.file_upload.file_contetn_type_inv"));
			else
				status.put("eSTATUS", msg);
		}
		catch (Exception e)
		{
			// Every other failure, including invalid images, locale or format values and bad JSON,
			// reports only the generic failure text.
			status.put("eSTATUS", msg);
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
	}

	/* Enables or disables editing of the password policy. */
	public void enableDisablePwdPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The parameter is stored as it arrives. The status values are resource keys, not
		// localized text as in changePassword.
		JSONObject statusJSON = new JSONObject();
		try
		{
			String editPwdPolicy = request.getParameter("EDIT_PWD_POLICY");
			ADSSPPersUtil.updateSyMParameter("editPwdPolicy", editPwdPolicy);

			statusJSON.put("sSTATUS", "adssp.admin.personalize.pwd_policy_status_changed");
		}
		catch (Exception e)
		{
			statusJSON.put("eSTATUS", "adssp.common.text.update_failed");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, statusJSON.toString());
	}

	/**
	 * Both paths are canonicalized, so "..", "." and symbolic links are resolved before comparing.
	 * Path.startsWith compares whole name elements, so "logos2/x.png" is not inside "logos". For
	 * example, "a/../../x.png" resolves to images/x.png and gives false. An empty name resolves to
	 * the base itself and also gives false.
	 */
	private static boolean isWithinDirectory(String directory, String fileName) throws IOException
	{
		File base = new File(directory).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * Each key present must equal the SERVER_VALUE of some entry in its allowed list, and absent
	 * keys pass. Each loop stops at the first match. The method never returns false: a failure
	 * throws an exception whose message is a resource key.
	 */
	private boolean validate(JSONObject props) throws Exception
	{
		boolean isValidLocale = true;
		boolean isValidFormat = true;
		boolean isValidDate = true;
		boolean isValidTime = true;
		boolean isValidTimeZone = true;
		
		if (props.has("LOCALE_ID"))
		{
			isValidLocale = false;
			JSONArray langList = PersonalizeHandler.getLocaleDetails();
			for (int i = 0; i < langList.length() && !isValidLocale; i++)
			{
				JSONObject json = (JSONObject) langList.get(i);
				String localeStr = json.optString("SERVER_VALUE");
				// optString yields "" when SERVER_VALUE is missing. String.equals is true only for
				// a String argument, so the value in props must be a String with the same text.
				if (localeStr.equals(props.get("LOCALE_ID")))
				{
					isValidLocale = true;
				}
			}
		}

		if (props.has("NAMING_FORMAT_ID"))
		{
			isValidFormat = false;
			JSONArray nameFormat = PersonalizeHandler.getWelcomeNameFormats();
			for (int i = 0; i < nameFormat.length() && !isValidFormat; i++)
			{
				JSONObject json = (JSONObject) nameFormat.get(i);
				String formatStr = json.optString("SERVER_VALUE");
				if (formatStr.equals(props.get("NAMING_FORMAT_ID")))
				{
					isValidFormat = true;
				}
			}
		}

		if (props.has("DATE_FORMAT"))
		{
			isValidDate = false;
			JSONArray dates = PersonalizeHandler.getAvailableFormats("SSPDateFormats");
			for (int i = 0; i < dates.length() && !isValidDate; i++)
			{
				JSONObject json = (JSONObject) dates.get(i);
				String formatStr = json.optString("SERVER_VALUE");
				if (formatStr.equals(props.get("DATE_FORMAT")))
				{
					isValidDate = true;
				}
			}
		}

		if (props.has("TIME_FORMAT"))
		{
			isValidTime = false;
			JSONArray times = PersonalizeHandler.getAvailableFormats("SSPTimeFormats");
			for (int i = 0; i < times.length() && !isValidTime; i++)
			{
				JSONObject json = (JSONObject) times.get(i);
				String formatStr = json.optString("SERVER_VALUE");
				if (formatStr.equals(props.get("TIME_FORMAT")))
				{
					isValidTime = true;
				}
			}
		}

		if (props.has("TIME_ZONE"))
		{
			isValidTimeZone = false;
			// A time zone passes only as an exact Java zone ID, for example "Asia/Tokyo". Offsets
			// such as "+05:30" are not in this list.
			List timeZoneList = Arrays.asList(TimeZone.getAvailableIDs());
			if (timeZoneList.contains((String) props.get("TIME_ZONE")))
				isValidTimeZone = true;
		}

		// The NAMING_FORMAT_ID result takes part in this decision as well.
		if (isValidLocale && isValidFormat && isValidDate && isValidTime && isValidTimeZone)
			return true;

		throw new Exception("adssp.common.text.update_failed");
	}

	/**
	 * Login 1 gets fixed theme, naming-format and date/time defaults. Any other login gets null
	 * theme fields, and its date and time formats are copied from login 1's settings.
	 */
	public void restoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject();
		try
		{
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONObject defaultSettings = new JSONObject();

			Boolean isLangChanged = Boolean.parseBoolean(request.getParameter("IS_LANG_MODIFIED"));
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

			defaultSettings.put("TIME_ZONE", JSONObject.NULL);
			defaultSettings.put("FLAT_UI_CSS", JSONObject.NULL);
			defaultSettings.put("THEME_FONT_FAMILY", "verdana");
			defaultSettings.put("THEME_FONT_SIZE", "10px");
			if (loginId == 1L)
			{
				defaultSettings.put("THEME_COLOR", "424f56");
				defaultSettings.put("NAMING_FORMAT_ID", 1L);
				defaultSettings.put("FLAT_UI_THEME", "darkgray");
				defaultSettings.put("DATE_FORMAT", "yyyy/MM/dd");
				defaultSettings.put("TIME_FORMAT", "hh:mm a");
			}
			else
			{
				JSONObject defaultAdminSettings = PersonalizeHandler.getUserPersonalizedSettings(1L);
				defaultSettings.put("THEME_COLOR", JSONObject.NULL);
				defaultSettings.put("NAMING_FORMAT_ID", JSONObject.NULL);
				defaultSettings.put("FLAT_UI_THEME", JSONObject.NULL);
				defaultSettings.put("DATE_FORMAT", defaultAdminSettings.getString("DATE_FORMAT"));
				defaultSettings.put("TIME_FORMAT", defaultAdminSettings.getString("TIME_FORMAT"));
			}
			PersonalizeHandler.setUserPersonal(loginId, defaultSettings);
			
			// Branding is reset only when the login is not a domain user. That covers the logo on
			// both pages, the title, the favicon, and turning password-policy editing off.
			if (!ADSSPRoleHandler.isDomainUser(loginId))
			{
				JSONObject defaultLogoSettings = new JSONObject();
				defaultLogoSettings.put("LOGO_PATH", "images/me-adssp-logo-b.png");
				
				Properties p = new Properties();
				p.put("ImageWidth", 267);
				p.put("ImageHeight", 51);
				p.put("LogoName", "webclient/images/ssp-logo-w.png");
				HtmlUtil.setLogonOnDULPage(p);
				
				defaultLogoSettings.put("LOGO_WIDTH", 200);
				defaultLogoSettings.put("LOGO_HEIGHT", 50);
				defaultLogoSettings.put("TITLE", "adssp.common.text.product_title");
				HtmlUtil.setTitleOnIndexPage(rb.getString("adssp.common.text.product_title"));
				defaultLogoSettings.put("FAVICON_PATH", "/images/adssp_favicon.ico");
				ADSSPPersUtil.updateLogoProps(defaultLogoSettings, true);
				ADSSPPersUtil.updateSyMParameter("editPwdPolicy", "false");
			}
			
			// The locale falls back in steps. The user's own record is deleted, then login 1's
			// locale is used for other users, then 0. For example, login 5 with admin locale 3
			// ends with 3, and with no admin locale it ends with 0.
			ResourceBundleMgr.getInstance().deleteUserLocale(loginId);
			Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
			if (localeId == -1L && !loginId.equals(1L))
			{
				localeId = ResourceBundleMgr.getInstance().getUserLocaleId(1L);
			}
			if (localeId.longValue() == -1L)
			{
				localeId = 0L;
			}
			Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
			// The locale goes into the session twice: directly, and inside a new
			// AAA_SYSTEM_SETTINGS object that replaces any earlier one.
			request.getSession().setAttribute("USER_LOCALE", locale);

			JSONObject systemSettings = new JSONObject();
			systemSettings.put("USER_LOCALE", locale);
			request.getSession().setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);

			// rb was loaded before the locale reset, so this text is in the language that was
			// active when the call began.
			String statusText = rb.getString("adssp.common.settings.restored_success");

			if (isLangChanged)
			{
				statusText = statusText + " " + rb.getString("adssp.personalize.restore_language_text") + " " + "<img src=\"images/circle-dotted-loader.gif\"/>";
			}

			status.put("sSTATUS", statusText);
			status.put("PERSONALIZE_DATA", PersonalizeHandler.getPersonalizeSettings(loginId));
		}
		catch (Exception e)
		{
			// The failure value is a resource key, not translated text.
			status.put("eSTATUS", "adssp.common.settings.failed_to_restore");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, status.toString());
	}

	/**
	 * Builds the settings from four separate parameters. org.json's put drops a key whose value is
	 * null, so an absent parameter is neither stored nor validated.
	 */
	public void setUserPersonalizeSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject statusProps = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

		try
		{
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Boolean isLangChanged = Boolean.parseBoolean(request.getParameter("IS_LANG_CHANGED"));
			JSONObject personalizeSettings = new JSONObject();

			personalizeSettings.put("FLAT_UI_THEME", request.getParameter("FLAT_UI_THEME"));
			personalizeSettings.put("THEME_COLOR", request.getParameter("THEME_COLOR"));
			personalizeSettings.put("FLAT_UI_CSS", request.getParameter("FLAT_UI_CSS"));
			personalizeSettings.put("NAMING_FORMAT_ID", request.getParameter("NAMING_FORMAT_ID"));

			if (validate(personalizeSettings))
			{
				PersonalizeHandler.setUserPersonal(loginId, personalizeSettings);

				// Update the user's default locale settings
				Long localeId = Long.parseLong(request.getParameter("LOCALE_ID"));
				if (localeId.equals(0L))
				{
					Locale locale = request.getLocale();
					ResourceBundleMgr.getInstance().updateLocaleDetails(localeId, locale.getLanguage(), locale.getCountry());
				}
				ResourceBundleMgr.getInstance().setUserLocale(loginId, localeId, request);
				rb = ResourceBundleMgr.getInstance().getBundle(request);
			}

			String statusText = rb.getString("adssp.admin.general.adsearch.update_success");
			if (isLangChanged)
			{
				statusText = statusText + " " + rb.getString("adssp.personalize.change_language_text") + " " + "<img src=\"images/circle-dotted-loader.gif\"/>";
			}
			statusProps.put("sSTATUS", statusText);
			// The reply carries getUserPersonalizedSettings, not the getPersonalizeSettings data
			// that restoreDefaults returns.
			statusProps.put("PERSONALIZE_DATA", PersonalizeHandler.getUserPersonalizedSettings(loginId));
		}
		catch (Exception e)
		{
			// Failure here reports the same restore-failed key that restoreDefaults uses.
			statusProps.put("eSTATUS", "adssp.common.settings.failed_to_restore");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, statusProps.toString());
	}
}
