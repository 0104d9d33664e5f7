/*
 * Reads, checks and stores the outgoing mail server settings, along with the downtime alarm, the
 * secondary-notification flag and the instant-notification options that share one settings
 * payload. getMailSettings builds that payload, filling defaults when no server is stored and
 * blanking the stored password. setMailSettings compares the submitted values with the saved ones;
 * when they differ, sendTestMail must deliver a test message before MailHandler stores the
 * settings. A failed send becomes a status string in handleSendFailedException. getServerResponse
 * then extracts any SMTP reply code, and setTrobleShootingSteps looks up matching descriptions and
 * steps in the database. The resulting JSON is thrown to the caller as the exception message.
 */
package com.calvodex.adssp.server.mail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailServerHandler {
	
	/**
	 * volatile lets another thread see a fully constructed object once the reference is non-null,
	 * which the double-checked locking in getInstance relies on.
	 */
	private static volatile MailServerHandler instance = null;
	
	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static MailServerHandler getInstance() {
		if (instance == null) {
			synchronized (MailServerHandler.class) {
				if (instance == null) {
					instance = new MailServerHandler();
				}
			}
		}
		return instance;
	}
	
	private MailServerHandler() {
		
	}
	
	/**
	 * Order matters: getMailSettings pairs each key with the default at the same index, and
	 * checkForChanges compares only these keys.
	 */
	public static final String[] MAIL_PARAMS = new String[] {"SERVER_NAME", "PORT", "FROM_MAIL_ID", "USER_NAME", "PASSWORD", "CONNECTION_SECURITY_ID", "ADMIN_MAIL_ID"};
	
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	/**
	 * Any exception is caught and printed, so the caller may get an empty or partly filled object
	 * rather than an error.
	 */
	public static JSONObject getMailSettings()  {
		
		JSONObject serverSettings = new JSONObject();
		try {
		JSONObject mailSettings = MailHandler.getMailSettings();
		// With no stored server name, a full set of defaults is built; otherwise the stored
		// settings are only adjusted for display.
		if(!(mailSettings.has("SERVER_NAME") && mailSettings.get("SERVER_NAME")!= null)) 
		{
			String mailServer="";
			DataObject o = CommonUtil.getPersistence().get("ADSMExchangeServers",(Criteria) null );
			if(!o.isEmpty())
			{
				Row r=o.getFirstRow("ADSMExchangeServers");
				mailServer=(String)r.get("SERVER_NAME");
				// Keeps only the text after the last slash, so "Org/Site/EXCH01" becomes "EXCH01";
				// a name whose only slash is at position 0 is left unchanged.
				if(mailServer.indexOf("/") > 0){
					mailServer = mailServer.substring(mailServer.lastIndexOf("/")+1);
				}
			}
			// Aligned by index with MAIL_PARAMS: port 25, a placeholder sender, and empty user,
			// password, security ID and admin address.
			String[] defaultValues= new String[] {mailServer,"25","noreply@mailserver.example","","","",""};
			for(int i =0;i < MAIL_PARAMS.length;i++){
				mailSettings.put(MAIL_PARAMS[i],defaultValues[i]);
			}
		}
		else {
			if(mailSettings.has("PASSWORD")) {
				// The stored password is never returned; a blank password is what sendTestMail and
				// checkForChanges treat as "keep the stored one".
				mailSettings.put("PASSWORD", "");
			}
			
			if(!mailSettings.has("CONNECTION_SECURITY_ID")){
				// A missing security setting is shown as ID 0 labelled NONE.
				mailSettings.put("CONNECTION_SECURITY_ID", 0);
				mailSettings.put("CONNECTION_SECURITY","NONE");
			}
		}
			serverSettings.put("MAIL_SETTINGS", mailSettings);
			serverSettings.put("ENABLE_DOWNTIME_ALARM", isDowntimeAlarmEnabled());
			serverSettings.put("ENABLE_NOTIFY_SECONDARY", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY")));
			setInstaNotificationSettings(serverSettings);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return serverSettings;
	}
	
	/**
	 * If the test mail fails, sendTestMail throws before the lines below run, so the alarm and
	 * notification settings are then left unchanged as well.
	 */
	public static void setMailSettings(JSONObject serverSettings) throws Exception {
		
		Boolean isChanged = true;
		JSONObject mailSettings = serverSettings.getJSONObject("MAIL_SETTINGS");
		JSONObject savedMailSettings = MailHandler.getMailSettings();
		
		// An empty saved object means nothing was configured yet, which counts as a change and
		// forces a test mail.
		isChanged =	savedMailSettings.length() > 0 ? checkForChanges(savedMailSettings, mailSettings) : true;
		
		if (isChanged) {
			sendTestMail(mailSettings);	
		}
		
		updateDowntimeAlarm(Boolean.parseBoolean(serverSettings.getString("ENABLE_DOWNTIME_ALARM")));
		updateInstaNotificationSettings(serverSettings);
		ADSSPPersUtil.updateSyMParameter("NOTIFY_SECONDARY", String.valueOf(Boolean.parseBoolean(serverSettings.getString("ENABLE_NOTIFY_SECONDARY"))));
	}
	
	/**
	 * Settings are stored through MailHandler only after the send returns without an exception.
	 */
	public static void sendTestMail(JSONObject mailSettings) throws Exception {
		
		ADSResourceBundle rb= I18N.getInstance().getBundle();
		// A user name with a blank password means the password was kept, so the saved one is
		// copied into the caller's object to authenticate the test send.
		if(mailSettings.optString("USER_NAME").length() > 0 && mailSettings.optString("PASSWORD").length() == 0){
			JSONObject savedMailSettings = MailHandler.getMailSettings();
			if (savedMailSettings.has("PASSWORD"))
				mailSettings.put("PASSWORD", savedMailSettings.optString("PASSWORD"));
		}
		try{
				JSONObject testMailProps = new JSONObject();
				testMailProps.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
				testMailProps.put("SUBJECT", rb.getString("adssp.ember.admin.server_settings.mail_settings.subject"));
				// The presence of IS_TEST_MAIL, whatever its value, selects the test wording
				// instead of the settings-saved wording.
				testMailProps.put("MESSAGE", mailSettings.has("IS_TEST_MAIL") ? rb.getString("adssp.ember.admin.server_settings.mail_settings.test_message") : rb.getString("adssp.ember.admin.server_settings.mail_settings.message"));
				testMailProps.put("ENABLE_HTML_FORMAT", true);
				// In development mode nothing is sent, but the settings are still stored below.
				if (!com.calvodex.adssp.server.util.CommonUtil.isDevelopmentMode()) {
					MailAction.sendMail(testMailProps, mailSettings, rb, new boolean[] { true });
				}
				// Ensures both keys exist, as blanks, before the settings are stored.
				if (!mailSettings.has("PASSWORD"))
					mailSettings.put("PASSWORD", "");
				if (!mailSettings.has("USER_NAME"))
					mailSettings.put("USER_NAME", "");
		 } catch(Exception e){
			 e.printStackTrace();
			 	String response=null;
			 	Hashtable auditProps = new Hashtable();
				// The status or fixed code from handleSendFailedException overrides the raw
				// exception text when getServerResponse builds the failure JSON, which is
				// serialized into the thrown message for the caller to parse.
				response=handleSendFailedException(e);
				JSONObject serverResponse = getServerResponse(e, response);
				throw new Exception(serverResponse.toString());
		 }
		MailHandler.setMailSettings(mailSettings, new boolean[]{});
	}
	
	/**
	 * optString turns missing keys into "" and numbers into text, so an absent key equals an empty
	 * one and a saved PORT of 25 equals a submitted "25". The first differing key returns true.
	 */
	public static Boolean checkForChanges(JSONObject savedMailSettings, JSONObject newMailSettings) {
		
		Boolean changedConfig = false;
		
		try {
			for( int i=0; i < MAIL_PARAMS.length; i++ ) {
				String key = MAIL_PARAMS[i];
				// A blank password means the stored one is kept, so it does not count as a change.
				if ("PASSWORD".equals(key) && newMailSettings.optString(key).length() == 0) {
					continue;
				}
				if (!savedMailSettings.optString(key).equals(newMailSettings.optString(key))) {
					changedConfig = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return changedConfig;
	}
	
	public static Boolean isDowntimeAlarmEnabled() {
		try
		{
			JSONObject downTimeSettings = DownTimeAlarm.getDownTimeSettings(CommonUtil.getProductName());
			// Returns false when no settings exist, IS_ENABLED is missing, or the lookup throws.
			return (downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED")) ? true : false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Failures are only printed, so the caller cannot tell whether the alarm setting was saved.
	 */
	public static void updateDowntimeAlarm(Boolean isDTAEnabled) {
		try
		{
			JSONObject downTimeSettings = new JSONObject();
			downTimeSettings.put("IS_ENABLED", isDTAEnabled);
			downTimeSettings.put("PRODUCT_NAME", CommonUtil.getProductName());
			DownTimeAlarm.updateDownTimeSettings(downTimeSettings);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only notification types that have NOTIFICATION_PARENT_NAME are listed and added to the
	 * ID-to-enabled map. updateInstaNotificationSettings also calls this to read the current state
	 * into a fresh object.
	 */
	public static void setInstaNotificationSettings(JSONObject serverSettings) {
		try
		{
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
			JSONObject notifyStatus = new JSONObject();
			JSONArray requiredNotifyTypes = new JSONArray();
			for(int i =0;i<allNotifyTypes.length();i++) {
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
				if(notifyObj.has("NOTIFICATION_PARENT_NAME")) {
					notifyStatus.put(notifyObj.getString("ID"), notifyObj.getBoolean("IS_ENABLED"));
					requiredNotifyTypes.put(notifyObj);
				}
			}
			
			// Scheduler admin status 3 is shown as enabled; updateInstaNotificationSettings writes
			// 3 for on and 4 for off.
			serverSettings.put("INSTA_NOTIFICATION", SchedulerHandler.getTaskInputAdminStatus("InstaNotification") == 3 ? true : false);
			serverSettings.put("INSTA_NOTIFICATION_TYPES", requiredNotifyTypes);
			serverSettings.put("INSTA_NOTIFICATION_TYPES_STATUS", notifyStatus);
			serverSettings.put("SHOW_INSTA_NOTIFY_TYPES", Boolean.valueOf(ADSSPPersUtil.getSyMParameter("SHOW_INSTA_NOTIFY_TYPES")));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void updateInstaNotificationSettings(JSONObject serverSettings) {
		try
		{
			// Only the exact string "true" enables the task; anything else writes 4.
			SchedulerHandler.setTaskInputAdminStatus("InstaNotification", serverSettings.getString("INSTA_NOTIFICATION").equals("true") ? 3 : 4);
			JSONObject instaNotifySettings = new JSONObject();
			setInstaNotificationSettings(instaNotifySettings);
			// Re-reads the stored per-type flags after the task status is written, to compare them
			// with the submitted ones.
			JSONObject oldNotifyStatus = instaNotifySettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
			JSONObject updatedNotifyStatus = serverSettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");

			Iterator<String> it = oldNotifyStatus.keys();
			while (it.hasNext()) {
				String notifyId = it.next();
				boolean oldNotifyValue = oldNotifyStatus.getBoolean(notifyId);
				// If the submitted map lacks an ID known in the database, getBoolean throws and
				// the catch below skips the type update, although the task status above was
				// already written.
				boolean updatedNotifyValue = updatedNotifyStatus.getBoolean(notifyId);
				if(oldNotifyValue != updatedNotifyValue) {
					// The whole submitted map is saved once, at the first differing flag; nothing
					// is written when all flags match.
					InstaNotificationHandler.updateNotificationTypeDetails(updatedNotifyStatus);
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts with isResponseFailure true and no troubleshooting; a non-empty message replaces the
	 * exception's own text as the text to parse.
	 */
	public static JSONObject getServerResponse(Exception e,String message)
	{
			JSONObject serverResponse = new JSONObject();
			try
			{
				serverResponse.put("isResponseFailure", true);
				serverResponse.put("isTroubleShooingExists", false);
				Throwable cause = e.getCause();
				String errorMessage = e.getMessage();
				if(message != null && !message.equals(""))
				{
				errorMessage=message;
				}
				String errorCauseMsg = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
				// Matches a three-digit reply code followed by an enhanced status code, such as
				// "535 5.7.8".
				Pattern errCodePtn = Pattern.compile("[0-9]{3}\\s\\d\\.\\d\\.\\d\\d?");
				Matcher matcher = errCodePtn.matcher(errorMessage);
				String errorCode = "", responseMsg="";
				if(matcher.find())
	            {
	                errorCode = matcher.group();
	                // Drops the first ten characters and the last one, so "535 5.7.8 Bad
	                // credentials\n" leaves "Bad credentials".
	                errorMessage=errorMessage.substring(10, errorMessage.length()-1);
	                setTrobleShootingSteps(errorCode,errorMessage, serverResponse);
	            }
	            else if(!errorCauseMsg.equals("")) 
	            {
	                matcher = errCodePtn.matcher(errorCauseMsg);
	                if(matcher.find())
	                {
	                    errorCauseMsg = errorCauseMsg.substring(10, errorCauseMsg.length()-1);
	                    errorCode = matcher.group();
	                    setTrobleShootingSteps(errorCode,errorCauseMsg, serverResponse);
	                }
	            }
	            // With no code found anywhere, the whole message serves as the error key for the
	            // database lookup.
	            if(errorCode.equals(""))
	            {
	                setTrobleShootingSteps(errorMessage,errorCauseMsg, serverResponse);
	            }
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return serverResponse;
	}
		
	/**
	 * Finds SSPErrorCodeDetails rows whose SERVER_ERROR_CODE is a prefix of error, narrowed in
	 * three tiers: the stored message contains the given one, then the given message contains the
	 * stored one, then the code alone. Each row adds an entry with provider, encoded message,
	 * description and ordered steps. With no row, responseMsg is error itself.
	 */
	public static void setTrobleShootingSteps(String error,String message,JSONObject serverResponse)
	{
		JSONArray troubleShootingsSteps = new JSONArray();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		RelationalAPI relationalAPI = null;
		try
		{
			ADSResourceBundle rb= I18N.getInstance().getBundle();
			boolean hasErrorInDB = false;
			troubleShootingsSteps = new JSONArray();
			String errorCodeQuery = "select * from SSPErrorCodeDetails where '" + StringUtil.queryEscape(error) + "' like CONCAT(SERVER_ERROR_CODE,'%')" + " and NOTIFICATION_TYPE='MAIL'";
			String finalCrit = errorCodeQuery + " and SERVER_ERROR_MESSAGE like '%" + StringUtil.queryEscape(message) + "%'";
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			rs = QueryUtil.executeQuery("Searching ERROR Code along with ERROR Message in DataBase ", stmt, finalCrit);
			// rs.next already consumed the first row, so the query is run again so that the loop
			// below starts from the top.
			if(rs.next())
			{
				rs = QueryUtil.executeQuery("Searching ERROR Code along with ERROR Message in DataBase ", stmt, finalCrit);
			}
			else
			{
				// The reverse match: the stored message is a substring of the given one.
				finalCrit = errorCodeQuery + " and '" + StringUtil.queryEscape(message) + "' like CONCAT('%',SERVER_ERROR_MESSAGE,'%')";
				rs = QueryUtil.executeQuery("Searching ERROR Code along with ERROR Message in DataBase ", stmt, finalCrit);
				if(rs.next())
				{
					rs = QueryUtil.executeQuery("Searching ERROR Code along with ERROR Message in DataBase ", stmt, finalCrit);
				}
				else
				{
					rs = QueryUtil.executeQuery("Searching ERROR Code alone in DataBase ", stmt, errorCodeQuery);
				}
			}
			while(rs.next())
			{
				hasErrorInDB = true;

				String errorDes = rs.getString("ERROR_DESCRIPTION");
				// The first matching row's description becomes the response message.
				if(!serverResponse.has("responseMsg"))
				{
					serverResponse.put("responseMsg", errorDes);
				}
				String providerType = rs.getString("PROVIDER_TYPE");
				JSONObject errorJSON=new JSONObject();
				errorJSON.put("tBHeader", providerType);
				// Newlines become spaces before the message is URI-encoded.
				errorJSON.put("tBHeaderMsg", StringUtil.encodeURIComponent(message.replaceAll("\n", " ")));
				errorJSON.put("tBMsg", errorDes);
				JSONArray tbSteps = new JSONArray();
				String sspErrorCode = rs.getString("SSP_ERROR_CODE");
					SelectQuery query = new SelectQueryImpl(Table.getTable("SSPErrorTrobleshootingStep"));
				query.addSelectColumn(Column.getColumn("SSPErrorTrobleshootingStep", "ERROR_CODE"));
				query.addSelectColumn(Column.getColumn("SSPErrorTrobleshootingStep", "STEPS_ID"));
				query.addSelectColumn(Column.getColumn("SSPErrorTrobleshootingStep", "TROUBLESHOOTING_STEP"));
				// Steps are returned in ascending STEPS_ID order.
				SortColumn sortCol = new SortColumn(Column.getColumn("SSPErrorTrobleshootingStep", "STEPS_ID"), true);
				query.addSortColumn(sortCol);
				Criteria errorCodeCrit = new Criteria(Column.getColumn("SSPErrorTrobleshootingStep", "ERROR_CODE"), sspErrorCode, QueryConstants.EQUAL, false);
				query.setCriteria(errorCodeCrit);
				DataObject obj = CommonUtil.getPersistence().get(query);
				if(!obj.isEmpty())
				{
					Iterator it = obj.getRows("SSPErrorTrobleshootingStep");
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						String tb = (String)r.get("TROUBLESHOOTING_STEP");
						// Stored steps are resource keys, translated through the bundle.
						tbSteps.put(rb.getString(tb));
					}
				}
				else 
				{
					// Without stored steps, the raw error key is shown as the only step.
					tbSteps.put("SMTP Error Code : " + error);
				}
				errorJSON.put("tbSteps", tbSteps);
				troubleShootingsSteps.put(errorJSON);		
			}
			if(hasErrorInDB)
			{
				serverResponse.put("isTroubleShooingExists", hasErrorInDB);
				serverResponse.put("troubleShootingsSteps", troubleShootingsSteps);									
			}
			else
			{
				serverResponse.put("isTroubleShooingExists", hasErrorInDB);
				serverResponse.put("responseMsg", error);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Errors while closing are only printed, so they never replace the response built
			// above.
			try
			{
				if(conn != null)
				{
					conn.close();
				}
				if(rs != null)
				{
					rs.close();
				}
				if(stmt != null)
				{
					stmt.close();
				}
			}
			catch(Exception exe)
			{
				exe.printStackTrace();
			}
		}
	}
	
		/**
		 * Returns a status text for the failure, or a fixed code for an unknown host or a refused
		 * connection. The result is null when no branch sets STATUS, such as a SendFailedException
		 * with a null message. SendFailedException and AuthenticationFailedException are checked
		 * before their parent MessagingException, so each reaches its own branch.
		 */
		private static String handleSendFailedException(Exception mex) throws Exception {
		    Hashtable auditProps = new Hashtable();
		 	ADSResourceBundle rb=I18N.getInstance().getBundle();
		    String errorCode = null; 
		  	reportLogger.log(Level.INFO, "The Error occurs in the SendFailedException.");
		  	Exception ex = mex;
		  	boolean resend = false;
			// Runs exactly once; break jumps straight to the return with STATUS as set so far.
			do {
			    if (ex instanceof SendFailedException) {
			    	StringBuffer invalidAddressList = new StringBuffer();
			    	SendFailedException sfex = (SendFailedException) ex;
			    	Address[] invalid = sfex.getInvalidAddresses();
			    	// Invalid recipients take precedence over every message-based check below.
			    	if (invalid != null) {
			    		auditProps.put("STATUS",rb.getString("adssp.reports.ste_delivery_rep_invalid_email_id"));
			    	    reportLogger.log(Level.INFO, "InvalidAddresses :: "+ invalid);
			    		break;
			    	}
			    	Address[] validUnsent = sfex.getValidUnsentAddresses();
			    	if (validUnsent != null) {
			    		reportLogger.log(Level.INFO, "ValidUnsentAddresses :: "+validUnsent);
	    				if (!resend && validUnsent.length > 0) {
	    					reportLogger.log(Level.INFO, "Resending in Valid Unsent Address");
	    					resend = true;
	    				}
			    	}
			    	Address[] validSent = sfex.getValidSentAddresses();
			    	if (validSent != null)
			    	    reportLogger.log(Level.INFO, "ValidSentAddresses :: "+validSent);
			    	if (sfex.getMessage() == null)
			    		break;
			    	// The connect-failure text is checked only when the exception carries no
			    	// address lists at all.
			    	if (validUnsent == null && validSent == null && invalid == null) {
			    		reportLogger.log(Level.INFO, "");
			    		if (sfex.getMessage().indexOf("Could not connect to SMTP host") != -1){
			    			auditProps.put("STATUS",rb.getString("adssp.reports.ste_delivery_rep_could_not_connect_smtp_host"));
			    			if(!resend){
			    				reportLogger.log(Level.INFO, "Resending in Could not connect to SMTP host ");
			    				resend = true;
			    			}
			    	    	reportLogger.log(Level.INFO, "Could not connect to SMTP host error occurs");
			    			break;
			    		}
			    
			    	}
			    	// The checks below test the message for fixed phrases in order; the first
			    	// match sets STATUS and stops.
			    	if(ex.getMessage().contains("Unknown SMTP host") ){
			    		auditProps.put("STATUS",rb.getString("adssp.reports.ste_delivery_rep_network_failure"));
		    			reportLogger.log(Level.INFO, "Network Failure or Mail Server Down "+ex.getMessage());
		    			if(!resend){
		    				reportLogger.log(Level.INFO, "Resending in Network Failure ");
		    				resend = true;
		    			}
		    			break;
			    	}
			    	if(ex.getMessage().contains("AuthenticationFailedException")){
			    		auditProps.put("STATUS", rb.getString("adssp.admin.productsettings.serversettings.wrong_authentication"));
		    			reportLogger.log(Level.INFO, "Authentication given is mismatch with mail server "+ex.getMessage());
		    			break;
			    	}
			    	if (ex.getMessage().contains("Unrecognized SSL message")) {
			    		auditProps.put("STATUS",rb.getString("adssp.admin.productsettings.serversettings.secure_connection"));
			    	    reportLogger.log(Level.INFO, "Secure Connection enabled"+ex.getMessage());
			    		break;	
			    	}
			    	 
			    	if (ex.getMessage().contains("Invalid domain name")) {
			    		auditProps.put("STATUS",rb.getString("adssp.reports.ste_delivery_rep_invalid_domain_name"));
			    	    reportLogger.log(Level.INFO, "Sending mail failed : " + ex.getMessage());
			    		break;
			    	}
			    	if (ex.getMessage().contains("Must issue a STARTTLS command first")){
			    		auditProps.put("STATUS",rb.getString("adssp.admin.server_settings.mail.start_tls"));
			    	    reportLogger.log(Level.INFO, "Must issue a STARTTLS command first : "+ex.getMessage());
				    	break;
			    	}
			    	// Any other message is used verbatim as the status.
			    	if (ex.getMessage() != null) {
			    		auditProps.put("STATUS", ex.getMessage());		
		    			reportLogger.log(Level.INFO, "Unknown exception occured : "+ex.getMessage());
			    		break;
			    	}
			    } 
			    else if (ex instanceof IOException) {
			    	auditProps.put("STATUS",rb.getString("adssp.reports.ste_delivery_rep_network_failure")+" : ["+ex.getMessage()+"]");
	    			reportLogger.log(Level.INFO, "Network Failure or Mail Server Down "+ex.getMessage());
	    			if(!resend){
	    				reportLogger.log(Level.INFO, "Resending in Network Failure ");
	    				resend = true;
	    			}
			    }
			    else if (ex instanceof AuthenticationFailedException) {
			    	auditProps.put("STATUS", rb.getString("adssp.admin.server_settings.mail.username_pwd"));
		    		reportLogger.log(Level.INFO, "Username and Password not accepted : "+ex.getMessage()); 
			    }
			    else if (ex instanceof MessagingException) {
			    	Throwable cause = ex.getCause();
			    	// A message containing "response: -1", checked case-insensitively, gets the
			    	// same status as a connect timeout in the cause.
			    	if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("response: -1")){
			    		auditProps.put("STATUS",rb.getString("adssp.admin.server_settings.server_or_port_not_smtp"));	
			    	}
			    	else if (cause != null && cause.getMessage() != null && cause.getMessage().contains("Connection timed out: connect")){
			    		auditProps.put("STATUS", rb.getString("adssp.admin.server_settings.server_or_port_not_smtp"));
			    	}
			    	else if(cause!= null && cause.getMessage() != null && cause.getMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target")){
			    		auditProps.put("STATUS",rb.getString("adssp.admin.server_settings.not_trusted_smtp_cert"));
			    	}
			    	else if(cause != null && (cause instanceof SSLHandshakeException || cause instanceof SSLException)) {
						auditProps.put("STATUS",rb.getString("adssp.admin.mailserver.sslhandshakeerror"));
					}
					else if(cause != null && cause instanceof SocketTimeoutException) {
						auditProps.put("STATUS",rb.getString("adssp.admin.mailserver.sockettimeout"));
					}			
					else if(cause != null && cause instanceof UnknownHostException) {
						auditProps.put("STATUS",cause.getMessage());
						errorCode ="Invalid SMTP Server Name";
					}
			    	else if(cause != null && cause instanceof ConnectException && cause.getMessage().contains("Connection refused: connect")){
					   	auditProps.put("STATUS",cause.getMessage());
					   	errorCode ="Connection refused: connect";
					}
			    	else if(cause != null && cause.getMessage() != null) {
			    		auditProps.put("STATUS", cause.getMessage());
			    	}
			    	else {
			    		auditProps.put("STATUS", ex.getMessage() != null ? ex.getMessage() : ex.toString());		 
		    		}
			    	reportLogger.log(Level.INFO, "The exception is :"+ex.getMessage());
			    }
			    else { 
			    	auditProps.put("STATUS", ex.getMessage() != null ? ex.getMessage() : ex.toString());
		    		 reportLogger.log(Level.INFO, "The exception is :"+ex.getMessage());
			    }
				// Clears ex so the do-while ends after this single pass.
				ex = null;
		    } while (ex != null);
			return errorCode !=null ? errorCode :(String)auditProps.get("STATUS");
		}
}
