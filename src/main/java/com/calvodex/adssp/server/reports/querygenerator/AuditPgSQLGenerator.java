/*
 * Builds PostgreSQL SQL for the self-service audit reports and runs the parts that need a live
 * connection. generateQuery sends each report type to a builder. The builder wraps the subquery
 * from the base class in a grouped outer query, and getPreviousAttemptQuery later reuses that same
 * stored subquery. So on one instance the drill-down queries only make sense after generateQuery
 * has run for the same report. getStatusMessage runs a framed report query, gathers its AUDIT_IDs,
 * and builds a UNION ALL lookup over archived and live audit tables with getAuditStatusQuery or
 * getNotifyStatusQuery. It then fills a caller-supplied map with error messages and statuses. The
 * class also builds paging and count wrappers and DDL, renames indexes, and bulk-loads files with
 * COPY.
 */
package com.calvodex.adssp.server.reports.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Keeps one report's subquery at a time in subQuery, so each instance should serve one report
 * request before the attempt queries are built.
 */
public class AuditPgSQLGenerator extends AuditQueryGenerator
{
    /**
     * Holds the inner query from the last report builder that ran. Each builder replaces it, and
     * getActionAttempts, getNotifyAttempts and getUserAttempts append their filters to whatever it
     * holds at that moment.
     */
    private StringBuffer subQuery = new StringBuffer();
    private static Logger logger = Logger.getLogger(AuditPgSQLGenerator.class.getName());
    @Override
    public String generateQuery(String reportType, JSONObject inputHash) throws Exception
    {
        // "USER_ATTEMPTS" and "NOTIFICATION" are matched case-insensitively, and every other type,
        // including null, goes to actionAuditQuery. Each branch also replaces subQuery as a side
        // effect.
        return "USER_ATTEMPTS".equalsIgnoreCase(reportType) ? userAttemptsAuditQuery(reportType,inputHash) :  "NOTIFICATION".equalsIgnoreCase(reportType) ? notifyAuditQuery(reportType,inputHash) : actionAuditQuery(reportType,inputHash);
    }

    @Override
    public String getPreviousAttemptQuery(Properties props, String reportType)
    {
        // Uses the same routing as generateQuery, so the attempt query matches the report whose
        // subquery is currently stored.
        return "USER_ATTEMPTS".equalsIgnoreCase(reportType) ? getUserAttempts(props) : "NOTIFICATION".equalsIgnoreCase(reportType) ? getNotifyAttempts(props) : getActionAttempts(props);
    }


