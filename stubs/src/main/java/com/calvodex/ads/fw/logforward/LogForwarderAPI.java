/* Stand-in for the maker's framework class LogForwarderAPI: hands each audit log entry to every enabled forwarder profile, in the background. */
package com.calvodex.ads.fw.logforward;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogForwarderAPI
{
	private static final Logger LOGGER = Logger.getLogger(LogForwarderAPI.class.getName());
	private static final LogForwarderAPI INSTANCE = new LogForwarderAPI();
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "log-forwarder");
		t.setDaemon(true);
		return t;
	});

	public static LogForwarderAPI getInstance()
	{
		return INSTANCE;
	}

	static LogForwarder forwarder(String className) throws Exception
	{
		return (LogForwarder) Class.forName(className).getDeclaredConstructor().newInstance();
	}

	public void sendMessage(JSONObject log)
	{
		final String entry = log.toString();
		sender.submit(() -> {
			try
			{
				JSONArray profiles = LogForwardHandler.getInstance().getAllConfigs();
				for (int i = 0; i < profiles.length(); i++)
				{
					JSONObject profile = profiles.getJSONObject(i);
					if (profile.optBoolean("IS_ENABLED"))
					{
						try
						{
							forwarder(profile.getString("FORWARDER_CLASS")).send(profile, new JSONObject(entry));
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Could not forward the log to " + profile.optString("TYPE") + " " + profile.optString("HOST"), e);
						}
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Could not read the log forwarder profiles", e);
			}
		});
	}
}
