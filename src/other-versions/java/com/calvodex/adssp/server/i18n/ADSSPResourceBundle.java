package com.calvodex.adssp.server.i18n;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A ResourceBundle inorder to get the values according to the locale from the bundle
 *   <b>resources/adssp</b> directory under the server home.
 * @see ResourceBundle 
 */
public class ADSSPResourceBundle extends ResourceBundle{
	private ResourceBundle rb;
	private Locale locale = null;
	/**
	 * Constructor to create the ADSSPResourceBundle for the basename and locale.
	 * @param baseName
	 * 	baseName name of the resource file
	 * @param locale
	 *  locale of the bundle to be loaded.
	 */
	public ADSSPResourceBundle(String baseName, Locale locale)
	{
		// No parent here, so a missing key resolves to the key itself.
		getResourceBundle(baseName,locale);
	}
	
	/**
	 * Constructor to create the ADSSPResourceBundle for the basename and locale.
	 * @param baseName
	 * 	baseName name of the resource file
	 * @param locale
	 *  locale of the bundle to be loaded.
	 * @param parentRb
	 * 	parent resource which is used to look up for keys if any keys are unavailable 
	 * in the main bundle. 
	 */
	public ADSSPResourceBundle(String baseName, Locale locale, ResourceBundle parentRb)
	{
		try
		{
			super.setParent(parentRb);
			getResourceBundle(baseName,locale);
		}
		catch(Exception e)
		{
			// On failure rb stays null, and every lookup returns the trimmed key.
			e.printStackTrace();
		}
	}
	
	/**
	 * It constructs bundle for the locale and baseName
	 * @param baseName
	 * 	baseName name of the resource file
	 * @param locale
	 *  locale of the bundle to be loaded.
	 */
	public void getResourceBundle(String baseName,Locale locale){
		try{
			File propFile = null;
			// Must be set first, because getLocaleFile reads it.
			this.locale=locale;
			String location = System.getProperty("server.home")+ File.separator + "resources"+ File.separator + "adssp";
			String localeFile = getLocaleFile("ApplicationResources");
			File dir = new File(location);
			// Case-insensitive match, so ApplicationResources_en_us.properties is found for en_US.
			// If several match, the last listed wins.
			String[] filesList = dir.list(new FilenameFilter()
	    	{
	            public boolean accept(File dir, String name)
	            {
	                return name.equalsIgnoreCase(localeFile);
	            }
	    	});
			String resourceFileName=location + File.separator + localeFile;
			if(filesList == null || filesList.length == 0){
				// Falls back to the language only, e.g. fr_CA gives
				// ApplicationResources_fr.properties.
				resourceFileName=location + File.separator + "ApplicationResources_" + locale.getLanguage() + ".properties";
			}else{
				resourceFileName = location+ File.separator + filesList[filesList.length-1];	
			}
			propFile=new File(resourceFileName);
			if(!propFile.exists()) {
				// If no file is found, this.locale switches to the server default. The load below
				// still uses the locale parameter.
				this.locale=ResourceBundleMgr.getInstance().getDefaultLocale();
				resourceFileName=location + File.separator + getLocaleFile("ApplicationResources");
			}
			 // The bundle is loaded by baseName from the classpath. If that fails, Locale.US is
			 // retried.
			 try{
			 	rb=getBundle(baseName,locale);
			 }catch(Exception ex){
			 	rb=getBundle(baseName,Locale.US);
			 }
		    }
		    catch(Exception e){
		    	e.printStackTrace();
		}
	}
	
	/**
	 * Gets the value for the input key
	 * @param key
	 * 	key whose corresponding value is needed
	 * @return
	 *  gets the value corresponding for the passed key.
	 *  if no value is available for the key, then method will return the key value itself 
	 *  back to the callee.
	 */
	public Object handleGetObject(String key)
	{
		// Lookup order is the loaded bundle, then the parent, then the trimmed key. Because this
		// never returns null, the parent chain of ResourceBundle is not reached.
		if(rb == null){
			return key.trim();
		}
		try
		{
			String value = rb.getString(key);
			return value;
		}
		catch(MissingResourceException e)
		{
			if(parent==null){
				return key.trim();
			}else{
				try
				{
					String value = parent.getString(key);
					return value;
				}
				catch(MissingResourceException ex)
				{
					return key.trim();
				}
			}
		}
	}
	
	/**
	 * Gets the keys of the parent bundle if one is set, otherwise those of the loaded bundle.
	 * @return
	 *  returns enumeration of the keys.
	 */
	public Enumeration getKeys(){
		Enumeration<String> keys;
		// With a parent, only the parent's keys are listed. Keys present only in the loaded bundle
		// are omitted.
		if(parent != null)
		{
			ArrayList<String> parentKeys = Collections.list(parent.getKeys());
			keys = Collections.enumeration(parentKeys);
		}
		else{
			keys = rb.getKeys();
		}
		return keys;
	}
	
	/**
	 * Method to get the locale specific file.
	 * @param fName
	 * 	name of the locale specific file
	 * @return
	 *  name of the file
	 */
	public String getLocaleFile(String fName){
		String file=fName;
		try{
			String language=locale.getLanguage();
			String country=locale.getCountry();
			// E.g. fr_CA gives ApplicationResources_fr_CA.properties. An empty country gives
			// ApplicationResources_fr.properties.
			if(country == null || country.equals("")){
				file=(fName+"_"+language);		
			}else{
				file=(fName+"_"+language+"_"+country);
			}
			file=file+".properties";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return file;
	}
	
	public Locale getLocale(){
		// This is the loaded bundle's locale, which may differ from the requested one after a
		// fallback.
		return rb.getLocale();
	}
	/**
	 * Gets the value of the key from the parent bundle only.
	 * Returns null if there is no parent bundle or the lookup fails.
	 * @param key
	 * 	key whose corresponding value is needed
	 */
	public String getParentValue(String key){
		if(parent != null){
			try{
				String pValue = parent.getString(key);
				return pValue;
			}catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Method to clear the cached resources.
	 */
	public static void clearCachedResults(){
		// Clears the JVM-wide ResourceBundle cache, so later getBundle calls reread the property
		// files.
		ResourceBundle.clearCache();
	}
}
