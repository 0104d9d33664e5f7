/*
 * Works out which locale a request, a user or the server should use, and hands out one cached
 * ADSSPResourceBundle per supported locale. Choices come from the session, a paramLocale request
 * parameter or adssplocale cookie, User_Locale rows keyed by login id, and the browser locale.
 * Login id 1 holds the server-wide setting that other users fall back to. LocaleDetails maps
 * numeric locale ids to language and country and decides which locales are supported, while
 * SystemParams holds the base build language used as the default. setLocale ties this together for
 * JSP pages by storing the chosen bundle as the JSTL localization context.
 */
package com.calvodex.adssp.server.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves user and server locales and caches the resource bundles
 * loaded for each locale.
 *
 */
public class ResourceBundleMgr {
	/**
	 * Double-checked singleton; volatile makes a fully built instance visible to threads that skip
	 * the lock.
	 */
	private static volatile ResourceBundleMgr handler = null;
	/**
	 * Keyed by supported locale; every access is synchronized on the map itself.
	 */
	private HashMap rbLocaleMap = null;
	private HashMap jsLocaleMap = null;
	
	private ResourceBundleMgr(){
		rbLocaleMap		= new HashMap();
		jsLocaleMap		= new HashMap();
	}
	
	public static ResourceBundleMgr getInstance() {
		if(handler == null) {
			synchronized (ResourceBundleMgr.class) {
				if(handler == null) {
					handler = new ResourceBundleMgr();
				}
			}
		}
		return handler;
	}
	
	public ADSSPResourceBundle getBundle() {
		// Uses the locale stored for login id 1, or the JVM default when that is unset or
		// autodetect.
		return getBundle(getServerLocale());
    }
	
