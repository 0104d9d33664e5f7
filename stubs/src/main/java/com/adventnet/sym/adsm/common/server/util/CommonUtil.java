/* Stand-in for the maker's framework class CommonUtil (server util): persistence, licence properties
   (there is no licence: "0" units), row filling, client address and domain credentials; hands on to
   the product's classes where they do the same. */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CommonUtil
{
	public static Persistence getPersistence(boolean... flag)
	{
		return com.calvodex.adssp.server.util.CommonUtil.getPersistence(flag);
	}

	/** The licensed value; "0" when the licence has none (there is no licence). */
	public static String getLicenseProperty(String component, String property)
	{
		String value = LicenseManager.getInstance().getLicenseProperty(component, property);
		return value != null ? value : "0";
	}

	/** Sets every column of the row that props has a value for. */
	public static void updateRow(Row row, Map props)
	{
		for (String col : row.getColumns())
		{
			if (props.get(col) != null)
			{
				row.set(col, props.get(col));
			}
		}
	}

	public static String getIPAddress(HttpServletRequest request)
	{
		return request.getRemoteAddr();
	}

	/** host and ip of the address. */
	public static Map getHostDetails(String ipAddress)
	{
		return AccessURLHandler.getHostDetails(ipAddress);
	}

	/** [user name, password] of the domain's configured credentials. */
	public static ArrayList getDomainUserDetails(String domainName)
	{
		JSONObject d = DomainHandler.getDomainDetails(domainName);
		ArrayList list = new ArrayList();
		list.add(d.optString("USER_NAME", ""));
		list.add(d.optString("PASSWORD", ""));
		return list;
	}
}
