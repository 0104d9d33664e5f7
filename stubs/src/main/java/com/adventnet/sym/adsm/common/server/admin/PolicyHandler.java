/* Stand-in for the maker's framework class PolicyHandler: the old Hashtable/ArrayList face of the
   self-service policies; it hands on to the product's server.configuration.policy.PolicyHandler. */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyHandler
{
	private static final Logger LOGGER = Logger.getLogger(PolicyHandler.class.getName());
	private static final String TABLE = "PolicyConfiguration";

	public static JSONArray getAllPolicies()
	{
		return com.calvodex.adssp.server.configuration.policy.PolicyHandler.getAllPolicies();
	}

	public static JSONArray getAllPoliciesWithEnrollPermission()
	{
		return com.calvodex.adssp.server.configuration.policy.PolicyHandler.getAllPolicies(
			com.calvodex.adssp.server.configuration.policy.PolicyHandler.getCriteriaForPoliciesWithEnrollPermission());
	}

	public static ArrayList getPolicyIdsWithEnrollPermission(String domainName)
	{
		ArrayList ids = new ArrayList();
		try
		{
			Criteria c = com.calvodex.adssp.server.configuration.policy.PolicyHandler.getCriteriaForPoliciesWithEnrollPermission();
			c = c.and(new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject obj = CommonUtil.getPersistence().get(TABLE, c);
			for (Iterator it = obj.getRows(TABLE); it.hasNext();)
			{
				ids.add(((Row) it.next()).get("POLICY_ID"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getPolicyIdsWithEnrollPermission", e);
		}
		return ids;
	}

	private static Row getPolicyRow(Long policyId) throws Exception
	{
		DataObject obj = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL));
		return obj.isEmpty() ? null : obj.getFirstRow(TABLE);
	}

	public static String getPolicyName(Long policyId)
	{
		try
		{
			Row r = getPolicyRow(policyId);
			return r == null ? null : (String) r.get("POLICY_NAME");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getPolicyName", e);
			return null;
		}
	}

	/** The policy of the default domain, as the product's getDefaultDomainPolicyID finds it. */
	public static Long getDefaultDomainID()
	{
		return com.calvodex.adssp.server.configuration.policy.PolicyHandler.getDefaultDomainPolicyID();
	}

	/** "policyConfig" holds the PolicyConfiguration row of the policy. */
	public static Hashtable getDefaultDomainPolicy(Long policyId)
	{
		Hashtable h = new Hashtable();
		try
		{
			Row r = getPolicyRow(policyId);
			if (r != null)
			{
				h.put("policyConfig", r);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getDefaultDomainPolicy", e);
		}
		return h;
	}

	private static Hashtable toHashtable(JSONObject json)
	{
		Hashtable h = new Hashtable();
		for (String key : json.keySet())
		{
			Object v = json.opt(key);
			if (v != null && v != JSONObject.NULL)
			{
				h.put(key, v);
			}
		}
		return h;
	}

	/** Keys as the product's checkPermission gives them: status, policyId, priority, eSTATUS. */
	public static Hashtable checkPermission(String domainName, String samAccName)
	{
		return toHashtable(com.calvodex.adssp.server.configuration.policy.PolicyHandler.checkPermission(domainName, samAccName));
	}

	public static Hashtable checkUserPermission(String domainName, String userOUDN, ArrayList groupsDN)
	{
		return toHashtable(com.calvodex.adssp.server.configuration.policy.PolicyHandler.checkUserPermission(domainName, userOUDN, groupsDN));
	}

	public static boolean isUserRestricted(String objGuid)
	{
		return com.calvodex.adssp.server.configuration.policy.PolicyHandler.isUserRestricted(objGuid);
	}

	/** staleAccDO holds StaleAccountUsers rows. */
	public static boolean isAccountRestricted(DataObject staleAccDO, String objGuid)
	{
		try
		{
			return staleAccDO != null && objGuid != null && staleAccDO.getRow("StaleAccountUsers", new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), objGuid, QueryConstants.EQUAL, false)) != null;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "isAccountRestricted", e);
			return false;
		}
	}

	public static boolean isEnrollAllowed(Long policyId)
	{
		return com.calvodex.adssp.server.configuration.policy.PolicyHandler.isEnrollAllowed(policyId);
	}

	public static void addDefaultPolicy(Properties prop)
	{
		com.calvodex.adssp.server.configuration.policy.PolicyHandler.addDefaultPolicy(prop);
	}

	public static void deletePolicyScheduler(String domainName)
	{
		com.calvodex.adssp.server.configuration.policy.PolicyHandler.deletePolicyScheduler(domainName);
	}

	/** [POLICY_NAME, RESET_PASSWORD, UNLOCK_ACCOUNT, SELF_UPDATE] of the policy, as strings; empty when unknown. */
	public static ArrayList getUserPermissionsfromPId(Long policyId, Long loginId)
	{
		ArrayList list = new ArrayList();
		JSONObject props = com.calvodex.adssp.server.configuration.policy.PolicyHandler.getUserPermissionsfromPId(policyId, loginId);
		if (props.length() > 0)
		{
			for (String key : new String[] {"POLICY_NAME", "RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE"})
			{
				list.add(props.optString(key, "false"));
			}
		}
		return list;
	}

	/** DomainName and SamAccountName of the signed-in account. */
	public static Hashtable getProps(Long loginId)
	{
		Hashtable h = new Hashtable();
		try
		{
			Properties p = ADAuthHandler.getLoginUserDetails(loginId);
			if (p.getProperty("LOGIN_DOMAIN_NAME") != null)
			{
				h.put("DomainName", p.getProperty("LOGIN_DOMAIN_NAME"));
			}
			if (p.getProperty("LOGIN_NAME") != null)
			{
				h.put("SamAccountName", p.getProperty("LOGIN_NAME"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getProps", e);
		}
		return h;
	}

	/** Domains that have a policy with self update. */
	public static Set<String> getSUDomains()
	{
		Set<String> domains = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		JSONArray policies = com.calvodex.adssp.server.configuration.policy.PolicyHandler.getSUPolicies();
		for (int i = 0; i < policies.length(); i++)
		{
			String d = policies.getJSONObject(i).optString("DOMAIN_NAME", null);
			if (d != null)
			{
				domains.add(d);
			}
		}
		return domains;
	}
}
