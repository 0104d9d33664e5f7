/* Stand-in for the maker's framework DBSyncModulesContainer: the events this product shares with integrated products
   and the subscription state of each product (product parameter DBSYNC_SUBSCRIPTION). */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONArray;

public class DBSyncModulesContainer
{
	/** This product shares no synchronised events: the list is empty. */
	public static JSONArray getExistingEvents()
	{
		return new JSONArray();
	}

	public static void storeSubscriptionDetails(String productId, String lastSyncedId)
	{
		CommonUtil.setProductParamValue(productId, "DBSYNC_SUBSCRIPTION", lastSyncedId);
	}
}
