/* Stand-in for the maker's framework class MailHandler: keeps the product's mail server settings (table
   MailServerParams, one row per setting; the password stored encrypted). */
package com.calvodex.ads.fw.mail;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailHandler
{
	private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());

	/** The saved settings (SERVER_NAME, PORT, FROM_MAIL_ID, USER_NAME, PASSWORD, CONNECTION_SECURITY_ID, ADMIN_MAIL_ID ...); empty when none is saved. */
	public static JSONObject getMailSettings()
	{
		JSONObject settings = new JSONObject();
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select PARAM_NAME, PARAM_VALUE from MailServerParams"))
		{
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					String name = rs.getString(1), value = rs.getString(2);
					settings.put(name, "PASSWORD".equals(name) && value != null && value.length() > 0 ? CryptoUtil.decrypt(value) : value == null ? "" : value);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not read the mail server settings", e);
		}
		return settings;
	}

	/** Saves every key of the settings (an existing one is replaced). */
	public static void setMailSettings(JSONObject mailSettings, boolean[] flags) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			for (String name : mailSettings.keySet())
			{
				String value = mailSettings.isNull(name) ? "" : String.valueOf(mailSettings.get(name));
				if ("PASSWORD".equals(name) && value.length() > 0)
				{
					value = CryptoUtil.encrypt(value);
				}
				try (PreparedStatement ps = c.prepareStatement("delete from MailServerParams where PARAM_NAME = ?"))
				{
					ps.setString(1, name);
					ps.executeUpdate();
				}
				try (PreparedStatement ps = c.prepareStatement("insert into MailServerParams (PARAM_NAME, PARAM_VALUE) values (?, ?)"))
				{
					ps.setString(1, name);
					ps.setString(2, value);
					ps.executeUpdate();
				}
			}
		}
	}

	public static boolean isMailConfigured()
	{
		return getMailSettings().optString("SERVER_NAME").trim().length() > 0;
	}
}
