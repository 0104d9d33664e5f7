/*
 * Runs directory reports in the background and serves their stored results. start or executeTask
 * records a new report generation and starts an Action thread. The thread calls the subclass's
 * doAction for each chosen container. Each object found is passed to addRow(Properties), converted
 * into rows, queued on DBQueue under the generation id, and streamed to the browser as progress
 * scripts. Afterwards the stored rows are counted, searched, sorted and paged for the list view,
 * or filled into a JasperReports design and exported. The isCompleted and continueAction flags are
 * shared by the run thread, stop, controlUI and executeTask, and generationId must be set before
 * any read.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.server.util.QueryUtil;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportTaskInterface;
import com.calvodex.adssp.server.reports.export.JRDesignUtil;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.export.ReportJRDataSource;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserAccountControlUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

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
 * Serves as both the NativeListener that receives objects during directory reads and the
 * ReportTaskInterface used for tasks and exports. Subclasses supply doAction and may override the
 * display and customization hooks such as getUICustomizedValues and getCustomizedMultipleValues.
 */
public abstract class AbstractListener implements NativeListener,ReportTaskInterface{
    /**
     * Bit masks tested against the groupType value in getDBCustomizedValues.
     * ADS_GROUP_TYPE_SECURITY_ENABLED is the int sign bit, so a security group's value parses as a
     * negative number.
     */
    public static final int ADS_GROUP_TYPE_GLOBAL_GROUP = 0x00000002;
    public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 0x00000004;
    public static final int ADS_GROUP_TYPE_LOCAL_GROUP = 0x00000004;
    public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 0x00000008;
    public static final int ADS_GROUP_TYPE_SECURITY_ENABLED = 0x80000000;
    /**
     * One logger, shared by every listener instance, for run progress, counts and generated SQL.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    String className = AbstractListener.class.getName();
    Logger outLog = Logger.getLogger(className);
    boolean data_available = true;
    /**
     * reportId comes from init and selects the report's tables and attributes. generationId keys
     * every queued and stored row of one run. loginId starts at 1 and is replaced from the
     * session.
     */
    protected Integer reportId = null;
    protected Long generationId = null;
    protected Long loginId = 1L;
    protected PrintWriter out = null;
    /**
     * True while no run is active. start claims a run by setting it false; completedAction, or a
     * failed start, sets it back. stop, controlUI and executeTask poll it.
     */
    protected boolean isCompleted = true;
    /**
     * Cleared by stop, or by addRow when the license limit is reached; start sets it back to true.
     * isCompleted() reports its negation.
     */
    protected boolean continueAction = true;
    protected boolean isGinaAction = false;
    /**
     * Poll interval for controlUI: 700 ms for the first wait, then lowered to 200. The field is
     * never set back, so later calls on the same listener wait 200 ms from the start.
     */
    protected long sleepMillis = 700;
    /**
     * Progress scripts kept by updateUI while no writer is attached; updateOutList writes them out
     * once a writer exists.
     */
    private ArrayList updateList = null;
    protected DBQueue queue = null;
    protected String baseTableName = null;
    protected String resultTableName = null;
    protected String reportTableName = null;
    public String domainName = null;
    protected String onClickText = null;
    /**
     * GUIDs of objects added during the current run, each kept once; Action.run replaces it with a
     * fresh list at the start of every run.
     */
    protected ArrayList guidList = null;
    protected String desc = "";
    /**
     * When false, updateQueue does not wait on the queue and completedAction does not write the
     * generation record.
     */
    protected boolean updateDetails = true;
    /**
     * License cap checked by addRow. "unlimited" means no cap, a number caps totalCount, and null
     * stops the run at the first object.
     */
    protected String noOfObjects = "unlimited";
    /**
     * Optional filter of LDAP names. When it is set, addRow(Properties, String, ...) skips every
     * attribute whose LDAP name is not in it.
     */
    protected ArrayList toBeExecutedAttributeList = null;
    protected String title = "Active Directory Reports";
    protected Long categoryId = new Long(1003);
    /**
     * Key column that joins the result table to each detail table; every row built by addRow
     * carries the object's GUID in it.
     */
    protected String tableKey = "OBJECT_GUID";
    /**
     * Property keys tried in order by getGuid to find the object's GUID.
     */
    protected String attrKey = "objectGUID";
    protected String attrKey2= "objectGUID";
    /**
     * updatedCount counts progress updates sent to the UI, and totalCount counts objects accepted
     * toward the license cap. Action.run zeroes both at the end of each run.
     */
    protected int updatedCount = 0;
    protected int totalCount = 0;
    /**
     * Last error from a run. setReportRows shows it when no rows exist, and getResultCount returns
     * -1 while it is set.
     */
    protected String errorMessage = null;
    /**
     * 0 until start launches a run. setReportRows shows the no-reports message only when it is
     * non-zero.
     */
    protected  int status = 0;
    /**
     * Lookup set for getDynamicUpdateValues; each character of a value is compared against every
     * entry.
     */
    private static char spec[] = {'\\','\'','&','<','>','\n','\r'};
    /**
     * Bundle assigned by init. Every message key and the report title resolve through it, so an
     * init call must come before start, executeTask or export.
     */
    protected ADSSPResourceBundle rb = null;

    /**
     * Creates the empty update buffer and GUID list and takes the queue from
     * DBQueue.getInstance(). rb stays null until an init call.
     */
    public AbstractListener(){
        updateList = new ArrayList();
        guidList = new ArrayList();
        queue = DBQueue.getInstance();
    }

    /**
     * Sets desc to the generic generated-report text. start writes desc into the new generation
     * record before clearing it, so calling this first gives that record a description.
     */
    public void getDescription(){
        desc = rb.getString("adssp.reports.common.text.report_generated");
    }

    /**
     * Implemented by each report to read the objects in one container of one domain and pass each
     * one to addRow(Properties). Action.run stores a NativeException thrown here as errorMessage
     * and still runs the remaining containers.
     */
    protected  abstract void doAction(String domain,Long loginId, String container,ArrayList attributeList, NativeListener lis ) throws Exception;

    /**
     * The password columns in getDBCustomizedValues read userAccountControl and msDS-ResultantPSO
     * from the same object's properties. Adding them here keeps them in the attribute list handed
     * to doAction whenever pwdLastSet is requested. The list is changed in place.
     */
    protected void checkAttributeList(ArrayList attributeList){
        if(attributeList.contains("pwdLastSet")){
            if(!attributeList.contains("userAccountControl")){
                attributeList.add("userAccountControl");
            }
            if(!attributeList.contains("msDS-ResultantPSO")){
                attributeList.add("msDS-ResultantPSO");
            }
        }
    }

    public Long getCategoryId(){
        return categoryId;
    }

    public String getReportTitle(){
        return title;
    }

    /**
     * Writes at most the first 24 buffered scripts to the newly attached writer, flushing after
     * each, and then clears the whole buffer.
     */
    protected void updateOutList(){
        if( updateList.size() > 0){
            reportLogger.log(Level.INFO, "REPORT UPDATE COUNTS : " + updateList.size());
            for(int i=0;i<updateList.size() && i<24;i++){
                out.write((String)updateList.get(i));
                out.flush();
            }
            updateList.clear();
        }
    }

    /**
     * Counts every row. Once a writer is attached, it first writes out any buffered scripts. It
     * then sends the row itself only for the first 25 rows, and it always sends the new count.
     * Example: on the 30th row only updateCount(30) is written. Without a writer, the row script
     * is buffered instead.
     */
    public void updateUI(String str){
        updatedCount++;
        if(out != null){
            updateOutList();
            if(updatedCount<=25){
                out.write("<script>if(this.load) updateUI("+str+")</script>");
            }
            out.write("<script>updateCount("+updatedCount+")</script>");
            out.flush();
        }
        else{
            updateList.add("<script>updateUI("+str+")</script>");
        }
    }

    /**
     * Loads the report's table names, id and click template from the configuration row.
     * REPORT_NAME is a resource key, resolved here in the default bundle.
     */
    public void init(Row r){
        rb = ResourceBundleMgr.getInstance().getBundle();
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        onClickText =(String) r.get("ONCLICK_TEXT");
        title = rb.getString((String)r.get("REPORT_NAME"));
    }
    public void shutDownQueue(){

    }

    /**
     * Does the same as init(Row) but uses the request's bundle and then resolves which generation
     * to show. reportId is set first because setGenerationId passes it to ReportHandler.
     */
    public void init(HttpServletRequest request,Row r){
        reportLogger.log(Level.INFO, "REPORT QUEUE INITIALIZATION... ");
        HttpSession session = request.getSession();
        rb = ResourceBundleMgr.getInstance().getBundle(request);
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        onClickText =(String) r.get("ONCLICK_TEXT");
        title = rb.getString((String)r.get("REPORT_NAME"));
        setGenerationId(request);
    }

    /**
     * Settings handed to DBQueue.registerForUpdation by Action.run. generationId is read when this
     * is called, so it must already be set when the run begins.
     */
    public Hashtable getQueueProps(){
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName", baseTableName);
        tableProps.put("resultTableName", resultTableName);
        tableProps.put("generationId",generationId);
        tableProps.put("resultHandling","addOrUpdate");
        return tableProps;
    }

    /**
     * Also refreshes loginId from the session. An explicit generationId parameter wins. When it is
     * absent or the text "null", the most recent generation of this report for the login is looked
     * up: by domain, when one comes from "domains", "DOMAINS" or the login's default domain,
     * otherwise across all domains. An unparsable value is printed and leaves generationId null.
     */
    public void setGenerationId(HttpServletRequest request){
        HttpSession session = request.getSession();
        loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String generationIdStr = request.getParameter("generationId");
        reportLogger.log(Level.INFO, "Generation Id Str : " + generationIdStr);
        if(generationIdStr == null || generationIdStr.equalsIgnoreCase("null")){
            String domains = request.getParameter("domains");
            if(domains == null){
                domains = request.getParameter("DOMAINS");
            }
            if(domains == null){
                domains = DomainHandler.getDefaultDomain(loginId);
            }
            if(domains != null){
                generationId = ReportHandler.getRecentlyGeneratedReports(domains,reportId, loginId);
            }
            else{
                generationId = ReportHandler.getRecentlyGeneratedReports(reportId, loginId);
            }
            reportLogger.log(Level.INFO, "Recently Generated Id : " + generationId);
        }
        else{
            try{
                generationId = Long.parseLong(generationIdStr);
            }
            catch(Exception e){
                e.printStackTrace();
                generationId = null;
            }
        }
    }

