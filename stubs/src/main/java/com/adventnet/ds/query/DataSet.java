/* Stand-in for the maker's DataSet: a forward-only result of a query, read by column index (1-based) or name. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet
{
	private final ResultSet rs;
	private final Statement stmt;
	private boolean closed;

	public DataSet(ResultSet rs, Statement stmt)
	{
		this.rs = rs;
		this.stmt = stmt;
	}

	public boolean next() throws SQLException
	{
		return rs.next();
	}

	public Object getValue(int index) throws SQLException
	{
		return rs.getObject(index);
	}

	public Object getValue(String name) throws SQLException
	{
		return rs.getObject(name);
	}

	public String getString(int index) throws SQLException
	{
		Object v = getValue(index);
		return v == null ? null : v.toString();
	}

	public String getString(String name) throws SQLException
	{
		Object v = getValue(name);
		return v == null ? null : v.toString();
	}

	public String getAsString(String name) throws SQLException
	{
		return getString(name);
	}

	public Long getAsLong(String name) throws SQLException
	{
		Object v = getValue(name);
		return v == null ? null : (v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim()));
	}

	public Boolean getAsBoolean(String name) throws SQLException
	{
		Object v = getValue(name);
		return v == null ? null : (v instanceof Boolean ? (Boolean) v : (v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()))));
	}

	public long getLong(int index) throws SQLException
	{
		return rs.getLong(index);
	}

	public long getLong(String name) throws SQLException
	{
		return rs.getLong(name);
	}

	public int getInt(int index) throws SQLException
	{
		return rs.getInt(index);
	}

	public int getInt(String name) throws SQLException
	{
		return rs.getInt(name);
	}

	public int getColumnCount() throws SQLException
	{
		return rs.getMetaData().getColumnCount();
	}

	/** The label of the column, in upper case as the product's column names are written. */
	public String getColumnName(int index) throws SQLException
	{
		return rs.getMetaData().getColumnLabel(index).toUpperCase();
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void close() throws SQLException
	{
		if (!closed)
		{
			closed = true;
			try
			{
				rs.close();
			}
			finally
			{
				stmt.close();
			}
		}
	}
}
