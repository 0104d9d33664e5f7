/* Stand-in for the maker's host name to IP address cache (plain DNS lookups, remembered). */
package com.adventnet.sym.adsm.common.server.util;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

public class DNSIPCache
{
	private static DNSIPCache instance = new DNSIPCache();
	private ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();

	public static DNSIPCache getInstance()
	{
		return instance;
	}

	/** Resolves the host now and remembers it; null when it does not resolve. */
	public String getIP(String host)
	{
		try
		{
			String ip = InetAddress.getByName(host).getHostAddress();
			cache.put(host.toLowerCase(), ip);
			return ip;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public String getIPFromCache(String host)
	{
		String ip = host == null ? null : cache.get(host.toLowerCase());
		return ip != null ? ip : host == null ? null : getIP(host);
	}
}
