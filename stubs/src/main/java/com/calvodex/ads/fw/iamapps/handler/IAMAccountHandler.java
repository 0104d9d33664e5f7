/* Stand-in for the maker's framework class IAMAccountHandler: whether an application configuration links accounts automatically. */
package com.calvodex.ads.fw.iamapps.handler;

import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;

public class IAMAccountHandler
{
	/** "true" or "false". */
	public static String isAutoLinked(Long appConfigId)
	{
		return String.valueOf(IDMAttributeHandler.isAutoLinkingEnabledForApp(appConfigId));
	}
}
