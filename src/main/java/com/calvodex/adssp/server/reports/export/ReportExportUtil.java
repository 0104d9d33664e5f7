/*
 * Builds report files with JasperReports along two paths and can also read or save the per-report
 * logo and description settings. The attribute-list path runs through the three exportReport
 * overloads: scheduled entry, then loading the generated-report row, view columns and jrxml path,
 * then fetching rows through the listener, reshaping the design per format, compiling and filling.
 * exportSSPReports instead takes its data source, design name and parameters from a
 * ReportDataProviderInterface. Both paths add the logo and description parameters from
 * getExportSettings and end in exportAs, which picks the writer by format. fillSTEProps adds
 * delivery-status columns to scheduled rows and runs before the widths are computed.
 */
package com.calvodex.adssp.server.reports.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportTaskInterface;
import com.calvodex.adssp.server.reports.dataprovider.ReportDataProviderInterface;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.ZipUtility;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static, so instances hold no state and the constructor is not needed to call
 * anything here.
 */
public class ReportExportUtil
{
    /**
     * Written to only when exportAs meets an unknown format and when exportSSPReports catches a
     * failure; the other methods print stack traces instead.
     */
    static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Public and mutable; it is passed to ReportHandler.getMultipleValues as the row key, while
     * fillSTEProps reads "OBJECT_GUID" directly and does not follow changes to this field.
     */
    public static String tableKey = "OBJECT_GUID";

    public static final String TITLE = "TITLE";

    public ReportExportUtil() {
    }

