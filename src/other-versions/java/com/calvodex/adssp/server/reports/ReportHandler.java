/*
 * Runs report jobs and the mail, SMS and push notices that go with them, and reads and writes the
 * tables that hold report generations and per-login OU choices. Servlet entry points
 * (getReportData, getPreviousAttempts, sendReportMail, exportReport) flatten the request into a
 * JSONObject through parseRequest, then hand it to the audit or export helpers. executeReport is
 * the scheduled path. It loads each report's listener class by reflection and runs it once per
 * domain. Then it calls mailToUser, which writes the manager-to-user map back into the same props
 * object, so the NOTIFY_MANAGER block must run after it. Finally it mails managers and the admin
 * through mailToAdmin. The only shared static state is the logger and the mail image directory.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.api.RecordWriter;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.FormatUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.ZipUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportHandler
{
    private static Logger logger = Logger.getLogger("ReportHandler");
    /**
     * Built once at class load from the server.home system property with backslash separators, and
     * passed as IMG_DIRECTORY_PATH to every admin and user mail so inline images resolve from that
     * folder.
     */
    private static final String DEFAULT_MAIL_IMAGE_STORAGE_LOCATION = System.getProperty("server.home") + "\\webapps\\adssp\\image_links";

	/**
	 * Copies every request parameter, plus the session login id and client locale, into one
	 * JSONObject through parseRequest, and returns whatever AuditReportHandler builds from it; the
	 * false flag is passed through unchanged.
	 */
	public static JSONObject getReportData(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject requestObject=new JSONObject();
        parseRequest(request, requestObject);
        JSONObject auditReportData=AuditReportHandler.getAuditData(requestObject,false);
        return auditReportData;
    }
    /**
     * Unlike getReportData, only the JSON text in the RECORD_DATA parameter is used; other request
     * parameters are ignored. The session login id and locale are added on top of it before the
     * report type is checked.
     */
    public static JSONArray getPreviousAttempts(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject requestObject=new JSONObject(request.getParameter("RECORD_DATA"));
        HttpSession ses=request.getSession();
        Long loginId=(Long) ses.getAttribute("ADMP_SESSION_LOGIN_ID");
        if(loginId != null)
        {
            requestObject.put("ADMP_SESSION_LOGIN_ID", loginId);
        }
        Locale locale=ResourceBundleMgr.getInstance().getClientLocale(request);
        requestObject.put("LOCALE", locale);
        // optString yields "" when REPORT_TYPE is absent, so a missing type reaches the
        // empty-array return at the end instead of throwing.
        String reportType=requestObject.optString("REPORT_TYPE");
        if(!reportType.equalsIgnoreCase("")){
        QueryGeneratorFactory.getInstance();
        Properties props=new Properties();
        // Only USER_ATTEMPTS and NOTIFICATION fill the filter properties; any other non-empty type
        // still reaches AuditReportHandler, with empty props. Absent fields become "" through
        // optString.
        if (reportType.equalsIgnoreCase("USER_ATTEMPTS")) {
            // The login name is HTML-unescaped before it becomes a filter value, as is NAME for
            // notifications; the other fields are used exactly as sent.
            props.put("LOGIN_NAME", StrUtil.htmlUnescape(requestObject.optString("LOGIN_NAME")));
            props.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME"));
            props.put("HOST", requestObject.optString("HOST"));
            props.put("IP", requestObject.optString("IP"));
            props.put("AUDIT_TYPE", requestObject.optString("AUDIT_TYPE"));
        }
        else if(reportType.equalsIgnoreCase("NOTIFICATION")){
            props.put("ACTION_NAME", requestObject.optString("ACTION_NAME"));
            props.put("NOTIFICATION_TYPE",requestObject.optString("NOTIFICATION_TYPE"));
            props.put("NAME", StrUtil.htmlUnescape(requestObject.optString("NAME")));
            props.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME"));
        }
        return AuditReportHandler.getPreviousAttempts(props,reportType,requestObject);
        }
        return new JSONArray();
    }
    /**
     * Each parameter is stored with getParameter, so a parameter sent several times keeps only its
     * first value. Any exception is printed and swallowed, leaving the object with whatever was
     * copied before the failure.
     */
    private static void parseRequest(HttpServletRequest request,JSONObject requestObject)
    {
        try{
        Enumeration<String> requestParamNames = request.getParameterNames();
        String requestParamName = null;
        while(requestParamNames.hasMoreElements()) {
            requestParamName = requestParamNames.nextElement();
            requestObject.put(requestParamName,request.getParameter(requestParamName));
        }
        // The session values are written after the parameter loop, so they overwrite any request
        // parameter named ADMP_SESSION_LOGIN_ID or LOCALE. getSession() also creates a session
        // when the request has none.
        HttpSession ses=request.getSession();
        Long loginId=(Long) ses.getAttribute("ADMP_SESSION_LOGIN_ID");
        if(loginId != null)
        {
            requestObject.put("ADMP_SESSION_LOGIN_ID", loginId);
        }
        Locale locale=ResourceBundleMgr.getInstance().getClientLocale(request);
        requestObject.put("LOCALE", locale);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Replaces the stored OU selection of one login and report for the domains named in
     * domainOUList. The input maps a domain name to an array of objects holding
     * DISTINGUISHED_NAME. Rows of domains not present in the object are left alone. A domain given
     * with an empty array loses all its rows and gets none back.
     */
    public static void updateUserVsReportOUMapping(Long loginId,int reportId,JSONObject domainOUList)
    {
        try{
            String OU_REPORT_MAPPING_TABLE="SSPReportOUMapping";
            ArrayList domains=new ArrayList();
            // Report ids 301 to 308 share one stored selection under 306, for example 303 becomes
            // 306; getUserVsReportOUMapping applies the same mapping, and the two must stay in
            // step or reads would miss the saved rows.
            if(reportId>300 && reportId<309)
                reportId=306;
            DataObject dataObj=(DataObject) CommonUtil.getPersistence(new boolean[0]).constructDataObject();
            Iterator<String> keys=domainOUList.keys();
            while(keys.hasNext())
            {
                String key=keys.next();
                domains.add(key);
                JSONArray domainSelectedOus=domainOUList.getJSONArray(key);
                for(int i=0;i<domainSelectedOus.length();i++)
                {
                    Row r=new Row(OU_REPORT_MAPPING_TABLE);
                    JSONObject props=domainSelectedOus.getJSONObject(i);
                    r.set("LOGIN_ID", loginId);
                    r.set("REPORT_ID",reportId);
                    r.set("DOMAIN_NAME", key);
                    // If an OU object lacks DISTINGUISHED_NAME, get throws here, before the delete
                    // below runs, so a bad entry leaves the existing selection untouched.
                    r.set("OU_DN", props.get("DISTINGUISHED_NAME"));
                    dataObj.addRow(r);
                }
            }
            // The old rows are deleted before the new DataObject is written; doing it the other
            // way round would let the delete remove the rows just added.
            Criteria c=new Criteria(Column.getColumn(OU_REPORT_MAPPING_TABLE, "DOMAIN_NAME"), domains.toArray(new String[domains.size()]), 8);
            c=c.and(Column.getColumn(OU_REPORT_MAPPING_TABLE, "LOGIN_ID"), loginId , 0);
            c=c.and(Column.getColumn(OU_REPORT_MAPPING_TABLE, "REPORT_ID"), reportId ,0);
            logger.log(Level.FINE,"Deleting rows with Criteria : "+c);
            CommonUtil.getPersistenceLite().delete(c);
            CommonUtil.getPersistenceLite().update(dataObj);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the login id of the credential bound to the current thread, not a parameter, and
     * returns a JSONObject from domain name to the OU list. Domains without saved OUs are left
     * out, and an exception stops the loop but still returns what was gathered.
     */
    public static JSONObject getReportDomainOus(int reportId, JSONArray configuredDomains)
    {
        JSONObject selectedDomainOus = new JSONObject();
        try
        {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            for(int i=0; i<configuredDomains.length();i++)
            {
                JSONObject domainProp = configuredDomains.getJSONObject(i);
                String domainName = (String) domainProp.get("DOMAIN_NAME");
                ArrayList ouList = getUserVsReportOUMapping(loginId, reportId, domainName);
                if(!ouList.isEmpty())
                {
                    selectedDomainOus.put(domainName, ouList);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return selectedDomainOus;
    }

    /**
     * Returns the OU_DN values saved for one login, report and domain, joined against
     * ADSMOUDetails on OU DN and domain name. Errors are printed and the partial list is returned,
     * and the finally block closes the connection and data set on both paths.
     */
    public static ArrayList getUserVsReportOUMapping(Long loginId,int reportId,String domainName)
    {
        ArrayList ouList=new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            // Same 301 to 308 to 306 folding as updateUserVsReportOUMapping, so both methods
            // address the same rows.
            if(reportId >300 && reportId <309)
                {
                    reportId=306;
                }

            String OU_REPORT_MAPPING_TABLE = "SSPReportOUMapping";
            SelectQuery query=new SelectQueryImpl(Table.getTable(OU_REPORT_MAPPING_TABLE));
            Join join=new Join(Table.getTable(OU_REPORT_MAPPING_TABLE), Table.getTable("ADSMOUDetails"), new String[] {"OU_DN","DOMAIN_NAME"}, new String[] {"DISTINGUISHED_NAME","DOMAIN_NAME"}, 2);
            query.addJoin(join);
            Criteria c=new Criteria(Column.getColumn(OU_REPORT_MAPPING_TABLE, "DOMAIN_NAME"), domainName , 0);
            c=c.and(Column.getColumn(OU_REPORT_MAPPING_TABLE, "LOGIN_ID"), loginId , 0);
            c=c.and(Column.getColumn(OU_REPORT_MAPPING_TABLE, "REPORT_ID"), reportId ,0);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn(OU_REPORT_MAPPING_TABLE, "OU_DN"));
            RelationalAPI relationalAPI=RelationalAPI.getInstance();
            connection=relationalAPI.getConnection();
            dataSet=relationalAPI.executeQuery(query, connection);
            while(dataSet.next())
            {
                ouList.add((String) dataSet.getValue("OU_DN"));
            }

        }catch(Exception e){
            e.printStackTrace();
            return ouList;
        }
        finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return ouList;
    }
    /**
     * Runs every report id in SCHEDULED_REPORT_IDS against every scheduled domain and returns a
     * table from domain name to Properties holding that domain's GENERATION_ID. The same domain
     * seen again for a later report overwrites the earlier entry. props is both input and scratch
     * space: this method adds UNIQUE_GENERATION_ID, DIRECTORY_PATH, DOMAIN_NAME, ACTION_NAME,
     * EXPORT_REPORT_NAMES and DOMAIN_LIST to it, and mailToUser adds notifyMgrProps. Any exception
     * ends the whole run, and the partial result is returned.
     */
    public static Hashtable executeReport(JSONObject props)
    {

        Hashtable result = new Hashtable();
        try
        {Boolean isRepAvail = false;
            JSONObject mgrPrevProp = new JSONObject();
            JSONArray reportIds = props.getJSONArray("SCHEDULED_REPORT_IDS");
            Long scheduleId = (Long) props.get("SCHEDULE_ID");
            JSONObject inputs = (JSONObject) props.getJSONObject("inputParams");
            String filePath = props.optString("STORAGE_PATH");
            // Dashboard mode needs UpdateDashBoard to be the String "true"; equals against a
            // String means a Boolean true stored there does not match.
            boolean isDashUpdater = (inputs == null || (inputs.has("UpdateDashBoard") && "true".equals(inputs.get("UpdateDashBoard"))));
            JSONObject jsonObj = new JSONObject();
            // Listener classes used in place of the CLASS_NAME column when the license is a free
            // tool, keyed by report id text; a free-tool run with any other id makes getString
            // throw and ends the run.
            jsonObj.put("2", "com.calvodex.adssp.server.reports.listener.SoonToPasswordExpireListener");
            jsonObj.put("3", "com.calvodex.adssp.server.reports.listener.PwdExpiredUsersListener");
            jsonObj.put("4", "com.calvodex.adssp.server.reports.listener.SoonToExpireListener");
            jsonObj.put("5", "com.calvodex.adssp.server.reports.listener.ExpiredUsersListener");
            String notifyAdmin = props.has("NOTIFY_ADMIN") ? (String) props.getString("NOTIFY_ADMIN") : "false";
            // One id per run, stored in props so mailToUser tags every delivery record with it,
            // and also saved with the last run time after user notification.
            String uuid = UUID.randomUUID().toString();
            props.put("UNIQUE_GENERATION_ID",uuid);
            // Made lazily on the first admin export and then reused, so every report and domain
            // exported for the admin in this run writes into the same directory.
            String dir ="";
            ArrayList repNames = new ArrayList();
            for(int i=0 ; i<reportIds.length() ; i++)
            {
                int reportId = (Integer) reportIds.get(i);
                // These lookups return the objects held inside props, so changes made to them
                // below, such as the OU lists, are visible to later report ids in the same run.
                JSONArray domainList = props.optJSONArray("SCHEDULED_DOMAINS");
                JSONObject domainVsOus = props.optJSONObject("DOMAIN_VS_OUS");
                JSONObject domainVsGroups = props.optJSONObject("DOMAIN_VS_GROUPS");
                JSONObject domainVsComputers = props.optJSONObject("DOMAIN_VS_COMPDETAILS");
                JSONArray domainVsDontInheritOUs = props.getJSONArray("DOMAIN_VS_DONTINHERITOUS");
                // getReportDetails returns null on a lookup failure, which makes getFirstRow throw
                // and ends the run through the outer catch.
                DataObject obj = getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String) r.get("CLASS_NAME");
                Boolean isFreeTool = LicenseManager.getInstance().isFreeTool();
                if(isFreeTool){
                 String repId = Integer.toString(reportId) ;
                 className = jsonObj.getString(repId);
                }
                String reportName = (String) r.get("REPORT_NAME");
                Class classToInvoke = Class.forName(className.trim());
                // The listener must implement ReportTaskInterface and have a no-argument
                // constructor; init receives the ADSMReports row before any executeTask call.
                ReportTaskInterface listener = (ReportTaskInterface)classToInvoke.newInstance();
                listener.init(r);
                repNames.add(reportName);
                // With no SCHEDULED_DOMAINS, the keys of DOMAIN_VS_OUS serve as the domain list.
                // This fallback is rebuilt for each report id, since domainList is read from props
                // again at the top of the loop.
                if(domainList == null || domainList.length() == 0)
                {
                    domainList = new JSONArray();
                    Iterator it = domainVsOus.keys();
                    while(it.hasNext())
                    {
                        domainList.put((String) it.next());
                    }
                }
                for(int k=0 ; k<domainList.length() ; k++)
                {
                    String domainDN = "";
                    String domainName = domainList.getString(k);
                    if(isDashUpdater)
                    {
                        // In dashboard mode the default naming context is fetched up front;
                        // otherwise it is fetched only when an OU or group branch below needs it.
                        domainDN = (String) DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
                    }
                    // A key named dnDomainNameMap, which can come in through the DOMAIN_VS_OUS
                    // fallback above, is not treated as a domain and produces no result entry.
                    if(!"dnDomainNameMap".equals(domainName))
                    {
                        Boolean dontInheritOUs = (domainVsDontInheritOUs != null && JSONUtil.hasObject(domainVsDontInheritOUs, (Object) domainName));
                        Hashtable dnDomainNameMap = new Hashtable();
                        ArrayList conList = new ArrayList();
                        if(domainVsOus != null && domainVsOus.has(domainName))
                        {
                            // conList is the same ArrayList object stored in DOMAIN_VS_OUS, not a
                            // copy, so the addAll below also changes the stored selection for
                            // later report ids.
                            conList = (ArrayList) domainVsOus.get(domainName);
                            String domainDistName = domainDN;
                            if("".equals(domainDistName))
                                domainDistName = (String) DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
                            // When inheritance is off and the only container is the domain root,
                            // the root is expanded with its direct child OUs. For example
                            // ["DC=a,DC=com"] with children OU=X and OU=Y becomes three entries.
                            // With no children found, all OUs of the domain, passed through
                            // OUUtil.getParentOUs, are added instead.
                            if(dontInheritOUs && conList.size() == 1 && conList.contains(domainDistName))
                            {
                                Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "PARENT_OU_DN"), domainDistName, 0);
                                ArrayList ouList = OUUtil.getOUList(domainName, crit);
                                if(ouList.size() == 0)
                                {
                                    ouList = OUUtil.getOUList(domainName, null);
                                    if(ouList != null && ouList.size() > 0)
                                        ouList = OUUtil.getParentOUs(ouList);
                                }
                                conList.addAll(ouList);
                            }
                        }
                        // The selected group GUIDs are turned into DNs via the domain's group
                        // table. When any DN is found, the pseudo-container "memberOf" is added
                        // and a memberOf search filter rooted at the domain DN is placed in
                        // inputs.
                        if(domainVsGroups != null && domainVsGroups.has(domainName))
                        {
                            ArrayList itemList = (ArrayList) domainVsGroups.get(domainName);
                            if("".equals(domainDN))
                                domainDN = (String) DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
                            List<String> grpDNList = new ArrayList<String>();
                            String table = com.adventnet.sym.adsm.common.server.util.CommonUtil.getDomainGroupTableName(domainName);
                            Criteria crit = new Criteria(Column.getColumn(table, "OBJECT_GUID"), itemList.toArray(new String[itemList.size()]), 8);
                            DataObject grpDO = CommonUtil.getPersistence(new boolean[0]).get(table, crit);
                            if(!grpDO.isEmpty())
                            {
                                grpDNList = new ArrayList<String>();
                                Iterator grpIterator = grpDO.getRows(table);
                                while(grpIterator.hasNext())
                                {
                                    Row grpRow = (Row) grpIterator.next();
                                    grpDNList.add((String) grpRow.get("DN_STRING"));
                                }
                            }
                            if(grpDNList.size() > 0 )
                            {
                                conList.add("memberOf");
                                dnDomainNameMap.put(domainDN, domainName);
                                Properties grpProps = new Properties();
                                grpProps.setProperty("containerDN", domainDN);
                                grpProps.put("filterValues", grpDNList);
                                Properties searchFilters = new Properties();
                                searchFilters.put("memberOf", grpProps);
                                // inputs is one object shared by every domain and report of the
                                // run, so this searchFilters entry stays in place for later
                                // iterations unless another domain with groups replaces it.
                                inputs.put("searchFilters", searchFilters);
                            }
                        }
                        // In dashboard mode, or when only the domain root is selected, the
                        // containers are replaced by the OUs saved for login id 1 under this
                        // report. This happens only if login 1 has any saved OUs, and the list is
                        // first reduced with OUUtil.getParentOUs.
                        if(isDashUpdater || (conList.size() == 1 && conList.contains(domainDN)))
                        {
                            ArrayList techOuList = getUserVsReportOUMapping(new Long(1), reportId, domainName);
                            if(techOuList != null && techOuList.size() > 0)
                            {
                                techOuList = OUUtil.getParentOUs(techOuList);
                                // conList is the list stored in DOMAIN_VS_OUS, so its old contents
                                // are copied and put back under the domain before it is cleared.
                                // This keeps the stored selection from ending up as the
                                // substituted OU list.
                                ArrayList cloneConList = new ArrayList();
                                cloneConList.addAll(conList);
                                conList.clear();
                                conList.addAll(techOuList);
                                domainVsOus.put(domainName, cloneConList);
                            }
                        }
                        // Computer names come from OBJECT_NAME of each detail object; a domain
                        // without computer details gets an empty list so the previous domain's
                        // list is not reused.
                        if( domainVsComputers != null && domainVsComputers.has(domainName))
                        {
                            ArrayList detailsList = (ArrayList) domainVsComputers.get(domainName);
                            if(detailsList != null)
                            {
                                List<String> compList = new ArrayList<String>();
                                for(int m=0;m<detailsList.size();m++)
                                {
                                    JSONObject compDetail = (JSONObject) detailsList.get(m);
                                    compList.add(compDetail.getString("OBJECT_NAME"));
                                }
                                inputs.put("COMPUTER_LIST", compList);
                            }
                        }
                        else
                        {
                            inputs.put("COMPUTER_LIST", new ArrayList());
                        }
                        // Every container, including the pseudo-container memberOf, maps to the
                        // current domain name, alongside the domain DN entry added for groups.
                        for(int j=0 ; j<conList.size() ; j++)
                        {
                            dnDomainNameMap.put(conList.get(j), domainName);
                        }
                        if(domainVsDontInheritOUs != null && domainVsDontInheritOUs.length() > 0)
                        {
                            inputs.put("DOMAIN_VS_DONTINHERITOUS", domainVsDontInheritOUs);
                        }
                        // The generation id, GUID list, error message and result count are read
                        // only after executeTask has run for this domain.
                        listener.executeTask(conList, dnDomainNameMap, inputs);
                        Long generationId = listener.getGenerationId();
                        ArrayList guidList = listener.getGuidList();
                        if(isDashUpdater)
                        {
                            String statusMsg ="adssp.admin.schedulelist.column.status_msg_success";
                            if(listener.getErrorMessage()!=null)
                            {
                              statusMsg = listener.getErrorMessage() ;
                            }
                            // A schedule id of -1 skips the schedule status update, and a result
                            // count of -1 skips the dashboard count, which is stored under the
                            // report name as its property name.
                            if(scheduleId != -1)
                            {
                                SchedulerHandler.updateScheduleStatus(domainName,scheduleId, statusMsg);
                            }
                            Integer c = listener.getResultCount();
                            if(c != -1)
                            {
                                updateResultCount(domainName,reportName,c,generationId);
                            }
                        }
                        Hashtable statusProps=new Hashtable();
                        // NOTIFY_USERS must be the String "true". ACTION_NAME depends on the
                        // report name: the soon-to-expire password, expired password and
                        // soon-to-expire account names each get their own key, and any other name
                        // gets the account-expired key. mailToUser reads that key and puts
                        // notifyMgrProps into props for the manager block.
                        if("true".equals(props.get("NOTIFY_USERS")))
                        {

                            props.put("ACTION_NAME", (reportName.equals("adssp.xml.reports.soon_to_expire_pwd") ?"adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton"
                                                                                   :(reportName.equals("adssp.xml.reports.pwd_expired") ?"adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton"   
                                                                                   :(reportName.equals("adssp.xml.reports.soon_to_expire_acc") ? "adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton"
                                                                                        : "adssp.reports.audit_report.notification_delivery_report.account_expired_notification"))));
                            mailToUser(reportId, generationId, domainName, props , statusProps);
                            Long mailSentTime = System.currentTimeMillis();
                            SoonToExpireHandler.updateLastRunTimeAndUUID(scheduleId, mailSentTime, uuid);
                            // The status table is not read again in this method; it is passed to
                            // the exportReport calls below.
                            statusProps.put("MINUS_ONE", "true");
                        }
                        // Admin export happens only for scheduled runs that are not dashboard
                        // updates and only when the listener returned at least one GUID.
                        if(guidList.size() > 0 && !isDashUpdater && "true".equals(notifyAdmin))
                        {
                            if(dir.equals(""))
                            {
                                String dirName = props.has("DIRECTORY_NAME") ? (String) props.getString("DIRECTORY_NAME") : "";
                                if(dirName == null)
                                    dirName = "";
                                dir = SchedulerHandler.makeDirectory(dirName , filePath);
                                props.put("DIRECTORY_PATH", dir);
                            }
                            props.put("DOMAIN_NAME", domainName);
                            Boolean isRepExported= listener.exportReport(reportId,generationId,scheduleId,new Long(1),listener,props,statusProps);
                            // isRepAvail changes only while false, so once any domain's export
                            // succeeds it stays true for the final admin mail.
                            if(isRepAvail==false)
                                isRepAvail=isRepExported;
                        }
                        // notifyMgrProps is present only when mailToUser ran for this domain;
                        // props.get throws if the key is missing, which ends the run through the
                        // outer catch.
                        if("true".equalsIgnoreCase((String) props.get("NOTIFY_MANAGER")))
                        {
                            JSONObject notifyMgrProps = (JSONObject)props.get("notifyMgrProps");
                            ArrayList mgrDNList = new ArrayList();
                            Iterator iterator = notifyMgrProps.keys();
                            while (iterator.hasNext())
                            {
                                mgrDNList.add (iterator.next());
                            }

                            if(mgrDNList != null && mgrDNList.size() > 0)
                            {
                                String resultTableName="ADSMUserReportResult";
                                for (String dn : (ArrayList<String>)mgrDNList)
                                {
                                    // The toString and parse round trip gives each manager a
                                    // separate copy, so per-manager keys such as DIRECTORY_PATH
                                    // and FILE_FORMAT do not leak into props.
                                    JSONObject mgrMailProps = new JSONObject(props.toString());
                                    ArrayList userguidList = (ArrayList) notifyMgrProps.get(dn);
                                    // Besides the configured mail attributes, objectGUID and
                                    // sAMAccountName are requested because they are used for the
                                    // manager's directory name below.
                                    ArrayList mailAttributes = SecondaryAttributesHandler.getAttributes(domainName,"MAIL");
                                    mailAttributes.add("objectGUID");
                                    mailAttributes.add("sAMAccountName");

                                    Properties domainProperties = DomainHandler.getConfiguredValues(domainName, new Long(1));
                                    String rootDomainDN = (String) domainProperties.get("ROOT_DOMAIN_NAMING_CONTEXT");
                                    ArrayList forestDomains = DomainHandler.getForestDomains(rootDomainDN, new Long(1));
                                    Properties mgrProps = new Properties();
                                    // The forest's domains are tried in order and the loop stops
                                    // at the first one where the manager DN resolves to a
                                    // non-empty attribute set; that domain is stored under
                                    // domainName.
                                    for(int f=0;f<forestDomains.size() && mgrProps.size() <= 0;f++){
                                        Properties dProps=(Properties) forestDomains.get(f);
                                        String domName=(String) dProps.get("DOMAIN_NAME");
                                        Properties domProperties = DomainHandler.getConfiguredValues(domName, new Long(1));
                                        mgrProps = UserUtil.getObjValList(dn, domProperties, mailAttributes, "distinguishedName");
                                        if(mgrProps.size()>0)
                                            mgrProps.put("domainName", domName);
                                    }
                                    ArrayList guid = (ArrayList) mgrProps.get("objectGUID");
                                    ArrayList samAccnt = (ArrayList) mgrProps.get("sAMAccountName");
                                    // objectGUID is removed before the scan below, which walks
                                    // mailAttributes, so GUID values are never checked as mail
                                    // addresses; only values passing isValidEmailID are kept.
                                    mgrProps.remove("objectGUID");
                                    JSONArray mailIds = new JSONArray();
                                    for (int j = 0; j < mailAttributes.size(); j++)
                                    {
                                        String attributeKey = (String) mailAttributes.get(j);
                                        ArrayList attributeValue = (ArrayList) mgrProps.get(attributeKey);
                                        if (attributeValue != null)
                                        {
                                            for (int p = 0; p < attributeValue.size(); p++)
                                            {
                                                String value = (String) attributeValue.get(p);
                                                if (StringUtil.isValidEmailID(value))
                                                {
                                                    mailIds.put(value);
                                                }
                                            }
                                        }
                                    }
                                    // A fresh generation row under login id 1 is created per
                                    // manager and per domain. It is filled with just that
                                    // manager's users and marked with status 1, and its id is what
                                    // gets exported, so the attachment lists only those users.
                                    if(mailIds != null && mailIds.length() != 0 && userguidList.size()>0)
                                    {
                                        Hashtable reportProps = new Hashtable();
                                        reportProps.put("REPORT_ID", reportId);
                                        reportProps.put("LOGIN_ID", new Long(1));
                                        reportProps.put("DOMAIN_NAME", domainName);
                                        reportProps.put("DESCRIPTION", (String)r.get("DESCRIPTION"));
                                        reportProps.put("STATUS", new Long(0));
                                        Long genId = ReportHandler.addReportGenerationDetails(reportProps);
                                        ReportHandler.addSIDReportResult(genId, resultTableName, userguidList);
                                        ReportHandler.updateReportGenerationDetails(genId,1, (String)r.get("DESCRIPTION"), new Long(1));
                                        String dirName = (String) mgrMailProps.get("DIRECTORY_NAME");
                                        if (dirName == null)
                                            dirName = "";
                                        String objGuid = (String) guid.get(0);
                                        String samName = (String) samAccnt.get(0);
                                        String mgrDomName = (String) mgrProps.get("domainName");
                                        String mgrDir = "";
                                        mgrMailProps.put("DOMAIN_NAME", domainName);
                                        // For report ids 2 to 5, a manager already seen earlier in
                                        // the run reuses the directory from that earlier export,
                                        // so all of these reports land in one folder and go out in
                                        // a single mail at the end.
                                        if ((reportId == 2 || reportId == 3 || reportId == 4 || reportId == 5) && mgrPrevProp.has(dn))
                                        {
                                            mgrDir = mgrPrevProp.getJSONObject(dn).getString("DIRECTORY_PATH");
                                            mgrMailProps.put("DIRECTORY_PATH", mgrDir);
                                        }
                                        // A new folder is named from the schedule's directory
                                        // name, the manager's domain and account name. For example
                                        // DIRECTORY_NAME "sched" with domain a.com and account m1
                                        // gives the prefix "sched_a.com_m1_".
                                        if (mgrDir.equals(""))
                                        {
                                            mgrDir = SchedulerHandler.makeDirectory(dirName + "_" + mgrDomName + "_" + samName + "_" , filePath);
                                            mgrMailProps.put("DIRECTORY_PATH", mgrDir);
                                        }
                                        // Manager-specific format and attachment type override the
                                        // admin ones only when both keys are present.
                                        if(mgrMailProps.has("MANAGER_FILE_FORMAT") && mgrMailProps.has("MANAGER_ATTACHMENT_TYPE"))
                                        {
                                            mgrMailProps.put("FILE_FORMAT", (String)mgrMailProps.get("MANAGER_FILE_FORMAT"));
                                            mgrMailProps.put("ATTACHMENT_TYPE", (String)mgrMailProps.get("MANAGER_ATTACHMENT_TYPE"));
                                        }
                                        Boolean isRepExported = listener.exportReport(reportId, genId, scheduleId, new Long(1), listener, mgrMailProps , statusProps);
                                        if(isRepExported)
                                        {
                                            if (reportId == 2 || reportId == 3 || reportId == 4 || reportId == 5)
                                            {
                                                // Only the first successful export for a manager
                                                // stores the mail settings, address list and
                                                // optional manager subject and content. Later
                                                // reports for that manager keep those settings and
                                                // only add files to the shared folder.
                                                if (!mgrPrevProp.has(dn))
                                                {
                                                    mgrMailProps.put("EMAIL_ID_LIST", mailIds);
                                                    if(mgrMailProps.has("MANAGER_MAIL_SUBJECT") && mgrMailProps.has("MANAGER_MAIL_CONTENT"))
                                                    {
                                                        mgrMailProps.put("MAIL_SUBJECT", (String) mgrMailProps.get("MANAGER_MAIL_SUBJECT"));
                                                        mgrMailProps.put("MAIL_CONTENT", (String)mgrMailProps.get("MANAGER_MAIL_CONTENT"));
                                                    }
                                                    mgrPrevProp.put(dn, mgrMailProps);
                                                }
                                            }
                                            else
                                            {
                                                // For other reports the manager is mailed right
                                                // away, trying each address in order and stopping at
                                                // the first one that mailToAdmin marks as sent.
                                                for (int j = 0; j < mailIds.length(); j++)
                                                {
                                                    String mailId = (String) mailIds.get(j);
                                                    mgrMailProps.put("EMAIL_ID", mailId);
                                                    mailToAdmin(mgrMailProps, isRepExported);
                                                    if ("adssp.common.text.mail_sent_success".equals(mgrMailProps.get("MAIL_STATUS")))
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Properties resultProps = new Properties();
                        resultProps.put("GENERATION_ID", generationId);
                        result.put(domainName, resultProps);
                    }
                }
                // Called once per report id, after every domain has run through the same listener
                // instance.
                listener.shutDownQueue();
            }
            // Sends the deferred mails for report ids 2 to 5, one per manager. EXPORT_REPORT_NAMES
            // is the list of every report run in this job, whether or not that manager had users
            // in it. The attachment flag is always true.
            Iterator keys = mgrPrevProp.keys();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                JSONObject mgrMailProps = mgrPrevProp.getJSONObject(key);
                mgrMailProps.put("EXPORT_REPORT_NAMES", repNames);
                JSONArray mailIds = (JSONArray) mgrMailProps.get("EMAIL_ID_LIST");
                for (int j = 0; j < mailIds.length(); j++)
                {
                    String mailId = (String) mailIds.get(j);
                    mgrMailProps.put("EMAIL_ID", mailId);
                    mailToAdmin(mgrMailProps, true);
                    if (mgrMailProps.has("MAIL_STATUS") && "adssp.common.text.mail_sent_success".equals(mgrMailProps.get("MAIL_STATUS")))
                        break;
                }
            }

            // The admin summary copies props after all domains have run, so its DOMAIN_NAME is the
            // last domain processed. DOMAIN_LIST is the JSON text of SCHEDULED_DOMAINS.
            if("true".equals(notifyAdmin))
            {
                props.put("EXPORT_REPORT_NAMES",repNames);
                props.put("DOMAIN_LIST", ((JSONArray) props.get("SCHEDULED_DOMAINS")).toString());
                JSONObject adminMailProps=new JSONObject(props.toString());
                mailToAdmin(adminMailProps,isRepAvail);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }
    /**
     * Reads the ADSMReports rows for one report id; the id is compared as a Long, and a null id or
     * a failed read returns null.
     */
    public static DataObject getReportDetails(Integer reportId)
    {
        DataObject dataObj = null;
        try
        {
            String reportsTable = "ADSMReports";
            Column col = Column.getColumn(reportsTable,"REPORT_ID");
            Criteria criteria = new Criteria(col,new Long(reportId),0);
            dataObj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(reportsTable, criteria);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Upserts the dashboard count for a domain and property name. If a row exists, it is updated
     * with a new Row carrying the same two key values; otherwise one is added. The generation id
     * is written only when supplied.
     */
    public static void updateResultCount(String domainName,String propertyName,Integer count,Long generationId)
    {
        try
        {
            String homePropsTable = "ADSMHomeProps";
            Criteria c = new Criteria(Column.getColumn(homePropsTable, "DOMAIN_NAME"), domainName, 0);
            c = c.and(new Criteria(Column.getColumn(homePropsTable, "PROPERTY_NAME"), propertyName, 0));
            DataObject obj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(homePropsTable, c);
            Row r = new Row(homePropsTable);
            r.set("DOMAIN_NAME", domainName);
            r.set("PROPERTY_NAME", propertyName);
            r.set("RESULT_COUNT", count);
            if(generationId != null)
                r.set("REPORT_GENERATION_ID", generationId);
            if(!obj.isEmpty())
               obj.updateRow(r);
            else
               obj.addRow(r);
            CommonUtil.getPersistence(new boolean[0]).update(obj);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends one mail per comma-separated address in EMAIL_ID and records a separate audit entry
     * for each. It writes MAIL_STATUS, and FAIL_REASON on failures, back into mailProps for
     * callers that check the result. When no report is available the mail goes out only if
     * DONT_NOTIFY_IF_NO_REPORT is not "true". A missing parameter makes Boolean.valueOf return
     * false, so the mail is sent.
     */
    public static void mailToAdmin(JSONObject mailProps,Boolean isRepAvail)
    {
        try
        {
            if(!Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DONT_NOTIFY_IF_NO_REPORT")) || isRepAvail)
            {
                ADSSPResourceBundle rb=(ADSSPResourceBundle) ResourceBundleMgr.getInstance().getBundle();
                String adMailId = (String) mailProps.get("EMAIL_ID");
                // Addresses are split on commas without trimming, so "a@x, b@y" sends to " b@y"
                // with a leading space. An empty string still gives one element, so at least one
                // send is always attempted.
                String[] mailIds = adMailId.split(",");
                int successCount = 0;
                HashMap map = new HashMap();
                String sub = (String) mailProps.get("MAIL_SUBJECT");
                String msg = (String) mailProps.get("MAIL_CONTENT");
                // ATTACHMENT_TYPE is read only when a directory is given, and then it must be
                // present or get throws; without a directory the attachment type stays empty.
                String dir = mailProps.optString("DIRECTORY_PATH");
                String attType = "";
                if (dir != null && !dir.equals(""))
                {
                    attType = (String) mailProps.get("ATTACHMENT_TYPE");
                }
                String priority = (String) mailProps.get("ADMIN_MAIL_PRIORITY");
                String domainName = mailProps.optString("DOMAIN_NAME", "");
                String reportName = mailProps.optString("SCHEDULE_NAME");

                // With no report the configured content is replaced by a fixed resource key and
                // the attachment type is cleared, while the subject is kept.
                if (!isRepAvail)
                {
                    msg = "adssp.reports.common.scheduler.no_report_available";
                    attType = "";
                }
                // Both time values use login id 1's date format: scheduleTime comes straight from
                // SimpleDateFormat, dateTime from TimeZoneUtil's custom formatting with the
                // bundle.
                JSONObject dateFormatMap= TimeZoneUtil.getCustomDateFormat(1L);
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) dateFormatMap.get("simpleDateFormat");
                Date currentdate= new Date(System.currentTimeMillis());
                String scheduleTime = simpleDateFormat.format(currentdate);

                Hashtable keyPairValue = new Hashtable();
                keyPairValue.put("reportName", reportName);
                keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), dateFormatMap, rb));
                keyPairValue.put("scheduleTime", scheduleTime);
                // The reportName, dateTime and scheduleTime placeholders are filled in both the
                // body and the subject, using the domain for name formats.
                msg = FormatUtil.getNameFormats(domainName, msg, keyPairValue);
                sub = FormatUtil.getNameFormats(domainName, sub, keyPairValue);

                map.put("MAIL_SUBJECT", sub);
                map.put("MAIL_CONTENT", msg);
                map.put("ATTACHMENT_TYPE", attType);
                map.put("DIRECTORY_PATH", dir);
                map.put("IMG_CONTENT", "image_links");
                map.put("IMG_DIRECTORY_PATH", DEFAULT_MAIL_IMAGE_STORAGE_LOCATION);
                map.put("MAIL_PRIORITY", priority);
                map.put("DOMAIN_NAME", domainName != null ? domainName : "");
                if(mailProps.has("DOMAIN_LIST") )
                    map.put("DOMAIN_LIST", mailProps.get("DOMAIN_LIST"));
                else
                    map.put("DOMAIN_LIST", "");
                map.put("MAIL_SENT_TIME", System.currentTimeMillis());
                map.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
                map.put("ACTION_NAME", "adssp.reports.audit_report.notification_delivery_report.mail_to_admin");

                // The report names are copied from the JSONArray into an ArrayList for the mail
                // API map.
                if(mailProps.has("EXPORT_REPORT_NAMES") && mailProps.get("EXPORT_REPORT_NAMES")!= null){
                    JSONArray tmp = (JSONArray) mailProps.get("EXPORT_REPORT_NAMES");
                    ArrayList exportReportNames = new ArrayList(); 
                    for(int i = 0; i< tmp.length();i++){
                        exportReportNames.add(tmp.get(i));
                    }
                    map.put("EXPORT_REPORT_NAMES", exportReportNames);
                }

                String mailStatus = "adssp.common.text.mail_sent_success";

                for (int i = 0; i < mailIds.length; i++)
                {
                    Hashtable statusProps=new Hashtable();
                    String mail = mailIds[i];
                    // The same map is reused for each address, so MAIL_IDS, NAME and OBJECT_GUID
                    // are overwritten with the current address before each send; the audit entry
                    // thus names the address.
                    map.put("MAIL_IDS", new String[] { mail });
                    map.put("NAME", mail);
                    map.put("OBJECT_GUID", mail);
                    Properties mailServerProp =  ServerUtil.getMailServerSettings();
                    mailServerProp.put("HTML_FORMAT","true");
                    mailStatus = SendMailAPI.getInstance().sendMail(map, statusProps,mailServerProp);
                    if ("adssp.common.text.mail_sent_success".equals(mailStatus))
                    {
                        successCount++;
                    }
                    else
                    {
                        mailProps.put("FAIL_REASON", mailStatus);
                    }
                    AuditAPI.getInstance().addAuditLogs(statusProps);
                }
                // With one address the raw status of that send is stored. With several and any
                // failure, a "success of total" message is stored with the last FAIL_REASON
                // appended; for example 2 of 3 sent gives the formatted text followed by the third
                // address's error.
                if (mailIds.length == 1)
                {
                    mailProps.put("MAIL_STATUS", mailStatus);
                }
                else if (successCount < mailIds.length)
                {
                    mailStatus = MessageFormat.format(rb.getString("adssp.reports.multiple_mails.status"), successCount, mailIds.length);
                    mailProps.put("MAIL_STATUS", mailStatus + "" + mailProps.get("FAIL_REASON"));
                }
                else
                {
                    mailProps.put("MAIL_STATUS", "adssp.common.text.mail_sent_success");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one generation row stamped with the current time. The generation name is
     * Date.toString(), and the id is read back from the row after add. The method returns null if
     * the insert fails.
     */
    public static Long addReportGenerationDetails(Hashtable reportProps)
    {
        Long ret = null;
        try
        {
            DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
            Row r = new Row("ADSMObjectGenerationDetails");
            r.set("LOGIN_ID", reportProps.get("LOGIN_ID"));
            r.set("REPORT_ID", reportProps.get("REPORT_ID"));
            r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", reportProps.get("STATUS"));
            r.set("REPORT_GENERATION_NAME", new Date().toString());
            r.set("DESCRIPTION", reportProps.get("DESCRIPTION"));
            r.set("DOMAIN_NAME", reportProps.get("DOMAIN_NAME"));
            dataObj.addRow(r);
            CommonUtil.getPersistence(new boolean[0]).add(dataObj);
            ret = (Long)r.get("REPORT_GENERATION_ID");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes the GUIDs under the generation id into the given result table and flushes before
     * returning, so callers can update the generation status or export right after.
     */
    public static void addSIDReportResult(Long generationId,String resultTableName,ArrayList guids)
    {
        RecordWriter writer = new RecordWriter(resultTableName);
        writer.writeData(generationId, guids);
        writer.flush();
    }

    /**
     * Loads the generation row by id and overwrites its status, description and owner login; any
     * failure, including no matching row, is printed and ignored.
     */
    public static void updateReportGenerationDetails(Long generationId,int status,String desc, Long loginId)
    {
        try
        {
            String reportsTable = "ADSMObjectGenerationDetails";
            Column col = Column.getColumn(reportsTable,"REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col,generationId,0);
            DataObject dataObj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(reportsTable, criteria);
            Row r = dataObj.getRow(reportsTable);
            r.set("STATUS", new Long(status));
            r.set("DESCRIPTION", desc);
            r.set("LOGIN_ID", loginId);
            dataObj.updateRow(r);
            CommonUtil.getPersistence(new boolean[0]).update(dataObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Notifies every user in one report generation by the modes chosen in NOTIFY_VIA and records
     * per-user delivery status in updateStatus. Users on the maximum configured day, and those on
     * an unconfigured day without retry, are collected and removed from the result table
     * afterwards. The finally block always writes the mail, SMS and push delivery tables and, when
     * managers are notified, stores the manager DN to GUID list map back into notifyMailProps for
     * executeReport.
     */
    public static void mailToUser(Integer reportId,Long generationId,String domainName,JSONObject notifyMailProps,Hashtable updateStatus) throws JSONException
    {
        Hashtable smsUpdateStatus = new Hashtable();
        Hashtable pnUpdateStatus = new Hashtable();
        Hashtable mailUpdateStatus = new Hashtable();
        Properties notifyMgrProps = new Properties();
        JSONObject pnUserProps = new JSONObject();
        JSONObject pnUserGUIDMap = new JSONObject();
        // These two reads sit outside the try, so a missing key or a wrong type throws to the
        // caller, and the delivery tables are then not written.
        Long maxExpireDay = (Long) notifyMailProps.get("MAX_CONFIG_DAYS");
        String notifyMgr = (String) notifyMailProps.get("NOTIFY_MANAGER");
        try
        {
            Connection connection = null;
            DataSet dataSet = null;
            Properties mailServerProp = null;
            Long mailSentTime = (Long) notifyMailProps.get("MAIL_SENT_TIME");
            String uuid = (String) notifyMailProps.get("UNIQUE_GENERATION_ID");
            try
            {
                int notifyVia=Integer.parseInt((notifyMailProps.get("NOTIFY_VIA").toString()));
                ArrayList notifyModes=SoonToExpireHandler.getInstance().getselectedNotifyModes(notifyVia);
                Long schTypeId = (Long) notifyMailProps.get("SCHEDULE_TYPE_ID");
                String nEnroll = (String) notifyMailProps.get("NOTIFY_ENROLLED");
                String excludeDisabledUsers = (String) notifyMailProps.get("EXCLUDE_DISABLED_USERS");
                String excludeSmartcardUsers = (String) notifyMailProps.get("EXCLUDE_SMARTCARD_USERS");
                String notifyFailureReattempt = (String) notifyMailProps.get("RETRY_NOTIFICATION");
                Long nTypeId = (Long) notifyMailProps.get("NOTIFY_TYPE_ID");
                String actionName = (String) notifyMailProps.get("ACTION_NAME");
                String expiresTodayOnly = (String) notifyMailProps.get("EXPIRES_TODAY_ONLY");
                String poolName = (String) notifyMailProps.get("POOL_NAME");
                // The schedule counts as synchronous when POOL_NAME equals "default" ignoring
                // case, which makes the already-sent checks apply to every user.
                Boolean isSynchronous = "default".equalsIgnoreCase(poolName) ? true : false;
                String resultTableName="ADSMUserReportResult";
                Table resultTable=Table.getTable(resultTableName);
                SelectQuery query=new SelectQueryImpl(resultTable);
                Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 1);
                Join join1 = new Join(resultTable, Table.getTable("ADSMUserAccountDetails"), new String[]{"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 1);
                Join join2 = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AaaLogin"), new String[]{"SAM_ACCOUNT_NAME","DOMAIN_NAME"}, new String[]{"NAME","DOMAINNAME"}, 1);
                query.addJoin(join);
                query.addJoin(join1);
                query.addJoin(join2);
                // The SSPUserPropertyMap join is added only when NOTIFY_ENROLLED is "true".
                if (nEnroll.equals("true"))
                {
                    Join join3 = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"}, 2);
                    query.addJoin(join3);
                }
                query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISPLAY_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MOBILE"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MANAGER"));
                query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "DAYS_TO_EXPIRE_PASSWORD"));
                query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "ACCOUNT_EXPIRY_DATE"));
                query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "PASSWORD_EXPIRY_DATE"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADSMUserGeneralDetails","SAM_ACCOUNT_NAME"),true));
                Criteria cri= new Criteria (Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"), generationId, 0);
                // Disabled and smartcard users are excluded only when their flags are the String
                // "true"; otherwise all users of the generation are returned, sorted by account
                // name.
                if("true".equals(excludeDisabledUsers))
                    cri=cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "ACCOUNT_STATUS"), "adssp.admin.common.text.disabled", 1));
                if("true".equals(excludeSmartcardUsers))
                    cri=cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"), "adssp.admin.common.text.enabled", 1));
                query.setCriteria(cri);
                RelationalAPI relationalAPI=RelationalAPI.getInstance();
                connection=relationalAPI.getConnection();
                dataSet=relationalAPI.executeQuery(query, connection);
                ADSSPResourceBundle rb=(ADSSPResourceBundle) ResourceBundleMgr.getInstance().getBundle();
                ArrayList finalReport = new ArrayList();
                while(dataSet.next())
                {
                    // This starts as the shared notifyMailProps object, not a copy, so defaults
                    // put into it below for expired reports stay in place for the next users.
                    JSONObject userNotifyProps = notifyMailProps;
                    String displayName=(String) dataSet.getValue("DISPLAY_NAME");
                    String manager=(String) dataSet.getValue("MANAGER");
                    String objectGuid=(String) dataSet.getValue("OBJECT_GUID");
                    String name=(String) dataSet.getValue("SAM_ACCOUNT_NAME");
                    String noOfDays=(String) dataSet.getValue("DAYS_TO_EXPIRE_PASSWORD");
                    String pwdExpDate=String.valueOf(dataSet.getValue("PASSWORD_EXPIRY_DATE"));
                    JSONObject dateFormatMap= TimeZoneUtil.getCustomDateFormat(1L);
                    long time = Long.valueOf(pwdExpDate).longValue();
                    String formattedDate=TimeZoneUtil.getTimeInCustomFormat(time, dateFormatMap, rb);
                    // For account expiry notices outside report 3, the day count and date come
                    // from the account expiry, converted from file time. The days are computed
                    // from one second before that time, or from 0 when the converted time is 0.
                    if(((Long)nTypeId).longValue()==2 && ((Integer)reportId).intValue()!=3)
                    {
                        Long accExpDate = com.adventnet.sym.adsm.common.server.util.CommonUtil.getSystemTimeFromFileTime((Long) dataSet.getValue("ACCOUNT_EXPIRY_DATE"));
                        noOfDays= PasswordAgeUtil.getNoOfDaysToExpire((accExpDate !=0?(accExpDate-1000):0));
                        formattedDate=TimeZoneUtil.getTimeInCustomFormat(accExpDate, dateFormatMap, rb);
                    }
                    // Users at the maximum configured day are removed from the result instead of being notified
                    if(((Integer)reportId).intValue() !=3 && ((Integer)reportId).intValue() !=5 && noOfDays.indexOf("today")==-1 && noOfDays.indexOf("expired")==-1 && String.valueOf(maxExpireDay).equalsIgnoreCase(noOfDays))
                    {
                        // The comparison is on strings: with MAX_CONFIG_DAYS 7 and noOfDays "7"
                        // the GUID is queued for deletion and nothing is sent; "today" and
                        // "expired" values never match.
                        finalReport.add(objectGuid);
                        continue;
                    }
                    // The MANAGER column only gates this step, where "-" means none; the manager
                    // DN itself is read live through UserUtil. Each GUID is added once per manager
                    // list.
                    if(notifyMgr.equalsIgnoreCase("true") && manager != null && !manager.equals("-"))
                    {
                        ArrayList attrList = new ArrayList(Arrays.asList("manager"));
                        Properties userProps = UserUtil.getObjectDetails(objectGuid, domainName, attrList, true);
                        if((ArrayList) userProps.get("manager") != null)
                        {
                            String managerDN = (String) ((ArrayList) userProps.get("manager")).get(0);
                            ArrayList mngdGuidList = (ArrayList) notifyMgrProps.get(managerDN);
                            if(mngdGuidList == null)
                            {
                                mngdGuidList = new ArrayList();
                            }
                            if(!mngdGuidList.contains(objectGuid))
                            {
                                mngdGuidList.add(objectGuid);
                            }
                            notifyMgrProps.put(managerDN, mngdGuidList);
                        }
                    }

                    boolean alreadyMailSent=false;
                    boolean alreadySMSSent=false;
                    boolean alreadyPNSent=false;
                    JSONObject deliveryStatus = new JSONObject();
                    Hashtable auditProps=new Hashtable();
                    auditProps.put("NAME", name);       // Inputs for Audit Logs
                    auditProps.put("DOMAIN_NAME", domainName);
                    auditProps.put("ACTION_NAME", actionName);
                    auditProps.put("OBJECT_GUID", objectGuid);
                    auditProps.put("MAIL_SENT_TIME", mailSentTime);
                    auditProps.put("UNIQUE_GENERATION_ID",uuid);
                    // The day text becomes a number: "today" counts as 0, "expired" as -1, and any
                    // other text must parse as a long or the whole user loop ends in the outer
                    // catch.
                    String days=noOfDays;
                    if(days.indexOf("today")!=-1)
                        days="0";
                    else if(days.indexOf("expired")!=-1)
                        days="-1";
                    Long nxtConfDay = Long.parseLong(days);
                    if(((Integer)reportId).intValue() !=3 && ((Integer)reportId).intValue()!=5)
                    {
                        // Per-day settings: use the entry for this day, else the next configured day
                        if(((Long)schTypeId).longValue()==3)
                        {
                                // optString gives a nested object as text, so it is non-null
                                // whenever the day key exists. For example, with settings for days
                                // 7, 3 and 1 and days "5", the loop tries 6 and then 7, uses day
                                // 7's settings and leaves nxtConfDay at 7. The loop only stops on
                                // a match, so a configured day at or above the current day must
                                // exist.
                                if (userNotifyProps.optString(days, null) != null)
                                   userNotifyProps = userNotifyProps.getJSONObject(days);
                                else
                                    while (true)
                                    {
                                       nxtConfDay++;
                                       if((userNotifyProps.optString(nxtConfDay.toString(),null))!=null)
                                       {
                                           userNotifyProps=userNotifyProps.getJSONObject(nxtConfDay.toString());
                                           break;
                                       }
                                    }
                        }
                    }
                    else
                    {
                        // Expired-password (3) and expired-account (5) reports fall back to bundle
                        // defaults for content and subject when none are configured.
                        if(!userNotifyProps.has("EXPIRED_MAIL_CONTENT"))
                            userNotifyProps.put("EXPIRED_MAIL_CONTENT", ((Integer)reportId).intValue()==3?rb.getString("adssp.reports.pwd_expired_notification.mail_content"):rb.getString("adssp.reports.acc_expired_notification.mail_content"));
                        if(!userNotifyProps.has("EXPIRED_MAIL_SUBJECT"))
                            userNotifyProps.put("EXPIRED_MAIL_SUBJECT", ((Integer)reportId).intValue()==3?rb.getString("adssp.reports.pwd_expired_notification.mail_subject"):rb.getString("adssp.reports.acc_expired_notification.mail_subject"));
                    }
                    // Without retry, a user whose day had to be rounded up to a later configured
                    // day is skipped and queued for deletion; for example days 5 resolved to 7 is
                    // skipped.
                    if(!("true".equalsIgnoreCase(notifyFailureReattempt)) && nxtConfDay != Long.parseLong(days) && ((Integer)reportId).intValue() !=3 && ((Integer)reportId).intValue()!=5 )
                    {
                        finalReport.add(objectGuid);
                        continue;
                    }
                    // Non-expiry reports read the USER_ and MAIL_ keys of the chosen day's
                    // settings, while reports 3 and 5 read the EXPIRED_ keys.
                    String message = (((Integer)reportId).intValue() !=3 && ((Integer)reportId).intValue()!=5) ? (String) userNotifyProps.get("USER_MAIL_CONTENT") : (String) userNotifyProps.get("EXPIRED_MAIL_CONTENT");
                    String subject = (((Integer)reportId).intValue() !=3 && ((Integer)reportId).intValue()!=5) ? (String) userNotifyProps.get("USER_MAIL_SUBJECT") : (String) userNotifyProps.get("EXPIRED_MAIL_SUBJECT");
                    String mailPriority = (((Integer)reportId).intValue() !=3 && ((Integer)reportId).intValue()!=5) ? (String) userNotifyProps.get("MAIL_PRIORITY") : (String) userNotifyProps.get("EXPIRED_MAIL_PRIORITY");
                    String mailAttachment = (((Integer)reportId).intValue() !=3 && ((Integer)reportId).intValue()!=5) ? (String) userNotifyProps.get("MAIL_ATT_PATH") : (String) userNotifyProps.get("EXPIRED_MAIL_ATT_PATH");
                    Hashtable keyPairValue=new Hashtable();
                    // noOfDays is passed through the bundle lookup, so the template gets whatever
                    // text the bundle holds for that value, not the raw count.
                    keyPairValue.put("noOfDays", rb.getString(noOfDays));
                    keyPairValue.put("dateTime", formattedDate);
                    keyPairValue.put("reportName", (String) notifyMailProps.get("SCHEDULE_NAME"));
                    keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
                    message=FormatUtil.getNameFormats(domainName, message, objectGuid, "objectGUID", keyPairValue,rb);
                    subject=FormatUtil.getNameFormats(domainName, subject, objectGuid, "objectGUID", keyPairValue, rb);

                    // The history check runs only when ignoreAlrdySent holds. Then checkAlrdySent
                    // decides between asking the history, with a window of nxtConfDay minus days,
                    // and treating the notice as already sent. For example an asynchronous per-day
                    // run with days 5, next day 7 and retry on queries the history with a window
                    // of 2, and a synchronous run on a configured day queries it with 0.
                    Boolean checkAlrdySent=("true".equalsIgnoreCase(notifyFailureReattempt) && nxtConfDay != Long.parseLong(days)) || (nxtConfDay == Long.parseLong(days));
                    Boolean ignoreAlrdySent = isSynchronous || (((Long)schTypeId).longValue()==3 && nxtConfDay != Long.parseLong(days));
                    if(notifyModes.contains("MAIL"))
                    {
                        String status="";
                        if(ignoreAlrdySent)
                        {
                            if(checkAlrdySent)
                                alreadyMailSent=SoonToExpireHandler.getInstance().isAlreadyMailSent(objectGuid, (nxtConfDay-Long.parseLong(days)),mailSentTime, actionName);
                            else
                                alreadyMailSent = true;
                        } 
                        if(alreadyMailSent)
                        {
                            Hashtable mailAuditProps=new Hashtable(auditProps);
                            mailAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_mail_already_sent");
                            mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
                            mailUpdateStatus.put(objectGuid, mailAuditProps);
                        }
                        else
                        {
                            // The addresses come from the secondary-attribute settings. When
                            // NOTIFY_SECONDARY is "true" every address gets the mail; otherwise
                            // sending stops at the first success.
                            Properties userProps = SecondaryAttributesHandler.getNotificationAttributes(name, domainName, "MAIL");
                            ArrayList mailIds = (ArrayList) userProps.get("MAIL_IDS");
                            if(mailIds == null)
                            {
                                mailIds = new ArrayList();
                            }
                            String notifySec = ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY");
                            Boolean notifyAll = "true".equals(notifySec);
                            Boolean isInvalidMailId = true;
                            String tempStatus = "";
                            HashMap map = new HashMap(auditProps);
                            map.put("MAIL_SUBJECT", subject);
                            map.put("MAIL_CONTENT", message);
                            map.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
                            map.put("MAIL_PRIORITY", mailPriority);
                            map.put("MAIL_ATT_PATH", mailAttachment);
                            map.put("ATTACHMENT_TYPE", "IMAGE");
                            map.put("IMG_CONTENT", "image_links");
                            map.put("IMG_DIRECTORY_PATH", DEFAULT_MAIL_IMAGE_STORAGE_LOCATION);
                            if(mailServerProp==null)
                            {
                                mailServerProp=ServerUtil.getMailServerSettings();
                                mailServerProp.put("HTML_FORMAT","true");
                            }

                            if(mailIds != null && mailIds.size() != 0)
                            {
                                for (int j = 0; j < mailIds.size(); j++)
                                {
                                    isInvalidMailId = false;
                                    String mailId = (String) mailIds.get(j);
                                    map.put("MAIL_IDS", new String[]{mailId});
                                    // After each failed send the entry under this GUID in
                                    // mailUpdateStatus is read back, so sendMail must have stored
                                    // one there. tempStatus becomes success if any earlier attempt
                                    // had succeeded.
                                    if(SendMailAPI.getInstance().sendMail(map, mailUpdateStatus, mailServerProp).equals("adssp.common.text.mail_sent_success") && !notifyAll)
                                        break;
                                    else
                                        tempStatus=("adssp.common.text.success".equals(String.valueOf(((Hashtable) mailUpdateStatus.get(objectGuid)).get("STATUS")))?"adssp.common.text.success":tempStatus);
                                }
                            }
                            // No address at all marks the user with the invalid-email status.
                            // tempStatus only ever holds the "" literal or the success literal, so
                            // the reference test works like an equality check; assigning a
                            // computed string would change that.
                            if(isInvalidMailId)
                            {
                                Hashtable mailAuditProps = new Hashtable(auditProps);
                                mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
                                mailAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_invalid_email_id");
                                mailUpdateStatus.put(objectGuid, mailAuditProps);
                            }
                            else if(tempStatus!="")
                            {
                                Hashtable mailAuditProps=(Hashtable)mailUpdateStatus.get(objectGuid);
                                mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
                                mailAuditProps.put("STATUS",tempStatus);
                                mailUpdateStatus.put(objectGuid, mailAuditProps);
                            }
                            // The run id is added to whichever entry now stands for the user:
                            // already-sent, invalid address or the sender's own status.
                            Hashtable mailAuditProps = (Hashtable) mailUpdateStatus.get(objectGuid);
                            mailAuditProps.put("UNIQUE_GENERATION_ID", uuid);
                            mailUpdateStatus.put(objectGuid, mailAuditProps);
                        }
                        deliveryStatus.put("MAIL",String.valueOf(((Hashtable)mailUpdateStatus.get(objectGuid)).get("STATUS")));
                    }
                    if(notifyModes.contains("SMS"))
                    {
                        if(ignoreAlrdySent)
                        {
                            if(checkAlrdySent)
                            {
                                alreadySMSSent=SoonToExpireHandler.getInstance().isAlreadySMSSent(objectGuid, (nxtConfDay-Long.parseLong(days)),mailSentTime, actionName);
                            }
                            else
                                alreadySMSSent=true;
                        }
                        Hashtable smsAuditProps = new Hashtable(auditProps);
                        if(alreadySMSSent)
                        {
                            smsAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_sms_already_sent");
                            smsAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");
                        }
                        else
                        {
                            smsAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");
                            String result = "adssp.common.text.success";
                            Properties userProps = SecondaryAttributesHandler.getNotificationAttributes(name, domainName, "MOBILE");
                            ArrayList mobileNos = (ArrayList) userProps.get("MOBILE_NUMBERS");
                            // The SMS text is the HTML mail body made plain: <br> becomes CRLF,
                            // tags are removed and &nbsp; becomes a space, so
                            // "Hi<br><b>5</b>&nbsp;days" becomes "Hi", a line break, then "5
                            // days".
                            String smsMessage = message.replace("<br>", "\r\n");
                            String newMessage = (smsMessage).replaceAll("<[^>]+>", "");
                            newMessage = newMessage.replace("&nbsp;", " ");
                            Boolean isInvalidMobNo = true;
                            if(mobileNos != null && mobileNos.size() != 0)
                            {
                                for (int j = 0; j < mobileNos.size(); j++)
                                {
                                    // Empty numbers are skipped. Numbers are tried in order until
                                    // one reports sent, and the stored status is the result of the
                                    // last attempt.
                                    if(!(mobileNos.get(j).equals("")))
                                    {
                                        isInvalidMobNo = false;
                                        String mobile = (String) mobileNos.get(j);
                                        try
                                        {
                                            result=SMSHandler.sendSMS((String)mobileNos.get(j), newMessage);
                                            if(result!=null&&result.equals("adssp.common.text.smssent"))
                                            {
                                                result="adssp.common.text.success";
                                                smsAuditProps.put("DELIVERED_TIME", System.currentTimeMillis());
                                                break;
                                            }
                                            else
                                            {
                                                // A failed send's raw result is turned into the
                                                // provider's response message, except when the
                                                // provider resolves to SMTP, where the raw result is
                                                // kept.
                                                JSONObject smsSettings = SMSHandler.getSMSSettings().getJSONObject("API_SETTINGS");
                                                String providerName = smsSettings.getString("API_TYPE");
                                                String accessParams= smsSettings.getString("ACCESS_PARAM");
                                                String type=SMSHandler.getProviderName(providerName, accessParams);
                                                if(!type.equalsIgnoreCase("SMTP"))
                                                {
                                                    JSONObject serverResponseDetails=SMSHandler.getServerResponse(result, type);
                                                    result= serverResponseDetails.getString("responseMsg");
                                                }
                                            }
                                        }
                                        catch(Exception e)
                                        {
                                            result="adssp.reports.audit_rep.common.failure";
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // If no non-empty number existed, the invalid-number status replaces
                            // the default success value.
                            if(isInvalidMobNo)
                            {
                                result = "adssp.reports.ste_delivery_rep_invalid_mobile_number";
                            } 
                            smsAuditProps.put("STATUS", result);
                        }
                        smsUpdateStatus.put(objectGuid, smsAuditProps);
                        deliveryStatus.put("SMS", String.valueOf(((Hashtable)smsUpdateStatus.get(objectGuid)).get("STATUS")));
                    }
                    if(notifyModes.contains("PushNotification") && !LicenseUtil.isFreeToolModule())
                    {
                        Hashtable pnAuditProps=new Hashtable(auditProps);

                        // Push needs a login id that is configured for push. Such users are not
                        // sent to here: their message is queued under the login id and sent in one
                        // batch after the loop, and pnUserGUIDMap lets the batch result be mapped
                        // back from account name to GUID.
                        if((dataSet.getValue("LOGIN_ID"))!=null && !String.valueOf(dataSet.getValue("LOGIN_ID")).equals("") && PNEnrollmentHandler.isUserConfigPN(Long.valueOf(dataSet.getValue("LOGIN_ID")+"")))
                        {
                            pnUserGUIDMap.put(name,objectGuid);
                            if(ignoreAlrdySent)
                            {
                               if(checkAlrdySent)
                               {
                                 alreadyPNSent=SoonToExpireHandler.getInstance().isAlreadyPNSent(objectGuid, (nxtConfDay-Long.parseLong(days)),mailSentTime, actionName);
                               }
                                else
                                    alreadyPNSent=true;
                            } 

                            if(alreadyPNSent)
                             {
                                pnAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_pn_already_sent");
                                pnAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.pn");
                                pnUpdateStatus.put(objectGuid, pnAuditProps);
                                deliveryStatus.put("PushNotification",String.valueOf(((Hashtable)pnUpdateStatus.get(objectGuid)).get("STATUS")));
                             }  
                            else {
                                    // Account expiry notices (notify type 2) use notification id 4
                                    // and the account text; all others use 2 and the password
                                    // text.
                                    String notificationTypeText="PasswordExpiryNotification";
                                    int notificationId=2;
                                    if(nTypeId==2)
                                    {
                                        notificationTypeText="AccountExpiryNotification";
                                        notificationId=4;
                                    }
                                    // Each run of tags, with any whitespace between them, becomes
                                    // one space, and &lt; and &gt; are decoded afterwards so that
                                    // escaped angle brackets in the text survive tag removal.
                                    String newMessage= message.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ");        
                                    newMessage=newMessage.replaceAll("&lt;", "<");
                                    newMessage=newMessage.replaceAll("&gt;", ">");
                                    JSONObject customAttribs=new JSONObject();
                                    customAttribs.put("NA", notificationId);
                                    JSONObject pnMessageContainer=PNEnrollmentHandler.getMessageBody(subject,newMessage,customAttribs);
                                    pnUserProps.put(String.valueOf(dataSet.getValue("LOGIN_ID")),pnMessageContainer);
                            }
                        }
                        else
                        {
                            pnAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_pn_not_configured");
                            pnAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.pn");
                            pnUpdateStatus.put(objectGuid, pnAuditProps);
                            deliveryStatus.put("PushNotification", String.valueOf(((Hashtable)pnUpdateStatus.get(objectGuid)).get("STATUS")));
                        }
                    }
                    // A user gets an entry in the caller's table only if at least one mode
                    // produced a status; queued push users without mail or SMS get theirs from the
                    // batch below.
                    if(deliveryStatus.length()>0 )
                        updateStatus.put(objectGuid,deliveryStatus);
                }
                // The batch send covers every queued login id. Its DELIVERY_DETAILS are audited,
                // then each NAME is mapped back to a GUID and the PushNotification status is
                // merged into that user's existing delivery status, or into a new one.
                if(notifyModes.contains("PushNotification") && !LicenseUtil.isFreeToolModule())
                {
                    String [] userLoginIds=JSONObject.getNames(pnUserProps);
                    if(userLoginIds!=null)
                    {
                     ArrayList<Long> mobUserList=new ArrayList<Long>();
                     Long [] loginIds = new Long[userLoginIds.length];
                     for(int i=0; i<userLoginIds.length; i++)
                         {
                             loginIds[i]=Long.valueOf(userLoginIds[i]);
                             mobUserList.add(loginIds[i]);
                          }
                     if (loginIds.length > 0)
                      {
                       JSONObject returnValueJSON=SendPushNotification.getInstance().sendNotification (loginIds,pnUserProps,mobUserList,EnrollmentNotifyHandler.getMachineDomainNames());
                       Hashtable notificationProps=new Hashtable();
                       notificationProps.put("ACTION_NAME", actionName);
                       notificationProps.put("NOTIFICATION_FROM", "SOON_TO_EXPIRE");
                       notificationProps.put("UNIQUE_GENERATION_ID", uuid);
                       notificationProps.put("MAIL_SENT_TIME", mailSentTime);
                       returnValueJSON.remove("STATUS");
                       if (returnValueJSON.has("DELIVERY_DETAILS"))
                       {
                        JSONArray notifiedUserList=returnValueJSON.getJSONArray("DELIVERY_DETAILS");
                        EnrollmentNotifyHandler.auditProcess(notifiedUserList,notificationProps);
                        if(notifiedUserList.length()>0)
                         {
                             for(int index=0;index<notifiedUserList.length();index++)
                                 {
                                   JSONObject notifiedUser=notifiedUserList.getJSONObject(index);
                                   String userName=notifiedUser.getString("NAME");
                                   String objectGUID=pnUserGUIDMap.getString(userName);
                                   if (objectGUID!=null && !objectGUID.equals(""))
                                   {
                                       JSONObject deliveryStatus=new JSONObject();
                                       deliveryStatus.put("PushNotification",notifiedUser.getString("STATUS"));
                                       if(updateStatus.get(objectGUID)!=null)
                                       {
                                           deliveryStatus=(JSONObject)updateStatus.get(objectGUID);
                                           deliveryStatus.put("PushNotification",notifiedUser.getString("STATUS"));
                                       }
                                       updateStatus.put(objectGUID, deliveryStatus);
                                   }
                                 }
                         }
                       }
                      }
                    }
                }
                // Users skipped for the maximum day or for an unconfigured day are deleted from
                // this generation's result rows, so later exports and counts leave them out.
                if(finalReport.size() > 0)
                {
                    String [] delUsers=(String[]) finalReport.toArray(new String[finalReport.size()]);
                    Criteria c=new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, 0, false);
                    c=c.and(new Criteria(Column.getColumn("ADSMUserReportResult", "OBJECT_GUID"), delUsers, 8, false));
                    CommonUtil.getPersistence(new boolean[0]).delete(c);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The connection and data set are closed here, inside the outer try, so the
                // delivery-table writes in the outer finally still run after a close error.
                if (dataSet != null)
                {
                    try {
                        dataSet.close();
                    } catch(SQLException se) {
                        se.printStackTrace();
                    }
                }
                if (connection != null)
                {
                    try {
                        connection.close();
                    } catch(SQLException se) {
                        se.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally
        {
            // These writes run even after an exception in the loop, so statuses recorded before
            // the failure are kept.
            SoonToExpireHandler.getInstance().addSTEDeliveryReport(smsUpdateStatus);
            SoonToExpireHandler.getInstance().addSTEDeliveryReport(mailUpdateStatus);
            SoonToExpireHandler.getInstance().addSTEDeliveryReport(pnUpdateStatus);
            if (notifyMgr.equalsIgnoreCase("true"))
            {
                notifyMailProps.put("notifyMgrProps", notifyMgrProps);
            }
        }
    }
    /**
     * Maps the report id text to the display name used in the exported file name; any other id
     * gives "ADSSPReport", and a null id throws.
     */
    public static String getSSPReportName(String reportId)
    {
        String repName="ADSSPReport";
        if(reportId.equals("101"))
            repName="Reset Password";
        else if(reportId.equals("102"))
            repName="Unlock Account";
        else if(reportId.equals("103"))
            repName="Self Update";
        else if(reportId.equals("104"))
            repName="Enrolled Users";
        else if(reportId.equals("105"))
            repName="Non-Enrolled Users";
        else if(reportId.equals("106"))
            repName="Failed Attempts";
        else if(reportId.equals("107"))
            repName="Licensed Users";
        else if(reportId.equals("108"))
            repName="Change Password";
        else if(reportId.equals("109"))
            repName="Security QA";
        else if(reportId.equals("110"))
            repName="Delivery Report";	
        else if(reportId.equals("111"))
            repName="User Attempts";
        else if(reportId.equals("115"))
            repName="Push Registered Devices";
        return repName;
    }

    /**
     * Selects this report's generations for one login, newest CREATION_TIME first, and takes the
     * first row, which relies on the DataObject keeping the query order. It returns null when none
     * exist or on error.
     */
    public static Long getRecentlyGeneratedReports(Integer reportId,Long loginId)
    {
        Long ret = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
            Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID");
            Criteria criteria = new Criteria(col, reportId, 0);
            Column col1 = Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID");
            criteria = criteria.and(new Criteria(col1, loginId, 0));
            Column column = Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME");
            SortColumn sortCol = new SortColumn(column, false);
            sq.addSortColumn(sortCol);
            sq.setCriteria(criteria);
            DataObject dataObj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(sq);
            if(!dataObj.isEmpty())
            {
                Row r = dataObj.getRow("ADSMObjectGenerationDetails");
                ret = (Long)r.get("REPORT_GENERATION_ID");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same as the other overload but limited to one domain, returning the newest generation id or
     * null.
     */
    public static Long getRecentlyGeneratedReports(String domainName, Integer reportId,Long loginId)
    {
        Long ret = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            Criteria c = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "DOMAIN_NAME"), domainName, 0);
            c = c.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportId, 0));
            c = c.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, 0));
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
            Column column = Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME");
            SortColumn sortCol = new SortColumn(column, false);
            query.addSortColumn(sortCol);
            query.setCriteria(c);
            DataObject dataObj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(query);
            if(!dataObj.isEmpty())
            {
                Row r = dataObj.getRow("ADSMObjectGenerationDetails");
                ret = (Long)r.get("REPORT_GENERATION_ID");
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Scans the whole list without stopping, so with duplicate ids the last match wins; null when
     * none match. Matching uses Integer.equals, so an ATTRIB_ID stored as Long never matches.
     */
    public static Properties getAttributeProp(Integer attributeId,ArrayList list)
    {
        Properties p=null;
        for(int i=0;i<list.size();i++)
        {
            if(((Properties)list.get(i)).get("ATTRIB_ID").equals(attributeId))
            {
                p=(Properties)list.get(i);
            }
        }
        return p;
    }

    /**
     * Counts every result row of the generation, with no extra filter.
     */
    public static Integer getSIDReportCount(Long generationId,String resultTableName)
    {
        return getSIDReportCount(generationId, resultTableName, null);
    }

    /**
     * Counts the result rows of one generation, ANDed with the optional extra criteria. It returns
     * the value of the single count column, or null if the query fails.
     */
    public static Integer getSIDReportCount(Long generationId,String resultTableName,Criteria c)
    {
        Connection connection = null;
        DataSet dataSet = null;
        Integer ret = null;
        try
        {
            Column countColumn = Column.getColumn(null, "*");
            Criteria crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
            if(c != null)
                crit = crit.and(c);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
            sq.addSelectColumn(countColumn.count());
            sq.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while(dataSet.next())
                ret = (Integer)dataSet.getValue(1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (dataSet != null)
            {
                try
                {
                    dataSet.close();
                } catch(SQLException se) {
                    se.printStackTrace();
                }
            }
            if (connection != null)
            {
                try
                {
                    connection.close();
                } catch(SQLException se) {
                    se.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static void getMultipleValues(ArrayList attributeList,Hashtable multipleValuesSids)
    {
        getMultipleValues(attributeList, multipleValuesSids, "OBJECT_GUID");
    }

    /**
     * Fills multi-valued attributes for the GUIDs that are the keys of multipleValuesSids; each
     * value must be a Hashtable from attribute id to value list. Attributes with RELATIONAL_TYPE 0
     * are skipped, and each table is queried only once thanks to checkList. For every row, every
     * attribute ADSMAttributeDetails lists for that table gets the row's column value appended.
     * For example, two rows for g1 with column values "a" and "b" give g1 the list ["a","b"] for
     * that attribute.
     */
    public static void getMultipleValues(ArrayList attributeList,Hashtable multipleValuesSids,String tableKey)
    {
        try
        {
            ArrayList checkList = new ArrayList();
            for (int i = 0; i < attributeList.size(); i++)
            {
                Properties attributeProp = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
                if (!relationalType.equals(new Integer(0)))
                {
                    String tableName = attributeProp.getProperty("TABLE_NAME");
                    String attributeName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                    Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");
                    if (!checkList.contains(tableName))
                    {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                        String[] guids = new String[multipleValuesSids.size()];
                        int j = 0;
                        // The key array is sized from the table and filled in enumeration order.
                        for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements(); ++j)
                        {
                            Object guid = (Object) e.nextElement();
                            guids[j] = (String) guid;
                        }
                        Criteria crit = new Criteria(Column.getColumn(tableName, tableKey), guids, 8);
                        sq.setCriteria(crit);
                        sq.addSelectColumn(Column.getColumn(tableName, "*"));
                        DataObject dataObj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(sq);
                        if(!dataObj.isEmpty())
                        {
                            for (Iterator it = dataObj.getRows(tableName); it.hasNext();)
                            {
                                Row r = (Row) it.next();
                                String s = (String) r.get(tableKey);
                                // The attribute list for the table is read from
                                // ADSMAttributeDetails once per row. The row's key must be a key
                                // in multipleValuesSids, or attributeIds is null and the method
                                // ends in the catch.
                                ArrayList tableValues = getTableAttributes(attributeList, tableName);
                                Hashtable attributeIds = (Hashtable) multipleValuesSids.get(s);
                                for (int k = 0; k < tableValues.size(); k++)
                                {
                                    Properties props = (Properties) tableValues.get(k);
                                    ArrayList values = (ArrayList) attributeIds.get((Integer) props.get("ATTRIB_ID"));
                                    if (values == null)
                                    {
                                        values = new ArrayList();
                                        attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
                                    }
                                    values.add((Object)r.get((String)props.get("COLUMN_NAME")));
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the generation row for the id, or null on error.
     */
    public static Row getGeneratedReportDetails(Long generationId,Long loginId)
    {
        Row desc=null;
        try
        {
            String reportTable = "ADSMObjectGenerationDetails";
            Column col = Column.getColumn(reportTable,"REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col,generationId,0);
            DataObject dataObj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(reportTable, criteria);
            desc = dataObj.getRow("ADSMObjectGenerationDetails");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return desc;
    }

    public static void getCustomizedMultipleValues(Hashtable multipleValuesSids)
    {
        Enumeration e = multipleValuesSids.keys();
        while(e.hasMoreElements())
        {
            Object guid = e.nextElement();
            Hashtable colVsValues = (Hashtable) multipleValuesSids.get(guid);
            Enumeration e1 = colVsValues.keys();
            while(e1.hasMoreElements())
            {
                Integer attributeId = (Integer) e1.nextElement();
                ArrayList values = (ArrayList) colVsValues.get(attributeId);
                colVsValues.put(attributeId, values);
            }
        }
    }

    /**
     * Returns, for every ADSMAttributeDetails row of the given table, a Properties with ATTRIB_ID
     * and the column name under COLUMN_NAME. The list is empty when there are no rows or the read
     * fails.
     */
    public static ArrayList getTableAttributes(ArrayList attributeList,String tableName)
    {
        ArrayList tableValues = new ArrayList();
        try
        {
            String baseTable = "ADSMAttributeDetails";
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));
            sq.addSelectColumn(Column.getColumn(baseTable, "*"));
            sq.setCriteria(new Criteria(Column.getColumn(baseTable, "TABLE_NAME"), tableName, 0));
            DataObject obj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(sq);
            if(!obj.isEmpty())
            {
                for (Iterator it = obj.getRows(baseTable); it.hasNext();)
                {
                    Row r = (Row) it.next();
                    Properties p = new Properties();
                    p.put("ATTRIB_ID", (Integer) r.get("ATTRIB_ID"));
                    p.put("COLUMN_NAME", (String) r.get("ATTRIB_COLUMN_NAME"));
                    tableValues.add(p);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return tableValues;
    }

    /**
     * Puts login id 1 into the session so later parseRequest calls pick it up as
     * ADMP_SESSION_LOGIN_ID.
     */
    static void forTesting(HttpServletRequest request)
    {
        HttpSession session=request.getSession();
        session.setAttribute("ADMP_SESSION_LOGIN_ID",new Long(1));
    }

    /**
     * Exports one report into a new folder and mails it to the addresses in mailIds. On failure it
     * throws with the mail status text instead of returning it. The parameters storagePath,
     * mailIds, adSub, adMsg, priority, fileFormat, reportId, isZip and DOMAIN_NAME are all
     * required, since getString throws when one is missing.
     */
    public static String sendReportMail(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String status ="Mail Sent Successfully.";
        Logger out = Logger.getLogger("ReportHandler");
        JSONObject requestObject=new JSONObject();
        parseRequest(request, requestObject);
        String dir = requestObject.getString("storagePath");
        String[] params={"mailIds","adSub","adMsg","priority"};
        String[] keys={"EMAIL_ID","MAIL_SUBJECT","MAIL_CONTENT","ADMIN_MAIL_PRIORITY"};
        JSONObject mailProps = new JSONObject();
        for(int i=0;i<params.length;i++)
            mailProps.put(keys[i], requestObject.getString(params[i]));
        String fileFormat=requestObject.getString("fileFormat");
        String reportIdStr=requestObject.getString("reportId");
        String isZip=requestObject.getString("isZip");
        mailProps.put("ATTACHMENT_TYPE", "FILE");
        String fileName="ADSSPReports";
        if("true".equals(isZip))
            mailProps.put("ATTACHMENT_TYPE", "ZIP");
        String domainName = requestObject.getString("DOMAIN_NAME");
        // The file name is the report's display name plus "_" and the domain, except for report
        // 111. For example "101" with a.com gives "Reset Password_a.com", and "111" gives "User
        // Attempts".
        fileName=ReportHandler.getSSPReportName(reportIdStr) + ((domainName != null && !"111".equals(reportIdStr)) ?"_"+domainName : "");
        request.setAttribute("reportFileName", fileName);
        dir = SchedulerHandler.makeDirectory(fileName, dir);
        request.setAttribute("STORAGE_PATH", dir); 
        mailProps.put("STORAGE_PATH", dir);

        ReportExporter.getInstance().generateReport(request,response,reportIdStr,fileFormat, requestObject);
        // TITLE is read only after generateReport, which is expected to set it on the request, and
        // becomes the report name placed into the mail text.
        mailProps.put("SCHEDULE_NAME", (String) request.getAttribute("TITLE"));
        mailProps.put("DIRECTORY_PATH", dir);
        // When zipping, the folder's files are added to adssp-reports.zip and the attachment type
        // was already switched to ZIP above.
        if("true".equals(isZip))
        {
            String attachName = "adssp-reports.zip";
            ZipUtility.addtoZip(dir,attachName);
        }
        mailToAdmin(mailProps,true);
        out.log (Level.INFO, "mailProps in MailReportAction" + mailProps);
        // mailToAdmin reports failure only through MAIL_STATUS, so any status other than the
        // success key becomes an exception for the caller.
        if(!((String)mailProps.optString("MAIL_STATUS")).equalsIgnoreCase("adssp.common.text.mail_sent_success"))
        {
            throw new Exception(mailProps.optString("MAIL_STATUS"));
        }
        return status;
    }

    /**
     * Passes reportType to the exporter in the file-format position; exceptions are printed and
     * not passed on to the caller.
     */
    public static void exportReport(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject requestObject=new JSONObject();
            parseRequest(request, requestObject);
            String reportId = requestObject.getString("reportId");
            String reportType = requestObject.getString("reportType");
            ReportExporter.getInstance().generateReport(request,response,reportId,reportType, requestObject);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same filling as getMultipleValues, but each attribute description is a JSONObject; a missing
     * TABLE_NAME becomes "" through optString, while the per-table column list still comes from
     * getTableAttributes as Properties.
     */
    public static void getMultipleValuesFromJSON(ArrayList attributeList,Hashtable multipleValuesSids,String tableKey)
    {
        try
        {
            ArrayList checkList = new ArrayList();
            for (int i = 0; i < attributeList.size(); i++)
            {
                JSONObject attributeProp = (JSONObject) attributeList.get(i);
                Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
                if (!relationalType.equals(new Integer(0)))
                {
                    String tableName = attributeProp.optString("TABLE_NAME");
                    String attributeName = attributeProp.optString("ATTRIB_COLUMN_NAME");
                    Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");
                    if (!checkList.contains(tableName))
                    {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                        String[] guids = new String[multipleValuesSids.size()];
                        int j = 0;
                        for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements(); ++j)
                        {
                            Object guid = (Object) e.nextElement();
                            guids[j] = (String) guid;
                        }
                        Criteria crit = new Criteria(Column.getColumn(tableName, tableKey), guids, 8);
                        sq.setCriteria(crit);
                        sq.addSelectColumn(Column.getColumn(tableName, "*"));
                        DataObject dataObj = (DataObject) CommonUtil.getPersistence(new boolean[0]).get(sq);
                        if(!dataObj.isEmpty())
                        {
                            for (Iterator it = dataObj.getRows(tableName); it.hasNext();)
                            {
                                Row r = (Row) it.next();
                                String s = (String) r.get(tableKey);
                                ArrayList tableValues = getTableAttributes(attributeList, tableName);
                                Hashtable attributeIds = (Hashtable) multipleValuesSids.get(s);
                                for (int k = 0; k < tableValues.size(); k++)
                                {
                                    Properties props = (Properties) tableValues.get(k);
                                    ArrayList values = (ArrayList) attributeIds.get((Integer) props.get("ATTRIB_ID"));
                                    if (values == null)
                                    {
                                        values = new ArrayList();
                                        attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
                                    }
                                    values.add((Object)r.get((String)props.get("COLUMN_NAME")));
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Records a single delivery outcome, with the error text as STATUS and the current time as the
     * sent time. It uses the GUID-keyed audit map shape the delivery code uses, and failures are
     * printed and ignored.
     */
    public static void notifyDeliveryReport(String loginName,String domainName,String objectGUID,String actionName,String type,String errMsg)
    {
        Hashtable auditLogs=new Hashtable();
        Hashtable auditProps=new Hashtable();
        try
        {
            auditProps.put("ACTION_NAME",actionName);
            auditProps.put("DOMAIN_NAME", domainName);
            auditProps.put("NOTIFICATION_TYPE", type);
            auditProps.put("MAIL_SENT_TIME",System.currentTimeMillis());
            auditProps.put("STATUS", errMsg);
            auditProps.put("NAME", loginName);
            auditLogs.put(objectGUID, auditProps);
            AuditAPI.getInstance().addAuditLogs(auditLogs);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
