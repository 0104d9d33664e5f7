/* Stand-in for the maker's licence tool class com.adventnet.tools.prevalent.DataClass: the parsed content of a licence file (always empty here). No licence file is
   ever accepted and no key exists, so the product always runs unlicensed. */
package com.adventnet.tools.prevalent;

import java.util.ArrayList;

public class DataClass
{
	public ArrayList getDetails()
	{
		return new ArrayList();
	}
}
