/*
 * Builds soon-to-expire user reports for Active Directory domains, started from an interactive
 * request by start or from a scheduled task by executeTask. Both paths turn a day count into a
 * look-ahead window in milliseconds and start an Action thread, which walks each container, builds
 * LDAP search properties and calls a doAction overload. The inherited reportId picks the
 * password-expiry query (2) or the account-expiry query (4). executeTask blocks until isCompleted
 * turns true, so run must end by calling completedAction.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoonToExpireListener extends AbstractListener{
	
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	@Override
	public void doAction(String domainName, Long loginID, String dn, ArrayList attributeList, NativeListener listener) throws Exception {	
		
	}
	/**
	 * Password query for domains without password settings objects; run passes the start and end
	 * of a password-set window, both in epoch milliseconds, in the two long positions.
	 */
	public void doAction(String domainName, Long loginID, String dn, ArrayList attributeList, NativeListener listener, long domMaxPwdAgeTime,long reportTime, Properties searchProperties) throws Exception
	{
		reportLogger.log(Level.INFO,"Scheduling the Soon-To-Expire Password Report Task............");
		ADHandler.getSoonToPasswordExpireUsers(domainName,loginID,dn,attributeList,listener,domMaxPwdAgeTime,reportTime, searchProperties);

	}
	/**
	 * Both long arguments arrive from run in 100-nanosecond ticks: the domain maximum password age
	 * and the look-ahead window.
	 */
	public void doAction(String domainName, Long loginID, String dn, ArrayList attributeList, ArrayList psoList, long domMaxPwdAgeTime,long reportTime,NativeListener listener, Properties searchProperties) throws Exception
	{
		reportLogger.log(Level.INFO,"Scheduling the Soon-To-Expire Password Report Task............");
		ADHandler.getSoonToPasswordExpireUsersForW2K8(domainName,loginID,dn, attributeList,psoList, domMaxPwdAgeTime, reportTime, listener, searchProperties);
	}
	
	
	/**
	 * Anchors the relative window at local midnight today, so a 7-day request (604,800,000 ms)
	 * yields midnight today plus seven days, whatever hour the task runs.
	 */
	public void doAction(String domainName, Long loginID, String dn, ArrayList attributeList, NativeListener listener, long expiryTime, Properties searchProperties) throws Exception	{
		reportLogger.log(Level.INFO,"Scheduling the Soon-To-Expire Account Report Task............");
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		long currtime=System.currentTimeMillis();
		expiryTime=expiryTime+cal.getTimeInMillis();
		ADHandler.getSoonToExpireUsers(domainName, loginID, dn, attributeList, listener, expiryTime, searchProperties);
		
	}
	
	
	/**
	 * Reads the window from the "day" parameter, defaulting to 7 when it is absent or unparsable,
	 * and starts the worker without search filters, so every container entry is queried as a plain
	 * DN.
	 */
	@Override
	public void start(ArrayList attributeList, javax.servlet.http.HttpServletRequest request, JSONObject requestObj) 
	{	
		try
		{
			HttpSession session = request.getSession();
			Long loginID =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);

			java.util.Map inputParams = new HashMap();
			
			long days =7;
			if(request.getParameter("day")!=null)
			{
				try
				{
					days = Long.parseLong(request.getParameter("day"));
				}
				catch (Exception e)
				{
					days = 7;
					e.printStackTrace();
				}
			}
			long time = days*24*60*60*1000;
			
			ArrayList containerList = getContainerList(request,requestObj);
			java.util.Hashtable dnDomainNameMap = (Hashtable)requestObj.get("dnDomainNameMap");
			
			String[] domainList = request.getParameterValues("domains");
			
			inputParams.put("domain",StringUtil.getStringFromArray(domainList));
			
			requestObj.put("inputParams",inputParams);
			
			desc = getDescription("adssp.reports.adreport.step.domain_desc",days,domainList, dnDomainNameMap);
			Action action = new Action(loginID,containerList,attributeList,time,this,dnDomainNameMap);
			action.start();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Marks the report finished so that a caller waiting on isCompleted does not wait
			// forever when setup fails before the thread starts.
			isCompleted = true;
		}
	}

	public class Action extends Thread
	{
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private long time = -1;
		private Hashtable dnDomainNameMap = null;
		private Long loginID = null;	
		private Properties searchFilters = new Properties();
		public Action(Long loginID,ArrayList list,ArrayList attributeList,long time,NativeListener li,Hashtable dnDomainNameMap)
		{
			this.loginID = loginID;
			containerList = list;
			this.attributeList = attributeList;
			listener = li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.time = time;
		}
		
		public Action(Long loginID,ArrayList list,ArrayList attributeList,long time,NativeListener li,Hashtable dnDomainNameMap, Properties searchFilters)
		{
			this.loginID = loginID;
			containerList = list;
			this.attributeList = attributeList;
			listener = li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.time = time;
			this.searchFilters = searchFilters;
		}
		
		@Override
		public void run()
		{
			JSONArray dontInheritDomainlist = (JSONArray)searchFilters.get("DOMAIN_VS_DONTINHERITOUS");
			
			guidList = new ArrayList();
			
			Hashtable tableProps = getQueueProps();
			
			for(int i=0;i<containerList.size();i++)
			{
				try {
					List<String> filterValues = new ArrayList<String>();
					String dn = (String)containerList.get(i);
					
					java.util.Properties props;
					
					boolean isGroup = "memberOf".equalsIgnoreCase(dn);
					String attribute = "";
					// A container entry that is a key in searchFilters, such as "memberOf", names
					// an attribute rather than a DN: the real DN comes from its "containerDN"
					// property and one query runs per entry of its "filterValues" list; other
					// entries run once with an empty value, meaning no filter.
					if(searchFilters.containsKey(dn)){
						java.util.Properties filterProps = (java.util.Properties) searchFilters.get(dn);
						attribute = dn;
						dn = filterProps.getProperty("containerDN");
						filterValues = (List<String>) filterProps.get("filterValues");
					} else {
						filterValues.add("");
					}
					
					for ( String value : filterValues) {
					
					domainName = (String) dnDomainNameMap.get(dn);
					props = new java.util.Properties();
					if (value != null && !value.equals("")) {
						value = StringUtil.ldapEscape(value);
						props.setProperty(attribute, value);
						// tableProps is shared across iterations, so once any filtered value is
						// seen, every later registration also uses addOrUpdate.
						tableProps.put("resultHandling", "addOrUpdate");
					}
					// Group-membership searches never get the flag; other searches get it only
					// when the task listed their domain.
					if (!isGroup && dontInheritDomainlist !=null && JSONUtil.hasObject(dontInheritDomainlist, domainName)) {
						props.setProperty("DONT_INHERIT_OUS", "true");
					}
					queue.registerForUpdation(baseTableName,generationId,tableProps);
					
					/**
					 * Report id for soon to expire password
					 */
					 if((reportId != null) && (reportId == 2)) { // No I18N
						
						JSONObject policy = DomainHandler.getPolicies(domainName, loginID);
						String domMaxPwdAge = policy.optString("maxPwdAge");
						// maxPwdAge is in days and becomes 100-nanosecond ticks: 42 days gives
						// 36,288,000,000,000. A non-numeric value throws here and reaches the
						// catch below.
						long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 10000000L;
						ArrayList psoList = com.calvodex.adssp.server.domain.DomainHandler.getPSObjects(domainName);
						String domainFuncLevel= com.calvodex.adssp.server.domain.DomainUtil.getDomainFunctionalLevel(domainName, loginID);
						
						// The tick-based query needs the 2008 or 2008 R2 functional level and at
						// least one password settings object; any other case uses the millisecond
						// window.
						if(domainFuncLevel != null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")) && psoList != null && !psoList.isEmpty())
						{
							long reportTime = time * 10000; // convert millisecond to .net tick
							doAction(domainName,loginID,dn,attributeList,psoList, domMaxPwdAgeTime,reportTime,listener, props);
							updateQueue();
						}
						else 
						{
							// A maximum age of zero means passwords never expire, so no query runs
							// and only the error message is set.
							if(domMaxPwdAge == null || domMaxPwdAge.equals("0")){
								errorMessage = rb.getString("adssp.reports.adreport.step.error_desc");
							} else {
							long currTime= System.currentTimeMillis() ;
							long pwdExpTime =  Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 1000L;
							// Passwords set after fromTime have not expired yet, and those set
							// before toTime expire within the window. With a 42-day maximum and a
							// 7-day window, fromTime is now minus 42 days and toTime now minus 35
							// days; when the window exceeds the maximum age, every unexpired
							// password qualifies and toTime becomes now.
							long fromTime = currTime - pwdExpTime;
							long toTime = time;
							//If max password age is less than time interval (to time), then toTime should be current time 
							if(pwdExpTime < toTime){
								toTime =  currTime;
							}else {
							toTime = currTime - (pwdExpTime - toTime);
							}
							doAction(domainName,loginID,dn,attributeList,listener, fromTime, toTime, props);
							updateQueue();
							}
						}
						
					}else if((reportId != null) && (reportId == 4)){	// No I18N	 	
						doAction(domainName,loginID,dn,attributeList,listener,time, props);
						updateQueue();
					}
					
					}
				}catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
					// Any failure stops the remaining containers from being processed.
					break;
				}
			}
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}

/**
 * Converts a JSON filter object into Properties, storing array values as a List of their string
 * forms and everything else via toString, which gives the containerDN and filterValues layout that
 * run reads.
 */
static Properties toProperties(JSONObject json) throws Exception {
	Properties props = new Properties();
	Iterator keys = json.keys();
	while (keys.hasNext()) {
		String key = (String) keys.next();
		Object value = json.get(key);
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i).toString());
			}
			props.put(key, list);
		} else {
			props.put(key, value.toString());
		}
	}
	return props;
}

