/* Stand-in for the maker's framework class ReportAttributeHandler: the shown and the other columns of a
   report; hands on to the product's server.reports.ReportAttributeHandler. */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class ReportAttributeHandler
{
	private static final ReportAttributeHandler INSTANCE = new ReportAttributeHandler();
	private static final String[] COLUMNS = {"ATTRIB_ID", "ATTRIB_DISP_NAME", "ATTRIB_LDAP_NAME", "RELATIONAL_TYPE", "TABLE_NAME", "ATTRIB_COLUMN_NAME", "SHOW_SEARCH"};

	public static ReportAttributeHandler getInstance()
	{
		return INSTANCE;
	}

	public void resetAttributes()
	{
		com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().resetAttributes();
	}

	public ArrayList getViewColumn(Integer reportId)
	{
		return com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getViewColumn(reportId);
	}

	/** The report's attributes (ADSMTotalReports) that viewList does not show, as getViewColumn gives them. */
	public ArrayList getEditColumn(Integer reportId, ArrayList viewList) throws Exception
	{
		Set shown = new HashSet();
		for (Object o : viewList)
		{
			shown.add(String.valueOf(((Properties) o).get("ATTRIB_ID")));
		}
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
		sq.addJoin(new Join(Table.getTable("ADSMAttributeDetails"), Table.getTable("ADSMTotalReports"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		DataObject obj = CommonUtil.getPersistence().get(sq);
		ArrayList list = new ArrayList();
		for (Iterator it = obj.getRows("ADSMAttributeDetails"); it.hasNext();)
		{
			Row r = (Row) it.next();
			if (!shown.contains(String.valueOf(r.get("ATTRIB_ID"))))
			{
				Properties p = new Properties();
				for (String c : COLUMNS)
				{
					if (r.get(c) != null)
					{
						p.put(c, r.get(c));
					}
				}
				list.add(p);
			}
		}
		return list;
	}
}
