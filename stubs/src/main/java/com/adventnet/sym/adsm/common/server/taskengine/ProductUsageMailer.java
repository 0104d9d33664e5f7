/* Stand-in for the maker's framework class ProductUsageMailer: whether a product-usage reminder is due,
   at most once in the given days (last time kept as a product parameter). */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductUsageMailer
{
	private static final Logger LOGGER = Logger.getLogger(ProductUsageMailer.class.getName());

	public static synchronized boolean isNotifyAllowed(String notifyKey, int days)
	{
		try
		{
			String key = "LAST_NOTIFIED_" + notifyKey;
			String last = ADSSPPersUtil.getSyMParameter(key);
			long now = System.currentTimeMillis();
			if (last == null || last.length() == 0 || now - Long.parseLong(last) >= TimeUnit.DAYS.toMillis(days))
			{
				ADSSPPersUtil.updateSyMParameter(key, String.valueOf(now));
				return true;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "isNotifyAllowed", e);
		}
		return false;
	}
}
