/* Stand-in for the maker's framework class MailAction: sends one mail through javax.mail to the SMTP server of the given
   settings. It is the one sending path: the product's MailServerHandler sends its mails through it, and the
   framework's SendMailAPI hands its notification mails on to it. */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class MailAction
{
	private static final Logger LOGGER = Logger.getLogger(MailAction.class.getName());

	/**
	 * mailProps: TO_ADDRESSES (comma separated), CC_ADDRESSES, SUBJECT, MESSAGE, ENABLE_HTML_FORMAT; mailSettings:
	 * SERVER_NAME, PORT, FROM_MAIL_ID, USER_NAME, PASSWORD, CONNECTION_SECURITY ("SSL", "TLS") or CONNECTION_SECURITY_ID
	 * (1 SSL, 2 TLS). mailProps may add PRIORITY (the X-Priority header) and ATTACHMENTS (file paths). Throws the javax.mail exception when the server refuses.
	 */
	public static void sendMail(JSONObject mailProps, JSONObject mailSettings, ADSResourceBundle rb, boolean[] flags) throws Exception
	{
		String host = mailSettings.getString("SERVER_NAME");
		String port = mailSettings.optString("PORT", "25");
		String security = mailSettings.optString("CONNECTION_SECURITY", "");
		int securityId = mailSettings.optInt("CONNECTION_SECURITY_ID", 0);
		boolean ssl = "SSL".equalsIgnoreCase(security) || (security.length() == 0 || "NONE".equalsIgnoreCase(security)) && securityId == 1;
		boolean tls = "TLS".equalsIgnoreCase(security) || (security.length() == 0 || "NONE".equalsIgnoreCase(security)) && securityId == 2;
		final String user = mailSettings.optString("USER_NAME", "");
		final String password = mailSettings.optString("PASSWORD", "");
		Properties p = new Properties();
		p.put("mail.smtp.host", host);
		p.put("mail.smtp.port", port);
		p.put("mail.smtp.connectiontimeout", "30000");
		p.put("mail.smtp.timeout", "30000");
		p.put("mail.smtp.ssl.enable", String.valueOf(ssl));
		p.put("mail.smtp.starttls.enable", String.valueOf(tls));
		p.put("mail.smtp.starttls.required", String.valueOf(tls));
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
		message.setFrom(new InternetAddress(mailSettings.optString("FROM_MAIL_ID", user)));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailProps.getString("TO_ADDRESSES")));
		if (mailProps.optString("CC_ADDRESSES").length() > 0)
		{
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mailProps.getString("CC_ADDRESSES")));
		}
		message.setSubject(mailProps.optString("SUBJECT"), "UTF-8");
		if (mailProps.optString("PRIORITY").length() > 0)
		{
			message.setHeader("X-Priority", mailProps.getString("PRIORITY"));
		}
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		if (mailProps.optBoolean("ENABLE_HTML_FORMAT"))
		{
			body.setContent(mailProps.optString("MESSAGE"), "text/html; charset=UTF-8");
		}
		else
		{
			body.setText(mailProps.optString("MESSAGE"), "UTF-8");
		}
		content.addBodyPart(body);
		JSONArray attachments = mailProps.optJSONArray("ATTACHMENTS");
		for (int i = 0; attachments != null && i < attachments.length(); i++)
		{
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(attachments.getString(i));
			content.addBodyPart(part);
		}
		message.setContent(content);
		Transport.send(message);
		LOGGER.log(Level.INFO, "Mail sent to {0} through {1}:{2}", new Object[] { mailProps.getString("TO_ADDRESSES"), host, port });
	}
}
