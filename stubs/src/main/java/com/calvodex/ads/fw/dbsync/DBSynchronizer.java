/* Stand-in for the maker's framework DBSynchronizer: pushes the shared events to the subscribed products. As this
   product shares no events (DBSyncModulesContainer), a run has nothing to send and is only logged. */
package com.calvodex.ads.fw.dbsync;

import java.util.logging.Logger;

public class DBSynchronizer
{
	public void synchronize()
	{
		Logger.getLogger(DBSynchronizer.class.getName()).info("Database sync: " + DBSyncModulesContainer.getExistingEvents().length() + " events to send");
	}
}
