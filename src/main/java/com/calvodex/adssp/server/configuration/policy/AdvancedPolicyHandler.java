/*
 * Creates, reads and saves the advanced settings of a self-service policy, keyed by its policy id,
 * across many persistence tables. addAPCRows seeds a new policy with default rows in one
 * DataObject; getAPCDetails reads those tables back into one flat JSON for the settings page;
 * setAPCDetails takes the same JSON shape and writes it back. The JSON keys are column names, or
 * for notifications the column name joined to the notification id, so a read and a save map
 * one-to-one. The remaining methods cover captcha bit masks, LDAP filter criteria, DC selection,
 * schedules and single-value lookups.
 */
package com.calvodex.adssp.server.configuration.policy;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.IntegrationHandler;
import com.calvodex.adssp.server.configuration.layout.ModificationRuleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TabCustomization;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and every public method catches its own exceptions, prints them and
 * returns whatever it had built so far, usually an empty string, array or JSON object.
 */
public class AdvancedPolicyHandler 
{
	
	/**
	 * Notification ids are stored in PolicyNotifications.NOTIFICATION_ID and appear as suffixes of
	 * the notification JSON keys, for example SUBJECT_1 for the reset password mail. Mail, SMS and
	 * push variants of one event get separate ids.
	 */
	public static final long RESET_PWD_MAIL_NOTIFICATION_ID = 1;		
	public static final long UNLOCK_ACC_MAIL_NOTIFICATION_ID = 2;	
	public static final long CHANGE_PWD_MAIL_NOTIFICATION_ID = 3;	
	public static final long VC_EMAIL_NOTIFICATION_ID = 4;	
	public static final long VC_MOBILE_NOTIFICATION_ID = 5;		
	public static final long RESET_PWD_SMS_NOTIFICATION_ID = 6;
	public static final long UNLOCK_ACC_SMS_NOTIFICATION_ID = 7;	
	public static final long CHANGE_PWD_SMS_NOTIFICATION_ID = 8;	
	public static final long RESET_PWD_PUSH_NOTIFICATION_ID = 10;
	public static final long UNLOCK_ACC_PUSH_NOTIFICATION_ID = 11;	
	public static final long CHANGE_PWD_PUSH_NOTIFICATION_ID = 12;	
	/**
	 * The admin notification also gets a row on demand from addAdminNotificationDetails when a
	 * policy has none.
	 */
	public static final long ADMIN_NOTIFICATION_ID = 9;
	/**
	 * Operation ids are the SSPCustomScript.OPERATION_ID values for the two scripted operations.
	 */
	public static final long RESET_OPERATION_ID = 1;				
	public static final long UNLOCK_OPERATION_ID = 2;	
	public static final long ENROLLMENT_MAIL_NOTIFICATION_ID = 13;
	public static final long ENROLLMENT_SMS_NOTIFICATION_ID = 14;
	public static final long SELF_UPDATE_MAIL_NOTIFICATION_ID = 15;
	public static final long SELF_UPDATE_SMS_NOTIFICATION_ID = 16;
	public static final long BLOCKED_USER_MAIL_NOTIFICATION_ID = 17;
	public static final long BLOCKED_USER_SMS_NOTIFICATION_ID = 18;
	public static final long ENROLLMENT_PUSH_NOTIFICATION_ID = 19;
	public static final long BLOCKED_USER_PUSH_NOTIFICATION_ID = 20;
	/**
	 * The ticket generation row keeps a JSON request body in MAIL_CONTENT rather than a resource
	 * key, which is why the read path does not turn its line breaks into HTML.
	 */
	public static final long TICKET_GENERATION_ID = 21;
	public static final long TFA_EMAIL_VERIFICATION_CODE_ID = 22;
	public static final long TFA_SMS_VERIFICATION_CODE_ID = 23;
	public static final long WIN_TFA_EMAIL_VERIFICATION_CODE_ID = 24;
	public static final long WIN_TFA_SMS_VERIFICATION_CODE_ID = 25;
	
	/**
	 * operationIds and operationModules are parallel: index 0 pairs id 1 with RESET and index 1
	 * pairs id 2 with UNLOCK, giving JSON keys such as SCRIPT_COMMAND_RESET. Both arrays must keep
	 * the same length and order.
	 */
	static Long [] operationIds = {RESET_OPERATION_ID, UNLOCK_OPERATION_ID};
	static String [] operationModules = {"RESET","UNLOCK"};
	
	/**
	 * These tables hold one row per policy whose columns go straight into the settings JSON under
	 * their own names, and come straight back from it on save.
	 */
	public static final String[] DIRECT_MAPPING_TABLES = {"SSPSecurity", "SSPBlocking", "SSPPolicyGeneral"};
	/**
	 * These tables are fetched in the same query but mapped by hand, because they hold several
	 * rows per policy or need renamed keys.
	 */
	public static final String[] OTHER_TABLES = {"PolicyConfiguration", "PolicyNotifications","SSPCustomScript", "SSPPasswordPolicy", "SSPPolicyDetails", "SSPPolicies","SSPTabSettings"};
	
