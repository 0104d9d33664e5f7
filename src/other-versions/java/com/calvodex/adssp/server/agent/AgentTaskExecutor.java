/*
 * Chooses and runs the remote agent operation for one target from its task Properties. The OS
 * string is matched by case-insensitive substring; a supported Linux distribution gets a
 * LinuxAgentTask, and an unrecognised OS gets an unsupported-OS status before returning. The
 * installAction value then selects the task method. Afterwards the same Properties object carries
 * TASK_STATUS, defaulting to failure, plus the finish time and the agent version when known.
 */
package com.calvodex.adssp.server.agent;

import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTaskExecutor {
	private static Logger logger = Logger.getLogger(AgentTaskExecutor.class.getName());
	
	// Platform types
	public static final String OS = "os";
	public static final String WINDOWS_OS = "windows";
	public static final String MAC_OS = "mac os x";
	public static final String LINUX_OS = "linux";
	
	public static final String[] SUPPORTED_LINUX_DISTROS = { "ubuntu", "centos", "fedora", "redhat" };
	
	public static final String AGENT_VERSION = "version";
	public static final String WINDOWS_AGENT_VERSION = "WindowsAgentVersion";
	public static final String MAC_AGENT_VERSION = "MacAgentVersion";
	public static final String LINUX_AGENT_VERSION = "LinuxAgentVersion";
	
	public static final String TASK_FINSIH_TIME = "installedTime";
	
	/**
	 * Loaded once when the class is initialised, and shared by getAgentVersionByOS and
	 * handleRemoteTask.
	 */
	private static Hashtable agentVersionDetails = CommonUtil.getAgentVersionDetails();
	
	/**
	 * Returns true when the OS string contains "windows" in any case; a null or empty string
	 * returns false.
	 */
	public static boolean isWindows(String os) {
		
		if (! StringUtil.isEmpty(os)) {
			return os.toLowerCase().indexOf(WINDOWS_OS) != -1;
		}
		return false;
	}
	
	public static boolean ismacOS(String os) {
		
		if (! StringUtil.isEmpty(os)) {
			return os.toLowerCase().indexOf(MAC_OS) != -1;
		}
		return false;
	}
	
	/**
	 * Matches by substring, so "Ubuntu Server" or "CentOS Linux" count as supported, while a bare
	 * "Linux" does not.
	 */
	public static boolean isSupportedLinuxDistro(String os) {
		
		if (! StringUtil.isEmpty(os)) {
			os = os.toLowerCase();
			
			for (String distro : SUPPORTED_LINUX_DISTROS) {
				if (os.contains(distro)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Windows is checked before macOS and Linux, so a string matching more than one family takes
	 * the first match. An unmatched platform returns "--".
	 */
	public static String getAgentVersionByOS(String platform) {
		
		/* Returning the AgentVersion by OSType */
		
		if (isWindows(platform)) {
			return (String) agentVersionDetails.get(WINDOWS_AGENT_VERSION);
		} 
		else if (ismacOS(platform)) {
			return (String) agentVersionDetails.get(MAC_AGENT_VERSION);
		}
		else if (isSupportedLinuxDistro(platform)) {
			return (String) agentVersionDetails.get(LINUX_AGENT_VERSION);
		}
		return "--";
	}
	
	
	public static void handleRemoteTask(Properties taskProps, String userName, String password, String hostResolutionType) {
		
		AgentTask remoteAgentTask = null;
		String agentVersion = null;
		
		// A missing os property becomes "", which matches no family and takes the unsupported
		// branch.
		String os = taskProps.getProperty(OS, "");
		
		if (isWindows(os)) { // Windows
			
			logger.log(Level.INFO, "AgentTaskExecutor - handleRemoteTask : Windows task");
			
		} else if (ismacOS(os)) { // MAC OS x
			
			
			logger.log(Level.INFO, "AgentTaskExecutor - handleRemoteTask : macOS task");
			
		} else if (isSupportedLinuxDistro(os)) { // Linux
			
			remoteAgentTask = new LinuxAgentTask(taskProps, userName, password, hostResolutionType);
			agentVersion = (String) agentVersionDetails.get(LINUX_AGENT_VERSION);
			
		} else {
			
			logger.log(Level.WARNING, "AgentTaskExecutor - handleRemoteTask : Unsupported OS for remote operation");
			taskProps.put(AgentTask.TASK_STATUS, "adssp_configuration_gina_mac_error_unsupported_os");
			// This return comes before the try block, so no finish time or agent version is
			// written for an unsupported OS.
			return;
			
		}
		
		// installAction
		String task = taskProps.getProperty(AgentTask.TASK_TYPE, "");
		logger.log(Level.INFO, "AgentTaskExecutor - handleRemoteTask - "+ task +" operation for a "+os+" machine");
		
		try {
			
			// Choose the appropriate task type.
			switch (task.toLowerCase()) {
			case AgentTask.INSTALL:
				remoteAgentTask.install();
				break;
			case AgentTask.UNINSTALL:
				remoteAgentTask.uninstall();
				break;
			case AgentTask.CUSTOMIZE:
				remoteAgentTask.customize();
				break;
			case AgentTask.REINSTALL:
				remoteAgentTask.reinstall();
				break;
			default:
				logger.log(Level.WARNING, "AgentTaskExecutor - handleRemoteTask : unknown task");
				throw new Exception("Unknown Remote task");
			}
		} catch (Exception e) {
			// A status the task already set, for example a specific "adssp" failure key, is kept;
			// FAILURE_STATUS only fills the gap.
			if (! taskProps.containsKey(AgentTask.TASK_STATUS)) { // Some thing went wrong.
				taskProps.put(AgentTask.TASK_STATUS, AgentTask.FAILURE_STATUS);
			}
			logger.log(Level.WARNING, "AgentTaskExecutor - Error while "+task+" : "+e.getMessage());
			e.printStackTrace();
		} finally {
			
			// Also covers a task that returned normally without setting a status, for example when
			// updateTaskStatus met an unknown task type.
			if (! taskProps.containsKey(AgentTask.TASK_STATUS)) {
				/* The task did not set any status, so it is treated as failed. */
				
				logger.log(Level.WARNING, "AgentTaskExecutor - No TASK_STATUS, Setting failure status");
				taskProps.put(AgentTask.TASK_STATUS, AgentTask.FAILURE_STATUS); // Some thing went wrong.
			}
			
			// put task finish time
			taskProps.put(TASK_FINSIH_TIME, new Long(System.currentTimeMillis()));
			
			// put Agent version; Properties rejects null values
			if (agentVersion != null) {
				taskProps.put(AGENT_VERSION, agentVersion);
			}
		}
	}
}
