/* Stand-in for the maker's framework resource bundle (common package; the i18n package's bundle extends
   it): the texts of one properties file under
   <server.home>/resources, <base>_<lang>_<COUNTRY>.properties, else <base>_<lang>.properties, else the
   en_US file, with the customized texts of <base>_<locale>_ext.properties over them. A key the file lacks is asked of the fallback bundle; a key without text shows as itself. */
package com.calvodex.ads.fw.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSResourceBundle extends java.util.ResourceBundle
{
	private static final Logger LOGGER = Logger.getLogger(ADSResourceBundle.class.getName());
	private final Properties texts = new Properties();
	private final ADSResourceBundle fallback;
	private Locale locale = Locale.US;

	public ADSResourceBundle(String baseName, Locale locale, ADSResourceBundle fallback)
	{
		this.fallback = fallback;
		File dir = new File(System.getProperty("server.home", "."), "resources");
		Locale wanted = locale == null ? Locale.US : locale;
		for (Locale l : new Locale[] { wanted, new Locale(wanted.getLanguage()), Locale.US })
		{
			File file = new File(dir, baseName + "_" + l + ".properties");
			if (file.isFile())
			{
				try (InputStream in = new FileInputStream(file))
				{
					texts.load(in);
					this.locale = l;
				}
				catch (Exception e)
				{
					LOGGER.log(Level.WARNING, "Cannot read " + file, e);
				}
				break;
			}
		}
		File ext = new File(dir, baseName + "_" + wanted + "_ext.properties");
		if (ext.isFile())
		{
			try (InputStream in = new FileInputStream(ext))
			{
				texts.load(in);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot read " + ext, e);
			}
		}
	}

	@Override
	protected Object handleGetObject(String key)
	{
		String text = texts.getProperty(key);
		if ((text == null || text.isEmpty()) && fallback != null)
		{
			return fallback.getString(key);
		}
		return text == null || text.isEmpty() ? key : text;
	}

	@Override
	public Enumeration<String> getKeys()
	{
		Set<String> keys = new HashSet<>(texts.stringPropertyNames());
		if (fallback != null)
		{
			keys.addAll(fallback.keySet());
		}
		return Collections.enumeration(keys);
	}

	@Override
	public Locale getLocale()
	{
		return locale;
	}
}
