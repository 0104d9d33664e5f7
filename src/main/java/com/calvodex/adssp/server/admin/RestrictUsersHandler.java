/*
 * Keeps the per-domain list of restricted users and the settings for lifting restrictions. It also
 * handles the session and scheduler data used to pick computers and OUs. Restricting a user takes
 * several steps: the user's AaaLogin row is removed, the user is dropped from the GS users table,
 * a StaleAccountUsers row carrying a reason code is inserted, and an audit message is forwarded.
 * Listing, counting and bulk-selecting restricted users all inner-join ADSMUserGeneralDetails with
 * StaleAccountUsers on OBJECT_GUID. They share search strings of the form
 * "COLUMN=value||COLUMN=value" and the column IDs defined by getColumnList. Most methods catch
 * every exception, print it and return an empty or partly built result instead of failing.
 */
package com.calvodex.adssp.server.admin;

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
import com.adventnet.sym.adsm.common.server.mailalias.GSConfigHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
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
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestrictUsersHandler {

	private static Logger logger = Logger.getLogger(RestrictUsersHandler.class.getName());
	/**
	 * Bit masks OR-ed into the UNRESTRICTION_FLAGS column. Each is a distinct power of two, so one
	 * value can carry several conditions: ACCOUNT_ENABLED | LOGGED_IN_CHANGES is 9, and
	 * getUnrestrictDetails tests each bit on its own.
	 */
	public static final long ACCOUNT_ENABLED = 0x01;
	public static final long SMARTCARD_DISABLED = 0x02;
	public static final long EXPIRATION_CHANGES = 0x04;
	public static final long LOGGED_IN_CHANGES = 0x08;
	public static final Integer RESTRICTED_USER_REP_ID = 306;

	public static final String STALE_ACCOUNT_USERS = "StaleAccountUsers";
	public static final String SSP_STALE_ACCOUNT_UNRESTRICTION = "SSPStaleAccountUnrestriction";
	/**
	 * DISPLAY_NAME is the ATTRIB_COLUMN_NAME that getColumnList gives to ATTRIB_ID 1, so the
	 * default name and default ID point at the same column.
	 */
	public static final String RESTRICTED_USERS_DEFAULT_SORT_COLUMN_NAME = "DISPLAY_NAME";
	public static final int RESTRICTED_USERS_DEFAULT_SORT_COLUMN_ID = 1;
	
	/**
	 * The seven-argument getUsers declares a local list with this same name, so that method builds
	 * its own column list from the tables passed in rather than reading this field.
	 */
	public static String[] attrList = {"DISPLAY_NAME","SAM_ACCOUNT_NAME","EMAIL_ADDRESS","OU_NAME","REASON_FOR_RESTRICTION","OBJECT_GUID","STALE_ACCOUNT_ID"};

	/**
	 * Maps a restriction reason code, kept as a string key, to a resource-bundle key. getUsers and
	 * auditRestrictedUser turn the stored integer into a string before lookup, so stored value 302
	 * becomes "302" and then the disabled_user text.
	 */
	public static HashMap<String,String> accountType = new HashMap<String,String>() {{
		put("301","adssp.admin.general.restrict_users.account_type.inactive_user");
		put("302","adssp.admin.general.restrict_users.account_type.disabled_user");
		put("303","adssp.admin.general.restrict_users.account_type.account_expired");
		put("304","adssp.admin.general.restrict_users.account_type.deleted_user");
		put("307","adssp.admin.general.restrict_users.account_type.service_account");
		put("308","adssp.admin.general.restrict_users.account_type.all_user");
		put("309","adssp.admin.general.restrict_users.account_type.smartcard_user");
	}};

	/**
	 * Holds the same columns as attrList apart from OBJECT_GUID and STALE_ACCOUNT_ID.
	 */
	public static String[] quickSearchList = {"DISPLAY_NAME","SAM_ACCOUNT_NAME","EMAIL_ADDRESS","OU_NAME","REASON_FOR_RESTRICTION"};

	/**
	 * Keeps at most one settings row per domain by deleting any existing row for the domain before
	 * adding the new one; getUnrestrictDetails reads a single row and relies on this. Any failure
	 * is logged and rethrown as a plain Exception whose message is SET_UNRESTRICTION_EXCEPTION, so
	 * callers see only that code.
	 */
	public static void setUnrestrictDetails(String domainName, Long flag, Long noOfDays) throws Exception {
		try{
			Criteria crit = new Criteria(Column.getColumn("SSPStaleAccountUnrestriction", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);		
			CommonUtil.getPersistence().delete(crit);   

			DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
			Row row=new Row("SSPStaleAccountUnrestriction");
			row.set("DOMAIN_NAME", domainName);
			row.set("UNRESTRICTION_FLAGS", flag);
			// The day count is stored only when the logged-in bit is set. For flag 9, 9 & 8 = 8
			// and the days are saved; for flag 1, 1 & 8 = 0, the column stays unset and later
			// reads back as the default 7.
			if((flag & LOGGED_IN_CHANGES)== LOGGED_IN_CHANGES)
				row.set("USER_ACTIVE_LOGON_DAYS", noOfDays);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch(Exception e){
			logger.log(Level.INFO,"Exception occured while setting Unrestriction settings",e);
			throw new Exception("SET_UNRESTRICTION_EXCEPTION");
		}
	}

	/**
	 * Decodes the domain's stored flags into one boolean per bit. With no row, every boolean is
	 * false and NO_OF_DAYS is "7". Exceptions are swallowed, so a failed read returns whatever
	 * keys were already put.
	 */
	public static JSONObject getUnrestrictDetails(String domName) throws Exception {
		JSONObject unrestrictionSettings = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPStaleAccountUnrestriction", "DOMAIN_NAME"), domName, QueryConstants.EQUAL);

			DataObject dataObject = CommonUtil.getPersistence().get("SSPStaleAccountUnrestriction",crit);
			Long flags = 0l; Long noOfDays = 7l;
			if(!dataObject.isEmpty()){
				Row row = dataObject.getRow("SSPStaleAccountUnrestriction");
				flags = (Long)row.get("UNRESTRICTION_FLAGS");
				// A row saved without the logged-in bit has no day count, so the same default of 7
				// applies.
				noOfDays = row.get("USER_ACTIVE_LOGON_DAYS")!= null ? (Long)row.get("USER_ACTIVE_LOGON_DAYS") :7l;
			}
			// This is true whenever any bit is set, including bits with no named constant. For
			// example, flags 4 gives enabled true, ACCOUNT_EXPIRY_CHANGED true and the other three
			// false.
			unrestrictionSettings.put("UNRESTRICTION_ENABLED", flags != 0l);
			unrestrictionSettings.put("ACCOUNT_ENABLED", (flags & ACCOUNT_ENABLED) != 0);
			unrestrictionSettings.put("SMART_CARD_USERS", (flags & SMARTCARD_DISABLED) != 0);
			unrestrictionSettings.put("ACCOUNT_EXPIRY_CHANGED", (flags & EXPIRATION_CHANGES) != 0);
			unrestrictionSettings.put("USER_LOGGED_IN", (flags & LOGGED_IN_CHANGES) != 0);
			// The day count is returned as a string, not a number.
			unrestrictionSettings.put("NO_OF_DAYS", String.valueOf(noOfDays));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception occured while getting Unrestriction settings",e);
			e.printStackTrace();
		}
		return unrestrictionSettings;
	}
	
	/**
	 * Supplies the default columns for the restricted-user grid: five from the users table, plus
	 * the restriction ID and reason from StaleAccountUsers. It then delegates to the overload
	 * below. org.json reads the unquoted names in these array literals as strings.
	 */
	public static JSONArray getUsers(Boolean export, HttpServletRequest request, JSONObject requestObj) {
		JSONArray resultList = new JSONArray();
		try {
			JSONObject selectedTables = new JSONObject();
			selectedTables.put("ADSMUserGeneralDetails", new JSONArray("[SAM_ACCOUNT_NAME,DISPLAY_NAME,EMAIL_ADDRESS,OU_NAME,OBJECT_GUID]"));
			selectedTables.put(STALE_ACCOUNT_USERS, new JSONArray("[STALE_ACCOUNT_ID,REASON_FOR_RESTRICTION]"));
			resultList = getUsers(export, request, requestObj, selectedTables);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Builds one paged, sorted query over users joined to StaleAccountUsers, filtered by domain
	 * and optional search. Each result row becomes a JSON object keyed by column name. On any
	 * exception the rows gathered so far are returned, and the connection and data set are closed
	 * in finally.
	 */
	public static JSONArray getUsers(Boolean export, HttpServletRequest request, JSONObject requestObj, JSONObject selectedTables){
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONArray resultList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {	
			
			java.lang.String usersTable = "ADSMUserGeneralDetails";		
			java.lang.String staleAccountTable = "StaleAccountUsers";		

			// DOMAIN_NAME is required: get throws when it is absent, and the catch then yields an
			// empty array.
			String domainName = (String)requestObj.get("DOMAIN_NAME");
			// A first page starts at index 0 with 25 rows unless the request says otherwise.
			int fromIndex = requestObj.optInt("FROM_INDEX", 0);
			int range = requestObj.optInt("RANGE", 25);
			
			// The attribute ID arrives as a string and is mapped through getSortColumnName, so "3"
			// sorts by EMAIL_ADDRESS. A missing or empty ID falls back to DISPLAY_NAME. A
			// non-numeric ID throws and leaves an empty result.
			String sortColumn = requestObj.has("SORT_COLUMN_ATTRIB_ID") && !requestObj.getString("SORT_COLUMN_ATTRIB_ID").equals("") ? getSortColumnName(Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID"))) : RESTRICTED_USERS_DEFAULT_SORT_COLUMN_NAME;
			Boolean sortAscending = requestObj.optBoolean("IS_ASCENDING", true);
			

			SelectQuery sq = new SelectQueryImpl(new Table(usersTable));
			Criteria criteria = new Criteria(new Column(usersTable,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			// Using an inner join means only users that have a StaleAccountUsers row, that is,
			// restricted users, are returned.
			Join join = new Join(new Table(usersTable),new Table(staleAccountTable),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
			
			//Read search criteria
			if(requestObj.has("SEARCH_CRITERIA") && !"UNRESTRICT_USERS".equals(requestObj.optString("ACTION"))){
				criteria = criteria.and(getColumnSearchCriteria(requestObj, usersTable));
			}
			
			ArrayList ouList =new ArrayList();	//Always empty, so no OU filter is applied
			
			if (ouList!=null && !ouList.isEmpty()){
				Criteria c = getQueryCriteria(ouList, usersTable);
				criteria = criteria.and(c);
			}
			
			
			// Column names are gathered in the same order they are selected and are later read
			// back from the data set by name alone. Column names across the selected tables must
			// therefore be distinct.
			ArrayList<String> attrList = new ArrayList();
						
			// org.json returns null for an object with no keys, so an empty selectedTables makes
			// the loop throw and the method return an empty array.
			String[] tableNames = JSONObject.getNames(selectedTables);
			for(String tableName : tableNames)
			{
				JSONArray columns = selectedTables.getJSONArray(tableName);
				for(int i=0;i<columns.length();i++)
				{
					attrList.add(columns.getString(i));
					sq.addSelectColumn(new Column(tableName, columns.getString(i)));
				}
			}
			
			sq.setCriteria(criteria);
			sq.addJoin(join);
			
			// Exports skip paging and get every matching row. A FROM_INDEX of -1 does the same for
			// a normal request.
			if(fromIndex != -1 && !export)
			{
				sq.setRange(new Range(fromIndex, range));
			}
			
			// The sort column is always qualified with the users table, whichever ID was chosen.
			sq.addSortColumn(new SortColumn(Column.getColumn(usersTable, sortColumn), sortAscending));

			RelationalAPI rapi=RelationalAPI.getInstance();
			logger.log(Level.INFO,"SELECT QUERY ::::::" + rapi.getSelectSQL(sq));

			connection=rapi.getConnection();
			dataSet=rapi.executeQuery(sq,connection);

			while(dataSet.next()){
				JSONObject resultTable = new JSONObject();
				for(int j=0;j<attrList.size();j++)
				{
					// Null database values are shown as "-" rather than left out, so every row
					// object has every key.
					if(dataSet.getValue(attrList.get(j)) ==null)
					{
						resultTable.put(attrList.get(j), "-");
					}else{
						String value = dataSet.getValue(attrList.get(j)).toString();
						// The stored reason code is replaced with localized text, so 303 is shown
						// as the account_expired message rather than the number.
						if(attrList.get(j).equals("REASON_FOR_RESTRICTION"))
						{
							value = rb.getString(accountType.get(value));
						}
						resultTable.put(attrList.get(j),value);
					}
				}
				resultList.put(resultTable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection,dataSet);
		}
		return resultList;
	}
	
	/**
	 * Counts the same join and filters that getUsers pages through, including the rule of ignoring
	 * search for UNRESTRICT_USERS, so the total matches the list. Returns 0 on any failure.
	 */
	public static int getUsersCount(HttpServletRequest request, JSONObject requestObj){
		int count = 0;
		Connection connection = null;
		DataSet dataSet =  null;
		try {
			String domainName = requestObj.getString("DOMAIN_NAME");
			
			java.lang.String usersTable = "ADSMUserGeneralDetails";		
			java.lang.String baseTable = "StaleAccountUsers";		

			// This list is created empty, so the OU branch below is not taken and only the domain
			// filter applies.
			ArrayList ouList = new ArrayList();
			Criteria crit = new Criteria(new Column(usersTable,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			logger.log(Level.INFO,"Ou list is empty ::: " + ouList.isEmpty());
			if(!(ouList.isEmpty())){
				crit=getQueryCriteria(ouList, usersTable);
			}
			
			SelectQueryImpl sq = new SelectQueryImpl(new Table(usersTable));
			Join join = new Join(new Table(usersTable), new Table(baseTable), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			
			if(requestObj.has("SEARCH_CRITERIA") && !"UNRESTRICT_USERS".equals(requestObj.optString("ACTION"))){
				Criteria c = getColumnSearchCriteria(requestObj, usersTable);
				// Search terms are combined with the domain filter rather than replacing it.
				if (crit!=null){
					crit=crit.and(c);
				}else{
					crit=c;
				}
			}
			
			sq.setCriteria(crit);

			// Counts matching StaleAccountUsers GUIDs. The query yields one row, so the loop
			// leaves count holding its first-column value.
			Column col = new Column(baseTable, "OBJECT_GUID").count();
			sq.addSelectColumn(col);
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			
			logger.log(Level.INFO,"SELECT COUNT QUERY ::::::" + relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			
			while(dataSet.next()){
				count = (Integer)dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection,dataSet);
		}
		logger.log(Level.INFO,"COUNT :::: " + count);
		return  count;
	}

	/**
	 * Parses SEARCH_CRITERIA into AND-ed filters and returns null when that key is absent. For
	 * example, "DISPLAY_NAME=jo||REASON_FOR_RESTRICTION=302" gives DISPLAY_NAME contains "jo" AND
	 * reason = 302. A token without "=" throws on keys[1], and the criteria built before it are
	 * returned.
	 */
	public static Criteria getColumnSearchCriteria(JSONObject requestObj, String usersTable){
		Criteria crit = null;
		try {
			String searchString = requestObj.optString("SEARCH_CRITERIA", null);

			if(searchString != null){
				String searchKey =null;
				// StringTokenizer treats each '|' as a delimiter, so "||" separates terms, but a
				// single '|' inside a value also splits it.
				StringTokenizer st = new StringTokenizer(searchString,"||");
				while (st.hasMoreTokens()) {
					String columnSearchStr = st.nextToken();

					// A plain split on "=" cuts a value at its next "=": "OU_NAME=a=b" searches
					// for "a" only.
					String[] keys = columnSearchStr.split("=");
					
					// The reason column lives in StaleAccountUsers and holds integer codes, so it
					// is matched exactly; a non-numeric value throws and ends parsing.
					if(keys[0].equalsIgnoreCase("REASON_FOR_RESTRICTION"))
					{
						int reportId = Integer.parseInt(keys[1]);
						if(crit == null){
							crit = new Criteria(Column.getColumn("StaleAccountUsers", keys[0]), reportId, QueryConstants.EQUAL);
						}
						else{
							crit=crit.and(new Criteria(Column.getColumn("StaleAccountUsers", keys[0]), reportId, QueryConstants.EQUAL));	
						}
					}else{
						if(crit == null){
							// All other keys become a CONTAINS match on the users-table column,
							// using the escaped value.
							crit = new Criteria(Column.getColumn(usersTable, keys[0]), QueryUtil.mickeyCriteriaEscape(keys[1]), QueryConstants.CONTAINS,false);
						}
						else{
							crit=crit.and(new Criteria(Column.getColumn(usersTable, keys[0]), QueryUtil.mickeyCriteriaEscape(keys[1]), QueryConstants.CONTAINS,false));	
						}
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
	 * Deletes rows of the given table whose columnName is in the list, optionally also requiring
	 * critColumnName to equal the domain, then audits an unrestrict. The list must hold Strings
	 * for the array cast. The audit has no reason (-1) and runs only if the delete did not throw.
	 */
	public static void deleteSelectedUsers(ArrayList list, String domainName, String tableName, String columnName, String critColumnName){
		try{
			
			String[] users = (String[])list.toArray(new String[list.size()]);
			
			Criteria aaaCriteria = new Criteria(Column.getColumn(tableName, columnName), users, QueryConstants.IN,false);
			// An empty critColumnName deletes across all domains.
			if(!(critColumnName.equals("")))
				aaaCriteria = aaaCriteria.and(new Criteria(Column.getColumn(tableName, critColumnName), domainName, QueryConstants.EQUAL,false));

			CommonUtil.getPersistenceLite().delete(aaaCriteria);
			
			auditRestrictedUser(list,domainName,"adssp.layout.admin.license_man_unrestrict_users",-1);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes AaaLogin entries in the domain that have no matching SAM_ACCOUNT_NAME in the
	 * domain's user table. Names in rejectedList are spared. It works in two steps: select the
	 * orphaned names, then delete them by name and domain.
	 */
	public static void deleteAllUnOwnedLicenses(ArrayList rejectedList,String domainName){
		Connection connection = null;
		DataSet dataSet = null;
		try{
			String tableName = "AaaLogin";
			String colName = "NAME";
			String usersTable = DomainUtil.getDomainUserTableName(domainName);
			String critCol = "SAM_ACCOUNT_NAME";
			ArrayList list = new ArrayList();
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, colName));
			sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
			sq.addSelectColumn(Column.getColumn(usersTable,critCol));
			Join join = new Join(Table.getTable(tableName),Table.getTable(usersTable),new String[]{colName},new String[]{critCol}, Join.LEFT_JOIN);

			// After the left join, an EQUAL null test on the user-table column keeps only logins
			// with no user row.
			Criteria crit = new Criteria(Column.getColumn(usersTable, critCol), null, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			
			if(rejectedList != null && rejectedList.size() > 0)
			{
				// The rejected names are excluded from selection, so the delete below never
				// touches them.
				crit = crit.and(new Criteria(Column.getColumn(tableName, colName), rejectedList.toArray(), QueryConstants.NOT_IN));
			}
			sq.setCriteria(crit);
			sq.addJoin(join);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO,"The SELECT QUERY ::: "+relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);

			while(dataSet.next()){
				list.add((String)dataSet.getValue(colName));
			}
			Criteria delCrit = new Criteria(Column.getColumn(tableName, colName), list.toArray(),QueryConstants.IN);
			delCrit = delCrit.and(new Criteria(Column.getColumn(tableName, "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			CommonUtil.getPersistenceLite().delete(delCrit);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
	}
	
	/**
	 * Resolves the GUIDs to users, builds one bulk audit record for the action and forwards it. A
	 * reason of -1 omits the reason field; any other value must be a key of accountType, such as
	 * 302.
	 */
	public static void auditRestrictedUser(ArrayList selectedUsers, String domainName, String action, int reason){
		try{
			ArrayList userList = UserUtil.getUsersArrayFromGUID(selectedUsers,domainName);
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject jsonLog =  AuditAPI.getInstance().setBulkAuditProps(domainName,userList.toString(),action,System.currentTimeMillis());
			
			if(reason != -1)
				jsonLog.put("REASON_FOR_RESTRICTION", rb.getString(accountType.get(String.valueOf(reason))));
			
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
			} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pages through AaaLogin names in the domain that have no row in the given user table, using
	 * getSearchCriteria, sorted by NAME. Each name is returned as SAM_ACCOUNT_NAME. RANGE,
	 * IS_ASCENDING, SEARCH_CRITERIA and DOMAIN_NAME are required, and a missing one yields an
	 * empty array.
	 */
	public static JSONArray getDeletedUsers(String usersTable,JSONObject requestObj, boolean allRows){

		JSONArray deletedUserslist = new JSONArray();
		try{
			int range = requestObj.getInt("RANGE");
			// Unlike getUsers, the default start index here is 1.
			Long fromIndex = requestObj.optLong("FROM_INDEX", 1);
			// The value is read with Boolean.parseBoolean, so only "true" in any case sorts
			// ascending; anything else sorts descending.
			String ascending = requestObj.getString("IS_ASCENDING");
			String searchString = requestObj.getString("SEARCH_CRITERIA");
			String domainName = requestObj.getString("DOMAIN_NAME");
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join = new Join(new Table("AaaLogin"), new Table(usersTable), new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, Join.LEFT_JOIN);
			Criteria searchAndOucriteria = getSearchCriteria(searchString, usersTable, domainName);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(searchAndOucriteria);
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));
			if(!allRows)
			{
				// allRows skips paging so every matching name is returned.
				selectQuery.setRange(new Range(fromIndex.intValue(), range));
			}
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"),Boolean.parseBoolean(ascending)));

			DataObject dO = CommonUtil.getPersistenceLite().get(selectQuery);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO,"The query String : "+relAPI.getSelectSQL(selectQuery));

			if(!(dO.isEmpty())){
				Iterator it =dO.getRows("AaaLogin");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String userName = (String)row.get("NAME");
					JSONObject deletedUser = new JSONObject();
					deletedUser.put("SAM_ACCOUNT_NAME", userName);
					deletedUserslist.put(deletedUser);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return deletedUserslist;
	}

	/**
	 * Counts rows with the same join and criteria as getDeletedUsers so the two stay consistent.
	 * All exceptions are caught despite the throws clause, giving 0.
	 */
	public static Integer getDeletedUsersCount(String usersTable,JSONObject requestObj)throws Exception{
		Integer count = 0;
		Connection connection = null;
		DataSet dataSet =  null;
		try{
			
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join = new Join(new Table("AaaLogin"), new Table(usersTable), new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, Join.LEFT_JOIN);
			// optString turns a missing search into "", which getSearchCriteria treats as no name
			// filter.
			Criteria ouAndSearchCriteria = getSearchCriteria(requestObj.optString("SEARCH_CRITERIA"), usersTable,requestObj.getString("DOMAIN_NAME"));
			
			selectQuery.addJoin(join);		
			selectQuery.setCriteria(ouAndSearchCriteria);
                        // This counts all joined rows, COUNT(*), rather than a single column.
                        selectQuery.addSelectColumn(Column.getColumn(null, "*").count());

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			while(dataSet.next()){
				count = (Integer)dataSet.getValue(1);
			}
			logger.log(Level.INFO,"The query String : "+relAPI.getSelectSQL(selectQuery));

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return count;
	}
	
	/**
	 * Starts from "no user-table row" AND the AaaLogin domain, then ANDs a NAME LIKE "*value*" for
	 * each "key=value" token, ignoring the key. "SAM_ACCOUNT_NAME=adm" gives NAME LIKE *adm*. A
	 * null search makes the tokenizer throw, and the base criteria are returned.
	 */
	public static Criteria getSearchCriteria(String searchString,String usersTable, String domainName){
		Criteria searchCrit = new Criteria(Column.getColumn(usersTable, "SAM_ACCOUNT_NAME"),null,QueryConstants.EQUAL,false); 
		searchCrit = searchCrit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false));
		try{
			if(!("".equals(searchString))){
				StringTokenizer st=new StringTokenizer(searchString,"||");
				while (st.hasMoreTokens()) {
					String param = st.nextToken();

					String [] arr = param.split("=");
					// searchCrit is non-null from its first line, so each term is AND-ed onto it.
					if(searchCrit!=null){
						searchCrit=searchCrit.and(new Criteria(Column.getColumn("AaaLogin", "NAME"),"*"+arr[1]+"*",QueryConstants.LIKE,false));
					}else{
						searchCrit=new Criteria(Column.getColumn("AaaLogin", "NAME"),"*"+arr[1]+"*",QueryConstants.LIKE,false);
					}					
				}		
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return searchCrit;
	}
	
	/**
	 * Looks up the SAM_ACCOUNT_NAME of each given GUID through an inner join with AaaLogin. It
	 * then deletes AaaLogin rows with that name in the domain, one delete per user row. The input
	 * list is returned unchanged, and failures are swallowed.
	 */
	public static ArrayList deleteFromAaaLogin(ArrayList selectedUsers,String domainName){
		try{
			String[] users = (String[])selectedUsers.toArray(new String[selectedUsers.size()]);
			String userTN = "ADSMUserGeneralDetails";

			Criteria criteria = new Criteria(Column.getColumn(userTN, "OBJECT_GUID"),users,QueryConstants.IN,false);
			Join join = new Join(new Table("AaaLogin"),new Table(userTN),new String[]{"NAME"},new String[]{"SAM_ACCOUNT_NAME"},Join.INNER_JOIN);
			SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn(userTN, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(userTN, "SAM_ACCOUNT_NAME"));
			selectQuery.setCriteria(criteria);
			selectQuery.addJoin(join);
			DataObject obj = CommonUtil.getPersistenceLite().get(selectQuery);
			if(!(obj.isEmpty())){
				// Rows are read from the users table in the result, because that table holds the
				// name used for the delete.
				Iterator it =obj.getRows(userTN);
				while(it.hasNext()){
					Row r = (Row)it.next();
					String sAN = (String)r.get("SAM_ACCOUNT_NAME");
					Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), sAN, QueryConstants.EQUAL, false);
					c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
					CommonUtil.getPersistenceLite().delete(c);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return selectedUsers;
	}
	
	
	/**
	 * Order: remove logins, remove from the GS users table, insert one StaleAccountUsers row per
	 * GUID with the same reason, then audit. deleteFromAaaLogin catches its own errors, so the
	 * insert still runs if login removal fails. An exception anywhere else skips the remaining
	 * steps, including the audit.
	 */
	public static void addUserToRestrict(ArrayList selectedUsers,String domainName,int reason){
		try{
			deleteFromAaaLogin(selectedUsers,domainName);
			GSConfigHandler.deleteFromGSUsersTable(selectedUsers);

			DataObject dataObject=CommonUtil.getPersistence().constructDataObject();	 
			for (int i = 0; i < selectedUsers.size(); i++) {
				Row row=new Row("StaleAccountUsers");		
				row.set("OBJECT_GUID", (String)selectedUsers.get(i));
				row.set("REASON_FOR_RESTRICTION", reason);
				dataObject.addRow(row);
			}	
			CommonUtil.getPersistenceLite().add(dataObject);
			auditRestrictedUser(selectedUsers,domainName,"adssp.layout.admin.license_man_restrict_users",reason);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * ORs one DN_STRING ENDS_WITH test per OU, so two OUs match users under either one. An empty
	 * list returns null.
	 */
	public static Criteria getQueryCriteria(ArrayList ouList, String usersTable) {
		Criteria crit=null;
		try{
			if (! ouList.isEmpty()){
				for (int i=0;i<ouList.size();i++){
					if (crit!=null){
						crit=crit.or(new Criteria(Column.getColumn(usersTable, "DN_STRING"), ouList.get(i), QueryConstants.ENDS_WITH,false));
					}else{
						crit=new Criteria(Column.getColumn(usersTable, "DN_STRING"), ouList.get(i), QueryConstants.ENDS_WITH,false);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Returns the GUIDs from a report run's results that have matching user details. It optionally
	 * narrows them with a ready-made Criteria and drops GUIDs in REJECTED_USERS_LIST. Missing
	 * optional keys simply add no filter.
	 */
	public static ArrayList getGeneratedUsers(Hashtable reportParams){
		ArrayList guIdList = new ArrayList();
		try{
			Long generationId = (Long)reportParams.get("REPORT_GENERATION_ID");
			ArrayList rejectedUsers = (ArrayList)reportParams.get("REJECTED_USERS_LIST");
			Criteria searchCrit = (Criteria)reportParams.get("SEARCH_CRITERIA");
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMUserReportResult"));
			sq.addSelectColumn(new Column(null,"*"));
			Join join = new Join(Table.getTable("ADSMUserReportResult"), Table.getTable("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			
			Criteria crit = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"),generationId, QueryConstants.EQUAL,false);

			if(searchCrit != null)
				crit = crit.and(searchCrit);
			if(rejectedUsers != null)
				crit = crit.and(new Criteria(Column.getColumn("ADSMUserReportResult", "OBJECT_GUID"),rejectedUsers.toArray(), QueryConstants.NOT_IN)); 
			
			sq.setCriteria(crit);
			
			DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMUserReportResult");
				while(it.hasNext()){
					Row r = (Row)it.next();	
					guIdList.add(r.get("OBJECT_GUID"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return guIdList;
	}
	
	/**
	 * Defines the five grid columns with ATTRIB_IDs 1 to 5. getSortColumnName and
	 * setSearchCriteriaInColumnList both match on these IDs. ATTRIB_DISP_NAME holds resource keys,
	 * and only the reason column has sorting turned off.
	 */
	public static JSONArray getColumnList(){

		JSONArray columnList = new JSONArray();
		try {
			ResourceBundleMgr.getInstance().getBundle();
			columnList.put(new JSONObject("{ATTRIB_ID:1,ATTRIB_COLUMN_NAME:DISPLAY_NAME,ATTRIB_DISP_NAME:adssp.reports.common.text.display_name_txt,SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
			columnList.put(new JSONObject("{ATTRIB_ID:2,ATTRIB_COLUMN_NAME:SAM_ACCOUNT_NAME,ATTRIB_DISP_NAME:adssp.reports.common.text.sam_name,SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
			columnList.put(new JSONObject("{ATTRIB_ID:3,ATTRIB_COLUMN_NAME:EMAIL_ADDRESS,ATTRIB_DISP_NAME:adssp.xml.actiondetails.e_mail,SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
			columnList.put(new JSONObject("{ATTRIB_ID:4,ATTRIB_COLUMN_NAME:OU_NAME,ATTRIB_DISP_NAME:adssp.xml.attributedetails.ouName,SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
			columnList.put(new JSONObject("{ATTRIB_ID:5,ATTRIB_COLUMN_NAME:REASON_FOR_RESTRICTION,ATTRIB_DISP_NAME:adssp.xml.attributedetails.reason,SHOW_SEARCH:true,IS_SORT_AVAIL:false}"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return columnList;
	}
		
	/**
	 * Fetches every row of the named table, since the criteria are null, and returns null if the
	 * read fails.
	 */
	public static DataObject getListOfColumns(String tableName){
		DataObject dataObject =null;
		try{
			dataObject = CommonUtil.getPersistence().get(tableName, (Criteria)null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return dataObject;
	}

	/**
	 * Returns the GUIDs of every restricted user in the domain matching the search, unpaged.
	 * SEARCH_CRITERIA is required: getString throws when it is missing and an empty list comes
	 * back. Search is applied for every action.
	 */
	public static ArrayList getUsersGuidList(HttpServletRequest request, JSONObject requestObj){
		ArrayList guidList = new ArrayList();
		Connection connection = null;
		DataSet dataSet =  null;
		try
		{
			String domainName = requestObj.getString("DOMAIN_NAME");
			String searchCriteria = requestObj.getString("SEARCH_CRITERIA");
			String usersTable = "ADSMUserGeneralDetails";
			
			ArrayList ouList = new ArrayList();
			
			SelectQueryImpl sq = null;
			Criteria crit = new Criteria(new Column(usersTable,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			logger.log(Level.INFO,"OU list is Empty ::: "+ouList.isEmpty());
			if(!(ouList.isEmpty())){ 
				crit=crit.and(getQueryCriteria(ouList, usersTable));
			}
			sq = new SelectQueryImpl(new Table(usersTable));
			Join join = new Join(new Table(usersTable), new Table("StaleAccountUsers"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
			sq.addJoin(join);

			if(searchCriteria != null){
				Criteria c = getColumnSearchCriteria(requestObj, usersTable);
				crit=crit.and(c);
			}
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"));

			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO,"SELECT QUERY ::::"+relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);

			while(dataSet.next()){
				guidList.add(dataSet.getValue("OBJECT_GUID").toString());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection,dataSet);
		}
		return guidList;
	}

	/**
	 * Takes the computer list from OUUtil and marks each entry's IS_SELECTED by whether its GUID
	 * is in the session's SELECTED_COMPUTERS. Without that session list, entries are returned
	 * unmarked.
	 */
	public static JSONObject getComputerList(HttpServletRequest request, JSONObject requestObj) {
		JSONObject resultObj = new JSONObject();
		try {
			resultObj = OUUtil.getComputerList(requestObj);
			
			JSONArray compList = (JSONArray)resultObj.get("COMPUTER_LIST");
			ArrayList selectedComputers = (ArrayList)request.getSession().getAttribute("SELECTED_COMPUTERS");
			if(selectedComputers != null)
			{
				for (int i = 0; i < compList.length(); i++) {
					JSONObject computerDetails = (JSONObject)compList.get(i);
					computerDetails.put("IS_SELECTED", selectedComputers.contains(computerDetails.getString("OBJECT_GUID")));
					compList.put(i, computerDetails);
				}
			}
			resultObj.put("COMPUTER_LIST", compList);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultObj;
	}

	/**
	 * Keeps two session lists in step across pages. Each GUID selected in this request joins the
	 * selected list and leaves the rejected list. Each rejected GUID not also selected in this
	 * request joins the rejected list and leaves the selected list. With SELECTED "a,b" and
	 * REJECTED "b,c", the selected list ends holding a and b, and c moves to rejected.
	 */
	public static void checkAndSetSelectedComputers(HttpServletRequest request, JSONObject requestObj){
		try{

			ArrayList<String> rejectedComputers = (request.getSession().getAttribute("REJECTED_COMPUTERS") != null) ? (ArrayList<String>)request.getSession().getAttribute("REJECTED_COMPUTERS") : new ArrayList<String>();
			ArrayList<String> selectedComputers = (request.getSession().getAttribute("SELECTED_COMPUTERS") != null) ? (ArrayList<String>)request.getSession().getAttribute("SELECTED_COMPUTERS") : new ArrayList<String>();
			ArrayList<String> currentlySelected = new ArrayList<String>();

			String selectedCompGuids = requestObj.optString("SELECTED_COMPUTERS");

			int index=-1;
			// optString returns "" for a missing key, so the empty check is what skips parsing.
			if (selectedCompGuids!=null && !("".equals(selectedCompGuids)) ){			
				StringTokenizer token = new StringTokenizer(selectedCompGuids,",");
				while (token.hasMoreTokens()) {
					String objectGuid = (String) token.nextElement();
					currentlySelected.add(objectGuid);
					if(! selectedComputers.contains(objectGuid))
						selectedComputers.add(objectGuid);
					// The contains checks keep both lists free of duplicates, so removing the
					// first index found is enough.
					index = rejectedComputers.indexOf(objectGuid);
					if(index!=-1)
					{
						rejectedComputers.remove(index);
					}
				}
			}
			String rejectedCompGuids = requestObj.optString("REJECTED_COMPUTERS");
			if(!"".equals(rejectedCompGuids)){
				StringTokenizer token = new StringTokenizer(rejectedCompGuids, ",");
				while(token.hasMoreTokens()){
					String objectGuid = (String)token.nextElement();
					// A GUID both selected and rejected in one request stays selected.
					if(!currentlySelected.contains(objectGuid))
					{
						if(!rejectedComputers.contains(objectGuid))
							rejectedComputers.add(objectGuid);
						if(selectedComputers.contains(objectGuid))
						{
							// objectGuid is a String, so this calls remove(Object) rather than
							// remove by index.
							selectedComputers.remove(objectGuid);
						}
					}
				}
			}
			request.getSession().setAttribute("REJECTED_COMPUTERS", rejectedComputers);
			request.getSession().setAttribute("SELECTED_COMPUTERS", selectedComputers);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the request's comma-separated GUIDs to the session's selected list, leaving the
	 * rejected list alone. It returns the same list object that is stored in the session.
	 */
	public static ArrayList getSelectedComputers(HttpServletRequest request, JSONObject requestObj) {
		ArrayList selectedComputers = (request.getSession().getAttribute("SELECTED_COMPUTERS") != null) ? (ArrayList)request.getSession().getAttribute("SELECTED_COMPUTERS") : new ArrayList();

		try {
			ArrayList currentlySelected = new ArrayList();
			String selectedComputer = requestObj.optString("SELECTED_COMPUTERS");
			if(!"".equals(selectedComputer)){

				StringTokenizer token = new StringTokenizer(selectedComputer,",");
				while (token.hasMoreTokens()) {
					String objectGuid = (String)token.nextElement();
					currentlySelected.add(objectGuid);
					if(!selectedComputers.contains(objectGuid)){
						selectedComputers.add(objectGuid);
					}
				}
			}
			request.getSession().setAttribute("SELECTED_COMPUTERS", selectedComputers);
		}catch(Exception e){
			e.printStackTrace();
		}
		return selectedComputers;
	}
	
	/**
	 * For each scheduled domain, fetches details for the GUIDs listed under DOMAIN_VS_COMPUTERS,
	 * or uses an empty array when the domain has none. Writes the per-domain map into the
	 * scheduler object and returns it. Entries must be ArrayList objects; anything else fails the
	 * cast and ends the loop early.
	 */
	public static JSONObject updateSelectedComputers(JSONObject restrictScheduler) {
		JSONObject selectedComputers=new JSONObject();
		try{
			JSONArray scheduledDomains = restrictScheduler.getJSONArray("SCHEDULED_DOMAINS");
			JSONObject domainVsComputers = restrictScheduler.getJSONObject("DOMAIN_VS_COMPUTERS");
			
			for(int i=0;i<scheduledDomains.length();i++)
			{
				String domainName= (String)scheduledDomains.get(i);
				
				JSONArray selectedCompProps = new JSONArray();
				ArrayList selectedCompList = new ArrayList();
				if(domainVsComputers.has(domainName))
				{
					ArrayList<String> tempList = (ArrayList)domainVsComputers.get(domainName);
					String[] guidsList = new String[tempList.size()];
					guidsList = tempList.toArray(guidsList);
					
					selectedCompProps = OUUtil.getSelectedComputers(domainName, guidsList);
				}
				selectedComputers.put(domainName, selectedCompProps);
			}
			restrictScheduler.put("SELECTED_COMPUTERS_PROPS", selectedComputers);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return selectedComputers;
	}

	/**
	 * For each configured domain, reads the OU DNs mapped to this login and report. It turns each
	 * into a NAME plus DISTINGUISHED_NAME object, keyed by domain name.
	 */
	public static JSONObject setSelectedOus(long loginId, int reportId, JSONArray configuredDomains){
		JSONObject selectedOuDetails=new JSONObject();
		try {

			for(int i=0;i<configuredDomains.length();i++)
			{
				JSONObject domainProps = (JSONObject)configuredDomains.get(i);

				String domainName= domainProps.getString("DOMAIN_NAME");
				JSONArray selectedOus = new JSONArray();
				ArrayList selectedOuList = ReportHandler.getUserVsReportOUMapping(loginId, reportId, domainName);

				for(int j = 0 ;j < selectedOuList.size() ;j++){
					JSONObject selectedOu = new JSONObject();
					String ouName=StringUtil.getNameFromDN((String)selectedOuList.get(j));
					selectedOu.put("NAME", ouName);
					selectedOu.put("DISTINGUISHED_NAME",selectedOuList.get(j));
					selectedOus.put(selectedOu);
				}
				selectedOuDetails.put(domainName, selectedOus);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return selectedOuDetails;
	}

	/**
	 * Returns a copy of the group members without the DN of any user that has a StaleAccountUsers
	 * row. The query selects restricted users from all domains. Matching is exact string equality,
	 * so members [A, B] with restricted [B] give [A]. On failure the full copy is returned.
	 */
	public static ArrayList removeRestrictedUsersByDN(String[] groupMembers, String domainName) {
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList list = new ArrayList(Arrays.asList(groupMembers));
		try{
			RelationalAPI rapi=RelationalAPI.getInstance(); 
			connection=rapi.getConnection();
			ArrayList staleUsersList = new ArrayList();
			String usersTable = "ADSMUserGeneralDetails";
			SelectQuery selectQuery = new SelectQueryImpl(new Table(usersTable));
			selectQuery.addSelectColumn(Column.getColumn(usersTable, "DISTINGUISHED_NAME"));
			Join join = new Join(new Table(usersTable),new Table(STALE_ACCOUNT_USERS), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			dataSet = rapi.executeQuery(selectQuery, connection);
			while(dataSet.next()){
				staleUsersList.add(dataSet.getString("DISTINGUISHED_NAME"));
			}
			list.removeAll(staleUsersList);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection,dataSet);
		}
		return list;
	}
	
	/**
	 * Copies each search term onto its grid column as SEARCH_STRING. A term's key may be the
	 * column name or "SEARCH_" plus the ATTRIB_ID, compared ignoring case. For example,
	 * "SEARCH_2=jo" sets "jo" on SAM_ACCOUNT_NAME.
	 */
	public static void setSearchCriteriaInColumnList(String searchString, JSONArray columnList) throws JSONException{
		try{
			if(searchString!=null && searchString.length()>0){
				// Unlike the StringTokenizer parsing above, this splits only on the literal "||",
				// so a single '|' stays inside the value.
				String[] splittedStr = searchString.split(Pattern.quote("||"));
				for(String param: splittedStr)
				{
					// The limit of 2 keeps later "=" signs in the value. A term with no "=" throws
					// on arr[1], and the remaining terms are skipped.
					String[] arr = param.split("=",2);
					for(int i=0;i<(columnList.length());i++){
						JSONObject column = (JSONObject)columnList.get(i);
						if(column.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase(arr[0]) || ("SEARCH_" + column.optString("ATTRIB_ID")).equalsIgnoreCase(arr[0]))
						{
							column.put("SEARCH_STRING", arr[1]);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Like updateSelectedComputers, but for OUs: each scheduled domain gets a list of NAME and
	 * DISTINGUISHED_NAME objects built from DOMAIN_VS_OUS, or an empty list if it has none. The
	 * map is stored under SELECTED_OUS. Nothing is returned, so callers read the result from the
	 * object they passed in.
	 */
	public static void updateSelectedOUs(JSONObject restrictScheduler) {
		try {
			JSONObject selectedOuDetails=new JSONObject();
			JSONArray scheduledDomains = restrictScheduler.getJSONArray("SCHEDULED_DOMAINS");
			JSONObject domainVsOUs = restrictScheduler.getJSONObject("DOMAIN_VS_OUS");
			
			for(int i=0;i<scheduledDomains.length();i++)
			{
				String domainName= (String)scheduledDomains.get(i);
				JSONArray selectedOus = new JSONArray();
				ArrayList selectedOuList = new ArrayList();
				if(domainVsOUs.has(domainName))
				{
					selectedOuList = (ArrayList)domainVsOUs.get(domainName);

					for(int j = 0 ;j < selectedOuList.size() ;j++){
						JSONObject selectedOu = new JSONObject();
						String ouName=StringUtil.getNameFromDN((String)selectedOuList.get(j));
						selectedOu.put("NAME", ouName);
						selectedOu.put("DISTINGUISHED_NAME",selectedOuList.get(j));
						selectedOus.put(selectedOu);
					}
				}
				selectedOuDetails.put(domainName, selectedOus);
			}
			restrictScheduler.put("SELECTED_OUS", selectedOuDetails);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Scans getColumnList for the matching ATTRIB_ID and returns its column name. ID 4 gives
	 * OU_NAME. An unknown ID such as 9, or any parsing failure, gives DISPLAY_NAME.
	 */
	public static String getSortColumnName(int sortColAttId) {
            
            try {
                JSONArray restrictedColList = getColumnList();
                for (int i = 0; i < restrictedColList.length(); i++) {
                    if (Integer.parseInt(restrictedColList.getJSONObject(i).getString("ATTRIB_ID")) == sortColAttId) {
                        return restrictedColList.getJSONObject(i).getString("ATTRIB_COLUMN_NAME");
                    }
                }
                return RESTRICTED_USERS_DEFAULT_SORT_COLUMN_NAME;
            } catch (Exception e) {
                e.printStackTrace();
                return RESTRICTED_USERS_DEFAULT_SORT_COLUMN_NAME;
            }
	}
}
