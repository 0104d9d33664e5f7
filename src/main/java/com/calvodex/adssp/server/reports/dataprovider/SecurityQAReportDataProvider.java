/*
 * Supplies the security question-and-answer report to JasperReports, built by either of two
 * constructors. One is driven by an HTTP request and its JSON parameters; the other takes a
 * properties object and uses the default bundle with a fixed date-format argument. Both read the
 * RESULTLIST array from the handler's result and mark data as available only if it holds at least
 * one row. getReportParams adds localized column labels and a generation time. The provider is its
 * own data source: next() advances a shared row index, and getFieldValue reads fields by name from
 * the current row.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.sqa.SecurityQAReportHandler;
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

public class SecurityQAReportDataProvider extends ReportDataProvider {

	private JSONArray list = null;
	/**
	 * Stays -1 until the first next() call.
	 */
	private int index = -1;
	ADSSPResourceBundle rb = null;
	SimpleDateFormat simpleDateFormat = null;
	JSONObject customDateFormatMap = new JSONObject();

	public SecurityQAReportDataProvider(HttpServletRequest request, JSONObject requestObj) {
		dataAvailable = false;
		try {
			this.rb = ResourceBundleMgr.getInstance().getBundle(request);
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObj);
			simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
			JSONObject resultData = SecurityQAReportHandler.getUsersSecurityQAData(request,requestObj, true);
			// optJSONArray gives null when RESULTLIST is missing or is not an array, which leaves
			// dataAvailable false.
			list = resultData.optJSONArray("RESULTLIST");
			if (list != null && list.length() > 0)
				dataAvailable = true;
		} catch (Exception e) {
			dataAvailable = false;
			e.printStackTrace();
		}
	}

	/**
	 * This path needs no request: it uses the default resource bundle and gets the users from the
	 * properties object.
	 */
	public SecurityQAReportDataProvider(JSONObject props) {
		dataAvailable = false;
		try {
			this.rb = ResourceBundleMgr.getInstance().getBundle();
			// With no request data available, the date format is looked up with the fixed argument
			// 1.
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1L));
			simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
			JSONObject resultData = SecurityQAReportHandler.getUsers(props);
			list = resultData.optJSONArray("RESULTLIST");
			if (list != null && list.length() > 0)
				dataAvailable = true;
		} catch (Exception e) {
			dataAvailable = false;
			e.printStackTrace();
		}
	}

	
	public Map getReportParams() {
		try {
			HashMap hm = new HashMap();
			hm.put("reportGenTimeLabel",rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("reportGenTimeValue",((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new Date( System.currentTimeMillis() )));
			hm.put("domainname",rb.getString("adssp.common.text.domain_name"));
			hm.put("name", rb.getString("adssp.reports.sqaReport.export.name"));
			hm.put("question", rb.getString("adssp.reports.sqaReport.export.question"));
			hm.put("answer", rb.getString("adssp.reports.sqaReport.export.answer"));
			hm.put("TITLE",rb.getString("adssp.reports.enroll_rep.sq_rep.heading"));
			hm.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
			
			return hm;
		} catch (Exception e) {
			e.printStackTrace();
			// Any missing bundle key or formatting failure returns null instead of a partial map.
			return null;
		}
	}

	public JRDataSource getJRDataSource() {
		return this;
	}

	public Object getFieldValue(JRField jRField) throws JRException {
		Object value;
		try {
			String fieldname = jRField.getName();
			JSONObject hash = (JSONObject) list.get(index);
			// Field names map directly to the row's JSON keys; a missing key or other error is
			// printed and gives null.
			value = hash.get(fieldname);
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean next() throws JRException {
		index++;
		// With an empty list the first call already returns false, since index 0 is not below
		// length 0.
		return (index < list.length());
	}

	public String getDesignFileName() {
		return "SecurityQAReport";
	}
}
