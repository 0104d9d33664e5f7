package com.calvodex.adssp.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Group lookups in the directory: a user's groups, group GUIDs, the primary group and group
 * properties. Column names of the domain group table (DN_STRING, DISPLAY_NAME, SID_STRING,
 * OBJECT_GUID) are answered from the matching directory attributes.
 */
public class GroupUtil
{
	private static Logger logger = Logger.getLogger(GroupUtil.class.getName());
	private static final String[][] COLUMN_ATTRIBS = {{"DN_STRING", "distinguishedName"}, {"DISPLAY_NAME", "cn"}, {"SID_STRING", "objectSid"}, {"OBJECT_GUID", "objectGUID"}, {"GROUP_NAME", "cn"}};

	private static ArrayList search(String domainName, String searchString, String... attribs) throws Exception
	{
		Properties domainDetails = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
		ArrayList attrList = new ArrayList();
		for(String a : attribs)
		{
			attrList.add(a);
		}
		return ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
	}

	private static String first(Properties p, String attr)
	{
		ArrayList l = (ArrayList) p.get(attr);
		return l == null || l.isEmpty() ? null : (String) l.get(0);
	}

	/** DNs of the groups the user (sAMAccountName) is a direct member of, the primary group included. */
	public static ArrayList getGroupMemebers(String loginName, String domainName)
	{
		ArrayList groups = new ArrayList();
		try
		{
			ArrayList list = search(domainName, "(&(objectClass=user)(objectCategory=person)(sAMAccountName=" + StringUtil.ldapEscape(loginName) + "))", "memberOf", "primaryGroupID");
			if(!list.isEmpty())
			{
				Properties p = (Properties) list.get(0);
				if(p.get("memberOf") != null)
				{
					groups.addAll((ArrayList) p.get("memberOf"));
				}
				String primary = first(p, "primaryGroupID") == null ? null : getPrimaryGroup(domainName, first(p, "primaryGroupID"));
				if(primary != null)
				{
					groups.add(primary);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Groups of " + loginName + " not read", e);
		}
		return groups;
	}

	/** GUIDs, braced and upper-cased as the group tables store them, of the groups with the given DNs. */
	public static ArrayList getGroupsGUIDListFromDN(ArrayList groupDNs, String domainName)
	{
		ArrayList guids = new ArrayList();
		try
		{
			for(Object dn : groupDNs == null ? new ArrayList() : groupDNs)
			{
				ArrayList list = search(domainName, "(&(objectClass=group)(distinguishedName=" + StringUtil.ldapEscape((String) dn) + "))", "objectGUID");
				if(!list.isEmpty())
				{
					guids.add("{" + first((Properties) list.get(0), "objectGUID").toUpperCase() + "}");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Group GUIDs not read", e);
		}
		return guids;
	}

	/** DN of the group whose primaryGroupToken is the given primaryGroupID, or null. */
	public static String getPrimaryGroup(String domainName, String primaryGroupID)
	{
		try
		{
			for(Object o : search(domainName, "(objectClass=group)", "primaryGroupToken", "distinguishedName"))
			{
				Properties p = (Properties) o;
				if(primaryGroupID != null && primaryGroupID.equals(first(p, "primaryGroupToken")))
				{
					return first(p, "distinguishedName");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Primary group not read", e);
		}
		return null;
	}

	/** The first value of each asked attribute or group table column of the group; absent ones are left out. */
	public static Properties getGroupPropsFromGUID(String guid, String domainName, String[] attribs)
	{
		Properties ret = new Properties();
		try
		{
			Properties domainDetails = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
			ArrayList attrList = new ArrayList();
			for(String a : attribs)
			{
				attrList.add(attribute(a));
			}
			Properties p = ADHandler.getObjectFromGUID(domainDetails, guid.replace("{", "").replace("}", ""), attrList, true);
			for(String a : attribs)
			{
				String v = first(p, attribute(a));
				if(v != null)
				{
					ret.setProperty(a, a.equals("OBJECT_GUID") ? "{" + v.toUpperCase() + "}" : v);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Group " + guid + " not read", e);
		}
		return ret;
	}

	private static String attribute(String name)
	{
		for(String[] ca : COLUMN_ATTRIBS)
		{
			if(ca[0].equals(name))
			{
				return ca[1];
			}
		}
		return name;
	}
}