    /**
     * Wraps the stored subquery in a GROUP BY over domain, name, login, user, host, IP and type.
     * Each group yields its latest TIME, its largest AUDIT_ID and its row count as NO_OF_ATTEMPT.
     * The method returns a query only when the subquery is non-empty and SORT_COLUMN is present.
     * Otherwise, or on any exception, it prints the error and returns null.
     */
    public String actionAuditQuery(String reportType, JSONObject inputHash)
    {
        String sq = null;
        try
        {
            // Starts a fresh buffer when one is already filled, so the previous report's subquery
            // is not concatenated in front of this one.
            if(subQuery.length() > 0)
            {
                subQuery = new StringBuffer();
            }
            StringBuffer completeQuery = new StringBuffer();
            subQuery.append(super.generateQuery(reportType, inputHash));

            if (subQuery.length() > 0)
            {	
                // MAX(AUDIT_ID) gives each grouped row one id, which getStatusMessage can later
                // collect to look up that row's status.
                completeQuery.append("SELECT DOMAIN_NAME, NAME, LOGIN_ID, USER_ID, HOST, IP, TYPE, MAX(TIME) AS TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM (");
               
                completeQuery.append(this.subQuery);
                completeQuery.append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.IP, groupQuery.DOMAIN_NAME, groupQuery.LOGIN_ID, groupQuery.USER_ID,groupQuery.HOST, groupQuery.TYPE");	    
                // org.json's get throws when the key is absent, so a request without SORT_COLUMN
                // ends in the catch below and the method returns null.
                String sortColumn = (String) inputHash.get("SORT_COLUMN");
                if(sortColumn != null)	{
                    // ASCENDING must be present and hold a Boolean whenever SORT_COLUMN is given,
                    // or the cast or lookup fails and null is returned.
                    boolean ascending = (Boolean) inputHash.get("ASCENDING");	
                    sq = addSortColumn(completeQuery.toString(), sortColumn, ascending);		
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sq;
    }

    /**
     * Builds one UNION ALL statement that reads ERROR_MESSAGE, STATUS and AUDIT_ID for the given
     * ids. It covers every lookup table listed for the FROM_TIME..TO_TIME range plus the live base
     * table. For example, with lookup tables T1 and T2, auditIds "5, 9" and an existing SSPAudit,
     * it yields three SELECTs joined by two UNION ALLs. It returns "" when no table applies. On an
     * exception it returns whatever was built before the failure.
     */
    public String getAuditStatusQuery(String baseTable, JSONObject inputHash, String auditIds)
    {
        StringBuffer statusQuery = new StringBuffer();
        try
        {
            // Both keys must hold Long values. A missing key or another type throws, and the
            // result is then "".
            long fromTime = (Long) inputHash.get("FROM_TIME");
            long toTime = (Long) inputHash.get("TO_TIME");
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(ReportUtil.metaDataQuery(fromTime, toTime, baseTable));
            if(!dataObject.isEmpty())
            {
                Iterator itr = dataObject.getRows("SSPMETATABLE");
                while(itr.hasNext())
                {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                    // The separator goes in only before the second and later SELECTs, so the
                    // statement never starts with UNION ALL.
                    if(statusQuery.length() > 0)
                    {
                        statusQuery.append(" UNION ALL ");
                    }
                    // auditIds is placed inside IN (...) as given, so the caller must pass a
                    // non-empty, comma-separated list of numbers.
                    statusQuery.append("SELECT ERROR_MESSAGE, STATUS, AUDIT_ID FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds+ ")");
                }

            }
            if(ReportUtil.isAuditTableExist(baseTable))//the current audit table may not exist
            {
                if(statusQuery.length() > 0)
                {
                    statusQuery.append(" UNION ALL ");
                }
                statusQuery.append("SELECT ERROR_MESSAGE, STATUS, AUDIT_ID FROM " + baseTable + " WHERE AUDIT_ID IN ("+ auditIds +")");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return statusQuery.toString();
    }


    /**
     * Groups the stored notification subquery by domain, action, notification type and name. Each
     * group gets its latest TIME, its largest AUDIT_ID and the number of rows as SENT_COUNT. As
     * with the action report, the result is null unless the subquery is non-empty and SORT_COLUMN
     * is present, because get throws on a missing key.
     */
    public String notifyAuditQuery(String reportType, JSONObject inputHash)
    {
        String sq = null;
        try
        {
            if(subQuery.length() > 0)
            {
                subQuery = new StringBuffer();
            }
            StringBuffer completeQuery = new StringBuffer();
            subQuery.append(super.generateQuery(reportType, inputHash));
            if (subQuery.length() >0)
            {	        		
                completeQuery.append("SELECT DOMAIN_NAME, ACTION_NAME, NOTIFICATION_TYPE, NAME, MAX(TIME) AS TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) as SENT_COUNT FROM (");
                    completeQuery.append(subQuery);
                completeQuery.append(") AS mainQuery");
                completeQuery.append(" GROUP BY mainQuery.DOMAIN_NAME, mainQuery.ACTION_NAME, mainQuery.NOTIFICATION_TYPE, mainQuery.NAME");
                String sortColumn = (String) inputHash.get("SORT_COLUMN");
                if(sortColumn != null)
                {
                    boolean ascending = (Boolean) inputHash.get("ASCENDING");	
                    sq = addSortColumn(completeQuery.toString(), sortColumn, ascending);	
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sq;
    }

    /**
     * Works like getAuditStatusQuery but selects ERROR_MESSAGE, AUDIT_ID and ACTION_NAME from the
     * notification archives and the live SSPNotificationAudit table. When isSSPSTEMAILAUDIT is
     * true, it also covers the SSPSTEMailAudit archives and live table. getBoolean throws if that
     * key is missing, which happens before anything is appended, so the method then returns "".
     */
    public String getNotifyStatusQuery(JSONObject inputHash, String auditIds)
    {
        StringBuffer statusQuery = new StringBuffer();
        try
        {
            long fromTime = (Long) inputHash.get("FROM_TIME");
            long toTime = (Long) inputHash.get("TO_TIME");
            boolean isSSPSTEMAILAUDIT=inputHash.getBoolean("isSSPSTEMAILAUDIT");
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));
            if (!dataObject.isEmpty())
            {
                Iterator itr = dataObject.getRows("SSPMETATABLE");
                while(itr.hasNext())
                {
                    Row row = (Row) itr.next();
                    String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                    if(statusQuery.length() > 0)
                    {
                        statusQuery.append(" UNION ALL ");
                    }
                    statusQuery.append("SELECT ERROR_MESSAGE, AUDIT_ID,ACTION_NAME FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds+ ")");
                }    
            }
            if(ReportUtil.isAuditTableExist("SSPNotificationAudit"))
            {
                if(statusQuery.length() > 0)
                {
                    statusQuery.append(" UNION ALL ");
                }
                statusQuery.append("SELECT ERROR_MESSAGE, AUDIT_ID,ACTION_NAME FROM SSPNotificationAudit WHERE AUDIT_ID IN ("+auditIds+")"); 
            }
            // The mail audit SELECTs follow the same separator rule, so they can open the
            // statement when no notification table matched. Their leading space is harmless.
            if(isSSPSTEMAILAUDIT)
            {
                DataObject backUpObj = CommonUtil.getPersistence(new boolean[0]).get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPSTEMailAudit"));
                if(!backUpObj.isEmpty())
                {
                    Iterator Itr = backUpObj.getRows("SSPMETATABLE");
                    while(Itr.hasNext())
                    {
                        Row row = (Row) Itr.next();
                        String lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                        if(statusQuery.length() > 0)
                        {
                            statusQuery.append(" UNION ALL ");
                        }
                        statusQuery.append(" SELECT ERROR_MESSAGE, AUDIT_ID,ACTION_NAME FROM " + lookUpTableName + " WHERE AUDIT_ID IN (" + auditIds+ ")");
                    }
                }
                if(ReportUtil.isAuditTableExist("SSPSTEMailAudit"))
                {
                    if(statusQuery.length() > 0)
                    {
                        statusQuery.append(" UNION ALL ");
                    }
                    statusQuery.append(" SELECT ERROR_MESSAGE, AUDIT_ID,ACTION_NAME FROM SSPSTEMailAudit WHERE AUDIT_ID IN ("+auditIds+")");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();        
        }
        return statusQuery.toString();
    }

    /**
     * Works in two passes and returns nothing, writing its results into statusMap. The first pass
     * runs framedQuery and joins its AUDIT_IDs into a list such as "12, 15, 20". The second pass
     * picks a status query by actionType and stores one entry per returned row. Exceptions are
     * printed, and the map keeps whatever was stored before the failure. The finally block closes
     * each resource in its own try, so a failing close does not skip the others.
     */
    @Override
    public void getStatusMessage(String framedQuery, Map statusMap, String actionType, JSONObject inputHash)
    {      	    	
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSetObj = null;
        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            // A null or empty framedQuery leaves statusMap untouched. The connection opened above
            // is still closed in finally.
            if((framedQuery != null)&&(!framedQuery.equals("")))
            {
                StringBuffer auditIds = new StringBuffer();
                resultSetObj = QueryUtil.executeQuery("Getting value from tables", statement, framedQuery, false);
                while(resultSetObj.next())
                {
                    Long auditId = null;
                    try
                    {
                        if (auditIds.length()>0)
                        {
                            auditIds.append(", ");
                        }
                        // JDBC getLong returns 0 for a SQL NULL, so a row without an id
                        // contributes 0 to the list.
                        auditId = resultSetObj.getLong("AUDIT_ID");
                        auditIds.append(auditId);
                    }
                    catch (SQLException sqlEx)
                    {
                        logger.log(Level.INFO, "SQL Exception occured while iterating result set objects....." + sqlEx.getMessage());
                    }
                }

                String statusQuery = "";
                // With no ids collected, statusQuery stays "" and the second pass below is
                // skipped.
                if (auditIds.length() > 0)
                {
                    if (actionType.equalsIgnoreCase("NOTIFICATION"))
                    {
                        statusQuery = getNotifyStatusQuery(inputHash, auditIds.toString());
                    }
                    else
                    {
                        // USER_ATTEMPTS reads SSPUserAttemptsAudit, and any other non-notification
                        // type reads SSPAudit.
                        statusQuery = getAuditStatusQuery(actionType.equalsIgnoreCase("USER_ATTEMPTS")?"SSPUserAttemptsAudit":"SSPAudit", inputHash, auditIds.toString());
                    }
                }

                if ((statusQuery != null)&&(!statusQuery.equals("")))
                {
                    resultSetObj = QueryUtil.executeQuery("Getting value from tables", statement, statusQuery);
                    while(resultSetObj.next())
                    {
                        ArrayList statusList = new ArrayList();
                        int statusValue = 1;
                        Long auditIdValue = 0L;
                        String errorMsgValue = "";
                        JSONObject notifyType = new JSONObject();
                        try
                        {
                            // For notifications, one audit id can have several actions. Rows are
                            // therefore merged into one JSONObject per id, mapping ACTION_NAME to
                            // ERROR_MESSAGE. For example, two rows for id 7 with actions A and B
                            // give {A: msg1, B: msg2}.
                            if (actionType.equalsIgnoreCase("NOTIFICATION"))
                            {
                                errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
                                auditIdValue = resultSetObj.getLong("AUDIT_ID");
                                // The key is the boxed long from getLong, the same type used in
                                // put below, so rows for the same id find the earlier entry.
                                if(statusMap.get(auditIdValue)!=null)
                                {
                                    notifyType = (JSONObject)statusMap.get(auditIdValue);   
                                }    
                                // org.json's put with a null value removes the key, so an action
                                // with no error message leaves no entry in the object.
                                notifyType.put(resultSetObj.getString("ACTION_NAME"), errorMsgValue);
                                statusMap.put(auditIdValue, notifyType);
                            }
                            else
                            {
                                errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
                                statusList.add(errorMsgValue);
                                // Only SSP_ACTION and USER_ATTEMPTS add STATUS. The list is then
                                // [message, status]. Any other type stores a one-element list
                                // [message], and getInt yields 0 for a NULL STATUS.
                                if (actionType.equalsIgnoreCase("SSP_ACTION") || actionType.equalsIgnoreCase("USER_ATTEMPTS"))
                                {
                                    statusValue = resultSetObj.getInt("STATUS");
                                    statusList.add(statusValue);
                                }
                                auditIdValue = resultSetObj.getLong("AUDIT_ID");
                                // If the same id comes back from more than one table, the list
                                // from the last row replaces the earlier one.
                                statusMap.put(auditIdValue, statusList);
                            }
                        }
                        catch (SQLException sqlEx)
                        {
                            logger.log(Level.INFO, "SQL Exception occured while iterating result set objects....." + sqlEx.getMessage());
                        }
                    }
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
                if(resultSetObj != null)
                {
                    resultSetObj.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                if(statement!=null)
                {
                    statement.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                if(connection!=null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }  
    }

    /**
     * Wraps the stored subquery, adds a TYPE condition and filters to one LOGIN_ID, USER_ID, HOST
     * and IP, newest first. The appended " AND TYPE=" requires the stored subquery to end in a
     * WHERE clause, as the one from getActionSubQuery does. Strings pass through
     * StringUtil.queryEscape, while the two ids are appended as Long values. Any failure leaves sq
     * null, so the method returns null.
     */
    private String getActionAttempts(Properties props)
    {
        StringBuffer sq = null;
        try
        {
            sq = new StringBuffer("SELECT LOGIN_ID, ERROR_MESSAGE, USER_ID, HOST, IP, STATUS, TIME from ( ").append(subQuery).append(" AND TYPE= '").append(StringUtil.queryEscape((String) props.get("AUDIT_TYPE"))).append("')  PRETIMETEMP where PRETIMETEMP.LOGIN_ID=").append((Long) props.get("LOGIN_ID")).append(" AND PRETIMETEMP.USER_ID = ").append((Long) props.get("USER_ID")).append(" AND PRETIMETEMP.HOST ='").append(StringUtil.queryEscape((String) props.get("HOST"))).append("' AND PRETIMETEMP.IP ='").append(StringUtil.queryEscape((String) props.get("IP"))).append("' ORDER BY TIME DESC");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sq != null ? sq.toString() : null;
    }

    /**
     * Filters the stored notification subquery to one action, notification type, name and domain,
     * newest first. Unlike the other two attempt queries, it closes the parenthesis directly and
     * adds no condition inside it. Any exception returns null.
     */
    private String getNotifyAttempts(Properties props)
    {
        StringBuffer sq = null;
        try
        {
            sq = new StringBuffer("SELECT AUDIT_ID, ERROR_MESSAGE, TIME, ACTION_NAME, DOMAIN_NAME from ( ").append(subQuery).append(")  PRETIMETEMP WHERE  ACTION_NAME ='").append(StringUtil.queryEscape((String) props.get("ACTION_NAME"))).append("' AND NOTIFICATION_TYPE = '").append(StringUtil.queryEscape((String) props.get("NOTIFICATION_TYPE"))).append("' AND NAME ='").append(StringUtil.queryEscape((String) props.get("NAME"))).append("' AND DOMAIN_NAME = '").append(StringUtil.queryEscape((String) props.get("DOMAIN_NAME"))).append("' ORDER BY TIME DESC");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sq != null ? sq.toString() : null;
    }

    /**
     * Matches getActionAttempts, but picks one login by LOGIN_NAME and DOMAIN_NAME instead of
     * numeric ids. It also returns AUDIT_ID, so each earlier attempt can be tied to its audit row.
     */
    private String getUserAttempts(Properties props)
    {
        StringBuffer sq = null;
        try
        {
            sq = new StringBuffer("SELECT AUDIT_ID, LOGIN_NAME, DOMAIN_NAME, ERROR_MESSAGE, HOST, IP, STATUS, TIME from ( ").append(subQuery).append(" AND TYPE= '").append(StringUtil.queryEscape((String) props.get("AUDIT_TYPE"))).append("')  PRETIMETEMP where PRETIMETEMP.LOGIN_NAME='").append(StringUtil.queryEscape((String) props.get("LOGIN_NAME"))).append("' AND PRETIMETEMP.DOMAIN_NAME = '").append(StringUtil.queryEscape((String) props.get("DOMAIN_NAME"))).append("' AND PRETIMETEMP.HOST ='").append(StringUtil.queryEscape((String) props.get("HOST"))).append("' AND PRETIMETEMP.IP ='").append(StringUtil.queryEscape((String) props.get("IP"))).append("' ORDER BY TIME DESC");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sq != null ? sq.toString() : null;
    }

    /**
     * Turns the base count query into a count of distinct (user_id, ip, type) groups. For example,
     * rows (1,a,X), (1,a,X) and (2,b,X) form two groups, so the result is 2. An empty base query
     * is returned unchanged as "".
     */
    @Override
    public String getCountQuery(Map countQueryMap)
    {
        String cntQuery = "";
        try
        {

            cntQuery = super.getCountQuery(countQueryMap);
            if(!cntQuery.equals(""))
            {
                cntQuery = "select user_id, ip,type from ("+cntQuery+") as number_attempts group by user_id, ip,type";
                cntQuery = "select count(user_id) from ("+cntQuery+") as count_table";
            }                      
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cntQuery;
    }

    /**
     * Pages a sorted report query by numbering its rows with ROW_NUMBER and keeping one window.
     * For startIndex 10 and numOfObjects 10, endIndex is 20, the inner query gets LIMIT 20, and
     * rows 11 to 20 are kept. sortColumn must not be null.
     */
    @Override
    public String getNavigationQuery(String query, int numOfObjects, int startIndex, String sortColumn)
    {
        //select * from (query limit 11) limit1 where ROWNUM between 2 and 11
        int endIndex = startIndex + numOfObjects;
        String sorting = "";
        // Any "desc" anywhere in the query, in any case, makes the numbering descending. Otherwise
        // the window uses PostgreSQL's default ascending order.
        if(query.toLowerCase().indexOf("desc") != -1)
        {
            sorting = "DESC";
        }
        // The window's ORDER BY runs over grouped rows and cannot use the output aliases. TIME,
        // NO_OF_ATTEMPT and SENT_COUNT are therefore replaced by the aggregate expressions they
        // stand for.
        if(sortColumn.equalsIgnoreCase("TIME"))
        {
            sortColumn = "MAX(TIME)"; 
        }
        else if(sortColumn.equalsIgnoreCase("NO_OF_ATTEMPT") || sortColumn.equalsIgnoreCase("SENT_COUNT"))
        {
            sortColumn = "COUNT(*)";
        }
        // replaceFirst changes only the first "SELECT ", which is the outer grouped SELECT because
        // the report builders start with it. The replacement is treated as a regex replacement
        // string.
        query = query.replaceFirst("SELECT ", "SELECT ROW_NUMBER() OVER (ORDER BY "+sortColumn+" "+sorting+") AS ROWNUM, ");
        String finalQuery = "SELECT * FROM ("+(query)+" LIMIT "+endIndex+") AS limitQuery WHERE limitQuery.ROWNUM BETWEEN "+(startIndex+1)+" AND "+endIndex;
        return finalQuery;
    }

    @Override
    public String moveOrRenameQuery(String tableName, String newTableName)
    {
        // The statement ends with "; ", so it can be joined with further statements into one
        // batch.
        return "ALTER TABLE "+  tableName + " RENAME TO "+ newTableName + "; ";
    }

    public String getColumnExistQuery(String tableName,String columnName)
    {
        // ILIKE matches the names case-insensitively, so mixed-case names still match the
        // lowercase catalog entries. Any returned row means the column exists.
        return "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME ILIKE '"+tableName+"' AND COLUMN_NAME ILIKE '"+columnName+"';";
    }

  
    /**
     * Returns DDL for the four known audit tables, and "" for any other name. CITEXT columns with
     * length CHECK constraints give case-insensitive text with a fixed maximum size. Some branches
     * put several semicolon-separated statements in one string. newFKName names the foreign key
     * for SSPAudit and SSPSTEMailAudit and is ignored otherwise.
     */
    public String createTableQuery(String tableName, String newFKName)
    {
        String createQuery = "";
        if(tableName.equalsIgnoreCase("SSPAudit"))
        {
            createQuery="CREATE TABLE SSPAudit (LOGIN_ID bigint NOT NULL default '0', HOST CITEXT default NULL, CONSTRAINT SSPAUDIT_HOST_C CHECK(length(HOST::TEXT)<=255), IP CITEXT default NULL, CONSTRAINT SSPAUDIT_IP_C CHECK(length(IP::TEXT)<=100) , USER_ID bigint NOT NULL default '0', TIME bigint default '0', TYPE CITEXT default NULL, CONSTRAINT SSPAUDIT_TYPE_C CHECK(length(TYPE::TEXT)<=100) , STATUS int NOT NULL default '0', ERROR_MESSAGE CITEXT , CONSTRAINT SSPAUDIT_ERROR_MESSAGE_C CHECK(length(ERROR_MESSAGE::TEXT)<=2000), ACCESS_MODE CITEXT , CONSTRAINT SSPAUDIT_ACCESS_MODE_C CHECK(length(ACCESS_MODE::TEXT)<=20) , AUDIT_ID bigint NOT NULL, PRIMARY KEY  (AUDIT_ID), CONSTRAINT "+newFKName+" FOREIGN KEY (LOGIN_ID) REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE);";
            createQuery = createQuery + "CREATE INDEX HOSTIndex ON SSPAudit(HOST); CREATE INDEX IPIndex ON SSPAudit(IP);";
            // The LOGIN_ID index name comes from the foreign key name through getFKIndexName, so
            // each FK name gives its own index name.
            createQuery = createQuery + "CREATE INDEX " + getFKIndexName(newFKName) + " ON SSPAudit(LOGIN_ID);";
        }
        else if(tableName.equalsIgnoreCase("SSPNotificationAudit"))
        {
            createQuery = "CREATE TABLE SSPNotificationAudit (NAME CITEXT default NULL,CONSTRAINT SSPNotificationAudit_NAME_C CHECK(length(NAME::TEXT)<=50), DOMAIN_NAME CITEXT default NULL,CONSTRAINT SSPNotificationAudit_DOMAIN_NAME_C CHECK(length(DOMAIN_NAME::TEXT)<=250), NOTIFICATION_TYPE CITEXT NOT NULL,CONSTRAINT SSPNotificationAudit_NOTIFICATION_TYPE_C CHECK(length(NOTIFICATION_TYPE::TEXT)<=200), ACTION_NAME CITEXT NOT NULL,CONSTRAINT SSPNotificationAudit_ACTION_NAME_C CHECK(length(ACTION_NAME::TEXT)<=200), TIME bigint default '0', DELIVERED_TIME bigint NOT NULL default '0', ERROR_MESSAGE CITEXT,CONSTRAINT SSPNotificationAudit_ERROR_MESSAGE_C CHECK(length(ERROR_MESSAGE::TEXT)<=2000), AUDIT_ID bigint NOT NULL, PRIMARY KEY  (AUDIT_ID));";
            createQuery = createQuery +"CREATE INDEX NAMEIndex ON SSPNotificationAudit(NAME);CREATE INDEX DOMAIN_NAMEIndex ON SSPNotificationAudit(DOMAIN_NAME);CREATE INDEX NOTIFICATION_TYPEIndex ON SSPNotificationAudit(NOTIFICATION_TYPE);CREATE INDEX ACTION_NAMEIndex ON SSPNotificationAudit(ACTION_NAME)";
        }
        else if(tableName.equalsIgnoreCase("SSPSTEMailAudit"))
        {
            createQuery = "CREATE TABLE SSPSTEMailAudit (AUDIT_ID bigint NOT NULL, USER_UNIQUE_ID bigint NOT NULL, OBJECT_GUID CITEXT,CONSTRAINT SSPSTEMailAudit_OBJECT_GUID_C CHECK(length(OBJECT_GUID::TEXT)<=2000), NAME CITEXT NOT NULL, CONSTRAINT SSPSTEMailAudit_NAME_C CHECK(length(NAME::TEXT)<=255), DOMAIN_NAME CITEXT, CONSTRAINT SSPSTEMailAudit_DOMAIN_NAME_C CHECK(length(DOMAIN_NAME::TEXT)<=2000), NOTIFICATION_TYPE CITEXT, CONSTRAINT SSPSTEMailAudit_NOTIFICATION_TYPE_C CHECK(length(NOTIFICATION_TYPE::TEXT)<=255), ACTION_NAME CITEXT, CONSTRAINT SSPSTEMailAudit_ACTION_NAME_C CHECK(length(ACTION_NAME::TEXT)<=255), TIME bigint NOT NULL default '-1', DELIVERED_TIME bigint NOT NULL default '-1', STATUS int NOT NULL, ERROR_MESSAGE CITEXT, CONSTRAINT SSPSTEMailAudit_ERROR_MESSAGE_C CHECK(length(ERROR_MESSAGE::TEXT)<=2000), PRIMARY KEY  (AUDIT_ID), CONSTRAINT "+newFKName+" FOREIGN KEY (USER_UNIQUE_ID) REFERENCES sspstedeliverystatus (USER_UNIQUE_ID) ON DELETE CASCADE)";
        }    
        else if(tableName.equalsIgnoreCase("SSPUserAttemptsAudit"))
        {
            createQuery = "CREATE TABLE SSPUserAttemptsAudit (LOGIN_NAME CITEXT NOT NULL, CONSTRAINT SSPUserAttemptsAudit_LOGIN_NAME_C CHECK(length(LOGIN_NAME::TEXT)<=255), DOMAIN_NAME CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_DOMAIN_NAME_C CHECK(length(DOMAIN_NAME::TEXT)<=250), HOST CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_HOST_C CHECK(length(HOST::TEXT)<=255), IP CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_IP_C CHECK(length(IP::TEXT)<=100), TIME bigint default '0', TYPE CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_TYPE_C CHECK(length(TYPE::TEXT)<=100), STATUS int NOT NULL default '0', ERROR_MESSAGE CITEXT, CONSTRAINT SSPUserAttemptsAudit_ERROR_MESSAGE_C CHECK(length(ERROR_MESSAGE::TEXT)<=2000), ACCESS_MODE CITEXT, CONSTRAINT SSPUserAttemptsAudit_ACCESS_MODE_C CHECK(length(ACCESS_MODE::TEXT)<=20), AUDIT_ID bigint, PRIMARY KEY  (AUDIT_ID));";
            // Index names come from the tableName argument as passed, while the table itself is
            // created with the fixed name above.
            createQuery = createQuery+"CREATE INDEX LOGIN_NAMEIndex ON "+tableName+"(LOGIN_NAME);CREATE INDEX TYPEIndex ON "+tableName+"(TYPE);";
        }
        logger.log(Level.INFO, "creating table for ..."+tableName+" & qry is :::"+createQuery);
        return createQuery;
    }
    
    

    /**
     * Builds the inner query for action reports. It joins the audit table to AaaLogin on USER_ID
     * and keeps rows of one TYPE whose TIME lies in the inclusive range. Its column list matches
     * what actionAuditQuery and getActionAttempts read. It ends inside the WHERE clause, so an AND
     * can extend it, and auditType is inserted as is.
     */
    public String getActionSubQuery(String baseTable,String auditType, long fromTime,long toTime)
    {
        StringBuffer sql = null;
        try
        {
            sql = new StringBuffer("SELECT AaaLogin.DOMAINNAME as DOMAIN_NAME, AaaLogin.NAME, ").append(baseTable).append(".LOGIN_ID, ").append(baseTable).append(".USER_ID, HOST, IP, TYPE, TIME AS TIME, AUDIT_ID FROM ").append(baseTable).append(" INNER JOIN AaaLogin ON (").append(baseTable).append(".USER_ID = AaaLogin.USER_ID) WHERE TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" AND ( TYPE = '").append(auditType).append("')");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sql != null ? sql.toString() : null;
    }

    /**
     * Builds the inner query for notification reports, returning the columns that notifyAuditQuery
     * groups on and getNotifyAttempts filters on. The TIME range is inclusive, and the trailing
     * space lets a caller append further clauses.
     */
    public String getNotifySubQuery(String baseTable,long fromTime,long toTime)
    {
        StringBuffer sql = null;
        try
        {
            sql = new StringBuffer("SELECT ").append(baseTable).append(".AUDIT_ID, ").append(baseTable).append(".DOMAIN_NAME, ").append(baseTable).append(".ERROR_MESSAGE, ").append(baseTable).append(".TIME, ").append(baseTable).append(".NOTIFICATION_TYPE, ").append(baseTable).append(".ACTION_NAME, ").append(baseTable).append(".NAME FROM ").append(baseTable).append(" WHERE TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" ");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sql != null ? sql.toString() : null;
    }

    /**
     * Makes the index name from the decimal hashCode of the name. A minus sign is not allowed in
     * an unquoted identifier, so it becomes an underscore. A hash of -123 gives IDX__123, and 456
     * gives IDX_456. The same input always gives the same name.
     */
    public String getFKIndexName(String name)
    {
        name = String.valueOf(name.hashCode()).replace("-","_");
        return  "IDX"+"_"+name;
    }
    
    /**
     * Groups the stored user-attempts subquery by login name, IP, domain, host and type. Each
     * group gets its latest TIME, its largest AUDIT_ID and its row count. Unlike the other
     * builders, it reads SORT_COLUMN with optString, so a missing key gives null, and the method
     * then returns null without an exception. A missing ASCENDING defaults to true.
     */
    public String userAttemptsAuditQuery(String reportType, JSONObject inputHash)
    {
        String sq = null;
        try
        {
            if(this.subQuery.length() > 0)
            {
                this.subQuery = new StringBuffer();
            }
            StringBuffer completeQuery = new StringBuffer();
            this.subQuery.append(super.generateQuery(reportType, inputHash));
            
            if (this.subQuery.length() > 0)
            {		
                completeQuery.append("SELECT LOGIN_NAME, DOMAIN_NAME, HOST, IP, MAX(TIME) as TIME, TYPE, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM (");
                completeQuery.append(this.subQuery);
                completeQuery.append(") AS groupQuery GROUP BY groupQuery.LOGIN_NAME, groupQuery.IP, groupQuery.DOMAIN_NAME, groupQuery.HOST, groupQuery.TYPE");
                String sortColumn = inputHash.optString("SORT_COLUMN", null);
                if(sortColumn != null)	
                {
                    boolean ascending = (Boolean) inputHash.optBoolean("ASCENDING", true);	
                    sq = addSortColumn(completeQuery.toString(), sortColumn, ascending);	
                }
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sq;
    }

    
    /**
     * Appends a suffix to every index on the tables whose name ILIKE oldTableName, reading the
     * names from pg_class and pg_index. For example, index hostindex with suffix old becomes
     * hostindex_old. Any failure stops the remaining renames and is only printed.
     */
    public void renameIndex(String oldTableName,String newIndexName)
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String query = null;
            // The names are collected before any rename. Executing an update on the same Statement
            // closes its open ResultSet under JDBC, so renaming inside the read loop would break
            // the iteration.
            List<String> idxList = new ArrayList<>();
            rs = stmt.executeQuery("select t.relname as table_name, i.relname as indexName from pg_class t, pg_class i, pg_index ix where t.oid = ix.indrelid and i.oid = ix.indexrelid and t.relname ilike '"+oldTableName+"' order by t.relname, i.relname");
            while(rs.next()){
                 rs.getString("indexName");
                 idxList.add(rs.getString("indexName"));
            }
            Iterator<String> iterator = idxList.iterator();
            while(iterator.hasNext()){
                String indexName = iterator.next();
                // The new name is lowercased to match how PostgreSQL stores unquoted identifiers.
                query = "alter index "+indexName+" rename to "+(indexName+"_"+newIndexName).toLowerCase();
                stmt.executeUpdate(query);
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
                if(rs!=null)
                {
                    rs.close();
                }
                
                if(stmt!=null)
                {
                    stmt.close();
                }
                
                if(conn!=null)
                {
                    conn.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    // Bulk-loads a tab-delimited file into the given table via COPY FROM STDIN
    public static void dumpFile(Connection con,String filePath, String tableName)
    {
        FileReader fileReader = null;
        try
        {
            CopyManager copyManager = new CopyManager((BaseConnection) con);
            fileReader = new FileReader(filePath);
            String sql = "copy "+tableName +" from STDIN with delimiter as '\t'";
            // copyIn streams the reader to the server and returns the number of rows loaded.
            Long recordCount = copyManager.copyIn(sql, fileReader);
            logger.log(Level.FINER,"Loaded {0} rows to Table {1}", new Object[]{new Long(recordCount), tableName});
                
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }   
        finally
        {
            try
            {
            	// Only the reader opened here is closed. A failed close is printed and does not
            	// propagate.
            	if (fileReader != null)
            	{
					fileReader.close();
				}
			}
            catch (Exception exp)
			{
            	fileReader = null;
            	exp.printStackTrace();
			}
        } 
    }
}
