/*
 * Serves the admin scheduler dashboard as JSON: it lists schedules or one schedule's settings,
 * toggles a schedule, and saves edited schedule timings and input parameters. Each request handler
 * builds a JSONObject, calls SchedulerHandler, and always writes the object through
 * CommonUtil.setResponseJSON, even after an exception, so a failed call returns whatever keys were
 * set before it failed. setCustomPropsForSchList turns raw scheduler Properties into display rows,
 * and getLastRunErrorList turns each row's last-run status entries into localized messages.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUpdaterServlet
{
    private static Logger logger = Logger.getLogger(DashboardUpdaterServlet.class.getName());
    /**
     * Absolute form of the server.home system property, resolved once when the class loads.
     */
    private static String defBackupDir = new File(System.getProperty("server.home")).getAbsolutePath();
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DashboardUpdaterServlet instance = null;

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * racing threads from each creating one.
     */
    public static DashboardUpdaterServlet getInstance() {
        if (instance == null) {
            synchronized (DashboardUpdaterServlet.class) {
                if (instance == null) {
                    instance = new DashboardUpdaterServlet();
                }
            }
        }        
        return instance;
    }

    private DashboardUpdaterServlet(){
    }
    
    /**
     * With a scheduleName parameter it returns that schedule's SCHEDULED_AT map, inputParams and
     * name; without one it returns every default schedule as display rows under scheduleList.
     */
    public void getSchedulersList(HttpServletRequest request, HttpServletResponse response)throws Exception {
        JSONObject props = new JSONObject();
        try{
            String scheduleName =request.getParameter("scheduleName");
            if(scheduleName!=null){
                Properties p=SchedulerHandler.getSchedulerProps(scheduleName);
                HashMap map = (HashMap)p.get("SCHEDULED_AT");
                props.put("SCHEDULED_AT", map);
                props.put("inputParams", p.get("inputParams"));
                props.put("SCHEDULE_NAME", scheduleName);
            }else{
                ArrayList scheduleList=SchedulerHandler.getDefaultSchedulerProps();
                props.put("scheduleList", setCustomPropsForSchList(request,scheduleList));
            }
            // SCHEDULE_PERIODS_LIST is added in both branches, localized to the client's locale.
            Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
            props.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods(locale));
        }catch(Exception e){
            e.printStackTrace();
        }
        // Runs after the catch, so the client gets a response even on failure, missing the keys
        // that were not reached.
        CommonUtil.setResponseJSON(response, props.toString());
    }

    /**
     * Rewrites each Properties entry in place and collects it. An exception stops the loop, and
     * only the entries finished before it are returned.
     */
    public static ArrayList setCustomPropsForSchList(HttpServletRequest request, ArrayList scheduleList){
        ArrayList finalScheduleList = new ArrayList();
        try
        {
            for(int i=0;i<scheduleList.size();i++)
            {
                Properties map = (Properties)scheduleList.get(i);
                HashMap prop = (HashMap)map.get("SCHEDULED_AT");
                String scheduledAt = SchedulerHandler.getScheduledTimeFormat(request,prop);
                String scheduleType = (String)prop.get("SCHEDULE_TYPE");
                String domains = (String)map.get("DOMAIN_NAME");
                // DOMAIN_NAMES keeps the full comma-split list, while DOMAIN_NAME below may be cut
                // short for display.
                String[] domNames = domains.split(",");
                JSONArray domainNames = new JSONArray();
                for(String domainName : domNames){
                    domainNames.put(domainName);
                }
                // A value longer than 20 characters, such as one of 25, keeps its first 20
                // characters plus "...", 23 in all.
                if(domains.length()>20){
                    domains=domains.substring(0,20)+"...";
                    map.put("DOMAIN_NAME",domains);
                }
                Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
                // SCHEDULE_TIME arrives as a Long and is replaced further down by this formatted
                // string for the logged-in user and locale.
                String nextRunTime = TimeZoneUtil.getTimeInCustomFormat((Long)map.get("SCHEDULE_TIME"), AuthUtil.getUserCredential().getLoginId(), locale); 
                map.put("DOMAIN_NAMES", domainNames);
                map.put("SCHEDULED_AT_CUSTOM",scheduledAt);
                map.put("SCHEDULE_TYPE",scheduleType);
                map.put("SCHEDULE_TIME",nextRunTime);
                map.put("LAST_RUN_STATUS",getLastRunErrorList(request, (ArrayList)map.get("LAST_STATUS")));
                finalScheduleList.add(map);
            }       
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return finalScheduleList;
    }

    /**
     * Each Hashtable in statusList maps a label to a status value, which is either a plain
     * resource key or a JSON object of name-to-error pairs. ERROR_LIST holds one localized message
     * per error, and ERROR_MSG the summary chosen at the end.
     */
    public static JSONObject getLastRunErrorList(HttpServletRequest request, ArrayList statusList)
    {
        JSONObject err = new JSONObject();
        String lastStatus = "";
        ArrayList<String> valList = new ArrayList<String>();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            boolean errorOccurance = false;
            for(int k=0;k<statusList.size();k++){
                Hashtable hash = (Hashtable)statusList.get(k);
                Enumeration e = hash.keys();
                while(e.hasMoreElements()){
                    String key = (String)e.nextElement();
                    String val = (String)hash.get(key); 
                    // Created anew for each status entry, so grouping by error value happens only
                    // within one JSON value.
                    ArrayList avoidDuplicateList = new ArrayList();
                    // A value containing a brace is parsed as JSON, and any such value marks the
                    // run as failed.
                    if(val.indexOf("{")!=-1){
                        JSONObject jo = new JSONObject(val);
                        String[] firstOrderKeyNames = JSONObject.getNames(jo);
                        Hashtable errorListMap = new Hashtable();
                        for(Object firstOrderName : firstOrderKeyNames){                        
                            Object firstOrderValue =jo.get(firstOrderName.toString());
                            // Names that share an error value are joined: {"a":"e1","b":"e1"}
                            // gives one entry e1 whose text is the localized a, then ", ", then
                            // the localized b.
                            if(!avoidDuplicateList.contains(firstOrderValue)){
                                errorListMap.put(firstOrderValue,rb.getString(firstOrderName.toString()));
                                avoidDuplicateList.add(firstOrderValue);
                            }else{
                                String keyName =(String)errorListMap.get(firstOrderValue);
                                errorListMap.put(firstOrderValue, keyName+", "+rb.getString(firstOrderName.toString()));
                            }
                        }
                        Enumeration errorKeyEnum = errorListMap.keys();
                        while(errorKeyEnum.hasMoreElements()){
                            // The grouped error values are cast to String, so they must be
                            // strings.
                            String nextKey = (String)errorKeyEnum.nextElement();                  
                            String keyOccurance = (String)errorListMap.get(nextKey);
                            // This error key is shown with the domain admin credentials text
                            // instead.
                            if(nextKey.equals("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong")){
                                nextKey = "adssp.custom.error.text.domain_admin_credentials_incorrect";
                            }
                            // Arguments are the joined localized names, the localized error, and
                            // the status entry's label.
                            valList.add(MessageFormat.format(rb.getString("adssp.admin.schedulelist.update_ad_failed.message"), keyOccurance,rb.getString(nextKey),key));
                        }
                        errorOccurance = true;
                    }
                    else
                    {
                        // An empty status means the schedule has not run yet, and it counts as an
                        // error because it is not the success key.
                        if(val==null||"".equals(val)){
                            val="adssp.admin.schedulelist.column.status_msg_yet_to_run";
                        }
                        // Only the success key, in any letter case, leaves the run unmarked as
                        // failed.
                        if(!"adssp.admin.schedulelist.column.status_msg_success".equalsIgnoreCase(val)){
                            errorOccurance=true;
                        }            
                        if(val.equalsIgnoreCase("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong")){
                            val = "adssp.custom.error.text.domain_admin_credentials_incorrect";
                        }
                        valList.add(MessageFormat.format(rb.getString("adssp.admin.schedulelist.column.status_msg_fail"), rb.getString(val),key));
                    }
                }
            }
            // No messages gives the localized yet-to-run text; any failure gives the first
            // collected message, whose position follows Hashtable enumeration order; otherwise the
            // unlocalized success key is returned.
            if(valList.isEmpty()){
                lastStatus=rb.getString("adssp.admin.schedulelist.column.status_msg_yet_to_run");
            }else{
                if(errorOccurance){
                    lastStatus = valList.get(0);
                }else{
                    lastStatus="adssp.admin.schedulelist.column.status_msg_success";
                }
            }
            err.put("ERROR_MSG",lastStatus);
            err.put("ERROR_LIST",valList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return err;
    }

    /**
     * Passes the scheduleId parameter to SchedulerHandler.changeAdminStatus; sSTATUS is set only
     * if that call does not throw.
     */
    public void enableDisableScheduler(HttpServletRequest request, HttpServletResponse response)throws Exception{
        JSONObject statusJSON=new JSONObject();
        try{
            String schId = request.getParameter("scheduleId");
            SchedulerHandler.changeAdminStatus(schId);
            statusJSON.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
        }catch(Exception e){
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, statusJSON.toString());
    }

    /**
     * Does nothing unless a save parameter is present, yet still reports success in that case.
     */
    public void saveScheduler(HttpServletRequest request, HttpServletResponse response)throws Exception{
        JSONObject json=new JSONObject();
        try{
            if(request.getParameter("save")!=null){                
                JSONObject map = new JSONObject();
                Long minOfHour = 0l;
                String schType = request.getParameter("SCHEDULE_TYPE");
                String schName = request.getParameter("SCHEDULE_NAME");
                map.put("SCHEDULE_NAME", schName);
                map.put("SCHEDULE_TYPE", schType);
                // Hourly schedules take TIME_OF_DAY from TIME_PERIOD, and only the adupdate
                // schedule also gets a minutes-of-hour value with the unit set to Minutes.
                if("Hourly".equalsIgnoreCase(schType)){
                    map.put("TIME_OF_DAY",Long.valueOf(request.getParameter("TIME_PERIOD")));
                    if("adssp.xml.schedule.name.adupdate".equalsIgnoreCase(schName)){
                        minOfHour=Long.valueOf(request.getParameter("HOURLY_MINS_OF_HOUR"));
                        map.put("P_UNIT_OF_TIME", "Minutes");
                        map.put("HOURLY_MINS_OF_HOUR",minOfHour);
                    }                
                }else{
                    // Every other type needs all three numeric parameters; a missing or
                    // non-numeric one throws, so the response lacks sSTATUS.
                    map.put("DAY_OF_WEEK",Integer.valueOf(request.getParameter("DAY_OF_WEEK")));
                    map.put("DATE_OF_MONTH",Integer.valueOf(request.getParameter("DATE_OF_MONTH")));
                    map.put("TIME_OF_DAY",Long.valueOf(request.getParameter("TIME_OF_DAY")));
                }
                String[] inputParamsArray = request.getParameterValues("ipParams");
                Hashtable ht = new Hashtable();
                if(inputParamsArray!=null){
                    for(String inputParam:inputParamsArray){
                        // Each ipParams value splits at its first "||": "mode||a||b" gives key
                        // mode and value a||b. A value without "||" throws here.
                        String key = inputParam.substring(0,inputParam.indexOf("||"));
                        String val = inputParam.substring(inputParam.indexOf("||")+2,inputParam.length());
                        ht.put(key,val);
                    }
                }
                map.put("inputParams",ht);
                SchedulerHandler.updateScheduler(map);
                logger.log(Level.INFO," The scheduler "+schName+" is modified by "+AuthUtil.getUserCredential().getLoginName()+" of domain "+AuthUtil.getUserCredential().getDomainName());
            }
            // Reached only when nothing above threw.
            json.put("sSTATUS", "adssp.common.text.success_update");
        }catch(Exception e){
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, json.toString());       
    }
}
