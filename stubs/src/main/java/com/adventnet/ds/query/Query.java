/* Stand-in for the maker's Query: a select or union query that can be sorted and limited. */
package com.adventnet.ds.query;

public interface Query
{
	void setRange(Range range);

	Range getRange();

	void addSortColumn(SortColumn sortColumn);
}
