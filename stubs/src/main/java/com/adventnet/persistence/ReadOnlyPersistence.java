/* Stand-in for the maker's ReadOnlyPersistence bean interface: reading rows into data objects. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence
{
	DataObject get(String tableName, Criteria criteria) throws DataAccessException;

	/** The rows of the table whose columns equal the set values of the given row (all rows for null). */
	DataObject get(String tableName, Row condition) throws DataAccessException;

	DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

	/** The tables joined as QueryConstructor joins them; the optional ones by left join. */
	DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException;

	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject constructDataObject() throws DataAccessException;
}
