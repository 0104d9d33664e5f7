/* Stand-in for the maker's UpdateQueryImpl: UPDATE table SET column = ? ... WHERE criteria. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public void setUpdateColumn(String columnName, Object value)
	{
		values.put(columnName, value);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public String getTableName()
	{
		return tableName;
	}

	public SqlBuilder toSQL()
	{
		SqlBuilder b = new SqlBuilder();
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		b.append("UPDATE ").append(SqlBuilder.id(tableName)).append(" SET ");
		int i = 0;
		for (Map.Entry<String, Object> e : values.entrySet())
		{
			b.append(i++ > 0 ? ", " : "").append(SqlBuilder.id(e.getKey())).append(" = ");
			Object v = e.getValue();
			if (v instanceof Column)
			{
				((Column) v).render(b);
				continue;
			}
			ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(e.getKey());
			b.param(cd == null ? v : MetaDataUtil.coerce(v, cd.getDataType()));
		}
		if (criteria != null)
		{
			b.append(" WHERE ");
			criteria.render(b);
		}
		return b;
	}
}
