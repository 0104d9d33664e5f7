/* Stand-in for the maker's framework class ADSErrorHandler: the error text of a framework error code. The code's
   texts are not in the product, so the text names the code. */
package com.calvodex.ads.fw.util;

public class ADSErrorHandler
{
	public static String getFormattedError(String errorCode)
	{
		return "Error " + errorCode;
	}
}
