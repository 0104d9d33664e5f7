/* Stand-in for the maker's framework DBUtil: read one column value, and update the rows matching a criteria from a JSON object. */
package com.calvodex.ads.fw.db.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import org.json.JSONObject;

import java.util.Iterator;

public class DBUtil
{
	/** The column's value in the first row matching the criteria, null if none. */
	public static Object getColumnValue(String tableName, String columnName, Criteria criteria) throws Exception
	{
		DataObject dobj = PersistenceImpl.getInstance().get(tableName, criteria);
		return dobj.isEmpty() ? null : dobj.getFirstRow(tableName).get(columnName);
	}

	/** Sets the JSON object's values of the table's columns in every row matching the criteria. */
	public static void updateRow(String tableName, Criteria criteria, JSONObject values) throws Exception
	{
		DataObject dobj = PersistenceImpl.getInstance().get(tableName, criteria);
		Iterator<Row> it = dobj.getRows(tableName);
		while (it.hasNext())
		{
			Row row = it.next();
			for (String key : values.keySet())
			{
				if (row.getColumns().contains(key.toUpperCase()))
				{
					row.set(key, values.isNull(key) ? null : values.get(key));
				}
			}
			dobj.updateRow(row);
		}
		PersistenceImpl.getInstance().update(dobj);
	}
}
