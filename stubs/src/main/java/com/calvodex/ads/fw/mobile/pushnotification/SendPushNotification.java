/* Stand-in for the maker's framework class SendPushNotification: hands each notification to the push server named by
   the setting adssp.push.server.url (a stand-in on this machine by default) and reports the delivery of each target. */
package com.calvodex.ads.fw.mobile.pushnotification;

import com.adventnet.db.api.RelationalAPI;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendPushNotification implements PushNotificationConstants
{
	private static final Logger LOGGER = Logger.getLogger(SendPushNotification.class.getName());
	private static final SendPushNotification INSTANCE = new SendPushNotification();

	public static SendPushNotification getInstance()
	{
		return INSTANCE;
	}

	/** One message per user: pnUserProps maps each login id to its message body. */
	public JSONObject sendNotification(Long[] loginIds, JSONObject pnUserProps, List mobUserList, String machineDomainNames)
	{
		JSONArray details = new JSONArray();
		for (Long loginId : loginIds)
		{
			details.put(deliver(String.valueOf(loginId), "LOGIN_ID", loginId, pnUserProps.optJSONObject(String.valueOf(loginId))));
		}
		return result(details);
	}

	/** The same message to every device in the list (device installation ids). */
	public JSONObject sendBulkNotificationToDevices(String subject, String message, JSONObject customAttribs, List mobUserList, String domainName)
	{
		JSONArray details = new JSONArray();
		JSONObject body = PNEnrollmentHandler.getMessageBody(subject, message, customAttribs);
		for (Object device : mobUserList)
		{
			details.put(deliver(String.valueOf(device), "DEVICE_INSTALLATION_ID", device, body));
		}
		return result(details);
	}

	private static JSONObject result(JSONArray details)
	{
		boolean sent = false;
		for (int i = 0; i < details.length(); i++)
		{
			sent |= PN_SENT_SUCCESS.equals(details.getJSONObject(i).getString("STATUS"));
		}
		return new JSONObject().put("STATUS", sent ? SUCCESS : FAILURE).put("DELIVERY_DETAILS", details);
	}

	private static JSONObject deliver(String target, String column, Object value, JSONObject body)
	{
		JSONObject entry = new JSONObject().put("DEVICE_TOKEN", target).put("NAME", target).put("DOMAIN_NAME", "").put("PROVIDER_NAME", "PushNotification");
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(
			"select l.NAME, l.DOMAINNAME, r.DEVICE_INSTALLATION_ID from ADSMobileRegistration r join AaaLogin l on l.LOGIN_ID = r.LOGIN_ID where r." + column + " = ?"))
		{
			ps.setObject(1, value);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					entry.put("NAME", rs.getString(1)).put("DOMAIN_NAME", rs.getString(2) == null ? "" : rs.getString(2)).put("DEVICE_TOKEN", rs.getString(3));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "No registration found for " + target, e);
		}
		long sent = System.currentTimeMillis();
		entry.put("SENT_TIME", sent);
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("adssp.push.server.url", "http://127.0.0.1:8095/push")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(new JSONObject().put("TARGET", entry.getString("DEVICE_TOKEN")).put("MESSAGE", body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			conn.disconnect();
			entry.put("STATUS", code < 300 ? PN_SENT_SUCCESS : PN_SENT_FAILED);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Push server did not take the notification for " + target, e);
			entry.put("STATUS", PN_SENT_FAILED);
		}
		entry.put("DELIVERED_TIME", System.currentTimeMillis());
		return entry;
	}
}
