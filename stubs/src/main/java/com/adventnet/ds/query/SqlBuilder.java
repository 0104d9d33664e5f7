/* Helper of the persistence stand-in: SQL text with its parameter values, and identifier rendering for PostgreSQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder
{
	public final StringBuilder sql = new StringBuilder();
	public final List<Object> params = new ArrayList<Object>();

	public SqlBuilder append(Object text)
	{
		sql.append(text);
		return this;
	}

	public SqlBuilder param(Object value)
	{
		sql.append('?');
		params.add(value);
		return this;
	}

	/** Names are left unquoted (folded to lower case, as the given SQL of the product expects); other names are quoted in lower case. */
	public static String id(String name)
	{
		if (name.matches("[A-Za-z_][A-Za-z0-9_$]*"))
		{
			return name;
		}
		return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
	}

	public String toString()
	{
		return sql.toString();
	}
}
