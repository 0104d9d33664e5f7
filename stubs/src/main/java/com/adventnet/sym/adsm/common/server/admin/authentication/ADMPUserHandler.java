/* Stand-in for the maker's framework class com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler:
   the signed-in login of a request and a login's name and domain, answered by the product's ADSSPUserHandler. */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.calvodex.adssp.server.authentication.ADSSPUserHandler;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class ADMPUserHandler
{
	public static Long getUserLoginId(HttpServletRequest request)
	{
		return ADSSPUserHandler.getUserLoginId(request);
	}

	/** NAME and DOMAIN_NAME of the login. */
	public static Hashtable getUser(Long loginId)
	{
		return ADSSPUserHandler.getUser(loginId);
	}
}
