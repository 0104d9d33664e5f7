/* Stand-in for the maker's usage-tracking client library: it only keeps whether tracking is on; nothing is sent. */
package com.me.tools.zcutil;

public class METrack
{
	private static volatile boolean enabled = true;

	public static void enable()
	{
		enabled = true;
	}

	public static void disable()
	{
		enabled = false;
	}

	public static boolean isEnabled()
	{
		return enabled;
	}
}
