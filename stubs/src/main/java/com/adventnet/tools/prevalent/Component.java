/* Stand-in for the maker's licence tool class com.adventnet.tools.prevalent.Component: a licensed component and its properties (none here). No licence file is
   ever accepted and no key exists, so the product always runs unlicensed. */
package com.adventnet.tools.prevalent;

import java.util.ArrayList;

public class Component
{
	public ArrayList getProperties()
	{
		return new ArrayList();
	}
}
