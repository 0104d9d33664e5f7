/*
 * Produces the password-expired-users report: a request or a scheduled task starts an Action
 * thread that walks the chosen containers, reads each domain's maximum password age, and hands the
 * search to ADHandler with this listener receiving the results. Domains at the Windows Server 2008
 * or 2008 R2 functional level that have password settings objects take a path that uses the age in
 * 100-nanosecond units; other domains get a cutoff time in milliseconds. Errors, description,
 * completion flag and the result queue are inherited fields shared by the calling thread and the
 * Action thread, and executeTask blocks by polling isCompleted until the thread finishes.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PwdExpiredUsersListener extends AbstractListener{

    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * Empty; the Action thread in this class calls only the two overloads below.
     */
    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception{

    }

    /**
     * Path for domains without the PSO route: value is a cutoff in epoch milliseconds computed in
     * Action.run, and filterProps carries the optional memberOf filter and the DONT_INHERIT_OUS
     * flag.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, long value, Properties filterProps) throws Exception
    {
        ADHandler.getPasswordExpiredUsers(domainName, loginId, distinguishedName, attributeList, listener, value,filterProps);
    }

    /**
     * Path for 2008-level domains with password settings objects: domMaxPwdAgeTime is the domain
     * maximum age in 100-nanosecond intervals, passed along with the PSO list.
     */
    public void doAction(String domainName, Long loginId, String dn, ArrayList attributeList, ArrayList psoList, long domMaxPwdAgeTime, NativeListener listener,Properties filterProps) throws Exception {
        ADHandler.getPasswordExpiredUsersForW2K8(domainName, loginId, dn, attributeList, psoList, domMaxPwdAgeTime,listener,filterProps);
    }

    @Override
    public void start(ArrayList attributeList,HttpServletRequest request,org.json.JSONObject requestObj)
    {
        // Runs on the request thread; the search itself happens in the Action thread started at
        // the end, so this method returns before any results exist.
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try
        {
            checkAttributeList(attributeList);
            Map inputParams = new HashMap();
            ArrayList containerList = getContainerList(request,requestObj);
            JSONObject dnDomainNameMap =(JSONObject) requestObj.get("dnDomainNameMap");
            String domainList [] = request.getParameterValues("DOMAINS");
            inputParams.put("domain", StringUtil.getStringFromArray(domainList));
            requestObj.put("inputParams", inputParams);
            desc = getDescription("adssp.reports.common.text.report_generated", null,domainList,dnDomainNameMap);
            // This constructor leaves searchFilters empty, so interactive runs never apply a
            // memberOf filter or DONT_INHERIT_OUS.
            Action action = new Action(loginId,containerList,attributeList,this,dnDomainNameMap);
            action.start();
        }
        catch(Exception e){
           e.printStackTrace();
           // No Action thread was started, so the run is marked finished here instead.
           isCompleted = true;
        }
    }

    /**
     * Worker thread that runs one search per container and per filter value, writing into the
     * enclosing listener's queue and inherited fields such as domainName, errorMessage and
     * guidList.
     */
    public class Action extends Thread
    {
        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private JSONObject dnDomainNameMap = null;
        private Long loginId = null;
        /**
         * Maps a container-list entry (executeTask builds only memberOf) to Properties holding
         * containerDN and filterValues, plus DOMAIN_VS_DONTINHERITOUS mapped to a JSONArray of
         * domain names.
         */
        private Properties searchFilters = new Properties();
        public Action(Long loginId,ArrayList list,ArrayList attributeList,NativeListener li,JSONObject dnDomainNameMap)
        {
            this.loginId = loginId;
            containerList = list;
            this.attributeList = attributeList;
            listener = li;
            this.dnDomainNameMap = dnDomainNameMap;
        }
        public Action(Long loginId, ArrayList list, ArrayList attributeList, NativeListener li, JSONObject dnDomainNameMap,Properties searchFilters)
        {
            this.loginId = loginId;
            containerList = list;
            this.attributeList = attributeList;
            listener = li;
            this.dnDomainNameMap = dnDomainNameMap;
            this.searchFilters=searchFilters;
        }
        @Override
        public void run()
        {
            JSONArray dontInheritDomainlist=(JSONArray)searchFilters.get("DOMAIN_VS_DONTINHERITOUS");
            guidList = new ArrayList();
            // One tableProps object is reused for every container and value; once a filter value
            // sets resultHandling to addOrUpdate, it stays set for all later searches in this run.
            Hashtable tableProps = getQueueProps();
            for(int i=0;i<containerList.size();i++)
            {
                try
                {
                    List<String> filterValues = new ArrayList<String>();
                    String dn = (String)containerList.get(i);
                    // Decided from the raw entry before it is swapped for containerDN, and it
                    // keeps DONT_INHERIT_OUS off for the memberOf search.
                    boolean isGroup = "memberOf".equalsIgnoreCase(dn);
                    String attribute = "";
                    // An entry that matches a searchFilters key is replaced by that filter's
                    // containerDN, and the key becomes the attribute the values are matched on;
                    // this lookup is case-sensitive, unlike the isGroup check.
                    if(searchFilters.containsKey(dn)){
                        Properties filterProps = (Properties) searchFilters.get(dn);
                        attribute=dn;
                        dn =filterProps.getProperty("containerDN");
                        filterValues = (List<String>) filterProps.get("filterValues");
                    }
                    else {
                        // Unfiltered containers get a single empty value so the inner loop runs
                        // exactly once with no attribute filter.
                        filterValues.add("");
                    }
                    for(String value:filterValues) {
                        // Looked up with the possibly replaced dn, so dnDomainNameMap has to hold
                        // the filter's containerDN rather than the memberOf key.
                        domainName = (String) dnDomainNameMap.get(dn);
                        Properties props = new Properties();
                        if(value!=null && !value.equals(""))
                        {
                            value = StringUtil.ldapEscape(value);
                            props.setProperty(attribute, value);
                            tableProps.put("resultHandling", "addOrUpdate");
                        }
                        if(!isGroup&&dontInheritDomainlist!=null && JSONUtil.hasObject(dontInheritDomainlist,domainName)){
                            props.setProperty("DONT_INHERIT_OUS", "true");
                        }
                        // Reapplied for each value so the queue sees any resultHandling change
                        // made just above.
                        queue.setTableProps(tableProps);
                        //to get domain policy
                        reportLogger.log(Level.INFO, "Getting the Pwd Expired User Reports for the domain " + domainName);
                        JSONObject policy = DomainHandler.getPolicies(domainName, loginId);
                        String domMaxPwdAge = policy.optString("maxPwdAge");
                        // Converts the policy's day count to 100-nanosecond intervals: 42 days
                        // gives 42 * 86400 * 10^7 = 36,288,000,000,000. The long from parseLong
                        // keeps the whole product in long arithmetic.
                        long domMaxPwdAgeTime = ((Long.parseLong(domMaxPwdAge)) * 24 * 60 * 60 * 10000000);
                        ArrayList psoList = DomainHandler.getPSObjects(domainName);
                        String domainFuncLevel = DomainUtil.getDomainFunctionalLevel(domainName, loginId);
                        // The level comparison ignores case and also needs a non-empty PSO list,
                        // so a 2008 domain without PSOs falls through to the cutoff path.
                        if (domainFuncLevel != null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")) && (psoList != null && !psoList.isEmpty())) {
                            // to get user accounts.
                            doAction(domainName, loginId, dn, attributeList, psoList, domMaxPwdAgeTime, listener,props);
                            updateQueue();
                        } else {
                            // When the age reads as 0 no cutoff is computed, and only when
                            // updateDetails is set is the error description recorded.
                            if (domMaxPwdAge != null && !domMaxPwdAge.equals("0")) {
                                long l = System.currentTimeMillis();
                                // Cutoff is now minus the age in milliseconds; 42 days subtracts
                                // 42 * 86,400,000 = 3,628,800,000 ms.
                                l = l - ((Long.parseLong(domMaxPwdAge)) * 24 * 60 * 60 * 1000);
                                reportLogger.log(Level.INFO, "The pass expired time : " + l);
                                // to get user accounts.
                                doAction(domainName, loginId, dn, attributeList, listener, l,props);
                                updateQueue();
                            } else {
                                if (updateDetails) {
                                    errorMessage = rb.getString("adssp.reports.adreport.pwd_expired.error_desc");
                                }
                            }
                        }
                    }
                }
                catch(NativeException ne){
                    // Failures are caught per container and the loop moves on, so errorMessage
                    // ends up holding only the last failure of the run.
                    errorMessage = ne.getExceptionMsg();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            // Reached once after all containers, whether or not any search failed.
            updatedCount = 0;
            totalCount = 0;
            completedAction();
        }
    }

    /**
     * Scheduled entry point: builds searchFilters from inputs, records a generation row with
     * status 0, runs Action and waits for it on the calling thread, then sets the generation to
     * status 1.
     */
    @Override
    public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject inputs)
    {
        try
        {
            Properties searchFilters = new Properties();
            // Malformed filter input is printed and ignored; the report still runs with whatever
            // filters were parsed before the failure.
            try{
                if (inputs!=null){
                    Iterator it = inputs.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        Object value = inputs.get(key);
                        if(key.equalsIgnoreCase("searchFilters")){
                            JSONObject searchValue = inputs.getJSONObject(key);
                            // Only the memberOf object inside searchFilters is read; other keys
                            // there are ignored.
                            JSONObject memberOf = searchValue.getJSONObject("memberOf");
                            Properties filterProps = new Properties();
                            filterProps.setProperty("containerDN", memberOf.getString("containerDN"));
                            List<String> filterValues = new ArrayList<String>();
                            JSONArray values = memberOf.getJSONArray("filterValues");
                            for(int j=0;j<values.length();j++){
                                filterValues.add(values.getString(j));
                            }
                            filterProps.put("filterValues", filterValues);
                            searchFilters.put("memberOf", filterProps);
                        }
                        else if(key.equalsIgnoreCase("DOMAIN_VS_DONTINHERITOUS")){
                            // Stored as the raw JSON value; Action.run casts it to JSONArray.
                            searchFilters.put("DOMAIN_VS_DONTINHERITOUS", value);
                        }
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            errorMessage = null;
            reportLogger.log(Level.INFO, "Execute Task Started called for the Pwd Expired Report");
            // Reset before the thread starts so the wait loop below does not return on a flag left
            // from an earlier run.
            isCompleted = false;
            // Description and DOMAIN_NAME use the domain of the first container only; an empty
            // containerList throws here and the outer catch ends the task before any generation
            // row is added.
            desc = MessageFormat.format(rb.getString("adssp.reports.common.text.report_generated"),dnDomainNameMap.get((String)containerList.get(0)));
            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID",reportId);
            reportProps.put("LOGIN_ID",loginId);
            reportProps.put("DOMAIN_NAME",dnDomainNameMap.get((String)containerList.get(0)));
            reportProps.put("DESCRIPTION",desc);
            reportProps.put("STATUS",new Long(0l));
            generationId = ReportHandler.addReportGenerationDetails(reportProps);
            // Runs with login id 1 instead of a session login id.
            Action action = new Action(1l,containerList,getAttributeList(),this,dnDomainNameMap,searchFilters);
            action.start();
            // Polls every 200 ms with no timeout, so it returns only once isCompleted is set;
            // Action.run ends by calling completedAction.
            while(!isCompleted)
            {
                try{
                    Thread.sleep(200l);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Status 1 is written even when errorMessage was set during the run.
            ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
            reportLogger.log(Level.INFO, "Execute Task Completed");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
