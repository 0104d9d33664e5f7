/* Stand-in for the maker's TableUpdate: collects the rows a directory sync listener produces under its key and writes
   them (keyed by OBJECT_GUID) through the product's DBUtil.addOrUpdate: rows of tables keyed by OBJECT_GUID alone are
   upserted, rows of other tables replace the stored rows of those GUIDs. Writes happen every 500 GUIDs and when the
   listener asks whether its key is complete or deregisters. */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class TableUpdate
{
	private static final TableUpdate INSTANCE = new TableUpdate();
	private static final int BATCH = 500;

	private static class Pending
	{
		String baseTable;
		final LinkedHashSet<String> guids = new LinkedHashSet<String>();
		final Map<String, ArrayList<Row>> rows = new HashMap<String, ArrayList<Row>>();
	}

	private final Map<Object, Pending> pending = new HashMap<Object, Pending>();

	public static TableUpdate getInstance()
	{
		return INSTANCE;
	}

	public synchronized void registerForUpdation(String baseTableName, Object key)
	{
		Pending p = new Pending();
		p.baseTable = baseTableName;
		pending.put(key, p);
	}

	public synchronized void add(Object key, String tableKey, Row row)
	{
		Pending p = pending.get(key);
		if (p == null || row == null)
		{
			return;
		}
		if (tableKey != null)
		{
			p.guids.add(tableKey);
		}
		p.rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<Row>()).add(row);
		if (p.guids.size() >= BATCH)
		{
			flush(p);
		}
	}

	public synchronized boolean isCompleted(Object key)
	{
		Pending p = pending.get(key);
		if (p != null)
		{
			flush(p);
		}
		return true;
	}

	public synchronized void deRegister(Object key, String tableName)
	{
		Pending p = pending.remove(key);
		if (p != null)
		{
			flush(p);
		}
	}

	private void flush(Pending p)
	{
		if (p.guids.isEmpty())
		{
			p.rows.clear();
			return;
		}
		Hashtable<String, ArrayList<Row>> tableRows = new Hashtable<String, ArrayList<Row>>();
		Hashtable<String, ArrayList<Row>> relational = new Hashtable<String, ArrayList<Row>>();
		tableRows.put(p.baseTable, new ArrayList<Row>());
		for (Map.Entry<String, ArrayList<Row>> e : p.rows.entrySet())
		{
			List<String> pk = e.getValue().get(0).getPKColumns();
			boolean byGuid = pk.size() == 1 && pk.get(0).equalsIgnoreCase("OBJECT_GUID");
			(byGuid || e.getKey().equalsIgnoreCase(p.baseTable) ? tableRows : relational).put(e.getKey(), e.getValue());
		}
		DBUtil.addOrUpdate(p.baseTable, "OBJECT_GUID", new ArrayList<String>(p.guids), tableRows, relational);
		p.guids.clear();
		p.rows.clear();
	}
}
