/*
 * Feeds notification audit rows to a JasperReports fill. When IS_LAST_RUN_REPORT is present, the
 * request constructor reads report details from SoonToExpireHandler by generation id; otherwise it
 * loads live audit data. The second constructor loads audit data from a report id and properties.
 * next() advances the shared index, and getFieldValue() looks up each field of the current row and
 * passes it through the resource bundle. getReportParams() supplies fixed column labels and a
 * title for the single NotifyAuditReport layout.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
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
import org.json.JSONObject;

public class NotifyAuditReportDataProvider extends ReportDataProvider
{
	private JSONArray list  = null;
	private int  index = -1;
	private String reportId ="";
	ADSSPResourceBundle rb = null;
	SimpleDateFormat simpleDateFormat=null;
	JSONObject customDateFormatMap = new JSONObject();
	
	public NotifyAuditReportDataProvider(JSONObject requestObject,HttpServletRequest request)
	{

		dataAvailable=false;
		try
		{
			reportId 	= 	requestObject.optString("REPORT_ID" , null);
			// Only the presence of the key decides the branch; its value is not read. Details are
			// found by UNIQUE_GENERATION_ID, with NAVIGATION_DETAILS parsed from its JSON string
			// form.
			if(requestObject.has("IS_LAST_RUN_REPORT")){
				String uuId = requestObject.optString("UNIQUE_GENERATION_ID");
				JSONObject navigationDetails = new JSONObject(requestObject.optString("NAVIGATION_DETAILS"));
				JSONObject json =SoonToExpireHandler.getPasswordExpReportDetails(uuId, navigationDetails, "SSPSTEMailAudit");
					list = json.getJSONArray("REPORT_DETAILS");
			}else{
				JSONObject json =AuditReportHandler.getAuditData(requestObject,true);
				list= json.getJSONArray("RESULTLIST"); 
				JSONArray resultList = null;
				if(list!=null && list.length()>0)
				{
							resultList = json.getJSONArray("RESULTLIST");
							for(int i=0;i<resultList.length();i++)
							{
								JSONObject resultRow=(JSONObject) resultList.get(i);
								// getString throws when a row has no NAME, which stops the loading
								// and goes to the catch below.
								String userName=HtmlUtil.htmlUnescape(resultRow.getString("NAME"));
								String tempUserName="";
								// Rebuild the unescaped name chunk by chunk, 40 characters at a time
								for(int index=0;index<=userName.length();index+=40){
									// For a 50-character name the pieces 0-40 and 40-50 are
									// joined, giving back the whole unescaped name.
									tempUserName+=userName.substring(index, Math.min(index + 40, userName.length()))+"";
								}
								resultRow.put("NAME",tempUserName);
								resultList.put(i,resultRow);
							}		
				}
				list=resultList;
			}
			// A single check after both branches, so either source sets dataAvailable the same
			// way.
			if(list!=null && list.length()>0)
			{			
				dataAvailable=true ;
			}
			rb = ResourceBundleMgr.getInstance().getBundle(request);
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
	 * comes from the fixed argument 1, and rows are used unchanged.
	 */
	public NotifyAuditReportDataProvider(String repId,JSONObject props)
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

	public JRDataSource getJRDataSource() {
		return this;
	}

	public Object getFieldValue(JRField jRField) throws JRException {
		try
		{
			String fieldname = jRField.getName();
			JSONObject hash = (JSONObject)list.get(index);
			// get throws for a missing field, so an absent column comes back as null through the
			// catch.
			Object value = hash.get(fieldname);
			// Every value, names and times included, is passed as a key to handleGetObject, and
			// its result is what the report shows.
			return rb.handleGetObject(value.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public boolean next() throws JRException {
		index++;
		if(index < list.length())
			return true;
		else
			return false;
	}

	public String getDesignFileName() {
		// One layout for every report id.
		return "NotifyAuditReport";
		
	}
	@Override
	public Map getReportParams()
	{
		// Labels are the same for every report id; any bundle failure returns null.
		try 
		{
			HashMap hm = new HashMap();
			hm.put("reportGenTimeLabel",rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("reportGenTimeValue",((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
			hm.put("name",rb.getString("adssp.reports.common.text.user_name"));
			hm.put("action_name",rb.getString("adssp.reports.audit_rep.column.action_name"));
			hm.put("time",rb.getString("adssp.reports.common.text.audit_sent_on"));
			hm.put("domain_Name",rb.getString("adssp.common.text.domain_name"));
			hm.put("errorMessage",rb.getString("adssp.common.text.notification_delivery_status"));
			hm.put("notificationType",rb.getString("adssp.reports.audit_rep.column.notify_type"));
			hm.put("TITLE",rb.getString("adssp.reports.audit_rep.notify_audit.title"));
			hm.put("reportDesc",rb.getString("adssp.reports.common.text.description"));
			hm.put("schedulerName",rb.getString("adssp.common.text.scheduler_name"));
			return hm;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