	/**
	 * Returns one column of the first row found for the policy in the given table, as a string. It
	 * returns an empty string when no row matches, when the query fails, or when the column value
	 * is null, because the toString call then throws and the catch leaves ret unchanged.
	 */
	public static String getRequiredPCValue(Long policyId, String columnName, String tableName)
	{
		String ret = "";
		try
		{
			Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			
			if(!obj.isEmpty())
			{
				Row r = obj.getRow(tableName);
				ret = r.get(columnName).toString();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Adds every default row a new policy needs. Everything except the question details and the
	 * MFA rows is collected in one DataObject and written by a single add at the end, so a failure
	 * while building means nothing from this batch is stored.
	 */
	public static void addAPCRows(Long policyId)
	{
		try
		{
			// Rows are only staged here; nothing reaches the database until the add after the tab
			// loop.
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			Row sspSecRow = new Row("SSPSecurity");
			sspSecRow.set("POLICY_ID", policyId);
			// New policies start with session expiry enabled (1) and a value of 5 in
			// SESSION_EXPIRY_TIME.
			sspSecRow.set("SESSION_EXPIRY_TIME", new Long(5));
			sspSecRow.set("SESSION_EXPIRY", new Long(1));
			dataObject.addRow(sspSecRow);	
			
			Row sspBlockRow = new Row("SSPBlocking");
			sspBlockRow.set("POLICY_ID", policyId);
			// Blocking defaults: 5 attempts, with 30 in both the reset window and the block
			// duration columns.
			sspBlockRow.set("MAX_ATTEMPTS", 5);
			sspBlockRow.set("RESET_ATTEMPTS", 30);
			sspBlockRow.set("BLOCKING_DURATION", 30);
		
			dataObject.addRow(sspBlockRow);			
			
			// The six arrays from here on are parallel, with 25 entries each; entry i of every
			// array describes one PolicyNotifications row. Adding a notification means adding one
			// entry at the same position in each array.
			Long [] notificationIds = { RESET_PWD_MAIL_NOTIFICATION_ID, UNLOCK_ACC_MAIL_NOTIFICATION_ID, CHANGE_PWD_MAIL_NOTIFICATION_ID, 
					VC_EMAIL_NOTIFICATION_ID, VC_MOBILE_NOTIFICATION_ID, RESET_PWD_SMS_NOTIFICATION_ID, UNLOCK_ACC_SMS_NOTIFICATION_ID, 
					CHANGE_PWD_SMS_NOTIFICATION_ID, ADMIN_NOTIFICATION_ID, TICKET_GENERATION_ID, RESET_PWD_PUSH_NOTIFICATION_ID, UNLOCK_ACC_PUSH_NOTIFICATION_ID,
					CHANGE_PWD_PUSH_NOTIFICATION_ID, ENROLLMENT_MAIL_NOTIFICATION_ID, ENROLLMENT_SMS_NOTIFICATION_ID, SELF_UPDATE_MAIL_NOTIFICATION_ID, SELF_UPDATE_SMS_NOTIFICATION_ID,BLOCKED_USER_MAIL_NOTIFICATION_ID,
					BLOCKED_USER_SMS_NOTIFICATION_ID, ENROLLMENT_PUSH_NOTIFICATION_ID, BLOCKED_USER_PUSH_NOTIFICATION_ID, TFA_EMAIL_VERIFICATION_CODE_ID, TFA_SMS_VERIFICATION_CODE_ID, WIN_TFA_EMAIL_VERIFICATION_CODE_ID, 
					WIN_TFA_SMS_VERIFICATION_CODE_ID};
			// NOTIFICATION_TYPE values repeat across channels, for example Reset Password appears
			// for mail, SMS and push, so only the id tells the rows apart.
			String [] notificationType = { "Reset Password", "Unlock Account", "Change Password", 
					"VERIFICATION_CODE_MAIL", "VERIFICATION_CODE_MOBILE", "Reset Password", "Unlock Account", 
					"Change Password", "Admin Notification", "Ticket Generation", "Reset Password", "Unlock Account", 
					"Change Password", "Enrollment Acknowledgement", "Enrollment Acknowledgement", "Self Update", "Self Update","Blocked User",
					"Blocked User", "Enrollment Acknowledgement", "Blocked User", "LOGON_TFA_MAIL", "LOGON_TFA_MOBILE", "WIN_TFA_MAIL", 
					"WIN_TFA_MOBILE"};

			// Most subjects and bodies are resource bundle keys, resolved later by getAPCDetails;
			// the ticket entry holds literal text instead.
			String [] subject = {"adssp.admin.policies.policy_config.apc_notify_rp_subject", "adssp.admin.policies.policy_config.apc_notify_ua_subject", "adssp.admin.policies.policy_config.apc_notify_cp_subject", 
					"adssp.admin.policies.policy_config.apc_notify_rp_verify_code_subject", "adssp.admin.policies.policy_config.apc_notify_rp_verify_code_subject", "adssp.admin.policies.policy_config.apc_notify_rp_subject", "adssp.admin.policies.policy_config.apc_notify_ua_subject", 
					"adssp.admin.policies.policy_config.apc_notify_cp_subject", "adssp.admin.policies.policy_config.apc_notify_admin_subject", "Ticket Subject","adssp.admin.policies.policy_config.apc_notify_rp_subject", "adssp.admin.policies.policy_config.apc_notify_ua_subject", 
					"adssp.admin.policies.policy_config.apc_notify_cp_subject","adssp.reports.filter.enrollment_notification_ack","adssp.admin.policies.policy_config.aidv_enr_mob_sub", 
					"adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification", "adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification", "adssp.reports.audit_report.notification_delivery_report.block_user_notification",
					 "adssp.reports.audit_report.notification_delivery_report.block_user_notification", "adssp.reports.filter.enrollment_notification_ack", "adssp.reports.audit_report.notification_delivery_report.block_user_notification", "adssp.login.tfa.email_verification_subject",
					"adssp.login.tfa.email_verification_subject", "adssp.configuration.mfa.advanced.win_tfa_mail_subject", 
					"adssp.configuration.mfa.advanced.win_tfa_mail_subject"};

			// Entry 9 (id 21) is a JSON template with %displayName% and %action% placeholders,
			// stored as is instead of a resource key.
			String [] mailContent = {"adssp.admin.policies.policy_config.apc_notify_rp_body", "adssp.admin.policies.policy_config.apc_notify_ua_body", "adssp.admin.policies.policy_config.apc_notify_cp_body", 
					"adssp.admin.policies.policy_config.apc_notify_rp_mail_verify_code_body", "adssp.admin.policies.policy_config.apc_notify_rp_sms_verify_code_body", "adssp.admin.policies.policy_config.apc_sms_notify_rp_body", "adssp.admin.policies.policy_config.apc_sms_notify_ua_body", 
					"adssp.admin.policies.policy_config.apc_sms_notify_cp_body", 
					"adssp.admin.policies.policy_config.apc_notify_admin_body_new",
					"{\r\n" + 
					"\"operation\": {\r\n" + 
					"\"details\": {\r\n" + 
					"\"requester\": \"%displayName%\",\r\n" + 
					"\"subject\": \"%action%\",\r\n" + 
					"\"description\": \"%action%\", \r\n" + 
					"\"technician\": \"ADSSP Technician\",\r\n" + 
					"\"status\": \"open\"\r\n" + 
					"}\r\n" + 
					"}\r\n" + 
					"}", 
					"adssp.admin.policies.policy_config.apc_sms_notify_rp_body", "adssp.admin.policies.policy_config.apc_sms_notify_ua_body",
					"adssp.admin.policies.policy_config.apc_sms_notify_cp_body", "adssp.admin.policies.policy_config.aidv_enr_cont", "adssp.admin.policies.policy_config.aidv_enr_mob_cont",
					"adssp.admin.policies.policy_config.aidv_self_update_content", "adssp.admin.policies.policy_config.aidv_self_update_content_sms", "adssp.admin.policies.policy_config.aidv_user_blcoked_content",
					"adssp.admin.policies.policy_config.aidv_user_blcoked_content_sms", "adssp.admin.policies.policy_config.aidv_enr_mob_cont", "adssp.admin.policies.policy_config.aidv_user_blcoked_content_sms",
					"adssp.login.tfa.email_verification_message", "adssp.login.tfa.sms_verification_message", 
					"adssp.configuration.mfa.advanced.win_tfa_mail_content", "adssp.configuration.mfa.advanced.win_tfa_mobile_content"};

			// SEND_VIA decides, among other things, whether getAPCDetails converts the body's line
			// breaks to HTML; only MAIL rows are converted.
			String [] sendVia = {"MAIL", "MAIL", "MAIL", "MAIL", "SMS", "SMS", "SMS", 
					"SMS", "MAIL", "MAIL", "PushNotification", "PushNotification", "PushNotification", 
					"MAIL","SMS",  "MAIL", "SMS", "MAIL", "SMS", "PushNotification", 
					"PushNotification", "MAIL", "SMS", "MAIL", "SMS"};

			// Only the two verification code rows (ids 4 and 5) and the four two-factor code rows
			// (ids 22 to 25) start enabled; the other nineteen start disabled.
			Long [] enabled = { 0L, 0L, 0L, 1L, 1L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 1L, 1L, 1L, 1L};
		
			for(int i=0; i<notificationIds.length; i++)
			{
				Row polNotificationRow = new Row("PolicyNotifications");
				polNotificationRow.set("POLICY_ID", policyId);
				polNotificationRow.set("NOTIFICATION_ID", notificationIds[i]);
				polNotificationRow.set("NOTIFICATION_TYPE", notificationType[i]);
				polNotificationRow.set("SUBJECT", subject[i]);
				polNotificationRow.set("MAIL_CONTENT", mailContent[i]);
				polNotificationRow.set("SEND_VIA", sendVia[i]);
				polNotificationRow.set("ENABLED", enabled[i]);
				dataObject.addRow(polNotificationRow);
			}
			// One SSPPolicies row per scheduled task; POLICYCONFIG_ID holds the policy id and
			// POLICY_ID holds the scheduler task id, the reverse of what the names suggest.
			Row row = new Row("SSPPolicies");
			row.set("POLICYCONFIG_ID", policyId);
			row.set("POLICY_ID", SchedulerHandler.RESET_TASK_ID);
			row.set("POLICY_NAME", "Reset Password Policy");
			dataObject.addRow(row);
			
			row = new Row("SSPPolicies");
			row.set("POLICYCONFIG_ID", policyId);
			row.set("POLICY_ID", SchedulerHandler.UNLOCK_TASK_ID);
			row.set("POLICY_NAME", "UnLockOut Policy");
			dataObject.addRow(row);
			
			// The default new password for automatic reset is the %logonName% placeholder;
			// getAPCDetails falls back to the same value when it finds it empty.
			row = new Row("SSPPolicyDetails");
			row.set("POLICYCONFIG_ID", policyId);
			row.set("POLICY_ID", SchedulerHandler.RESET_TASK_ID);
			row.set("PROPERTY_NAME", "pwdValue");
			row.set("PROPERTY_VALUE", "%logonName%");
			dataObject.addRow(row);
			
			// The question settings row is only staged if none exists yet, so a repeat call does
			// not duplicate it.
			Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPQASettings", crit);
			
			if(obj.isEmpty())
			{
				Row sspQARow = new Row("SSPQASettings");
				sspQARow.set("POLICY_ID", policyId);
				dataObject.addRow(sspQARow);	
			}
			
			// Question details are stored by SQAAuthenticator, outside the batch built here.
			SQAAuthenticator.addQuestionDetails(policyId);
			
			// Each of the two operations gets an SSPCustomScript row with only policy and
			// operation ids set; setAPCDetails fills in the enable flag and command.
			for(int i=0; i<operationIds.length;i++)
			{
				Row sspCustomRow = new Row("SSPCustomScript");
				sspCustomRow.set("POLICY_ID", policyId);
				sspCustomRow.set("OPERATION_ID", operationIds[i]);
				dataObject.addRow(sspCustomRow);	
			}
			
			createPwdPolicyRows(policyId, dataObject);
			
			// Password and unlock sync on success start as "1".
			Row sspPolGenRow = new Row("SSPPolicyGeneral");
			sspPolGenRow.set("POLICY_ID", policyId);
			sspPolGenRow.set("PWD_SYNC_ON_SUCCESS", "1");//enabled by default
			sspPolGenRow.set("UNLOCK_SYNC_ON_SUCCESS", "1");//enabled by default
			dataObject.addRow(sspPolGenRow);
			
			// Each value in the tab JSON is expected to carry PRIORITY and TAB_ID as Long and
			// TAB_DISPLAY_NAME as String; the casts throw otherwise and the whole batch is lost.
			JSONObject tabDetails = TabCustomization.getDUTabs();
			Iterator keys = tabDetails.keys();
			
			while(keys.hasNext())
			{
				JSONObject json = (JSONObject)tabDetails.get((String) keys.next());
				Long priority = (Long)(json.get("PRIORITY"));
				Long tabId = (Long)(json.get("TAB_ID"));
				
				// The personalize and unavailable tabs never get a per-policy row.
				if(!TabCustomization.PERSONALIZE_TAB_ID.equals(tabId) && !TabCustomization.UNAVAILABLE_TAB_ID.equals(tabId))
				{
					Row sspTabs = new Row("SSPTabSettings");
					sspTabs.set("POLICY_ID", policyId);
					sspTabs.set("TAB_ID", tabId);
					sspTabs.set("TAB_DISPLAY_NAME", (String)json.get("TAB_DISPLAY_NAME"));
					sspTabs.set("PRIORITY", priority);
					// The tab with priority 1 becomes the default tab; every other tab is stored
					// with IS_DEFAULT false.
					sspTabs.set("IS_DEFAULT", (priority.equals(1L))?true:false);
					dataObject.addRow(sspTabs);
				}
			} 
		
			CommonUtil.getPersistenceLite().add(dataObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Runs outside the try, so the MFA rows are added even when the batch above failed.
		MFAAdvancedConfigHandler.addRows(policyId);
	}
	
	/**
	 * Stages one SSPPasswordPolicy row for each of five strength levels into the caller's
	 * DataObject without writing it.
	 */
	public static void createPwdPolicyRows(Long policyId, DataObject dataObject)
	{
		 try
		 {
			 // Row i of values is matched to the leading columns of policyProps by position, so
			 // shorter rows leave later columns unset. Weak has two values and sets only
			 // LEVEL_NAME and MIN_LEN (5); Strong sets the first nine columns; Custom sets all
			 // twelve.
			 String[][] policyPropsValues = { {"Strong", "8", "2", "1", "1", "1", "2", "1", "5"},
					 							{"Good", "6", "1", "1", "1", "1", "2", "1"},
					 							{"Weak","5"},
					 							{"Too Short","4"},
					 							{"Custom", "8", "2", "1", "1", "1", "2", "1", "5", "-1", "3", "qwerty,asdf,1234"} };
			 
			 String [] policyProps = {"LEVEL_NAME", "MIN_LEN", "NO_OF_SPL_CHARS", "UPPER_CASE", "LOWER_CASE", "NUMERAL_REQ", "PREVENT_REPEATED_CHARS", "PALINDROME_REQ", "PREVENT_CHARS_FRM_NAME", "MAX_LEN", "START_WITH_ALPHA", "EXCLUDED_WORDS"};
			 
			 Row sspPwdPolRow =  new Row();
			 
			 for(int i = 0 ; i < policyPropsValues.length ; i++)
			 {
				 sspPwdPolRow =  new Row("SSPPasswordPolicy");
				 sspPwdPolRow.set("POLICY_ID",policyId );
				
				 for(int j = 0 ; j < policyPropsValues[i].length; j++)
				 {
					 // Each string is converted to the column's declared type before being set, so
					 // "8" becomes a number for MIN_LEN while EXCLUDED_WORDS stays text.
					 String columnType =  sspPwdPolRow.getColumnType(policyProps[j]);
					 Object columnValue = MetaDataUtil.convert(policyPropsValues[i][j], columnType);
					 sspPwdPolRow.set(policyProps[j], columnValue);
					 
				 }
				 dataObject.addRow(sspPwdPolRow);
			 }
		 }
		 catch(Exception e)
		 {
			 // An exception leaves the rows staged so far in the DataObject, so the caller may
			 // store a partial set of levels.
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Builds the settings JSON for the policy page. It returns an empty object when the policy has
	 * no rows, and a partly filled one if any step throws, since every step below shares one try.
	 */
	public static JSONObject getAPCDetails(Long policyId , ADSSPResourceBundle rb)
	{
		JSONObject apcDetails = new JSONObject();
		// The table list is the two constant lists joined, so it must match what setAPCDetails
		// reads.
		ArrayList tableNames = new ArrayList();
		tableNames.addAll(Arrays.asList(DIRECT_MAPPING_TABLES));
		tableNames.addAll(Arrays.asList(OTHER_TABLES));
		
		ArrayList arrayList = new ArrayList();
		arrayList.add("SSPTabSettings");
		
		try {
			// All tables are loaded in one DataObject, with PolicyConfiguration.POLICY_ID as the
			// only filter.
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableNames, arrayList, crit);
		
			if(!dataObject.isEmpty())
			{
				// Every column of each direct-mapped row is copied under its own name, so two of
				// these tables sharing a column name would overwrite each other; the last table
				// wins.
				for (int i = 0; i < DIRECT_MAPPING_TABLES.length; i++) {
					Row r = dataObject.getFirstRow(DIRECT_MAPPING_TABLES[i]);
					 
					if(r != null)
					{
						List columnList = r.getColumns();
						
						for(int j=0; j<columnList.size(); j++)
						{
							String column = (String)columnList.get(j);
							apcDetails.put(column, r.get(column));								
						}
					}
				}
				
				Row polConfRow = dataObject.getFirstRow("PolicyConfiguration");
				String domainName = (String)polConfRow.get("DOMAIN_NAME");
				
				// Must run after the copy loop because it reads HIDE_CAPTCHA from apcDetails.
				getEnabledCaptchaDetails(apcDetails);
				JSONArray notificationTypes = contructNotificationDetails();
				apcDetails.put("NOTIFICATION_TYPES", notificationTypes);
				
				JSONObject notificationDetails = new JSONObject();
				Iterator it = dataObject.getRows("PolicyNotifications");
				
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					List columnList = row.getColumns();
					Long nId = (Long)row.get("NOTIFICATION_ID");
					
					// The two verification code rows (ids 4 and 5) are never sent to the page, and
					// setAPCDetails skips them too.
					if((!nId.equals(VC_EMAIL_NOTIFICATION_ID)) && (!nId.equals(VC_MOBILE_NOTIFICATION_ID)))
					{
						for(int j=0;j<columnList.size();j++)
						{
							String column = (String) columnList.get(j);
							// Each column value is passed through the resource bundle, including
							// ids and flags; the key is column plus id, so the subject of
							// notification 2 becomes SUBJECT_2.
							String colVal = rb.getString(row.get(column)!=null?row.get(column).toString():"");
							// The pattern "\\n" matches a newline, so a mail body with two lines
							// comes back with one <br> between them. Ticket content is skipped
							// because it is JSON.
							if(!nId.equals(TICKET_GENERATION_ID) && "MAIL".equalsIgnoreCase((String)row.get("SEND_VIA")) && column.equalsIgnoreCase("MAIL_CONTENT")){
								colVal = colVal.replaceAll("\\n", "<br>");
							}
							notificationDetails.put(column+"_"+nId, colVal);
						}
					}
				}
				
				// A policy without an admin notification row gets one stored now, and its defaults
				// are written into notificationDetails.
				if(!notificationDetails.has("NOTIFICATION_ID_"+ADMIN_NOTIFICATION_ID)){
					addAdminNotificationDetails(policyId, notificationDetails, rb);
				}
				JSONObject adsMailProp = MailHandler.getMailSettings();
				// get throws if MAIL_ID_9 is absent, which ends the whole fill through the catch
				// below. When the stored mail id is empty and the mail settings have an admin
				// address, that address is shown.
				if(((String)notificationDetails.get("MAIL_ID_"+ADMIN_NOTIFICATION_ID)).equals("") && adsMailProp.has("ADMIN_MAIL_ID") && adsMailProp.get("ADMIN_MAIL_ID")!=null){
					notificationDetails.put("MAIL_ID_"+ADMIN_NOTIFICATION_ID, adsMailProp.get("ADMIN_MAIL_ID"));
				}
				apcDetails.put("NOTIFICATION_DETAILS", notificationDetails);
				JSONObject sdpServerDetails = IntegrationHandler.getAddOnList("CalvoDex ServiceDesk Plus");
				String technicianKey = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue(com.calvodex.ads.fw.util.CommonUtil.getProductId("CalvoDex ServiceDesk Plus"), "TECHNICIAN_KEY");
				// "#" is returned unless the ServiceDesk Plus add-on details and technician key
				// are both present; then a link to its API page is built from protocol, host and
				// port.
				String sdpAPIUrl = "#";
				if(sdpServerDetails != null && technicianKey != null){
					sdpAPIUrl = com.calvodex.ads.fw.util.CommonUtil.constructURL(sdpServerDetails.getString("PROTOCOL"), sdpServerDetails.getString("HOST"), ((Integer)sdpServerDetails.get("PORT")).intValue(), "", "/SetUpWizard.do?forwardTo=apidoc").toString();  
				}
				apcDetails.put("SDP_API_URL", sdpAPIUrl);	
				
				apcDetails.put("CUSTOM_LDAP_ATTRIBUTES", ReportAttributeHandler.getInstance().getFieldList());
				
				// Script rows are found by operation id inside the already loaded DataObject; a
				// missing row shows as disabled ("0") with an empty command.
				for( int i=0; i< operationIds.length; i++)
				{
					Criteria cri = new Criteria(Column.getColumn("SSPCustomScript", "OPERATION_ID"),operationIds[i],QueryConstants.EQUAL);
					Row row = dataObject.getRow("SSPCustomScript",cri);
					String isEnabled = "0";
					String script = "";
					
					if(row != null)
					{
						isEnabled = (String)row.get("IS_ENABLED");
						script = (row.get("SCRIPT_COMMAND") != null) ? ((String)row.get("SCRIPT_COMMAND")) : script;
					}
					
					apcDetails.put("IS_CUSTOM_SCRIPT_ENABLED_"+operationModules[i], isEnabled);
					apcDetails.put("SCRIPT_COMMAND_"+operationModules[i], script);
				}
				
				// Rows whose task id is the unlock task fill the UNLOCK keys; every other row
				// fills the RESET keys.
				it = dataObject.getRows("SSPPolicies");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					Long policyConfigId = (Long)row.get("POLICY_ID");
					String jsonKey = (policyConfigId.equals(SchedulerHandler.UNLOCK_TASK_ID)) ? "UNLOCK" : "RESET";
					
					// AUTOMATIC is read as a String; both "1" and "true" count as on, anything
					// else as off.
					String isAutomaticSet = ((((String)(row.get("AUTOMATIC"))).equals("1")) || ((((String)(row.get("AUTOMATIC"))).equals("true")))) ? "1" : "0";
					apcDetails.put("AUTOMATIC"+"_"+jsonKey, isAutomaticSet);
					
					if(isAutomaticSet.equals("1"))
					{
						// When automatic, the scheduler fills the schedule keys itself; otherwise
						// fixed defaults of daily at hour 0, minute 0 are shown.
						SchedulerHandler.getInstance().fillSchedulerPolicy(policyId, policyConfigId, apcDetails);
					}
					else
					{
						apcDetails.put("SCHEDULE_TYPE"+"_"+jsonKey, "daily");
						apcDetails.put("TIME_OF_DAY"+"_"+jsonKey, 0);
						apcDetails.put("MINS_OF_HOUR"+"_"+jsonKey, 0);
					}
				}
				
				// Only the first SSPPolicyDetails row is read.
				Row sspPolDetailsRow = dataObject.getFirstRow("SSPPolicyDetails");
				if(sspPolDetailsRow != null)
				{
					String pwdValue = (String)sspPolDetailsRow.get("PROPERTY_VALUE");
					String propName = (String)sspPolDetailsRow.get("PROPERTY_NAME");
					
					if(propName.equals("pwdValue") && ((pwdValue == null) || pwdValue.equals("")))
					{
						pwdValue = "%logonName%";
					}
					
					apcDetails.put("PWD_TYPE", propName);
					apcDetails.put("PWD_VALUE", pwdValue);
				}

				ArrayList dcList = DCConfigUtil.getDCNames(domainName);
				apcDetails.put("DC_LIST", dcList);
						
				// SYNC_SPECIFIC_DCS is "1" when all DCs are to be updated or at least one DC is
				// mapped, for example two mapped DC names give "1" while none give "0".
				String specificDomainSelection = "0";
				
				if("1".equals(apcDetails.get("UPDATE_ALL_DC")))
				{
					apcDetails.put("SELECTED_DCS_FOR_RU", dcList);
					specificDomainSelection = "1";
				}
				else
				{
					JSONArray selectedDCsForRU = getDCsToBeUpdatedForRU(policyId);
					if(selectedDCsForRU.length() > 0)
					{
						specificDomainSelection = "1";
					}
					apcDetails.put("SELECTED_DCS_FOR_RU", selectedDCsForRU);
				}
				
				apcDetails.put("SYNC_SPECIFIC_DCS", specificDomainSelection);
				
				String scheduleDefaultData = "{\"SCHEDULE_RESET\":\"daily\",\"TIME_OF_DAY_RESET\":0,\"MINS_OF_HOUR_RESET\":0}"; //No I18N
				
				// Tab details are converted to an array in the order of their names.
				JSONObject tabDetails = TabCustomization.getTabDetails(policyId, new JSONObject().put("LOCALE", rb.getLocale()));
				apcDetails.put("TAB_DETAILS", tabDetails.toJSONArray(tabDetails.names()));
				
				getPolicyCriteriaFilterData(apcDetails, rb);
				apcDetails.put("POLICY_LDAP_CRITERIA", getPolicyLDAPCriteria(policyId));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apcDetails;
	}
	
	/**
	 * Lists the DC names mapped to the policy in SSPPolicyDCMapping, in the order the DataObject
	 * returns them; empty when none or on error.
	 */
	public static JSONArray getDCsToBeUpdatedForRU(Long policyID)
	{
		JSONArray arr = new JSONArray();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPPolicyDCMapping", "POLICY_ID"), policyID, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPPolicyDCMapping", crit);
			
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("SSPPolicyDCMapping");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					arr.put(r.get("DC_NAME"));
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return arr;
	}
	
	/**
	 * Replaces the policy's DC mapping: every existing row for the policy is deleted, then one row
	 * per name in dcList is added. The delete happens first, so a failure while adding can leave
	 * the policy with no mapping.
	 */
	public static ArrayList setDCsToBeUpdatedForRU(Long policyID, JSONArray dcList)
	{
		ArrayList arr = new ArrayList();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPPolicyDCMapping", "POLICY_ID"), policyID, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
			
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			for(int i=0;i<dcList.length();i++)
			{
				Row r = new Row("SSPPolicyDCMapping");
				r.set("POLICY_ID",policyID);
				r.set("DC_NAME",dcList.getString(i));
				obj.addRow(r);
			}
			
			CommonUtil.getPersistence().add(obj);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return arr;
	}
	
	/**
	 * Stores a default, disabled admin mail notification for the policy and writes matching
	 * default values into the given JSON under the _9 key suffix.
	 */
	private static void addAdminNotificationDetails(Long policyId, JSONObject jsonObject, ADSSPResourceBundle rb)
	{
		String tableName = "PolicyNotifications";
		try {
			
			 Criteria crit = null;
			 // A null criteria is passed, and the new row is added to the returned DataObject
			 // before the update.
			 DataObject object = CommonUtil.getPersistence().get(tableName, crit);
			 Row polNotificationRow = new Row(tableName);
			 polNotificationRow.set("POLICY_ID", policyId);
			 polNotificationRow.set("NOTIFICATION_ID", ADMIN_NOTIFICATION_ID);
			 polNotificationRow.set("NOTIFICATION_TYPE", "Admin Notification");
			 polNotificationRow.set("SUBJECT", "adssp.admin.policies.policy_config.apc_notify_admin_subject");
			 polNotificationRow.set("MAIL_CONTENT", "adssp.admin.policies.policy_config.apc_notify_admin_body"); 
			 polNotificationRow.set("SEND_VIA", "MAIL");
			 polNotificationRow.set("ENABLED", 0L);
			 object.addRow(polNotificationRow);
			 CommonUtil.getPersistence().update(object);
			 
			// Subject and body are resolved through the resource bundle here, while the stored row
			// keeps the keys; the mail id starts empty, which getAPCDetails then replaces with the
			// admin address if one is set.
			jsonObject.put("SUBJECT_"+ADMIN_NOTIFICATION_ID, rb.getString("adssp.admin.policies.policy_config.apc_notify_admin_subject").toString());
			jsonObject.put("MAIL_CONTENT_"+ADMIN_NOTIFICATION_ID, rb.getString("adssp.admin.policies.policy_config.apc_notify_admin_body").toString());
			jsonObject.put("ENABLED_"+ADMIN_NOTIFICATION_ID, 0);
			jsonObject.put("MAIL_ID_"+ADMIN_NOTIFICATION_ID, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns seven notification groups in a fixed order, each naming its display key and the ids
	 * of its channels. Only reset password is marked active, self update has no push id, and the
	 * admin group has a mail id and a ticket id but no SMS or push id.
	 */
	public static JSONArray contructNotificationDetails(){
		JSONArray notification = new JSONArray();
		String[] notifyTypes = {"RESET_PWD", "UNLOCK_ACC", "CHANGE_PWD", "ENROLLMENT", "SELF_UPDATE", "BLOCKED_USER", "ADMIN_NOTIFICATION"};
		try{
			for(String notifyType : notifyTypes){
				JSONObject details = new JSONObject();
				switch (notifyType) {
				case "RESET_PWD":
					details.put("NOTIFICATION_DISPLAY_NAME", "adssp.common.text.reset_pwd");
					details.put("NOTIFICATION_TYPE", notifyType);
					details.put("IS_ACTIVE", true);
					details.put("MAIL_NOTIFICATION_ID", RESET_PWD_MAIL_NOTIFICATION_ID);
					details.put("SMS_NOTIFICATION_ID", RESET_PWD_SMS_NOTIFICATION_ID);
					details.put("PUSH_NOTIFICATION_ID", RESET_PWD_PUSH_NOTIFICATION_ID);
					break;
				case "CHANGE_PWD":
					details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.apc_notify_change_pwd");
					details.put("NOTIFICATION_TYPE", notifyType);
					details.put("IS_ACTIVE", false);
					details.put("MAIL_NOTIFICATION_ID", CHANGE_PWD_MAIL_NOTIFICATION_ID);
					details.put("SMS_NOTIFICATION_ID", CHANGE_PWD_SMS_NOTIFICATION_ID);
					details.put("PUSH_NOTIFICATION_ID", CHANGE_PWD_PUSH_NOTIFICATION_ID);
					break;
				case "UNLOCK_ACC":
					details.put("NOTIFICATION_DISPLAY_NAME", "adssp.common.text.unlock");
					details.put("NOTIFICATION_TYPE", notifyType);
					details.put("IS_ACTIVE", false);
					details.put("MAIL_NOTIFICATION_ID", UNLOCK_ACC_MAIL_NOTIFICATION_ID);
					details.put("SMS_NOTIFICATION_ID", UNLOCK_ACC_SMS_NOTIFICATION_ID);
					details.put("PUSH_NOTIFICATION_ID", UNLOCK_ACC_PUSH_NOTIFICATION_ID);
					break;
				case "ENROLLMENT":
					details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.aidv_enrollment");
					details.put("NOTIFICATION_TYPE", notifyType);
					details.put("IS_ACTIVE", false);
					details.put("MAIL_NOTIFICATION_ID", ENROLLMENT_MAIL_NOTIFICATION_ID);
					details.put("SMS_NOTIFICATION_ID", ENROLLMENT_SMS_NOTIFICATION_ID);
					details.put("PUSH_NOTIFICATION_ID", ENROLLMENT_PUSH_NOTIFICATION_ID);
					break;
				case "SELF_UPDATE":
					details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.self_update_heading");
					details.put("NOTIFICATION_TYPE", notifyType);
					details.put("IS_ACTIVE", false);
					details.put("MAIL_NOTIFICATION_ID", SELF_UPDATE_MAIL_NOTIFICATION_ID);
					details.put("SMS_NOTIFICATION_ID", SELF_UPDATE_SMS_NOTIFICATION_ID);
					break;
				case "BLOCKED_USER":
					details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.aidv_user_blcoked");
					details.put("NOTIFICATION_TYPE", notifyType);
					details.put("IS_ACTIVE", false);
					details.put("MAIL_NOTIFICATION_ID", BLOCKED_USER_MAIL_NOTIFICATION_ID);
					details.put("SMS_NOTIFICATION_ID", BLOCKED_USER_SMS_NOTIFICATION_ID);
					details.put("PUSH_NOTIFICATION_ID", BLOCKED_USER_PUSH_NOTIFICATION_ID);
					break;
				case "ADMIN_NOTIFICATION":
					details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.apc_notify_admin");
					details.put("NOTIFICATION_TYPE", notifyType);
					details.put("IS_ACTIVE", false);
					details.put("MAIL_NOTIFICATION_ID", ADMIN_NOTIFICATION_ID);
					details.put("TICKET_GENERATION_ID", TICKET_GENERATION_ID);
					break;
				default:
					break;
				}
				notification.put(details);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return notification;
	}


	/**
	 * Adds three lookup maps to apcDetails: operator name to display name, attribute title to
	 * display name, and attribute title to LDAP name. Attributes sharing a title keep the last
	 * one.
	 */
	public static void getPolicyCriteriaFilterData(JSONObject apcDetails, ADSSPResourceBundle rb)
	{
		try
		{
			JSONArray relationalOperators = ModificationRuleHandler.getMRRelationalOperators(rb);
			JSONArray attributeData = ReportAttributeHandler.getInstance().getCustomFieldList();
			JSONObject filterConditions = new JSONObject();
			JSONObject filterAttributes = new JSONObject();
			JSONObject filterLDAPAttributes = new JSONObject();
			JSONObject eachData;
			
			for(int i=0;i<relationalOperators.length();i++)
			{
				eachData = relationalOperators.getJSONObject(i);
				filterConditions.put(eachData.getString("REL_OPERATOR_NAME"), eachData.getString("DISPLAY_NAME"));
			}
			
			// Stored before the attribute loop, so an error there leaves the conditions without
			// the attribute maps.
			apcDetails.put("FILTER_CONDITIONS", filterConditions);
			
			for(int i=0;i<attributeData.length();i++)
			{
				eachData = attributeData.getJSONObject(i);
				filterAttributes.put(eachData.getString("TITLE"), eachData.getString("DISPLAY_NAME"));
				filterLDAPAttributes.put(eachData.getString("TITLE"), eachData.getString("LDAP_NAME"));
			}
			
			apcDetails.put("FILTER_ATTRIBUTES", filterAttributes);
			apcDetails.put("FILTER_LDAP_ATTRIBUTES", filterLDAPAttributes);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the policy's LDAP filter rows and renames their columns to the FILTER_ and CRITERIA_
	 * keys that setPolicyLDAPCriteria accepts. ORDER_ID is passed through, but the array is not
	 * sorted by it.
	 */
	public static JSONArray getPolicyLDAPCriteria(Long policyID)
			 {
				 JSONArray conditionsList = new JSONArray();
				 try
				  {
				   Criteria condcrit = new Criteria(Column.getColumn("SSPPolicyLDAPCriteria", "POLICY_ID"), policyID, QueryConstants.EQUAL);
				   DataObject obj = CommonUtil.getPersistence().get("SSPPolicyLDAPCriteria", condcrit);
				   
				   Iterator conditionItr = obj.getRows("SSPPolicyLDAPCriteria");
				   
				   while(conditionItr.hasNext())
				   {
				    JSONObject condition = new JSONObject();
				    Row r = (Row)conditionItr.next();
				    condition.put("CONDITION_ID", (Long)r.get("CONDITION_ID"));
				    condition.put("FILTER_ATTRIBUTE", (String)r.get("ATTRIB_LDAP_NAME"));
				    condition.put("FILTER_CONDITION", (String)r.get("RELATIONAL_OPERATOR"));
				    condition.put("FILTER_VALUE", (String)r.get("ATTRIB_VALUE"));
				    condition.put("CRITERIA_CONDITION", (String)r.get("LOGICAL_OPERATOR"));
				    condition.put("ORDER_ID", (Long)r.get("ORDER_ID"));
				    condition.put("POLICY_ID", (Long)r.get("POLICY_ID"));
				    conditionsList.put(condition);
				   }
				  }
				  catch (Exception e) 
				  {
				   e.printStackTrace();
				  }
				  return conditionsList;
				 }
	
	/**
	 * Saves the settings JSON produced by getAPCDetails. The LDAP criteria, automatic flags,
	 * schedulers and DC mapping are each stored as they are handled, and the main DataObject only
	 * at the end. An exception midway returns an empty status while keeping whatever those earlier
	 * steps already wrote.
	 */
	public static JSONObject setAPCDetails(JSONObject requestObject, ADSSPResourceBundle rb)
	{
		JSONObject status = new JSONObject();
		try
		{
			// POLICY_ID and POLICY_LDAP_CRITERIA are required; getLong and getJSONArray throw when
			// they are missing, and nothing is saved then.
			Long policyId = requestObject.getLong("POLICY_ID");
			JSONArray policyCriteria = requestObject.getJSONArray("POLICY_LDAP_CRITERIA");
			
			// Criteria are replaced before anything else, so they are kept even if a later step
			// fails.
			setPolicyLDAPCriteria(policyCriteria, policyId);
			ArrayList tableNames = new ArrayList();
			tableNames.addAll(Arrays.asList(DIRECT_MAPPING_TABLES));
			tableNames.addAll(Arrays.asList(OTHER_TABLES));
			
			ArrayList arrayList = new ArrayList();
			arrayList.add("SSPTabSettings");
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableNames, arrayList, crit);
			
			for(int i = 0; i < DIRECT_MAPPING_TABLES.length; i++)
			{
				Row r = dataObject.getFirstRow(DIRECT_MAPPING_TABLES[i]);
				
				if(r != null)
				{
					List columnList = r.getColumns();
					
					// The loop starts at 1, so the first column of each direct-mapped row is never
					// taken from the request. A column missing from the request keeps its stored
					// value, except HIDE_CAPTCHA, which is always rebuilt from HIDE_CAPTCHA_DETAILS.
					for(int j=1; j<columnList.size(); j++)
					{
						String column = (String)columnList.get(j);
						String value = requestObject.optString(column, null);
						
						if(value != null || column.equalsIgnoreCase("HIDE_CAPTCHA"))
						{										
							String columnType = r.getColumnType(column);
							if(column.equalsIgnoreCase("HIDE_CAPTCHA"))
							{
								r.set(column, getEnabledCaptchaBitValue(requestObject));	
							}
							else
							{
								// BIGINT values go through Integer.parseInt, so "30" passes, while
								// a value outside the int range or a non-integer throws and aborts
								// the save.
								if(columnType.equalsIgnoreCase("BIGINT"))
								{
									value = String.valueOf(Integer.parseInt(value));
								}
								r.set(column, MetaDataUtil.convert(value, columnType));								
							}
						}
					}
					
					dataObject.updateRow(r);
				}
			}
			
			JSONObject notificationDetails = requestObject.getJSONObject("NOTIFICATION_DETAILS");
			Iterator it = dataObject.getRows("PolicyNotifications");
			
			// Notification fields are read from the NOTIFICATION_DETAILS object under column plus
			// id keys, for example ENABLED_3; keys that are missing leave the stored value.
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				if(row != null)
				{
					Long nId = (Long)row.get("NOTIFICATION_ID");
					if((!nId.equals(VC_EMAIL_NOTIFICATION_ID)) && (!nId.equals(VC_MOBILE_NOTIFICATION_ID)))
					{
							List columnList = row.getColumns();
							for(int j=0; j<columnList.size();j++)
							{
								String column = (String)columnList.get(j);
								String value = notificationDetails.optString(column+"_"+nId,null);
								
								if(value != null)
								{
									String columnType = row.getColumnType(column);
									Object columnValue = MetaDataUtil.convert(value, columnType);
									row.set(column, columnValue);
								}
							}
					}
					// The row is marked updated even when nothing in it changed, including the
					// skipped verification code rows.
					dataObject.updateRow(row);
				}
			}
			
			JSONArray tabDetails = requestObject.getJSONArray("TAB_DETAILS");
			JSONObject tabProp = TabCustomization.getDUTabs();
			
			for(int i = 0; i < tabDetails.length(); i++)
			{
				JSONObject tabObject = tabDetails.getJSONObject(i);
				
				Long tabId = tabObject.getLong("TAB_ID");
				// IS_DEFAULT may arrive as a boolean or a number: true gives 1, while false, or a
				// number such as 1, falls back to optLong, which yields 0 for false and the number
				// otherwise.
				Long isDefault = tabObject.optBoolean("IS_DEFAULT") ? 1L : tabObject.optLong("IS_DEFAULT");
				Row row;
				
				// Tabs are matched by TAB_ID only; the loaded DataObject already holds just this
				// policy's rows.
				crit = new Criteria(Column.getColumn("SSPTabSettings", "TAB_ID"), tabId, QueryConstants.EQUAL);
				row = dataObject.getRow("SSPTabSettings", crit);
				
				if(row != null)
				{
					row.set("PRIORITY", tabObject.getLong("PRIORITY"));
					row.set("IS_DEFAULT", isDefault);
					dataObject.updateRow(row);
				}
				else
				{
					// A tab without a stored row is added with its array index as priority instead
					// of the PRIORITY sent, and its display name is read from the tab definitions,
					// which throws if the id is not defined there.
					row = new Row("SSPTabSettings");
					row.set("POLICY_ID", policyId);
					row.set("TAB_ID", tabId);
					row.set("PRIORITY", new Long(i));
					row.set("IS_DEFAULT", isDefault);
					row.set("TAB_DISPLAY_NAME", (String)(((JSONObject)tabProp.get(Long.toString(tabId))).get("TAB_DISPLAY_NAME")));
					dataObject.addRow(row);
				}
			}
			
			for(int i=0; i<operationIds.length;i++)
			{
				crit = new Criteria(Column.getColumn("SSPCustomScript", "OPERATION_ID"),operationIds[i],QueryConstants.EQUAL);
				Row row = dataObject.getRow("SSPCustomScript",crit);
				
				// A missing script row is created here, so both operations always end up with a
				// row.
				if(row == null)
				{
					row = new Row("SSPCustomScript");
					row.set("POLICY_ID", policyId);
					row.set("OPERATION_ID", operationIds[i]);
					dataObject.addRow(row);
				}
				
				row.set("IS_ENABLED", MetaDataUtil.convert(requestObject.getString("IS_CUSTOM_SCRIPT_ENABLED_" + operationModules[i]), row.getColumnType("IS_ENABLED")));
				
				String scriptCommand = requestObject.getString("SCRIPT_COMMAND_" + operationModules[i]);
				// The command is URI-decoded before storing.
				row.set("SCRIPT_COMMAND", scriptCommand == null ? "" : StringUtil.decodeURIComponent(scriptCommand));
				dataObject.updateRow(row);
			}
			
			String[] auto ={"AUTOMATIC_", "SCHEDULE_", "TIME_OF_DAY_", "DAY_OF_WEEK_", "DATE_OF_MONTH_", "MINS_OF_HOUR_"};
			
			// Both AUTOMATIC_RESET and AUTOMATIC_UNLOCK are required. The flags are written to
			// SSPPolicies right away by setAutomaticVals, apart from the main DataObject.
			String autoRP = requestObject.getString(auto[0]+"RESET");
			String autoUA = requestObject.getString(auto[0]+"UNLOCK");
			setAutomaticVals(autoRP, autoUA, policyId);
			
			if(autoRP.equals("1"))
			{
				String pwdProp = requestObject.getString("PWD_TYPE");
				
				// The details row is looked up by POLICYCONFIG_ID, matching how addAPCRows created
				// it.
				crit = new Criteria(Column.getColumn("SSPPolicyDetails", "POLICYCONFIG_ID"), policyId, QueryConstants.EQUAL);
				Row policyDetailsRow = dataObject.getRow("SSPPolicyDetails", crit);
				
				// With customPwd the stored value is cleared, so getAPCDetails would later show
				// %logonName% if the name were pwdValue; any other type stores PWD_VALUE as sent.
				if(pwdProp.equalsIgnoreCase("customPwd"))
				{
					policyDetailsRow.set("PROPERTY_VALUE", "");
				}
				else
				{
					String pwdValue = requestObject.getString("PWD_VALUE");
					policyDetailsRow.set("PROPERTY_VALUE", pwdValue);
				}
				
				policyDetailsRow.set("PROPERTY_NAME", pwdProp);
				dataObject.updateRow(policyDetailsRow);
				
				SchedulerHandler.getInstance().updatePolicyScheduler(requestObject.getJSONObject("SCHEDULE_PROPS_RESET"), policyId, SchedulerHandler.RESET_TASK_ID);
			}
			else
			{
				// Turning automatic off deletes the task's scheduler entry instead of leaving it
				// disabled.
				SchedulerHandler.getInstance().deletePolicyScheduler(policyId, SchedulerHandler.RESET_TASK_ID);
			}
			
			if(autoUA.equals("1"))
			{
				SchedulerHandler.getInstance().updatePolicyScheduler(requestObject.getJSONObject("SCHEDULE_PROPS_UNLOCK"), policyId, SchedulerHandler.UNLOCK_TASK_ID);
			}
			else
			{
				SchedulerHandler.getInstance().deletePolicyScheduler(policyId, SchedulerHandler.UNLOCK_TASK_ID);
			}
			
			//Update DC selection for RU
			
			if((requestObject.optString("SYNC_SPECIFIC_DCS").equals("0")) || (requestObject.optString("UPDATE_ALL_DC").equals("1")))
			{
				Criteria policyDCMapcrit = new Criteria(Column.getColumn("SSPPolicyDCMapping", "POLICY_ID"), policyId, QueryConstants.EQUAL);
				CommonUtil.getPersistence().delete(policyDCMapcrit);
			}
			else if(requestObject.optString("SYNC_SPECIFIC_DCS").equals("1") && (requestObject.optString("UPDATE_ALL_DC").equals("0")))
			{
				setDCsToBeUpdatedForRU(policyId, requestObject.getJSONArray("SELECTED_DCS_FOR_RU"));
			}
			
			CommonUtil.getPersistenceLite().update(dataObject);		
			
			// The status message is the resource string followed by a space and POLICY_NAME; a
			// missing POLICY_NAME throws after the data was already written, and the status stays
			// empty.
			status.put("sSTATUS",rb.getString("adssp.domain_user.my_info.update_photo.success") +" "+ requestObject.getString("POLICY_NAME"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Deletes every stored condition of the policy, then adds one row per array entry that has
	 * FILTER_ATTRIBUTE; entries without it are dropped. The delete runs first, so a failing entry
	 * can leave the policy with fewer conditions than before.
	 */
	public static void setPolicyLDAPCriteria(JSONArray conditionsArr, Long policyID)
	 {
	  try
	  {
	   deletePolicyLDAPAttributes(policyID);
	   DataObject ruleObj = CommonUtil.getPersistence().constructDataObject();
	   for( int i=0; i<conditionsArr.length(); i++)
	   {
	    JSONObject condition = conditionsArr.getJSONObject(i);
	    if( condition.has("FILTER_ATTRIBUTE") ){
	     
	     Row condRow = new Row("SSPPolicyLDAPCriteria");
	     condRow.set("ATTRIB_LDAP_NAME", (String)condition.get("FILTER_ATTRIBUTE"));
	     condRow.set("RELATIONAL_OPERATOR", (String)condition.get("FILTER_CONDITION"));
	     condRow.set("ATTRIB_VALUE", (String)condition.get("FILTER_VALUE"));
	     condRow.set("LOGICAL_OPERATOR", (String)condition.get("CRITERIA_CONDITION"));
	     condRow.set("ORDER_ID", condition.getLong("ORDER_ID"));
	     condRow.set("POLICY_ID", policyID);
	     ruleObj.addRow(condRow);
	    }
	   }
	   
	   CommonUtil.getPersistenceLite().update(ruleObj);
	  }
	  catch (Exception e) 
	  {
	   e.printStackTrace();
	  }
	 }
	
	/**
	 * Takes a primitive long, so passing a null Long throws on unboxing before the try is entered.
	 */
	public static  void deletePolicyLDAPAttributes(long policyid){
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPPolicyLDAPCriteria", "POLICY_ID"), policyid, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the two automatic flags into the policy's SSPPolicies rows, converting each string to
	 * the column type. Rows whose task id is neither the reset nor the unlock task keep their
	 * value; nothing happens when the policy has no rows.
	 */
	public static void setAutomaticVals(String reset, String unlock, Long policyConfigId){
		try{
			Criteria c = new Criteria(Column.getColumn("SSPPolicies", "POLICYCONFIG_ID"), policyConfigId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPPolicies", c);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("SSPPolicies");
				while(it.hasNext()){
					Row r = (Row)it.next();
					String columnType = r.getColumnType("AUTOMATIC");
					
					if(((Long)r.get("POLICY_ID")).equals(SchedulerHandler.UNLOCK_TASK_ID)){
						Object columnValue = MetaDataUtil.convert(unlock, columnType);
						r.set("AUTOMATIC", columnValue);
					}else if(((Long)r.get("POLICY_ID")).equals(SchedulerHandler.RESET_TASK_ID)){
						Object columnValue = MetaDataUtil.convert(reset, columnType);
						r.set("AUTOMATIC", columnValue);
					}
					
					dataObject.updateRow(r);
				}
				CommonUtil.getPersistence().update(dataObject);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands the HIDE_CAPTCHA bit mask already in apcDetails into an array of per-page entries
	 * with display key, key and a hidden flag. Each entry is put at the index given by its ORDER,
	 * so the array follows that order whatever order the keys come in.
	 */
	public static void getEnabledCaptchaDetails(JSONObject apcDetails){
		JSONArray hideCaptchaDetails = new JSONArray();
		try{
			
		   Long hideCaptchaEnabledBitVal = apcDetails.getLong("HIDE_CAPTCHA");
		   JSONObject defaultCaptchaBitValues = MFAUtil.getDefaultCaptchaBitValues();
		   Iterator<String>keys = defaultCaptchaBitValues.keys();
			while(keys.hasNext()){
				   String key = keys.next();
				   JSONObject captchaDetails = new JSONObject();	
				   switch (key) {
				   case "CHOOSE_VERIFICATION_PAGE":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_choose_recip_verifymd_pages");
					   captchaDetails.put("ORDER", 0);
					   break;
				   case "VC_AUTHENTICATOR_PAGE":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_verify_mobauth_pages");
					   captchaDetails.put("ORDER", 1);
					   break;
				   case "MICROSOFT_AUTHENTICATOR":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_microsoft_auth_pages");
					   captchaDetails.put("ORDER", 2);
					   break;
				   case "SQA_AUTHENTICATOR":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_security_que_page");
					   captchaDetails.put("ORDER", 3);
					   break;
				   case "RESET_AND_UNLOCK_PAGE":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_rp_and_ua_pages");
					   captchaDetails.put("ORDER", 4);
					   break;
				   case "RSA_AUTHENTICATOR":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_on_rsa_page");
					   captchaDetails.put("ORDER", 5);
					   break;
				   case "RADIUS_AUTHENTICATOR":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_on_radius_page");
					   captchaDetails.put("ORDER", 6);
					   break;
				   case "TOTP_AUTHENTICATOR":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_user_on_totp_page");
					   captchaDetails.put("ORDER", 7);
					   break;
				   case "ADSQA_AUTHENTICATOR":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.configuration.policies.policy_config.apc_security_cap_ad_security_que_page");
					   captchaDetails.put("ORDER", 8);
					   break;
				   case "YUBIKEY_AUTHENTICATOR":
					   captchaDetails.put("DISPLAY_TEXT", "adssp.admin.policies.policy_config.apc_security_cap_yubikey_auth_pages");
					   captchaDetails.put("ORDER", 9);
					   break;
				   default:
					   break;
				   }
				   // A page is hidden when its default bit overlaps the mask; for example a key
				   // with value 4 and a mask of 6 gives 4 & 6 = 4, so true.
				   captchaDetails.put("HIDE_CAPTCHA_ENABLED", (defaultCaptchaBitValues.getLong(key) & hideCaptchaEnabledBitVal) !=0 ? true:false);
				   captchaDetails.put("KEY", key);
				   // A key not named in the switch has no ORDER, so getInt throws and
				   // HIDE_CAPTCHA_DETAILS is not added at all.
				   hideCaptchaDetails.put(captchaDetails.getInt("ORDER"), captchaDetails);
			}
			    apcDetails.put("HIDE_CAPTCHA_DETAILS", hideCaptchaDetails);
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Rebuilds the HIDE_CAPTCHA mask from the page's array by OR-ing the default bit of every
	 * entry marked enabled; for example entries with bits 1 and 4 enabled give 5. A missing array
	 * yields 0, and an error returns what was gathered so far.
	 */
	public static Long getEnabledCaptchaBitValue(JSONObject requestObj){
		Long hideCaptchaEnabledBitVal = 0L;
		try{
				JSONArray hideCaptchaDetails =  requestObj.getJSONArray("HIDE_CAPTCHA_DETAILS");
				JSONObject defaultCaptchaBitValues = MFAUtil.getDefaultCaptchaBitValues();
				for(int i=0; i<hideCaptchaDetails.length(); i++){
					JSONObject captchaDetails = hideCaptchaDetails.getJSONObject(i);
					String key = captchaDetails.getString("KEY");
					if(captchaDetails.getBoolean("HIDE_CAPTCHA_ENABLED")){
						hideCaptchaEnabledBitVal =  hideCaptchaEnabledBitVal | defaultCaptchaBitValues.getLong(key);
					}
				}
		}catch(Exception e){
				e.printStackTrace();
			}
		return hideCaptchaEnabledBitVal;
	}
	
	/**
	 * Returns the enable flag and command for one policy and operation, with a null command shown
	 * as an empty string; the object is empty when no row matches.
	 */
	public static JSONObject getCustomScriptValues(Long policyId, Long operationId) {
		
		JSONObject ret = new JSONObject();
		
		try {
			
			String tableName = "SSPCustomScript";
			
			Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);

			crit =  crit.and(new Criteria(Column.getColumn(tableName, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
			
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			
			if (!obj.isEmpty()) {
				
				Row r = obj.getRow(tableName);
				String script = (String)r.get("SCRIPT_COMMAND");
				
				ret.put("isEnabled", r.get("IS_ENABLED"));
				ret.put("scriptCommand", script != null ? script : "");
				
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		return ret;
	}
	
	/**
	 * Returns the policy's domain details as a JSON-like string with single-quoted keys and
	 * values, built by concatenation. It returns an empty string when no row matches, including
	 * when the domain is missing from ADSMDomainConfiguration because of the inner join.
	 */
	public static String getDomainName(Long policyId)
	{
		RelationalAPI relAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		String domainName = "";

		try 
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
			sq.addJoin(new Join(Table.getTable("PolicyConfiguration"), Table.getTable("ADSMDomainConfiguration"), new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, Join.INNER_JOIN));
			
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "POLICY_ID"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"));
			sq.setCriteria(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			
			relAPI = RelationalAPI.getInstance();
			connection =  relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			
			if(dataSet.next())
			{
				domainName = "{'DOMAIN_NAME':'"+(String)dataSet.getValue("DOMAIN_NAME")+"', " + 
						"'DOMAIN_FLAT_NAME':'"+(String)dataSet.getValue("DOMAIN_FLAT_NAME")+"', " + 
						"'POLICY_ID':'"+(Long)dataSet.getValue("POLICY_ID")+"', " +
						"'DOMAIN_DNS_NAME':'"+(String)dataSet.getValue("DOMAIN_DNS_NAME")+"'}";
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			
		} 
		finally 
		{
			// The connection and result set are closed in the finally block whether the query
			// succeeded or failed.
			try
			{
				if(connection != null) connection.close();
				if(dataSet !=null ) dataSet.close();
			} 
			catch (SQLException se) 
			{
				se.printStackTrace();
			}
		}
		return domainName;
		
	}
}
