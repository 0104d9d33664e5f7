/* Stand-in for the maker's framework class StrUtil: HTML escaping; hands on to the product's StringUtil. */
package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.adssp.server.util.StringUtil;

public class StrUtil
{
	public static String htmlUnescape(String str)
	{
		return StringUtil.htmlUnescape(str);
	}

	public static String htmlEscape(String str)
	{
		return StringUtil.htmlEscape(str);
	}
}
