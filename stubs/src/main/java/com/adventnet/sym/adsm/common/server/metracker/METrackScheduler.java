/* Stand-in for the maker's framework class METrackScheduler: plain stand-in; the usage data goes to the
   maker's tracking server, which is remote, so uploading is only logged. */
package com.adventnet.sym.adsm.common.server.metracker;

import java.util.logging.Logger;

public class METrackScheduler
{
	private static final Logger LOGGER = Logger.getLogger(METrackScheduler.class.getName());

	public void uploadData()
	{
		LOGGER.info("Usage data not uploaded: no tracking server");
	}
}
