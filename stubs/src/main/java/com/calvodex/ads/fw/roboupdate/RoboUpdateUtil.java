/* Stand-in for the maker's product-update helper: the details of a failed upgrade are kept as the product
   parameter FAILED_UPDATE_DETAILS (JSON, with BUILD_NO); there is none unless an upgrade recorded one. */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class RoboUpdateUtil
{
	private static final String FAILED_UPDATE_DETAILS = "FAILED_UPDATE_DETAILS";

	public static boolean isPreviousUpgradeFailed(String productName)
	{
		return CommonUtil.getProductParamValue(CommonUtil.getProductId(productName), FAILED_UPDATE_DETAILS) != null;
	}

	public static JSONObject getFailedUpdateDetails(String productName)
	{
		String details = CommonUtil.getProductParamValue(CommonUtil.getProductId(productName), FAILED_UPDATE_DETAILS);
		return details == null ? new JSONObject() : new JSONObject(details);
	}
}
