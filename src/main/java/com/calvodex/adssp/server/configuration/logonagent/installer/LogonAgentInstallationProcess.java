/*
 * Worker thread that fans out one agent task per selected computer into the shared server thread
 * pool, under the run's session id. It reads the domain admin credentials once and fills in each
 * computer's missing host name and IP. It then counts the submission on the listener and hands the
 * task to the pool. Each AgentRunnable runs GinaUtil.installPackage and then passes the same
 * Properties to the listener's updateDB. An error for one computer is printed, and the loop moves
 * on to the next.
 */
package com.calvodex.adssp.server.configuration.logonagent.installer;

import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DNSIPCache;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogonAgentInstallationProcess extends Thread
{

	private static Logger logger = Logger.getLogger(LogonAgentInstallationProcess.class.getName());
	private List<Properties> computersList;
	LogonAgentInstallationListener listener;
	private String sessionId;
	private  String installWith;
	String domainName;


	public LogonAgentInstallationProcess(String sessionId,String domainName,List<Properties> computersList,LogonAgentInstallationListener listener,String installWith)
	{
		this.computersList = computersList;
		this.listener = listener;
		this.sessionId = sessionId;
		this.domainName = domainName;
		this.installWith = installWith;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void run()
	{
		try
		{
			// The first two entries are passed to every task as the admin user name and password.
			ArrayList arrList = CommonUtil.getDomainUserDetails(domainName);
			ServerThreadPool serverPool = ServerThreadPool.getInstance();
			// The session is registered before any task is submitted; the listener removes it once
			// the run completes.
			serverPool.addSessionId(sessionId);
			logger.log(Level.INFO,"ThreadPool Action starts");
			for(Properties machineProp : computersList){
				try{
					String dnsHost = machineProp.getProperty("dNSHostName");
					if(dnsHost == null)
						machineProp.put("dNSHostName", "--");
					// An installWith of "2" addresses computers by dNSHostName; any other value,
					// including null, uses sAMAccountName.
					String installWithProp = (installWith != null && installWith.equalsIgnoreCase("2")) ?  "dNSHostName" : "sAMAccountName";
					String clientMachine = machineProp.getProperty(installWithProp);
					
					if(machineProp.getProperty("computerIP") == null)
						machineProp.setProperty("computerIP", DNSIPCache.getInstance().getIP(clientMachine));
					AgentRunnable agentRunnable = new AgentRunnable(machineProp,listener,(String)arrList.get(0),(String)arrList.get(1),installWithProp);
					// Counted when submitted, so that isCompleted sees a task still queued in the pool as pending.
					listener.setAgentInstallCallCount();
					serverPool.runTask(sessionId,agentRunnable);
				}catch(Exception e){ 
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public List<Properties> getComputersList() {
		return computersList;
	}
	class AgentRunnable implements Runnable
	{
		private LogonAgentInstallationListener listener;
		String userName;
		String passWord;
		String installWith;
		Properties  machineProp;
		AgentRunnable(Properties machineProperty,LogonAgentInstallationListener lis,String adminUser,String password,String installWith)
		{
			
			this.machineProp = machineProperty;
			this.listener  = lis;
			this.userName = adminUser;
			this.passWord = password;
			this.installWith = installWith;
		}

		/**
		 * updateDB is reached only when installPackage returns without throwing, and the
		 * listener's completion tracking counts on that call.
		 */
		public void run()
		{
			try{
				GinaUtil.installPackage(machineProp,userName,passWord,installWith);
				listener.updateDB(machineProp);
						
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
	}
}
