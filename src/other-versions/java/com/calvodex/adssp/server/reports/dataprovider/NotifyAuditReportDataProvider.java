/*
 * Feeds rows and labels for the notification audit report to JasperReports, acting as its own data
 * source. Each constructor loads a JSON array of rows, the locale bundle and the date format. The
 * request-based one can instead reload a stored last-run report, and otherwise unescapes each
 * row's NAME. The engine then calls next() to move the cursor and getFieldValue() to read the
 * current row, while getReportParams() supplies the labels and the generation time.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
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

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyAuditReportDataProvider extends ReportDataProvider 
{

    /**
     * Rows of the report, one JSON object per row; index is the cursor, -1 until the first next()
     * call, so that call lands on row 0.
     */
    private JSONArray list = null;
    private int index = -1;
    private String reportId = "";
    ADSSPResourceBundle rb = null;
    SimpleDateFormat simpleDateFormat = null;
    JSONObject customDateFormatMap = new JSONObject();

    public NotifyAuditReportDataProvider(JSONObject requestObject, HttpServletRequest request) {
        Long[] loginId = null;
        dataAvailable = false;
        try {
            reportId = requestObject.optString("reportId", null);
            // Only the presence of IS_LAST_RUN_REPORT, not its value, chooses between reloading
            // stored details by generation id and navigation details, and querying audit data.
            if(requestObject.has("IS_LAST_RUN_REPORT"))
            {
                String uuId = requestObject.optString("UNIQUE_GENERATION_ID");
                JSONObject navigationDetails = new JSONObject(requestObject.optString("NAVIGATION_DETAILS"));
                JSONObject json = SoonToExpireHandler.getPasswordExpReportDetails(uuId, navigationDetails, "SSPSTEMailAudit");
                list = json.getJSONArray("REPORT_DETAILS");
            }
            else
            {
                JSONObject json = AuditReportHandler.getAuditData(requestObject,true);
                list = json.getJSONArray("RESULTLIST");
                // resultList stays null when RESULTLIST is empty, so list ends this branch as null
                // and dataAvailable stays false.
                JSONArray resultList=null;
                if(list!=null && list.length()>0)
                {
                    resultList=json.getJSONArray("RESULTLIST");
                    for( int i=0; i<resultList.length(); i++ )
                    {
                        JSONObject resultRow = (JSONObject) resultList.get(i);
                        String userName = HtmlUtil.htmlUnescape(resultRow.getString("NAME"));
                        String tempUserName="";
                        ArrayList parts = new ArrayList();
                        // Rebuild the unescaped name in chunks of 40 characters
                        for(int index=0; index <=userName.length();index+=40)
                        {
                            // For a 90-character name this copies characters 0-40, 40-80 and
                            // 80-90; when the length is a multiple of 40, the last pass appends an
                            // empty substring.
                            tempUserName += userName.substring(index,Math.min(index+40, userName.length()))+"";
                        }
                        resultRow.put("NAME", tempUserName);
                        resultList.put(i, resultRow);
                    }
                }
                list = resultList;    
            }
            if (list != null && list.length() > 0) {
                dataAvailable = true;
            }
            // Bundle and date format load after the rows; if row loading throws, they stay unset
            // and getReportParams returns null.
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObject);
            simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
        } catch (Exception e) {
            dataAvailable = false;
            e.printStackTrace();
        }
    }

    /**
     * Works without a request: rows come from the report id and properties, the bundle is the
     * default one, and the date format is looked up for a fixed id of 1.
     */
    public NotifyAuditReportDataProvider(String repId, JSONObject props) {
        Long[] loginId = null;
        dataAvailable = false;
        try {
            reportId = repId;
            JSONObject json = AuditReportHandler.getAuditData(reportId, props);
            list = json.getJSONArray("RESULTLIST");
            if (list != null && list.length() > 0) {
                dataAvailable = true;
            }
            rb = ResourceBundleMgr.getInstance().getBundle();
            customDateFormatMap = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1L));
            simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
        } catch (Exception e) {
            dataAvailable = false;
            e.printStackTrace();
        }
    }

    public JRDataSource getJRDataSource() {
        return this;
    }
    public static String ip = "";

    public Object getFieldValue(JRField jRField) throws JRException {
        try {
            String fieldname = jRField.getName();
            // Reads the row under the cursor, so next() must run first; the field name picks the
            // value, whose text is then looked up in the bundle. Any exception, such as a field
            // missing from the row, is printed and yields null.
            JSONObject hash = (JSONObject) list.get(index);
            Object value = hash.get(fieldname);
            return rb.handleGetObject(value.toString());
        } catch (Exception e){ e.printStackTrace(); }
        return null;
    }

    public boolean next() throws JRException {
        // Advances before comparing, so with three rows it returns true for indexes 0, 1 and 2,
        // and false at 3.
        index++;
        return index < (list.length());
    }

    public String getDesignFileName() {
        return "NotifyAuditReport";
    }

    public Map getReportParams() {
        try {
            // Keys match the design's parameter names; values are localized labels plus the
            // current time in the custom date format. Returns null if any lookup throws.
            HashMap hm = new HashMap();
            hm.put("reportGenTimeLabel", rb.getString("adssp.reports.common.text.generated_at"));
            hm.put("reportGenTimeValue", ((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
           
            hm.put("name", rb.getString("adssp.reports.common.text.user_name"));
            hm.put("action_name", rb.getString("adssp.reports.audit_rep.column.action_name"));
            hm.put("time", rb.getString("adssp.reports.common.text.audit_sent_on"));
            hm.put("domain_Name", rb.getString("adssp.common.text.domain_name"));
            hm.put("errorMessage",rb.getString("adssp.common.text.notification_delivery_status"));
            hm.put("notificationType", rb.getString("adssp.reports.audit_rep.column.notify_type"));
            hm.put("TITLE", rb.getString("adssp.reports.audit_rep.notify_audit.title"));
            hm.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
           
            return hm;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
