/* Stand-in for the maker's UpdateQuery interface. */
package com.adventnet.ds.query;

public interface UpdateQuery
{
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	String getTableName();
}
