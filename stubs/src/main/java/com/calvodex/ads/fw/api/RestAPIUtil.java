/* Stand-in for the maker's framework RestAPIUtil: plain HTTP calls to an integrated product. The APIs of an
   integrated product are resolved from its saved connection settings (table ADSProductDetails): a product with
   saved settings has them, at <its URL>/RestAPI/<API name>; a product without has none. */
package com.calvodex.ads.fw.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.util.CommonUtil;

public class RestAPIUtil
{
	/** The id of the product's API of that name (the product's id, as each product has one API root), or null when the product has no saved settings. */
	public static Long getAPIId(Long productId, String apiName) throws Exception
	{
		return getAPIUrl(productId, apiName) != null ? productId : null;
	}

	/** The endpoint of the product's API of that name, from the product's saved settings; null when there are none. */
	public static String getAPIUrl(Long productId, String apiName) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT PROTOCOL, HOST, PORT, CONTEXT FROM ADSProductDetails WHERE PRODUCT_ID = ? AND HOST IS NOT NULL"))
		{
			ps.setObject(1, productId);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? CommonUtil.constructURL(rs.getString(1), rs.getString(2), Integer.parseInt(rs.getString(3).trim()), rs.getString(4), "/RestAPI/" + apiName).toString() : null;
			}
		}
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
