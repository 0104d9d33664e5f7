/*
 * Builds the soon-to-expire password and account reports on a background thread. start works from
 * an HTTP request and executeTask from a scheduled task's JSON input. Each turns a day count into
 * a millisecond window and launches an Action thread over the containers. Action resolves each
 * container to a domain, builds filter properties and, by reportId, calls a doAction overload that
 * delegates to ADHandler with this object as the NativeListener. executeTask also records a
 * generation row, polls isCompleted every 200 ms, then marks the row with status 1.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class SoonToExpireListener extends  AbstractListener
{
	
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	public void doAction(String domainName, Long loginId , String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		
	}

	/**
	 * maxTime and time are the millisecond bounds l and tt computed in run, and they are passed on
	 * unchanged.
	 */
	public void doAction(String domainName, Long loginId , String distinguishedName, ArrayList attributeList, NativeListener listener, long maxTime, long time, Properties filterProps) throws Exception
	{
		reportLogger.log(Level.INFO,"Scheduling the Soon-To-Expire Password Report Task............");
		ADHandler.getSoonToPasswordExpireUsers(domainName,loginId,distinguishedName, attributeList, listener, maxTime, time, filterProps);
	}
	/**
	 * Reached only for 2008-level domains with a non-empty psoList; both times are already in
	 * 100-nanosecond units.
	 */
	public void doAction(String domainName, Long loginId , String dn, ArrayList attributeList, ArrayList psoList, long domMaxPwdAgeTime, long reportTime, NativeListener listener, Properties filterProps) throws Exception
	{
		reportLogger.log(Level.INFO,"Scheduling the Soon-To-Expire Password Report Task............");
		ADHandler.getSoonToPasswordExpireUsersForW2K8(domainName, loginId, dn, attributeList, psoList, domMaxPwdAgeTime, reportTime, listener, filterProps);
	}
	/**
	 * For the account report, time arrives as a window length in milliseconds and leaves as an
	 * absolute cutoff.
	 */
	public void doAction(String domainName, Long loginId , String distinguishedName, ArrayList attributeList, NativeListener listener,  long time, Properties filterProps) throws Exception
	{
		reportLogger.log(Level.INFO, "Scheduling the Soon-To-Expire Account Report Task............");
		Calendar cal = Calendar.getInstance();
		// Hour, minute and second are zeroed in the default time zone; for 7 days the cutoff
		// becomes today's 00:00:00 plus 604,800,000 ms.
		cal.set(Calendar.HOUR_OF_DAY, 0); 
		cal.set(Calendar.MINUTE, 0); 
		cal.set(Calendar.SECOND, 0);
		long currentTimeMillis = System.currentTimeMillis();
		long newTime = cal.getTimeInMillis();
		
		// Expiry window counted from the start of today
		time = time + newTime;
		
		ADHandler.getSoonToExpireUsers(domainName,loginId,distinguishedName, attributeList, listener, time, filterProps);
	}
	/**
	 * The interactive path returns as soon as the Action thread starts, without waiting for it.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request,JSONObject requestObj)
	{
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			checkAttributeList(attributeList);
			Map inputParams= new HashMap();
			
			long day = 7L;
			if(request.getParameter("day")!=null)
			{
				try
				{
					day = Long.parseLong(request.getParameter("day"));
				}
				catch(Exception e)
				{
					day = 7L;
					e.printStackTrace();
				}
			}
			// For example, 7 days gives 7 × 86,400,000 = 604,800,000 ms; a missing or non-numeric
			// day means 7.
			long time = day * 24L * 60L * 60L * 1000L;

			ArrayList containerList = getContainerList(request,requestObj);
			JSONObject dnDomainNameMap = (JSONObject)requestObj.get("dnDomainNameMap");
			String domainList[] = request.getParameterValues("DOMAINS");
			inputParams.put("domain", StringUtil.getStringFromArray(domainList));
			requestObj.put("inputParams", inputParams);
			
			desc = getDescription("adssp.reports.adreport.step.domain_desc",day,domainList,dnDomainNameMap);
			
			// The six-argument constructor leaves searchFilters empty, so no group filter or
			// DONT_INHERIT_OUS applies on this path.
			Action action = new Action(loginId,containerList,attributeList,time,this,dnDomainNameMap);
			action.start();
		}
		catch(Exception e)
		{
			// A failure before the thread starts sets isCompleted so the report is treated as
			// finished.
			e.printStackTrace();
			isCompleted = true;
		}

	}
	/**
	 * The scheduled path blocks the caller until the Action thread finishes and records the run
	 * through ReportHandler.
	 */
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap,JSONObject inputs)
	{
		try
		{
			int noOfDays = 7;
			Properties searchFilters = new Properties();
			
			try
			{
				// noOfDays (any case) or ACC_EXPIRY_DAYS (exact case) set the window, and
				// searchFilters contributes its memberOf entry. A parse error stops reading keys
				// but keeps the values already read.
				if(inputs != null)
				{
					Iterator it = inputs.keys();
					
					while(it.hasNext())
					{
						String key = (String)it.next();
						
						Object value = inputs.get(key);
						
						if(key.equalsIgnoreCase("noOfDays")||key.equals("ACC_EXPIRY_DAYS"))
						{
							noOfDays = Integer.parseInt(value.toString());
						}
						else if(key.equalsIgnoreCase("searchFilters"))
						{
							JSONObject searchValue = inputs.getJSONObject(key);
							
							searchFilters.put("memberOf", searchValue.get("memberOf"));
						}
						
						else if(key.equalsIgnoreCase("DOMAIN_VS_DONTINHERITOUS"))
						{
							searchFilters.put("DOMAIN_VS_DONTINHERITOUS", value);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			reportLogger.log(Level.INFO,"Execute Task Started "+noOfDays);
			
			isCompleted = false;
			
			// containerList must be non-empty because its first entry names the domain; an empty
			// list throws into the outer catch.
			desc = MessageFormat.format(rb.getString("adssp.reports.adreport.stea.domain_desc"), noOfDays, dnDomainNameMap.get((String)containerList.get(0)));
			
			Hashtable reportProps = new Hashtable();
			
			reportProps.put("REPORT_ID", reportId);
			reportProps.put("LOGIN_ID", loginId);
			reportProps.put("DOMAIN_NAME", dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION", desc);
			reportProps.put("STATUS", new Long(0));
			
			generationId = ReportHandler.addReportGenerationDetails(reportProps);
			
			long value = noOfDays*24*60*60*1000L;
			
			// Scheduled runs use login id 1 and pass searchFilters, so group filters and
			// DONT_INHERIT_OUS apply here.
			Action action = new Action(1L,containerList,getAttributeList(),value,this,dnDomainNameMap, searchFilters);
			action.start();
			
			// Waits in 200 ms steps; interrupts are printed and ignored.
			while(!isCompleted)
			{
				try
				{
					Thread.sleep(200L);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
			
			reportLogger.log(Level.INFO,"Execute Task Completed");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Worker thread that reads and writes the listener's inherited fields, such as domainName,
	 * errorMessage, queue and guidList.
	 */
	public class Action extends Thread
	{
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private long time = -1L;
		private JSONObject dnDomainNameMap = null;
		private Long loginId = null;
		private Properties searchFilters = new Properties();
		
		public Action(Long loginId,ArrayList list, ArrayList attributeList,long time,NativeListener li,JSONObject dnDomainNameMap)
		{
			this.loginId = loginId;
			containerList = list;
			this.attributeList = attributeList;
			listener = li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.time = time;
		}
		
		public Action(Long loginId,ArrayList list, ArrayList attributeList,long time,NativeListener li,JSONObject dnDomainNameMap,Properties searchFilters)
		{
			this.loginId = loginId;
			containerList = list;
			this.attributeList = attributeList;
			listener = li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.time = time;
			this.searchFilters = searchFilters;
		}

		public void run()
		{
			// Null when no such entry was given, which turns off the DONT_INHERIT_OUS check.
			JSONArray dontInheritDomainlist = (JSONArray)searchFilters.get("DOMAIN_VS_DONTINHERITOUS");
			
			guidList = new ArrayList();
			
			Hashtable tableProps = getQueueProps();
			
			for(int i =0;i < containerList.size();i++)
			{
				try
				{
					
					List<String>filterValues = new ArrayList<String>();
					
					String dn = (String)containerList.get(i);
					
					boolean isGroup = "memberOf".equalsIgnoreCase(dn);
					
					String attribute = "";
					
					// An entry may be a filter attribute such as memberOf. In that case its JSON
					// gives the real containerDN and the values, with one query per value. A plain
					// DN gets one empty value, meaning no attribute filter.
					if(searchFilters.containsKey(dn))
					{
						JSONObject filterProps = (JSONObject) searchFilters.get(dn); 
						
						attribute = dn;
						
						dn = filterProps.getString("containerDN");
						
						JSONArray filterArray = filterProps.getJSONArray("filterValues");
						for(int j = 0; j < filterArray.length(); j++)
						{
							filterValues.add(filterArray.getString(j));
						}
					}
					else
					{
						filterValues.add("");
					}
					
					for(String value : filterValues)
					{				
						domainName = (String)dnDomainNameMap.get(dn);
						
						Properties props = new Properties();
						
							// Non-empty values are LDAP-escaped into the attribute filter and
							// switch queue results to addOrUpdate; tableProps stays shared by
							// later iterations.
							if(value != null && !value.equals(""))
							{
								value = StringUtil.ldapEscape(value);
								
								props.setProperty(attribute, value);
								
								tableProps.put("resultHandling", "addOrUpdate");
							}
							
							// Only non-group containers in a listed domain get DONT_INHERIT_OUS.
							if(!isGroup && dontInheritDomainlist != null && JSONUtil.hasObject(dontInheritDomainlist, domainName))
							{
								props.setProperty("DONT_INHERIT_OUS", "true");
							}
							
						queue.setTableProps(tableProps);
						
						// Report 2: soon-to-expire passwords, report 4: soon-to-expire accounts
						if(reportId != null && reportId == 2)
						{
							JSONObject policy = DomainHandler.getPolicies(domainName,loginId);
							
							// A missing maxPwdAge is treated as "0"; a non-numeric one makes the
							// parse below throw, which stops all remaining containers.
							String domMaxPwdAge = policy.optString("maxPwdAge", "0");
							
							// Days converted to 100-nanosecond intervals
							long domMaxPwdAgeTime =((Long.parseLong(domMaxPwdAge))*24*60*60*10000000L);	
							
							
							ArrayList psoList = DomainHandler.getPSObjects(domainName);
							
							String domainFuncLevel = DomainUtil.getDomainFunctionalLevel(domainName, loginId);
							
							// This branch needs one of the two 2008 level names and a non-empty
							// psoList; reportTime is the window in 100-ns units (ms × 10,000).
							if( (domainFuncLevel!=null)&&(( (domainFuncLevel.equalsIgnoreCase("Windows Server 2008"))||(domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")) )&&( psoList!=null&&(!psoList.isEmpty()) )) )
							{
								long reportTime = time * 10000L;
								doAction(domainName,loginId,dn, attributeList, psoList, domMaxPwdAgeTime, reportTime ,listener,props);
								updateQueue();
							}
							else
							{
									if(domMaxPwdAge!=null && !domMaxPwdAge.equals("0"))
									{
										// Example: with maxPwdAge 42 days and a window of 7 days,
										// l = now − 42 days. pwdAge exceeds the window, so tt =
										// now − 35 days. A window of at least maxPwdAge makes tt
										// now.
										long currTime = System.currentTimeMillis();
										long pwdAge = Long.parseLong(domMaxPwdAge)*24*60*60*1000;
										long l = currTime - pwdAge;
										long tt = time;
										if(pwdAge < tt)
										{
											tt = currTime;
										}
										else
										{
											tt = currTime - (pwdAge - tt);
										}
										
										doAction(domainName,loginId,dn, attributeList, listener,l,tt,props);
										updateQueue();
									}
								
								else
								{
									// A maximum age of 0 runs no query for this value and only
									// records an error.
									errorMessage = rb.getString("adssp.reports.adreport.step.error_desc");
								}
							}
						}
						else if(reportId != null && reportId == 4)
						{
							
							doAction(domainName,loginId,dn, attributeList, listener,time,props);
							updateQueue();
						}
					}
				}
				catch(Exception e)
				{
					// A failure records its message and ends the container loop; completedAction
					// still runs.
					e.printStackTrace();
					errorMessage = e.getMessage();
					break;
				}
			}
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}
}
