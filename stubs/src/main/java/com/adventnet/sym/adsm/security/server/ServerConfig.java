/* Stand-in for the maker's framework class com.adventnet.sym.adsm.security.server.ServerConfig: the web
   server's session time-out, applied to the running web application through the hook that the web
   start registers. */
package com.adventnet.sym.adsm.security.server;

import java.util.function.IntConsumer;

public class ServerConfig
{
	private static volatile IntConsumer sessionTimeHook = null;

	/** Registered by the web start: applies a session time-out in minutes. */
	public static void setSessionTimeHook(IntConsumer hook)
	{
		sessionTimeHook = hook;
	}

	public static void setSessionTime(int minutes)
	{
		IntConsumer hook = sessionTimeHook;
		if (hook != null)
		{
			hook.accept(minutes);
		}
	}
}
