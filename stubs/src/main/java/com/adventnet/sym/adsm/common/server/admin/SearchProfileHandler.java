/* Stand-in for the maker's framework class SearchProfileHandler: the directory object classes (their
   attribute id ranges); hands on to the directory stand-in's DirectoryObjectAPI. */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.sym.adsm.common.server.model.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;

public class SearchProfileHandler
{
	private static final SearchProfileHandler INSTANCE = new SearchProfileHandler();

	public static SearchProfileHandler getInstance()
	{
		return INSTANCE;
	}

	public ObjectClass getObjectClass(String objectClass)
	{
		return DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
	}
}
