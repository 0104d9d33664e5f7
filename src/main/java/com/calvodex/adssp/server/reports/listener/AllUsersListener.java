/*
 * Lists user accounts under a DN by passing ADHandler.getObjects an LDAP filter requiring
 * objectCategory=person and objectClass=user, along with the caller's attributes and result
 * listener.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class AllUsersListener extends AbstractListener 
{
	@Override
	public void doAction(String domainName, Long ntGroupId, String objDN, ArrayList attrList,NativeListener nl) throws Exception 
	{
		
		String SEARCH_STRING = "(&(objectCategory=person)(objectClass=user))";
		
		ADHandler.getObjects(domainName,ntGroupId,objDN,attrList,SEARCH_STRING,nl);
	}
}
