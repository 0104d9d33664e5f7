/* Stand-in for the maker's framework class ADSObjectBuilder: hands out the implementation objects (the SSL handler). */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;

public class ADSObjectBuilder
{
	private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();

	public static ADSObjectBuilder getInstance()
	{
		return INSTANCE;
	}

	public SSLInterface getSSLImpl()
	{
		return new SSLHandler();
	}
}
