/* Stand-in for the maker's framework HAConstants: names used by the high-availability settings. */
package com.calvodex.ads.fw.ha;

public class HAConstants
{
	/** The database parameters file that both nodes of a cluster share. */
	public static final String HA_DB_PARAMS = "conf/database_params.conf";
}
