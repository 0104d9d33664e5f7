/*
 * Contract for resolving the default locale and a given user's locale.
 */
package com.calvodex.idmf.fw.i18n;

import java.util.Locale;

public interface IDMI18NAdapter {
	
	 public Locale getDefaultLocale();
	 
	 public Locale getUserLocale(Long UserId);

}
