/* Stand-in for the maker's DeleteQuery interface. */
package com.adventnet.ds.query;

public interface DeleteQuery
{
	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	String getTableName();
}
