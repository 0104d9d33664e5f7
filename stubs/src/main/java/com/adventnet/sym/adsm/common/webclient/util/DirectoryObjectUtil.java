/* Stand-in for the maker's framework class DirectoryObjectUtil: of a list of OU distinguished names, those
   that lie under no other OU of the list. */
package com.adventnet.sym.adsm.common.webclient.util;

import java.util.ArrayList;

public class DirectoryObjectUtil
{
	public static ArrayList getParentOUs(ArrayList ouDNs)
	{
		ArrayList parents = new ArrayList();
		for (Object o : ouDNs)
		{
			String dn = String.valueOf(o).toLowerCase();
			boolean nested = false;
			for (Object other : ouDNs)
			{
				String p = String.valueOf(other).toLowerCase();
				nested |= !p.equals(dn) && dn.endsWith("," + p);
			}
			if (!nested && !parents.contains(o))
			{
				parents.add(o);
			}
		}
		return parents;
	}
}
