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

	/** Resolves the host now and remembers it; an empty address when it does not resolve. */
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
			return "";
		}
	}

	/** The address remembered for the host; null when the cache does not hold it. */
	public String getIPFromCache(String host)
	{
		return host == null ? null : cache.get(host.toLowerCase());
	}
}
