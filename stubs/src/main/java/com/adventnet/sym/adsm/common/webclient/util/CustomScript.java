/* Stand-in for the maker's framework class CustomScript: plain stand-in; the custom scripts that run after
   a reset or unlock are Windows scripts, so the script is only logged, not run. */
package com.adventnet.sym.adsm.common.webclient.util;

import java.util.Hashtable;
import java.util.logging.Logger;

public class CustomScript
{
	private static final Logger LOGGER = Logger.getLogger(CustomScript.class.getName());

	public static void runCustomScript(String scriptCommand, Hashtable keyPairValue)
	{
		LOGGER.info("Custom script not run (no Windows host): " + scriptCommand);
	}
}
