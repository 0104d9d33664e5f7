/* Stand-in for the maker's framework exception of the same name: carries a resource key as its message. */
package com.adventnet.sym.adsm.common.server;

public class ADSSPException extends RuntimeException
{
	public ADSSPException(String message)
	{
		super(message);
	}
}
