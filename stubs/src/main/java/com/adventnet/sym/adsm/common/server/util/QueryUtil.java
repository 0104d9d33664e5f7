/* Stand-in for the maker's server QueryUtil: escaping of values put into Criteria patterns. */
package com.adventnet.sym.adsm.common.server.util;

public class QueryUtil
{
	/** The value with '\' and '*' escaped, so that a Criteria pattern takes them literally. */
	public static String mickeyCriteriaEscape(String value)
	{
		return value == null ? null : value.replace("\\", "\\\\").replace("*", "\\*");
	}
}
