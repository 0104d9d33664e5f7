/*
 * Feeds audit report rows to JasperReports. A constructor loads the rows for a report id into a
 * JSON array, next() steps a cursor through it, and getFieldValue turns each field of the current
 * row into display text, using the resource bundle for labels and statuses. getReportParams
 * supplies the title and column labels, and getDesignFileName picks the layout by report id. One
 * constructor works from an HTTP request and its locale, the other from a report id and properties
 * with the default bundle. Fields may be read only after next() returns true, since the cursor
 * starts before the first row.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.AuditReportHandler;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditReportDataProvider extends ReportDataProvider {

	private JSONArray list = null;
	/**
	 * Cursor into list; -1 means before the first row, and next() advances it.
	 */
	private int index = -1;
	private String reportId = "";
	ADSSPResourceBundle rb = null;
	SimpleDateFormat simpleDateFormat = null;	
	JSONObject customDateFormatMap = new JSONObject();
	
	public AuditReportDataProvider(JSONObject requestObject, HttpServletRequest request){

		Long [] loginId = null;
	
		// dataAvailable becomes true only when rows are found, and is reset on any exception.
		dataAvailable = false;
		try
		{
			reportId = requestObject.optString("reportId", null);
			JSONObject json = AuditReportHandler.getAuditData(requestObject, true);
			list = json.getJSONArray("RESULTLIST");
			JSONArray resultList = null;

			if(list != null && list.length() > 0){
				resultList = json.getJSONArray("RESULTLIST");
				for(int i = 0 ; i < resultList.length(); i++){
					JSONObject resultRow = (JSONObject) resultList.get(i);
					String userName = HtmlUtil.htmlUnescape(resultRow.getString("LOGIN_NAME") );
					String tempUserName = "";
					ArrayList temp= new ArrayList();
					int index =0;
					// Joins 40-character slices with an empty separator, so the stored LOGIN_NAME
					// equals the unescaped name. For example, a 90-character name is sliced at 0,
					// 40 and 80, and at index 80 the final slice runs to 90.
					while(index <= userName.length())
					{
						tempUserName=tempUserName+userName.substring(index, Math.min(index+40, userName.length()))+"";
					index+=40;
					}
					
					resultRow.put("LOGIN_NAME",tempUserName);
					resultList.put(i, resultRow);
				}
				dataAvailable = true;
			}
			// When no rows came back, resultList is still null, so list becomes null.
			list = resultList;
			rb = ResourceBundleMgr.getInstance().getBundle(request);
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObject);
			simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");

		}
		catch(Exception e)
		{
			dataAvailable = false;
			e.printStackTrace();
		}
	}

	public AuditReportDataProvider(String repId, JSONObject props){

		Long [] loginId = null;
	
		dataAvailable = false;
		try
		{
			reportId = repId;
			JSONObject json = AuditReportHandler.getAuditData(reportId, props);
			list = json.getJSONArray("RESULTLIST");
			if(list != null && list.length() > 0)
				dataAvailable = true;
			rb = ResourceBundleMgr.getInstance().getBundle();
			// Without a request, the date format is taken for login id 1.
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);
			simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");

		}
		catch(Exception e)
		{
			dataAvailable = false;
			e.printStackTrace();
		}
	}

	public boolean next() throws JRException {
		index++;
		// Returns false once the cursor passes the last row.
		return  index < list.length();
	}

	public String getDesignFileName(){
		// Report ids found in the padded list, such as "101", use the user-attempts layout; the
		// rest use the plain audit layout.
		return " 101 102 111 ".contains(reportId) ? "UserAttemptsAuditReport" : "AuditReport";
	}

	public JRDataSource getJRDataSource()
	{
		return this;
	}

	/**
	 * Set when the IP field is read. HOST takes the IP from its own row instead.
	 * Because it is static, every provider instance shares it.
	 */
	public static String ip = "";

	public Object getFieldValue(JRField jRField) throws JRException {

		try{

			String fieldname = jRField.getName();
			JSONObject hash = (JSONObject)list.get(index);
			Object value = (hash.opt(fieldname));
			// Making value = NA if reportData doesn't contain that field.
			value = (value == null && !fieldname.equals("ERROR_MESSAGE")) ? rb.getString("adssp.reports.adreport.status.NA") : value;
			
			Properties props = new Properties();
			// LOGIN_ID skips the NA substitution and reads LOGIN_NAME for report 111 and NAME
			// otherwise.
			if(fieldname.equals("LOGIN_ID")){
				if(reportId.equals("111"))
					return ((String) hash.get("LOGIN_NAME"));
				return ((String) hash.get("NAME"));
			}

			if(fieldname.equals("DOMAIN_NAME")){
				return value.toString();
			}
			if(fieldname.equals("TIME")){
				return value.toString();
			}

			if(fieldname.equals("IP")){
				ip = (String)value;
				return ip;
			}

			// Appends the row's IP when it differs from the host: host "PC1" with IP "X" gives
			// "PC1(X)". A row without IP compares against the NA text.
			if(fieldname.equals("HOST")){
				String host = (String)value;
				String hostStr = host;
				String rowIp = (String) hash.opt("IP");
				if(rowIp == null){
					rowIp = rb.getString("adssp.reports.adreport.status.NA");
				}
				if(!rowIp.equals(host)){
					hostStr = hostStr + "(" + rowIp +")";
				}
				return hostStr;
			}

			// Set the success & failed strings as required.
			if(fieldname.equals("ERROR_MESSAGE")){
				// Report 106 always shows the failure text. Otherwise a missing ERROR_MESSAGE
				// means success and any other value is used as a bundle key; TYPE values are
				// likewise bundle keys.
				if(reportId.equals("106"))
					value = rb.getString("adssp.reports.audit_rep.common.failure");
				else
					value = (value == null ? rb.handleGetObject("adssp.common.text.success") : rb.handleGetObject(value.toString()));
			}
			else if(fieldname.equals("TYPE"))
				value = rb.getString(value.toString()); 
			return value;
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the common column labels plus a title per report id. The type label is added only
	 * for 101, 102, 106 and 111, and 106 uses the identity-type label. Unknown ids get no TITLE,
	 * and the method returns null on any exception.
	 */
	public Map getReportParams(){

		try{
			HashMap hm = new HashMap();
			
			hm.put("reportGenTimeLabel", rb.getString("adssp.reports.common.text.generated_at"));
			// The generation time is formatted with the custom date format loaded in the
			// constructor.
			hm.put("reportGenTimeValue", ((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new Date(System.currentTimeMillis() )));
			hm.put("loginName",rb.getString("adssp.reports.common.text.audit_login_name"));
			hm.put("userName",rb.getString("adssp.reports.common.text.audit_user_name"));
			hm.put("time",rb.getString("adssp.reports.common.text.audit_time"));
			hm.put("fromAddress",rb.getString("adssp.reports.common.text.audit_from_adress"));
			hm.put("domain_Name",rb.getString("adssp.common.text.domain_name"));
			hm.put("errorMessage",rb.getString("adssp.reports.common.text.status"));
			hm.put("reportDesc",rb.getString("adssp.reports.common.text.description"));
			
			if(reportId.equals("101")){
				hm.put("type",rb.getString("adssp.common.text.type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.reset_audit.title"));
			}
			else if(reportId.equals("102")){
				hm.put("type",rb.getString("adssp.common.text.type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.unlock_audit.title"));
			}
			else if(reportId.equals("103")){
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.self_update_audit.title"));
			}
			else if(reportId.equals("106")){
				hm.put("type",rb.getString("adssp.common.text.identity_type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_report.failed_identity_ver"));
			}
			else if(reportId.equals("108")){
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.change_pwd_audit.title"));
			}
			else if(reportId.equals("111")){
				hm.put("type",rb.getString("adssp.common.text.type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.ssp_user_attempts.title"));
			}
			return hm;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
