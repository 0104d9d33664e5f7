/* Stand-in for the maker's framework class AuditReportHandler: bit filters of import columns and the
   existence of audit tables (product ReportUtil). */
package com.adventnet.sym.adsm.common.server.reports;

import com.calvodex.adssp.server.reports.ReportUtil;

public class AuditReportHandler
{
	public static boolean isFilterEnabled(long filter, long value)
	{
		return (value & filter) == filter;
	}

	public static boolean isAuditTableExist(String tableName)
	{
		return ReportUtil.isAuditTableExist(tableName);
	}
}
