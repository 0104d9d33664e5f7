/* Stand-in for the maker's framework interface PSSConstants: constants of the password self-service API;
   the product's API classes use none of them. */
package com.adventnet.sym.adsm.common.webclient.api.passwordselfservice;

public interface PSSConstants
{
}
