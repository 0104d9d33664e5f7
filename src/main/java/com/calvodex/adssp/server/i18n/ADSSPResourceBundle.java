/*
 * Loads one locale's UI texts from a properties file in the server's resources/adssp folder and
 * serves them through the standard ResourceBundle lookup. The constructor picks the file once:
 * language plus country first, then language alone, then the manager's default locale. Any _ext
 * file is then laid over the loaded entries. Missing or empty values resolve to the key text
 * itself.
 */
package com.calvodex.adssp.server.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Bundle backed by one properties file under server.home/resources/adssp, with the customized texts
 * of its _ext file over it; the locale it reports can differ from the one requested.
 */
public class ADSSPResourceBundle extends ResourceBundle {

	/**
	 * Stays null when the chosen file can't be opened, so every lookup returns its key and getKeys
	 * is empty.
	 */
	private Properties resBund = null;
	/**
	 * Replaced by the default locale when neither candidate file exists, so getLocale reports the
	 * locale actually loaded rather than the one requested.
	 */
	private Locale locale = null;
	
	public ADSSPResourceBundle(Locale locale) {
		try {
			this.locale = locale;
			String location = System.getProperty("server.home") + File.separator + "resources" + File.separator + "adssp";
			String localeFile = getLocaleFile("ApplicationResources");
			
			File dir = new File(location);
			 
			 // Case-insensitive scan, so applicationresources_de_de.properties still matches; list
			 // gives null for a missing folder, which the check below treats as no match.
			 String[] filesList = dir.list( new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equalsIgnoreCase(localeFile);
				}
			});
			
			String resourceFileName = location + File.separator + localeFile;
			if(filesList != null && filesList.length != 0) {
				resourceFileName = location + File.separator + filesList[filesList.length -1];
			}else {
				// For example, de_DE with no matching file tries
				// ApplicationResources_de.properties.
				resourceFileName = location + File.separator + "ApplicationResources" + "_" +locale.getLanguage()+ ".properties";
			}
			File propFile = new File(resourceFileName);
			// Neither candidate exists, so getLocaleFile now builds the name from the default
			// locale, e.g. ApplicationResources_en_US.properties.
			if(!propFile.exists()) {
				this.locale = ResourceBundleMgr.getInstance().getDefaultLocale();
				resourceFileName = location + File.separator + getLocaleFile("ApplicationResources");
			}

			FileInputStream stream = new FileInputStream(resourceFileName);
			resBund = new Properties();	
			try {
				resBund.load(stream);
			} finally {
				stream.close();
			}
			// The texts customized by the admin (language customization) are kept beside it and read over the shipped ones.
			File extFile = new File(location, getLocaleFile("ApplicationResources").replace(".properties", "_ext.properties"));
			if(extFile.isFile()) {
				stream = new FileInputStream(extFile);
				try {
					resBund.load(stream);
				} finally {
					stream.close();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Never returns null, so getObject and getString show the key instead of throwing for an
	 * unknown key.
	 */
	@Override
    public Object handleGetObject(String key) {
        if (resBund == null) {
            return key;
        }
        // Return the key if value is empty
        if(resBund.get(key) == null || "".equals(resBund.get(key))) {
        	return key;
        }
        return resBund.get(key);
    }

    @Override
    public Enumeration getKeys() {
        if (resBund == null) {
            return Collections.emptyEnumeration();
        }
        return resBund.keys();
    }
    
    /**
     * Uses the bundle's current locale: de_DE gives ApplicationResources_de_DE.properties, a
     * language-only locale gives ApplicationResources_de.properties, and if the locale can't be
     * read the bare name comes back without an extension.
     */
    public String getLocaleFile(String fName) {
    	String file = fName;
    	try {
    		String language = locale.getLanguage();
    		String country = locale.getCountry();
    		
    		if(country != null && !country.equals("")) {
    			file = fName + "_" + language + "_" + country;
    		}
    		else {
    			file = fName + "_" + language;
    		}
    		file = file + ".properties";			
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return file;
    }
    
    @Override
	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Clears only the JDK's own ResourceBundle cache; the bundles held by ResourceBundleMgr are
	 * dropped in its clearCache.
	 */
	public static void clearCachedResults() {
		ResourceBundle.clearCache();
	}
}
