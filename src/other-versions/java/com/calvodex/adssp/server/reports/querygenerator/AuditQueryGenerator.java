/*
 * Builds SQL text for the user-attempts and notification-delivery audit reports, and for audit
 * count queries, across the live audit table plus every lookup table listed in SSPMETATABLE rows
 * returned by the metadata query for the requested time range. The union builders emit one SELECT
 * per table, joined by UNION ALL, and append the same filter clause and quick-search clause to
 * each. Filter clauses come from JSON filter objects translated by generateFilterQuery. The
 * database name read from persistence configuration chooses ILIKE on postgres and the LIKE escape
 * syntax. Paging and sorting are added afterwards as raw LIMIT/offset and ORDER BY text, while
 * getResetUnlockCount runs criteria queries directly and returns a row count.
 */
package com.calvodex.adssp.server.reports.querygenerator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.api.QueryGenerator;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.OUUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no instance state; every method builds its result from its arguments, persistence lookups
 * and the configured database name.
 */
public class AuditQueryGenerator implements QueryGenerator{
	/**
	 * Method to get the query from the GUI input parameters
	 * @param action report type, Ex : USER_ATTEMPTS
	 * @throws Exception any exception
	 */
	public String generateQuery(String action, JSONObject inputParams) throws Exception {
		// Only a case-insensitive USER_ATTEMPTS picks the user-attempts union; every other action,
		// including an unknown one, gets the notification-delivery union.
		String sqlQuery = "USER_ATTEMPTS".equalsIgnoreCase(action) ? getUserAttemptsAuditUnionQuery(inputParams) : getNotifyAuditUnionQuery(inputParams);
		return sqlQuery;
	}

	/**
	 * return a sql query for the navigation from the input query
	 * @param query input query
	 * @param numOfObjects number of objects to fetch
	 * @param startIndex initial index of the object
	 * @param sortColumn sort column
	 */
	public String getNavigationQuery(String query, int numOfObjects, int startIndex, String sortColumn) {
		// Appends paging to the finished union text, so it must be called after any ORDER BY; for
		// example 25 objects from index 50 adds " LIMIT 25 offset 50".
		return query + " LIMIT " + numOfObjects + " offset " + startIndex;
	}

	/**
	 * Accepts only letters, digits, underscore and dot, so "USERS.SAM_ACCOUNT_NAME" passes while
	 * "NAME desc" or anything quoted fails. Filter columns, quick-search columns and sort columns
	 * must all pass this check before they are placed into SQL.
	 */
	private static boolean isSqlIdentifier(String name){
		return name.matches("[A-Za-z0-9_.]+");
	}
		
	/**
	 * no previous attempt query for audit reports, returns null
	 */	
	public String getPreviousAttemptQuery(Properties props, String attemtpId){
		return null;
	}
	
	/**
	 * return a query move and rename from old table and to the new table
	 * @param oldTableName old table name
	 * @param newTableName new table name
	 */
	public String moveOrRenameQuery(String oldTableName, String newTableName){
		// Concatenates both names as given; for example ("A", "B") gives "ALTER TABLE A RENAME
		// B;".
		return "ALTER TABLE " + oldTableName + " RENAME " + newTableName + ";";
	}
	
	/**
	 * no status message for audit reports
	 */
	public void getStatusMessage(String isPreviousAttempt, Map mapFramedStatusMsg, String attemptType, JSONObject jsonPageEvent){		
	}
	
