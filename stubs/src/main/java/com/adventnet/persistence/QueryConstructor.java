/* Stand-in for the maker's QueryConstructor: select queries over whole tables; a list of tables is joined, each to an
   earlier one, on the columns they share that are a primary key column of either. */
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
		for (int i = 1; i < tableNames.size(); i++)
		{
			String t = (String) tableNames.get(i);
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(t);
			Join join = null;
			for (int j = 0; j < i && join == null && td != null; j++)
			{
				String e = (String) tableNames.get(j);
				TableDefinition ed = MetaDataUtil.getTableDefinitionByName(e);
				if (ed == null)
				{
					continue;
				}
				List<String> cols = new ArrayList<String>();
				for (String c : td.getColumnNames())
				{
					if (ed.hasColumn(c) && (pk(td).contains(c) || pk(ed).contains(c)))
					{
						cols.add(c);
					}
				}
				if (!cols.isEmpty())
				{
					String[] a = cols.toArray(new String[0]);
					join = new Join(e, t, a, a, isLeftJoins != null && isLeftJoins.length > i && isLeftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN);
				}
			}
			if (join == null)
			{
				throw new DataAccessException("No relation found to join table " + t);
			}
			sq.addJoin(join);
		}
		return sq;
	}

	private static List<String> pk(TableDefinition td)
	{
		return td.getPrimaryKey() == null ? new ArrayList<String>() : td.getPrimaryKey().getColumnList();
	}
}
