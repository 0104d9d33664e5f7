/*
 * Runs one remote agent operation against a target computer and records its outcome in the
 * caller's task Properties. The constructor stores the credentials and that Properties object,
 * then derives the target host and the login name from them. Subclasses implement the four task
 * methods using the helpers here: they build sudo and shell command strings, run them over SSH or
 * copy files over SCP through LinuxHandler, and turn the results into a TASK_STATUS value with
 * updateTaskStatus. Status values are resource-bundle keys rather than display text, except where
 * an exception's message is stored.
 */
package com.calvodex.adssp.server.agent;

import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.calvodex.ads.fw.agent.installation.LinuxHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

// Abstract agent task class
public abstract class AgentTask {
	private static Logger logger = Logger.getLogger(AgentTask.class.getName());
	
	// task types
	public static final String INSTALL = "install";
	public static final String UNINSTALL = "uninstall";
	public static final String CUSTOMIZE = "customize";
	public static final String REINSTALL = "reinstall";
	
	// important task properties
	public static final String TASK_STATUS = "installStatus";
	public static final String TASK_TYPE = "installAction";
	public static final String COMPUTER_HAS_AGENT = "COMPUTER_HAS_AGENT";
	
	/**
	 * Success keys are picked by task type in updateTaskStatus; FAILURE_STATUS replaces any
	 * failure message that does not start with "adssp".
	 */
	public static final String SUCCESS_STATUS_INSTALL = "adssp_admin_gina_install_success";
	public static final String SUCCESS_STATUS_UNINSTALL = "adssp_admin_gina_uninstall_success";
	public static final String SUCCESS_STATUS_REINSTALL = "adssp_admin_gina_reinstall_success";
	public static final String FAILURE_STATUS = "adssp_config_gina_mac_err_failed";
	
	// scripts are executed with these parameters
	protected static final String REMOTE_INSTALL_PARAM = "remoteInstall";
	
	// resolve host name
	protected static final String HOST_RESOLUTION_DNS = "dNSHostName";
	protected static final String HOST_RESOLUTION_SAM = "sAMAccountName";
	protected static final String DOMAIN_NAME = "domainName";
	protected static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";
	
	// OS commands
	private static final String UNIX_CMD_MACHINE_ARCH = "uname -m";
	private static final String UNIX_CMD_REMOVE = "rm -f";
	
	// task properties - common for all supported platforms 
	protected String userName;
	protected String password;
	protected String userUPNName;
	protected String remoteHost;
	protected String hostResolutionType;
	/**
	 * This is the caller's own Properties object, not a copy, so every setTaskProperty call,
	 * TASK_STATUS above all, is visible to AgentTaskExecutor once the task method returns.
	 */
	protected Properties taskProperties;
	protected String machineArchitecture;
	
	private Properties agentCustomizationProps;
	private ADSSPResourceBundle resourceBundle;
	
	public AgentTask(Properties taskProps, String userName, String password, String hostResolutionType) {
		
		this.taskProperties = taskProps;
		this.userName = userName;
		this.password = password;
		this.hostResolutionType = hostResolutionType;
		
		agentCustomizationProps = AgentSchedulerUtil.getCustomProps(-1L);
		resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		
		// Must run after taskProperties and hostResolutionType are assigned, because both lookups
		// read them; hostResolutionType must be non-null, since equals is called on it.
		remoteHost = getRemoteHostName();
		userUPNName = getUPNFormatName();
		
		machineArchitecture = null;
	}
	
	public abstract void install() throws Exception;
	
	public abstract void uninstall() throws Exception;
	
	public abstract void customize() throws Exception;
	
	public abstract void reinstall() throws Exception;
	
	/**
	 * A missing property reads as an empty string, so callers such as the TASK_TYPE switch can
	 * call toLowerCase without a null check.
	 */
	protected String getTaskProperty(String property) {
		// Set empty string if no value
		return taskProperties.getProperty(property, new String(""));
	}
	
	protected void setTaskProperty(String property, String propertyValue) {
		taskProperties.put(property, propertyValue);
	}
	
	/**
	 * Any resolution type other than dNSHostName, unknown values included, falls back to the
	 * sAMAccountName property; if the chosen property is absent, the host is an empty string.
	 */
	private String getRemoteHostName() {
		
		// resolve host name
		if (hostResolutionType.equals(HOST_RESOLUTION_DNS)) {
			return getTaskProperty(HOST_RESOLUTION_DNS);
		} else { 
			return getTaskProperty(HOST_RESOLUTION_SAM);
		}
	}
	
