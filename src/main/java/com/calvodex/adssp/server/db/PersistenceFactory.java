/*
 * Hands out persistence beans looked up lazily, one per SSPPersistenceBean value. Each is fetched
 * from BeanUtil by the enum's bean name and then kept in a static field for every later call.
 * getPersistence picks the field that matches the enum, fills it under the class lock on first use
 * and returns it.
 */
package com.calvodex.adssp.server.db;

import com.adventnet.mfw.bean.BeanUtil;

public class PersistenceFactory 
{
	/**
	 * One cached bean per enum value; null means not yet looked up or the last lookup failed.
	 */
	private static Object persistence = null;
	private static Object dbSyncPersistence = null;
	private static Object persistenceLite = null;
	private static Object cachedPersistence = null;

	private static String persistenceBeanName = "Persistence";
	private static String dbSyncPersistenceBeanName = "DBSyncPersistence";
	private static String persistenceLiteBeanName = "PersistenceLite";
	private static String cachedPersistenceBeanName = "PureCachedPersistence";


	public enum SSPPersistenceBean {
		/**
		 * Each constant carries the BeanUtil name used for its lookup.
		 */
		Default(persistenceBeanName),
		DBSync(dbSyncPersistenceBeanName),
		Lite(persistenceLiteBeanName),
		Cached(cachedPersistenceBeanName);

		private String beanName;

		SSPPersistenceBean(String beanName) {
			this.beanName = beanName;
		}
		public String getBeanName() {
			return this.beanName;
		}	
	}
	
	public static Object getPersistence(SSPPersistenceBean persistenceType) 
	{	
		// A null type yields null rather than an exception.
		if(persistenceType == null) {
			return null;
		}
		if(persistenceType == SSPPersistenceBean.Default)
		{
			if (persistence == null) 
			{
				synchronized (PersistenceFactory.class) 
				{
					// Checked again inside the lock so that threads racing past the outer check do
					// a single lookup; a failed lookup leaves the field null, so the next call
					// tries again.
					if (persistence == null) 
						persistence = lookupPersistenceBean(persistenceType.getBeanName());	
				}
			}
			return persistence;
		}
		else if (persistenceType == SSPPersistenceBean.Lite)
		{
			if (persistenceLite == null) 
			{
				synchronized (PersistenceFactory.class) 
				{
					if (persistenceLite == null) 
						persistenceLite = lookupPersistenceBean(persistenceType.getBeanName());		
				}
			}
			return persistenceLite;
		}
		else if (persistenceType == SSPPersistenceBean.Cached) {
			if (cachedPersistence == null) {
				synchronized (PersistenceFactory.class) {
					if (cachedPersistence == null) {
						cachedPersistence = lookupPersistenceBean(persistenceType.getBeanName());
					}
				}
			}
			return cachedPersistence;
		}
		else if (persistenceType == SSPPersistenceBean.DBSync) {
			if (dbSyncPersistence == null) {
				synchronized (PersistenceFactory.class) {
					if (dbSyncPersistence == null) {
						dbSyncPersistence = lookupPersistenceBean(persistenceType.getBeanName());
					}
				}
			}
			return dbSyncPersistence;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns null when BeanUtil.lookup throws, after printing the stack trace, so callers of
	 * getPersistence get null instead of an exception.
	 */
	private static Object lookupPersistenceBean(String beanName) 
	{
		Object persistenceBean = null;
		try 
		{
			persistenceBean = BeanUtil.lookup(beanName);	
		}
		catch (Exception exception) 
		{
			exception.printStackTrace();
		}
		return persistenceBean;
	}
}
