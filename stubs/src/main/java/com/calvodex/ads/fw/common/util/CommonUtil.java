/* Stand-in for the maker's framework class common.util.CommonUtil: the Persistence bean (same as fw.util.CommonUtil). */
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

public class CommonUtil
{
	public static Persistence getPersistence()
	{
		return com.calvodex.ads.fw.util.CommonUtil.getPersistence();
	}
}
