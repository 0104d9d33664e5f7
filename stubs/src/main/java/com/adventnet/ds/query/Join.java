/* Stand-in for the maker's Join: joins a table to the query on equal columns or on a criteria, inner or left. */
package com.adventnet.ds.query;

public class Join
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	final Table baseTable;
	final Table referenceTable;
	final String[] baseColumns;
	final String[] referenceColumns;
	final Criteria criteria;
	final int joinType;

	public Join(Table baseTable, Table referenceTable, String[] baseColumns, String[] referenceColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.referenceTable = referenceTable;
		this.baseColumns = baseColumns;
		this.referenceColumns = referenceColumns;
		this.criteria = null;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referenceTable, String[] baseColumns, String[] referenceColumns, int joinType)
	{
		this(Table.getTable(baseTable), Table.getTable(referenceTable), baseColumns, referenceColumns, joinType);
	}

	public Join(String baseTable, String referenceTable, String[] baseColumns, String[] referenceColumns, String baseAlias, String referenceAlias, int joinType)
	{
		this(Table.getTable(baseTable, baseAlias), Table.getTable(referenceTable, referenceAlias), baseColumns, referenceColumns, joinType);
	}

	public Join(Table baseTable, Table referenceTable, Criteria criteria, int joinType)
	{
		this.baseTable = baseTable;
		this.referenceTable = referenceTable;
		this.baseColumns = null;
		this.referenceColumns = null;
		this.criteria = criteria;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referenceTable, Criteria criteria, int joinType)
	{
		this(Table.getTable(baseTable), Table.getTable(referenceTable), criteria, joinType);
	}

	public Table getBaseTable()
	{
		return baseTable;
	}

	public Table getReferencedTable()
	{
		return referenceTable;
	}

	public int getJoinType()
	{
		return joinType;
	}

	/** Renders the join; the table not yet in the query (normally the referenced one) is the one joined. */
	void render(SqlBuilder b, java.util.List<Table> present)
	{
		Table joined = referenceTable;
		if (present.contains(referenceTable) && !present.contains(baseTable))
		{
			joined = baseTable;
		}
		present.add(joined);
		b.append(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
		joined.render(b);
		b.append(" ON ");
		if (criteria != null)
		{
			criteria.render(b);
			return;
		}
		for (int i = 0; i < baseColumns.length; i++)
		{
			if (i > 0)
			{
				b.append(" AND ");
			}
			b.append(SqlBuilder.id(baseTable.getTableAlias())).append('.').append(SqlBuilder.id(baseColumns[i])).append(" = ");
			b.append(SqlBuilder.id(referenceTable.getTableAlias())).append('.').append(SqlBuilder.id(referenceColumns[i]));
		}
	}
}
