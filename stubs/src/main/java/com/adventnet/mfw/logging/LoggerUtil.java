/* Stand-in for the maker's framework class com.adventnet.mfw.logging.LoggerUtil: sets the level of a
   java.util.logging logger (and of its handlers when asked). */
package com.adventnet.mfw.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil
{
	public static void setLoggerLevel(String loggerName, Level level, boolean handlersToo)
	{
		Logger logger = Logger.getLogger(loggerName);
		logger.setLevel(level);
		if (handlersToo)
		{
			for (Handler h : logger.getHandlers())
			{
				h.setLevel(level);
			}
		}
	}
}
