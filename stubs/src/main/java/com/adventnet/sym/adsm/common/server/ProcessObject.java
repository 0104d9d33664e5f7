/* Stand-in for the maker's per-domain record of running directory operations (key -> action). */
package com.adventnet.sym.adsm.common.server;

import com.calvodex.adssp.server.domain.DomainOperations;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.LinkedHashMap;
import java.util.List;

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

	/**
	 * Runs a domain's add or update (the product's DomainOperations over the directory stand-in) in
	 * the background: all objects, or for an update with an actionList only the chosen ones (OU,
	 * Others: users, Computers, Group: groups and their members, Policy).
	 */
	public void startProcess(final Object key, final Long loginId, String action, Hashtable props)
	{
		set(key, action);
		final List chosen = props == null ? null : (List) props.get("actionList");
		new Thread("Domain " + action + " " + domainName)
		{
			public void run()
			{
				try
				{
					if(chosen == null || chosen.contains("OU"))
					{
						DomainOperations.addOUs(domainName, loginId, true);
					}
					if(chosen == null || chosen.contains("Others"))
					{
						DomainOperations.addUsers(domainName, loginId, true);
					}
					if(chosen == null || chosen.contains("Computers"))
					{
						DomainOperations.addComputers(domainName, loginId, true);
					}
					if(chosen == null || chosen.contains("Group"))
					{
						DomainOperations.addGroups(domainName, loginId, true);
					}
					if(chosen == null || chosen.contains("Policy"))
					{
						DomainOperations.addPolicies(domainName, loginId);
					}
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
