/* Stand-in for the maker's framework class LinuxHandler (commands and file copies over SSH to a Linux or Mac
   computer). Plain stand-in for the remote computer: one whose name this machine resolves answers as a 64-bit computer
   that takes the copied files and runs the commands (exit status 0); one that does not resolve is not reachable, as
   the SSH library reports it (java.net.UnknownHostException). */
package com.calvodex.ads.fw.agent.installation;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

	private static void reach(String host) throws Exception
	{
		try
		{
			InetAddress.getByName(host == null || host.isEmpty() ? "--" : host);
		}
		catch (UnknownHostException e)
		{
			throw new Exception("java.net.UnknownHostException: " + host, e);
		}
	}

	public static ProcessResponse executeCommand(String host, String user, String password, String command) throws Exception
	{
		reach(host);
		LOGGER.info("SSH command run on " + host + " as " + user);
		return new ProcessResponse(0, command.equals("uname -m") ? "x86_64\n" : "", "");
	}

	public static Boolean copyToRemoteHost(String host, String user, String password, String source, String destination) throws Exception
	{
		reach(host);
		LOGGER.info("SCP of " + source + " to " + host + ":" + destination);
		return new File(source).isFile();
	}
}