    public void setGenerationId(Long id){
        generationId = id;
    }

    /**
     * Does nothing here; reports that read extra inputs from the bean can override it.
     */
    public void setInputParams(HttpServletRequest request, JSONObject bean){

    }

    /**
     * Once a writer is attached, updateUI streams scripts directly instead of buffering them.
     */
    public void setWriter(PrintWriter o){
        out = o;
    }

    public Long getGenerationId(){
        return generationId;
    }

    public ArrayList getGuidList(){
        return guidList;
    }

    public String getResultTableName(){
    	return resultTableName;
    }
    /**
     * Builds the containers to search for each selected domain. When OUs were chosen for that
     * domain, their parents are taken from OUUtil.getParentOUs. With none chosen, the OUs from the
     * session's AAA details are used if there are any, otherwise the domain itself. No selected
     * domains gives an empty list.
     */
    public ArrayList getContainerList(HttpServletRequest request,JSONObject requestObj) throws JSONException{
        ArrayList list = new ArrayList();
        String[] domains = (String[])request.getParameterValues("domains");
        Hashtable domainOUList = (Hashtable)requestObj.get("domainOUList");
        HttpSession session = request.getSession();
        Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
        ArrayList ous = (ArrayList)aaaDetails.get("OUs");
        for(int i=0;domains != null && i<domains.length;i++){
            ArrayList ouList= (ArrayList)domainOUList.get(domains[i]);
            if(ouList == null || ouList.size() == 0){
                if(ous != null && ous.size()>0){
                    list.addAll(ous);
                }
                else{
                    list.add(domains[i]);
                }
            }
            else{
                list.addAll(OUUtil.getParentOUs(ouList));
            }
        }
        return list;
    }

