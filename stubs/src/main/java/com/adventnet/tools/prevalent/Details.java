/* Stand-in for the maker's licence tool class com.adventnet.tools.prevalent.Details: one block of a parsed licence (no components here). No licence file is
   ever accepted and no key exists, so the product always runs unlicensed. */
package com.adventnet.tools.prevalent;

import java.util.ArrayList;

public class Details
{
	public ArrayList getComponents()
	{
		return new ArrayList();
	}
}
