/*
 * Serves directory search requests for signed-in and anonymous users and answers with JSON.
 * execute checks the search policy and the module license, strips session keys from the client's
 * REQUEST_PARAMS, then picks a result page from the user's roles or tells anonymous clients where
 * to go. A DirectorySearchListener kept in the HTTP session carries one search across requests: a
 * "search" action starts it, and "showResult" reads the rows it has fetched so far. stopDirSearch
 * shuts that listener down, and processUnAuth routes hits on the anonymous pages by login state
 * and role.
 */
package com.calvodex.adssp.client.directorysearch;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchConstants;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.directorysearch.DirectorySearchListener;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Performs the directory search and returns the result as JSON.
 */

public class DirectorySearchServlet implements DirectorySearchConstants {
    private static Logger logger = Logger.getLogger(DirectorySearchServlet.class.getName());
    /**
     * Volatile makes the double-checked locking in getInstance work, so other threads never see a
     * half-built instance.
     */
    private static volatile DirectorySearchServlet instance = null;

    private DirectorySearchServlet() {
    }

    public static DirectorySearchServlet getInstance() {
        // The second null check inside the lock makes sure that two racing threads create only one
        // instance.
        if (instance == null) {
            synchronized (DirectorySearchServlet.class) {
                if (instance == null) {
                    instance = new DirectorySearchServlet();
                }
            }
        }
        return instance;
    }

    public void showResult(HttpServletRequest request, HttpServletResponse response) {
        // execute reads this attribute and lets it override the action sent in FILTER_PARAMS.
        request.setAttribute("SEARCH_ACTION", "showResult");
        execute(request, response);
    }

