/*
 * Manages four per-domain daily schedules for mobile device tasks, along with the OU and group
 * scope each one covers. Rows in SSPMASConfiguration tie an agent and domain to a schedule, and
 * rows in SSPMASDomainOUs hold the OUs and groups chosen for that agent. The populate, update,
 * disable and delete methods keep both tables and the scheduler in step. Read methods join the
 * scheduler tables to build JSON for a settings view. The task entry points take a schedule id,
 * build per-domain OU and group tables from it, pick one domain, expand it to user names and hand
 * those to the mail, app install or status sync handlers.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.ApplicationHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.PushManager;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static constants and methods with no instance state, so every call reads the tables
 * afresh.
 */
public class MDMSchedulerHandler {
   private static Logger logger = Logger.getLogger(MDMSchedulerHandler.class.getName());

   /**
    * Config table with one row per scheduler per domain, carrying DOMAIN_NAME, AGENT_ID,
    * SCHEDULE_ID and TECHNICIAN_NAME as read and written below; AGENT_ID is the key used to find
    * that row's OU and group scope.
    */
   public static final String CONFIG_TABLE = "SSPMASConfiguration";
   /**
    * Scope table where each row pairs an AGENT_ID and DOMAIN_NAME with an OBJECT_VALUE that is
    * either an OU distinguished name or a group GUID; getSelectedObjects treats OBJECT_CLASS OU as
    * an OU and every other value as a group.
    */
   public static final String OU_GROUP_CONFIG_TABLE = "SSPMASDomainOUs";
   
   /**
    * Task names are resolved to ids by SchedulerHandler.getTaskIDByName when schedules are
    * created, and are compared case-insensitively in getDisplayName to map back to a scheduler
    * name.
    */
   public static final String NOTIFICATION_TASK_NAME = "MADNotificationTask";
   public static final String INSTALLATION_TASK_NAME = "MADInstallationTask";
   public static final String STATUS_UPDATE_TASK_NAME = "MADStatusUpdateTask";
   /**
    * The external status sync task is left out of the default listing in
    * getMDMSchedulersTaskDetails and is fetched on its own through
    * getExternalStatusSchedulerDetails.
    */
   public static final String INBUILT_SYNC_EXTERNAL_TASK_NAME = "MADStatusUpdateTaskExternal";

   
   /**
    * Scheduler name constants play two roles: with an underscore and the domain appended they form
    * the stored SCHEDULE_NAME, and bare they are the SCHEDULE_NAME returned by
    * getMDMSchedulersTaskDetails.
    */
   public static final String NOTIFICATION_SCHEDULER_NAME = "ads.configuration.mdm.schedulers.notification_scheduler";
   public static final String INSTALLATION_SCHEDULER_NAME = "ads.configuration.mdm.schedulers.installation_scheduler";
   public static final String STATUS_UPDATE_SCHEDULER_NAME = "ads.configuration.mdm.schedulers.status_update.scheduler";
   public static final String INBUILT_SYNC_EXTERNAL_SCHEDULER_NAME = "ads.configuration.mdm.schedulers.sync_app_status.external";

   
   /**
    * Creates one disabled daily schedule per task for the given domain. The four arrays are
    * parallel, so entry i of each describes the same schedule, and all of them must keep the same
    * length and order.
    */
   public static void populateMDMSchedulers(String domainName)
   {
       String[] schedulerNames = {NOTIFICATION_SCHEDULER_NAME,INSTALLATION_SCHEDULER_NAME,STATUS_UPDATE_SCHEDULER_NAME,INBUILT_SYNC_EXTERNAL_SCHEDULER_NAME};
       String[] taskNames = {NOTIFICATION_TASK_NAME,INSTALLATION_TASK_NAME,STATUS_UPDATE_TASK_NAME,INBUILT_SYNC_EXTERNAL_TASK_NAME};
       String[] schedulerDesc = {"ads.configuration.mdm.schedulers.notification_scheduler.desc", "ads.configuration.mdm.schedulers.installation_scheduler.desc", "ads.configuration.mdm.schedulers.status_update_scheduler.desc", "ads.configuration.mdm.schedulers.sync_app_status_scheduler.desc"};
       // Hour of day for each schedule, matched by index; with MINS_OF_HOUR fixed at 0 below, the
       // installation schedule, for instance, is set to 8:00.
       Long[] timeOfDay = {14L,8L,4L,2L};
       
       try {
           logger.log(Level.INFO, "Populating MDM Schedulers for the domain " + domainName );
           for(int i = 0; i < schedulerNames.length; i++)
           {
               JSONObject scheduleProps = new JSONObject();
               // The domain suffix keeps names distinct across domains; for a domain named sales,
               // the notification schedule becomes NOTIFICATION_SCHEDULER_NAME followed by _sales.
               scheduleProps.put("SCHEDULE_NAME", schedulerNames[i]  + "_" + domainName);
               scheduleProps.put("DESCRIPTION", schedulerDesc[i] );
               scheduleProps.put("SCHEDULE_TYPE", "Daily");
               scheduleProps.put("TIME_OF_DAY", timeOfDay[i]);
               scheduleProps.put("MINS_OF_HOUR", 0L);
               // Created disabled, so none of the four schedules runs until its admin status is
               // changed.
               scheduleProps.put("ADMIN_STATUS", SchedulerHandler.ADMIN_STATUS_DISABLED);
               Long taskId = SchedulerHandler.getTaskIDByName(taskNames[i]);
               // The config table name is passed to createDomainSchedule together with the domain;
               // the returned id is used only for the log line.
               Object  scheduleId = SchedulerHandler.createDomainSchedule(domainName, taskId, scheduleProps, CONFIG_TABLE);
               logger.log(Level.INFO, "MDM Scheduler configured for the AgentTask "+taskNames[i]+" with scheduleId " + scheduleId.toString() +" under the domain : " + domainName );

           }
       }
       catch(Exception e) {
           logger.log(Level.WARNING,"Exception in populateMDMSchedulers :" + e.toString());
           logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
       }
   }
   
