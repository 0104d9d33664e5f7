/*
 * Serves the licensed-users report: it builds paged, searchable and sortable lists of a domain's
 * users, or of the logins in the built-in authentication domain, with enrollment and disclaimer
 * status, and runs bulk actions on the users picked in the session. getLicensedUsersData is the
 * request entry point. It sends selection, reset and delete actions to their handlers, or calls
 * getUsersData, which resolves the domain, builds the column list with getServerColumnList and
 * pairs a count query with a page query. The session attribute SELECTED_USERS holds the account
 * names the bulk actions read. The bulk handlers empty it once they have read it. Static helpers
 * build OU and search criteria and report license counts.
 */
package com.calvodex.adssp.server.reports.license;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.enrollment.EnrolledUsersReportUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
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

public class LicenseReportHandler
{
	private static Logger logger = Logger.getLogger(LicenseReportHandler.class.getName());
	/**
	 * Attributes read from the results of the domain-user query in getUsers. REGISTRATION_STATUS
	 * and DISCLAIMER_STATUS are not selected from the user table. getUsers derives them from
	 * SSPUserPropertyMap and ADMPUsersPersonal columns.
	 */
	public static String[] attrList = { "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "OU_NAME", "REGISTRATION_STATUS", "DISCLAIMER_STATUS" };
	/**
	 * Passed as the attribute list when getUsersData lists the built-in authentication domain.
	 */
	public static String[] attrListForADSSPDomain = { "NAME" };
	
	/**
	 * The LICENSED_USERS_* arrays run parallel: index i in each one describes the same report
	 * column, and getServerColumnList reads them by a shared index up to
	 * LICENSED_USERS_COLUMNS.length (five). Reordering or resizing one array without the others
	 * misaligns IDs, labels and flags. The arrays that hold column names instead are matched by
	 * name.
	 */
	public static final int[] LICENSED_USERS_COLUMNS_ID = { 1101, 1102, 1103, 1104, 1105 };
	public static final String[] LICENSED_USERS_COLUMNS = { "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "OU_NAME", "REGISTRATION_STATUS", "DISCLAIMER_STATUS" };
	/**
	 * Resource-bundle keys for the column headers, in the same order as LICENSED_USERS_COLUMNS.
	 */
	public static final String[] LICENSED_USERS_COLUMNS_DISPLAY = { "adssp.reports.common.text.sam_name", "adssp.reports.common.text.display_name_txt", "adssp.common.text.ou_name", "adssp.reports.audit.licensedusers.table_enroll_status", "adssp.reports.lincensedUsers.table_Disclaimer_status" };
	/**
	 * Membership in this list sets SHOW_SEARCH in getServerColumnList, so only account name,
	 * display name and OU name offer a search box.
	 */
	public static final String LICENSED_USERS_SEARCH_COLUMNS[] = { LICENSED_USERS_COLUMNS[0], LICENSED_USERS_COLUMNS[1], LICENSED_USERS_COLUMNS[2] };
	/**
	 * Membership sets IS_FILTER_COLUMN. Only the account name and the OU name are marked.
	 */
	public static final String LICENSED_USERS_FILTER_COLUMNS[] = { LICENSED_USERS_COLUMNS[0] , LICENSED_USERS_COLUMNS[2] };
	public static final int[] LICENSED_USERS_FILTER_COLUMNS_TYPES = { 1 , 1 , 1 , 1 , 1  };
	public static final boolean[] LICENSED_USERS_VISIBLE_COLUMNS = { true, true, true, true, true };
	public static final boolean[] LICENSED_USERS_SORT_COLUMNS = { true, true, true, true, true };
	
	/**
	 * Parallel arrays for the two-column layout used when the domain is the built-in
	 * authentication domain. getServerColumnList indexes them up to
	 * SSP_LICENSED_USERS_COLUMNS.length (two).
	 */
	public static final int[] SSP_LICENSED_USERS_COLUMNS_ID = { 1201, 1202 };
	public static final String[] SSP_LICENSED_USERS_COLUMNS = { "NAME", "REGISTRATION_STATUS" };
	public static final String[] SSP_LICENSED_USERS_COLUMNS_DISPLAY = { "adssp.configuration.tech_name", "adssp.reports.audit.licensedusers.table_enroll_status"};
	public static final String[] SSP_LICENSED_USERS_SEARCH_COLUMNS = { SSP_LICENSED_USERS_COLUMNS[0] };
	public static final String SSP_LICENSED_USERS_FILTER_COLUMNS[] = { SSP_LICENSED_USERS_COLUMNS[0] };
	public static final int[] SSP_LICENSED_USERS_FILTER_COLUMNS_TYPES = { 1 , 1  };
	public static final boolean[] SSP_LICENSED_USERS_VISIBLE_COLUMNS = { true , true };
	/**
	 * REGISTRATION_STATUS is not sortable here: getADSSPUsersList sorts only by login name and
	 * sets that column to a fixed placeholder.
	 */
	public static final boolean[] SSP_LICENSED_USERS_SORT_COLUMNS = { true , false };
	/**
	 * Parsed into a JSONArray for the user-type filter drop-down. Each SERVER_VALUE is a string
	 * that getUsers and getUsersCount compare, ignoring case, against their reportFilter argument:
	 * "Technician", "Enrolled" and "Not-Enrolled" each add criteria. "all" matches no branch, so
	 * it adds no condition.
	 */
	public static final String LICENSED_USER_TYPE = "[{CLIENT_VALUE:\"adssp.common.text.all\",SERVER_VALUE:\"all\"},{CLIENT_VALUE:\"adssp.common.text.enrolled_users\",SERVER_VALUE:\"Enrolled\"},{CLIENT_VALUE:\"adssp.reports.audit.licensedusers.text_not_enrolled_users\",SERVER_VALUE:\"Not-Enrolled\"},{CLIENT_VALUE:\"adssp.admin.general.technicianconfiguration\",SERVER_VALUE:\"Technician\"}]";
	
	/**
	 * Entry point for report requests. The export flag is passed down and turns off paging and,
	 * for the built-in domain, sorting. Any exception is printed and the method returns whatever
	 * resultData held up to that point, so callers can get a partial or empty object instead of an
	 * error.
	 */
	public static JSONObject getLicensedUsersData(HttpServletRequest request, JSONObject requestObj,boolean export)
	{
		HttpSession session = request.getSession();
		JSONObject resultData = new JSONObject();
		try 
		{
			// optString returns an empty string when ACTION is absent. That matches none of the
			// action names, so control falls through to building the report.
			String generateAction = (String) requestObj.optString("ACTION");
			String isInitialize = (String) requestObj.optString("IS_INITIALIZE","false");
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnUserId = cred.getUserId();
			String loggedOnUserName = cred.getLoginName();
			
			// For this role the flag addSSPDomain is added to the request JSON and the name sent
			// back as LOGGED_ON_USER_NAME is blanked.
			if(ADMPRoleHandler.isADSSPUser(loggedOnUserId))
			{
				requestObj.put("addSSPDomain", true);
				loggedOnUserName = "";
			}

			
			// Runs on every path, before any action is dispatched.
			ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
			
			// An initialize request replaces the session selection with an empty list. The report
			// is then still built below.
			if(isInitialize.equalsIgnoreCase("true"))
			{
				ArrayList selectedListObjectUsersGUID = new ArrayList();
				session.setAttribute("SELECTED_USERS", selectedListObjectUsersGUID);
			}
			else if((generateAction != null && generateAction.equalsIgnoreCase("getLicensedUsersSelectedList")) || generateAction.equalsIgnoreCase("getUserDisclaimerAcceptedList"))
			{
				boolean getUserDisclaimerAcceptedList = generateAction.equalsIgnoreCase("getUserDisclaimerAcceptedList") ? true : false;
				
				JSONArray selectedUsersDataArray = getLicensedUsersSelectedList(request, getUserDisclaimerAcceptedList);
				if(selectedUsersDataArray.length() ==0)
				{
					resultData.put("eSTATUS", "adssp.reports.licensedusers.alert_select_user_cannot_reset");
					
					return resultData;
				}
				
				resultData.put("SELECTED_LICENSED_USERS", selectedUsersDataArray);
				resultData.put("SELECTED_LICENSED_USERS_COUNT", selectedUsersDataArray.length());
				return resultData;
			}
			else if(generateAction != null && generateAction.equalsIgnoreCase("resetDisclaimerStatus"))
			{
				// Action results are returned directly, so these requests skip building the
				// report.
				resultData = resetDisclaimerStatus(request, requestObj);
				return resultData;
			}
			else if(generateAction != null && generateAction.equalsIgnoreCase("deleteLicensedUsers"))
			{
				resultData = deleteLicensedUsers(request, requestObj);
				return resultData;
			}
			// getUsersData fills resultData in place. Its returned list is not used here.
			getUsersData(request, requestObj, resultData, export);
			ReportUtil.updateSelectedList(request, resultData);
			resultData.put("SELECTED_USERS_COUNT",ReportUtil.getSelectedObjCount(request, resultData));
			
			resultData.put("LICENSE_USER_TYPE_FILTER", new JSONArray(LICENSED_USER_TYPE));
			// Echoes the filter value from the request. getUsersData instead reads the filter it
			// applies from the session object ENROLLMENT_REPORT_REQUEST_DATA.
			resultData.put("LICENSE_USER_TYPE", requestObj.optString("LICENSE_USER_TYPE","all"));
			resultData.put("LOGGED_ON_USER_NAME",loggedOnUserName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultData;
	}
	
	/**
	 * Deletes the logins named in the session selection for the domain given in DOMAIN_NAME, then
	 * forwards a log record. Both session lists are emptied before the deletion runs. A repeated
	 * request therefore finds nothing to delete. The success status is set even when the selection
	 * was empty. A missing SELECTED_USERS attribute throws inside the try, so the method returns
	 * an empty object.
	 */
	public static JSONObject deleteLicensedUsers(HttpServletRequest request, JSONObject requestObj)
	{
		JSONObject resultData = new JSONObject();
		try
		{
			ArrayList list = new ArrayList();
			HttpSession session = request.getSession();
			ArrayList selectedUsers = (ArrayList) session.getAttribute("SELECTED_USERS");
			
			// list is always empty, so the array argument has length zero and toArray allocates a
			// new array of the right size.
			String[] usersToDelete = (String[]) selectedUsers.toArray(new String[list.size()]);
			session.setAttribute("SELECTED_USERS", new ArrayList());
			session.setAttribute("REJECTED_USERS", new ArrayList());
			
			// getString throws if DOMAIN_NAME is missing. By then the session lists are already
			// empty, so the selection is lost and an empty object comes back.
			String domainName = requestObj.getString("DOMAIN_NAME");
			if(usersToDelete.length!=0)
			{
				deleteLicensedUsers(domainName, usersToDelete);
			}
			else
			{
				logger.log(Level.INFO, "No users to Delete");
			}

			resultData.put("sSTATUS", "adssp.common.text.success_deleted");
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// The forwarded record carries the domain, the selection as list text, the time in
			// milliseconds and a formatted date for the request's time zone. The action and status
			// labels come from the resource bundle.
			JSONObject jsonLog = new JSONObject();
			jsonLog.put("DOMAIN_NAME", domainName);
			jsonLog.put("USERS_LIST", selectedUsers.toString());
			jsonLog.put("ACTION_NAME", rb.getString("adssp.reports.license_rep.delete_licensed_user"));
			jsonLog.put("TIME", System.currentTimeMillis());
			jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(requestObj, null));
			jsonLog.put("STATUS",rb.getString("adssp.reports.license_rep.license.status_deleted")); 
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultData;
	}
	
	/**
	 * Follows the same steps as the request form of deleteLicensedUsers: read the selection, empty
	 * both session lists, act if any names were present, set a status key and forward a log
	 * record. Here the action is UserUtil.resetUserDisclaimerStatus. The forwarded record uses the
	 * same action and status bundle keys as deletion.
	 */
	public static JSONObject resetDisclaimerStatus(HttpServletRequest request, JSONObject requestObj) {
		
		JSONObject resultData = new JSONObject();
		try
		{
			ArrayList list = new ArrayList();
			HttpSession session = request.getSession();
			ArrayList selectedUsers = (ArrayList) session.getAttribute("SELECTED_USERS");
			
			String[] usersToReset = (String[]) selectedUsers.toArray(new String[list.size()]);
			session.setAttribute("SELECTED_USERS", new ArrayList());
			session.setAttribute("REJECTED_USERS", new ArrayList());
			
			String domainName = requestObj.getString("DOMAIN_NAME");
			if(usersToReset.length!=0)
			{
				UserUtil.resetUserDisclaimerStatus(usersToReset, domainName);
			}
			else
			{
				logger.log(Level.INFO, "No users to Delete");
			}

			resultData.put("sSTATUS", "adssp.reports.licensedusers.success.statmsg");
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject jsonLog = new JSONObject();
			jsonLog.put("DOMAIN_NAME", domainName);
			jsonLog.put("USERS_LIST", selectedUsers.toString());
			jsonLog.put("ACTION_NAME", rb.getString("adssp.reports.license_rep.delete_licensed_user"));
			jsonLog.put("TIME", System.currentTimeMillis());
			jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(requestObj, null));
			jsonLog.put("STATUS",rb.getString("adssp.reports.license_rep.license.status_deleted")); 
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultData;
	}

	/**
	 * Looks up the account and display names of the users in the session selection. The domain
	 * comes from the request parameter DOMAINS. With the flag set, inner joins to AaaLogin by name
	 * and to ADMPUsersPersonal by LOGIN_ID keep only users whose IS_DISCLAIMER_ACCEPTED is true.
	 * Users with no login or personal row drop out. Errors are printed and the rows gathered so
	 * far are returned.
	 */
	public static JSONArray getLicensedUsersSelectedList(HttpServletRequest request, boolean getUserDisclaimerAcceptedList)
	{
		JSONArray selectedUsersDataArray = new JSONArray();
		
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			ArrayList  selectedLicensedUsersList = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
			String[] strArray = (String[]) selectedLicensedUsersList.toArray(new String[selectedLicensedUsersList.size()]);
			String defDN = request.getParameter("DOMAINS");
			String users_Table = DomainUtil.getDomainUserTableName(DomainHandler.getDomainName(defDN));
	
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(users_Table));
			// The selection is matched with IN against SAM_ACCOUNT_NAME, so session entries must
			// be account names for this domain's user table.
			Criteria crit = new Criteria(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME"), strArray, QueryConstants.IN);
			if(getUserDisclaimerAcceptedList) {
				Join aaaTablejoin = new Join(Table.getTable(users_Table),Table.getTable("AaaLogin"),new String[] { "SAM_ACCOUNT_NAME" }, new String[] { "NAME" }, Join.INNER_JOIN);
				sq.addJoin(aaaTablejoin);
				Join disclaimerjoin = new Join(Table.getTable("AaaLogin"),Table.getTable("ADMPUsersPersonal"),new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
				sq.addJoin(disclaimerjoin);
				crit = crit.and(new Criteria(Column.getColumn("ADMPUsersPersonal", "IS_DISCLAIMER_ACCEPTED"), true, QueryConstants.EQUAL));
			}
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME"));
			sq.addSelectColumn(Column.getColumn(users_Table, "DISPLAY_NAME"));
            
			RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			while(dataSet.next())
			{
				String displayName = dataSet.getString("DISPLAY_NAME");
				// A null or empty display name is shown as "-".
				if(displayName == null || "".equals(displayName))
				{
					displayName = "-";
				}
				JSONObject userDataObj = new JSONObject();
				userDataObj.put("SAM_ACCOUNT_NAME", dataSet.getString("SAM_ACCOUNT_NAME"));
				userDataObj.put("DISPLAY_NAME", displayName);
				selectedUsersDataArray.put(userDataObj);
			}
		}
		catch (Exception e)
		{
				e.printStackTrace();
		}
		finally
		{
			// The data set and the connection are closed in separate try blocks, so a failure
			// closing one still lets the other close.
			try
			{
				if (dataSet != null)
				{
					dataSet.close();
				}
			}
			catch (Exception dSE)
			{
				dSE.printStackTrace();
			}
			try
			{
				if(connection != null)
				{
					connection.close();
				}
			}
			catch (Exception cE)
			{
				cE.printStackTrace();
			}
		}
		return selectedUsersDataArray;
	}

	
	/**
	 * Fills resultData with one page of the report and the settings the client needs to render it,
	 * and returns the page list, which is also stored as RESULTLIST. It resolves the domain,
	 * builds the column list, picks the sort column, then runs a count query and a page query. The
	 * built-in domain uses the login-based pair; any other domain uses the user-table pair. Any
	 * exception is printed, leaving resultData partly filled.
	 */
	public static ArrayList getUsersData(HttpServletRequest request, JSONObject requestObj, JSONObject resultData, Boolean export) 
	{
		
		ArrayList list = new ArrayList();
		ArrayList disclaimerAcceptedList = new ArrayList();
		try 
		{
			// Stored earlier in the session. If it is absent, reading LICENSE_USER_TYPE below
			// throws and the method exits through the catch.
			JSONObject requestData = (JSONObject) request.getSession().getAttribute("ENROLLMENT_REPORT_REQUEST_DATA");
			Integer reportId = requestObj.optInt("REPORT_ID");
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Hashtable userHash = ADMPUserHandler.getUser(loginId);
			String technicianName = (String) userHash.get("NAME");
			String technicianDomainName = (String) userHash.get("DOMAIN_NAME");

			String domainName = requestObj.has("DOMAIN_NAME")?requestObj.optString("DOMAIN_NAME", null):null;
			String reportFilter = requestObj.optString("FILTER_ARRAY","");
			String licenseUserType = requestData.optString("LICENSE_USER_TYPE", "all");
			// optString with a null default returns null when the key is missing, so paging falls
			// back to offset 0 and 25 rows. A value that is not a number throws in parseInt.
			String startIndexStr = requestObj.optString("FROM_INDEX", null);
			String numOfObjectsStr = requestObj.optString("RANGE", null);
			String ascending = requestObj.optString("IS_ASCENDING","true");
			int startIndex = 0;
			int numOfObjects = 25;
			if (startIndexStr != null)
			{
				startIndex = Integer.parseInt(startIndexStr);
			}
			if (numOfObjectsStr != null)
			{
				numOfObjects = Integer.parseInt(numOfObjectsStr);
			}
					
			String searchString = StringUtil.htmlUnescape(requestObj.optString("SEARCH_CRITERIA", ""));
			
			int records = 0;
			
			// The domain is resolved in this order: the request value; for ADSSP-role logins, the
			// first configured domain whose IS_DEFAULT_DOMAIN is "true", in the JSON key iteration
			// order; for other logins, the login's own domain; and finally the built-in
			// authentication domain name.
			if (domainName == null || domainName.equals(""))
			{
				if(ADSSPRoleHandler.isADSSPUser(loginId))
				{
					JSONObject confDomains = DomainHandler.getConfiguredDomains();
					Iterator domainsIterator = confDomains.keys();
					while(domainsIterator.hasNext())
					{
						String dn = (String) domainsIterator.next();
						JSONObject p = (JSONObject) confDomains.get(dn);
						String defaultDomain = (String) p.get("IS_DEFAULT_DOMAIN");
						if(defaultDomain.equalsIgnoreCase("true"))
						{
							domainName = (String) p.get("DOMAIN_NAME");
							break;
						}
					}
				}
				else
				{
					domainName = DomainHandler.getDomainName(loginId);
				}
				
				if (domainName == null || domainName.equals(""))
				{
					domainName = "ADSelfService Plus Authentication";	//No I18N
				}
			}
			
			// This setting decides whether the DISCLAIMER_STATUS column is listed and queried.
			JSONObject disclaimerSetting = ADSSPPersUtil.getUserDisclaimerSettings();
			boolean isDisclaimerEnabled = disclaimerSetting.optBoolean("USER_DISCLAIMER_ENABLE_STATUS");
			
			JSONArray columnList = getServerColumnList(domainName, isDisclaimerEnabled);
			// The sort column defaults to SAM_ACCOUNT_NAME. If the request sends an attribute ID
			// other than -1, the column is looked up by ID instead. For example, "1102" resolves
			// to DISPLAY_NAME. The resolved column name replaces sortColumn, and its ID is echoed
			// back below.
			String sortColumn = "SAM_ACCOUNT_NAME";//SAM_ACCOUNT_NAME is Default Sort Column
			JSONObject sortingProp = new JSONObject();
			if(requestObj.has("SORT_COLUMN_ATTRIB_ID")&&Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID"))!=-1){
				sortColumn = requestObj.getString("SORT_COLUMN_ATTRIB_ID");
				sortingProp = ReportHandler.getSortingProp(columnList,"ATTRIB_ID",sortColumn);
			}else{
				sortingProp = ReportHandler.getSortingProp(columnList,"ATTRIB_COLUMN_NAME",sortColumn);
			}
			sortColumn = sortingProp.getString("ATTRIB_COLUMN_NAME");
			
			if(!searchString.equalsIgnoreCase(""))
				{
					// The converted string is later split on "||" and "=" by the criteria
					// builders, one column=value pair per term.
					searchString = ReportHandler.convertSearchString(searchString,columnList);
				}
			
			// The built-in domain is listed from login records. Its page is always sorted by login
			// name, and SELECT_FIELD is false.
			if(domainName.equalsIgnoreCase("ADSelfService Plus Authentication"))
			{
				records = getADSSPUsersCount(domainName, searchString);
				list = getADSSPUsersList(domainName, searchString, attrListForADSSPDomain, Boolean.valueOf(ascending),startIndex,numOfObjects,export);
			    resultData.put("SELECT_FIELD", false);
			}
			else
			{
				JSONObject domainDetails = new JSONObject();
				// fillDomainDetails supplies OU_LIST. The parent OUs of those entries become
				// DN_STRING suffix conditions through getOUCriteria.
				ReportUtil.fillDomainDetails(requestObj, domainDetails);
				JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
				ArrayList ouList = new ArrayList();
				if (ouArray != null && ouArray.length() > 0)
				{
					ouList = OUUtil.getParentOUs(ouArray);
				}
				logger.log(Level.INFO, "The domain Name in Action : " + domainName + " : for the OU : " +ouList);
				// The count and the page receive the same domain, OU list, search string and
				// filter, so TOTALCOUNT matches the rows that paging walks through.
				records = getUsersCount(domainName, reportId, ouList, searchString, licenseUserType);
				list = getUsers(domainName, reportId, ouList, attrList, sortColumn, Boolean.valueOf(ascending), startIndex, numOfObjects, export, searchString, licenseUserType,disclaimerAcceptedList);
				boolean isTechnicianInResult = false;
				// If the only matching user is the logged-on technician's own account in the same
				// domain, selection is turned off. For records=1 with that account, SELECT_FIELD =
				// true && (false || false) = false. For records=3 it is true, and for records=0 it
				// is false. If the page comes back empty, get(0) throws and the method exits
				// through the catch.
				if(records ==1)
				{
					JSONObject p = (JSONObject) list.get(0);
					if(domainName.equalsIgnoreCase(technicianDomainName)&&technicianName.equalsIgnoreCase((String)p.get("SAM_ACCOUNT_NAME")))
					{
						isTechnicianInResult = true;
					}
				}
				resultData.put("IS_TECHNICIAN_IN_RESULT", isTechnicianInResult);
				resultData.put("SELECT_FIELD", records>0&&(records !=1||!isTechnicianInResult));
			}
			ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
			
			resultData.put("IS_USER_DISCLAIMER_ENABLED", isDisclaimerEnabled);
			// TOTALCOUNT is the total number of matches, not the page size.
			resultData.put("TOTALCOUNT", new Integer(records));
			resultData.put("SEARCH_CRITERIA", requestObj.optString("SEARCH_CRITERIA", ""));
			// parseInt fails if the chosen column entry has no ATTRIB_ID.
			resultData.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID")));
			resultData.put("DOMAIN_NAME", domainName);
			resultData.put("COLUMN_LIST", columnList);
			resultData.put("RESULTLIST", list);
			resultData.put("DISCLAIMER_ACCEPTED_USERS", disclaimerAcceptedList);
			resultData.put("FILTER_ARRAY", reportFilter);
			resultData.put("SELECT_ALL_FIELD", false);
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * Maps each given account name to its display name, using "-" when the display name is empty,
	 * for the domain in the request parameter "domains". Names with no row in the domain's user
	 * table are absent from the result. Errors are printed and the entries gathered so far are
	 * returned.
	 */
	public static JSONObject getPreviewDisplayNameList(HttpServletRequest request,JSONObject requestObj, String[] strArray)
	{
		JSONObject jsonList = new JSONObject();
		
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			String defDN = request.getParameter("domains");
			String users_Table = DomainUtil.getDomainUserTableName(DomainHandler.getDomainName(defDN));
	
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(users_Table));
			
			sq.addSelectColumn(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME"));
			sq.addSelectColumn(Column.getColumn(users_Table, "DISPLAY_NAME"));
            Criteria crit = new Criteria(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME"), strArray, QueryConstants.IN);
            sq.setCriteria(crit);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			while(dataSet.next())
			{
				String displayName = dataSet.getString("DISPLAY_NAME");
				if(displayName == null || "".equals(displayName))
				{
					displayName = "-";
				}
				jsonList.put(dataSet.getString("SAM_ACCOUNT_NAME"),displayName);
			}
		}
		catch (Exception e)
		{
				e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dataSet != null)
				{
					dataSet.close();
				}
			}
			catch (Exception dSE)
			{
				dSE.printStackTrace();
			}
			try
			{
				if(connection != null)
				{
					connection.close();
				}
			}
			catch (Exception cE)
			{
				cE.printStackTrace();
			}
		}
		return jsonList;
	}
	
	/**
	 * Lists the built-in domain's logins by name. The inner joins through AaaAccount,
	 * AaaAuthorizedRole, AaaRole, ADMPUsersRoleMapping and ADMPRoles keep only logins that have an
	 * authorized role and an ADMP role mapping. LOGIN_ID 1 is excluded. Each result entry holds
	 * only NAME and a placeholder REGISTRATION_STATUS. The attrList argument does not change which
	 * columns are read.
	 */
	public static ArrayList getADSSPUsersList(String domainName, String searchString, String[] attrList, boolean ascending, int startIndex, int numOfObjects, Boolean export)
	{
		ArrayList list = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try 
		{
			Table baseTable = new Table("AaaLogin");
			Table joinTable = new Table("AaaUser");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
			query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
			
			Table accountTable = new Table("AaaAccount");
			Table authTable = new Table("AaaAuthorizedRole");
			Table roleTalbe = new Table("AaaRole");
			Table admpUserRole = new Table("ADMPUsersRoleMapping");
			Table admpRoles = new Table("ADMPRoles");
			
			Join join1 = new Join(baseTable, accountTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
			Join join2 = new Join(accountTable, authTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
			Join join3 = new Join(authTable, roleTalbe, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
			Join join4 = new Join(accountTable, admpUserRole, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
			Join join5 = new Join(admpUserRole, admpRoles, new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN);
			
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), 1L, QueryConstants.NOT_EQUAL));
			
			if(searchString!=null && !searchString.equals(""))
			{
				// StringTokenizer treats each '|' as a delimiter and skips empty tokens, so
				// "NAME=ab||NAME=cd" yields "NAME=ab" and "NAME=cd". split("=") cuts at every '=',
				// so a value containing '=' contributes only the part before it.
				StringTokenizer st = new StringTokenizer(searchString, "||"); //No I18N
				while(st.hasMoreTokens())
				{
					String param = st.nextToken();
					String arr[] = param.split("="); //No I18N
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", arr[0]), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", QueryConstants.LIKE, false));
				}
			}
			query.addJoin(join1);
			query.addJoin(join2);
			query.addJoin(join3);
			query.addJoin(join4);
			query.addJoin(join5);
			query.setCriteria(criteria);
			// Export turns off both the sort and the range, so every matching row is read.
			if(!export)
			{
				query.addSortColumn(new SortColumn("AaaLogin", "NAME", ascending));
				query.setRange(new Range(startIndex, numOfObjects));
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			
			ArrayList keys = new ArrayList();
			while (dataSet.next())
			{  
				// Several role rows can share one login, so rows are de-duplicated on name plus
				// domain. The range is applied before this step, so a page can hold fewer than
				// numOfObjects entries.
				String key = dataSet.getValue("NAME").toString()+dataSet.getValue("DOMAINNAME").toString();
				if (keys.contains(key)) 
				{
					continue;
				}
				keys.add(key);
				JSONObject p = new JSONObject();
				p.put("NAME",dataSet.getValue("NAME"));
				p.put("REGISTRATION_STATUS",  "--N/A--");
				list.add(p);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if(dataSet != null)
				{
					dataSet.close();
				}
				if(connection != null)
				{
					connection.close();
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Counts the built-in domain's logins with the same domain, LOGIN_ID and search conditions as
	 * getADSSPUsersList. The LEFT JOIN to ADMPUsersRoleMapping keeps logins that have no mapping.
	 * A login with several mappings adds one row per mapping to COUNT(*). Returns 0 if the query
	 * fails.
	 */
	public static int getADSSPUsersCount(String domainName, String searchString)
	{

		int i = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try 
		{
			Table baseTable = new Table("AaaLogin");
			Table joinTable = new Table("ADMPUsersRoleMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), 1L, QueryConstants.NOT_EQUAL));
			if(searchString!=null && !searchString.equals(""))
			{
				StringTokenizer st = new StringTokenizer(searchString, "||"); //No I18N
				while(st.hasMoreTokens())
				{
					String param = st.nextToken();
					String arr[] = param.split("="); //No I18N
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", arr[0]), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", QueryConstants.LIKE, false));
				}
			}
			// COUNT(*) over the joined rows. The single result value is read as an Integer from
			// column 1.
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			while (dataSet.next())
			{
				i = (Integer) dataSet.getValue(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if(dataSet != null)
				{
					dataSet.close();
				}
				if(connection != null)
				{
					connection.close();
				}
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
		}
		return i;
	}
	
	
	
	/**
	 * Lists every matching user for a domain without paging, reading REPORT_ID (as a string),
	 * DOMAIN_NAME and an optional OU_LIST from props. Export is true, so the -1 offset and count
	 * are never turned into a range. The search and filter are empty, and the disclaimer-accepted
	 * list is a throwaway. A missing or non-numeric REPORT_ID ends in an empty list.
	 */
	public static ArrayList getUsers(JSONObject props)
	{
		ArrayList list = new ArrayList();
		try
		{
			Integer reportId = Integer.parseInt((String) props.get("REPORT_ID"));
			String domainName = (String) props.get("DOMAIN_NAME");
			JSONArray ouArray = props.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			if (ouArray != null && ouArray.length() > 0)
			{
				ouList = OUUtil.getParentOUs(ouArray);
			}
			list = getUsers(domainName, reportId, ouList, attrList, "SAM_ACCOUNT_NAME", Boolean.TRUE.booleanValue(), -1, -1, Boolean.TRUE, "", "",new ArrayList());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}	

	/**
	 * Counts the rows that getUsers would list for the same inputs, built on the same AaaLogin
	 * joins and filter branches. Although it declares Exception, every failure inside is caught
	 * and printed, and 0 is returned.
	 */
	public static int getUsersCount(String domainName, Integer reportId, ArrayList ouList, String searchString, String reportFilter) throws Exception
	{
		int count = 0;
		DataSet dataSet = null;
		Connection connection=null;
		try
		{
			String users_Table = DomainUtil.getDomainUserTableName(domainName);
			Table aaaLogin = Table.getTable("AaaLogin");
			
			SelectQueryImpl sq = new SelectQueryImpl(aaaLogin);
			Criteria crit=new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
			// The inner join keeps only logins that have a row in the domain's user table, matched
			// by login name and account name. The LEFT JOIN keeps logins without an
			// SSPUserPropertyMap row, whose status columns are then null.
			Join aaaTablejoin = new Join(aaaLogin,Table.getTable(users_Table),new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, Join.INNER_JOIN);
			Join enrollJoin = new Join(aaaLogin,Table.getTable("SSPUserPropertyMap"),new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, Join.LEFT_JOIN);
			sq.addJoin(aaaTablejoin);
			sq.addJoin(enrollJoin);
			if(reportFilter.equalsIgnoreCase("Technician")){
				Join techJoin = new Join(aaaLogin,Table.getTable("ADMPUsersRoleMapping"),new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
				sq.addJoin(techJoin);
				// or() wraps all the criteria built so far. A row matches either the domain and
				// role condition, or by OBJECT_GUID being in a member of a role-mapped group. OU
				// and search conditions added later are ANDed onto that whole disjunction.
				crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), new Long(10000), 1));
				ArrayList objectGUIDList = LicenseReportHandler.getGroupRoleMappingUsers(domainName);
				crit = crit.or(new Criteria((Column.getColumn(users_Table, "OBJECT_GUID")), (Object[]) objectGUIDList.toArray(), QueryConstants.IN));
			}
			else if(reportFilter.equalsIgnoreCase("Enrolled"))
			{
				crit=crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), 0, 5));
			}
			else if(reportFilter.equalsIgnoreCase("Not-Enrolled"))
			{
				// Null covers logins with no SSPUserPropertyMap row through the LEFT JOIN,
				// alongside an explicit status of 0.
				Criteria nonEnrollCriteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), 0, QueryConstants.EQUAL);
				nonEnrollCriteria = nonEnrollCriteria.or(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), null, QueryConstants.EQUAL));
				crit=crit.and(nonEnrollCriteria);
			}
			if (ouList != null && !ouList.isEmpty())
			{
				crit = crit.and(getOUCriteria(users_Table, ouList));
			}
			if (searchString != null && !searchString.equals(""))
			{
				crit = crit.and(getSearchCriteria(users_Table, searchString));
			}
			// COUNT of SAM_ACCOUNT_NAME over the joined rows. The total is read from column 1 of
			// the single result row.
			sq.addSelectColumn(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME").count());
			sq.setCriteria(crit);
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO, "The SELECT QUERY ::: " + relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			
			while (dataSet.next())
			{
				count = (Integer)dataSet.getValue(1);
				logger.log(Level.INFO, "The count is " + count);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeQuietly(connection,dataSet);
		}
		return count;
	}

	
	
	
	
	/**
	 * Runs the page query behind the report and turns each row into a JSON object keyed by the
	 * names in attrList, plus OBJECT_GUID. Account names of users who accepted the disclaimer are
	 * appended to the caller's disclaimerAcceptedList. Paging is skipped when export is true.
	 */
	public static ArrayList getUsers(String domainName, Integer reportId, ArrayList ouList, String[] attrList, String sortColumn, boolean ascending, int startIndex, int numOfObjects, Boolean export, String searchString, String reportFilter, ArrayList disclaimerAcceptedList) throws Exception
	{
		ArrayList list = new ArrayList();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			JSONObject disclaimerSetting = ADSSPPersUtil.getUserDisclaimerSettings();
			boolean isDisclaimerEnabled = disclaimerSetting.optBoolean("USER_DISCLAIMER_ENABLE_STATUS",false);
			
			String users_Table = DomainUtil.getDomainUserTableName(domainName);
			Table aaaLogin = Table.getTable("AaaLogin");
			
			SelectQueryImpl sq = new SelectQueryImpl(aaaLogin);
			Criteria crit=new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
			Join aaaTablejoin = new Join(aaaLogin,Table.getTable(users_Table),new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, Join.INNER_JOIN);
			Join enrollJoin = new Join(aaaLogin,Table.getTable("SSPUserPropertyMap"),new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, Join.LEFT_JOIN);
			sq.addJoin(aaaTablejoin);
			sq.addJoin(enrollJoin);
			if(isDisclaimerEnabled)
			{
				// While the disclaimer is enabled, this LEFT JOIN adds the ADMPUsersPersonal row
				// where one exists, keeping logins without one.
				Join disclaimerjoin = new Join(aaaLogin,Table.getTable("ADMPUsersPersonal"),new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN);
				sq.addJoin(disclaimerjoin);
			}
			if(reportFilter.equalsIgnoreCase("Technician")){
				Join techJoin = new Join(aaaLogin,Table.getTable("ADMPUsersRoleMapping"),new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
				sq.addJoin(techJoin);
				crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), new Long(10000), 1));
				ArrayList objectGUIDList = LicenseReportHandler.getGroupRoleMappingUsers(domainName);
				crit = crit.or(new Criteria((Column.getColumn(users_Table, "OBJECT_GUID")), (Object[]) objectGUIDList.toArray(), QueryConstants.IN));
				logger.log(Level.INFO, "The technician query added "+crit);
			}
			else if(reportFilter.equalsIgnoreCase("Enrolled"))
			{
				crit=crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), 0, 5));
			}
			else if(reportFilter.equalsIgnoreCase("Not-Enrolled"))
			{
				Criteria nonEnrollCriteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), 0, QueryConstants.EQUAL);
				nonEnrollCriteria = nonEnrollCriteria.or(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), null, QueryConstants.EQUAL));
				crit=crit.and(nonEnrollCriteria);
			}
			
			if (ouList != null && !ouList.isEmpty())
			{
				crit = crit.and(getOUCriteria(users_Table, ouList));
			}
			if (searchString != null && !searchString.equals(""))
			{
				crit = crit.and(getSearchCriteria(users_Table, searchString));
			}
			// Status, GUID and DN columns are always selected because the row conversion and the
			// OU conditions read them whatever attrList holds.
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
			sq.addSelectColumn(Column.getColumn(users_Table, "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(users_Table, "DN_STRING"));
			
			// DISCLAIMER_STATUS selects the ADMPUsersPersonal columns only when the disclaimer is
			// enabled, which is when that join exists. REGISTRATION_STATUS is already selected
			// from SSPUserPropertyMap. Any other name must be a column of the domain user table.
			for (String str : attrList)
			{
				if(str.equalsIgnoreCase("DISCLAIMER_STATUS") && isDisclaimerEnabled)
				{
					sq.addSelectColumn(Column.getColumn("ADMPUsersPersonal","LOGIN_ID"));
					sq.addSelectColumn(Column.getColumn("ADMPUsersPersonal","IS_DISCLAIMER_ACCEPTED"));
				}
				else if(!str.equalsIgnoreCase("REGISTRATION_STATUS") && !str.equalsIgnoreCase("DISCLAIMER_STATUS")) {
					sq.addSelectColumn(Column.getColumn(users_Table, str));
				}
			}
			// The two derived columns sort by their source columns. Any other sort name is used
			// directly as a user-table column.
			if(sortColumn.equalsIgnoreCase("REGISTRATION_STATUS"))
			{
				sq.addSortColumn(new SortColumn(Column.getColumn("SSPUserPropertyMap","REGISTRATION_STATUS"),ascending));
			}
			else if(sortColumn.equalsIgnoreCase("DISCLAIMER_STATUS"))
			{
				sq.addSortColumn(new SortColumn(Column.getColumn("ADMPUsersPersonal","IS_DISCLAIMER_ACCEPTED"),ascending));
			}
			else
			{
				sq.addSortColumn(new SortColumn(Column.getColumn(users_Table, sortColumn), ascending));
			}
			if (!export)
			{
				sq.setRange(new Range(startIndex, numOfObjects));
				logger.log(Level.INFO, "Export :: " + export);
			}
			sq.setCriteria(crit);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO, "GetUsers :: The SELECT QUERY ::: " + relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			
			ArrayList keys = new ArrayList();
			Long loginId = null;
			// A failure while reading rows is caught here, so the rows already converted are still
			// returned.
			try 
				{
				while (dataSet.next())
				{
					JSONObject p = new JSONObject();
					p.put("OBJECT_GUID", (String)dataSet.getValue("OBJECT_GUID"));
					for (String str : attrList)
					{
						if(str.equalsIgnoreCase("DISCLAIMER_STATUS"))
						{
							if(isDisclaimerEnabled)
							{
								// This relies on the ADMPUsersPersonal join above, which exists
								// only when the disclaimer is enabled. A missing row counts as
								// not accepted.
								Object disclaimerValue = dataSet.getValue("IS_DISCLAIMER_ACCEPTED");
								boolean isDisclaimerAccepted = disclaimerValue != null && (Boolean) disclaimerValue;
								if(isDisclaimerAccepted)
								{
									p.put("DISCLAIMER_STATUS", "adssp.reports.licensedusers.statmsg_accepted_user");
									// Names are added once even if the joins return a user on
									// several rows.
									if(!disclaimerAcceptedList.contains((String) dataSet.getValue("SAM_ACCOUNT_NAME")))
									{
										disclaimerAcceptedList.add((String) dataSet.getValue("SAM_ACCOUNT_NAME"));
									}
								}
								else
								{
									p.put("DISCLAIMER_STATUS", "adssp.reports.licensedusers.statmsg_not_accepted_user");
								}
							}
						}
						else if (str.equalsIgnoreCase("REGISTRATION_STATUS"))
						{
							// Null or 0 means not enrolled. Otherwise IS_PARTIALLY_ENROLLED equal
							// to 1 means partial. Any other non-zero status is shown as enrolled.
							// The value stored is a resource key, not the raw number.
							if (dataSet.getValue("REGISTRATION_STATUS") == null || dataSet.getInt("REGISTRATION_STATUS") == 0)
							{
								p.put("REGISTRATION_STATUS", "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user");
							}
							else if(dataSet.getInt("IS_PARTIALLY_ENROLLED") == 1)
							{
								p.put("REGISTRATION_STATUS", "adssp.reports.enroll.status.partial");
							}
							else
							{
								p.put("REGISTRATION_STATUS", "adssp.reports.audit.licensedusers.statmsg_enrolled_user");
							}
							
						}
						else
						{
							// Plain attributes are cast to String, with "-" standing in for null.
							String val = (String) dataSet.getValue(str);
							if (val == null)
							{
								val = "-";
							}
							p.put(str, val);
						}
					}
					list.add(p);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeQuietly(connection,dataSet);
		}
		return list;
	}
	
	/**
	 * Returns the "technician not allowed" message key when a login with this name in this domain
	 * has a role mapping that meets the ADMP_ROLE_ID condition. Returns null when none does, or
	 * when the query fails.
	 */
	public static String isTechnicanUser(String samAccName,String domainName) 
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccName, QueryConstants.EQUAL, false);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), new Long(10000), 1));
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join j = new Join(Table.getTable("AaaLogin"), Table.getTable("ADMPUsersRoleMapping"), new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
			sq.addJoin(j);
			sq.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if(obj.isEmpty())
			{
				return null;
			}
			else
			{
				return "adssp.reports.audit.licensedusers.text_technician_notallow";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true when the login has at least one SSPUserPropertyMap row and false when it has
	 * none. When the query fails it also returns true.
	 */
	public static boolean isEnrolledUser(Long loginId) 
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join j = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[] {"LOGIN_ID"}, new String[] {"USER_LOGIN_ID"}, Join.INNER_JOIN);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			sq.addJoin(j);
			sq.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if(obj.isEmpty())
			{
				return false;
			}
			else
			{
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Delegates with no DNS name, so the flat domain name is used as given.
	 */
	public static String isEnrolledUser(String samAccName,String domainName) 
	{
		return isEnrolledUser(samAccName, domainName, null);
	}

	/**
	 * Returns a resource key for enrolled or not enrolled. With a DNS name, the matching
	 * ADSMDomainConfiguration row (same DNS and flat name) replaces domainName with its
	 * DOMAIN_NAME. Without a match, the given name stays. Enrolled needs both a login with an
	 * SSPUserPropertyMap row and a true EnrollmentHandler.isEnrolled result. Any exception gives
	 * not enrolled.
	 */
	public static String isEnrolledUser(String samAccName,String domainName,String domainDnsName) 
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccName, QueryConstants.EQUAL, false);
			
			if(domainDnsName != null && !domainDnsName.equals("")) {
				String tableName = "ADSMDomainConfiguration";
				Criteria c = new Criteria(Column.getColumn(tableName,"DOMAIN_DNS_NAME"), domainDnsName, QueryConstants.EQUAL, false);
				c = c.and(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false));
				DataObject dataObj = CommonUtil.getPersistence().get(tableName, c);
				if(!dataObj.isEmpty()) {
					Row r = dataObj.getFirstRow(tableName);
					domainName = (String) r.get("DOMAIN_NAME");
				}
			}
			
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join j = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[] {"LOGIN_ID"}, new String[] {"USER_LOGIN_ID"}, Join.INNER_JOIN);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			sq.addJoin(j);
			sq.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if(obj.isEmpty())
			{
				return "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user";
			}
			else
			{
				Boolean enrollStatus = EnrollmentHandler.isEnrolled(samAccName, domainName);
				if(!enrollStatus) {
					return "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user";
				}
				return "adssp.reports.audit.licensedusers.statmsg_enrolled_user";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user";
	}

	/**
	 * Builds an OR of "DN_STRING ends with OU" conditions, one per escaped entry. For example, two
	 * OUs A and B give (DN ends with A) OR (DN ends with B). An empty list returns null, and both
	 * callers skip the call for empty lists.
	 */
	public static Criteria getOUCriteria(String tableName, ArrayList ouList)
	{
		Criteria ouCrit = null;
		try
		{
			for (int i=0; i < ouList.size(); i++)
			{
				String ou = QueryUtil.mickeyCriteriaEscape((String)ouList.get(i));
				if (ouCrit != null)
				{
					ouCrit = ouCrit.or(new Criteria(Column.getColumn(tableName, "DN_STRING"), ou, QueryConstants.ENDS_WITH, false));
				}
				else
				{
					ouCrit = new Criteria(Column.getColumn(tableName, "DN_STRING"), ou, QueryConstants.ENDS_WITH, false);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ouCrit;
	}
	/**
	 * Parses "COL=value||COL=value" into an AND of LIKE "*value*" conditions on tableName.
	 * Pattern.quote makes "||" split literally, and the limit of 2 keeps any later '=' inside the
	 * value. For example, "SAM_ACCOUNT_NAME=jo||OU_NAME=sales" matches rows whose name contains
	 * "jo" and whose OU contains "sales". A term without '=' throws, and the criteria built so far
	 * are returned, which is null if it was the first term.
	 */
	public static Criteria getSearchCriteria(String tableName, String searchString)
	{
		Criteria searchCrit = null;
		try
		{
			String[] splittedStr = searchString.split(Pattern.quote("||"));
			for (String param : splittedStr)
			{
				String[] arr = param.split("=", 2); //No I18N
				if (searchCrit != null)
				{
					searchCrit = searchCrit.and(new Criteria(Column.getColumn(tableName, arr[0]), "*"+QueryUtil.mickeyCriteriaEscape(arr[1])+"*", QueryConstants.LIKE, false));
				}
				else
				{
					searchCrit = new Criteria(Column.getColumn(tableName, arr[0]), "*"+QueryUtil.mickeyCriteriaEscape(arr[1])+"*", QueryConstants.LIKE, false);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return searchCrit;
	}
	

	/**
	 * Removes the given names' technician schedulers first, then deletes the AaaLogin rows with
	 * this domain and those names. A failure at any step is printed and not reported to the
	 * caller.
	 */
	public static void deleteLicensedUsers(String domainName,String[] usersToDelete) 
	{
		try
		{
			int noOfUsers=usersToDelete.length;
			SchedulerHandler.deleteTechnicianSchedulers(domainName,usersToDelete);
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName,QueryConstants.EQUAL, false);
			crit = crit.and(Column.getColumn("AaaLogin", "NAME"),usersToDelete,QueryConstants.IN, false);	
			CommonUtil.getPersistence().delete(crit);

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Counts AaaLogin rows whose DOMAINNAME is not empty, then subtracts one. For example, 51 such
	 * rows give 50. If the query fails the count stays 0 and the method returns -1.
	 */
	public static int getUsedLicenseCount() 
	{
		Connection connection = null;
		DataSet dataSet = null;
		int usedLicenseCount = 0;
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "", QueryConstants.NOT_EQUAL, false); //No I18N
			Column col = Column.getColumn(null, "*").count();
			sq.addSelectColumn(col);
			sq.setCriteria(c);
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				usedLicenseCount = (Integer) dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeQuietly(connection,dataSet);
		}
		return usedLicenseCount-1;
	}
	
    /**
     * Counts SSPUserPropertyMap rows that meet EnrolledUsersReportUtil's enrolled-user criteria.
     * Returns 0 when the query fails.
     */
    public static int getEnrolledUsersCount()
    {
        Connection connection = null;
        int usedLicenseCount = 0;
        DataSet dataSet = null;
        try
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPUserPropertyMap"));
            sq.setCriteria(EnrolledUsersReportUtil.getCriteriaForEnrolledUsers());
            Column col = Column.getColumn(null, "*").count();
            sq.addSelectColumn(col);
            
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next())
            {
                usedLicenseCount = (Integer) dataSet.getValue(1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeQuietly(connection,dataSet);
        }
        return usedLicenseCount;
    }

	/**
	 * Licensed total minus used count. For example, NumberOfUsers = 100 with 51 counted logins
	 * gives 100 - 50 = 50. A missing or non-numeric license property throws NumberFormatException
	 * to the caller.
	 */
	public static int getAvailableLicenseCount() {
		int usedLicenseCount = getUsedLicenseCount();
		int totalLicenseCount = Integer.parseInt(com.adventnet.sym.adsm.common.server.util.CommonUtil.getLicenseProperty("DomainUsers", "NumberOfUsers"));
		return totalLicenseCount - usedLicenseCount;
	}

	/**
	 * Builds the column descriptors the client uses for headers, search boxes, filters and
	 * sorting. SHOW_SEARCH and IS_FILTER_COLUMN come from list membership by name. For example,
	 * SAM_ACCOUNT_NAME gets both, DISPLAY_NAME gets only search, and REGISTRATION_STATUS gets
	 * neither. getUsersData also looks sort columns up in this list by ID or name.
	 */
	public static JSONArray getServerColumnList(String domainName, boolean isDisclaimerEnabled) throws JSONException
	{
		JSONArray columnList = new JSONArray();
		
		if (domainName.equalsIgnoreCase("ADSelfService Plus Authentication"))
		{
			for (int i = 0; i < SSP_LICENSED_USERS_COLUMNS.length; i++)
			{
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID",  SSP_LICENSED_USERS_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME",  SSP_LICENSED_USERS_COLUMNS_DISPLAY[i]);
				columnObj.put("ATTRIB_COLUMN_NAME",  SSP_LICENSED_USERS_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", SSP_LICENSED_USERS_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(SSP_LICENSED_USERS_SEARCH_COLUMNS).contains(SSP_LICENSED_USERS_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN",  Arrays.asList(SSP_LICENSED_USERS_FILTER_COLUMNS).contains(SSP_LICENSED_USERS_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", SSP_LICENSED_USERS_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", SSP_LICENSED_USERS_VISIBLE_COLUMNS[i]);
				columnList.put(columnObj);
			}
		}
		else
		{
			for (int i = 0; i < LICENSED_USERS_COLUMNS.length; i++)
			{
				// DISCLAIMER_STATUS is listed only while the disclaimer is enabled, matching the
				// join that getUsers adds only then.
				if(isDisclaimerEnabled || !LICENSED_USERS_COLUMNS[i].equalsIgnoreCase("DISCLAIMER_STATUS"))
				{
					JSONObject columnObj = new JSONObject();
					columnObj.put("ATTRIB_ID",  LICENSED_USERS_COLUMNS_ID[i]);
					columnObj.put("ATTRIB_DISP_NAME",  LICENSED_USERS_COLUMNS_DISPLAY[i]);
					columnObj.put("ATTRIB_COLUMN_NAME",  LICENSED_USERS_COLUMNS[i]);
					columnObj.put("COLUMN_TYPE", LICENSED_USERS_FILTER_COLUMNS_TYPES[i]);
					columnObj.put("SHOW_SEARCH", Arrays.asList(LICENSED_USERS_SEARCH_COLUMNS).contains(LICENSED_USERS_COLUMNS[i]));
					columnObj.put("IS_FILTER_COLUMN",  Arrays.asList(LICENSED_USERS_FILTER_COLUMNS).contains(LICENSED_USERS_COLUMNS[i]));
					columnObj.put("IS_SORTABLE", LICENSED_USERS_SORT_COLUMNS[i]);
					columnObj.put("IS_VISIBLE", LICENSED_USERS_VISIBLE_COLUMNS[i]);
					columnList.put(columnObj);
				}
			}
		}
		return columnList;
	}
	
	/**
	 * Collects the GUIDs of members of the groups mapped to roles for this domain. It reads the
	 * group OBJECT_GUIDs from ADMPDomainGroupRoleMapping, then the ADSMGroupMembers rows for those
	 * groups. Each non-null member GUID is kept once, in first-seen order. Errors are printed and
	 * the GUIDs gathered so far are returned.
	 */
	public static ArrayList getGroupRoleMappingUsers(String domainName) 
	{
		ArrayList objectGUIDList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			ArrayList groupsList = new ArrayList();
			String technicianGroupMapTN = "ADMPDomainGroupRoleMapping"; //No I18N
			Criteria cr = new Criteria(new Column(technicianGroupMapTN, "DOMAIN_NAME"), domainName, 0);
			DataObject dObj = CommonUtil.getPersistenceLite().get(technicianGroupMapTN, cr);

			if(!dObj.isEmpty()){
				Iterator it=dObj.getRows(technicianGroupMapTN);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					groupsList.add(r.get("OBJECT_GUID"));
				}
			}
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGroupMembers"));
			Criteria groupMemCri = new Criteria(new Column("ADSMGroupMembers", "OBJECT_GUID"), groupsList.toArray(), QueryConstants.IN);
			sq.setCriteria(groupMemCri);
			sq.addSelectColumn(Column.getColumn("ADSMGroupMembers", "GROUP_MEMBER_OBJECTGUID"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupMembers", "MEMBER_ID"));
			
	
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			while (dataSet.next()) 
			{
				String objectGUID = (String) dataSet.getString("GROUP_MEMBER_OBJECTGUID");
				// contains() keeps a member in several mapped groups from being listed twice.
				if (objectGUID != null && !objectGUIDList.contains(objectGUID)) 
				{
					objectGUIDList.add(objectGUID);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dataSet != null)
				{
					dataSet.close();
				}
			}
			catch (Exception dSE)
			{
				dSE.printStackTrace();
			}
			try 
			{ 
				if(connection != null)
				{
					connection.close();
				}
			}
			catch (Exception cE)
			{ 
				cE.printStackTrace();
			}
		}
		return objectGUIDList;
	}
}
