/* Stand-in for the maker's framework interface MDMDataSource: what the mobile device management module asks of the
   product (domains, schedulers, users, access URL). The product's MDMDataSourceAPI implements it; MDMServer hands the
   mobile management requests on to it. */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MDMDataSource
{
	JSONArray getDomainList(Long loginId);

	JSONObject getSchedulerDetails(HttpServletRequest request);

	JSONObject saveSchedulerDetails(HttpServletRequest request);

	JSONObject enableDisableScheduler(HttpServletRequest request);

	void disableMDMSchedulers();

	String getTimeinCustomFormat(Long time, HttpServletRequest request);

	SelectQuery getSQForUsers(Hashtable props);

	ArrayList<Properties> getUsersList(Hashtable queryData);

	JSONObject getAccessUrlProps();

	String getDefaultDomainName();
}
