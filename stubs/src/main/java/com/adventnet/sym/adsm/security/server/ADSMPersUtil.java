/* Stand-in for the maker's framework class com.adventnet.sym.adsm.security.server.ADSMPersUtil: system
   parameters (the product's SystemParams table), the mail server settings, the service of an account,
   and the request-security URL definitions (allowed upload file extensions per URL, kept in memory and
   checked by SecurityRequestWrapper). */
package com.adventnet.sym.adsm.security.server;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.util.Properties;

import org.json.JSONObject;

public class ADSMPersUtil
{
	private static final JSONObject URL_DEFINITIONS = new JSONObject();

	public static String getSyMParameter(String name)
	{
		return ADSSPPersUtil.getSyMParameter(name);
	}

	public static void updateSyMParameter(String name, String value)
	{
		ADSSPPersUtil.updateSyMParameter(name, value);
	}

	public static Properties getMailServerSettings() throws Exception
	{
		return com.adventnet.sym.adsm.common.server.util.ServerUtil.getMailServerSettings();
	}

	/** Name of the service (AaaService) of the account of the login name; null when there is none. */
	public static String getServiceName(String loginName) throws Exception
	{
		DataObject login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
		if (login.isEmpty())
		{
			return null;
		}
		Object serviceId = AuthDBUtil.getObject("AaaAccount", "SERVICE_ID", "LOGIN_ID", login.getFirstRow("AaaLogin").get("LOGIN_ID"));
		return serviceId == null ? null : (String) AuthDBUtil.getObject("AaaService", "NAME", "SERVICE_ID", serviceId);
	}

	/**
	 * Sets properties of URL definitions: {url: {CHILD_NODE_NAME: "file", CHILD_NODE_VALUE: parameter,
	 * CHILD_NODE_PROP_NAME: "allowed-extensions", CHILD_NODE_PROP_VALUE: "jpg,png"}}.
	 */
	public static synchronized void updateUrlDefinition(JSONObject urlProps)
	{
		for (String url : urlProps.keySet())
		{
			URL_DEFINITIONS.put(url, urlProps.getJSONObject(url));
		}
	}

	/** The definition of the URL (path after the context path); null when it has none. */
	public static synchronized JSONObject getUrlDefinition(String url)
	{
		return URL_DEFINITIONS.optJSONObject(url);
	}
}
