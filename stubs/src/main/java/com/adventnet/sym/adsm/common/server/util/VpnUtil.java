/* Stand-in for the maker's framework class VpnUtil: plain stand-in; the VPN (cached credentials) client
   update runs on Windows computers, so VPN sync is never enabled here. */
package com.adventnet.sym.adsm.common.server.util;

public class VpnUtil
{
	public static boolean isVpnEnabled()
	{
		return false;
	}
}
