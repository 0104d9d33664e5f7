/* Stand-in for the maker's framework PersonalizeHandler: the product-wide display defaults (such as BROWSER_TITLE),
   kept as product parameters of table ADSProductParams. */
package com.calvodex.ads.fw.personalize;

import com.calvodex.ads.fw.util.CommonUtil;

public class PersonalizeHandler
{
	public static void updateADSSystemDefaults(String name, String value)
	{
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), name, value);
	}
}