    public void execute(HttpServletRequest request, HttpServletResponse response) {
        // The page stays "ResultUnAuth" unless setPersonalInfo adds ADMP_SESSION_LOGIN_ID to the
        // request JSON.
        String forwardPage = "ResultUnAuth";
        // Fixed id passed to getReqValues and isPhotoEnabled.
        Long spId = 1L;
        JSONObject responseObject = new JSONObject();

        try {

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = (Long) session.getAttribute("POLICY_ID");
            DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();

            /**
             * Directory search policy check
             * */
            boolean isDirectorySearchEnabled = dirSearchInstance.isSearchProfileEnabled(policyId, loginId);
            if (!isDirectorySearchEnabled) {
                // The error key is set before throwing because the catch block swallows the
                // exception and the final line still sends responseObject, so the client receives
                // {"ERROR":"INVALID_ACCESS"}.
                responseObject.put("ERROR", "INVALID_ACCESS");
                throw new Exception("INVALID_ACCESS");
            }

            boolean isModLicensed = LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate");
            if (!isModLicensed) {
                responseObject.put("ERROR", "LICENSE_ISSUE");
                throw new Exception("LICENSE_ISSUE");
            }

            String requestParams = request.getParameter("REQUEST_PARAMS");
            // Without REQUEST_PARAMS, responseObject stays empty and "{}" is sent.
            if (requestParams != null) {
                JSONObject requestParamJSON = new JSONObject(requestParams);
                JSONObject filterParams = requestParamJSON.optJSONObject("FILTER_PARAMS");

                // Client-sent copies of these keys are dropped before setPersonalInfo runs, so if
                // ADMP_SESSION_LOGIN_ID is present afterwards it came from setPersonalInfo, not
                // from the request body.
                requestParamJSON.remove("ADMP_SESSION_LOGIN_ID");
                requestParamJSON.remove("SESSION");
                CommonUtil.setPersonalInfo(request, requestParamJSON);
                // Determine the result page from the logged-in user's roles.

                if (requestParamJSON.has("ADMP_SESSION_LOGIN_ID")) {
                    // Roles come from the session login id, not from the request JSON; a role list
                    // that contains "SelfService Portal" gives "ResultDU", and any other gives
                    // "ResultAU".
                    ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
                    forwardPage = adsspRoles.contains("SelfService Portal") ? "ResultDU" : "ResultAU";
                }
                if ("ResultUnAuth".equals(forwardPage)) {
                    String isUnAuthDSEnabled = DirectorySearchHandler.getInstance().getReqValues("SHOW_ON_LOGIN_PAGE", spId);
                    String isUnAuth = request.getParameter("IS_UNAUTH");
                    // Only the exact string "false" redirects here. A missing or other IS_UNAUTH
                    // lets an anonymous request go on to the search below.
                    if ("false".equals(isUnAuth)) {
                        // A stored SHOW_ON_LOGIN_PAGE value of "0" sends the client to
                        // /showLogin.cc, and any other value sends it to /unAuth/EmployeeSearch.
                        String fwdToUrl = "0".equals(isUnAuthDSEnabled) ? "/showLogin.cc" : "/unAuth/EmployeeSearch";
                        responseObject.put("FORWARD_TO_URL", fwdToUrl);
                        responseObject.put("FILTER_PARAMS", filterParams);
                        responseObject.put("FORWARD_TO_UNAUTH", true);
                        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                        return;
                    }
                }
                responseObject.put("FORWARD_TO_UNAUTH", false);
                // FILTER_PARAMS must hold an action; if it is absent, the exception is caught and
                // the response carries only FORWARD_TO_UNAUTH false.
                String action = filterParams.getString("action");
                String searchAction = (String) request.getAttribute("SEARCH_ACTION");
                if (searchAction != null) {
                    action = searchAction;
                }
                DirectorySearchListener listener = (DirectorySearchListener) session.getAttribute("DirectorySearchListener");
                // A showResult with no listener in the session has no running search to read, so
                // the client is sent to the login page.
                if (listener == null && action.equalsIgnoreCase("showResult")) {
                    responseObject.put("FORWARD_TO_URL", "/showLogin.cc");
                    responseObject.put("FORWARD_TO_UNAUTH", true);
                    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                    return;
                } else if (listener == null || action.equalsIgnoreCase("search")) {
                    /**
                     * Start a new search listener, stopping any previous one, and keep it in the session
                     */
                    if (listener != null) {
                        // The old listener's queue is stopped before it is replaced, so two
                        // searches never feed the same session.
                        listener.shutDownQueue();
                    }
                    listener = new DirectorySearchListener();
                    listener.init(request);
                    session.setAttribute("DirectorySearchListener", listener);
                    // The filters are stored so that later showResult calls can return the filters
                    // this search started with.
                    session.setAttribute("FILTER_PARAMS", filterParams);
                }
                if (action.equalsIgnoreCase("showResult")) {
                    JSONObject filterParamsInSession = (JSONObject) session.getAttribute("FILTER_PARAMS");
                    // Only FILTERED_OBJECT from the new request is merged into the session copy;
                    // other filter keys keep their values from the start of the search.
                    if (filterParamsInSession != null && filterParams.has("FILTERED_OBJECT")) {
                        filterParamsInSession.put("FILTERED_OBJECT", filterParams.getString("FILTERED_OBJECT"));
                    }
                    // Rows are added only when the listener reports data for this request;
                    // otherwise the response just echoes the request with its filters and
                    // generation id.
                    if (listener.isDataFetched(requestParamJSON)) {
                        requestParamJSON.put("IS_COMPLETELY_FETCHED", listener.isDataCompletelyFetched());
                        listener.setReportRows(requestParamJSON);
                        requestParamJSON.put("IS_PHOTO_ENABLED", (DirectorySearchHandler.getInstance().isPhotoEnabled(spId)));
                        filterParams = filterParamsInSession != null ? filterParamsInSession : filterParams;
                    }
                } else if (action.equalsIgnoreCase("search")) {
                    listener.start(requestParamJSON);
                }
                requestParamJSON.put("FILTER_PARAMS", filterParams);
                // The generation id names this listener's search run; stopDirSearch uses the same
                // id to delete its audit entries.
                String genId = String.valueOf(listener.getGenerationId());
                requestParamJSON.put("GENERATION_ID", genId);
                // setPersonalInfo may have added these keys, so they are removed again to keep
                // session data out of the response.
                requestParamJSON.remove("ADMP_SESSION_LOGIN_ID");
                requestParamJSON.remove("SESSION");
                // The response becomes a copy of the request JSON built through its string form.
                responseObject = new JSONObject((requestParamJSON.toString()));
            }
        } catch (Exception e) {
            // On any failure the response keeps whatever responseObject held at that point and is
            // still sent below.
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void processUnAuth(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String requestURI = request.getRequestURI();
        // Signed-in technicians go to authorization.do, other signed-in users are sent to the web
        // client, and anonymous visitors are forwarded to the self-service page.
        if (request.getUserPrincipal() != null) {
            if (ADSSPRoleHandler.isTechnician(AuthUtil.getUserCredential().getLoginId())) {
                response.sendRedirect(request.getContextPath() + "/authorization.do");
            } else {
                String routeToBeTraversed = "organization-chart";
                // For example, a hit on /unAuth/EmployeeSearch with FILTER_PARAMS redirects to
                // "/webclient/index.html#/" followed by the encoded params, while other URIs get
                // the "organization-chart" route first.
                if (requestURI.endsWith("/unAuth/EmployeeSearch")) {
                    routeToBeTraversed = "";
                }
                String filterParams = "";
                if (request.getParameter("FILTER_PARAMS") != null) {
                    // The single-argument URLEncoder.encode uses the platform default charset.
                    filterParams = URLEncoder.encode(request.getParameter("FILTER_PARAMS"));
                }
                response.sendRedirect(request.getContextPath() + "/webclient/index.html#/" + routeToBeTraversed + filterParams);
            }
        } else {
            request.getRequestDispatcher("/selfservice/index.html").forward(request, response);
        }
    }

    public void stopDirSearch(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            HttpSession session = request.getSession();
            DirectorySearchListener listener = (DirectorySearchListener) session.getAttribute("DirectorySearchListener");
            if (listener != null) {
                logger.log(Level.INFO, "Searching Directory is stopped for generation id  " + listener.getGenerationId());
                // Audit records for this generation are deleted before the queue is shut down; the
                // listener itself stays in the session.
                DirectorySearchHandler.deleteSearchResultAudit(listener.getGenerationId());
                listener.shutDownQueue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
