/* Stand-in for the maker's framework class ObjectFactory: builds the product's implementation objects, named by key
   in conf/implclasses.json ({"KEY": "class name"}); one object per key. */
package com.calvodex.ads.fw.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectFactory
{
	private static final Logger LOGGER = Logger.getLogger(ObjectFactory.class.getName());
	private static final Map<String, Object> IMPLS = new ConcurrentHashMap<>();
	private final JSONObject classes;

	protected ObjectFactory() throws Exception
	{
		File file = new File(System.getProperty("server.home", ".."), "conf" + File.separator + "implclasses.json");
		classes = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** The object of the class named by the key; throws when the key is not configured or the class fails. */
	protected Object getImplClassObj(String key) throws JSONException
	{
		String className = classes.getString(key);
		return IMPLS.computeIfAbsent(key, k -> {
			try
			{
				return Class.forName(className).getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e)
			{
				throw new JSONException("Cannot build " + className + " for " + key, e);
			}
		});
	}

	/** As getImplClassObj, but null (logged) when it fails. */
	protected Object getImpl(String key)
	{
		try
		{
			return getImplClassObj(key);
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.WARNING, "No implementation for " + key, e);
			return null;
		}
	}
}
