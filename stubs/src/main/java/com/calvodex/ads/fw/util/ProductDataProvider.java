/* Stand-in for the maker's framework class ProductDataProvider: the data a product hands to the framework. */
package com.calvodex.ads.fw.util;

import java.util.Locale;

import org.json.JSONObject;

public abstract class ProductDataProvider
{
	/** Default subject values of the SAML signing certificate (CN, ORGANIZATIONALUNIT, ..., VALIDITY). */
	public abstract JSONObject getSAMLCertConfigDetails();

	public abstract Locale getAdminLocale();
}
