/* Stand-in for the maker's TableDefinition: a table's columns in order (indexes 1-based), primary key and indexes;
   read from the database by MetaDataUtil or built by the code for createTable. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition
{
	private String tableName;
	private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
	private PrimaryKeyDefinition primaryKey;
	private final List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public void addColumnDefinition(ColumnDefinition cd)
	{
		columns.add(cd);
	}

	public List<ColumnDefinition> getColumnList()
	{
		return columns;
	}

	public List<String> getColumnNames()
	{
		List<String> l = new ArrayList<String>();
		for (ColumnDefinition cd : columns)
		{
			l.add(cd.getColumnName());
		}
		return l;
	}

	public ColumnDefinition getColumnDefinitionByName(String name)
	{
		int i = getColumnIndex(name);
		return i < 1 ? null : columns.get(i - 1);
	}

	/** 1-based position of the column, -1 if the table has none of that name (names compare ignoring case). */
	public int getColumnIndex(String name)
	{
		for (int i = 0; i < columns.size(); i++)
		{
			if (columns.get(i).getColumnName().equalsIgnoreCase(name))
			{
				return i + 1;
			}
		}
		return -1;
	}

	public boolean hasColumn(String name)
	{
		return getColumnIndex(name) > 0;
	}

	public PrimaryKeyDefinition getPrimaryKey()
	{
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKeyDefinition primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	public void addIndex(IndexDefinition index)
	{
		indexes.add(index);
	}

	public List<IndexDefinition> getIndexes()
	{
		return indexes;
	}
}
