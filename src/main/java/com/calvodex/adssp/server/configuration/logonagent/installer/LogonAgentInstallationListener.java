/*
 * Records the outcome of logon agent install, uninstall and reinstall runs in the
 * AgentComputerDetails table, and decides when a run has finished. start launches a
 * LogonAgentInstallationProcess thread, which submits one task per computer and counts each
 * submission here. Each finished task calls updateDB, which counts the result, audits it, and
 * deletes, replaces or inserts that computer's row. isCompleted combines both counters with
 * whether the worker thread is still alive. The updateDB call that first sees completion refreshes
 * the domain's marker file and releases the session in the server thread pool.
 */
package com.calvodex.adssp.server.configuration.logonagent.installer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks one install, uninstall or reinstall run. A worker thread submits one task per computer.
 * Each task raises agentInstallCallCount when it is submitted, and raises installedCount through
 * updateDB when it finishes.
 */
public class LogonAgentInstallationListener 
{
	private static Logger logger                 = Logger.getLogger(LogonAgentInstallationListener.class.getName());
	private  volatile int installedCount         = 0;
	private  volatile int agentInstallCallCount  = 0;
	private          Long generationId         = null;
	private         String sessionId;
	private          String installAction;
	private LogonAgentInstallationProcess processorThread =null;



