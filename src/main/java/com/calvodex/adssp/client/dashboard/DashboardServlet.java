/*
 * Serves the admin dashboard: its first load, container loads passed on to DashboardHandler, chart
 * export as a PDF download, embed settings saved through Layout, and the forced admin action. Each
 * method catches every exception and only prints the stack trace. After a failure, initDashboard
 * and exportChart write nothing themselves, while the update methods and forceAdminPopup still
 * send whatever JSON object they held, possibly an empty one.
 */
package com.calvodex.adssp.client.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.dashboard.DashboardHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class DashboardServlet {

    private static volatile DashboardServlet instance = null;

    /**
     * Double-checked locking on a volatile field, so at most one instance is built even under
     * concurrent first calls.
     */
    public static DashboardServlet getInstance() {
        if (instance == null) {
            synchronized (DashboardServlet.class) {
                if (instance == null) {
                    instance = new DashboardServlet();
                }
            }
        }
        return (instance);
    }

    /**
     * Builds the first dashboard response: the domain list, a selected domain checked against the
     * logged-in admin's allowed domains, that domain's layout containers, the user id and the
     * widget data.
     */
    public void initDashboard(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();

        try {
            responseObject.put("DOMAIN_LIST", DomainHandler.getDomainListObject());
            responseObject.put("IS_RHS_HIDDEN", false);
			/*
			 * getting the selected domain from the servlet request.
			 */
            String selectedDomain = request.getParameter("SELECTED_DOMAIN");
            
            // A requested domain outside the allowed list is blanked, so it falls through to the
            // default below, the same as a missing parameter.
            if(selectedDomain != null && !selectedDomain.isEmpty()){
            	ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(AuthUtil.getUserCredential().getLoginId());
            	if(!allowedDomainList.contains(selectedDomain))
            		selectedDomain = "";
            }
            
            if(selectedDomain == null || selectedDomain.isEmpty()){
	            // Fall back to the admin's default domain.
            	selectedDomain = DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId());
            }

            // This login id comes from the request, while the domain checks above use the login id
            // of AuthUtil's current credential.
            Long loginId = com.calvodex.adssp.server.authentication.ADSSPUserHandler.getUserLoginId(request);
            Long userId = UserUtil.getUserId(loginId);
          
			/*
			 * Default layout details, used to fetch the container details with widget information.
			 * */
            
           	JSONObject defaultLoading = new JSONObject("{\"tabId\":1,\"ENABLE_MANAGE_DASHBOARD\":true,\"trackRequest\":true,\"ENABLE_EMBED_WIDGET\":true,\"locale\":\"en_US\",\"userId\":"+ userId +",\"layoutName\":\"ads.home.layout.name.default_layout\",\"ENABLE_MANAGE_RHS\":true,\"isEmber\":true,\"DISABLE_RHS\":true,\"domainName\":\"" + selectedDomain + "\",\"ENABLE_EMBED_DASHBOARD\":true,\"LAYOUT_ID\":1}");

            JSONObject containerData = DashboardHandler.getContainerData(request, defaultLoading, false);
			/*
			 * Return the selected domain along with the container data.
			 */
            containerData.put("SELECTED_DOMAIN", selectedDomain);
            responseObject.put("CONTAINERS_DATA", containerData);
            responseObject.put("USER_ID", userId);
            // Widget data is fetched for the request's login id and the domain after the
            // allowed-list check and fallback.
            responseObject.put("DASHBOARD_WIDGET_DATA", DashboardHandler.getDashboardWidgetData(loginId, selectedDomain));
            CommonUtil.setResponseJSON(response, responseObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadDashboardContainer(HttpServletRequest request, HttpServletResponse response) {
        try {
            DashboardHandler.loadDashboardComponent(request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exportChart(HttpServletRequest request, HttpServletResponse response) {
        try {
            String svgParam = request.getParameter("svgString");
            String exportedFilePath = DashboardHandler.getExportedFileProps(svgParam);
            // A null path means nothing was exported, and the response is left untouched.
            if (exportedFilePath != null) {
                File pdfFile = new File(exportedFilePath);
                response.setContentType("application/pdf");
                response.addHeader("Content-Disposition", "attachment; filename=" + pdfFile.getName());
                // The length is read from the file on disk before it is copied, so the header
                // matches the bytes sent.
                response.setContentLength((int) pdfFile.length());
                try {
                    FileUtils.copyFile(pdfFile, response.getOutputStream());
                } finally {
                    // The exported file is removed once streaming ends, whether or not it succeeded.
                    // A failed delete is ignored.
                    FileUtils.deleteQuietly(pdfFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        try {
            // The Layout object is created and discarded; the update itself goes through a static
            // call.
            new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            responseObject = Layout.updateEmbedDashboardDetails(params);
            // The access URL is added to whatever the Layout update returned; if the update throws
            // first, an empty object is sent.
            responseObject.put("ACCESS_URL", AccessURLHandler.getAccessURL());
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void updateEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        try {
            new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            responseObject = Layout.updateEmbedWidgetDetails(params);
            // Same pattern as the dashboard update: the widget settings result gets the access
            // URL, and an empty object is sent if the update fails.
            responseObject.put("ACCESS_URL", AccessURLHandler.getAccessURL());
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void forceAdminPopup(HttpServletRequest request, HttpServletResponse response) {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            // parseRequest receives the request and the empty requestObject, which is then handed
            // to forceAdminAction. The handler's result replaces the empty response object.
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            responseObject = DashboardHandler.forceAdminAction(requestObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }
}