	public ADSSPResourceBundle getBundle(Locale locale) {
		ADSSPResourceBundle rb = null;
		try {
			// This first lookup skips the database only when the requested locale is itself a
			// supported key; other locales go through getSupportedLocale on every call before
			// reaching the cache.
			synchronized (rbLocaleMap) {
				rb = (ADSSPResourceBundle)rbLocaleMap.get(locale);
			}
			if(rb == null) {
				Locale supportedLocale = getSupportedLocale(locale);
				// Rechecked under the lock, so two threads mapping to the same supported locale
				// build and store just one bundle.
				synchronized (rbLocaleMap) {
					rb = (ADSSPResourceBundle)rbLocaleMap.get(supportedLocale);
					if(rb == null) {
						rb = new ADSSPResourceBundle(supportedLocale);
						rbLocaleMap.put(supportedLocale, rb);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rb;
    }
	
	public ADSSPResourceBundle getBundle(JSONObject requestObject) {
		try {
			if (requestObject != null && requestObject.has("LOCALE")) {
				// The LOCALE entry must hold a Locale object; anything else throws, is caught, and
				// the server bundle is returned.
				Locale locale = (Locale) requestObject.opt("LOCALE");
				return getBundle(locale);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getBundle();
	}
	
	 /**
     *
     * @param request    Getting the session for ApplicationResources
     */
    public ADSSPResourceBundle getBundle(HttpServletRequest request) {
    	Locale locale=null;
    	try{
			// Order of precedence: a locale already in the session, then the logged-in user's
			// stored setting, then getUserLocale's rules for anonymous visitors. If resolution
			// throws, a null locale is passed on to getBundle.
			HttpSession session=request.getSession();
			Object loginId=session.getAttribute("ADMP_SESSION_LOGIN_ID");
			
			if(session.getAttribute("USER_LOCALE")!=null){
				locale=(Locale)session.getAttribute("USER_LOCALE");
			}else if(loginId!=null){
				locale = getClientLocale((Long)loginId,request);
			}else{
				locale = getUserLocale(request);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return getBundle(locale);
    }
    
    /**
     * Replaces any User_Locale row for the login with one for localeId in a single update, then
     * refreshes the session copies.
     */
    public void setUserLocale(Long loginId, Long localeId, HttpServletRequest request) {
		try {
			Criteria crit = new Criteria(new Column("User_Locale", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("User_Locale", crit);
			if(!dObj.isEmpty()) {
				dObj.deleteRows("User_Locale", crit);
			}
			Row r = new Row("User_Locale");
			r.set("LOGIN_ID", loginId);
			r.set("LOCALE_ID", localeId);
			dObj.addRow(r);
			CommonUtil.getPersistence().update(dObj);
			Locale locale = getLocale(localeId);
			request.getSession().setAttribute("USER_LOCALE", locale);
			JSONObject systemSettings = new JSONObject();
			systemSettings.put("USER_LOCALE",locale);
			// Replaces the whole AAA_SYSTEM_SETTINGS attribute with an object holding only
			// USER_LOCALE.
			request.getSession().setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    public void deleteUserLocale(Long loginId) {
    	try {
			Criteria crit = new Criteria(new Column("User_Locale", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Only edits an existing LocaleDetails row; an unknown id changes nothing and inserts nothing.
     */
    public void updateLocaleDetails(Long localeId, String language, String country) {
    	try {
			Criteria crit = new Criteria(new Column("LocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);
			if(!dObj.isEmpty()) {
				Row r = dObj.getFirstRow("LocaleDetails");
				r.set("LOCALE_LANGUAGE", language);
				r.set("LOCALE_COUNTRY", country);
				dObj.updateRow(r);
				CommonUtil.getPersistence().update(dObj);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    public Locale getServerLocale() {
    	Locale locale = null;
    	Long localeId = getUserLocaleId(1L);
    	// 0 comes from a failed lookup and -1 means autodetect; both fall back to the JVM default.
    	if(localeId != 0L && localeId != -1L) {
    		locale = getLocale(localeId);
    	} else {
    		locale = Locale.getDefault();
    	}
    	return locale;
    }
    
    public Locale getClientLocale(HttpServletRequest request) {
    	Locale locale = null;
    	request.getSession();
    	// locale is still null here, so the method always delegates with the session's login id,
    	// which may be null.
    	if(locale == null) {
    		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    		return getClientLocale(loginId, request);
    	}
    	return locale;
    }
    
    public Locale getClientLocale(Long loginId,HttpServletRequest request) {
    	Locale locale = null;
    	try {
    		Long localeId = getClientLocaleId(loginId,request);
    		// The stored locale wins unless it is 0 or -1, or the user is login id 1 on a native
    		// app whose device locale is itself supported; those cases take the request's locale.
    		if(localeId != 0L && localeId != -1L && (loginId == null || !(loginId.longValue() == 1 && allowMobLocalLang(request))) ) {
    			locale = getLocale(localeId);
    		} else {
    			locale = request.getLocale();
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return locale;
    }
    
    ///  Return -1 = Autodetect
    public Long getUserLocaleId(Long loginId) {
    	// Stays 0 only if the lookup throws.
    	Long localeId = 0L;
    	try {
			Criteria crit = new Criteria(new Column("User_Locale", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("User_Locale", crit);
			if(!dObj.isEmpty()) {
				Row r = dObj.getFirstRow("User_Locale");
				localeId = (Long)r.get("LOCALE_ID");
			} else {
				if (loginId != null && loginId.longValue() == 1) {
					// With no row for login id 1, the default locale's id is used; if en_US maps
					// to id 1, it becomes -1 (autodetect). A default with no LocaleDetails row
					// already gives -1.
					localeId = getLocaleId(this.getDefaultLocale().toString());
					if (localeId == 1) { // Locale id 1 is treated as autodetect for superadmin
						localeId = -1L;
					}
				} else {
					// Multilingual Feature ( User other than superadmin will show the auto detect option)
					localeId = -1L;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    	return localeId;
    }
    
    /**
     * Accepts only language_country: "en_US" queries language en and country US, while "en" or
     * "en_US_x" split into 1 or 3 parts and return -1.
     */
    public Long getLocaleId(String localeStr) {
    	Long localeId = -1L;
    	try {
    		String[] splits = localeStr.split("_");
    		if(splits.length == 2) {
    			Criteria crit = new Criteria(new Column("LocaleDetails", "LOCALE_LANGUAGE"), splits[0], QueryConstants.EQUAL);
    			crit = crit.and(new Criteria(new Column("LocaleDetails", "LOCALE_COUNTRY"), splits[1], QueryConstants.EQUAL));
				DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);
				if(!dObj.isEmpty()) {
					Row r = dObj.getFirstRow("LocaleDetails");
					localeId = (Long)r.get("LOCALE_ID");
				}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return localeId;
    }
    
    /**
     * @param langCountry for example en_US
     */
    public Locale getLocale(String langCountry, HttpServletRequest request) {
    	Locale locale = getDefaultLocale();
    	try {
    		String[] splits = langCountry.split("_");
    		// "--_--" selects the browser's locale and is checked before the split length.
    		if ("--_--".equalsIgnoreCase(langCountry)) {
    			locale = request.getLocale();
    		} else if(splits.length > 1) {
    			locale = new Locale(splits[0], splits[1]);
    		} else if(splits.length == 1) {
    			locale = new Locale(splits[0]);
    		}
    	}catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return locale;
    } 
   
    public Locale getUserLocale(HttpServletRequest request) {
    	return getUserLocale(request, null);
    }
    
    public Locale getUserLocale(HttpServletRequest request, HttpServletResponse servletresponse) {
    	Locale locale = null;
    	try{
    		String paramLocale = request.getParameter("paramLocale");
			String adsspLocale = com.calvodex.adssp.server.util.CommonUtil.getCookieValue(request, "adssplocale");
			// The request parameter outranks the cookie, and when a response is given it is saved
			// for later requests.
			if(paramLocale!=null){
				locale = getLocale(paramLocale, request);
				if(servletresponse!=null){
					Cookie cookie = new Cookie("adssplocale",paramLocale);
					// The cookie covers every path, is marked secure only when this request came
					// over HTTPS, and lives 2*365*24*60*60 = 63,072,000 seconds.
					cookie.setPath("/");
					if(request.isSecure()){
						cookie.setSecure(true);
					}
					cookie.setMaxAge(2*365*24*60*60);//valid for 2yr
					servletresponse.addCookie(cookie);
				}
			} else if(!"".equals(adsspLocale)){
				locale = getLocale(adsspLocale, request);
			} else {
				// With no parameter or cookie, anonymous visitors follow login id 1's setting, or
				// the browser locale when that is autodetect.
				locale = getClientLocale(1L, request);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return locale;
    }
    
    public Locale getLocale(Long localeId) {
    	// An id with no LocaleDetails row, or a failed query, gives the default locale; an empty
    	// country builds a language-only Locale.
    	Locale locale = getDefaultLocale();
    	try {
			Criteria crit = new Criteria(new Column("LocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);
			if(!dObj.isEmpty()) {
				Row r = dObj.getFirstRow("LocaleDetails");
				String language = (String)r.get("LOCALE_LANGUAGE");
				String country = (String)r.get("LOCALE_COUNTRY");
				if(country != null && !country.equals("")) {
					locale = new Locale(language, country);
        		}
        		else {
        			locale = new Locale(language);
        		}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return locale;		
    }
    
    private boolean allowMobLocalLang(HttpServletRequest request) {
    	// True only for native app requests whose device locale is itself a supported locale:
    	// de_DE with a de/DE row passes, while de_AT, which maps to a different row, does not.
    	Locale locale = request.getLocale();
    	if(MobileUtil.isNativeApp(request)) {
			Locale supLocale = getSupportedLocale(locale);
			boolean isSupportedLocale = locale.equals(supLocale);
			return isSupportedLocale;
		}
    	return false;
    }
    
  //  Return -1 = Autodetect
    public Long getClientLocaleId(Long loginId,HttpServletRequest request) {
    	// Users other than login id 1 who are on autodetect inherit login id 1's id, which can
    	// itself be -1; a native app with a supported device locale keeps -1 so the device locale
    	// is used.
    	Long localeId = getUserLocaleId(loginId);
    	if(localeId == -1) {
    	    // Multilingual Feature ( User other than superadmin will show the auto detect option)
			if (!(loginId != null && loginId.longValue() == 1) && !allowMobLocalLang(request)) {
				localeId = getUserLocaleId(1L);
			}
    	}
    	return localeId;
    }
    
	//  Return -1 = Autodetect
     public Long getClientLocaleId(Long loginId) {
     	// Same fallback without the native-app check, for callers that have no request.
     	Long localeId = getUserLocaleId(loginId);
     	if(localeId == -1) {
     	    // Multilingual Feature ( User other than superadmin will show the auto detect option)
 			if (!(loginId != null && loginId.longValue() == 1)) {
 				localeId = getUserLocaleId(1L);
 			}
     	}
     	return localeId;
     }
    
    /**
	 * Returns java.util.Locale object. this method will check the supported locale.
	 *
	 * @param locale java.util.Locale,
	 * 		  locale for example en_US, de_DE.
	 *
	 * @return - If the locale supports the application in a specified language then,
	 * 			<br> it returns a supported java.util.Locale Object.
	 * 			<br> Otherwise default locale (BASE BUILD LANGUAGE) is returned.
	 */
    public Locale getSupportedLocale(Locale locale) {
		// If the query throws, the given locale is returned unchanged.
		try
		{
			Criteria crit = new Criteria(new Column("LocaleDetails", "LOCALE_LANGUAGE"), locale.getLanguage(), QueryConstants.EQUAL);
			// Only LocaleDetails rows with an id above 0 count as supported.
			crit = crit.and(new Criteria(new Column("LocaleDetails", "LOCALE_ID"), 0, QueryConstants.GREATER_THAN));
			DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);		
			if(!dObj.isEmpty()) {
				Row r = null;
				// Prefers the row for the same country; fr_CA with only an fr_FR row falls back to
				// the first fr row and returns fr_FR, and an unknown language returns the default
				// locale.
				if(!"".equals(locale.getCountry())) {
					r = dObj.getRow("LocaleDetails", new Criteria(Column.getColumn("LocaleDetails", "LOCALE_COUNTRY"), locale.getCountry(), QueryConstants.EQUAL, false));
				}
				if(r == null) {
					r = dObj.getFirstRow("LocaleDetails");
				}
				String language = (String)r.get("LOCALE_LANGUAGE");
				String country = (String)r.get("LOCALE_COUNTRY");
				if(country != null && !country.equals("")) {
					locale = new Locale(language, country);
        		}
        		else {
        			locale = new Locale(language);
        		}
			} else {
				locale = getDefaultLocale();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return locale;
	}
    
    public void setLocale(HttpServletRequest request, HttpServletResponse response) {
    	try {
    		HttpSession session = request.getSession();
    		Locale locale = (Locale)session.getAttribute("USER_LOCALE");
    		// Logged-in users have their locale computed once and cached in the session; anonymous
    		// requests recompute it each time and may set the adssplocale cookie.
    		if(locale == null) {
    			Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    			if (loginId == null) {
    				locale = ResourceBundleMgr.getInstance().getUserLocale(request, response);
    			} else{
    				locale = ResourceBundleMgr.getInstance().getClientLocale(loginId, request);
    				session.setAttribute("USER_LOCALE",locale);
    				JSONObject systemSettings = new JSONObject();
    				systemSettings.put("USER_LOCALE",locale);
    				session.setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
    			}
    		}
    		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    		LocalizationContext lContext = null;
    		// Pairs the bundle with the resolved locale, which can differ from the bundle's own
    		// getLocale after its file fallback.
    		lContext = new LocalizationContext(rb, locale);
    		// Config.set with a request stores the context in request scope, so JSTL fmt tags on
    		// this request read from this bundle.
    		Config.set(request, "javax.servlet.jsp.jstl.fmt.localizationContext", lContext);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public Locale getDefaultLocale() {
		// Used when the BASE_BUILD_LANGUAGE row is absent or its value has no _country part; the
		// table is queried on every call, with no caching.
		Locale locale = new Locale("en", "US");
        try {
			Criteria crit = new Criteria(new Column("SystemParams", "PARAM_NAME"), "BASE_BUILD_LANGUAGE", QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("SystemParams", crit);
			if(!dObj.isEmpty()) {
				Row r = dObj.getFirstRow("SystemParams");
				String localeStr = (String)r.get("PARAM_VALUE");
				String[] splits = localeStr.split("_");
				locale = new Locale(splits[0], splits[1]);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return locale;
    }
    
    public static boolean clearCache() {
    	try {
    		// If getInstance was never called, handler is null, the access throws, and false is
    		// returned.
    		ResourceBundleMgr instance = handler;
    		synchronized (instance.rbLocaleMap) {
    			instance.rbLocaleMap.clear();
    		}
			// Both maps and the JDK's bundle cache are emptied, so the next getBundle rereads the
			// properties files.
			instance.jsLocaleMap.clear();
    		ADSSPResourceBundle.clearCachedResults();
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    public static JSONArray getRTLLanguages() {
		JSONArray rtlLanguages = new JSONArray();
		try{
		// Collects the LOCALE_ID of every LocaleDetails row whose DIRECTION is rtl; a failed query
		// returns an empty array.
		Criteria crit = new Criteria(new Column("LocaleDetails", "DIRECTION"), "rtl", QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);	
		if(!dObj.isEmpty()) {
			Iterator it = dObj.getRows("LocaleDetails");			
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Long localeId = (Long)r.get("LOCALE_ID");
				rtlLanguages.put(localeId);
			}
		}
		 else{
			// No RTL language: add a placeholder id so the list is never empty
			rtlLanguages.put(-1);
		 }
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return rtlLanguages;
	}

}
