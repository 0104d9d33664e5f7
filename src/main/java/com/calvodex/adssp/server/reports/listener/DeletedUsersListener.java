/*
 * Builds the report of user accounts deleted within a recent number of days, either interactively
 * through start or as a scheduled task through executeTask. Both paths turn the day count into an
 * LDAP generalized-time cutoff, add userAccountControl to the attributes and launch an Action
 * thread. That thread calls ADHandler.getRecentlyDeletedUsers once per container DN and flushes
 * each result with updateQueue. start returns once the thread is launched; executeTask records a
 * report-generation row, polls isCompleted every 200 ms, then updates the row. The thread writes
 * the listener's shared fields, such as domainName, errorMessage and guidList, directly.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DeletedUsersListener extends AbstractListener 
{
	private static Logger deletedUserLogger =  Logger.getLogger("DeletedUsersListener");
	
	/**
	 * Sets only a fixed prefix; executeTask and start later replace desc with a localized,
	 * formatted text.
	 */
	@Override
	public void  getDescription() 
	{
		desc = "User accounts deleted in last ";
	}

	/**
	 * Adds userAccountControl to the caller's list in place, and only when it is absent, so
	 * repeated calls never duplicate it.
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
	 * Does nothing; the Action thread calls the six-argument overload, which carries the deletion
	 * cutoff.
	 */
	@Override
	public void doAction(String domainName, Long ntGroupId, String objDN, ArrayList attrList,NativeListener nl) throws Exception {
	}
	    
    /**
     * ADHandler receives the domain, group id, attributes, listener and cutoff time; objDN is not
     * forwarded.
     */
    public void doAction(String domainName, Long ntGroupId, String objDN, ArrayList attrList, NativeListener nl, String time) throws Exception
    {
        ADHandler.getRecentlyDeletedUsers(domainName, ntGroupId, attrList, nl,time);
    }
    
	@Override
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject inputs)
    {
       try
       {
    	   int noOfDays = 7;
		    try
		    {
		   		if(inputs != null)
			    {
			        Iterator it  = inputs.keys();
			        while(it.hasNext())
			        {
			        	String key = (String)it.next();
			        	Object value = inputs.get(key);
			        	// Accepts noOfDays in any letter case or DELETE_NO_OF_DAYS exactly; if
			        	// both appear, the one the iterator reaches last wins, and a non-numeric
			        	// value ends the scan keeping the days parsed so far.
			        	if(key.equalsIgnoreCase("noOfDays") || key.equals("DELETE_NO_OF_DAYS"))
			        	{
			        		noOfDays = Integer.parseInt(value.toString());
			        	}
			        }
			    }
		    }
		    catch(Exception e)
		    {
		  	  e.printStackTrace();
		    }
		      		    
		    errorMessage = null;		  			
			deletedUserLogger.log(Level.INFO,"Execute Task Started ");
		    isCompleted = false;
		
		    // For the default 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before now.
		    long longValue = noOfDays * 24 * 60 * 60 * 1000L;
		    Date dateValue = new Date(System.currentTimeMillis()- longValue);
		    SimpleDateFormat SDFFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		    // The result has the form yyyyMMddHHmmss.0Z and is used as the cutoff for
		    // getRecentlyDeletedUsers.
		    String time = SDFFormat.format(dateValue)+ ".0Z";
		    
		    // Uses the first container's domain name; an empty containerList throws here, and the
		    // outer catch then skips the whole run, so no generation row is written.
		    desc = MessageFormat.format(rb.getString("adssp.reports.adreport.step.domain_desc"),noOfDays,dnDomainNameMap.get((String)containerList.get(0)));
			
			Hashtable reportProps = new Hashtable();
			
			reportProps.put("REPORT_ID",reportId);
			reportProps.put("LOGIN_ID",loginId);
			reportProps.put("DOMAIN_NAME",dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION",desc);
			reportProps.put("STATUS",new Long(0));
			
			// The row starts with STATUS 0, and generationId is kept so the same row can be
			// updated with status 1 after the search.
			generationId = ReportHandler.addReportGenerationDetails(reportProps);
			ArrayList attributeList = super.getAttributeList();
		    checkAttributeList(attributeList);
		    // Passes 1L where start passes the session login id; Action forwards it in doAction's
		    // ntGroupId position.
		    Action action = new Action(1L, containerList,attributeList,time,this,dnDomainNameMap);
		    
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
			deletedUserLogger.log(Level.INFO,"Deleted Users - Execute Task Completed");
       }
       catch(Exception e)
       {
       		e.printStackTrace();
       }
    }
    
    /**
     * Worker thread that runs one deleted-user search per container DN in list order, then resets
     * the counters and calls completedAction.
     */
    private class Action extends Thread
	{
    	private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private String time = null;
		private JSONObject dnDomainNameMap = null;
		private Long loginId = null;

		
		public Action(Long loginId, ArrayList list,ArrayList attrList, String t,NativeListener li,JSONObject dnDomainNameMap)
		{
			this.loginId = loginId;
			containerList = list;
			attributeList = attrList;
			listener = li;
			time = t;
			this.dnDomainNameMap = dnDomainNameMap;
		}
		
		@Override
		public void run()
		{
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			for(int i = 0; i < containerList.size(); i++)
			{
				try
				{
					String dn = (String)containerList.get(i);
					// getString throws when the DN has no domain mapping; the catch records the
					// message, and break abandons the remaining containers.
					domainName = dnDomainNameMap.getString(dn);	
				   	queue.setTableProps(tableProps);
				   	
				   	deletedUserLogger.log(Level.INFO,"Getting Recently Modified/Created Item for the Report "+reportId+", with the time : "+time+", DN :"+dn+", Domain : "+domainName);
				   	DeletedUsersListener.this.doAction(domainName,loginId,dn,attributeList,listener,time);
				   	DeletedUsersListener.this.updateQueue();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage();
					break;
				}
			}
			updatedCount = 0; totalCount = 0;
			completedAction();
		}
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
			// Defaults to 30 days when NO_OF_DAYS is missing or not an int, giving a cutoff
			// 2,592,000,000 ms before now.
			int day = requestObj.optInt("NO_OF_DAYS", 30);
			long l=day*24*60*60*1000L;
			Date d = new Date(System.currentTimeMillis()-l);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			String time = formatter.format(d)+".0Z";
			ArrayList containerList = getContainerList(request,requestObj);
			JSONObject dnDomainNameMap = (JSONObject)requestObj.get("dnDomainNameMap");
			
			inputParams.put("days",String.valueOf(day));
			
			String[] domainList = request.getParameterValues("DOMAINS");
			inputParams.put("domain",StringUtil.getStringFromArray(domainList));
			requestObj.put("inputParams", inputParams);
			
			desc = getDescription("adssp.reports.adreport.deleted_users.report_desc",String.valueOf(day),domainList,dnDomainNameMap);
			
			Action action = new Action(loginId,containerList,attrList,time,this,dnDomainNameMap);
			
			action.start();
			
			deletedUserLogger.log(Level.INFO,"Bean for topCount : "+inputParams);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Marks the run complete so code polling isCompleted does not wait for a thread that
			// was never started.
			isCompleted = true;
		}
	}
}
