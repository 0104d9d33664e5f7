/* Stand-in for the maker's SelectQueryImpl: builds SELECT ... FROM ... JOIN ... WHERE ... GROUP BY ... ORDER BY ... LIMIT/OFFSET. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl extends QueryImpl implements SelectQuery
{
	private final Table baseTable;
	private final List<Column> selectColumns = new ArrayList<Column>();
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;
	private GroupByClause groupBy;
	private boolean distinct;

	public SelectQueryImpl(Table baseTable)
	{
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public void addSelectColumns(List columns)
	{
		selectColumns.addAll(columns);
	}

	public List getSelectColumns()
	{
		return selectColumns;
	}

	public void removeSelectColumn(Column column)
	{
		selectColumns.remove(column);
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public List getJoins()
	{
		return joins;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void addGroupByColumn(Column column)
	{
		if (groupBy == null)
		{
			groupBy = new GroupByClause(new ArrayList<Column>());
		}
		groupBy.columns.add(column);
	}

	public void setGroupByClause(GroupByClause groupByClause)
	{
		this.groupBy = groupByClause;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	/** The tables of the query in FROM order (base table first). */
	public List getTableList()
	{
		List<Table> tables = new ArrayList<Table>();
		tables.add(baseTable);
		for (Join j : joins)
		{
			Table t = tables.contains(j.referenceTable) && !tables.contains(j.baseTable) ? j.baseTable : j.referenceTable;
			if (!tables.contains(t))
			{
				tables.add(t);
			}
		}
		return tables;
	}

	/** The select list with "*" replaced by the columns of the tables whose structure is known. */
	public List<Column> getExpandedSelectColumns()
	{
		List<Column> cols = new ArrayList<Column>();
		List<Table> tables = getTableList();
		List<Column> given = selectColumns.isEmpty() ? java.util.Collections.singletonList(Column.getColumn(null, "*")) : selectColumns;
		for (Column c : given)
		{
			if (c.function == null && "*".equals(c.columnName))
			{
				boolean all = true;
				for (Table t : tables)
				{
					if (c.tableAlias != null && !c.tableAlias.equalsIgnoreCase(t.getTableAlias()))
					{
						continue;
					}
					TableDefinition td = t instanceof DerivedTable ? null : MetaDataUtil.getTableDefinitionByName(t.getTableName());
					if (td == null)
					{
						all = false;
						continue;
					}
					for (Object name : td.getColumnNames())
					{
						cols.add(Column.getColumn(t.getTableAlias(), (String) name));
					}
				}
				if (!all)
				{
					return new ArrayList<Column>(given);
				}
			}
			else
			{
				cols.add(c);
			}
		}
		return cols;
	}

	public void render(SqlBuilder b)
	{
		b.append(distinct ? "SELECT DISTINCT " : "SELECT ");
		List<Column> cols = getExpandedSelectColumns();
		for (int i = 0; i < cols.size(); i++)
		{
			if (i > 0)
			{
				b.append(", ");
			}
			cols.get(i).renderSelect(b);
		}
		b.append(" FROM ");
		baseTable.render(b);
		List<Table> present = new ArrayList<Table>();
		present.add(baseTable);
		for (Join j : joins)
		{
			j.render(b, present);
		}
		if (criteria != null)
		{
			b.append(" WHERE ");
			criteria.render(b);
		}
		if (groupBy != null && !groupBy.columns.isEmpty())
		{
			for (int i = 0; i < groupBy.columns.size(); i++)
			{
				b.append(i == 0 ? " GROUP BY " : ", ");
				groupBy.columns.get(i).render(b);
			}
			if (groupBy.havingCriteria != null)
			{
				b.append(" HAVING ");
				groupBy.havingCriteria.render(b);
			}
		}
		renderTail(b);
	}
}
