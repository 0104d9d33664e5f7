/*
 * Builds the soon-to-expire password report on a background thread. start works from an HTTP
 * request and executeTask from a scheduled task's JSON input. A day count of 0 is replaced by the
 * time remaining today, and either path launches an Action thread with the resulting millisecond
 * window. Action resolves each container to a domain, reads the domain's maximum password age and
 * picks one of two ADHandler-backed doAction overloads. executeTask records a generation row,
 * polls isCompleted every 200 ms and then updates the row with status 1.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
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

public class SoonToPasswordExpireListener extends  AbstractListener
{
	
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	public void doAction(String domainName, Long loginId , String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		
	}

	/**
	 * maxTime and time are the millisecond bounds l and tt from run, and they are passed on
	 * unchanged.
	 */
	public void doAction(String domainName, Long loginId , String distinguishedName, ArrayList attributeList, NativeListener listener, long maxTime, long time, Properties filterProps) throws Exception
	{
		ADHandler.getSoonToPasswordExpireUsers(domainName,loginId,distinguishedName, attributeList, listener, maxTime, time, filterProps);
	}
	/**
	 * Reached only for 2008-level domains with a non-empty psoList; both times are in
	 * 100-nanosecond units.
	 */
	public void doAction(String domainName, Long loginId , String dn, ArrayList attributeList, ArrayList psoList, long domMaxPwdAgeTime, long reportTime, NativeListener listener, Properties filterProps) throws Exception
	{
			ADHandler.getSoonToPasswordExpireUsersForW2K8(domainName, loginId, dn, attributeList, psoList, domMaxPwdAgeTime, reportTime, listener, filterProps);
	}

	/**
	 * The interactive path returns once the Action thread starts.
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
			
			// For example, 3 days gives 259,200,000 ms; a missing or non-numeric day means 7.
			long time = day * 24L * 60L * 60L * 1000L;
			if(day==0L)
			{
				// Only the rest of today is covered
				time = TimeZoneUtil.getRemainingTimeToday();
			}
			ArrayList containerList = getContainerList(request,requestObj);
			JSONObject dnDomainNameMap = (JSONObject)requestObj.get("dnDomainNameMap");
			String domainList[] = request.getParameterValues("DOMAINS");
			inputParams.put("domain", StringUtil.getStringFromArray(domainList));
			// The day count is echoed back as STEPDays alongside the domains.
			inputParams.put("STEPDays", String.valueOf(day));
			requestObj.put("inputParams", inputParams);
			desc = getDescription("adssp.reports.adreport.step.domain_desc",day,domainList,dnDomainNameMap);
			
			stepNoOfDays = String.valueOf(day);
			
			// This constructor leaves searchFilters empty, so this path applies no group filter
			// and no DONT_INHERIT_OUS.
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
	 * Worker thread that shares inherited fields such as domainName, errorMessage, queue and
	 * guidList with the listener.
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
			// Null when no domain list was given, which turns off the DONT_INHERIT_OUS check.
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
					
					// An entry may be a filter attribute such as memberOf. In that case it carries
					// the real containerDN and a list of values, with one query per value. A plain
					// DN gets one empty value and no attribute filter.
					if(searchFilters.containsKey(dn))
					{
						JSONObject filterProps = (JSONObject) searchFilters.get(dn); 
						
						attribute = dn;
						
						dn = filterProps.getString("containerDN");
						
						// toList yields a Java list whose elements the loop below reads as
						// strings.
						filterValues = (List) filterProps.getJSONArray("filterValues").toList();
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
							// switch queue results to addOrUpdate; tableProps is shared across all
							// iterations.
							if(value != null && !value.equals(""))
							{
								value = StringUtil.ldapEscape(value);
								
								props.setProperty(attribute, value);
								
								tableProps.put("resultHandling", "addOrUpdate");
							}
							
							if(!isGroup && dontInheritDomainlist != null && JSONUtil.hasObject(dontInheritDomainlist, domainName))
							{
								props.setProperty("DONT_INHERIT_OUS", "true");
							}
						
							queue.setTableProps(tableProps);
							
							JSONObject policy = DomainHandler.getPolicies(domainName,loginId);
							
							// With no default, a missing maxPwdAge gives an empty string and the
							// parse below throws. The catch here does not leave the loop, so only
							// this container is skipped.
							String domMaxPwdAge = policy.optString("maxPwdAge");
							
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
											// Example: with maxPwdAge 30 days and a window of 5
											// days, l = now − 30 days and tt = now − 25 days. A
											// 0-day request uses the rest of today as the window.
											// A window of at least maxPwdAge makes tt now.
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
										// A maximum age of 0 only records an error, and no query
										// runs for this value.
										errorMessage = rb.getString("adssp.reports.adreport.step.error_desc");
									}
								}
					}
				} 
				catch(NativeException ne)
				{
					errorMessage = ne.getExceptionMsg();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}
	/**
	 * The scheduled path blocks until the Action thread finishes and records the run through
	 * ReportHandler.
	 */
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap,JSONObject defaultTaskInput)
	{
		try
		{
			int noOfDays = 7;
			Properties searchFilters = new Properties();
			errorMessage=null;			
			try
			{
				// noOfDays or PWD_EXPIRY_DAYS (any case) set the window, and searchFilters
				// contributes memberOf. Any parse error resets the window to 7 days.
				if(defaultTaskInput != null)
				{
					Iterator it = defaultTaskInput.keys();
					
					while(it.hasNext())
					{
						String key = (String)it.next();
						
						Object value = defaultTaskInput.get(key);
						
						if(key.equalsIgnoreCase("noOfDays")||key.equalsIgnoreCase("PWD_EXPIRY_DAYS"))
						{
							noOfDays = Integer.parseInt(value.toString());
						}
						else if(key.equalsIgnoreCase("searchFilters"))
						{
							JSONObject searchValue = defaultTaskInput.getJSONObject(key);
							
							searchFilters.put("memberOf", searchValue.get("memberOf"));
						}
						
						else if(key.equalsIgnoreCase("DOMAIN_VS_DONTINHERITOUS"))
						{
							searchFilters.put("DOMAIN_VS_DONTINHERITOUS", value);
						}
					}
				}
			}
			catch(Exception ex)
			{
				reportLogger.log(Level.INFO," Exception in SoonToPasswordExpireListener-executeTask-inputs, Container List : "+containerList+", DNVsDomainMap : "+dnDomainNameMap);
				ex.printStackTrace();
				noOfDays = 7;
			}
			
			// Stored one below the day count, unlike in start: 7 gives "6".
			stepNoOfDays = String.valueOf(noOfDays-1);
			
			reportLogger.log(Level.INFO,"Execute Task Started ");
			
			isCompleted = false;
			
			// containerList must be non-empty because its first entry supplies the domain for the
			// description and the generation record.
			desc = MessageFormat.format(rb.getString("adssp.reports.adreport.step.domain_desc"), noOfDays, dnDomainNameMap.get((String)containerList.get(0)));
			
			Hashtable reportProps = new Hashtable();
			
			reportProps.put("REPORT_ID", reportId);
			reportProps.put("LOGIN_ID", loginId);
			reportProps.put("DOMAIN_NAME", dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION", desc);
			reportProps.put("STATUS", new Long(0));
			
			generationId = ReportHandler.addReportGenerationDetails(reportProps);
			
			// For example, 7 days gives 604,800,000 ms, and 0 days becomes the rest of today.
			long value = noOfDays*24*60*60*1000L;
			
			if(noOfDays==0)
			{
				value=TimeZoneUtil.getRemainingTimeToday();
			}
			
			Action action = new Action(1L,containerList,getAttributeList(),value,this,dnDomainNameMap,searchFilters);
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
			
			// Status 1 is written after the wait, whether or not errorMessage was set.
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
			
			reportLogger.log(Level.INFO,"Execute Task Completed");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