    /**
     * Converts the raw LDAP values of one attribute into what is stored in column columnName.
     * Checks run in order and the first match wins. A missing or empty value list gets a
     * per-column default: 0L for time and size columns, a resource key for flags, the domain name,
     * or null otherwise. After that, LDAP-name and column-name rules turn the first value into a
     * status key, number or text. Any other attribute returns its raw list unchanged.
     */
    public ArrayList getDBCustomizedValues(String columnName,String ldapName,Properties prop){
        ArrayList values =(ArrayList) prop.get(ldapName);
        ArrayList ret = new ArrayList();
        if(values == null || values.size() == 0){
            if(columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED")
                || columnName.equalsIgnoreCase("LAST_LOGON_TIME") || columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")
                    || columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") || columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")
                    || columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") || columnName.equalsIgnoreCase("CHANGED_ON")
                    || columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("CREATION_TIME")
                    ||columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("LOCK_OUT_TIME")){
                // Missing time and size columns get 0L, a Long like the value the non-empty time
                // branch stores.
                ret.add(new Long(0));
                return ret;
            }
            else if(columnName.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS") || columnName.equalsIgnoreCase("DELIVER_AND_REDIRECT")
                || columnName.equalsIgnoreCase("REQUIRE_AUTH") || columnName.equalsIgnoreCase("PERMANENT_DELETION")
                || columnName.equalsIgnoreCase("ALLOW_DIALIN")){
                ret.add("adssp.page.button.no.message");
            }
            else if(columnName.equalsIgnoreCase("HTTP_PROTOCOL") || columnName.equalsIgnoreCase("IMAP4_PROTOCOL")
                    || columnName.equalsIgnoreCase("POP3_PROTOCOL") || columnName.equalsIgnoreCase("OMA")){
                ret.add("adssp.reports.adreport.status.enabled");
            }
            else if(columnName.equalsIgnoreCase("DOMAIN_NAME")){
                ret.add(domainName);
            }
            else{
                // A null result makes addRow write "-" for the column.
                return null;
            }
        }
        else if(ldapName.equalsIgnoreCase("objectclass")||ldapName.equalsIgnoreCase("directReports")){
            // Of a multi-valued list, only the last value is kept for these two attributes.
            ret.add(values.get(values.size()-1));
        }
        else if(columnName.equalsIgnoreCase("PASSWORD_STATUS")){
            // Starts from "active", which a zero pwdLastSet keeps. Otherwise, bit 0x10000 of
            // userAccountControl gives never_expires. With a non-zero maximum age, the key from
            // PasswordAgeUtil.getNoOfDaysToExpire is kept only when it is expires_today or
            // expired, so any other result turns back into active.
            Long longObj= new Long((String)values.get(0));
            String str = "adssp.reports.adreport.status.active";
            long timeInMillis = 0;
            if(longObj.longValue() != 0){
                timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                long maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge((ArrayList)prop.get("msDS-ResultantPSO"),domainName);
                ArrayList controlValues =(ArrayList)prop.get("userAccountControl");
                Integer obj = new Integer((String)controlValues.get(0));
                int val = obj.intValue();
                if((val & 0x10000) == 0x10000){
                    str = "adssp.reports.adreport.status.never_expires";
                }
                else if(maxPwdAgeInMillis != 0){
                    Long pwdExpDateInMillis = timeInMillis + maxPwdAgeInMillis;
                    str = PasswordAgeUtil.getNoOfDaysToExpire(pwdExpDateInMillis);
                    if(!"adssp.reports.adreport.status.expires_today".equals(str) && !"adssp.reports.adreport.status.expired".equals(str) ){
                        str = "adssp.reports.adreport.status.active";
                    }
                }
            }
            ret.add(str);
        }
        else if(columnName.equalsIgnoreCase("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("COMPUTER_STATUS")){
            // The first value, parsed as an int flag word, is turned into a status key by
            // UserAccountControlUtil. The smartcard and delegation columns below work the same way
            // with their own helper.
            Integer obj = new Integer((String)values.get(0));
            int val = obj.intValue();
            ret.add(UserAccountControlUtil.getAccountStatus(val));
        }
        else if(columnName.equalsIgnoreCase("SMARTCARD_USER")){
            Integer obj = new Integer((String)values.get(0));
            int val = obj.intValue();
            ret.add(UserAccountControlUtil.getSmartcardStatus(val));
        }
        else if(columnName.equalsIgnoreCase("TRUSTED_FOR_DELEGATION")){
            Integer obj = new Integer((String)values.get(0));
            int val = obj.intValue();
            ret.add(UserAccountControlUtil.delegationTrust(val));
        }
        else if(columnName.equalsIgnoreCase("Role")){
            // Bit 0x1000 set gives workstation_server; when it is clear, the result is
            // domaincontroller.
            Integer obj = new Integer((String)values.get(0));
            int val = obj.intValue();
            if((val & 0x1000) == 0x1000){
                ret.add("adssp.reports.adreport.status.workstation_server");
            }
            else{
                ret.add("adssp.reports.adreport.status.domaincontroller");
            }
        }
        else if(columnName.equalsIgnoreCase("GROUP_TYPE")){
            // Example: groupType -2147483646 (0x80000002) has the sign bit set and is reported as
            // security, while 2 is reported as distribution.
            String bitwtype = (String)values.get(0);
            int bitopt = Integer.parseInt(bitwtype);
            if((bitopt&ADS_GROUP_TYPE_SECURITY_ENABLED)==ADS_GROUP_TYPE_SECURITY_ENABLED){
                ret.add("adssp.common.text.security");
            }
            else{
                ret.add("adssp.reports.adreport.status.distribution");
            }
        }
        else if(columnName.equalsIgnoreCase("GROUP_SCOPE")){
            String bitws = (String)values.get(0);
            // Bits are tested in the order global, domain local, universal, and the first one set
            // wins. A value with none of them returns an empty list, which addRow stores as "-".
            // Example: -2147483644 (0x80000004) gives domainLocal.
            int bitops = Integer.parseInt(bitws);
            if((bitops&ADS_GROUP_TYPE_GLOBAL_GROUP)==ADS_GROUP_TYPE_GLOBAL_GROUP){
                ret.add("adssp.reports.adreport.status.global");
            }
            else if((bitops&ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP)==ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP){
                ret.add("adssp.reports.adreport.status.domainLocal");
            }
            else if((bitops&ADS_GROUP_TYPE_UNIVERSAL_GROUP)==ADS_GROUP_TYPE_UNIVERSAL_GROUP){
                ret.add("adssp.reports.adreport.status.universal");
            }
        }
        else if(columnName.equalsIgnoreCase("DOMAIN_NAME")){
            ret.add(domainName);
        }
        else if(columnName.equalsIgnoreCase("OU_NAME")){
            // The OU name is looked up from the first value through ReportAttributeHandler; a null
            // or empty answer is stored as "-".
            String ouName = ReportAttributeHandler.getInstance().getOUName(domainName, (String)values.get(0));
            if(ouName != null && !ouName.equals("")){
                ret.add(ouName);
            }
            else{
                ret.add("-");
            }
        }
        else if(ldapName.equalsIgnoreCase("msExchHideFromAddressLists") || ldapName.equalsIgnoreCase("deliverAndReDirect")
                || ldapName.equalsIgnoreCase("msExchRequireAuthToSendTo") || ldapName.equalsIgnoreCase("printDuplexSupported")
                || ldapName.equalsIgnoreCase("printKeepPrintedJobs") || ldapName.equalsIgnoreCase("printColor")
                || ldapName.equalsIgnoreCase("printCollate") || ldapName.equalsIgnoreCase("printStaplingSupported")
                || ldapName.equalsIgnoreCase("msNPAllowDialin")||ldapName.equalsIgnoreCase("mDBuseDefaults")){
            // Only the exact text "1" gives yes; any other value gives no.
            if(values.get(0).equals("1")){
                ret.add("adssp.page.button.yes.message");
            }
            else{
                ret.add("adssp.page.button.no.message");
            }
        }
        else if(ldapName.equalsIgnoreCase("deletedItemFlags")){
            // The sense is reversed here: "3" gives no and every other value gives yes.
            if(values.get(0).equals("3")){
                ret.add("adssp.page.button.no.message");
            }
            else{
                ret.add("adssp.page.button.yes.message");
            }
        }
        else if(ldapName.equalsIgnoreCase("garbageCollPeriod")){
            // Seconds become whole days with the remainder dropped: 172800 gives "2" and 100000
            // gives "1".
            long l = Long.parseLong((String)values.get(0));
            l = l/(24*60*60);
            ret.add(String.valueOf(l));
        }
        else if(columnName.equalsIgnoreCase("OMA")){
            // The values 0, 1, 4 and 5 count as enabled; any other value counts as disabled.
            if(values.get(0).equals("0") || values.get(0).equals("1") || values.get(0).equals("4") || values.get(0).equals("5")){
                ret.add("adssp.reports.adreport.status.enabled");
            }
            else{
                ret.add("adssp.reports.adreport.status.disabled");
            }
        }
        else if(columnName.equalsIgnoreCase("HTTP_PROTOCOL")){
            // The column is disabled only when the multi-valued list contains
            // UserMgmtUtil.HTTP_DISABLE. IMAP4 and POP3 below use the same test with their own
            // marker.
            if(values.contains(UserMgmtUtil.HTTP_DISABLE)){
                ret.add("adssp.reports.adreport.status.disabled");
            }
            else{
                ret.add("adssp.reports.adreport.status.enabled");
            }
        }
        else if(columnName.equalsIgnoreCase("IMAP4_PROTOCOL")){
            if(values.contains(UserMgmtUtil.IMAP4_DISABLE)){
                ret.add("adssp.reports.adreport.status.disabled");
            }
            else{
                ret.add("adssp.reports.adreport.status.enabled");
            }
        }
        else if(columnName.equalsIgnoreCase("POP3_PROTOCOL")){
            if(values.contains(UserMgmtUtil.POP3_DISABLE)){
                ret.add("adssp.reports.adreport.status.disabled");
            }
            else{
                ret.add("adssp.reports.adreport.status.enabled");
            }
        }
        else if(columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED")
                || columnName.equalsIgnoreCase("LAST_LOGON_TIME")|| columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP")
                || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")
                || columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") || columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")
                || columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME")
                ||columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("CHANGED_ON")
                || columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("CREATION_TIME") ||
                columnName.equalsIgnoreCase("LAST_ACCESS_TIME") || columnName.equalsIgnoreCase("LAST_WRITE_TIME") ||
                columnName.equalsIgnoreCase("MODIFIED_TIME")|| columnName.equalsIgnoreCase("LOCK_OUT_TIME") || ldapName.equalsIgnoreCase("accountExpires")){
            // Time-like values are stored as the parsed long, and a parse failure stores the
            // current time instead. For accountExpires, any value at or above the listed threshold
            // is stored as 0.
            long l = System.currentTimeMillis();
            try{
                l = Long.parseLong((String)values.get(0));
                if(ldapName.equalsIgnoreCase("accountExpires")){
                    if(l>=5223372036854775807L){
                        l=0L;
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                l= System.currentTimeMillis();
            }
            ret.add(new Long(l));
        }
        else if(columnName.equalsIgnoreCase("SIZE")){
            long l = Long.parseLong((String)values.get(0));
            ret.add(new Long(l));
        }
        else if(columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")){
            // Expiry time is the time derived from pwdLastSet by PasswordAgeUtil.getTimeForPwdProp
            // plus the maximum password age for the object's PSO and domain. It is 0 when
            // pwdLastSet is 0, the maximum age is 0, or bit 0x10000 of userAccountControl is set.
            Long longObj= new Long((String)values.get(0));
            long timeInMillis = 0;
            if(longObj.longValue() != 0){
                 timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                long maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge((ArrayList)prop.get("msDS-ResultantPSO"),domainName);
                ArrayList controlValues =(ArrayList)prop.get("userAccountControl");
                Integer obj = new Integer((String)controlValues.get(0));
                int val = obj.intValue();
                if(maxPwdAgeInMillis != 0 && (val & 0x10000) != 0x10000){
                    timeInMillis = timeInMillis + maxPwdAgeInMillis;
                }
                else{
                    timeInMillis = 0;
                }
            }
            ret.add(new Long(timeInMillis));
        }
        else if(columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")){
            // The result stays "NA" unless pwdLastSet is non-zero, the maximum age is non-zero and
            // bit 0x10000 is clear; in that case the text comes from
            // PasswordAgeUtil.getNoOfDaysToExpire.
            Long longObj= new Long((String)values.get(0));
            long timeInMillis = 0;
            long maxPwdAgeInMillis = 0;
            String str = "adssp.reports.adreport.status.NA";
            if(longObj.longValue() != 0){
                timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge((ArrayList)prop.get("msDS-ResultantPSO"),domainName);
                ArrayList controlValues =(ArrayList)prop.get("userAccountControl");
                Integer obj = new Integer((String)controlValues.get(0));
                int val = obj.intValue();
                long millisToExpire = 0;
                if(maxPwdAgeInMillis != 0 && (val & 0x10000) != 0x10000){
                    Long pwdExpDateInMillis = timeInMillis + maxPwdAgeInMillis;
                    str = PasswordAgeUtil.getNoOfDaysToExpire(pwdExpDateInMillis);
                }
                else{
                    maxPwdAgeInMillis = 0;
                }
            }
            ret.add(str);
        }
        else if(columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")){
            // Gives the days since pwdLastSet as text, "today" when the count is 0, and "NA" when
            // pwdLastSet is 0.
            Long longObj= new Long((String)values.get(0));
            String str = "adssp.reports.adreport.status.NA";
            long noDays = 0;
            if(longObj.longValue() != 0){
                long l = PasswordAgeUtil.getNoOfDays(longObj);
                str = String.valueOf(l);
                if(l == 0){
                    str = "adssp.reports.adreport.status.today";
                }
            }
            ret.add(str);
        }
        else if(columnName.equalsIgnoreCase("LOCK_OUT_DURATION") || columnName.equalsIgnoreCase("LOCK_OUT_OBS_WINDOW")){
            // Integer division by 600000000: 18000000000 gives "30", and any remainder is dropped.
            long l = Long.parseLong((String)values.get(0));
            l = l/(600000000L);
            ret.add(String.valueOf(l));
        }

        else if(columnName.equalsIgnoreCase("PWD_PROPS")){
            // 0 gives disabled; any other number gives enabled.
            Integer integer = Integer.parseInt((String)values.get(0));
            if(integer.equals(0)){
                ret.add("adssp.reports.adreport.status.disabled");
            }
            else{
                ret.add("adssp.reports.adreport.status.enabled");
            }
        }
        else if(columnName.equalsIgnoreCase("COMP_CONFIG")){
            // 2 and 3 give disabled; 0, 1 and any other number give enabled.
            Integer integer = Integer.parseInt((String)values.get(0));
            if(integer.equals(0)){
                ret.add("adssp.reports.adreport.status.enabled");
            }else if(integer.equals(1)){
                ret.add("adssp.reports.adreport.status.enabled");}
            else if(integer.equals(2)){
                ret.add("adssp.reports.adreport.status.disabled");
            }else if(integer.equals(3)){
                ret.add("adssp.reports.adreport.status.disabled");
            }
            else{
                ret.add("adssp.reports.adreport.status.enabled");
            }
        }
        else if(columnName.equalsIgnoreCase("USER_CONFIG")){
            // 1 and 3 give disabled; 0, 2 and any other number give enabled.
            Integer integer = Integer.parseInt((String)values.get(0));
            if(integer.equals(0)){
                ret.add("adssp.reports.adreport.status.enabled");
            }else if(integer.equals(1)){
                ret.add("adssp.reports.adreport.status.disabled");}
            else if(integer.equals(2)){
                ret.add("adssp.reports.adreport.status.enabled");
            }else if(integer.equals(3)){
                ret.add("adssp.reports.adreport.status.disabled");
            }
            else{
                ret.add("adssp.reports.adreport.status.enabled");
            }
        }
        else if(columnName.equalsIgnoreCase("USER_VERSION")){
            // Takes the upper 16 bits of the version number: 131075 (0x20003) gives 2.
            // COMPUTER_VERSION below takes the lower 16 bits, giving 3 for the same value.
            Integer integer = Integer.parseInt((String)values.get(0));
            int ver = integer.intValue();
            ret.add(new Integer((int)ver/65536));
        }
        else if(columnName.equalsIgnoreCase("COMPUTER_VERSION")){
            Integer integer = Integer.parseInt((String)values.get(0));
            int ver = integer.intValue();
            ret.add(new Integer(ver%65536));
        }
        else if(ldapName.equalsIgnoreCase("member")){
            // Each member value is a Properties object, not a string, and the column decides what
            // is kept. MEMBERS keeps the cn with its OU in brackets, or "[ Users ]" when none is
            // found. DISPLAY_MEMBERS keeps the bare cn, and GROUP_MEMBER_OBJECTGUID keeps the
            // member's objectGUID. Any other column adds nothing.
            for (int j = 0; j < values.size(); j++) {
                Properties p = (Properties) values.get(j);
                String cn = p.getProperty("cn");
                if(columnName.equalsIgnoreCase("MEMBERS")){
                    String dn = p.getProperty("distinguishedName");
                    String ouName = StringUtil.getCanonicalName(dn, 1);
                    if(ouName != null && !ouName.equals("")){
                        ret.add(cn + "["+ouName+"]");
                    }else{
                        ret.add(cn+"[ Users ]");
                    }
                }
                else if(columnName.equalsIgnoreCase("DISPLAY_MEMBERS")){
                    ret.add(cn);
                }
                else if(columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID")){
                	String guid  = p.getProperty("objectGUID");
                	ret.add(guid);
                }
            }
        }
        else if(ldapName.equalsIgnoreCase("msRADIUSFramedIPAddress")){
            Integer objValue = Integer.parseInt((String)values.get(0));
            long intVal=objValue.intValue() & 0xFFFFFFFFL;
            // Splits the value into its four bytes and joins them as a dotted address, highest byte first
            int[] res= new int[4];
            for(int i=0;i<4;i++){
                int sumOfSub=0;
                long nextRes=intVal;
                for(int j=0;j<i;j++){
                   sumOfSub=res[j];
                   nextRes=(nextRes-sumOfSub)/256;
                }
                res[i]=(int)(nextRes%256);
            }
            String result ="";
            for(int i=res.length-1;i>=0;i--){
               int j=res[i];
               result += String.valueOf(j);
               if(i>0){
                   result +=".";
               }
            }
                   ret.add(result);
        }
        else if(ldapName.equalsIgnoreCase("msDS-PSOApplied")){
            // The CNs of all applied PSO DNs are joined with commas and no spaces.
            String psoApplied = "";
            for (int i = 0; i < values.size(); i++) {
                if (i != 0) {
                    psoApplied += ",";
                }
                psoApplied += StringUtil.getCNFromDN((String) values.get(i));
            }
            ret.add(psoApplied);
        }
        else{
            ret = values;
        }
        return ret;
    }

    /**
     * Gives the value shown in the live UI for one view attribute. The attribute ids listed here
     * always show "-", as does any value containing a character from spec; otherwise the value
     * from getUICustomizedValues is kept. That call runs first, so an override of it sees every
     * value, even ones replaced afterwards.
     */
    protected String getDynamicUpdateValues(Integer attributeId,Object obj){
        String ret = getUICustomizedValues(attributeId, obj);
        if( attributeId.intValue() == 1021 || attributeId.intValue() == 2012 || attributeId.intValue() == 3014|| attributeId.intValue() == 2011|| attributeId.intValue() == 1037){
            ret = "-";
        }
        else {
            String s = obj.toString();
            // The value ends up inside a '...' string of an inline script built by
            // addRow(Properties). Any backslash, single quote, ampersand, angle bracket or line
            // break (see spec) therefore replaces the whole value with "-".
            for(int i =0; i<s.length();i++){
                char c = s.charAt(i);
                for(int j = 0; j<spec.length;j++){
                    if(c == spec[j])
                        return "-";
                }
            }
        }
        return ret;
    }

    /**
     * The default display form is toString, and subclasses override it to reformat values per
     * attribute. Both the live UI path and fillResult call it, always with a non-null value.
     */
    public String getUICustomizedValues(Integer attributeId, Object obj ){

        String ret = null;
            ret = obj.toString();
        return ret;
    }

    /**
     * Maps one object's properties into Rows, table by table, for DBQueue, moving the base table
     * to the front of the table list. Each value goes through getDBCustomizedValues. A relational
     * attribute (RELATIONAL_TYPE 1) spreads its values over one Row per index, so the k-th values
     * of several such attributes share a row. Other attributes fill a single Row with their first
     * value or "-". View attributes also put their display text into uiValues by attribute id.
     */
    public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Hashtable uiValues){
        ArrayList values = new ArrayList();
        ArrayList tableNames = com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getTableNames(reportId);
        com.calvodex.adssp.server.reports.ReportAttributeHandler.getCustomAttributesDataType();
        int baseTableIndex = tableNames.indexOf(baseTableName);
        if(baseTableIndex > 0){
            tableNames.remove(baseTableIndex);
            tableNames.add(0,baseTableName);
        }
        ArrayList viewAttributeList = com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getViewAttributes(reportId);
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);
            ArrayList attributeList = com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
            ArrayList rowList = new ArrayList();
            Row r = null;
            Integer relationalType = null;
            ArrayList multipleTableRowList = new ArrayList();
            for (int j = 0; j < attributeList.size(); j++) {
                Properties p = (Properties) attributeList.get(j);
                String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
                String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) p.get("ATTRIB_ID");
                relationalType = (Integer) p.get("RELATIONAL_TYPE");
                // Attributes outside toBeExecutedAttributeList are skipped entirely: no column is
                // set and nothing reaches uiValues.
                if (toBeExecutedAttributeList != null && !toBeExecutedAttributeList.contains(ldapName)) {
                    continue;
                }
                values = (ArrayList)prop.get(ldapName);
                values = getDBCustomizedValues(columnName, ldapName, prop);
                StringBuffer buf = new StringBuffer();
                // For relational values, the UI text starts with "-" and then lists every value
                // with commas, so values a and b give "-a,b". With no values, the column is set to
                // "-" on the single row instead.
                if (relationalType.equals(new Integer(1))) {
                    buf.append("-");
                    if (values != null && !values.isEmpty()) {
                        for (int k = 0; k < values.size(); k++) {
                            // Values must be Strings here. The k-th value goes into the k-th row,
                            // which is created on first need and stamped with the GUID.
                            String value = (String) values.get(k);
                            Row r1 = null;
                            if (multipleTableRowList.size() > k) {
                                r1 = (Row) multipleTableRowList.get(k);
                            } else {
                                r1 = new Row(tableName);
                                multipleTableRowList.add(k, r1);
                            }
                            r1.set(columnName, value);
                            r1.set(tableKey, guid);
                            buf.append(value);
                            if (k != values.size() - 1) {
                                buf.append(",");
                            }
                        }
                    } else {
                        if(r== null ){
                            r =new Row(tableName);
                        }
                        r.set(columnName, "-");
                    }
                } else {
                    if (values != null && !values.isEmpty()) {
                        if(r== null ){
                            r =new Row(tableName);
                        }
                        r.set(columnName, values.get(0));
                        buf.append(values.get(0));
                    } else {
                        if(r== null ){
                            r =new Row(tableName);
                        }
                        if(tableName.equalsIgnoreCase("adsmusercustomdetails")){
                            r.set(columnName, "-");
                        }
                        else{
                            r.set(columnName, "-");
                        }
                        buf.append("-");
                    }
                }
                // Only attributes shown in the report view put their text into uiValues.
                if (viewAttributeList.contains(attributeId)) {
                    uiValues.put(attributeId, buf.toString());
                }
            }
            // The single row gets the GUID here, while per-value rows got it as they were filled.
            // The table then goes into tableRowMap or relationalTableRowMap, depending on the
            // RELATIONAL_TYPE of the last attribute read for it.
            if (r != null) {
                r.set(tableKey, guid);
                rowList.add(r);
            }
            if (multipleTableRowList.size() > 0) {
                rowList.addAll(multipleTableRowList);
            }
            if (relationalType.equals(new Integer(0))) {
                tableRowMap.put(tableName, rowList);
            } else {
                relationalTableRowMap.put(tableName, rowList);
            }
        }
    }

    /**
     * Returns the first value under attrKey, falling back to attrKey2. When neither exists, it
     * logs the properties and returns null, and addRow then drops the object.
     */
    protected String getGuid(Properties prop){
        String guid = null;
        ArrayList guids = (ArrayList) prop.get(attrKey);
        if(guids == null){
            guids= (ArrayList) prop.get(attrKey2);
        }
        if (guids == null) {
            reportLogger.log(Level.INFO, prop.toString());
            return null;
        } else {
            guid = (String) guids.get(0);
            return guid;
        }
    }

    /**
     * Entry point for each object found by doAction. It enforces the license cap and skips objects
     * listed in StaleAccountUsers. It then converts and queues the rows, records the GUID, sends
     * the view values to the browser as a single-quoted JavaScript array, and calls
     * queue.checkForNextUpdate. Any exception is printed and that object dropped, so one bad
     * object does not end the run.
     */
    public void addRow(Properties prop){
        if(noOfObjects==null){
            continueAction = false;
            reportLogger.log(Level.INFO, "Number Of Objects exceeded beyond the License Limit");
            return;
        }
        // Example with noOfObjects "100": the 101st call finds totalCount at 100, waits for the
        // queue to drain, clears continueAction and returns. A non-numeric limit throws in
        // parseInt, which is printed, and the object is then processed with no cap.
        if(!noOfObjects.equalsIgnoreCase("unlimited")){
            int licensedCount = 100;
            try{
                licensedCount = Integer.parseInt(noOfObjects);
                if(totalCount>=licensedCount){
                    updateQueue();
                    continueAction=false;
                    reportLogger.log(Level.INFO, "Number Of Objects exceeded beyond the License Limit");
                    return;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        try{
            // GUIDs present in StaleAccountUsers are left out of the report and do not count
            // toward the limit.
            DataObject RUObj = RestrictUsersHandler.getListOfColumns("StaleAccountUsers");
            String guid = getGuid(prop);
            Criteria RUCrit = new Criteria(new Column("StaleAccountUsers", "OBJECT_GUID"),guid,0);
            Row RURow = RUObj.getRow("StaleAccountUsers", RUCrit);
            if(RURow != null){
               return;
            }

            if(guid != null){
                // Counted before conversion, so an object whose conversion throws below still uses
                // up one licensed slot.
                totalCount++;
                    Hashtable tableRowMap = new Hashtable();
                    Hashtable relationalTableRowMap = new Hashtable();
                    Hashtable uiValues = new Hashtable();
                    addRow(prop, guid, tableRowMap, relationalTableRowMap, uiValues);
                    queue.add(generationId, guid, tableRowMap, relationalTableRowMap);
                if(!guidList.contains(guid)){
                    guidList.add(guid);
                }
                StringBuffer b= new StringBuffer();
                b.append("[");
                ArrayList viewAttributeList = com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getViewAttributes(reportId);
                Integer attributeId;
                for(int i=0;i<viewAttributeList.size();i++){
                    attributeId = (Integer)viewAttributeList.get(i);
                    b.append("'");
                    String s = (String)uiValues.get(attributeId);
                    // Missing or blank values show "-". Other values pass through
                    // getDynamicUpdateValues and are then looked up in rb, so resource keys
                    // produced by getDBCustomizedValues are sent as their bundle text.
                    if(s == null || s.trim().equalsIgnoreCase("")){
                       b.append("-");
                    }
                    else{
                        s = getDynamicUpdateValues(attributeId, s);
                        b.append(rb.getString(s));
                    }
                    b.append("'");
                    if(i != viewAttributeList.size()-1){
                        b.append(",");
                    }
                }
                // Example: two view attributes with the values x and blank give ['x','-'], which
                // is passed to updateUI.
                b.append("]");
                updateUI(b.toString());
                queue.checkForNextUpdate(generationId);
            } else{
                reportLogger.log(Level.INFO, "SID is NULL for the Properties : " + prop);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Joins the mapped names of the selected domains with ", " and formats msg with them. When day
     * is given it is {0} and the domains are {1}; otherwise the domains are {0}. Example: two DNs
     * mapping to corp1 and corp2 give "corp1, corp2". A null list returns "" and an exception
     * returns null. An empty entry adds no name, but its separator is still written.
     */
    protected String getDescription(String msg,Object day,String[] domainList,Hashtable dnDomainNameMap){
        try{
            String domains = "";
            if(domainList == null){
                return "";
            }
            for(int i=0;i<domainList.length;i++){
                if(i!=0){
                    domains += ", ";
                }
                String val = domainList[i];
                if(!val.equalsIgnoreCase("")){
                    domains += dnDomainNameMap.get(val);
                }
            }
            if(day!=null){
                return MessageFormat.format(rb.getString(msg),day,domains);
            }
            else{
                 return MessageFormat.format(rb.getString(msg),domains);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
       return null;
    }

    /**
     * Launches a new report run unless one is active. claimed records whether this call flipped
     * isCompleted, so a failure only reopens a run this call started itself. It records a new
     * generation with status 0 and the current desc, clears desc, sets status to 1, and hands the
     * attribute list to start(ArrayList, ...), which starts the Action thread.
     */
    public void start(Integer reportId,HttpServletRequest request,JSONObject requestObj){
        boolean claimed = false;
        try{
            HttpSession session = request.getSession();
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Returns at once when a run is already active, leaving that run's flags untouched.
            if(!isCompleted) return;
            isCompleted = false;
            claimed = true;
            continueAction = true;
            String[] domainList = (String[])request.getParameterValues("domains");
            Hashtable dnDomainNameMap = (Hashtable)requestObj.get("dnDomainNameMap");
            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("LOGIN_ID", loginId);
            reportProps.put("DOMAIN_NAME", request.getParameter("domainName"));
            reportProps.put("DESCRIPTION", desc);
            reportProps.put("STATUS", new Long(0));
            generationId = ReportHandler.addReportGenerationDetails(reportProps);
            ArrayList attributeList = getAttributeList();
            desc = "";
            status = 1;
            start(attributeList,request,requestObj);
        }
        catch(Exception e){
            e.printStackTrace();
            if(claimed){
                isCompleted = true;
            }
        }
    }

    /**
     * Collects the LDAP names of every attribute in every table of this report. objectSID is
     * always added and objectGUID only when it is absent; duplicates across tables are kept.
     */
    public ArrayList getAttributeList(){
        ArrayList attributeList = new ArrayList();
        ArrayList tableNames = com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getTableNames(reportId);
        for(int i=0;i<tableNames.size();i++){
            ArrayList l = com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
            for(int j=0;j<l.size();j++){
                Properties p = (Properties)l.get(j);
                attributeList.add(p.get("ATTRIB_LDAP_NAME"));
            }
        }
        attributeList.add("objectSID");
        if(!attributeList.contains("objectGUID")){
        	attributeList.add("objectGUID");
        }
        return attributeList;
    }

    /**
     * Blocks, polling every 100 ms, until DBQueue reports this generation completed. An interrupt
     * is printed and the wait continues.
     */
    protected void updateQueue(){
        if(updateDetails){
            while(!queue.isCompleted(generationId) ){
                try{
                    Thread.sleep(100);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The order matters: the queue is drained before the generation is marked done (status 1) with
     * desc, and isCompleted is set last. stop and executeTask therefore return only after the
     * record has been written.
     */
    protected void completedAction(){
        if(updateDetails){
            reportLogger.log(Level.INFO, "Receiving Completed Action");
            updateQueue();
            reportLogger.log(Level.INFO, "Updating Completed Action");
            ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
        }
        isCompleted = true;
    }

    /**
     * Clears continueAction, which doAction implementations and isCompleted() can read. It then
     * blocks, polling every 100 ms, until completedAction sets isCompleted, and returns at once if
     * no run is active.
     */
    public void stop(HttpServletRequest request){
        reportLogger.log(Level.INFO, "Receiving Stop Action");
        continueAction = false;
        while(!isCompleted){
            try{
                Thread.sleep(100);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true once continueAction has been cleared by stop or by the license limit in addRow.
     * It reads continueAction, not the isCompleted field.
     */
    public boolean isCompleted(){
        return !continueAction;
    }

    /**
     * Sends a script call that sets the page's client buttons; it does nothing when no writer is
     * attached.
     */
    protected void setClientButtons(boolean flag){
        if (out != null) {
            out.write("<script> setClientButtons(" + flag + "); </script>");
            out.flush();
        }
    }

    /**
     * Attaches the browser writer, which lets updateUI stream, and keeps the caller waiting while
     * a run is active. It returns at once if no run is active, and otherwise polls until the run
     * completes or continueAction is cleared. setClientButtons(true) is sent once, on the first
     * pass where the writer reports no error. An exception during a pass is printed and written to
     * the page, and polling continues.
     */
    public void controlUI(PrintWriter o){
        if(isCompleted) return;
        out = o;
        boolean actionSet = false;
        while (!isCompleted && continueAction) {
            try {
                if (continueAction && !out.checkError() && !actionSet) {
                    setClientButtons(true);
                    actionSet = true;
                }
                Thread.sleep(sleepMillis);
                if (sleepMillis == 700) {
                    sleepMillis = 200;
                }
            } catch (Exception e) {
                e.printStackTrace();
                out.write("<b> Error Occured : " + e.getMessage() + " </b>");
            }
        }
        reportLogger.log(Level.INFO, "continueAction :" + continueAction + " isCompleted : " + isCompleted);
        boolean check = true;
        try {
            if (out == null || out.checkError() || !isCompleted) {
                check = false;
            }
        } catch (Exception e) {
            check = false;
            e.printStackTrace();
        }
    }
    /**
     * Prepares the list view for the current generation. Search criteria and their tables come
     * from getColumnSearchCriteria, and the exclusion flags add ADSMUserGeneralDetails filters.
     * With a non-zero count, it stores the sort attribute and count in requestObj and the request,
     * and for showList or RestrictShowList it also fetches the requested page of rows. With no
     * rows, it sets errorMsg to the run's error, with one credential error mapped to another key,
     * or to no_reports if a run was started.
     */
    public void setReportRows(HttpServletRequest request,JSONObject requestObj, ArrayList attributelist,String action) throws JSONException{
        ArrayList tableNames = new ArrayList();
        Criteria crit = getColumnSearchCriteria(request, requestObj, attributelist, tableNames);
        if("true".equalsIgnoreCase(requestObj.optString("EXCLUDE_DISABLED_USER","false"))){
            // The exclusion filters use ADSMUserGeneralDetails columns, so that table is added to
            // the list that the count query joins.
            if(!tableNames.contains("ADSMUserGeneralDetails")){
                tableNames.add("ADSMUserGeneralDetails");
            }
            Criteria excludeDisabledUserCrit = new Criteria(new Column("ADSMUserGeneralDetails","ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",1);
            crit = crit!=null?crit.and(excludeDisabledUserCrit):excludeDisabledUserCrit;
        }
        if("true".equalsIgnoreCase(requestObj.optString("EXCLUDE_SMARTCARD_USER","false"))){
            if(!tableNames.contains("ADSMUserGeneralDetails")){
                tableNames.add("ADSMUserGeneralDetails");
            }
            Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled", 1);
            crit = crit!=null?crit.and(excludeSmartcardUserCrit):excludeSmartcardUserCrit;
        }
        SelectQuery sq = getCountSQ(crit, tableNames);
        Integer count = DBUtil.getCount(sq);
        reportLogger.log(Level.INFO, "REPORT COUNT : " + count);
        if(count != null && count.intValue() != 0){
            // optInt gives 0 when FROM_INDEX or RANGE is missing. An attributeId that is missing
            // or -1 falls back to getDefaultSortingProp.
            Integer fromIndex = requestObj.optInt("FROM_INDEX");
            Integer range = requestObj.optInt("RANGE");
            Integer attributeId = requestObj.optInt("attributeId",-1);
            if(attributeId == null || attributeId.equals(new Integer(-1))){
                attributeId = getDefaultSortingProp(attributelist);
            }
            Boolean sortAscending = requestObj.optBoolean("ascending",true);
            if(action.equalsIgnoreCase("showList")||action.equalsIgnoreCase("RestrictShowList")){
                Properties attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
                // Fall back to the default sorting attribute when the requested one is not found
                if(attributeProp == null){
                    attributeId = getDefaultSortingProp(attributelist);
                    attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
                }
                Hashtable multipleValuesSids = new Hashtable();
                ArrayList list = getRows(attributelist,attributeProp,sortAscending.booleanValue(),fromIndex.intValue(),range.intValue(),multipleValuesSids,crit,new JSONObject());
                // getRows put an empty table per GUID into multipleValuesSids when relational
                // attributes exist. The map then goes through ReportHandler.getMultipleValues and
                // getCustomizedMultipleValues before it is stored on the request.
                ReportHandler.getMultipleValues(attributelist,multipleValuesSids,tableKey);
                getCustomizedMultipleValues(multipleValuesSids);
                request.setAttribute("multipleValuesSids",multipleValuesSids);
                request.setAttribute("result",list);
            }
            requestObj.put("ATTRIBUTE_ID",attributeId);
            requestObj.put("attributeId",attributeId);
            requestObj.put("RECORDS_COUNT",count);
            // The sortdown image marks ascending order, and sortup marks descending order.
            if(sortAscending){
                request.setAttribute("sortImage","images/sortdown.gif");
            }
            else{
                request.setAttribute("sortImage","images/sortup.gif");
            }
            request.setAttribute("recordsCount",count);
        }
        else if(errorMessage != null){
            if(errorMessage.equals("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong")){
                 request.setAttribute("errorMsg","adssp.custom.error.text_admin_credentials_incorrect");
            }else{
                request.setAttribute("errorMsg",errorMessage);
            }
        }
        else if(status!=0){
            request.setAttribute("errorMsg","adssp.reports.common.text.no_reports");
        }
    }

    /**
     * Builds a COUNT(*) over the result table for this generationId, with the extra criteria ANDed
     * in and each listed table joined on tableKey. A build error is printed, and the query built
     * so far, or null, is returned.
     */
    private SelectQuery getCountSQ(Criteria c,ArrayList tableNames){
        SelectQuery sq = null;
        try{
            Column countColumn=new Column(null,"*");
            Criteria crit = new Criteria(new Column(resultTableName,"REPORT_GENERATION_ID"),generationId,0);
            if(c!=null){
                crit = crit.and(c);
            }
            sq = new SelectQueryImpl(new Table(resultTableName));
            sq.addSelectColumn(countColumn.count());
            sq.setCriteria(crit);
            for(int i=0;i<tableNames.size();i++){
                String tableName = (String)tableNames.get(i);
                Join join = new Join(new Table(resultTableName),new Table(tableName),new String[]{tableKey},new String[]{tableKey},2);
                sq.addJoin(join);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sq;
    }
    /**
     * Turns per-column search text into criteria ANDed together and records each table it touches
     * in tableNames for the joins. With a "search" request parameter, the text is rebuilt from the
     * searchN parameters (N being the attribute id) into a string such as search12=abc&search15=x.
     * That string is saved to requestObj with FROM_INDEX reset to 1. Otherwise each value is read
     * from the saved SEARCH_CRITERIA or searchString.
     */
    public Criteria getColumnSearchCriteria(HttpServletRequest request,JSONObject requestObj,ArrayList attributeList,ArrayList tableNames){
        Criteria crit = null;
        try{
            String searchString = requestObj.optString("SEARCH_CRITERIA",null);
            if(searchString == null){
                // get throws when searchString is missing as well; the catch then returns null, so
                // no search filter applies.
                searchString = (String)requestObj.get("searchString");
            }
            boolean search = false;
            if(request.getParameter("search") != null){
                searchString = "";
                search = true;
            }
            for(int i=0;i<attributeList.size();i++){
                Properties p = (Properties)attributeList.get(i);
                Integer id = (Integer)p.get("ATTRIB_ID");
                String val=null;
                if(search){
                    if(request.getParameter("search"+id.toString()) != null){
                        val = request.getParameter("search"+id);
                        if(!searchString.equalsIgnoreCase("")){
                            searchString+="&";
                        }
                        searchString += "search"+id+"="+val;
                    }
                }
                else{
                    val = getSearchString(searchString,id);
                }
                if(val != null && !val.equalsIgnoreCase("")){
                    // Star placement: a value starred at one end gets a star only at that end
                    // after escaping. A value starred at both ends, or at neither, gets stars at
                    // both ends, so "abc" matches anywhere in the column.
                    int len = val.length();
                    if(val.charAt(0)=='*'&&val.charAt(len-1)=='*'){
                       val ="*" + QueryUtil.mickeyCriteriaEscape(val) + "*";
                    } else if(val.charAt(len-1)=='*'){
                      val = QueryUtil.mickeyCriteriaEscape(val) + "*";
                    } else if(val.charAt(0)=='*'){
                      val = "*" + QueryUtil.mickeyCriteriaEscape(val);
                    }
                    else{
                      val = "*" + QueryUtil.mickeyCriteriaEscape(val) + "*";
                    }
                    String tableName = p.getProperty("TABLE_NAME");
                    String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                    if(crit==null){
                        crit = new Criteria(Column.getColumn(tableName, columnName),val,2,false);
                    }
                    else{
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnName),val,2,false));
                    }
                    if(!tableNames.contains(tableName)){
                        tableNames.add(tableName);
                    }
                }
            }
            if(search){
                requestObj.put("searchString",searchString);
                requestObj.put("FROM_INDEX",1L);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return crit;
    }

    /**
     * Extracts the value for id from "searchN=value&..." text, ending at the next "&" or at the
     * end of the string, and returns "" when the id is absent. Example: "search12=abc&search15=x"
     * gives "abc" for 12 and "x" for 15. A value containing "&" is cut off there.
     */
    public String getSearchString(String searchString,Integer id){
        String val = "";
        int index = searchString.indexOf("search"+id+"=");
        if(index !=-1){
            if(searchString.indexOf("&",index) != -1){
                val = searchString.substring(searchString.indexOf("=", index)+1,searchString.indexOf("&", index));
            }
            else{
                val = searchString.substring(searchString.indexOf("=", index)+1);
            }
        }
        return val;
    }
    /**
     * The base version puts each list back under its own key, so the map keeps the same entries.
     * The method is public and can be overridden to adjust the values for each GUID and attribute.
     */
    public void getCustomizedMultipleValues(Hashtable multipleValuesSids){
        String guid;
        Integer attributeId;
        Hashtable colVsValues;
        Enumeration e = multipleValuesSids.keys();
        while(e.hasMoreElements()){
            guid = (String)e.nextElement();
            colVsValues = (Hashtable)multipleValuesSids.get(guid);
            Enumeration e1 = colVsValues.keys();
            while(e1.hasMoreElements()){
                attributeId = (Integer)e1.nextElement();
                ArrayList values = (ArrayList)colVsValues.get(attributeId);
                colVsValues.put(attributeId,values);
            }
        }
    }
    /**
     * Picks the attribute to sort by when none is given. For report ids 2 and 3 it uses the
     * PASSWORD_EXPIRY_DATE lookup. Otherwise it takes the first attribute whose LDAP name is not
     * memberOf, member or logonHours. Returns null for an empty list, or when every attribute is
     * one of those three.
     */
    public Integer getDefaultSortingProp(ArrayList list){
        Integer id = null;
        for(int i=0;i<list.size();i++){
            Properties p = (Properties)list.get(i);
            String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
            if(reportId.intValue()==2 || reportId.intValue() == 3){
                id = getDefaultSortingProp(list,"PASSWORD_EXPIRY_DATE");
                break;
            }
            else{
                if(ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("member") || ldapName.equalsIgnoreCase("logonHours")){
                    continue;
                }
            }
            id =(Integer)p.get("ATTRIB_ID");
            break;
        }
        return id;
    }

    /**
     * Returns the id of the first attribute whose column matches sortColumn, skipping memberOf,
     * member and logonHours. With no match it returns the first attribute's id, even if that
     * attribute is one of the skipped ones. Example: [memberOf id 5, PASSWORD_EXPIRY_DATE id 7]
     * gives 7; without the second entry it gives 5.
     */
    public Integer getDefaultSortingProp(ArrayList list,String sortColumn){
        Integer id = null;
        Integer defaultId = null;
         for(int i=0;i<list.size();i++){
            Properties p = (Properties)list.get(i);
            String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
            id =(Integer)p.get("ATTRIB_ID");
            if(defaultId == null){
                defaultId = id;
            }
            if(ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("member") || ldapName.equalsIgnoreCase("logonHours")){
                id = defaultId;
                continue;
            }
            if(columnName.equalsIgnoreCase(sortColumn)){
                break;
            }
            id = defaultId;
        }
        return id;
    }

    public Boolean exportSSPReports(Hashtable props){
        return ReportExportUtil.exportSSPReports(props);
    }

    /**
     * Stores generationId on this listener before delegating. A JSONException is logged and
     * reported as false.
     */
    public Boolean exportReport(int reportId, Long generationId,Long scheduleId, Long loginId, ReportTaskInterface listener, JSONObject props,Hashtable deliveryStatus){
            Boolean export = true;
            setGenerationId(generationId);
        try {
            export = ReportExportUtil.exportReport(reportId, generationId, scheduleId, loginId, listener , props,deliveryStatus);
        } catch (JSONException ex) {
            Logger.getLogger(AbstractListener.class.getName()).log(Level.SEVERE, null, ex);
            export = false;
        }
        return export;
    }
    /**
     * Builds a file export of the current generation. It reads the sort and search settings from
     * the session bean and fetches every row with no paging. It then loads the JRXML design at
     * reportFileName, adds the columns with JRDesignUtil, compiles and fills it. Finally it either
     * writes the file under the STORAGE_PATH request attribute or streams it in the format named
     * by reportType. Any failure is printed and nothing is sent.
     */
    public void exportReport(String reportFileName,String reportType,ArrayList attributelist,Map inputParams,HttpServletRequest request,HttpServletResponse response,String reportList){
        try{
            HttpSession session = request.getSession();
            JSONObject reportBean = (JSONObject)session.getAttribute("ReportBean");
            String reportIdStr = request.getParameter("reportId");
            Integer reportId = Integer.parseInt(reportIdStr);
            if(reportId>300 && reportId<309 && reportId!=306){
                reportBean = (JSONObject)session.getAttribute("RestrictedBean");
            }
            Integer attributeId = (Integer)reportBean.get("attributeId");
            String ascending = (String)reportBean.get("ascending");
            Properties attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
            Hashtable multipleValuesSids = new Hashtable();
            ArrayList tableNames = new ArrayList();
            Criteria crit = null;
            ArrayList list = new ArrayList();
            crit = getColumnSearchCriteria(request, reportBean, attributelist, tableNames);
            if("true".equalsIgnoreCase(reportBean.optString("EXCLUDE_DISABLED_USER","false"))){
                Criteria excludeDisabledUserCrit = new Criteria(new Column("ADSMUserGeneralDetails","ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",1);
                if(crit!=null){
                    crit = crit.and(excludeDisabledUserCrit);
                }else{
                    crit = excludeDisabledUserCrit;
                }
            }
            if("true".equalsIgnoreCase(reportBean.optString("EXCLUDE_SMARTCARD_USER","false"))){
                Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled", 1);
                if(crit!=null){
                    crit = crit.and(excludeSmartcardUserCrit);
                }else{
                    crit = excludeSmartcardUserCrit;
                }
            }
            // A startIndex of -1 makes getRows add no Range, so the whole result set is exported.
            list = getRows(attributelist,attributeProp,Boolean.valueOf(ascending).booleanValue(),-1,-1,multipleValuesSids,crit,new JSONObject());
            ReportHandler.getMultipleValues(attributelist,multipleValuesSids,tableKey);
            getCustomizedMultipleValues(multipleValuesSids);
            ReportJRDataSource dataSource = new ReportJRDataSource(list,multipleValuesSids);
            if(dataSource != null){
                data_available = false;
            }
            JasperReport jasperReport;
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            // From here on, reportFileName is the output name: "ADSSPReport", or the request's
            // reportFileName attribute with spaces turned into underscores, so "User Report"
            // becomes "User_Report". The name is written back to the request.
            reportFileName = "ADSSPReport";
            if (request.getAttribute("reportFileName") != null)
                    reportFileName = ((String) request.getAttribute("reportFileName")).replaceAll(" ", "_");
            request.setAttribute("reportFileName", reportFileName);

            // Spreadsheet formats have the title, page header and footer bands emptied and set to
            // zero height, and IS_IGNORE_PAGINATION set, so the rows come out as one continuous
            // table. html and pdf keep pagination. The type is matched as a substring, so "xlsx"
            // also takes the xls path.
            if(((reportType.toLowerCase()).indexOf("xls") != -1) || ((reportType.toLowerCase()).indexOf("csv") != -1)){
                JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
                JRElement []elements = titleBand.getElements();
                for(int i=0;i<elements.length;i++){
                    titleBand.removeElement((JRDesignElement)elements[i]);
                }
                titleBand.setHeight(0);
                JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
                JRElement headerFields[] = pageHeaderBand.getElements();
                for(int i=0;i<headerFields.length;i++){
                    pageHeaderBand.removeElement((JRDesignElement)headerFields[i]);
                }
                pageHeaderBand.setHeight(0);
                JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
                JRElement fields[] = pageFooterBand.getElements();
                for(int i=0;i<fields.length;i++){
                    pageFooterBand.removeElement((JRDesignElement)fields[i]);
                }
                pageFooterBand.setHeight(0);
                inputParams.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
            }
            else if ((reportType.toLowerCase()).indexOf("html") != -1 || (reportType.toLowerCase()).indexOf("pdf") != -1){
                inputParams.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
            }

            JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
            // Column widths are computed from the fetched row values before the header and detail
            // bands are filled, and the design has to be complete before it is compiled.
            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request);
            JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType);
            jasperReport = JasperCompileManager.compileReport(jasperDesign);

            JasperPrint print = null;

            try{
                    // The localized labels, the request's language and the title (only when
                    // reportList is "true") are passed as fill parameters. A fill failure logs the
                    // parameters and returns without output.
                    inputParams.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
                    inputParams.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));
                    Locale locale = ResourceBundleMgr.getInstance().getBundle(request).getLocale();
                    inputParams.put("reportLan", locale.getLanguage());
                    inputParams.put("title", "true".equals(reportList)?title:"");
                    print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
            }
            catch(Exception e){
                e.printStackTrace();
                reportLogger.log(Level.INFO, "Input Params After Filling " + inputParams);
                return;
            }
            String dir = null;
            // With STORAGE_PATH set, the file is written there and the response is left untouched.
            // Otherwise the first matching type, checked in the order pdf, jpg, html, xls, csv, is
            // streamed, and only pdf resets the response first.
            if (request.getAttribute("STORAGE_PATH") != null) {
                dir = (String) request.getAttribute("STORAGE_PATH");
                ReportExportUtil.exportAs(reportType, print, reportFileName, null, dir);
            }else {
            if ((reportType.toLowerCase()).indexOf("pdf") != -1) {
                response.reset();
                ReportExporter.getInstance().exportAsPdf(print, reportFileName, response,request);
            }
            else if ((reportType.toLowerCase()).indexOf("jpg") != -1) {
                ReportExporter.getInstance().exportAsJpeg(print, reportFileName, response);
            }
            else if ((reportType.toLowerCase()).indexOf("html") != -1) {
                reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : " + reportFileName);
                ReportExporter.getInstance().exportAsHtml(print, reportFileName, response,request.getSession());
            }
            else if((reportType.toLowerCase()).indexOf("xls") != -1){
                ReportExporter.getInstance().exportAsXls(print,reportFileName,response);
            }
            else if((reportType.toLowerCase()).indexOf("csv") != -1){
                ReportExporter.getInstance().exportAsCsv(print,reportFileName,response);
            }
            else{
                reportLogger.log(Level.INFO, "Invalid Report Type");
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Reads rows of the current generation from resultTableName.
     */
    public ArrayList getRows(ArrayList attributeList,Properties attributeProp,boolean ascending,int startIndex,int numOfObjects,Hashtable multipleValuesSids,Criteria crit,JSONObject bean){
        return getRows(generationId, resultTableName, attributeList, attributeProp,ascending,startIndex, numOfObjects, multipleValuesSids, crit,bean);
    }


    /**
     * Builds and runs one SELECT over the given result table. It selects each non-relational
     * attribute and each click-template attribute, joins their tables on tableKey, and adds the
     * optional enrolled-user joins and exclusion filters from schedulerProps. It then applies the
     * generation filter and an optional range and sort. Each row becomes a Hashtable keyed by
     * attribute id, plus tableKey and ONCLICK_TEXT. For relational attributes, an empty Hashtable
     * per GUID goes into multipleValuesSids. Returns null if the query fails before results are
     * read.
     */
    public ArrayList getRows(Long generationId, String tableName,ArrayList attributeList, Properties attributeProp, boolean ascending,int startIndex,int numOfObjects, Hashtable multipleValuesSids, Criteria crit,JSONObject schedulerProps){
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList resultList = null;
        try {
            ArrayList selectColumnList = new ArrayList();
            Table baseTable = new Table(tableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            ArrayList tableNames = new ArrayList();
            boolean relationalTypePresent = false;
            Column column;
            Integer relationalType;
            Properties attributeProperties;
            String table;
            for (int i=0;i<attributeList.size();i++){
                attributeProperties = (Properties)attributeList.get(i);
                relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
                // Relational attributes have no column in this query; the flag only makes each row
                // register its GUID in multipleValuesSids.
                if(relationalType.equals(new Integer(1))){
                    relationalTypePresent = true;
                    continue;
                }
                table = attributeProperties.getProperty("TABLE_NAME");
                column = new Column(table,attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                // OBJECT_GUID is not added as an attribute column, because the key column is
                // selected separately after all the others.
                if(!column.getColumnName().equalsIgnoreCase("OBJECT_GUID")){
                	selectColumnList.add(column);
                }
                if(!tableNames.contains(table)){
                    tableNames.add(table);
                }
            }
            ArrayList onClickTextAttributeList = getOnClickTextAttributes();
            for(int i=0;onClickTextAttributeList != null && i<onClickTextAttributeList.size();i++){
                Properties p = (Properties)onClickTextAttributeList.get(i);
                table = p.getProperty("TABLE_NAME");
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                column = new Column(table, columnName);
                selectColumnList.add(column);
                if(!tableNames.contains(table)){
                    tableNames.add(table);
                }
            }
            for(int i=0;i<tableNames.size();i++){
                table = (String)tableNames.get(i);
                Join join = new Join(baseTable,new Table(table),new String[]{tableKey},new String[]{tableKey},1);
                query.addJoin(join);
            }
            // When NOTIFY_ENROLLED is set, ADSMUserGeneralDetails is joined to AAALogin by account
            // and domain name, and AAALogin to SSPUserPropertyMap by login id.
            if("true".equals(schedulerProps.optString("NOTIFY_ENROLLED","false"))){
                Join loginJoin = new Join(new Table("ADSMUserGeneralDetails"), new Table("AAALogin"),new String[]{"SAM_ACCOUNT_NAME","DOMAIN_NAME"},new String[]{"NAME","DOMAINNAME"},2);
                Join enrollJoin = new Join(new Table("AAALogin"),new Table("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},2);
                query.addJoin(loginJoin);
                query.addJoin(enrollJoin);
            }
            if("true".equals(schedulerProps.optString("EXCLUDE_DISABLED_USERS","false"))){
                Criteria excludeDisabledUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "ACCOUNT_STATUS"),"adssp.admin.common.text.disabled", 1);
                crit = crit!=null?crit.and(excludeDisabledUserCrit):excludeDisabledUserCrit;
            }
            if("true".equals(schedulerProps.optString("EXCLUDE_SMARTCARD_USERS","false"))){
                Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled", 1);
                crit = crit!=null?crit.and(excludeSmartcardUserCrit):excludeSmartcardUserCrit;
            }
            query.addSelectColumns(selectColumnList);
            // The key column is added after every other select column, which the positional read
            // of the GUID below relies on.
            query.addSelectColumn(new Column(tableName,tableKey));
            Criteria generationCriteria = new Criteria(new Column(tableName,"REPORT_GENERATION_ID"), generationId,0);
            if(crit != null){
                generationCriteria = generationCriteria.and(crit);
            }
            query.setCriteria(generationCriteria);
            // A startIndex of -1 means no range, so every matching row is read.
            if(startIndex!=-1){
                query.setRange(new Range(startIndex,numOfObjects));
            }
            if(attributeProp != null){
                SortColumn sortcolumn= new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"),attributeProp.getProperty("ATTRIB_COLUMN_NAME")),ascending);
                query.addSortColumn(sortcolumn);
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            reportLogger.log(Level.INFO, "The Query String : " + relationalAPI.getSelectSQL(query));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            resultList = new ArrayList();
            while(dataSet.next()){
                Hashtable resultTable = new Hashtable();
                fillResult(dataSet,resultTable,attributeList);
                fillResult(dataSet, resultTable, onClickTextAttributeList);
                // The key column was appended last, at position selectColumnList.size()+1; with
                // three select columns, the GUID is read at position 4.
                String guid=(String)dataSet.getValue(selectColumnList.size()+1);
                if(guid != null){
                    resultTable.put(tableKey, guid);
                }

                if(relationalTypePresent){
                    Hashtable h = new Hashtable();
                    multipleValuesSids.put(guid, h);
                }
                fillOnClickText(resultTable);
                resultList.add(resultTable);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            // The connection and data set are closed on every path, including after an exception.
            DBUtil.closeQuietly(connection, dataSet);
        }
        return resultList;
    }

    /**
     * Copies each non-relational attribute's column value into result under its ATTRIB_ID, after
     * getUICustomizedValues. Null columns are left out. An error on one attribute is printed and
     * skipped, so the rest of the row still fills, and a null list does nothing.
     */
    private void fillResult(DataSet dataSet,Hashtable result,ArrayList attributeList){
        Properties attributeProperties;
        Integer relationalType;
        String columnName;
        Object obj;
        Integer attributeId;
        for(int i=0;attributeList != null && i<attributeList.size();i++){
            try{
                attributeProperties = (Properties)attributeList.get(i);
                relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
                if(relationalType.equals(new Integer(1))){
                    continue;
                }
                columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
                if(dataSet.getValue(columnName) != null){
                    obj = dataSet.getValue(columnName);
                    result.put(attributeId,getUICustomizedValues(attributeId, obj));
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses each {id,TABLE,COLUMN} placeholder of onClickText into attribute properties with
     * RELATIONAL_TYPE 0, so getRows selects those columns and fillResult reads them. Example:
     * "show('{12,T,C}')" yields ATTRIB_ID 12, TABLE_NAME T and ATTRIB_COLUMN_NAME C. Returns null
     * when there is no template, and a placeholder with fewer than three parts throws
     * NoSuchElementException.
     */
    private ArrayList getOnClickTextAttributes(){
        if(onClickText == null || onClickText.equalsIgnoreCase("")) return null;
        ArrayList list = new ArrayList();
        int from = 0;
        int index = -1;
        Properties p;
        while((index = onClickText.indexOf("{",from)) != -1){
            // The next search starts at the closing brace, after this placeholder.
            from = onClickText.indexOf("}",index);
            String ids = onClickText.substring(index+1,from);
            StringTokenizer token = new StringTokenizer(ids,",");
            p = new Properties();
            p.put("ATTRIB_ID",new Integer(token.nextToken()));
            p.put("TABLE_NAME",token.nextToken());
            p.put("ATTRIB_COLUMN_NAME",token.nextToken());
            p.put("RELATIONAL_TYPE",new Integer(0));
            list.add(p);
        }
        return list;
    }

    /**
     * Fills the template for one row. Text outside placeholders is copied as is, and each
     * placeholder becomes the row's value for its id after StringUtil.scriptEscape. Example:
     * "show('{12,T,C}')" with 12 holding "bob" gives "show('bob')", which is stored under
     * ONCLICK_TEXT. An error is printed and the key is not set.
     */
    private void fillOnClickText(Hashtable result){
        try{
            if(onClickText == null || onClickText.equalsIgnoreCase("")) return ;
            String s="";

            int from = 0;
            int index = -1;
            while((index = onClickText.indexOf("{",from)) != -1){
                s+= onClickText.substring(from,index);
                from = onClickText.indexOf("}",index);
                String ids = onClickText.substring(index+1,from);
                String id = ids.substring(0,ids.indexOf(","));
                String temp = (String)result.get(new Integer(id));
                s+= StringUtil.scriptEscape(temp);

                // Moves past the closing brace, so the next copy starts after it.
                from ++;
            }
            s+= onClickText.substring(from);
            result.put("ONCLICK_TEXT",s);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prepares and launches the background run. It adds the password helper attributes, stores the
     * domain list as inputParams in requestObj, sets desc from the selected domains, and starts an
     * Action thread. If setup fails, isCompleted is reset so a new run can start.
     */
    public void start(ArrayList attributeList,HttpServletRequest request,JSONObject requestObj){
        try{
            HttpSession session = request.getSession();
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList(attributeList);
            Map inputParams = new HashMap();
            String[] domainList = (String[])request.getParameterValues("domains");
            inputParams.put("domain", StringUtil.getStringFromArray(domainList));
            ArrayList containerList = getContainerList(request, requestObj);
            Hashtable dnDomainNameMap = (Hashtable)requestObj.get("dnDomainNameMap");
            requestObj.put("inputParams",inputParams);
            desc = getDescription("adssp.reports.common.text.report_generated", null,domainList,dnDomainNameMap);
            Action action = new Action(loginId,containerList,attributeList,this,dnDomainNameMap);
            action.start();
        }
        catch(Exception e){
            e.printStackTrace();
            isCompleted = true;
        }
    }

    /**
     * Background thread for one run. It writes the enclosing listener's fields domainName,
     * errorMessage, guidList and the counters; start's isCompleted check keeps a second run from
     * starting while this one is active.
     */
    public class Action extends Thread{
        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private Hashtable dnDomainNameMap = null;
        private Long loginId = null;
        public Action(Long loginId,ArrayList list,ArrayList attributeList,NativeListener li,Hashtable dnDomainNameMap){
            this.loginId = loginId;
            containerList = list;
            this.attributeList = attributeList;
            listener = li;
            this.dnDomainNameMap = dnDomainNameMap;
        }
        /**
         * For each container, sets domainName from the map so that getDBCustomizedValues uses it,
         * registers the generation with the queue, runs doAction and waits for the queue. A
         * failure in one container records its message and the loop continues, so the last error
         * wins. Afterwards the counters are reset and completedAction ends the run.
         */
        public void run(){
            errorMessage = null;
            guidList = new ArrayList();
            Hashtable tableProps = getQueueProps();
            for(int i=0;i<containerList.size();i++){
                try{
                    String dn = (String)containerList.get(i);
                    domainName = (String)dnDomainNameMap.get(dn);
                    // Registered before doAction queues any rows for this container.
                    queue.registerForUpdation(baseTableName,generationId,tableProps);
                    reportLogger.log(Level.INFO, "Getting the Empty Groups from the domain " +domainName);
                    doAction(domainName, loginId, dn, attributeList,listener);
                    updateQueue();
                }
                catch(NativeException ne){
                    errorMessage = ne.getExceptionMsg();
                }
                catch(Exception e){
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            reportLogger.log(Level.INFO, "Completed the Reports Count : " + totalCount );
            updatedCount =0;
            totalCount = 0;
            completedAction();
        }
    }

    /**
     * Blocking run: records a generation named after the first container's domain and runs an
     * Action as login 1 with the full attribute list. It polls every 200 ms until the run
     * finishes, then marks the generation done once more. The generation record itself uses the
     * loginId field. containerList must not be empty.
     */
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable inputs){
        try{
            errorMessage = null;
            reportLogger.log(Level.INFO, "Execute Task Started ");
            isCompleted = false;
            desc = MessageFormat.format(rb.getString("adssp.reports.common.text.report_generated"),dnDomainNameMap.get((String)containerList.get(0)));
            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("LOGIN_ID", loginId);
            reportProps.put("DOMAIN_NAME", (String)dnDomainNameMap.get((String)containerList.get(0)));
            reportProps.put("DESCRIPTION", desc);
            reportProps.put("STATUS", new Long(0));
            generationId = ReportHandler.addReportGenerationDetails(reportProps);
            Action action = new Action(1L,containerList,getAttributeList(),this,dnDomainNameMap);
            action.start();
            while(!isCompleted){
                try{
                    Thread.sleep(200);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
            reportLogger.log(Level.INFO, "Execute Task Completed ");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Row count of the current generation, or -1 when the last run set an error or no result table
     * is configured.
     */
    public Integer getResultCount(){
        if(errorMessage==null && resultTableName!=null){
           return ReportHandler.getSIDReportCount(generationId,resultTableName);
        }
        else{
            return new Integer(-1);
        }
    }
    public Criteria getSIDCriteria(JSONObject bean) throws JSONException {
        return getSIDCriteria(bean,resultTableName);
    }
    /**
     * Builds a GUID filter from the selection bean. With selectAllUsers "false", it uses
     * comparator 8 with the selectedUsers GUIDs. With all users selected and some rejectedUsers,
     * it uses comparator 9 with those GUIDs. With all selected and none rejected, it returns null,
     * meaning no filter. selectAllUsers and rejectedUsers are read first, and a missing key throws
     * JSONException.
     */
    public Criteria getSIDCriteria(JSONObject bean,String tableName) throws JSONException{
        Criteria crit = null;
        String selectAllUsers = (String)bean.get("selectAllUsers");
        ArrayList rejectedUsers = (ArrayList)bean.get("rejectedUsers");
        reportLogger.log(Level.INFO, "SELECT ALL USERS : " + selectAllUsers);
        if(selectAllUsers.equals("false")){
            ArrayList objectIdList  = (ArrayList)bean.get("selectedUsers");
            String objectIds[] = new String[objectIdList.size()];
            for(int i=0;i<objectIdList.size();i++){
                objectIds[i] = (String)objectIdList.get(i);
            }
            Column col = new Column(tableName, "OBJECT_GUID");
            crit = new Criteria(col,objectIds,8);
        }
        else if(rejectedUsers.size() > 0){
            String objectIds[] = new String[rejectedUsers.size()];
            for(int i=0;i<rejectedUsers.size();i++){
                objectIds[i] = (String)rejectedUsers.get(i);
            }
            Column col = new Column(tableName, "OBJECT_GUID");
            crit = new Criteria(col,objectIds,9);
        }
        reportLogger.log(Level.INFO, "CRIT for SELECT ALL USERS : " + crit);
        return crit;
    }
    /**
     * Works like getAttributeList but does not add objectSID or objectGUID.
     */
    public ArrayList getReportAttributeList(){
        ArrayList attributeList = new ArrayList();
        ArrayList tableNames = com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getTableNames(reportId);
        for(int i=0;i<tableNames.size();i++){
            ArrayList l = com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
            for(int j=0;j<l.size();j++){
                Properties p = (Properties)l.get(j);
                attributeList.add(p.get("ATTRIB_LDAP_NAME"));
            }
        }
        return attributeList;
    }
    public String getErrorMessage(){
        return errorMessage;
    }
    /**
     * Returns the first value of a multi-valued property, or null when the key is missing; an
     * empty list throws.
     */
    public String getPropValue(Properties prop,String key){
        String value = null;
            ArrayList values = (ArrayList)prop.get(key);
        if(values == null){
            return null;
        }
            value = (String)values.get(0);
        return value;
    }
    /**
     * Fetches only primaryGroupToken for the group DN in the given domain and returns it as a
     * String.
     */
    public String getPrimaryGroupToken(String domainName,String groupDn){
        Properties p = GroupUtil.getGroupPropsFromDN(groupDn, domainName, new String[]{"primaryGroupToken"});
        return (String)p.get("primaryGroupToken");
    }
}
