/* Stand-in for the maker's framework resource bundle: the text bundle of
   com.calvodex.ads.fw.common.i18n.ADSResourceBundle, which callers of both packages take. */
package com.calvodex.ads.fw.i18n;

import java.util.Locale;

public class ADSResourceBundle extends com.calvodex.ads.fw.common.i18n.ADSResourceBundle
{
	public ADSResourceBundle(String baseName, Locale locale, com.calvodex.ads.fw.common.i18n.ADSResourceBundle fallback)
	{
		super(baseName, locale, fallback);
	}
}
