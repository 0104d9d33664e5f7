/* Stand-in for the maker's licence tool class com.adventnet.tools.prevalent.CMDClass: lists the licensee users of a licence file; this stand-in refuses every file. No licence file is
   ever accepted and no key exists, so the product always runs unlicensed. */
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass
{
	public Vector getUserList(String licenseFile) throws Exception
	{
		throw new Exception("Licence files are not accepted: " + licenseFile);
	}
}
