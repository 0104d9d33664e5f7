/* The persistence stand-in's implementation of the maker's Persistence bean (one instance for every bean name):
   data objects are read with parameterised SELECTs and written with INSERT/UPDATE/DELETE in one transaction. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SqlBuilder;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceImpl implements Persistence
{
	private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());
	private static final PersistenceImpl INSTANCE = new PersistenceImpl();

	public static PersistenceImpl getInstance()
	{
		return INSTANCE;
	}

	public DataObject constructDataObject()
	{
		return new WritableDataObject();
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return get(QueryConstructor.get(tableName, criteria));
	}

	public DataObject get(String tableName, Row condition) throws DataAccessException
	{
		Criteria criteria = null;
		for (int i = 0; condition != null && i < condition.columns.size(); i++)
		{
			if (condition.values.get(i) != null)
			{
				Criteria one = new Criteria(Column.getColumn(tableName, condition.columns.get(i)), condition.values.get(i), QueryConstants.EQUAL);
				criteria = criteria == null ? one : criteria.and(one);
			}
		}
		return get(tableName, criteria);
	}

	public DataObject get(List tableNames, Criteria criteria) throws DataAccessException
	{
		return get(QueryConstructor.get(tableNames, null, criteria));
	}

	public DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException
	{
		boolean[] left = new boolean[tableNames.size()];
		for (int i = 0; i < left.length; i++)
		{
			left[i] = optionalTableNames != null && optionalTableNames.contains(tableNames.get(i));
		}
		return get(QueryConstructor.get(tableNames, left, criteria));
	}

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		SelectQueryImpl sq = (SelectQueryImpl) query;
		List<Column> cols = sq.getExpandedSelectColumns();
		List<Table> tables = sq.getTableList();
		// which table each result column belongs to (null: not a plain column of a known table)
		Table[] owner = new Table[cols.size()];
		for (int i = 0; i < cols.size(); i++)
		{
			Column c = cols.get(i);
			if (!c.isPlain())
			{
				continue;
			}
			for (Table t : tables)
			{
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
				if (td != null && td.hasColumn(c.getColumnName()) && (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(t.getTableAlias())))
				{
					owner[i] = t;
					break;
				}
			}
		}
		SqlBuilder b = new SqlBuilder();
		sq.render(b);
		WritableDataObject dobj = new WritableDataObject();
		Map<Table, List<Row>> seen = new HashMap<Table, List<Row>>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.prepare(con, b); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				for (Table t : tables)
				{
					TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
					if (td == null)
					{
						continue;
					}
					Row row = new Row(t.getTableName(), td);
					boolean any = false;
					for (int i = 0; i < cols.size(); i++)
					{
						if (owner[i] == t)
						{
							int idx = row.index(cols.get(i).getColumnName());
							Object v = rs.getObject(i + 1);
							if (row.values.get(idx) == null)
							{
								row.values.set(idx, v);
							}
							any |= v != null;
						}
					}
					if (!any)
					{
						continue;
					}
					row.storedKey = row.keyValues();
					row.stored = new ArrayList<Object>(row.values);
					List<Row> l = seen.computeIfAbsent(t, k -> new ArrayList<Row>());
					boolean dup = false;
					for (Row r : l)
					{
						dup |= r.sameRow(row);
					}
					if (!dup)
					{
						l.add(row);
						dobj.put(row);
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException("Query failed: " + b.sql + " " + b.params + ": " + e.getMessage(), e);
		}
		return dobj;
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return update(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		WritableDataObject d = (WritableDataObject) dataObject;
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			con.setAutoCommit(false);
			try
			{
				for (Row r : d.deleted)
				{
					delete(con, r);
				}
				for (List<Row> l : d.tables.values())
				{
					for (Row r : l)
					{
						if (!d.added.contains(r) && (d.updated.contains(r) || (r.storedKey != null && !r.changed.isEmpty())))
						{
							update(con, r);
						}
					}
				}
				List<Row> pending = new ArrayList<Row>(d.added);
				while (!pending.isEmpty())
				{
					insert(con, pending.get(0), pending);
				}
				con.commit();
			}
			catch (SQLException | RuntimeException e)
			{
				con.rollback();
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
		for (List<Row> l : d.tables.values())
		{
			for (Row r : l)
			{
				for (int i = 0; i < r.values.size(); i++)
				{
					if (r.values.get(i) instanceof UniqueValueHolder && ((UniqueValueHolder) r.values.get(i)).getValue() != null)
					{
						r.values.set(i, ((UniqueValueHolder) r.values.get(i)).getValue());
					}
				}
				r.changed.clear();
				r.storedKey = r.keyValues();
				r.stored = new ArrayList<Object>(r.values);
			}
		}
		d.clearOperations();
		return d;
	}

	private static Object value(Row r, int i)
	{
		Object v = r.values.get(i);
		if (v instanceof UniqueValueHolder)
		{
			v = ((UniqueValueHolder) v).getValue();
		}
		return MetaDataUtil.coerce(v, r.getColumnType(r.columns.get(i)));
	}

	/** Inserts the row, after the rows whose generated values it refers to; reads back the stored row (generated values, defaults). */
	private void insert(Connection con, Row r, List<Row> pending) throws SQLException
	{
		pending.remove(r);
		for (Object v : r.values)
		{
			if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null)
			{
				for (Row o : new ArrayList<Row>(pending))
				{
					UniqueValueHolder h = (UniqueValueHolder) v;
					if (o != r && o.tableName.equalsIgnoreCase(h.getTableName()) && o.get(h.getColumnName()) == v)
					{
						insert(con, o, pending);
					}
				}
			}
		}
		SqlBuilder b = new SqlBuilder();
		b.append("INSERT INTO ").append(SqlBuilder.id(r.tableName));
		StringBuilder cols = new StringBuilder();
		List<Object> vals = new ArrayList<Object>();
		for (int i = 0; i < r.columns.size(); i++)
		{
			Object v = value(r, i);
			if (v != null && !(v instanceof UniqueValueHolder))
			{
				cols.append(cols.length() > 0 ? ", " : "").append(SqlBuilder.id(r.columns.get(i)));
				vals.add(v);
			}
		}
		if (vals.isEmpty())
		{
			b.append(" DEFAULT VALUES");
		}
		else
		{
			b.append(" (").append(cols).append(") VALUES (");
			for (int i = 0; i < vals.size(); i++)
			{
				b.append(i > 0 ? ", " : "").param(vals.get(i));
			}
			b.append(')');
		}
		b.append(" RETURNING *");
		try (PreparedStatement ps = RelationalAPI.prepare(con, b); ResultSet rs = ps.executeQuery())
		{
			if (rs.next() && r.td != null)
			{
				for (int i = 0; i < r.columns.size(); i++)
				{
					Object stored = rs.getObject(r.columns.get(i));
					Object old = r.values.get(i);
					if (old instanceof UniqueValueHolder)
					{
						((UniqueValueHolder) old).setValue(stored);
					}
					r.values.set(i, stored);
				}
			}
		}
		catch (SQLException e)
		{
			throw new SQLException(e.getMessage() + " [" + b.sql + " " + b.params + "]", e.getSQLState(), e);
		}
	}

	private void where(SqlBuilder b, Row r, Object[] key, boolean original)
	{
		b.append(" WHERE ");
		List<String> pk = r.getPKColumns();
		if (key != null)
		{
			for (int i = 0; i < pk.size(); i++)
			{
				b.append(i > 0 ? " AND " : "").append(SqlBuilder.id(pk.get(i))).append(" = ").param(MetaDataUtil.coerce(key[i], r.getColumnType(pk.get(i))));
			}
			return;
		}
		for (int i = 0; i < r.columns.size(); i++)
		{
			Object v = r.stored != null ? MetaDataUtil.coerce(r.stored.get(i), r.getColumnType(r.columns.get(i))) : value(r, i);
			// a row read from the database is found by its stored values (a column not read is null and left out)
			if (original && r.stored == null && r.changed.contains(i + 1) || r.stored != null && v == null)
			{
				continue;
			}
			b.append(b.sql.toString().endsWith(" WHERE ") ? "" : " AND ").append(SqlBuilder.id(r.columns.get(i)));
			if (v == null)
			{
				b.append(" IS NULL");
			}
			else
			{
				b.append(" = ").param(v);
			}
		}
	}

	private void update(Connection con, Row r) throws SQLException
	{
		if (r.changed.isEmpty())
		{
			return;
		}
		SqlBuilder b = new SqlBuilder();
		b.append("UPDATE ").append(SqlBuilder.id(r.tableName)).append(" SET ");
		int k = 0;
		for (Integer i : r.changed)
		{
			b.append(k++ > 0 ? ", " : "").append(SqlBuilder.id(r.columns.get(i - 1))).append(" = ").param(value(r, i - 1));
		}
		where(b, r, r.storedKey != null ? r.storedKey : r.keyValues(), true);
		execute(con, b);
	}

	private void delete(Connection con, Row r) throws SQLException
	{
		SqlBuilder b = new SqlBuilder();
		b.append("DELETE FROM ").append(SqlBuilder.id(r.tableName));
		where(b, r, r.storedKey != null ? r.storedKey : r.keyValues(), false);
		execute(con, b);
	}

	private static int execute(Connection con, SqlBuilder b) throws SQLException
	{
		try (PreparedStatement ps = RelationalAPI.prepare(con, b))
		{
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new SQLException(e.getMessage() + " [" + b.sql + " " + b.params + "]", e.getSQLState(), e);
		}
	}

	private static int execute(SqlBuilder b) throws DataAccessException
	{
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			return execute(con, b);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		return execute(((UpdateQueryImpl) query).toSQL());
	}

	public int delete(Criteria criteria) throws DataAccessException
	{
		DeleteQuery dq = new DeleteQueryImpl(criteria.getTableName());
		dq.setCriteria(criteria);
		return delete(dq);
	}

	public int delete(DeleteQuery query) throws DataAccessException
	{
		return execute(((DeleteQueryImpl) query).toSQL());
	}

	public void delete(Row row) throws DataAccessException
	{
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			delete(con, row);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public void createTable(String moduleName, TableDefinition td) throws DataAccessException
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(SqlBuilder.id(td.getTableName())).append(" (");
		for (int i = 0; i < td.getColumnList().size(); i++)
		{
			ColumnDefinition cd = td.getColumnList().get(i);
			sql.append(i > 0 ? ", " : "").append(SqlBuilder.id(cd.getColumnName())).append(' ').append(ddlType(cd));
			if (cd.getDefaultValue() != null)
			{
				Object v = cd.getDefaultValue();
				sql.append(" DEFAULT ").append(v instanceof Number || v instanceof Boolean ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
			}
			if (!cd.isNullable())
			{
				sql.append(" NOT NULL");
			}
		}
		if (td.getPrimaryKey() != null)
		{
			sql.append(", PRIMARY KEY (");
			List<String> pk = td.getPrimaryKey().getColumnList();
			for (int i = 0; i < pk.size(); i++)
			{
				sql.append(i > 0 ? ", " : "").append(SqlBuilder.id(pk.get(i)));
			}
			sql.append(')');
		}
		sql.append(')');
		SqlBuilder b = new SqlBuilder().append(sql);
		execute(b);
		for (IndexDefinition idx : td.getIndexes())
		{
			StringBuilder s = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append(SqlBuilder.id(idx.getName())).append(" ON ").append(SqlBuilder.id(td.getTableName())).append(" (");
			for (int i = 0; i < idx.getColumns().size(); i++)
			{
				s.append(i > 0 ? ", " : "").append(SqlBuilder.id(idx.getColumns().get(i)));
			}
			execute(new SqlBuilder().append(s).append(')'));
		}
		MetaDataUtil.removeTableDefinition(td.getTableName());
		LOGGER.log(Level.INFO, "Created table {0}", td.getTableName());
	}

	private static String ddlType(ColumnDefinition cd)
	{
		String t = cd.getDataType() == null ? "CHAR" : cd.getDataType().toUpperCase();
		switch (t)
		{
			case "BIGINT":
				return "BIGINT";
			case "INTEGER":
			case "TINYINT":
				return "INTEGER";
			case "BOOLEAN":
				return "BOOLEAN";
			case "DOUBLE":
			case "FLOAT":
			case "DECIMAL":
				return "DOUBLE PRECISION";
			case "TIMESTAMP":
			case "DATETIME":
				return "TIMESTAMP";
			case "BLOB":
			case "SBLOB":
				return "BYTEA";
			default:
				return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "TEXT";
		}
	}

	public void dropTable(String tableName) throws DataAccessException
	{
		execute(new SqlBuilder().append("DROP TABLE IF EXISTS ").append(SqlBuilder.id(tableName)));
		MetaDataUtil.removeTableDefinition(tableName);
	}
}
