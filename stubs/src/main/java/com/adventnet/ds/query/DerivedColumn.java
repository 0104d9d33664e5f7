/* Stand-in for the maker's DerivedColumn: a sub-query used as a column (in a select list or a criteria). */
package com.adventnet.ds.query;

public class DerivedColumn extends Column
{
	private final Query subQuery;

	public DerivedColumn(String columnAlias, Query subQuery)
	{
		super(null, columnAlias, columnAlias);
		this.subQuery = subQuery;
	}

	public Query getSubQuery()
	{
		return subQuery;
	}

	public boolean isPlain()
	{
		return false;
	}

	void render(SqlBuilder b)
	{
		b.append('(');
		((QueryImpl) subQuery).render(b);
		b.append(')');
	}
}
