/* Stand-in for the maker's SelectQuery interface. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query
{
	void addSelectColumn(Column column);

	void addSelectColumns(List columns);

	List getSelectColumns();

	void removeSelectColumn(Column column);

	void addJoin(Join join);

	List getJoins();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumns(List sortColumns);

	List getSortColumns();

	void addGroupByColumn(Column column);

	void setGroupByClause(GroupByClause groupByClause);

	void setDistinct(boolean distinct);

	List getTableList();
}
