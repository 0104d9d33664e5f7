/*
 * Serves a logon-agent install screen: it lists a domain's computers page by page, keeps the
 * admin's chosen computer GUIDs in the HTTP session, imports computers from a one-column CSV, and
 * starts, stops and reports a background install run. Selection state lives in the session
 * attribute GINA_SELECTED_COMPUTERS, which getComputerDetails and installAgent both update through
 * processComputerSelection. A started run is kept as the session's GINA_LISTENER, and
 * ServerThreadPool is checked for any running sessions before a new run can start. CSV import
 * leaves GINA_IMPORTED_COMPUTERS and GINA_INVALID_COMPUTERS in the session, and getComputerDetails
 * and getInvalidComputerList read them later.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.DNSIPCache;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.installer.LogonAgentInstallationListener;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogonAgentInstallationServlet {

    private static Logger logger = Logger.getLogger(LogonAgentInstallationServlet.class.getName());
    /**
     * Declared volatile so the double-checked locking in getInstance gives other threads a fully
     * built instance.
     */
    private static volatile LogonAgentInstallationServlet instance = null;

    /**
     * The first null check skips the lock once the instance exists, and the second stops two
     * threads that both saw null from each creating one.
     */
    public static LogonAgentInstallationServlet getInstance() {
    	if (instance == null) {
    		synchronized (LogonAgentInstallationServlet.class) {
    			if (instance == null) {
    				instance = new LogonAgentInstallationServlet();
				}
			}
		}
    	return instance;
    }
    
    /**
     * Looks up the CSV-named computers in the domain's computer table and returns their rows as
     * JSON. validNameList and validGUIDList are output lists that the caller passes in and this
     * method appends to. If the query fails, the error is printed and whatever was collected so
     * far is returned, so the lists may be empty or partly filled.
     */
    public static JSONArray processComputersList(String domainName, String installWith, List<String> allComputers, List<String> validNameList, List<String> validGUIDList, JSONObject requestObject) {
        logger.log(Level.INFO, "Domain Name is : "+domainName);
        String tablename = DomainUtil.getDomainComputerTableName(domainName);
        // installWith is the CSV header, already limited to name or dNSHostName, compared without
        // regard to case. For example, "DNSHOSTNAME" matches on DNS_NAME and "Name" matches on
        // NAME.
        String column = installWith.equalsIgnoreCase("dNSHostName") ? "DNS_NAME" : "NAME";
        JSONArray validComputerDetails = new JSONArray();
        try {
            SelectQuery selectQuery = LogonAgentInstallationHandler.getComputersSelectQuery(tablename, "CSV_IMPORTED", requestObject);
            // Keeps only rows whose matched column is one of the CSV values, on top of whatever
            // conditions the handler's CSV_IMPORTED query already has.
            Criteria criteria = new Criteria(Column.getColumn(tablename, column),allComputers.toArray(new String[allComputers.size()]), QueryConstants.IN, false);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumns(LogonAgentInstallationHandler.getSortColumns(tablename, requestObject));

            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator iterator = dataObject.getRows(tablename);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                JSONObject computerDetail = DBUtil.getAsJSON(r);
                LogonAgentInstallationHandler.setOSVersion(computerDetail);
                validComputerDetails.put(computerDetail);

                // The GUIDs collected here are what importComputersFromCSV stores in the session
                // as the imported set.
                validGUIDList.add(computerDetail.optString("OBJECT_GUID"));
                // This holds the column the query matched, lowercased. The CSV import compares
                // lowercased entries against this list.
                validNameList.add(computerDetail.optString(column).toLowerCase());
            }
        } catch (Exception e) {
            // The exception is only printed, so the caller cannot tell a failed query from a CSV
            // that matched nothing.
            e.printStackTrace();
        }
        return validComputerDetails;
    }

    /**
     * Starts an install run for the computers selected in this session. First it applies the
     * request's select and unselect changes to the session list, then it resolves those GUIDs to
     * computer rows, then it starts a listener unless any run is already active. The response is
     * always written in finally, with eSTATUS on failure.
     */
    public static void installAgent(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try {

            CommonUtil.parseRequest(request, requestObject);
            // Passing null for computerDetails means only the session list is updated; no rows are
            // marked.
            processComputerSelection(request.getSession(), requestObject, null);
            // getString throws when ACTION is missing, and the catch block then reports that
            // message as eSTATUS.
            String action = requestObject.getString("ACTION");

            // This is the same list object that processComputerSelection just edited, so it
            // already includes this request's changes.
            List<String> selectedComputers = (List<String>) request.getSession().getAttribute("GINA_SELECTED_COMPUTERS");
            if (selectedComputers != null && !selectedComputers.isEmpty()) {
                // The handler is given the chosen GUIDs through the request object, and the final
                // true argument is passed with them.
                requestObject.put("SELECTED_GUIDS", selectedComputers);
                String domainName = requestObject.getString("DOMAIN_NAME");
                String computersType = requestObject.getString("COMPUTERS_TYPE");
                JSONArray computerDetails = LogonAgentInstallationHandler.getComputers(domainName, computersType, requestObject, true);

                ArrayList computers = new ArrayList();
                for (int i = 0; i < computerDetails.length(); i++) {
                    JSONObject computerDetail = computerDetails.getJSONObject(i);

                    Properties proSelComp = new Properties();
                    proSelComp.setProperty("sAMAccountName", computerDetail.getString("NAME"));
                    proSelComp.setProperty("distinguishedName", computerDetail.optString("DN_STRING"));
                    proSelComp.setProperty("objectGUID", computerDetail.optString("OBJECT_GUID"));

                    // The IP comes only from the DNS/IP cache by computer name. When the cache has
                    // no entry, computerIP is left unset instead of being resolved here.
                    String ipAddr = DNSIPCache.getInstance().getIPFromCache(computerDetail.getString("NAME"));
                    if (ipAddr != null) {
                        proSelComp.setProperty("computerIP", ipAddr);
                    }
                    // optString gives an empty string when DNS_NAME is absent, so dNSHostName is
                    // set only for a non-empty value and getString cannot throw here.
                    if (!computerDetail.optString("DNS_NAME").isEmpty()) {
                        proSelComp.setProperty("dNSHostName", computerDetail.getString("DNS_NAME"));
                    }
                    proSelComp.setProperty("domainName", domainName);
                    proSelComp.setProperty("installAction", action);
                    if (computerDetail.has("OS")) {
                        proSelComp.setProperty("os", computerDetail.getString("OS"));
                    }
                    if (computerDetail.has("OS_VERSION")) {
                        proSelComp.setProperty("osVersion", computerDetail.getString("OS_VERSION"));
                    }
                    computers.add(proSelComp);
                }

                if (!computers.isEmpty()) {
                    Long loginId = AuthUtil.getUserCredential().getLoginId();
                    ServerThreadPool threadPool = ServerThreadPool.getInstance();
                    // Any running session at all blocks a new run. The inner test only decides
                    // which "try again" message is shown.
                    if (threadPool.hasSessions()) {
                        // A run owned by this session is described with the action of its own
                        // stored listener, not the action just requested.
                        if (threadPool.isRunning(request.getSession().getId())) {
                        	LogonAgentInstallationListener listener = (LogonAgentInstallationListener) request.getSession().getAttribute("GINA_LISTENER");
                        	logger.log(Level.INFO, "ServerThreadPool is running in this session");
                            responseObject.put("eSTATUS", MessageFormat.format(ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.admin.policies.gina_install.text_tryagain"), listener.getInstallAction()));
                        } else {
                        	// IS_ANOTHER_SESSION_AVAILABLE lets the client tell this case apart
                        	// from a run that belongs to the same session.
                        	logger.log(Level.INFO, "ServerThreadPool is running in another session or in scheduler");
                            responseObject.put("eSTATUS", MessageFormat.format(ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.admin.policies.gina_install_uninstall.text_tryagain"), action));
                            responseObject.put("IS_ANOTHER_SESSION_AVAILABLE", true);
                        }
                    }
                    else {
                        LogonAgentInstallationListener listener = new LogonAgentInstallationListener();
                        // The generation id from recording this action in the agent audit log is
                        // stored on the listener before it starts.
                        listener.setGenerationId(GinaUtil.addToAgentAuditActions(loginId, action.toLowerCase()));
                        listener.start(request.getSession().getId(), computers, domainName, AgentSchedulerHandler.getCustomProps().getString("INSTALL_WITH"), action);
                        request.getSession().setAttribute("GINA_LISTENER", listener);
                        // Replacing the selection with a new empty list means the next screen
                        // starts with nothing selected. The computers already handed to the
                        // listener are not affected.
                        request.getSession().setAttribute("GINA_SELECTED_COMPUTERS", new ArrayList<String>());
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The exception message itself becomes eSTATUS, so a missing ACTION or DOMAIN_NAME
            // reaches the client as the JSON library's error text.
            responseObject.put("eSTATUS", e.getMessage());
        } finally {
            // The response is always written, even after an exception, with eSTATUS on failure.
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
        }
    }
    
    /**
     * Keeps the session's selected-GUID list in step with the request and returns its size, or 0
     * if anything throws. The list is changed in place, so it is stored in the session again only
     * when a new one is created.
     */
    public static int processComputerSelection(HttpSession session, JSONObject requestObject, JSONArray computerDetails) {
        try {
            List<String> persistedList = (List<String>) session.getAttribute("GINA_SELECTED_COMPUTERS");
            // init=true throws away the earlier selection, for example when the screen is opened
            // fresh.
            if (persistedList == null || requestObject.optBoolean("init")) {
                persistedList = new ArrayList<String>();
                session.setAttribute("GINA_SELECTED_COMPUTERS", persistedList);
            }
            // Removals run before additions, so a GUID found in both lists ends up selected. For
            // example, with [a,b] stored, UNSELECTED ["b"] and SELECTED ["b","c"], the list goes
            // [a] then [a,b,c], and 3 is returned.
            if (requestObject.has("UNSELECTED_COMPUTERS")) {
                persistedList.removeAll(CommonUtil.jsonArrayToArrayList(new JSONArray(requestObject.getString("UNSELECTED_COMPUTERS"))));
            }
            // The contains check keeps the list free of duplicates when the same GUID is selected
            // again on another page.
            if (requestObject.has("SELECTED_COMPUTERS")) {
                JSONArray selectedComputersFromRequest = new JSONArray(requestObject.optString("SELECTED_COMPUTERS"));
                for (int i = 0; i < selectedComputersFromRequest.length(); i++) {
                    String selectedComputer = selectedComputersFromRequest.optString(i);
                    if (!persistedList.contains(selectedComputer)) {
                        persistedList.add(selectedComputer);
                    }
                }
            }
            // Marks each displayed row by its OBJECT_GUID, so selections made on other pages still
            // show as checked when the admin returns to them.
            if (computerDetails != null) {
                for (int i = 0; i < computerDetails.length(); i++) {
                    JSONObject computerDetail = computerDetails.getJSONObject(i);
                    computerDetail.put("IS_SELECTED", persistedList.contains(computerDetail.optString("OBJECT_GUID")));
                }
            }

            return persistedList.size();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return 0;
    }
    

    /**
     * Builds the DOMAINS list with each domain's OU choice taken from the DOMAIN_VS_OUS JSON
     * string. It also puts the current domain's OU DNs into requestObject as SELECTED_OUS, where
     * later handler calls in the same request can read them.
     */
    public void setDomainsAndOUs(HttpSession session, String domainName, JSONObject requestObject, JSONObject responseObject) {
        try {
            JSONObject domainVsOUs = new JSONObject();
            if (requestObject.has("DOMAIN_VS_OUS")) {
                domainVsOUs = new JSONObject(requestObject.optString("DOMAIN_VS_OUS"));
            }
            // SELECTED_OUS is set only for the current domain, and only when that domain lists at
            // least one OU. Otherwise the key is left unset.
            if (domainVsOUs.length() > 0 && domainVsOUs.has(domainName)) {
                JSONArray ousArray = domainVsOUs.getJSONObject(domainName).optJSONArray("OUS_ARRAY");
                if(ousArray != null && ousArray.length() > 0) {
                    List<String> ousDN = new ArrayList<>();
                    for (int i=0; i<ousArray.length(); i++) ousDN.add(ousArray.getJSONObject(i).getString("DISTINGUISHED_NAME"));
                    requestObject.put("SELECTED_OUS", ousDN);
                }
            }
            JSONArray domains = DomainHandler.getDomainListObject();
            for (int i = 0; i < domains.length(); i++) {
                JSONObject domain = domains.getJSONObject(i);
                JSONObject ouDetails;
                JSONArray ousArray;
                // A domain named in DOMAIN_VS_OUS keeps the client's object as it is. getJSONArray
                // throws if its OUS_ARRAY is missing, and the catch block then leaves DOMAINS out
                // of the response.
                if (domainVsOUs.has(domain.getString("DOMAIN_NAME"))) {
                    ouDetails = domainVsOUs.getJSONObject(domain.getString("DOMAIN_NAME"));
                    ousArray = ouDetails.getJSONArray("OUS_ARRAY");
                } else {
                    // A domain the client did not mention is treated as having every OU selected,
                    // with an empty OU array.
                    ouDetails = new JSONObject();
                    ousArray = new JSONArray();
                    ouDetails.put("IS_ALL_OU_SELECTED", true);
                }
                ouDetails.put("OUS_ARRAY", ousArray);
                domain.put("OU_DETAILS", ouDetails);
            }
            responseObject.put("DOMAINS", domains);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Builds the whole install screen: license flag, domain and OU choices, a page of computers
     * with selection marks, or the state of a running process, plus agent, export, mail and
     * storage settings. Because the response is written in finally, an early return or an
     * exception still sends whatever was set so far.
     */
    public void getComputerDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // IS_MODULE_LICENSED is only ever set to true. When the module is unlicensed, the key
            // is left out, and isModuleLicensed gets responseObject itself to write into.
            if (LicenseUtil.isModuleLicensed("WinLogonExtension", responseObject, ResourceBundleMgr.getInstance().getBundle(requestObject))) {
                responseObject.put("IS_MODULE_LICENSED", true);
            }            
            // A requested domain that is not in this login's allowed list is cleared, so the
            // default domain is used instead.
            String domainName = requestObject.optString("DOMAIN_NAME", "");
            if (!"".equals(domainName)) {
                ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(AuthUtil.getUserCredential().getLoginId());
                if (!allowedDomainList.contains(domainName)) {
                    domainName = "";
                }
            }

            if ("".equals(domainName)) {
                domainName = DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId());
            }

            setDomainsAndOUs(request.getSession(), domainName, requestObject, responseObject);

            // The type is uppercased before checking, so "new" and "NEW" are the same. An unknown
            // type returns at once, and the response then has only the license flag and DOMAINS.
            String computersType = requestObject.optString("COMPUTERS_TYPE", "NEW").toUpperCase();
            if(!LogonAgentInstallationHandler.COMPUTERS_TYPE.contains(computersType))
                return;
            
            // Imported CSV results stay in the session only while the CSV_IMPORTED view is used.
            // Any other type removes both the imported and the invalid lists.
            if(computersType.equals("CSV_IMPORTED")){
                responseObject.put("importFromCSV",true);
            }else{
                responseObject.put("importFromCSV",false);
                request.getSession().removeAttribute("GINA_IMPORTED_COMPUTERS");
                request.getSession().removeAttribute("GINA_INVALID_COMPUTERS");                
            }
            // While this session has a run going, isProcessRunningInSession has already put
            // REPORT_DETAILS from the listener, so the database page is skipped and that data is
            // not overwritten.
            if (!isProcessRunningInSession(request.getSession(), responseObject)) {

                int totalCount = LogonAgentInstallationHandler.getComputersCount(domainName, computersType, requestObject);

                JSONObject reportDetails = new JSONObject();

                // Default paging is used only when the client sends no NAVIGATION_PARAMS.
                JSONObject navigationParams = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":25,\"PAGE_NAVIGATION\":1}");
                if (requestObject.has("NAVIGATION_PARAMS")) {
                    navigationParams = new JSONObject(requestObject.optString("NAVIGATION_PARAMS"));
                }

                // The range helper is given totalCount before START_COUNT and RECORDS_PER_PAGE are
                // read back from navigationParams for the query.
                CommonUtil.getRangeforNavData(navigationParams, totalCount);

                // With no matching computers, COMPUTER_DETAILS is never added, so optJSONArray
                // gives null below and the selection count is computed without marking any rows.
                if (totalCount > 0) {

                    requestObject.put("START_COUNT", navigationParams.optInt("START_COUNT"));
                    requestObject.put("RECORDS_PER_PAGE", navigationParams.optInt("RECORDS_PER_PAGE"));

                    JSONArray computerDetails = LogonAgentInstallationHandler.getComputers(domainName, computersType, requestObject, false);
                    
                    reportDetails.put("COMPUTER_DETAILS", computerDetails);
                    CommonUtil.setEndCntForNavData(navigationParams, computerDetails.length());
                }
                reportDetails.put("NAVIGATION_PARAMS", navigationParams);

                reportDetails.put("SORT_COLUMN", requestObject.optString("SORT_COLUMN"));
                reportDetails.put("ASCENDING", requestObject.optBoolean("ASCENDING"));
                reportDetails.put("SEARCH_STRING", requestObject.optString("SEARCH_STRING"));
                reportDetails.put("OS_FILTER", requestObject.has("OS") ? requestObject.getString("OS") : "[]");

                // This is called after the page is fetched so it can set IS_SELECTED on the rows
                // being returned, and it also applies the request's select and unselect changes.
                reportDetails.put("SELECTED_COMPUTERS_COUNT", processComputerSelection(request.getSession(), requestObject, reportDetails.optJSONArray("COMPUTER_DETAILS")));

                responseObject.put("REPORT_DETAILS", reportDetails);
            }

            responseObject.put("DOMAIN_NAME", domainName);
            responseObject.put("COMPUTERS_TYPE", computersType);
            responseObject.put("OS_TYPES", LogonAgentInstallationHandler.getOSTypes(true));

            JSONObject agentCustomProps = AgentSchedulerHandler.getCustomProps();

            responseObject.put("AGENT_VERSION_DETAILS", new JSONObject(CommonUtil.getAgentVersionDetails()));
            // SHOW_ADSSP_LINK and FORCE_REBOOT both count as enabled when absent, and as disabled
            // for any value other than "true" in any case.
            responseObject.put("AGENT_SELF_SERVICE_ENABLED", agentCustomProps.has("SHOW_ADSSP_LINK") ? "true".equalsIgnoreCase(agentCustomProps.getString("SHOW_ADSSP_LINK")) : true);
            responseObject.put("AGENT_FORCE_REBOOT", agentCustomProps.has("FORCE_REBOOT") ? "true".equalsIgnoreCase(agentCustomProps.getString("FORCE_REBOOT")) : true);
            responseObject.put("EXPORT_SETTINGS", ReportExportUtil.getExportSettings("", Integer.valueOf(401)));
            responseObject.put("ERROR_OCCURED_MACHINES_EXPORT_SETTINGS",  ReportExportUtil.getExportSettings("", Integer.valueOf(402)));
            JSONObject mailSettings = MailHandler.getMailSettings();
            String adminMail = "";
            if( mailSettings.has("ADMIN_MAIL_ID")){
                adminMail = mailSettings.getString("ADMIN_MAIL_ID");
            }
            responseObject.put("ADMIN_MAIL_ID", adminMail);
            responseObject.put("STORAGE_PATH", FileUtil.getFolderPath("audit-data"));
            responseObject.put("SUPPORTED_CHARSETS", CommonUtil.SUPPORTED_CHARSETS);
            responseObject.put("FILE_ENCODING", StandardCharsets.UTF_8.toString());
            // The count of computers in error within the selected OUs is added only for the NEW
            // view.
            if(computersType.equalsIgnoreCase("NEW"))
                responseObject.put("ERROR_COMPUTERS_COUNT_IN_SELECTED_OUS", LogonAgentInstallationHandler.getComputersCount(domainName, "ERROR", requestObject));
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        } finally {
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
        }
    }
    
    /**
     * Reads an uploaded CSV whose single header column is name or dNSHostName, matches its values
     * against the domain's computers, and keeps the matched GUIDs and the unmatched names in the
     * session. Unlike the other handlers, it writes the response as text after the try block
     * instead of in a finally.
     */
    public void importComputersFromCSV(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            File csvFile = ClientUtil.getFileFromRequest(request, "CSV_FILE");
            if (csvFile == null) {
                throw new Exception("INVALID_FILE");
            }
            // The default domain lookup runs even when DOMAIN_NAME is present, because Java
            // evaluates the fallback argument before the call.
            String domainName = requestObject.optString("DOMAIN_NAME", DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId()));
            String csvFileName = csvFile.getName();
            logger.log(Level.INFO, "CSV File Name : "+csvFileName);
            // FILE_ENCODING is required. If it is missing, getString throws and the request fails
            // with that message as eSTATUS.
            String encodingFormat = requestObject.getString("FILE_ENCODING");
            Hashtable csvHash = com.adventnet.sym.adsm.common.webclient.util.ClientUtil.getListFromCSV(csvFile,encodingFormat);

            Vector headerVector = (Vector) csvHash.get("HeaderVector");
            logger.log(Level.INFO, "Header Vector : "+headerVector);
            String headerString = headerVector.size()>0 ? headerVector.get(0).toString():"";
            // Exactly one header column is accepted. A file with extra columns, or with any header
            // other than name or dNSHostName (case ignored), is rejected with the resource key as
            // eSTATUS.
            if (headerVector.size()!=1 || (!headerString.equalsIgnoreCase("name") && !headerString.equalsIgnoreCase("dNSHostName"))) {

                logger.log(Level.INFO, "CSV File header is not match to Import Computers");
                throw new Exception("adssp.admin.policies.import_computer.mismatch_option");
            }

            ArrayList csvList = (ArrayList) csvHash.get("CsvList");
            List<String> allCSVComputers = new ArrayList<>();

            for (Object csvRow : csvList) {
                // Only the first cell of each row is used, uppercased before the lookup.
                allCSVComputers.add(((Vector) csvRow).get(0).toString().toUpperCase());
            }
            List<String> validComputerNames = new ArrayList<>();
            List<String> validComputerGUIDs = new ArrayList<>();
            List<String> invalidComputerNames = new ArrayList<>();
            
            // The returned JSON is not used. Only the two lists it fills matter here.
            processComputersList(domainName, headerString, allCSVComputers, validComputerNames, validComputerGUIDs, requestObject);
            
            // Both sides are compared in lower case, so for CSV rows "pc1" and "PC2" with only PC1
            // found, validComputerNames is ["pc1"] and "PC2" is the one invalid name.
            for(String allComputer : allCSVComputers){
                if(!validComputerNames.contains(allComputer.toLowerCase())){
                    invalidComputerNames.add(allComputer);
                }
            }
            // A file that matches nothing gets eSTATUS, and GINA_IMPORTED_COMPUTERS is left as it
            // was.
            if (validComputerNames.size() > 0) {
                request.getSession().setAttribute("GINA_IMPORTED_COMPUTERS", validComputerGUIDs);
                responseObject.put("sSTATUS", "SUCCESS");
            }else {
                responseObject.put("eSTATUS", "adssp.configuration.gina.csvimport.text_cannot_import_computers");
            }
            // A warning is added only when some computers did import. In the example above, the
            // message is formatted with 1 invalid out of 2 total.
            if(invalidComputerNames.size()>0){
                request.getSession().setAttribute("GINA_INVALID_COMPUTERS", invalidComputerNames);
                responseObject.put("INVALID_COMPUTER_COUNT", invalidComputerNames.size());
                if(validComputerNames.size() > 0){
                    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                    String alert = MessageFormat.format(rb.getString("adssp.configuration.gina.csvimport.few_computer_not_import"),invalidComputerNames.size(),allCSVComputers.size());
                    responseObject.put("wSTATUS", alert);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        // This line is outside any finally, but every exception above is caught first, so a
        // response is still written.
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }
    
    /**
     * Returns the unmatched names from the last CSV import in this session, or an empty list if
     * none are stored or getComputerDetails has cleared them.
     */
    public void getInvalidComputerList(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject responseObject = new JSONObject();
        try {
            ArrayList invalidComputer = new ArrayList();
            if((ArrayList)request.getSession().getAttribute("GINA_INVALID_COMPUTERS") != null){
                invalidComputer = (ArrayList)request.getSession().getAttribute("GINA_INVALID_COMPUTERS");
            }
            responseObject.put("GINA_INVALID_COMPUTERS", invalidComputer);
        } catch (Exception ee) {
            ee.printStackTrace();
            responseObject.put("eSTATUS", ee.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());	
    }


    /**
     * Stops only a run that both belongs to this session and has a stored listener. Otherwise the
     * response is an empty JSON object.
     */
    public void stopInstallation(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            ServerThreadPool threadPool = ServerThreadPool.getInstance();
            LogonAgentInstallationListener listener = (LogonAgentInstallationListener) request.getSession().getAttribute("GINA_LISTENER");
            // INSTALL_ACTION from the request is used only in the log message. The listener keeps
            // its own action.
            if (threadPool.isRunning(request.getSession().getId()) && listener != null) {
                logger.log(Level.INFO, "Stopping the " + requestObject.optString("INSTALL_ACTION") + " process");
                listener.stop();
                responseObject.put("sSTATUS", "adssp.common.text.success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * A polling endpoint: the response is whatever isProcessRunningInSession writes, with no
     * request parameters read.
     */
    public void getInstallationStatus(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            isProcessRunningInSession(request.getSession(), responseObject);
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Writes the session's run details into responseObject and returns whether the thread pool is
     * running work for this session id.
     */
    public boolean isProcessRunningInSession(HttpSession session, JSONObject responseObject) {
        ServerThreadPool threadPool = ServerThreadPool.getInstance();
        try {
            LogonAgentInstallationListener listener = (LogonAgentInstallationListener) session.getAttribute("GINA_LISTENER");
            JSONObject processDetails = new JSONObject();
            // PROCESS_DETAILS is always added, and stays an empty object when the session has
            // never started a run.
            responseObject.put("PROCESS_DETAILS", processDetails);
            // The listener stays in the session after its run ends, so the last run's counts and
            // computers are still reported while nothing is running.
            if (listener != null) {
            	responseObject.put("REPORT_DETAILS", new JSONObject().put("COMPUTER_DETAILS", listener.getComputersList()));
                processDetails.put("TOTAL_COUNT", listener.getComputersList().size());
                processDetails.put("INSTALLED_COUNT", listener.getInstalledCount());
                processDetails.put("INSTALL_ACTION", listener.getInstallAction());
                processDetails.put("IS_STOPPED", listener.isStopped());
            }
            // IS_PROCESS_RUNNING is set only when true. Clients must treat a missing key as not
            // running.
            if (!threadPool.isRunning(session.getId())) {
                return false;

            }
            processDetails.put("IS_PROCESS_RUNNING", true);
        } catch (Exception ee) {
            ee.printStackTrace();
            // Any error reads as "not running", which lets getComputerDetails go ahead and load
            // the computer page.
            return false;
        }
        return true;
    }
}
