/* Stand-in for the maker's framework class EnrollmentHandler: enrollment state of an account; hands on
   to the product's server.selfservice.enrollment.EnrollmentHandler. */
package com.adventnet.sym.adsm.common.server.admin;

import org.json.JSONObject;

public class EnrollmentHandler
{
	/** "true" or "false". */
	public static String isEnrolled(Long loginId)
	{
		return String.valueOf(loginId != null && com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler.isEnrolled(loginId, new JSONObject()));
	}
}
