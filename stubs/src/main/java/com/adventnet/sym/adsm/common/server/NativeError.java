/* Stand-in for the maker's native error collector: errors of a directory operation, kept per
 * object key (domain, DC, container, user, GUID) as ERROR_SEVERITY / ERROR_MESSAGE tables. */
package com.adventnet.sym.adsm.common.server;

import java.util.ArrayList;
import java.util.Hashtable;

public class NativeError
{
	private Hashtable<String, ArrayList<Hashtable>> errors = new Hashtable<String, ArrayList<Hashtable>>();

	public void addError(String key, String severity, String message)
	{
		Hashtable h = new Hashtable();
		h.put("ERROR_SEVERITY", severity);
		h.put("ERROR_MESSAGE", message);
		errors.computeIfAbsent(String.valueOf(key), k -> new ArrayList<Hashtable>()).add(h);
	}

	/** The first error of the key, or null. */
	public Hashtable getError(String key)
	{
		ArrayList<Hashtable> l = errors.get(String.valueOf(key));
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	public ArrayList getErrorList(String key)
	{
		ArrayList<Hashtable> l = errors.get(String.valueOf(key));
		return l == null ? new ArrayList() : new ArrayList(l);
	}

	public ArrayList getErrorMessage(String key)
	{
		ArrayList l = new ArrayList();
		for(Object h : getErrorList(key))
		{
			l.add(((Hashtable) h).get("ERROR_MESSAGE"));
		}
		return l;
	}

	/** SEVERE when any error of the key is severe, else the first severity, else null. */
	public String getSeverityLevel(String key)
	{
		String s = null;
		for(Object h : getErrorList(key))
		{
			String v = (String) ((Hashtable) h).get("ERROR_SEVERITY");
			if(s == null || "SEVERE".equals(v))
			{
				s = v;
			}
		}
		return s;
	}

	public boolean isEmpty()
	{
		return errors.isEmpty();
	}
}