	/**
	 * Keeps the empty file <server.dir>\logs\<domain>_InstalledMachines.txt in step with the
	 * table. The file exists while at least one computer of the domain has an install-success or
	 * reinstall-success status, and is deleted once none does; only its presence carries meaning.
	 * Any error is printed and swallowed.
	 */
	public static void installedMachines(String domainName) {
     try {
		Criteria c1=new Criteria(Column.getColumn("AgentComputerDetails" ,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			Criteria crit=new Criteria(Column.getColumn("AgentComputerDetails" ,"INSTALL_STATUS"),"adssp_admin_gina_install_success",QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("AgentComputerDetails" ,"INSTALL_STATUS"),"adssp_admin_gina_reinstall_success",QueryConstants.EQUAL));
			c1=c1.and(crit);
			DataObject  dataObject=CommonUtil.getPersistence().get("AgentComputerDetails",c1);
		 String productPath =  System.getProperty("server.dir");
		 String fileName = productPath + "\\logs\\"+domainName + "_InstalledMachines.txt";
		 File f = new File(fileName);
		if(!dataObject.isEmpty()) {
			if(!f.exists())
			{
				f.createNewFile();
				logger.log(Level.INFO,"The file "+domainName +"_InstalledMachines.txt has been created");				
			}	
		}
		else {
			if(f.exists()) {	
				f.delete();
				logger.log(Level.INFO,"The file "+domainName +"_InstalledMachines.txt has been deleted, as there are no installed machines present");
			}
		}
	  } catch(Exception e) {
		e.printStackTrace();
	}
 }


	public  Long getGenerationId() {
		return generationId;
	}
	public  void setGenerationId(Long genId) {
		generationId = genId;
	}
	public  String getInstallAction(){
	return installAction;
	}
	/**
	 * Synchronized on the same monitor as updateDB, so the submit counter and the result counter
	 * change under one lock.
	 */
	public synchronized void setAgentInstallCallCount(){
		agentInstallCallCount++;
	}

	public  void start(String sessionId , List<Properties> selectedComputers,String domainName,String installWith,String installAction)
	{
			// The submit counter restarts at zero before the new worker thread exists, so it
			// counts only this run's submissions.
			this.agentInstallCallCount = 0;
			this.installAction = installAction;
			this.sessionId = sessionId;
			logger.log(Level.INFO,"Install With : "+installWith);
			// processorThread must be set before isCompleted, isStopped or getComputersList is
			// called, because they dereference it.
			processorThread = new LogonAgentInstallationProcess(sessionId,domainName,selectedComputers,this,installWith);
			processorThread.start();
			
	}

	/**
	 * Pool threads call this once per finished task. Being synchronized, row replacements for
	 * different computers never interleave.
	 */
	public synchronized void updateDB(Properties prop) {
		installedCount++;
		String installAction = prop.getProperty("installAction");
		String installStatus = prop.getProperty("installStatus");
		// keep the status only up to the first closing parenthesis
		StringBuffer statusValue = new StringBuffer(prop.getProperty("installStatus"));
		// Everything after the first ")" is cut off: "abc(5) details" becomes "abc(5)", while a
		// status without ")" is kept whole.
		if(statusValue.indexOf(")") != -1)
			statusValue.replace(statusValue.indexOf(")")+1,statusValue.length(),"");
		String statusMsg = statusValue.toString();
		
		prop.setProperty("installStatus", statusMsg);
		
		// isAdd is never changed, so customizeRow always builds a full row.
		boolean isAdd = true;
		try {
			String objGuid = (String)prop.get("objectGUID");
			// The trimmed status is audited under the current generation id before the table row
			// is touched.
			AgentSchedulerUtil.addToAuditActionResult(objGuid, generationId, statusMsg);
			Criteria c=new Criteria(Column.getColumn("AgentComputerDetails" ,"OBJECT_GUID"),prop.get("objectGUID"),QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistenceLite().get("AgentComputerDetails",c);
			if(!obj.isEmpty()) {
				Row r  = obj.getFirstRow("AgentComputerDetails");
				String installStatusindb = (String) r.get("INSTALL_STATUS");
				// Uninstall deletes the row when it succeeded, or when the stored status is
				// neither install success nor reinstall success. A failed uninstall on a
				// successfully installed computer therefore keeps its row.
				if(installAction.equalsIgnoreCase("Uninstall") && ((installStatus.equalsIgnoreCase("adssp_admin_gina_uninstall_success")) ||
						(!(installStatusindb.equalsIgnoreCase("adssp_admin_gina_reinstall_success")) && !(installStatusindb.equalsIgnoreCase("adssp_admin_gina_install_success"))))) {
					CommonUtil.getPersistence().delete(c);
				}else if(installAction.equalsIgnoreCase("Reinstall") && 
								((installStatus.equalsIgnoreCase("adssp_admin_gina_reinstall_success")) || 
									((("adssp_admin_gina_install_success").equalsIgnoreCase(installStatusindb) || ("adssp_admin_gina_reinstall_success").equalsIgnoreCase(installStatusindb))&& 
										!("adssp_admin_gina_reinstall_success").equalsIgnoreCase(installStatus) && "false".equalsIgnoreCase(prop.getProperty("COMPUTER_HAS_AGENT")) || 
										(!(installStatusindb.equalsIgnoreCase("adssp_admin_gina_reinstall_success")) && !(installStatusindb.equalsIgnoreCase("adssp_admin_gina_install_success")) && !(installStatusindb.equalsIgnoreCase(installStatus)))))) {
					// Reinstall replaces the row in three cases: the reinstall succeeded; a stored
					// success status meets a non-reinstall-success result and COMPUTER_HAS_AGENT
					// is "false"; or a stored non-success status differs from the new one. Since
					// && binds tighter than ||, these are three separate alternatives.
					CommonUtil.getPersistence().delete(c);
					customizeRow(prop,isAdd);
				}else if(installAction.equalsIgnoreCase("Install")) {
					// An install replaces the row with its new status. Any other action with an
					// existing row changes nothing.
					CommonUtil.getPersistence().delete(c);
					customizeRow(prop,isAdd);
				}
			} else {
				// With no stored row, any action, including Uninstall, inserts a new row built
				// from the task's properties.
				customizeRow(prop,isAdd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Only the call that finds every submitted task reported and the worker thread finished
			// writes the marker file and releases the session.
			if(isCompleted()){				
				// The domain name is read from the properties of whichever task completes the run.
				String domainName = prop.getProperty("domainName");
				installedMachines(domainName);
				logger.log(Level.INFO, "Installation completed for Generation Id "+generationId);
				ServerThreadPool tPool = ServerThreadPool.getInstance();
				tPool.removeSessionId(processorThread.getSessionId());
				}
				}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the worker thread so that no further tasks are submitted; tasks already submitted are
	 * not cancelled here. A helper thread then polls isCompleted once a second and releases the
	 * session only after every submitted task has reported.
	 */
	public void stop(){
		if(processorThread != null && processorThread.isAlive())
			processorThread.stop();
		new Thread(){
			public void run(){
				while(!isCompleted()){
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				ServerThreadPool.getInstance().removeSessionId(sessionId);
			}
		}.start();
	}

	/**
	 * Walks the parallel arrays GinaUtil.strLdap and strColumn, copying each property found under
	 * an LDAP name into the matching column. Missing or empty values become "-", except
	 * AGENT_INSTALLED_ON, which is left unset. r stays null only if the arrays are empty, in which
	 * case nothing is written.
	 */
	private void customizeRow(Properties prop,boolean isAdd){
		ArrayList rowList = new ArrayList();
		Row r = null;
		for (int j = 0; j < GinaUtil.strLdap.length; j++)
		{
			String ldapName = GinaUtil.strLdap[j];
			String columnName = GinaUtil.strColumn[j];
			StringBuffer buf = new StringBuffer();
			Object ldapValue = prop.get(ldapName);
			if (ldapValue != null && !"".equals(ldapValue) ) {
				if (isAdd) {
					if (r == null) {
						r = new Row("AgentComputerDetails");
					}
					r.set(columnName, ldapValue);
				}
				buf.append(ldapValue);
			}

			else {
				if (isAdd) {
					if (r == null) {
						r = new Row("AgentComputerDetails");
					}
					if(!"AGENT_INSTALLED_ON".equals(columnName))
					r.set(columnName, "-");			
				}
				buf.append("-");
			}
		}
		if (r != null) {
			rowList.add(r);
			addToComputerTable(rowList);
		}
	}

	/**
	 * Puts all rows into one new DataObject and persists them with a single update; failures are
	 * printed.
	 */
	private void addToComputerTable(ArrayList list) {
		try {
			DataObject obj=CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < list.size(); i++) {
				Row r=(Row)list.get(i);
				obj.addRow(r);
		   }
			CommonUtil.getPersistence().update(obj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public List<Properties> getComputersList() {
	      return processorThread.getComputersList();	
	}
	/**
	 * Both tests are needed. With 3 submitted and 3 reported, the counts alone would say done even
	 * while the worker is still about to submit a fourth task.
	 */
	public boolean isCompleted(){
		return (installedCount >= agentInstallCallCount) && !(processorThread.isAlive());
	}
	public int getInstalledCount() {
		return this.installedCount;
	}
	public boolean isStopped(){
		return !(processorThread.isAlive());
	}
}
