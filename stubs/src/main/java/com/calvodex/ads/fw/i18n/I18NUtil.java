/* Stand-in for the maker's framework I18NUtil: locales from the product's tables (SystemParams
   BASE_BUILD_LANGUAGE, User_Locale, LocaleDetails); en_US when nothing is stored. */
package com.calvodex.ads.fw.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class I18NUtil
{
	private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());

	private static Row firstRow(String table, String column, Object value)
	{
		try
		{
			DataObject dObj = DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
			return dObj.isEmpty() ? null : dObj.getFirstRow(table);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + table, e);
			return null;
		}
	}

	private static Locale toLocale(String language, String country)
	{
		return country == null || country.isEmpty() ? new Locale(language) : new Locale(language, country);
	}

	public static Locale getDefaultLocale()
	{
		Row r = firstRow("SystemParams", "PARAM_NAME", "BASE_BUILD_LANGUAGE");
		String[] parts = r == null || r.get("PARAM_VALUE") == null ? new String[0] : r.get("PARAM_VALUE").toString().split("_");
		return parts.length == 0 || parts[0].isEmpty() ? Locale.US : toLocale(parts[0], parts.length > 1 ? parts[1] : null);
	}

	/** The locale id stored for the login id; -1 (detect) when none is stored. */
	public static Long getLocaleId(Long loginId)
	{
		Row r = firstRow("User_Locale", "LOGIN_ID", loginId);
		return r == null || r.get("LOCALE_ID") == null ? -1L : ((Number) r.get("LOCALE_ID")).longValue();
	}

	public static Locale getLocale(Long localeId)
	{
		Row r = localeId == null ? null : firstRow("LocaleDetails", "LOCALE_ID", localeId);
		return r == null ? getDefaultLocale() : toLocale((String) r.get("LOCALE_LANGUAGE"), (String) r.get("LOCALE_COUNTRY"));
	}

	public static Locale getServerLocale()
	{
		return getLocale(getLocaleId(1L));
	}

	/** The session's locale, else the signed-in user's stored one, else the browser's. */
	public static Locale getLocale(HttpServletRequest request)
	{
		HttpSession session = request.getSession();
		if (session.getAttribute("USER_LOCALE") instanceof Locale)
		{
			return (Locale) session.getAttribute("USER_LOCALE");
		}
		Object loginId = session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Long localeId = loginId instanceof Long ? getLocaleId((Long) loginId) : -1L;
		return localeId != -1L ? getLocale(localeId) : request.getLocale();
	}
}
