/*
 * Runs directory reports from start to finish. A request or a scheduled task claims the listener
 * through isCompleted, records a report-generation row and starts the inner Action thread, which
 * calls the subclass's doAction once for each container. Each object found goes to
 * addRow(Properties), which filters it, turns its LDAP properties into table rows and queues them
 * on the DirectorySearchQueue. completedAction waits for that queue, then marks the generation
 * finished. getRows reads the stored rows back with search and exclusion criteria for paged lists
 * and Jasper exports; the volatile flags link request threads, the Action thread and the polling
 * loops.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.server.util.QueryUtil;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchQueue;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportTaskInterface;
import com.calvodex.adssp.server.reports.export.JRDesignUtil;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.export.ReportJRDataSource;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserAccountControlUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply doAction and may override hooks that are empty or pass-through here, such
 * as updateUI, setInputParams, shutDownQueue and getCustomizedMultipleValues. One instance holds
 * the state of one run at a time: start and executeTask overwrite generationId, desc, domainName,
 * guidList and the counters, so two runs on the same instance must not overlap.
 */
public abstract class AbstractListener implements NativeListener,ReportTaskInterface
{

    String className=AbstractListener.class.getName();
    Logger outLog = Logger.getLogger(className);	
    boolean data_available=true;
	protected Integer reportId = null;
	protected Long generationId = null;
    /**
     * Stays 1 until setGenerationId(request) or a start method reads ADMP_SESSION_LOGIN_ID from
     * the session; scheduled runs keep whatever value was set last.
     */
    protected Long loginId=new Long(1);
	protected PrintWriter out =null;
    /**
     * isCompleted is true while no run is in progress; start claims it by setting it false, and
     * completedAction or a failed start sets it back. continueAction is cleared by stop or by the
     * license limit in addRow. Both are volatile because the Action thread writes them while
     * request threads poll them.
     */
    protected volatile boolean isCompleted = true;
    protected volatile boolean continueAction = true;
    protected boolean isGinaAction = false;
    /**
     * controlUI sleeps this long on its first pass and then drops it to 200 ms for the rest of the
     * wait, so the client buttons appear after a longer first delay.
     */
    protected long sleepMillis = 700;

    /**
     * Buffered HTML fragments for the client; updateOutList writes out at most the first 24 and
     * then clears them all.
     */
    private ArrayList updateList = null;
    
	protected DirectorySearchQueue queue = null;
	protected String baseTableName = null;
	protected String resultTableName = null;
    protected String reportTableName = null;
    public String domainName = null;
    protected String onClickText = null;
    /**
     * GUIDs of objects accepted in the current run, kept free of duplicates by addRow; Action.run
     * replaces the list at the start of every run.
     */
    protected ArrayList guidList = null;
    
    protected Hashtable customAttribDataTypeMap = null;
    protected String desc = "";    
    protected boolean updateDetails = true;
    /**
     * License cap checked by addRow(Properties): "unlimited" (any case) disables the check, a
     * number caps the objects accepted per run, and null stops the run at the first object.
     */
    protected String noOfObjects="unlimited";
    /**
     * Saved as the STEPDays report parameter by completedAction.
     */
    protected String stepNoOfDays="";
    /**
     * When non-null, addRow stores only the attributes whose LDAP names appear in this list; null
     * means store every attribute of the report.
     */
    protected ArrayList toBeExecutedAttributeList = null;
    
    protected String title = "Active Directory Reports";
    protected Long categoryId = new Long(1003L);
    
    /**
     * tableKey is the column that joins the result table to every detail table and is written into
     * every stored row. attrKey and then attrKey2 are the LDAP properties getGuid reads for that
     * key; both default to objectGUID, so the fallback only matters when a subclass changes them.
     */
    protected String tableKey = "OBJECT_GUID";
    protected String attrKey = "objectGUID";
    protected String attrKey2 = "objectGUID";
    /**
     * totalCount counts objects accepted in the current run and is compared with noOfObjects.
     * Action.run resets it and updatedCount to zero before completedAction.
     */
    protected int updatedCount = 0;
    protected int totalCount = 0;
    
    protected String errorMessage=null;
    /**
     * Set to 1 by start(Integer, ...) once a generation row exists; setReportRows reports "no
     * reports" for an empty result only when this is nonzero.
     */
    protected int status = 0;
    
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    
    /**
     * Called by Action.run once for each container DN, after domainName and the queue's table
     * properties have been set for that container. The listener passed is this instance. A
     * NativeException it throws is stored in errorMessage and the loop goes on to the next
     * container.
     */
    protected abstract void doAction(String domainName,Long loginId,String dn,ArrayList attributeList,NativeListener listener)throws Exception;
    
    /**
     * Characters that make getDynamicUpdateValues replace a value with "-": backslash, single
     * quote and ampersand.
     */
    private static char[] spec = {'\\','\'','&'};
    protected ADSSPResourceBundle rb = null;

    /**
     * Bits of the LDAP groupType value tested by getDBCustomizedValues. The domain-local and local
     * constants share the value 4, so GROUP_SCOPE cannot tell them apart.
     */
    public static final int ADS_GROUP_TYPE_GLOBAL_GROUP=2;
    public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP=4;
    public static final int ADS_GROUP_TYPE_LOCAL_GROUP=4;
    public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP=8;
    /**
     * Written as -2147483647-1, which is Integer.MIN_VALUE: only the sign bit is set. For
     * groupType -2147483646, the AND with this constant gives MIN_VALUE, so the group counts as
     * security, and the AND with 2 gives 2, so its scope is global.
     */
    public static final int ADS_GROUP_TYPE_SECURITY_ENABLED=-2147483647-1;
    /**
     * The custom-attribute data type map is loaded once here and later used by
     * getUICustomizedValues to find DATETIME attributes.
     */
    public AbstractListener()
    {
        updateList = new ArrayList() ;
        guidList = new ArrayList() ;
        customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
    }

    /**
     * Overwrites desc with the plain report-generated text from rb, so init must have set rb
     * first.
     */
    public void getDescription()
    {
        desc = rb.getString( "adssp.reports.common.text.report_generated");
    }


    /**
     * The password status, expiry and days-to-expire columns in getDBCustomizedValues read
     * userAccountControl and msDS-ResultantPSO next to pwdLastSet, so both are added whenever
     * pwdLastSet is requested. The caller's list is changed in place, and no name is added twice.
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
        if(attributeList.contains("pwdLastSet"))
        {
            if( !attributeList.contains("userAccountControl") )
                attributeList.add("userAccountControl");
            if( !attributeList.contains("msDS-ResultantPSO") )
                attributeList.add("msDS-ResultantPSO");
        }
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getReportTitle(){
        return title;
    }
    
    /**
     * Writes buffered fragments to out and flushes after each one. Entries past the first 24 are
     * dropped when the list is cleared, so a caller cannot rely on seeing all of them.
     */
    protected void updateOutList()
    {        
        if(updateList.size()>0) 
        {
            reportLogger.log(Level.INFO, "REPORT UPDATE COUNTS : "+ updateList.size());
            
            for(int i = 0; i < updateList.size();i++)
            {
                if(i<24) 
                {
                    out.write((String) updateList.get(i));
                    out.flush();
                }
            }

            updateList.clear();
        }
        
    }
        
    /**
     * Loads the report definition from its row with the default resource bundle. The REPORT_NAME
     * value is used as a bundle key, so title holds the localized name.
     */
    public void init(Row r) {
        queue = new DirectorySearchQueue();
        rb = ResourceBundleMgr.getInstance().getBundle();
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        title = rb.getString((String)r.get("REPORT_NAME"));
    }

    public void shutDownQueue() {
        
    }

    /**
     * Same setup as init(Row), but with the request's bundle; it then resolves which stored
     * generation this request refers to.
     */
    public void init(HttpServletRequest request,Row r)
    {        
        reportLogger.log(Level.INFO, "REPORT QUEUE INITIALIZATION... ");
        
        queue = new DirectorySearchQueue();
        HttpSession session = request.getSession();
        rb = ResourceBundleMgr.getInstance().getBundle(request);
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        title = rb.getString((String)r.get("REPORT_NAME"));
                
        setGenerationId(request);        
        
    }

    /**
     * Returns a new table on each call; Action.run adds domainName to it for each container before
     * handing it to the queue.
     */
    public Hashtable getQueueProps()
    {
        Hashtable tableProps = new Hashtable();
            tableProps.put("generationId", generationId);
            tableProps.put("resultHandling", "add");
        return tableProps;
    }
    
    /**
     * Resolves generationId from the GENERATION_ID request parameter. When that parameter is
     * missing, empty or the text "null", the most recent generation is looked up instead, and a
     * value that does not parse leaves generationId null.
     */
    public void setGenerationId(HttpServletRequest request)
    {        
        HttpSession session = request.getSession();
        loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String generationIdStr = request.getParameter("GENERATION_ID");        
        reportLogger.log(Level.INFO, "Generation Id Str : "+ generationIdStr);
        if( generationIdStr  == null || generationIdStr.equalsIgnoreCase("null") || "".equals(generationIdStr) )
        {
            String domains = request.getParameter("DOMAIN_NAME");
            // With no DOMAIN_NAME parameter the login's default domain is used; only if that is
            // null too does the lookup run without a domain.
            if(domains == null || domains.equalsIgnoreCase(""))
            domains = DomainHandler.getDefaultDomain(loginId);
            if(domains != null)
                generationId = ReportHandler.getRecentlyGeneratedReports(domains, reportId, loginId);
            else
                generationId = ReportHandler.getRecentlyGeneratedReports(reportId, loginId);
            reportLogger.log(Level.INFO, "Recently Generated Id : " + generationId);
        }
            
        else
        {
           try
           {
             generationId = Long.parseLong(generationIdStr);
           }catch(Exception e)
           {
                e.printStackTrace();
                generationId = null;
           }
        }
        

    }
	
    public void setGenerationId(Long id)
	{
        this.generationId=id;
	}

    public void setInputParams(HttpServletRequest request,JSONObject bean)
    {
        
    }

    public void setWriter(PrintWriter o)
	{
        this.out = o;
	}

    public Long getGenerationId()
    {
        return generationId;
    }
	
    public ArrayList getGuidList()
    {
        return guidList;
    }


	public String getResultTableName()
	{
		return resultTableName;
	}

    /**
     * Builds the list of DNs to search, one group of entries per requested domain. OUs chosen in
     * domainOUList for a domain are reduced with OUUtil.getParentOUs; if none remain, the OUs from
     * the session's AAA details are used, and without those the domain name itself. The session
     * must hold ADMP_AAA_DETAILS, and with no DOMAINS parameter the list is empty.
     */
    public ArrayList getContainerList(HttpServletRequest request,JSONObject requestObj)throws JSONException
    {
        ArrayList list = new ArrayList();
        String[] domains = request.getParameterValues("DOMAINS");
        JSONObject domainOUList = requestObj.optJSONObject("domainOUList");
        HttpSession session = request.getSession();

        Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
        ArrayList ous = (ArrayList)aaaDetails.get("OUs");
        for(int i=0;domains!=null && i < domains.length;i++)
		{
            ArrayList ouList = (domainOUList!=null && domainOUList.has(domains[i]))?OUUtil.getParentOUs((JSONArray)domainOUList.get(domains[i])):null;
            if( ouList==null || ouList.size()==0  )
            {
                if(ous!=null && ous.size() > 0)
                {
                    list.addAll(ous);
                }
                else
                {
                    list.add(domains[i]);
                }
            }
            else
            {
                list.addAll(ouList);
            }
		}
        return list;
    }

