/* Stand-in for the maker's DataAccess: static access to the persistence. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class DataAccess
{
	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return PersistenceImpl.getInstance().get(tableName, criteria);
	}

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		return PersistenceImpl.getInstance().get(query);
	}

	public static DataObject constructDataObject()
	{
		return new WritableDataObject();
	}
}
