/* Stand-in for the maker's framework class com.adventnet.sym.adsm.common.webclient.api.authentication.AuthHandler:
   the authentication mode bits of identity-provider settings (1 sign-in, 2 multi-factor). */
package com.adventnet.sym.adsm.common.webclient.api.authentication;

public class AuthHandler
{
	public static final int LOGIN_AUTH_MODE_BIT = 1;
}
