/* Stand-in for the maker's framework class SendMailAPI: hands a notification mail on to MailAction, the one
   sending path (javax.mail to the SMTP server of the given mail settings, ServerUtil.getMailServerSettings), and
   records its delivery status for the notification audit. */
package com.adventnet.sym.adsm.common.server.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMailAPI
{
	private static final Logger LOGGER = Logger.getLogger(SendMailAPI.class.getName());
	public static final String DEFAULT_MAIL_IMAGE_STORAGE_LOCATION = "webapps/adssp/images/mail";
	public static final String SUCCESS = "adssp.common.text.mail_sent_success";
	public static final String FAILURE = "adssp.admin.server_settings.failed_to_send_mail";
	private static final SendMailAPI INSTANCE = new SendMailAPI();

	public static SendMailAPI getInstance()
	{
		return INSTANCE;
	}

	/**
	 * map: MAIL_IDS (String[]), MAIL_SUBJECT, MAIL_CONTENT, MAIL_PRIORITY, attachments (DIRECTORY_PATH with
	 * ATTACHMENT_TYPE FILE or ZIP and EXPORT_REPORT_NAMES, or MAIL_ATT_PATH), and the audit fields (OBJECT_GUID, NAME,
	 * DOMAIN_NAME, ACTION_NAME, NOTIFICATION_TYPE, MAIL_SENT_TIME, DOMAIN_LIST). settings: SERVER_NAME, PORT,
	 * FROM_MAIL_ID, USER_NAME, PASSWORD, CONNECTION_SECURITY_ID (1 SSL, 2 TLS), HTML_FORMAT.
	 * With OBJECT_GUID, statusProps gets an audit entry under it. Returns SUCCESS or a failure key.
	 */
	public String sendMail(Map map, Hashtable statusProps, Properties settings)
	{
		String status = SUCCESS;
		try
		{
			String[] to = (String[]) map.get("MAIL_IDS");
			if (to == null || to.length == 0)
			{
				throw new IllegalStateException("no recipient");
			}
			JSONObject mailSettings = new JSONObject();
			mailSettings.put("SERVER_NAME", settings.getProperty("SERVER_NAME", settings.getProperty("MAIL_SERVER", "")));
			mailSettings.put("PORT", settings.getProperty("PORT", "").length() > 0 ? settings.getProperty("PORT") : "25");
			mailSettings.put("FROM_MAIL_ID", settings.getProperty("FROM_MAIL_ID", settings.getProperty("FROM_ADDRESS", settings.getProperty("USER_NAME", ""))));
			mailSettings.put("USER_NAME", settings.getProperty("USER_NAME", ""));
			mailSettings.put("PASSWORD", settings.getProperty("PASSWORD", ""));
			mailSettings.put("CONNECTION_SECURITY_ID", settings.getProperty("CONNECTION_SECURITY_ID", "0"));
			if (mailSettings.getString("SERVER_NAME").length() == 0)
			{
				throw new IllegalStateException("no mail server");
			}
			JSONObject mailProps = new JSONObject();
			mailProps.put("TO_ADDRESSES", String.join(",", to));
			mailProps.put("SUBJECT", String.valueOf(map.getOrDefault("MAIL_SUBJECT", "")));
			mailProps.put("MESSAGE", String.valueOf(map.getOrDefault("MAIL_CONTENT", "")));
			mailProps.put("ENABLE_HTML_FORMAT", "true".equalsIgnoreCase(settings.getProperty("HTML_FORMAT")));
			mailProps.put("PRIORITY", map.get("MAIL_PRIORITY") == null ? "" : String.valueOf(map.get("MAIL_PRIORITY")));
			JSONArray attachments = new JSONArray();
			for (File f : getAttachments(map))
			{
				attachments.put(f.getPath());
			}
			mailProps.put("ATTACHMENTS", attachments);
			MailAction.sendMail(mailProps, mailSettings, null, new boolean[0]);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Mail not sent", e);
			status = FAILURE;
		}
		Object guid = map.get("OBJECT_GUID");
		if (guid != null && statusProps != null)
		{
			Hashtable audit = new Hashtable();
			for (String key : new String[] {"NAME", "DOMAIN_NAME", "ACTION_NAME", "NOTIFICATION_TYPE", "DOMAIN_LIST", "MAIL_SUBJECT", "MAIL_CONTENT"})
			{
				if (map.get(key) != null)
				{
					audit.put(key, String.valueOf(map.get(key)));
				}
			}
			audit.put("MAIL_SENT_TIME", map.get("MAIL_SENT_TIME") instanceof Long ? map.get("MAIL_SENT_TIME") : Long.valueOf(System.currentTimeMillis()));
			audit.put("STATUS", SUCCESS.equals(status) ? "adssp.common.text.success" : status);
			if (SUCCESS.equals(status))
			{
				audit.put("DELIVERED_TIME", System.currentTimeMillis());
			}
			statusProps.put(guid, audit);
		}
		return status;
	}

	private static List<File> getAttachments(Map map)
	{
		List<File> files = new ArrayList<File>();
		Object single = map.get("MAIL_ATT_PATH");
		if (single != null && new File(String.valueOf(single)).isFile())
		{
			files.add(new File(String.valueOf(single)));
		}
		String dir = (String) map.get("DIRECTORY_PATH");
		String type = (String) map.get("ATTACHMENT_TYPE");
		File[] listed = dir == null || dir.length() == 0 || type == null || type.length() == 0 ? null : new File(dir).listFiles();
		List names = (List) map.get("EXPORT_REPORT_NAMES");
		for (File f : listed == null ? new File[0] : listed)
		{
			// ZIP: the zip made in the folder; FILE: the exported files, of the named reports when names are given
			if (f.isFile() && ("ZIP".equalsIgnoreCase(type) ? f.getName().endsWith(".zip") : "FILE".equalsIgnoreCase(type) && !f.getName().endsWith(".zip") && isNamed(f.getName(), names)))
			{
				files.add(f);
			}
		}
		return files;
	}

	/** names hold file names, names without extension, or report name keys (files "English name_domain.ext"). */
	private static boolean isNamed(String file, List names)
	{
		for (Object o : names == null ? List.of(file) : names)
		{
			String s = String.valueOf(o);
			if (file.equals(s) || file.startsWith(s + ".") || file.startsWith(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH).getString(s).replace("/", "") + "_"))
			{
				return true;
			}
		}
		return false;
	}
}
