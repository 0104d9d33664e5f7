/* Stand-in for the maker's GroupByClause: the group-by columns and an optional having criteria. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause
{
	final List<Column> columns;
	Criteria havingCriteria;

	public GroupByClause(List columns)
	{
		this.columns = new ArrayList<Column>(columns);
	}

	public GroupByClause(List columns, Criteria havingCriteria)
	{
		this(columns);
		this.havingCriteria = havingCriteria;
	}

	public List getGroupByColumns()
	{
		return columns;
	}
}
