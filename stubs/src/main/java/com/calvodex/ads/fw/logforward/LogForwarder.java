/* Stand-in for the maker's log forwarding framework: what one forwarder type does with one log entry. */
package com.calvodex.ads.fw.logforward;

import org.json.JSONObject;

public interface LogForwarder
{
	/** Checks the destination of the profile (throws when it cannot be reached). */
	void validate(JSONObject profile) throws Exception;

	void send(JSONObject profile, JSONObject log) throws Exception;
}
