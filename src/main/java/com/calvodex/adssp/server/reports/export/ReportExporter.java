/*
 * Fills JasperReports designs and exports the result as PDF, HTML, XLS, CSV or an image, either
 * streamed into an HTTP response or written as files into a directory. generateReport is the main
 * path. It picks a data provider by report id and adds request values and stored export settings
 * to the provider's parameters. It then fills the compiled design through getReport, and either
 * passes the print to ReportExportUtil.exportAs when the request carries a STORAGE_PATH attribute
 * or calls the matching response exporter. Callers share one instance obtained through
 * getInstance.
 */
package com.calvodex.adssp.server.reports.export;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.dataprovider.AuditReportDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.NotifyAuditReportDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.ReportDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.ReportDataProviderInterface;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;

import org.json.JSONObject;

public class ReportExporter {
	/**
	 * Logger used by generateReport, exportAsCsv and getReport; exportAsHtml and the response
	 * exportAsPdf declare a local named out that hides it.
	 */
	Logger out = Logger.getLogger(ReportExporter.class.getName());
	private static ReportExporter reportExporter;

	private ReportExporter() {

	}

	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static ReportExporter getInstance() {
		if (reportExporter == null) {
			reportExporter = new ReportExporter();
		}
		return reportExporter;
	}


	/**
	 * Prepares a Graphics2D exporter with the print, the response stream and the graphics of a
	 * fresh 500x350 RGB image as its drawing target.
	 */
	public void exportAsJpeg(JasperPrint print, String reportId, HttpServletResponse response) throws Exception{
		JRExporter exporter = (net.sf.jasperreports.engine.JRExporter)new JRGraphics2DExporter();
		BufferedImage bufferedImage = new BufferedImage(500, 350, BufferedImage.TYPE_INT_RGB);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, response.getOutputStream());
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, "ChassisImg.jpg") ;
		exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D,  bufferedImage.createGraphics());	    
	}

	public void exportAsHtml(JasperPrint print, String reportId, HttpServletResponse response, HttpSession session) throws Exception
	{
		// The HTML is written as text through the response writer rather than the byte stream.
		PrintWriter out = response.getWriter();
		// Pages with no elements are dropped before rendering so they do not show up as empty HTML
		// pages.
		removeBlankPage(print.getPages());
		JRExporter exporter = (net.sf.jasperreports.engine.JRExporter)new JRHtmlExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, out);
		// Each image in the HTML is referenced as /jrimage?image= followed by the image's name, to
		// be looked up in the images map below.
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jrimage?image=");
		// The images map is kept in the session under IMAGES_MAP so a later image request in the
		// same session can find what this export produced; it is created on first use and reused
		// afterwards.
		Map imagesMap = (Map)(session.getAttribute("IMAGES_MAP")) ;
		if (imagesMap == null)
			imagesMap = new HashMap();
		session.setAttribute("IMAGES_MAP", imagesMap);
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
		exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
		exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
		exporter.exportReport();
	}

	public void  exportAsXls(JasperPrint print, String reportId, HttpServletResponse response) throws Exception
	{
		JRExporter exporter = (net.sf.jasperreports.engine.JRExporter)new JRXlsExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		// Clears any headers and buffered body written so far, so the spreadsheet is the only
		// content of the response.
		response.reset();
		response.setContentType("application/xls");
		// URLEncoder escapes the id for the header, e.g. "My Report" becomes "My+Report" and the
		// file name "My+Report.xls".
		String reportFileNameEncoded = URLEncoder.encode(reportId, "UTF-8");
		response.setHeader("content-disposition", "inline;filename="+reportFileNameEncoded+".xls");
		OutputStream os = response.getOutputStream();
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
		// Auto detection lets cells whose text looks numeric be written as numeric cells instead
		// of text.
		exporter.setParameter(JRXlsExporterParameter.IS_AUTO_DETECT_CELL_TYPE, Boolean.TRUE);
		exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);    
		exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
		exporter.exportReport();
		// The stream is closed only after exportReport has written the whole workbook.
		os.close();
	}

	public void exportAsPdf(JasperPrint print, String reportId, HttpServletResponse response, HttpServletRequest request) throws Exception
	{
		JRExporter exporter = (net.sf.jasperreports.engine.JRExporter)new JRPdfExporter();
		removeBlankPage(print.getPages());
		// The font, and with it the PDF encoding, is chosen from the request, so the output
		// follows the caller's language.
		JRDesignReportFont font = (JRDesignReportFont) JRDesignUtil.getPDFExporterFont(request);//Common code for PDF exporter Language Changes

		exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());
		// Setting the default font on the print itself is what carries it into the bytes rendered
		// below.
		print.setDefaultFont(font);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		// The whole PDF is rendered into memory first, so its size is known for Content-Length
		// before any body byte is sent.
		byte[] buf = JasperExportManager.exportReportToPdf(print);
		response.setContentType("application/pdf");
		response.setContentLength(buf.length);
		String reportFileNameEncoded = URLEncoder.encode(reportId, "UTF-8");
		// attachment makes the browser download the file, e.g. id ADSSPReport gives
		// ADSSPReport.pdf.
		response.setHeader("content-disposition", "attachment; filename="+reportFileNameEncoded+".pdf");
		OutputStream out = response.getOutputStream();
		exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, "UTF-8");
		out.write(buf, 0, buf.length);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		out.close();		
	}
	/**
	 * This method is exporting the report into pdf in the specified location.
	 * @param print
	 * @param toolID
	 * @param schedule_id
	 * @param dir
	 * @throws Exception
	 */
	public void exportAsPdf(JasperPrint print, String toolID,Long schedule_id,String dir ) throws Exception
	{	
		JRExporter exporter =  new JRPdfExporter();			 
		// With no request available, the font is looked up with the fixed argument 1.
		JRDesignReportFont font = (JRDesignReportFont) JRDesignUtil.getPDFExporterFont(Long.valueOf(1L));		
		removeBlankPage(print.getPages());	
		exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());
		print.setDefaultFont(font);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		// The target is dir, the platform separator and toolID plus .pdf, e.g. dir /tmp/r and id
		// 42 give /tmp/r/42.pdf; an existing file is overwritten.
		OutputStream output = new FileOutputStream(new File(dir + File.separator + toolID + ".pdf"));
		try{
			// The PDF is streamed straight into the file; the finally block closes it even when
			// the export fails, which can leave a partial file.
			JasperExportManager.exportReportToPdfStream(print, output);
			output.flush();
		}finally{
			output.close();
		}
	}

	/**
	 * Remove blank page
	 * @param pages
	 */
	private void removeBlankPage(List<JRPrintPage> pages){			
		// Works in place on the print's own page list, so the print passed in is changed; the
		// iterator's remove is used so deletion during the loop does not break the iteration. Any
		// exception is printed and swallowed, keeping the pages removed up to that point.
		try{
			for(Iterator i = pages.iterator(); i.hasNext();){					
				JRPrintPage page = (JRPrintPage)i.next();
				if(page.getElements().size() == 0){
					i.remove();
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void exportAsCsv(JasperPrint print, String designFileName, HttpServletResponse response) throws Exception
	{
		JRExporter exporter = (net.sf.jasperreports.engine.JRExporter)new JRCsvExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		response.reset();
		// The content type and the .csv name below let the browser hand the download to a
		// spreadsheet program.
		response.setContentType("application/msexcel-comma");
		String reportFileNameEncoded = URLEncoder.encode(designFileName, "UTF-8");
		response.setHeader("content-disposition", "attachment;filename="+reportFileNameEncoded+".csv");
		OutputStream os = response.getOutputStream();
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
		// Fields are separated by commas and records by a single newline character, with no
		// carriage return.
		exporter.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ",");
		exporter.setParameter(JRCsvExporterParameter.RECORD_DELIMITER, "\n");
		//Using the JVM specific charset encoding for character encoding.
		out.log(Level.INFO, "Export CSV Using JVM Encoding : "+System.getProperty("file.encoding"));
		// Because the charset comes from the JVM default, the same report can produce different
		// bytes on servers started with different file.encoding values.
		exporter.setParameter(JRCsvExporterParameter.CHARACTER_ENCODING,System.getProperty("file.encoding"));
		exporter.exportReport();
		os.close();
	}

	/**
	 * This method is exporting the report into html in the specified location.
	 * @param print
	 * @param toolID
	 * @param schedule_id
	 * @param dir
	 * @throws Exception
	 */
	public void exportAsHTML(JasperPrint print, String toolID,Long schedule_id,String dir) throws Exception{				
		FileOutputStream fs = null;
		try{
			// The HTML is rendered into memory first, so the file on disk is only created after
			// the export has succeeded.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			JRExporter exporter =  new JRHtmlExporter();	
			removeBlankPage(print.getPages());
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);			
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jrimage?image=");
			// Unlike the response export, each call gets its own images map instead of one kept in
			// the session.
			HashMap imagesMap = new HashMap();                                        
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, bos);			
			exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);			
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);			
			exporter.exportReport();
			byte[] html = bos.toByteArray();
			bos.close();
			fs = new FileOutputStream(dir +File.separator + toolID +".html");						
			fs.write(html);		
			// Closing here, before the file is processed by path, ensures all bytes are on disk;
			// the later close in finally then acts on an already closed stream.
			fs.close();
			// The written file is post-processed by its path, so the name built here and the one
			// in the line above must stay the same.
			HtmlUtil.replaceBase64Image(dir +File.separator + toolID +".html");
		}catch (Exception ex){
			ex.printStackTrace();
			// The exception is printed and then rethrown, so callers still see the failure.
			throw ex;
		}finally{
			try{if(fs !=null)fs.close();}catch(Exception ex){ex.printStackTrace();}//No I18N
		}
	}

	/**
	 * This method is exporting the report into xls in the specified location.
	 * @param print
	 * @param toolID
	 * @param schedule_id
	 * @param dir
	 * @throws Exception
	 */
	public void exportAsXLS(JasperPrint print, String toolID,Long schedule_id,String dir) throws Exception{			
		JRExporter exporter =  new JRXlsExporter();	  
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);		
		// The file is dir, separator, toolID and .xls; the try/finally closes it even if
		// exportReport throws.
		OutputStream output = new FileOutputStream(new File(dir + File.separator + toolID + ".xls"));
		try{
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
		exporter.setParameter(JRXlsExporterParameter.IS_AUTO_DETECT_CELL_TYPE, Boolean.TRUE);			
		exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);			
		exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);			
		exporter.exportReport();		
		output.flush();
		}finally{
			output.close();
		}
	}

	/**
	 * This method is exporting the report into csv in the specified location.
	 * @param print
	 * @param toolID
	 * @param schedule_id
	 * @param dir
	 * @throws Exception
	 */
	public void exportAsCSV(JasperPrint print, String toolID,Long schedule_id,String dir) throws Exception{
		JRExporter exporter =  new JRCsvExporter();
		exporter.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ",");
		// The CSV is built in memory, so an export failure leaves no file behind.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);			
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
		exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Integer(200));		
		exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Integer(50));		

		exporter.exportReport();
		// The file is dir, separator, toolID and .csv, written in one piece from the buffered
		// bytes.
		OutputStream output =new FileOutputStream ( new File(dir + File.separator + toolID + ".csv"));
		output.write(baos.toByteArray());
		output.flush();
		output.close();
	}

	public JasperPrint getReport(String bpath, String dFile, Map reportParams, JRDataSource jrds)throws Exception{
		// This empty print is only a placeholder; on success it is replaced by the filled one, and
		// on failure the exception propagates.
		JasperPrint print = new JasperPrint();
		JasperFillManager fillMgr = new JasperFillManager();
		try{
			out.log(Level.INFO," Get Report with FIle Name : "+dFile +", and Report Params :  "+reportParams+", Data Source : "+jrds);
			String designFileName = dFile;
			// bpath is concatenated without adding a separator, so it must end with one, e.g.
			// /app/ and audit give /app/resources/jasperxml/jasper/audit.jasper.
			String compileFileName = bpath + "resources"+File.separator+"jasperxml"+File.separator+"jasper"+File.separator + designFileName + ".jasper";					
			// Fills the precompiled .jasper file with the given parameters and rows; no
			// compilation of a design happens here.
			print = fillMgr.fillReport(compileFileName, reportParams,jrds);			

		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return print;
	}

	private ReportDataProviderInterface getReportDataProvider(JSONObject requestObject,HttpServletRequest request){
		ReportDataProvider reportProvider = null;
		// Id "110" selects the notify-audit provider and any other id the audit provider; the
		// comparison is exact string equality.
		String reportId = requestObject.optString("reportId",null);
		//Writing As NotifyAudit for getting jrds for search criteria modules
		if(reportId.equals("110")){
			reportProvider = new NotifyAuditReportDataProvider(requestObject,request);
		}else{
			reportProvider = new AuditReportDataProvider(requestObject,request);
		}
		return reportProvider;		
	}

	/**
	 * 
	 * @param reportId
	 * @param props
	 * @return
	 */
	public ReportDataProviderInterface getReportDataProvider(String reportId,JSONObject props){
		ReportDataProvider reportProvider = null;
		if(reportId.equals("110")){
			reportProvider = new NotifyAuditReportDataProvider(reportId,props);
		}else{
			reportProvider = new AuditReportDataProvider(reportId,props);
		}
		return reportProvider;		
	}



	public void generateReport(HttpServletRequest request,HttpServletResponse response,String reportId,String reportType,JSONObject requestObject){
		// Bundle for the request's locale, used further down to localize the export description.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject exportSettings = new JSONObject();
		try{
			// The real path of the web application root is the base under which getReport looks
			// for compiled designs.
			String basepath = request.getSession().getServletContext().getRealPath("/");
			ReportDataProvider reportProvider =(ReportDataProvider) getReportDataProvider(requestObject, request);
			JRDataSource jrds = reportProvider.getJRDataSource();
			HashMap reportParams =(HashMap)reportProvider.getReportParams();
			String domainName=request.getParameter("domainName");		    	       
			reportType = reportType.toLowerCase();
			reportParams.put("reportType",reportType );
			reportParams.put("reportId",reportId );
			reportParams.put("domainName",domainName );
			// GENERATED_AT is the current time, formatted according to settings read from the
			// request object and then localized.
			reportParams.put("GENERATED_AT", CommonUtil.getLocalizedString(TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(new Date().getTime()),requestObject)));									
			Locale locale = ResourceBundleMgr.getInstance().getBundle(request).getLocale();
			String userLang = locale.getLanguage();
			reportParams.put("reportLan",userLang );
			if(reportId !=null){
				// Integer.valueOf throws NumberFormatException for a non-numeric id; the outer
				// catch then logs it and nothing is exported.
				exportSettings = ReportExportUtil.getExportSettings(reportType,Integer.valueOf(reportId));
				reportParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
				reportParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
				reportParams.put("EXS_DESCRIPTION", exportSettings.get("EXS_DESCRIPTION"));     
				//Localized export description
				if (rb.getString(exportSettings.getString("EXS_DESCRIPTION")) != null) {
					reportParams.put("EXS_DESCRIPTION", rb.getString(exportSettings.getString("EXS_DESCRIPTION")));//No i18N
				}
			}
			String designFileName = reportProvider.getDesignFileName();  
			request.setAttribute("TITLE", reportParams.get("TITLE"));
			// Spreadsheet and CSV output ignore pagination so rows form one continuous block,
			// while HTML and PDF keep page breaks; other types leave whatever value the provider
			// supplied. Matching is by substring, so "xlsx" also counts as xls.
			if ((reportType.toLowerCase().indexOf("xls") != -1) || (reportType.toLowerCase().indexOf("csv") != -1)) {
				reportParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}else if ((reportType.toLowerCase().indexOf("html") != -1) || (reportType.toLowerCase().indexOf("pdf") != -1)){
				reportParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE); 
			}
			out.log(Level.INFO,"basepath :"+basepath);
			out.log(Level.INFO,"jrds :"+jrds);
			out.log(Level.INFO,"reportParams :"+reportParams);
			out.log(Level.INFO,"designFileName :"+designFileName);
			// Response downloads always use this fixed name; reportFileName, which a request
			// attribute can override, is used only for the storage-path export.
			String exportFileName = "ADSSPReport";
			JasperPrint print = getReport(basepath, designFileName, reportParams, jrds);    
			String reportFileName = "ADSSPReports";
			if(request.getAttribute("reportFileName")!=null){
				reportFileName = (String) request.getAttribute("reportFileName");
			}
			
			// A STORAGE_PATH attribute switches from streaming to writing files into that
			// directory, with no schedule id passed on.
			if(request.getAttribute("STORAGE_PATH")!=null){
				String dir = (String) request.getAttribute("STORAGE_PATH");
				ReportExportUtil.exportAs(reportType, print, reportFileName, null, dir);
			}else{
				// The checks run in this order and the first substring match wins, e.g. a type
				// containing both "html" and "xls" is exported as HTML.
				if(reportType.toLowerCase().indexOf("pdf") != -1){
					// Only the PDF path resets the response here; the XLS and CSV exporters reset
					// it themselves, while JPEG and HTML do not reset it.
					response.reset(); 
					exportAsPdf(print,exportFileName,response,request);
					out.log(Level.INFO,"Export pdf completed successfully");
				}else if(reportType.toLowerCase().indexOf("jpg") != -1){    	
					exportAsJpeg(print, exportFileName,response);
				}else if(reportType.toLowerCase().indexOf("html") != -1){
					exportAsHtml(print, exportFileName,response,request.getSession());
					out.log(Level.INFO,"Export html completed successfully");
				}else if(reportType.toLowerCase().indexOf("xls") != -1){
					exportAsXls(print, exportFileName,response);
					out.log(Level.INFO,"Export XLS completed successfully");
				}else if(reportType.toLowerCase().indexOf("csv") != -1){
					exportAsCsv(print, exportFileName,response);
					out.log(Level.INFO,"Export CSV completed successfully");
				} else {
					// An unrecognized type is only logged and the response is left without a body.
					out.log(Level.INFO, "Unrecognized report format "+reportType);
				}
			}			
		}catch(Exception ex){
			// Every failure is caught and logged here, so the method never throws and callers get
			// no signal that the export failed.
			out.log(Level.WARNING, "Exception occured while exporting"+ex);
			ex.printStackTrace();
		}		
	}
}
