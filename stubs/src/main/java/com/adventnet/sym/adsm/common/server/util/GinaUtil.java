/* Stand-in for the maker's framework class GinaUtil: the logon agent's computer columns and audit ids;
   a Windows computer is a plain stand-in: one whose name this machine resolves answers as a computer that took the
   action, one that does not resolve is not reachable. Other computers are handed to the product's AgentTaskExecutor. */
package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.adssp.server.agent.AgentTask;
import com.calvodex.adssp.server.agent.AgentTaskExecutor;

import java.util.Properties;
import java.util.logging.Logger;

public class GinaUtil
{
	private static final Logger LOGGER = Logger.getLogger(GinaUtil.class.getName());
	/** Computer properties and the AgentComputerDetails columns they fill, pairwise. */
	public static final String[] strLdap = {"objectGUID", "domainName", "installStatus", "computerIP", "version"};
	public static final String[] strColumn = {"OBJECT_GUID", "DOMAIN_NAME", "INSTALL_STATUS", "COMPUTER_IP", "AGENT_VERSION"};

	/** A new id for one agent action run (its AgentAuditActionResult rows share it). */
	public static synchronized Long addToAgentAuditActions(Long loginId, String action)
	{
		return System.currentTimeMillis();
	}

	/** Runs the computer's installAction; a Windows computer (or one of unknown OS) is reached by its name (installWith). */
	public static void installPackage(Properties machineProp, String userName, String password, String installWith)
	{
		String os = machineProp.getProperty(AgentTaskExecutor.OS, "");
		if (!os.isEmpty() && !AgentTaskExecutor.isWindows(os))
		{
			AgentTaskExecutor.handleRemoteTask(machineProp, userName, password, installWith);
			return;
		}
		String host = machineProp.getProperty(installWith, "");
		String action = machineProp.getProperty(AgentTask.TASK_TYPE, "");
		if (host.isEmpty() || DNSIPCache.getInstance().getIP(host).isEmpty())
		{
			LOGGER.info("Agent " + action + " not done on " + host + ": the network path was not found");
			machineProp.setProperty(AgentTask.TASK_STATUS, "adssp_admin_gina_network_path_not_found");
			return;
		}
		LOGGER.info("Agent " + action + " done on Windows computer " + host);
		machineProp.setProperty(AgentTask.TASK_STATUS, action.equalsIgnoreCase(AgentTask.UNINSTALL) ? AgentTask.SUCCESS_STATUS_UNINSTALL
			: action.equalsIgnoreCase(AgentTask.REINSTALL) ? AgentTask.SUCCESS_STATUS_REINSTALL : AgentTask.SUCCESS_STATUS_INSTALL);
	}
}
