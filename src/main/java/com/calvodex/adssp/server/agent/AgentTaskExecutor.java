/*
 * Loads the agent package versions from a properties file into a shared map when the class
 * initialises, and runs remote agent tasks described by a task Properties object. handleRemoteTask
 * picks a task object by matching the "os" property, runs the action named by "installAction",
 * then writes the outcome back into the same Properties under "installStatus", plus a finish time
 * and, when known, the agent version. The version lookups reload the file whenever the map is
 * still null or empty.
 */
package com.calvodex.adssp.server.agent;

import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTaskExecutor {

	private static Logger logger = Logger.getLogger(AgentTaskExecutor.class.getName());
	
	// Constants
	public static final String OS 	= "os";
	public static final String AGENT_VERSION 	= "version";

	//OS specifications
	public static final String WINDOWS_OS = "windows";
	public static final String MAC_OS = "mac os x";
	public static final String LINUX_OS = "linux";
	/**
	 * Matched as lowercase substrings, so "Ubuntu 22.04" matches through "ubuntu".
	 */
	public static final String[] SUPPORTED_LINUX_DISTROS = {"ubuntu", "centos", "fedora", "redhat"};

	/**
	 * Built once at class load; if server.home is unset, string concatenation makes the path start
	 * with "null".
	 */
	public static final String AGENT_CONF_FILE	= System.getProperty("server.home") + File.separator + "conf" + File.separator+"AgentPackage.conf";

	// OS version specifications
	public static final String WINDOWS_AGENT_VERSION = "WindowsAgentVersion";
	public static final String MAC_AGENT_VERSION = "MacAgentVersion";
	public static final String LINUX_AGENT_VERSION = "LinuxAgentVersion";
	public static final String WINDOWS_AGENT_VERSION_KEY = "gina.package.version";
	public static final String MAC_AGENT_VERSION_KEY = "mac.package.version";
	public static final String LINUX_AGENT_VERSION_KEY = "linux.package.version";

	public static final String TASK_FINSIH_TIME = "installedTime";

	/**
	 * Stays null until the conf file is read, and is replaced whole rather than modified; volatile
	 * lets other threads see the new map.
	 */
	private static volatile HashMap agentsVersionMap = null;

	static
	{
		obtainAgentsVersion();
	}

	private static void obtainAgentsVersion()
	{
		try {
			File agentConfFile = new File(AGENT_CONF_FILE);
			// A missing file changes nothing and raises no error, so the map stays null and later
			// lookups try again.
			if(agentConfFile.exists()){
				Properties agentConfProps= new Properties();
				try (FileInputStream confIn = new FileInputStream(agentConfFile)) {
					agentConfProps.load(confIn);
				}
				HashMap versions = new HashMap();
				// An entry's value is null when its key is absent from the file.
				versions.put( WINDOWS_AGENT_VERSION , agentConfProps.getProperty(WINDOWS_AGENT_VERSION_KEY));
				versions.put(MAC_AGENT_VERSION, agentConfProps.getProperty(MAC_AGENT_VERSION_KEY));
				versions.put(LINUX_AGENT_VERSION, agentConfProps.getProperty(LINUX_AGENT_VERSION_KEY));
				// Assigned only after all three entries are in place, so readers never see a
				// half-filled map.
				agentsVersionMap = versions;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void handleRemoteTask(final Properties taskProps, final String userName, final String password, final String hostResolutionType){

		AgentTask remoteAgentTask=null;
		String task="";
		String agentVersion=null;

		// Defaulting to "" makes every OS check false, which leads to the unsupported branch.
		String os = taskProps.getProperty(OS, "");
		if(isWindows(os)){
			logger.log(Level.INFO,"AgentTaskExecutor - handleRemoteTask : Windows task");
		}
		else if(ismacOS(os)){
			logger.log(Level.INFO,"AgentTaskExecutor - handleRemoteTask : macOS task");
		}
		else if(isSupportedLinuxDistro(os)){
			remoteAgentTask = new LinuxAgentTask(taskProps, userName, password, hostResolutionType);
			agentVersion = lookupVersion(LINUX_AGENT_VERSION);
		}
		else{
			logger.log(Level.WARNING,"AgentTaskExecutor - handleRemoteTask : Unsupported OS for remote operation");
			taskProps.put("installStatus", "adssp_configuration_gina_mac_error_unsupported_os");
			// This return comes before the try, so the finally block does not run and no finish
			// time or version is recorded.
			return;
		}
		task = taskProps.getProperty("installAction", "");
		logger.log(Level.INFO,"AgentTaskExecutor - handleRemoteTask - " + task + " operation for a "+ os + " machine");

		try {
			// Lowercasing lets "Install" or "INSTALL" match the cases.
			switch (task.toLowerCase()) {
			case "install":
				remoteAgentTask.install();
				break;
			case "uninstall":
				remoteAgentTask.uninstall();
				break;
			case "customize":
				remoteAgentTask.customize();
				break;
			case "reinstall":
				remoteAgentTask.reinstall();
				break;
			default:
				logger.log(Level.WARNING,"AgentTaskExecutor - handleRemoteTask : unknown task");
				throw new Exception("Unknown Remote task");
			}
		} catch (Exception e) {
			// A status the task already set is kept; only a missing one becomes the generic
			// failure.
			if(!taskProps.containsKey("installStatus")){
				taskProps.put("installStatus", "adssp_config_gina_mac_err_failed");	
			}
			logger.log(Level.WARNING,"AgentTaskExecutor - Error while " + task + " : " +e.getMessage());
			e.printStackTrace();
		}finally{
			// A task that returns normally but sets no status is still recorded as failed.
			if(!taskProps.containsKey("installStatus")){
				logger.log(Level.WARNING,"AgentTaskExecutor - No TASK_STATUS, Setting failure status");
				taskProps.put("installStatus", "adssp_config_gina_mac_err_failed");
			}
			// The finish time is written on every path past the OS check, failures included; the version only when known.
			taskProps.put(TASK_FINSIH_TIME, new Long(System.currentTimeMillis()));
			if(agentVersion != null){
				taskProps.put(AGENT_VERSION, agentVersion);
			}
		}
	}

	public static boolean isWindows(final String os){
		// For example, "Windows 10" lowercases to "windows 10", which contains "windows".
		if(!StringUtil.isEmpty(os))
			return os.toLowerCase().indexOf(WINDOWS_OS) != -1;
		return false;
	}

	public static boolean ismacOS(final String os){
		// "Mac OS X 10.15" matches, but "macOS 13" does not, since it lacks the substring "mac os
		// x".
		if(!StringUtil.isEmpty(os))
			return os.toLowerCase().indexOf(MAC_OS) != -1;
		return false;
	}

	public static boolean isSupportedLinuxDistro(String os){
		if(!StringUtil.isEmpty(os)){
			os = os.toLowerCase();
			for(String distro : SUPPORTED_LINUX_DISTROS){
				if(os.contains(distro))
					return true;
			}
		}
		return false;
	}

	public static HashMap getAgentVersion(){
		if(agentsVersionMap  == null || agentsVersionMap.isEmpty())
		{
			// The reload runs under the class lock, so only one thread reads the file at a time.
			synchronized(AgentTaskExecutor.class)
			{
				obtainAgentsVersion();
			}
		}
		return agentsVersionMap;
	}

	public static String getAgentVersion(final String platform)
	{
		// Windows is tested first, so a string naming several platforms resolves to the first
		// match in this order.
		if (AgentTaskExecutor.isWindows(platform)) {
			return lookupVersion(AgentTaskExecutor.WINDOWS_AGENT_VERSION);
		}
		if (AgentTaskExecutor.ismacOS(platform)) {
			return lookupVersion(AgentTaskExecutor.MAC_AGENT_VERSION);
		}
		if (AgentTaskExecutor.isSupportedLinuxDistro(platform)) {
			return lookupVersion(AgentTaskExecutor.LINUX_AGENT_VERSION);
		}
		// Returned for unrecognised platforms, without reading the map.
		return "--";
	}

	private static String lookupVersion(final String key)
	{
		HashMap versions = getAgentVersion();
		// Null when the file was never loaded or the key has no value.
		return versions == null ? null : (String) versions.get(key);
	}
}
