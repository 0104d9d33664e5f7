/* Stand-in for the maker's framework REST API error handler: maps an error code to its status
   properties (SEVERITY, STATUS_MESSAGE as a text key, ERROR_CODE); products extend it for their codes. */
package com.calvodex.ads.fw.api;

import java.util.Properties;

public class RestAPIErrorHandlerImpl
{
	public static final String API_NOT_FOUND = "00000006";

	public Properties getErrorProperties(String errorCode)
	{
		return getErrorProperties(errorCode, new Properties());
	}

	public Properties getErrorProperties(String errorCode, Properties params)
	{
		return getFormattedStatus("SEVERE", API_NOT_FOUND.equals(errorCode) ? "ads.restapi.error.api_not_found" : "ads.restapi.error.unknown_error", errorCode);
	}

	public Properties getFormattedStatus(String severity, String messageKey, String errorCode)
	{
		Properties status = new Properties();
		status.setProperty("SEVERITY", severity);
		status.setProperty("STATUS_MESSAGE", messageKey);
		status.setProperty("ERROR_CODE", errorCode == null ? "" : errorCode);
		return status;
	}
}
