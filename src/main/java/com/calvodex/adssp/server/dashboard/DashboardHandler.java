package com.calvodex.adssp.server.dashboard;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.json.JSONObject;

/**
 * The admin dashboard: its layout with the widgets, the widgets' figures, the chart export and the
 * forced admin pop-up.
 */
public class DashboardHandler implements DashboardConstants
{
	private static Logger logger = Logger.getLogger(DashboardHandler.class.getName());
	private static final String[][] WIDGETS = {
		{LICENSE_USER_WIDGET_DATA, LICENSE_USER_WIDGET_TEXT, LICENSE_USER_WIDGET_ICON},
		{ENROLL_USER_WIDGET_DATA, ENROLL_USER_WIDGET_TEXT, ENROLL_USER_WIDGET_ICON},
		{USER_ACCOUNT_WIDGET_DATA, USER_ACCOUNT_WIDGET_TEXT, USER_ACCOUNT_WIDGET_ICON}};

	/** The layout with its widgets (their figures too when withData and the layout names a domain). */
	public static JSONObject getContainerData(HttpServletRequest request, JSONObject layout, boolean withData) throws Exception
	{
		JSONObject container = new JSONObject(layout.toString());
		JSONObject data = withData ? getDashboardWidgetData(null, layout.optString("domainName")) : null;
		JSONArray widgets = new JSONArray();
		for (int i = 0; i < WIDGETS.length; i++)
		{
			JSONObject widget = new JSONObject().put("WIDGET_ID", i + 1).put("WIDGET_NAME", WIDGETS[i][0]).put(WIDGET_TEXT, WIDGETS[i][1]).put(WIDGET_ICON, WIDGETS[i][2]);
			if (data != null)
			{
				widget.put(WIDGET_CONTENT, data.getJSONObject(WIDGETS[i][0]).get(WIDGET_CONTENT));
			}
			widgets.put(widget);
		}
		return container.put("WIDGETS", widgets);
	}

	/** The figures of the three widgets: licences, enrolment, and the domain's user accounts. */
	public static JSONObject getDashboardWidgetData(Long loginId, String domainName) throws Exception
	{
		JSONObject licenseInfo = LicenseUtil.getLicenseInfo();
		JSONObject enroll = new JSONObject().put(ENROLLED_USERS_COUNT, licenseInfo.optString("ENROLLED_USER_COUNT")).put(NON_ENROLLED_USERS_COUNT, licenseInfo.optString("NON_ENROLL_USER_COUNT"));
		JSONObject accounts = new JSONObject();
		if (domainName != null && !domainName.isEmpty())
		{
			ArrayList<String> attrs = new ArrayList<>(Arrays.asList("sAMAccountName"));
			String users = "(&(objectCategory=person)(objectClass=user)";
			accounts.put("ALL_USERS_COUNT", ADHandler.getObjectsWithOutListener(domainName, attrs, users + ")").size());
			accounts.put("LOCKED_USERS_COUNT", ADHandler.getObjectsWithOutListener(domainName, attrs, users + "(lockoutTime>=1))").size());
			accounts.put("DISABLED_USERS_COUNT", ADHandler.getObjectsWithOutListener(domainName, attrs, users + "(userAccountControl:1.2.840.113556.1.4.803:=2))").size());
		}
		JSONObject[] contents = {licenseInfo, enroll, accounts};
		JSONObject result = new JSONObject();
		for (int i = 0; i < WIDGETS.length; i++)
		{
			result.put(WIDGETS[i][0], new JSONObject().put(WIDGET_TEXT, WIDGETS[i][1]).put(WIDGET_ICON, WIDGETS[i][2]).put(WIDGET_CONTENT, contents[i]));
		}
		return result;
	}

	/** Writes the layout given as the request parameter params, with the widgets' figures. */
	public static void loadDashboardComponent(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String params = request.getParameter("params");
		CommonUtil.setResponseJSON(response, getContainerData(request, new JSONObject(params == null ? "{}" : params), true).toString());
	}

	/**
	 * Draws an SVG chart (Batik's transcoder) into a PDF file, one page the size of the chart, and
	 * returns its path; null when the SVG is missing, not well-formed or cannot be drawn.
	 */
	public static String getExportedFileProps(String svg)
	{
		if (svg == null || svg.isEmpty())
		{
			return null;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			org.w3c.dom.Document chart = factory.newDocumentBuilder().parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			new PNGTranscoder().transcode(new TranscoderInput(chart), new TranscoderOutput(png));
			Image image = Image.getInstance(png.toByteArray());
			File pdf = File.createTempFile("chart", ".pdf");
			Document document = new Document(new Rectangle(image.getWidth(), image.getHeight()), 0, 0, 0, 0);
			try (FileOutputStream out = new FileOutputStream(pdf))
			{
				PdfWriter.getInstance(document, out);
				document.open();
				document.add(image);
				document.close();
			}
			return pdf.getPath();
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Cannot export the chart", e);
			return null;
		}
	}

	/**
	 * The Super Admin's answer to the forced pop-up (FORCE_ADMIN_POPUP): "close" stops it; any other
	 * action is refused and the pop-up stays.
	 */
	public static JSONObject forceAdminAction(JSONObject requestObject)
	{
		if (!"close".equalsIgnoreCase(requestObject.optString("ACTION")))
		{
			return new JSONObject().put("eSTATUS", "adssp.dashboard.force_admin.invalid_action");
		}
		ADSSPPersUtil.updateSyMParameter("FORCE_ADMIN_POPUP", "false");
		return new JSONObject().put("sSTATUS", "adssp.dashboard.force_admin.closed");
	}
}
