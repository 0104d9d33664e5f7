/* Stand-in for the maker's framework class JSONUtil: conversions between rows, requests, Properties and org.json values. */
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil
{
	/** The request parameters (first value of each) as a JSONObject. */
	public static JSONObject convertRequestToJSON(HttpServletRequest request)
	{
		JSONObject json = new JSONObject();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();)
		{
			String name = names.nextElement();
			json.put(name, request.getParameter(name));
		}
		return json;
	}

	/** The columns of the row with non-null values. */
	public static JSONObject rowToJSON(Row row)
	{
		JSONObject json = new JSONObject();
		for (String col : row.getColumns())
		{
			Object value = row.get(col);
			if (value != null)
			{
				json.put(col, value);
			}
		}
		return json;
	}

	/** The first row of the table in the data object as JSON; null when it holds none. */
	public static JSONObject getTableFirstRowAsJSON(DataObject dataObject, String tableName) throws Exception
	{
		if (dataObject == null || !dataObject.containsTable(tableName))
		{
			return null;
		}
		Row row = dataObject.getFirstRow(tableName);
		return row == null ? null : rowToJSON(row);
	}

	public static String[] getJSONKeys(JSONObject json)
	{
		return json.keySet().toArray(new String[0]);
	}

	public static String[] getStringArray(JSONArray array)
	{
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = String.valueOf(array.get(i));
		}
		return result;
	}

	public static boolean hasObject(JSONArray array, Object value)
	{
		for (int i = 0; i < array.length(); i++)
		{
			if (array.get(i).equals(value))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isJSONValid(String text)
	{
		try
		{
			new JSONObject(text);
			return true;
		}
		catch (JSONException | NullPointerException e)
		{
			try
			{
				new JSONArray(text);
				return true;
			}
			catch (JSONException | NullPointerException e2)
			{
				return false;
			}
		}
	}

	public static Properties getProperties(JSONObject json)
	{
		Properties props = new Properties();
		for (String key : json.keySet())
		{
			props.put(key, json.get(key));
		}
		return props;
	}

	public static JSONObject getJSONObject(Properties props)
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<Object, Object> e : props.entrySet())
		{
			json.put(String.valueOf(e.getKey()), e.getValue());
		}
		return json;
	}

	/** The values of the object as an array, ordered by their keys (numerically when the keys are numbers). */
	public static JSONArray sortJSONArray(JSONObject json)
	{
		List<String> keys = new ArrayList<>(json.keySet());
		keys.sort((a, b) -> a.matches("-?\\d+") && b.matches("-?\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
		JSONArray array = new JSONArray();
		for (String key : keys)
		{
			array.put(json.get(key));
		}
		return array;
	}

	/** Sorts the array of objects in place by the value of the key (numbers numerically; objects lacking it last). */
	public static JSONArray sortJSONArray(JSONArray array, String key, boolean ascending)
	{
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			items.add(array.get(i));
		}
		items.sort((x, y) -> {
			Object a = ((JSONObject) x).opt(key), b = ((JSONObject) y).opt(key);
			if (a == null || b == null)
			{
				return a == null ? (b == null ? 0 : 1) : -1;
			}
			int c = a instanceof Number && b instanceof Number ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : a.toString().compareTo(b.toString());
			return ascending ? c : -c;
		});
		for (int i = 0; i < items.size(); i++)
		{
			array.put(i, items.get(i));
		}
		return array;
	}
}
