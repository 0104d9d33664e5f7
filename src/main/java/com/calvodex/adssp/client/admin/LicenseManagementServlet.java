/*
 * Serves the admin screens that restrict users from the license and lift those restrictions,
 * answering each call with JSON built from request parameters, HTTP session state and the report,
 * domain and scheduler helpers. A listing call first merges the page's checkbox choices into the
 * session lists SELECTED_USERS, REJECTED_USERS and SELECT_ALL, then builds the result rows and
 * counts, and setResponseObj adds the fields every listing shares. A restrict or unrestrict call
 * then acts on the same session lists. For reports other than 305, a GENERATE call stores an
 * AbstractListener in the session under REPORT_LISTENER, and polling, export and the technician
 * check read that listener back later. Further handlers load, create, save, delete and toggle
 * restriction schedules, and store the per-domain unrestriction settings.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.scheduler.RestrictUsersSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Not a servlet subclass: a plain object whose public methods each take the request and response.
 * Most of them write a JSON body even when an exception is caught, so the client always gets an
 * object, empty or partial, rather than an error page.
 */
public class LicenseManagementServlet {

    private static Logger logger = Logger.getLogger(LicenseManagementServlet.class.getName());

    /**
     * Volatile so that a thread reading the field outside the lock in getInstance sees a fully
     * built object and never a half-published one.
     */
    private static volatile LicenseManagementServlet instance = null;

    /**
     * Double-checked locking. The outer test skips the lock once the instance exists. The inner
     * test stops two threads that both passed the outer test from each building their own
     * instance.
     */
    public static LicenseManagementServlet getInstance() {
        if (instance == null) {
            synchronized (LicenseManagementServlet.class) {
                if (instance == null) {
                    instance = new LicenseManagementServlet();
                }
            }
        }
        return instance;
    }

    /**
     * This method is used to get the Restricted Users
     *
     * @param request
     * @param response
     * @exception Exception
     */
    public void getRestrictedUsers(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // The response is written after the try block. After an exception it carries eSTATUS
        // together with whatever keys were already set, instead of a full listing.
        final JSONObject responseObj = new JSONObject();
        final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            final JSONObject requestObj = new JSONObject();
            // Copies the request parameters into requestObj. Every later lookup of SELECT_ALL,
            // ACTION, SEARCH_CRITERIA and similar keys reads from this object, not from the
            // request.
            CommonUtil.parseRequest(request, requestObj);

            final HttpSession session = request.getSession();
            // The login id goes into requestObj so that setResponseObj can read it with getLong.
            // It is also used to find the default domain.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            requestObj.put("LOGIN_ID", loginId);
            // This view is pinned to report 306, whatever the client sends. setResponseObj reads
            // the value back for SELECTED_OUS, and the export settings below use the same id.
            requestObj.put("REPORT_ID", 306);

            String defaultDomainName = DomainHandler.getDefaultDomain(loginId);

            // The flags arrive as strings. A missing key gives an empty string from optString, and
            // parseBoolean turns that into false, so each flag is true only when the text "true"
            // is sent.
            boolean isSelectAll = Boolean.parseBoolean(requestObj.optString("SELECT_ALL"));
            boolean deSelectAll = Boolean.parseBoolean(requestObj.optString("DESELECT_ALL"));
            boolean clearAll = Boolean.parseBoolean(requestObj.optString("CLEAR_ALL_USERS"));

            // The default domain is filled in only when the client named none. Every later step
            // reads DOMAIN_NAME from requestObj.
            if (!requestObj.has("DOMAIN_NAME")) {
                requestObj.put("DOMAIN_NAME", defaultDomainName);
            }

            String action = requestObj.optString("ACTION");
            logger.log(Level.INFO, "The Action from the request is " + action);
            String selectedUsers = "";

            // With a search active, every matching user is fetched (first argument true) and their
            // GUIDs are joined with a trailing comma. For example, users g1 and g2 give "g1,g2,".
            // The string becomes SEARCH_VIEW_OBJECTS, which getCurrentViewSelectedObjCount splits
            // again later.
            if (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                JSONArray selectedUsersArr = RestrictUsersHandler.getUsers(true, request, requestObj);

                for (int i = 0; i < selectedUsersArr.length(); i++) {
                    JSONObject selectedUserObj = selectedUsersArr.getJSONObject(i);
                    selectedUsers += selectedUserObj.getString("OBJECT_GUID") + ",";
                }
                requestObj.put("SEARCH_VIEW_OBJECTS", selectedUsers);

            }

            // The first two branches run only when the session already has a SELECT_ALL value, the
            // request asks to select or deselect all, CLEAR_ALL_USERS is true and a search is
            // active. The whole search view then goes in as SELECTED_USERS or REJECTED_USERS. In
            // this first branch the session is not in select-all mode, so the outgoing flag stays
            // false.
            if ((request.getSession().getAttribute("SELECT_ALL") != null) && !(Boolean) request.getSession().getAttribute("SELECT_ALL") && (isSelectAll || deSelectAll)
                    && clearAll && !requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                if (isSelectAll) {
                    requestObj.put("SELECTED_USERS", selectedUsers);
                } else if (deSelectAll) {
                    requestObj.put("REJECTED_USERS", selectedUsers);
                }
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                isSelectAll = false;
            } else if ((request.getSession().getAttribute("SELECT_ALL") != null) && (Boolean) request.getSession().getAttribute("SELECT_ALL") && (isSelectAll || deSelectAll)
                    && clearAll && !requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                // The session is already in select-all mode. After merging the search view,
                // SELECTED_USERS is emptied and the flag stays true, because in select-all mode
                // getSelectedObjCount counts through the rejected list alone.
                if (isSelectAll) {
                    requestObj.put("SELECTED_USERS", selectedUsers);
                } else if (deSelectAll) {
                    requestObj.put("REJECTED_USERS", selectedUsers);
                }
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                isSelectAll = true;
            } else if ("INIT".equalsIgnoreCase(action) || clearAll) {
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                request.getSession().setAttribute("REJECTED_USERS", new ArrayList());
                request.getSession().setAttribute("SELECT_ALL", false);
            } else {
                // The normal paging case: the page's ticks and unticks are merged into the
                // existing session lists.
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
            }

            // Unrestricting works on the session lists as they stand after the merge above, and
            // passes the StaleAccountUsers table and the OBJECT_GUID column to the delete call.
            if ("UNRESTRICT_USERS".equalsIgnoreCase(action)) {
                ArrayList selectedUsersList = (ArrayList) session.getAttribute("SELECTED_USERS");
                ArrayList rejectedUsersList = (ArrayList) session.getAttribute("REJECTED_USERS");
                // The search is cleared so that the GUID list fetched below, and the counts and
                // list built after this block, cover the whole domain and not only the last search
                // view.
                requestObj.put("SEARCH_CRITERIA", "");
                // In select-all mode every user GUID is added to the selection and the rejected
                // ones are then removed. For example, all users {a,b,c} with b rejected leave
                // {a,c}. Because an ArrayList is used, GUIDs that were already selected can appear
                // twice.
                Boolean selectAll = Boolean.valueOf(requestObj.optString("SELECT_ALL", "false"));
                if (selectAll) {
                    ArrayList usersList = RestrictUsersHandler.getUsersGuidList(request, requestObj);
                    if (selectedUsersList != null) {
                        selectedUsersList.addAll(usersList);
                    } else {
                        selectedUsersList = usersList;
                    }
                    selectedUsersList.removeAll(rejectedUsersList);
                }
                RestrictUsersHandler.deleteSelectedUsers(selectedUsersList, requestObj.getString("DOMAIN_NAME"), "StaleAccountUsers", "OBJECT_GUID", "");
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());// flush REJECTED_USERS & SELECTED_USERS to make in sync with
                // report
                request.getSession().setAttribute("REJECTED_USERS", new ArrayList());
                responseObj.put("sSTATUS", rb.getString("adssp.admin.general.restricted_users.status.message"));
                // Select-all is turned off after an unrestrict, so the flag stored in the session
                // and the one returned both start fresh.
                isSelectAll = false;
            }
            responseObj.put("SELECTED_DOMAIN", requestObj.getString("DOMAIN_NAME"));
            responseObj.put("DEFAULT_DOMAIN", defaultDomainName);
            // The default domain's naming context is returned alongside its name, so the client
            // has both forms.
            responseObj.put("DEFAULT_DOMAIN_DN", DomainHandler.getDomainData("DOMAIN_NAME", defaultDomainName, "DEFAULT_NAMING_CONTEXT"));
            responseObj.put("RESULT_USERS_COUNT", RestrictUsersHandler.getUsersCount(request, requestObj));// Count before filtering the result list with the REJECTED_USERS list
            responseObj.put("RESULT_USERS_LIST", RestrictUsersHandler.getUsers(false, request, requestObj));
            JSONArray columnList = RestrictUsersHandler.getColumnList();
            // Marks the current search values inside the column list, so the client can show them
            // in the column filters.
            RestrictUsersHandler.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"), columnList);
            responseObj.put("COLUMN_LIST", columnList);
            // Stored for the next request, where the SELECT_ALL branch test above reads it.
            request.getSession().setAttribute("SELECT_ALL", isSelectAll);
            // TOTAL_COUNT is refreshed only for an unfiltered view. While a search narrows the
            // results, getSelectedObjCount keeps counting against the full total.
            if (requestObj.optString("SEARCH_CRITERIA").equals("")) {
                request.getSession().setAttribute("TOTAL_COUNT", responseObj.getInt("RESULT_USERS_COUNT"));
            }
            responseObj.put("SELECT_ALL", isSelectAll);
            responseObj.put("EXPORT_SETTINGS", ReportExportUtil.getExportSettings("", Integer.valueOf(306)));

