/* Stand-in for the maker's description of a directory object class: its base table, report result
 * table and the ATTRIB_ID range of its attributes in ADSMAttributeDetails. */
package com.adventnet.sym.adsm.common.server.model;

public class ObjectClass
{
	private String name, baseTable, resultTable;
	private Integer startRange, endRange;

	public ObjectClass(String name, String baseTable, String resultTable, Integer startRange, Integer endRange)
	{
		this.name = name;
		this.baseTable = baseTable;
		this.resultTable = resultTable;
		this.startRange = startRange;
		this.endRange = endRange;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseTable()
	{
		return baseTable;
	}

	public String getResultTable()
	{
		return resultTable;
	}

	public Integer getStartRange()
	{
		return startRange;
	}

	public Integer getEndRange()
	{
		return endRange;
	}
}
