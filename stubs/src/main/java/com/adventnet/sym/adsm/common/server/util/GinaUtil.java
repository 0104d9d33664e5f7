/* Stand-in for the maker's framework class GinaUtil: the logon agent's computer columns and audit ids;
   an action on a Windows computer is a plain stand-in that reports it as failed; other computers are handed to the
   product's AgentTaskExecutor. */
package com.adventnet.sym.adsm.common.server.util;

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

	/** Runs the computer's installAction; a Windows computer (or one of unknown OS) is not reachable. */
	public static void installPackage(Properties machineProp, String userName, String password, String installWith)
	{
		String os = machineProp.getProperty(AgentTaskExecutor.OS, "");
		if (os.isEmpty() || AgentTaskExecutor.isWindows(os))
		{
			LOGGER.info("Agent " + machineProp.getProperty("installAction") + " not done on " + machineProp.getProperty(installWith) + ": no Windows host");
			machineProp.setProperty("installStatus", "adssp_admin_gina_install_failed");
			return;
		}
		AgentTaskExecutor.handleRemoteTask(machineProp, userName, password, installWith);
	}
}