	/**
	 * Yields "" when userName is empty, userName alone when no flat name is found for the
	 * DOMAIN_NAME property, and otherwise for example "CORP\admin" from userName "admin" and flat
	 * name "CORP".
	 */
	private String getUPNFormatName() 
	{
		/* Either $userName or $domainFlatName\\$userName */
		StringBuilder userUpn = new StringBuilder();

		if (!StringUtil.isEmpty(userName)) {
			userUpn.append(userName);

			String domainFlatName = DomainUtil.getDomainData(getTaskProperty(DOMAIN_NAME), DOMAIN_FLAT_NAME);
			if(!StringUtil.isEmpty(domainFlatName))
			{
				userUpn.insert(0, domainFlatName+ "\\");
			}
		}

		return userUpn.toString();
	}
	
	/**
	 * Returns null when the key is absent. A value beginning with "adssp." is treated as a
	 * resource key and replaced by its text from the bundle.
	 */
	protected String getAgentCustomValue(String key) {
		
		String value = null;
		
		if (agentCustomizationProps.containsKey(key)) {
			value = String.valueOf(agentCustomizationProps.get(key));
			
			if (value.startsWith("adssp.")) {
				value = resourceBundle.getString(value);
			}
		}
		return value;
	}
	
	/**
	 * On failure only a message starting with "adssp" survives, so a raw message such as "timeout"
	 * becomes FAILURE_STATUS. On success a non-null statusMsg wins over the default key for the
	 * task type.
	 */
	protected void updateTaskStatus(Boolean isSuccess, String statusMsg) throws Exception {
		
		if (isSuccess == false) {
			
			// only resource keys are kept as failure messages
			setTaskProperty(TASK_STATUS, (statusMsg != null && statusMsg.startsWith("adssp")) ? 
					statusMsg :
					FAILURE_STATUS);
		} else {
			
			// TASK_TYPE is compared in lower case, so "Install" matches INSTALL. An unknown type
			// leaves TASK_STATUS unset, and AgentTaskExecutor then writes FAILURE_STATUS.
			switch (getTaskProperty(TASK_TYPE).toLowerCase()) {
			case INSTALL:
			case CUSTOMIZE:
				setTaskProperty(TASK_STATUS, statusMsg != null ? statusMsg : SUCCESS_STATUS_INSTALL);
				break;
			case UNINSTALL:
				setTaskProperty(TASK_STATUS, statusMsg != null ? statusMsg : SUCCESS_STATUS_UNINSTALL);
				break;
			case REINSTALL:
				setTaskProperty(TASK_STATUS, statusMsg != null ? statusMsg : SUCCESS_STATUS_REINSTALL);
				break;
			default:
				logger.log(Level.WARNING, "AgentTaskExecutor - updateTaskStatus : unknown task");
				break;
			}
		}
	}
	
	/**
	 * Stores the exception message verbatim and skips the "adssp" prefix check that the Boolean
	 * overload applies.
	 */
	protected void updateTaskStatus(Exception e) throws Exception {
		setTaskProperty(TASK_STATUS, e.getMessage());
	}
	
	/**
	 * Exit status 0 maps to the default success key for the task type and any other status to
	 * FAILURE_STATUS; the error stream is logged only on failure.
	 */
	protected void updateTaskStatus(ProcessResponse response) throws Exception {
		int exitStatus = response.getProcessStatus();
		String outputstream = response.getOutputstream();
		String errorStream = response.getErrorstream();
		
		logger.log(Level.INFO, "AgentTask(SSH) - updateTaskStatus : exitStatus - " + exitStatus);
		logger.log(Level.INFO, "AgentTask(SSH) - updateTaskStatus : OutputStream - " + outputstream);
		
		if (exitStatus == 0) {
			updateTaskStatus(true, null);
		} else {	
			logger.log(Level.WARNING, "AgentTask(SSH) - updateTaskStatus : ErrorStream - " + errorStream);
			updateTaskStatus(false, null);
		}
	}
	
	/**
	 * Produces for example "echo '<escaped password>' | sudo -S -u root uname -m". The -S flag
	 * makes sudo read the password from standard input, which echo supplies.
	 */
	protected String getRemoteSudoCommand(String command) throws Exception {
		return String.format("echo '%s' | sudo -S -u root %s", 
				StringUtil.escapeSingleQuotedShellString(password), 
				command);
	}
	
