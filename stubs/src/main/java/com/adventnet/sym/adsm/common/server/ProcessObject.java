/* Stand-in for the maker's per-domain record of running directory operations (key -> action). */
package com.adventnet.sym.adsm.common.server;

import com.calvodex.adssp.server.domain.DomainOperations;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.LinkedHashMap;

public class ProcessObject
{
	private String domainName;
	private LinkedHashMap<Object, Object> actions = new LinkedHashMap<Object, Object>();

	public ProcessObject(String domainName)
	{
		this.domainName = domainName;
	}

	public synchronized void set(Object key, Object action)
	{
		actions.put(key, action);
	}

	public synchronized void finished(Object key)
	{
		actions.remove(key);
	}

	public synchronized ArrayList getCurrentActions()
	{
		return new ArrayList(actions.values());
	}

	/** Runs a domain's add or update (the product's DomainOperations over the directory stand-in) in the background. */
	public void startProcess(final Object key, final Long loginId, String action, Hashtable props)
	{
		set(key, action);
		new Thread("Domain " + action + " " + domainName)
		{
			public void run()
			{
				try
				{
					DomainOperations.addOUs(domainName, loginId, true);
					DomainOperations.addUsers(domainName, loginId, true);
					DomainOperations.addComputers(domainName, loginId, true);
					DomainOperations.addGroups(domainName, loginId, true);
					DomainOperations.addGroupMembers(domainName, loginId, false);
					DomainOperations.addPolicies(domainName, loginId);
				}
				catch (Exception e)
				{
					Logger.getLogger(ProcessObject.class.getName()).log(Level.SEVERE, "Domain process failed: " + domainName, e);
				}
				finally
				{
					finished(key);
				}
			}
		}.start();
	}
}
