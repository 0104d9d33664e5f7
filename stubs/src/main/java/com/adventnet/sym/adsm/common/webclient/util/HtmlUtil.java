/* Stand-in for the maker's framework class HtmlUtil (web client): HTML escaping; hands on to the product's
   server.util.HtmlUtil. */
package com.adventnet.sym.adsm.common.webclient.util;

public class HtmlUtil
{
	public static String htmlEscape(String str)
	{
		return com.calvodex.adssp.server.util.HtmlUtil.htmlEscape(str);
	}
}
