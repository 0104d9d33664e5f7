/* Stand-in for the maker's DeleteQueryImpl: DELETE FROM table WHERE criteria (with joins, the rows that the joined select finds). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery
{
	private final String tableName;
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;

	public DeleteQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public String getTableName()
	{
		return tableName;
	}

	public SqlBuilder toSQL()
	{
		SqlBuilder b = new SqlBuilder();
		String t = SqlBuilder.id(tableName);
		b.append("DELETE FROM ").append(t);
		if (joins.isEmpty())
		{
			if (criteria != null)
			{
				b.append(" WHERE ");
				criteria.render(b);
			}
			return b;
		}
		b.append(" WHERE ctid IN (SELECT ").append(t).append(".ctid FROM ").append(t);
		List<Table> present = new ArrayList<Table>();
		present.add(Table.getTable(tableName));
		for (Join j : joins)
		{
			j.render(b, present);
		}
		if (criteria != null)
		{
			b.append(" WHERE ");
			criteria.render(b);
		}
		return b.append(')');
	}
}
