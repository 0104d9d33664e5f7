/*
 * Looks up resource bundles for the default locale, a user's locale or an explicit locale; the
 * first two resolve a locale through the adapter from the factory and then call the locale
 * overload. Every overload logs any failure and returns null instead of throwing.
 */
package com.calvodex.idmf.fw.i18n;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.idmf.fw.api.IDMAPIFactory;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDMI18NHandler {
    private static final Logger LOGGER = Logger.getLogger("IDMFLogger");

    public static ADSResourceBundle getADSResourceBundle() {
        ADSResourceBundle rb = null;
        try {
            // A null factory instance or adapter raises an exception that the catch turns into a
            // null result.
            Locale defaultLocale=IDMAPIFactory.getInstance().getI18NAdapter().getDefaultLocale();
            rb=getADSResourceBundle(defaultLocale);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting ADS Resource bundle :: " + e.getMessage(), e);
        }
        return rb;
    }

    public static ADSResourceBundle getADSResourceBundle(Long userId) {
        ADSResourceBundle rb = null;
        try {
        	// The adapter maps the user id to a locale, which is passed unchanged to the locale
        	// overload.
        	Locale userLocale=IDMAPIFactory.getInstance().getI18NAdapter().getUserLocale(userId);
            rb=getADSResourceBundle(userLocale);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting ADS Resource bundle :: " + e.getMessage(), e);
        }
        return rb;
    }
    
    public static ADSResourceBundle getADSResourceBundle(Locale locale) {
        ADSResourceBundle rb = null;
        try {
        	 rb = I18N.getInstance().getBundle(locale);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting ADS Resource bundle :: " + e.getMessage(), e);
        }
        return rb;
    }
}
