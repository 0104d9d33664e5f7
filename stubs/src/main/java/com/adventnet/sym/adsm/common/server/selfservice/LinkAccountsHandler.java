/* Stand-in for the maker's framework class LinkAccountsHandler: linked and auto-linked accounts of
   other applications; hands on to the product's application (IDMF) classes and tables. */
package com.adventnet.sym.adsm.common.server.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.adssp.server.api.idmf.IDMApplicationsDataProviderImpl;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSyncHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LinkAccountsHandler
{
	private static final Logger LOGGER = Logger.getLogger(LinkAccountsHandler.class.getName());

	public static ArrayList<Long> getAutoLinkedProviders()
	{
		return PasswordSyncHandler.getAutoLinkedAppCIds();
	}

	/** False when the user has linked an account in the application, as its callers read it. */
	public static Boolean isAccountLinked(Long loginId, long appConfigId)
	{
		return !new IDMApplicationsDataProviderImpl().isAccountLinked(loginId, appConfigId);
	}

	/** The auto-linked account name of the user in the application, or null. */
	public static String getMappedUserName(Long appConfigId, Long loginId, String logonName)
	{
		Long dirTypeId = new IDMApplicationsDataProviderImpl().getDefaultDirectoryTypeId();
		return IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, dirTypeId, logonName);
	}

	public static Boolean isUserFoundInApp(JSONObject host)
	{
		return IDMEntityMappedAppsHandler.isUserFoundInApp(host);
	}

	private static Object getApplicationValue(String column, Object value, String wanted)
	{
		try
		{
			DataObject obj = CommonUtil.getPersistence().get("IDMFApplications", new Criteria(Column.getColumn("IDMFApplications", column), value, QueryConstants.EQUAL, false));
			return obj.isEmpty() ? null : obj.getFirstRow("IDMFApplications").get(wanted);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "IDMFApplications." + wanted, e);
			return null;
		}
	}

	public static String getProviderName(long providerId)
	{
		return (String) getApplicationValue("APP_ID", providerId, "DISPLAY_NAME");
	}

	/** CATEGORY_ID of the application with this display name; 0 when unknown. */
	public static Long getProviderCategoryID(String providerName)
	{
		Object v = getApplicationValue("DISPLAY_NAME", providerName, "CATEGORY_ID");
		return v == null ? Long.valueOf(0L) : Long.valueOf(((Number) v).longValue());
	}
}
