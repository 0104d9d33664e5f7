package com.calvodex.adssp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OU, group and computer lookups over the tables the domain sync fills (ADSMOUDetails and the
 * per-domain group and computer tables), and DN helpers for OU lists.
 */
public class OUUtil
{
	private static Logger logger = Logger.getLogger(OUUtil.class.getName());

	/** The DN without its first RDN; escaped commas stay in the RDN. "OU=a,DC=x" gives "DC=x". */
	public static String getParentOUDN(String dn)
	{
		String[] parts = dn.split("(?<!\\\\),", 2);
		return parts.length > 1 ? parts[1] : "";
	}

	/** Keeps the DNs none of whose ancestors is in the list too, in their order, without duplicates. */
	public static ArrayList getParentOUs(ArrayList ouList)
	{
		ArrayList ret = new ArrayList();
		for(Object o : ouList)
		{
			String dn = ((String) o).toLowerCase();
			boolean covered = false;
			for(Object p : ouList)
			{
				String parent = ((String) p).toLowerCase();
				covered |= dn.endsWith("," + parent);
			}
			if(!covered && !containsIgnoreCase(ret, (String) o))
			{
				ret.add(o);
			}
		}
		return ret;
	}

	public static ArrayList getParentOUs(JSONArray ouArray)
	{
		ArrayList l = new ArrayList();
		for(int i = 0; i < ouArray.length(); i++)
		{
			l.add(ouArray.getString(i));
		}
		return getParentOUs(l);
	}

	private static boolean containsIgnoreCase(List l, String s)
	{
		for(Object o : l)
		{
			if(((String) o).equalsIgnoreCase(s))
			{
				return true;
			}
		}
		return false;
	}

	private static DataObject get(String table, Criteria crit) throws Exception
	{
		return CommonUtil.getPersistence().get(table, crit);
	}

	/** DNs of the domain's OUs in ADSMOUDetails that meet the criteria (all with null). */
	public static ArrayList getOUList(String domainName, Criteria criteria)
	{
		ArrayList l = new ArrayList();
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
			Iterator it = get("ADSMOUDetails", criteria == null ? c : c.and(criteria)).getRows("ADSMOUDetails");
			while(it.hasNext())
			{
				l.add(((Row) it.next()).get("DISTINGUISHED_NAME"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "OUs of " + domainName + " not read", e);
		}
		return l;
	}

	/** One column of the OU whose column matches the value, or null. */
	public static String getOUProp(String columnName, String value, String requiredColumn, String domainName, Long loginId)
	{
		JSONArray a = getOUProp(domainName, columnName, new String[]{value}, new ArrayList(java.util.Arrays.asList(requiredColumn)), loginId);
		return a.length() == 0 ? null : a.getJSONObject(0).optString(requiredColumn, null);
	}

	/** The required columns of every OU of the domain whose column is one of the values. */
	public static JSONArray getOUProp(String domainName, String columnName, String[] values, ArrayList requiredColumns, Long loginId)
	{
		return rows("ADSMOUDetails", new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false), columnName, values, requiredColumns);
	}

	/** Group rows of the domain group table keyed by the matched column value, with the required columns. */
	public static JSONObject getGroupProp(String domainName, String columnName, String[] values, ArrayList requiredColumns)
	{
		JSONObject ret = new JSONObject();
		JSONArray a = rows(DomainUtil.getDomainGroupTableName(domainName), null, columnName, values, withColumn(requiredColumns, columnName));
		for(int i = 0; i < a.length(); i++)
		{
			ret.put(a.getJSONObject(i).getString(columnName), a.getJSONObject(i));
		}
		return ret;
	}

	private static ArrayList withColumn(ArrayList cols, String col)
	{
		ArrayList l = new ArrayList(cols);
		if(!l.contains(col))
		{
			l.add(col);
		}
		return l;
	}

	private static JSONArray rows(String table, Criteria base, String columnName, String[] values, List columns)
	{
		JSONArray ret = new JSONArray();
		try
		{
			Criteria c = new Criteria(Column.getColumn(table, columnName), values, QueryConstants.IN, false);
			Iterator it = get(table, base == null ? c : base.and(c)).getRows(table);
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				JSONObject o = new JSONObject();
				for(Object col : columns)
				{
					o.put((String) col, r.get((String) col));
				}
				ret.put(o);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Rows of " + table + " not read", e);
		}
		return ret;
	}