@Override
public void executeTask(ArrayList containerList, JSONObject dnvsdommap, JSONObject taskProperties) {
	
}

@Override
public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, JSONObject taskProperties ){
	try{
		
		int days =7;
		
		Properties searchFilters = new Properties();
		
		try{
			if(taskProperties != null) {
				Iterator it = taskProperties.keys();
				while(it.hasNext()) {
					String key = (String) it.next();
					Object value = taskProperties.get(key);
					// noOfDays matches in any case but ACC_EXPIRY_DAYS only exactly; a later
					// matching key overrides an earlier one.
					if(key.equalsIgnoreCase("noOfDays") || key.equals("ACC_EXPIRY_DAYS")) { // No I18N
						days = Integer.parseInt(value.toString());
					} else if (key.equalsIgnoreCase("searchFilters")) { // No I18N
						JSONObject searchValue = taskProperties.getJSONObject(key);
						Object memberOfValue = searchValue.get("memberOf");
						// Only the memberOf filter is kept; an object goes through toProperties
						// and any other value is stored as given.
						searchFilters.put("memberOf", memberOfValue instanceof JSONObject ? toProperties((JSONObject) memberOfValue) : memberOfValue);
					} else if (key.equalsIgnoreCase("DOMAIN_VS_DONTINHERITOUS")) { // No I18N
						searchFilters.put("DOMAIN_VS_DONTINHERITOUS", value);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		reportLogger.log(Level.INFO,"Execute Task Started "+days);
		isCompleted = false;
		
		// Description and record use the first container's domain, so an empty containerList ends
		// the task in the outer catch.
		desc = java.text.MessageFormat.format(rb.getString("adssp.reports.adreport.stea.domain_desc"),new Object[]{new Integer(days),dnDomainNameMap.get((String)containerList.get(0))});
		
		Hashtable reportProps = new Hashtable();
		reportProps.put("REPORT_ID",reportId);
		reportProps.put("LOGIN_ID",loginId);
		reportProps.put("DOMAIN_NAME",dnDomainNameMap.get((String)containerList.get(0)));
		reportProps.put("DESCRIPTION",desc);
		reportProps.put("STATUS",new Long(0L));
		
		
		// Created before the thread starts because run registers queue updates under generationId.
		generationId = ReportHandler.addReportGenerationDetails(reportProps);
		
		long time = days * 24 * 60 * 60 * 1000L;
		Action action = new Action(new Long(1),containerList,getAttributeList(),time,this,dnDomainNameMap, searchFilters);
		action.start();
		// Polls every 200 ms until isCompleted turns true; an interrupted sleep is only logged and
		// polling continues, after which the record is set to status 1.
		while(isCompleted == false)
		{
			try
			{
				Thread.sleep(200);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		ReportHandler.updateReportGenerationDetails(generationId, 1,desc,loginId);
		reportLogger.log(Level.INFO,"Execute Task Completed");
	}
	catch (Exception e) {
		e.printStackTrace();
	}
}
}