	protected String getShellScriptCommand(String shell, String scriptFile, String args) throws Exception {
		return String.format("%s %s %s", shell, scriptFile, args);
	}
	
	/**
	 * For example, shell "sh", script "agent.sh", task "install" and args null give "sh agent.sh
	 * -remoteInstall -install"; a non-null args is appended after a space.
	 */
	protected String getShellScriptCommand(String shell, String scriptFile, String taskType, String args) throws Exception {
		if (args != null) {
			return getShellScriptCommand(shell, scriptFile, String.format("-%s -%s %s", REMOTE_INSTALL_PARAM, taskType, args));
		} else {
			return getShellScriptCommand(shell, scriptFile, String.format("-%s -%s", REMOTE_INSTALL_PARAM, taskType));
		}
	}
	
	/**
	 * customProps must have at least as many entries as scriptParams, because they are matched by
	 * index. For example, a custom value "host1" for scriptParams "server" gives "-server 'host1'
	 * ". An empty or absent value adds only the separating space.
	 */
	protected String getShellScriptCommandParams(String[] customProps, String[] scriptParams) throws Exception {
		
		StringBuilder scriptParamsCmd = new StringBuilder();
		
		for (int i = 0; i < scriptParams.length; i++) {
			String paramValue = getAgentCustomValue(customProps[i]);
			
			if (!StringUtil.isEmpty(paramValue))
				scriptParamsCmd.append("-"+scriptParams[i] +" '").append(StringUtil.escapeSingleQuotedShellString(paramValue)+"'");
			scriptParamsCmd.append(" ");
		}
		return scriptParamsCmd.toString();
	}
	
	/**
	 * The target logs in with the UPN-format name worked out in the constructor, not the raw
	 * userName.
	 */
	protected ProcessResponse executeSSHCommand(String command) throws Exception {
		return LinuxHandler.executeCommand(remoteHost, userUPNName, password, command);
	}
	
	protected Boolean executeSCPCommand(String sourceFilePath, String destination) throws Exception {
		return LinuxHandler.copyToRemoteHost(remoteHost, userUPNName, password, sourceFilePath, destination);
	}
	
	/**
	 * Returns the lower-cased output of uname -m, or null on a non-zero exit, so callers must
	 * handle null.
	 */
	protected String getUnixMachineArch() throws Exception {
		String machineArch = null;
		ProcessResponse response = executeSSHCommand(UNIX_CMD_MACHINE_ARCH);
		
		if (response.getProcessStatus() == 0) {
			machineArch = response.getOutputstream().toLowerCase();
		} else {
			logger.log(Level.WARNING, "AgentTask(SSH) - getUnixMachineArch : OutputStream - " + response.getOutputstream());
			logger.log(Level.WARNING, "AgentTask(SSH) - getUnixMachineArch : ErrorStream - " + response.getErrorstream());
		}
		return machineArch;
	}
	
	protected int removeFileSSH(String fileLocation, String option) throws Exception {
		/***
		 * Removes the file located at fileLocation with rm -f [option] run through sudo over SSH connection.
		 */
		String removeFileCmd = getRemoteSudoCommand(getShellScriptCommand(UNIX_CMD_REMOVE, (option != null) ? option : "", fileLocation));
		// The command has the form "echo '...' | sudo -S -u root rm -f <option> <fileLocation>"; a
		// null option leaves that slot empty, producing a double space.
		ProcessResponse response = executeSSHCommand(removeFileCmd);
		
		int status = response.getProcessStatus();
		
		if (status != 0) { // error
			logger.log(Level.WARNING, "AgentTask(SSH) - removeFileSSH : OutputStream - " + response.getOutputstream());
			logger.log(Level.WARNING, "AgentTask(SSH) - removeFileSSH : ErrorStream - " + response.getErrorstream());
		}
		// The raw exit status is returned; 0 means rm succeeded, and callers decide what to do
		// with any other value.
		return status;
	}
	
	@Override
	public String toString() {
		
		// Returns null unless the login name, host and properties are all set. The password is
		// never included in the string.
		if (userUPNName != null && remoteHost != null && taskProperties != null) {
			return "AgentTask: Tasktype - "+getTaskProperty(TASK_TYPE)+"; remoteHost - "+remoteHost+"; OS - "+getTaskProperty("os")+"; Domain user - "+userUPNName;
		} 
		return null;
	}
}
