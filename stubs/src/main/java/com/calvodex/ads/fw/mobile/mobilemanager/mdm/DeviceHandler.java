/* Stand-in for the maker's framework class DeviceHandler: pushes apps to a domain's users through the MDM server
   (MDMServer), and keeps the users that were sent the enrollment mail (table MDMNotifiedUsers), whose devices count as
   not yet configured. */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.domain.DomainUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceHandler
{
	public static JSONObject pushAppsToDomain(String[] users, String domainName) throws Exception
	{
		return MDMServer.send("installApps", users, domainName, null);
	}

	/** Records each user (USER_NAME of users[i], guid guids[i]) as notified with the given error (null: sent). */
	public static void addNotifiedUsers(JSONArray users, String domainName, String[] guids, String error) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement del = con.prepareStatement("DELETE FROM MDMNotifiedUsers WHERE OBJECT_GUID = ?");
			PreparedStatement ins = con.prepareStatement("INSERT INTO MDMNotifiedUsers (OBJECT_GUID, DOMAIN_NAME, USER_NAME, MAIL_STATUS, NOTIFIED_TIME) VALUES (?, ?, ?, ?, ?)"))
		{
			for (int i = 0; i < guids.length && i < users.length(); i++)
			{
				JSONObject u = users.getJSONObject(i);
				del.setString(1, guids[i]);
				del.executeUpdate();
				ins.setString(1, guids[i]);
				ins.setString(2, domainName);
				ins.setString(3, u.optString("USER_NAME"));
				ins.setString(4, error != null ? error : u.optString("STATUS", "sent"));
				ins.setLong(5, System.currentTimeMillis());
				ins.executeUpdate();
			}
		}
	}

	public static void addNotifiedUsers(JSONArray userMailStatus, String domainName, String[] guids) throws Exception
	{
		addNotifiedUsers(userMailStatus, domainName, guids, null);
	}

	/** filter "not_configured": only users whose enrollment mail has not been sent yet. */
	public static void setConfiguredDevicesFilter(String domainName, String filter, SelectQuery query) throws Exception
	{
		if ("not_configured".equals(filter))
		{
			ArrayList<String> notified = new ArrayList<>();
			try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT OBJECT_GUID FROM MDMNotifiedUsers WHERE DOMAIN_NAME = ?"))
			{
				ps.setString(1, domainName);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
					notified.add(rs.getString(1));
				}
			}
			if (!notified.isEmpty())
			{
				Criteria c = new Criteria(Column.getColumn(DomainUtil.getDomainUserTableName(domainName), "OBJECT_GUID"), notified.toArray(), QueryConstants.NOT_IN);
				query.setCriteria(query.getCriteria() == null ? c : query.getCriteria().and(c));
			}
		}
	}
}
