/* Stand-in for the maker's framework TranslationUtil: the text files of the language customization. A bundle PATH
   (default adssp/ApplicationResources) names <server.home>/resources/<PATH>_<locale>.properties (else the language's,
   else the en_US file); the customized texts of a locale are kept beside it in <PATH>_<locale>_ext.properties, which
   the text bundles read over the shipped texts. */
package com.calvodex.ads.fw.i18n.translation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslationUtil
{
	public static final String DEFAULT_PATH = "adssp/ApplicationResources";

	static File resources()
	{
		return new File(System.getProperty("server.home", "."), "resources");
	}

	/** The bundle paths that have a shipped text file. */
	static List<String> bundlePaths()
	{
		List<String> paths = new ArrayList<>();
		File[] dirs = resources().listFiles(File::isDirectory);
		for (File dir : dirs == null ? new File[0] : dirs)
		{
			if (new File(dir, "ApplicationResources_en_US.properties").isFile())
			{
				paths.add(dir.getName() + "/ApplicationResources");
			}
		}
		return paths;
	}

	static Properties shipped(Locale locale, String bPath) throws Exception
	{
		String path = bPath == null || bPath.isEmpty() ? DEFAULT_PATH : bPath;
		for (Locale l : new Locale[] { locale, new Locale(locale.getLanguage()), Locale.US })
		{
			File file = new File(resources(), path + "_" + l + ".properties");
			if (file.isFile())
			{
				return load(file);
			}
		}
		return new Properties();
	}

	static File extFile(Locale locale, String bPath)
	{
		return new File(resources(), (bPath == null || bPath.isEmpty() ? DEFAULT_PATH : bPath) + "_" + locale + "_ext.properties");
	}

	static Properties load(File file) throws Exception
	{
		Properties props = new Properties();
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
		}
		return props;
	}

	static void store(File file, Properties props) throws Exception
	{
		if (props.isEmpty())
		{
			file.delete();
			return;
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			props.store(out, null);
		}
	}

	/** The RANGE entries (default 25) from START_INDEX (default 0) on. */
	public static JSONArray getPagination(JSONObject requestDetails, JSONArray result)
	{
		int start = requestDetails.optInt("START_INDEX", 0);
		int end = Math.min(result.length(), start + requestDetails.optInt("RANGE", 25));
		JSONArray page = new JSONArray();
		for (int i = Math.max(start, 0); i < end; i++)
		{
			page.put(result.get(i));
		}
		return page;
	}

	public static int getModifiedCount(Locale locale) throws Exception
	{
		return loadCustomerExtResourceFile(locale).length();
	}

	/** Every customized text of the locale: KEY, VALUE and PATH. */
	public static JSONArray loadCustomerExtResourceFile(Locale locale) throws Exception
	{
		JSONArray result = new JSONArray();
		for (String path : bundlePaths())
		{
			Properties ext = load(extFile(locale, path));
			for (String key : new java.util.TreeSet<>(ext.stringPropertyNames()))
			{
				result.put(new JSONObject().put("KEY", key).put("VALUE", ext.getProperty(key)).put("PATH", path));
			}
		}
		return result;
	}

	/** The shipped text of the key, or null when the bundle has none. */
	public static String getParentValueIfExist(Locale locale, String key, String bPath)
	{
		try
		{
			return shipped(locale, bPath).getProperty(key);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
