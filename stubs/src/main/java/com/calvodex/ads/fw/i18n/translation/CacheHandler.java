/* Stand-in for the maker's framework CacheHandler: the timer task that drops the kept search results of the language
   customization. */
package com.calvodex.ads.fw.i18n.translation;

import java.util.TimerTask;

public class CacheHandler extends TimerTask
{
	@Override
	public void run()
	{
		TranslationHandler.resultMapping.clear();
	}
}
