/* Stand-in for the maker's framework class SSLErrorHandler: the message key of an SSL tool error code. */
package com.calvodex.ads.fw.ssl;

import org.json.JSONObject;

public class SSLErrorHandler
{
	public static JSONObject getErrorObject(String errorCode)
	{
		String key;
		switch (errorCode == null ? "" : errorCode)
		{
			case "00006006":
				key = "ads.ssl_tool.message.invalid_certificate";
				break;
			case "00006019":
				key = "ads.ssl_tool.message.invalid_file_name";
				break;
			case "00006030":
				key = "ads.ssl_tool.message.file_not_found";
				break;
			default:
				key = "ads.ssl_tool.message.applyCertificate.failed";
		}
		return new JSONObject().put("ERROR_CODE", errorCode).put("STATUS_MESSAGE", key);
	}
}
