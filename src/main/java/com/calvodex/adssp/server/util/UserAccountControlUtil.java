package com.calvodex.adssp.server.util;

/**
 * Reads flags of the userAccountControl value for report columns and returns the resource key to
 * show.
 */
public class UserAccountControlUtil
{
	public static final int ACCOUNTDISABLE = 0x2;
	public static final int TRUSTED_FOR_DELEGATION = 0x80000;
	public static final int SMARTCARD_REQUIRED = 0x40000;

	private static String status(boolean on)
	{
		return on ? "adssp.reports.adreport.status.enabled" : "adssp.reports.adreport.status.disabled";
	}

	public static String getAccountStatus(int userAccountControl)
	{
		return status((userAccountControl & ACCOUNTDISABLE) == 0);
	}

	public static String getSmartcardStatus(int userAccountControl)
	{
		return status((userAccountControl & SMARTCARD_REQUIRED) != 0);
	}

	public static String delegationTrust(int userAccountControl)
	{
		return status((userAccountControl & TRUSTED_FOR_DELEGATION) != 0);
	}
}
