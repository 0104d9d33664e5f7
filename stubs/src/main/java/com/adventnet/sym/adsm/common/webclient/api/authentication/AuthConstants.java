/* Stand-in for the maker's framework interface com.adventnet.sym.adsm.common.webclient.api.authentication.AuthConstants:
   constants of the authentication API. */
package com.adventnet.sym.adsm.common.webclient.api.authentication;

public interface AuthConstants
{
}
