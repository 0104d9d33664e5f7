/* Stand-in for the maker's UniqueValueHolder: the place of a value that the database generates when the new row is added. */
package com.adventnet.persistence.internal;

public class UniqueValueHolder
{
	private final String tableName;
	private final String columnName;
	private Object value;

	public UniqueValueHolder(String tableName, String columnName)
	{
		this.tableName = tableName;
		this.columnName = columnName;
	}

	/** The generated value, null until the row is added. */
	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String toString()
	{
		return value == null ? "UniqueValueHolder:" + tableName + "." + columnName : String.valueOf(value);
	}
}
