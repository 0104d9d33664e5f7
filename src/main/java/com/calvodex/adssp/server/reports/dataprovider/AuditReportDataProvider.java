/*
 * Feeds audit log rows to a JasperReports fill as a row-by-row data source. A constructor loads
 * the rows once, either from a web request or from a report id with properties, and also resolves
 * the resource bundle and date format used later. JasperReports then calls next() to advance the
 * shared index, and calls getFieldValue() for each field of the current row, which turns raw
 * values into localized text. getReportParams() supplies the column labels, the generation time
 * and a title chosen by report id, and getDesignFileName() picks the layout.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.AuditReportHandler;
import com.calvodex.adssp.server.util.HtmlUtil;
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
import org.json.JSONException;
import org.json.JSONObject;

public class AuditReportDataProvider extends ReportDataProvider
{
	/**
	 * Rows of the report as JSON objects; index points at the current row and starts at -1 so the
	 * first next() lands on row 0.
	 */
	private JSONArray list  = null;  
	private int  index = -1;
	private String reportId ="";
	ADSSPResourceBundle rb = null;
	SimpleDateFormat simpleDateFormat=null;
	JSONObject customDateFormatMap = new JSONObject();
	
	public AuditReportDataProvider(JSONObject requestObject,HttpServletRequest request)
	{

		// Stays false unless rows are found; any exception while loading resets it to false.
		dataAvailable=false;
		try
		{
			reportId 	= 	requestObject.optString("REPORT_ID" , null);
			JSONObject json =AuditReportHandler.getAuditData(requestObject,true);
			list= json.getJSONArray("RESULTLIST"); 
			JSONArray resultList = null;
			// Rows are rewritten in place only for a non-empty result; otherwise resultList stays
			// null and list is set to that below.
			if(list!=null && list.length()>0)
			{
				resultList = json.getJSONArray("RESULTLIST");
						for(int i=0;i<resultList.length();i++)
						{
							JSONObject resultRow=(JSONObject) resultList.get(i);
							if(resultRow.has("LOGIN_NAME"))
							{
								String userName=HtmlUtil.htmlUnescape(resultRow.getString("LOGIN_NAME"));
								String tempUserName="";
								// Rebuild the unescaped name chunk by chunk, 40 characters at a time
								for(int index=0;index<=userName.length();index+=40){
									// For a 90-character name the pieces 0-40, 40-80 and 80-90 are
									// joined, so the stored text is the whole unescaped name;
									// Math.min keeps the last piece from running past the end.
									tempUserName+=userName.substring(index, Math.min(index + 40, userName.length()))+"";
								}
								resultRow.put("LOGIN_NAME",tempUserName);
								resultList.put(i,resultRow);
							}
						}		
				dataAvailable=true ;
			}
			list=resultList;
			rb = ResourceBundleMgr.getInstance().getBundle(request);
			// The map holds the SimpleDateFormat under "simpleDateFormat"; getReportParams reads
			// it again from this map.
			customDateFormatMap=TimeZoneUtil.getCustomDateFormat(requestObject);
			simpleDateFormat=(SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
		}
		catch (Exception e)
		{
			dataAvailable=false;
			e.printStackTrace();		
		}
	
	}
	
	/**
	 * Used when there is no HTTP request: the bundle is taken without a request, the date format
	 * comes from the fixed argument 1, and rows are kept as returned, without the name rewrite.
	 */
	public AuditReportDataProvider(String repId,JSONObject props)
	{
		
		dataAvailable=false;
		try
		{
			
			this.reportId=repId;
			JSONObject json =AuditReportHandler.getAuditData(reportId,props);
			list= json.getJSONArray("RESULTLIST"); 
			if(list!=null && list.length()>0)
			{			
				dataAvailable=true ;
			}
			
			rb = ResourceBundleMgr.getInstance().getBundle();
			customDateFormatMap=TimeZoneUtil.getCustomDateFormat((long) 1);
			simpleDateFormat=(SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
		}
		catch (Exception e)
		{
			dataAvailable=false;
			e.printStackTrace();		
		}
	
	}

	public boolean next() throws  JRException {
		index++;
		// Returns false once index passes the last row.
		if(index < list.length())
			return true;
		else
			return false;
	}

	public String getDesignFileName() {
		// A substring test on a space-padded list: "101", "102" and "111" get the user-attempts
		// layout, while "103" or "106" fall through to AuditReport.
		if(" 101 102 111 ".contains(reportId)){
			return "UserAttemptsAuditReport";
		}else{
			return "AuditReport";
		}
		}

	public JRDataSource getJRDataSource() {
		return this;
	}
/**
 * Holds the IP of the current row between getFieldValue calls, so the HOST column can show it next
 * to the host.
 */
private String ip = "" ;
	public Object getFieldValue(JRField jRField) throws JRException {
		try
		{
			String fieldname = jRField.getName();
			JSONObject hash = (JSONObject)list.get(index);
			Object value = hash.opt(fieldname);
			// Missing values become the localized N/A text, except ERROR_MESSAGE, where null means
			// success further down.
			value=(value==null && !fieldname.equals("ERROR_MESSAGE")) ? rb.getString("adssp.reports.adreport.status.NA"): value ;
			if(fieldname.equals("LOGIN_ID"))
			{
				// Report 111 shows the login name in the LOGIN_ID column; every other report shows
				// NAME.
				if(reportId.equals("111"))
				return (String) hash.get("LOGIN_NAME");
				else
				return (String) hash.get("NAME");
			}
			
			
			else if(fieldname.equals("DOMAIN_NAME"))
			{
				return value.toString();
			}
			else if(fieldname.equals("TIME"))
			{
				return value.toString();
			}
			else if(fieldname.equals("IP"))
			{
				ip = (String) value ;
				return ip ;
			}
			else if(fieldname.equals("HOST"))
			{
				// Uses the IP remembered from the IP field of the same row
				String host = (String) value;
				String hostStr= host;
				if(!ip.equals(host))
				{
					hostStr+="("+ip+")"; 
				}
				return hostStr;
			}
			else if (fieldname.equals("ERROR_MESSAGE"))
			{
				// Report 106 always shows the common failure text, whatever the row holds.
				if(reportId.equals("106"))
				{
					value = rb.getString("adssp.reports.audit_rep.common.failure");
				}
				else
				{
					// For other reports a stored message is used as a bundle key, and a missing
					// one shows the success text.
					value = (value == null) ? rb.handleGetObject("adssp.common.text.success") : rb.handleGetObject(value.toString());
				}
			}
			else if(fieldname.equals("TYPE"))
			{
				// TYPE holds a bundle key that is translated here.
				value=rb.getString(value.toString());
			}
			
			return value;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Reached only after a JSONException, which is printed and leaves the field null.
		return null;
	}
	
	/**
	 * Builds the Jasper parameter map of labels. Ids 101, 102, 103, 106, 108 and 111 each add a
	 * TITLE, and all of them except 103 add a "type" label; any other id gets neither.
	 */
	public Map getReportParams()
	{
		try 
		{
			HashMap hm = new HashMap();
			hm.put("reportGenTimeLabel",rb.getString("adssp.reports.common.text.generated_at"));
			// Generation time is the current moment in the format resolved at construction.
			hm.put("reportGenTimeValue",((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
			hm.put("loginName",rb.getString("adssp.reports.common.text.audit_login_name"));
			hm.put("userName",rb.getString("adssp.reports.common.text.audit_user_name"));
			hm.put("time",rb.getString("adssp.reports.common.text.audit_time"));
			hm.put("fromAddress",rb.getString("adssp.reports.common.text.audit_from_adress"));
			hm.put("domain_Name",rb.getString("adssp.common.text.domain_name"));
			hm.put("errorMessage",rb.getString("adssp.reports.common.text.status"));
			hm.put("reportDesc",rb.getString("adssp.reports.common.text.description"));
			if(reportId.equals("101"))
			{
				hm.put("type",rb.getString("adssp.common.text.type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.reset_audit.title"));
			}
			else if(reportId.equals("102"))
			{
				hm.put("type",rb.getString("adssp.common.text.type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.unlock_audit.title"));
			}
			else if(reportId.equals("103"))
			{
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.self_update_audit.title"));
			}
			else if(reportId.equals("106"))
			{
				hm.put("type",rb.getString("adssp.common.text.identity_type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_report.failed_identity_ver"));
			}
			else if(reportId.equals("108"))
			{
				hm.put("type",rb.getString("adssp.common.text.type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.change_pwd_audit.title"));
			}
			
			else if(reportId.equals("111"))
			{
				hm.put("type",rb.getString("adssp.common.text.type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.ssp_user_attempts.title"));
			}
			return hm;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// A failure while reading the bundle yields null instead of a partial map.
		return null;
	}
}
