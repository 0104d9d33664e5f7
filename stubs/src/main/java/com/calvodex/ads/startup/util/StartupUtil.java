/* Stand-in for the maker's start-up framework class com.calvodex.ads.startup.util.StartupUtil: product
   home properties files, and the service check (the server here runs as a plain process, never as an
   installed Windows service). */
package com.calvodex.ads.startup.util;

import java.util.Properties;

public class StartupUtil
{
	public static Properties getProperties(String fileName) throws Exception
	{
		return com.adventnet.start.StartupUtil.getProperties(fileName);
	}

	public static boolean isRunningAsService(String serverHome)
	{
		return false;
	}
}
