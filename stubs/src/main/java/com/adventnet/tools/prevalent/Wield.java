/* Stand-in for the maker's licence tool class com.adventnet.tools.prevalent.Wield: validates a licence file; this stand-in refuses every file. No licence file is
   ever accepted and no key exists, so the product always runs unlicensed. */
package com.adventnet.tools.prevalent;

public class Wield
{
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance()
	{
		return INSTANCE;
	}

	public boolean doValidation(String existingLicenseDir, String user, String licenseFile, boolean showDialog, boolean copy)
	{
		return false;
	}

	public boolean validateInvoke(String title, String dir, boolean showDialog, String libDir, boolean silent)
	{
		return false;
	}
}
