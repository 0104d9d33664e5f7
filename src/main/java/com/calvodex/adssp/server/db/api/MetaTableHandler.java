package com.calvodex.adssp.server.db.api;

import com.calvodex.adssp.server.db.util.QueryUtil;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Record the max min of timestamp and id value and the table name
 * Used to query across Audit Table
 */
public class MetaTableHandler {

    /**
     * To add the Meta table row to SSPMETATABLE
     * @param tableName
     * the name recorded in the row
     * @param newTableName
     * the table whose TIME and AUDIT_ID ranges are recorded
     */
    public static void addMetaTableRow(String tableName, String newTableName, Statement statement) {
        ResultSet resultSet = null;
        try{
            String columnName = "TIME";
            // Aggregates over the whole table return a single row.
            String selectQuery = "SELECT MIN(" + columnName + ") AS START_TIME, MAX(" + columnName + ") AS END_TIME, " +
                    "MIN(AUDIT_ID) AS START_INDEX, MAX(AUDIT_ID) AS END_INDEX" +
                    " FROM " + newTableName;
            resultSet = QueryUtil.executeQuery("Get Start End Values",statement, selectQuery);
            // getLong returns 0 for SQL NULL, so an empty table is recorded with all four values
            // as 0.
            Long startTime=0L, endTime=0L, startIndex=0L, endIndex=0L;
            while(resultSet.next())
            {
                startTime = resultSet.getLong("START_TIME");
                endTime = resultSet.getLong("END_TIME");
                startIndex = resultSet.getLong("START_INDEX");
                endIndex = resultSet.getLong("END_INDEX");
            }
            //Preparing Insert Query
            String insertQuery = "INSERT INTO SSPMETATABLE values('" + tableName + "'," + startTime + "," + endTime + "," + startIndex + "," + endIndex + ",'"+ newTableName + "')";
            // No column list is given, so the value order (name, start time, end time, start
            // index, end index, table) must match the column order of SSPMETATABLE.
            statement.executeUpdate(insertQuery);
        } catch (Exception e) {
            // Failures are printed and rethrown so the caller knows no row was recorded.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally
        {
            if(resultSet != null)
            {
                try
                {
                    resultSet.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    }
}
