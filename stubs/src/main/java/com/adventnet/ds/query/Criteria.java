/* Stand-in for the maker's Criteria: a comparison of a column with a value (or column), combined with and/or and negation;
   rendered to parameterised SQL and evaluated on rows in memory. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria implements Cloneable
{
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private String operator;
	private List<Criteria> children;
	private boolean negated;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(String operator, Criteria a, Criteria b)
	{
		this.operator = operator;
		this.children = new ArrayList<Criteria>();
		this.children.add(a);
		this.children.add(b);
	}

	public Criteria and(Criteria other)
	{
		return other == null ? this : new Criteria("AND", this, other);
	}

	public Criteria and(Column column, Object value, int comparator)
	{
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive)
	{
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Column column, Object value, int comparator, boolean caseSensitive)
	{
		return or(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Criteria other)
	{
		return other == null ? this : new Criteria("OR", this, other);
	}

	public Criteria or(Column column, Object value, int comparator)
	{
		return or(new Criteria(column, value, comparator));
	}

	public Criteria negate()
	{
		Criteria c = clone();
		c.negated = !negated;
		return c;
	}

	public Criteria clone()
	{
		try
		{
			return (Criteria) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public Column getColumn()
	{
		return column != null ? column : children.get(0).getColumn();
	}

	public Object getValue()
	{
		return value;
	}

	public int getComparator()
	{
		return comparator;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	/** The table of the first column (the table a delete by criteria acts on). */
	public String getTableName()
	{
		return getColumn().getTableAlias();
	}

	public String toString()
	{
		SqlBuilder b = new SqlBuilder();
		render(b);
		return b.toString() + " " + b.params;
	}

	// ---- SQL ----

	public void render(SqlBuilder b)
	{
		if (negated)
		{
			b.append("NOT ");
		}
		b.append('(');
		if (children != null)
		{
			for (int i = 0; i < children.size(); i++)
			{
				if (i > 0)
				{
					b.append(' ').append(operator).append(' ');
				}
				children.get(i).render(b);
			}
		}
		else
		{
			renderLeaf(b);
		}
		b.append(')');
	}

	private void renderLeaf(SqlBuilder b)
	{
		String type = columnType();
		Object v = value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value;
		List<Object> values = asList(v);
		int cmp = comparator;
		if (values != null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL))
		{
			cmp = cmp == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
		}
		boolean lower = !caseSensitive && (type != null ? "CHAR".equals(type) : (values != null && !values.isEmpty() ? values.get(0) : v) instanceof String);
		switch (cmp)
		{
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				if (values == null)
				{
					values = new ArrayList<Object>();
					values.add(v);
				}
				if (values.isEmpty())
				{
					b.append(cmp == QueryConstants.IN ? "1=0" : "1=1");
					return;
				}
				renderColumn(b, lower);
				b.append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
				for (int i = 0; i < values.size(); i++)
				{
					if (i > 0)
					{
						b.append(", ");
					}
					renderValue(b, values.get(i), type, lower);
				}
				b.append(')');
				return;
			case QueryConstants.EQUAL:
			case QueryConstants.NOT_EQUAL:
				if (v == null)
				{
					renderColumn(b, false);
					b.append(cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
					return;
				}
				renderColumn(b, lower);
				b.append(cmp == QueryConstants.EQUAL ? " = " : " <> ");
				renderValue(b, v, type, lower);
				return;
			case QueryConstants.GREATER_EQUAL:
			case QueryConstants.GREATER_THAN:
			case QueryConstants.LESS_EQUAL:
			case QueryConstants.LESS_THAN:
				renderColumn(b, lower);
				b.append(new String[] { " >= ", " > ", " <= ", " < " }[cmp - QueryConstants.GREATER_EQUAL]);
				renderValue(b, v, type, lower);
				return;
			default:
				boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
				b.append("CAST(");
				column.render(b);
				b.append(" AS TEXT)");
				b.append(not ? " NOT" : "").append(lower ? " ILIKE " : " LIKE ");
				if (v instanceof Column)
				{
					((Column) v).render(b);
				}
				else
				{
					b.param(likePattern(String.valueOf(v), cmp));
				}
		}
	}

	private String columnType()
	{
		if (column == null || column.function != null || column.tableAlias == null)
		{
			return null;
		}
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(column.tableAlias);
		ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.columnName);
		return cd == null ? null : cd.getDataType();
	}

	private void renderColumn(SqlBuilder b, boolean lower)
	{
		if (lower)
		{
			b.append("LOWER(");
			column.render(b);
			b.append(')');
		}
		else
		{
			column.render(b);
		}
	}

	private static void renderValue(SqlBuilder b, Object v, String type, boolean lower)
	{
		if (v instanceof Column)
		{
			((Column) v).render(b);
			return;
		}
		if (v instanceof UniqueValueHolder)
		{
			v = ((UniqueValueHolder) v).getValue();
		}
		if (type != null)
		{
			v = MetaDataUtil.coerce(v, type);
		}
		else if (v instanceof Character)
		{
			v = v.toString();
		}
		if (lower && v instanceof String)
		{
			b.param(((String) v).toLowerCase());
		}
		else
		{
			b.param(v);
		}
	}

	private static List<Object> asList(Object v)
	{
		if (v == null || v instanceof byte[])
		{
			return null;
		}
		List<Object> l = new ArrayList<Object>();
		if (v.getClass().isArray())
		{
			for (int i = 0; i < Array.getLength(v); i++)
			{
				l.add(Array.get(v, i));
			}
			return l;
		}
		if (v instanceof Collection)
		{
			l.addAll((Collection<?>) v);
			return l;
		}
		return null;
	}

	/** The SQL LIKE pattern: for LIKE, '*' is the wildcard and a backslash takes the next character literally; the other comparators match the value as text. */
	static String likePattern(String v, int cmp)
	{
		StringBuilder sb = new StringBuilder();
		boolean like = cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE;
		for (int i = 0; i < v.length(); i++)
		{
			char ch = v.charAt(i);
			if (ch == '\\' && i + 1 < v.length())
			{
				ch = v.charAt(++i);
			}
			else if (ch == '*' && like)
			{
				sb.append('%');
				continue;
			}
			if (ch == '%' || ch == '_' || ch == '\\')
			{
				sb.append('\\');
			}
			sb.append(ch);
		}
		if (cmp == QueryConstants.CONTAINS || cmp == QueryConstants.NOT_CONTAINS || cmp == QueryConstants.ENDS_WITH)
		{
			sb.insert(0, '%');
		}
		if (cmp == QueryConstants.CONTAINS || cmp == QueryConstants.NOT_CONTAINS || cmp == QueryConstants.STARTS_WITH)
		{
			sb.append('%');
		}
		return sb.toString();
	}

	// ---- in memory ----

	/** Whether the row satisfies this criteria; columns are looked up in the row by name (the table name is not checked). */
	public boolean matches(Row row)
	{
		boolean r;
		if (children != null)
		{
			r = "AND".equals(operator);
			for (Criteria c : children)
			{
				boolean m = c.matches(row);
				r = "AND".equals(operator) ? r && m : r || m;
			}
		}
		else
		{
			r = matchLeaf(row.get(column.getColumnName()));
		}
		return negated ? !r : r;
	}

	private boolean matchLeaf(Object actual)
	{
		Object v = value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value;
		List<Object> values = asList(v);
		int cmp = comparator;
		if (values != null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL))
		{
			cmp = cmp == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
		}
		switch (cmp)
		{
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				boolean found = false;
				for (Object o : values == null ? java.util.Collections.singletonList(v) : values)
				{
					found |= compare(actual, o) == 0;
				}
				return cmp == QueryConstants.IN ? found : !found;
			case QueryConstants.EQUAL:
				return compare(actual, v) == 0;
			case QueryConstants.NOT_EQUAL:
				return compare(actual, v) != 0;
			case QueryConstants.GREATER_EQUAL:
				return actual != null && compare(actual, v) >= 0;
			case QueryConstants.GREATER_THAN:
				return actual != null && compare(actual, v) > 0;
			case QueryConstants.LESS_EQUAL:
				return actual != null && compare(actual, v) <= 0;
			case QueryConstants.LESS_THAN:
				return actual != null && compare(actual, v) < 0;
			default:
				if (actual == null)
				{
					return false;
				}
				String p = likePattern(String.valueOf(v), cmp);
				StringBuilder re = new StringBuilder();
				for (int i = 0; i < p.length(); i++)
				{
					char ch = p.charAt(i);
					if (ch == '\\' && i + 1 < p.length())
					{
						re.append(Pattern.quote(String.valueOf(p.charAt(++i))));
					}
					else if (ch == '%')
					{
						re.append(".*");
					}
					else if (ch == '_')
					{
						re.append('.');
					}
					else
					{
						re.append(Pattern.quote(String.valueOf(ch)));
					}
				}
				boolean m = Pattern.compile(re.toString(), Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)).matcher(actual.toString()).matches();
				return (cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS) ? !m : m;
		}
	}

	private int compare(Object a, Object b)
	{
		if (a == null || b == null)
		{
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (a instanceof Number || b instanceof Number)
		{
			try
			{
				return new java.math.BigDecimal(num(a)).compareTo(new java.math.BigDecimal(num(b)));
			}
			catch (NumberFormatException e)
			{
				// compared as text below
			}
		}
		if (a instanceof Boolean || b instanceof Boolean)
		{
			return bool(a) == bool(b) ? 0 : 1;
		}
		if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String))
		{
			return ((Comparable) a).compareTo(b);
		}
		return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
	}

	private static String num(Object o)
	{
		return o instanceof Boolean ? (((Boolean) o) ? "1" : "0") : o.toString().trim();
	}

	private static boolean bool(Object o)
	{
		return o instanceof Boolean ? (Boolean) o : (o instanceof Number ? ((Number) o).intValue() != 0 : "true".equalsIgnoreCase(o.toString()) || "1".equals(o.toString()));
	}
}
