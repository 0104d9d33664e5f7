/*
 * Resolves locales via I18NUtil; a user's locale comes from first fetching that user's locale id,
 * then the locale for that id.
 */
package com.calvodex.idmf.fw.i18n;

import com.calvodex.ads.fw.i18n.I18NUtil;

import java.util.Locale;

public class IDMI18NImpl implements IDMI18NAdapter {
	
	@Override
	public Locale getDefaultLocale() {
		return I18NUtil.getDefaultLocale();
	}

	@Override
	public Locale getUserLocale(Long UserId) {
		return I18NUtil.getLocale(I18NUtil.getLocaleId(UserId));
	}
}
