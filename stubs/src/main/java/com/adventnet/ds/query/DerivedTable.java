/* Stand-in for the maker's DerivedTable: a sub-query used as a table under an alias. */
package com.adventnet.ds.query;

public class DerivedTable extends Table
{
	private final Query subQuery;

	public DerivedTable(String alias, Query subQuery)
	{
		super(alias);
		this.subQuery = subQuery;
	}

	public Query getSubQuery()
	{
		return subQuery;
	}

	void render(SqlBuilder b)
	{
		b.append('(');
		((QueryImpl) subQuery).render(b);
		b.append(") ").append(SqlBuilder.id(getTableName()));
	}
}
