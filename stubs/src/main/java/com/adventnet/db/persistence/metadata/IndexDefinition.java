/* Stand-in for the maker's IndexDefinition: an index name and its columns. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition
{
	private String name;
	private final List<String> columns = new ArrayList<String>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void addColumn(String columnName)
	{
		columns.add(columnName);
	}

	public List<String> getColumns()
	{
		return columns;
	}
}
