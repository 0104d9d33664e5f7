/* Stand-in for the maker's framework class com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler:
   role look-ups of a login, answered by the product's ADSSPRoleHandler over the same tables. */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;

public class ADMPRoleHandler
{
	public static Long getRoleIdForUser(Long loginId)
	{
		return ADSSPRoleHandler.getRoleIdForUser(loginId);
	}

	public static boolean isADSSPUser(Long loginId)
	{
		return ADSSPRoleHandler.isADSSPUser(loginId);
	}
}
