/* Stand-in for the maker's framework class PasswordSyncHandler: the password-sync hosts of a policy,
   read from the application tables that the product writes (IDMFAppConfig, IDMFAppConfigParams,
   IDMFApplications, SSPPSPolicies, SSPPSLinkedAccounts), as the product's idmf PasswordSyncHandler reads them. */
package com.adventnet.sym.adsm.common.server.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.calvodex.adssp.server.api.idmf.IDMApplicationsDataProviderImpl;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordSyncHandler
{
	/** The password-sync class of an application: its PASSWORD_SYNC API, else its IDMF sync class. */
	public static String getClassName(long appId) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("ADSIAMAppAPIs", "APP_ID"), appId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ADSIAMAppAPIs", "API_NAME"), "PASSWORD_SYNC", QueryConstants.EQUAL, false));
		DataObject obj = CommonUtil.getPersistence().get("ADSIAMAppAPIs", c);
		if (!obj.isEmpty())
		{
			return (String) obj.getFirstRow("ADSIAMAppAPIs").get("API_CLASS_NAME");
		}
		return com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSyncHandler.getClassName(appId);
	}

	/** APP_CONFIG_IDs mapped to the policy (SSPPSPolicies). */
	public static JSONArray getHostList(long policyId) throws Exception
	{
		JSONArray ids = new JSONArray();
		DataObject obj = CommonUtil.getPersistence().get("SSPPSPolicies", new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		for (Iterator it = obj.getRows("SSPPSPolicies"); it.hasNext();)
		{
			ids.put(((Row) it.next()).get("APP_CONFIG_ID"));
		}
		return ids;
	}

	/** Host details keyed by APP_CONFIG_ID as a string: the config row (IDMFAppConfig), its params as text,
	    APP_NAME, DISPLAY_NAME (provider), HOST_DISPLAY_NAME (the application's name), PROVIDER_CLASS and
	    AUTO_LINK_USER ("true"/"false"). */
	public static JSONObject getHosts(JSONArray hostList) throws Exception
	{
		JSONObject hosts = new JSONObject();
		ArrayList<Long> autoLinked = LinkAccountsHandler.getAutoLinkedProviders();
		for (int i = 0; i < hostList.length(); i++)
		{
			Long configId = hostList.getLong(i);
			DataObject obj = CommonUtil.getPersistence().get("IDMFAppConfig", new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
			if (obj.isEmpty())
			{
				continue;
			}
			Row r = obj.getFirstRow("IDMFAppConfig");
			JSONObject host = new JSONObject();
			for (Object col : r.getColumns())
			{
				if (r.get((String) col) != null)
				{
					host.put((String) col, r.get((String) col));
				}
			}
			DataObject params = CommonUtil.getPersistence().get("IDMFAppConfigParams", new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
			for (Iterator it = params.getRows("IDMFAppConfigParams"); it.hasNext();)
			{
				Row p = (Row) it.next();
				if (!host.has((String) p.get("PARAM_NAME")) && p.get("PARAM_VALUE") != null)
				{
					host.put((String) p.get("PARAM_NAME"), p.get("PARAM_VALUE"));
				}
			}
			Long appId = (Long) r.get("APP_ID");
			host.put("APP_NAME", IDMAppHandler.getAppDetails(appId, "APP_NAME"));
			host.put("DISPLAY_NAME", IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME"));
			host.put("HOST_DISPLAY_NAME", r.get("APPLICATION_NAME"));
			host.put("PROVIDER_CLASS", getClassName(appId));
			host.put("AUTO_LINK_USER", String.valueOf(autoLinked != null && autoLinked.contains(configId)));
			hosts.put(configId.toString(), host);
		}
		return hosts;
	}

	/** The account name the user linked for the application (SSPPSLinkedAccounts). */
	public static String getOtherAccountUserName(Long loginId, Long appConfigId)
	{
		return new IDMApplicationsDataProviderImpl().getLinkedAccountUserName(loginId, appConfigId);
	}
}
