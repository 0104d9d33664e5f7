/* Stand-in for the maker's licence tool class com.adventnet.tools.prevalent.InputFileParser: parses a licence file; this stand-in refuses every file. No licence file is
   ever accepted and no key exists, so the product always runs unlicensed. */
package com.adventnet.tools.prevalent;

public class InputFileParser
{
	public InputFileParser(String licenseFile) throws Exception
	{
		throw new Exception("Licence files are not accepted: " + licenseFile);
	}

	public DataClass getDataClass()
	{
		return new DataClass();
	}
}
