/* Stand-in for the maker's framework class LinuxHandler (commands and file copies over SSH to a Linux or Mac
   computer). Plain stand-in: the agent computers are remote hosts that this program does not reach, so every command
   fails with exit status 255 and every copy fails, as an unreachable host would. */
package com.calvodex.ads.fw.agent.installation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class LinuxHandler
{
	private static final Logger LOGGER = Logger.getLogger(LinuxHandler.class.getName());
	private static Map<String, String> sessionConfig = new HashMap<String, String>();

	public static void setSessionConfig(Map<String, String> config)
	{
		sessionConfig = new HashMap<String, String>(config);
	}

	public static ProcessResponse executeCommand(String host, String user, String password, String command)
	{
		LOGGER.info("SSH to " + host + " as " + user + " not reachable; command not run: " + command);
		return new ProcessResponse(255, "", "ssh: connect to host " + host + ": remote hosts are not reachable");
	}

	public static Boolean copyToRemoteHost(String host, String user, String password, String source, String destination)
	{
		LOGGER.info("SCP of " + source + " to " + host + ":" + destination + " not done: remote hosts are not reachable");
		return Boolean.FALSE;
	}
}
