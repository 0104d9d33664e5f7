/* Stand-in for the maker's framework class SendMailAPI: sends a notification mail through javax.mail to the
   SMTP server of the given mail settings (ServerUtil.getMailServerSettings) and records its delivery
   status for the notification audit. */
package com.adventnet.sym.adsm.common.server.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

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
	 * ATTACHMENT_TYPE and EXPORT_REPORT_NAMES, or MAIL_ATT_PATH), and the audit fields (OBJECT_GUID, NAME,
	 * DOMAIN_NAME, ACTION_NAME, NOTIFICATION_TYPE, MAIL_SENT_TIME, DOMAIN_LIST). settings: SERVER_NAME, PORT,
	 * FROM_MAIL_ID, USER_NAME, PASSWORD, CONNECTION_SECURITY_ID (1 SSL, 2 TLS), HTML_FORMAT.
	 * With OBJECT_GUID, statusProps gets an audit entry under it. Returns SUCCESS or a failure key.
	 */
	public String sendMail(Map map, Hashtable statusProps, Properties settings)
	{
		String status = SUCCESS;
		try
		{
			String host = settings.getProperty("SERVER_NAME", settings.getProperty("MAIL_SERVER", ""));
			String[] to = (String[]) map.get("MAIL_IDS");
			if (host.length() == 0 || to == null || to.length == 0)
			{
				throw new IllegalStateException("no mail server or recipient");
			}
			final String user = settings.getProperty("USER_NAME", "");
			final String password = settings.getProperty("PASSWORD", "");
			String security = settings.getProperty("CONNECTION_SECURITY_ID", "0");
			Properties p = new Properties();
			p.put("mail.smtp.host", host);
			p.put("mail.smtp.port", settings.getProperty("PORT", "25").length() > 0 ? settings.getProperty("PORT", "25") : "25");
			p.put("mail.smtp.connectiontimeout", "30000");
			p.put("mail.smtp.timeout", "30000");
			p.put("mail.smtp.ssl.enable", String.valueOf("1".equals(security)));
			p.put("mail.smtp.starttls.enable", String.valueOf("2".equals(security)));
			p.put("mail.smtp.auth", String.valueOf(user.length() > 0));
			Session session = Session.getInstance(p, user.length() == 0 ? null : new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(user, password);
				}
			});
			MimeMessage message = new MimeMessage(session);
			String from = settings.getProperty("FROM_MAIL_ID", settings.getProperty("FROM_ADDRESS", ""));
			message.setFrom(new InternetAddress(from.length() > 0 ? from : user));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", to)));
			message.setSubject(String.valueOf(map.getOrDefault("MAIL_SUBJECT", "")), "UTF-8");
			if (map.get("MAIL_PRIORITY") != null && String.valueOf(map.get("MAIL_PRIORITY")).length() > 0)
			{
				message.setHeader("X-Priority", String.valueOf(map.get("MAIL_PRIORITY")));
			}
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			String text = String.valueOf(map.getOrDefault("MAIL_CONTENT", ""));
			if ("true".equalsIgnoreCase(settings.getProperty("HTML_FORMAT")))
			{
				body.setContent(text, "text/html; charset=UTF-8");
			}
			else
			{
				body.setText(text, "UTF-8");
			}
			content.addBodyPart(body);
			for (File f : getAttachments(map))
			{
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(f);
				content.addBodyPart(part);
			}
			message.setContent(content);
			Transport.send(message);
			LOGGER.log(Level.INFO, "Mail sent to {0}", Arrays.toString(to));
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
			if (f.isFile() && f.getName().toLowerCase().endsWith("." + type.toLowerCase())
				&& (names == null || names.contains(f.getName()) || names.contains(f.getName().substring(0, f.getName().lastIndexOf('.')))))
			{
				files.add(f);
			}
		}
		return files;
	}
}
