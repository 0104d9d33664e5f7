/* Stand-in for the maker's QueryConstructor: select queries over whole tables; a list of tables is joined, each to a
   table already joined, on a declared foreign key between the two, else on the columns they share that are a primary
   key column of either; a table with no relation yet waits until a later one is joined. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryConstructor
{
	public static SelectQuery get(String tableName, Criteria criteria)
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.setCriteria(criteria);
		return sq;
	}

	public static SelectQuery get(List tableNames, boolean[] isLeftJoins, Criteria criteria) throws DataAccessException
	{
		SelectQuery sq = get((String) tableNames.get(0), criteria);
		List<String> joined = new ArrayList<String>();
		joined.add((String) tableNames.get(0));
		List<Integer> waiting = new ArrayList<Integer>();
		for (int i = 1; i < tableNames.size(); i++)
		{
			waiting.add(i);
		}
		for (boolean progress = true; progress && !waiting.isEmpty(); )
		{
			progress = false;
			for (Iterator<Integer> it = waiting.iterator(); it.hasNext(); )
			{
				int i = it.next();
				String t = (String) tableNames.get(i);
				String[][] on = relation(t, joined);
				if (on != null)
				{
					sq.addJoin(new Join(on[0][0], t, on[1], on[2], isLeftJoins != null && isLeftJoins.length > i && isLeftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN));
					joined.add(t);
					it.remove();
					progress = true;
				}
			}
		}
		if (!waiting.isEmpty())
		{
			throw new DataAccessException("No relation found to join table " + tableNames.get(waiting.get(0)));
		}
		return sq;
	}

	/** {{joined table}, its columns, t's columns} of the first relation between t and a joined table; null if none. */
	private static String[][] relation(String t, List<String> joined)
	{
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(t);
		if (td == null)
		{
			return null;
		}
		for (String e : joined)
		{
			for (String[] fk : MetaDataUtil.getForeignKeys(t))
			{
				if (fk[0].equalsIgnoreCase(e))
				{
					return new String[][] {{e}, pairs(fk, 2), pairs(fk, 1)};
				}
			}
			for (String[] fk : MetaDataUtil.getForeignKeys(e))
			{
				if (fk[0].equalsIgnoreCase(t))
				{
					return new String[][] {{e}, pairs(fk, 1), pairs(fk, 2)};
				}
			}
		}
		for (String e : joined)
		{
			TableDefinition ed = MetaDataUtil.getTableDefinitionByName(e);
			List<String> cols = new ArrayList<String>();
			for (String c : td.getColumnNames())
			{
				if (ed != null && ed.hasColumn(c) && (pk(td).contains(c) || pk(ed).contains(c)))
				{
					cols.add(c);
				}
			}
			if (!cols.isEmpty())
			{
				String[] a = cols.toArray(new String[0]);
				return new String[][] {{e}, a, a};
			}
		}
		return null;
	}

	/** Every second entry of the foreign key from the given start: its columns (1) or the referenced ones (2). */
	private static String[] pairs(String[] fk, int from)
	{
		String[] a = new String[(fk.length - 1) / 2];
		for (int k = 0; k < a.length; k++)
		{
			a[k] = fk[from + 2 * k].toUpperCase();
		}
		return a;
	}

	private static List<String> pk(TableDefinition td)
	{
		return td.getPrimaryKey() == null ? new ArrayList<String>() : td.getPrimaryKey().getColumnList();
	}
}