    /**
     * The logo is taken from the report's settings row first, then from the SystemUtility row,
     * else the bundled default; any failure is printed and the object is returned with whatever
     * keys were set so far, possibly none.
     */
    public static JSONObject getExportSettings(String reportType, Integer reportId) {
        JSONObject exportSettings = new JSONObject();
        try {
            Column col = Column.getColumn("SSPReportExportSettings", "REPORT_ID");
            Criteria criteria = new Criteria(col, Long.valueOf(reportId), QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("SSPReportExportSettings", criteria);
            Row r = obj.getFirstRow("SSPReportExportSettings");
            String logoPath = "images/me-adssp-logo-b.png";
            if(r.get("LOGO_PATH") != null) {
            	logoPath = (String) r.get("LOGO_PATH");
            } else {
            	DataObject systemUtilityObj = CommonUtil.getCachedPersistence().get("SystemUtility", (Criteria) null);
                if (!systemUtilityObj.isEmpty()) {
                	Row utilRow = systemUtilityObj.getFirstRow("SystemUtility");
                	if(utilRow.get("LOGO_PATH") != null) {
                		logoPath = (String) utilRow.get("LOGO_PATH");
                	}
                }
            }
            if (reportType.equalsIgnoreCase("pdf")) {
                exportSettings.put("EXS_LOGO_PATH", "http://localhost:" + Integer.toString(SDInstallUtil.getWebServerPort(null)) + SDInstallUtil.getContextPathName(null) + "/" + logoPath);
            }
            else {
                if (!logoPath.startsWith("/")) {
                    logoPath = "/".concat(logoPath);
                }
                exportSettings.put("EXS_LOGO_PATH", logoPath);
            }
            exportSettings.put("EXS_LOGO_IN_ALL_HEADER", (String) r.get("LOGO_IN_ALL_HEADER"));
            String description = (String) r.get("DESCRIPTION");

            // Defaulting to "" keeps EXS_DESCRIPTION present, because both callers read it with
            // getString, which throws when the key is missing.
            exportSettings.put("EXS_DESCRIPTION", description != null ? description : "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return exportSettings;
    }

    /**
     * Only non-empty EXS_LOGO_PATH, EXS_DESCRIPTION and EXS_LOGO_IN_ALL_HEADER values are copied,
     * since optString returns "" for absent keys; a column therefore cannot be cleared through
     * this method, and failures are printed without telling the caller.
     */
    public static void setExportSettings(JSONObject exportSettings) {
        try {
            Column col = Column.getColumn("SSPReportExportSettings", "REPORT_ID");
            Criteria criteria = new Criteria(col, new Long(exportSettings.getInt("REPORT_ID")), QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("SSPReportExportSettings", criteria);
            Row r = obj.getFirstRow("SSPReportExportSettings");
            String[] attributes = {"LOGO_PATH","DESCRIPTION","LOGO_IN_ALL_HEADER"};
            for (String attribute : attributes) {
                String value = exportSettings.optString("EXS_" + attribute);
                if(value != null && !value.equals("")) {
                	r.set(attribute,value);
                }
            }
            obj.updateRow(r);
            CommonUtil.getPersistence(new boolean[0]).update(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ATTACHMENT_TYPE and DIRECTORY_PATH are read with getString before the export runs, so a
     * missing key throws JSONException to the caller and nothing is exported.
     */
    public static Boolean exportReport(int reportId, Long generationId, Long schedule_id, Long loginId, ReportTaskInterface listener, JSONObject props, Hashtable deliveryStatus) throws JSONException
    {
        String attachType = props.getString("ATTACHMENT_TYPE");
        String dir = props.getString("DIRECTORY_PATH");
        // Arguments are reordered (loginId before generationId, listener before schedule_id), and
        // the position of the ReportTaskInterface argument is what makes this call resolve to the
        // next overload rather than to this method.
        Boolean isExportDone = exportReport(reportId, loginId, generationId, listener, schedule_id, props,deliveryStatus);
        if(isExportDone) {
            // The case-sensitive "ZIP" check runs only after a successful export, and then the
            // whole directory is packed into adssp-reports.zip.
            if("ZIP".equals(attachType)) {
                ZipUtility.addtoZip(dir,"adssp-reports.zip");
            }
        }
        return isExportDone;
    }

    /**
     * Turns a generated-report record into the inputs of the file-based overload: date and
     * description parameters, the view columns, an English report name with the domain appended,
     * and the absolute jrxml path; any exception yields false.
     */
    public static Boolean exportReport(int reportId, Long loginId, Long generationId, ReportTaskInterface listenerRT, Long schedule_id, JSONObject props, Hashtable deliveryStatus)
    {
        Boolean isExportDone = true;
        try {
            String domainName = props.getString("DOMAIN_NAME");
            Map inputParams;
            inputParams = new HashMap();
            AbstractListener listener = (AbstractListener)listenerRT;
            Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);

			// CREATION_TIME is epoch milliseconds and is rendered with the configured custom
			// format into the "date" parameter.
			JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);
            SimpleDateFormat simpleDateFormat = (SimpleDateFormat) dateFormatMap.get("simpleDateFormat");

            String scheduleTime = simpleDateFormat.format(new Date(((Long)row.get("CREATION_TIME")).longValue()));
            inputParams.put("date", scheduleTime);
            inputParams.put("desc", (String)row.get("DESCRIPTION"));
            ArrayList attributelist = null;




            attributelist = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(reportId));
            // Entries whose ATTRIB_COLUMN_NAME is LOGON_HOURS are removed before the list goes on
            // to row fetching and column layout.
            for (int i = 0; i < attributelist.size(); i++) {
                if (((String)((Properties)attributelist.get(i)).get("ATTRIB_COLUMN_NAME")).equals("LOGON_HOURS")) {
                    attributelist.remove(i);
                }
            }
            // The English bundle fixes the output file name regardless of server locale, while the
            // next overload uses the default bundle for description and header text.
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH);
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String reportFileName = (String) r.get("REPORT_FILE_NAME");
            // Example: a REPORT_NAME key that resolves to "Locked Users" with DOMAIN_NAME
            // "corp.local" gives "Locked Users_corp.local".
            String reportName = rb.getString((String)r.get("REPORT_NAME")) + "_" + domainName;

            String productHome = System.getProperty("product.home");
            if(productHome == null) {
                productHome = System.getProperty("server.home");
            }
            // With product.home "/opt/app" this gives "/opt/app/bin/../webapps/adssp/", and the
            // design then lives under resources/jasperreports/jrxml below it.
            String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator;
            reportFileName = basepath + "resources" + File.separator + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
            // Passing "true" as reportList makes the filled title come from
            // listener.getReportTitle().
            isExportDone = exportReport(reportFileName, attributelist, inputParams, "true", reportName, schedule_id, listener,Integer.valueOf(reportId), props, deliveryStatus);
        }
        catch (Exception e) {
            e.printStackTrace();
            isExportDone = false;
        }
        return isExportDone;
    }

    /**
     * Loads export settings only for a non-zero reportId, fetches every row (-1, -1), and lays out
     * the design's columns from attributelist before filling. It returns false when there are no
     * rows, filling fails or an exception reaches the outer catch.
     */
    public static Boolean exportReport(String reportFileName, ArrayList attributelist, Map inputParams, String reportList, String reportName, Long schedule_id, AbstractListener listener, Integer reportId, JSONObject props, Hashtable deliveryStatus) {
        JSONObject exportSettings = new JSONObject();
        Boolean isExportDone = true;
        try {
            String fileFormat = props.getString("FILE_FORMAT");
            String dir = props.getString("DIRECTORY_PATH");
            if(fileFormat == null) {
                fileFormat = "pdf";
            }
            // The default bundle resolves the description key and, in fillSTEProps, the status
            // column names and values.
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// A null or zero reportId skips all EXS_ parameters, so the design gets none of the
			// logo or description values.
			if(reportId != null && reportId!=0){
	            exportSettings = getExportSettings(fileFormat, reportId);
	            inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
	            inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
	            inputParams.put("EXS_DESCRIPTION", exportSettings.getString("EXS_DESCRIPTION"));
				String exsDescription = exportSettings.getString("EXS_DESCRIPTION");
	            inputParams.put("EXS_DESCRIPTION", exsDescription);
	            // When rb.getString yields non-null for the stored description, the translation
	            // replaces the raw text put above; otherwise the raw stored text stays.
	            if(rb.getString(exsDescription) != null) {
	            	// Report 2 formats the translated text with {0} as a day count and {1} as the
	            	// domain; days default to "7" and come from the scheduled PWD_EXPIRY_DAYS
	            	// (cast to String) or noOfDays.
	            	if(reportId == 2) {
	            		String STEPDays = "7";
	                	String STEPDomain = "";
	                	if(props.has("DOMAIN_NAME")) {
	                		STEPDomain = (String) props.get("DOMAIN_NAME");
	                	}
	            		if(props.has("inputParams")) {
	            			JSONObject scheduledParams = props.getJSONObject("inputParams");
	            			STEPDays = scheduledParams.has("PWD_EXPIRY_DAYS") ? (String)scheduledParams.get("PWD_EXPIRY_DAYS") : scheduledParams.get("noOfDays").toString();
	            			// MINUS_ONE lowers the count by one, e.g. noOfDays 10 gives "9"; a
	            			// non-numeric value makes parseLong throw and the outer catch returns
	            			// false.
	            			if(deliveryStatus.containsKey("MINUS_ONE")) {
	            				STEPDays = String.valueOf(Long.parseLong(STEPDays)-1);
	            			}
	            		}
	            		exsDescription = MessageFormat.format(rb.getString(exsDescription), STEPDays,STEPDomain);
	            		inputParams.put("EXS_DESCRIPTION", exsDescription);
	            	} else {
	            		inputParams.put("EXS_DESCRIPTION", rb.getString(exsDescription));
	            	}
	            }
			}
            inputParams.put("reportType", fileFormat);
            Locale locale = ResourceBundleMgr.getInstance().getServerLocale();
            String userLang = locale.getLanguage();
            inputParams.put("reportLan", userLang);
            // SAM_ACCOUNT_NAME is the preferred default sort column, and its Properties are handed
            // to getRows as the sort attribute.
            Integer attributeId = listener.getDefaultSortingProp(attributelist, "SAM_ACCOUNT_NAME");
            Properties attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
            Hashtable multipleValuesSids = new Hashtable();
            ArrayList list = new ArrayList();
            Criteria crit = null;
            // multipleValuesSids starts empty and is shared by getRows, the two ReportHandler
            // lookups and the data source; crit is always null here.
            list = listener.getRows(attributelist, attributeProp, true, -1, -1, multipleValuesSids, crit, props);
            // An empty result writes no file and returns false.
            if(list.size()>0){
            	// Add notification delivery status columns for scheduled soon-to-expire reports
            	if((reportId == 2 || reportId == 3 || reportId == 4 || reportId==5) && schedule_id != 0 && !deliveryStatus.isEmpty()) {
            		// NOTIFY_VIA is parsed from its string form, so a non-numeric value throws and
            		// the export returns false.
            		int notifyVia = Integer.parseInt(props.get("NOTIFY_VIA").toString());
            		fillSTEProps(attributelist, list, deliveryStatus, rb, notifyVia);
            	}
    			// This runs after fillSTEProps so that the appended status columns are already in
    			// attributelist when multi-valued data and widths are computed.
    			ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey);
    			ReportHandler.getCustomizedMultipleValues(multipleValuesSids);
    			ReportJRDataSource dataSource = new ReportJRDataSource(list, multipleValuesSids);
            	// The design is loaded from the full jrxml path before reportFileName is reused as
            	// the output name.
            	JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            	reportFileName = reportName;
            	// Strip '/' characters from the report name
            	if(reportFileName != null)
            	{
            		// Text between slashes is collected and joined, e.g. "A/B_dom" gives segments
            		// "A" and "B_dom" and the name "AB_dom"; a trailing slash only adds an empty
            		// segment.
            		String nameToSplit = reportFileName;
            		Vector segments = new Vector();
            		String segment = new String();
            		for (int i = 0; i < nameToSplit.length(); i++) {
            			char separator = '/';
            			if (nameToSplit.charAt(i) == separator) {
            				segments.add(segment);
            				segment = new String();
            			} else {
            				segment = segment + nameToSplit.charAt(i);
            			}
            		}
            		segments.add(segment);
            		String newreportFileName = "";
            		for (int j = 0; j < segments.size(); j++) {
            			String name = (String) segments.elementAt(j);
            			newreportFileName = newreportFileName + name;
            		}
            		reportFileName = newreportFileName;
            	}
				
				// Matching is by substring, so "xlsx" is treated as xls; a design lacking a title,
				// page header or page footer band fails here and the outer catch returns false.
				if(fileFormat.toLowerCase().indexOf("xls") != -1 || fileFormat.toLowerCase().indexOf("csv") != -1) {
					JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
					JRElement[] elements = titleBand.getElements();
					for (int i = 0; i < elements.length; i++) {
						titleBand.removeElement((JRDesignElement) elements[i]);
					}
					titleBand.setHeight(0);

					JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
					JRElement[] pageHeaderElements = pageHeaderBand.getElements();
					for (int i = 0; i < pageHeaderElements.length; i++) {
						pageHeaderBand.removeElement((JRDesignElement) pageHeaderElements[i]);
					}
					pageHeaderBand.setHeight(0);
					
					JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
					JRElement[] pageFooterElements = pageFooterBand.getElements();
					for (int i = 0; i < pageFooterElements.length; i++) {
						pageFooterBand.removeElement((JRDesignElement) pageFooterElements[i]);
					}
					pageFooterBand.setHeight(0);
					
					// Together with the emptied bands, ignoring pagination fills the rows as one
					// continuous page.
					inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);

				}
				else if(fileFormat.toLowerCase().indexOf("html") != -1 || fileFormat.toLowerCase().indexOf("pdf") != -1 ) {
					inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
				}
            	JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
            	JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
            	Hashtable columnWidths = new Hashtable();
            	// An empty width table means no columns could be laid out, so the detail band gets
            	// a no-data layout and the fill below runs without the data source.
            	columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, fileFormat,null);
            	if(!columnWidths.isEmpty()) {
            		JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist,fileFormat);
            	} else {
            		JRDesignUtil.fillNoDataBand(jasperDesign, detailBand,fileFormat);
            	}
    			// Compiling happens after every design edit; band or element changes made after
    			// this line would not reach the output.
    			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
    			JasperPrint print = null;
    			try {
    			    // reportList is compared with the string "true"; any other value gives a
    			    // single-space title.
    			    if (reportList.equals("true")) {
    			        inputParams.put("title", listener.getReportTitle());
    			    }
    			    else {
    			        inputParams.put("title", " ");
    			    }
    			    inputParams.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
    			    inputParams.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));

    			    if(!columnWidths.isEmpty()) {
    			        print = JasperFillManager.fillReport(jasperReport, inputParams,dataSource);
    			    } else {
    			        print = JasperFillManager.fillReport(jasperReport, inputParams);
    			    }
    			} catch (Exception e) {
    			    e.printStackTrace();
    			    return false;
    			}
    			// exportAs wraps any writer failure in a RuntimeException, which the outer catch
    			// turns into false.
    			exportAs(fileFormat, print, reportFileName, schedule_id, dir);
            }else {
            	isExportDone = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isExportDone = false;
        }
        return isExportDone;
    }

    /**
     * Values are read with opt, so absent keys become null, but SCHEDULE_ID must be a Long and
     * REPORT_ID a String; a wrong type throws ClassCastException before the try and reaches the
     * caller.
     */
    public static Boolean exportSSPReports(JSONObject props) {
        Boolean isExportDone = false;
        Long schedule_id = (Long)props.opt("SCHEDULE_ID");
        String fileFormat = (String)props.opt("FILE_FORMAT");
        String reportId = (String)props.opt("REPORT_ID");
        String domainName = (String)props.opt("DOMAIN_NAME");
        // The domain suffix is added only when DOMAIN_NAME is present and REPORT_ID is not in
        // AuditMgmtUtil.USER_ATTEMPTS_IDS.
        String reportName = ReportHandler.getSSPReportName(reportId)+((domainName != null && ! AuditMgmtUtil.USER_ATTEMPTS_IDS.contains(reportId))?"_"+domainName:"");
        String dir = (String)props.opt("DIRECTORY_PATH");
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject exportSettings = new JSONObject();
        String productHome = System.getProperty("product.home");
        if(productHome == null) {
            productHome = System.getProperty("server.home");
        }
        String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator;
        try {
            // The provider gets a new JSONObject built from props.toMap(), so the DIRECTORY_PATH
            // put below lands only in props.
            ReportDataProviderInterface reportProvider = ReportExporter.getInstance().getReportDataProvider(reportId, new JSONObject(props.toMap()));
            // Without data the method returns false without creating a directory or writing a
            // file.
            if(reportProvider.isDataAvailable()){
                // The directory is created only when none was given, from DIRECTORY_NAME (default
                // "") and STORAGE_PATH, and is written back into props for the caller.
                if(dir == null){
                    String dirName = (String)props.opt("DIRECTORY_NAME");
                    String filePath = (String)props.opt("STORAGE_PATH");
                    if(dirName == null) {
                        dirName = "";
                    }
                    dir = SchedulerHandler.makeDirectory(dirName, filePath);
                    props.put("DIRECTORY_PATH", dir);
                }
                JRDataSource jrds = reportProvider.getJRDataSource();
                String designFileName = reportProvider.getDesignFileName();
                HashMap reportParams = (HashMap)reportProvider.getReportParams();
                // A null format stays null and makes the pagination check below throw, which the
                // catch turns into false.
                if(fileFormat != null) {
                    fileFormat = fileFormat.toLowerCase();
                }
                reportParams.put("reportType", fileFormat);
                reportParams.put("reportId", reportId);
                Locale locale = ResourceBundleMgr.getInstance().getServerLocale();
                String userLang = locale.getLanguage();
                reportParams.put("reportLan", userLang);
                if(reportId != null) {
                    // A non-numeric REPORT_ID makes parseInt throw and the export fail; unlike the
                    // attribute path, the description is translated without MessageFormat
                    // arguments.
                    exportSettings = getExportSettings(fileFormat, Integer.parseInt(reportId));
                    reportParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
                    reportParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
                    String exsDescription = exportSettings.getString("EXS_DESCRIPTION");
                    reportParams.put("EXS_DESCRIPTION", exsDescription);
                    if(rb.getString(exsDescription) != null) {
                    	reportParams.put("EXS_DESCRIPTION", rb.getString(exsDescription));
                    }
                }
				if(fileFormat.toLowerCase().indexOf("xls") != -1 || fileFormat.toLowerCase().indexOf("csv") != -1) {
    				reportParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
				}
				else if(fileFormat.toLowerCase().indexOf("html") != -1 || fileFormat.toLowerCase().indexOf("pdf") != -1 ) {
					reportParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
				}
                JasperPrint print = ReportExporter.getInstance().getReport(basepath, designFileName, reportParams, jrds);
                exportAs(fileFormat, print, reportName, schedule_id, dir);
                // True is set only after exportAs returns, so a writer failure leaves the result
                // false.
                isExportDone = true;
            }
        } catch (Exception ex) {
            reportLogger.log(Level.WARNING,"Exception occured while exporting" + ex);
            ex.printStackTrace();
        }
        return isExportDone;
    }

    /**
     * Formats are matched by substring in the order pdf, html, xls, csv, first match winning; an
     * unknown format is logged at INFO, writes nothing and throws nothing, so callers still report
     * success.
     */
    public static void exportAs(String fileFormat, JasperPrint print, String reportFileName, Long schedule_id, String dir) {
        try {
            if (fileFormat.toLowerCase().indexOf("pdf") != -1) {
                ReportExporter.getInstance().exportAsPdf(print, reportFileName, schedule_id, dir);
            }
            else if (fileFormat.toLowerCase().indexOf("html") != -1) {
                ReportExporter.getInstance().exportAsHTML(print, reportFileName, schedule_id, dir);
            }
            else if (fileFormat.toLowerCase().indexOf("xls") != -1) {
                ReportExporter.getInstance().exportAsXLS(print, reportFileName, schedule_id, dir);
            }
            else if (fileFormat.toLowerCase().indexOf("csv") != -1) {
                ReportExporter.getInstance().exportAsCSV(print, reportFileName, schedule_id, dir);
            }
            else {
                reportLogger.log(Level.INFO,"Invalid Report Type");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Adds one column per selected notification mode, excluding mode "4" in the free tool module,
     * and puts each row's translated delivery status under that column's ATTRIB_ID key, taken from
     * deliveryStatus by the row's OBJECT_GUID.
     */
    public static void fillSTEProps(ArrayList attributelist, ArrayList results, Hashtable deliveryStatus, ADSSPResourceBundle rb, int notifyVia) {
    	try {
    		JSONObject notifyModesObj = SoonToExpireHandler.getInstance().getNotifyModesObj(notifyVia);
    		boolean isHeaderAdded = false;
    		for(int i=0; i<results.size(); i++) {
    			JSONObject p = (JSONObject) results.get(i);
    			String objectId = (String) p.get("OBJECT_GUID");
    			// Mode columns are appended in the key order of notifyModesObj, which sets the
    			// order of the added columns.
    			Iterator it = notifyModesObj.keys();
    			boolean missingStatus = false;
    			while(it.hasNext()) {
    				try {
    					String notifyId = (String) it.next();
    					JSONObject notifyObj = notifyModesObj.getJSONObject(notifyId);
    					String notifyType = notifyObj.getString("DESC");
                        int attribId = notifyObj.getInt("ATTRIB_ID");
                        if(notifyObj.getBoolean("SELECTED") && (!LicenseUtil.isFreeToolModule() || !notifyId.equals("4"))) {
	                        // Header entries are appended only while the first row is processed,
	                        // even if that row is later removed for a missing status.
	                        if(!isHeaderAdded) {
		                        Properties prop = new Properties();
		                        prop.put("ATTRIB_ID",attribId);
				prop.put("ATTRIB_DISP_NAME",rb.getString(notifyObj.getString("EXPORT_COLUMN")));
		                        prop.put("ATTRIB_LDAP_NAME","deliveryStatus" + notifyType);
		                        prop.put("RELATIONAL_TYPE",0);
		                        attributelist.add(prop);
	                        }
	                        // A row absent from deliveryStatus, or without a status for this mode,
	                        // throws NullPointerException, which marks the row for removal instead
	                        // of aborting the pass.
	                        p.put(String.valueOf(attribId), rb.getString(((JSONObject)deliveryStatus.get(objectId)).getString(notifyType)));
                        }
    				} catch(NullPointerException e) {
    					missingStatus = true;
    				}
    			}
    			if(missingStatus) {
    				// Decrementing i keeps the following row from being skipped, e.g. with three
    				// rows and the first missing, the former second row is checked next at index
    				// 0.
    				results.remove(i);
    				i--;
    			}
    			isHeaderAdded = true;
    		}
    	} catch(Exception e) {
    		// Any other exception ends the whole pass, leaving columns and rows only partly
    		// updated.
    		e.printStackTrace();
    	}
    	
    }
}
