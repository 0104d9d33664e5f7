/*
 * Builds SQL Server query text for three audit reports and fills status details for the rows they
 * return. generateQuery sends USER_ATTEMPTS and NOTIFICATION to their own builders and every other
 * type to the action builder. Each builder stores the superclass sub query in the shared subQuery
 * field and wraps it in a GROUP BY that folds repeated audit rows into one row carrying MAX(TIME),
 * MAX(AUDIT_ID) and a count. getPreviousAttemptQuery reads that stored sub query to list the
 * single rows behind one grouped row, so a generateQuery call on the same instance must come
 * first. getStatusMessage runs a framed query, collects its AUDIT_IDs and fills the caller's map
 * from archived lookup tables and the live table. The remaining methods return DDL, paging and
 * schema lookups.
 */
package com.calvodex.adssp.server.reports.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuditMsSQLGenerator extends AuditQueryGenerator{

	/**
	 * Holds the sub query from the latest generate call, which is reused by the three
	 * previous-attempt builders until the next generate call replaces it.
	 */
	private StringBuffer subQuery = new StringBuffer();	

	private static Logger logger = Logger.getLogger(AuditMsSQLGenerator.class.getName());


	@Override
	public String generateQuery(String reportType,JSONObject inputHash) throws Exception {
		// The checks ignore case and are made on the constant, so a null or unknown report type
		// falls through to the action builder.
		return ("USER_ATTEMPTS").equalsIgnoreCase(reportType) ? userAttemptsAuditQuery(reportType,inputHash) : ("NOTIFICATION").equalsIgnoreCase(reportType) ? notifyAuditQuery(reportType,inputHash) : actionAuditQuery(reportType,inputHash);
	}
	
	@Override
	public String getPreviousAttemptQuery(Properties props, String reportType ) {
		// Uses the same dispatch as generateQuery, and the builder it picks continues whatever sub
		// query the last generate call stored.
		return ("USER_ATTEMPTS").equalsIgnoreCase(reportType) ? getUserAttempts(props) : ("NOTIFICATION").equalsIgnoreCase(reportType) ? getNotifyAttempts(props) : getActionAttempts(props);
	}

	/**
	 * Builds the grouped action audit query on top of the generated sub query.
	 * @param reportType
	 * @param inputHash
	 * @return
	 */
	public String actionAuditQuery(String reportType,JSONObject inputHash) {
		String sq = null;
		try{
			// Starts a new buffer when an earlier call left text, so the append below does not
			// join two sub queries together.
			if ( subQuery.length() > 0 ) {
				subQuery = new StringBuffer ();
			}

			StringBuffer completeQuery = new StringBuffer();

			subQuery.append(super.generateQuery( reportType,inputHash ));
			// When the superclass returns an empty sub query, no grouped query is built and the
			// method returns null.
			if(subQuery.length() > 0) {
				// Rows that agree on every grouped column become one row. For example, three rows
				// for one user and IP with TIME 100, 200 and 300 give TIME 300 and NO_OF_ATTEMPT
				// 3.
				completeQuery
				.append("SELECT DOMAIN_NAME, NAME, LOGIN_ID, USER_ID, HOST, IP, ")
				.append("TYPE, MAX(TIME) AS TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM (")
				.append(subQuery)
				.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.IP, groupQuery.DOMAIN_NAME, groupQuery.LOGIN_ID, ")
				.append("groupQuery.USER_ID,groupQuery.HOST, groupQuery.TYPE");

				// org.json's get throws for a missing key, and the catch turns that into a null
				// result. sq is set only in this branch, so callers must supply SORT_COLUMN and a
				// Boolean ASCENDING.
				String sortColumn = (String)inputHash.get("SORT_COLUMN");
				if (sortColumn != null) {
					boolean ascending = (Boolean)inputHash.get("ASCENDING");
					sq = addSortColumn(
							completeQuery.toString(), 
							sortColumn,
							ascending);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return sq;
	}
	
	
	/**
	 * 
	 * @param baseTable
	 * @param inputHash
	 * @param auditIds
	 * @return
	 */
	public String getAuditStatusQuery(String baseTable, JSONObject inputHash, String auditIds) {
		StringBuffer statusQuery = new StringBuffer();
		try {
			// The casts unbox a Long, so FROM_TIME and TO_TIME must be stored as Long values; an
			// Integer here throws ClassCastException and leaves an empty result.
			long fromTime = (long)inputHash.get("FROM_TIME");
			long toTime = (long)inputHash.get("TO_TIME");
			// The metadata rows for baseTable in the time range name the archived lookup tables
			// whose rows are read next.
			DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
			if(!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("SSPMETATABLE");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String lookUpTableName = (String)row.get("LOOKUP_TABLENAME");
					// The separator goes only between SELECTs, so the first part has no leading
					// UNION ALL.
					if(statusQuery.length() > 0){
						statusQuery.append(" UNION ALL ");
					}
					// auditIds is the comma-separated list built in getStatusMessage, for example
					// "5, 9".
					statusQuery.append("SELECT ERROR_MESSAGE, STATUS, AUDIT_ID FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ")"); 
				}
			}
			
			// The live table is added last and only if it exists. With archives A and B the result
			// is A UNION ALL B UNION ALL baseTable; with neither, an empty string is returned and
			// getStatusMessage skips the lookup.
			if(ReportUtil.isAuditTableExist(baseTable)) {
				if(statusQuery.length() > 0){
					statusQuery.append(" UNION ALL ");
				}
				statusQuery.append("SELECT ERROR_MESSAGE, STATUS, AUDIT_ID FROM " + baseTable + " WHERE AUDIT_ID IN (" + auditIds + ")");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return statusQuery.toString();
	}
	
	/**
	 * Builds the grouped notification audit query on top of the generated sub query.
	 * @param reportType
	 * @param inputHash
	 * @return
	 */
	public String notifyAuditQuery(String reportType,JSONObject inputHash) {
		String sq = null;
		try{
			if ( subQuery.length() > 0 ) {
				subQuery = new StringBuffer ();
			}

			StringBuffer completeQuery = new StringBuffer();

			subQuery.append(super.generateQuery( reportType,inputHash ));
			if(subQuery.length() > 0) {
				// Groups on domain, action, notification type and name. Two sends of the same
				// action and type to one name give SENT_COUNT 2 and the later TIME.
				completeQuery
				.append("SELECT DOMAIN_NAME, ACTION_NAME, NOTIFICATION_TYPE, NAME, MAX(TIME) ")
				.append("AS TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) as SENT_COUNT FROM (")
				.append(subQuery).append(") AS mainQuery")
				.append(" GROUP BY mainQuery.DOMAIN_NAME, ")
				.append("mainQuery.ACTION_NAME, ")
				.append("mainQuery.NOTIFICATION_TYPE, ")
				.append("mainQuery.NAME");

				String sortColumn = (String)inputHash.get("SORT_COLUMN");
				if ( sortColumn != null ) {
					boolean ascending = (Boolean)inputHash.get("ASCENDING");
					sq = addSortColumn(
							completeQuery.toString(), 
							sortColumn,
							ascending);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return sq;
	}
	
	
	/**
	 * Get the meta data details and from that get the look up table name one by one.
	 * So that query is framed with the status and its corresponded Notification AuditId to be notified.
	 * @param inputHash
	 * @param auditIds
	 * @return
	 */
	public String getNotifyStatusQuery(JSONObject inputHash,  String auditIds) {
		StringBuffer statusQuery = new StringBuffer();
		try {
			long fromTime = (long)inputHash.get("FROM_TIME");
			long toTime = (long)inputHash.get("TO_TIME");
			// getBoolean throws when the flag is missing, and the catch then returns an empty
			// query.
			boolean isSSPSTEMAILAUDIT = inputHash.getBoolean("isSSPSTEMAILAUDIT");
			DataObject dataObject = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));
			if(!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("SSPMETATABLE");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String lookUpTableName = (String)row.get("LOOKUP_TABLENAME");
					if(statusQuery.length() > 0){
						statusQuery.append(" UNION ALL ");
					}
					// Selects ACTION_NAME in place of STATUS because getStatusMessage keys
					// notification results by action name.
					statusQuery.append("SELECT ERROR_MESSAGE, AUDIT_ID,ACTION_NAME FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ")"); 
				}
			}

			if(ReportUtil.isAuditTableExist("SSPNotificationAudit")) {
				if(statusQuery.length() > 0){
					statusQuery.append(" UNION ALL ");
				}
				statusQuery.append("SELECT ERROR_MESSAGE, AUDIT_ID,ACTION_NAME FROM SSPNotificationAudit WHERE AUDIT_ID IN (" + auditIds + ")");
			}
			
			// When the flag is set, the archived and live SSPSTEMailAudit tables are added to the
			// same union, so their error messages merge into the same map entries.
			if(isSSPSTEMAILAUDIT){
				DataObject backUpObj = CommonUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPSTEMailAudit"));
				if(!backUpObj.isEmpty()) {
					Iterator Itr = backUpObj.getRows("SSPMETATABLE");
					while (Itr.hasNext()) {
						Row row = (Row) Itr.next();
						String lookUpTableName = (String)row.get("LOOKUP_TABLENAME");
						if(statusQuery.length() > 0){
							statusQuery.append(" UNION ALL ");
						}
						statusQuery.append(" SELECT ERROR_MESSAGE, AUDIT_ID,ACTION_NAME FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds + ")");
					}
				}
				
				if(ReportUtil.isAuditTableExist("SSPSTEMailAudit")) {
					if(statusQuery.length() > 0){
						statusQuery.append(" UNION ALL ");
					}
					statusQuery.append(" SELECT ERROR_MESSAGE, AUDIT_ID,ACTION_NAME FROM SSPSTEMailAudit WHERE AUDIT_ID IN (" + auditIds +")");
				}
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
		return statusQuery.toString();
	}


	/**
	 * Execute the query and get the status and Audit Id and aligned them against AuditId (key) of Audit data obtained earlier.
	 * @param framedQuery
	 * @param statusMap
	 * @param actionType
	 * @param inputHash
	 */
	@Override
	public void getStatusMessage(String framedQuery, Map statusMap, String actionType, JSONObject inputHash) 	
	{
		Connection connection = null;
		Statement statement = null, preStatement = null;
		ResultSet resultSetObj = null, rs = null;
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			statement = connection.createStatement();
			// A null or empty framed query skips both queries and leaves statusMap unchanged.
			if((framedQuery != null) && (!framedQuery.equals(""))) {
				StringBuffer auditIds = new StringBuffer();
				resultSetObj = QueryUtil.executeQuery("Getting value from tables",statement,framedQuery,Boolean.valueOf(false));
				// Collects the framed query's AUDIT_IDs into a list such as "1, 2, 3" for the IN
				// clauses of the status query.
				while(resultSetObj.next())
				{
					Long auditId = null;
					try
					{
						if(auditIds.length() > 0) {
							auditIds.append(", ");
						}
						auditId = resultSetObj.getLong("AUDIT_ID");
						auditIds.append(auditId);
					}
					catch(SQLException sqlEx)
					{
						logger.log(Level.INFO, "SQL Exception occured while iterating result set objects....." + sqlEx.getMessage());
					}

				}
				String statusQuery = "";
				// NOTIFICATION reads the notification tables; USER_ATTEMPTS reads
				// SSPUserAttemptsAudit; any other type reads SSPAudit. With no IDs the status
				// query stays empty.
				if(auditIds.length() > 0) {
					if(actionType.equalsIgnoreCase("NOTIFICATION"))
						statusQuery = getNotifyStatusQuery(inputHash,auditIds.toString()); 
					else {
						statusQuery = getAuditStatusQuery((actionType.equalsIgnoreCase("USER_ATTEMPTS")) ? "SSPUserAttemptsAudit" : "SSPAudit", inputHash,auditIds.toString());
					}
				}

				if((statusQuery != null) && (!statusQuery.equals("")))
				{
					// Running a new query on the same Statement closes the earlier ResultSet under
					// JDBC rules, which is why resultSetObj can be reassigned here.
					resultSetObj = QueryUtil.executeQuery("Getting value from tables",statement,statusQuery);
					while(resultSetObj.next())
					{
						ArrayList statusList = new ArrayList();
						int statusValue = 1;
						Long auditIdValue = 0L ;
						String errorMsgValue = "";
						JSONObject notifyType = new JSONObject();
						try
						{
							// For notifications each map value is a JSONObject from ACTION_NAME to
							// error message that merges across rows. Audit 7 with rows (EMAIL, "")
							// and (SMS, "timeout") ends as {EMAIL: "", SMS: "timeout"}.
							if(actionType.equalsIgnoreCase("NOTIFICATION")) {
								errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
								auditIdValue = resultSetObj.getLong("AUDIT_ID");
								if(statusMap.get(auditIdValue) != null) {
									notifyType = (JSONObject)statusMap.get(auditIdValue);
								}
								notifyType.put(resultSetObj.getString("ACTION_NAME"), errorMsgValue);
								statusMap.put(auditIdValue, notifyType);
								// Skips the list handling below, which applies only to the other
								// report types.
								continue; // executing the while loop again for all the statuses.
							}
							// Other types store a list of [error] or, for SSP_ACTION and
							// USER_ATTEMPTS, [error, status]. A later row with the same AUDIT_ID
							// replaces the earlier list.
							errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
							statusList.add(errorMsgValue);
							if(actionType.equalsIgnoreCase("SSP_ACTION") || actionType.equalsIgnoreCase("USER_ATTEMPTS")) {
								statusValue = resultSetObj.getInt("STATUS");
								statusList.add(statusValue);
							}
							auditIdValue = resultSetObj.getLong("AUDIT_ID");
							statusMap.put(auditIdValue, statusList);
						}
						catch(SQLException sqlEx)
						{
							logger.log(Level.INFO, "SQL Exception occured while iterating result set objects....." + sqlEx.getMessage());
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Each close runs in its own try, so a failure closing one resource does not stop the
			// rest from closing.
			try
			{
				if(resultSetObj != null)
					resultSetObj.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if(statement != null)
					statement.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if(connection != null)
					connection.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if(rs != null)
					rs.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if(preStatement != null)
					preStatement.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is used to get all the user attempts for the current selected user and IP and of Failure attempt with the previous login attempts done for the current selected row .
	 * @param props : AUDIT_TYPE, LOGIN_ID, USER_ID, HOST and IP of the selected row.
	 * @return
	 */
	private String getActionAttempts(Properties props) {
		StringBuffer sq= null;
		try {
			// Continues the stored sub query with an extra TYPE condition, so that sub query must
			// end inside a WHERE clause; the parenthesis after it closes the derived table. The
			// filters match one grouped action row, and LOGIN_ID and USER_ID must be Long values
			// because they are cast and appended as numbers.
			sq = new StringBuffer("SELECT LOGIN_ID, ERROR_MESSAGE, USER_ID, HOST, IP, STATUS, TIME from ( ")
			.append(subQuery).append("AND TYPE= '").append(StringUtil.queryEscape((String)props.get("AUDIT_TYPE"))).append("') ")
			.append(" PRETIMETEMP where PRETIMETEMP.LOGIN_ID=").append((Long)props.get("LOGIN_ID"))
			.append(" AND PRETIMETEMP.USER_ID = ").append((Long)props.get("USER_ID"))
			.append(" AND PRETIMETEMP.HOST ='").append(StringUtil.queryEscape((String)props.get("HOST")))
			.append("' AND PRETIMETEMP.IP ='").append(StringUtil.queryEscape((String)props.get("IP"))).append("' ORDER BY TIME DESC");
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return (sq != null) ? sq.toString() : null;
	}

	/**
	 * 
	 * @param props
	 * @return
	 */
	private String getNotifyAttempts(Properties props) {
		StringBuffer sq = null;
		try {
			// The stored sub query is closed unchanged and then filtered on the four notification
			// grouping columns, so the result lists the sends behind one grouped row, newest
			// first.
			sq = new StringBuffer("SELECT AUDIT_ID, ERROR_MESSAGE, TIME, ACTION_NAME, DOMAIN_NAME from ( ")
			.append(subQuery).append(") ")
			.append(" PRETIMETEMP WHERE  ACTION_NAME ='").append(StringUtil.queryEscape((String)props.get("ACTION_NAME")))
			.append("' AND NOTIFICATION_TYPE = '").append(StringUtil.queryEscape((String)props.get("NOTIFICATION_TYPE")))
			.append("' AND NAME ='").append(StringUtil.queryEscape((String)props.get("NAME")))
			.append("' AND DOMAIN_NAME = '").append(StringUtil.queryEscape((String)props.get("DOMAIN_NAME")))
			.append("' ORDER BY TIME DESC");

		}catch(Exception e) {
			e.printStackTrace();
		}
		return (sq != null) ? sq.toString()  : null;
	}

	
	/**
	 * This method is used to get all the user attempts for the current selected user and IP and of Failure attempt with the previous login attempts done for the current selected row .
	 * @param props : AUDIT_TYPE, LOGIN_NAME, DOMAIN_NAME, HOST and IP of the selected row.
	 * @return
	 */
	private String getUserAttempts(Properties props) {
		StringBuffer sq = null;
		try {
			// Filters on LOGIN_NAME, DOMAIN_NAME, HOST, IP and TYPE, the same columns
			// userAttemptsAuditQuery groups on, so the rows returned are the ones counted in
			// NO_OF_ATTEMPT.
			sq = new StringBuffer("SELECT AUDIT_ID, LOGIN_NAME, DOMAIN_NAME, ERROR_MESSAGE, HOST, IP, STATUS, TIME from ( ")
			.append(subQuery).append("AND TYPE= '").append(StringUtil.queryEscape((String)props.get("AUDIT_TYPE"))).append("') ")
			.append(" PRETIMETEMP where PRETIMETEMP.LOGIN_NAME='").append(StringUtil.queryEscape((String)props.get("LOGIN_NAME")))
			.append("' AND PRETIMETEMP.DOMAIN_NAME = '").append(StringUtil.queryEscape((String)props.get("DOMAIN_NAME")))
			.append("' AND PRETIMETEMP.HOST ='").append(StringUtil.queryEscape((String)props.get("HOST")))
			.append("' AND PRETIMETEMP.IP ='").append(StringUtil.queryEscape((String)props.get("IP"))).append("' ORDER BY TIME DESC");
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return (sq != null) ? sq.toString():null;
	}

	@Override
	public String getCountQuery(Map countQueryMap){
		String cntQuery = "";
		try{
			cntQuery = super.getCountQuery(countQueryMap);
			// An empty superclass query is returned unchanged. Otherwise rows are grouped by user,
			// IP and type and the groups are counted: rows (u1, ip1, T), (u1, ip1, T) and (u2,
			// ip1, T) count as 2.
			if(!cntQuery.equals(""))
			{
				cntQuery = "select user_id, ip,type from ("+cntQuery+") as number_attempts group by user_id, ip,type";
				cntQuery = "select count(user_id) from ("+ cntQuery + ") as count_table";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cntQuery;
	}

	@Override
	public String getNavigationQuery(String query, int numOfObjects, int startIndex, String sortColumn)
	{
		// Page bounds: startIndex 20 and numOfObjects 10 give TOP 30 and ROWNUM BETWEEN 21 AND 30.
		int endIndex = startIndex + numOfObjects;
		String sorting = "";
		
		// The direction is taken from any "desc" found anywhere in the query text, ignoring case;
		// otherwise the window uses the default ascending order.
		if(query.toLowerCase().indexOf("desc") != -1) {
			sorting = "DESC";
		}
		
		// The OVER clause cannot refer to aliases from its own SELECT list, so the TIME and count
		// aliases are swapped for the aggregate expressions they name.
		if(sortColumn.equalsIgnoreCase("TIME")) {
			sortColumn = "MAX(TIME)";
		}else if(sortColumn.equalsIgnoreCase("NO_OF_ATTEMPT") || sortColumn.equalsIgnoreCase("SENT_COUNT")) {
			sortColumn = "COUNT(*)";
		}
		
		// Rows are numbered from 1, so the page covers ROWNUM startIndex+1 to endIndex
		query = query.replaceFirst("SELECT ", "SELECT TOP " + endIndex + " ROW_NUMBER() OVER (ORDER BY " + sortColumn + " " + sorting + ") AS ROWNUM, ");

		// The numbered query becomes a derived table, and its ROWNUM picks out the requested page.
		String finalQuery = "SELECT * FROM ("+ query +") AS limitQuery WHERE limitQuery.ROWNUM BETWEEN " + (startIndex + 1) + " AND " + endIndex;

		return finalQuery;
	}
	
	@Override
	public String moveOrRenameQuery (String tableName, String newTableName) 
	{
		// Builds a call to SQL Server's sp_rename stored procedure, which renames tableName to
		// newTableName.
		return "SP_RENAME " + tableName + ", " + newTableName + "; ";
	}
	
	public String getColumnExistQuery(String tableName, String columnName)
	{
		// Returns a row only when the column exists on the table; the N prefix makes both literals
		// Unicode strings.
		return "SELECT * FROM SYS.COLUMNS WHERE NAME = N'" + columnName + "' AND OBJECT_ID = OBJECT_ID(N'" + tableName + "')";
	}
	
	/**
	 * This method will return the create table sql query based on the table name and the additional information if required.
	 * @param tableName : SSPAudit, SSPNotificationAudit, SSPSTEMailAudit, SSPUserAttemptsAudit.
	 * @param newFKName : The foreign key name which will be given for the newly created table. Will reflect only in SSPAudit & SSPSTEMailAudit.
	 * @return
	 */
	public String createTableQuery(String tableName,String newFKName) {
		// An unknown table name leaves the empty string, which is still logged and returned.
		String createQuery = "";
		if(tableName.equalsIgnoreCase("SSPAudit")) {
			// Several statements are joined with semicolons into one batch. SSPAudit's LOGIN_ID
			// references AaaLogin and cascades deletes.
			createQuery = "CREATE TABLE SSPAudit "+
				"(LOGIN_ID bigint NOT NULL default '0', HOST NVARCHAR(255) default NULL, "+
				"IP NVARCHAR(100) default NULL, USER_ID bigint NOT NULL default '0', "+
				"TIME bigint default '0', TYPE NVARCHAR(100) default NULL, "+
				"STATUS int NOT NULL default '0', ERROR_MESSAGE NVARCHAR(2000), "+
				"ACCESS_MODE NVARCHAR(20), AUDIT_ID bigint NOT NULL, PRIMARY KEY  (AUDIT_ID), CONSTRAINT " + newFKName + " FOREIGN KEY (LOGIN_ID) REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE);";
			createQuery = createQuery +	"CREATE INDEX HOSTIndex ON SSPAudit(HOST); CREATE INDEX IPIndex ON SSPAudit(IP);";
			// The LOGIN_ID index name is derived from the foreign key name, so each new foreign
			// key name gets its own index name.
			createQuery = createQuery + "CREATE INDEX " + getFKIndexName(newFKName) + " ON SSPAudit(LOGIN_ID);";
		}else if(tableName.equalsIgnoreCase("SSPNotificationAudit")) {
			createQuery = "CREATE TABLE SSPNotificationAudit (NAME NVARCHAR(50) default NULL, DOMAIN_NAME NVARCHAR(250) default NULL, "+
					"NOTIFICATION_TYPE NVARCHAR(200) NOT NULL, ACTION_NAME NVARCHAR(200) NOT NULL, TIME bigint default '0', DELIVERED_TIME bigint NOT NULL default '0', "+
					"ERROR_MESSAGE NVARCHAR(2000), AUDIT_ID bigint NOT NULL, PRIMARY KEY  (AUDIT_ID));";
			createQuery = createQuery +
					"CREATE INDEX NAMEIndex ON SSPNotificationAudit(NAME);" +
					"CREATE INDEX DOMAIN_NAMEIndex ON SSPNotificationAudit(DOMAIN_NAME);" +
					"CREATE INDEX NOTIFICATION_TYPEIndex ON SSPNotificationAudit(NOTIFICATION_TYPE);" +
					"CREATE INDEX ACTION_NAMEIndex ON SSPNotificationAudit(ACTION_NAME)";

		}else if(tableName.equalsIgnoreCase("SSPSTEMailAudit")) {
			// No indexes are created for this table; USER_UNIQUE_ID cascades deletes from
			// sspstedeliverystatus.
			createQuery = "CREATE TABLE SSPSTEMailAudit " +
					"(AUDIT_ID bigint NOT NULL, USER_UNIQUE_ID bigint NOT NULL, OBJECT_GUID NVARCHAR(2000), "+
					"NAME NVARCHAR(250) NOT NULL, DOMAIN_NAME NVARCHAR(2000), NOTIFICATION_TYPE NVARCHAR(2000), "+
					"ACTION_NAME NVARCHAR(2000), TIME bigint NOT NULL default '-1', DELIVERED_TIME bigint NOT NULL default '-1', STATUS int NOT NULL, ERROR_MESSAGE NVARCHAR(2000), PRIMARY KEY  (AUDIT_ID), CONSTRAINT "+newFKName+" FOREIGN KEY (USER_UNIQUE_ID) REFERENCES sspstedeliverystatus (USER_UNIQUE_ID) ON DELETE CASCADE)";
		}else if(tableName.equalsIgnoreCase("SSPUserAttemptsAudit")) {
			// Uses the tableName argument rather than a literal, so the table is created with the
			// letter case the caller passed.
			createQuery = "CREATE TABLE " + tableName +" (LOGIN_NAME NVARCHAR(255) NOT NULL, DOMAIN_NAME NVARCHAR(250) default NULL, HOST NVARCHAR(255) default NULL, "+
					"IP NVARCHAR(100) default NULL, TIME bigint default '0', TYPE NVARCHAR(100) default NULL, "+
					"STATUS int NOT NULL default '0', ERROR_MESSAGE NVARCHAR(2000), "+
					"ACCESS_MODE NVARCHAR(20), AUDIT_ID bigint, PRIMARY KEY  (AUDIT_ID));";
			createQuery = createQuery + "CREATE INDEX LOGIN_NAMEIndex ON " + tableName +"(LOGIN_NAME);" +
					"CREATE INDEX TYPEIndex ON " + tableName + "(TYPE);";
		}
		logger.log(Level.INFO, "creating table for ..."+tableName+" & qry is :::"+createQuery);
		return createQuery;
	}

	/**
	 * Prepare Action audit Sub Query.
	 * @param baseTable
	 * @param auditType
	 * @param fromTime
	 * @param toTime
	 * @return
	 */
	public String getActionSubQuery(String baseTable, String auditType, long fromTime,long toTime) 
	{	
		StringBuffer sql = null;
		try
		{
			// Joins AaaLogin on USER_ID to add domain and login name, and keeps one TYPE with TIME
			// inclusive at both ends. The query ends inside its WHERE clause so getActionAttempts
			// can add more conditions.
			sql = new StringBuffer ("SELECT TOP 100 PERCENT AaaLogin.DOMAINNAME as DOMAIN_NAME, AaaLogin.NAME, ")
			.append(baseTable+".LOGIN_ID, ")
			.append(baseTable+".USER_ID, HOST, IP, TYPE, TIME AS TIME, AUDIT_ID FROM "+baseTable)
			.append(" INNER JOIN AaaLogin ON ("+baseTable+".USER_ID = AaaLogin.USER_ID)")
			.append(" WHERE TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime)
			.append(" AND ( TYPE = '").append(auditType)
			.append("')");
		}catch(Exception e) {
			e.printStackTrace();
		}
		return (sql != null) ? sql.toString() : null;
	}

	/**
	 * 
	 * @param baseTable
	 * @param fromTime
	 * @param toTime
	 * @return
	 */
	public String getNotifySubQuery(String baseTable, long fromTime, long toTime) 
	{
		StringBuffer sql = null;
		try
		{
			// The selected columns are the ones the notification grouping and getNotifyAttempts
			// read, and the trailing space keeps text appended later separate.
			sql = new StringBuffer ("SELECT ")
			.append(baseTable+".AUDIT_ID, "+baseTable+".DOMAIN_NAME, ")
			.append(baseTable+".ERROR_MESSAGE, ")
			.append(baseTable+".TIME, ")
			.append(baseTable+".NOTIFICATION_TYPE, ")
			.append(baseTable+".ACTION_NAME, ")
			.append(baseTable+".NAME FROM "+baseTable)
			.append(" WHERE TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" ");
		}catch(Exception e) {
			e.printStackTrace();
		}
		return (sql != null) ? sql.toString() : null;
	}
	/**
	 * Derives a short index name from the given foreign key name.
	 * @param name
	 * @return IDX_ followed by the hash code of the name, with '-' replaced by '_'
	 */
	public String getFKIndexName(String name) {
		//Using hash code the FK name is reduced to this below format
		name = String.valueOf(name.hashCode()).replace("-", "_");
		// hashCode is the same for the same string, so one foreign key name always maps to one
		// index name. A hash of -12345 gives IDX__12345, because a minus sign cannot appear in an
		// unquoted identifier.
		return "IDX_"+name;
		
	}
	
	/**
	 * Builds the grouped user attempts audit query on top of the generated sub query.
	 * @param reportType
	 * @param inputHash
	 * @return
	 */
	public String userAttemptsAuditQuery(String reportType,JSONObject inputHash) {
		String sq = null;
		try{
			if ( subQuery.length() > 0 ) {
				subQuery = new StringBuffer ();
			}

			StringBuffer completeQuery = new StringBuffer();

			subQuery.append(super.generateQuery( reportType,inputHash ));
			if(subQuery.length() > 0) {
				// Unlike the action grouping, this groups on the login name and domain stored in
				// the row rather than on login and user IDs.
				completeQuery
				.append("SELECT LOGIN_NAME, DOMAIN_NAME, HOST, IP, MAX(TIME) as TIME, ")
				.append("TYPE, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM (")
				.append(subQuery)
				.append(") AS groupQuery GROUP BY groupQuery.LOGIN_NAME, groupQuery.IP, ")
				.append("groupQuery.DOMAIN_NAME, groupQuery.HOST, groupQuery.TYPE");

				String sortColumn = (String)inputHash.get("SORT_COLUMN");
				if (sortColumn != null) {
					boolean ascending = (Boolean)inputHash.get("ASCENDING");
					sq = addSortColumn(
							completeQuery.toString(), 
							sortColumn,
							ascending);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return sq;
	}

	public String getFKConstraintName(String tableName, Statement statement)
	{
		String fkConName = "";
		ResultSet resultSet = null;
		try
		{
			// Finds constraint names that contain "fk" on the table. The Statement belongs to the
			// caller and is left open; only the ResultSet is closed here.
			resultSet = statement.executeQuery("SELECT constraint_name as fkConstraintName FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS where table_name like '"
					+ tableName +"' and constraint_name like '%fk%'");
			// When several constraints match, the last row read is returned; when none match, the
			// result is an empty string.
			while(resultSet.next())
			{
				fkConName = resultSet.getString("fkConstraintName");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(resultSet != null)
					resultSet.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return fkConName;
	}	

	public String getPKConstraintName(String tableName, Statement statement)
	{
		String pkConName = "";
		ResultSet resultSet = null;
		try
		{
			// Works like getFKConstraintName but matches names that contain "pk", keeping the last
			// row read or returning an empty string.
			resultSet = statement.executeQuery("SELECT constraint_name as pkConstraintName FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS where table_name like '"
					+ tableName +"' and constraint_name like '%pk%'");
			while(resultSet.next())
			{
				pkConName = resultSet.getString("pkConstraintName");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(resultSet != null)
					resultSet.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return pkConName;
	}	
	/** This method will find whether the on-delete-cascade rule exists for the given foreign key constraint
 *
 * @param fkConName foreign key constraint name
 * @param statement statement
 * @return boolean true if the delete rule is cascade, else false
 */
public boolean isDelConstrainPresent(String fkConName, Statement statement)
	{
		String delConstraint = "";
		boolean isDelConstrainPresent = false;
        ResultSet resultSet = null;
        try
        {
            // INFORMATION_SCHEMA reports delete_rule values such as CASCADE or NO ACTION for each
            // foreign key.
            resultSet = statement.executeQuery("SELECT delete_rule as delConstraint FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS where constraint_name = '" + fkConName +"'");
            while(resultSet.next())
            {
                delConstraint = resultSet.getString("delConstraint");
                // Any row with a CASCADE rule gives true; no rows or a query failure leave false.
                if(delConstraint.equalsIgnoreCase("cascade"))
                	isDelConstrainPresent = true; 
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(resultSet != null)
                    resultSet.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return isDelConstrainPresent;
    }  
}
