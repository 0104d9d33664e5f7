/*
 * Builds SQL text for three audit reports (user attempts, notification delivery and user actions),
 * plus count queries and a count of resets or unlocks. Each report query is a UNION ALL with one
 * SELECT for each lookup table named by a SSPMETATABLE row for the time window, followed by the
 * base table when it exists. Filter fragments from generateFilterQuery and search fragments from
 * quickSearchQuery start with " AND ", so they extend the WHERE clause of the SELECT they follow.
 * Each union part gets the same fragments. The finished string can then go through addSortColumn
 * and getNavigationQuery. Most methods print and swallow exceptions, returning whatever text they
 * had built.
 */
package com.calvodex.adssp.server.reports.querygenerator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.api.QueryGenerator;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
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
 * Has no fields, so one instance can serve any report; the database type is read from the
 * persistence setting DBName on each call that needs it.
 */
public class AuditQueryGenerator implements QueryGenerator{
	
	@Override
	public String generateQuery(String reportType, JSONObject inputParams) throws Exception{
		String sqlQuery="";
		
		sqlQuery = "USER_ATTEMPTS".equalsIgnoreCase(reportType) ? getUserAttemptsAuditUnionQuery(inputParams) : ("NOTIFICATION".equalsIgnoreCase(reportType) ? getNotifyAuditUnionQuery(inputParams) : getActionAuditUnionQuery(inputParams));
		return sqlQuery;
	}
	
	@Override
	public String getNavigationQuery(String query, int numOfObjects, int startIndex, String sortColumn){
		return query+" LIMIT "+numOfObjects+" offset "+startIndex;
	}

	@Override
	public String getPreviousAttemptQuery(Properties props, String category){
		return null;
	}
	
	@Override
	public String moveOrRenameQuery(String oldTableName, String newTableName){
		return "ALTER TABLE "+oldTableName+" RENAME "+newTableName+";";
	}
	
	public void getStatusMessage(String framedQuery, Map statusMap, String actionType, JSONObject inputHash){
		
	}

