/* Stand-in for the maker's multi-domain host registry. The directory stand-in needs no host per
 * domain, so nothing is kept and nothing is to delete. */
package com.adventnet.sym.adsm.common.server.selfservice;

public class MultiADDomainHandler
{
	public static void deleteADHost(String domainName)
	{
	}
}
