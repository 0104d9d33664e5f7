/* Stand-in for the maker's framework class ClientUtil (web client): CSV import and JSON responses. */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.reports.enrollment.EnrollUtil;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClientUtil
{
	/** HeaderVector and CsvList (ArrayList of Vectors) of the file. */
	public static Hashtable getListFromCSV(File file, String encoding) throws Exception
	{
		return EnrollUtil.getListFromCSV(file, encoding, false, 0);
	}

	public static void setJSONElement(HttpServletResponse response, JSONObject json) throws Exception
	{
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json.toString());
	}
}
