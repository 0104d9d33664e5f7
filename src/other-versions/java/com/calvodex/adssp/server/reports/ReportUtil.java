/*
 * Static helpers for the report pages: they build audit filter strings and a SelectQuery over
 * SSPMETATABLE, work out which domain and OUs a report request covers, map audit report ids to
 * quoted action keys, and keep session lists of selected and rejected user GUIDs.
 * fillDomainDetails drives the domain path. It fills missing domain data into the request JSON,
 * lets getDomain pick a domain name and OU list into domainDetails, then calls setReportOUMapping
 * to add the user's OU restriction before copying that restriction into domainDetails.
 * checkAndSetSelectedObjectGUIDs updates the session lists from a request, and updateSelectedList
 * reads them back to flag rows in a response. Most methods catch exceptions and print or log them
 * rather than pass them on.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil
{
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
    
    /**
     * Public list of column names for other classes to consult; the trailing comma adds no empty
     * element.
     */
    public static String []longDataTypeColumns = {"WHEN_CREATED","WHEN_CHANGED","LAST_LOGON_TIME","LAST_LOGOFF_TIME","BAD_PASSWORD_TIME","ACCOUNT_LOCK_ON_TIME","PASSWORD_LAST_SET","CREATION_TIME","LAST_ACCESS_TIME","LAST_WRITE_TIME","MODIFIED_TIME","CREATED_ON","CHANGED_ON","LOCK_OUT_TIME",};
    
    /**
     * True only when every bit set in compare is also set in filter. For example, compare 4 and
     * filter 6 give 4&6=4, so true; compare 5 and filter 6 give 4, not 5, so false. A compare of 0
     * always yields true.
     */
    public static boolean isFilterEnabled(long compare, long filter) 
    {		
        try{		
        	if ((compare & filter) != compare) 
        	{
        		return false;
        	}		
        }		
        catch(Exception e){		
        	e.printStackTrace();
        	return false;
        }		
    return true;		
    }
    
    /**
     * Joins criteria+'action' for each filter whose bits are all in filterAsBit, separated by " OR
     * ". For example, filters {1,2}, actions {"a","b"}, filterAsBit 3 and criteria "ACTION=" give
     * "ACTION='a' OR ACTION='b'". It returns "" when nothing matches, and actions must be at least
     * as long as filters.
     */
    public static String constructingCriteria(long filterAsBit, long []filters, String []actions, String criteria)
    {
    	String query = "";
    	
    	for(int i = 0 ; i < filters.length ; i++){
			if(isFilterEnabled(filters[i], filterAsBit)){
				if(query.equals("")){
					query = criteria + "'"+actions[i]+"'";
				}
				else{
					query = query + " OR " + criteria + "'"+actions[i]+"'";
				}				
			}
		}
    	
    	return query;
    }
    
    /**
     * Selects all SSPMETATABLE columns for rows of tableName whose START_TIME or END_TIME lies in
     * the inclusive range fromTime..toTime, plus rows whose START_TIME is 0.
     */
    public static SelectQuery metaDataQuery(long fromTime,long toTime,String tableName){
    	
    	logger.log(Level.INFO,"FromTime : "+fromTime+". ToTime : "+toTime);
		
		SelectQuery stQuery = new SelectQueryImpl(new Table("SSPMETATABLE"));
		
		// Comparators: 4 = greater or equal, 6 = less or equal, 0 = equal
		Criteria sCrit = new Criteria(Column.getColumn("SSPMETATABLE", "START_TIME"),fromTime,4);
		sCrit = sCrit.and(new Criteria(Column.getColumn("SSPMETATABLE", "START_TIME"),toTime,6));
	
		Criteria eCrit = new Criteria(Column.getColumn("SSPMETATABLE", "END_TIME"),fromTime,4);
		eCrit = eCrit.and(new Criteria(Column.getColumn("SSPMETATABLE","END_TIME"),toTime,6));
		
		// Rows with START_TIME 0 match whatever the requested range is.
		Criteria common = new Criteria(Column.getColumn("SSPMETATABLE", "START_TIME"),0,0);
		
		Criteria fCrit = sCrit.or(eCrit).or(common);
	    // The table name condition is ANDed after the ORs, so it applies to all three
	    // alternatives.
	    fCrit = fCrit.and(new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"), tableName, 0, false));
		
		stQuery.setCriteria(fCrit);
		stQuery.addSelectColumn(Column.getColumn("SSPMETATABLE","*"));
		return stQuery;
    	
    }
	 /**
	  * Treats any exception from constructing a Row for the name as the table being absent, and
	  * returns false after logging.
	  */
	 public static boolean isAuditTableExist(String tableName) 
	 {
	        boolean exist = true;
	        try {
	        	new Row(tableName);
	        }
	        catch (Exception e) {
	            logger.log(Level.INFO, "Exception in checkTable. " +
	                    tableName + " does not exist !");
	            exist = false;
	        }
	        return exist;
	    }
	public static void setReportOUMapping(JSONObject requestObject,Long loginId,String domainName)
	{
		setReportOUMapping(requestObject,loginId,domainName,null);
	}
	/**
	 * Adds the login's OU restriction for this report to requestObject under domainOUList, keyed
	 * by the domain DN. When the login has no mapped OUs, the request is left unchanged.
	 */
	public static void setReportOUMapping(JSONObject requestObject,Long loginId,String domainName,String domainDN)
	{
		try
		{
			int reportId = requestObject.getInt("reportId");
			// Report ids 300 to 308 share one mapping, so 303, for example, is looked up as 306.
			if(reportId >= 300 && reportId <= 308) 
			{
				reportId = 306;   
			}
			// A null domainName falls back to the DOMAIN_NAME key, then to the domainName key of
			// the request.
			if(domainName == null) 
			{
				domainName = requestObject.optString("DOMAIN_NAME",null);
			}
			if(domainName == null)
			{
				domainName = requestObject.optString("domainName",null);
			}
			ArrayList techOuList = ReportHandler.getUserVsReportOUMapping(loginId,reportId,domainName);   
			// This reuses an existing domainOUList so entries for other DNs are kept.
			JSONObject domainOUList = requestObject.has("domainOUList") ? requestObject.getJSONObject("domainOUList") : new JSONObject() ;
			if(techOuList != null && techOuList.size() > 0)
			{
				// With no DN passed, it is resolved from the domain's DEFAULT_NAMING_CONTEXT.
				if(domainDN == null) {  domainDN = DomainUtil.getDomainData(domainName,"DEFAULT_NAMING_CONTEXT");  }
				domainOUList.put(domainDN,techOuList);
				requestObject.put("domainOUList",domainOUList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes DOMAIN_NAME and OU_LIST into domainDetails and updates DOMAIN_NAME, domainList,
	 * dnDomainNameMap and domainOUList on requestObject.
	 */
	public static void fillDomainDetails(JSONObject requestObject,JSONObject domainDetails)
	{
		try
		{
			Long loginId = requestObject.optLong("ADMP_SESSION_LOGIN_ID");
			String domainName = requestObject.optString("DOMAIN_NAME",null);
			
			JSONArray domainList = requestObject.optJSONArray("domainList");
			// When the request carries no domains, this loads the domains and OUs for the login
			// and copies the map and list into the request; "domains" is reset to empty.
			if(domainList == null || domainList.length() == 0)
			{
				requestObject.put("domains",new String[0]);
				JSONObject domains = DomainHandler.getDomainsAndOUs(loginId,true);
				requestObject.put("dnDomainNameMap",domains.get("dnDomainNameMap"));
				requestObject.put("domainList",domains.get("domainList"));
			}
			JSONArray domainArray = requestObject.optJSONArray("domains");
			
			// Users who are not ADSSP users are held to their own domain. The empty array makes
			// getDomain skip its loop and keep that name.
			if(!ADSSPRoleHandler.isADSSPUser(loginId)){
				domainName = DomainHandler.getDomainName(loginId);
				domainArray = new JSONArray();
			}
			JSONObject domainOUList = requestObject.optJSONObject("domainOUList");
			JSONObject dnDomainNameMap = requestObject.optJSONObject("dnDomainNameMap");
			getDomain(domainName,domainArray,domainOUList,dnDomainNameMap,domainDetails);
			requestObject.put("DOMAIN_NAME",domainDetails.optString("DOMAIN_NAME",""));
			// setReportOUMapping may replace domainOUList, so it is read again afterwards.
			setReportOUMapping(requestObject,loginId,domainName);
			domainOUList = requestObject.optJSONObject("domainOUList");
			// The DN comes from domainName when known, else from the DOMAIN_NAME that getDomain
			// just chose.
			String domainDN = DomainUtil.getDomainData(domainName != null ? domainName : requestObject.optString("DOMAIN_NAME",""),"DEFAULT_NAMING_CONTEXT");
			// If there is no entry for the DN, org.json's getJSONArray throws, the catch below
			// runs, and OU_LIST stays as getDomain set it.
			if(domainOUList !=null && domainOUList.getJSONArray(domainDN)!=null)
			{
				domainDetails.put("OU_LIST",domainOUList.getJSONArray(domainDN));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each DN in domainArray overwrites domainName and the OU list, so the last entry wins. With
	 * no entries, the passed domainName stays. If the name is still null, the configured domain
	 * flagged IS_DEFAULT_DOMAIN "true" is used. OU_LIST becomes an empty array when no OUs were
	 * found.
	 */
	public static void getDomain(String domainName,JSONArray domainArray,JSONObject domainOUList,JSONObject dnDomainNameMap,JSONObject domainDetails)
	{
		JSONArray ouList = null;
		try
		{
			if(domainArray != null)
			{
				for(int i = 0 ;i < domainArray.length() ; i++)
				{
					String domain = domainArray.getString(i);
					if(domainOUList != null && domainOUList.length() > 0)
					{
						ouList = (JSONArray) domainOUList.opt(domain);
					}
					domainName = (String)dnDomainNameMap.get(domain);
				}
			}
			if(domainName == null)
			{
				JSONObject configuredDomains = DomainHandler.getConfiguredDomains();
				Iterator keys = configuredDomains.keys();
				while(keys.hasNext())
				{
					String distinguishedName = (String)keys.next();
					JSONObject singleDomainDetails = configuredDomains.optJSONObject(distinguishedName);
					if(singleDomainDetails != null)
					{
						// The comparison ignores case, so "TRUE" also marks the default domain.
						String defaultDomain = (String)singleDomainDetails.get("IS_DEFAULT_DOMAIN");
						if(defaultDomain.equalsIgnoreCase("true"))
						{
							domainName = singleDomainDetails.optString("DOMAIN_NAME");
							break;
						}
					}
				}
			}
			if(ouList == null){  ouList= new JSONArray();    }
			domainDetails.put("OU_LIST",ouList);
			domainDetails.put("DOMAIN_NAME",domainName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns a comma-separated list of single-quoted audit action keys for the report id, and an
	 * empty buffer for ids not listed. Id 106 covers five verification actions.
	 */
	public static StringBuffer getAuditName(String reportId){
		StringBuffer action = new StringBuffer();
		try{
		if(reportId.equals("101")){
			 action.append("'audit.action.reset_pwd'");
		}
		else if(reportId.equals("102")){
			action.append("'audit.action.unlocked'");
		}
		else if(reportId.equals("103")){
			action.append("'audit.action.self_update'");
		}
		else if(reportId.equals("106")){
			action.append("'audit.action.verification_code',");
			action.append("'audit.action.authenticator_code',");
			action.append("'audit.action.rsa_authentication',");
			action.append("'audit.action.radius_authentication',");
			action.append("'audit.action.security_ques'");
		}
		else if(reportId.equals("108")){
			action.append("'audit.action.change_pwd'");
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return action;
	}
	/**
	 * Merges this request's SELECTED_USER_GUIDS and REJECTED_USER_GUIDS, both comma-separated,
	 * into the SELECTED_USERS and REJECTED_USERS session lists.
	 */
	public static void checkAndSetSelectedObjectGUIDs(HttpServletRequest request, JSONObject requestObj){
		try{
			ArrayList<String> rejectedUsers = request.getSession().getAttribute("REJECTED_USERS") != null ? (ArrayList<String>)request.getSession().getAttribute("REJECTED_USERS") : new ArrayList<String>();
			ArrayList<String> selectedUsers = request.getSession().getAttribute("SELECTED_USERS") != null ? (ArrayList<String>)request.getSession().getAttribute("SELECTED_USERS") : new ArrayList<String>();
			ArrayList<String> currentlySelected = new ArrayList<String>();
			
			String selectedUserGuids = requestObj.optString("SELECTED_USER_GUIDS");
			// Each selected GUID is added once to selectedUsers and taken out of rejectedUsers.
			if(selectedUserGuids != null && !"".equals(selectedUserGuids)){
				StringTokenizer token = new StringTokenizer(selectedUserGuids,",");
				while(token.hasMoreTokens()){
					String objectGuid = (String) token.nextElement();
					currentlySelected.add(objectGuid);
					if(!selectedUsers.contains(objectGuid))
						selectedUsers.add(objectGuid);
					int index = rejectedUsers.indexOf(objectGuid);
					if(index != -1)
						rejectedUsers.remove(index);
				}
			}
			
			String rejectedUserGuids = requestObj.optString("REJECTED_USER_GUIDS");
			// A rejected GUID that is also selected in this same request is ignored, so selection
			// wins when a GUID appears in both.
			if(!"".equals(rejectedUserGuids)){
				StringTokenizer token = new StringTokenizer(rejectedUserGuids,",");
				while(token.hasMoreTokens()){
					String objectGuid = (String) token.nextElement();
					if(!currentlySelected.contains(objectGuid)){
						if(!rejectedUsers.contains(objectGuid))
							rejectedUsers.add(objectGuid);
						
						//remove from selected List
						if(selectedUsers.contains(objectGuid))
							selectedUsers.remove(objectGuid);
					}
				}
			}
			// The lists are stored back so that new lists created above become session attributes.
			request.getSession().setAttribute("SELECTED_USERS",selectedUsers);
			request.getSession().setAttribute("REJECTED_USERS",rejectedUsers);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets IS_SELECTED on each RESULT_USERS_LIST row from the SELECTED_USERS session list.
	 */
	public static void updateSelectedList(HttpServletRequest request,JSONObject responseObj){
		
		ArrayList<String> selectedUsersList = request.getSession().getAttribute("SELECTED_USERS") != null ? (ArrayList<String>)request.getSession().getAttribute("SELECTED_USERS") : new ArrayList<String>();
		ArrayList<String> rejectedUsersList = request.getSession().getAttribute("REJECTED_USERS") != null ? (ArrayList<String>)request.getSession().getAttribute("REJECTED_USERS") : new ArrayList<String>();
					
		try{
			// If RESULT_USERS_LIST is absent, getJSONArray throws and the response stays
			// unchanged.
			JSONArray resultData = responseObj.getJSONArray("RESULT_USERS_LIST");
			JSONArray tempData = new JSONArray();
			for (int i = 0, length = resultData.length(); i < length; i++)			
			{			
			    JSONObject result = (JSONObject)resultData.get(i);
			    // The match uses OBJECT_GUID, falling back to NAME and then "". A row whose GUID
			    // is in SELECTED_USERS gets true.
			    result.put("IS_SELECTED",(selectedUsersList.indexOf(result.optString("OBJECT_GUID", result.optString("NAME", "")))) != -1);
			    tempData.put(result);
			}
			responseObj.put("RESULT_USERS_LIST",tempData);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
	}
	
}
