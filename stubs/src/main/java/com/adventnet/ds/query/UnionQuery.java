/* Stand-in for the maker's UnionQuery interface. */
package com.adventnet.ds.query;

public interface UnionQuery extends Query
{
	UnionQuery union(Query query, boolean retainDuplicateRows);
}
