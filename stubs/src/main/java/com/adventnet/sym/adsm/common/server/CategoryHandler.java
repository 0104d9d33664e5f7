/* Stand-in for the maker's report category reader: the rows of ADSMReportCategory and ADSMReports. */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CategoryHandler
{
	private static Logger logger = Logger.getLogger(CategoryHandler.class.getName());

	private static DataObject all(String table)
	{
		try
		{
			return CommonUtil.getPersistence().get(table, (Criteria) null);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Cannot read " + table, e);
			throw new IllegalStateException(e);
		}
	}

	public static DataObject getReportCategories()
	{
		return all("ADSMReportCategory");
	}

	public static DataObject getReports(HttpServletRequest request)
	{
		return all("ADSMReports");
	}
}
