/* Stand-in for the maker's query Column: a table column, "*", a function of columns and values, or a count. */
package com.adventnet.ds.query;

public class Column
{
	String tableAlias;
	String columnName;
	String columnAlias;
	String function;
	Object[] args;
	int type = java.sql.Types.OTHER;
	String dataType;

	public Column(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public Column(String tableAlias, String columnName, String columnAlias)
	{
		this(tableAlias, columnName);
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias)
	{
		return new Column(tableAlias, columnName, columnAlias);
	}

	/** A function column, e.g. CONCAT, MIN, MAX, SUM, AND_OPERATOR (bitwise and); the arguments are columns or values. */
	public static Column createFunction(String function, Object[] args)
	{
		Column c = new Column(null, function);
		c.function = function;
		c.args = args;
		return c;
	}

	public Column count()
	{
		Column c = createFunction("COUNT", new Object[] { this });
		c.columnAlias = columnAlias;
		return c;
	}

	public Column distinct()
	{
		return createFunction("DISTINCT", new Object[] { this });
	}

	public Column maximum()
	{
		return createFunction("MAX", new Object[] { this });
	}

	public Column minimum()
	{
		return createFunction("MIN", new Object[] { this });
	}

	/** The column's definition from the database (data type, default value, ...), null if unknown. */
	public com.adventnet.db.persistence.metadata.ColumnDefinition getDefinition()
	{
		com.adventnet.db.persistence.metadata.TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableAlias);
		return td == null ? null : td.getColumnDefinitionByName(columnName);
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias != null ? columnAlias : columnName;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	/** A plain column of a table (no function, not "*"), as rows are built from. */
	public boolean isPlain()
	{
		return function == null && !"*".equals(columnName);
	}

	void render(SqlBuilder b)
	{
		if (function == null)
		{
			if (tableAlias != null)
			{
				b.append(SqlBuilder.id(tableAlias)).append('.');
			}
			b.append("*".equals(columnName) ? "*" : SqlBuilder.id(columnName));
			return;
		}
		String f = function.toUpperCase();
		if (f.equals("COUNT"))
		{
			b.append("CAST(COUNT(");
			renderArgs(b, ", ");
			b.append(") AS INTEGER)");
		}
		else if (f.equals("DISTINCT"))
		{
			b.append("DISTINCT ");
			renderArgs(b, ", ");
		}
		else if (f.equals("AND_OPERATOR"))
		{
			b.append('(');
			renderArgs(b, " & ");
			b.append(')');
		}
		else
		{
			b.append(f.matches("[A-Z_0-9]+") ? f : "UNKNOWN").append('(');
			renderArgs(b, ", ");
			b.append(')');
		}
	}

	private void renderArgs(SqlBuilder b, String sep)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
			{
				b.append(sep);
			}
			renderValue(b, args[i]);
		}
	}

	static void renderValue(SqlBuilder b, Object v)
	{
		if (v instanceof Column)
		{
			((Column) v).render(b);
		}
		else if (v instanceof String)
		{
			b.append("CAST(").param(v).append(" AS TEXT)");
		}
		else
		{
			b.param(v);
		}
	}

	/** Rendering in a select list, with its label. */
	void renderSelect(SqlBuilder b)
	{
		render(b);
		if (columnAlias != null || (function != null && !"DISTINCT".equalsIgnoreCase(function)))
		{
			b.append(" AS ").append(SqlBuilder.id(getColumnAlias()));
		}
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Column))
		{
			return false;
		}
		Column c = (Column) o;
		return java.util.Objects.equals(tableAlias, c.tableAlias) && java.util.Objects.equals(columnName, c.columnName) && java.util.Objects.equals(columnAlias, c.columnAlias) && java.util.Objects.equals(function, c.function);
	}

	public int hashCode()
	{
		return java.util.Objects.hash(tableAlias, columnName);
	}

	public String toString()
	{
		SqlBuilder b = new SqlBuilder();
		render(b);
		return b.toString();
	}
}
