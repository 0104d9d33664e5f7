/* Stand-in for the maker's framework class METrackHandler: row counts for usage tracking; hands on to
   the product's server.metrack.METrackHandler. */
package com.adventnet.sym.adsm.common.server.metracker;

public class METrackHandler
{
	public static int getCount(String[] keys, String[] values, String tableName)
	{
		return com.calvodex.adssp.server.metrack.METrackHandler.getCount(keys, values, tableName);
	}
}