	/**
	 * Same dispatch as generateQuery, but sorted by SORT_COLUMN. It returns null instead of
	 * throwing when SORT_COLUMN is missing or a step fails.
	 */
	public String exportAuditQuery(String reportType, JSONObject inputHash) {
		try{
		String innerQuery = "USER_ATTEMPTS".equalsIgnoreCase(reportType) ? getUserAttemptsAuditUnionQuery(inputHash) : ("NOTIFICATION".equalsIgnoreCase(reportType) ? getNotifyAuditUnionQuery(inputHash):  getActionAuditUnionQuery(inputHash));
		// ASCENDING is optional; when absent the sort is descending. When present it must be a
		// Boolean, or the cast throws and null is returned.
		Object ascending = inputHash.opt("ASCENDING");		
		return addSortColumn(innerQuery, inputHash.getString("SORT_COLUMN"), ascending != null ? (boolean)ascending : false);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Input needs FROM_TIME and TO_TIME as longs. FILTER_ARRAY is a JSON array in text form, and
	 * SEARCH_STRING and COLUMN_LIST are optional. An empty string means no report rows were found
	 * or an exception was printed.
	 */
	public String getUserAttemptsAuditUnionQuery(JSONObject inputHash) {
		StringBuffer unionQuery = new StringBuffer();
		try {
			long fromTime = inputHash.getLong("FROM_TIME");
			long toTime = inputHash.getLong("TO_TIME");
			String filters = inputHash.optString("FILTER_ARRAY");
			String searchString = inputHash.optString("SEARCH_STRING");
				
			String baseTable = "SSPUserAttemptsAudit";
			JSONArray columnList = inputHash.optJSONArray("COLUMN_LIST");
			
			// Built once and reused for every union part, because UNION ALL needs the same
			// condition repeated after each SELECT.
			String filterAndSearchCrit = "";
			
			if(!filters.equalsIgnoreCase("")){
				JSONArray filterArray = new JSONArray(new JSONTokener(filters));
				// auditUserAttemptsFilter rewrites ERROR_MESSAGE filters to STATUS in place, so
				// the parsed objects change, not the caller's FILTER_ARRAY string.
				filterAndSearchCrit = auditUserAttemptsFilter(filterArray, baseTable);
			}
						
			DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime,baseTable));
			// The same column list is used for every part so the SELECTs of the union line up
			// column for column.
			String[] colList = AuditMgmtUtil.getInstance().getColList(baseTable.toUpperCase());
			
			if(!dataObject.isEmpty()){
				Iterator itr = dataObject.getRows("SSPMETATABLE");
				while(itr.hasNext()){
					Row row = (Row) itr.next();	
					String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
					// The separator is added only between parts, so one table yields a plain
					// SELECT and no tables yield an empty string.
					if(unionQuery.length() > 0){
						unionQuery.append(" UNION ALL ");
					}
					unionQuery.append(getUserAttemptsSubQuery(lookUpTableName, colList, fromTime, toTime));
					unionQuery.append(filterAndSearchCrit).append(quickSearchQuery(searchString, lookUpTableName, columnList));
				}
			}
			// The base table always comes last, after all lookup tables from the metadata rows.
			if(ReportUtil.isAuditTableExist(baseTable)){
				if(unionQuery.length() > 0){
					unionQuery.append(" UNION ALL ");
				}
				unionQuery.append(getUserAttemptsSubQuery(baseTable, colList, fromTime, toTime));
				unionQuery.append(filterAndSearchCrit).append(quickSearchQuery(searchString, baseTable, columnList));
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unionQuery.toString();
	}	
	
	/**
	 * Besides building the query, this writes isSSPSTEMAILAUDIT back into inputHash, so callers
	 * can read which tables were included. Domain, OU and time limits apply to every part. Parent
	 * OUs from OUUtil replace the raw OULIST entries.
	 */
	public String getNotifyAuditUnionQuery(JSONObject inputHash) {
		StringBuffer unionQuery = new StringBuffer();
		try {
			long fromTime = inputHash.getLong("FROM_TIME");
			long toTime = inputHash.getLong("TO_TIME");
			String filters = inputHash.optString("FILTER_ARRAY");
			String searchString = inputHash.optString("SEARCH_STRING");
			String domainName = inputHash.optString("DOMAIN_NAME");
			JSONArray ouArray = inputHash.optJSONArray("OULIST");	
			JSONArray columnList = inputHash.optJSONArray("COLUMN_LIST");
			ArrayList ouList = new ArrayList();
			if(ouArray!=null && ouArray.length()>0){
	 			ouList=OUUtil.getParentOUs(ouArray);
			}
			String criteria="";
			// Decides whether the SSPSTEMailAudit tables join the union. They do when there is no
			// filter, the filter array is empty, no filter is on the notification type column, or
			// such a filter selects one of the four expiry notification values.
			boolean isSSPSTEMAILAUDIT = false;
			
			if(!filters.equalsIgnoreCase("")){
				JSONArray filterArray = new JSONArray(new JSONTokener(filters));
				if(filterArray!=null && filterArray.length() > 0){
					boolean isNotificationTypeInFilter = false;
					for(int i = 0; i < filterArray.length(); i++){
					
						JSONObject filter = filterArray.getJSONObject(i);		
						
						if(filter.optString("COLUMN_NAME").equalsIgnoreCase(AuditMgmtUtil.NOTIFY_UI_COLUMNS[2])){
							isNotificationTypeInFilter = true;;
							
							// The four expiry cases fall through into default, which only breaks,
							// so a match sets the flag and any other value leaves it unchanged.
							switch(filter.optString("FILTER_VALUE")){
								
								case "adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton":
								case "adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton":
								case "adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton":					
								case "adssp.reports.audit_report.notification_delivery_report.account_expired_notification":
									isSSPSTEMAILAUDIT = true;
								default:
									break;
							}
						}						
					}
					// Without a notification type filter every type may match, so the extra tables
					// must be searched too.
					if(!isNotificationTypeInFilter){						
						isSSPSTEMAILAUDIT = true;
					}
				}else{					
					isSSPSTEMAILAUDIT = true;
				}
					
				// Built from the full array, so a notification type filter still narrows rows in
				// the SSPSTEMailAudit parts.
				criteria = auditNotifyFilter(filterArray);		
			}else{			
				isSSPSTEMAILAUDIT = true;
			}
			
			// Mutates the caller's JSON object, and runs before any query text is built.
			inputHash.put("isSSPSTEMAILAUDIT", isSSPSTEMAILAUDIT);
			
			DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));
			if(!dataObject.isEmpty()){
				Iterator itr = dataObject.getRows("SSPMETATABLE");
				while(itr.hasNext()){
					Row row = (Row) itr.next();	
					String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
					if(unionQuery.length() > 0){
						unionQuery.append(" UNION ALL ");
					}
					unionQuery.append(getNotifySubQuery(lookUpTableName,domainName,ouList, fromTime, toTime));
					unionQuery.append(criteria).append(quickSearchQuery(searchString, lookUpTableName, columnList));				 
				}
			}
			if(ReportUtil.isAuditTableExist("SSPNotificationAudit")){
				if(unionQuery.length() > 0){
					unionQuery.append(" UNION ALL ");
				}
				unionQuery.append(getNotifySubQuery("SSPNotificationAudit",domainName,ouList,fromTime, toTime));
				unionQuery.append(criteria).append(quickSearchQuery(searchString, "SSPNotificationAudit", columnList));				 
			}
			
			// These parts are appended after the SSPNotificationAudit parts, in the same
			// lookup-then-base order.
			if(isSSPSTEMAILAUDIT){				
				DataObject backUpObj = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPSTEMailAudit"));
				
				if(!backUpObj.isEmpty()){
					Iterator Itr = backUpObj.getRows("SSPMETATABLE");
					while(Itr.hasNext()){
						Row row = (Row) Itr.next();	
						String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
						if(unionQuery.length() > 0){
							unionQuery.append(" UNION ALL ");
						}
						unionQuery.append(getNotifySubQuery(lookUpTableName,domainName,ouList, fromTime, toTime));
						unionQuery.append(criteria).append(quickSearchQuery(searchString, lookUpTableName, columnList));				 
					}
				}
				
				if(ReportUtil.isAuditTableExist("SSPSTEMailAudit")){
					if(unionQuery.length() > 0){
						unionQuery.append(" UNION ALL ");
					}
					unionQuery.append(getNotifySubQuery("SSPSTEMailAudit",domainName,ouList,fromTime, toTime));
					unionQuery.append(criteria).append(quickSearchQuery(searchString, "SSPSTEMailAudit", columnList));				 
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unionQuery.toString();
	}
	
	private String generateFilterQuery(JSONObject filter, String tableName, String dbServerName, int j, String auditType){
		String partialQuery = "";
		
		String filterColumnName = filter.optString("COLUMN_NAME");

		String filterCriteria = filter.optString("QUERY_CONSTANT");
		String filterValue = filter.optString("FILTER_VALUE").trim();
		String filterCondition = filter.optString("FILTER_CONDITION");
			
		if( !filterColumnName.equals("") && !filterValue.equals("") && !filterCriteria.equals("") && isSafeColumnName(filterColumnName) ) {
			// The first filter (j == 0) never gets a leading AND/OR, so the joined list stays
			// valid inside the caller's parentheses.
			if(!filterCondition.equals("") && j != 0){
					partialQuery += (( Integer.parseInt(filterCondition)==0 ) ? " AND " : " OR ");
			}
			if(filterColumnName.equalsIgnoreCase("NAME")){
				filterColumnName = "USERS.SAM_ACCOUNT_NAME";
			}
			String criteriaString = "";
			// A non-numeric QUERY_CONSTANT throws NumberFormatException here. The calling filter
			// builder catches it and returns "", so all filters in the array are dropped.
			int tempFilterCriteria = Integer.parseInt(filterCriteria);
			// A success/failure choice becomes set membership against the success message keys.
			// "equals failure" or "not equals success" becomes 9 (NOT IN). "equals success" or
			// "not equals failure" becomes 8 (IN). Any other operator is left as given.
			if(filterColumnName.equalsIgnoreCase("ERROR_MESSAGE")){
				if(tempFilterCriteria == 0){
					tempFilterCriteria = filterValue.equalsIgnoreCase("adssp.common.text.failure") ? 9 : 8;
				}else if(tempFilterCriteria == 1){
					tempFilterCriteria = filterValue.equalsIgnoreCase("adssp.common.text.failure") ? 8 : 9;
				}
				filterValue = "adssp.common.text.success,ads.push_notification.pn_sent_success_txt";
				// For action audits the status check is written in fixed form, also using STATUS,
				// and returned at once; the switch below is skipped.
				if(auditType.equalsIgnoreCase("OTHER_AUDIT")){
					if(tempFilterCriteria == 8){
						partialQuery += " (ERROR_MESSAGE = 'adssp.common.text.success' OR STATUS= 1) ";
					}else if(tempFilterCriteria == 9){				
						partialQuery +=" (ERROR_MESSAGE != 'adssp.common.text.success' AND ERROR_MESSAGE != 'NULL' AND STATUS != 1) ";					
					}
					return partialQuery;
				}
			}
				
			boolean specialFilterFlag = false;
			switch(tempFilterCriteria){
				case 0:	criteriaString = " = ";
						break;
				case 1: criteriaString = " != ";
						break;
				case 2:
				// 2 and 12 are "contains", 3 and 13 are "does not contain", 10 is "starts with"
				// and 11 is "ends with". Postgres uses ILIKE so these matches ignore case there.
				// These cases write the quoted value into criteriaString themselves and set
				// specialFilterFlag.
				case 12: criteriaString = dbServerName.equalsIgnoreCase("postgres") ? " ILIKE " : " LIKE ";
						criteriaString += "'%"+QueryUtil.criteriaEscape(filterValue)+"%'"; 
						specialFilterFlag = true;
						break;
				case 3:	
				case 13: criteriaString = dbServerName.equalsIgnoreCase("postgres") ? " NOT ILIKE " : " NOT LIKE ";
						criteriaString += "'%"+QueryUtil.criteriaEscape(filterValue)+"%'"; 
						specialFilterFlag = true;
						break;
				case 4: criteriaString = " >= ";
						break;
				case 5: criteriaString = " > ";
						break;
				case 6: criteriaString = " <= ";
						break;
				case 7: criteriaString = " < ";
						break;
				case 8:	
				case 9: 
						// A comma-separated value becomes a list; for example "a,b" with 8 gives "
						// IN ('a','b') ". Trailing empty items are dropped by split.
						String []values = filterValue.split(",");
						if(tempFilterCriteria == 8){
							criteriaString = " IN (";
						}else{
							criteriaString = " NOT IN (";
						}
						// single quotes are doubled so a value cannot close the SQL literal
						for(int i=0; i<values.length-1; i++){
							criteriaString += "'"+values[i].replace("'", "''")+"',";
						}
						if(values.length > 0){
							criteriaString += "'"+values[values.length-1].replace("'", "''")+"'";					
						}
						criteriaString +=") ";
						specialFilterFlag = true;
						break;
				case 10:
						criteriaString = dbServerName.equalsIgnoreCase("postgres") ? " ILIKE " : " LIKE ";
						criteriaString += "'" + QueryUtil.criteriaEscape(filterValue) + "%'";					
						specialFilterFlag = true;
						break;
				case 11:
						criteriaString = dbServerName.equalsIgnoreCase("postgres") ? " ILIKE " : " LIKE ";
						criteriaString += "'%" + QueryUtil.criteriaEscape(filterValue) + "'";					
						specialFilterFlag = true;
						break;
				default:
						// Unknown operator codes yield no condition. Any AND/OR already added for
						// this filter still stays in partialQuery.
						criteriaString = "";
						break;
			}

			if(!criteriaString.equals("")){
					if(specialFilterFlag){
						partialQuery += filterColumnName + criteriaString;
					}else{
						// Plain comparison operators get the value as a quoted literal, so ">="
						// compares text, e.g. "TIME >= '100'".
						partialQuery += filterColumnName + criteriaString+"'"+filterValue.replace("'", "''")+"'";
					}
			}
		}
		return partialQuery;
	}
	
	/**
	 * Each ERROR_MESSAGE filter becomes a STATUS filter, with 0 for the failure key and 1
	 * otherwise. With operator 0 that yields "STATUS = '0'" for failures. All conditions are
	 * wrapped as " AND (...)" so OR joins stay inside the parentheses.
	 */
	private String auditUserAttemptsFilter(JSONArray filterArray, String tableName){
		String query = "";
		try {
			String userAttemptsQuery = "";
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

			for(int i = 0; i < filterArray.length(); i++){
					JSONObject eachFilter = filterArray.getJSONObject(i);
					String filterColumnName = eachFilter.optString("COLUMN_NAME");
					String filterValue = eachFilter.optString("FILTER_VALUE");
					if(filterColumnName.equalsIgnoreCase("ERROR_MESSAGE")){
						eachFilter.put("COLUMN_NAME", "STATUS");
						eachFilter.put("FILTER_VALUE", filterValue.equalsIgnoreCase("adssp.common.text.failure") ? 0 : 1);
					}
					// The loop index is passed as j so only the first filter lacks a connector.
					userAttemptsQuery += generateFilterQuery(eachFilter, tableName, dbServerName, i, "USER_ATTEMPT_AUDIT");
			}
			if(!userAttemptsQuery.equals("")){
				query = " AND ("+userAttemptsQuery + ")";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}
	
	/**
	 * Produces "SELECT AUDIT_ID, <cols> FROM <table> WHERE TIME BETWEEN from AND to ". BETWEEN
	 * includes both ends, and the trailing space lets the filter and search fragments follow
	 * directly.
	 */
	private String getUserAttemptsSubQuery(String baseTable, String[] colList, long fromTime, long toTime){
		StringBuffer sql = null;
		try{
			sql = new StringBuffer("SELECT AUDIT_ID");
			for (int i =0; i < colList.length; i++){
				sql.append(", ").append(colList[i]);
			}			
			sql.append(" FROM ").append(baseTable).append(" WHERE TIME BETWEEN "). append(fromTime).append(" AND ").append(toTime).append(" ");		
		}catch(Exception e){
			e.printStackTrace();
		}
		return sql.toString();
	}
	
	/**
	 * Selects seven columns qualified by the table name. Qualifying is needed because the USERS
	 * join adds columns such as DN_STRING. It then joins the domain's user table as USERS on
	 * account name, and keeps rows from that domain or with an empty DOMAIN_NAME.
	 */
	private String getNotifySubQuery(String baseTable, String domainName, ArrayList ouList, long fromTime, long toTime){
		StringBuffer sql = null;
		try{
			sql = new StringBuffer("SELECT ").append(baseTable).append(".AUDIT_ID, ").append(baseTable).append(".DOMAIN_NAME, ").
					append(baseTable).append(".ERROR_MESSAGE, ").append(baseTable).append(".TIME, ").append(baseTable).append(".NOTIFICATION_TYPE, ").
					append(baseTable).append(".ACTION_NAME, ").append(baseTable).append(".NAME FROM ").append(baseTable);
			if(domainName != null){
				String domainTableName = DomainUtil.getDomainUserTableName(domainName);
				sql = sql.append(" INNER JOIN " ).append(domainTableName).append(" USERS ON " + baseTable+".NAME = USERS.SAM_ACCOUNT_NAME");
				sql = sql.append(" WHERE ("+baseTable+".DOMAIN_NAME = '").append(domainName.replace("'", "''")).append("'").append(" OR ").append(baseTable).append(".DOMAIN_NAME='')" ) ;
				if(ouList!=null){
					int size = ouList.size();	
					String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
					for(int i=0; i<size; i++){
						String ouName=(String) ouList.get(i);
						if(ouName!=null){
							// The group opens before the first OU and closes after the last. Each
							// OU is a suffix match on DN_STRING, joined by OR.
							if(i==0){
								sql.append(" AND (");
							}
							if("mysql".equalsIgnoreCase(dbServerName)){
								sql = sql.append(" DN_STRING like '%").append(QueryUtil.mySqlCritEscape(ouName)).append("'");
							}
							else{
								sql = sql.append(" DN_STRING like '%").append(QueryUtil.criteriaEscape(ouName)).append("'");
							}
							if(i!=size-1){
								sql.append(" OR ");
							}
							else{
								// The ESCAPE clause is added only after the last OU. The Java
								// literals put escape '\\' into MySQL text and escape '\' into SQL
								// Server text, matching the backslash escaping of the escape
								// helpers; other databases get none.
								if("mysql".equalsIgnoreCase(dbServerName)){
									sql=sql.append(" escape '\\\\'");
								}
								else if("mssql".equalsIgnoreCase(dbServerName)){
									sql=sql.append(" escape '\\'");
								}
								sql.append(")");
							}
						}
					}
				}
				// The domain branch ends with " AND " and the other branch with " WHERE ", so the
				// time condition always completes a valid WHERE clause.
				sql=sql.append(" AND ");
			}else{
				sql.append(" WHERE ");
			}
			sql = sql.append("TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime);		
		}catch(Exception e){
			e.printStackTrace();
		}	
		return sql.toString();
	}
		
	/**
	 * Parses a search string such as "SEARCH_TYPE=reset||SEARCH_IP=10". It splits on the literal
	 * "||", then on the first "=", drops the first seven characters of each key, and maps the rest
	 * to a column through ReportHandler. Each term becomes " AND table.column LIKE '%value%'",
	 * using ILIKE on Postgres. Terms without "=" are skipped, but a key shorter than seven
	 * characters throws.
	 */
	public String quickSearchQuery(String searchString, String baseTable, JSONArray columnList){
		String selectQuery = "";
		
		String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
		String LIKE = dbServerName.equalsIgnoreCase("postgres") ? "ILIKE" : "LIKE";
		
		if(searchString != null && !searchString.equals("")){
			String[] splittedStr = searchString.split(Pattern.quote("||"));
			for(String param : splittedStr){
				String[] arr = param.split("=", 2);
				if(arr.length < 2) continue;
				arr[0] = ReportHandler.getColumnName(columnList,arr[0].substring("SEARCH_".length()));
				String tableName = baseTable;
				// The NAME column lives in the joined user table, so the search goes to
				// USERS.SAM_ACCOUNT_NAME instead of the audit table.
				if(arr[0].equalsIgnoreCase("NAME")){
					tableName = "USERS";
					arr[0] = "SAM_ACCOUNT_NAME";
				}
				// This UI column is matched against two query columns at once, ORed inside
				// parentheses, so a hit in either keeps the row.
				if(arr[0].equalsIgnoreCase(AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS[2])){
					selectQuery += " AND ("+tableName+"."+AuditMgmtUtil.USER_ATTEMPTS_QUERY_COLUMNS[2]+" "+LIKE+" '%"+QueryUtil.criteriaEscape(arr[1])+"%'" + " OR "+ tableName+"."+AuditMgmtUtil.USER_ATTEMPTS_QUERY_COLUMNS[3] +" "+LIKE+" '%"+QueryUtil.criteriaEscape(arr[1])+"%')";
				}
				else{
					selectQuery += " AND "+tableName+"."+arr[0]+ " "+LIKE+" '%"+QueryUtil.criteriaEscape(arr[1])+"%'";
				}		
			}
		}
		return selectQuery;
	}	
	
	/**
	 * Accepts a letter or underscore followed by letters, digits, underscores or dots, so
	 * qualified names like USERS.NAME pass but spaces, quotes and parentheses do not.
	 */
	private static boolean isSafeColumnName(String columnName){
		return columnName != null && Pattern.matches("[A-Za-z_][A-Za-z0-9_.]*", columnName);
	}

	/**
	 * A column that fails the name check, or is null, leaves the query unsorted rather than
	 * raising an error. Descending order is the default when ascending is false.
	 */
	public String addSortColumn(String query, String sortColumn, boolean ascending){
		if(sortColumn != null && isSafeColumnName(sortColumn)){
			if(!ascending){
				query += " order by " + sortColumn + " desc ";
			}else{
				query += " order by " + sortColumn;
			}
		}
		return query;
	}

	/**
	 * Joins all notification filters into one " AND (...)" group. In the free tool module it also
	 * appends conditions that exclude the iOS and Android push types and keep only the four expiry
	 * action names. Those conditions apply even when no filter produced text.
	 */
	public String auditNotifyFilter(JSONArray filterArray){
		String criteria = "";
		try {
			
			String actionQuery = "";
			
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			
			for(int i = 0; i < filterArray.length(); i++){
				actionQuery += generateFilterQuery(filterArray.getJSONObject(i), "", dbServerName, i, "NOTIFICATION_AUDIT");
			}
			if(!actionQuery.equals("")){
				criteria += " AND ("+actionQuery + ")";
			}
			if(LicenseUtil.isFreeToolModule())
			{
				criteria+="AND (NOTIFICATION_TYPE != 'adssp.reports.audit_report.notification_delivery_report.ios.push_notification' AND NOTIFICATION_TYPE != 'adssp.reports.audit_report.notification_delivery_report.android.push_notification')";
				criteria+=" AND (ACTION_NAME = 'adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton' OR ACTION_NAME = 'adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton' OR ACTION_NAME = 'adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton' OR ACTION_NAME = 'adssp.reports.audit_report.notification_delivery_report.account_expired_notification')";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Needs startTime and endTime as Long values in the map, or the unboxing throws and "" is
	 * returned. It yields nothing unless SSPAudit exists. When it does, the SSPAudit part comes
	 * first and each lookup table's part follows after " union all ".
	 */
	public String getCountQuery(Map countQueryMap){
		StringBuffer cntQuery=new StringBuffer();
		try{
			long startTime = (Long) countQueryMap.get("startTime");
			long endTime = (Long) countQueryMap.get("endTime");
			
			DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime,"SSPAudit" ));
			if(ReportUtil.isAuditTableExist("SSPAudit")){
				cntQuery.append(getCountQuery("SSPAudit",countQueryMap));
				if(!dataObject.isEmpty()){
					Iterator Itr = dataObject.getRows("SSPMETATABLE");
					while(Itr.hasNext()){
						Row row =(Row) Itr.next();	
						String tableName= (String) row.get("LOOKUP_TABLENAME");
						cntQuery.append(" union all ");
						cntQuery.append(getCountQuery(tableName,countQueryMap));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cntQuery.toString();
	}

	
	/**
	 * Selects USER_ID, IP and TYPE, joined to AaaLogin by LOGIN_ID, optionally to the domain's
	 * user table, and optionally limited by OU suffix matches. Both time bounds are exclusive,
	 * unlike the BETWEEN used by the report queries. reportType is inserted as-is into IN (...),
	 * so it must already be a quoted, comma-separated list.
	 */
	private String getCountQuery(String tableName, Map countQueryMap) {
		StringBuffer sql=null;
		try{
			String status="";
			String domain = (String) countQueryMap.get("domain");
			long startTime = (Long) countQueryMap.get("startTime");
			long endTime = (Long) countQueryMap.get("endTime");
			String reportType = (String) countQueryMap.get("reportType");
			sql = new StringBuffer( "SELECT ").append(tableName).append(".USER_ID, ").append(tableName).append(".IP, ").append(tableName).
					append(".TYPE ").append(" FROM ").append(tableName).append(" inner join AaaLogin on ").append(tableName).append(".LOGIN_ID=AaaLogin.LOGIN_ID ");
			if(domain!=null){	
				String domainUsersTable = DomainUtil.getDomainUserTableName(domain);
				sql = sql. append ("inner join ").append( domainUsersTable).append( " on AaaLogin.name = ").append( domainUsersTable).append( ".SAM_ACCOUNT_NAME ");
			}
			sql = sql.append( " where ");
			
			int size=0;
			ArrayList ouList=null;
			if(countQueryMap.containsKey("OULIST")){
				ouList =(ArrayList) countQueryMap.get("OULIST");
				size=ouList.size();
			}
			if(size>0){
				for(int i=0; i<size; i++){
					String ouName=(String) ouList.get(i);
					if(ouName!=null){
						if(i==0){
							sql=sql.append(" (");
						}
						sql=sql.append(" DN_STRING like '%").append(QueryUtil.criteriaEscape(ouName)).append("'");
						if(i!=size-1){
							sql=sql.append(" OR ");
						}
						else{
								sql.append(") and ");
						}
					}
				}
			}	
				sql=sql.append(tableName).append(".time>").append(startTime).append(" and ").append(tableName+".time<").append(endTime).append(" and ").append(tableName).append(".type IN (").
					append(reportType).append(")");
			// The status expected is 0 when the type list mentions the security question or
			// verification code actions, and 1 otherwise. For example "'audit.action.reset_pwd'"
			// gives status=1.
			status=reportType.lastIndexOf("audit.action.security_ques") == -1 && reportType.lastIndexOf("audit.action.verification_code")== -1 ? "1" : "0";		
			sql=sql.append(" and ").append(tableName).append(".status=").append(status).append(" and AaaLogin.domainname='"+(domain != null ? domain.replace("'", "''") : domain)+"'");
		}catch(Exception e){
			e.printStackTrace();
		}	
		return sql==null ? "" : sql.toString();
	}
	
	/**
	 * Only in the free tool module and only for an empty array, it adds four ACTION_NAME equality
	 * filters in place. Each has FILTER_CONDITION 1, so generateFilterQuery joins them as
	 * "ACTION_NAME = 'a' OR ACTION_NAME = 'b' ...".
	 */
	public static void setDefaultFilterNotifyAudit(JSONArray filterArray){
		try{
			JSONObject typeFil = null;
			if(LicenseUtil.isFreeToolModule() && filterArray.length()==0){
				String [] filterList = {"{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton\"}","{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton\"}","{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton\"}","{\"FILTER_CONDITION\":1,\"QUERY_CONSTANT\":0,\"COLUMN_TYPE\":8,\"COLUMN_NAME\":\"ACTION_NAME\",\"FILTER_VALUE\":\"adssp.reports.audit_report.notification_delivery_report.account_expired_notification\"}"};
				for(String filter: filterList){
					typeFil = new JSONObject(filter);
					filterArray.put(typeFil);
				}
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Counts successful resets or unlocks by one user in an inclusive time window. The map needs
	 * startTime, endTime and userId; auditType "reset" or "unlock" picks the type, and anything
	 * else searches an empty type. The result is 0 when SSPAudit does not exist or any step
	 * throws.
	 */
	public int getResetUnlockCount(Map countQueryMap, String auditType){ 
		int reportCnt=0;
		try{
			long startTime = (Long) countQueryMap.get("startTime");
			long endTime = (Long) countQueryMap.get("endTime");
			String domain = (String) countQueryMap.get("domain");
			Long userId = (Long) countQueryMap.get("userId");
			String tableName="SSPAudit";
			String type = auditType.equals("reset")? "audit.action.reset_pwd": auditType.equals("unlock")? "audit.action.unlocked" : "";
			// Only SSPAudit rows with one of these access modes are counted; the lookup table
			// criteria below have no access mode condition.
			String[] accessModes = {"WebPage", "NApp_IOS", "NApp_Android", "MApp", "GINA"};
			

			if(ReportUtil.isAuditTableExist("SSPAudit")){
				Criteria crit = new Criteria(Column.getColumn(tableName, "USER_ID"), (Object) userId, QueryConstants.EQUAL );
				crit = crit.and(new Criteria(Column.getColumn(tableName, "TIME"), (Object) startTime, QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn(tableName, "TIME"), (Object) endTime, QueryConstants.LESS_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn(tableName, "STATUS"), (Object) '1', QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE"), (Object) type, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn(tableName, "ERROR_MESSAGE"), (Object) "adssp.common.text.success", QueryConstants.EQUAL));			
				crit = crit.and(new Criteria(Column.getColumn(tableName, "ACCESS_MODE"), (Object) accessModes, QueryConstants.IN));
				DataObject d = CommonUtil.getPersistence().get(tableName,crit);
				// Counts by loading the matching rows and taking their number; no SQL COUNT is
				// used.
				reportCnt = d.size(tableName);
				DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(startTime, endTime,"SSPAudit" ));
				if(!dataObject.isEmpty()){
					Iterator Itr = dataObject.getRows("SSPMETATABLE");
					while(Itr.hasNext()){
						Row row =(Row) Itr.next();	
						tableName= (String) row.get("LOOKUP_TABLENAME");
						
						Criteria crite = new Criteria(Column.getColumn(tableName, "USER_ID"), (Object) userId, QueryConstants.EQUAL );
						crite = crite.and(new Criteria(Column.getColumn(tableName, "TIME"), (Object) startTime, QueryConstants.GREATER_EQUAL));
						crite = crite.and(new Criteria(Column.getColumn(tableName, "TIME"), (Object) endTime, QueryConstants.LESS_EQUAL));
						crite = crite.and(new Criteria(Column.getColumn(tableName, "STATUS"), (Object) '1', QueryConstants.EQUAL));
						crite = crite.and(new Criteria(Column.getColumn(tableName, "TYPE"), (Object) type, QueryConstants.EQUAL));
						crite = crite.and(new Criteria(Column.getColumn(tableName, "ERROR_MESSAGE"), (Object) "adssp.common.text.success", QueryConstants.EQUAL));
						DataObject da = CommonUtil.getPersistence().get(tableName,crite);
						Iterator iter=da.getRows(tableName);
						// Each matching row in a lookup table adds one to the total from SSPAudit.
						while(iter.hasNext()){
							Row ro=(Row)iter.next();
							reportCnt=reportCnt+1;
						}
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return reportCnt;
	}
	
	/**
	 * auditType must arrive with its quotes already in place, e.g. "'audit.action.unlocked'". That
	 * value gives "TYPE =  'audit.action.unlocked' OR TYPE = 'audit.action.automatic_unlock'", so
	 * manual and automatic actions are reported together. Other values become "TYPE IN (...)".
	 */
	public String getWhereClause(String auditType){
		StringBuilder whereClause = null;
		if(auditType.equals("'audit.action.unlocked'")){
			whereClause = new StringBuilder("TYPE =  ").append(auditType).append(" OR TYPE = 'audit.action.automatic_unlock'");
		}else if(auditType.equals("'audit.action.reset_pwd'")){
			whereClause = new StringBuilder("TYPE =  ").append(auditType).append(" OR TYPE = 'audit.action.automatic_reset_pwd'");
		}else if(auditType.contains("'audit.action.change_pwd'")){
			whereClause = new StringBuilder("TYPE =  ").append(auditType).append(" OR TYPE = 'adssp.audit.change_pwd.umcp'");
		}else{
			whereClause = new StringBuilder("TYPE IN (").append(auditType).append(")");
		}
		return whereClause.toString();
	}
	
	/**
	 * Takes the same inputs as the other union builders, plus AUDIT_TYPE (a quoted type list) and
	 * optional DOMAIN_NAME and OULIST. Lookup tables come first and SSPAudit last, each followed
	 * by the filter and search fragments.
	 */
	public String getActionAuditUnionQuery(JSONObject inputHash) {
		StringBuffer unionQuery = new StringBuffer();
		try {
			long fromTime = inputHash.getLong("FROM_TIME");
			long toTime = inputHash.getLong("TO_TIME");
			String filters = inputHash.optString("FILTER_ARRAY");
			String searchString = inputHash.optString("SEARCH_STRING");
			String domainName = inputHash.optString("DOMAIN_NAME");
			String auditType = inputHash.optString("AUDIT_TYPE");
			JSONArray ouArray = inputHash.optJSONArray("OULIST");
			JSONArray columnList = inputHash.optJSONArray("COLUMN_LIST");
			ArrayList ouList = new ArrayList();
			if(ouArray!=null && ouArray.length()>0){
	 			ouList=OUUtil.getParentOUs(ouArray);
			}
			String filterCrit="";
			if(!filters.equalsIgnoreCase("")){
				JSONArray filterArray = new JSONArray(new JSONTokener(filters));
 				filterCrit = auditActionFilter(filterArray);
			}

			DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPAudit"));
			if(!dataObject.isEmpty()){
				Iterator itr = dataObject.getRows("SSPMETATABLE");
				while(itr.hasNext()){
					Row row = (Row) itr.next();	
					String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
					if(unionQuery.length() > 0){
						unionQuery.append(" UNION ALL ");
					}
					// The type clause is rebuilt for each part from the same AUDIT_TYPE, so all
					// parts select the same actions.
					unionQuery.append(getActionSubQuery(lookUpTableName, getWhereClause(auditType), domainName, ouList, fromTime, toTime));
					unionQuery.append(filterCrit).append(quickSearchQuery(searchString, lookUpTableName, columnList));
				}
			}
			if(ReportUtil.isAuditTableExist("SSPAudit")){
				if(unionQuery.length() > 0){
					unionQuery.append(" UNION ALL ");
				}
				unionQuery.append(getActionSubQuery("SSPAudit", getWhereClause(auditType), domainName, ouList,fromTime, toTime));
				unionQuery.append(filterCrit).append(quickSearchQuery(searchString, "SSPAudit", columnList));
				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return unionQuery.toString();
	}
	
	/**
	 * Selects login, user and event columns from the audit table joined to AaaLogin by USER_ID. It
	 * adds the domain user join and OU suffix matches in the same way as getNotifySubQuery.
	 */
	private String getActionSubQuery(String baseTable, String whereClause, String domainName, ArrayList ouList, long fromTime, long toTime) {
		StringBuffer sql = null;
		try{
				sql = new StringBuffer("SELECT  AaaLogin.DOMAINNAME as DOMAIN_NAME, AaaLogin.NAME, ").append(baseTable).append(".LOGIN_ID, ").append(baseTable).append(".USER_ID, ").append("HOST, IP, TYPE, TIME AS TIME, ERROR_MESSAGE, STATUS, AUDIT_ID ").append(" FROM ").append(baseTable).append(" INNER JOIN AaaLogin ON (").append(baseTable).append(".USER_ID = AaaLogin.USER_ID)");
			if(domainName != null){
				String domainTableName = DomainUtil.getDomainUserTableName(domainName);
				sql = sql.append(" INNER JOIN " ).append(domainTableName).append(" USERS on AaaLogin.NAME = USERS.SAM_ACCOUNT_NAME");
				sql = sql.append(" WHERE AaaLogin.DOMAINNAME = '").append(domainName.replace("'", "''")).append("'") ;
				if(ouList!=null){
					int size = ouList.size();	
					String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
					for(int i=0; i<size; i++){
						String ouName=(String) ouList.get(i);
						if(ouName!=null){
							if(i==0){
								sql.append(" AND (");
							}
							if("mysql".equalsIgnoreCase(dbServerName)){
								sql = sql.append(" DN_STRING like '%").append(QueryUtil.mySqlCritEscape(ouName)).append("'");
							}
							else{
								sql = sql.append(" DN_STRING like '%").append(QueryUtil.criteriaEscape(ouName)).append("'");
							}
							if(i!=size-1){
								sql.append(" OR ");
							}
							else{
								if("mysql".equalsIgnoreCase(dbServerName)){
									sql=sql.append(" escape '\\\\'");
								}
								else if("mssql".equalsIgnoreCase(dbServerName)){
									sql=sql.append(" escape '\\'");
								}
								sql.append(")");
							}
						}
					}
				}
			}
			// whereClause is wrapped in parentheses because getWhereClause can return an OR.
			// Without them the OR would escape the time and domain conditions.
			sql = sql.append(" AND TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" AND (").append(whereClause).append(")");
		}catch(Exception e){
			e.printStackTrace();
		}
		return sql.toString();
	}
	
	
	/**
	 * Same joining as auditNotifyFilter but with the action audit type, so ERROR_MESSAGE filters
	 * become the fixed success or failure status clause.
	 */
	private String auditActionFilter(JSONArray filterArray){
		
		String query = "";
		try {
			String actionQuery = "";
			
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

			for(int i = 0; i < filterArray.length(); i++){
				actionQuery += generateFilterQuery(filterArray.getJSONObject(i), "", dbServerName, i, "OTHER_AUDIT");
			}
			if(!actionQuery.equals("")){
				query += " AND ("+actionQuery + ")";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}
}
