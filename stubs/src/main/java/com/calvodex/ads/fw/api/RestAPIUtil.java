/* Stand-in for the maker's framework RestAPIUtil: plain HTTP calls to an integrated product. No
   registry of other products' APIs ships with this program, so no API id is known. */
package com.calvodex.ads.fw.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RestAPIUtil
{
	/** The id of the product's API of that name, or null when the API is not known. */
	public static Long getAPIId(Long productId, String apiName)
	{
		return null;
	}

	/** GETs the url (POSTs data when data is not empty) and gives the answer's body. */
	public static String getConnectionResult(String url, String data) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		if (data != null && !data.isEmpty())
		{
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream())
			{
				out.write(data.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream())
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null)
			{
				in.transferTo(body);
			}
			return body.toString(StandardCharsets.UTF_8);
		}
		finally
		{
			con.disconnect();
		}
	}
}
