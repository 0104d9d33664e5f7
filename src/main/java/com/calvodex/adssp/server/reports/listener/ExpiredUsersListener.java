/*
 * Builds the account-expired users report, either interactively through start or as a scheduled
 * task through executeTask. Both launch an Action thread that, for each container entry, calls
 * ADHandler.getAccountExpiredUsers with a Properties bag of search options and flushes results
 * with updateQueue. A container entry that is also a key in searchFilters, such as memberOf, is
 * not a DN: it is swapped for that filter's containerDN and searched once per filter value.
 * executeTask builds those filters from its inputs, records a report-generation row and polls
 * isCompleted every 200 ms; start passes no filters and returns once the thread is launched.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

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

public class ExpiredUsersListener extends AbstractListener 
{
	private static Logger reportLogger =  Logger.getLogger("ReportLogger");
	
	/**
	 * Appends userAccountControl to the caller's list in place when absent, never duplicating it.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList) 
	{
		if(!attributeList.contains("userAccountControl"))
		{
			attributeList.add("userAccountControl");	
		}
	}

	/**
	 * Does nothing; Action calls the overload that also carries the per-search Properties.
	 */
	@Override
	public void doAction(String domainName, Long ntGroupId, String objDN, ArrayList attrList,NativeListener nl) throws Exception 
	{
	}
	
	/**
	 * props may hold an attribute filter and DONT_INHERIT_OUS, both set in Action.run, and is
	 * passed on as is.
	 */
	public void doAction(String domainName, Long ntGroupId, String dn,ArrayList attrList, NativeListener nl, Properties props)throws Exception
	{
		ADHandler.getAccountExpiredUsers(domainName, ntGroupId, dn, attrList,nl,props);
	}
	
	@Override
	public void start(ArrayList attrList, HttpServletRequest request, JSONObject requestObj)
    {
        HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		try
		{
            checkAttributeList(attrList);
            
            Map inputParams = new HashMap();
            
            ArrayList containerList = getContainerList(request,requestObj);
			JSONObject dnDomainNameMap = (JSONObject)requestObj.get("dnDomainNameMap");
			
			String[] domainList = request.getParameterValues("DOMAINS");
			inputParams.put("domain",StringUtil.getStringFromArray(domainList));
			requestObj.put("inputParams", inputParams);
				
			desc = getDescription("adssp.reports.common.text.report_generated",null,domainList,dnDomainNameMap);
		
			// The five-argument constructor leaves searchFilters empty, so interactive runs apply
			// no memberOf or OU-inheritance filters.
			Action action = new Action(loginId,containerList,attrList,this,dnDomainNameMap);
			action.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			isCompleted = true;
		}
	}
	
	public class Action extends Thread
	{
    	private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private JSONObject dnDomainNameMap = null;
		private Long loginId = null;
		private Properties searchFilters = new Properties();
		
		public Action(Long loginId, ArrayList list,ArrayList attrList,NativeListener li,JSONObject dnDomainNameMap)
		{
			this.loginId = loginId;
			containerList = list;
			attributeList = attrList;
			listener = li;
			this.dnDomainNameMap = dnDomainNameMap;
		}
		
		public Action(Long loginId, ArrayList list,ArrayList attrList,NativeListener li,JSONObject dnDomainNameMap,Properties searchFilters)
		{
			this.loginId = loginId;
			containerList = list;
			attributeList = attrList;
			listener = li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.searchFilters = searchFilters;
		}
		
		@Override
		public void run()
		{
			// Null unless executeTask received DOMAIN_VS_DONTINHERITOUS; it is read as a JSONArray
			// of domain names.
			JSONArray dontInheritDomainlist = (JSONArray)searchFilters.get("DOMAIN_VS_DONTINHERITOUS");
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			for(int i = 0; i < containerList.size(); i++)
			{
				try
				{
					List<String> filterValues = new ArrayList<>();
					String dn = (String)containerList.get(i);
					// True only for the memberOf entry, which never gets DONT_INHERIT_OUS.
					boolean isGroup="memberOf".equalsIgnoreCase(dn);
					String attribute="";
					// a container entry may be an attribute filter that maps to its own container DN and values
					if(searchFilters.containsKey(dn))
					{
						Properties filterProps = (Properties) searchFilters.get(dn);
						attribute = dn;
						dn = filterProps.getProperty("containerDN");
						filterValues = (List)filterProps.get("filterValues");
					}else{
						// A single empty value means one search of the DN with no attribute
						// filter.
						filterValues.add("");
					}

					
					for(String value : filterValues)
					{
						// For a memberOf entry the lookup uses the filter's containerDN, so that
						// DN needs its own entry in dnDomainNameMap or get throws.
						domainName = (String)dnDomainNameMap.get(dn);
					   	Properties props= new Properties();
					   	// Example: memberOf with filterValues ["A", "B"] gives two searches of
					   	// containerDN, each with memberOf set to one value passed through
					   	// StringUtil.ldapEscape.
					   	if(value!=null && !value.equals(""))
					   	{
					   		value=StringUtil.ldapEscape(value);
					   		props.setProperty(attribute, value);
					   		// Once set, addOrUpdate stays in the shared tableProps for every later
					   		// search in this run.
					   		tableProps.put("resultHandling", "addOrUpdate");
					   	}
					   	
					   	if(!isGroup && dontInheritDomainlist!=null && JSONUtil.hasObject(dontInheritDomainlist, domainName)){
					   		props.setProperty("DONT_INHERIT_OUS", "true");
					   	}

					   	queue.setTableProps(tableProps);
						reportLogger.log(Level.INFO,"Getting the Account  Expired User Reports for the domain "+domainName);
						ExpiredUsersListener.this.doAction(domainName,loginId,dn,attributeList,listener,props);
						ExpiredUsersListener.this.updateQueue();
					}
				}
				catch(NativeException ne)
				{
					// A failure skips the rest of the current entry's values, but the loop goes on
					// to the next container; each later failure overwrites errorMessage, so only
					// the last is kept.
					errorMessage = ne.getExceptionMsg();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			updatedCount = 0; totalCount = 0;
			completedAction();
		}
	}

	@Override
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject inputs) 
	{
		try
		{
			Properties searchFilters = new Properties();
			try
			{
				if(inputs != null)
				{
				    Iterator it  = inputs.keys();
				    while(it.hasNext())
				    {
				    	String key = (String)it.next();
				    	Object value = inputs.get(key);
				    	// Expects searchFilters.memberOf with a containerDN string and a
				    	// filterValues array; a missing part throws, and the catch then skips any
				    	// keys not yet read.
				    	if(key.equalsIgnoreCase("searchFilters"))
				    	{
					        JSONObject searchValue = inputs.getJSONObject(key);
					        JSONObject memberOfValue = searchValue.getJSONObject("memberOf");
					        Properties memberOfProps = new Properties();
					        memberOfProps.put("containerDN", memberOfValue.getString("containerDN"));
					        List<String> memberOfValues = new ArrayList<>();
					        JSONArray valuesArray = memberOfValue.getJSONArray("filterValues");
					        for(int j = 0; j < valuesArray.length(); j++)
					        {
					        	memberOfValues.add(valuesArray.getString(j));
					        }
					        memberOfProps.put("filterValues", memberOfValues);
					        // Takes effect only if containerList also holds the literal entry
					        // memberOf, since run looks up filters by container entry.
					        searchFilters.put("memberOf", memberOfProps);
				    		continue;
				    	}
				    	if(key.equalsIgnoreCase("DOMAIN_VS_DONTINHERITOUS"))
				    	{
				    		// Stored as the raw JSON value; run casts it to JSONArray.
				    		searchFilters.put("DOMAIN_VS_DONTINHERITOUS", value);
				    	}
				    }
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		      		    
		    errorMessage = null;		  			
			reportLogger.log(Level.INFO,"Execute Task Started called for the Account Expired Report");
		    isCompleted = false;
		    // Uses the first container's domain; an empty containerList throws here, and the outer
		    // catch skips the whole run.
		    desc = MessageFormat.format(rb.getString("adssp.reports.common.text.report_generated"),dnDomainNameMap.get((String)containerList.get(0)));
			
			Hashtable reportProps = new Hashtable();
			
			reportProps.put("REPORT_ID",reportId);
			reportProps.put("LOGIN_ID",loginId);
			reportProps.put("DOMAIN_NAME",dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION",desc);
			reportProps.put("STATUS",new Long(0));
			
			generationId = ReportHandler.addReportGenerationDetails(reportProps);
			// Passes 1L as loginId, which Action forwards in doAction's ntGroupId position.
			Action action = new Action(1L, containerList,getAttributeList(),this,dnDomainNameMap,searchFilters);
		    action.start();
		    
			// wait for the action thread to finish
			while(!isCompleted)
			{
				 try
				 {
				 	Thread.sleep(200);
				 }
			 	catch(Exception e)
			 	{
			 	 	e.printStackTrace();
			 	}
			}
			
			ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
			reportLogger.log(Level.INFO,"Accnt expired Execute Task Completed");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
