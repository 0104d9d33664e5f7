/*
 * Static helpers for building and paging reports. isFilterEnabled and constructingCriteria turn
 * bit-flag filters into OR-joined criteria text, and metaDataQuery builds a time-window query on
 * SSPMETATABLE. fillDomainDetails fills in the request, calls getDomain to pick a domain name and
 * OU list, then calls setReportOUMapping to lay the login's OU mapping from ReportHandler over
 * them. The HTTP session carries row selection across result pages: checkAndSetSelectedObjectGUIDs
 * writes the SELECTED_USERS and REJECTED_USERS lists, and updateSelectedList and
 * getSelectedObjCount read them. Many methods print and swallow exceptions, so callers get default
 * or partial results.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtil {
	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

	public static String[] longDataTypeColumns = new String[] { "WHEN_CREATED","WHEN_CHANGED",
		"LAST_LOGON_TIME", "LAST_LOGOFF_TIME","BAD_PASSWORD_TIME",
		"ACCOUNT_LOCK_ON_TIME", "PASSWORD_LAST_SET",
		"CREATION_TIME", "LAST_ACCESS_TIME",
		"LAST_WRITE_TIME", "MODIFIED_TIME","CREATED_ON","CHANGED_ON",
		"LOCK_OUT_TIME"};

	/**
	 * True only when every bit set in compare is also set in filter. For example, compare 6 (110)
	 * with filter 7 (111) gives 110, so true; with filter 4 (100) the result 100 differs from 110,
	 * so false. A compare of 0 always passes.
	 */
	public static boolean isFilterEnabled(long compare, long filter) {
		try {
			// True if matches
			if ((compare & filter) != compare)
				return false;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * filters and actions are parallel arrays, and each enabled index is read from actions. For
	 * example, filterAsBit 5, filters {1,2,4}, actions {"a","b","c"} and criteria "X=" give "X='a'
	 * OR X='c'". The result is "" when no filter matches.
	 */
	public static String constructingCriteria(long filterAsBit, long[] filters, String[] actions, String criteria) {
		String query = "";
		for (int i = 0; i < filters.length; i++) {
			if (isFilterEnabled(filters[i], filterAsBit)) {
				if (query.equals(""))					
					query = criteria + "'" + actions[i] + "'";
				else
					query = query + " OR " + criteria + "'" + actions[i] + "'";
			}        		
		}		
		return query;
	}
	
	/**
	 * Selects the rows for tableName whose START_TIME or END_TIME falls inside the inclusive range
	 * fromTime..toTime, plus rows whose START_TIME is 0.
	 */
	public static SelectQuery metaDataQuery(long fromTime,long toTime,String tableName)
	{
		logger.log(Level.INFO,"FromTime : "+fromTime+". ToTime : "+toTime);
		SelectQuery stQuery = new SelectQueryImpl(new Table("SSPMETATABLE"));		
		Criteria sCrit = new Criteria(Column.getColumn("SSPMETATABLE","START_TIME"),fromTime,QueryConstants.GREATER_EQUAL);		
        sCrit = sCrit.and(new Criteria(Column.getColumn("SSPMETATABLE","START_TIME"),toTime, QueryConstants.LESS_EQUAL));
        Criteria eCrit = new Criteria(Column.getColumn("SSPMETATABLE","END_TIME"),fromTime,QueryConstants.GREATER_EQUAL);
        eCrit = eCrit.and(new Criteria(Column.getColumn("SSPMETATABLE","END_TIME"),toTime, QueryConstants.LESS_EQUAL));
        
        Criteria common = new Criteria(Column.getColumn("SSPMETATABLE","START_TIME"), 0,QueryConstants.EQUAL);
        
        // Joining the three time conditions first makes the TABLE_NAME condition below apply to
        // the whole OR group.
        Criteria fCrit = sCrit.or(eCrit).or(common);
        
        fCrit = fCrit.and(new Criteria(Column.getColumn("SSPMETATABLE","TABLE_NAME"), tableName,QueryConstants.EQUAL,false));
        stQuery.setCriteria(fCrit); 
        stQuery.addSelectColumn(Column.getColumn("SSPMETATABLE","*"));
        return stQuery;
	}
	
	/**
     * To check a audit table exist or not
     * @param tableName
     * @return Returning boolean value
     */
   public static boolean isAuditTableExist(String tableName)
    {
    	// Relies on the Row constructor throwing for an unknown table name; any exception at all
    	// is reported as a missing table.
    	boolean exist = true;
    	try {
    		new Row(tableName);
		} catch (Exception e) {//Exception come only table is not exist
    		logger.log(Level.INFO,"Exception in checkTable. "+tableName+" does not exist !");
    		exist = false;
		}
    	return exist;
    }
   
   /**
    * To set the technician's OU Level mapping.
    * @param JSONObject requestObject
    * @param Long loginId
    * @param String domainName
    * @return void
    */
   public static void setReportOUMapping(JSONObject requestObject,Long loginId, String domainName)
   {
	   setReportOUMapping(requestObject, loginId, domainName, null);
   }
   
   /**
    * Looks up the OU mapping for the login and report; a non-empty mapping is stored in the
    * request's domainOUList under the domain's DN. A missing REPORT_ID makes getInt throw, and the
    * request is then left unchanged.
    */
   public static void setReportOUMapping(JSONObject requestObject,Long loginId, String domainName, String domainDN)
   {
	   try{
		   int reportId = requestObject.getInt("REPORT_ID");
		   // Report IDs 300 to 309 all share the mapping stored under 306; for example, 303
		   // becomes 306.
		   if(reportId >= 300 && reportId <= 309){
			   reportId=306;
		   }
		   if(domainName == null){
			   // Falls back to the request's DOMAIN_NAME, or null when it is absent.
			   domainName = requestObject.optString("DOMAIN_NAME", null);
		   }
		   ArrayList techOuList = ReportHandler.getUserVsReportOUMapping(loginId, reportId, domainName);
		   JSONObject domainOUList = requestObject.has("domainOUList") ? requestObject.getJSONObject("domainOUList") : new JSONObject();
		   if(techOuList != null && techOuList.size()>0)
		   {
			   if(domainDN == null){
				   domainDN = DomainUtil.getDomainData(domainName, "DEFAULT_NAMING_CONTEXT");
			   }
			   // Replaces any earlier entry for this DN and keeps the entries for other DNs.
			   domainOUList.put(domainDN, techOuList);
			   // Needed when domainOUList was created above and is not yet attached to the
			   // request.
			   requestObject.put("domainOUList", domainOUList);
		   }
	   }
	   catch(Exception ex)
	   {
		   ex.printStackTrace();
	   }
   }

   

   /**
    * Changes requestObject in place. It may set domains, dnDomainNameMap, domainList, DOMAIN_NAME
    * and domainOUList, and it writes DOMAIN_NAME and OU_LIST into domainDetails.
    */
   public static void fillDomainDetails(JSONObject requestObject, JSONObject domainDetails)
   {
		   try{
			   Long loginId = requestObject.optLong("ADMP_SESSION_LOGIN_ID");
			   String domainName = null;
			   // An empty DOMAIN_NAME counts as absent, so getDomain falls back to the default
			   // domain.
			   if (requestObject.has("DOMAIN_NAME") && !requestObject.getString("DOMAIN_NAME").equals("")) {
				   domainName = requestObject.getString("DOMAIN_NAME");
               }
		       JSONArray domainList = requestObject.optJSONArray("domainList");
		       // Without a domainList, domains is reset and the DN-to-name map and list are loaded
		       // from DomainHandler.
		       if(domainList == null || domainList.length() == 0){
		    	   requestObject.put("domains", new String[]{});
		    	   JSONObject domains = DomainHandler.getDomainsAndOUs(loginId,true);
		    	   requestObject.put("dnDomainNameMap", domains.get("dnDomainNameMap")); 
		    	   requestObject.put("domainList", domains.get("domainList"));
		       }
			   
			   JSONArray domainArray = requestObject.optJSONArray("domains");
			   // For logins that isADSSPUser rejects, the request's domain and domains are replaced
			   // by the login's own domain before resolution.
			   if(!ADSSPRoleHandler.isADSSPUser(loginId)){
				   domainName = DomainHandler.getDomainName(loginId);
				   domainArray = new JSONArray();
			   }
			   JSONObject domainOUList = requestObject.optJSONObject("domainOUList");
			   JSONObject dnDomainNameMap = requestObject.optJSONObject("dnDomainNameMap");
			   getDomain(domainName,domainArray,domainOUList,dnDomainNameMap,domainDetails);
			   // Stores the resolved name back into the request, or "" when getDomain put none, so
			   // that the calls below use the same domain.
			   requestObject.put("DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME",""));
			   
			   //providing the technician wise OU list
			   ReportUtil.setReportOUMapping(requestObject, loginId, domainDetails.optString("DOMAIN_NAME", null));
			   // Read again because setReportOUMapping may have added or replaced this object.
			   domainOUList = requestObject.optJSONObject("domainOUList");
			   String domainDN = DomainUtil.getDomainData(requestObject.optString("DOMAIN_NAME",""), "DEFAULT_NAMING_CONTEXT");
			   // getJSONArray throws when the DN key is missing, so that case ends in the catch
			   // below and OU_LIST stays as getDomain set it; when present, the mapped OUs
			   // override it.
			   if(domainOUList!=null && domainOUList.getJSONArray(domainDN)!=null)
				   domainDetails.put("OU_LIST", domainOUList.getJSONArray(domainDN));
			   
		   }
		   catch (Exception e) {
			   e.printStackTrace();
		   }
   }
   
   /**
    * Every entry in domainArray must be a key of dnDomainNameMap, or it throws and nothing is put
    * into domainDetails; an entry missing from domainOUList gets no OUs. With several entries, the
    * last one wins.
    */
   public static void getDomain(String domainName,JSONArray domainArray,JSONObject domainOUList,JSONObject dnDomainNameMap,JSONObject domainDetails)
   {
		   JSONArray ouList = null;
		   try
		   {
			   if(domainArray!=null)
			   {
				   for (int i = 0; i < domainArray.length(); i++) 
				   {
					   String domain = domainArray.getString(i);
					   if(domainOUList!=null && domainOUList.length()>0)
					   {
						   // opt gives null for a missing key, so an entry without OUs resets
						   // ouList to null.
						   ouList = (JSONArray) domainOUList.opt(domain);
					   }
					   domainName = (String)dnDomainNameMap.get(domain);
				   }
			   }
			   // With no name given or found, the first configured domain whose IS_DEFAULT_DOMAIN
			   // equals "true" (ignoring case) is used; a domain entry without that key makes get
			   // throw, and nothing is stored.
			   if(domainName == null)
			   {
				   JSONObject configuredDomains = DomainHandler.getConfiguredDomains();
					Iterator keys=configuredDomains.keys();
					while(keys.hasNext())
					{
						 String distinguishedName = (String)keys.next();
						 JSONObject singleDomainDetails = configuredDomains.optJSONObject(distinguishedName);
						 if(singleDomainDetails!=null)
						 {
							 String defaultDomain = (String)singleDomainDetails.get("IS_DEFAULT_DOMAIN");
							 if(defaultDomain.equalsIgnoreCase("true")){
								 domainName = singleDomainDetails.optString("DOMAIN_NAME");
								 break;
							 }
						 }
					}
			   }
			   // OU_LIST is always an array, empty when no OUs were found.
			   if(ouList == null)
			   {
				   ouList = new JSONArray();
			   }
			   domainDetails.put("OU_LIST",ouList);
			   // A null domainName makes org.json remove the key, so callers using optString see
			   // the default.
			   domainDetails.put("DOMAIN_NAME",domainName);
		   }
		   catch (Exception e) {
			   e.printStackTrace();
		   }
   }
   
   /**
    * Returns quoted, comma-separated audit action keys for a report ID given as a string. "106"
    * yields 13 keys with no trailing comma, any other unmatched ID yields an empty buffer, and a
    * null ID throws inside the try and also returns empty.
    */
   public static StringBuffer getAuditName(String reportId)
   {
	   StringBuffer action=new StringBuffer();
	   try
	   {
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
				action.append("'audit.action.security_ques',");
				action.append("'audit.action.verification_code',");
				action.append("'audit.action.authenticator_code',");
				action.append("'audit.action.ms_authenticator_code',");
				action.append("'audit.action.rsa_authentication',");
				action.append("'audit.action.radius_authentication',");
				action.append("'audit.action.mobile_app_auth.push',");
				action.append("'audit.action.mobile_app_auth.finger_print',");
				action.append("'audit.action.mobile_app_auth.qr_code',");
				action.append("'audit.action.mobile_app_auth.totp',");
				action.append("'audit.action.saml_idp_authentication',");
				action.append("'audit.action.ad_security_ques',");
				action.append("'audit.action.yk_authenticator_code'");
			}
			else if(reportId.equals("108")){
				action.append("'audit.action.change_pwd'");
			}
	   }
	   catch(Exception ex)
	   {
		   ex.printStackTrace();
	   }
	   return action;
   }
   
   /**
    * To store the selected and rejected ObjectGUIDs of the request into the user session.
    * @param HttpServletRequest
    * @param JSONObject
    * @return void
    */
   public static void checkAndSetSelectedObjectGUIDs(HttpServletRequest request,JSONObject requestObj)
   {
	   try
	   {
		   // The session lists are edited in place, and the new lists are created only when the
		   // attribute is missing.
		   ArrayList<String> rejectedUsers = (request.getSession().getAttribute("REJECTED_USERS")!=null) ? (ArrayList)request.getSession().getAttribute("REJECTED_USERS") : new ArrayList<String>();
		   ArrayList<String> selectedUsers = (request.getSession().getAttribute("SELECTED_USERS")!=null) ? (ArrayList)request.getSession().getAttribute("SELECTED_USERS") : new ArrayList<String>();
		   ArrayList currentlySelected = new ArrayList();
		   String selectedUserGuids=requestObj.optString("SELECTED_USERS");
		   // Each GUID in SELECTED_USERS is added to the selected list once and taken out of the
		   // rejected list.
		   if(selectedUserGuids!=null && !"".equals(selectedUserGuids))
	       {   
	    	   StringTokenizer token=new StringTokenizer(selectedUserGuids,",");
	           while(token.hasMoreTokens())
	           {
	              String objectGuid=(String) token.nextElement();
	              currentlySelected.add(objectGuid);
	              if(!selectedUsers.contains(objectGuid))
	            	  selectedUsers.add(objectGuid);
	              // Removing by index takes out only the first occurrence; this method never adds
	              // a GUID to the rejected list twice.
	              int index = rejectedUsers.indexOf(objectGuid);
	              if(index != -1)
	              {
	            	  rejectedUsers.remove(index);
	              }
	           }
	       }
		   String rejectedUserGuids=requestObj.optString("REJECTED_USERS"); 
		   // A GUID both selected and rejected in the same request stays selected. For example,
		   // selected "a,b" and rejected "b,c" leave a and b selected and add only c to the
		   // rejected list.
		   if(!"".equals(rejectedUserGuids))
		   {
			   StringTokenizer token=new StringTokenizer(rejectedUserGuids,",");
			   while(token.hasMoreTokens())
			   {
				   String objectGuid=(String) token.nextElement();
				   if(!currentlySelected.contains(objectGuid)){
					   if(!rejectedUsers.contains(objectGuid)){
						   rejectedUsers.add(objectGuid);
					   }
					   if(selectedUsers.contains(objectGuid)){
						   selectedUsers.remove(objectGuid);
					   }
				   }
			   }
		   }
		   // Storing the lists back is what keeps them when they were freshly created above.
		   request.getSession().setAttribute("SELECTED_USERS", selectedUsers);
		   request.getSession().setAttribute("REJECTED_USERS", rejectedUsers);
	   }catch(Exception ex)
	   {
		   ex.printStackTrace();
	   }
			
   }
   
   public static void updateSelectedList(HttpServletRequest request, JSONObject responseObj)
   {
	   // Defaults the result array key to RESULTLIST and the identifier to SAM_ACCOUNT_NAME.
	   updateSelectedList(request, responseObj, "RESULTLIST");
   }
   
   public static void updateSelectedList(HttpServletRequest request, JSONObject responseObj, String resultObjName)
   {
	   updateSelectedList(request, responseObj, resultObjName, "SAM_ACCOUNT_NAME");
   }
   
   /**
    * To update the IS_SELECTED boolean value of the users in responseObj, by comparing their identifier values with the selectedUsers List or rejectedUsers List in session.
    * @param HttpServletRequest
    * @param JSONObject responseObj
    * @param String resultObjName
    * @param String identifierParamKey
    * @return void
    */
   public static void updateSelectedList(HttpServletRequest request, JSONObject responseObj, String resultObjName, String identifierParamKey)
   {
		ArrayList<String> selectedUsersList =  (request.getSession().getAttribute("SELECTED_USERS")!=null) ?(ArrayList<String>)request.getSession().getAttribute("SELECTED_USERS") : new ArrayList<String>();
	    ArrayList<String> rejectedUsersList=(request.getSession().getAttribute("REJECTED_USERS")!=null) ?(ArrayList<String>)request.getSession().getAttribute("REJECTED_USERS") : new ArrayList<String>();
	    try
	    {	
		    Boolean isSelectAll = responseObj.optBoolean("SELECT_ALL",false);
		    JSONObject result = null;
		    JSONArray resultData = responseObj.getJSONArray(resultObjName);
		    JSONArray tempData = new JSONArray();
		    int length = resultData.length();
		    for (int i = 0; i < length; i++) 
		    {
		    	result = (JSONObject) resultData.get(i);
		    	// && binds tighter than ||, so a row is selected when it is in the selected list,
		    	// or when SELECT_ALL is true and it is not rejected. A row missing the identifier
		    	// is matched as "".
		    	result.put("IS_SELECTED",(isSelectAll && (rejectedUsersList.indexOf(result.optString(identifierParamKey,""))==-1) || (selectedUsersList.indexOf(result.optString(identifierParamKey,""))!=-1)));
		    	tempData.put(result);
		    }
		    // The row objects are changed in place and then put back in a new array under the same
		    // key; a missing result array throws before this and leaves responseObj unchanged.
		    responseObj.put(resultObjName, tempData);
	    }catch (Exception e) {
	    	e.printStackTrace();
		}
   
	   
   }
   
   public static void setSearchCriteriaInColumnList(String searchString, JSONArray columnList) throws JSONException {
		try {
			if (searchString != null && searchString.length() > 0) {
				// Pattern.quote is needed because String.split takes a regex in which | means
				// alternation. "NAME=jo||SEARCH_7=a=b" splits into "NAME=jo" and "SEARCH_7=a=b".
				String[] splittedStr = searchString.split(Pattern.quote("||"));
				for (String param : splittedStr) {
					// The limit of 2 splits only at the first "=", so values may contain "=". A
					// part with no "=" throws once a column matches it, and the remaining parts
					// are skipped.
					String[] arr = param.split("=", 2);
					for (int i = 0; i < columnList.length(); i++) {
						JSONObject column = (JSONObject) columnList.get(i);
						// Keys match ATTRIB_COLUMN_NAME or "SEARCH_" plus ATTRIB_ID, ignoring
						// case. Every matching column gets the value, and a later part for the
						// same column overwrites an earlier one.
						if (column.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase(arr[0]) || ("SEARCH_" + column.optString("ATTRIB_ID")).equalsIgnoreCase(arr[0]))
							column.put("SEARCH_STRING", arr[1]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   
   public static int getSelectedObjCount(HttpServletRequest request, JSONObject responseObj)
	{
		int selectedObjCount = 0;
		HttpSession session = request.getSession();
		try
		{
			// The session TOTAL_COUNT wins over the response's TOTALCOUNT; if both are missing,
			// getInt throws and the method returns 0.
			int totalCount = (session.getAttribute("TOTAL_COUNT")!=null) ? (Integer) session.getAttribute("TOTAL_COUNT") : responseObj.getInt("TOTALCOUNT");
			// In select-all mode the count is the total minus the rejected GUIDs, for example 50
			// minus 3 gives 47; otherwise it is the size of the selected list.
			if(session.getAttribute("SELECT_ALL")!=null && (Boolean)session.getAttribute("SELECT_ALL"))
				selectedObjCount = totalCount - (session.getAttribute("REJECTED_USERS")!=null ? ((ArrayList)session.getAttribute("REJECTED_USERS")).size() : 0);
			else
				selectedObjCount = (session.getAttribute("SELECTED_USERS")!=null ? ((ArrayList)session.getAttribute("SELECTED_USERS")).size() : 0);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return selectedObjCount;
	}
}
