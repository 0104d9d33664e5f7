/*
 * Manages users kept on a restricted list (StaleAccountUsers rows keyed by OBJECT_GUID with a
 * reason code), plus the per-domain settings for lifting restriction. The listing, counting and
 * GUID-collecting methods join ADSMUserGeneralDetails to StaleAccountUsers and build similar
 * domain, OU and search criteria through getColumnSearchCriteria and getQueryCriteria. Restricting
 * users first removes their AaaLogin and GS user entries, then inserts the restriction rows and
 * audits them. Unrestricting deletes rows and audits through the same helper. Most methods catch
 * their own exceptions, print them and return whatever they had built so far.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mailalias.GSConfigHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestrictUsersHandler {
	private static Logger logger = Logger.getLogger(RestrictUsersHandler.class.getName());
	/**
	 * Bit flags stored together in UNRESTRICTION_FLAGS. setUnrestrictDetails writes them and
	 * getUnrestrictDetails decodes them, so a value of 5 means ACCOUNT_ENABLED and
	 * EXPIRATION_CHANGES are both set.
	 */
	public static final long ACCOUNT_ENABLED = 0x1;
	public static final long SMARTCARD_DISABLED = 0x2;
	public static final long EXPIRATION_CHANGES = 0x4;
	public static final long LOGGED_IN_CHANGES = 0x8;
	public static final Integer RESTRICTED_USER_REP_ID = 306;
	public static final String STALE_ACCOUNT_USERS = "StaleAccountUsers";
	public static final String SSP_STALE_ACCOUNT_UNRESTRICTION = "SSPStaleAccountUnrestriction";
	/**
	 * Order and names of the keys copied from each result row into the JSON objects returned by
	 * getUsers. Every key must also be a selected column of that query.
	 */
	public static String[] attrList = new String[]{"DISPLAY_NAME","SAM_ACCOUNT_NAME","EMAIL_ADDRESS","OU_NAME","REASON_FOR_RESTRICTION","OBJECT_GUID","STALE_ACCOUNT_ID"}; 
	/**
	 * Maps a restriction reason code, held as a string, to its resource-bundle key. It is used
	 * both to render REASON_FOR_RESTRICTION in listings and to label audit entries, so every
	 * reason code stored by addUserToRestrict needs an entry here.
	 */
	public static HashMap<String,String> accountType = new HashMap<String,String>(){{	
		put("301","adssp.admin.general.restrict_users.account_type.inactive_user");
		put("302","adssp.admin.general.restrict_users.account_type.disabled_user");
		put("303","adssp.admin.general.restrict_users.account_type.account_expired");
		put("304","adssp.admin.general.restrict_users.account_type.deleted_user");
		put("307","adssp.admin.general.restrict_users.account_type.service_account");
		put("308","adssp.admin.general.restrict_users.account_type.all_user");
		put("309","adssp.admin.general.restrict_users.account_type.smartcard_user");
	}};
	/**
	 * Acts as the whitelist for SORT_COLUMN in getUsers. Any requested column not in this list
	 * falls back to SAM_ACCOUNT_NAME.
	 */
	public static String[] quickSearchList = new String[]{"DISPLAY_NAME","SAM_ACCOUNT_NAME","EMAIL_ADDRESS","OU_NAME","REASON_FOR_RESTRICTION"};
	/**
	 * Keeps exactly one settings row per domain by deleting the existing row before inserting the
	 * new one. Any failure is logged with its cause and rethrown as a plain Exception whose
	 * message is SET_UNRESTRICTION_EXCEPTION.
	 */
	public static void setUnrestrictDetails(String domainName,Long flag,Long noOfDays) throws Exception{
		try{
			// The old row must be deleted first, or a second save would add another row for the
			// same domain and getRow would read only one of them.
			Criteria crit = new Criteria(Column.getColumn(SSP_STALE_ACCOUNT_UNRESTRICTION, "DOMAIN_NAME"), domainName, 0);
			CommonUtil.getPersistence().delete(crit);
			DataObject dO = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(SSP_STALE_ACCOUNT_UNRESTRICTION);
			row.set( "DOMAIN_NAME", domainName);
			row.set( "UNRESTRICTION_FLAGS", flag);
			row.set("USER_ACTIVE_LOGON_DAYS", noOfDays);
			dO.addRow(row);
			CommonUtil.getPersistence().add(dO);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception occured while setting Unrestriction settings",e);
			throw new Exception("SET_UNRESTRICTION_EXCEPTION");
		}		
	}
	
	/**
	 * Returns every flag as false and NO_OF_DAYS as 7 when the domain has no saved row. On any
	 * error the exception is logged and the object is returned with whatever keys were already
	 * put.
	 */
	public static JSONObject getUnrestrictDetails(String domName) throws Exception{
		JSONObject unrestrictionSettings = new JSONObject();
		try{
			Criteria crit = new Criteria(Column.getColumn(SSP_STALE_ACCOUNT_UNRESTRICTION, "DOMAIN_NAME"), domName, 0);
			DataObject dO = CommonUtil.getPersistence().get(SSP_STALE_ACCOUNT_UNRESTRICTION, crit);
			Long flags = 0L;
			Long noOfDays = 7L;
			if(!dO.isEmpty()){
				Row row = dO.getRow(SSP_STALE_ACCOUNT_UNRESTRICTION);
				flags = (Long)row.get("UNRESTRICTION_FLAGS");
				// A stored null day count falls back to the same default of 7 used when no row
				// exists.
				noOfDays = ((Long)row.get("USER_ACTIVE_LOGON_DAYS"))!=null?(Long)row.get("USER_ACTIVE_LOGON_DAYS"):7L;
			}
			// For example, flags 5 yields UNRESTRICTION_ENABLED true, ACCOUNT_ENABLED true,
			// SMART_CARD_USERS false, ACCOUNT_EXPIRY_CHANGED true and USER_LOGGED_IN false.
			unrestrictionSettings.put("UNRESTRICTION_ENABLED", (flags!=0));
			unrestrictionSettings.put("ACCOUNT_ENABLED", ((flags & ACCOUNT_ENABLED)!=0));
			unrestrictionSettings.put("SMART_CARD_USERS", ((flags & SMARTCARD_DISABLED)!=0));
			unrestrictionSettings.put("ACCOUNT_EXPIRY_CHANGED", ((flags & EXPIRATION_CHANGES)!=0));
			unrestrictionSettings.put("USER_LOGGED_IN", ((flags & LOGGED_IN_CHANGES)!=0));
			unrestrictionSettings.put("NO_OF_DAYS", noOfDays);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception occured while getting Unrestriction settings",e);
			e.printStackTrace();
		}
		return unrestrictionSettings;
	}
		
	/**
	 * Lists restricted users of one domain as JSON objects keyed by attrList. Results are paged by
	 * FROM_INDEX and RANGE (defaults 0 and 10) and sorted by a whitelisted column. On error it
	 * returns the rows collected so far.
	 */
	public static JSONArray getUsers(Boolean export, HttpServletRequest request, JSONObject requestObj) {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONArray resultList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			String usersTable = "ADSMUserGeneralDetails";
			String staleAccountTable = "StaleAccountUsers";
			String domainName = (String)requestObj.get("DOMAIN_NAME");
			int fromIndex = requestObj.optInt("FROM_INDEX", 0);
			int range = requestObj.optInt("RANGE", 10);
			String sortColumn = requestObj.optString("SORT_COLUMN", "SAM_ACCOUNT_NAME");
			// Keeps a client-supplied column name out of the sort clause. For example, SORT_COLUMN
			// "OBJECT_GUID" becomes SAM_ACCOUNT_NAME.
			if(!Arrays.asList(quickSearchList).contains(sortColumn))
				sortColumn = "SAM_ACCOUNT_NAME";
			Boolean sortAscending = requestObj.optBoolean("IS_ASCENDING", true);
			SelectQuery sq = new SelectQueryImpl(new Table(usersTable));
			Criteria criteria = new Criteria(new Column(usersTable, "DOMAIN_NAME"), domainName, 0);
			Join join = new Join(new Table(usersTable), new Table(staleAccountTable), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
			// Search filters are ignored for the UNRESTRICT_USERS action. getUsersCount applies
			// the same rule, so the listing and the count stay consistent.
			if(requestObj.has("SEARCH_CRITERIA") && !"UNRESTRICT_USERS".equals(requestObj.optString("ACTION")) ){
				criteria = criteria.and(getColumnSearchCriteria(requestObj, usersTable));
			}
			ArrayList ouList = new ArrayList();
			if (ouList != null && !ouList.isEmpty()) {
				Criteria c = getQueryCriteria(ouList, usersTable);
				criteria = criteria.and(c);
			}
  			sq.addSelectColumn(new Column(usersTable, "SAM_ACCOUNT_NAME"));
			sq.addSelectColumn(new Column(usersTable, "DISPLAY_NAME"));
			sq.addSelectColumn(new Column(usersTable, "EMAIL_ADDRESS"));
			sq.addSelectColumn(new Column(usersTable, "OU_NAME"));
			sq.addSelectColumn(new Column(usersTable, "OBJECT_GUID"));
			sq.addSelectColumn(new Column(staleAccountTable, "STALE_ACCOUNT_ID"));
			sq.addSelectColumn(new Column(staleAccountTable, "REASON_FOR_RESTRICTION"));
			sq.setCriteria(criteria);
			sq.addJoin(join);
			// The range is skipped for export or when FROM_INDEX is -1, so those calls return
			// every matching row.
			if(fromIndex!=-1 && !export)
				sq.setRange(new Range(fromIndex, range));
			sq.addSortColumn(new SortColumn(Column.getColumn(usersTable, sortColumn), sortAscending));
			RelationalAPI rapi = RelationalAPI.getInstance();
			logger.log(Level.INFO,"SELECT QUERY ::::::"+rapi.getSelectSQL(sq));
			connection = rapi.getConnection();
			dataSet = rapi.executeQuery(sq, connection);
			String[] attrList = RestrictUsersHandler.attrList; 
			while (dataSet.next()) {
				JSONObject resultTable = new JSONObject();
				for (int j = 0; j < attrList.length; j++) {
					// Null columns are shown as "-" rather than being left out, so every result
					// object carries all attrList keys.
					if (dataSet.getValue(attrList[j]) == null) {
						resultTable.put(attrList[j], "-");
					} else {
						String value = dataSet.getValue(attrList[j]).toString();
						// The stored reason code, for example 302, is turned into localized text
						// through accountType and the resource bundle.
						if(attrList[j].equals("REASON_FOR_RESTRICTION")){
							value = rb.getString(accountType.get(value));
						}
						resultTable.put(attrList[j], value);
					}
				}
				resultList.put(resultTable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the connection and data set are always
			// released.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return resultList;
	}
	/**
	 * Counts restricted users of the domain for paging alongside getUsers. It returns 0 if the
	 * query fails.
	 */
	public static int getUsersCount(HttpServletRequest request,JSONObject requestObj) {
		int count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			String domainName = requestObj.getString("DOMAIN_NAME");
			String usersTable = "ADSMUserGeneralDetails";
			String baseTable = "StaleAccountUsers";
			ArrayList ouList = new ArrayList();
			Criteria crit = new Criteria(new Column(usersTable, "DOMAIN_NAME"), domainName, 0);
			logger.log(Level.INFO,"Ou list is empty ::: "+ouList.isEmpty());
			if (!ouList.isEmpty()) {
				// A non-empty OU list replaces the domain criterion here instead of being ANDed
				// with it.
				crit = getQueryCriteria(ouList, usersTable);
			}
			SelectQueryImpl sq = new SelectQueryImpl(new Table(usersTable));
			Join join = new Join(new Table(usersTable), new Table(baseTable), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
			sq.addJoin(join);
			if(requestObj.has("SEARCH_CRITERIA") && !"UNRESTRICT_USERS".equals(requestObj.optString("ACTION"))){
				Criteria c = getColumnSearchCriteria(requestObj, usersTable);
				if(crit!=null)
					crit = crit.and(c);
				else
					crit = c;
			}
			sq.setCriteria(crit);
			Column col = new Column(baseTable, "OBJECT_GUID").count();
			sq.addSelectColumn(col);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO,"SELECT COUNT QUERY ::::::" + relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			// The count query yields a single row. Its first column is read, so the last value
			// read is the count.
			while (dataSet.next()) {
				count = (Integer) dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		logger.log(Level.INFO,"COUNT :::: "+count);
		return count;
	}
	/**
	 * Parses SEARCH_CRITERIA text such as "DISPLAY_NAME=jo||REASON_FOR_RESTRICTION=301" into
	 * criteria joined with AND. It returns null when there is no search string.
	 */
	public static Criteria getColumnSearchCriteria(JSONObject requestObj,String usersTable) {
		Criteria crit = null;
		try {
			String searchString = StringUtil.htmlUnescape(requestObj.optString("SEARCH_CRITERIA", null));
			if (searchString != null) {
				String searchKey = null;
				// StringTokenizer treats each '|' as a delimiter and merges runs of them, so a
				// single '|' also separates terms.
				StringTokenizer st = new StringTokenizer(searchString, "||");
				while (st.hasMoreTokens()) {
					String columnSearchStr = st.nextToken();
					// Only the text between the first and second '=' is used as the value. A term
					// with no '=' throws, and the catch then returns the criteria built before
					// that term.
					String[] keys = columnSearchStr.split("=");
					// The reason is matched as an integer on StaleAccountUsers because it lives in
					// that table. A non-numeric value throws NumberFormatException and ends
					// parsing the same way.
					if ("REASON_FOR_RESTRICTION".equalsIgnoreCase(keys[0])) {
						int reportId = Integer.parseInt(keys[1]);
						if(crit==null)
							crit = new Criteria(Column.getColumn(STALE_ACCOUNT_USERS, keys[0]),reportId, 0);	
						else
							crit = crit.and(new Criteria(Column.getColumn(STALE_ACCOUNT_USERS, keys[0]), reportId, 0));
					} 
					else {
						// Other keys name columns of usersTable and are matched against the typed
						// value wrapped in asterisks. For example, DISPLAY_NAME=jo is compared
						// with "*jo*".
						if(crit==null)
							crit = new Criteria(Column.getColumn(usersTable, keys[0]), "*" + keys[1] + "*", 2);
						else
							crit = crit.and(new Criteria(Column.getColumn(usersTable, keys[0]), "*" + keys[1] + "*", 2));
					}
				}
			logger.log(Level.INFO,"SEARCH STRING ::::::"+searchString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Deletes rows of tableName whose columnName is in the given list, limited to domainName only
	 * when critColumnName is non-empty. It then audits the list as unrestricted with no reason; an
	 * exception in the delete skips the audit.
	 */
	public static void deleteSelectedUsers(ArrayList list, String domainName,String tableName,String columnName,String critColumnName) {
		try {
			String[] users = (String[]) list.toArray(new String[list.size()]);
			Criteria aaaCriteria = new Criteria(Column.getColumn(tableName, columnName), users, 8, false);
			if(!critColumnName.equals(""))
				aaaCriteria = aaaCriteria.and(new Criteria(Column.getColumn(tableName, critColumnName), domainName, 0, false));	
			CommonUtil.getPersistence().delete(aaaCriteria);
			auditRestrictedUser(list, domainName,"adssp.layout.admin.license_man_unrestrict_users",-1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Resolves the GUIDs to users and forwards one bulk audit record through LogForwarderAPI. A
	 * reason of -1 adds no REASON_FOR_RESTRICTION; any other value must be a key of accountType,
	 * such as 302.
	 */
	public static void auditRestrictedUser(ArrayList selectedUsers,String domainName,String action,int reason){
		try{
			ArrayList userList = UserUtil.getUsersArrayFromGUID(selectedUsers, domainName);
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject jsonLog = AuditAPI.getInstance().setBulkAuditProps(domainName, userList.toString(), action, System.currentTimeMillis());
			if(reason!=-1){
				jsonLog.put("REASON_FOR_RESTRICTION",rb.getString(accountType.get(String.valueOf(reason))));
			}
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns a page of AaaLogin names, as plain strings, for the domain's login entries selected
	 * by getSearchCriteria. RANGE, IS_ASCENDING, SEARCH_CRITERIA and DOMAIN_NAME must all be
	 * present, or getInt/getString throws and an empty array is returned.
	 */
	public static JSONArray getDeletedUsers(String usersTable, JSONObject requestObj) {
		JSONArray deletedUserslist=new JSONArray();
		try {
			int range = requestObj.getInt("RANGE");
			Long fromIndex = requestObj.optLong("FROM_INDEX", 1);
			String ascending = requestObj.getString("IS_ASCENDING");
			String searchString = requestObj.getString("SEARCH_CRITERIA");
			String domainName = requestObj.getString("DOMAIN_NAME");
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join = new Join(new Table("AaaLogin"), new Table(usersTable), new String[] { "NAME" },
					new String[] { "SAM_ACCOUNT_NAME" }, 1);
			Criteria searchAndOucriteria=getSearchCriteria(searchString, usersTable, domainName);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(searchAndOucriteria);
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));
			selectQuery.setRange(new Range(fromIndex.intValue(), range));
			// Boolean.parseBoolean yields true only for "true", ignoring case. Any other
			// IS_ASCENDING text sorts descending.
			selectQuery.addSortColumn(new SortColumn((Column.getColumn("AaaLogin", "NAME")), Boolean.parseBoolean(ascending)));
			DataObject dO = CommonUtil.getPersistence().get(selectQuery);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO,"The query String : " + relAPI.getSelectSQL(selectQuery));
			if (!(dO.isEmpty())) {
				Iterator it = dO.getRows("AaaLogin");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String userName = (String) row.get("NAME");
					JSONObject deletedUser = new JSONObject();
					deletedUser.put("NAME", userName);
					deletedUserslist.put(userName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deletedUserslist;
	}
	/**
	 * Counts the same rows getDeletedUsers pages through, without a range. A missing
	 * SEARCH_CRITERIA becomes "", which getSearchCriteria treats as no search. Failures are caught
	 * here, so the method returns 0 instead of throwing.
	 */
	public static Integer getDeletedUsersCount(String usersTable, JSONObject requestObj) throws Exception {
		Integer count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join = new Join(new Table("AaaLogin"), new Table(usersTable), new String[] { "NAME" },
					new String[] { "SAM_ACCOUNT_NAME" }, 1);
			Criteria ouAndSearchCriteria=getSearchCriteria(requestObj.optString("SEARCH_CRITERIA"), usersTable, requestObj.getString("DOMAIN_NAME"));
			selectQuery.addJoin(join);
			selectQuery.setCriteria(ouAndSearchCriteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*").count());
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				count = (Integer) dataSet.getValue(1);
			}
			logger.log(Level.INFO,"The query String : "+relAPI.getSelectSQL(selectQuery));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return count;
	}
	/**
	 * Builds the base criteria for login entries and ANDs one AaaLogin column term per search
	 * token. Each value is wrapped in asterisks as in getColumnSearchCriteria, with column names
	 * taken from the search text.
	 */
	public static Criteria getSearchCriteria(String searchString, String usersTable,
			String domainName) {
		// Login entries without a matching user row, restricted to the domain
		Criteria searchCrit = new Criteria(Column.getColumn(usersTable, "SAM_ACCOUNT_NAME"), null, 0, false);
		searchCrit=searchCrit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
		try {
			// A null search string passes this check, throws in StringTokenizer and is caught, so
			// only the base criteria is returned.
			if(!"".equals(searchString)) {
				StringTokenizer st = new StringTokenizer(searchString, "||");
				while (st.hasMoreTokens()) {
					String param = st.nextToken();
					String[] arr = param.split("=");
						if(searchCrit!=null)
							searchCrit=searchCrit.and(new Criteria(Column.getColumn("AaaLogin", arr[0]), "*" + arr[1] + "*",
									2, false));
						else
							searchCrit = new Criteria(Column.getColumn("AaaLogin", arr[0]), "*" + arr[1] + "*", 2, false);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return searchCrit;
	}
	/**
	 * Finds the user-detail rows for the given GUIDs through the AaaLogin join, then deletes
	 * AaaLogin entries matching each row's SAM account name in domainName. It returns the input
	 * list unchanged.
	 */
	public static ArrayList deleteFromAaaLogin(ArrayList selectedUsers,String domainName) {
		try {
			String[] users = (String[]) selectedUsers.toArray(new String[selectedUsers.size()]);
			String userTN = "ADSMUserGeneralDetails";
			Criteria criteria = new Criteria(Column.getColumn(userTN, "OBJECT_GUID"), users, 8, false);
			Join join = new Join(new Table("AaaLogin"), new Table(userTN), new String[] { "NAME" },
					new String[] { "SAM_ACCOUNT_NAME" }, 2);
			SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn(userTN, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(userTN, "SAM_ACCOUNT_NAME"));
			selectQuery.setCriteria(criteria);
			selectQuery.addJoin(join);
			DataObject obj = CommonUtil.getPersistence().get(selectQuery);
			if(!obj.isEmpty()){
			// Iterates the ADSMUserGeneralDetails rows of the fetched object, because the SAM
			// account name used in each delete comes from that table.
			Iterator it = obj.getRows(userTN);
			while(it.hasNext()){
				Row r = (Row)it.next();
				String sAN = (String)r.get("SAM_ACCOUNT_NAME");
				Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), sAN, 0, false);
				c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
				CommonUtil.getPersistence().delete(c);
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selectedUsers;
	}
	/**
	 * Order matters: login and GS user entries are removed before the StaleAccountUsers rows are
	 * inserted, and the audit runs only after the insert. An exception stops the remaining steps
	 * without undoing the earlier deletes.
	 */
	public static void addUserToRestrict(ArrayList selectedUsers,String domainName,int reason) {
		try {
			deleteFromAaaLogin(selectedUsers,domainName);
			GSConfigHandler.deleteFromGSUsersTable(selectedUsers);
			DataObject dO = CommonUtil.getPersistence().constructDataObject();
			// Each GUID gets one row carrying the same reason code, which later maps through
			// accountType.
			for (int i = 0; i < selectedUsers.size(); i++) {
				Row row = new Row(STALE_ACCOUNT_USERS);
				row.set( "OBJECT_GUID", (String)selectedUsers.get(i));
				row.set( "REASON_FOR_RESTRICTION", reason);
				dO.addRow(row);
			}
			CommonUtil.getPersistenceLite().add(dO);
			auditRestrictedUser(selectedUsers, domainName,"adssp.layout.admin.license_man_restrict_users",reason);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * ORs one DN_STRING criterion per OU. For example, [A, B] gives crit(A) OR crit(B), and an
	 * empty list returns null.
	 */
	public static Criteria getQueryCriteria(ArrayList ouList,String usersTable) {
		Criteria crit = null;
		try {
			if (!ouList.isEmpty()) {
				for (int i = 0; i < ouList.size(); i++) {
					if (crit != null) {
						crit = crit.or(new Criteria(Column.getColumn(usersTable, "DN_STRING"), ouList.get(i), 11, false));
					} else {
						crit = new Criteria(Column.getColumn(usersTable, "DN_STRING"), ouList.get(i), 11, false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	/**
	 * Collects OBJECT_GUIDs from one report generation's results joined to user details. The
	 * criteria is narrowed by an optional search criteria and a criterion against the
	 * rejected-user list. Absent keys give null from the Hashtable and skip those steps.
	 */
	public static ArrayList getGeneratedUsers(Hashtable reportParams) {
		ArrayList guIdList = new ArrayList();
		try{
			Long generationId = (Long)reportParams.get("REPORT_GENERATION_ID");
			ArrayList rejectedUsers = (ArrayList)reportParams.get("REJECTED_USERS_LIST");
			Criteria searchCrit = (Criteria)reportParams.get("SEARCH_CRITERIA");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMUserReportResult"));
			sq.addSelectColumn(new Column(null, "*"));
			Join join = new Join(Table.getTable("ADSMUserReportResult"), Table.getTable("ADSMUserGeneralDetails"), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
			sq.addJoin(join);
			Criteria crit = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, 0,false);
			if(searchCrit!=null){
				crit= crit.and(searchCrit);
			}
			if(rejectedUsers!=null){
				crit = crit.and(new Criteria(Column.getColumn("ADSMUserReportResult", "OBJECT_GUID"), rejectedUsers.toArray(), 9));
			}
			sq.setCriteria(crit);
			DataObject dob = CommonUtil.getPersistence().get(sq);
			if(!dob.isEmpty()){
				Iterator it = dob.getRows("ADSMUserReportResult");
				while(it.hasNext()){
					Row r = (Row)it.next();
					guIdList.add(r.get("OBJECT_GUID"));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return guIdList;
	}
	public static JSONArray getColumnList() {
		JSONArray columnList = new JSONArray();
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// org.json accepts these unquoted keys and values, including the embedded spaces. The
			// REASON_FOR_RESTRICTION entry is marked as neither searchable nor sortable.
			columnList.put(new JSONObject("{ATTRIB_COLUMN_NAME:DISPLAY_NAME,ATTRIB_DISP_NAME:"+ ("DISPLAY NAME") +",SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
			columnList.put(new JSONObject("{ATTRIB_COLUMN_NAME:SAM_ACCOUNT_NAME,ATTRIB_DISP_NAME:"+ ("SAM ACCOUNT NAME") +",SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
			columnList.put(new JSONObject("{ATTRIB_COLUMN_NAME:EMAIL_ADDRESS,ATTRIB_DISP_NAME:"+ ("EMAIL ADDRESS") +",SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
			columnList.put(new JSONObject("{ATTRIB_COLUMN_NAME:OU_NAME,ATTRIB_DISP_NAME:"+ ("OU NAME") +",SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
			columnList.put(new JSONObject("{ATTRIB_COLUMN_NAME:REASON_FOR_RESTRICTION,ATTRIB_DISP_NAME:"+ ("REASON FOR RESTRICTION") +",SHOW_SEARCH:false,IS_SORT_AVAIL:false}"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}
	/**
	 * Loads every row of the named table, using a null criteria. It returns null if loading fails.
	 */
	public static DataObject getListOfColumns(String tableName) {
		DataObject dO = null;
		try {
			dO = CommonUtil.getPersistence().get(tableName, (Criteria)null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dO;	
	}
	
	/**
	 * Gathers the GUIDs of all restricted users in the domain matching the current OU and search
	 * filters, without paging. The request must carry an "ouList" attribute; otherwise isEmpty
	 * throws and an empty list is returned.
	 */
	public static ArrayList getUsersGuidList(HttpServletRequest request,JSONObject requestObj){
		ArrayList guidList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			String domainName = requestObj.getString("DOMAIN_NAME");
			String searchCriteria = request.getParameter("SEARCH_CRITERIA");
			String usersTable = "ADSMUserGeneralDetails";
			ArrayList ouList = (ArrayList)request.getAttribute("ouList");
			SelectQueryImpl sq = null;
			Criteria crit = new Criteria(new Column(usersTable, "DOMAIN_NAME"), domainName, 0);
			logger.log(Level.INFO,"OU list is Empty ::: "+ouList.isEmpty());
			if(!ouList.isEmpty()){
				crit = crit.and(getQueryCriteria(ouList, usersTable));
			}
			sq = new SelectQueryImpl(new Table(usersTable));
			Join join = new Join(new Table(usersTable), new Table(STALE_ACCOUNT_USERS), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
			sq.addJoin(join);
			// Whether to search is decided by the request parameter, but the criteria itself is
			// parsed from requestObj's SEARCH_CRITERIA.
			if(searchCriteria != null){
				Criteria c = getColumnSearchCriteria(requestObj, usersTable);
				crit = crit.and(c);
			}
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(STALE_ACCOUNT_USERS,"OBJECT_GUID"));
			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO,"SELECT QUERY ::::" + relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while(dataSet.next()){
				guidList.add(dataSet.getValue("OBJECT_GUID").toString());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return guidList;
	}
	
	/**
	 * Fetches the computer list from OUUtil and marks each entry IS_SELECTED by whether its
	 * OBJECT_GUID is in the session-held selection. getSelectedComputers updates that selection
	 * first.
	 */
	public static JSONObject getComputerList(HttpServletRequest request,JSONObject requestObj){
		JSONObject resultObj = new JSONObject();
		try{
			 resultObj = OUUtil.getComputerList(requestObj);
			 JSONArray compList = (JSONArray)resultObj.get("COMPUTER_LIST");
			 ArrayList selectedComputers = getSelectedComputers(request, requestObj);
			 if(selectedComputers!=null){
				 for(int i=0;i<compList.length();i++) {
					JSONObject computerDetails = (JSONObject)compList.get(i);
					computerDetails.put("IS_SELECTED", selectedComputers.contains(computerDetails.getString("OBJECT_GUID")));
					compList.put(i,computerDetails);
				 }
			 }
			 resultObj.put("COMPUTER_LIST", compList);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return resultObj;
	}
	
	public static ArrayList getSelectedComputers(HttpServletRequest request,JSONObject requestObj){
		// The selection persists across requests in the session, and a new list is used when none
		// is stored yet.
		ArrayList selectedComputers = request.getSession().getAttribute("SELECTED_COMPUTERS")!=null ? (ArrayList)request.getSession().getAttribute("SELECTED_COMPUTERS") :  new ArrayList();
		try{
			ArrayList currentlySelected = new ArrayList();
			String selectedComputer = requestObj.optString("SELECTED_COMPUTERS");
			// A non-empty SELECTED_COMPUTERS string adds its comma-separated GUIDs without
			// duplicates, so session [a] plus "b,a" becomes [a, b]. An empty or missing string
			// clears the selection to an empty list.
			if(!"".equals(selectedComputer)){
				StringTokenizer token = new StringTokenizer(selectedComputer,",");
				while(token.hasMoreTokens()){
					String objectGuid = (String)token.nextElement();
					currentlySelected.add(objectGuid);
					if(!selectedComputers.contains(objectGuid)){
						selectedComputers.add(objectGuid);
					}
				}
			}
			else{
				selectedComputers = new ArrayList();
			}
			// Stores the list back to the session, so the cleared or extended selection is what
			// the next request sees.
			request.getSession().setAttribute("SELECTED_COMPUTERS", selectedComputers);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return selectedComputers;
	}
	
	/**
	 * Turns the OU DNs mapped to this login and report into objects holding both the OU name and
	 * its DN, in the mapping's order.
	 */
	public static JSONArray setSelectedOus(long loginId,int reportId,String domainName){
		JSONArray selectedOuDetails = new JSONArray();
		try{
			ArrayList selectedOus = ReportHandler.getUserVsReportOUMapping(loginId, reportId, domainName);
			for(int i=0;i<selectedOus.size();i++){
				JSONObject selectedOu = new JSONObject();
				String ouName = ReportAttributeHandler.getInstance().getOUName(domainName, (String)selectedOus.get(i));
				selectedOu.put("OU_NAME", ouName);
				selectedOu.put("OU_DN_NAME", selectedOus.get(i));
				selectedOuDetails.put(selectedOu);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return selectedOuDetails;
	}
	/**
	 * Returns a copy of groupMembers with every DN found among restricted users removed. For
	 * example, [cn=a, cn=b] with cn=b restricted gives [cn=a]. The query has no domain criterion,
	 * and matching is exact string equality.
	 */
	public static ArrayList removeRestrictedUsersByDN(String[] groupMembers,String domainName) {
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList list = new ArrayList(Arrays.asList(groupMembers));
		try {
			RelationalAPI rapi = RelationalAPI.getInstance();
			connection = rapi.getConnection();
			ArrayList staleUsersList = new ArrayList();
			String usersTable = "ADSMUserGeneralDetails";
			SelectQuery selectQuery = new SelectQueryImpl(new Table(usersTable));
			selectQuery.addSelectColumn(Column.getColumn(usersTable, "DISTINGUISHED_NAME"));
			Join join = new Join(new Table(usersTable), new Table("StaleAccountUsers"), new String[] {"OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
			selectQuery.addJoin(join);
			dataSet = rapi.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				staleUsersList.add(dataSet.getString("DISTINGUISHED_NAME"));
			}
			// removeAll drops every occurrence of each restricted DN, and the caller's array is
			// left untouched because list is a separate copy.
			list.removeAll(staleUsersList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return list;
	}

}
