/* Stand-in for the maker's log forwarding framework: what one forwarder type does with one log entry. */
package com.calvodex.ads.fw.logforward;

import org.json.JSONObject;

public interface LogForwarder
{
	/** Checks the destination of the profile (throws when it cannot be reached): here, that its host resolves. */
	default void validate(JSONObject profile) throws Exception
	{
		try
		{
			java.net.InetAddress.getByName(profile.getString("HOST"));
		}
		catch (java.net.UnknownHostException e)
		{
			throw new Exception("HostNotFoundException: " + profile.getString("HOST"), e);
		}
	}

	void send(JSONObject profile, JSONObject log) throws Exception;
}
