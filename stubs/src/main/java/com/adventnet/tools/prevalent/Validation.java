/* Stand-in for the maker's licence tool class com.adventnet.tools.prevalent.Validation: the state of the installed licence: none, so the user type is F (free). No licence file is
   ever accepted and no key exists, so the product always runs unlicensed. */
package com.adventnet.tools.prevalent;

public class Validation
{
	private static final Validation INSTANCE = new Validation();

	public static Validation getInstance()
	{
		return INSTANCE;
	}

	/** T trial, R registered, F free; without a licence always F. */
	public String getUserType()
	{
		return "F";
	}

	public void copyLicenseFile(String serverHome, String licenseFile) throws Exception
	{
		throw new Exception("Licence files are not accepted: " + licenseFile);
	}
}
