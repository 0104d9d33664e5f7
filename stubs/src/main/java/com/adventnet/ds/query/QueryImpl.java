/* Helper of the persistence stand-in: common part of select and union queries (sorting, range) and their SQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public abstract class QueryImpl implements Query
{
	Range range;
	final List<SortColumn> sortColumns = new ArrayList<SortColumn>();

	public void setRange(Range range)
	{
		this.range = range;
	}

	public Range getRange()
	{
		return range;
	}

	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public void addSortColumns(List sortColumns)
	{
		this.sortColumns.addAll(sortColumns);
	}

	public List getSortColumns()
	{
		return sortColumns;
	}

	void renderTail(SqlBuilder b)
	{
		for (int i = 0; i < sortColumns.size(); i++)
		{
			b.append(i == 0 ? " ORDER BY " : ", ");
			sortColumns.get(i).render(b);
		}
		if (range != null)
		{
			range.render(b);
		}
	}

	public abstract void render(SqlBuilder b);

	public SqlBuilder toSQL()
	{
		SqlBuilder b = new SqlBuilder();
		render(b);
		return b;
	}

	public String toString()
	{
		SqlBuilder b = toSQL();
		return b.sql + (b.params.isEmpty() ? "" : " " + b.params);
	}
}
