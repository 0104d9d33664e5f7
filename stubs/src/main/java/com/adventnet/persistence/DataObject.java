/* Stand-in for the maker's DataObject: rows of one or more tables held in memory, with the adds, updates and deletes
   that Persistence.add/update write to the database. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.Iterator;
import java.util.List;

public interface DataObject
{
	boolean isEmpty();

	boolean containsTable(String tableName);

	List<String> getTableNames();

	int size(String tableName);

	Iterator<Row> getRows(String tableName) throws DataAccessException;

	Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

	Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Row getFirstRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getRow(String tableName) throws DataAccessException;

	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getRow(String tableName, Row condition) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

	Iterator<Object> get(String tableName, String columnName) throws DataAccessException;

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

	void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException;
}
