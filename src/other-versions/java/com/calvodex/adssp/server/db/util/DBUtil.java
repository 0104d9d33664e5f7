/*
 * Static helpers over the application's persistence layer: persistence beans that are looked up by
 * name and cached in static fields, quiet closing of JDBC resources, count queries, and reading
 * the first row or all rows of a table into org.json objects. The bulk path runs as follows.
 * addOrUpdate loads the existing base-table rows for a set of key values. add then merges incoming
 * rows into them. processTables repeats that merge for every other table in the same map.
 * processRTTables finally replaces rows in the relational tables. Most methods print exceptions
 * and return null, false or nothing, so callers cannot tell failure apart from an empty result.
 */
package com.calvodex.adssp.server.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ReportQueue;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUtil {

	/**
	 * Each of these three fields is filled on the first successful lookup and never reset, so
	 * every later call reuses the same bean; nothing synchronizes the first fill.
	 */
	private static Persistence dbSyncPersistence = null;
	private static Persistence persistence = null;
	private static Persistence persistenceLite = null;

	/**
	 * A first vararg of true selects the sync persistence. If that lookup throws, control falls
	 * through to the regular bean, so getPersistence(true) can silently return the regular one.
	 * getPersistence() and getPersistence(false) both take the regular path, and null comes back
	 * only when the regular lookup fails too.
	 */
	public static Persistence getPersistence(boolean... isSyncRequired) {
		if (isSyncRequired.length>0 && isSyncRequired[0]) {
			if (dbSyncPersistence != null) {
				return dbSyncPersistence;
			}
			try {
				dbSyncPersistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
				return dbSyncPersistence;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (persistence != null) {
			return persistence;
		}
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			return persistence;
		} catch (Exception me) {
			me.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the other getters this result is not cached, so the bean is looked up on every call.
	 * It returns null on failure even though the signature declares Exception.
	 */
	public static ReadOnlyPersistence getCachedPersistence() throws Exception {
		try {
			return (ReadOnlyPersistence) BeanUtil.lookup("PureCachedPersistence");
		} catch (Exception me) {
			me.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lazy caching as the regular getter, without a sync option; null means the lookup failed
	 * and will be retried on the next call.
	 */
	public static Persistence getPersistenceLite() {
		if (persistenceLite != null) {
			return persistenceLite;
		}
		try {
			persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");
			return persistenceLite;
		} catch (Exception me) {
			me.printStackTrace();
		}
		return null;
	}

	/**
	 * To close connection,dataSet objects quietly without exceptions.
	 *
	 * @param conn     Connection object to be closed.
	 * @param dataSet  DataSet object to be closed.
	 */
	public static void closeQuietly(Connection conn, DataSet dataSet) {
		// The data set is closed while its connection is still open. A failure while closing it is
		// printed and does not skip closing the connection.
		if (dataSet != null) {
			try {
				dataSet.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * To close connection,dataSet objects quietly without exceptions.
	 *
	 * @param conn     Connection object to be closed.
	 * @param dataSet  DataSet object to be closed.
	 */
	public static void closeQuietly(Connection conn, ResultSet dataSet) {
		if (dataSet != null) {
			try {
				dataSet.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * To close connection,dataSet objects quietly without exceptions.
	 *
	 * @param conn     Connection object to be closed.
	 * @param dataSet  DataSet object to be closed.
	 */
	public static void closeQuietly(Connection conn, ResultSet dataSet, Statement stmt) {
		// Closing runs result set, then statement, then connection, the reverse of the order they
		// are opened in. Each step is attempted even when an earlier close fails.
		if (dataSet != null) {
			try {
				dataSet.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * To fetch the count of rows matched through the given select query.
	 *
	 * @param sq    SelectQuery object to get count.
	 * @return  Integer return null when an exception occurs.
	 */
	public static Integer getCount(SelectQuery sq) {
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		Integer ret = null;
		try {
			// This adds a count(*) column to the caller's query, so the query object is changed.
			// The value read below is column 1, which means the query should carry no other select
			// column ahead of the count.
			Column countColumn = new Column(null, "*");
			sq.addSelectColumn(countColumn.count());
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			// With a plain count there is one row. If several rows come back, the loop keeps the
			// last row's value, and null remains when no row is returned or anything throws.
			while(dataSet.next()) {
				ret = (Integer)dataSet.getValue(1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Cleanup runs after both success and failure. A close error is printed and does not
			// stop the connection from being closed.
			if(dataSet != null) {
				try {
					dataSet.close();
				} catch(SQLException se) {
					se.printStackTrace();
				}
			}
			if(connection != null) {
				try {
					connection.close();
				} catch(SQLException se) {
					se.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * To check if the product is installed in bundled db.
	 */
	public static boolean isBundledDB() {
		try{
			// Only a value equal to "true" (ignoring case) counts as bundled, and a missing value
			// gives false. If reading the configuration throws, the method answers true.
			String builtInDb = PersistenceInitializer.getConfigurationValue("StartDBServer");
			Boolean isBuiltInDb = (builtInDb!=null) && builtInDb.equalsIgnoreCase("true");
			return isBuiltInDb ? true : false;
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * False covers both "no matching row" and "the lookup threw", so callers cannot tell them
	 * apart.
	 */
	public static boolean isRowExist(String tableName, Criteria criteria){
		try{
			DataObject dataObject = getPersistence().get(tableName, criteria);
			return !dataObject.isEmpty();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * <p> To get specific column value from first row of the given tableName</p>
	 */
	public static Object getColumnValue(String tableName, String columnName, Criteria givenCriteria) {
		// Null comes back when nothing matches, when the column holds null, or on failure. With
		// several matches, only the first row's value is used.
		try{
			Object result = null;
			DataObject dataObject=getPersistence().get(tableName, givenCriteria);
			if(dataObject.isEmpty()) return result;
			Row matchedFirstRow= dataObject.getFirstRow(tableName);
			result = matchedFirstRow.get(columnName);
			return result;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * To get multiple column values as JSONObject from the same tableName.
	 * Each column name is used as key in the resultant JSONObject.
	 */
	public static JSONObject getColumnsValue(String tableName, String[] columnNames, Criteria givenCriteria) {
		// Returns null rather than an empty object. Because org.json's put removes a key when
		// given null, a row whose requested columns are all null also gives null. For example,
		// with columns {A, B} where A is 5 and B is null, the result is {"A":5}.
		JSONObject jsonObject = new JSONObject();
		getColumnsValue(tableName, columnNames, givenCriteria, jsonObject);
		if(jsonObject.length()> 0) {
			return jsonObject;
		}
		return null;
	}

	/**
	 * To get multiple column values as JSONObject from the same tableName by criteria.
	 * Each column name is used as key in the given JSONObject.
	 */
	public static void getColumnsValue(String tableName, String[] columnNames, Criteria givenCriteria, JSONObject jsonObject) {
		// Writes into the caller's object, overwriting keys already present. If an exception
		// happens part-way through the loop, the object is left partly filled.
		try{
			DataObject dataObject=getPersistence().get(tableName, givenCriteria);
			if(!dataObject.isEmpty())
			{
				Row matchedFirstRow= dataObject.getFirstRow(tableName);
				for(int i=0; i<columnNames.length; i++) {
					jsonObject.put(columnNames[i], matchedFirstRow.get(columnNames[i]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * To get first Matching row data of the given table name and criteria
	 */
	public static JSONObject getRowData(String tableName, Criteria givenCriteria) {
		// Only a null data object is checked here, not an empty one. The result comes from
		// getRowAsJSON, so a row whose values are all null also yields null.
		try{
			DataObject dataObject =getPersistence().get(tableName, givenCriteria);
			if (dataObject == null) return null;
			Row row = dataObject.getFirstRow(tableName);
			JSONObject resultJSON = getRowAsJSON(row);
			return resultJSON;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * To retrieve JSONArray for all the matching rows of tableName using given criteria.
	 *
	 * @return JSONArray containing all rows matching the criteria, returns null otherwise.
	 */
	public static JSONArray getTableData(String tableName, Criteria givenCriteria){
		// No matching rows gives an empty array, while a null data object gives null. If an
		// exception occurs after the array is created, the rows added so far are still returned.
		JSONArray datasJSONArray = null;
		try{
			DataObject dataObject =getPersistence().get(tableName, givenCriteria);
			if (dataObject == null) return datasJSONArray;
			datasJSONArray = new JSONArray();
			Iterator rowIterator = dataObject.getRows(tableName);
			while (rowIterator.hasNext()) {
				Row eachRow = (Row) rowIterator.next();
				datasJSONArray.put(getRowAsJSON(eachRow));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return datasJSONArray;
	}
	/**
	 * To get First row data of the dataObject as JSON format
	 */
	public static void getRowData(DataObject dataObject, String tableName, JSONObject responseJSON){
		// Copies every column of the first row into the caller's object; columns holding null end
		// up absent from it.
		try{
			if (dataObject != null) {
				Row firstRow = dataObject.getFirstRow(tableName);
				Iterator columnIterator = firstRow.getColumns().iterator();
				while (columnIterator.hasNext()) {
					String columnKey = (String) columnIterator.next();
					responseJSON.put(columnKey, firstRow.get(columnKey));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * To get the row as json form from dataObject
     */
	public static JSONObject getRowData(DataObject dataObject, String tableName, String[] listOfColumns){
		// Only the listed columns are copied. The result is null when the data object is null or
		// reading fails, and an empty list of columns gives an empty object.
		try{
			if (dataObject == null) return null;
			JSONObject responseJSON = new JSONObject();
			Row firstRow = dataObject.getFirstRow(tableName);
			String columnKey;
			for (int i = 0, columnListSize = listOfColumns.length; i < columnListSize; i++) {
				columnKey = listOfColumns[i];
				responseJSON.put(columnKey, firstRow.get(columnKey));
			}
			return responseJSON;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null instead of an empty object when the row has no columns, every value is null, or
	 * reading fails (for example a null row).
	 */
	public static JSONObject getRowAsJSON(Row row){
		JSONObject jsonObject = new JSONObject();
		getRowAsJSON(row, jsonObject);
		if(jsonObject != null && jsonObject.length() > 0) {
			return jsonObject;
		}
		return null;
	}

	/**
	 * Shared by both row readers above. Each column name becomes a key, and an exception stops the
	 * copy, leaving the keys written so far.
	 */
	public static void getRowAsJSON(Row row, JSONObject jsonObject){
		try{
			List rowColumns=row.getColumns();
			String columnName;
			Iterator columnItertaor = rowColumns.iterator();
			while (columnItertaor.hasNext()) {
				columnName = (String)columnItertaor.next();
				jsonObject.put(columnName, row.get(columnName));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * tableRowMap maps a table name to an ArrayList of Rows, and relationalMap has the same shape.
	 * Every element of guidList must be a String, otherwise the cast throws and nothing is
	 * written. The order is fixed: base table first, then the other tables in tableRowMap, then
	 * the relational tables.
	 */
	public static void addOrUpdate(String baseTableName,String keyColumnName,ArrayList guidList,Hashtable tableRowMap,Hashtable relationalMap){
		Connection connection = null;
		try{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			String[] guids=new String[guidList.size()];
			for (int i=0;i<guidList.size();i++){
				guids[i]=(String)guidList.get(i);
			}
			Column col = new Column(baseTableName,keyColumnName);
			Criteria crit = new Criteria(col,guids,8);
			ReportQueue.reportLogger.log(Level.INFO,"Checking the old Values for the table to the SIDs Count "+guidList.size());
			DataObject baseDataObj = CommonUtil.getPersistence().get(baseTableName,crit);
			// The base table is merged here. processTables skips its name (ignoring case), so it
			// is not written twice.
			add(baseDataObj,baseTableName,tableRowMap);
			processTables(baseTableName, keyColumnName, guids, tableRowMap);
			processRTTables(keyColumnName,guids,relationalMap);

		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			try{
				if(connection!=null){
					connection.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * To process table using the tableRowMap data as per the criteria using guids.
	 */
	public static void processTables(String baseTableName, String keyColumnName, String[] guids, Hashtable h){
		// Each remaining table is queried on its own keyColumnName column, so every table in the
		// map must have that column. A single try wraps the loop, so one failing table stops all
		// the tables after it.
		try{
			Enumeration e = h.keys();
			while (e.hasMoreElements()) {
				String tableName = (String) e.nextElement();
				if (tableName.equalsIgnoreCase(baseTableName)) {
					continue;
				}
				Criteria crit = new Criteria(new Column(tableName,keyColumnName),guids,8);
				DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
				add(dataObj, tableName, h);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Process the relational tables and update the data accordingly.
	 */
	public static void processRTTables(String keyColumnName, String[] guids, Hashtable h){
		// Every table key in h is processed. Rows matching the keys are loaded, removed from the
		// object, and the incoming rows are added, all sent in one update call. This path writes
		// through the regular persistence, while add writes through the lite one.
		try{
			Enumeration e = h.keys();
			while (e.hasMoreElements()) {
				String tableName = (String) e.nextElement();
				Criteria crit = new Criteria(new Column(tableName,keyColumnName),guids,8);
				// the old rows are deleted in the same write that adds the new ones
				DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
				obj.deleteRows(tableName, crit);
				ArrayList list = (ArrayList) h.get(tableName);
				for (int i = 0; i < list.size(); i++) {
					Row r = (Row)list.get(i);
					// The getRow check keeps a row out when the object already holds a matching
					// one, so a repeated row in the list is added only once.
					Row row = obj.getRow(tableName,r);
					if(row==null){
						obj.addRow(r);
					}
				}
				ReportQueue.reportLogger.log(Level.INFO, "Adding the new Values to the table " + tableName);
				CommonUtil.getPersistence().update(obj);
				ReportQueue.reportLogger.log(Level.INFO, "After adding the new Values to the table" + tableName);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Update or add rows of the table as per the Columns changes.
	 */
	public static void add(DataObject obj,String tableName,Hashtable h){
		// The row list for tableName must be present in h; a missing list throws and nothing is
		// written. Each incoming row is either new, and goes through updateLLT and then addRow, or
		// matches an existing row, whose changed columns are merged into it. All changes are saved
		// together in one update at the end.
		try{
			ArrayList list = (ArrayList)h.get(tableName);
			for (int i=0;i<list.size();i++){
				Row r = (Row)list.get(i);
				Row oldRow = obj.getRow(tableName,r);
				if(tableName.equals("ADSMUserCustomDetails")){
					List columns = r.getColumns();
					for(Object columnName:columns){
						try {
							// The converted value is thrown away; the call only tests whether the
							// value fits the column's type. A value that fails, including a null
							// one, leaves the column set to null.
							MetaDataUtil.convert(r.get(columnName.toString()).toString(), r.getColumnType(columnName.toString()));
						} catch (Exception e) {
							r.set(columnName.toString(), null);
							ReportQueue.reportLogger.log(Level.FINE, "Error in converting value to corresponding type for Column " + columnName.toString());
						}
					}
				}
				if(oldRow==null){
					updateLLT(r,tableName);
					obj.addRow(r);
				}
				else{
					updateRowValues(oldRow,r,tableName);
					obj.updateRow(oldRow);
				}
			}
			ReportQueue.reportLogger.log(Level.INFO,"Adding the new Values to the table "+tableName);
			CommonUtil.getPersistenceLite().update(obj);
			ReportQueue.reportLogger.log(Level.INFO,"After adding the new Values to the table"+tableName);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * If either logon column is among the changed columns, both are set to the larger of the two.
	 * For example, a time of 100 and a timestamp of 250 both become 250. The domain controller
	 * value is written back unchanged. A null logon value makes the long cast throw, and the row
	 * is then left as it was.
	 */
	public static void updateLLT(Row newRow, String tableName){
		try{
			int[] changedColumns=newRow.getChangedColumnIndex();
			int lastLogonIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIME");
			int lastLogonTimestampIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIMESTAMP");
			int domainControllerIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DOMAIN_CONTROLLER_NAME");
			if(changedColumns!=null){
				for (int i = 0; i <changedColumns.length; i++) {
					if (changedColumns[i]==lastLogonIndex||changedColumns[i]==lastLogonTimestampIndex){
						long newLLT =(long)newRow.get(lastLogonIndex);
						long newLLTS =(long)newRow.get(lastLogonTimestampIndex);
						String dcLatest=(String)newRow.get(domainControllerIndex);
						if(newLLT<newLLTS){
							newLLT=newLLTS;
						}
						newRow.set(lastLogonIndex, new Long(newLLT));
						newRow.set(lastLogonTimestampIndex, new Long(newLLT));
						newRow.set(domainControllerIndex, dcLatest);
						// One match is enough, since both columns are set together.
						break;
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}



	/**
	 * Changed columns are copied onto the existing row, with two exceptions. The two logon columns
	 * go through checkNewValues instead. The domain controller column is never copied directly,
	 * only by checkNewValues when the new time wins. If both logon columns changed, checkNewValues
	 * runs twice, and the second run leaves the same result. A null changed-column array throws,
	 * and nothing more is merged.
	 */
	public static void updateRowValues(Row oldRow,Row newRow,String tableName){
		try{
			int[] changedColumns=newRow.getChangedColumnIndex();
			int lastLogonIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIME");
			int lastLogonTimestampIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIMESTAMP");
			int domainControllerIndex=MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DOMAIN_CONTROLLER_NAME");
			for (int i = 0; i <changedColumns.length; i++) {
				if(changedColumns[i]==lastLogonIndex||changedColumns[i]==lastLogonTimestampIndex) {
					checkNewValues(oldRow,newRow,lastLogonIndex,lastLogonTimestampIndex);

				}
				else if(changedColumns[i]!=domainControllerIndex){
					Object obj = newRow.get(changedColumns[i]);
					oldRow.set(changedColumns[i],obj);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * The incoming value is the larger of the new time and the new timestamp, and it is kept only
	 * if it is at least the stored time. Example: stored 300, new time 100, new timestamp 250
	 * gives 250, which is less than 300, so 300 is kept along with the old controller. A new time
	 * of 400 is stored along with the new controller, and a tie also takes the new controller.
	 * Null values throw out of this method.
	 */
	public static void checkNewValues(Row oldRow,Row newRow,int lastLogonIndex,int lastLogonTimestampIndex){
		long oldVal =(long)oldRow.get(lastLogonIndex);
		long newLLT =(long)newRow.get(lastLogonIndex);
		long newLLTS =(long)newRow.get(lastLogonTimestampIndex);
		String dcLatest=(String)newRow.get("DOMAIN_CONTROLLER_NAME");
		String dcOldest=(String)oldRow.get("DOMAIN_CONTROLLER_NAME");
		if(newLLT<newLLTS){
			newLLT=newLLTS;
		}
		if(newLLT<oldVal){
			newLLT=oldVal;
		}
		else{
			oldRow.set("DOMAIN_CONTROLLER_NAME", dcLatest);
		}
		oldRow.set(lastLogonIndex, new Long(newLLT));
		oldRow.set(lastLogonTimestampIndex, new Long(newLLT));
	}

	/**
	 * A missing DBName value throws a NullPointerException to the caller, because nothing here
	 * catches it.
	 */
	public static boolean isMSSQL(){
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		return dbName.equalsIgnoreCase("MSSQL") ? true : false;
	}

	/**
	 * The arrays run in parallel. isAnd[i-1] decides how criterion i joins everything before it,
	 * so the grouping is left to right. For example, columns A, B, C with isAnd {true, false} give
	 * (A and B) or C. Shorter companion arrays throw ArrayIndexOutOfBoundsException. The delete
	 * goes through the CommonUtil in the server.util package, not the one imported above.
	 */
	public static void delete(String tableName, String[] columnNames, Object[] columnValues, int[] comparator, boolean[] isAnd) throws DataAccessException, ArrayIndexOutOfBoundsException {
		Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, columnNames[0]),columnValues[0],comparator[0]);
		// merging criteria with 'and' or 'or'
		for(int i=1; i<columnNames.length; i++){
			Criteria criteriaToBeMerged = new Criteria(Column.getColumn(tableName, columnNames[i]),columnValues[i],comparator[i]);
			deleteCriteria = (isAnd[i-1]) ? deleteCriteria.and(criteriaToBeMerged) : deleteCriteria.or(criteriaToBeMerged);
		}
		com.calvodex.adssp.server.util.CommonUtil.getPersistence().delete(deleteCriteria);
	}
	/**
	 * For a single column the merge loop never runs, so the null isAnd array is never read.
	 */
	public static void delete(String tableName, String columnName, Object columnValue, int comparator) throws DataAccessException, ArrayIndexOutOfBoundsException {
		delete(tableName, new String[]{columnName}, new Object[]{columnValue}, new int[]{comparator}, null);
	}

}
