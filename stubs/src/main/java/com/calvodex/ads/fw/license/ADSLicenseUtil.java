/* Stand-in for the maker's licence framework class com.calvodex.ads.fw.license.ADSLicenseUtil: base of the
   product's licence helper; it adds nothing the product calls. */
package com.calvodex.ads.fw.license;

public class ADSLicenseUtil
{
}