            // Runs after RESULT_USERS_LIST is in place, because it is given that key and
            // OBJECT_GUID as the column that identifies each row.
            ReportUtil.updateSelectedList(request, responseObj, "RESULT_USERS_LIST", "OBJECT_GUID");
            // Users covered by select-all are the result count minus the rejected list. For
            // example, 40 results with 3 rejected give 37. When there is no rejected list, nothing
            // is subtracted.
            responseObj.put("SELECT_ALL_USERS_COUNT", responseObj.getInt("RESULT_USERS_COUNT") - (request.getSession().getAttribute("REJECTED_USERS") != null ? ((ArrayList) request.getSession().getAttribute("REJECTED_USERS")).size() : 0));
            // The requested sort column is used unless it is absent or -1. In those cases column 1
            // is the default.
            responseObj.put("SORT_COLUMN_ATTRIB_ID", (requestObj.has("SORT_COLUMN_ATTRIB_ID") && requestObj.getInt("SORT_COLUMN_ATTRIB_ID") != -1) ? Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID")) : 1);
            responseObj.put("SELECT_FIELD", true);
            // Needs LOGIN_ID and REPORT_ID in requestObj, both put there above. It also needs
            // SELECT_ALL and RESULT_USERS_COUNT already in responseObj for its selection counts.
            setResponseObj(request, requestObj, responseObj);

        } catch (final Exception e) {
            responseObj.put("eSTATUS", rb.getString("adssp.admin.general.restricted_users.status.message_failed"));
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * This method is used to get the To or Already restricted and non-restricted Users
     *
     * @param request
     * @param response
     * @exception Exception
     */
    public void getToBeRestrictedUsers(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // Not final, because the generated result objects below replace it. On an exception no
        // error status is added, and whatever was built so far is returned.
        JSONObject responseObj = new JSONObject();
        try {

            final JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);

            final HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            requestObj.put("LOGIN_ID", loginId);
            // The logged-on technician's name is resolved to a GUID in the default domain. Further
            // down that GUID is kept out of the selection lists so the technician cannot restrict
            // their own account.
            Hashtable userHash = ADMPUserHandler.getUser(loginId);
            String loggedOnUserName = (String) userHash.get("NAME");

            String defaultDomainName = DomainHandler.getDefaultDomain(loginId);
            String loggedOnUserObjectGuid = UserUtil.getUserObjectGUIDFromName(loggedOnUserName, defaultDomainName);

            // Both values are read with getString, so a request missing either one fails here and
            // gets whatever response object exists at that point.
            String reportId = requestObj.getString("REPORT_ID");
            String domainName = requestObj.getString("DOMAIN_NAME");

            // String.valueOf turns a missing attribute into the text "null". It also turns the
            // Integer stored by generateUsers and the String stored for report 305 into the same
            // text form, so the comparison further down works for both.
            final String prevReportId = String.valueOf(session.getAttribute("previousRestrictReportId"));
            final String prevDomainName = (String) session.getAttribute("previousDomainName");

            // The same string-to-boolean parsing as in getRestrictedUsers: only the text "true"
            // counts.
            boolean isSelectAll = Boolean.parseBoolean(requestObj.optString("SELECT_ALL"));
            boolean deSelectAll = Boolean.parseBoolean(requestObj.optString("DESELECT_ALL"));
            boolean clearAll = Boolean.parseBoolean(requestObj.optString("CLEAR_ALL_USERS"));

            if (!requestObj.has("DOMAIN_NAME")) {
                requestObj.put("DOMAIN_NAME", defaultDomainName);
            }

            String selectedUsers = "";

            // Collects the keys of every row in the search view. Report 305 reads deleted users
            // and keys them by SAM_ACCOUNT_NAME. Other reports run generateUsers with
            // IS_SELECT_ALL_ROWS and key by OBJECT_GUID. The flag is removed straight away so that
            // the later generation call returns a normal page.
            if (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                JSONArray selectedUsersArr = null;
                String colName = null;
                if ("305".equalsIgnoreCase(reportId)) {
                    String usersTable = DomainUtil.getDomainUserTableName(domainName);
                    selectedUsersArr = RestrictUsersHandler.getDeletedUsers(usersTable, requestObj, true);
                    colName = "SAM_ACCOUNT_NAME";
                } else {
                    requestObj.put("IS_SELECT_ALL_ROWS", true);
                    responseObj = generateUsers(request, requestObj);
                    requestObj.remove("IS_SELECT_ALL_ROWS");
                    selectedUsersArr = responseObj.getJSONArray("RESULT_USERS_LIST");
                    colName = "OBJECT_GUID";
                }

                // Same joining as in getRestrictedUsers: each key is followed by a comma, so two
                // rows a and b give "a,b,".
                for (int i = 0; i < selectedUsersArr.length(); i++) {
                    JSONObject selectedUserObj = selectedUsersArr.getJSONObject(i);
                    selectedUsers += selectedUserObj.getString(colName) + ",";
                }
                requestObj.put("SEARCH_VIEW_OBJECTS", selectedUsers);

            }

            // The same two select-all and deselect-all branches as in getRestrictedUsers, using
            // keys that suit the report.
            if ((request.getSession().getAttribute("SELECT_ALL") != null) && !(Boolean) request.getSession().getAttribute("SELECT_ALL") && (isSelectAll || deSelectAll)
                    && clearAll && !requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                if (isSelectAll) {
                    requestObj.put("SELECTED_USERS", selectedUsers);
                } else if (deSelectAll) {
                    requestObj.put("REJECTED_USERS", selectedUsers);
                }
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                isSelectAll = false;
            } else if ((request.getSession().getAttribute("SELECT_ALL") != null) && (Boolean) request.getSession().getAttribute("SELECT_ALL") && (isSelectAll || deSelectAll)
                    && clearAll && !requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                if (isSelectAll) {
                    requestObj.put("SELECTED_USERS", selectedUsers);
                } else if (deSelectAll) {
                    requestObj.put("REJECTED_USERS", selectedUsers);
                }
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                isSelectAll = true;
            } else if ((reportId.equalsIgnoreCase(prevReportId) && domainName.equalsIgnoreCase(prevDomainName)) && !clearAll) {
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
            } else {
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                request.getSession().setAttribute("REJECTED_USERS", new ArrayList());
                request.getSession().setAttribute("SELECT_ALL", false);
            }

            // Report 305 takes the deleted-users path and records the previous report and domain
            // here. Other reports record them inside generateUsers.
            if ("305".equalsIgnoreCase(reportId)) {
                responseObj = generateDeletedUsers(request, requestObj);
                responseObj.put("SELECT_FIELD", true);
                session.setAttribute("previousRestrictReportId", reportId);
                session.setAttribute("previousDomainName", domainName);
            } else {
                responseObj = generateUsers(request, requestObj);
            }
            responseObj.put("SELECT_ALL", isSelectAll);
            // Selection is adjusted only after a run has finished (IS_GENERATING false), or for
            // report 305, whose result has no IS_GENERATING key. While a run is in progress the
            // session lists are left alone.
            if ((responseObj.has("IS_GENERATING") && !responseObj.getBoolean("IS_GENERATING")) || "305".equalsIgnoreCase(reportId)) {

                // If the technician is in the result, their GUID is added once to the rejected
                // list and removed from the selected list, so neither selection path includes
                // them. If they were rejected earlier but are not in this result, they are removed
                // from both lists.
                if (responseObj.optBoolean("IS_TECHNICIAN_IN_RESULT", false)) {
                    if (session.getAttribute("REJECTED_USERS") != null && !((ArrayList) session.getAttribute("REJECTED_USERS")).contains(loggedOnUserObjectGuid)) {
                        ((ArrayList) session.getAttribute("REJECTED_USERS")).add(loggedOnUserObjectGuid);
                    }
                    ((ArrayList) session.getAttribute("SELECTED_USERS")).remove(loggedOnUserObjectGuid);
                } else {
                    if (session.getAttribute("REJECTED_USERS") != null && ((ArrayList) session.getAttribute("REJECTED_USERS")).contains(loggedOnUserObjectGuid)) {
                        ((ArrayList) session.getAttribute("REJECTED_USERS")).remove(loggedOnUserObjectGuid);
                        ((ArrayList) session.getAttribute("SELECTED_USERS")).remove(loggedOnUserObjectGuid);
                    }
                }

                // The key column matches the keys gathered for the search view: SAM_ACCOUNT_NAME
                // for report 305 and OBJECT_GUID otherwise.
                ReportUtil.updateSelectedList(request, responseObj, "RESULT_USERS_LIST", "305".equalsIgnoreCase(reportId) ? "SAM_ACCOUNT_NAME"
                        : "OBJECT_GUID");
            }
            // As in getRestrictedUsers, TOTAL_COUNT tracks only unfiltered results.
            if (requestObj.optString("SEARCH_CRITERIA").equals("")) {
                request.getSession().setAttribute("TOTAL_COUNT", responseObj.getInt("RESULT_USERS_COUNT"));
            }
            // The technician cannot be selected, so one row is dropped from the select-all count
            // when they are in the result. For example, 25 rows including the technician give 24.
            responseObj.put("SELECT_ALL_USERS_COUNT",
                    responseObj.getInt("RESULT_USERS_COUNT") - (responseObj.optBoolean("IS_TECHNICIAN_IN_RESULT", false) ? 1 : 0));

            responseObj.put("SELECTED_DOMAIN", requestObj.getString("DOMAIN_NAME"));
            responseObj.put("DEFAULT_DOMAIN", defaultDomainName);
            responseObj.put("DEFAULT_DOMAIN_DN", DomainHandler.getDomainData("DOMAIN_NAME", defaultDomainName, "DEFAULT_NAMING_CONTEXT"));
            responseObj.put("LOGGED_ON_USER_NAME", loggedOnUserName);
            // Saved for the branch tests on the next request.
            request.getSession().setAttribute("SELECT_ALL", isSelectAll);
            setResponseObj(request, requestObj, responseObj);

        } catch (final Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Needs DOMAIN_NAME, REPORT_ID and ACTION in requestObj. Any exception is caught and printed,
     * so callers may get an empty or partly filled object, never an exception.
     */
    public JSONObject generateUsers(final HttpServletRequest request, JSONObject requestObj) throws Exception {
        final JSONObject restrictUsers = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            String domainName = requestObj.getString("DOMAIN_NAME");
            Integer reportId = Integer.parseInt(requestObj.getString("REPORT_ID"));
            String action = requestObj.getString("ACTION");

            ReportUtil.setReportOUMapping(requestObj, loginId, domainName);

            // Only the selected domain's naming context goes in as domains. dnDomainNameMap still
            // holds the map taken from every domain the login can see.
            String domainDN = DomainUtil.getDomainData(requestObj.getString("DOMAIN_NAME"), "DEFAULT_NAMING_CONTEXT");
            String[] domainsDN = new String[]{domainDN};
            JSONObject domains = DomainHandler.getDomainsAndOUs(loginId, true);

            requestObj.put("dnDomainNameMap", domains.get("dnDomainNameMap"));
            requestObj.put("domains", domainsDN);
            // A report id of 0 or an empty ACTION skips generation entirely and returns an empty
            // object.
            if ((reportId != 0) && !"".equalsIgnoreCase(action)) {
                try {
                    AbstractListener listener = (AbstractListener) request.getSession().getAttribute("REPORT_LISTENER");

                    // A GENERATE call that carries a non-empty GENERATION_ID polls a running or
                    // finished run through the session's listener. Only an empty GENERATION_ID
                    // builds, stores and starts a new listener. A GENERATION_ID parameter that is
                    // missing altogether is not equal to the empty string, so it also takes the
                    // polling path.
                    if ("GENERATE".equalsIgnoreCase(action)) {
                        if (!"".equals(request.getParameter("GENERATION_ID"))) {
                            listener.setGenerationId(request);
                        } else {
                            listener = initializeListener(request);
                            session.setAttribute("REPORT_LISTENER", listener);
                            listener.start(reportId, request, requestObj);
                        }

                        // IS_GENERATING is the opposite of isCompletedAction, so the client keeps
                        // polling while it is true.
                        restrictUsers.put("GENERATION_ID", listener.getGenerationId());
                        restrictUsers.put("IS_GENERATING", !listener.isCompletedAction());
                    } else if (listener != null && "STOP".equalsIgnoreCase(action)) {
                        listener.setGenerationId(request);
                        listener.stop(request);
                        restrictUsers.put("IS_GENERATING", false);
                    }

                    // Rows are fetched only once the listener holds a generation id. The request
                    // attributes RESULT, RECORDS_COUNT and errorMsg are read after the
                    // setReportRows call.
                    if (listener.getGenerationId() != null) {
                        ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                        String nextAction = "RestrictShowList";
                        listener.setReportRows(request, requestObj, attributeList, nextAction);

                        // Report 301 also returns the listener's DC status and the inputParams map
                        // kept in the session.
                        if (reportId == 301) {
                            Map inputParams = (Map) session.getAttribute("inputParams");
                            restrictUsers.put("DC_LIST", listener.getDCStatus());
                            restrictUsers.put("INPUT_PARAMS", inputParams);
                        }
                        // An empty list stands in when the RESULT attribute is absent, so the
                        // response always has the key once rows are fetched.
                        restrictUsers.put("RESULT_USERS_LIST", (request.getAttribute("RESULT") != null) ? (ArrayList) request.getAttribute("RESULT") : new ArrayList());
                        if (request.getAttribute("errorMsg") != null) {
                            restrictUsers.put("ERROR_MESSAGE", request.getAttribute("errorMsg"));
                        }
                        // While the run is in progress, the listener's running count is shown.
                        // Once it completes, the RECORDS_COUNT attribute is used, or 0 when that
                        // is absent.
                        restrictUsers.put("RESULT_USERS_COUNT", (!listener.isCompletedAction()) ? listener.getResultCount() : ((request.getAttribute("RECORDS_COUNT") != null) ? request.getAttribute("RECORDS_COUNT") : 0));
                        // The column list holds one JSON object per view column's properties.
                        JSONArray columnList = new JSONArray(attributeList);
                        RestrictUsersHandler.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"), columnList);
                        restrictUsers.put("COLUMN_LIST", columnList);
                        restrictUsers.put("EXPORT_SETTINGS", ReportExportUtil.getExportSettings("", reportId));
                        int sortColAttId = -1;
                        // The requested sort column is used unless it is -1. Otherwise the
                        // listener chooses a default column from the view attributes.
                        if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && (Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID")) != -1)) {
                            sortColAttId = Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID"));
                        } else {
                            JSONObject defSortObj = listener.getDefaultSortingObj(attributeList);
                            sortColAttId = defSortObj.getInt("ATTRIB_ID");

                        }

                        restrictUsers.put("SORT_COLUMN_ATTRIB_ID", sortColAttId);
                        int resultCount = restrictUsers.getInt("RESULT_USERS_COUNT");
                        // Uses the same generation id as the rows above, so the check looks at the
                        // same result set.
                        boolean isTechnicianInResult = checkIsTechnicianInReportResult(request, requestObj, listener.getGenerationId());
                        restrictUsers.put("IS_TECHNICIAN_IN_RESULT", isTechnicianInResult);
                        // The select box is offered only if at least one row is not the
                        // technician. For example, a count of 0 gives false, 1 row that is the
                        // technician gives false, and 1 other row gives true.
                        restrictUsers.put("SELECT_FIELD", resultCount > 0 && !(resultCount == 1 && isTechnicianInResult));
                        // The request parameters are stored in the session under RESTRICTED_BEAN.
                        session.setAttribute("RESTRICTED_BEAN", requestObj);
                    }
                    // Stored even when no generation id exists yet. getToBeRestrictedUsers
                    // compares these values on its next call to decide whether selections carry
                    // over.
                    session.setAttribute("previousRestrictReportId", reportId);
                    session.setAttribute("previousDomainName", domainName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return restrictUsers;
    }

    /**
     * Builds the report 305 listing from the domain's user table. Unlike generateUsers, it has no
     * listener and no generation state.
     */
    public JSONObject generateDeletedUsers(final HttpServletRequest request, JSONObject requestObj) throws Exception {
        final JSONObject deletedUsers = new JSONObject();
        try {
            String domainName = requestObj.getString("DOMAIN_NAME");
            String usersTable = DomainUtil.getDomainUserTableName(domainName);
            // The same helper is called with false for the current page. Its true form is used
            // elsewhere to gather every search match.
            deletedUsers.put("RESULT_USERS_LIST", RestrictUsersHandler.getDeletedUsers(usersTable, requestObj, false));
            deletedUsers.put("RESULT_USERS_COUNT", RestrictUsersHandler.getDeletedUsersCount(usersTable, requestObj));

            JSONArray attributeList = new JSONArray();
            // org.json's parser accepts the unquoted keys and values in this literal. The single
            // column has ATTRIB_ID 1, which is why the default sort below is 1.
            JSONObject attribute = new JSONObject("{" + "ATTRIB_ID:1," + "ATTRIB_COLUMN_NAME:SAM_ACCOUNT_NAME,"
                    + "ATTRIB_DISP_NAME:adssp.reports.common.text.sam_name," + "SHOW_SEARCH:true," + "IS_SORT_AVAIL:true" + "}");
            attributeList.put(attribute);
            // The current search values are marked in this one-column list, in the same way as for
            // the generated reports.
            RestrictUsersHandler.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"), attributeList);
            deletedUsers.put("COLUMN_LIST", attributeList);
            int sortColAttId = -1;
            if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && (Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID")) != -1)) {
                sortColAttId = Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID"));
            } else {
                sortColAttId = 1;

            }
            deletedUsers.put("SORT_COLUMN_ATTRIB_ID", sortColAttId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedUsers;
    }

    /**
     * This method is used to restrict the Users
     *
     * @param request
     * @param response
     * @exception Exception
     */
    public void toRestrictUsers(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // Page changes are merged first, so the session lists read below include the ticks sent
        // with this request.
        final JSONObject responseObj = new JSONObject();
        final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            final JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
            ArrayList selectedUsersList = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
            ArrayList rejectedUsersList = (ArrayList) request.getSession().getAttribute("REJECTED_USERS");
            String domainName = requestObj.getString("DOMAIN_NAME");
            Integer reportId = Integer.parseInt(requestObj.getString("REPORT_ID"));

            // For report 305, select-all removes every unowned license except the rejected users.
            // Otherwise only the selected names are removed, matched on NAME and DOMAINNAME in
            // AaaLogin.
            if (reportId == 305) {
                if (requestObj.optBoolean("SELECT_ALL")) {
                    RestrictUsersHandler.deleteAllUnOwnedLicenses(rejectedUsersList, domainName);
                } else {
                    RestrictUsersHandler.deleteSelectedUsers(selectedUsersList, domainName, "AaaLogin", "NAME", "DOMAINNAME");
                }
            } else {
                // For other reports, select-all rebuilds the selection from the stored result of
                // the given GENERATION_ID, minus the rejected users. Restriction is skipped when
                // the list ends up empty.
                if (requestObj.optBoolean("SELECT_ALL")) {
                    Hashtable reportParams = new Hashtable();
                    reportParams.put("REPORT_GENERATION_ID", Long.parseLong(requestObj.getString("GENERATION_ID")));
                    reportParams.put("REJECTED_USERS_LIST", rejectedUsersList);
                    selectedUsersList = RestrictUsersHandler.getGeneratedUsers(reportParams);
                }

                if (selectedUsersList.size() != 0) {
                    RestrictUsersHandler.addUserToRestrict(selectedUsersList, domainName, reportId);
                }
            }

            // Success is reported only when no step above threw. Otherwise the catch reports
            // failure instead.
            responseObj.put("sSTATUS", rb.getString("adssp.admin.restrict_users.restrict_users_success"));

        } catch (final Exception e) {
            responseObj.put("eSTATUS", rb.getString("adssp.admin.restrict_users.restrict_users_fail"));
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Adds the fields every listing response shares. Any exception stops the additions at that
     * point without telling the caller, so later keys may be missing.
     */
    public void setResponseObj(final HttpServletRequest request, final JSONObject requestObj, final JSONObject responseObj) {

        try {
            final HttpSession session = request.getSession();
            // The alert shows unless the session has explicitly stored false, which
            // removeAlertInfo does.
            responseObj.put("SHOW_ALERT_INFO", (session.getAttribute("SHOW_ALERT_INFO") == null) || (Boolean) session.getAttribute("SHOW_ALERT_INFO"));
            responseObj.put("LICENSE_INFO", LicenseUtil.getLicenseInfo());
            JSONArray configuredDomains = DomainHandler.getDomainListObject();
            responseObj.put("CONFIGURED_DOMAINS", configuredDomains);
            // SELECTED_OUS follows the request's own report id, while SELECTED_DOMAIN_OUS is
            // always looked up for report 306.
            responseObj.put("SELECTED_OUS", RestrictUsersHandler.setSelectedOus(requestObj.getLong("LOGIN_ID"), requestObj.getInt("REPORT_ID"), configuredDomains));
            responseObj.put("SELECTED_DOMAIN_OUS", ReportHandler.getReportDomainOus(306, configuredDomains));
            // Paging defaults are the first 25 rows: index 0, range 25, rows 1 to 25.
            responseObj.put("FROM_INDEX", requestObj.optInt("FROM_INDEX", 0));
            responseObj.put("RANGE", requestObj.optInt("RANGE", 25));
            responseObj.put("START_COUNT", requestObj.optString("START_COUNT", "1"));
            responseObj.put("END_COUNT", requestObj.optString("END_COUNT", "25"));
            // With no search in the request, the value is null, and org.json's put then drops the
            // key instead of storing it.
            responseObj.put("SEARCH_CRITERIA", requestObj.optString("SEARCH_CRITERIA", null));
            responseObj.put("IS_ASCENDING", requestObj.optBoolean("IS_ASCENDING", true));
            responseObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
            Properties mailProps = ServerUtil.getMailServerSettings();
            responseObj.put("STORAGE_PATH", FileUtil.getFolderPath("audit-data"));
            responseObj.put("ADMIN_MAIL_ID", mailProps.get("ADMIN_MAIL_ID"));
            // Must come before the next line, which reads SELECTED_USERS_COUNT back when no search
            // is active.
            responseObj.put("SELECTED_USERS_COUNT", getSelectedObjCount(request, responseObj));
            responseObj.put("CURRENT_VIEW_SELECTED_USERS_COUNT", getCurrentViewSelectedObjCount(request, responseObj, requestObj));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To get computer list
     *
     * @param request, response
     */
    public void getComputerList(final HttpServletRequest request, final HttpServletResponse response) {
        // INIT empties the session computer lists before the page's choices are merged, so a fresh
        // dialog starts with nothing selected. A request without ACTION fails at getString and
        // gets an empty object.
        JSONObject responseObj = new JSONObject();
        try {
            final JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            if ("INIT".equals(requestObj.getString("ACTION"))) {
                request.getSession().setAttribute("REJECTED_COMPUTERS", new ArrayList());
                request.getSession().setAttribute("SELECTED_COMPUTERS", new ArrayList());
            }
            RestrictUsersHandler.checkAndSetSelectedComputers(request, requestObj);
            responseObj = RestrictUsersHandler.getComputerList(request, requestObj);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void exportReport(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            final String reportIdStr = requestObj.getString("REPORT_ID");
            final String fileFormat = requestObj.getString("REPORT_TYPE");
            String domainName = requestObj.getString("DOMAIN_NAME");
            // The restricted-users report is exported by ReportExporter. Other reports are
            // exported through the listener stored in the session by an earlier generation.
            if (RestrictUsersHandler.RESTRICTED_USER_REP_ID.toString().equals(reportIdStr)) {
                ReportExporter.getInstance().generateReport(request, response, reportIdStr, fileFormat, requestObj);
            } else {
                HttpSession session = request.getSession();
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                Integer reportId = Integer.parseInt(reportIdStr);

                HashMap inputParams = new HashMap();
                JSONObject exportSettings;
                AbstractListener listener = (AbstractListener) session.getAttribute("REPORT_LISTENER");
                if ((reportId != null)) {
                    exportSettings = new JSONObject();
                    exportSettings = ReportExportUtil.getExportSettings(fileFormat, reportId);

                    inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
                    inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));

                    inputParams.put("reportType", fileFormat);
                    // The date is stamped in the custom format derived from the request.
                    inputParams.put("date", ((SimpleDateFormat) TimeZoneUtil.getCustomDateFormat(requestObj).get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
                    String exsDescription = exportSettings.getString("EXS_DESCRIPTION");

                    // The raw description key is stored first and then replaced by its localized
                    // text whenever the bundle returns one.
                    inputParams.put("EXS_DESCRIPTION", exsDescription);
                    if((rb.getString(exsDescription)) != null)
                    {
                        inputParams.put("EXS_DESCRIPTION",rb.getString(exsDescription));
                    }
                }
                ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                DataObject obj = ReportHandler.getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                // The export file is named after the localized report name joined to the domain
                // with an underscore.
                String reportName = rb.getString((String) r.get("REPORT_NAME")) + "_" + domainName;

                request.setAttribute("reportFileName", reportName);
                String reportFileName = (String) r.get("REPORT_FILE_NAME");
                String basepath = request.getSession().getServletContext().getRealPath("/");
                // The template path is built under the web application's real root as
                // resources/jasperreports/jrxml followed by the report's file name.
                reportFileName = basepath + "resources" + File.separator + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
                listener.exportReport(reportFileName, fileFormat, attributelist, inputParams, request, response, "true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the report's listener from the CLASS_NAME column of its ADSMReports row, using the
     * no-argument constructor, then initializes it with the request and that row. REPORT_ID is
     * read from the raw request parameters. Any failure is printed and null is returned.
     */
    public AbstractListener initializeListener(HttpServletRequest request) throws Exception {
        AbstractListener listener = null;
        DataObject dO = null;
        try {
            Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
            dO = ReportHandler.getReportDetails(reportId);
            Row row = dO.getFirstRow("ADSMReports");
            String className = (String) row.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            listener = (AbstractListener) classToInvoke.newInstance();
            listener.init(request, row);
        } catch (Exception e) {
            e.printStackTrace();
            listener = null;
        }
        return listener;
    }

    /**
     * Sets SHOW_ALERT_INFO to false for the rest of the session, so setResponseObj reports the
     * alert as hidden from then on. The reply is an empty JSON object.
     */
    public void removeAlertInfo(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject responseObj = new JSONObject();
        ResourceBundleMgr.getInstance().getBundle(request);
        try {
            final HttpSession session = request.getSession();
            session.setAttribute("SHOW_ALERT_INFO", false);

        } catch (final Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Gets the schedulers for restricting users
     *
     * @param request
     * @param response
     */
    public void getRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The schedules for this login are decorated in place with display fields before they
            // are returned.
            JSONArray schedulerProps = RestrictUsersSchedulerHandler.getSchedulersProps(loginId);
            setAvailableList(request, schedulerProps);
            responseObj.put("RESTRICT_SCHEDULE_DETAILS", schedulerProps);
            responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
            responseObj.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Edit loads the saved schedule and refreshes its OU and computer choices. Any other action
     * starts from an empty object.
     */
    public void createRestrictScheduler(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            String action = request.getParameter("ACTION");
            JSONObject restrictionSchedulerDetails = new JSONObject();
            if ("edit".equalsIgnoreCase(action)) {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.valueOf(Long.parseLong(request.getParameter("SCHEDULE_ID"))) : null;
                restrictionSchedulerDetails = RestrictUsersSchedulerHandler.getSchedulerProps(scheduleId, loginId);

                RestrictUsersHandler.updateSelectedOUs(restrictionSchedulerDetails);
                RestrictUsersHandler.updateSelectedComputers(restrictionSchedulerDetails);

            }

            // Default mail and attachment settings are filled in only when no MAIL_SUBJECT exists,
            // as for a new schedule. The subject and content are resource keys, not text.
            if (!restrictionSchedulerDetails.has("MAIL_SUBJECT")) {
                restrictionSchedulerDetails.put("MAIL_SUBJECT", "adssp.admin.license_mgmt.restrict_user.sch_mail_settings_sub");
                restrictionSchedulerDetails.put("MAIL_CONTENT", "adssp.admin.license_mgmt.restrict_user.sch_mail_settings_msg_html");
                restrictionSchedulerDetails.put("ADMIN_MAIL_PRIORITY", "Medium");
                restrictionSchedulerDetails.put("FILE_FORMAT", "HTML");
                restrictionSchedulerDetails.put("ATTACHMENT_TYPE", "FILE");
                restrictionSchedulerDetails.put("STORAGE_PATH", FileUtil.getFolderPath("audit-data"));
            }
            responseObj.put("SCHEDULER_PROPS", restrictionSchedulerDetails);
            Boolean isMailConfigured = MailHandler.isMailConfigured();
            responseObj.put("IS_MAIL_CONFIGURED", isMailConfigured);
            // The admin address is sent only when mail is configured. Otherwise it is an empty
            // string.
            responseObj.put("EMAIL_ID", isMailConfigured ? ServerUtil.getMailServerSettings().get("ADMIN_MAIL_ID") : "");
        } catch (final Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void deleteRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession localHttpSession = request.getSession();
            Long loginId = (Long) localHttpSession.getAttribute("ADMP_SESSION_LOGIN_ID");
            // A missing SCHEDULE_ID becomes null, and the handler receives it as is.
            Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.valueOf(Long.parseLong(request.getParameter("SCHEDULE_ID"))) : null;
            boolean isDeleted = RestrictUsersSchedulerHandler.deleteScheduler(scheduleId, loginId);
            // Status values here are resource keys for the client to translate. The schedule list
            // is reloaded whether or not the delete succeeded.
            if (isDeleted) {
                responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
            } else {
                responseObj.put("eSTATUS", "adssp.scheduler.common.del_sch_no_privilege");
            }
            JSONArray schedulerProps = RestrictUsersSchedulerHandler.getSchedulersProps(loginId);
            setAvailableList(request, schedulerProps);
            responseObj.put("RESTRICT_SCHEDULE_DETAILS", schedulerProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void enableDisableRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // A non-numeric SCHEDULE_ID throws here and produces the update_failed status.
            Long scheduleId = (request.getParameter("SCHEDULE_ID") != null) ? Long.valueOf(request.getParameter("SCHEDULE_ID")) : null;
            SchedulerHandler.getInstance();
            SchedulerHandler.enableDisable(scheduleId);
            responseObj.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
            JSONArray schedulerProps = RestrictUsersSchedulerHandler.getSchedulersProps(loginId);
            setAvailableList(request, schedulerProps);
            responseObj.put("RESTRICT_SCHEDULE_DETAILS", schedulerProps);
        } catch (Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.update_failed");
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void saveRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            requestObj.put("LOGIN_ID", loginId);
            // SCHEDULE_ID is required. A value of 0 marks a new schedule, and the success message
            // below depends on it.
            Long scheduleId = Long.parseLong(requestObj.getString("SCHEDULE_ID"));
            String scheduleName = requestObj.getString("SCHEDULE_NAME");
            // A duplicate name stops the save and reports the name as already in use.
            if (SchedulerHandler.isSchedulerNameExist(scheduleId, scheduleName)) {
                responseObj.put("eSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_exists");
            } else {
                RestrictUsersSchedulerHandler.setSchedulerProps(request, requestObj);
                if (scheduleId == 0) {
                    responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_created");
                } else {
                    responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_updated");
                }
            }

        } catch (Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void setUnrestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            ResourceBundleMgr.getInstance().getBundle(request);
            String domainName = request.getParameter("DOMAIN_NAME");

            // Bit flags: 1 account enabled, 2 smart card users, 4 account expiry changed, 8 user logged in
            Long flag = 0l;
            // For example, ACCOUNT_ENABLED and USER_LOGGED_IN both set to "true" give 1 + 8 = 9.
            flag += "true".equalsIgnoreCase(request.getParameter("ACCOUNT_ENABLED")) ? 1L : 0L;
            flag += "true".equalsIgnoreCase(request.getParameter("SMART_CARD_USERS")) ? 2L : 0L;
            flag += "true".equalsIgnoreCase(request.getParameter("ACCOUNT_EXPIRY_CHANGED")) ? 4L : 0L;
            flag += "true".equalsIgnoreCase(request.getParameter("USER_LOGGED_IN")) ? 8L : 0L;

            // When NO_OF_DAYS is absent, the default is 7.
            Long noOfDays = request.getParameter("NO_OF_DAYS") != null ? Long.parseLong(request.getParameter("NO_OF_DAYS")) : 7l;

            RestrictUsersHandler.setUnrestrictDetails(domainName, flag, noOfDays);

            // The settings are read back after saving, so the response shows what was stored.
            JSONObject unrestrictionSettings = RestrictUsersHandler.getUnrestrictDetails(domainName);
            responseObj.put("UNRESTRICT_SCHEDULE_DETAILS", unrestrictionSettings);
            responseObj.put("sSTATUS", "adssp.common.text.success_update");

        } catch (Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.update_failed");
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Gets the unrestrict scheduler details of a domain
     *
     * @param request
     * @param response
     */
    public void getUnrestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            String domainName = request.getParameter("DOMAIN_NAME");

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String defaultDomainName = DomainHandler.getDefaultDomain(loginId);

            // When no domain is requested, the login's default domain is used.
            domainName = domainName != null ? domainName : defaultDomainName;

            JSONObject unrestrictionSettings = RestrictUsersHandler.getUnrestrictDetails(domainName);
            responseObj.put("UNRESTRICT_SCHEDULE_DETAILS", unrestrictionSettings);
            responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
            responseObj.put("SELECTED_DOMAIN", domainName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike the other handlers, this one writes the body with setResponseText.
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObj.toString());
    }

    /**
     * Changes each schedule object in place, adding display fields. The loop sits inside one try
     * block, so the first entry that throws leaves it and every later entry undecorated. An entry
     * without inputParams gets an empty object, so the NOTIFY_ADMIN lookup throws for it.
     */
    private static void setAvailableList(HttpServletRequest request, JSONArray paramJSONArray) {
        try {
            for (int i = 0; i < paramJSONArray.length(); i++) {
                JSONObject props = (JSONObject) paramJSONArray.get(i);
                JSONObject inputParams = props.has("inputParams") ? (JSONObject) props.get("inputParams") : new JSONObject();
                String desciption = props.getString("DESCRIPTION");
                // An empty description is shown as "-".
                props.put("DESCRIPTION", !desciption.equals("") ? desciption : "-");
                String domNames = "";
                JSONArray schDs = (JSONArray) props.get("SCHEDULED_DOMAINS");
                int j = schDs.length();
                if (j > 0) {
                    domNames = "";
                    for (int k = 0; k < j; k++) {
                        // The first domain is taken alone and each later one is prefixed with ",
                        // ". For example, ["a","b"] gives "a, b". No domains give an empty string.
                        domNames = domNames + (!domNames.equals("") ? ", " + (String) schDs.get(k) : (String) schDs.get(k));
                    }
                }

                JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
                JSONObject reportNames = com.calvodex.adssp.server.scheduler.SchedulerUtil.getReportNames(reportIds);

                props.put("SCHEDULED_REPORT_NAME", reportNames);

                Boolean nAdmin = inputParams.getBoolean("NOTIFY_ADMIN");
                // The email address is shown only when the admin is notified. Otherwise it is "-".
                String adMail = nAdmin ? props.optString("EMAIL_ID") : "-";
                JSONObject map = new JSONObject();
                map.put("TIME_OF_DAY", props.optLong("TIME_OF_DAY"));
                map.put("SCHEDULE_TYPE", props.optString("SCHEDULE_TYPE"));
                map.put("DAY_OF_WEEK", props.optInt("DAY_OF_WEEK"));
                map.put("DATE_OF_MONTH", props.optInt("DATE_OF_MONTH"));
                // When minutes of the hour are stored, both minutes and time of day come from
                // inputParams as strings, overriding the TIME_OF_DAY taken from props.
                if (inputParams.opt("MINS_OF_HOUR") != null) {

                    map.put("MINS_OF_HOUR", Long.parseLong((String) inputParams.get("MINS_OF_HOUR")));
                    map.put("TIME_OF_DAY", Long.parseLong((String) inputParams.get("TIME_OF_DAY")));
                }
                props.put("DOMAIN_NAMES", domNames);
                props.put("SCHEDULER_FREQUENCY", com.calvodex.adssp.server.scheduler.SchedulerUtil.getScheduledTimeFormat(request, map));
                props.put("EMAIL_ADDRESS", adMail);
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * In select-all mode the count is the total minus the rejected users. For example, TOTAL_COUNT
     * 100 with 4 rejected gives 96. Otherwise it is the size of the selected list. The total falls
     * back to RESULT_USERS_COUNT when TOTAL_COUNT is absent, and a missing list counts as 0.
     */
    private static int getSelectedObjCount(HttpServletRequest request, JSONObject responseObj) {
        int selectedObjCount = 0;
        try {
            int totalCount = (request.getSession().getAttribute("TOTAL_COUNT") != null) ? (Integer) request.getSession().getAttribute("TOTAL_COUNT") : responseObj.getInt("RESULT_USERS_COUNT");
            if (responseObj.optBoolean("SELECT_ALL", false)) {
                selectedObjCount = totalCount - (request.getSession().getAttribute("REJECTED_USERS") != null ? ((ArrayList) request.getSession().getAttribute("REJECTED_USERS")).size() : 0);
            } else {
                selectedObjCount = (request.getSession().getAttribute("SELECTED_USERS") != null) ? ((ArrayList) request.getSession().getAttribute("SELECTED_USERS")).size() : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedObjCount;
    }

    /**
     * Counts the selected users within the current search view. Without a search it reuses
     * SELECTED_USERS_COUNT. With a search, SEARCH_VIEW_OBJECTS must be present, because getString
     * throws otherwise and the count stays 0.
     */
    private static int getCurrentViewSelectedObjCount(HttpServletRequest request, JSONObject responseObj, JSONObject requestObj) {
        int selectedObjCount = 0;
        try {
            if (!requestObj.optString("SEARCH_CRITERIA", "").equals("")) {
                String searchViewObjects = requestObj.getString("SEARCH_VIEW_OBJECTS");
                ArrayList searchViewObjList = new ArrayList();
                if ((searchViewObjects != null) && !"".equals(searchViewObjects)) {
                    // StringTokenizer skips empty tokens, so the trailing comma added when the
                    // string was built yields no empty entry.
                    StringTokenizer token = new StringTokenizer(searchViewObjects, ",");
                    while (token.hasMoreTokens()) {
                        String object = (String) token.nextElement();
                        searchViewObjList.add(object);
                    }
                }
                if (searchViewObjList.size() > 0) {
                    // Normal mode counts the view members that are in the selected list.
                    // Select-all counts those missing from the rejected list. For example, view
                    // g1,g2,g3 in select-all mode with g2 rejected gives 2.
                    if (!responseObj.optBoolean("SELECT_ALL", false)) {
                        ArrayList selectedUsers = (request.getSession().getAttribute("SELECTED_USERS") != null) ? (ArrayList) request.getSession().getAttribute("SELECTED_USERS") : new ArrayList();
                        for (int i = 0; i < searchViewObjList.size(); i++) {
                            if (selectedUsers.contains(searchViewObjList.get(i))) {
                                selectedObjCount++;
                            }
                        }
                    } else {
                        ArrayList rejectedUsers = (request.getSession().getAttribute("REJECTED_USERS") != null) ? (ArrayList) request.getSession().getAttribute("REJECTED_USERS") : new ArrayList();
                        for (int i = 0; i < searchViewObjList.size(); i++) {
                            if (!rejectedUsers.contains(searchViewObjList.get(i))) {
                                selectedObjCount++;
                            }
                        }
                    }
                }
            } else {
                selectedObjCount = (Integer) responseObj.get("SELECTED_USERS_COUNT");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedObjCount;
    }

    /**
     * Tells whether the logged-on technician appears in a generation's results, narrowed by the
     * active search when there is one, so that the answer matches the view the user sees. Any
     * failure, or a query returning no row, gives false.
     */
    public static boolean checkIsTechnicianInReportResult(HttpServletRequest request, JSONObject requestObj, Long generationId) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            Hashtable userHash = ADMPUserHandler.getUser(loginId);
            String technicianName = (String) userHash.get("NAME");
            String technicianDomainName = (String) userHash.get("DOMAIN_NAME");

            Integer reportId = Integer.parseInt(requestObj.getString("REPORT_ID"));

            // The technician's GUID is looked up in their own domain from the user record.
            String objectGuid = UserUtil.getUserObjectGUIDFromName(technicianName, technicianDomainName);
            Criteria searchCrit = null;

            if (!"".equals(requestObj.optString("SEARCH_CRITERIA"))) {
                ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                AbstractListener listener = (AbstractListener) request.getSession().getAttribute("REPORT_LISTENER");
                // The listener stored in the session builds the column search criteria. It is
                // needed only when a search is active.
                searchCrit = listener.getColumnSearchCriteria(request, requestObj, attributelist, new ArrayList());
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMUserReportResult"));
            Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            // The general-details table is joined in, so the search criteria can refer to its
            // columns as well.
            Join join = new Join(Table.getTable("ADSMUserReportResult"), Table.getTable("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
            sq.addJoin(join);

            // The query is filtered on the generation id and the technician's GUID, with the
            // search criteria added with AND when present.
            Criteria crit = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("ADSMUserReportResult", "OBJECT_GUID"), objectGuid, 0, false));
            if (searchCrit != null) {
                crit = crit.and(searchCrit);
            }
            sq.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            // The single count row yields true for any count above zero. The finally block closes
            // the data set and then the connection, even when the method returns from here.
            if (dataSet.next()) {
                return (Integer) dataSet.getValue(1) > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
        }
        return false;
    }

}
