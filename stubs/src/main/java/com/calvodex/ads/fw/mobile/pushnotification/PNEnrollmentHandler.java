/* Stand-in for the maker's framework class PNEnrollmentHandler: the mobile devices registered for push notifications (table ADSMobileRegistration). */
package com.calvodex.ads.fw.mobile.pushnotification;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PNEnrollmentHandler
{
	private static final Logger LOGGER = Logger.getLogger(PNEnrollmentHandler.class.getName());

	/** Whether the user has a device registered for push notifications. */
	public static boolean isUserConfigPN(Long loginId)
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select 1 from ADSMobileRegistration where LOGIN_ID = ?"))
		{
			ps.setLong(1, loginId);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not read the push registrations", e);
			return false;
		}
	}

	/** Removes the device's registration. */
	public static void removeOldTokenEntry(String deviceInstallationId) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("delete from ADSMobileRegistration where DEVICE_INSTALLATION_ID = ?"))
		{
			ps.setString(1, deviceInstallationId);
			ps.executeUpdate();
		}
	}

	public static JSONObject getMessageBody(String subject, String message, JSONObject customAttribs)
	{
		return new JSONObject().put("TITLE", subject).put("MESSAGE", message).put("CUSTOM_ATTRIBUTES", customAttribs == null ? new JSONObject() : customAttribs);
	}
}
