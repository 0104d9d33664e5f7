/*
 * Supplies user rows to a JasperReports fill for the enrollment and license reports. A constructor
 * picks the loader by report id, using the license handler for 107 and the enrollment handler
 * otherwise, and stores the returned list along with the resource bundle and date format.
 * JasperReports then steps through the list with next() and reads each column with
 * getFieldValue(), which translates status keys into localized text. getReportParams() builds
 * labels and a title per report id, including the used/purchased license count for 107.
 * getDesignFileName() chooses between the license and enrollment layouts.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.enrollment.EnrollmentReportHandler;
import com.calvodex.adssp.server.reports.license.LicenseReportHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONObject;

public class EnrollReportDataProvider extends ReportDataProvider
{
	/**
	 * List of JSONObject rows read by position through index, which stays at -1 until the first
	 * next().
	 */
	private ArrayList			list		= null;	
	private int					index		= -1;
	private String 				reportId 	= "";
	ADSSPResourceBundle 		rb 			= null;
	SimpleDateFormat 			simpleDateFormat =null;
	JSONObject 					customDateFormatMap = new JSONObject();
	private int 				licUserCount=0;
	

	/**
	 * Id of the license report; it selects the license loader, the extra license parameters and
	 * the LicenseReport layout.
	 */
	public static final String 	LICENSE_REPORT = "107" ;
	
	public EnrollReportDataProvider(JSONObject requestObj,HttpServletRequest request)
	{
		dataAvailable=false;
		try
		{
			// optString without a default gives "" when the key is missing, so the enrollment
			// branch is taken.
			reportId = requestObj.optString("REPORT_ID");
			
			if(reportId.equals(LICENSE_REPORT))
			{
				list=LicenseReportHandler.getUsersData(request,requestObj, new JSONObject(), true);
			}
			else
			{
				list=EnrollmentReportHandler.getUsersData(request,requestObj, new JSONObject(), true);	
			}
			// dataAvailable becomes true only for a non-null, non-empty list.
			if(list!=null && !list.isEmpty())
			{			
				dataAvailable=true ;
			}
			
			rb 						= 	ResourceBundleMgr.getInstance().getBundle(request);
			customDateFormatMap		=	TimeZoneUtil.getCustomDateFormat(requestObj);
			simpleDateFormat		=	(SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
		}
		catch (Exception e)
		{
			dataAvailable=false;
			e.printStackTrace();		
		}
	}
	
	public EnrollReportDataProvider(String repId,JSONObject props)
	{
		dataAvailable		=	false;
		
		try
		{
			this.reportId	=	repId;
			// The id is parsed as a number here; a non-numeric id throws, is caught below and
			// leaves dataAvailable false.
			if(Long.parseLong(reportId) == 107)
			{
				list		=	LicenseReportHandler.getUsers(props);
			}
			else
			{
				list		=	EnrollmentReportHandler.getUsers(props);
			}
			
			if(list != null && !list.isEmpty())
			{			
				dataAvailable=true ;
			}
			
			rb = ResourceBundleMgr.getInstance().getBundle();
			// With no request, the date format comes from the fixed argument 1L.
			customDateFormatMap=TimeZoneUtil.getCustomDateFormat(1L);
			simpleDateFormat=(SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
		}
		catch (Exception e)
		{
			dataAvailable=false;
			e.printStackTrace();		
		}
	}
	public Map getReportParams()
	{
		try 
		{
			// Parameter names for the push-device columns, matched by position with
			// PUSH_REG_DEVICE_COLUMNS_DISPLAY.
			String[] reportParamsKeys = {"samAccountName","userdomainName","osVersion","deviceModel","mobileAppStatus","platform","deviceUniqueId"};
			String TITLE = "TITLE";
			HashMap 			hm 		=	new HashMap();
			JSONObject 			jsonObject	=	null;
			hm.put("samAccountName",rb.getString("adssp.reports.common.text.sam_name"));
			hm.put("reportDesc",rb.getString("adssp.reports.common.text.description"));
			hm.put("reportGenTimeLabel",rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("reportGenTimeValue",
					((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
			if(reportId.equals("115"))
			{
				hm.put(TITLE,rb.getString("adssp.reports.audit_rep.ssp_push_registerd_device"));
				int len = EnrollmentReportHandler.PUSH_REG_DEVICE_COLUMNS_DISPLAY.length;
				// Walks the display keys from last to first. With 7 keys, len runs from 6 down to
				// 0 and pairs each key with the reportParamsKeys entry at the same position; more
				// than 7 display keys would throw, and the method would return null.
				while(len-->0){
					hm.put(reportParamsKeys[len],rb.getString(EnrollmentReportHandler.PUSH_REG_DEVICE_COLUMNS_DISPLAY[len]));
				}	
			}
			else
			{
				hm.put("displayName",rb.getString("adssp.reports.common.text.display_name_txt"));
				hm.put("ouName",rb.getString("adssp.common.text.ou_name"));
				if(reportId.equals(LICENSE_REPORT))
				{
				    jsonObject = ADSSPPersUtil.getUserDisclaimerSettings();
					// The disclaimer flag defaults to false when the setting is absent, and is
					// passed on as the bundle text for "true" or "false".
					boolean isDisclaimerEnabled=jsonObject.optBoolean("USER_DISCLAIMER_ENABLE_STATUS",false);
					if(isDisclaimerEnabled)
					hm.put("isDisclaimerEnabled",rb.getString("true"));
					else
					hm.put("isDisclaimerEnabled",rb.getString("false"));
					hm.put("disclaimerStatus",rb.getString("adssp.reports.lincensedUsers.Disclaimer_status"));
					hm.put("enrollStatus",rb.getString("adssp.reports.audit.licensedusers.table_enroll_status"));
					hm.put(TITLE,rb.getString("adssp.reports.audit.licensedUsers"));
					hm.put("licCountLabel",rb.getString("adssp.reports.audit.licensedUsers.export.lice_count"));
					hm.put("licCountNoteLabel",rb.getString("adssp.reports.audit.licensedUsers.export.lic_count_note"));
					
					int usedLicenseCount = LicenseReportHandler.getUsedLicenseCount();
					int totalLicense = LicenseUtil.getPurchasedUserCount();
					// A purchased count of 1000000 or more reads as unlimited: 45 used of 500
					// gives "45/500", while 45 of 1000000 gives "45/" followed by the unlimited
					// text.
					hm.put("licCountLabelValue",usedLicenseCount+"/"+((totalLicense >= 1000000)?rb.getString("adssp.tab.license.text.unlimited_license"):totalLicense));
				}
				else
				{
					hm.put("eMail",rb.getString("adssp.reports.common.text.e_mail"));
					hm.put("mobileNumber",rb.getString("adssp.reports.common.text.mob_num"));
					hm.put("enrollTime",rb.getString("adssp.reports.enroll_rep.enroll.head_enrolled_time"));
					hm.put("modifyTime",rb.getString("adssp.reports.enroll_rep.enroll.head_modified_time"));
					hm.put("registrationStatus",rb.getString("adssp.reports.enroll_rep.enroll.registration_status"));
				}
				// 104 and 105 get their titles here; any other id that is neither 115 nor 107 gets
				// no TITLE.
				if(reportId.equals("104"))
				{
					hm.put(TITLE,rb.getString("adssp.reports.enroll_rep.enroll.heading"));
				}
				else if(reportId.equals("105"))
				{
					hm.put(TITLE,rb.getString("adssp.common.text.non_enrolled_users"));
				}
			}
		
			return hm;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public JRDataSource getJRDataSource() {
		return this;
	}

	public Object getFieldValue(JRField jRField) throws JRException {
		try
		{
			String fieldname = jRField.getName();
			JSONObject userObj = (JSONObject)list.get(index);
			Object value = userObj.opt(fieldname);
			if(reportId.equals("104") && (fieldname.equalsIgnoreCase("ENROLLED_TIME") || fieldname
					.equalsIgnoreCase("MODIFIED_TIME")))
			{
				// In report 104's time columns, a stored value equal to the N/A bundle key (case
				// ignored) is replaced with its localized text; other times are returned as
				// stored.
				if(((String)value).equalsIgnoreCase("adssp.reports.adreport.status.NA"))
				{
				return rb.getString("adssp.reports.adreport.status.NA");
				}
			}
			if(reportId.equals("115"))
			{
				// For report 115 the mobile app status is stored as a bundle key and translated.
				if(fieldname.equals("MAPP_STATUS"))
				value=rb.getString((String) userObj.get("MAPP_STATUS"));
			}
			// Disclaimer and registration statuses are bundle keys; null values pass through
			// unchanged.
			if(value!=null && (fieldname.equalsIgnoreCase("DISCLAIMER_STATUS") || fieldname.equalsIgnoreCase("REGISTRATION_STATUS")))
			{
				value=rb.getString(value.toString());	
			}	
			return value;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any exception while reading the row prints a trace and leaves the field null.
		return null;
	}

	public boolean next() throws JRException {
		index++;
		if(index < list.size())
			return true;
		else
			return false;
	}

	public String getDesignFileName() {
		// Report 107 uses the LicenseReport layout; every other id uses EnrollReport.
		if(reportId.equals(LICENSE_REPORT))
		{
			return "LicenseReport";
		}
		else 
		{
			return "EnrollReport";		
		}
		
	}

}
