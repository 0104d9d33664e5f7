/* Stand-in for the maker's group helper: group GUIDs from DNs, the primary group, all groups of a
 * user (nested ones and the primary group included) and group properties, read from the directory. */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupUtil
{
	private static Logger logger = Logger.getLogger(GroupUtil.class.getName());

	public static ArrayList getGroupsGUIDListFromDN(ArrayList groupDNs, String domainName)
	{
		return com.calvodex.adssp.server.util.GroupUtil.getGroupsGUIDListFromDN(groupDNs, domainName);
	}

	public static String getPrimaryGroup(String domainName, String primaryGroupID)
	{
		return com.calvodex.adssp.server.util.GroupUtil.getPrimaryGroup(domainName, primaryGroupID);
	}

	/** DNs of every group the user (by GUID) belongs to, through nesting, plus the primary group. */
	public static ArrayList getAllGroupsOfUser(String domainName, String userGuid, String primaryGroupID)
	{
		ArrayList groups = new ArrayList();
		try
		{
			Properties d = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
			ArrayList attrs = new ArrayList();
			attrs.add("distinguishedName");
			Properties user = ADHandler.getObjectFromGUID(d, userGuid.replace("{", "").replace("}", ""), attrs, true);
			String dn = (String) ((ArrayList) user.get("distinguishedName")).get(0);
			for(Object o : ADHandler.getObjectsWithOutListener(d, d.getProperty("DEFAULT_NAMING_CONTEXT"), attrs, "(&(objectClass=group)(member:1.2.840.113556.1.4.1941:=" + StringUtil.ldapEscape(dn) + "))"))
			{
				groups.add(((ArrayList) ((Properties) o).get("distinguishedName")).get(0));
			}
			String primary = primaryGroupID == null ? null : getPrimaryGroup(domainName, primaryGroupID);
			if(primary != null)
			{
				groups.add(primary);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Groups of " + userGuid + " not read", e);
		}
		return groups;
	}

	/** The first value of each asked attribute of the group with the DN; absent ones are left out. */
	public static Properties getGroupPropsFromDN(String groupDn, String domainName, String[] attribs)
	{
		Properties ret = new Properties();
		try
		{
			ArrayList attrs = new ArrayList(java.util.Arrays.asList(attribs));
			Properties p = ADHandler.getObjectProperties(domainName, 1L, groupDn, attrs);
			for(String a : attribs)
			{
				ArrayList v = (ArrayList) p.get(a);
				if(v != null && !v.isEmpty())
				{
					ret.setProperty(a, (String) v.get(0));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Group " + groupDn + " not read", e);
		}
		return ret;
	}
}