    /**
     * Converts one raw LDAP property list into the values stored for a result column. Missing or
     * empty values get a column default, or null if the column has none. Otherwise the first
     * matching branch below, by column name or LDAP name, builds a one-element list; unknown
     * attributes return the raw list itself. Many results are resource-bundle keys that
     * getUICustomizedValues later resolves for display.
     */
    public ArrayList getDBCustomizedValues(String columnName,String ldapName,Properties prop)
	{
        ArrayList values = (ArrayList)prop.get(ldapName);
        ArrayList ret = new ArrayList();
        // Defaults when the property is absent: date-like columns get 0 and return at once, yes/no
        // columns get the "no" key, protocol columns the "enabled" key and DOMAIN_NAME the current
        // domain. PASSWORD_LAST_SET is not in this date list, so an absent value returns null.
        if(values == null || values.size() == 0)
		{
            
            if(columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME")|| columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")|| columnName.equalsIgnoreCase("BAD_PASSWORD_TIME")|| columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")|| columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") || columnName.equalsIgnoreCase("CHANGED_ON")|| columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME")|| columnName.equalsIgnoreCase("LOCK_OUT_TIME"))
            {
                ret.add(new Long(0));
                return ret;
            }
            else if(columnName.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS") || columnName.equalsIgnoreCase("DELIVER_AND_REDIRECT") || columnName.equalsIgnoreCase("REQUIRE_AUTH") || columnName.equalsIgnoreCase("PERMANENT_DELETION") || columnName.equalsIgnoreCase("ALLOW_DIALIN"))
            {
                ret.add("adssp.page.button.no.message");
            }
            else if(columnName.equalsIgnoreCase("HTTP_PROTOCOL") || columnName.equalsIgnoreCase("IMAP4_PROTOCOL") || columnName.equalsIgnoreCase("POP3_PROTOCOL") || columnName.equalsIgnoreCase("OMA"))
            {
                ret.add("adssp.reports.adreport.status.enabled");
            }
            else if(columnName.equalsIgnoreCase("DOMAIN_NAME"))
            {                
                ret.add(domainName);
            }
            else
            {
                // A null return makes addRow store "-" for this column.
                return null;
            }
            return ret;            
		}
        else if( ldapName.equalsIgnoreCase("objectclass") || ldapName.equalsIgnoreCase("directReports") )
        {
            ret.add(values.get(values.size()-1));
        }
        
        else if(columnName.equalsIgnoreCase("PASSWORD_STATUS"))
        {
            Long longObj = new Long( (String) values.get(0));
            String str = "Active";
            if( longObj.longValue() != 0 )
            {
                long timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                long maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge( (ArrayList)prop.get("msDS-ResultantPSO"), domainName );
                ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
                Integer obj = new Integer( (String)controlValues.get(0) );
                int val = obj.intValue();
                if( ( val & 0x10000 ) == 0x10000 )
                        str = "Never Expires";                
                else if( maxPwdAgeInMillis != 0 )
                {
                    // Adding the maximum age to the time the password was set gives the expiry
                    // instant. getNoOfDaysToExpire then returns "-1" (Expired), "0" (Expires
                    // Today) or any other count, which still reads as "Active".
                    Long pwdExpDateInMillis = timeInMillis + maxPwdAgeInMillis;
                    str = PasswordAgeUtil.getNoOfDaysToExpire( pwdExpDateInMillis );
                    if( str.equalsIgnoreCase("-1") )
                        str = "Expired";
                    else if( str.equalsIgnoreCase("0") )
                        str = "Expires Today";
                    else
                        str = "Active";
                }
            }
            ret.add(str);
        }
        else if(columnName.equalsIgnoreCase("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("COMPUTER_STATUS"))
        {
            // Works on the first userAccountControl value as an int; a non-numeric value throws,
            // and addRow's caller catches it, so the whole object is skipped.
            Integer obj = new Integer( (String) values.get(0)) ;
            int val = obj.intValue();
            ret.add(UserAccountControlUtil.getAccountStatus(val));
        }
        
        else if(columnName.equalsIgnoreCase("SMARTCARD_USER"))
        {
            Integer obj = new Integer( (String) values.get(0));
            int val = obj.intValue();
            ret.add(UserAccountControlUtil.getSmartcardStatus(val));
        }
        
        else if(columnName.equalsIgnoreCase("TRUSTED_FOR_DELEGATION"))
        {
            Integer obj = new Integer( (String) values.get(0));
            int val = obj.intValue();
            ret.add(UserAccountControlUtil.delegationTrust(val));
        }
       else if(columnName.equalsIgnoreCase("Role"))
        {
            // If bit 4096 of the first value is set, the object is labelled a workstation or
            // server; otherwise a domain controller.
            Integer obj = new Integer( (String) values.get(0));
            int val = obj.intValue();
            if((val & 4096) == 4096)
            ret.add("adssp.reports.adreport.status.workstation_server");
            else
            ret.add("adssp.reports.adreport.status.domaincontroller");
        }

         else if(columnName.equalsIgnoreCase("GROUP_TYPE"))
         {
                // Any groupType with the sign bit set is a security group; all others are labelled
                // distribution groups.
                String bitwtype = (String) values.get(0);
                int bitopt = Integer.parseInt(bitwtype);
                if ((bitopt&ADS_GROUP_TYPE_SECURITY_ENABLED) == ADS_GROUP_TYPE_SECURITY_ENABLED) {
                    ret.add("adssp.common.text.security");
                }else
                    ret.add("adssp.reports.adreport.status.distribution");

        }

        else if(columnName.equalsIgnoreCase("GROUP_SCOPE"))
        {
                // The scope bits are tried in order: global (2), then domain local (4), then
                // universal (8). If none is set, the returned list stays empty.
                String bitws = (String) values.get(0);
                int bitops = Integer.parseInt(bitws);
                if ((bitops&ADS_GROUP_TYPE_GLOBAL_GROUP) == ADS_GROUP_TYPE_GLOBAL_GROUP){
                    ret.add("adssp.reports.adreport.status.global");
                }
                else if ((bitops&ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP)==ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP){
                    ret.add("adssp.reports.adreport.status.domainLocal");
                }
                else if ((bitops&ADS_GROUP_TYPE_UNIVERSAL_GROUP)==ADS_GROUP_TYPE_UNIVERSAL_GROUP){
                    ret.add("adssp.reports.adreport.status.universal");
                }

        }

        else if(columnName.equalsIgnoreCase("DOMAIN_NAME"))
        {
            ret.add(domainName);
        }
        else if(columnName.equalsIgnoreCase("OU_NAME"))
        {
            // Maps the stored value to an OU name for the current domain; an empty or null name
            // becomes "-".
            String ouName = ReportAttributeHandler.getInstance().getOUName(domainName,(String)values.get(0));
            if(ouName != null && !ouName.equals(""))
                ret.add(ouName);
            else
                ret.add("-");
        }

        else if(ldapName.equalsIgnoreCase("msExchHideFromAddressLists") || ldapName.equalsIgnoreCase("deliverAndReDirect") || ldapName.equalsIgnoreCase("msExchRequireAuthToSendTo") || ldapName.equalsIgnoreCase("printDuplexSupported") || ldapName.equalsIgnoreCase("printKeepPrintedJobs") || ldapName.equalsIgnoreCase("printColor") || ldapName.equalsIgnoreCase("printCollate") || ldapName.equalsIgnoreCase("printStaplingSupported") || ldapName.equalsIgnoreCase("msNPAllowDialin") || ldapName.equalsIgnoreCase("mDBuseDefaults"))
        {
            // For these flag attributes only the exact text "1" gives the yes key; any other value
            // gives no.
            if( values.get(0).equals("1"))
                ret.add("adssp.page.button.yes.message");
            else
                ret.add("adssp.page.button.no.message");
        }
        else if(ldapName.equalsIgnoreCase("deletedItemFlags"))
        {
            // The check is inverted here: the value "3" gives the no key and every other value
            // gives yes.
            if(values.get(0).equals("3"))
                ret.add("adssp.page.button.no.message");
            else
                ret.add("adssp.page.button.yes.message");
        }
        else if(ldapName.equalsIgnoreCase("garbageCollPeriod"))
        {
            // Integer division by 86400, the number of seconds in a day, so 1209600 becomes "14"
            // and any remainder is dropped.
            long l = Long.parseLong((String)values.get(0));
            l /= 86400;
            ret.add(String.valueOf(l));
        }
        else if(columnName.equalsIgnoreCase("OMA"))
        {
            // The values 0, 1, 4 and 5 count as enabled; every other value, such as 2, counts as
            // disabled.
            if(values.get(0).equals("0") || values.get(0).equals("1") || values.get(0).equals("4") || values.get(0).equals("5") )                
                ret.add("adssp.reports.adreport.status.enabled");
            else                
                ret.add("adssp.reports.adreport.status.disabled");
        }
        else if(columnName.equalsIgnoreCase("HTTP_PROTOCOL"))
        {
            // Unlike OMA, the whole value list is searched for the disable marker, so it may
            // appear at any position.
            if(values.contains(UserMgmtUtil.HTTP_DISABLE))
                ret.add("adssp.reports.adreport.status.disabled");
            else
                ret.add("adssp.reports.adreport.status.enabled");
        }
        else if(columnName.equalsIgnoreCase("IMAP4_PROTOCOL"))
        {
            if(values.contains(UserMgmtUtil.IMAP4_DISABLE))
                ret.add("adssp.reports.adreport.status.disabled");
            else
                ret.add("adssp.reports.adreport.status.enabled");
        }
        else if(columnName.equalsIgnoreCase("POP3_PROTOCOL"))
        {
            if(values.contains(UserMgmtUtil.POP3_DISABLE))
                ret.add("adssp.reports.adreport.status.disabled");
            else
                ret.add("adssp.reports.adreport.status.enabled");
        }
            
        else if(columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME")|| columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")|| columnName.equalsIgnoreCase("BAD_PASSWORD_TIME")|| columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")|| columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") || columnName.equalsIgnoreCase("PASSWORD_LAST_SET")|| columnName.equalsIgnoreCase("CHANGED_ON")|| columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("LAST_ACCESS_TIME") || columnName.equalsIgnoreCase("LAST_WRITE_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME")|| columnName.equalsIgnoreCase("LOCK_OUT_TIME") || ldapName.equalsIgnoreCase("accountExpires"))
        {
             // Date columns are stored as Long. A value that does not parse is replaced by the
             // current time, so the row still gets a date.
             long l = System.currentTimeMillis();
             try
             {
                l=Long.parseLong((String)values.get(0));
                // For accountExpires, values at or above this threshold are stored as 0, which
                // getUICustomizedValues later shows without formatting as a date.
                if(ldapName.equalsIgnoreCase("accountExpires") && l>=5223372036854775807L)
                    l=0;
             }catch(Exception e)
                {
                    e.printStackTrace();
                    l = System.currentTimeMillis();
                }
                ret.add(new Long(l));
            
        }

        else if(columnName.equalsIgnoreCase("SIZE"))
        {
            long l = Long.parseLong((String)values.get(0));
            ret.add(new Long(l));
        }

        else if(columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE"))
        {
            // Stores the expiry instant, or 0 when the password was never set, when the maximum
            // age is 0, or when bit 0x10000 is set. That 0 passes through as "0" in the date
            // branch of getUICustomizedValues.
            Long longObj = new Long( (String) values.get(0));
            long timeInMillis = 0;
            if( longObj.longValue() != 0 )
            {
                timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                long maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge( (ArrayList)prop.get("msDS-ResultantPSO"), domainName );
                ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
                Integer obj = new Integer( (String)controlValues.get(0) );
                int val = obj.intValue();
                if( maxPwdAgeInMillis != 0 && ( val & 0x10000 ) != 0x10000 )
                    timeInMillis += maxPwdAgeInMillis;
                else
                    timeInMillis = 0;
            }
            ret.add( new Long(timeInMillis) );
        }
        else if(columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD"))
        {
            // Yields the NA key unless the password was set, a nonzero maximum age applies and bit
            // 0x10000 is clear; in that case it yields the day count from getNoOfDaysToExpire,
            // where getUICustomizedValues turns "0" and "-1" into text for attribute 1151.
            Long longObj = new Long( (String) values.get(0));
            long maxPwdAgeInMillis = 0;
            String str = "adssp.reports.adreport.status.NA";
            if( longObj.longValue() != 0 )
            {
                long timeInMillis = PasswordAgeUtil.getTimeForPwdProp(longObj);
                maxPwdAgeInMillis = CustomPolicyUtil.getMaxPwdAge( (ArrayList)prop.get("msDS-ResultantPSO"), domainName );
                ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
                Integer obj = new Integer( (String)controlValues.get(0) );
                int val = obj.intValue();
                long millisToExpire = 0;
                if( maxPwdAgeInMillis != 0 && ( val & 0x10000 ) != 0x10000 )
                {
                    Long pwdExpDateInMillis = timeInMillis + maxPwdAgeInMillis;
                    str = PasswordAgeUtil.getNoOfDaysToExpire( pwdExpDateInMillis );
                }
                else
                    maxPwdAgeInMillis = 0;
            }
            ret.add(str);
        }
        else if(columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET"))
        {
            // A nonzero pwdLastSet becomes a whole number of days; 0 days becomes the "today" key,
            // and an unset password stays NA.
            Long longObj = new Long( (String) values.get(0));
            String str = "adssp.reports.adreport.status.NA";
            long noDays = 0;
            if( longObj.longValue() != 0 )
            {
                long l = PasswordAgeUtil.getNoOfDays(longObj);
                str = String.valueOf(l);
                if( l == 0 )
                    str = "adssp.reports.adreport.status.today";
            }
            ret.add(str);
            
        }
        else if(columnName.equalsIgnoreCase("LOCK_OUT_DURATION") || columnName.equalsIgnoreCase("LOCK_OUT_OBS_WINDOW"))
        {
            // Integer division by 600,000,000 (1000 * 1000 * 10 * 60), so 18000000000 becomes "30"
            // and any remainder is dropped.
            long l = Long.parseLong((String)values.get(0));
            l = l/ (1000 * 1000 * 10 * 60);
            ret.add(String.valueOf(l));
        }
         else if(columnName.equalsIgnoreCase("PWD_PROPS"))
        {
            // 0 means disabled, any other value means enabled
            Integer integer = Integer.parseInt((String)values.get(0));

            if( integer.equals(0))
                ret.add("adssp.reports.adreport.status.disabled");
            
            else
                ret.add("adssp.reports.adreport.status.enabled");
        }
        else if(columnName.equalsIgnoreCase("COMP_CONFIG"))
        {
            // Only the values 2 and 3 map to disabled; 0, 1 and any other value map to enabled.
            Integer integer = Integer.parseInt((String)values.get(0));

            if( integer.equals(0))
                ret.add("adssp.reports.adreport.status.enabled");
            else if( integer.equals(1))
                ret.add("adssp.reports.adreport.status.enabled");
            else if( integer.equals(2))
                ret.add("adssp.reports.adreport.status.disabled");
            else if( integer.equals(3))
                ret.add("adssp.reports.adreport.status.disabled");
            else
                ret.add("adssp.reports.adreport.status.enabled");
        }
        else if(columnName.equalsIgnoreCase("USER_CONFIG"))
        {
            // The values 1 and 3 map to disabled; 0, 2 and any other value map to enabled.
            Integer integer = Integer.parseInt((String)values.get(0));
            if(integer.equals(0))
                ret.add("adssp.reports.adreport.status.enabled");

            else if(integer.equals(1))
                ret.add("adssp.reports.adreport.status.disabled");

            else if(integer.equals(2))
                ret.add("adssp.reports.adreport.status.enabled");

            else if(integer.equals(3))
                ret.add("adssp.reports.adreport.status.disabled");

			else
                ret.add("adssp.reports.adreport.status.enabled");
        }
        else if(columnName.equalsIgnoreCase("USER_VERSION"))
        {
            // The high and low 16-bit halves of the same number: for 131075 (2 * 65536 + 3) the
            // user version is 2 and the computer version is 3.
            Integer integer = Integer.parseInt((String)values.get(0));
            int ver = integer.intValue();
            ret.add(new Integer(ver/65536));
        }
        else if(columnName.equalsIgnoreCase("COMPUTER_VERSION"))
        {
            Integer integer = Integer.parseInt((String)values.get(0));
            int ver = integer.intValue();
            ret.add(new Integer(ver%65536));
        }
        else if(ldapName.equalsIgnoreCase("member"))
        {
            // Here each value is a Properties of one member, not a string. MEMBERS gives "cn[ou]",
            // with "[ Users ]" when no canonical OU comes back; DISPLAY_MEMBERS gives only the cn
            // and GROUP_MEMBER_OBJECTGUID the member's GUID. Any other column under member gets an
            // empty list.
            for (int j = 0; j < values.size(); j++)
            {
                Properties p = ( Properties ) values.get(j);
                String cn = p.getProperty("cn") ;
                if( columnName.equalsIgnoreCase("MEMBERS") )
                {
                    String dn=p.getProperty("distinguishedName");
                    String ouName = StringUtil.getCanonicalName(dn,1);
                    if(ouName != null && !ouName.equals(""))
                        ret.add( cn + "[" + ouName + "]");
                    else
                        ret.add( cn + "[ Users ]");
                }
                else if( columnName.equalsIgnoreCase("DISPLAY_MEMBERS") )
                {
                    ret.add(cn);
                }
                else if( columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") )
                {
                    String guid = p.getProperty("objectGUID");
                    ret.add(guid);
                }
            }
        }
        else if (ldapName.equalsIgnoreCase("msRADIUSFramedIPAddress"))
        {
            Integer objValue = Integer.parseInt((String)values.get(0));
            int intVal = objValue;

            int res[] = new int[4];
            for (int i = 0; i < 4; i++)
            {
                int nextRes = intVal;
                int sumOfSub = 0;
                for( int j = 0; j < i;j++ )
                {
                    sumOfSub = res[j];
                    nextRes = (nextRes - sumOfSub) / 256; // 256 is the base of this value!
                }
                res[i] = (intVal >>> (8 * i)) & 0xFF;
            }
            String result = "";
            for (int i = res.length - 1; i >= 0; i--)
            {
                int j = res[i];
                result +=  String.valueOf(j);
                if (i > 0)
                    result += ".";
            }
            ret.add(result);
        }
        else if( ldapName.equalsIgnoreCase("msDS-PSOApplied") )
        {
            // Joins the CN of each applied PSO DN with commas and no spaces, in list order.
            String psoApplied = "";
            for( int i = 0; i < values.size(); i++ )
            {
                if( i != 0 )
                    psoApplied += ",";
                psoApplied += StringUtil.getCNFromDN( (String) values.get(i) );
            }
            ret.add( psoApplied );
        }
        else
        {
            // Other attributes are passed through as the property's own list, not a copy.
            ret = values;
        }
		return ret;
	}

    /**
     * Produces the live-update text for an attribute: the resolved UI value, or "-" for the five
     * listed attribute IDs. A raw value that contains a backslash, single quote or ampersand also
     * gives "-", which keeps those characters out of the text sent to the client.
     */
    protected String getDynamicUpdateValues(Integer attributeId,Object obj)
	{
            String ret = getUICustomizedValues(attributeId, obj);

            if(attributeId.intValue() == 1021 
					|| attributeId.intValue() == 2012
					|| attributeId.intValue() == 3014 
					|| attributeId.intValue() == 2011
					|| attributeId.intValue() == 1037)
            {
                ret = "-";
            }
			else		
            {
                String s = obj.toString();
                for(int i = 0; i <s.length(); i++)
                {
                    char c = s.charAt(i);
                    for(int j = 0; j <spec.length; j++)
                    {
                        if(c == spec[j])
                        {
                            return "-";
                        }
                    }
                }
            }
		return ret;
	}

    /**
     * With no request object no date formatting happens; only the 1151 text and the bundle lookup
     * apply.
     */
    public String getUICustomizedValues(Integer attributeId,Object obj)
	{
        return getUICustomizedValues(attributeId, obj, null, "");
	}

    /**
     * Turns a stored cell into display text. With a request object, file-time attributes become
     * formatted dates unless the value is "0". Attribute 1150 is formatted as a plain millisecond
     * time or becomes the NA key for "0", and custom DATETIME attributes go through
     * getCustomAttribDate. The default bundle is used, not the request's.
     */
    public String getUICustomizedValues(Integer attributeId,Object obj, JSONObject requestObj, String ldapName){
        String value = null;
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        value = obj.toString();
        if(requestObj != null)
        {
            // these attributes hold file times that are shown as formatted dates
            if( (attributeId.intValue() == 1040 
                || attributeId.intValue() == 1039 
                || attributeId.intValue() == 1031 
                || attributeId.intValue() == 1029 
                || attributeId.intValue() == 1035 
                || attributeId.intValue() == 1030 
                || attributeId.intValue() == 1033 
                || attributeId.intValue() == 1044 
                || attributeId.intValue() == 2008 
                || attributeId.intValue() == 2009 
                || attributeId.intValue() == 3011 
                || attributeId.intValue() == 3012 
                || attributeId.intValue() == 3019 
                || attributeId.intValue() == 5039 
                || attributeId.intValue() == 5040 
                || attributeId.intValue() == 6023 
                || attributeId.intValue() == 6024 
                || attributeId.intValue() == 8005 
                || attributeId.intValue() == 8006 
                || attributeId.intValue() == 1022 
                || attributeId.intValue() == 9054 
                || attributeId.intValue() == 9056 
                || attributeId.intValue() == 9057 
                || attributeId.intValue() == 1169)
                && !value.equals("0")){
                    value = TimeZoneUtil.getTimeInCustomFormat(TimeZoneUtil.getDateFromFileTime( Long.valueOf( Long.parseLong(value) ) ),requestObj);
            }
            else if(attributeId.intValue()==1150){
                if(!value.equals("0")){
                value = TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(Long.parseLong(value)),requestObj);
                }
                else{
                value="adssp.reports.adreport.status.NA";
                }
            }
            else if(ldapName != null && "DATETIME".equals(customAttribDataTypeMap.get(ldapName.toLowerCase())) && !value.equals("-")){
                value = ReportAttributeHandler.getCustomAttribDate(ldapName,value,requestObj,rb);
                if(value == null) value = "-";
            }

        }
                // For attribute 1151, the day counts "0" and "-1" from DAYS_TO_EXPIRE_PASSWORD
                // become text before the bundle lookup.
                if(attributeId.intValue()==1151)
                {
                    if(value.equals("0"))
                        value = "Expires Today";
                    else if(value.equals("-1"))
                        value = "Expired";
                }
                // Every value goes through the bundle last, which is how the status keys stored by
                // getDBCustomizedValues become display text.
                value = rb.getString(value);

	return value;
    }

    /**This method fetches the values from the result set of the LDAP query and
	stores the values to a row object. */
	public void addRow(	Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Hashtable uiValues)
	{
		// Each report table gets its own row list. Single-valued (relational type 0) columns share
		// one Row per table, which carries the GUID. Multi-valued (type 1) columns spread their
		// values over rows by position, so the k-th value of every such column lands in the k-th
		// row. The row list goes to tableRowMap or relationalTableRowMap, and the text of view
		// attributes goes to uiValues.
		ArrayList values = new ArrayList();
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
		Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
		// move base table to first index
		int baseTableIndex = tableNames.indexOf(baseTableName);
		// Moving the base table to index 0 makes its rows go into the maps before those of the
		// dependent tables.
		if(baseTableIndex >0)
		{
			tableNames.remove(baseTableIndex);
			tableNames.add(0, baseTableName);
		}
                ArrayList viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributes(reportId);
		for(int i=0;i<tableNames.size();i++)
		{
			String tableName = (String)tableNames.get(i);
			ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
			ArrayList rowList = new ArrayList();
                        Row r=null;
            Integer relationalType = null;
            ArrayList multipleTableRowList = new ArrayList();
			for(int j=0;j<attributeList.size();j++)
			{
				Properties p = (Properties)attributeList.get(j);
				String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
                                String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
                                Integer attributeId = (Integer)p.get("ATTRIB_ID");
				relationalType = (Integer)p.get("RELATIONAL_TYPE");
				// relationalType is read before this skip, so even a skipped attribute decides the
				// table's type if it is the last one.
				if(toBeExecutedAttributeList != null && !toBeExecutedAttributeList.contains(ldapName))continue;
				values = (ArrayList)prop.get(ldapName);
                // Only the converted values are used; a null result is treated like an empty list
                // below.
                values = getDBCustomizedValues(columnName,ldapName,prop);
                StringBuffer buf = new StringBuffer();
				if(relationalType.equals(new Integer(1)))
				{
					buf.append("-");
					if(values!=null && !values.isEmpty())
					{
						for(int k=0;k<values.size();k++)
						{
							String value = (String)values.get(k);
                                                        Row r1=null;
							// Reuses the row already created at position k by an earlier
							// multi-valued column of the same table, so a table with columns
							// A=[x,y] and B=[p,q] gets rows (x,p) and (y,q).
							if(multipleTableRowList.size()>k) r1=(Row)multipleTableRowList.get(k);
							else
							{
								r1=new Row(tableName);
                                multipleTableRowList.add(k,r1);
							}
							r1.set(columnName,value);
                            r1.set(tableKey, guid);
							buf.append(value);
							if(k!=values.size()-1) buf.append(",");
						}
					}
					else
					{
						// A multi-valued column with no values writes "-" into the table's
						// single-valued row, so that row is created even for a purely relational
						// table.
						if(r==null) r=new Row(tableName);
						r.set(columnName,"-");
                            
					}
				}
				else
				{
					// Single-valued columns keep only the first converted value; a missing value
					// is stored as "-".
					if(values!=null && !values.isEmpty()){
						if(r==null) r=new Row(tableName);
						r.set(columnName,values.get(0));
						buf.append(values.get(0));
                                        }else{
						if(r==null) r=new Row(tableName);
                        if( !tableName.equalsIgnoreCase( "adsmusercustomdetails" ) )
                                r.set(columnName,"-");
                        	r.set(columnName,"-");
                            buf.append("-");
                                        
                                        }
				}
                // Only attributes shown in the report view get their text in uiValues, keyed by
                // attribute ID.
                if(viewAttributeList.contains(attributeId))
                {
                    uiValues.put(attributeId,buf.toString());
                }
			}
			if(r!=null)
			{
                            r.set(tableKey, guid);
                            rowList.add(r);
			}
			if(multipleTableRowList.size()>0)
			{
                            rowList.addAll(multipleTableRowList);
			}
			// The table's map is chosen by the relationalType of its last attribute. The table
			// must have at least one attribute, because otherwise relationalType is still null
			// here.
			if(relationalType.equals(new Integer(0)))
			{
				tableRowMap.put(tableName,rowList);
			}
			else
			{
                            relationalTableRowMap.put(tableName,rowList);
			}
		}
	}

    /**
     * Reads the first value of attrKey, or of attrKey2 if attrKey is absent. It returns null, and
     * logs all properties, when neither exists.
     */
    protected String getGuid(Properties prop)
    {
        String guid = null;
        ArrayList guids = (ArrayList) prop.get( attrKey );
        if( guids == null )
            guids = (ArrayList) prop.get( attrKey2 );
        if( guids == null )
        {
            reportLogger.log(Level.INFO, prop.toString());
            return null;
        }
        guid = (String)guids.get(0);
        return guid;
    }

    /**
     * Entry point for each object a subclass finds. It enforces the license cap, drops objects
     * listed in StaleAccountUsers or lacking a GUID, and counts the rest. Each remaining object's
     * rows are built and queued, then its GUID is recorded. Failures print and skip only this
     * object.
     */
    public void addRow(Properties prop)
	{       
        
        // A null license value stops the run at the first object, and nothing is stored.
        if(noOfObjects == null)
        {
            continueAction=false;
            reportLogger.log(Level.INFO, "Number Of Objects exceeded beyond the License Limit");
            return;
        }
        else if(!noOfObjects.equalsIgnoreCase("unlimited"))
        {
            // With noOfObjects "50", objects 1 to 50 are accepted; on the 51st call the queue is
            // drained and continueAction is cleared. A value that does not parse prints an error,
            // and the object is then handled as if no limit applied.
            int licensedCount = 100;
            try
            {
               licensedCount = Integer.parseInt(noOfObjects);
               if(totalCount >= licensedCount)
               {
                    updateQueue();                    
                    continueAction=false;
                    reportLogger.log(Level.INFO, "Number Of Objects exceeded beyond the License Limit");
                    return;
               }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
				
		try
		{
            // Skip objects listed in the StaleAccountUsers table
            DataObject RUObj = RestrictUsersHandler.getListOfColumns("StaleAccountUsers");
		    String guid = getGuid(prop);

            Criteria RUCrit= new Criteria(new Column("StaleAccountUsers","OBJECT_GUID"),guid,QueryConstants.EQUAL);
				
            // The stale-account table is read through RestrictUsersHandler on every call, and a
            // matching GUID returns before totalCount changes.
            Row RURow = RUObj.getRow("StaleAccountUsers", RUCrit);
			
            if(RURow != null){
				return;
			}
			
			if(guid == null)
			{
				reportLogger.log(Level.INFO, "SID is NULL for the Properties : " + prop);
				return;
			}
            // The counter goes up only after the stale and null-GUID checks, so skipped objects do
            // not use up the license.
            totalCount++;
			Hashtable tableRowMap = new Hashtable();
			Hashtable relationalTableRowMap = new Hashtable();
                        Hashtable uiValues = new Hashtable();
            addRow(prop,guid,tableRowMap,relationalTableRowMap,uiValues);
            // Rows for the same GUID can be queued more than once; only guidList below checks for
            // duplicates.
            queue.addToQueue( "user", guid, tableRowMap, relationalTableRowMap );
			// contains is a linear search, so the check slows as the list grows during large runs.
			if(!guidList.contains(guid))
				guidList.add(guid);
            updateUI();
            queue.checkForNextUpdate();
		}
		catch(Exception e)
		{
                        e.printStackTrace();
		}
	}

    public void updateUI()
    {

    }

    /**
     * Builds a description from the message key: domain display names looked up in dnDomainNameMap
     * are joined with ", ". For ["DN1", "", "DN2"] the result is "A, , B", because empty entries
     * skip the lookup but keep their separator. Null domainList gives "", and any failure, such as
     * a DN missing from the map, gives null.
     */
    protected String getDescription(String msg, Object day, String[] domainList, JSONObject dnDomainNameMap)
    {
        try 
        {
            String domains = "";
            if(domainList==null) return "";
            for(int i=0;i<domainList.length;i++)
            {
                if(i!=0) domains=domains + ", ";
                String val = domainList[i];
                if(!val.equalsIgnoreCase("")){
                    domains=domains + dnDomainNameMap.getString(val);
                }
            }
            
            // With a day value the pattern receives {0}=day and {1}=domains; without one, the
            // domains are {0}.
            if(day != null)
                return MessageFormat.format(rb.getString(msg),day,domains);
            return MessageFormat.format(rb.getString(msg),domains);
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts an interactive run. It claims the listener, writes a generation row with status 0 and
     * the current desc, then hands the attribute names to start(ArrayList, ...), which launches
     * the Action thread. The reportId argument goes only into the generation row; the attribute
     * list comes from the reportId field set by init.
     */
    public void start(Integer reportId, HttpServletRequest request, JSONObject requestObj)
    {
        boolean claimed = false;
        try
        {
            HttpSession session = request.getSession();
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");            
            // The check outside the lock returns early while a run is active; the same check
            // inside the lock makes sure only one of several callers claims the listener.
            if(!isCompleted) return;            

            synchronized(this) {
                if(!isCompleted) return;
                isCompleted = false;
                // Only the caller that claimed the listener may reset isCompleted on failure, so a
                // rejected caller cannot end another run.
                claimed = true;
            }
            // Reset after the claim so that a stop or license stop from the previous run does not
            // end this one.
            continueAction = true;

            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("LOGIN_ID",loginId);
            reportProps.put("DOMAIN_NAME", request.getParameter("DOMAIN_NAME") != null ? request.getParameter("DOMAIN_NAME") : DomainHandler.getDefaultDomain(loginId));
            reportProps.put("DESCRIPTION", desc);
            reportProps.put("STATUS",new Long(0));            
            generationId = ReportHandler.addReportGenerationDetails(reportProps);
            ArrayList attributeList = getAttributeList();
            // desc is cleared after it has gone into the generation row; start(ArrayList, ...)
            // rebuilds it from the domains, and completedAction stores the new text.
            desc = "";
            status = 1;
            start(attributeList,request,requestObj);                        
            
        }catch(Exception e){
            e.printStackTrace();
            if(claimed){
                isCompleted = true;
            }
        }
    }

    /**
     * Collects the LDAP names of all attributes of every report table, then appends objectSID each
     * time and objectGUID only if missing, so getGuid and the SID columns always have their
     * inputs.
     */
    public ArrayList getAttributeList()
    {
        ArrayList attributeList = new ArrayList();
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        for(int i=0;i<tableNames.size();i++)
        {
            ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
            for(int j=0;j<l.size();j++)
            {
                Properties p = (Properties)l.get(j);
                attributeList.add(p.get("ATTRIB_LDAP_NAME"));
            }
        }
        attributeList.add("objectSID");
        if(!attributeList.contains("objectGUID"))
            attributeList.add("objectGUID");
        return attributeList;
    }

    /**
     * Blocks the caller, polling every 100 ms, until the queue reports completion; when
     * updateDetails is false it returns at once.
     */
    protected void updateQueue()
    {
        if(updateDetails)
		{
                    while(!queue.isCompleted())
                    {
                            try{
                                    Thread.sleep(100);
                            }catch(Exception e){e.printStackTrace();}
                    }
		}
    }

    /**
     * Runs at the end of Action.run. It drains the queue, marks the generation finished with the
     * final desc and saves STEPDays. isCompleted is set last, so stop and executeTask stop waiting
     * only after the database update.
     */
    protected void completedAction()
    {
        if(updateDetails)
		{
            reportLogger.log(Level.INFO, "Receiving Completed Action");
            updateQueue();
			reportLogger.log(Level.INFO, "Updating Completed Action");
            ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
            Hashtable params = new Hashtable();
            params.put("STEPDays",stepNoOfDays);
            ReportHandler.updateReportParams(params,generationId);
		}
        isCompleted = true;
    }

    /**
     * Clears continueAction, then polls every 100 ms until the Action thread reaches
     * completedAction. Called with no run active, it returns at once.
     */
    public void stop(HttpServletRequest request)
    {
        reportLogger.log(Level.INFO, "Receiving Stop Action");
        continueAction = false;
        while(!isCompleted)
        {
            try{
                Thread.sleep(100);
            }catch(Exception e){e.printStackTrace();}
        }
    }

    /**
     * Returns whether continueAction has been cleared, not whether the run has ended;
     * isCompletedAction reports the run itself.
     */
    public boolean isCompleted()
    {
       return !continueAction;
    }

	public boolean isCompletedAction() {
		return isCompleted;
	}

    public int getUpdatedCount()
    {
        return updatedCount;
    }

    /**
     * Sends an inline script call to the page through out; without a writer it does nothing.
     */
    protected void setClientButtons(boolean flag)
    {
        if(out!=null)
        {
            out.write("<script> setClientButtons("+flag+"); </script>");
            out.flush();
        }
    }

    /**
     * Keeps the response open while a run is active. When the writer is still usable, the client
     * buttons are enabled once. The loop exits when the run ends or continueAction is cleared; if
     * no run is active it returns before the writer is stored.
     */
    public void controlUI(PrintWriter o)
    {
        if( isCompleted )
            return;
        out = o;
        boolean actionSet = false;
        while(!isCompleted && continueAction)
        {
                        try{
			if(continueAction && !out.checkError())
			{
                                if(!actionSet)
				{
                                        setClientButtons(true);
                                        actionSet = true;
				}
			}

            Thread.sleep(sleepMillis);
            // Only the first pass uses 700 ms; the field keeps 200 for later calls on the same
            // instance.
            if(sleepMillis==700) sleepMillis=200;
                            }catch(Exception e){
                                    e.printStackTrace();
			    out.write("<b> Error Occured : " + e.getMessage() + " </b>");
				}
                
        }
                reportLogger.log(Level.INFO, "continueAction :" + continueAction + " isCompleted : " + isCompleted);
                
                boolean check = true;

                try
		{
			if( out == null )
                            check = false;
			else if( out.checkError() == true )
                            check=false;
		    else if(!isCompleted)
                            check=false;
		}
		catch(Exception e)
		{
                    check=false;
		    e.printStackTrace();
		}
    }

    /**
     * Fills the request for a paged report view. Search criteria and the optional disabled-user
     * and smartcard-user exclusions decide the row count. An empty result sets an error key;
     * otherwise the view gets the sort attribute, the page of rows for showList actions and
     * RECORDS_COUNT.
     */
    public void setReportRows(HttpServletRequest request,JSONObject requestObj,ArrayList attributelist,String action) throws JSONException
    {           
        ArrayList tableNames = new ArrayList();
        Criteria crit = getColumnSearchCriteria(request, requestObj, attributelist, tableNames);
        
        // Both exclusions filter on ADSMUserGeneralDetails columns, so that table is added to
        // tableNames for the count query to join.
        if("true".equalsIgnoreCase(requestObj.optString("EXCLUDE_DISABLED_USER","false"))){
            if(!tableNames.contains("ADSMUserGeneralDetails")){
                tableNames.add("ADSMUserGeneralDetails");
            }
            Criteria excludeDisabledUserCrit = new Criteria(new Column("ADSMUserGeneralDetails", "ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",QueryConstants.NOT_EQUAL);
            crit = (crit!=null)?crit.and(excludeDisabledUserCrit):excludeDisabledUserCrit;
        }
	    if("true".equalsIgnoreCase(requestObj.optString("EXCLUDE_SMARTCARD_USER","false"))){
            if(!tableNames.contains("ADSMUserGeneralDetails")){
                tableNames.add("ADSMUserGeneralDetails");
            }
            Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled",QueryConstants.NOT_EQUAL);
            crit = (crit!=null)?crit.and(excludeSmartcardUserCrit):excludeSmartcardUserCrit;
        }
        // The count uses inner joins while getRows uses left joins, so a result row is counted
        // only when every joined table has a matching row.
        SelectQuery sq = getCountSQ(crit,tableNames);
        Integer count = DBUtil.getCount(sq);
        reportLogger.log(Level.INFO, "REPORT COUNT : "+ count);
        // An empty result is explained by the stored error first, with one error key replaced by
        // an admin-credential message. Only after a run has started in this instance does it fall
        // back to "no reports".
        if(count == null || count.intValue() == 0)
        {
            if( errorMessage != null )
            {
                if(errorMessage.equals("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong"))
                    request.setAttribute("errorMsg","adssp.custom.error.text_admin_credentials_incorrect");
                else
                    request.setAttribute("errorMsg",errorMessage);
            }
            else if(status != 0)
            {
                request.setAttribute("errorMsg","adssp.reports.common.text.no_reports");
            }
        }
        else
        {
            // optInt returns 0 when the key is missing, so a request without paging values starts
            // at 0 with range 0.
            Integer fromIndex = requestObj.optInt("FROM_INDEX");;
            Integer range = requestObj.optInt("RANGE");;
            Integer attributeId = requestObj.optInt("SORT_COLUMN_ATTRIB_ID",-1);
            // A missing sort ID (-1) falls back to the first sortable attribute; so does an ID not
            // present in attributelist.
            if(attributeId == null || attributeId.equals(new Integer(-1)))
            {
               attributeId = getDefaultSortingProp(attributelist);               
            }
            Boolean sortAscending = requestObj.optBoolean("IS_ASCENDING",true);
            if(action.equalsIgnoreCase("showList") || action.equalsIgnoreCase("RestrictShowList")){
                Properties attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
                if(attributeProp == null)
                {
                   attributeId = getDefaultSortingProp(attributelist);
                   attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
                }
                Hashtable multipleValuesSids = new Hashtable();
                ArrayList list = getRows(attributelist, attributeProp, sortAscending, fromIndex, range,multipleValuesSids,crit,new JSONObject(),requestObj);                
                // getRows registers each GUID that has multi-valued attributes; getMultipleValues
                // then fills those entries before they go to the view.
                ReportHandler.getMultipleValues(attributelist, multipleValuesSids,tableKey);
                
                getCustomizedMultipleValues(multipleValuesSids);
                request.setAttribute("multipleValuesSids",multipleValuesSids);
                request.setAttribute("RESULT",list);
                
            }
            // The chosen sort attribute is written back into requestObj so later callers use the
            // same ID.
            requestObj.put("ATTRIBUTE_ID", attributeId);
            if(sortAscending)
            request.setAttribute("sortImage","images/sortdown.gif");
            else
            request.setAttribute("sortImage","images/sortup.gif");

            request.setAttribute("RECORDS_COUNT", count);

        }
    }

    /**
     * Builds SELECT COUNT(*) over this generation's result rows, inner-joined on tableKey to each
     * table that the criteria refer to. Any failure returns the query as far as it got, or null.
     */
    private SelectQuery getCountSQ(Criteria c,ArrayList tableNames)
    {
        SelectQuery sq = null;
        try
        {
            Column countColumn = new Column(null,"*");
            Criteria crit = new Criteria(new Column(resultTableName,"REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
            if(c != null)
                crit = crit.and(c);
            sq = new SelectQueryImpl(new Table(resultTableName));
            sq.addSelectColumn(countColumn.count());
            sq.setCriteria(crit);
            for(int i=0;i<tableNames.size();i++)
            {
                String tableName = (String)tableNames.get(i);
				Join join = new Join(new Table(resultTableName),new Table(tableName),new String[]{tableKey},new String[]{tableKey},Join.INNER_JOIN);
				sq.addJoin(join);
			}
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return sq;
    }

    /**
     * ANDs one LIKE condition for each attribute that has a value in SEARCH_CRITERIA. Each table
     * used is added to tableNames so the caller can join it. No search values give null, and any
     * failure returns the criteria built so far.
     */
    public Criteria getColumnSearchCriteria(HttpServletRequest request,JSONObject requestObj,ArrayList attributeList,ArrayList tableNames)
    {
        Criteria crit = null;
        try
        {
           String searchString = requestObj.optString("SEARCH_CRITERIA","");
           for(int i=0;i<attributeList.size();i++)
           {
                Properties p = (Properties)attributeList.get(i);
                Integer id = (Integer)p.get("ATTRIB_ID");
                String val = getSearchString(searchString, id);
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                // Account status is stored as a bundle key but searched by its displayed text. The
                // distinct stored keys are read, and the first key whose localized text contains
                // the input, ignoring case, replaces it. When none matches, the search value
                // becomes a single space.
                if(columnName.equals("ACCOUNT_STATUS") && val!=null && !val.equalsIgnoreCase("")){                        
                        String i18Key = null;
                        SelectQuery sq = new SelectQueryImpl(new Table("ADSMUserGeneralDetails"));
                        sq.addSelectColumn(new Column("ADSMUserGeneralDetails","ACCOUNT_STATUS"));
                        sq.setDistinct(true);
                        Connection con = null;
                        DataSet ds = null;
                        try
                        {
                            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                            con = RelationalAPI.getInstance().getConnection();
                            ds = RelationalAPI.getInstance().executeQuery(sq,con);
                            while(ds.next())
                            {
                                String accountStatusValue = (String) ds.getValue("ACCOUNT_STATUS");
                                    if ( accountStatusValue != null && rb.getString(accountStatusValue).toLowerCase().indexOf(val.toLowerCase()) != -1) {

                                        i18Key = ds.getValue("ACCOUNT_STATUS").toString();
                                        break;
                                    }
                            }
                           val = (i18Key!=null)?i18Key:" ";
                        }
                        finally
                        {
                            if(ds!=null){try{ds.close();}catch(Exception e){e.printStackTrace();}}
                            if(con!=null){try{con.close();}catch(Exception e){e.printStackTrace();}}
                        }

                }
                if(val != null && !val.equalsIgnoreCase(""))
                {
					int len = val.length();
                    // Wildcards go on the sides the user did not mark: "abc" and "*abc*" both
                    // search *abc*, "abc*" is a prefix search and "*abc" a suffix search. The text
                    // is escaped by mickeyCriteriaEscape before the asterisks are added.
                    if(val.charAt(0) == '*' && val.charAt(len-1) == '*')
					{
                        val = "*"+ QueryUtil.mickeyCriteriaEscape(val) +
                            "*";
					}
					else if(val.charAt(len-1) == '*'){
                        val = QueryUtil.mickeyCriteriaEscape(val) + "*";
					}
					else if(val.charAt(0) == '*'){
                        val = "*" + QueryUtil.mickeyCriteriaEscape(val);
					}
					else{
                        val = "*" + QueryUtil.mickeyCriteriaEscape(val) + "*";
					}
                    String tableName = p.getProperty("TABLE_NAME");
                    if(crit == null)
                        crit = new Criteria(Column.getColumn(tableName,columnName),val,QueryConstants.LIKE,false);
                    else
                        crit = crit.and(new Criteria(Column.getColumn(tableName,columnName),val,QueryConstants.LIKE,false));
                    // Callers join every table listed here, so the filtered column must exist in
                    // it.
                    if(!tableNames.contains(tableName))
                        tableNames.add(tableName);
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Reads one field from text such as "SEARCH_1001=ab||SEARCH_1002=cd": id 1002 gives "cd", id
     * 1001 gives "ab", and an absent id gives "". The value runs from the "=" to the next "||" or
     * to the end.
     */
    public String getSearchString(String searchString,Integer id)
    {
        String val = "";
        int index = searchString.indexOf("SEARCH_"+id + "=");
        if(index != -1){
            if(searchString.indexOf("||",index) != -1)
                val = searchString.substring(searchString.indexOf("=",index)+1, searchString.indexOf("||",index));
            else
                val = searchString.substring(searchString.indexOf("=",index)+1);
        }
        return val;
    }

    /**
     * Puts each list back under its own key, which leaves the map as it was; subclasses can
     * override this to transform multi-valued cells before display or export.
     */
    public void getCustomizedMultipleValues(Hashtable multipleValuesSids)
    {
        Enumeration e = multipleValuesSids.keys();
        while(e.hasMoreElements())
        {
            String guid = (String)e.nextElement();
            Hashtable colVsValues = (Hashtable)multipleValuesSids.get(guid);
            Enumeration e1 = colVsValues.keys();
            while(e1.hasMoreElements())
            {
                Integer attributeId = (Integer)e1.nextElement();
                ArrayList values = (ArrayList)colVsValues.get(attributeId);
                colVsValues.put(attributeId, values);
            }
        }
    }

    /**
     * Returns the attribute ID chosen by getDefaultSortingObj, or null when it found nothing, for
     * example with an empty list.
     */
    public Integer getDefaultSortingProp(ArrayList list){
        Integer id = null;
        try{            
            JSONObject defSortObj = getDefaultSortingObj(list);
            id = defSortObj.getInt("ATTRIB_ID");
		}
        catch(Exception e)
		{
			e.printStackTrace();
		}
		return id;
	}
        
    /**
     * Picks the default sort attribute. For reports 2 and 3 the ID is that of
     * PASSWORD_EXPIRY_DATE, while the names are those of the first attribute. Otherwise the first
     * attribute that is not memberOf, member or logonHours is used, since those are multi-valued.
     */
    public JSONObject getDefaultSortingObj(ArrayList list){
        JSONObject defSortObj = new JSONObject();
        try
        {
            for(int i=0;i<list.size();i++)
            {
                Properties p = (Properties)list.get(i);
                String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
                String columnName = (String)p.get("ATTRIB_COLUMN_NAME");

                if( reportId.intValue() == 2 || reportId.intValue() == 3 )
                {
                    defSortObj.put("ATTRIB_ID", getDefaultSortingProp(list,"PASSWORD_EXPIRY_DATE"));
                    defSortObj.put("ATTRIB_LDAP_NAME",ldapName);
                    defSortObj.put("ATTRIB_COLUMN_NAME", columnName);
                    return defSortObj;
                }

                if(!ldapName.equalsIgnoreCase("memberOf") && !ldapName.equalsIgnoreCase("member") && !ldapName.equalsIgnoreCase("logonHours"))
                {
                    defSortObj.put("ATTRIB_ID", (Integer)p.get("ATTRIB_ID"));
                    defSortObj.put("ATTRIB_LDAP_NAME",ldapName);
                    defSortObj.put("ATTRIB_COLUMN_NAME", columnName);
                    return defSortObj;
                }
            }
        }catch(Exception e)
        {
                e.printStackTrace();
        }
        return defSortObj;
     }

    /**
     * Returns the ID of the first non-multi-valued attribute whose column is sortColumn. If there
     * is none, it returns the first attribute's ID, and for an empty list it returns null.
     */
    public Integer getDefaultSortingProp(ArrayList list,String sortColumn){
        Integer id = null;
        Integer defaultId = null;
        for(int i=0;i<list.size();i++)
        {
            Properties p = (Properties)list.get(i);
            String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
            id = (Integer)p.get("ATTRIB_ID");
            if(defaultId == null){
                defaultId = id;
            }
            if(!ldapName.equalsIgnoreCase("memberOf") && !ldapName.equalsIgnoreCase("member") && !ldapName.equalsIgnoreCase("logonHours") ){
                if(columnName.equalsIgnoreCase(sortColumn)){

                    return id;
                }
            }
            id = defaultId;
        }
        return id;
    }

    @Override
	public Boolean exportSSPReports(JSONObject props) {
		return ReportExportUtil.exportSSPReports(props);
	}
    /**
     * Sets generationId before delegating, so getRows calls made back through this listener during
     * the export read the right generation. A JSONException gives false.
     */
    @Override
	public Boolean exportReport(int reportId,Long generationId, Long scheduleId,Long loginId, ReportTaskInterface listener, JSONObject props, Hashtable deliveryStatus) {
		Boolean export=true;
                setGenerationId(generationId);
                try {
                    export=ReportExportUtil.exportReport(reportId,generationId, scheduleId,loginId,listener, props,deliveryStatus);
                } catch (JSONException ex) {
                    Logger.getLogger(AbstractListener.class.getName()).log(Level.SEVERE, null, ex);
                    export = false;
                }
		return export;
    }
    @Override
	public void executeTask(ArrayList l,Hashtable dnDomainNameMap,JSONObject taskInput){

    }

	  /**
	   * Renders a report file for download or storage. The stored sort and search settings are
	   * read from the session bean, every row is fetched without paging, and the Jasper design is
	   * loaded and adapted to the output type. It is then compiled, filled and exported. A failure
	   * while filling returns without writing anything.
	   */
	  public void exportReport(String reportFileName,String reportType,ArrayList attributelist,Map inputParams,HttpServletRequest request,HttpServletResponse response,String reportList)
	    {
			  try
	        {
				HttpSession session = request.getSession();
				JSONObject reportBean = (JSONObject)session.getAttribute("REPORT_BEAN");
				String reportIdStr = request.getParameter("REPORT_ID");
				Integer reportId = Integer.parseInt(reportIdStr);
				// Reports 301 to 309, apart from 306, keep their settings under RESTRICTED_BEAN,
				// not REPORT_BEAN.
				if(reportId.intValue() > 300 && reportId.intValue() < 310 && reportId.intValue() != 306 ){
					reportBean = (JSONObject)session.getAttribute("RESTRICTED_BEAN");
				}
				Integer attributeId = (Integer)reportBean.get("ATTRIBUTE_ID");
					String ascending = (String)reportBean.get("IS_ASCENDING");
					Properties attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
					Hashtable multipleValuesSids = new Hashtable();
					ArrayList tableNames = new ArrayList();
	         Criteria crit = null;
	         ArrayList list = new ArrayList();
				crit = getColumnSearchCriteria(request, reportBean, attributelist, tableNames);
				if("true".equalsIgnoreCase(reportBean.optString("EXCLUDE_DISABLED_USER","false"))){
	                Criteria excludeDisabledUserCrit = new Criteria(new Column("ADSMUserGeneralDetails", "ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",QueryConstants.NOT_EQUAL);
	                crit = (crit!=null)?crit.and(excludeDisabledUserCrit):excludeDisabledUserCrit;
	            }
			    if("true".equalsIgnoreCase(reportBean.optString("EXCLUDE_SMARTCARD_USER","false"))){
	                Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled",QueryConstants.NOT_EQUAL);
	                crit = (crit!=null)?crit.and(excludeSmartcardUserCrit):excludeSmartcardUserCrit;
	            }
	         // startIndex -1 fetches all rows and lets this overload pass a null request object;
	         // without one, getUICustomizedValues leaves dates unformatted.
	         list = getRows(attributelist, attributeProp, Boolean.valueOf(ascending), -1, -1,multipleValuesSids,crit,new JSONObject());
				// fetch the values of the multi-valued attributes
				ReportHandler.getMultipleValues(attributelist, multipleValuesSids,tableKey);
	
				getCustomizedMultipleValues(multipleValuesSids);
				ReportJRDataSource dataSource = new ReportJRDataSource(list,multipleValuesSids);
				if(dataSource!=null)
				data_available=false;		
				 JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
	             // The design path has already been used, so the variable is reused as the output
	             // name: "ADSSPReport", or the reportFileName request attribute with spaces
	             // replaced by underscores.
	             reportFileName = "ADSSPReport";
				if(request.getAttribute("reportFileName") != null)
	             reportFileName = ((String) request.getAttribute("reportFileName")).replaceAll(" ", "_");
				 request.setAttribute("reportFileName", reportFileName);
				 // Spreadsheet-style outputs get the title, page header and page footer bands
				 // emptied and given zero height. Pagination is also turned off, so the file holds
				 // only column headers and data rows.
				 if( reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1 )
	             {
		    		 JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
		    		 JRElement elements[] = titleBand.getElements();
		    		 for(int i=0; i<elements.length; i++)
		    			 titleBand.removeElement((JRDesignElement)elements[i]);
		    		 titleBand.setHeight(0);
		    		 
		    		 JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
		    		 JRElement elements1[] = pageHeaderBand.getElements();
		    		 for(int i=0; i<elements1.length; i++)
		    			 pageHeaderBand.removeElement((JRDesignElement)elements1[i]);
		    		 pageHeaderBand.setHeight(0);
		    		 
		    		 JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
		    		 JRElement elements2[] = pageFooterBand.getElements();
		    		 for(int i=0; i<elements2.length; i++)
		    			 pageFooterBand.removeElement((JRDesignElement)elements2[i]);
		    		 pageFooterBand.setHeight(0);
		    		
	             inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
	          }
	          else if( reportType.toLowerCase().indexOf("html") != -1 || reportType.toLowerCase().indexOf("pdf") != -1 )
	             inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
				 JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
						    		 JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
						    		 // Column widths are worked out from the actual cell values
						    		 // before the header and detail bands are built, and the
						    		 // design is compiled only after that.
						    		 Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list,multipleValuesSids, reportType, request);
						    		 JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType);					
						    		 JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);					
					             JasperPrint print=null;
	             try{
				      inputParams.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
				      inputParams.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));
				      Locale locale = ResourceBundleMgr.getInstance().getBundle(request).getLocale();
				         inputParams.put("reportLan", locale.getLanguage());
						inputParams.put("title", "true".equals(reportList)?title:"");
				      print = JasperFillManager.fillReport(jasperReport,inputParams,dataSource);
					   }catch(Exception e)
	             {
				   e.printStackTrace();
	                reportLogger.log(Level.INFO, "Input Params After Filling " + inputParams);
	                return;
	             }
				// With a STORAGE_PATH attribute the file is written to that directory. Otherwise
				// it is streamed in the response according to the first matching type (pdf, jpg,
				// html, xls, csv) and any other type is only logged.
				if(request.getAttribute("STORAGE_PATH") != null) {
			         String dir = (String) request.getAttribute("STORAGE_PATH");
			         ReportExportUtil.exportAs(reportType, print, reportFileName, null, dir);
		        }
		         else{
					 if(reportType.toLowerCase().indexOf("pdf")!=-1)
					 {
						response.reset();
						ReportExporter.getInstance().exportAsPdf(print, reportFileName, response, request);
					 }
					 else if(reportType.toLowerCase().indexOf("jpg")!=-1)ReportExporter.getInstance().exportAsJpeg(print, reportFileName, response);																
					 else if(reportType.toLowerCase().indexOf("html")!=-1)
					 {
						 reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : "+reportFileName);
					 ReportExporter.getInstance().exportAsHtml(print, reportFileName, response, request.getSession());
					 }
					 else if(reportType.toLowerCase().indexOf("xls")!=-1)ReportExporter.getInstance().exportAsXls(print, reportFileName, response);
					 else if(reportType.toLowerCase().indexOf("csv")!=-1) ReportExporter.getInstance().exportAsCsv(print, reportFileName, response);
					 else reportLogger.log(Level.INFO, "Invalid Report Type");
				  }
			  }catch(Exception e)
	        {
			  e.printStackTrace();
	        }
		   }
    /**
     * Passes null as the request object, so callers must use startIndex -1 and get unformatted
     * dates.
     */
    public ArrayList getRows(ArrayList attributeList,Properties attributeProp,boolean ascending,int startIndex,int numOfObjects,Hashtable multipleValuesSids,Criteria crit,JSONObject schedulerProps)
    {
        return getRows(generationId, resultTableName,attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, schedulerProps,null);
    }

      public ArrayList getRows(ArrayList attributeList,Properties attributeProp,boolean ascending,int startIndex,int numOfObjects,Hashtable multipleValuesSids,Criteria crit,JSONObject schedulerProps,JSONObject requestObj)
    {
        return getRows(generationId, resultTableName,attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, schedulerProps,requestObj);
    }
    /**
     * Reads one generation's rows: single-valued columns from each detail table are left-joined on
     * tableKey, and tableKey is selected last. The rows are filtered, ranged and sorted, and each
     * becomes a JSONObject keyed by column name. Any failure returns the rows read so far, or null
     * if it happens before reading starts; schedulerProps must not be null.
     */
    public ArrayList getRows(Long generationId,String tableName,ArrayList attributeList,Properties attributeProp,boolean ascending,int startIndex,int numOfObjects,Hashtable multipleValuesSids,Criteria crit,JSONObject schedulerProps,JSONObject requestObj)
	{
		Connection connection = null;
        DataSet dataSet = null;
        ArrayList resultList = null;
		try
		{
			ArrayList selectColumnList = new ArrayList();
			Table baseTable = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			ArrayList tableNames = new ArrayList();
			boolean relationalTypePresent = false;
			for(int i=0;i<attributeList.size();i++)
			{
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				if(relationalType.equals(new Integer(1)))
					relationalTypePresent = true;
				else
				{
					String table = attributeProperties.getProperty("TABLE_NAME");
					Column column = new Column(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                    // OBJECT_GUID is left out of the column list because tableKey is added after
                    // it, so its position stays fixed at the end.
                    if(!column.getColumnName().equalsIgnoreCase("OBJECT_GUID"))
                        selectColumnList.add(column);
					if(!tableNames.contains(table))
						tableNames.add(table);
				}
			}
            // Columns named inside the ONCLICK_TEXT placeholders are selected as well, so
            // fillOnClickText can fill them in.
            ArrayList onClickTextAttributeList = getOnClickTextAttributes();
            for(int i=0;onClickTextAttributeList!=null && i<onClickTextAttributeList.size();i++)
            {
                Properties p = (Properties)onClickTextAttributeList.get(i);
                String table = p.getProperty("TABLE_NAME");
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                Column column = new Column(table,columnName);
                selectColumnList.add(column);
                if(!tableNames.contains(table))
                    tableNames.add(table);

            }
			for(int i=0;i<tableNames.size();i++)
			{
				String table = (String)tableNames.get(i);

				Join join = new Join(baseTable, new Table(table), new String[]{tableKey}, new String[]{tableKey},
									Join.LEFT_JOIN);
				query.addJoin(join);
			}
            // With NOTIFY_ENROLLED, inner joins through AAALogin to SSPUserPropertyMap keep only
            // users with an enrolment entry. This relies on ADSMUserGeneralDetails already being
            // among the joined tables.
            if( "true".equals(schedulerProps.optString("NOTIFY_ENROLLED","false")))
            {
                Join loginJoin = new Join(new Table("ADSMUserGeneralDetails"),new Table("AAALogin"),new String[]{"SAM_ACCOUNT_NAME","DOMAIN_NAME"},new String[]{"NAME","DOMAINNAME"},Join.INNER_JOIN);
                Join enrollJoin = new Join(new Table("AAALogin"),new Table("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},Join.INNER_JOIN);
                query.addJoin(loginJoin);
                query.addJoin(enrollJoin);
            }
		    if( "true".equals(schedulerProps.optString("EXCLUDE_DISABLED_USERS","false")))
            {
                Criteria excludeDisabledUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",QueryConstants.NOT_EQUAL);
                crit = (crit!=null)?crit.and(excludeDisabledUserCrit):excludeDisabledUserCrit;
            }
			if( "true".equals(schedulerProps.optString("EXCLUDE_SMARTCARD_USERS","false") ))
            {
                Criteria excludeSmartcardUserCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled",QueryConstants.NOT_EQUAL);
                crit = (crit!=null)?crit.and(excludeSmartcardUserCrit):excludeSmartcardUserCrit;
            }
			query.addSelectColumns(selectColumnList);
            // Added after all other columns, so its 1-based index is selectColumnList.size() + 1,
            // which is the index read for the GUID below.
            query.addSelectColumn(new Column(tableName,tableKey));
			Criteria generationCriteria = new Criteria(new Column(tableName,"REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
			if(crit != null)
				generationCriteria = generationCriteria.and(crit);
			query.setCriteria(generationCriteria);
			// Paging applies only when a start index is given and IS_SELECT_ALL_ROWS is not set;
			// when startIndex is -1 the request object is never read.
			if(startIndex!=-1 && !requestObj.optBoolean("IS_SELECT_ALL_ROWS",false))
                query.setRange(new Range(startIndex,numOfObjects));
			if(attributeProp != null)
			{
				SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"),attributeProp.getProperty("ATTRIB_COLUMN_NAME")),ascending);
				query.addSortColumn(sortcolumn);
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
		         reportLogger.log(Level.INFO, "The Query String : "+ relationalAPI.getSelectSQL(query));
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			resultList = new ArrayList();
			while(dataSet.next())
			{
                            JSONObject resultTable = new JSONObject();
                            fillResult(dataSet,resultTable,attributeList,requestObj);
                            fillResult(dataSet,resultTable,onClickTextAttributeList,requestObj);
                            String guid = (String)dataSet.getValue(selectColumnList.size()+1);
                            if( guid != null)
                                resultTable.put(tableKey, guid);                         
                            // An empty table per GUID marks the objects whose multi-valued cells
                            // ReportHandler.getMultipleValues must load later.
                            if(relationalTypePresent)
                            multipleValuesSids.put(guid, new Hashtable());                            
                            fillOnClickText(resultTable);
	                        resultList.add(resultTable);
			}
		}catch(Exception e)
		{
		  e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return resultList;
	}

      /**
       * Puts the display value for each single-valued attribute into result under its column name,
       * or "-" for a null cell. Each attribute has its own try, so one bad cell does not drop the
       * others.
       */
      private void fillResult(DataSet dataSet,JSONObject result,ArrayList attributeList,JSONObject requestObj)
    {
        for(int i=0;attributeList!=null && i<attributeList.size();i++)
        {
            try
			{
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				if(relationalType.equals(new Integer(1))) continue;
				
					String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                    String ldapName = attributeProperties.getProperty("ATTRIB_LDAP_NAME");
                    Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
				
					if(dataSet.getValue(columnName) != null)
					{

						Object obj = dataSet.getValue(columnName);
                        result.put(columnName, getUICustomizedValues(attributeId, obj,requestObj,ldapName));

					}
					else
					{
						result.put(columnName,"-");
					}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
        }
    }

    /**
     * Parses every placeholder in ONCLICK_TEXT of the form {id,TABLE,COLUMN} into attribute
     * properties with relational type 0. For example, "f('{1001,T,C}')" gives ATTRIB_ID 1001,
     * TABLE_NAME T and ATTRIB_COLUMN_NAME C. Empty or null text gives null.
     */
    private ArrayList getOnClickTextAttributes()
    {
        if(onClickText == null || onClickText.equalsIgnoreCase(""))
            return null;
        ArrayList list = new ArrayList();
        int from = 0;
        int index = -1;
        while((index = onClickText.indexOf("{",from)) != -1)
        {
            from = onClickText.indexOf("}",index);
            String ids = onClickText.substring(index+1,from);
            StringTokenizer token = new StringTokenizer(ids,",");
            Properties p = new Properties();
            p.put("ATTRIB_ID",new Integer(token.nextToken()));
            p.put("TABLE_NAME", token.nextToken());
            p.put("ATTRIB_COLUMN_NAME",token.nextToken());
            p.put("RELATIONAL_TYPE", new Integer(0));
            list.add(p);
        }
        
        return list;
    }
    
    
    /**
     * Builds the row's ONCLICK_TEXT by copying the literal parts and swapping each {id,...}
     * placeholder for the script-escaped result entry whose key is the placeholder's first field.
     * If any lookup fails, ONCLICK_TEXT is left out of the row.
     */
    private void fillOnClickText(JSONObject result)
    {
        try
        {
            if(onClickText != null && !onClickText.equalsIgnoreCase(""))
            {
                String s = "";
                int from = 0;
                int index = -1;
                while((index = onClickText.indexOf("{",from)) != -1)
                {
                    s += onClickText.substring(from,index);
                    from = onClickText.indexOf("}",index);
                    String ids = onClickText.substring(index+1,from);
                    String id = ids.substring(0,ids.indexOf(","));
                    s += StringUtil.scriptEscape(result.getString(id));
                    from++;
                }
                s += onClickText.substring(from);
                result.put("ONCLICK_TEXT", s);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prepares and launches the background run: it completes the attribute list and records the
     * domains for export parameters. It also builds the container list and the description.
     * requestObj must hold dnDomainNameMap. A failure before the thread starts resets isCompleted
     * so the listener can be claimed again.
     */
    public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj)
    {
        try
        {
            HttpSession session = request.getSession();
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList( attributeList );
            Map inputParams = new HashMap();
            String[] domainList = request.getParameterValues("DOMAINS");
            inputParams.put("domain",StringUtil.getStringFromArray(domainList));
            ArrayList containerList = getContainerList(request,requestObj);
            JSONObject dnDomainNameMap = (JSONObject)requestObj.get("dnDomainNameMap");
            requestObj.put("inputParams", inputParams);
            desc = getDescription("adssp.reports.common.text.report_generated",null,domainList,dnDomainNameMap);
            Action action = new Action(loginId,containerList,attributeList,this,dnDomainNameMap);
            action.start();
        }catch(Exception e)
        {
            e.printStackTrace();
            isCompleted = true;
        }
    }
    /**
     * Background thread for one run. It captures its login, containers, attributes and
     * DN-to-domain map at construction and writes its results into the enclosing listener's shared
     * fields.
     */
    public class Action extends Thread
    {
        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private JSONObject dnDomainNameMap = null;
        private Long loginId = null;

        public Action(Long loginId,ArrayList list,ArrayList attributeList,NativeListener li, JSONObject dnDomainNameMap)
        {
            this.loginId = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            this.listener = li;
            this.dnDomainNameMap=dnDomainNameMap;
        }
        /**
         * Goes through the containers in order. For each one it sets domainName and the queue's
         * table properties, calls doAction and waits for the queue to drain. A failure in one
         * container is recorded and the loop moves on, so errorMessage holds the last failure.
         * completedAction always runs at the end.
         */
        public void run()
        {            
            errorMessage = null;
            guidList = new ArrayList();
            Hashtable tableProps = getQueueProps();
            for(int i=0;i<containerList.size();i++)
            {
                try
                {
                    String dn = (String)containerList.get(i);
                    // domainName is shared with getDBCustomizedValues, which uses it for password
                    // policy, OU names and the DOMAIN_NAME column, so it must be set before
                    // doAction.
                    domainName = (String)dnDomainNameMap.get(dn);
                    tableProps.put("domainName", domainName);
                    queue.setTableProps(tableProps);
                    
                    reportLogger.log(Level.INFO, "Getting the Empty Groups from the domain " +domainName);
                    doAction(domainName,loginId,dn,attributeList,listener);
                    updateQueue();
                }catch(NativeException ne){
                    errorMessage = ne.getExceptionMsg();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            
            reportLogger.log(Level.INFO, "Completed the Reports Count : " + totalCount);
            // The counters are reset before completedAction, so a later run starts its license
            // count at zero.
            updatedCount = totalCount = 0; 
            
            completedAction();
        }
    }

    /**
     * Runs a scheduled report synchronously on the caller's thread. A generation row is written
     * for the domain of the first container. An Action thread with login ID 1 is started, and the
     * caller polls every 200 ms until completedAction sets isCompleted. containerList must not be
     * empty, and rb must already be set by init.
     */
    @Override
    public void executeTask(ArrayList containerList,JSONObject dnDomainNameMap, JSONObject inputs) {        
        try
        {
            errorMessage = null;
           reportLogger.log(Level.INFO, "Execute Task Started ");

            // Set without the claim used by start, so a scheduled run does not wait for or exclude
            // an interactive run on the same instance.
            isCompleted=false;
            desc = MessageFormat.format(rb.getString("adssp.reports.common.text.report_generated"),dnDomainNameMap.get((String)containerList.get(0)));                                    
            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("LOGIN_ID",loginId);
            reportProps.put("DOMAIN_NAME", dnDomainNameMap.getString((String)containerList.get(0)));
            reportProps.put("DESCRIPTION", desc);
            reportProps.put("STATUS",new Long(0));
            generationId = ReportHandler.addReportGenerationDetails(reportProps);
                Action action = new Action(1L,containerList,getAttributeList(),this,dnDomainNameMap);
                action.start();
            while(!isCompleted){
                try
                {
                        Thread.sleep(200);
                }catch(Exception e){e.printStackTrace();}
            }  
            // completedAction has already saved desc when updateDetails is true; this second
            // update also covers runs where updateDetails is false.
            ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
             reportLogger.log(Level.INFO, "Execute Task Completed ");
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }   
   

    /**
     * Returns -1 when the last run recorded an error or no result table is configured; otherwise
     * it returns the stored count for the current generation.
     */
    public Integer getResultCount() {
        if(errorMessage == null && resultTableName != null) {
            return ReportHandler.getSIDReportCount(generationId,resultTableName);
        }
        return new Integer(-1);
    }

    public Criteria getSIDCriteria(JSONObject bean) throws JSONException {
        return getSIDCriteria(bean, resultTableName);
    }

    /**
     * Turns a selection bean into a GUID filter. If selectAllUsers is "false", the selected GUIDs
     * become an IN filter. Otherwise any rejected GUIDs become a NOT IN filter, and with none
     * rejected the result is null, meaning no restriction. The bean must hold selectAllUsers and
     * rejectedUsers as real objects, since get throws for missing keys.
     */
    public Criteria getSIDCriteria(JSONObject bean,String tableName) throws JSONException {
        Criteria crit = null;
        String selectAllUsers = (String) bean.get("selectAllUsers");

        ArrayList rejectedUsers = (ArrayList) bean.get("rejectedUsers");
        reportLogger.log(Level.INFO, "SELECT ALL USERS : "+ selectAllUsers);
        if (selectAllUsers.equals("false")) {
            ArrayList objectIdList = (ArrayList) bean.get("selectedUsers");
            String[] objectIds = new String[objectIdList.size()];
            for (int i = 0; i < objectIdList.size(); i++) {
                objectIds[i] = (String) objectIdList.get(i);
            }
            Column col = new Column(tableName, "OBJECT_GUID");
            crit = new Criteria(col, objectIds, QueryConstants.IN);
        } else if(rejectedUsers.size()>0){
            String[] objectIds = new String[rejectedUsers.size()];
            for (int i = 0; i < rejectedUsers.size(); i++) {
                objectIds[i] = (String) rejectedUsers.get(i);
            }
            Column col = new Column(tableName, "OBJECT_GUID");
            crit = new Criteria(col, objectIds, QueryConstants.NOT_IN);
        }
        reportLogger.log(Level.INFO, "CRIT for SELECT ALL USERS : "+ crit);

        return crit;
    }

    /**
     * Same names as getAttributeList, without objectSID and objectGUID added.
     */
    public ArrayList getReportAttributeList(){
        ArrayList attributeList = new ArrayList();
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        for(int i=0;i<tableNames.size();i++)
        {
            ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
            for(int j=0;j<l.size();j++)
            {
                Properties p = (Properties)l.get(j);
                attributeList.add(p.get("ATTRIB_LDAP_NAME"));
            }
        }
        return attributeList;
    }

	public ArrayList getDCStatus(){
		 return null;
	}
	public String getErrorMessage(){
		 return errorMessage;
	}
    /**
     * Returns the first value of a multi-valued LDAP property, or null when the property is
     * absent.
     */
    public String getPropValue(Properties prop,String key)
     {
            String value = null;
    
            ArrayList values = (ArrayList) prop.get(key);
    
            if( values == null )
                return null;
    
            value = (String) values.get(0);
    
            return value;
    }  
        public String getPrimaryGroupToken( String domainName, String groupDn )
        {
            Properties p = GroupUtil.getGroupPropsFromDN( groupDn, domainName, new String[]{"primaryGroupToken"} );
            return (String)p.get("primaryGroupToken");
        }

      /**
       * Maps each manager DN to the GUIDs of that manager's users in this generation's
       * ADSMUserReportResult rows. The optional enrolment and exclusion filters apply, and rows
       * are read in SAM account name order. The manager DN is read again from the directory, so a
       * stored "-" or null skips the user. Any failure returns the map built so far.
       */
      public Properties getUserManagerProps(Integer reportId,Long generationId, String domainName, JSONObject props)
    {
        Properties notifyMgrProps = new Properties();
        try
        {
            Connection connection = null;
            DataSet dataSet = null;
            try
            {
                Table resultTable = Table.getTable("ADSMUserReportResult");
                SelectQuery query = new SelectQueryImpl(resultTable);
                Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);
                Join join1 = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AaaLogin"), new String[]{"SAM_ACCOUNT_NAME","DOMAIN_NAME"}, new String[]{"NAME","DOMAINNAME"}, Join.LEFT_JOIN);
                query.addJoin(join);
                query.addJoin(join1);
                // The inner join keeps only users with an SSPUserPropertyMap entry, while the
                // earlier joins are left joins.
                if( props != null && "true".equals(props.optString("NOTIFY_ENROLLED","false")))
                {
                    Join join2 = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, Join.INNER_JOIN);
                    query.addJoin(join2);
                }
                query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","DISPLAY_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","SAM_ACCOUNT_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","MANAGER"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), true));
                Criteria cri = new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
                if( props != null && "true".equals(props.optString("EXCLUDE_DISABLED_USERS","false")))
                    cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",QueryConstants.NOT_EQUAL));
                if( props != null && "true".equals(props.optString("EXCLUDE_SMARTCARD_USERS","false")))
                    cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SMARTCARD_USER"),"adssp.admin.common.text.enabled",QueryConstants.NOT_EQUAL));
                query.setCriteria(cri);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                while(dataSet.next())
                {
                    String displayName = (String)dataSet.getValue("DISPLAY_NAME");                        
                    String manager = (String)dataSet.getValue("MANAGER");
                    String objectGuid = (String)dataSet.getValue("OBJECT_GUID");
                    String name = (String)dataSet.getValue("SAM_ACCOUNT_NAME");

                    if( manager != null && !manager.equals("-") )
                    {
                        ArrayList attrList = new ArrayList(Arrays.asList(new String[]{"manager"}));
                        Properties userProps = GroupSubscriptionHandler.getObjectDetails(objectGuid,domainName,attrList,true);
                        if(((ArrayList)userProps.get("manager"))!=null)
                        {
                            String managerDN = (String)((ArrayList)userProps.get("manager")).get(0);

                            // Users are grouped under the DN the directory returns, and a GUID is
                            // added only once for each manager.
                            ArrayList mngdGuidList = (ArrayList)notifyMgrProps.get(managerDN);
                            if(mngdGuidList==null) mngdGuidList=new ArrayList();
                            if(!mngdGuidList.contains(objectGuid))
                                mngdGuidList.add(objectGuid);
                            notifyMgrProps.put(managerDN, mngdGuidList);

                        }
                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }finally
            {
                if(dataSet != null)
                {
                    try{
                        dataSet.close();
                    }catch(SQLException se){
                        se.printStackTrace();
                    }
                }
                if(connection != null)
                {
                    try{
                        connection.close();
                    }catch(SQLException se){
                        se.printStackTrace();
                    }
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return notifyMgrProps;
    }   
}
