/*
 * Accumulates search rows for one object class. Each add call records its guid once and appends
 * the per-table row lists from two maps into running maps keyed by table name. Base and result
 * table names are looked up from the object class through DirectoryObjectAPI on every call, not
 * stored. Getters hand back the live internal collections, so callers share and can change this
 * object's state.
 */
package com.calvodex.adssp.server.directorysearch;

import com.adventnet.sym.adsm.common.server.model.DirectoryObjectAPI;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class DirectorySearchDBObject
{
	private ArrayList guidList = null;
	private Hashtable tableRowMap = null;
	private Hashtable relationalTableRowMap = null;
	private String objectClass = null;
	
	public DirectorySearchDBObject(String objClass)
	{
		objectClass = objClass;
		guidList = new ArrayList();
		tableRowMap = new Hashtable();
		relationalTableRowMap = new Hashtable();		
	}
	
	/**
	 * The guid is added only once, but rows are appended every time. Adding the same guid twice
	 * therefore doubles its rows. Both maps must be non-null because the helper enumerates their
	 * keys.
	 */
	public void add(String guid, Hashtable map, Hashtable relationalMap)
	{
		if(!guidList.contains(guid))
		{
			guidList.add(guid);
		}
		add(map, tableRowMap);
		add(relationalMap, relationalTableRowMap);
	}
	
	/**
	 * The tableRowMap parameter shadows the field. For each table name, the source list is
	 * appended to the existing target list, or to a new list that is put into the target map
	 * first. For example, merging {"T":[a]} twice gives "T" -> [a, a]. Keys must be String and
	 * values must be ArrayList, or a ClassCastException is thrown.
	 */
	private void add(Hashtable map, Hashtable tableRowMap)
	{		
		for(Enumeration enumeration = map.keys(); enumeration.hasMoreElements();)
		{
			String tableName = (String)enumeration.nextElement();
			ArrayList source = (ArrayList)map.get(tableName);
			ArrayList destination = (ArrayList)tableRowMap.get(tableName);
			if(destination == null)
			{
				destination = new ArrayList();
				tableRowMap.put(tableName, destination);
			}
			destination.addAll(source);
		}
	}
	
	public String getBaseTable()
	{
		return DirectoryObjectAPI.getInstance().getObjectClass(objectClass).getBaseTable();
	}
	
	public String getResultTable()
	{
		return DirectoryObjectAPI.getInstance().getObjectClass(objectClass).getResultTable();
	}
	
	public ArrayList getGuidList()
	{
		return guidList;
	}
	
	public Hashtable getTableMap()
	{
		return tableRowMap;
	}
	
	public Hashtable getMultipleMap()
	{
		return relationalTableRowMap;
	}

}
