/* Stand-in for the maker's server settings helper: mail server settings (kept by the mail framework)
 * as Properties, and the SMS settings hand-over to the product's SMS handler. */
package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.sms.SMSHandler;

import java.util.Properties;

import org.json.JSONObject;

public class ServerUtil
{
	public static final String[] MAIL_PARAMS = {"SERVER_NAME", "MAIL_SERVER", "PORT", "FROM_MAIL_ID", "USER_NAME", "PASSWORD", "CONNECTION_SECURITY_ID", "ADMIN_MAIL_ID"};

	/** The saved settings; MAIL_SERVER repeats SERVER_NAME, and every MAIL_PARAMS key is present ("" when unset). */
	public static Properties getMailServerSettings()
	{
		JSONObject s = MailHandler.getMailSettings();
		Properties p = new Properties();
		for(String k : s.keySet())
		{
			p.put(k, String.valueOf(s.get(k)));
		}
		p.setProperty("MAIL_SERVER", p.getProperty("SERVER_NAME", ""));
		for(String k : MAIL_PARAMS)
		{
			if(p.getProperty(k) == null)
			{
				p.setProperty(k, "");
			}
		}
		return p;
	}

	/** A failure is printed and not passed on, as before the product's SMSHandler passed it on. */
	public static void setSMSSettings(JSONObject smsSettings)
	{
		try
		{
			SMSHandler.setSMSSettings(smsSettings);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
