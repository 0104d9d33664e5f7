/*
 * Handles the database-backup admin requests through a lazily created singleton: it returns the
 * scheduled backup settings with the schedule periods on offer, saves a new backup schedule, and
 * runs a backup on demand. Each method writes its reply with CommonUtil.setResponseJSON, putting
 * the outcome under sSTATUS on success or eSTATUS on failure. Saving a schedule needs the built-in
 * database, and that database must be MySQL or Postgres. An immediate backup only checks that the
 * database is built in.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.db.adapter.BackupRestoreConfigurations.BACKUP_STATUS;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.BackupHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.io.File;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BackupSchedulerServlet {
	
	private static Logger logger = Logger.getLogger(BackupSchedulerServlet.class.getName());
	/**
	 * Resolved once at class load from the server.home system property, and used only as the
	 * fallback when a schedule carries no backup location.
	 */
	private static String defBackupDir=new File(System.getProperty("server.home")).getAbsolutePath();
	private volatile static BackupSchedulerServlet instance = null;
	
	/**
	 * Double-checked locking: the volatile field lets threads that skip the lock see a fully built
	 * instance.
	 */
	public static BackupSchedulerServlet getInstance(){
		if(instance == null){
			synchronized(BackupSchedulerServlet.class){
				if(instance == null){
					instance = new BackupSchedulerServlet();
				}
			}
		}
		return instance;
	}
	
	private BackupSchedulerServlet(){}
	
	/**
	 * On failure the stack trace is printed and the request gets only HTTP 500, with no JSON body
	 * written here.
	 */
	public void getBackUpSettings(HttpServletRequest request , HttpServletResponse response){
		try {
			JSONObject props = BackupHandler.getScheduledProps();
			props.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
			CommonUtil.setResponseJSON(response,props.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Rejections and errors are not thrown; they become a resource key under eSTATUS. On success,
	 * sSTATUS holds text already localized from the request's bundle.
	 */
	public void updateBackUpSettings(HttpServletRequest request , HttpServletResponse response)throws Exception{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String sSTATUS = rb.getString("adssp.common.text.success_update");
		JSONObject statusJson=new JSONObject();
		try {
			String dbName = PersistenceInitializer.getConfigurationValue("DBName");
			if(!BackupHandler.isBuiltInDB()){
				statusJson.put("eSTATUS", "adssp.admin.customization.dbbackup_scheduler.supports_only_inbuilt_db");
			}else if(!dbName.equalsIgnoreCase("mysql") && !dbName.equalsIgnoreCase("postgres")){
				// The key suffix is the configured name as stored, so "oracle" yields
				// ...not_support_oracle.
				statusJson.put("eSTATUS", "adssp.admin.customization.dbbackup_scheduler.not_support_"+dbName);
			}else{
				// SCHEDULE_PROPS is a JSON string; a missing key makes getString or getLong throw,
				// and the reply becomes unexpected_error.
				JSONObject scheduleProps = new JSONObject(request.getParameter("SCHEDULE_PROPS"));
				String schType = scheduleProps.getString("SCHEDULE_TYPE");
				// Day and date are parsed from strings only for the matching type, and -1 marks
				// them unused; Weekly with "3" gives DAY_OF_WEEK 3 and DATE_OF_MONTH -1.
				scheduleProps.put("DAY_OF_WEEK", "Weekly".equalsIgnoreCase(schType)?Integer.parseInt(scheduleProps.getString("DAY_OF_WEEK")):-1);
				scheduleProps.put("DATE_OF_MONTH", "Monthly".equalsIgnoreCase(schType)?Integer.parseInt(scheduleProps.getString("DATE_OF_MONTH")):-1);
				scheduleProps.put("ADMIN_STATUS",  SchedulerUtil.ADMIN_STATUS_ENABLE);
				Long timeOfDay = null,minOfHour = null;
	
				// Hourly values are copied under TIME_OF_DAY and MINS_OF_HOUR below, so the
				// scheduler reads the same two keys for every schedule type.
				if("Hourly".equalsIgnoreCase(schType)){
					timeOfDay = scheduleProps.getLong("TIME_PERIOD");
					minOfHour = scheduleProps.getLong("HOURLY_MINS_OF_HOUR");
				}else{
					timeOfDay = scheduleProps.getLong("TIME_OF_DAY");
					minOfHour = scheduleProps.getLong("MINS_OF_HOUR");
				}
				scheduleProps.put("TIME_OF_DAY",timeOfDay);
				scheduleProps.put("MINS_OF_HOUR",minOfHour);
				String bkLoc = scheduleProps.optString("BACKUP_LOCATION", null);
				if(bkLoc == null){
					// The regex matches a backslash, "bin", a backslash and any two characters, so
					// "C:\App\bin\.." becomes "C:\App\Backup"; a path with no such segment is kept
					// unchanged.
					bkLoc = defBackupDir.replaceFirst("\\\\bin\\\\..", "\\\\Backup");
				}
				JSONObject defTaskProps = new JSONObject();
				defTaskProps.put("adssp.admin.customization.dbbackup_scheduler", bkLoc);
				
				scheduleProps.put("DEFAULT_TASK_PROPS", defTaskProps);
				SchedulerHandler.getInstance().updateReportScheduler(request, scheduleProps, false);
				statusJson.put("sSTATUS", sSTATUS);
				
			}
		} catch (Exception e) {
			statusJson.put("eSTATUS", "adssp.common.text.unexpected_error");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, statusJson.toString());
	}
	public void doDBBackup(final HttpServletRequest request,final HttpServletResponse response)throws Exception{
		JSONObject backUpResultProps = new JSONObject();
		try{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String sSTATUS = "";
			if(!BackupHandler.isBuiltInDB()){
				throw new Exception(rb.getString("adssp.admin.customization.dbbackup_scheduler.supports_only_inbuilt_db"));
			}
			// % and + are escaped before decoding so they come back as typed, so "D:\bk+1" stays
			// "D:\bk+1" instead of turning into "D:\bk 1".
			String backupDir = URLDecoder.decode(request.getParameter("bkLocation").replaceAll("%", "%25").replaceAll("\\+", "%2B"),"UTF-8");
			int backUpStatus= BackupHandler.executeDBBackupOperation(backupDir);
			// A restored-backup status also counts as success.
			if(backUpStatus == BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue() ||
					backUpStatus == BACKUP_STATUS.RESTORED_BACKUP.getValue()){
				sSTATUS = rb.getString("adssp.admin.customize.db_backup_schedule.backup_success");
			}else if(backUpStatus== BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS.getValue() ||
					(backUpStatus >= BACKUP_STATUS.BACKUP_PROCESS_STARTED.getValue() &&
					backUpStatus <= BACKUP_STATUS.APPENDING_WALFILES_IN_FULLBACKUPZIP_COMPLETED
							.getValue())){
				sSTATUS = rb.getString("adssp.admin.customize.db_backup_schedule.already_bkup_process_running");
			}else if(backUpStatus == BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue() ||
					backUpStatus == BACKUP_STATUS.BACKUP_PROCESS_TERMINATED.getValue()){
				throw new Exception(rb.getString("adssp.admin.customize.db_backup_schedule.err_while_db_backup"));
			}else if(backUpStatus == 0){
				throw new Exception(rb.getString("adssp.reset_unlock.accounts.username.statusmsg_no_domain"));
			}
			logger.log(Level.INFO, "Database Backup Status {0}", backUpStatus);
			backUpResultProps.put("sSTATUS", sSTATUS);
		}catch (Exception e) {
			backUpResultProps.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, backUpResultProps.toString());
	}
}
