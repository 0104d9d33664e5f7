/* Stand-in for the maker's framework class LicensedUsersHandler: used and enrolled user counts; hands on
   to the product's LicenseReportHandler. */
package com.adventnet.sym.adsm.common.server.reports;

import com.calvodex.adssp.server.reports.license.LicenseReportHandler;

public class LicensedUsersHandler
{
	public static int getUsedLicenseCount()
	{
		return LicenseReportHandler.getUsedLicenseCount();
	}

	public static int getEnrolledUsersCount()
	{
		return LicenseReportHandler.getEnrolledUsersCount();
	}
}
