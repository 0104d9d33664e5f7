/*
 * Reads tab settings from the SSPTabSettings and SSPDomainUserTabs tables and returns them as JSON
 * objects keyed by the tab id as a decimal string, or as Properties for a single tab. Display
 * names stored in SSPTabSettings are resource-bundle keys, resolved in the Locale held under
 * "LOCALE" in the request object. getTabPriority reads PRIORITY back out of such a map. Each
 * method catches Exception, prints it and returns what it has built so far, so a failure looks
 * like missing data.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public class TabCustomization 
{
	
	/**
	 * The ids are kept as Long so they can be passed straight to the Long-typed tabId parameters
	 * of getTabDetails and getTabPriority.
	 */
	public static final Long MYINFO_TAB_ID = 1L;
	public static final Long CHANGE_PWD_TAB_ID = 2L;
	public static final Long ENROLLMENT_TAB_ID = 3L;
	public static final Long MY_GROUP_TAB_ID = 4L;
    public static final Long LINK_ACCOUNT_TAB_ID = 5L;
	public static final Long PERSONALIZE_TAB_ID = 6L;	
	public static final Long UNAVAILABLE_TAB_ID = 7L;	
	public static final Long MY_REQUEST_TAB_ID = 8L;	
	
	/**
	 * These are parallel arrays: entries at the same index belong together, such as "changePwd",
	 * "ChangePwd" and "mSelfChangePassword.do?isHome=true".
	 */
	public static String[] mobileMtdArray = {"enrollment","changePwd","esearch","merror"};
	public static String[] mobileTabArray = {"Enrollment","ChangePwd","EmployeeSearch","Error"};
	public static String[] mobileUrlArray = {"mEnrollment.do?isHome=true","mSelfChangePassword.do?isHome=true","mSearch.do?isHome=true","mErrorPage.do?isHome=true"};
	
	public static JSONObject getTabDetails(Long policyId, JSONObject requestObject)
	{
		JSONObject tabDetails = new JSONObject();
		
		Connection connection = null;
		DataSet dataSet = null;
		
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale)requestObject.opt("LOCALE"));
			SelectQuery query = new SelectQueryImpl(Table.getTable("SSPTabSettings"));
    	    // The inner join on TAB_ID adds each tab's URLs and name, and drops any setting whose
    	    // TAB_ID has no SSPDomainUserTabs row.
    	    Join join = new Join(Table.getTable("SSPTabSettings"),Table.getTable("SSPDomainUserTabs"),new String[] {"TAB_ID"},new String[] {"TAB_ID"},Join.INNER_JOIN);
    	    Criteria crit = new Criteria(new Column("SSPTabSettings", "POLICY_ID"),policyId,QueryConstants.EQUAL);
    	    query.setCriteria(crit);
    	    query.addJoin(join);
    	    query.addSelectColumn(Column.getColumn("SSPTabSettings", "TAB_ID"));
			query.addSelectColumn(Column.getColumn("SSPTabSettings", "PRIORITY"));
			query.addSelectColumn(Column.getColumn("SSPTabSettings", "IS_DEFAULT"));
			query.addSelectColumn(Column.getColumn("SSPTabSettings", "TAB_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("SSPDomainUserTabs", "DU_TAB_URL"));
			query.addSelectColumn(Column.getColumn("SSPDomainUserTabs", "TECHNICIAN_TAB_URL"));
			query.addSelectColumn(Column.getColumn("SSPDomainUserTabs", "TAB_NAME"));
			
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			dataSet = relApi.executeQuery(query, connection);
			
			while(dataSet.next())
			{
				JSONObject json = new JSONObject();
				
				Long tabId = (Long)dataSet.getValue("TAB_ID");
				
				json.put("TAB_ID", tabId);
				json.put("TAB_NAME", (String)dataSet.getValue("TAB_NAME"));
				// The stored display name is a bundle key and is translated here.
				json.put("TAB_DISPLAY_NAME", rb.getString((String)dataSet.getValue("TAB_DISPLAY_NAME")));
				json.put("DU_TAB_URL", (String)dataSet.getValue("DU_TAB_URL"));
				json.put("TECHNICIAN_TAB_URL", (String)dataSet.getValue("TECHNICIAN_TAB_URL"));
				json.put("PRIORITY", (Long)dataSet.getValue("PRIORITY"));
				json.put("IS_DEFAULT", (Boolean)dataSet.getValue("IS_DEFAULT"));
								
				// A repeated TAB_ID would replace the earlier entry under the same key.
				tabDetails.put(Long.toString(tabId), json);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on both success and failure, closing the connection and data set opened above.
			DBUtil.closeQuietly(connection, dataSet);
		}
		
		return tabDetails;
	}
	
	/**
	 * Builds the same keyed map from SSPTabSettings rows already loaded into dataObject, without
	 * querying. Entries carry only TAB_ID, IS_DEFAULT, PRIORITY and the translated display name,
	 * not the URLs or TAB_NAME.
	 */
	public static JSONObject getTabDetails(DataObject dataObject, JSONObject requestObject)
    {
		JSONObject tabDetails = new JSONObject();
		
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale)requestObject.opt("LOCALE"));
			Iterator iterator = dataObject.getRows("SSPTabSettings");
			
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				Long tabId = (Long)row.get("TAB_ID");
				JSONObject json = new JSONObject();
				
				json.put("TAB_ID", tabId);
				json.put("IS_DEFAULT", (Boolean)row.get("IS_DEFAULT"));
				json.put("PRIORITY",(Long)row.get("PRIORITY"));	
				json.put("TAB_DISPLAY_NAME", rb.getString((String)row.get("TAB_DISPLAY_NAME")));
				tabDetails.put(Long.toString(tabId), json);
			}
			

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return tabDetails;
    }
	
	public static String getDefaultTabId(Long policyId)
	{
		String tabId = null;
		
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPTabSettings", "POLICY_ID"),policyId,QueryConstants.EQUAL);
			// Only the first row matching both the policy and IS_DEFAULT = 1 is used; if none
			// matches, the result is null.
			crit = crit.and(new Criteria(Column.getColumn("SSPTabSettings", "IS_DEFAULT"),Long.valueOf(1L),QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("SSPTabSettings",crit);
			
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("SSPTabSettings");
				
				if(row != null)
				{
					tabId = Long.toString((Long)row.get("TAB_ID"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tabId;
	}
	
	public static JSONObject getDUTabs()
	{
		JSONObject tabDetails = new JSONObject();
		
		try
		{
			// A null Criteria fetches every SSPDomainUserTabs row. Display names are returned
			// untranslated here.
			DataObject obj = CommonUtil.getPersistence().get("SSPDomainUserTabs",(Criteria) null);
		
			Iterator iterator = obj.getRows("SSPDomainUserTabs");
			
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				Long tabId = (Long)row.get("TAB_ID");
				Long priority = (Long)row.get("PRIORITY");
				JSONObject json = new JSONObject();
				
				json.put("TAB_ID", tabId);
				json.put("TAB_NAME", (String)row.get("TAB_NAME"));
				json.put("TAB_DISPLAY_NAME", (String)row.get("TAB_DISPLAY_NAME"));
				json.put("DU_TAB_URL", (String)row.get("DU_TAB_URL"));
				json.put("TECHNICIAN_TAB_URL", (String)row.get("TECHNICIAN_TAB_URL"));
				json.put("PRIORITY",priority);	
				// IS_DEFAULT is derived from priority, so only PRIORITY 1 counts as default. The
				// literal is 1L so it boxes to Long, which Long.equals requires. A null PRIORITY
				// throws and ends the loop early.
				json.put("IS_DEFAULT", priority.equals(1L) ? Boolean.TRUE : Boolean.FALSE);
				tabDetails.put(Long.toString(tabId), json);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return tabDetails;
	}
	
	public static Object getTabPriority(JSONObject tabProp, Long tabId)
	{
		Object priority = null;
		
		try
		{
			// JSONObject.get throws for a missing tab key or a missing PRIORITY, and the catch
			// turns that into null, so an unknown tab id gives null.
			priority = ((JSONObject) tabProp.get(Long.toString(tabId))).get("PRIORITY");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return priority;
	}
	
	public static Properties getTabDetails(Long tabId)
	{
		Properties prop = new Properties();
		
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPDomainUserTabs", "TAB_ID"),tabId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPDomainUserTabs",crit);
			
			if(!dataObject.isEmpty())
			{
				Row r = dataObject.getRow("SSPDomainUserTabs");
				
				// Values are raw column objects under renamed keys. Properties rejects null
				// values, so a null column stops the copying. getProperty returns null for
				// non-String values such as the Long id, so those must be read with get.
				prop.put("id",r.get("TAB_ID"));		
				prop.put("displayName",r.get("TAB_DISPLAY_NAME"));
				prop.put("userTabUrl",r.get("DU_TAB_URL"));
				prop.put("technicianTabUrl",r.get("TECHNICIAN_TAB_URL"));
				prop.put("name",r.get("TAB_NAME"));
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}
}
