/* Stand-in for the maker's framework TranslationHandler: searches the product's texts of a locale and changes or
   resets their customized values (files as TranslationUtil describes); keeps the last search results per locale. */
package com.calvodex.ads.fw.i18n.translation;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslationHandler
{
	private static final TranslationHandler INSTANCE = new TranslationHandler();
	public static HashMap<Long, HashMap<String, JSONObject>> resultMapping = new HashMap<>();
	public static int resultLength = 0;
	public static boolean isTimerDisabled = true;

	public static TranslationHandler getInstance()
	{
		return INSTANCE;
	}

	/** The texts whose key or text (customized or shipped) holds SEARCH_QUERY, case aside, keyed by PATH and KEY. */
	public JSONObject search(Locale locale, JSONObject requestDetails) throws Exception
	{
		String query = requestDetails.optString("SEARCH_QUERY").toLowerCase(Locale.ENGLISH);
		JSONObject found = new JSONObject();
		for (String path : TranslationUtil.bundlePaths())
		{
			Properties shipped = TranslationUtil.shipped(locale, path);
			Properties ext = TranslationUtil.load(TranslationUtil.extFile(locale, path));
			for (String key : shipped.stringPropertyNames())
			{
				String value = ext.getProperty(key, shipped.getProperty(key));
				if (key.toLowerCase(Locale.ENGLISH).contains(query) || value.toLowerCase(locale).contains(query))
				{
					found.put(path + ":" + key, new JSONObject().put("KEY", key).put("VALUE", value).put("PATH", path)
						.put("IS_MODIFIED", ext.containsKey(key)));
				}
			}
		}
		return found;
	}

	/** The found texts as a list ordered by PATH and KEY. */
	public JSONArray processResult(JSONObject result, JSONObject requestDetails)
	{
		JSONArray list = new JSONArray();
		for (String id : new TreeSet<>(result.keySet()))
		{
			list.put(result.get(id));
		}
		return list;
	}

	/** Customizes the text of KEY in PATH; false when the bundle has no such key or VALUE is empty. */
	public static boolean modifyProperty(JSONObject details, Locale locale) throws Exception
	{
		String key = details.optString("KEY");
		String value = details.optString("VALUE");
		String path = details.optString("PATH");
		if (value.trim().isEmpty() || TranslationUtil.getParentValueIfExist(locale, key, path) == null)
		{
			return false;
		}
		File file = TranslationUtil.extFile(locale, path);
		Properties ext = TranslationUtil.load(file);
		ext.setProperty(key, value);
		TranslationUtil.store(file, ext);
		resultMapping.clear();
		return true;
	}

	/** Customizes every text of the request's DATA.PROPERTIES ([{KEY, VALUE, PATH}]); nothing when one is refused. */
	public static boolean bulkModifyPropertyFile(HttpServletRequest request, Locale locale) throws Exception
	{
		JSONArray props = new JSONObject(request.getParameter("DATA")).optJSONArray("PROPERTIES");
		if (props == null || props.isEmpty())
		{
			return false;
		}
		for (int i = 0; i < props.length(); i++)
		{
			JSONObject p = props.getJSONObject(i);
			if (p.optString("VALUE").trim().isEmpty() || TranslationUtil.getParentValueIfExist(locale, p.optString("KEY"), p.optString("PATH")) == null)
			{
				return false;
			}
		}
		for (int i = 0; i < props.length(); i++)
		{
			modifyProperty(props.getJSONObject(i), locale);
		}
		return true;
	}

	/** Drops the customized text of the key (every customized text of the locale when key is null); false when there was none. */
	public static boolean reset(String key, String bPath, Long localeId, Locale locale) throws Exception
	{
		resultMapping.remove(localeId);
		boolean removed = false;
		for (String path : TranslationUtil.bundlePaths())
		{
			if (key != null && !path.equals(bPath == null || bPath.isEmpty() ? TranslationUtil.DEFAULT_PATH : bPath))
			{
				continue;
			}
			File file = TranslationUtil.extFile(locale, path);
			Properties ext = TranslationUtil.load(file);
			removed |= key == null ? !ext.isEmpty() : ext.remove(key) != null;
			if (key == null)
			{
				ext.clear();
			}
			TranslationUtil.store(file, ext);
		}
		return removed;
	}
}
