/* Stand-in for the maker's framework class ProxyHandler: keeps the outgoing HTTP proxy settings (table ADSProxySettings:
   SERVER_NAME, PORT, USER_NAME, PASSWORD) and checks that a proxy answers. */
package com.calvodex.ads.fw.proxy;

import com.adventnet.db.api.RelationalAPI;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProxyHandler
{
	private static final Logger LOGGER = Logger.getLogger(ProxyHandler.class.getName());
	private static final String[] PARAMS = { "SERVER_NAME", "PORT", "USER_NAME", "PASSWORD" };

	/** The saved proxy (SERVER_NAME, PORT, USER_NAME, PASSWORD); empty when none is saved. */
	public static JSONObject getProxySettings()
	{
		JSONObject proxy = new JSONObject();
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select SERVER_NAME, PORT, USER_NAME, PASSWORD from ADSProxySettings");
			ResultSet rs = ps.executeQuery())
		{
			if (rs.next())
			{
				for (int i = 0; i < PARAMS.length; i++)
				{
					proxy.put(PARAMS[i], rs.getString(i + 1) == null ? "" : rs.getString(i + 1));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not read the proxy settings", e);
		}
		return proxy;
	}

	/** Saves the proxy; settings without a SERVER_NAME, or with IS_ENABLED false, remove it. */
	public static void setProxySettings(JSONObject settings) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			try (PreparedStatement ps = c.prepareStatement("delete from ADSProxySettings"))
			{
				ps.executeUpdate();
			}
			if (settings.optString("SERVER_NAME").length() > 0 && settings.optBoolean("IS_ENABLED", true))
			{
				try (PreparedStatement ps = c.prepareStatement("insert into ADSProxySettings (SERVER_NAME, PORT, USER_NAME, PASSWORD) values (?, ?, ?, ?)"))
				{
					for (int i = 0; i < PARAMS.length; i++)
					{
						ps.setString(i + 1, settings.optString(PARAMS[i]));
					}
					ps.executeUpdate();
				}
			}
		}
	}

	/** Throws when nothing answers at the proxy's SERVER_NAME and PORT. */
	public static void testConnection(JSONObject settings) throws Exception
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(settings.getString("SERVER_NAME"), Integer.parseInt(settings.get("PORT").toString())), 10000);
		}
	}
}
