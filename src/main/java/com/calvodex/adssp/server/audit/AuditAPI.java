/*
 * Writes audit records to the SSPAudit and SSPNotificationAudit tables and reads them back for
 * reports. Each write runs on its own background thread: it makes sure the table exists, inserts a
 * row, sends a JSON copy to LogForwarderAPI and then asks AuditReportHandler to check for a
 * backup. Reads go through an AuditQueryGenerator. That generator builds a count query, a paged
 * query and a status map, and getAuditLogs merges them into a JSON object holding TOTALCOUNT and
 * RESULTLIST. Instance methods are reached through a lazily built singleton. The singleton holds a
 * map of login ids to names that is loaded once, when it is built.
 */
package com.calvodex.adssp.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.reports.AuditLog;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.AuditReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;
import com.calvodex.adssp.server.reports.tableoperations.CreateAuditTable;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.workflow.WFConstants;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditAPI implements WFConstants
{
	/**
	 * Declared volatile so that the double-checked locking in getInstance cannot hand another
	 * thread a reference to a partly built instance.
	 */
	private static volatile AuditAPI handler = null;
	private static Logger logger = Logger.getLogger(AuditAPI.class.getName());
    
    /**
     * Set once in the constructor; the static getAuditLogs fetches its own RelationalAPI and does
     * not read this field.
     */
    RelationalAPI relationalAPI = null;
    /**
     * Keyed by the LOGIN_ID as a string, each entry holding LOGIN_NAME and LOGIN_DOMAIN_NAME; it
     * is a snapshot of AaaLogin taken when the singleton is built.
     */
    private JSONObject loginDetails = null;
   
    /**
     * The first null check skips the lock on every call after the first. The second check, inside
     * the lock, stops two threads that both saw null from each building an instance.
     */
    public static AuditAPI getInstance()
    {
        if (handler == null)
        {
            synchronized (AuditAPI.class)
            {
                if (handler == null)
                    handler = new AuditAPI();
            }
        }
        return handler;
    }
    
    /**
     * Any exception is printed and swallowed, so the singleton can still be created with
     * loginDetails empty or only partly filled.
     */
    private AuditAPI()
    {
    	try 
    	{
    		relationalAPI =RelationalAPI.getInstance();
    		loginDetails = new JSONObject();    	    
    	    // A null Criteria fetches every AaaLogin row.
    	    DataObject obj = CommonUtil.getPersistenceLite().get("AaaLogin",(Criteria)null);
    	    Iterator it = obj.getRows("AaaLogin");
    	    while(it.hasNext())
    	    {
    	    	Row r = (Row)it.next();
    	    	Long loginId = (Long)r.get("LOGIN_ID");
    	    	JSONObject prop = new JSONObject();
    	    	prop.put("LOGIN_NAME",(String)r.get("NAME"));
    	    	prop.put("LOGIN_DOMAIN_NAME",(String)r.get("DOMAINNAME"));
    	    	// The Long id becomes the JSON key as text, so login id 5 is stored under "5".
    	    	loginDetails.put(String.valueOf(loginId), prop);
    	    }
    	    	        		
		} 
    	catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    /**
     * Passes no request object, so every TIME value is formatted for login id 1 with no locale.
     */
    public static JSONObject getAuditLogs( String actionType, JSONObject inputHash,String[] queryCols, String countColumn){
    	return getAuditLogs(actionType,inputHash,queryCols,countColumn,null);
    }
    

    /**
     * inputHash must hold a Boolean EXPORT; in paged mode it also needs Integer START_INDEX and
     * END_INDEX and a String SORT_COLUMN. If one is missing, unboxing throws, the outer catch
     * prints the error, and the result comes back without RESULTLIST.
     */
    public static JSONObject getAuditLogs(String actionType, JSONObject inputHash,String[] queryCols, String countColumn,JSONObject requestObject){
    	 JSONObject resultHash = new JSONObject();
         Connection connection = null;
         Statement statement = null;
         Statement preStatement = null;
         ResultSet resultSetObj =null,rs=null;
         
         try
         {
        	 RelationalAPI relationalAPI = RelationalAPI.getInstance();
    		 connection = relationalAPI.getConnection();
        	 AuditQueryGenerator qgObj = new QueryGeneratorFactory().getInstance();
    	     String framedQuery = null;
        	 statement = connection.createStatement();
        	 boolean export = (Boolean)inputHash.get("EXPORT"); 
        	 if(export)
        	 {
        		 // The export query is run as is, with no count and no paging, so TOTALCOUNT is
        		 // not set in export mode.
        		 framedQuery = qgObj.exportAuditQuery(actionType,inputHash);
        	 }
        	 else
        	 {
        		 framedQuery = qgObj.generateQuery(actionType,inputHash);
        		 printLog("COUNT QUERY :::: ", framedQuery);
        		 Long totalCount = 0L;
            	 if (framedQuery!=null && !framedQuery.equals(""))
            	 {
            		 // The total is found by stepping through every row of the unpaged query, so
            		 // 250 matching rows give 250 even when the page shows only 25.
            		 resultSetObj = QueryUtil.executeQuery("Getting count from tables", statement, framedQuery, false);
            		 while(resultSetObj.next())
	            	 {
	            		 totalCount++;
	            	 }
            		 int startIndex = (Integer)inputHash.get("START_INDEX");
            		 int numOfObjects = (Integer)inputHash.get("END_INDEX");
            		 String sortColumn = (String)inputHash.get("SORT_COLUMN");
            		 // The paged query replaces framedQuery, so the second execution below returns
            		 // only the requested window of rows.
            		 framedQuery = qgObj.getNavigationQuery(framedQuery, numOfObjects, startIndex, sortColumn);
            	 }
	             // TOTALCOUNT stays 0 when the generator returns a null or empty query.
	             resultHash.put("TOTALCOUNT", totalCount);
        	 }
             printLog("FRAMED QUERY EXEC :::::::::::::: ", framedQuery);
             Map statusMap = new HashMap();
             // The generator fills statusMap keyed by AUDIT_ID. For NOTIFICATION each value is a
             // JSON object keyed by action name. For other types it is a list whose element 0 is
             // the message key and element 1 is the status.
             qgObj.getStatusMessage(framedQuery,statusMap,actionType,inputHash);
             
             org.json.JSONArray resultList = new org.json.JSONArray();
             if (framedQuery!=null && !framedQuery.equals(""))
             {
            	// Running a new query on the same Statement closes the count ResultSet under JDBC
            	// rules, and its reference is replaced here.
            	resultSetObj = QueryUtil.executeQuery("Getting value from tables", statement, framedQuery, false);
	            ResultSetMetaData rsmd = resultSetObj.getMetaData();
	            while(resultSetObj.next())
	            {
	        	   	Long time = 0L;
	        	   	org.json.JSONObject pro = new org.json.JSONObject();
	        	   	// Only the columns named in queryCols are copied, and a column whose value
	        	   	// ends up null is left out of the row object.
	        	   	for (String col: queryCols)
	            	{
	                   Object value=null;
	                   try {
	                   if(!statusMap.isEmpty())
	                   {
		                   // The value taken from statusMap survives only when the column is in
		                   // AUDIT_EXCLUDE_COLUMN; otherwise the final else below replaces it with
		                   // the raw column value.
		                   if("ERROR_MESSAGE".equalsIgnoreCase(col))
						 {
		                	   Long auditId = resultSetObj.getLong("AUDIT_ID");
	                		   if(actionType.equalsIgnoreCase("NOTIFICATION"))
	                		   {
	                			  org.json.JSONObject notifyType = (org.json.JSONObject)statusMap.get(auditId);
	                			  // optString yields an empty string when the row's action name is
	                			  // not a key of that notification's object.
	                			  value = notifyType.optString(resultSetObj.getString("ACTION_NAME"));
	                		   }
	                		   else
	                		   {
		                		   ArrayList statusList = (ArrayList)statusMap.get(auditId);
		                		   if(statusList!=null)
		                		   {	
		                			   value = statusList.get(0);
		                			   // This one login error key is swapped for a different
		                			   // message key before it is returned.
		                			   if(value.toString().equalsIgnoreCase("adssp.login.common.error.no_such_account_for_choosen_domain")){
		                				   value = "adssp.ember.login.error.invalid_user";
		                			   }
		                		   }   
	                		   }
						 }
		                   else if("STATUS".equalsIgnoreCase(col) && (actionType.equalsIgnoreCase("SSP_ACTION") || actionType.equalsIgnoreCase("USER_ATTEMPTS")))
	                	   {
		                	   Long auditId = resultSetObj.getLong("AUDIT_ID");
	                		    ArrayList statusList = (ArrayList)statusMap.get(auditId);
	                		   if(statusList!=null)
	    	                	{
	    	                		// For these two action types the status shown comes from
	    	                		// element 1 of the status list, not from the STATUS column.
	    	                		value = statusList.get(1);
	    	                	}
	                	   }
	                   }
		                if("TIME".equalsIgnoreCase(col))
		                {		                	
		                	 // TIME is read as a long and formatted for the viewer. With a request
		                	 // object, optLong gives login id 0 when ADMP_SESSION_LOGIN_ID is
		                	 // absent; without one, login id 1 is used.
		                	 time=resultSetObj.getLong("TIME");
		                	 Locale locale = requestObject != null ? (Locale)requestObject.opt("LOCALE") : null;
		                	 Long loginId = requestObject != null ? requestObject.optLong("ADMP_SESSION_LOGIN_ID") : 1L;
		                	 value = requestObject != null ? TimeZoneUtil.getTimeInCustomFormat(time,loginId, locale) : TimeZoneUtil.getTimeInCustomFormat(time,1L, locale);
		                }
		                else if (com.adventnet.sym.adsm.common.server.admin.AuditAPI.AUDIT_EXCLUDE_COLUMN.contains(col) && value!=null)
		    			{
		                	value = com.calvodex.adssp.server.util.CommonUtil.convertToType(value.toString());
		    			}
	                   else
		                {
		                	// findColumn turns the name into an index so that the column's SQL
		                	// type can steer the conversion.
		                	int colType=rsmd.getColumnType(resultSetObj.findColumn(col));
			                value=com.calvodex.adssp.server.util.CommonUtil.convertToType(resultSetObj.getString(col),colType);
		                }
	                
			          } 
			          catch (SQLException sqlEx) 
			          {
						// A failure on one column is only logged; that column is skipped when its
						// value is still null, and the rest of the row is still built.
						printLog("SQL Exception occured while iterating result set objects.....",sqlEx.getMessage());
					  }
			          if (value!=null)
	              	   {
				           // Every value is turned into a string and HTML-escaped before it goes
				           // into the row.
				           pro.put (col, HtmlUtil.htmlEscape(value.toString()));
	              	   }
	            }
	        	// If countColumn cannot be read, the row reports 1. getLong returns 0 for an SQL
	        	// NULL.
	        	Long countOccurence=1L;
				try 
				{
					countOccurence = resultSetObj.getLong(countColumn);
				} 
				catch (SQLException sqlEx) 
				{
					printLog("SQL Exception occured while iterating result set objects.....",sqlEx.getMessage());
				}
				pro.put(countColumn, HtmlUtil.htmlEscape(countOccurence.toString()));
				resultList.put(pro);
			}
        }    
            // Reached only if nothing above threw; any exception leaves RESULTLIST out of the
            // returned object.
            resultHash.put("RESULTLIST",resultList);   
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
	            // Each close has its own try so that a failure in one does not stop the others,
	            // and the connection is closed last.
	            try
	            {
	                if(resultSetObj!=null)
	                    resultSetObj.close();
	            }
	            catch(Exception e){e.printStackTrace();}
	            try
	            {
	                if(rs!=null)
	                    rs.close();
	            }
	            catch(Exception e){e.printStackTrace();}
	            try
	            {
	                if(statement!=null)
	                    statement.close();
	            }
	            catch(Exception e){e.printStackTrace();}
	            try
	            {
	                if(preStatement!=null)
	                    preStatement.close();
	            }
	            catch(Exception e){e.printStackTrace();}
	            try
	            {
	                if(connection!=null)
	                    connection.close();
	            }
	            catch(Exception e){e.printStackTrace();}
        }
		return resultHash; 
	}
    
    /**
     * Logs only when the LogLevel parameter is DEBUG, but writes at INFO so the line passes the
     * usual logger thresholds.
     */
    private static void printLog( String printName, String printValue)
    {
    	String logLevel = ADSSPPersUtil.getSyMParameter("LogLevel");
    	if(logLevel.equalsIgnoreCase("DEBUG"))
    	{
    		logger.log(Level.INFO,printName+" :: "+printValue);
    	}
    }
    
    /**
     * deliveryProps maps each object GUID to a Hashtable of delivery fields. The work runs on a
     * new thread, so the caller returns at once, and failures are only printed.
     */
    public static void addAuditLogs(Hashtable deliveryProps)
    {
    	logger.log(Level.INFO,"Audit Logs for Mail notication"+deliveryProps);
    	final class Action extends Thread 
		{
			Hashtable deliveryProps;
			Action(Hashtable deliveryProps)
			{
				this.deliveryProps = deliveryProps;
			}

			@SuppressWarnings("static-access")
			public void run()
			{
			
				try 
				{
					ResourceBundleMgr.getInstance().getBundle(); 
					DataObject obj = CommonUtil.getPersistenceLite().constructDataObject();
					String tableName = "SSPNotificationAudit";	
	            	if(!ReportUtil.isAuditTableExist(tableName))
	        		{
	            		// If the table cannot be created, the whole batch is dropped and nothing
	            		// is written or forwarded.
	            		if(!CreateAuditTable.create(tableName))
	            		{
	            			return;
	            		}
	        		}
					Hashtable mailProps = null;
					String objectGuid = null;
					Enumeration e = this.deliveryProps.keys();
					while (e.hasMoreElements()) 
					{
						objectGuid = (String) e.nextElement();
						mailProps = (Hashtable)this.deliveryProps.get(objectGuid);
						Long deliveredTime = (Long)mailProps.get("DELIVERED_TIME");
						if(deliveredTime == null){
							// A missing delivery time is stored as -1.
							deliveredTime=-1L;
						}
					Row r = new Row("SSPNotificationAudit");
					
					r.set("DOMAIN_NAME",(String)mailProps.get("DOMAIN_NAME"));
					r.set("NAME",(String)mailProps.get("NAME"));
					r.set("ACTION_NAME",(String)mailProps.get("ACTION_NAME"));
					r.set("NOTIFICATION_TYPE",(String)mailProps.get("NOTIFICATION_TYPE"));
					r.set("TIME",(Long)mailProps.get("MAIL_SENT_TIME"));
					r.set("DELIVERED_TIME",deliveredTime);
					// STATUS must be present in every entry: a null makes equals throw, and the
					// outer catch then ends the loop for the remaining entries.
					if(!((String) mailProps.get("STATUS")).equals("adssp.common.text.success") && !((String) mailProps.get("STATUS")).equals("ads.push_notification.pn_sent_success_txt")){
						r.set("ERROR_MESSAGE",StringUtil.scriptEscape((String)mailProps.get("STATUS")));
					}else
					{
						r.set("ERROR_MESSAGE",StringUtil.scriptEscape((String)mailProps.get("STATUS")));
					}
					// obj is built once before the loop, so each update call below carries every
					// row added so far in this batch.
					obj.addRow(r);
					
					String domainList = "";
					// A non-empty DOMAIN_LIST makes the forwarded JSON carry DOMAIN_LIST instead
					// of DOMAIN_NAME; null or empty is passed on as the empty string.
					if(mailProps.get("DOMAIN_LIST")!=null && !(((String)mailProps.get("DOMAIN_LIST")).equalsIgnoreCase("")))
					{
						domainList = (String)mailProps.get("DOMAIN_LIST");
					}
					JSONObject jsonLog = AuditAPI.getInstance().setNotificationAuditProps((String)mailProps.get("NAME"),((String)mailProps.get("DOMAIN_NAME")),(String)mailProps.get("ACTION_NAME"),(String)mailProps.get("NOTIFICATION_TYPE"),(Long)mailProps.get("MAIL_SENT_TIME"),deliveredTime,(String)mailProps.get("STATUS"),domainList);
					if(mailProps.get("MAIL_CONTENT") != null){
						jsonLog.put("MAIL_CONTENT", (String)mailProps.get("MAIL_CONTENT"));
					}
					if(mailProps.get("MAIL_SUBJECT") != null){
						jsonLog.put("MAIL_SUBJECT", (String)mailProps.get("MAIL_SUBJECT"));
					}
					// The message is forwarded before the database update, so if the update
					// throws, the forwarded copy exists but later entries are not handled.
					LogForwarderAPI.getInstance().sendMessage(jsonLog);
					CommonUtil.getPersistenceLite().update(obj);
					} 
					// The backup check runs once, after the whole batch.
					AuditReportHandler.checkForBackUp(tableName);
					
			} 
				catch (Exception e) 
				{
					e.printStackTrace();
					}
			}	
		}	
		Action acn = new Action(deliveryProps) ;
		acn.start();
    }
        
     
    /**
       * addAuditLog method to add audit action to DB
       * @param loginId, 
       *	     userId, 
       *        action, 
       *        time,
       *        host,
       *        ip,
       *        props,
       *        status,
       *        statusMessage
       */
    public void addAuditLog(Long loginId, Long userId,String action,long time,String host,String ip,Hashtable props,Integer status,String statusMessage)
    {
    	addAuditLog(loginId,userId,action,time,host,ip,props,status,statusMessage,null);
    }
    
    /**
     * statusMessage must not be null, since equals is called on it in the thread. A null
     * accessMode is stored as the text "NULL" in the table but is left out of the forwarded JSON.
     */
    public void addAuditLog(Long loginId, Long userId,String action,long time,String host,String ip,Hashtable props,Integer status,String statusMessage,String accessMode)
    {
    	logger.log(Level.INFO,"Entered into addAuditLog !!");
    	final class Action extends Thread 
		{
    		Long loginId;
    		Long userId;
    		String action ; 
	        long time;
	        String host;
	        String ip;
	        Hashtable props;
	        Integer status;
	        String statusMessage;
	        String accessMode;
			Action(Long loginId, Long userId,String action,long time,String host,String ip,Hashtable props,Integer status,String statusMessage,String accessMode)
			{
				this.loginId = loginId;
				this.userId = userId;
				this.action = action;
				this.time = time;
				this.host = host;
				this.ip = ip;
				this.props = props;
				this.status = status;
		        this.statusMessage = statusMessage;
		        this.accessMode = accessMode;
			}

			public void run()
			{
			
				try 
				{
					DataObject obj = CommonUtil.getPersistenceLite().constructDataObject();
					String tableName = "SSPAudit";
			
			// Goes through the synchronized check so that two audit threads starting at once do
			// not both try to create the table.
			if(!checkAndCreateAuditTable(tableName)){
				return;
			}					
					Row r = new Row(tableName);
				r.set("LOGIN_ID",loginId);
				r.set("USER_ID",userId);
				r.set("TIME",Long.valueOf(time));
				r.set("TYPE",action);
				// Both HOST and IP written to the row come from the lookup on ip; the host
				// argument does not feed the row.
				Map result = (HashMap)AccessURLHandler.getHostDetails(ip);
				r.set("HOST",(String)result.get("host"));
				r.set("IP",(String)result.get("ip"));
				r.set("STATUS",status);
			    if(accessMode!=null)				
				{
				r.set("ACCESS_MODE",accessMode);				
				}
				else
				{
					r.set("ACCESS_MODE","NULL");
				}						
				if(statusMessage.equals("adssp.common.text.success")){
					r.set("ERROR_MESSAGE",StringUtil.scriptEscape(statusMessage));
				}else
				{
					r.set("ERROR_MESSAGE",StringUtil.scriptEscape(statusMessage));
				}
				obj.addRow(r);
				CommonUtil.getPersistenceLite().add(obj);
								
				// Looks up the user's NAME and DOMAINNAME by userId for the forwarded message; the
				// table row keeps only the ids.
				Properties loginProp = (Properties)CommonUtil.getLoginProperties(userId, "USER_ID");
								
				// The host passed here comes from the lookup above, so setAuditProps repeats the
				// lookup only when that host is empty.
				JSONObject jsonLog = AuditAPI.getInstance().setAuditProps(loginProp.getProperty("NAME"), loginProp.getProperty("DOMAINNAME"), time, action, ip,(String)result.get("host"),accessMode,StringUtil.scriptEscape(statusMessage));
				if(props!=null && !props.isEmpty()){
					// Changed attributes are forwarded as the Hashtable's toString form, and only
					// when there are any.
					jsonLog.put("UPDATED_ATTRIBUTES", props.toString());
				}
				logger.log(Level.INFO,"calling logForwarder : "+jsonLog.toString());
				LogForwarderAPI.getInstance().sendMessage(jsonLog);
				AuditReportHandler.checkForBackUp(tableName);
					
			} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				logger.log(Level.INFO,"End of addAuditLog !!");
			}	
		}	
		Action acn = new Action(loginId, userId,action,time,host,ip,props,status,statusMessage,accessMode) ;
		acn.start(); 
	}

	/**
	 * Synchronized on the singleton, so checking and creating happen as one step. Returns true if
	 * the table already exists or was just created.
	 */
	public synchronized boolean checkAndCreateAuditTable(String tableName)
    {
		if(!ReportUtil.isAuditTableExist(tableName))
		{
		    return CreateAuditTable.create(tableName);
		}
		return true;
    }
	
	/**
	 * action and statusMessage are used as resource bundle keys. Any exception stops the filling,
	 * and the object is returned with whatever fields were set before it.
	 */
	public JSONObject setAuditProps(String loginName,String domainName,long time,String action,String ip,String hostname,String accessMode,String statusMessage)
	{
		
		JSONObject jsonLog = new JSONObject();
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			jsonLog.put("LOGIN NAME", loginName);
			jsonLog.put("DOMAIN NAME", domainName);
			jsonLog.put("TIME",time);
			// DATE_TIME is the moment of forwarding, while TIME keeps the event time passed in.
			jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(new JSONObject(),null));
			jsonLog.put("ACTION_NAME", rb.getString(action));
			if(hostname.equalsIgnoreCase(""))
			{
				Map result = (HashMap)AccessURLHandler.getHostDetails(ip);
				ip=(String)result.get("ip");
				hostname= (String)result.get("host");
			}
			jsonLog.put("HOST",hostname);
			jsonLog.put("IP",ip);
			if(accessMode!=null && !accessMode.equalsIgnoreCase(""))
			{
				// The four known access mode codes are turned into localized labels, and any other
				// value is forwarded unchanged. A null or empty mode leaves ACCESS_MODE out.
				if(accessMode.equalsIgnoreCase("NApp_Android"))
				{
					accessMode=rb.getString("adssp.reports.access_mode.android_app");
				}
				else if(accessMode.equalsIgnoreCase("MApp"))
				{
					accessMode=rb.getString("adssp.reports.access_mode.mobile_site");
				}
				else if(accessMode.equalsIgnoreCase("NApp_IOS"))
				{
					accessMode=rb.getString("adssp.reports.audit_report.notification.ios");
				}
				else if(accessMode.equalsIgnoreCase("WebPage"))
				{
					accessMode=rb.getString("adssp.reports.access_mode.webpage");
				}
				
				jsonLog.put("ACCESS_MODE",accessMode);
			}
			jsonLog.put("STATUS",rb.getString(statusMessage));		
		}
		catch(Exception ee){
			ee.printStackTrace();
		}
		return jsonLog;
	}
	
	/**
	 * domainList must not be null. Empty sends DOMAIN_NAME; anything else sends DOMAIN_LIST in its
	 * place. actionName, notificationType and status are all translated through the bundle.
	 */
	public JSONObject setNotificationAuditProps(String loginName,String domainName,String actionName,String notificationType,Long mailSentTime,Long deliveredTime,String status,String domainList)
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
		JSONObject jsonLog = new JSONObject();
		try
		{
			if (domainList.equalsIgnoreCase(""))
			{
				jsonLog.put("DOMAIN_NAME", domainName);
			}
			else
			{
				jsonLog.put("DOMAIN_LIST", domainList);
			}
			jsonLog.put("NAME", loginName);
			jsonLog.put("ACTION_NAME", rb.getString(actionName));
			jsonLog.put("NOTIFICATION_TYPE", rb.getString(notificationType));
			jsonLog.put("TIME", mailSentTime);
			jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(new JSONObject(),null));
			jsonLog.put("DELIVERED_TIME", deliveredTime);
			jsonLog.put("STATUS",StringUtil.scriptEscape(rb.getString(status)));
		}
			
			
		
		catch(Exception ee){
			ee.printStackTrace();
		}
		return jsonLog;
	}
	
	/**
	 * TIME comes from the system clock at the moment of this call, and usersList is forwarded as
	 * its string form.
	 */
	public JSONObject setBulkAuditProps(String dName, String usersList, String actionName, long currentTimeMillis)
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
		JSONObject jsonLog = new JSONObject();
		try
		{
			jsonLog.put("DOMAIN_NAME", dName);
			jsonLog.put("USERS_LIST", usersList.toString());
			jsonLog.put("ACTION_NAME", rb.getString(actionName));
			jsonLog.put("TIME", System.currentTimeMillis());
			jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(new JSONObject(),null));
		}
		catch(Exception ee){
			ee.printStackTrace();
		}
		return jsonLog;
	}
	/**
	 * Passes straight to AuditLog after logging the inputs; any exception is printed and not
	 * thrown back to the caller.
	 */
	public void addUserAttemptsAuditLog(String ip,String accessMode,String loginName,String domainName,String auditType,String errMsg,int status)
    {
		try
		{
			
			logger.log(Level.INFO,"User attempts Audit :: LoginName : "+loginName+" DomainName : "+domainName+" AuditType : "+auditType+" ErrorMessage : "+errMsg);
			AuditLog.addUserAttemptsAuditLog(loginName,domainName,auditType,errMsg,status,ip,accessMode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	/**
	 * Only self-update requests whose status has changed are audited. Closed with a committed
	 * workflow writes a success entry with status 1, rejected writes a rejected entry with status
	 * -1, and any other status writes nothing. An exception stops the loop for the remaining
	 * requests and is logged at INFO.
	 */
	public static void updateWorkflowAudit(JSONArray updatedRequests) {
		try {
			if (updatedRequests != null) {
				for (int i = 0; i < updatedRequests.length(); i++) {
					JSONObject request = updatedRequests.getJSONObject(i);
					// A missing previous status counts as the empty string, so any current status
					// is treated as a change.
					String previousRequestStatus = request.has("REQUEST_STATUS_PREVIOUS") ? request.getString("REQUEST_STATUS_PREVIOUS") : "";
					String workflowStatus = request.getString("WORKFLOW_STATUS");
					String requestStatus = request.getString("REQUEST_STATUS");
					if (request.getString("REQUEST_ACTION_TYPE").equals("adssp.config.admin_tools.helpdesk.action_self_update") && !previousRequestStatus.equalsIgnoreCase(requestStatus)) {
						Long loginId = request.getLong("LOGIN_ID");
						Long userId = SelfServiceHandler.getUserId(loginId);
						JSONObject providerDetail = WorkflowConfigHandler.getProviderDetail(request.getString("WF_PROVIDER_ACTION_ID"));
						// The provider's HOST is passed as both host and ip; it is empty when the
						// provider or its HOST is missing.
						String host = (providerDetail != null && providerDetail.has("HOST")) ? providerDetail.getString("HOST") : "";
						if (requestStatus.equals("adssp.workflow.request_status.closed") && workflowStatus.equalsIgnoreCase("adssp.workflow.workflow_status.commited")) {
							AuditAPI.getInstance().addAuditLog(loginId, userId, "audit.action.self_update", request.getLong("UPDATED_TIME"), host, host, new Hashtable(), 1, "adssp.common.text.success", "WebPage");
						} else if (requestStatus.equals("adssp.workflow.request_status.rejected")) {
							AuditAPI.getInstance().addAuditLog(loginId, userId, "audit.action.self_update", request.getLong("UPDATED_TIME"), host, host, new Hashtable(), -1, "adssp.common.text.rejected", "WebPage");
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
	}
}
