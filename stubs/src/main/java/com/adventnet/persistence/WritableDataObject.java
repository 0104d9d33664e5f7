/* Stand-in for the maker's WritableDataObject, the DataObject implementation: rows by table in insertion order, and
   the pending operations (rows added, updated, deleted) in the order made. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject, Cloneable, java.io.Serializable
{
	final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	final Map<String, String> names = new LinkedHashMap<String, String>();
	/** Rows added (not yet in the database), updated (in the database), deleted (from the database). */
	final List<Row> added = new ArrayList<Row>();
	final List<Row> updated = new ArrayList<Row>();
	final List<Row> deleted = new ArrayList<Row>();

	public WritableDataObject()
	{
	}

	private List<Row> rows(String tableName)
	{
		List<Row> l = tableName == null ? null : tables.get(tableName.toLowerCase());
		return l == null ? new ArrayList<Row>() : l;
	}

	/** Puts a row read from the database (no pending operation). */
	void put(Row row)
	{
		String key = row.tableName.toLowerCase();
		if (!tables.containsKey(key))
		{
			tables.put(key, new ArrayList<Row>());
			names.put(key, row.tableName);
		}
		tables.get(key).add(row);
	}

	public boolean isEmpty()
	{
		for (List<Row> l : tables.values())
		{
			if (!l.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	public boolean containsTable(String tableName)
	{
		return !rows(tableName).isEmpty();
	}

	public List<String> getTableNames()
	{
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, List<Row>> e : tables.entrySet())
		{
			if (!e.getValue().isEmpty())
			{
				l.add(names.get(e.getKey()));
			}
		}
		return l;
	}

	public int size(String tableName)
	{
		return tables.containsKey(tableName.toLowerCase()) ? rows(tableName).size() : -1;
	}

	public Iterator<Row> getRows(String tableName)
	{
		return new ArrayList<Row>(rows(tableName)).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria)
	{
		List<Row> l = new ArrayList<Row>();
		for (Row r : rows(tableName))
		{
			if (criteria == null || criteria.matches(r))
			{
				l.add(r);
			}
		}
		return l.iterator();
	}

	public Iterator<Row> getRows(String tableName, Row condition)
	{
		List<Row> l = new ArrayList<Row>();
		for (Row r : rows(tableName))
		{
			if (matches(r, condition))
			{
				l.add(r);
			}
		}
		return l.iterator();
	}

	/** A row matches a condition row on its primary key when the condition has one, else on the condition's non-null values. */
	private static boolean matches(Row r, Row condition)
	{
		Object[] k = condition.keyValues();
		boolean keyed = k != null;
		if (keyed)
		{
			for (Object o : k)
			{
				keyed &= o != null;
			}
		}
		if (keyed)
		{
			return r.sameRow(condition);
		}
		for (int i = 0; i < condition.columns.size(); i++)
		{
			Object v = condition.values.get(i);
			if (v != null && !(v instanceof UniqueValueHolder) && !String.valueOf(v).equals(String.valueOf(r.get(condition.columns.get(i)))))
			{
				return false;
			}
		}
		return true;
	}

	public Row getFirstRow(String tableName)
	{
		List<Row> l = rows(tableName);
		return l.isEmpty() ? null : l.get(0);
	}

	public Row getFirstRow(String tableName, Criteria criteria)
	{
		return getRow(tableName, criteria);
	}

	public Row getRow(String tableName)
	{
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		Iterator<Row> it = getRows(tableName, criteria);
		return it.hasNext() ? it.next() : null;
	}

	public Row getRow(String tableName, Row condition)
	{
		Iterator<Row> it = getRows(tableName, condition);
		return it.hasNext() ? it.next() : null;
	}

	public Object getFirstValue(String tableName, String columnName)
	{
		Row r = getFirstRow(tableName);
		return r == null ? null : r.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria)
	{
		Row r = getRow(tableName, criteria);
		return r == null ? null : r.get(columnName);
	}

	public Iterator<Object> get(String tableName, String columnName)
	{
		List<Object> l = new ArrayList<Object>();
		for (Row r : rows(tableName))
		{
			l.add(r.get(columnName));
		}
		return l.iterator();
	}

	public void addRow(Row row)
	{
		put(row);
		added.add(row);
	}

	public void updateRow(Row row)
	{
		if (added.contains(row) || updated.contains(row))
		{
			return;
		}
		if (!rows(row.tableName).contains(row))
		{
			put(row);
		}
		updated.add(row);
	}

	public void deleteRow(Row row)
	{
		rows(row.tableName).remove(row);
		updated.remove(row);
		if (!added.remove(row))
		{
			deleted.add(row);
		}
	}

	public void deleteRows(String tableName, Criteria criteria)
	{
		Iterator<Row> it = getRows(tableName, criteria);
		while (it.hasNext())
		{
			deleteRow(it.next());
		}
	}

	public void sortRows(String tableName, SortColumn... sortColumns)
	{
		rows(tableName).sort((a, b) -> {
			for (SortColumn sc : sortColumns)
			{
				Object x = a.get(sc.getColumn().getColumnName());
				Object y = b.get(sc.getColumn().getColumnName());
				int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : (x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString())));
				if (c != 0)
				{
					return sc.isAscending() ? c : -c;
				}
			}
			return 0;
		});
	}

	/** Marks every pending operation as done (after the data object was written). */
	void clearOperations()
	{
		added.clear();
		updated.clear();
		deleted.clear();
	}

	public String toString()
	{
		return "DataObject" + tables.values();
	}
}
