/*
 * Handles the report screen's requests through one shared instance. Each public method reads
 * request parameters and hands the work to ReportHandler, ReportExportUtil,
 * EnrollmentReportHandler or a ReportAttributeHandler. Most then write a JSON reply through
 * CommonUtil, with sSTATUS or data keys on success and eSTATUS set to the unexpected_error key on
 * failure. printableView and exportReport leave the reply to the JSP or handler and only print
 * failures. saveExportSettings also stores an uploaded logo on disk and replies through
 * setResponseText. The lazily created singleton is the only state the class keeps.
 */
package com.calvodex.adssp.client.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.enrollment.EnrollmentReportHandler;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportServlet
{
	/**
	 * volatile lets a thread that sees a non-null value in the unlocked first check also see a
	 * fully constructed object.
	 */
	private static volatile ReportServlet instance = null;

	public static ReportServlet getInstance()
	{
		if(instance == null)
		{
			synchronized(ReportServlet.class)
			{
				// Checked again under the lock so that two threads that both passed the first
				// check still create only one instance.
				if(instance == null)
				{
					instance = new ReportServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private ReportServlet() {}

	/**
	 * On failure the reply carries eSTATUS instead of report data.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// ReportHandler receives both request and response, and its JSON object is sent back
			// as is.
			JSONObject returnObj = ReportHandler.getReportData(request, response);
			CommonUtil.setResponseJSON(response, returnObj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			CommonUtil.setResponseJSON(response, new JSONObject(Collections.singletonMap("eSTATUS", "adssp.common.text.unexpected_error")).toString()); //No I18N
		}
	}
	
	public void setReportOus(HttpServletRequest request, HttpServletResponse response) {
		JSONObject status = new JSONObject();
		try
		{
			String domainName = request.getParameter("SELECTED_DOMAIN");
			// A bad REPORT_ID or a malformed OU list throws outside the inner try and is answered
			// by the outer catch with eSTATUS.
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			// The OU mapping is kept per logged-in user and per report, so the login id comes from
			// the current credential rather than from the request.
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONObject domainOUList = new JSONObject(request.getParameter("DOMAIN_SELECTED_OUs"));
			try
			{
				// Only an IllegalArgumentException from the update is caught here; the status then
				// holds eSTATUS alone because sSTATUS is never put.
				ReportHandler.updateUserVsReportOUMapping(loginId, reportId, domainOUList);
				status.put("sSTATUS", "SUCCESS");
			}
			catch (IllegalArgumentException iae)
			{
				status.put("eSTATUS", "adssp.common.text.unexpected_error");
				iae.printStackTrace();
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			status = new JSONObject(Collections.singletonMap("eSTATUS", "adssp.common.text.unexpected_error")); //No I18N
		}
		
		CommonUtil.setResponseJSON(response, status.toString());
		
	}
	
	public void printableView(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			// The JSP writes the reply; on failure the trace is printed and nothing is written
			// here.
			request.getRequestDispatcher( "/jsp/reports/PrintableView.jsp").forward(request, response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void getPreviousAttempts(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			// Success replies with a JSON array but failure with an object, so the caller has to
			// handle both shapes.
			JSONArray returnObj = ReportHandler.getPreviousAttempts(request, response);
			CommonUtil.setResponseJSON(response, returnObj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			CommonUtil.setResponseJSON(response, new JSONObject(Collections.singletonMap("eSTATUS", "adssp.common.text.unexpected_error")).toString()); //No I18N
		}
	}
	
	public void saveExportSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusObj = new JSONObject();

		try
		{
			Logger logger = Logger.getLogger("ExportSettingsAction");
			JSONObject exportSettings = new JSONObject();
			String reportId = request.getParameter("REPORT_ID");
			String description = request.getParameter("EXS_DESCRIPTION");

			// file upload
			String serverHome = System.getProperty("user.dir");
			// Logos are stored under user.dir/../webapps/adssp/images/logos, while logoPath keeps
			// the web-relative form saved in the settings.
			String directory = new String(serverHome+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"images"+File.separator+"logos");
			String logoPath = "images/logos/";
			File formFile = ClientUtil.getFileFromRequest(request, "EXS_LOGO_PATH");
			// With no upload or an empty file name, EXS_LOGO_PATH is left out of the settings.
			if(formFile != null && formFile.getName() != null && formFile.getName().length() > 0)
			{
				String ext = ".jpg";
				String fileName = formFile.getName();
				// The uploaded extension is kept only when a dot exists past index 0 and the
				// suffix is an image type. For example "logo.PNG" keeps ".PNG", while "logo.exe"
				// and ".png" both fall back to ".jpg".
				if(!fileName.equals("") && fileName.lastIndexOf(".") > 0 && isImageSuffix(fileName.substring(fileName.lastIndexOf(".") + 1)))
				{
					ext = fileName.substring(fileName.lastIndexOf("."), fileName.length());
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
				// The stored name is the current time as yyMMddHHmmss plus the extension, so the
				// uploaded file's own name is not used.
				fileName = sdf.format(new Date())+ext;
				logger.log(Level.INFO, "Random generated fileName:" + fileName);
				FileUtil.storeFile(formFile, directory, fileName);

				logoPath = logoPath+fileName;
				exportSettings.put("EXS_LOGO_PATH", logoPath);
			}

			String logoInAllHeader = request.getParameter("EXS_LOGO_IN_ALL_HEADER");
			// Only "on", in any case, gives "true"; an absent parameter is null and gives "false".
			// The flag is stored as a string.
			logoInAllHeader = "on".equalsIgnoreCase(logoInAllHeader) ? "true" : "false";
			logger.log(Level.INFO, "Include logo in all pages:" + logoInAllHeader);

			// REPORT_ID is parsed after the logo has been stored, so a bad id fails the request
			// while the file stays on disk.
			exportSettings.put("REPORT_ID", Integer.parseInt(reportId));				//No I18N
			exportSettings.put("EXS_DESCRIPTION", description);							//No I18N
			exportSettings.put("EXS_LOGO_IN_ALL_HEADER", logoInAllHeader);				//No I18N

			ReportExportUtil.setExportSettings(exportSettings);
			statusObj.put("sSTATUS", "adssp.reports.export_save_success");

		}
		catch(Exception e)
		{
			statusObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			e.printStackTrace();
		}
		// Unlike the other handlers, the reply is sent through setResponseText.
		CommonUtil.setResponseText(response, statusObj.toString());
	}
	
	/**
	 * Compares the suffix, ignoring case, with the suffixes of the ImageIO readers available at
	 * run time.
	 */
	private static boolean isImageSuffix(String suffix)
	{
		for(String imageSuffix : ImageIO.getReaderFileSuffixes())
		{
			if(imageSuffix.equalsIgnoreCase(suffix))
			{
				return true;
			}
		}
		return false;
	}
	
	public void mailReport(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusObj = new JSONObject();
		try
		{
			// sSTATUS carries whatever value sendReportMail returns.
			statusObj.put("sSTATUS", ReportHandler.sendReportMail(request, response));
		}
		catch(Exception e)
		{
			statusObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, statusObj.toString());
	}
	
	public void exportReport(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			// The handler writes the export to the response itself; a failure is only printed,
			// with no eSTATUS reply.
			ReportHandler.exportReport(request, response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * On any failure the reply carries eSTATUS without FILTER_OPTIONS.
	 */
	public void getReportFilterOptions(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			// A missing or non-numeric COLUMN_ID throws here and ends in the eSTATUS reply.
			Long colId = Long.parseLong(request.getParameter("COLUMN_ID"));
			responseObj.put("FILTER_OPTIONS", ReportHandler.getColumnDataFilterOptions(colId));
		}
		catch(Exception e)
		{
			responseObj.put("eSTATUS", "adssp.common.text.unexpected_error"); //No I18N
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	public void removeReportOus(HttpServletRequest request, HttpServletResponse response) {
		JSONObject status = new JSONObject();
		try
		{
			boolean removeAll = false;
			String toBeRemoveOUDN = "";
			String domainName = request.getParameter("SELECTED_DOMAIN");
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			// REMOVE_ALL_OUS defaults to false when absent; parseBoolean gives true only for
			// "true" in any case.
			if(request.getParameter("REMOVE_ALL_OUS")!= null)
			{
				removeAll = Boolean.parseBoolean(request.getParameter("REMOVE_ALL_OUS"));
			}
			// When DOMAIN_REMOVED_OU is absent or has no DISTINGUISHED_NAME, an empty DN is passed
			// on.
			if(request.getParameter("DOMAIN_REMOVED_OU") != null)
			{
				JSONObject domainOUList = new JSONObject(request.getParameter("DOMAIN_REMOVED_OU"));
				toBeRemoveOUDN = domainOUList.optString("DISTINGUISHED_NAME",""); //No I18n
			}

			try
			{
				// Unlike the update in setReportOus, the removal also receives the domain name and
				// the remove-all flag.
				ReportHandler.removeUserVsReportOUMapping(loginId, reportId, domainName,toBeRemoveOUDN, removeAll);
				status.put("sSTATUS", "SUCCESS");
			}
			catch (IllegalArgumentException iae)
			{
				status.put("eSTATUS", "adssp.common.text.unexpected_error");
				iae.printStackTrace();
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			status = new JSONObject(Collections.singletonMap("eSTATUS", "adssp.common.text.unexpected_error")); //No I18N
		}

		CommonUtil.setResponseJSON(response, status.toString());

	}
	public void generateSampleCSV(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    JSONObject responseObject = new JSONObject();
	    String disenrollAttribute = request.getParameter("DISENROLL_ATTRIBUTE");
	    try
	    {
		// A null or empty attribute makes the reply an empty JSON object, with neither CSV_PATH
		// nor eSTATUS.
		if(disenrollAttribute!=null && !disenrollAttribute.equals(""))
		{
		    String path = EnrollmentReportHandler.generateDisenrollSampleCsv(disenrollAttribute);
		    // The context path is prefixed so that the returned path can be used as a URL from the
		    // browser.
		    responseObject.put("CSV_PATH", request.getContextPath()+path); //No I18N
		}
	    }
	    catch(Exception e)
	    {
		responseObject.put("eSTATUS","adssp.common.text.unexpected_error"); //No I18N
		e.printStackTrace();
	    }
	    CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	public void getCustomizeColumns(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    JSONObject responseObject = new JSONObject();
	    try
	    {
		Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
		
		// Columns are read through the com.adventnet ReportAttributeHandler, but
		// setCustomizeColumns saves through the com.calvodex one.
		ArrayList viewList=com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler.getInstance().getViewColumn(reportId);
		// getEditColumn is given the view list just read, and its result is returned as the
		// available columns.
		ArrayList nonVisibleList =com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler.getInstance().getEditColumn(reportId,viewList);

        	responseObject.put("SELECTED_COLUMNS", viewList); //No I18N
        	responseObject.put("AVAILABLE_COLUMNS", nonVisibleList); //No I18N
	    }
	    catch(Exception e)
	    {
		responseObject.put("eSTATUS","adssp.common.text.unexpected_error"); //No I18N
		e.printStackTrace();
	    }
	    CommonUtil.setResponseJSON(response, responseObject.toString());

	}
	
	public void setCustomizeColumns(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    JSONObject responseObject = new JSONObject();
	    try
	    {
		Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
		// SELECTED_COLUMNS must be JSON array text, or the parse fails into the eSTATUS reply.
		JSONArray selectedColumns = new JSONArray(request.getParameter("SELECTED_COLUMNS"));
		com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().saveCustomizeColumns(reportId,selectedColumns);
		responseObject.put("sSTATUS","adssp.common.text.success_update"); //No I18N
	    }
	    catch(Exception e)
	    {
		responseObject.put("eSTATUS","adssp.common.text.unexpected_error"); //No I18N
		e.printStackTrace();
	    }
	    CommonUtil.setResponseJSON(response, responseObject.toString());
	}


}