	private static final List<String> COMPUTER_COLUMNS = java.util.Arrays.asList("OBJECT_GUID", "NAME", "DN_STRING", "OU_NAME", "DNS_NAME", "OS");

	/** The computers of the selected GUIDs of the domain computer table. */
	public static JSONArray getSelectedComputers(String domainName, String[] guids)
	{
		return rows(DomainUtil.getDomainComputerTableName(domainName), null, "OBJECT_GUID", guids, COMPUTER_COLUMNS);
	}

	/**
	 * COMPUTER_LIST of the domain (DOMAIN_NAME) computer table, optionally only names containing
	 * SEARCH_CRITERIA; each entry with IS_SELECTED false. COUNT is the number listed.
	 */
	public static JSONObject getComputerList(JSONObject requestObj)
	{
		JSONObject ret = new JSONObject();
		JSONArray list = new JSONArray();
		String table = DomainUtil.getDomainComputerTableName(requestObj.optString("DOMAIN_NAME"));
		try
		{
			String search = requestObj.optString("SEARCH_CRITERIA", "");
			Criteria c = search.isEmpty() ? null : new Criteria(Column.getColumn(table, "NAME"), "*" + search + "*", QueryConstants.LIKE, false);
			Iterator it = get(table, c).getRows(table);
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				JSONObject o = new JSONObject();
				for(String col : COMPUTER_COLUMNS)
				{
					o.put(col, r.get(col));
				}
				o.put("IS_SELECTED", false);
				list.put(o);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Computers not read", e);
		}
		ret.put("COMPUTER_LIST", list);
		ret.put("COUNT", list.length());
		return ret;
	}

	private static final String[] OU_COLUMNS = {"OBJECT_GUID", "NAME", "DISTINGUISHED_NAME", "DOMAIN_NAME", "PARENT_OU_DN"};
	private static final String[] GROUP_COLUMNS = {"OBJECT_GUID", "DISPLAY_NAME", "DN_STRING", "OU_NAME", "DESCRIPTION", "DOMAIN_NAME"};
	private static final String[] USER_COLUMNS = {"OBJECT_GUID", "NAME", "DISPLAY_NAME", "SAM_ACCOUNT_NAME", "DN_STRING", "OU_NAME"};

