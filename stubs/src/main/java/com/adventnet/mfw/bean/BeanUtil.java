/* Stand-in for the maker's bean lookup: the persistence beans (Persistence, PersistenceLite, PureCachedPersistence,
   DBSyncPersistence; all the one database persistence) and the task engine's Scheduler. */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceImpl;

public class BeanUtil
{
	public static Object lookup(String beanName) throws Exception
	{
		switch (beanName)
		{
			case "Persistence":
			case "PersistenceLite":
			case "PureCachedPersistence":
			case "DBSyncPersistence":
				return PersistenceImpl.getInstance();
			case "Scheduler":
				return com.adventnet.taskengine.Scheduler.getInstance();
			default:
				throw new Exception("No bean named " + beanName);
		}
	}
}
