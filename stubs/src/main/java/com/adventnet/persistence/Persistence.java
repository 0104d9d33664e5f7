/* Stand-in for the maker's Persistence bean interface: reading and writing rows, data objects and queries. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence extends ReadOnlyPersistence
{
	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject update(DataObject dataObject) throws DataAccessException;

	int update(UpdateQuery query) throws DataAccessException;

	int delete(Criteria criteria) throws DataAccessException;

	int delete(DeleteQuery query) throws DataAccessException;

	void delete(Row row) throws DataAccessException;

	void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException;

	void dropTable(String tableName) throws DataAccessException;
}
