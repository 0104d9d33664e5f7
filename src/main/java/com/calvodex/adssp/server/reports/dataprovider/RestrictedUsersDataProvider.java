/*
 * Feeds a JasperReports report that lists restricted users. The constructor fetches the user rows
 * once as a JSON array, along with the request's resource bundle and date format. getReportParams
 * supplies localized headings and the generation time. The provider is itself the data source:
 * each next() advances the shared row index, and getFieldValue reads the field of that name from
 * the current row, so next() must run before the first field read.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestrictedUsersDataProvider extends ReportDataProvider
{
	private JSONArray resultList = null;
	/**
	 * Starts at -1 so that the first next() moves to row 0.
	 */
	private int index = -1;
	private String reportId = ""; 
	ADSSPResourceBundle rb = null;
	SimpleDateFormat simpleDateFormat = null;
	JSONObject customDateFormatMap = new JSONObject();
	
	public RestrictedUsersDataProvider(JSONObject requestObj,HttpServletRequest request)
	{
		dataAvailable = false;
		try
		{
			reportId = request.getParameter("REPORT_ID");
			resultList = RestrictUsersHandler.getUsers(true,request,requestObj);
			// Any non-null array, even an empty one, marks data as available.
			if(resultList!=null)
				dataAvailable = true;
			rb = ResourceBundleMgr.getInstance().getBundle(request);
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObj);
			simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
		}
		catch(Exception e)
		{
			dataAvailable = false;
			e.printStackTrace();
		}
	}
	
	public Map getReportParams()
	{
		HashMap hm = new HashMap();
		try
		{
			hm.put("TITLE", rb.getString("adssp.reports.restricted_users.heading"));
			hm.put("reportGenTimeLabel",rb.getString("adssp.reports.common.text.generated_at"));
			// Uses the format from the same map as the field, stamped with the moment these
			// parameters are built.
			hm.put("reportGenTimeValue",((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new Date( System.currentTimeMillis() )));
			hm.put("displayName", rb.getString("adssp.reports.common.text.display_name_txt"));
			hm.put("samAccountName", rb.getString("adssp.reports.common.text.sam_name"));
			hm.put("ouName", rb.getString("adssp.common.text.ou_name"));
			hm.put("eMail", rb.getString("adssp.reports.common.text.e_mail"));
			hm.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
			hm.put("reason", rb.getString("adssp.xml.attributedetails.reason"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hm;
	}	
	
	public JRDataSource getJRDataSource() {
		return this;
	}

	public Object getFieldValue(JRField jRField) throws JRException {
		Object value = null;
		try
		{
			String fieldname = jRField.getName();
			JSONObject recordData = (JSONObject)resultList.get(index);
			// The report field's name must match a key of the row's JSON object; a missing key or
			// any other error is printed and yields null.
			value = recordData.get(fieldname);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}

	public boolean next() throws JRException {
		index++;
		// For an array of 3 rows, successive calls return true with index 0, 1 and 2, then false
		// at 3.
		return (index < resultList.length());
	}

	public String getDesignFileName(){
		return "RestrictedUsersReport";
	}		
}
