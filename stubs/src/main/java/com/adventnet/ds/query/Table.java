/* Stand-in for the maker's query Table: a table name with an optional alias. */
package com.adventnet.ds.query;

public class Table
{
	private final String tableName;
	private final String tableAlias;

	public Table(String tableName)
	{
		this(tableName, null);
	}

	public Table(String tableName, String tableAlias)
	{
		this.tableName = tableName;
		this.tableAlias = tableAlias;
	}

	public static Table getTable(String tableName)
	{
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias)
	{
		return new Table(tableName, tableAlias);
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTableAlias()
	{
		return tableAlias != null ? tableAlias : tableName;
	}

	void render(SqlBuilder b)
	{
		b.append(SqlBuilder.id(tableName));
		if (tableAlias != null && !tableAlias.equals(tableName))
		{
			b.append(' ').append(SqlBuilder.id(tableAlias));
		}
	}

	public boolean equals(Object o)
	{
		return o instanceof Table && ((Table) o).getTableAlias().equalsIgnoreCase(getTableAlias());
	}

	public int hashCode()
	{
		return getTableAlias().toLowerCase().hashCode();
	}

	public String toString()
	{
		return getTableAlias();
	}
}
