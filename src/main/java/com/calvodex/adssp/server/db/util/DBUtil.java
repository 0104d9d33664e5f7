/*
 * Static helpers over the persistence layer: they choose a persistence bean, read rows that match
 * a criteria, and return them as JSON, Properties, lists or single values. They also build delete
 * criteria from parallel arrays and run a bulk add-or-update that merges incoming rows into stored
 * ones while keeping the newest logon time. The readers that take a table and a criteria go
 * through getDataObject, which uses the Lite bean when no bean is passed. Most helpers catch
 * exceptions and print them, then return null, -1 or false instead of throwing.
 */
package com.calvodex.adssp.server.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.PersistenceFactory.SSPPersistenceBean;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {

	private static Logger logger = Logger.getLogger(DBUtil.class.getName());

	/**
	 * Only the first flag is read. getPersistence(true) gives the DBSync bean, and no argument or
	 * false gives Default. The table readers below fall back to Lite, not Default, when no bean is
	 * passed.
	 */
	public static Persistence getPersistence(boolean... isBackground) {
		if (isBackground.length > 0 && isBackground[0]) {
			return (Persistence) PersistenceFactory.getPersistence(PersistenceFactory.SSPPersistenceBean.DBSync);
		}
		return (Persistence) PersistenceFactory.getPersistence(PersistenceFactory.SSPPersistenceBean.Default);
	}

	public static ReadOnlyPersistence getCachedPersistence() {
		return (ReadOnlyPersistence) PersistenceFactory.getPersistence(PersistenceFactory.SSPPersistenceBean.Cached);
	}

	public static Persistence getPersistenceLite() {
		return (Persistence) PersistenceFactory.getPersistence(PersistenceFactory.SSPPersistenceBean.Lite);
	}

	/**
	 * The data set is closed before the connection. A failing close is printed and does not stop
	 * the next one, and null arguments are skipped.
	 */
	public static void closeQuietly(Connection conn, DataSet dataSet) {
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

	public static void closeQuietly(Connection conn, ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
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
	 * Closes in reverse order of creation: result set, then statement, then connection. Each close
	 * has its own try, so one failure still lets the later ones run.
	 */
	public static void closeQuietly(Connection conn, ResultSet resultSet, Statement stmt) {
		if (resultSet != null) {
			try {
				resultSet.close();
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
	 * Returns null when the query throws or yields no row. If several rows come back, for example
	 * from a grouped query, the loop keeps only the last value.
	 */
	public static Integer getCount(SelectQuery sq) {
		Connection connection = null;
		DataSet dataSet = null;
		Integer ret = null;
		try {
			// The count column is appended to the caller's SelectQuery itself. The passed query is
			// changed by this call, and reusing it here would add a second count column.
			Column countColumn = new Column(null, "*");
			sq.addSelectColumn(countColumn.count());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);

			while (dataSet.next()) {
				ret = (Integer) dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(connection, dataSet);
		}

		return ret;
	}

	/**
	 * Any failure reading the configuration counts as bundled, because the catch returns true.
	 * Only a missing value, or one other than "true" in any case, gives false.
	 */
	public static boolean isBundledDB() {
		try {
			String builtInDb = PersistenceInitializer.getConfigurationValue("StartDBServer");
			Boolean isBuiltInDb = (builtInDb != null) && (builtInDb.equalsIgnoreCase("true")) ? true : false;
			if (isBuiltInDb) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	public static boolean isMSSQL() {
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		return dbName.equalsIgnoreCase("MSSQL");
	}

	/**
	 * True only when the product name is MySQL in any case and the major version is below 5: 4
	 * gives true, 5 gives false. Any failure getting the connection or the metadata gives false,
	 * and the connection is closed in finally either way.
	 */
	public static boolean isMySQL4() {
		Connection connection = null;
		boolean isMySQL4 = false;

		try {

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			DatabaseMetaData dbm = connection.getMetaData();
			int dbVersion = dbm.getDatabaseMajorVersion();
			String dbName = dbm.getDatabaseProductName();
			logger.log(Level.INFO, "DB NAME : VERSION :::::::::::::::: " + dbName + ":" + dbVersion);
			if (("MySQL".equalsIgnoreCase(dbName)) && (dbVersion < 5)) {
				isMySQL4 = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return isMySQL4;
	}

	/**
	 * An underscore is prefixed when the name starts with a digit and the configured DB is not
	 * MySQL. For example, "9tbl" becomes "_9tbl" on MSSQL but stays "9tbl" on MySQL. An empty name
	 * makes charAt throw, which is caught, so the name comes back unchanged.
	 */
	public static String getValidDBObjectName(String name) {
		try {
			if (Character.isDigit(name.charAt(0))) {
				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
				if (!(dbServerName.equalsIgnoreCase("mysql"))) {
					name = "_" + name;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * False covers both no matching row and a failed lookup, so callers cannot tell the two apart.
	 */
	public static boolean isRowExist(String tableName, Criteria criteria, SSPPersistenceBean... persistenceType) {
		try {

			DataObject dataObject = getDataObject(tableName, criteria, persistenceType);
			return !(dataObject.isEmpty());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null only when the lookup gives no DataObject. An error part way through the rows
	 * returns the partly filled array. Each row is converted with every one of its columns.
	 */
	public static JSONArray getTableData(String tableName, Criteria givenCriteria,
			SSPPersistenceBean... persistenceType) {
		JSONArray datasJSONArray = null;
		try {

			DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
			if (dataObject == null) {
				return datasJSONArray;
			}
			datasJSONArray = new JSONArray();

			Iterator rowIterator = dataObject.getRows(tableName);
			while (rowIterator.hasNext()) {
				Row eachRow = (Row) rowIterator.next();
				datasJSONArray.put(getRowAsJSON(eachRow));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datasJSONArray;
	}

	/**
	 * Like the overload above, but only the columns in the given list are copied into each row's
	 * JSON object.
	 */
	public static JSONArray getTableData(String tableName, Criteria givenCriteria, List columns,
			SSPPersistenceBean... persistenceType) {
		JSONArray datasJSONArray = null;
		try {

			DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
			if (dataObject == null) {
				return datasJSONArray;
			}
			datasJSONArray = new JSONArray();

			Iterator rowIterator = dataObject.getRows(tableName);
			while (rowIterator.hasNext()) {
				Row eachRow = (Row) rowIterator.next();
				datasJSONArray.put(getRowAsJSON(eachRow, columns));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datasJSONArray;
	}

	/**
	 * Each row becomes a Properties holding the string form of every non-null column. Null columns
	 * are left out because Properties, being a Hashtable, rejects null values.
	 */
	public static ArrayList getTableData(DataObject obj, String tableName) {
		ArrayList list = new ArrayList();
		try {
			Iterator it = obj.getRows(tableName);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Properties p = new Properties();
				List columnNames = r.getColumns();
				for (int i = 0; i < columnNames.size(); i++) {
					String columnName = (String) columnNames.get(i);
					if (r.get(columnName) != null) {
						p.put(columnName, r.get(columnName).toString());
					}
				}
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Unlike the overload above, values are stored as their own objects rather than strings, and
	 * only the names in colArray are read.
	 */
	public static ArrayList getTableData(DataObject obj, String tableName, String[] colArray) {
		ArrayList list = new ArrayList();
		try {
			Iterator it = obj.getRows(tableName);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Properties p = new Properties();
				for (String s : colArray) {
					if (r.get(s) != null) {
						p.put(s, r.get(s));
					}
				}
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Passes a null criteria and no bean, so the lookup goes through the Lite bean.
	 */
	public static int getRowsCount(String tableName) {
		return getRowsCount(tableName, null);
	}

	/**
	 * Returns -1 both when nothing matches and on error, so an empty result never gives 0.
	 * Otherwise it returns the number of tableName rows in the fetched object.
	 */
	public static int getRowsCount(String tableName, Criteria crit, SSPPersistenceBean... persistenceType) {
		try {
			DataObject dataObj = getDataObject(tableName, crit, persistenceType);
			if (dataObj.isEmpty()) {
				return -1;
			}
			return dataObj.size(tableName);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Converts only the first matching row. Null comes back when the lookup fails or when that row
	 * gives no non-null column.
	 */
	public static JSONObject getRowData(String tableName, Criteria givenCriteria,
			SSPPersistenceBean... persistenceType) {
		try {

			DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
			if (dataObject == null) {
				return null;
			}

			Row row = dataObject.getFirstRow(tableName);
			return getRowAsJSON(row);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fills the caller's JSONObject in place from the first row, overwriting keys that share a
	 * column's name. With org.json, a null column value removes that key instead of storing it.
	 */
	public static void getRowData(DataObject dataObject, String tableName, JSONObject responseJSON) {
		try {

			Row firstRow = dataObject.getFirstRow(tableName);
			Iterator columnIterator = firstRow.getColumns().iterator();
			while (columnIterator.hasNext()) {
				String columnKey = (String) columnIterator.next();
				responseJSON.put(columnKey, firstRow.get(columnKey));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null values are skipped here because Hashtable.put throws on null.
	 */
	public static void getRowData(DataObject dataObject, String tableName, Properties responseProps) {
		try {

			Row firstRow = dataObject.getFirstRow(tableName);
			Iterator columnIterator = firstRow.getColumns().iterator();
			while (columnIterator.hasNext()) {
				String columnKey = (String) columnIterator.next();
				if (firstRow.get(columnKey) != null) {
					responseProps.put(columnKey, firstRow.get(columnKey));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null instead of an empty object. A row whose listed columns are all null therefore
	 * gives null, since org.json drops keys put with null.
	 */
	public static JSONObject getRowAsJSON(Row row, List columns) {
		JSONObject jsonObject = new JSONObject();
		DBUtil.getRowAsJSON(row, jsonObject, columns);
		if (jsonObject != null && jsonObject.length() > 0) {
			return jsonObject;
		}
		return null;
	}

	public static JSONObject getRowAsJSON(Row row) {
		JSONObject jsonObject = new JSONObject();
		DBUtil.getRowAsJSON(row, jsonObject);
		if (jsonObject != null && jsonObject.length() > 0) {
			return jsonObject;
		}
		return null;
	}

	/**
	 * Uses the row's own column list. An error is printed and leaves jsonObject with whatever was
	 * put before the failure.
	 */
	public static void getRowAsJSON(Row row, JSONObject jsonObject) {
		try {
			List rowColumns = row.getColumns();
			DBUtil.getRowAsJSON(row, jsonObject, rowColumns);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getRowAsJSON(Row row, JSONObject jsonObject, List rowColumns) {
		try {
			Iterator columnItertaor = rowColumns.iterator();
			while (columnItertaor.hasNext()) {
				String columnName = (String) columnItertaor.next();
				jsonObject.put(columnName, row.get(columnName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Values and column names are paired by index, so both lists from the row must have the same
	 * order and length. Keys are upper-cased, so column "name" becomes key "NAME". Null values are
	 * skipped, and an all-null row gives null.
	 */
	public static JSONObject getAsJSON(Row row) {
		JSONObject json = new JSONObject();

		List<Object> values = row.getValues();
		List<String> columns = row.getColumns();

		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null) {
				try {
					json.put(columns.get(i).toUpperCase(), values.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return json.length() == 0 ? null : json;
	}

	public static List<Object> getColumnValues(String tableName, String columnName) {
		return getColumnValues(tableName, columnName, null);
	}

	/**
	 * Returns null, not an empty list, when nothing matches or on error. In a non-empty result,
	 * null column values stay as entries, so the list length equals the number of rows.
	 */
	public static List<Object> getColumnValues(String tableName, String columnName, Criteria givenCriteria,
			SSPPersistenceBean... persistenceType) {
		try {

			DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
			if (dataObject.isEmpty()) {
				return null;
			}
			Iterator rowIterator = dataObject.getRows(tableName);
			List<Object> columnValues = new ArrayList<Object>();
			while (rowIterator.hasNext()) {
				Row eachRow = (Row) rowIterator.next();
				columnValues.add(eachRow.get(columnName));
			}
			return columnValues;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads from the first matching row only. Null can mean no match, an error, or a stored null.
	 */
	public static Object getColumnValue(String tableName, String columnName, Criteria givenCriteria,
			SSPPersistenceBean... persistenceType) {
		try {

			DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
			if (dataObject.isEmpty()) {
				return null;
			}
			Row matchedFirstRow = dataObject.getFirstRow(tableName);
			return matchedFirstRow.get(columnName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when no key was put. That covers no match, an error, and a first row whose
	 * requested columns are all null.
	 */
	public static JSONObject getColumnsValue(String tableName, String[] columnNames, Criteria givenCriteria,
			SSPPersistenceBean... persistenceType) {
		JSONObject jsonObject = new JSONObject();
		DBUtil.getColumnsValue(tableName, columnNames, givenCriteria, jsonObject, persistenceType);
		if (jsonObject.length() > 0) {
			return jsonObject;
		} else {
			return null;
		}
	}

	/**
	 * Keys are filled in columnNames order from the first matching row. A failure part way leaves
	 * the earlier keys in place.
	 */
	public static void getColumnsValue(String tableName, String[] columnNames, Criteria givenCriteria,
			JSONObject jsonObject, SSPPersistenceBean... persistenceType) {
		try {

			DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
			if (dataObject.isEmpty()) {
				return;
			}
			Row matchedFirstRow = dataObject.getFirstRow(tableName);

			for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
				jsonObject.put(columnNames[columnIndex], matchedFirstRow.get(columnNames[columnIndex]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Criteria are joined left to right, and isAnd[i - 1] decides how column i joins everything
	 * before it. For three columns and isAnd {true, false}, the result is (c0 AND c1) OR c2.
	 * columnValues and comparators need at least columnNames.length entries, and isAnd at least
	 * one fewer. The delete then runs once with the combined criteria.
	 */
	public static void delete(String tableName, String[] columnNames, Object[] columnValues, int[] comparators,
			boolean[] isAnd, SSPPersistenceBean... persistenceType) throws Exception {

		Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, columnNames[0]), columnValues[0],
				comparators[0]);
		for (int i = 1; i < columnNames.length; i++) {
			Criteria criteriaToBeMerged = new Criteria(Column.getColumn(tableName, columnNames[i]), columnValues[i],
					comparators[i]);
			deleteCriteria = isAnd[i - 1] ? deleteCriteria.and(criteriaToBeMerged) : deleteCriteria.or(criteriaToBeMerged);
		}

		delete(deleteCriteria, persistenceType);
	}

	/**
	 * With a single column the loop never runs, so the null isAnd array is never read.
	 */
	public static void delete(String tableName, String columnName, Object columnValue, int comparator,
			SSPPersistenceBean... persistenceType) throws Exception {
		delete(tableName, new String[] { columnName }, new Object[] { columnValue }, new int[] { comparator }, null,
				persistenceType);
	}

	/**
	 * Writes happen in this order: the base table first, then the other tables in tableRowMap,
	 * then each table in relationalMap. Each table's stored rows are fetched with the key column
	 * IN the guids. Every table is written with its own update through the Default bean.
	 */
	public static void addOrUpdate(String baseTableName, String keyColumnName, ArrayList guidList, Hashtable tableRowMap, Hashtable relationalMap) {

		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			String[] guids = new String[guidList.size()];

			// Every guidList element must be a String. Otherwise the cast throws, and the catch
			// skips the whole operation before any table is written.
			for (int i = 0; i < guidList.size(); i++) {
				guids[i] = (String) guidList.get(i);
			}

			Column col = new Column(baseTableName, keyColumnName);
			Criteria crit = new Criteria(col, guids, QueryConstants.IN);

			logger.log(Level.INFO, "Checking the old Values for the table to the SIDs Count " + guidList.size());
			DataObject baseDataObj = getPersistence().get(baseTableName, crit);
			add(baseDataObj, baseTableName, tableRowMap);

			processTables(baseTableName, keyColumnName, guids, tableRowMap);

			processRTTables(keyColumnName, guids, relationalMap);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The base table is skipped by a case-insensitive name match because addOrUpdate has already
	 * written it. Every other key in the map is fetched by the same key column and guids and then
	 * merged through add. Since add catches its own errors, one failing table does not stop the
	 * later ones.
	 */
	private static void processTables(String baseTableName, String keyColumnName, String[] guids, Hashtable h) {
		try {
			Enumeration e = h.keys();

			while (e.hasMoreElements()) {
				String tableName = (String) e.nextElement();

				if (tableName.equalsIgnoreCase(baseTableName)) {
					continue;
				}

				Criteria crit = new Criteria(new Column(tableName, keyColumnName), guids, QueryConstants.IN);
				DataObject dataObj = getPersistence().get(tableName, crit);
				add(dataObj, tableName, h);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replace, not merge: all stored rows for the guids are deleted and the new list is added in
	 * one write, so a failed add keeps the stored rows.
	 * Rows matching one already collected in obj are skipped, so duplicates in the input are
	 * written once.
	 */
	private static void processRTTables(String keyColumnName, String[] guids, Hashtable h) {

		try {
			Enumeration e = h.keys();

			while (e.hasMoreElements()) {
				// An exception for one table leaves the loop, so tables later in the Hashtable
				// enumeration, whose order is unspecified, are not processed.
				String tableName = (String) e.nextElement();
				Criteria crit = new Criteria(new Column(tableName, keyColumnName), guids, QueryConstants.IN);
				DataObject obj = getPersistence().get(tableName, crit);
				obj.deleteRows(tableName, crit);
				ArrayList list = (ArrayList) h.get(tableName);
				for (int i = 0; i < list.size(); i++) {
					Row r = (Row) list.get(i);
					Row row = obj.getRow(tableName, r);
					if (row == null) {
						obj.addRow(r);
					}
				}
				logger.log(Level.INFO, "Adding the new Values to the table " + tableName);
				getPersistence().update(obj);
				logger.log(Level.INFO, "After adding the new Values to the table" + tableName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each incoming row, the stored row obj reports as matching it decides the path. Unmatched
	 * rows pass through updateLLT and are added. Matched rows have their changed columns merged
	 * into the stored row. All rows go out in a single update at the end. h must hold a list for
	 * tableName, otherwise the loop throws and nothing is written for that table.
	 */
	private static void add(DataObject obj, String tableName, Hashtable h) {
		try {

			ArrayList list = (ArrayList) h.get(tableName);
			for (int i = 0; i < list.size(); i++) {
				Row r = (Row) list.get(i);
				Row oldRow = obj.getRow(tableName, r);

				if (tableName.equals("ADSMUserCustomDetails")) {
					List columns = r.getColumns();
					for (Object columnName : columns) {
						// values that cannot be converted to the column's type are cleared
						try {
							// The conversion is only a check and its result is discarded. A null
							// value also fails here, because toString is called on null, so it
							// stays null.
							MetaDataUtil.convert(r.get(columnName.toString()).toString(), r.getColumnType(columnName.toString()));
						} catch (Exception e) {
							r.set(columnName.toString(), null);
							logger.log(Level.FINE, "Error in converting value to corresponding type for Column " + columnName.toString());
						}
					}
				}
				if (oldRow == null) {
					updateLLT(r, tableName);
					obj.addRow(r);
				} else {
					updateRowValues(oldRow, r, tableName);
					obj.updateRow(oldRow);
				}
			}
			logger.log(Level.INFO, "Adding the new Values to the table " + tableName);
			getPersistence().update(obj);
			logger.log(Level.INFO, "After adding the new Values to the table" + tableName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a new row, if either logon column was changed, both are set to the larger of the two.
	 * For example, LAST_LOGON_TIME 100 and LAST_LOGON_TIMESTAMP 250 both become 250. The loop
	 * stops at the first matching index, so this runs once per row. A null in either logon column
	 * makes the unboxing throw, which is caught and leaves the row as given.
	 */
	private static void updateLLT(Row newRow, String tableName) {

		try {
			int[] changedColumns = newRow.getChangedColumnIndex();
			int lastLogonIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIME");
			int lastLogonTimestampIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIMESTAMP");
			MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DOMAIN_CONTROLLER_NAME");
			if (changedColumns != null) {
				for (int i = 0; i < changedColumns.length; i++) {
					if (changedColumns[i] == lastLogonIndex || changedColumns[i] == lastLogonTimestampIndex) {
						// row doesn't exist , adding new row
						long newLLT = (Long) newRow.get(lastLogonIndex);
						long newLLTS = (Long) newRow.get(lastLogonTimestampIndex);
						String dcLatest = (String) newRow.get("DOMAIN_CONTROLLER_NAME");
						if (newLLT < newLLTS) {
							newLLT = newLLTS;
						}
						newRow.set(lastLogonIndex, new Long(newLLT));
						newRow.set(lastLogonTimestampIndex, new Long(newLLT));
						newRow.set("DOMAIN_CONTROLLER_NAME", dcLatest);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies each changed column of newRow onto oldRow, except DOMAIN_CONTROLLER_NAME, which only
	 * checkNewValues may change. A new controller name is therefore taken only together with a
	 * logon time that is not older. When both logon columns changed, checkNewValues runs twice,
	 * with the same result as once, since the second call sees the already merged value.
	 */
	private static void updateRowValues(Row oldRow, Row newRow, String tableName) {

		try {
			int[] changedColumns = newRow.getChangedColumnIndex();
			int lastLogonIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIME");
			int lastLogonTimestampIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIMESTAMP");
			int domainControllerIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DOMAIN_CONTROLLER_NAME");
			Object obj = null;
			for (int i = 0; i < changedColumns.length; i++) {
				if ((changedColumns[i] == lastLogonIndex) || (changedColumns[i] == lastLogonTimestampIndex)) {
					checkNewValues(oldRow, newRow, lastLogonIndex, lastLogonTimestampIndex);

				} else if (changedColumns[i] != domainControllerIndex) {
					obj = newRow.get(changedColumns[i]);
					oldRow.set(changedColumns[i], obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keeps the latest of the stored time and the two new values. With new values 100 and 250, a
	 * stored 300 is kept and the controller name stays. A stored 200 makes both columns 250 and
	 * takes the name from the new row. A tie counts as newer. Unboxing errors propagate to the
	 * caller's catch.
	 */
	private static void checkNewValues(Row oldRow, Row newRow, int lastLogonIndex, int lastLogonTimestampIndex) {

		long oldVal = (Long) oldRow.get(lastLogonIndex);
		long newLLT = (Long) newRow.get(lastLogonIndex);
		long newLLTS = (Long) newRow.get(lastLogonTimestampIndex);
		String dcLatest = (String) newRow.get("DOMAIN_CONTROLLER_NAME");
		String dcOldest = (String) oldRow.get("DOMAIN_CONTROLLER_NAME");
		if (newLLT < newLLTS) {
			newLLT = newLLTS;
		}
		if (newLLT < oldVal) {
			newLLT = oldVal;
		} else {
			oldRow.set("DOMAIN_CONTROLLER_NAME", dcLatest);
		}

		oldRow.set(lastLogonIndex, new Long(newLLT));
		oldRow.set(lastLogonTimestampIndex, new Long(newLLT));

	}

	private static DataObject constructDataObject(SSPPersistenceBean... persistenceType) throws Exception {
		DataObject dataObject = null;
		if (persistenceType != null && persistenceType.length > 0) {
			if (persistenceType[0] == SSPPersistenceBean.Default || persistenceType[0] == SSPPersistenceBean.Lite || persistenceType[0] == SSPPersistenceBean.DBSync) {
				dataObject = ((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).constructDataObject();
			} else {
				throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
			}
		} else {
			dataObject = getPersistenceLite().constructDataObject();
		}
		return dataObject;
	}

	/**
	 * Only the first bean is used. Default, Lite and DBSync go through the writable Persistence,
	 * Cached goes through the read-only one, and any other value throws. No bean, or a null array,
	 * means Lite.
	 */
	public static DataObject getDataObject(String tableName, Criteria criteria, SSPPersistenceBean... persistenceType) throws Exception {
		DataObject dataObject = null;
		if (persistenceType != null && persistenceType.length > 0) {
			if (persistenceType[0] == SSPPersistenceBean.Default || persistenceType[0] == SSPPersistenceBean.Lite || persistenceType[0] == SSPPersistenceBean.DBSync) {
				dataObject = ((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).get(tableName, criteria);
			} else if (persistenceType[0] == SSPPersistenceBean.Cached) {
				dataObject = getCachedPersistence().get(tableName, criteria);
			} else {
				throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
			}
		} else {
			dataObject = getPersistenceLite().get(tableName, criteria);
		}
		return dataObject;
	}

	private static void addDataObject(DataObject dataObject, SSPPersistenceBean... persistenceType) throws Exception {
		if (persistenceType != null && persistenceType.length > 0) {
			if (persistenceType[0] == SSPPersistenceBean.Default || persistenceType[0] == SSPPersistenceBean.Lite || persistenceType[0] == SSPPersistenceBean.DBSync) {
				((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).add(dataObject);
			} else {
				throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
			}
		} else {
			getPersistenceLite().add(dataObject);
		}
	}

	private static void updateDataObject(DataObject dataObject, SSPPersistenceBean... persistenceType) throws Exception {
		if (persistenceType != null && persistenceType.length > 0) {
			if (persistenceType[0] == SSPPersistenceBean.Default || persistenceType[0] == SSPPersistenceBean.Lite || persistenceType[0] == SSPPersistenceBean.DBSync) {
				((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).update(dataObject);
			} else {
				throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
			}
		} else {
			getPersistenceLite().update(dataObject);
		}
	}

	/**
	 * Uses the same bean routing as getDataObject, except that Cached is not accepted here and
	 * throws. With no bean, the delete runs on Lite.
	 */
	private static void delete(Criteria criteria, SSPPersistenceBean... persistenceType) throws Exception {
		if (persistenceType != null && persistenceType.length > 0) {
			if (persistenceType[0] == SSPPersistenceBean.Default || persistenceType[0] == SSPPersistenceBean.Lite || persistenceType[0] == SSPPersistenceBean.DBSync) {
				((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).delete(criteria);
			} else {
				throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
			}
		} else {
			getPersistenceLite().delete(criteria);
		}
	}
}
