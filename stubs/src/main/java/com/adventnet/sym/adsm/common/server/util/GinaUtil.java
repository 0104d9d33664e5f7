/* Stand-in for the maker's framework class GinaUtil: the logon agent's computer columns and audit ids;
   installing the agent on a Windows computer is a plain stand-in that reports the install as failed. */
package com.adventnet.sym.adsm.common.server.util;

import java.util.Properties;
import java.util.logging.Logger;

public class GinaUtil
{
	private static final Logger LOGGER = Logger.getLogger(GinaUtil.class.getName());
	/** Computer properties and the AgentComputerDetails columns they fill, pairwise. */
	public static final String[] strLdap = {"objectGUID", "domainName", "installStatus"};
	public static final String[] strColumn = {"OBJECT_GUID", "DOMAIN_NAME", "INSTALL_STATUS"};

	/** A new id for one agent action run (its AgentAuditActionResult rows share it). */
	public static synchronized Long addToAgentAuditActions(Long loginId, String action)
	{
		return System.currentTimeMillis();
	}

	/** Plain stand-in: there is no Windows computer to install on. */
	public static void installPackage(Properties machineProp, String userName, String password, String installWith)
	{
		LOGGER.info("Agent not installed on " + machineProp.getProperty("dNSHostName") + ": no Windows host");
		machineProp.setProperty("installStatus", "adssp_admin_gina_install_failed");
	}
}
