/* Stand-in for the maker's framework class JumpToHandler: the connection settings of the products integrated with this
   one (table ADSProductDetails, names in ADSProducts), keyed by product id, and a reachability test of a product. */
package com.calvodex.ads.fw.util.jumpto;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class JumpToHandler
{
	/** The settings of the named product ({} when none is stored; this product always has an entry). */
	public static JSONObject getProductSettings(String productName) throws Exception
	{
		return read(productName, null);
	}

	public static JSONObject getProductSettings(String productName, HttpServletRequest request, boolean unusedA, boolean unusedB) throws Exception
	{
		return read(productName, request);
	}

	/** The settings of every stored product and of this product. */
	public static JSONObject getProductSettingsWOP() throws Exception
	{
		return read(null, null);
	}

	public static JSONObject getProductSettingsWOP(HttpServletRequest request) throws Exception
	{
		return read(null, request);
	}

	private static JSONObject read(String productName, HttpServletRequest request) throws Exception
	{
		String own = CommonUtil.getProductName();
		Long ownId = CommonUtil.getProductId();
		JSONObject result = new JSONObject();
		String sql = "SELECT p.PRODUCT_ID, p.PRODUCT_NAME, d.HOST, d.PORT, d.CONTEXT, d.PROTOCOL, d.IS_INTEGRATED FROM ADSProductDetails d JOIN ADSProducts p ON p.PRODUCT_ID = d.PRODUCT_ID"
			+ (productName != null ? " WHERE LOWER(p.PRODUCT_NAME) = LOWER(?)" : "") + " ORDER BY p.PRODUCT_ID";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			if (productName != null)
			{
				ps.setString(1, productName);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					JSONObject s = entry(rs.getLong(1), rs.getString(2), own);
					s.put("HOST", rs.getString(3));
					s.put("PORT", Integer.valueOf(rs.getString(4).trim()));
					s.put("CONTEXT", rs.getString(5) == null ? "" : rs.getString(5));
					s.put("PROTOCOL", rs.getString(6));
					if (rs.getBoolean(7))
					{
						s.put("IS_INTEGRATED", "true");
					}
					s.put("URL", CommonUtil.constructURL(s).toString());
					result.put(String.valueOf(rs.getLong(1)), s);
				}
			}
		}
		if (ownId != null && (productName == null || own.equalsIgnoreCase(productName)))
		{
			JSONObject s = result.optJSONObject(ownId.toString());
			if (s == null)
			{
				s = entry(ownId, own, own);
				s.put("CONTEXT", "");
				JSONObject conn = new XMLHandler("server.xml").getConnectionDetails();
				boolean ssl = conn.getBoolean("IS_SSL_ENABLED");
				s.put("PROTOCOL", ssl ? "https" : "http");
				s.put("PORT", ssl ? conn.getInt("HTTPS_PORT") : conn.getInt("HTTP_PORT"));
				s.put("HOST", InetAddress.getLocalHost().getHostName());
				result.put(ownId.toString(), s);
			}
			if (request != null)
			{
				s.put("PROTOCOL", request.getScheme());
				s.put("HOST", request.getServerName());
				s.put("PORT", request.getServerPort());
				s.put("CONTEXT", request.getContextPath());
			}
			s.put("URL", CommonUtil.constructURL(s).toString());
		}
		return result;
	}

	private static JSONObject entry(long id, String name, String own)
	{
		JSONObject s = new JSONObject();
		s.put("PRODUCT_ID", String.valueOf(id));
		s.put("PRODUCT_NAME", name);
		s.put("IS_ENABLED", "true");
		s.put("IS_PRIMARY_PRODUCT", String.valueOf(name.equalsIgnoreCase(own)));
		return s;
	}

	/** Stores the settings (PRODUCT_ID, PROTOCOL, HOST, PORT, CONTEXT, INTEGRATED_PRODUCT_NAME) as an integrated product. */
	public static void addSettings(JSONObject settings) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("INSERT INTO ADSProductDetails (PRODUCT_ID, INTEGRATED_PRODUCT_NAME, HOST, PORT, CONTEXT, PROTOCOL, IS_INTEGRATED) VALUES (?, ?, ?, ?, ?, ?, true)"))
		{
			ps.setLong(1, settings.getLong("PRODUCT_ID"));
			ps.setString(2, settings.optString("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName()));
			ps.setString(3, settings.getString("HOST"));
			ps.setString(4, String.valueOf(settings.get("PORT")));
			ps.setString(5, settings.optString("CONTEXT", ""));
			ps.setString(6, settings.getString("PROTOCOL"));
			ps.executeUpdate();
		}
	}

	/** Replaces the stored settings of the product with these. */
	public static void updateSettings(JSONObject settings) throws Exception
	{
		delete(settings.getLong("PRODUCT_ID"));
		addSettings(settings);
	}

	public static void removeSettings(String productName) throws Exception
	{
		delete(CommonUtil.getProductId(productName));
	}

	private static void delete(Long productId) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = ?"))
		{
			ps.setObject(1, productId);
			ps.executeUpdate();
		}
	}

	/** True when the product's web server answers; throws "connect_refused" when it cannot be reached. */
	public static boolean testConnection(JSONObject settings, boolean unused) throws Exception
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(CommonUtil.constructURL(settings).toString()).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.getResponseCode();
			con.disconnect();
			return true;
		}
		catch (Exception e)
		{
			throw new Exception("connect_refused: " + e.getMessage(), e);
		}
	}
}