	/**
	 * The OUs (ADSMOUDetails), groups or users (the domain tables) of the domains, as DATA, for a
	 * picker: only those whose columns contain the SEARCH_DETAILS texts (any case), sorted by the
	 * SORTING_DETAILS columns (true: ascending; by name otherwise), the page of NAVIGATION_DETAILS
	 * (START_COUNT 1-based, RECORDS_PER_PAGE) with its TOTAL_COUNT; each with DOMAIN_NAME and
	 * IS_SELECTED when its GUID or DN is among the domain's selected ones.
	 */
	public static JSONObject getGroupAndOu(ArrayList domainNameList, String objType, JSONObject navigationDetails, JSONObject sortingDetails, JSONObject searchDetails,
			JSONObject domainVsOus, JSONObject domainVsGroups, JSONObject domainVsUsers, Boolean includeForestDomains) throws Exception
	{
		boolean isOU = "OU".equalsIgnoreCase(objType), isGroup = "GROUP".equalsIgnoreCase(objType);
		String[] cols = isOU ? OU_COLUMNS : isGroup ? GROUP_COLUMNS : USER_COLUMNS;
		JSONObject selected = isOU ? domainVsOus : isGroup ? domainVsGroups : domainVsUsers;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for(Object d : domainNameList)
		{
			String domainName = (String) d;
			String table = isOU ? "ADSMOUDetails" : isGroup ? DomainUtil.getDomainGroupTableName(domainName) : DomainUtil.getDomainUserTableName(domainName);
			JSONArray sel = selected == null ? null : selected.optJSONArray(domainName);
			Iterator it = DomainHandler.getDomainObjects(domainName, 1L, isOU ? "OU" : isGroup ? "GROUP" : "USER", null).getRows(table);
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				JSONObject o = new JSONObject();
				for(String col : cols)
				{
					o.put(col, r.get(col));
				}
				o.put("DOMAIN_NAME", domainName);
				if(matches(o, searchDetails))
				{
					o.put("IS_SELECTED", isSelected(sel, o));
					list.add(o);
				}
			}
		}
		final JSONObject sort = sortingDetails == null || sortingDetails.length() == 0 ? new JSONObject().put(isGroup ? "DISPLAY_NAME" : "NAME", true) : sortingDetails;
		list.sort((a, b) -> {
			for(String key : sort.keySet())
			{
				int r = a.optString(key).compareToIgnoreCase(b.optString(key));
				if(r != 0)
				{
					return sort.optBoolean(key, true) ? r : -r;
				}
			}
			return 0;
		});
		int total = list.size(), start = 1, count = total;
		if(navigationDetails != null && navigationDetails.length() != 0)
		{
			start = Math.max(1, navigationDetails.optInt("START_COUNT", 1));
			count = navigationDetails.optInt("RECORDS_PER_PAGE", total);
		}
		JSONArray data = new JSONArray();
		for(int i = start - 1; i < Math.min(total, start - 1 + count); i++)
		{
			data.put(list.get(i));
		}
		JSONObject nav = new JSONObject();
		nav.put("START_COUNT", data.length() > 0 ? start : 0);
		nav.put("END_COUNT", start + data.length() - 1);
		nav.put("RECORDS_PER_PAGE", count);
		nav.put("TOTAL_COUNT", total);
		JSONObject ret = new JSONObject();
		ret.put("DATA", data);
		ret.put("NAVIGATION_DETAILS", nav);
		ret.put("REQUEST_OBJ_TYPE", isOU ? "OU" : isGroup ? "GROUP" : "USER");
		return ret;
	}

	private static boolean matches(JSONObject o, JSONObject searchDetails)
	{
		if(searchDetails != null)
		{
			for(String key : searchDetails.keySet())
			{
				String text = searchDetails.optString(key, "");
				if(!text.isEmpty() && !o.optString(key).toLowerCase().contains(text.toLowerCase()))
				{
					return false;
				}
			}
		}
		return true;
	}

	private static boolean isSelected(JSONArray sel, JSONObject o)
	{
		for(int i = 0; sel != null && i < sel.length(); i++)
		{
			Object s = sel.get(i);
			String v = s instanceof JSONObject ? ((JSONObject) s).optString("OBJECT_GUID") : String.valueOf(s);
			if(v.equalsIgnoreCase(o.optString("OBJECT_GUID")) || v.equalsIgnoreCase(o.optString("DISTINGUISHED_NAME", o.optString("DN_STRING"))))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * One level of the OU tree of the domain (DOMAIN_NAME of domainDetails): for id "#" (or none)
	 * the domain's node, else the OUs whose parent DN is id. Each node: id (its DN), text, children
	 * (whether it has OUs under it), OBJECT_GUID, DOMAIN_NAME.
	 */
	public static JSONArray getTreeViewOuList(String id, JSONObject domainDetails) throws Exception
	{
		String domainName = domainDetails.getString("DOMAIN_NAME");
		JSONArray ret = new JSONArray();
		ArrayList ous = new ArrayList();
		Iterator it = DomainHandler.getDomainObjects(domainName, 1L, "OU", null).getRows("ADSMOUDetails");
		while(it.hasNext())
		{
			ous.add(it.next());
		}
		if(id == null || id.isEmpty() || id.equals("#"))
		{
			String dn = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
			ret.put(node(dn, domainName, domainDetails.opt("DOMAIN_GUID"), domainName, hasChild(ous, dn)));
			return ret;
		}
		for(Object o : ous)
		{
			Row r = (Row) o;
			String dn = (String) r.get("DISTINGUISHED_NAME");
			if(id.equalsIgnoreCase(getParentOUDN(dn)))
			{
				ret.put(node(dn, (String) r.get("NAME"), r.get("OBJECT_GUID"), domainName, hasChild(ous, dn)));
			}
		}
		return ret;
	}

	private static boolean hasChild(List ous, String dn)
	{
		for(Object o : ous)
		{
			if(dn != null && dn.equalsIgnoreCase(getParentOUDN((String) ((Row) o).get("DISTINGUISHED_NAME"))))
			{
				return true;
			}
		}
		return false;
	}

	private static JSONObject node(String dn, String text, Object guid, String domainName, boolean children)
	{
		JSONObject n = new JSONObject();
		n.put("id", dn);
		n.put("text", text);
		n.put("children", children);
		n.put("OBJECT_GUID", guid);
		n.put("DOMAIN_NAME", domainName);
		return n;
	}
}