	/**
	 * method to get the sorted export query for the report
	 * @param action report type
	 * @param hashTableArgument report input parameters
	 * @return String, null on failure
	 */	
	public String exportAuditQuery(String action, JSONObject hashTableArgument) {
		String sqlQuery = null;
		try {
			Object ascending;
			String sortColumn;
			// Builds the same union that generateQuery would, then adds sorting; a union builder
			// wraps its failures in RuntimeException, which is caught below.
			sqlQuery = "USER_ATTEMPTS".equalsIgnoreCase(action) ? getUserAttemptsAuditUnionQuery(hashTableArgument) : getNotifyAuditUnionQuery(hashTableArgument);
			// A missing ASCENDING key sorts descending; a value that is not a Boolean throws
			// ClassCastException and the method returns null.
			ascending = hashTableArgument.get("ASCENDING");
			// getString throws when SORT_COLUMN is absent, so a request without a sort column also
			// ends in a null result.
			sortColumn = hashTableArgument.getString("SORT_COLUMN");
			sqlQuery = addSortColumn(sqlQuery, sortColumn, ascending != null ? ((Boolean) ascending).booleanValue() : false);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return sqlQuery;
	}
	
	public String getUserAttemptsAuditUnionQuery(JSONObject inputHash){
		StringBuffer unionQuery = new StringBuffer();
		try{
			// Both times arrive as strings of epoch values and are parsed once, then used for both
			// the metadata lookup and every TIME BETWEEN clause.
			long fromTime = Long.valueOf(inputHash.getString("FROM_TIME")), toTime = Long.valueOf(inputHash.getString("TO_TIME"));
			// SEARCH_STRING is read with getString here, so a request without it fails, whereas
			// the notification builder treats it as optional.
			String filters = inputHash.optString("FILTER_ARRAY"), searchString = inputHash.getString("SEARCH_STRING");
			String baseTable = "SSPUserAttemptsAudit";
			String filterAndSearchCrit = "";
			// An absent or empty FILTER_ARRAY leaves the filter clause empty; otherwise it is
			// parsed from its JSON text and turned into one " AND (...)" clause shared by every
			// subquery.
			if(!filters.equalsIgnoreCase("")){
				JSONArray filterArray = new JSONArray(new JSONTokener(filters));
				filterAndSearchCrit = auditUserAttemptsFilter(filterArray, baseTable);
			}
			// Each SSPMETATABLE row names a lookup table for this base table and time range; these
			// tables are queried before the live table.
			DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
			// The selected column list is looked up by the upper-cased base table name and reused
			// for every table in the union, so all parts yield the same column shape.
			String[] colList = (String[]) AuditMgmtUtil.getInstance().getColList(baseTable.toUpperCase());
			if(!dataObject.isEmpty()){
				Iterator itr = dataObject.getRows("SSPMETATABLE");
				while(itr.hasNext()){
					Row row = (Row) itr.next();
					String lookUpTableName =  (String) row.get("LOOKUP_TABLENAME");
					// The separator goes only between parts, so when no table qualifies the method
					// returns an empty string.
					if(unionQuery.length() > 0){unionQuery.append(" UNION ALL ");}
					unionQuery.append(getUserAttemptsSubQuery(lookUpTableName, colList, fromTime, toTime)).append(filterAndSearchCrit).append(quickSearchQuery(searchString, lookUpTableName));
				}
			}
			// The live table is appended last and only if it exists.
			if(ReportUtil.isAuditTableExist(baseTable)){
				if(unionQuery.length() > 0){unionQuery.append(" UNION ALL ");}
				unionQuery.append(getUserAttemptsSubQuery(baseTable, colList, fromTime, toTime)).append(filterAndSearchCrit).append(quickSearchQuery(searchString, baseTable));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// Any failure, including an unparsable time, escapes as an unchecked exception instead
			// of returning partial SQL.
			throw new RuntimeException(e);
		}
		return unionQuery.toString();
	}
	
	public String getNotifyAuditUnionQuery(JSONObject inputHash){
		StringBuffer unionQuery = new StringBuffer();
		try{
			long fromTime = Long.valueOf(inputHash.getString("FROM_TIME")), toTime = Long.valueOf(inputHash.getString("TO_TIME"));
			// These keys are read with optString, which gives an empty string rather than failing
			// when a key is absent.
			String filters = inputHash.optString("FILTER_ARRAY"), searchString = inputHash.optString("SEARCH_STRING"), domainName = inputHash.optString("DOMAIN_NAME");
			JSONArray ouArray = inputHash.optJSONArray("OULIST");
			ArrayList ouList = new ArrayList();
			// The OU list is used only when OULIST is a non-empty array; OUUtil.getParentOUs turns
			// it into the names matched against DN_STRING.
			if(ouArray != null && ouArray.length() > 0){
				ouList = OUUtil.getParentOUs(ouArray);
			}
			String criteria = "";
			boolean isSSPSTEMAILAUDIT = false;
			// The flag decides whether SSPSTEMailAudit tables join the union: true when there are
			// no filters, an empty filter array, no filter on the notification-type column, or a
			// filter on that column whose value is one of the four expiry notification keys listed
			// below.
			if(!filters.equalsIgnoreCase("")){
				JSONArray filterArray = new JSONArray(new JSONTokener(filters));
				if(filterArray != null && filterArray.length() > 0){
					boolean isNotificationTypeInFilter = false;
					for(int i=0;i<filterArray.length();i++){
						JSONObject filter = filterArray.getJSONObject(i);
						// Only filters on the column at NOTIFY_UI_COLUMNS[2] can switch the extra
						// tables off; a type filter with any other value leaves the flag false.
						if(filter.optString("COLUMN_NAME").equalsIgnoreCase(AuditMgmtUtil.NOTIFY_UI_COLUMNS[2])){
							isNotificationTypeInFilter = true;
							switch(filter.optString("FILTER_VALUE")){
								case"adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton": 
								case"adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton":
								case"adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton":
								case "adssp.reports.audit_report.notification_delivery_report.account_expired_notification": 
									isSSPSTEMAILAUDIT = true;
								break;
							}
						}
					}
					if(isNotificationTypeInFilter == false){
						isSSPSTEMAILAUDIT = true;	
					}
				}
				else{
					isSSPSTEMAILAUDIT = true;
				}
				// The same criteria are built for both kinds of table, so a filter that names a
				// column missing from one table still reaches that table's subquery.
				criteria = auditNotifyFilter(filterArray);
			}
			else{
				isSSPSTEMAILAUDIT = true;
			}
			// The computed flag is written back into the caller's input object, which the caller
			// can read after this call.
			inputHash.put("isSSPSTEMAILAUDIT", isSSPSTEMAILAUDIT);
			// SSPNotificationAudit tables come first: each lookup table from the metadata query,
			// then the live table if it exists.
			DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));
			if(!dataObject.isEmpty()){
				Iterator itr = dataObject.getRows("SSPMETATABLE");
				while(itr.hasNext()){
					Row row = (Row) itr.next();
					String lookUpTableName =  (String) row.get("LOOKUP_TABLENAME");
					if(unionQuery.length() > 0){unionQuery.append(" UNION ALL ");}
					unionQuery.append(getNotifySubQuery(lookUpTableName, domainName, ouList, fromTime, toTime)).append(criteria).append(quickSearchQuery(searchString, lookUpTableName));
				}
			}
			if(ReportUtil.isAuditTableExist("SSPNotificationAudit")){
				if(unionQuery.length() > 0){unionQuery.append(" UNION ALL ");}
				unionQuery.append(getNotifySubQuery("SSPNotificationAudit", domainName, ouList, fromTime, toTime)).append(criteria).append(quickSearchQuery(searchString, "SSPNotificationAudit"));
			}
			// Tables for SSPSTEMailAudit follow in the same order and use the same subquery shape,
			// criteria and quick search.
			if(isSSPSTEMAILAUDIT){
				DataObject backUpObj = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPSTEMailAudit"));
				if(!backUpObj.isEmpty()){
					Iterator Itr = backUpObj.getRows("SSPMETATABLE");
					while(Itr.hasNext()){
						Row row = (Row) Itr.next();
						String lookUpTableName =  (String) row.get("LOOKUP_TABLENAME");
						if(unionQuery.length() > 0){unionQuery.append(" UNION ALL ");}
						unionQuery.append(getNotifySubQuery(lookUpTableName, domainName, ouList, fromTime, toTime)).append(criteria).append(quickSearchQuery(searchString, lookUpTableName));
					}
				}
				if(ReportUtil.isAuditTableExist("SSPSTEMailAudit")){
					if(unionQuery.length() > 0){unionQuery.append(" UNION ALL ");}
					unionQuery.append(getNotifySubQuery("SSPSTEMailAudit", domainName, ouList, fromTime, toTime)).append(criteria).append(quickSearchQuery(searchString, "SSPSTEMailAudit"));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return unionQuery.toString();
	}
	
	/**
	 * Turns one filter object into a clause fragment, or "" when COLUMN_NAME, QUERY_CONSTANT or
	 * the trimmed FILTER_VALUE is empty or the column fails the identifier check. For example
	 * COLUMN_NAME STATUS, QUERY_CONSTANT "0" and FILTER_VALUE "1" at position 0 give "STATUS =
	 * '1'"; at position 1 with FILTER_CONDITION "1" it becomes " OR STATUS = '1'".
	 */
	private String generateFilterQuery(JSONObject filter, String tableName, String dbServerName, int j){
		String partialQuery = "";
		String filterColumnName = filter.optString("COLUMN_NAME"), filterCriteria = filter.optString("QUERY_CONSTANT"), filterValue = filter.optString("FILTER_VALUE").trim(), filterCondition = filter.optString("FILTER_CONDITION");
		if(!filterColumnName.equals("") && !filterValue.equals("") && !filterCriteria.equals("") && isSqlIdentifier(filterColumnName)){
			// The joining word comes from this filter's own FILTER_CONDITION (0 means AND, any
			// other number OR) and is skipped for the first filter, j == 0. A skipped first filter
			// still leaves the second one with its leading operator.
			if(!filterCondition.equals("") && j != 0){
				partialQuery = partialQuery + (Integer.parseInt(filterCondition) == 0 ? " AND " : " OR ");
			}
			// NAME is redirected to the SAM_ACCOUNT_NAME column of the USERS alias, which the
			// notification subquery joins in.
			if(filterColumnName.equalsIgnoreCase("NAME")){
				filterColumnName = "USERS.SAM_ACCOUNT_NAME";
			}
			String criteriaString = "";
			int tempFilterCriteria = Integer.parseInt(filterCriteria);
			// A "failure" filter on ERROR_MESSAGE is rewritten against the success key with the
			// operator flipped, so equals failure becomes "!= success" and not-equals becomes "=
			// success"; other operators keep their code.
			if(filterColumnName.equalsIgnoreCase("ERROR_MESSAGE") && filterValue.equalsIgnoreCase("adssp.common.text.failure")){
				if(tempFilterCriteria == 0) tempFilterCriteria = 1; else if(tempFilterCriteria == 1) tempFilterCriteria = 0;
				filterValue = "adssp.common.text.success";
			}
			boolean specialFilterFlag = false;
			// Operator codes: 0 =, 1 !=, 2/12 contains, 3/13 does not contain, 4 >=, 5 >, 6 <=, 7
			// <, 8 IN, 9 NOT IN, 10 starts with, 11 ends with; any other code adds no clause. A
			// non-numeric code makes Integer.parseInt throw, and the exception reaches the calling
			// filter builder.
			switch (tempFilterCriteria) {
				case 0 : 					 criteriaString = " = "; break;
				case 1 : 					 criteriaString = " != "; break;
				// The pattern codes embed the escaped value in the operator text themselves and
				// set the flag so the value is not appended a second time; postgres gets ILIKE so
				// the match ignores case.
				case 2 : case 12: 			 criteriaString = dbServerName.equalsIgnoreCase("postgres") ? " ILIKE " : " LIKE "; criteriaString = criteriaString + "'%" + QueryUtil.criteriaEscape(filterValue) + "%'"; specialFilterFlag = true; break;
				case 3 : case 13: 			 criteriaString = dbServerName.equalsIgnoreCase("postgres") ? " NOT ILIKE " : " NOT LIKE "; criteriaString = criteriaString + "'%" + QueryUtil.criteriaEscape(filterValue) + "%'"; specialFilterFlag = true; break;
				case 4 :  					criteriaString = " >= "; break;
				case 5 : 					criteriaString = " > "; break;
				case 6 : 					criteriaString = " <= "; break;
				case 7 : 					criteriaString = " < "; break;
				case 8 : case 9 : 
					// A comma-separated value becomes a quoted list, for example "a,b" with code 8
					// gives " IN ('a','b') ".
					String[] values = filterValue.split(",");
					if(tempFilterCriteria == 8){
						criteriaString = " IN (";
					}else{
						criteriaString = " NOT IN (";	
					}
					for(int i=0;i<values.length-1;i++){
						criteriaString = criteriaString + "'" + QueryUtil.criteriaEscape(values[i]) + "',";
					}
					if(values.length > 0){
						criteriaString = criteriaString + "'" + QueryUtil.criteriaEscape(values[values.length-1]) + "'";
					}
					criteriaString = criteriaString + ") ";
					specialFilterFlag = true;
					break;
				case 10 : criteriaString = dbServerName.equalsIgnoreCase("postgres") ? " ILIKE " : " LIKE "; criteriaString = criteriaString + "'" + QueryUtil.criteriaEscape(filterValue) + "%'"; specialFilterFlag = true; break;
				case 11 : criteriaString = dbServerName.equalsIgnoreCase("postgres") ? " ILIKE " : " LIKE "; criteriaString = criteriaString + "'%" + QueryUtil.criteriaEscape(filterValue) + "'"; specialFilterFlag = true; break;
				default : criteriaString = ""; break;
			}
			if(!criteriaString.equals("")){
				if(specialFilterFlag){
					partialQuery = partialQuery + filterColumnName + criteriaString ;
				}
				else{
					// Plain comparisons quote the value and double any single quote, so O'Neil
					// becomes 'O''Neil'.
					partialQuery = partialQuery + (filterColumnName + criteriaString + "'" + filterValue.replace("'", "''") + "'"); 
				}
			}
		}
		return partialQuery;
	}
	
	/**
	 * Combines every filter with generateFilterQuery and wraps a non-empty result as " AND (...)"
	 * so it can follow a WHERE clause directly.
	 */
	private String auditUserAttemptsFilter(JSONArray filterArray, String tableName) {
		String query = "";
		try {
			String userAttemptsQuery = "";
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			for (int i=0; i<filterArray.length(); i++) {
				JSONObject eachFilter = (JSONObject) filterArray.getJSONObject(i);
				String filterColumnName = eachFilter.optString("COLUMN_NAME"), filterValue = eachFilter.optString("FILTER_VALUE");
				// The user-attempts tables are filtered on STATUS rather than ERROR_MESSAGE: a
				// failure value becomes 0 and anything else 1. The filter object is changed in
				// place before it is translated.
				if(filterColumnName.equalsIgnoreCase("ERROR_MESSAGE")){
					eachFilter.put("COLUMN_NAME", "STATUS");
					eachFilter.put("FILTER_VALUE", filterValue.equalsIgnoreCase("adssp.common.text.failure") ? 0 : 1);
				}
				userAttemptsQuery = userAttemptsQuery + generateFilterQuery(eachFilter, tableName, dbServerName, i);
			}
			// The clause is assigned only after the whole loop, so an exception in any filter
			// leaves the method returning "".
			if(!userAttemptsQuery.equals("")){
				query = " AND ("+ userAttemptsQuery + ")";				
			}
		}
		catch (Exception e) {
		  	e.printStackTrace();
		}
		return query;
	}
	
	/**
	 * Selects AUDIT_ID plus the shared column list from one table with an inclusive TIME range;
	 * the trailing space lets the filter and search text follow directly.
	 */
	private String getUserAttemptsSubQuery(String baseTable, String[] colList, long fromTime, long toTime){
		StringBuffer sql = null;
		try{
			sql = new StringBuffer("SELECT AUDIT_ID");
			for(int i=0;i<colList.length;i++){sql.append(", ").append(colList[i]);}
			sql.append(" FROM ").append(baseTable).append(" WHERE TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" ");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return sql.toString();
	}
	
	/**
	 * Selects the same seven table-qualified columns from every notification table so that the
	 * UNION ALL parts line up, and the qualification keeps them apart from the joined USERS
	 * columns.
	 */
	private String getNotifySubQuery(String baseTable, String domainName, ArrayList ouList, long fromTime, long toTime){
		StringBuffer sql = null;
		try{
			sql = new StringBuffer("SELECT ").append(baseTable).append(".AUDIT_ID, ").append(baseTable).append(".DOMAIN_NAME, ").append(baseTable).append(".ERROR_MESSAGE, ").append(baseTable).append(".TIME, ").append(baseTable).append(".NOTIFICATION_TYPE, ").append(baseTable).append(".ACTION_NAME, ").append(baseTable).append(".NAME FROM ").append(baseTable);
			// With a domain, rows must match a user in that domain's user table, aliased USERS,
			// and carry either the domain name or an empty DOMAIN_NAME.
			if(domainName != null){
				String domainTableName = DomainUtil.getDomainUserTableName(domainName);
				sql = sql.append(" INNER JOIN ").append(domainTableName).append(" USERS ON " + baseTable + ".NAME = USERS.SAM_ACCOUNT_NAME");
				sql = sql.append(" WHERE (" + baseTable + ".DOMAIN_NAME = '").append(domainName.replace("'", "''")).append("'").append(" OR ").append(baseTable).append(".DOMAIN_NAME='')");
				if(ouList != null){
					int size = ouList.size();				    	
					String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
					// Each OU adds a suffix match on DN_STRING, joined by OR inside one
					// parenthesis; for OUs A and B the text is " AND ( DN_STRING like '%A' OR
					// DN_STRING like '%B')", with an escape clause before the closing parenthesis
					// on mysql and mssql.
					for(int i=0;i<size;i++){
						String ouName = (String) ouList.get(i);
						if(ouName != null){
							if(i == 0){
								sql.append(" AND (");
							}							
							if("mysql".equalsIgnoreCase(dbServerName)){
								// mysql uses its own escaping for the OU name, matching the
								// doubled backslash given as its escape character below.
								sql = sql.append(" DN_STRING like '%").append(QueryUtil.mySqlCritEscape(ouName)).append("'");
							}
							else{
								sql = sql.append(" DN_STRING like '%").append(QueryUtil.criteriaEscape(ouName)).append("'");
							}
		
							if(i != size-1){
								sql.append(" OR ");
							}
							else{									
								if("mysql".equalsIgnoreCase(dbServerName)){
									sql = sql.append(" escape '\\\\'");
								}
								else if("mssql".equalsIgnoreCase(dbServerName)){
									sql = sql.append(" escape '\\'");
								}
								sql.append(")");
							}
						}
					}
				}
				// Both branches end ready for one more condition, so the unqualified TIME range is
				// always the last WHERE condition.
				sql = sql.append(" AND ");								
			}
			else{
				sql.append(" WHERE ");
			}
			sql = sql.append("TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return sql.toString();
	}	
	
	/**
	 * Reads "COLUMN=value" pairs separated by a literal "||", each adding " AND table.column LIKE
	 * '%value%'". For example "NAME=jo" on postgres gives " AND USERS.SAM_ACCOUNT_NAME ILIKE
	 * '%jo%'".
	 */
	public String quickSearchQuery(String searchString, String baseTable) {
		String selectQuery = "";
		String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
		String LIKE = dbServerName.equalsIgnoreCase("postgres") ? "ILIKE" : "LIKE";
		if(searchString != null && !searchString.equals("")) {
			String[] splittedStr = searchString.split(Pattern.quote("||"));
			
			for(String param: splittedStr){
				// Splits on the first "=" only, so a value may itself contain "="; a pair with no
				// "=" is ignored.
				String[] arr = param.split("=",2);
				if(arr.length < 2) continue;
				String tableName = baseTable;
				if(arr[0].equalsIgnoreCase("NAME")){
					tableName = "USERS";
					arr[0] = "SAM_ACCOUNT_NAME";
				}
				// Searching the column at USER_ATTEMPTS_UI_COLUMNS[2] matches either of the two
				// query columns at positions 2 and 3 with one OR group.
				if(arr[0].equalsIgnoreCase(AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS[2])){
					selectQuery = selectQuery + new StringBuilder().append(" AND (").append(tableName).append(".").append(AuditMgmtUtil.USER_ATTEMPTS_QUERY_COLUMNS[2]).append(" ").append(LIKE).append(" '%").append(QueryUtil.criteriaEscape(arr[1])).append("%'").append(" OR ").append(tableName).append(".").append(AuditMgmtUtil.USER_ATTEMPTS_QUERY_COLUMNS[3]).append(" ").append(LIKE).append(" '%").append(QueryUtil.criteriaEscape(arr[1])).append("%')").toString();
				}
				else if(isSqlIdentifier(arr[0])){
					selectQuery +=  " AND " + tableName + "." + arr[0] + " " + LIKE + " '%" + QueryUtil.criteriaEscape(arr[1]) + "%'";
				}
			}
		}
	    return selectQuery;
	}
	
	/**
	 * A null or non-identifier sort column leaves the query unchanged; false gives "order by X
	 * desc", true gives plain "order by X".
	 */
	public String addSortColumn(String query, String sortColumn, boolean ascending){	
       if(sortColumn != null && isSqlIdentifier(sortColumn)) {		  
	      if(!ascending) {
	          query = query + " order by " +sortColumn +" desc ";
	      }else {
	          query = query + " order by " +sortColumn;
	      }		
       }
       return query;
	}
	
	/**
	 * Translates the notification filters the same way as the user-attempts filters, but without
	 * the STATUS rewrite, so an ERROR_MESSAGE failure filter goes through the inversion in
	 * generateFilterQuery.
	 */
	public String auditNotifyFilter(JSONArray filterArray) {
		String criteria = ""; 
        try {  
		  String actionQuery = "";
		  String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
		  for (int i=0; i<filterArray.length();i++) {
			  actionQuery = actionQuery + generateFilterQuery(filterArray.getJSONObject(i), "", dbServerName, i);
		  }
		  if(!actionQuery.equals("")){
			  criteria = criteria + " AND ("+ actionQuery + ")";				
		  }
		  // In the free-tool module the result also excludes iOS and Android push notifications
		  // and keeps only the four expiry action names, whether or not the user gave filters.
		  if(LicenseUtil.isFreeToolModule()) {	
			  criteria = criteria + "AND (NOTIFICATION_TYPE != 'adssp.reports.audit_report.notification_delivery_report.ios.push_notification' AND NOTIFICATION_TYPE != 'adssp.reports.audit_report.notification_delivery_report.android.push_notification')" ;
			  criteria = criteria + " AND (ACTION_NAME = 'adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton' OR ACTION_NAME = 'adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton' OR ACTION_NAME = 'adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton' OR ACTION_NAME = 'adssp.reports.audit_report.notification_delivery_report.account_expired_notification')";
		  }          
		}
        catch(Exception e){
        	e.printStackTrace();
        }	
		return criteria;
    } 

	public String getCountQuery(Map countQueryMap) {
		StringBuffer cntQuery = new StringBuffer();
       try {   
    	  long startTime = (Long) countQueryMap.get("startTime");
    	  long endTime = (Long) countQueryMap.get("endTime");
    	  // The metadata lookup runs before the existence check, but its tables are used only when
    	  // the live SSPAudit table exists; without it the result is "".
    	  DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime, "SSPAudit"));
    	  if(ReportUtil.isAuditTableExist("SSPAudit")){
    		  String tableName = "SSPAudit";
    		  // startTime and endTime must be Long values in the map; a missing one throws during
    		  // unboxing, is caught, and the text built so far is returned.
    		  cntQuery.append(getCountQuery(tableName,countQueryMap       ));
    		  if(!dataObject.isEmpty()){
				  Iterator Itr = dataObject.getRows("SSPMETATABLE");
			      while(Itr.hasNext()){
						Row row = (Row) Itr.next();
						 tableName = (String) row.get("LOOKUP_TABLENAME");
						 // Lookup-table parts follow the live table, each joined with "union all",
						 // so every part must select the same three columns.
						 cntQuery.append(" union all ");
						 cntQuery.append(getCountQuery(tableName,countQueryMap));
			       }
      		   }
    	  }
	         
		}
        catch(Exception e){
        	e.printStackTrace();
        }	
		return cntQuery.toString();
	}
	 /**
	  * Selects USER_ID, IP and TYPE for one table, joined to AaaLogin on LOGIN_ID and, with a
	  * domain, to that domain's user table on the login name.
	  */
	 private String getCountQuery(String tableName,Map countQueryMap){
			StringBuffer sql = null;
			try{
			    String status = "";
			    String domain =(String) countQueryMap.get("domain");   
			    long startTime = (Long) countQueryMap.get("startTime");   // NO I18 
			    long endTime = (Long) countQueryMap.get("endTime");  
				String reportType = (String) countQueryMap.get("reportType");
				sql = new StringBuffer("SELECT ").append(tableName).append(".USER_ID, ").append(tableName).append(".IP, ").append(tableName).append(".TYPE ").append(" FROM ")
								                    .append(tableName).append(" inner join AaaLogin on ").append(tableName).append(".LOGIN_ID=AaaLogin.LOGIN_ID ") ;// NO I18N
                    if(domain!=null){
                    	String domainUsersTable=DomainUtil.getDomainUserTableName(domain);
                       sql.append("inner join ").append(domainUsersTable).append(" on AaaLogin.name = ").append(domainUsersTable).append(".SAM_ACCOUNT_NAME ");//No I18N
                    }
                    sql.append(" where "); //NO I18N
                    int size=0;
    	      		ArrayList ouList = null;
    	      		if(countQueryMap.containsKey("OULIST") ){
    	      			ouList = (ArrayList)countQueryMap.get("OULIST");
    	      			size=ouList.size();
    	      		}
    	      		// OU names give suffix matches on DN_STRING grouped in parentheses and closed
    	      		// with ") and ", so the time condition can follow; a null name adds nothing.
    	      		if(size>0){
    	      			for(int i=0;i<size;i++){
			      			String ouName = (String) ouList.get(i);
			      			if(ouName != null){
    			      			if(i==0)sql=sql.append(" ("); 				       
    			      			sql = sql.append(" DN_STRING like '%").append(QueryUtil.criteriaEscape(ouName)).append("'"); //NO I18N
    			      			if(i != size-1){
    			      				sql = sql.append(" OR "); //NO I18N
    			      			}else{	
    		      		 			
    			      				sql = sql.append(") and "); //NO I18N				 
    			      		 	 	}
			      			}
    	      			}
    		      	}
                    // Both time bounds are exclusive here, unlike the inclusive BETWEEN of the
                    // report queries. reportType is placed inside IN (...) as given, so the caller
                    // must pass it already quoted and comma-separated.
                    sql.append(tableName)
                    .append(".time>").append(startTime).append(" and ").append(tableName+".time<").append(endTime).append(" and ")
                   .append(tableName).append(".type IN (").append(reportType).append(")");
					//setting status 0 for failed and status 1 for Success
					status = reportType.lastIndexOf("audit.action.security_ques")==-1 && reportType.lastIndexOf("audit.action.verification_code")==-1 ? "1" : "0"; //No I18N
                    sql = sql.append(" and ").append(tableName).append(".status=")
                         .append(status)
				             .append(domain != null ? " and AaaLogin.domainname='" + domain + "'" : "");
				}
				catch(Exception e){
					e.printStackTrace();
				}
				// sql stays null only if a failure happens before the builder is created, for
				// example a missing startTime, and then the result is "".
				return  sql==null?"":sql.toString();
			}	
	 /**
	  * In the free-tool module an empty filter array receives four ACTION_NAME equals filters, one
	  * per expiry action; FILTER_CONDITION 1 joins them with OR when translated. A non-empty array
	  * is left as it is, and the array passed in is changed in place.
	  */
	 public static void setDefaultFilterNotifyAudit(JSONArray filterArray){
	    	JSONObject typeFil = null;
	    	try{
				if(LicenseUtil.isFreeToolModule() && filterArray.length() == 0) {
					String[] filterList = {"{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton\"}", 
	    			"{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton\"}", 
	    			"{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton\"}",
	    			"{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.account_expired_notification\"}"};
					for(String filter : filterList) {
						typeFil = new JSONObject(filter);
						filterArray.put(typeFil);
					}
	    		}	
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }

	/**
	 * Counts successful reset or unlock audit rows for one user within the inclusive time range,
	 * across SSPAudit and its lookup tables. An auditType other than "reset" or "unlock" compares
	 * TYPE with an empty string.
	 */
	public int getResetUnlockCount(Map countQueryMap, String auditType) {
		int reportCnt = 0;
	       try {   
	    	  long startTime = (Long) countQueryMap.get("startTime");
	    	  long endTime = (Long) countQueryMap.get("endTime");
	    	  String domain = (String) countQueryMap.get("domain");
	    	  Long userId = (Long) countQueryMap.get("userId");
	    	  String tableName = "SSPAudit";
	    	  String type = auditType.equals("reset")? "audit.action.reset_pwd" : auditType.equals("unlock")? "audit.action.unlocked" : "";
	    	  String[] accessModes = {"WebPage", "NApp_IOS", "NApp_Android", "MApp", "GINA"};
	    	  if(ReportUtil.isAuditTableExist("SSPAudit")){
	    		  // STATUS is compared with the character '1', and only ERROR_MESSAGE success rows
	    		  // count.
	    		  Criteria crit = new Criteria(Column.getColumn(tableName, "USER_ID"), userId, QueryConstants.EQUAL);
	    		  crit = crit.and(new Criteria(Column.getColumn(tableName, "TIME"), startTime, QueryConstants.GREATER_EQUAL));
	    		  crit = crit.and(new Criteria(Column.getColumn(tableName, "TIME"), endTime, QueryConstants.LESS_EQUAL));
	    		  crit = crit.and(new Criteria(Column.getColumn(tableName, "STATUS"), '1', QueryConstants.EQUAL));
	    		  crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE"), type, QueryConstants.EQUAL));
	    		  crit = crit.and(new Criteria(Column.getColumn(tableName, "ERROR_MESSAGE"), "adssp.common.text.success", QueryConstants.EQUAL));
	    		  // Only the live table limits rows to the five listed access modes; the
	    		  // lookup-table criteria below omit ACCESS_MODE.
	    		  crit = crit.and(new Criteria(Column.getColumn(tableName, "ACCESS_MODE"), accessModes, QueryConstants.IN));
	    		  DataObject d = CommonUtil.getPersistence().get(tableName, crit);
	    		  // The count starts from the rows of the live table; nothing is counted when
	    		  // SSPAudit does not exist.
	    		  reportCnt = d.size(tableName);
	    		  DataObject dataObject = CommonUtil.getPersistence()
							.get(ReportUtil.metaDataQuery(startTime, endTime, "SSPAudit"));
	    		  if(!dataObject.isEmpty()){
					  Iterator Itr = dataObject.getRows("SSPMETATABLE");
				      while(Itr.hasNext()){
							Row row = (Row) Itr.next();
							tableName = (String) row.get("LOOKUP_TABLENAME");
							Criteria crite = new Criteria(Column.getColumn(tableName, "USER_ID"), userId, QueryConstants.EQUAL);
				    		  crite = crite.and(new Criteria(Column.getColumn(tableName, "TIME"), startTime, QueryConstants.GREATER_EQUAL));
				    		  crite = crite.and(new Criteria(Column.getColumn(tableName, "TIME"), endTime, QueryConstants.LESS_EQUAL));
				    		  crite = crite.and(new Criteria(Column.getColumn(tableName, "STATUS"), '1', QueryConstants.EQUAL));
				    		  crite = crite.and(new Criteria(Column.getColumn(tableName, "TYPE"), type, QueryConstants.EQUAL));
				    		  crite = crite.and(new Criteria(Column.getColumn(tableName, "ERROR_MESSAGE"), "adssp.common.text.success", QueryConstants.EQUAL));
				    		  DataObject da = CommonUtil.getPersistence().get(tableName, crite);
							 Iterator iter = da.getRows(tableName);
							// Each matching row in a lookup table adds one to the running count.
							while(iter.hasNext()) {
								Row ro = (Row) iter.next();
								reportCnt++;
							}
				       }
	      		   }
	    	  		}
			}
	        catch(Exception e){
	        	// A failure part way through returns the count reached so far rather than an
	        	// error.
	        	e.printStackTrace();
	        }	
		return reportCnt;
	}
}
