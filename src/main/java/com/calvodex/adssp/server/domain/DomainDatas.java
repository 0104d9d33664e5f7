/*
 * Holds per-domain key/value data in two levels of tables, domain name to an inner table of keys
 * to values, shared through one lazily created instance.
 */
package com.calvodex.adssp.server.domain;

import java.util.Hashtable;

public class DomainDatas {

	private static volatile DomainDatas instance =	null;

	private Hashtable hash = null;
	
	public static DomainDatas getInstance()
	{
		if(instance ==	null)
		{
			synchronized(DomainDatas.class)
			{
				if(instance ==	null)
				{
					instance	=	new DomainDatas();
				}
			}
		}
		return instance;
	}
	
	public DomainDatas()
	{
		hash = new	Hashtable();
	}
	
	/**
	 * Synchronized so that two first writes for one domain cannot each create an inner table,
	 * which would lose one of the keys.
	 */
	public synchronized void setValue(String domainName,String key,Object value)
	{
		Hashtable values=(Hashtable) hash.get(domainName);
		if(values==null)
		{
			values=new Hashtable();
			hash.put(domainName,values);
		}
		values.put(key, value);
	}
	
	public Object getValue(String domainName,String key)
	{
		Hashtable values=(Hashtable)hash.get(domainName);
		if(values==null)
		{
			return null;
		}
		return values.get(key);
	}
}
