/* Stand-in for the maker's framework class IAMAttributeHandler: the application attribute that a user name maps to,
   read through the product's IDMAttributeHandler. */
package com.calvodex.ads.fw.iamapps.handler;

import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;

public class IAMAttributeHandler
{
	/** The attribute the configuration links accounts by; null when it sets none. */
	public static String getAppAttribMapping(Long appConfigId, Long appId)
	{
		return IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
	}

	public static String getDefaultAppAttribute(Long appId)
	{
		return IDMAttributeHandler.getDefaultAppAttribute(appId);
	}
}
