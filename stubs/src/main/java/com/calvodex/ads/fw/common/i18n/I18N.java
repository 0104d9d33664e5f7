/* Stand-in for the maker's framework I18N of its common package: the same bundles as
   com.calvodex.ads.fw.i18n.I18N (whose bundle class extends this package's). */
package com.calvodex.ads.fw.common.i18n;

public class I18N extends com.calvodex.ads.fw.i18n.I18N
{
	private static final I18N INSTANCE = new I18N();

	public static I18N getInstance()
	{
		return INSTANCE;
	}
}