   /**
    * Removes everything tied to a domain in order: for each config row its scope rows and
    * schedule, then the config rows themselves, then the domain's ADSMPMNotifiedUsers rows. Errors
    * are logged, not thrown.
    */
   public static void deleteMDMSchedulers(String domainName)
   {
       try {
           logger.log(Level.INFO, "Deleting MDM Schedulers for the domain " + domainName + " ..." );
           Criteria crit = new Criteria(new Column(CONFIG_TABLE, "DOMAIN_NAME"), domainName,QueryConstants.EQUAL);
           DataObject dataObject = CommonUtil.getPersistence().get(CONFIG_TABLE, crit);

           if( !dataObject.isEmpty() )
           {
              Iterator<Row> rowIt = dataObject.getRows(CONFIG_TABLE);
               while( rowIt.hasNext() )
               {
                   Row row = rowIt.next();
                   Long agentId = (Long)row.get("AGENT_ID");
                   Long scheduleId = (Long)row.get("SCHEDULE_ID");
                   
                   // Scope rows are cleared before the schedule is deleted, keyed by this row's
                   // agent id and domain.
                   clearMDMSchedulerConfig(agentId, domainName);
                   SchedulerHandler.deleteScheduler(scheduleId);
               }
              
               // The same criteria used for the read drive this delete, so only this domain's
               // config rows go, and only after every schedule has been handled.
               CommonUtil.getPersistence().delete(crit);
             

           }
           // Runs even when the domain had no config rows, so notified-user records for the domain
           // are cleared whenever no earlier step threw.
           DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMNotifiedUsers");
           crit=new Criteria(new Column("ADSMPMNotifiedUsers", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
           deleteQuery.setCriteria(crit);
           CommonUtil.getPersistenceLite().delete(deleteQuery);

       }
       catch(Exception e) {
           logger.log(Level.WARNING,"Exception in deleteMDMSchedulers :" + e.toString());
           logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
       }
       
   }
   
   /**
    * Deletes every scope row for this agent within the domain. Both conditions must match, so rows
    * for the same agent under other domains stay. Errors are logged and not passed on, so callers
    * carry on as if the delete worked.
    */
   public static void clearMDMSchedulerConfig(Long agentId,String domainName)
   {
       try {
           Criteria crit = new Criteria(new Column(OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId,QueryConstants.EQUAL);
           crit = crit.and( new Criteria(new Column(OU_GROUP_CONFIG_TABLE, "DOMAIN_NAME"), domainName,QueryConstants.EQUAL));
           CommonUtil.getPersistence().delete(crit);
           logger.log(Level.INFO, "All OUs configured for AgentID " + agentId + " under the domain : " + domainName +"has been deleted" );

       }
       catch(Exception e) {
           logger.log(Level.WARNING,"Exception in clearMDMSchedulerConfig :" + e.toString());
           logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
       }
   }
      
   /**
    * Builds one JSON object per scheduler of the domain, sorted by AGENT_ID ascending. Each object
    * has display fields, an edit-form payload under SCHEDULED_AT, the next run time and the
    * selected OUs and groups. A non-null agentIdCri narrows the result to that agent; null lists
    * every scheduler except the external status sync one. Unlike most methods here, failures are
    * logged and rethrown.
    */
   public static JSONArray getMDMSchedulersTaskDetails(String domainName,Long agentIdCri,JSONObject requestObj) throws Exception
   {
       JSONArray scheduleTasksList = new JSONArray();
       DataSet dataSet = null;
       Connection connection = null;
    
    
       try {
           // Bundle chosen from the request, used below to translate the DESCRIPTION value stored
           // as a resource key.
           ADSSPResourceBundle rbObj = ResourceBundleMgr.getInstance().getBundle(requestObj);
           SelectQuery selQuery  = new SelectQueryImpl(new Table("Schedule"));
           
           // The inner join keeps only schedules that have a config row; the remaining joins are
           // left joins, so a schedule with no calendar, periodic or task rows still appears with
           // nulls in those columns.
           Join scheduleJoin = new Join("Schedule", "SSPMASConfiguration",
                   new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
           Join taskInputJoin = new Join("Schedule", "Task_Input",
                   new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
           Join calendarJoin = new Join("Schedule", "Calendar",
                   new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
           Join periodicJoin = new Join("Schedule", "Periodic",
                   new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
           Join schTaskJoin = new Join("Schedule", "Scheduled_Task",
                   new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
           Join taskJoin = new Join("Scheduled_Task", "TaskEngine_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN);

           selQuery.addSortColumn(new SortColumn(Column.getColumn("SSPMASConfiguration", "AGENT_ID"), true));
           
           selQuery.addJoin(scheduleJoin);
           selQuery.addJoin(taskInputJoin);
           selQuery.addJoin(calendarJoin);
           selQuery.addJoin(periodicJoin);
           selQuery.addJoin(schTaskJoin);
           selQuery.addJoin(taskJoin);

           Criteria cri = new Criteria(new Column("SSPMASConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);       
          
           // The setCriteria calls below replace this one, each time with the domain condition
           // extended by one more term.
           selQuery.setCriteria(cri);
           if ( agentIdCri !=null){
           cri = cri.and(new Criteria(new Column("SSPMASConfiguration", "AGENT_ID"),agentIdCri, QueryConstants.EQUAL));
           selQuery.setCriteria(cri); }
           else
           {
               // The default listing hides the external status sync scheduler.
               cri = cri.and(new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), INBUILT_SYNC_EXTERNAL_TASK_NAME ,QueryConstants.NOT_EQUAL));

               selQuery.setCriteria(cri);
           }
              
           // The order of these select columns matters: the loop reads the two UNIT_OF_TIME
           // columns by position, as the eighth and thirteenth columns added here.
           selQuery.addSelectColumn(Column.getColumn("SSPMASConfiguration", "AGENT_ID"));
           selQuery.addSelectColumn(Column.getColumn("SSPMASConfiguration", "TECHNICIAN_NAME"));
           selQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
           selQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
           selQuery.addSelectColumn(Column.getColumn("Schedule", "DESCRIPTION"));
           selQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));                              
           selQuery.addSelectColumn(Column.getColumn("Calendar", "TIME_OF_DAY"));
           selQuery.addSelectColumn(Column.getColumn("Calendar", "UNIT_OF_TIME"));
           selQuery.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
           selQuery.addSelectColumn(Column.getColumn("Calendar", "DATE_OF_MONTH"));                 
           selQuery.addSelectColumn(Column.getColumn("Calendar", "REPEAT_FREQUENCY"));
           selQuery.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
           selQuery.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));
           selQuery.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
           selQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "TASK_ID"));
           selQuery.addSelectColumn(Column.getColumn("TaskEngine_Task", "TASK_NAME"));
           
           RelationalAPI relationalAPI = RelationalAPI.getInstance();
           // The connection and data set opened here are released in the finally block.
           connection = relationalAPI.getConnection();
           dataSet = relationalAPI.executeQuery(selQuery, connection);
           while(dataSet.next()){
           JSONObject taskProps=new JSONObject();
           Long agentId = (Long)dataSet.getValue("AGENT_ID");
           String technicianName = (String)dataSet.getValue("TECHNICIAN_NAME");
           taskProps.put("AGENT_ID",agentId);
           taskProps.put("TECHNICIAN_NAME",technicianName);
           taskProps.put("SCHEDULE_ID", (Long)dataSet.getValue("SCHEDULE_ID"));
           // SCHEDULE_NAME is the bare scheduler name constant mapped from the task name, not the
           // stored name with its domain suffix; a task matching none of the four gives an empty
           // string.
           taskProps.put("SCHEDULE_NAME", getDisplayName((String)dataSet.getValue("TASK_NAME")));
           taskProps.put("DESCRIPTION", rbObj.getString((String)dataSet.getValue("DESCRIPTION")));
           taskProps.put("TASK_ID", (Long)dataSet.getValue("TASK_ID"));
           taskProps.put("TASK_NAME", (String)dataSet.getValue("TASK_NAME"));
           taskProps.put("SCHEDULE_STATUS",(Integer)dataSet.getValue("ADMIN_STATUS"));
           JSONObject prop = new JSONObject();
           Long timePeriod = (Long)dataSet.getValue("TIME_PERIOD");
           prop.put("TIME_PERIOD",timePeriod);
           prop.put("DAY_OF_WEEK", (Integer)dataSet.getValue("DAY_OF_WEEK"));
           prop.put("DATE_OF_MONTH", (Integer)dataSet.getValue("DATE_OF_MONTH"));
           // Positional reads because Calendar and Periodic share the column name UNIT_OF_TIME:
           // position 8 is the calendar unit and 13 the periodic unit.
           prop.put("C_UNIT_OF_TIME", (String)dataSet.getValue(8));
           prop.put("P_UNIT_OF_TIME", (String)dataSet.getValue(13));
           prop.put("TIME_OF_DAY", (Long)dataSet.getValue("TIME_OF_DAY"));
           // A TIME_PERIOD that is present and not -1 marks a periodic schedule, shown as Hourly;
           // otherwise the calendar REPEAT_FREQUENCY, such as Daily, is used.
           prop.put("SCHEDULE_TYPE", ((timePeriod != null) && (timePeriod != (-1L))) ? "Hourly" : (String)dataSet.getValue("REPEAT_FREQUENCY") );
           // This first prop object only feeds the readable SCHEDULE_FREQUENCY text; a fresh one
           // is built next for the edit form.
           taskProps.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(requestObj,prop));
           
           //For Edit - populate data  in JSONObject form
           prop = new JSONObject();
           prop.put("DAY_OF_WEEK", (Integer)dataSet.getValue("DAY_OF_WEEK"));
           prop.put("DATE_OF_MONTH", (Integer)dataSet.getValue("DATE_OF_MONTH"));
           if(timePeriod != null && timePeriod != (-1L))
           {
               prop.put("SCHEDULE_TYPE", "HOURLY");
               // Periods stored in minutes are split into whole hours and leftover minutes; for
               // example, 90 gives TIME_PERIOD 1 and HOURLY_MINS_OF_HOUR 30. Other units pass
               // through as stored.
               if("Minutes".equalsIgnoreCase((String)dataSet.getValue(13)))
               {
                   prop.put("TIME_PERIOD",((Long)dataSet.getValue("TIME_PERIOD"))/60);
                   prop.put("HOURLY_MINS_OF_HOUR",((Long)dataSet.getValue("TIME_PERIOD")%60));

               }
               else { prop.put("TIME_PERIOD",(Long)dataSet.getValue("TIME_PERIOD")); }
           }
           else
           {
                   // Calendar schedules send REPEAT_FREQUENCY in upper case, so Daily becomes
                   // DAILY.
                   prop.put("SCHEDULE_TYPE",((String)dataSet.getValue("REPEAT_FREQUENCY")).toUpperCase());
                   // String.valueOf turns a null unit into the text null, which fails this test,
                   // so the time of day then passes through unchanged.
                   if("Minutes".equalsIgnoreCase(String.valueOf(dataSet.getValue(8))))
                   {
                       // Times of day stored in minutes are split the same way; for example, 510
                       // gives TIME_OF_DAY 8 and MINS_OF_HOUR 30.
                       prop.put("TIME_OF_DAY",((Long)dataSet.getValue("TIME_OF_DAY"))/60);
                       prop.put("MINS_OF_HOUR",((Long)dataSet.getValue("TIME_OF_DAY")%60));
                       
                   }
                   else { prop.put("TIME_OF_DAY", (Long)dataSet.getValue("TIME_OF_DAY") );}

           }
           taskProps.put("SCHEDULED_AT", prop);
           
           String nextRun = "-";
           Date nextRunDate = (Date) dataSet.getValue("SCHEDULE_TIME");
           // A next-run time equal to epoch zero is treated as no next run and shown as a dash;
           // any other value is formatted through TimeZoneUtil with the request.
           if(nextRunDate.getTime() != 0) {
               nextRun = TimeZoneUtil.getTimeInCustomFormat(nextRunDate.getTime(), requestObj);
           }
           
           taskProps.put("NEXT_SCHEDULE_TIME", nextRun);

           // Each row costs two more lookups: whether the agent has any scope rows, and the OU and
           // group details themselves.
           taskProps.put("IS_CONFIGURED", isSchedulerConfigured(agentId));
           JSONObject selectedObjs = getSelectedObjects(agentId, domainName);

           // opt and optJSONArray give null for keys that getSelectedObjects never filled because
           // it failed partway, so the task entry is still added.
           taskProps.put("SELECTED_OU_DN_LIST",selectedObjs.opt("SELECTED_OU_DN_LIST"));
           taskProps.put("SELECTED_GROUP_GUID_LIST",selectedObjs.opt("SELECTED_GROUP_GUID_LIST"));
           taskProps.put("SELECTED_OU_DETAILS", selectedObjs.optJSONArray("SELECTED_OU_DETAILS"));
           taskProps.put("SELECTED_GROUP_DETAILS", selectedObjs.optJSONArray("SELECTED_GROUP_DETAILS"));
           
           scheduleTasksList.put(taskProps);

          }
       }
       catch(Exception e) {
           logger.log(Level.WARNING,"Exception in getMDMSchedulersTaskDetails :" + e.toString());
           logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
           throw e;
       }
       finally {
           // Close failures are only logged; they neither replace the returned list nor hide an
           // exception already being rethrown.
           try {
               if(connection != null) {
                   connection.close();
               }
               if(dataSet != null) {
                   dataSet.close();
               }
           }
           catch(Exception e) {
               logger.log(Level.WARNING,"Exception while closing connection :" + e.toString());
               logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
           }
       }
       return scheduleTasksList;
   }
   /**
    * Maps a task name back to its scheduler name constant, ignoring case. A name matching none of
    * the four returns an empty string, and the name must not be null because equalsIgnoreCase is
    * called on it.
    */
   private static String getDisplayName(String taskName){
       String schedulerName="";
       if(taskName.equalsIgnoreCase(NOTIFICATION_TASK_NAME)){
           schedulerName=NOTIFICATION_SCHEDULER_NAME;
       }
           else if(taskName.equalsIgnoreCase(INSTALLATION_TASK_NAME)){
               schedulerName=INSTALLATION_SCHEDULER_NAME;
           }
           else if(taskName.equalsIgnoreCase(STATUS_UPDATE_TASK_NAME)){
               schedulerName=STATUS_UPDATE_SCHEDULER_NAME;
           }
           else if(taskName.equalsIgnoreCase(INBUILT_SYNC_EXTERNAL_TASK_NAME)){
               schedulerName=INBUILT_SYNC_EXTERNAL_SCHEDULER_NAME;
           }
       
       return schedulerName;
   }
   /**
    * True when the agent has at least one scope row in any domain; false when it has none or the
    * read fails.
    */
   public static Boolean isSchedulerConfigured(Long agentId)
   {
       Boolean isConfigured = false;
       try {
           Criteria crit = new Criteria(Column.getColumn(OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId, QueryConstants.EQUAL);
           DataObject dObj = CommonUtil.getPersistence().get(OU_GROUP_CONFIG_TABLE, crit);
           if( !dObj.isEmpty() )
           {
               isConfigured  = true;
           }
       }
       catch(Exception e) {
           logger.log(Level.WARNING,"Exception in isSchedulerConfigured :" + e.toString());
           logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
       }
       return isConfigured;
   }
   /**
    * Returns the domain's external status sync scheduler as a map of SCHEDULE_ID, AGENT_ID,
    * SCHEDULE_NAME, DESCRIPTION and TASK_ID. All three joins are inner, so a schedule without a
    * task row is not found. Only the first matching row is read, and when nothing matches or an
    * error occurs the map is empty.
    */
   public static Map getExternalStatusSchedulerDetails(String domainName)
   {
       DataSet dataSet = null;
       Connection connection = null;
       Map schProps = new HashMap();
       String taskName = new String(INBUILT_SYNC_EXTERNAL_TASK_NAME);      
       try {
           SelectQuery query  = new SelectQueryImpl(new Table(CONFIG_TABLE));
           query.addSelectColumn(Column.getColumn(CONFIG_TABLE,"AGENT_ID"));
           query.addSelectColumn(Column.getColumn(CONFIG_TABLE,"SCHEDULE_ID"));
           query.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_NAME"));  
           query.addSelectColumn(Column.getColumn("Schedule","DESCRIPTION"));
           query.addSelectColumn(Column.getColumn("TaskEngine_Task", "TASK_ID"));
           Criteria crit = new Criteria(Column.getColumn(CONFIG_TABLE, "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
           // The task-name condition works only because the joins below reach TaskEngine_Task
           // through Scheduled_Task.
           crit = crit.and(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),taskName, QueryConstants.EQUAL));
           query.setCriteria(crit);
           Join join1 = new Join(CONFIG_TABLE, "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
           Join join2 = new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
           Join join3 = new Join("Scheduled_Task", "TaskEngine_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
           query.addJoin(join1);
           query.addJoin(join2);
           query.addJoin(join3);

           RelationalAPI rApi = RelationalAPI.getInstance();
           connection = rApi.getConnection();
           dataSet = rApi.executeQuery(query, connection);
           if(dataSet.next())
           {
               schProps.put("SCHEDULE_ID", (Long) dataSet.getValue("SCHEDULE_ID"));
               schProps.put("AGENT_ID",  (Long) dataSet.getValue("AGENT_ID"));
               schProps.put("SCHEDULE_NAME",   (String)dataSet.getValue("SCHEDULE_NAME"));
               schProps.put("DESCRIPTION",      (String)dataSet.getValue("DESCRIPTION"));
               schProps.put("TASK_ID",(Long)dataSet.getValue("TASK_ID"));
           }
       }
       catch (Exception e)
       {
           logger.log(Level.WARNING,"Exception in getExternalStatusSchedulerDetails :" + e.toString());
           logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
       }
       finally {
           try {
               if(connection != null) {
                   connection.close();
               }
               if(dataSet != null) {
                   dataSet.close();
               }
           }
           catch(Exception e) {
               logger.log(Level.WARNING,"Exception while closing connection :" + e.toString());
               logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
           }
       }
       return schProps;
   }
   
   /**
    * Reads the agent's scope rows and returns the raw OU DN and group GUID lists plus detail
    * arrays for display. Errors are logged and the partly filled object is returned, so keys after
    * the failing step are absent.
    */
   private static JSONObject getSelectedObjects(Long agentId, String domainName)
   {
       
       JSONObject selectedObjs = new JSONObject();
       ArrayList ouDNList = new ArrayList();
       ArrayList groupGUIDList = new ArrayList();
       Connection connection = null;
       DataSet dataSet = null;
       try
       {
           SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable(OU_GROUP_CONFIG_TABLE));
           // Filters on agent id alone, so scope rows from every domain of this agent are read;
           // the domain argument only drives the root DN and group table lookups.
           Criteria crit = new Criteria(Column.getColumn(OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId, QueryConstants.EQUAL, false);
           selQuery.addSelectColumn(Column.getColumn(null, "*"));
           selQuery.setCriteria(crit);
           
           RelationalAPI relationalAPI = RelationalAPI.getInstance();
           connection = relationalAPI.getConnection();
           dataSet = relationalAPI.executeQuery(selQuery, connection);
           
           
           while( dataSet.next() ) 
           {
               String objValue = (String)dataSet.getValue("OBJECT_VALUE");
               // Any OBJECT_CLASS other than OU, including null, puts the value in the group list.
               if( "OU".equalsIgnoreCase((String)dataSet.getValue("OBJECT_CLASS")) )
               {
                   ouDNList.add(objValue);
               }
               else 
               {
                   groupGUIDList.add(objValue);
               }
           }
           
           selectedObjs.put("SELECTED_OU_DN_LIST", ouDNList);
           selectedObjs.put("SELECTED_GROUP_GUID_LIST", groupGUIDList);
           JSONArray selectedOUDetails = new JSONArray();
           // DEFAULT_NAMING_CONTEXT is the domain root DN, which updateScheduler stores when no OU
           // was chosen.
           String domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
           
           // When the root is among the selections, a single detail entry holding only its DN is
           // built, and any other selected OUs get no detail entries.
           if(ouDNList.contains(domainDN))
           {
               JSONObject jObj = new JSONObject();
               jObj.put("DISTINGUISHED_NAME", domainDN);
               selectedOUDetails.put(jObj);
           }
           else
           {
               // Otherwise the details for the selected DNs come from ADSMOUDetails through an IN
               // filter, and a DN absent from that table gets no entry.
               Criteria ouCrit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouDNList.toArray(new String[ouDNList.size()]), QueryConstants.IN);
               DataObject obj = CommonUtil.getPersistence().get("ADSMOUDetails", ouCrit);
               Iterator iter = obj.getRows("ADSMOUDetails");
               while(iter.hasNext())
               {
                   Row row = (Row)iter.next();
                   String ouDN = (String)row.get("DISTINGUISHED_NAME");
                   String ouName = (String)row.get("NAME");
                   String objGUID = (String)row.get("OBJECT_GUID");
                   JSONObject jObj = new JSONObject();
                   jObj.put("DISTINGUISHED_NAME", ouDN);
                   jObj.put("NAME", ouName);
                   jObj.put("OBJECT_GUID", objGUID);
                   selectedOUDetails.put(jObj);
               }
           }
           selectedObjs.put("SELECTED_OU_DETAILS", selectedOUDetails);
           
           // Group details come from the domain's own group table, matched by GUID.
           String tableName = DomainUtil.getDomainGroupTableName(domainName);
           JSONArray selectedGroupDetails = new JSONArray();
           Criteria groupCrit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), groupGUIDList.toArray(new String[groupGUIDList.size()]), QueryConstants.IN);
           DataObject obj = CommonUtil.getPersistence().get(tableName, groupCrit);
           Iterator iter = obj.getRows(tableName);
           while(iter.hasNext())
           {
               Row row = (Row)iter.next();
               String objGUID = (String)row.get("OBJECT_GUID");
               String displayName = (String)row.get("DISPLAY_NAME");
               JSONObject jObj = new JSONObject();
               jObj.put("DISPLAY_NAME", displayName);
               jObj.put("OBJECT_GUID", objGUID);
               selectedGroupDetails.put(jObj);
           }
           selectedObjs.put("SELECTED_GROUP_DETAILS", selectedGroupDetails);
       }
       catch( Exception e )
       {
           logger.log(Level.WARNING, "Exception in getSelectedObjects :" + e.toString());
           logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
           
       }
       finally
       {
           // Each resource is closed in its own try block, so a failure closing the data set still
           // lets the connection close.
           if(dataSet != null)
           {
               try
               {
                   dataSet.close();
               }
               catch( Exception e )
               {
                   e.printStackTrace();
               }
           }
           if(connection != null)
           {
               try
               {
                   connection.close();
               }
               catch( Exception e )
               {
                   e.printStackTrace();
               }
           }
       }
       return selectedObjs;
   }
   
   /**
    * Replaces a scheduler: deletes the old schedule, adds a new one from the same map, points the
    * config row at the new id and technician, and rewrites the agent's scope rows. It expects
    * SCHEDULE_ID, TASK_ID, SCHEDULE_NAME, DOMAIN_NAME, DOMAIN_DEFAULT_NAMING_CONTEXT, AGENT_ID and
    * TECHNICIAN_NAME, with SELECTED_OUS and SELECTED_GROUPS as optional JSONArrays. It returns
    * false on any exception, and steps already done are not undone.
    */
   public static Boolean updateScheduler(HashMap scheduleProps)
   {
       Boolean isUpdateSuccess = false;
       try {
         Long scheduleId = (Long)scheduleProps.get("SCHEDULE_ID");
         SchedulerHandler.deleteScheduler(scheduleId);
         
         Long taskId = (Long)scheduleProps.get("TASK_ID");
         DataObject obj = CommonUtil.getPersistence().constructDataObject();
           // The caller's map is changed in place: SCHEDULE_NAME gains the same
           // underscore-and-domain suffix that populateMDMSchedulers uses.
           scheduleProps.put("SCHEDULE_NAME",scheduleProps.get("SCHEDULE_NAME")  + "_" + scheduleProps.get("DOMAIN_NAME"));
         // addSchedule fills the empty DataObject, which is saved with one add call; the returned
         // id is a UniqueValueHolder unwrapped further down.
         Object newSchId = SchedulerHandler.addSchedule(obj, new JSONObject(scheduleProps), taskId);
         CommonUtil.getPersistence().add(obj);
         
         String domainName = (String)scheduleProps.get("DOMAIN_NAME");
         String domainDefaultNamingContext = (String)scheduleProps.get("DOMAIN_DEFAULT_NAMING_CONTEXT");
         Long agentId = (Long)scheduleProps.get("AGENT_ID");
         
         clearMDMSchedulerConfig(agentId, domainName);
         
         // The config row is found by agent id alone, and getFirstRow takes the first match.
         Criteria crit = new Criteria(Column.getColumn(CONFIG_TABLE, "AGENT_ID"), agentId, QueryConstants.EQUAL);
         DataObject masConfobj = CommonUtil.getPersistence().get(CONFIG_TABLE, crit);
         
         Row masConfig = masConfobj.getFirstRow(CONFIG_TABLE);
         // The new schedule id is unwrapped from the holder only after the add above.
         scheduleId = (Long)((UniqueValueHolder)newSchId).getValue();
         masConfig.set("SCHEDULE_ID", scheduleId);
         masConfig.set("TECHNICIAN_NAME", (String)scheduleProps.get("TECHNICIAN_NAME"));

         
        masConfobj.updateRow(masConfig);
        CommonUtil.getPersistence().update(masConfobj);
         
         // Absent selection keys become empty lists.
         ArrayList ouList = scheduleProps.get("SELECTED_OUS") != null ? CommonUtil.jsonArrayToArrayList((JSONArray)scheduleProps.get("SELECTED_OUS")) : new ArrayList();
         ArrayList groupList = scheduleProps.get("SELECTED_GROUPS") != null ? CommonUtil.jsonArrayToArrayList((JSONArray)scheduleProps.get("SELECTED_GROUPS")) : new ArrayList();
         
         // Scope normalisation with root R: no OUs gives [R]; [R] alone stays [R]; [R, OU=A]
         // becomes [OU=A]. Whenever groups are chosen R is dropped, so no OUs plus one group
         // leaves only the group row.
         if(ouList.isEmpty())
         {
             ouList.add(domainDefaultNamingContext);
         }
         else if(ouList.contains(domainDefaultNamingContext))
         {
             // The root is the only OU chosen, so it is kept.
             if(ouList.size() == 1) {}
             else
             {
                 ouList.remove(domainDefaultNamingContext);
             }
         }
         if(!groupList.isEmpty())
         {
             ouList.remove(domainDefaultNamingContext);
         }
         
         // A fresh DataObject collects the new scope rows so that they are inserted with one add
         // call.
         masConfobj = CommonUtil.getPersistence().constructDataObject();
         
         for(int i = 0; i < ouList.size(); i++)
         {
             String ouName = (String)ouList.get(i);
             // OU rows set only AGENT_ID, DOMAIN_NAME and OBJECT_VALUE; group rows below also set
             // OBJECT_CLASS to Group.
             Row r = new Row(OU_GROUP_CONFIG_TABLE);
             r.set("AGENT_ID", agentId);
             r.set("DOMAIN_NAME", domainName);
             r.set("OBJECT_VALUE", ouName);
             masConfobj.addRow(r);
         }
         
         if(!groupList.isEmpty())
         {
             for(int i = 0; i < groupList.size(); i++)
             {
                 String groupGuid = (String)groupList.get(i);
                 Row r = new Row(OU_GROUP_CONFIG_TABLE);
                 r.set("AGENT_ID", agentId);
                 r.set("OBJECT_VALUE", groupGuid);
                 r.set("DOMAIN_NAME", domainName);
                 r.set("OBJECT_CLASS", "Group");
                 masConfobj.addRow(r);
             }
         }
         CommonUtil.getPersistence().add(masConfobj);
         
         isUpdateSuccess = true;
       }
       catch (Exception e)
       {
           logger.log(Level.WARNING, "Exception in updateScheduler :" + e.toString());
           e.printStackTrace();
           isUpdateSuccess = false;
       }
       return isUpdateSuccess;
   }
   
   /**
    * Records the logged-in user's SAM account name as technician on the config row of the given
    * schedule and returns that name. The name is returned even when the row update fails; the
    * result is null only when getting the name fails.
    */
   public static String updateTechnician(Long scheduleId)
   {
       String technicianName = null;
       try
       {
           Long loginId =AuthUtil.getUserCredential().getLoginId(); 
           technicianName = UserUtil.getSamAccountNameByLoginId(loginId);
           Criteria crit = new Criteria(Column.getColumn(CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
           DataObject dObj = CommonUtil.getPersistence().get(CONFIG_TABLE, crit);
           Row row = dObj.getFirstRow(CONFIG_TABLE);
           row.set("TECHNICIAN_NAME", technicianName);
           dObj.updateRow(row);
           CommonUtil.getPersistence().update(dObj);
       }
       catch(Exception e) {
           logger.log(Level.WARNING,"Exception in updateTechnician :" + e.toString());
           logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
       }
       return technicianName;
   }
   
   /**
    * Acts on every domain: each schedule in the config table is disabled and its technician set to
    * a dash, the changes are saved with one update, and then all scope rows are removed by an
    * unfiltered delete.
    */
   public static void disableMDMSchedulers()
   {
       try {
           DataObject dataObject = CommonUtil.getPersistence().get(CONFIG_TABLE, (Criteria)null);
           
           Iterator iter = dataObject.getRows(CONFIG_TABLE);
           while(iter.hasNext())
           {
               Row row = (Row)iter.next();
               Long scheduleId = (Long)row.get("SCHEDULE_ID");
               SchedulerHandler.disableScheduler(scheduleId);
               row.set("TECHNICIAN_NAME", "-");
               dataObject.updateRow(row);
           }
           
           CommonUtil.getPersistence().update(dataObject);
           
           DeleteQuery deleteQuery = new DeleteQueryImpl(OU_GROUP_CONFIG_TABLE);
           CommonUtil.getPersistenceLite().delete(deleteQuery);
       }
       catch(Exception e) {
           logger.log(Level.WARNING,"Exception in disableMDMSchedulers :" + e.toString());
           logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
       }
   }
   /**
    * Maps each domain name to the OU DNs of the agent that owns this schedule. The domain root DN
    * is left out of the list, but its domain key is still added, so a root-only selection gives an
    * empty list under that domain and getDomainFromOUGroupList can still find it. Query errors are
    * printed and the partial table is returned; close errors propagate.
    */
   private static Hashtable getOUListForScheduler(Long scheduleId) throws Exception
   {
       DataSet dataSet = null;
       Connection connection = null;
       Hashtable ouTable = new Hashtable();

       try {
           String configTableName = new String(CONFIG_TABLE);
           Table configTable = new Table(configTableName);
           SelectQuery query  = new SelectQueryImpl(configTable);
           query.addSelectColumn(Column.getColumn(OU_GROUP_CONFIG_TABLE,"DOMAIN_NAME"));
           query.addSelectColumn(Column.getColumn(OU_GROUP_CONFIG_TABLE,"OBJECT_VALUE"));
           query.addSelectColumn(Column.getColumn(configTableName, "AGENT_ID"));             
           Criteria crit = new Criteria(Column.getColumn(configTableName,"SCHEDULE_ID" ), scheduleId, QueryConstants.EQUAL);
           // Only rows whose OBJECT_CLASS equals OU take part.
           crit = crit.and(new Criteria(Column.getColumn(OU_GROUP_CONFIG_TABLE, "OBJECT_CLASS"), "OU", QueryConstants.EQUAL));
           query.setCriteria(crit);

           Join configFilterJoin = new Join(configTableName, OU_GROUP_CONFIG_TABLE, new String[]{"AGENT_ID"}, new String[]{"AGENT_ID"}, Join.INNER_JOIN);
           query.addJoin(configFilterJoin);

           RelationalAPI rApi = RelationalAPI.getInstance();
           connection = rApi.getConnection();
           dataSet = rApi.executeQuery(query, connection);

           Long agentId = new Long(-1);
           while ( dataSet.next() )
           {
               agentId = (Long)dataSet.getValue("AGENT_ID");
               
               String domainName = (String)dataSet.getValue("DOMAIN_NAME");
               ArrayList ouList = (ArrayList)ouTable.get(domainName);
               if( ouList == null )
               {
                   ouList = new ArrayList();
               }
               // Domain details are fetched once per row, not once per domain.
               String domainDN = DomainHandler.getDomainDetails(domainName).getString("DEFAULT_NAMING_CONTEXT");
               String ouDN = (String)dataSet.getValue("OBJECT_VALUE");
               if(!domainDN.equalsIgnoreCase(ouDN))
               {
                   ouList.add(ouDN);
               }
               ouTable.put(domainName, ouList);
           }
       }
       catch(Exception e) {
           e.printStackTrace();
       }
       finally {
           if(dataSet != null)
           {
               dataSet.close();
           }
           if(connection != null)
           {
               connection.close();
           }
       }
       return ouTable;
   }
   
   /**
    * Same shape as getOUListForScheduler but for rows with OBJECT_CLASS Group, and every GUID is
    * kept.
    */
   private static Hashtable getGroupListForScheduler(Long scheduleId) throws Exception
   {
       DataSet dataSet = null;
       Connection connection = null;
       Hashtable groupTable = new Hashtable();

       try {
           String configTableName = new String(CONFIG_TABLE);
           Table configTable = new Table(configTableName);
           SelectQuery query  = new SelectQueryImpl(configTable);
           
           Join configFilterJoin = new Join(configTableName, OU_GROUP_CONFIG_TABLE, new String[]{"AGENT_ID"}, new String[]{"AGENT_ID"}, Join.INNER_JOIN);
           query.addJoin(configFilterJoin);
           
           Criteria crit = new Criteria(Column.getColumn(configTableName,"SCHEDULE_ID" ), scheduleId, QueryConstants.EQUAL);
           crit = crit.and(new Criteria(Column.getColumn(OU_GROUP_CONFIG_TABLE, "OBJECT_CLASS"), "Group", QueryConstants.EQUAL));
           query.setCriteria(crit);
           query.addSelectColumn(Column.getColumn(OU_GROUP_CONFIG_TABLE,"DOMAIN_NAME"));
           query.addSelectColumn(Column.getColumn(OU_GROUP_CONFIG_TABLE,"OBJECT_VALUE"));
           query.addSelectColumn(Column.getColumn(configTableName, "AGENT_ID"));
           
           RelationalAPI rApi = RelationalAPI.getInstance();
           connection = rApi.getConnection();
           dataSet = rApi.executeQuery(query, connection);
           Long agentId = new Long(-1);
           while ( dataSet.next() )
           {
               agentId = (Long)dataSet.getValue("AGENT_ID");
               
               String domainName = (String)dataSet.getValue("DOMAIN_NAME");
               String groupGuid = (String)dataSet.getValue("OBJECT_VALUE");
               ArrayList groupList = (ArrayList)groupTable.get(domainName);
               if( groupList == null )
               {
                   groupList = new ArrayList();
               }
               groupList.add(groupGuid);
               groupTable.put(domainName, groupList);
           }
       }
       catch(Exception e) {
           e.printStackTrace();
       }
       finally {
           if(dataSet != null)
           {
               dataSet.close();
           }
           if(connection != null)
           {
               connection.close();
           }
       }
       return groupTable;
   }
   
   /**
    * Task entry that expands the schedule's scope to users of one domain and passes them to
    * ApplicationHandler.syncAppsToDomain; nothing is called when no domain or no user is found.
    */
   public static void updateInstallationStatus(Long scheduleId)
   {
      
       try {
           Hashtable ouTable = getOUListForScheduler(scheduleId);
           Hashtable groupTable = getGroupListForScheduler(scheduleId);
           
           // Only one domain is used even if the scope spans several.
           String domainName = getDomainFromOUGroupList(ouTable, groupTable);
           
           String[] userList = getUsersByOuGroups(ouTable, groupTable,domainName);
           if(userList !=null && domainName != null && userList.length > 0 ) {
           ApplicationHandler.syncAppsToDomain(userList, domainName);
           }
           
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
   }
   
   /**
    * Same pipeline as updateInstallationStatus, ending in PushManager.syncAppStatusExternalMDM.
    */
   public static void syncAppStatusExternalMDM(Long scheduleId)
   {
       try {
           Hashtable ouTable = getOUListForScheduler(scheduleId);
           Hashtable groupTable = getGroupListForScheduler(scheduleId);
           
           String domainName = getDomainFromOUGroupList(ouTable, groupTable);
           String[] userList = getUsersByOuGroups(ouTable, groupTable,domainName);
           if(userList !=null && domainName != null && userList.length > 0 ) {
               PushManager.syncAppStatusExternalMDM(userList, domainName);
               }
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
   }

   /**
    * Same pipeline again, ending in DeviceHandler.pushAppsToDomain.
    */
   public static void installAppsTask(Long scheduleId)
   {
       try {
           Hashtable ouTable = getOUListForScheduler(scheduleId);
           Hashtable groupTable = getGroupListForScheduler(scheduleId);
           
           String domainName = getDomainFromOUGroupList(ouTable, groupTable);
           String[] userList = getUsersByOuGroups(ouTable, groupTable,domainName);
           if(userList !=null && domainName != null && userList.length > 0 ) {
           DeviceHandler.pushAppsToDomain(userList, domainName);
           }
           
       }
       catch( Exception e )
       {
           e.printStackTrace();

       }
   }
   
   /**
    * Notification task: takes the first domain key of the OU table, or of the group table when the
    * OU table is empty, builds that domain's mail list, sends it, and records who was notified.
    */
   public static void sendMailTask(Long scheduleId)
   {
       
       try
       {
           Hashtable ouTable = getOUListForScheduler(scheduleId);
           Hashtable groupTable = getGroupListForScheduler(scheduleId);
           
           Enumeration oe = ouTable.keys();
           Enumeration ge = groupTable.keys();
           
           if(oe.hasMoreElements() || ge.hasMoreElements())
           {
               // When the domain comes from the OU table, the group table may lack it and get
               // returns null; retrieveMailList accepts null lists.
               String keyName = oe.hasMoreElements() ? (String)oe.nextElement() : (String)ge.nextElement();               
               Hashtable results = retrieveMailList(keyName, (ArrayList)ouTable.get(keyName), (ArrayList)groupTable.get(keyName));
               
               if(results != null)
               {
                   JSONArray usrArr = (JSONArray)results.get("USER_DETAILS");
                   // Mail text is built with the server locale bundle rather than a request's.
                   ADSResourceBundle rb = I18N.getInstance().getBundle(ResourceBundleMgr.getInstance().getServerLocale());                   
                   JSONObject mailResponse = DeviceEnrollHandler.sendMailUsers(usrArr, keyName, rb );
                   
                   // On an error response, every user is recorded with the same error text;
                   // otherwise the per-user results in USER_MAIL_STATUS are recorded.
                   if(mailResponse.has("error"))
                   {
                       DeviceHandler.addNotifiedUsers(usrArr, keyName, (String[])results.get("USER_GUIDS"), (String)mailResponse.get("error"));
                   }
                   else
                   {
                       JSONArray jArr = (JSONArray)mailResponse.get("USER_MAIL_STATUS");
                       DeviceHandler.addNotifiedUsers(jArr, keyName, (String[])results.get("USER_GUIDS") );
                   }
               }
               
           }
           
       }
       catch( Exception e )
       {
           e.printStackTrace();
           
       }
   }
   
   /**
    * Finds users of the domain who pass the device filter set by DeviceHandler, have no
    * StaleAccountUsers row, fall under one of the OUs or groups, and have an e-mail address. It
    * returns USER_GUIDS, MAILING_LIST and USER_DETAILS, all put at the end, so on an exception the
    * table comes back empty.
    */
   public static Hashtable retrieveMailList( String domainName, ArrayList<String> ouList, ArrayList<String> groupList )
   {
       Hashtable results = new Hashtable();
       try
       {
           logger.log(Level.INFO, "Retrieving mail list for the domain: "+domainName);
           // The parameter must be exactly true to notify every address; if absent or any other
           // value, only one address per user is kept.
           Boolean notifyAll = "true".equals(ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY"));
           String domainUserTable = DomainUtil.getDomainUserTableName(domainName);
           Table domainTable = Table.getTable(domainUserTable);
           
           SelectQuery selQuery = new SelectQueryImpl(domainTable);
           
           selQuery.addSelectColumn(Column.getColumn(null, "*"));
           
           DeviceHandler.setConfiguredDevicesFilter(domainName,"not_configured", selQuery);
           
           // Users without a stale account entry only
           Join join = new Join(domainTable, Table.getTable("StaleAccountUsers"), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.LEFT_JOIN);
           selQuery.addJoin(join);
           // A null OBJECT_GUID on the left-joined stale table means the user has no stale entry.
           Criteria criteria = new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), null, QueryConstants.EQUAL);
                          
           ouList = ouList != null ? OUUtil.getParentOUs(ouList) : new ArrayList();
           Criteria filterCrit = null;
           // Each OU adds an ENDS_WITH test on the user's DN_STRING, ORed together after
           // QueryUtil.mickeyCriteriaEscape; a user CN=u,OU=A,DC=x matches the OU OU=A,DC=x.
           for(int x = 0 ; x < ouList.size(); x++)
           {
               if(filterCrit == null)
               {
                   filterCrit = new Criteria(Column.getColumn(domainUserTable, "DN_STRING"),QueryUtil.mickeyCriteriaEscape(ouList.get(x)), QueryConstants.ENDS_WITH, false);
               }
               else
               {
                   filterCrit = filterCrit.or(new Criteria(Column.getColumn(domainUserTable, "DN_STRING"),QueryUtil.mickeyCriteriaEscape(ouList.get(x)), QueryConstants.ENDS_WITH, false));
               }
           }
           
           // Groups add two ORed paths: direct membership through ADSMGroupMembers, and the
           // primary group, which AD keeps on the user as a relative id rather than as a
           // membership.
           if(groupList != null && !groupList.isEmpty())
           {
               Join grpJoin = new Join(Table.getTable(domainUserTable), Table.getTable("ADSMGroupMembers"), new String[]{"OBJECT_GUID"}, new String[]{"GROUP_MEMBER_OBJECTGUID"}, Join.LEFT_JOIN );
               selQuery.addJoin(grpJoin);
               Criteria grpCrit = new Criteria(Column.getColumn("ADSMGroupMembers", "OBJECT_GUID"), groupList.toArray(), QueryConstants.IN, false);
               filterCrit = filterCrit == null ? grpCrit : filterCrit.or(grpCrit);
               Criteria grpTableCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), groupList.toArray(), QueryConstants.IN, false);
               grpTableCrit = grpTableCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
               filterCrit = filterCrit == null ? grpTableCrit : filterCrit.or(grpTableCrit);
               
               // Builds the LIKE pattern % followed by PRIMARY_GROUP_ID, so a user with primary
               // group id 1105 joins any group whose SID_STRING ends in 1105.
               Column c = Column.createFunction("CONCAT",new Object[]{"%",Column.getColumn(domainUserTable, "PRIMARY_GROUP_ID")});
               c.setType(Types.NCHAR);
               Join grpTableJoin = new Join(Table.getTable(domainUserTable), Table.getTable("ADSMGroupGeneralDetails"),
                                       new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"),c,QueryConstants.LIKE),Join.LEFT_JOIN);
               
               selQuery.addJoin(grpTableJoin);
           }
           
           // The scope filter is ANDed with the stale check, and that in turn is ANDed with any
           // criteria the device filter already put on the query.
           criteria = filterCrit != null ? criteria.and(filterCrit) : criteria;
              
          selQuery.setCriteria( selQuery.getCriteria() != null ? selQuery.getCriteria().and(criteria) : criteria);
           
           DataObject dataObject = CommonUtil.getPersistence().get(selQuery);
           ArrayList<String> mailIDs = new ArrayList();
           ArrayList<String> usrGuids = new ArrayList();
           JSONArray usrArr = new JSONArray();
           Iterator iter = dataObject.getRows(domainUserTable);
           
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                String samAccountName = (String)row.get("SAM_ACCOUNT_NAME");
                
                String email = (String)row.get("E_MAIL");
                // Users with no e-mail are skipped entirely and appear in none of the three result
                // lists.
                if(email != null && !email.equals("")){
                    String[] mailIds = email.split(",");
                    // Without NOTIFY_SECONDARY, only the address chosen by getFirstValidMailID is
                    // kept.
                    if(!notifyAll)
                    {
                        email = DeviceEnrollHandler.getFirstValidMailID(mailIds);
                        mailIds = email.split(",");
                    }
                    // Duplicate addresses are dropped in first-seen order; for example,
                    // a@x,b@x,a@x becomes a@x,b@x.
                    Set<String> emailSet = new LinkedHashSet<String>();
                    for(String s : mailIds) {emailSet.add(s);}
                    email = "";
                    for(String s : emailSet){
                        if(!email.equals(""))
                        {
                            email+=",";
                        }
                        email+=s;
                    }
                   
                     JSONObject usrObj = new JSONObject();

                    // MAILING_LIST keeps the raw E_MAIL value, not the filtered one placed in
                    // USER_DETAILS.
                    mailIDs.add(row.get("E_MAIL").toString());
                    usrGuids.add((String)row.get("OBJECT_GUID"));
                    usrObj.put("USER_NAME", samAccountName);
                    usrObj.put("OBJECT_GUID", (String)row.get("OBJECT_GUID"));
                    usrObj.put("DOMAIN_NAME", domainName);
                    usrObj.put("E_MAIL", email);
                    usrArr.put(usrObj);
                }
                
            }
           
            // Sized from usrArr, which grows in step with usrGuids, so the array is filled
            // exactly.
            String[] usrGuid = new String[usrArr.length()];
            usrGuids.toArray(usrGuid);
            
            results.put("USER_GUIDS",usrGuid);
            results.put("MAILING_LIST", mailIDs);
            results.put("USER_DETAILS",usrArr);
       }
       catch( Exception e )
       {
           e.printStackTrace();
       }
       return results;
   }
   
   /**
    * Sends the certificate-expiry mail in the server locale and returns false on any exception.
    */
   public static boolean sendApnsCertExpiredMail()
   {
       boolean isMailSuccess = false;
       try
       {
           ADSResourceBundle rb = I18N.getInstance().getBundle(ResourceBundleMgr.getInstance().getServerLocale());
           isMailSuccess = DeviceEnrollHandler.sendApnsCertExpiredMail( rb  );
       }
       catch( Exception e )
       {
           e.printStackTrace();
       }
       return isMailSuccess;
   }
   
   /**
    * Lists SAM account names of users in the given domain's OUs and groups through
    * UserUtil.getUsersList. It returns null when both tables are empty or on an exception, and an
    * empty array when no user matches.
    */
   public static String[] getUsersByOuGroups(Hashtable ouTable, Hashtable groupTable,String domainName)
   {
       String[] userNames = null;
       try
       {
           Enumeration oe = ouTable.keys();
           Enumeration ge = groupTable.keys();
           
           if( oe.hasMoreElements() || ge.hasMoreElements() )
           {
               
               Hashtable queryData = new Hashtable();
               
               // Only the named domain's lists are passed, even if the tables hold other domains.
               // Hashtable rejects null values, so a domain missing from a non-empty table makes
               // this put throw, and the method then returns null.
               if( oe.hasMoreElements() )
               {
                   queryData.put("OU_LIST", (ArrayList)ouTable.get(domainName));
               }
               if( ge.hasMoreElements() )
               {
                   queryData.put("GROUP_GUID_LIST", (ArrayList)groupTable.get(domainName));
               }
               
               queryData.put("DOMAIN_NAME", domainName);
               queryData.put("START_INDEX", -1);
               queryData.put("NUM_OF_OBJECTS", -1);
               ArrayList<Properties> userList = UserUtil.getUsersList( queryData );
               
               userNames = new String[userList.size()];
               int i=0;
               for( Properties p : userList )
               {
                   String samName = p.getProperty("SAM_ACCOUNT_NAME");
                   userNames[i++] = samName;
               }
           }
       }
       catch( Exception e )
       {
           e.printStackTrace();
       }
       return userNames;
   }
   
   /**
    * Returns a domain key from the OU table, falling back to the group table, or null when both
    * are empty. Hashtable key order is not insertion order, so with several domains the one
    * returned is not fixed by this code.
    */
   private static String getDomainFromOUGroupList(Hashtable ouTable, Hashtable groupTable) throws Exception
   {
       Enumeration domainEnum = ouTable.keys();
       
       if(domainEnum.hasMoreElements())
       {
           return (String)domainEnum.nextElement();
       }
       else
       {
           domainEnum = groupTable.keys();
           
           if(domainEnum.hasMoreElements())
           {
               return (String)domainEnum.nextElement();
           }
           else
           {
               return null;
           }
       }

   }
}
