/*
 * Reports disabled accounts by passing the domain, group id, DN, requested attributes and result
 * listener straight to ADHandler.getDisabledAccounts.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class DisabledUsersListener extends AbstractListener 
{
	@Override
	public void doAction(String domainName, Long ntGroupId, String dn, ArrayList attrList,NativeListener nl) throws Exception 
	{
		
		ADHandler.getDisabledAccounts(domainName,ntGroupId,dn,attrList,nl);
	}
}
