/* Stand-in for the maker's framework class LogForwardHandler: keeps the log forwarder profiles (syslog, Splunk) in the
   table LogForwarderConfig. */
package com.calvodex.ads.fw.logforward;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogForwardHandler
{
	private static final LogForwardHandler INSTANCE = new LogForwardHandler();

	public static LogForwardHandler getInstance()
	{
		return INSTANCE;
	}

	/** Every profile: CONFIG_ID, TYPE, FORWARDER_NAME, FORWARDER_CLASS, IS_ENABLED, IS_DEFAULT, HOST, PORT (strings but IS_ENABLED) and PARAMS. */
	public JSONArray getAllConfigs() throws Exception
	{
		JSONArray all = new JSONArray();
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(
			"select CONFIG_ID, TYPE, FORWARDER_NAME, FORWARDER_CLASS, IS_ENABLED, IS_DEFAULT, HOST, PORT, PARAMS from LogForwarderConfig order by CONFIG_ID"); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				all.put(new JSONObject().put("CONFIG_ID", String.valueOf(rs.getLong(1))).put("TYPE", rs.getString(2)).put("FORWARDER_NAME", rs.getString(3))
					.put("FORWARDER_CLASS", rs.getString(4)).put("IS_ENABLED", rs.getBoolean(5)).put("IS_DEFAULT", String.valueOf(rs.getBoolean(6)))
					.put("HOST", rs.getString(7) == null ? "" : rs.getString(7)).put("PORT", rs.getString(8) == null ? "" : rs.getString(8))
					.put("PARAMS", new JSONObject(rs.getString(9) == null ? "{}" : rs.getString(9))));
			}
		}
		return all;
	}

	/** Checks that the destination answers through the profile's forwarder class, then saves the profile; CONFIG_ID is put back into it. */
	public void setValidLogForwarderProfile(JSONObject profile) throws Exception
	{
		LogForwarderAPI.forwarder(profile.getString("FORWARDER_CLASS")).validate(profile);
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			boolean update = profile.has("CONFIG_ID") && profile.optString("CONFIG_ID").length() > 0;
			String sql = update ? "update LogForwarderConfig set TYPE = ?, FORWARDER_NAME = ?, FORWARDER_CLASS = ?, IS_ENABLED = ?, IS_DEFAULT = ?, HOST = ?, PORT = ?, PARAMS = ? where CONFIG_ID = ?"
				: "insert into LogForwarderConfig (TYPE, FORWARDER_NAME, FORWARDER_CLASS, IS_ENABLED, IS_DEFAULT, HOST, PORT, PARAMS) values (?, ?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement ps = update ? c.prepareStatement(sql) : c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
			{
				ps.setString(1, profile.optString("TYPE"));
				ps.setString(2, profile.optString("FORWARDER_NAME"));
				ps.setString(3, profile.optString("FORWARDER_CLASS"));
				ps.setBoolean(4, profile.optBoolean("IS_ENABLED", true));
				ps.setBoolean(5, profile.optBoolean("IS_DEFAULT", false));
				ps.setString(6, profile.optString("HOST"));
				ps.setString(7, profile.optString("PORT"));
				ps.setString(8, profile.optJSONObject("PARAMS") == null ? "{}" : profile.getJSONObject("PARAMS").toString());
				if (update)
				{
					ps.setLong(9, Long.parseLong(profile.get("CONFIG_ID").toString()));
				}
				ps.executeUpdate();
				if (!update)
				{
					try (ResultSet rs = ps.getGeneratedKeys())
					{
						rs.next();
						profile.put("CONFIG_ID", String.valueOf(rs.getLong(1)));
					}
				}
				else
				{
					profile.put("CONFIG_ID", profile.get("CONFIG_ID").toString());
				}
			}
		}
	}

	public void disableLogForwarderProfile(long configId) throws Exception
	{
		execute("update LogForwarderConfig set IS_ENABLED = false where CONFIG_ID = ?", configId);
	}

	public void removeSyslogConfig(long configId) throws Exception
	{
		execute("delete from LogForwarderConfig where CONFIG_ID = ?", configId);
	}

	private static void execute(String sql, long configId) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setLong(1, configId);
			ps.executeUpdate();
		}
	}
}
