/* Stand-in for the maker's UnionQueryImpl: (q1) UNION [ALL] (q2) ..., then the union's own order and range. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl extends QueryImpl implements UnionQuery
{
	private final List<Query> queries = new ArrayList<Query>();
	private final List<Boolean> retain = new ArrayList<Boolean>();

	public UnionQueryImpl(Query left, Query right, boolean retainDuplicateRows)
	{
		queries.add(left);
		union(right, retainDuplicateRows);
	}

	public UnionQuery union(Query query, boolean retainDuplicateRows)
	{
		queries.add(query);
		retain.add(retainDuplicateRows);
		return this;
	}

	public void render(SqlBuilder b)
	{
		boolean outer = range != null || !sortColumns.isEmpty();
		if (outer)
		{
			b.append("SELECT * FROM (");
		}
		for (int i = 0; i < queries.size(); i++)
		{
			if (i > 0)
			{
				b.append(retain.get(i - 1) ? " UNION ALL " : " UNION ");
			}
			b.append('(');
			((QueryImpl) queries.get(i)).render(b);
			b.append(')');
		}
		if (outer)
		{
			b.append(") union_result");
			for (int i = 0; i < sortColumns.size(); i++)
			{
				b.append(i == 0 ? " ORDER BY " : ", ");
				Column c = sortColumns.get(i).getColumn();
				b.append(c.function == null ? SqlBuilder.id(c.getColumnName()) : SqlBuilder.id(c.getColumnAlias()));
				b.append(sortColumns.get(i).isAscending() ? " ASC" : " DESC");
			}
			if (range != null)
			{
				range.render(b);
			}
		}
	}
}
