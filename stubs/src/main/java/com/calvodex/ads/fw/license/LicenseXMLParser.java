/* Stand-in for the maker's licence framework class com.calvodex.ads.fw.license.LicenseXMLParser: reads
   the component licences of a bundle licence file; none is ever found, as no licence is accepted. */
package com.calvodex.ads.fw.license;

public class LicenseXMLParser
{
	public LicenseXMLParser(String licenseFile)
	{
	}

	public boolean isComponentPresent(String componentName)
	{
		return false;
	}

	public String getComponentLicense(String componentName)
	{
		return null;
	}
}
