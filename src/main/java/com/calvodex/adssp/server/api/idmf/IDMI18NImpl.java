/*
 * Supplies the framework's locale lookups from the server's resource bundle manager: the default
 * locale, and a user's locale resolved through their client locale id.
 */
package com.calvodex.adssp.server.api.idmf;

import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.idmf.fw.i18n.IDMI18NAdapter;

import java.util.Locale;

public class IDMI18NImpl implements IDMI18NAdapter
{
	public Locale getDefaultLocale()
	{
		return ResourceBundleMgr.getInstance().getDefaultLocale();
	}

	public Locale getUserLocale(Long userId)
	{
		return ResourceBundleMgr.getInstance().getLocale(ResourceBundleMgr.getInstance().getClientLocaleId(userId));
	}
}
