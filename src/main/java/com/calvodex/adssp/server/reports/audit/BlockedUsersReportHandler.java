/*
 * Serves a report of accounts that are still blocked under one self-service policy, and clears the
 * block for accounts chosen in the session. getBlockedUsersData resolves the policy and its
 * domain, then takes one of two paths: an UNBLOCK action passes the session's SELECTED_USERS list
 * to unblockUser; any other request builds the column list, sort column and search text and hands
 * them to setBlockedUsers. setBlockedUsers queries the blocked rows, keeps only users whose policy
 * check yields this policy, and pages the result in memory. The parallel column arrays are read by
 * getServerColumnList to describe the report's columns.
 */
package com.calvodex.adssp.server.reports.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUsersReportHandler
{	
	/**
	 * Parallel arrays: index i in each one describes the same column, and getServerColumnList
	 * reads index i from all of them, so each array needs at least BLOCKED_USER_COLUMNS.length
	 * entries.
	 */
	public static final int BLOCKED_USER_COLUMNS_ID[] = {1101,1102,1103,1104};
	public static final String BLOCKED_USER_COLUMNS[] = {"NAME","INVALID_ANS_TIME","UNBLOCK_TIME","DOMAIN_NAME"};
	public static final String BLOCKED_USER_COLUMNS_DISP[] = {"adssp.reports.enroll_rep.blocked_user.name","adssp.reports.enroll_rep.blocked_user.blocked_time","adssp.reports.enroll_rep.blocked_user.unblock_time","adssp.common.text.domain_name"};
	/**
	 * Only NAME is listed here, so it is the only column that gets SHOW_SEARCH true.
	 */
	public static final String[] BLOCKED_USER_SEARCH_COLUMNS = {BLOCKED_USER_COLUMNS[0] };
	/**
	 * Empty, so IS_FILTER_COLUMN comes out false for every column.
	 */
	public static final String[] BLOCKED_USER_FILTER_COLUMNS = {};
	public static final int[] BLOCKED_USER_FILTER_COLUMNS_TYPES = {1,1,1,1};
	public static final boolean[] BLOCKED_USER_VISIBLE_COLUMNS = {true, true,true,true};
	/**
	 * Only NAME and INVALID_ANS_TIME are sortable; setBlockedUsers sorts INVALID_ANS_TIME on
	 * SSPUserPropertyMap and every other column on AaaLogin.
	 */
	public static final boolean[] BLOCKED_USER_SORT_COLUMNS = {true,true,false,false};
	
	/**
	 * Exceptions are printed and swallowed, so the caller can get an empty or partly filled object
	 * instead of an error.
	 */
	public static JSONObject getBlockedUsersData(HttpServletRequest request,JSONObject requestObj)
	{
		JSONObject resultData = new JSONObject();
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			JSONArray policyDetails = PolicyHandler.getPolicyProps(rb);
			// A missing or zero POLICY_ID falls back to the default domain policy.
			Long policyId = requestObj.optLong("POLICY_ID",0);
			if(policyId == 0)
			{
				policyId = PolicyHandler.getDefaultDomainPolicyID();
			}
			// The returned string is parsed as JSON, and its DOMAIN_NAME key supplies the domain
			// for every later query.
			String policyProps = AdvancedPolicyHandler.getDomainName(policyId);
			String domainName = new JSONObject(policyProps).getString("DOMAIN_NAME");
			ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
			String generateAction = requestObj.optString("ACTION", null);
			String isInitialize = requestObj.optString("IS_INITIALIZE","false");
			// Resets the session's selection state before a fresh report is shown.
			if(isInitialize.equalsIgnoreCase("true"))
			{
				session.setAttribute("SELECTED_USERS", new ArrayList());
				session.setAttribute("REJECTED_USERS", new ArrayList());
				session.setAttribute("SELECT_ALL",false);
			}
			// Unblocking works on the names kept in the session's SELECTED_USERS, not on names
			// sent with this request.
			if((generateAction!=null)&&(generateAction.equalsIgnoreCase("UNBLOCK")))
			{
				ArrayList selectedUsersList = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
				try
				{
					unblockUser((String[]) selectedUsersList.toArray(new String[selectedUsersList.size()]),domainName);
					// The success status is a resource key; a failure instead puts the exception
					// message under eSTATUS.
					resultData.put("sSTATUS", "adssp.reports.enroll_rep.blocked_user.status_message");
				}
				catch(Exception e)
				{
					resultData.put("eSTATUS", e.getMessage());
				}
			}
			else
			{
				String reportId = requestObj.optString("REPORT_ID");
				JSONArray columnList = getServerColumnList(reportId);
				int startIndex = requestObj.optInt("FROM_INDEX",1);
				int numOfObjects = requestObj.optInt("RANGE",25);
				String ascending = requestObj.optString("IS_ASCENDING","true");
				String sortColumn = "NAME";
				JSONObject sortingProp = null;
				// An ID of -1 means the default NAME sort; for example 1102 selects
				// INVALID_ANS_TIME. A non-numeric value throws and ends in the outer catch.
				if((requestObj.has("SORT_COLUMN_ATTRIB_ID"))&&(Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID")) != -1))
				{
					sortColumn = requestObj.getString("SORT_COLUMN_ATTRIB_ID");
					sortingProp = ReportHandler.getSortingProp(columnList,"ATTRIB_ID", sortColumn);
				}
				else 
				{
					sortingProp = ReportHandler.getSortingProp(columnList,"ATTRIB_COLUMN_NAME",sortColumn);
				}
				// Both branches end with sortColumn set to a real column name taken from the
				// matched column entry.
				sortColumn = sortingProp.getString("ATTRIB_COLUMN_NAME");
				String searchString = requestObj.optString("SEARCH_CRITERIA","");
				if(!searchString.equalsIgnoreCase(""))
				{
					// The converted string is later split by getSearchCriteria on "||" and "=", so
					// it must keep that form.
					searchString = ReportHandler.convertSearchString(searchString, columnList);
				}
				resultData = setBlockedUsers(requestObj,policyId,domainName,startIndex,numOfObjects,ascending,sortColumn,searchString);
				// Selection state is matched against each row's NAME value.
				ReportUtil.updateSelectedList(request, resultData,"RESULTLIST","NAME");
				ReportUtil.setSearchCriteriaInColumnList(searchString,columnList);
				resultData.put("POLICY_ID",policyId);
				resultData.put("POLICY_PROPS",policyDetails);
				resultData.put("COLUMN_LIST", columnList);
				resultData.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID")));
				// Row selection is offered only when the report has at least one row.
				resultData.put("SELECT_FIELD",(resultData.getInt("TOTALCOUNT") > 0));
				resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request, resultData));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultData;
	}
	
	/**
	 * Returns RESULTLIST (one page) and TOTALCOUNT (all matches after the policy check); on any
	 * error both keys are missing, so the caller's getInt("TOTALCOUNT") throws.
	 */
	public static JSONObject setBlockedUsers(JSONObject requestObject,Long policyId,String domainName,int startIndex,int numOfObjects,String ascending,String sortColumn,String searchString)
	{
		Connection connection 	= 	null;
		DataSet dataSet 		= 	null;  
		JSONObject blockedUsersData 	= 	new JSONObject();
		// LOCALE must be a Locale object placed in the JSON; if absent, opt gives null.
		Locale locale = (Locale)requestObject.opt("LOCALE");
		Long loginId = requestObject.optLong("ADMP_SESSION_LOGIN_ID");
		try
	 	{
			ArrayList blockUserslist = new ArrayList();
			String sortTable = "AaaLogin";
			if(sortColumn == null)
			{
				sortColumn = "NAME";
			}
			if(ascending == null)
			{
				ascending = "true";
			}
			String userTN = DomainUtil.getDomainUserTableName(domainName);
			
			Criteria policyIdCrit = new Criteria(Column.getColumn("SSPBlocking", "POLICY_ID"),policyId,QueryConstants.EQUAL);
	 		
			DataObject sspBlockObj=CommonUtil.getPersistence().get("SSPBlocking", policyIdCrit);
			// With no SSPBlocking row for the policy the duration stays 0, so unblockTime equals
			// now and only rows whose INVALID_ANS_TIME lies in the future match.
			Long blockDuration = 0L;
			if(!sspBlockObj.isEmpty())
			{
				Row blockingRow		=	sspBlockObj.getFirstRow("SSPBlocking");
				blockDuration 		= 	(Long) blockingRow.get("BLOCKING_DURATION");
			}
			Long currentTime = System.currentTimeMillis();
			// Example: a 30-minute duration gives 30*60*1000 = 1,800,000 ms, so a user blocked at
			// time T still counts as blocked while T > now - 1,800,000.
			Long unblockTime = currentTime - (blockDuration*60*1000);
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join=new Join(new Table("AaaLogin"),new Table("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},Join.INNER_JOIN);
			// Links each login to the domain's user table by NAME = SAM_ACCOUNT_NAME; logins
			// missing from that table drop out of the inner join.
			Join join1=new Join(new Table("AaaLogin"),new Table(userTN),new String[]{"NAME"},new String[]{"SAM_ACCOUNT_NAME"},Join.INNER_JOIN);
    		Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName,QueryConstants.EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "BLOCKING_STATUS"),1,QueryConstants.EQUAL));
    		crit = crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "INVALID_ANS_TIME"),unblockTime,QueryConstants.GREATER_THAN));
    		if(searchString!=null && !searchString.equals(""))
    		{
    			crit = crit.and(getSearchCriteria("AaaLogin", searchString));
    		}
    		selectQuery.addJoin(join);
    		selectQuery.addJoin(join1);
    		selectQuery.setCriteria(crit);
    		selectQuery.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
    		selectQuery.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap","USER_LOGIN_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap","BLOCKING_STATUS"));
    		selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap","INVALID_ANS_TIME"));
    		selectQuery.addSelectColumn(Column.getColumn(userTN,"DN_STRING"));
    		selectQuery.addSelectColumn(Column.getColumn(userTN,"OBJECT_GUID"));
    		selectQuery.addSelectColumn(Column.getColumn(userTN,"PRIMARY_GROUP_ID"));
    		// INVALID_ANS_TIME lives in SSPUserPropertyMap, so sorting on it needs that table
    		// instead of AaaLogin.
    		if(sortColumn.equalsIgnoreCase("INVALID_ANS_TIME"))
    		{
    			sortTable = "SSPUserPropertyMap";
    		}
    		// Boolean.valueOf yields true only for "true" in any case; any other text sorts
    		// descending.
    		selectQuery.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumn),Boolean.valueOf(ascending)));
    		RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			// Policy filtering happens here in Java, so the database cannot page; every matching
			// row is read and checked before slicing.
			while(dataSet.next())
			{
				String userDN = ((String) dataSet.getValue("DN_STRING")).toLowerCase();
				String userGuid = dataSet.getString("OBJECT_GUID");
			    String primaryGroupId = dataSet.getString("PRIMARY_GROUP_ID");
			    ArrayList groupsDN = GroupUtil.getAllGroupsOfUser(domainName, userGuid, primaryGroupId);
				JSONObject hash = PolicyHandler.checkUserPermission(domainName,userDN,groupsDN);
				// A row is kept only when the permission check passes and resolves to this exact
				// policy; users blocked in the domain under another policy are left out.
				if((Boolean) hash.get("status") && ((Long)hash.get("policyId")).equals(policyId))
				{
					JSONObject blockUsersDetails = new JSONObject();
					Long invalidAnsTime = (Long)dataSet.getValue("INVALID_ANS_TIME");
					// Example: blocked at T with a 30-minute duration, the shown unblock time is T
					// + 1,800,000 ms.
					Long unBlockTime = invalidAnsTime + (blockDuration*60*1000);
					// Times are formatted with the requesting login's settings and the request
					// locale.
					String invalidAnsTimeFormat = (requestObject != null) ? TimeZoneUtil.getTimeInCustomFormat(invalidAnsTime, loginId, locale) : TimeZoneUtil.getTimeInCustomFormat(invalidAnsTime, 1L, locale);
					String unBlockTimeFormat = (requestObject != null) ? TimeZoneUtil.getTimeInCustomFormat(unBlockTime, loginId, locale) : TimeZoneUtil.getTimeInCustomFormat(unBlockTime, 1L, locale);
					blockUsersDetails.put("NAME", dataSet.getValue("NAME"));
	    			blockUsersDetails.put("INVALID_ANS_TIME", invalidAnsTimeFormat);
	    			blockUsersDetails.put("UNBLOCK_TIME",unBlockTimeFormat);
	    			blockUsersDetails.put("DOMAIN_NAME",domainName);
	    			blockUserslist.add(blockUsersDetails);
	    		}
			}
			// Counted before paging, so TOTALCOUNT is the full filtered total, not the page size.
			Integer count = blockUserslist.size();
			ArrayList blockedUsersArrList = new ArrayList();
			// startIndex is 1-based: FROM_INDEX 26 with RANGE 25 copies indexes 25 to 49, stopping
			// early at the list end; a start past the end gives an empty page.
			for(int i = (startIndex-1); ((i < blockUserslist.size()) && (i-(startIndex-1)) < numOfObjects); i++)
			{
				blockedUsersArrList.add(blockUserslist.get(i));
			}
			blockedUsersData.put("RESULTLIST",blockedUsersArrList);
			blockedUsersData.put("TOTALCOUNT",count);
	 	}
	 	catch (Exception e)
	 	{
	 		e.printStackTrace();
	 	}
		finally
		{
			// Each close has its own try, so a failure closing the connection still lets the data
			// set be closed.
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			try
			{
				if (dataSet != null)
					dataSet.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return blockedUsersData;
	}
	
	/**
	 * Counts the AaaLogin rows joined to SSPUserPropertyMap that match the given criteria; returns
	 * 0 when the query fails.
	 */
	public static Integer getBlockUserCount(Criteria criteria)
	{
		Integer count = 0;
		Connection connection 	= 	null;
		DataSet countDataSet 		= 	null; 
		try
		{
			SelectQueryImpl countSelectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join=new Join(new Table("AaaLogin"),new Table("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},Join.INNER_JOIN);
			countSelectQuery.addJoin(join);
			countSelectQuery.setCriteria(criteria);
			// A COUNT(*) column with no table, so the query yields a single aggregate value.
			Column column= Column.getColumn(null, "*").count();
			countSelectQuery.addSelectColumn(column);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			countDataSet = relAPI.executeQuery(countSelectQuery, connection);
		    // The count query returns one row; if there were several, the last value would win.
		    while(countDataSet.next())
		    {
		    	count=(Integer)countDataSet.getValue(1);
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
			if (countDataSet != null)
			{
				try
				{
					countDataSet.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		return count;
	}
	
	/**
	 * Clears BLOCKING_STATUS for every matched account in the domain. The audit message is sent
	 * even when no row matched, and errors are printed and then rethrown unchecked.
	 */
	public static void unblockUser(String[] sAMAccountName,String domainName)
	{
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// One IN criterion matches all the given account names at once, limited to this domain
			// by the next line.
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin","NAME"),sAMAccountName,QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName,QueryConstants.EQUAL)); 
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join=new Join(new Table("AaaLogin"),new Table("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},Join.INNER_JOIN);	
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap","USER_LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap","BLOCKING_STATUS"));
			selectQuery.addJoin(join);
			selectQuery.setCriteria(criteria);
			DataObject SSPObj=CommonUtil.getPersistence().get(selectQuery);
			if(!SSPObj.isEmpty())
			{
				Iterator it = SSPObj.getRows("SSPUserPropertyMap");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					// Zero clears the block; rows whose status is already 0 are rewritten
					// unchanged.
					r.set("BLOCKING_STATUS", 0); 
					SSPObj.updateRow(r);
				}
				// All changed rows are written back in a single persistence update.
				CommonUtil.getPersistence().update(SSPObj);
			}
			// The audit entry gets the names as a list string, for example "[a, b]".
			List<String> stringList = new ArrayList<String>(Arrays.asList(sAMAccountName));
			JSONObject jsonLog = AuditAPI.getInstance().setBulkAuditProps(domainName, stringList.toString(), "adssp.admin.policies.policy_config.aidv_user_blcoked",System.currentTimeMillis());
			jsonLog.put("STATUS", rb.getString("audit.action.user_unblocked"));
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Rethrown unchecked so getBlockedUsersData's inner catch can report the message under
			// eSTATUS.
			throw new RuntimeException(e);
		}
	}
	/**
	 * Turns "COL=value||COL2=value2" into LIKE criteria joined with AND; for example "NAME=jo"
	 * matches names containing "jo". A part without "=" throws ArrayIndexOutOfBoundsException.
	 */
	public static Criteria getSearchCriteria(String tableName, String searchString)
    {
    	Criteria searchCrit = null;
		String splittedStr[] = searchString.split(Pattern.quote("||"));
		for(String param : splittedStr)
		{
			String arr[] = param.split("=", 2);
			String searchColumn = arr[0];
			// The value is escaped by the QueryUtil helper before being wrapped in "*" wildcards,
			// so it matches anywhere in the column.
			Criteria crit = new Criteria(Column.getColumn(tableName, searchColumn),"*"+QueryUtil.mickeyCriteriaEscape(arr[1])+"*",QueryConstants.LIKE,false);
			if(searchCrit != null)
			{
				searchCrit = searchCrit.and(crit);
			}
			else
			{
				searchCrit = crit;
			}
		}
		return searchCrit;
    }
	/**
	 * Builds one JSON entry per column by reading index i from each of the parallel column arrays.
	 */
	private static JSONArray getServerColumnList(String reportId) throws JSONException
	{
		JSONArray columnList = new JSONArray();
		for(int i=0; i<BLOCKED_USER_COLUMNS.length; i++)
		{
			JSONObject columnObj = new JSONObject();
			columnObj.put("ATTRIB_ID", BLOCKED_USER_COLUMNS_ID[i]);
			columnObj.put("ATTRIB_DISP_NAME", BLOCKED_USER_COLUMNS_DISP[i]);
			columnObj.put("ATTRIB_COLUMN_NAME", BLOCKED_USER_COLUMNS[i]);
			columnObj.put("COLUMN_TYPE",BLOCKED_USER_FILTER_COLUMNS_TYPES[i]);
			// SHOW_SEARCH and IS_FILTER_COLUMN come from membership in their arrays rather than
			// from a per-index flag.
			columnObj.put("SHOW_SEARCH", Arrays.asList(BLOCKED_USER_SEARCH_COLUMNS).contains(BLOCKED_USER_COLUMNS[i]));
			columnObj.put("IS_FILTER_COLUMN", Arrays.asList(BLOCKED_USER_FILTER_COLUMNS).contains(BLOCKED_USER_COLUMNS[i]));
			columnObj.put("IS_SORTABLE", BLOCKED_USER_SORT_COLUMNS[i]);
			columnObj.put("IS_VISIBLE", BLOCKED_USER_VISIBLE_COLUMNS[i]);
			columnList.put(columnObj);
		}
		return columnList;
	}
}
