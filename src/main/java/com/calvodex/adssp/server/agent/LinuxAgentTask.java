/*
 * Installs, reinstalls, customizes or uninstalls a login agent on a remote Linux host over SSH.
 * Each public operation first checks local files, credentials and the remote CPU architecture,
 * then copies the installer script (and, for install and reinstall, the matching client archive)
 * to /tmp. It then runs the script under sudo with a mode word and parameters, and turns the exit
 * status and error text into a task status message key. The machineArchitecture field set during
 * the check drives which archive is copied and which one is later deleted.
 */
package com.calvodex.adssp.server.agent;

import com.calvodex.ads.fw.agent.installation.LinuxHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxAgentTask extends AgentTask
{
    private static Logger logger = Logger.getLogger(LinuxAgentTask.class.getName());
    private static final String CLIENT_TAR = "ADSSPLinuxClient.tar.gz";
    private static final String CLIENT_TAR_64 = "ADSSPLinuxClient64.tar.gz";
    private static final String CLIENT_SHELL_SCRIPT = "installLinuxAgent.sh";
    /**
     * The three local paths are resolved once from the server.dir system property when the class
     * loads; if that property is unset, string concatenation yields paths that start with "null".
     */
    private static final String CLIENT_TAR_PATH = System.getProperty("server.dir") + File.separator + "bin" + File.separator + CLIENT_TAR;
    private static final String CLIENT_TAR_64_PATH = System.getProperty("server.dir") + File.separator + "bin" + File.separator + CLIENT_TAR_64;
    private static final String CLIENT_SHELL_SCRIPT_PATH = System.getProperty("server.dir") + File.separator + "bin" + File.separator + CLIENT_SHELL_SCRIPT;
    private static final String BASH_SHELL = "bash";
    private static final String LINUX_TEMP_PATH = "/tmp";
    private static final String LINUX_ARCH_32  = "i686";
    private static final String LINUX_ARCH_64  = "x86_64";
    private static final String REMOTE_SHELL_SCRIPT_PATH = "/tmp/installLinuxAgent.sh";
    /**
     * This array and AGENT_CUSTOM_PROPS are passed together and line up by position, twelve
     * entries each, e.g. portNumber with PORT_NO and forceReboot with FORCE_REBOOT.
     */
    private static final String[] SCRIPT_PARAMS = {"serverName","protocol","portNumber","title","restrictBadCert","loginMFA","bypassMFA",
                "selfService","linkText","contextPath","serverUnreachMsg","forceReboot"};
    private static final String[] AGENT_CUSTOM_PROPS = {"SERVER_NAME","PROTOCOL","PORT_NO","PROD_TITLE","RESTRICT_BAD_CERT","WINDOWS_LOGON_TFA","BYPASS_ADSSPSERVER_UNREACH",
                "SHOW_ADSSP_LINK","BUTTON_TEXT","CONTEXT","SERVER_UNREACH","FORCE_REBOOT"};
    private static final String SYSTEM_DEFAULT_DOMAIN_PARAM = "SYSTEM_DEFAULT_DOMAIN";
    private static final String SYSTEM_DEFAULT_DOMAIN_SCRIPT_PARAM = "defaultDomain";

    public LinuxAgentTask(Properties taskProps, String userName, String password, String hostResolutionType) 
    {
        super(taskProps, userName, password, hostResolutionType);
        // SSH sessions use password authentication without host key verification
        Map<String,String> jschSessionConfig = new HashMap<String,String>() {
            {
                put("StrictHostKeyChecking", "no");
                put("PreferredAuthentications", "password");
            }
        };
        // The map is handed to the SSH handler before any copy or command runs, so every later
        // connection from this task uses these settings.
        LinuxHandler.setSessionConfig(jschSessionConfig);
    }
    
    private void preCheck() throws  Exception {
		// Credentials are checked before the files, so missing credentials are reported even when
		// the installer files are also absent.
		if(!StringUtil.isEmpty(userUPNName) && !StringUtil.isEmpty(password))
		{
			File tarFile = new File(CLIENT_TAR_PATH);
			File tar64File = new File(CLIENT_TAR_64_PATH);
			File scriptFile = new File(CLIENT_SHELL_SCRIPT_PATH);
			// All three local files must exist as regular files, including both archives, even
			// though only one of them is copied per host.
			if(!tarFile.exists() || tarFile.isDirectory() || !scriptFile.exists() || scriptFile.isDirectory() || !tar64File.exists() || tar64File.isDirectory())
			{
				logger.log(Level.WARNING, "LinuxAgentTask - preCheck : File not found - "+tarFile+"(or 64bit version) or "+scriptFile);
				// The exception message is itself a message key; updateTaskStatus(Exception)
				// recognises the "adssp_" prefix and passes it through unchanged.
				throw new Exception("adssp_admin_gina_no_file");
			}
		}
		else
		{
			logger.log(Level.WARNING, "LinuxAgentTask - preCheck : Domain admin credentials missing");
			throw new Exception("adssp_configuration_gina_mac_error_no_domain_auth_found");
		}
		logger.log(Level.INFO, toString());
		// Queries the remote host for its architecture; this must happen before copying or
		// cleanup, which both read machineArchitecture.
		machineArchitecture = getUnixMachineArch();
		// Matching is by substring, so a report such as "x86_64 GNU/Linux" passes as 64-bit and
		// anything without x86_64 or i686 is rejected.
		if(StringUtil.isEmpty(machineArchitecture) || (machineArchitecture.indexOf(LINUX_ARCH_64) == -1 && machineArchitecture.indexOf(LINUX_ARCH_32) == -1))
		{
			throw new Exception("adssp_configuration_gina_mac_error_unsupported_architecture");
		}
		logger.log(Level.INFO, "LinuxAgentTask - preCheck : Machine architecture of "+remoteHost +" is "+machineArchitecture);
	}
	
	private void copyFilesToRemoteHost(Boolean needToCopyArchive) throws Exception {
		if(needToCopyArchive)
		{
			String tarFileName = null;
			// The 64-bit check comes first; preCheck guarantees one of the two branches matches,
			// so tarFileName is set when it reaches the copy.
			if(machineArchitecture.indexOf(LINUX_ARCH_64) != -1)
			{
				tarFileName = new String(CLIENT_TAR_64_PATH);
			}
			else if(machineArchitecture.indexOf(LINUX_ARCH_32) != -1)
			{
				tarFileName = new String(CLIENT_TAR_PATH);
			}
			boolean status = executeSCPCommand(tarFileName, LINUX_TEMP_PATH);
			if(!status)
			{
				logger.log(Level.WARNING, "LinuxAgentTask - copyFilesToClient : Failed to copy "+tarFileName+" to "+remoteHost);
				throw new Exception("adssp_config_gina_mac_err_couldnt_copy_linux_tar");
			}
		}
		// The script is copied on every operation, because uninstall and customize also run it
		// even when no archive is sent.
		boolean status = executeSCPCommand(CLIENT_SHELL_SCRIPT_PATH, LINUX_TEMP_PATH);
		if(!status)
		{
			logger.log(Level.WARNING, "LinuxAgentTask - copyFilesToClient : Failed to copy "+CLIENT_SHELL_SCRIPT+" to "+remoteHost);
			throw new Exception("adssp_config_gina_mac_err_couldnt_copy_linux_install_sh");
		}
	}
	
	private void removeFilesFromRemoteHost() throws Exception {
		try
		{
			// Picks the 32-bit archive name only when i686 appears, otherwise the 64-bit name; the
			// script and the archive are removed in one call.
			String tarFilePath = machineArchitecture.indexOf(LINUX_ARCH_32) != -1 ? "/tmp/"+CLIENT_TAR : "/tmp/"+CLIENT_TAR_64;
			removeFileSSH(REMOTE_SHELL_SCRIPT_PATH, tarFilePath);
		}
		catch(Exception e)
		{
			// Cleanup failures are only logged, so a failed removal never changes the status
			// already recorded for the task.
			logger.log(Level.WARNING, "LinuxAgentTask - Exception in removeFilesFromRemoteHost : Exception message is "+e.getMessage());
		}
	}
    
    @Override
    public String getShellScriptCommandParams(String[] customProps,String[] scriptParams) throws Exception {
    	String scriptParamsCmd = super.getShellScriptCommandParams(customProps, scriptParams);
		// When the SYSTEM_DEFAULT_DOMAIN parameter is set, it is appended as one more quoted
		// option; e.g. base params P with domain CORP give "P -defaultDomain 'CORP'".
		String defaultDomainInMachine = ADSSPPersUtil.getSyMParameter(SYSTEM_DEFAULT_DOMAIN_PARAM);
		if(!StringUtil.isEmpty(defaultDomainInMachine))
		{
			return String.format("%s -%s '%s'", scriptParamsCmd,SYSTEM_DEFAULT_DOMAIN_SCRIPT_PARAM,defaultDomainInMachine);
		}
		return scriptParamsCmd;
    }
    
    private void prepareForRemoteOperation(Boolean needToCopyArchive) throws Exception {
		preCheck();
		// The check must run first because the copy depends on the architecture it records.
		copyFilesToRemoteHost(needToCopyArchive);
    }
    
    @Override
    public void install() throws Exception {
		try
		{
			prepareForRemoteOperation(true);
			String installCmdParams = getShellScriptCommandParams(AGENT_CUSTOM_PROPS,SCRIPT_PARAMS);
			// Builds the bash command that runs the copied script in install mode, then wraps it
			// for sudo before sending it over SSH.
			String installCmd = getShellScriptCommand(BASH_SHELL,REMOTE_SHELL_SCRIPT_PATH,"install",installCmdParams);
			installCmd = getRemoteSudoCommand(installCmd);
			ProcessResponse response = executeSSHCommand(installCmd);
			updateTaskStatus(response);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "LinuxAgentTask - install failed : Exception message is "+e.getMessage());
			// Any failure, whether from checks, copying or SSH, is mapped to a status key before
			// being rethrown to the caller.
			updateTaskStatus(e);
			throw e;
		}
    }
    
    @Override
    public void uninstall() throws Exception {
		try
		{
			prepareForRemoteOperation(false);
			// Uninstall sends only the force-reboot option, framed as "-remoteInstall <params>
			// -uninstall", so the script is called with its remote uninstall flags.
			String uninstallCmdParams = String.format("-%s %s -%s","remoteInstall",getShellScriptCommandParams(new String[]{"FORCE_REBOOT"},new String[]{"forceReboot"}),"uninstall");
			String uninstallCmd = getShellScriptCommand(BASH_SHELL,REMOTE_SHELL_SCRIPT_PATH,uninstallCmdParams);
			uninstallCmd = getRemoteSudoCommand(uninstallCmd);
			ProcessResponse response = executeSSHCommand(uninstallCmd);
			updateTaskStatus(response);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "LinuxAgentTask - uninstall failed : Exception message is "+e.getMessage());
			updateTaskStatus(e);
			throw e;
		}
    }
    
    @Override
    public void customize() throws Exception {
		try
		{
			// Customize reuses the script already in place on the host, so no archive is copied.
			prepareForRemoteOperation(false);
			String customizeCmdParams = getShellScriptCommandParams(AGENT_CUSTOM_PROPS,SCRIPT_PARAMS);
			String customizeCmd = getShellScriptCommand(BASH_SHELL,REMOTE_SHELL_SCRIPT_PATH,"customize",customizeCmdParams);
			customizeCmd = getRemoteSudoCommand(customizeCmd);
			ProcessResponse response = executeSSHCommand(customizeCmd);
			updateTaskStatus(response);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "LinuxAgentTask - customize failed : Exception message is "+e.getMessage());
			updateTaskStatus(e);
			throw e;
		}
    }
    
    @Override
    public void reinstall() throws Exception {
		try
		{
			prepareForRemoteOperation(true);
			String reinstallCmdParams = getShellScriptCommandParams(AGENT_CUSTOM_PROPS,SCRIPT_PARAMS);
			String reinstallCmd = getShellScriptCommand(BASH_SHELL,REMOTE_SHELL_SCRIPT_PATH,"reinstall",reinstallCmdParams);
			reinstallCmd = getRemoteSudoCommand(reinstallCmd);
			ProcessResponse response = executeSSHCommand(reinstallCmd);
			// A nonzero exit whose error text contains uninstall_completed means the old agent was
			// removed though the run failed, so the task records that the computer no longer has
			// the agent.
			if(response.getProcessStatus() != 0 && response.getErrorstream().indexOf("uninstall_completed") != -1)
			{
				setTaskProperty("COMPUTER_HAS_AGENT", "false");
			}
			updateTaskStatus(response);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "LinuxAgentTask - reinstall failed : Exception message is "+e.getMessage());
			updateTaskStatus(e);
			throw e;
		}
    }
    
    @Override
    protected void updateTaskStatus(ProcessResponse response) throws Exception {
		int exitStatus = response.getProcessStatus();
		String outputstream = response.getOutputstream();
		String errorStream = response.getErrorstream();
		logger.log(Level.INFO, "LinuxAgentTask - updateTaskStatus : exitStatus - "+exitStatus);
		logger.log(Level.INFO, "LinuxAgentTask - updateTaskStatus : OutputStream - "+outputstream);
		// Only exit status 0 counts as success; otherwise the lower-cased error text is tested in
		// order and the first matching phrase chooses the message key.
		if(exitStatus == 0)
		{
			updateTaskStatus(true, null);
		}
		else
		{
			
			logger.log(Level.WARNING, "LinuxAgentTask - updateTaskStatus : ErrorStream - "+errorStream);
			errorStream = errorStream.toLowerCase();
			if(errorStream.indexOf("remoteconnection reset") != -1 || errorStream.indexOf("io error") != -1 || errorStream.indexOf("eof received") != -1)
			{
				updateTaskStatus(false, "adssp_connection_error_timed_out");
			}
			else if(errorStream.indexOf("password has expired") != -1 || errorStream.indexOf("password change required") != -1 || errorStream.indexOf("password:sudo") != -1 )
			{
				updateTaskStatus(false, "adssp_configuration_gina_mac_error_authentication_failed");
			}
			else if(errorStream.indexOf("sudoers") != -1 || errorStream.indexOf("permission denied") != -1 || errorStream.indexOf("password:sudo") != -1)
			{
				updateTaskStatus(false, "adssp_config_gina_mac_err_permission_denied");
			}
			else if(errorStream.indexOf("not allowed to execute") != -1 || errorStream.indexOf("password:sorry") != -1)
			{
				updateTaskStatus(false, "adssp_configuration_gina_mac_error_authorization_failed");
			}
			else if(errorStream.indexOf("unsupported linux") != -1)
			{
				updateTaskStatus(false, "adssp_configuration_gina_mac_error_unsupported_os");
			}
			else if(errorStream.indexOf("dependencies error") != -1)
			{
				updateTaskStatus(false, "adssp_configuration_gina_mac_error_login_screen_customization");
			}
			else if(errorStream.indexOf("agent customization error") != -1)
			{
				updateTaskStatus(false, "adssp_configuration_gina_mac_error_agent_configuration");
			}
			else
			{
				// Unrecognised error text records failure with no specific message key.
				updateTaskStatus(false, null);
			}
		}
		// Remote files are kept only after a successful run whose output reports reboot_initiated;
		// e.g. exit 0 with output "done" still triggers removal, as does any nonzero exit.
		if(exitStatus != 0 || StringUtil.isEmpty(outputstream) || outputstream.indexOf("reboot_initiated") == -1)
		{
			removeFilesFromRemoteHost();
		}
    }
    
    @Override
    protected void updateTaskStatus(Exception e) throws Exception {
    	// A null message becomes an empty string, which matches no branch and ends in a failure
    	// with no message key.
    	String exceptionsMsg = e.getMessage() == null ? "" : e.getMessage();
    	// Messages that already carry an "adssp_" key, such as those thrown by preCheck, are
    	// stored as they are; the other branches map connection library text like "Auth fail" to
    	// the authentication-failed key.
    	if(exceptionsMsg.indexOf("adssp_") != -1)
    	{
    		updateTaskStatus(false, exceptionsMsg);
    	}
    	else if(exceptionsMsg.indexOf("UnknownHostException") != -1)
    	{
    		updateTaskStatus(false, "adssp_admin_gina_network_path_not_found");
    	}
    	else if(exceptionsMsg.indexOf("Connection refused") != -1)
    	{
    		updateTaskStatus(false, "adssp_connection_error_refused");
    	}
    	else if(exceptionsMsg.indexOf("ConnectException") != -1 || exceptionsMsg.indexOf("channel is not opened") != -1)
    	{
    		updateTaskStatus(false, "adssp_connection_error_timed_out");
    	}
    	else if(exceptionsMsg.indexOf("Auth fail") != -1 || exceptionsMsg.indexOf("IOException") != -1)
    	{
    		updateTaskStatus(false, "adssp_configuration_gina_mac_error_authentication_failed");
    	}
    	else if(exceptionsMsg.indexOf("Permission denied") != -1)
    	{
    		updateTaskStatus(false, "adssp_config_gina_mac_err_permission_denied");
    	}
    	else
    	{
    		updateTaskStatus(false, null);
    	}
    }
}
