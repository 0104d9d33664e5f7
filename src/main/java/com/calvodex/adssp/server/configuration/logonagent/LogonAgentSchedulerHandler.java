/*
 * Manages the two daily logon-agent schedules each domain gets, one for the installation task and
 * one for the customization task, along with the per-agent data stored for them. The schedule
 * links live in SSPASConfiguration, the selected OUs in SSPASDomainOUs, and the computers to act
 * on in SSPASPendingComputers. Populate creates both schedules disabled, the getters turn stored
 * rows into JSON, and update rewrites an agent's OU rows and rebuilds its pending computers for
 * the customization task. Delete removes a domain's schedules and their OUs. Most methods print or
 * log exceptions and carry on, while updateLogonAgentConfiguration and restoreConfiguredOUs pass
 * them to the caller.
 */
package com.calvodex.adssp.server.configuration.logonagent;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogonAgentSchedulerHandler {
	
	public static Logger logger = Logger.getLogger(LogonAgentInstallationHandler.class.getName());

	/**
	 * Resource keys used as schedule-name prefixes; the getters tell the two schedules apart only
	 * by whether SCHEDULE_NAME starts with GINA_INSTALL_SCHEDULE.
	 */
	public static final String GINA_INSTALL_SCHEDULE = "adssp.configuration.admin_tools.gina_install_scheduler_title";
	public static final String GINA_CUSTOM_SCHEDULE = "adssp.configuration.admin_tools.gina_custom_scheduler_title";
	public static final String LOGON_AGENT_CONFIG_TABLE = "SSPASConfiguration";
	public static final String LOGON_AGENT_OU_GROUP_CONFIG_TABLE = "SSPASDomainOUs";
	private static final String AGENT_TABLE = new String("AgentComputerDetails");
	/**
	 * Same literal that updateLogonAgentConfiguration and populatecustomGinaTask compare task
	 * names against to decide whether to rebuild pending computers.
	 */
	public static final String CUSTOM_GINA_TASK_NAME = "adssp.xml.taskflow.gina_cusotmization";
	
	/**
	 * Creates one schedule per index of the parallel arrays below, so the four arrays must stay
	 * the same length and order. For domain "corp" the first pass names the schedule
	 * GINA_INSTALL_SCHEDULE + "_corp", Daily with TIME_OF_DAY 4 and MINS_OF_HOUR 0, and the second
	 * uses the custom key with TIME_OF_DAY 8.
	 */
	public static void populateLogonAgentSchedulers(String domainName) {
		String[] schedulerNames = {GINA_INSTALL_SCHEDULE, GINA_CUSTOM_SCHEDULE};
		String[] schedulerDesc = {"adssp.configuration.admin_tools.gina_install_scheduler_desc_with_vpn", 
				"adssp.configuration.admin_tools.gina_custom_scheduler_desc_with_vpn"};
		String[] taskNames = {"adssp.xml.taskflow.gina_installation", "adssp.xml.taskflow.gina_cusotmization"};
		Long[] timeOfDay = {4L, 8L};
		
		try{
			SchedulerHandler.populateASCustomValues();
			logger.log(Level.INFO, "Populating LogonAgent Schedulers for the domain "+domainName+" ...");
			// An exception stops the loop, and any schedule created earlier in it is kept.
			for (int i = 0; i < schedulerNames.length; i++) {
				JSONObject scheduleProps = new JSONObject();
				// Appending the domain keeps the key as the name's prefix, which the display-name
				// check in the getters relies on.
				scheduleProps.put("SCHEDULE_NAME", schedulerNames[i] + "_" + domainName);
				scheduleProps.put("DESCRIPTION", schedulerDesc[i]);
				scheduleProps.put("SCHEDULE_TYPE", "Daily");
				scheduleProps.put("TIME_OF_DAY", timeOfDay[i]);
				scheduleProps.put("MINS_OF_HOUR", 0L);
				// Schedules start disabled, and populatecustomGinaTaskForAllDomain skips any that
				// are not enabled.
				scheduleProps.put("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);

				Long taskId = SchedulerHandler.getTaskIDByName(taskNames[i]);
				Object scheduleId = SchedulerHandler.createDomainSchedule(domainName, taskId, scheduleProps, LOGON_AGENT_CONFIG_TABLE);
				logger.log(Level.INFO, "LogonAgent Scheduler configured for the AgentTask "+taskNames[i]+" with scheduleId "+scheduleId.toString()+" under the domain : " + domainName);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the domain's config rows first so that each row's agent and schedule IDs are known. It
	 * then clears that agent's OUs for the domain and deletes the scheduler, and only afterwards
	 * removes the config rows with the same criteria.
	 */
	public static void deleteLogonAgentSchedulers(String domainName) {
		String tableName = new String(LOGON_AGENT_CONFIG_TABLE);
		try{
			logger.log(Level.INFO, "Deleting LogonAgent Schedulers for the domain "+domainName+" ...");
			Criteria crit = new Criteria(new Column(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
			if(!dataObject.isEmpty()) {
				Iterator<Row> rowIt = dataObject.getRows(tableName);
				while(rowIt.hasNext()) {
					Row row = rowIt.next();
					Long agentId = (Long) row.get("AGENT_ID");
					Long scheduleId = (Long) row.get("SCHEDULE_ID");
					clearLogonAgentSchedulerConfig(agentId, domainName);	//delete all OUs configured for the scheduler[AgentTask] 
					SchedulerHandler.deleteScheduler(scheduleId);
				}
				// Runs after every row has been handled, so a failure partway through leaves the
				// config rows in place.
				CommonUtil.getPersistence().delete(crit);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches on agent and domain together, unlike deleteConfiguredOUs, which removes the agent's
	 * OU rows in every domain.
	 */
	public static void clearLogonAgentSchedulerConfig(Long agentId, String domainName) {
		try{
			Criteria crit = new Criteria(new Column(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(crit);
			logger.log(Level.INFO, "All OUs configured for LogonAgentID "+agentId+" under the domain : " + domainName+"has been deleted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one JSON object per config row of the domain. With no rows it returns an empty array,
	 * and on an exception it returns whatever had been added so far.
	 */
	public static JSONArray getLogonAgentSchedulers(HttpServletRequest request, String domainName) {
		JSONArray logonAgentSchedArr = new JSONArray();
		try{
			Criteria logonASConfigCrit = new Criteria(Column.getColumn(LOGON_AGENT_CONFIG_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject logonASConfigDataObj = CommonUtil.getPersistenceLite().get(LOGON_AGENT_CONFIG_TABLE, logonASConfigCrit);
			if(!logonASConfigDataObj.isEmpty()) {
				Iterator it = logonASConfigDataObj.getRows(LOGON_AGENT_CONFIG_TABLE);
				while(it.hasNext()){
					Row r = (Row) it.next();
					Long scheduleId = (Long) r.get("SCHEDULE_ID");
					JSONObject logonAgentSchedProps  = new JSONObject();
					// Scheduler fields are filled first, so the keys put afterwards override any
					// with the same name and SCHEDULE_FREQUENCY can be formatted from the filled
					// fields.
					SchedulerHandler.fillSchedulerDetails(scheduleId, logonAgentSchedProps);
					logonAgentSchedProps.put("SCHEDULE_ID", scheduleId);
					logonAgentSchedProps.put("DOMAIN_NAME", domainName);
					logonAgentSchedProps.put("TECHNICIAN_NAME", r.get("TECHNICIAN_NAME"));
					logonAgentSchedProps.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(request, logonAgentSchedProps));
					// optInt yields 0 when ADMIN_STATUS is absent, which is then compared against
					// the framework's enable constant.
					logonAgentSchedProps.put("IS_ENABLED", logonAgentSchedProps.optInt("ADMIN_STATUS") == com.calvodex.ads.fw.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE.intValue());
					// indexOf == 0 means the name starts with the install key. Any other name,
					// including a missing one (optString gives ""), is shown as the customization
					// schedule.
					logonAgentSchedProps.put("SCHEDULE_DISPLAY_NAME", (logonAgentSchedProps.optString("SCHEDULE_NAME").indexOf(GINA_INSTALL_SCHEDULE) == 0) ? GINA_INSTALL_SCHEDULE : GINA_CUSTOM_SCHEDULE);
					logonAgentSchedArr.put(logonAgentSchedProps);
				}
			}
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		return logonAgentSchedArr;
	}
	
	/**
	 * Looks up the config row for the schedule ID; if none exists, the result is an empty object.
	 * When userDomainName is given and differs from the row's domain (ignoring case), it returns
	 * an object holding only isURLEdit=true and no schedule data. A null userDomainName skips that
	 * check.
	 */
	public static JSONObject getLogonAgentSchedulerDetails(Long scheduleId, String userDomainName) {
		JSONObject logonAgentSchedProps  = new JSONObject();
		try{
			Criteria logonASConfigCrit = new Criteria(Column.getColumn(LOGON_AGENT_CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject logonASConfigDataObj = CommonUtil.getPersistenceLite().get(LOGON_AGENT_CONFIG_TABLE, logonASConfigCrit);
			if(!logonASConfigDataObj.isEmpty()) {
				Iterator it = logonASConfigDataObj.getRows(LOGON_AGENT_CONFIG_TABLE);
				while(it.hasNext()){
					Row r = (Row) it.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					if(userDomainName != null && !domainName.equalsIgnoreCase(userDomainName)) {
						logonAgentSchedProps.put("isURLEdit", true);
						return logonAgentSchedProps;
					}
					Long agentId = (Long) r.get("AGENT_ID");
					SchedulerHandler.fillSchedulerDetails(scheduleId, logonAgentSchedProps);
					logonAgentSchedProps.put("SCHEDULE_ID", scheduleId);
					logonAgentSchedProps.put("AGENT_ID", agentId);
					logonAgentSchedProps.put("DOMAIN_NAME", domainName);
					logonAgentSchedProps.put("SCHEDULE_DISPLAY_NAME", (logonAgentSchedProps.optString("SCHEDULE_NAME").indexOf(GINA_INSTALL_SCHEDULE) == 0) ? GINA_INSTALL_SCHEDULE : GINA_CUSTOM_SCHEDULE);
					logonAgentSchedProps.put("SELECTED_DOMAIN_DETAILS", DomainUtil.getDomainGenDetails("NAME", domainName, new String[]{"DISTINGUISHED_NAME","NAME","OBJECT_GUID"}));
					// ouList records DNs already emitted, so several OU_DN rows with the same DN
					// yield one SELECTED_OUS entry.
					ArrayList ouList = new ArrayList();
					JSONArray selectedOuProps = new JSONArray(); 
					Criteria crit = new Criteria(Column.getColumn(LogonAgentSchedulerHandler.LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID"),agentId,QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn(LogonAgentSchedulerHandler.LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
					DataObject dObj = CommonUtil.getPersistenceLite().get(LogonAgentSchedulerHandler.LOGON_AGENT_OU_GROUP_CONFIG_TABLE, crit);
					if(!dObj.isEmpty()){
						Iterator itr = dObj.getRows(LogonAgentSchedulerHandler.LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
						while(itr.hasNext()){
							JSONObject ouObj = new JSONObject() ;
							Row row = (Row) itr.next();
							String dn = (String) row.get("OU_DN");
							if(!ouList.contains(dn)) {
								ouObj.put("DISTINGUISHED_NAME",dn );
								ouObj.put("OBJECT_GUID", row.get("OBJECT_GUID"));
								// The display name is derived from the DN rather than stored.
								ouObj.put("NAME", StringUtil.getNameFromDN(dn));
								selectedOuProps.put(ouObj);
								ouList.add(dn);
							}
						}
					}
					logonAgentSchedProps.put("SELECTED_OUS", selectedOuProps);
				}
			}
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		return logonAgentSchedProps;
	}
	
	/**
	 * Order matters: update the scheduler, build the new OU rows in memory, rebuild pending
	 * computers for the customization task, snapshot the agent's current OU rows, delete them and
	 * add the new ones. If the add fails, the snapshot is restored and the exception rethrown. The
	 * technician is recorded only after a successful add.
	 */
	public static void updateLogonAgentConfiguration(JSONObject requestObj) throws Exception {
		try{
			// optLong returns 0 when the key is missing, so a missing ID queries with 0.
			Long agentId = requestObj.optLong("AGENT_ID");
			String domainName = requestObj.optString("DOMAIN_NAME");
			Long scheduleId = requestObj.optLong("SCHEDULE_ID");
			// The OUs arrive as a JSON array string; if the key is missing, optString gives "" and
			// the JSONArray constructor throws before the scheduler is touched.
			JSONArray selectedOUs = new JSONArray(requestObj.optString("SELECTED_OU_DETAILS"));
			requestObj.put("inputParams", new JSONObject());
			SchedulerHandler.updateScheduler(requestObj); //update scheduler
			Hashtable selDomainAndOUs = new Hashtable();
			DataObject asOUConfobj = CommonUtil.getPersistence().constructDataObject();
			ArrayList ouList = new ArrayList();
			
			if(selectedOUs !=null) {
				for(int i = 0; i<selectedOUs.length(); i++) {
					JSONObject ouObj = selectedOUs.getJSONObject(i);
					String ouName = ouObj.getString("DISTINGUISHED_NAME");
					Row r = new Row(LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
					r.set("AGENT_ID", agentId);
					r.set("OBJECT_GUID", ouObj.getString("OBJECT_GUID"));
					r.set("DOMAIN_NAME", domainName);
					// Only the DN list passed on to the pending table is deduplicated; every array
					// entry still becomes its own row.
					if(!ouList.contains(ouName)) {
						ouList.add(ouName);			
					}
					r.set("OU_DN", ouName);
					asOUConfobj.addRow(r);
				}
			}
			// Single entry mapping the domain to its distinct DNs, which is the shape
			// addToPendingTable iterates over.
			selDomainAndOUs.put(domainName, ouList);
			Long taskId =  SchedulerHandler.getTaskId(scheduleId);
			String taskName = SchedulerHandler.getTaskName(taskId);		
			// The pending list is built from the newly selected OUs, not from the stored rows, so
			// it does not depend on the rewrite below.
			if(taskName.equals("adssp.xml.taskflow.gina_cusotmization")) {
			addToPendingTable(agentId,selDomainAndOUs);
			}
			// The snapshot must be taken before the delete so it can be restored. It matches on
			// agent only, like deleteConfiguredOUs, so it covers the agent's rows in every domain.
			DataObject oldOUs = CommonUtil.getPersistence().get(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, new Criteria(Column.getColumn(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId, QueryConstants.EQUAL));
			// deleteConfiguredOUs swallows its own errors, so the add below runs even if the
			// delete failed.
			deleteConfiguredOUs(agentId);
			try {
				CommonUtil.getPersistenceLite().add(asOUConfobj);
			} catch (Exception addEx) {
				// If the restore itself throws, that exception propagates instead of addEx.
				restoreConfiguredOUs(oldOUs);
				throw addEx;
			}
			updateTechnician(scheduleId);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Copies the four columns of each snapshot row into fresh Row objects and adds them in one
	 * batch. Null or empty input does nothing, and errors propagate.
	 */
	private static void restoreConfiguredOUs(DataObject oldOUs) throws Exception {
		if(oldOUs == null || oldOUs.isEmpty()) {
			return;
		}
		DataObject restoreObj = CommonUtil.getPersistence().constructDataObject();
		Iterator itr = oldOUs.getRows(LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
		while(itr.hasNext()) {
			Row old = (Row) itr.next();
			Row r = new Row(LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
			r.set("AGENT_ID", old.get("AGENT_ID"));
			r.set("OBJECT_GUID", old.get("OBJECT_GUID"));
			r.set("DOMAIN_NAME", old.get("DOMAIN_NAME"));
			r.set("OU_DN", old.get("OU_DN"));
			restoreObj.addRow(r);
		}
		CommonUtil.getPersistenceLite().add(restoreObj);
	}
	
	/**
	 * Finds every schedule of the customization task through its Task_Input rows and rebuilds
	 * pending computers only for those whose admin status is enabled.
	 */
	public static void populatecustomGinaTaskForAllDomain(){
		try{
			Long taskId = SchedulerHandler.getTaskIDByName(CUSTOM_GINA_TASK_NAME);
			Criteria taskCriteria = new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistenceLite().get("Task_Input", taskCriteria);
			if(!dObj.isEmpty()){
		    	Iterator itr = dObj.getRows("Task_Input");
		    	while(itr.hasNext()){
		    		Row row = (Row) itr.next();
		    		Long scheduleId = ((Long) row.get("SCHEDULE_ID") );
		    		int adminStatus = SchedulerHandler.getAdminStatus(scheduleId);
		    		if(adminStatus == SchedulerUtil.ADMIN_STATUS_ENABLE){
		    			populatecustomGinaTask(scheduleId,CUSTOM_GINA_TASK_NAME);
		    		}
		    	}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses only the first config row for the schedule. If the agent has no OU rows, it stores the
	 * domain root (its DN and GUID) as the agent's single OU row. In that branch the list passed
	 * on stays empty, because the new row is not added to ouList.
	 */
	public static void populatecustomGinaTask(Long scheduleId,String taskName){
	    try{
	    	Criteria logonASConfigCrit = new Criteria(Column.getColumn(LOGON_AGENT_CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject logonASConfigDataObj = CommonUtil.getPersistenceLite().get(LOGON_AGENT_CONFIG_TABLE, logonASConfigCrit);
			Hashtable selDomainAndOUs = new Hashtable();
	    	if(!logonASConfigDataObj.isEmpty()){
	    		Row r = logonASConfigDataObj.getFirstRow(LOGON_AGENT_CONFIG_TABLE);
	    		Long agentId = (Long) r.get("AGENT_ID");
	    		String domainName = (String) r.get("DOMAIN_NAME");
	    		// The OU lookup here is by agent alone, so rows from any domain for this agent
	    		// count.
	    		Criteria crit = new Criteria(Column.getColumn(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId, QueryConstants.EQUAL);
	    		DataObject dObj = CommonUtil.getPersistenceLite().get(LOGON_AGENT_OU_GROUP_CONFIG_TABLE,crit);
	    		ArrayList ouList = new ArrayList();
	    		if(dObj.isEmpty()){
	    			Hashtable domDet = DomainUtil.getDomainGenDetails("NAME", domainName, new String[]{"DISTINGUISHED_NAME","NAME","OBJECT_GUID"});
	    			Row row = new Row(LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
		    		row.set("AGENT_ID", agentId);
		    		row.set("DOMAIN_NAME", domainName);
		    		row.set("OBJECT_GUID", (String)domDet.get("OBJECT_GUID"));
		    		row.set("OU_DN",	(String)domDet.get("DISTINGUISHED_NAME") );
		    		dObj.addRow(row);
		    		CommonUtil.getPersistenceLite().add(dObj);
	    		}else{
	    			Iterator itr = dObj.getRows(LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
	    			while(itr.hasNext()){
	    				Row row = (Row) itr.next();
	    				String dn = (String) row.get("OU_DN");
	    				if(!ouList.contains(dn)) {
							ouList.add(dn);
						}
	    			}
	    		}
	    		selDomainAndOUs.put(domainName, ouList);
	    		// Always true when called from populatecustomGinaTaskForAllDomain, which passes
	    		// CUSTOM_GINA_TASK_NAME.
	    		if(taskName.equals("adssp.xml.taskflow.gina_cusotmization")) {
				addToPendingTable(agentId,selDomainAndOUs);
				}
	    	}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Removes the agent's OU rows across all domains; failures are printed, not thrown.
	 */
	public static void deleteConfiguredOUs(Long agentId) {
		try {
			Criteria crit = new Criteria(Column.getColumn(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID"),agentId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * First deletes all of the agent's pending rows, then builds the pending rows for each domain.
	 * It queries the domain's computer table, left-joined to AgentComputerDetails on OBJECT_GUID,
	 * for computers whose DN ends with one of the OUs and whose install status is a successful
	 * install or reinstall. For example, the OU "OU=Sales,DC=ex,DC=com" gives the pattern
	 * "*OU=Sales,DC=ex,DC=com", which matches "CN=PC1,OU=Sales,DC=ex,DC=com".
	 */
	public static void addToPendingTable(Long agentId, Hashtable domainOUSelected){
		try{
			Criteria c = new Criteria(Column.getColumn("SSPASPendingComputers","AGENT_ID"), agentId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
			
			Enumeration domainSelectedName = domainOUSelected.keys();
			while(domainSelectedName.hasMoreElements()){
				DataObject pendTblDObj = CommonUtil.getPersistence().constructDataObject();
	    	 	String domainName= (String) domainSelectedName.nextElement(); 
	    	 	String tableName = DomainUtil.getDomainComputerTableName(domainName);
	    	 	SelectQuery selQuery = new SelectQueryImpl(Table.getTable(tableName));
	    	 	selQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
	    	 	selQuery.addSelectColumn(Column.getColumn(tableName, "DN_STRING"));
	    	 	ArrayList ouList = (ArrayList)domainOUSelected.get(domainName);
	    	 	// The LIKE patterns are built from the list getParentOUs returns, not from the raw
	    	 	// selection.
	    	 	ouList = OUUtil.getParentOUs(ouList);
	    	 	// Because this status test is required, computers with no AgentComputerDetails row
	    	 	// (null status after the left join) never match.
	    	 	Criteria successCrit = new Criteria(Column.getColumn(AGENT_TABLE, "INSTALL_STATUS"), "adssp_admin_gina_install_success", QueryConstants.EQUAL);
	    		successCrit = successCrit.or(new Criteria(Column.getColumn(AGENT_TABLE, "INSTALL_STATUS"), "adssp_admin_gina_reinstall_success", QueryConstants.EQUAL));
	    	 	Criteria crit=null;
	    	 	for(int ouCount=0;ouCount<ouList.size();ouCount++) {
	    			Criteria ouCrit = new Criteria(Column.getColumn(tableName, "DN_STRING"), "*"+ouList.get(ouCount),QueryConstants.LIKE, false);	// leading wildcard matches DNs ending with the OU
	    			crit = (crit!=null)?crit.or(ouCrit):ouCrit;
	    	 	}
	    		Join join = new Join(tableName, AGENT_TABLE, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);
	    		selQuery.addJoin(join);
	    	 	// With an empty OU list, crit stays null and only the install-status test filters
	    	 	// the domain's computers.
	    	 	Criteria finalCrit = (crit!=null)?crit.and(successCrit):successCrit;
	    	 	selQuery.setCriteria(finalCrit);
	    	 	DataObject dataObject = CommonUtil.getPersistence().get(selQuery);
	    	 	Iterator iterator = dataObject.getRows(tableName);
	    	 	while(iterator.hasNext()){
	    	 		Row row = new Row("SSPASPendingComputers");
	    	 		Row r = (Row)iterator.next();
	    	 		row.set("AGENT_ID", agentId);
	    	 		row.set("COMPUTER_DN", (String)r.get("DN_STRING"));
	    	 		row.set("OBJECT_GUID", (String)r.get("OBJECT_GUID"));
					pendTblDObj.addRow(row);
				}
	    	 	// One add per domain. The agent's old pending rows were already deleted at the
	    	 	// start, so a failure in a later domain leaves only the domains stored before it.
	    	 	CommonUtil.getPersistenceLite().add(pendTblDObj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the logged-in user's sAMAccountName from their login ID and writes it to
	 * TECHNICIAN_NAME on the schedule's config row. It returns the name even if the later update
	 * fails, or null if resolving it failed. Errors are logged as warnings, not thrown.
	 */
	public static String updateTechnician(Long scheduleId){
		String technicianName =null;
	    try{
		    Long loginId = AuthUtil.getUserCredential().getLoginId();
		    technicianName = UserUtil.getSamAccountNameByLoginId(loginId);
			Criteria crit = new Criteria(Column.getColumn(LOGON_AGENT_CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		    DataObject dObj = CommonUtil.getPersistence().get(LOGON_AGENT_CONFIG_TABLE, crit);
			Row row = dObj.getFirstRow(LOGON_AGENT_CONFIG_TABLE);
			row.set("TECHNICIAN_NAME", technicianName);
			dObj.updateRow(row);
			CommonUtil.getPersistence().update(dObj);
						
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception in updateTechnician :"+e.toString());
			logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
		}
		return technicianName;
	}
	
}
