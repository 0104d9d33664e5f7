/* Stand-in for the maker's framework I18N: hands out the product's text bundle
   (resources/adssp/ApplicationResources_*.properties) for a locale, a request or the server.
   Files are read on each call, so edited texts show at once. */
package com.calvodex.ads.fw.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class I18N
{
	public static final String PRODUCT_BUNDLE = "adssp/ApplicationResources";
	private static final I18N INSTANCE = new I18N();

	public static I18N getInstance()
	{
		return INSTANCE;
	}

	public ADSResourceBundle getBundle()
	{
		return getBundle(I18NUtil.getServerLocale());
	}

	public ADSResourceBundle getBundle(Locale locale)
	{
		return getBundle(PRODUCT_BUNDLE, locale);
	}

	public ADSResourceBundle getBundle(HttpServletRequest request)
	{
		return getBundle(I18NUtil.getLocale(request));
	}

	public ADSResourceBundle getBundle(String baseName, Locale locale)
	{
		return new ADSResourceBundle(baseName, locale, null);
	}

	/** The bundle of a module (resources/<module>/ApplicationResources_*.properties, e.g. MOBILE); keys it lacks come from the product's bundle. */
	public ADSResourceBundle getBundle(Locale locale, String module)
	{
		return new ADSResourceBundle(module.toLowerCase(Locale.ENGLISH) + "/ApplicationResources", locale, getBundle(locale));
	}
}
