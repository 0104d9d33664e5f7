/* Stand-in for the maker's framework class WrapperUtil: plain stand-in; the program runs from the command
   line, never installed as a Windows service. */
package com.adventnet.sym.adsm.common.server.util;

public class WrapperUtil
{
	public static boolean isInstalledAsService()
	{
		return false;
	}
}
