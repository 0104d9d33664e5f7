/*
 * Builds the soon-to-password-expire report for Active Directory domains, started from an
 * interactive request by start or from a scheduled task by executeTask. Both turn a day count into
 * a look-ahead window in milliseconds, with zero days meaning the rest of today, and start an
 * Action thread that queries each container. Per domain, run picks a tick-based query when
 * password settings objects exist at a 2008-level domain and a millisecond password-set window
 * otherwise. executeTask opens a report generation record, blocks until isCompleted turns true,
 * then closes it.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.util.ArrayList;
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

public class SoonToPasswordExpireListener extends AbstractListener {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	@Override
	public void doAction(String domainName, Long loginID, String dn, ArrayList attributeList, NativeListener listener) throws Exception 
	{
	}

	/**
	 * run passes the start and end of a password-set window, both in epoch milliseconds, in the
	 * two long positions.
	 */
	public void doAction(String domainName, Long loginID, String dn, ArrayList attributeList, NativeListener listener, long domMaxPwdAgeTime,long reportTime, Properties searchProperties) throws Exception
	{
		ADHandler.getSoonToPasswordExpireUsers(domainName, loginID, dn, attributeList, listener, domMaxPwdAgeTime, reportTime, searchProperties);
	}

	/**
	 * Both long arguments arrive in 100-nanosecond ticks: the domain maximum password age and the
	 * look-ahead window.
	 */
	public void doAction(String domainName, Long loginID, String dn, ArrayList attributeList, ArrayList psoList, long domMaxPwdAgeTime,long reportTime,NativeListener listener, Properties searchProperties) throws Exception
	{
		ADHandler.getSoonToPasswordExpireUsersForW2K8(domainName, loginID, dn, attributeList, psoList, domMaxPwdAgeTime, reportTime, listener, searchProperties);
	}

	@Override
	public void start(ArrayList attributeList, javax.servlet.http.HttpServletRequest request, JSONObject requestObj) 
	{	
		try
		{
			HttpSession session = request.getSession();
			Long loginID =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);

			java.util.Map inputParams = new HashMap();

			long days = 7;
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
			
			// A zero-day request asks for passwords expiring today, so the window becomes the time
			// remaining today rather than zero.
			if(days==0)
                        {
                    	  	time=TimeZoneUtil.getRemainingTimeToday();
                        }

			ArrayList containerList = getContainerList(request,requestObj);
			java.util.Hashtable dnDomainNameMap = (Hashtable)requestObj.get("dnDomainNameMap");
			String[] domainList = request.getParameterValues("domains");

			inputParams.put("domain",StringUtil.getStringFromArray(domainList));
			inputParams.put("STEPDays",String.valueOf(days));
			requestObj.put("inputParams",inputParams);

			desc = getDescription("adssp.reports.adreport.step.domain_desc",days,domainList, dnDomainNameMap);

			Action action = new Action(loginID,containerList,attributeList,time,this,dnDomainNameMap);
			action.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Lets a caller waiting on isCompleted stop when setup fails before the thread starts.
			isCompleted = true;
		}
	}

	/**
	 * Worker thread that shares the listener's inherited report fields such as queue,
	 * generationId, domainName and errorMessage; built without filters, it treats every container
	 * entry as a plain DN.
	 */
	public class Action extends Thread
	{
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private long time = -1;
		private Hashtable dnDomainNameMap = null;
		private Long loginID = null;	
		private Properties searchFilters = new Properties();

		public Action(Long loginID, ArrayList list, ArrayList attributeList, long time, NativeListener li, Hashtable dnDomainNameMap)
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
				try 
				{
					List<String> filterValues = new ArrayList<String>();
					
					
					String dn = (String)containerList.get(i);
					
					java.util.Properties props;
					
					boolean isGroup = "memberOf".equalsIgnoreCase(dn);
					String attribute = "";
					// An entry that is a filter key such as "memberOf" names an attribute: its
					// containerDN gives the real DN and one query runs per filterValues entry;
					// other entries run once with an empty value, meaning no filter.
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
						// tableProps is shared, so after the first filtered value every later
						// registration keeps addOrUpdate.
						tableProps.put("resultHandling", "addOrUpdate");
					}
					// Group-membership searches never get the flag; others get it only for domains
					// listed by the task.
					if (!isGroup && dontInheritDomainlist != null && JSONUtil.hasObject(dontInheritDomainlist, domainName)) {
						props.setProperty("DONT_INHERIT_OUS", "true");
					}
					queue.registerForUpdation(baseTableName, generationId, tableProps);

					JSONObject policy = DomainHandler.getPolicies(domainName, loginID);
					String domMaxPwdAge = policy.optString("maxPwdAge");
					// Days become 100-nanosecond ticks: 42 days gives 36,288,000,000,000;
					// non-numeric input throws and is caught below.
					long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 10000000L;
					ArrayList psoList = com.calvodex.adssp.server.domain.DomainHandler.getPSObjects(domainName);
					String domainFuncLevel= com.calvodex.adssp.server.domain.DomainUtil.getDomainFunctionalLevel(domainName, loginID);

					// Requires a 2008 or 2008 R2 functional level and at least one password
					// settings object; otherwise the millisecond window is used.
					if(domainFuncLevel != null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008")) && psoList != null && !psoList.isEmpty())
					{
						// One millisecond is 10,000 ticks, so a 7-day window becomes
						// 6,048,000,000,000.
						long reportTime = time * 10000; // convert millisecond to .net tick
						doAction(domainName,loginID,dn,attributeList,psoList, domMaxPwdAgeTime,reportTime,listener, props);
						updateQueue();
					}
					else 
					{
						// Zero means passwords never expire, so only the error message is set.
						if(domMaxPwdAge == null || domMaxPwdAge.equals("0")){
							errorMessage = rb.getString("adssp.reports.adreport.step.error_desc");	
						} else {
							long currTime= System.currentTimeMillis() ;
							long pwdExpTime =  Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 1000L;
							// Passwords set between fromTime and toTime expire within the window.
							// With a 42-day maximum and a 7-day window, fromTime is now minus 42
							// days and toTime now minus 35 days; a window longer than the maximum
							// age makes toTime now.
							long fromTime = currTime - pwdExpTime;
							long toTime = time;
							//If max password age is less than time interval (to time), then toTime should be current time 
							if(pwdExpTime < toTime) {
								toTime =  currTime;
							} else {
								toTime = currTime - (pwdExpTime - toTime);
							}
							doAction(domainName,loginID,dn,attributeList,listener, fromTime, toTime, props);
							updateQueue();
						}
					}
					}
				} catch (NativeException ne) {
					errorMessage =  ne.getExceptionMsg();
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage =  e.getMessage();
				}
			}
			// Counters are cleared before completedAction signals the end of the run.
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}

	@Override
	public void executeTask(ArrayList containerList, JSONObject dnvsdommap, JSONObject defaultTaskInput) {

	}

	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, JSONObject defaultTaskInput){
		try
		{
			// Clears any message left by an earlier run of this listener.
			errorMessage = null;
			
			int days = 7;
			
			Properties searchFilters = new Properties();
			
			try
			{
				
				if(defaultTaskInput != null) {
					Iterator it = defaultTaskInput.keys();
					while(it.hasNext()) {
						String key = (String) it.next();
						Object value = defaultTaskInput.get(key);
						// Both keys match in any case; a later matching key overrides an earlier
						// one.
						if(key.equalsIgnoreCase("noOfDays") || key.equalsIgnoreCase("PWD_EXPIRY_DAYS")) { // No I18N
							days = Integer.parseInt(value.toString());
						}else if (key.equalsIgnoreCase("searchFilters")) { // No I18N
							JSONObject searchValue = defaultTaskInput.getJSONObject(key);
							Object memberOfValue = searchValue.get("memberOf");
							// Only the memberOf filter is kept, converted by the shared
							// toProperties when it is an object.
							searchFilters.put("memberOf", memberOfValue instanceof JSONObject ? SoonToExpireListener.toProperties((JSONObject) memberOfValue) : memberOfValue);
						} else if (key.equalsIgnoreCase("DOMAIN_VS_DONTINHERITOUS")) { // No I18N
							searchFilters.put("DOMAIN_VS_DONTINHERITOUS", value);
						}
					}
				}
			}
			catch(Exception e)
			{
				reportLogger.log(Level.INFO," Exception in SoonToPasswordExpireListener-executeTask-inputs, Container List : "+containerList+", DNVsDomainMap : "+dnDomainNameMap);
				e.printStackTrace();
				// A parse failure resets days to 7 but keeps any filters stored before it.
				days = 7;
			}

			reportLogger.log(Level.INFO,"Execute Task Started ");

			isCompleted = false;

			// Uses the first container's domain, so an empty containerList ends the task in the
			// outer catch.
			desc = java.text.MessageFormat.format(rb.getString("adssp.reports.adreport.step.domain_desc"),new Object[]{new Integer(days),dnDomainNameMap.get((String)containerList.get(0))});

			Hashtable reportProps = new Hashtable();
			reportProps.put("REPORT_ID", reportId);
			reportProps.put("LOGIN_ID", loginId);
			reportProps.put("DOMAIN_NAME", dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION", desc);
			reportProps.put("STATUS", new Long(0L));


			// Created before the thread starts because run registers queue updates under
			// generationId.
			generationId = ReportHandler.addReportGenerationDetails(reportProps);

			long time = days * 24 * 60 * 60 * 1000L;
			// Same zero-day rule as start.
			if(days==0)
            {
		  	time=TimeZoneUtil.getRemainingTimeToday();
            }
				
			Action action = new Action(new Long(1), containerList, getAttributeList(), time, this, dnDomainNameMap, searchFilters);
			action.start();
			// Polls every 200 ms until the worker sets isCompleted; an interrupted sleep is only
			// logged.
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
