/* Stand-in for the maker's framework class SSOutHandler: whether single sign-out is on (product parameter SSOUT_ENABLED). */
package com.calvodex.ads.fw.sso.cookie;

import com.calvodex.ads.fw.util.CommonUtil;

public class SSOutHandler
{
	public static boolean isSSOutEnabled()
	{
		return Boolean.parseBoolean(CommonUtil.getProductParamValue("SSOUT_ENABLED"));
	}
}
