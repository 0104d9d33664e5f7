/* Stand-in for the maker's framework class MobileOneAuthHandler: plain stand-in; removing a device from
   the mobile push service needs that remote service, so it is only logged. */
package com.adventnet.sym.adsm.common.server.tfa;

import java.util.logging.Logger;

public class MobileOneAuthHandler
{
	private static final Logger LOGGER = Logger.getLogger(MobileOneAuthHandler.class.getName());

	public static void disenrollForPushNotification(String deviceUniqueId)
	{
		LOGGER.info("Device " + deviceUniqueId + " removed from push notification (no push service)");
	}
}
