/* Stand-in for the maker's framework CommonUtil: the persistence beans, the product's id and name (table ADSProducts),
   its parameters (table ADSProductParams), product details from conf/product.conf, URLs and writing servlet responses. */
package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
	public static final String PRODUCT_NAME = "Security";

	private static Persistence lookup(String bean)
	{
		try
		{
			return (Persistence) BeanUtil.lookup(bean);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "No persistence bean " + bean, e);
			return null;
		}
	}

	/** The Persistence bean; the DBSync one when the first flag is true. */
	public static Persistence getPersistence(boolean... flags)
	{
		return lookup(flags.length > 0 && flags[0] ? "DBSyncPersistence" : "Persistence");
	}

	public static Persistence getPersistenceLite()
	{
		return lookup("PersistenceLite");
	}

	public static Persistence getCachedPersistence()
	{
		return lookup("PureCachedPersistence");
	}

	public static RelationalAPI getRelationalApi()
	{
		return RelationalAPI.getInstance();
	}

	/** Writes the text to the response as JSON in UTF-8. */
	public static void setResponseJSON(HttpServletResponse response, String json)
	{
		write(response, "application/json;charset=UTF-8", json);
	}

	public static void setResponseText(HttpServletResponse response, String text)
	{
		write(response, "text/plain;charset=UTF-8", text);
	}

	/** A failed write (the client went away) is logged. */
	private static void write(HttpServletResponse response, String contentType, String text)
	{
		try
		{
			response.setContentType(contentType);
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(text == null ? "" : text);
			response.getWriter().flush();
		}
		catch (IOException e)
		{
			LOGGER.log(Level.FINE, "Cannot write the response", e);
		}
	}

	/** Product details read from conf/product.conf (product.version, product.build_number, ...). */
	public static Properties getProductDetails()
	{
		return com.calvodex.adssp.server.license.LicenseUtil.getProductDetails();
	}

	public static String getProductName()
	{
		return getProductDetails().getProperty("product.name", PRODUCT_NAME);
	}

	public static String getBuildNumber()
	{
		return getProductDetails().getProperty("product.build_number");
	}

	public static String getProductVerion()
	{
		return getProductDetails().getProperty("product.version");
	}

	/** Demo mode is set with the system property demo.mode=true. */
	public static boolean isDemo()
	{
		return Boolean.getBoolean("demo.mode");
	}

	public static Long getProductId()
	{
		return getProductId(getProductName());
	}

	/** The id of the named product in ADSProducts; a name not yet there is added. */
	public static synchronized Long getProductId(String productName)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			try (PreparedStatement ps = con.prepareStatement("SELECT PRODUCT_ID FROM ADSProducts WHERE PRODUCT_NAME = ?"))
			{
				ps.setString(1, productName);
				try (ResultSet rs = ps.executeQuery())
				{
					if (rs.next())
					{
						return rs.getLong(1);
					}
				}
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSProducts (PRODUCT_NAME) VALUES (?)", Statement.RETURN_GENERATED_KEYS))
			{
				ps.setString(1, productName);
				ps.executeUpdate();
				try (ResultSet rs = ps.getGeneratedKeys())
				{
					rs.next();
					return rs.getLong(1);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot get the id of " + productName, e);
			return null;
		}
	}

	/** True when ADSProductDetails holds an integrated row of the named product. */
	public static boolean isProductIntegrated(String productName)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), getProductId(productName), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), true, QueryConstants.EQUAL));
			return !getPersistence().get("ADSProductDetails", c).isEmpty();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the integration of " + productName, e);
			return false;
		}
	}

	public static String getProductParamValue(String paramName)
	{
		return getProductParamValue(getProductId(), paramName);
	}

	/** The value of a parameter of the product in ADSProductParams, or null. */
	public static String getProductParamValue(Long productId, String paramName)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT PARAM_VALUE FROM ADSProductParams WHERE PRODUCT_ID = ? AND PARAM_NAME = ?"))
		{
			ps.setObject(1, productId);
			ps.setString(2, paramName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the product parameter " + paramName, e);
			return null;
		}
	}

	public static synchronized void setProductParamValue(String productId, String paramName, String value)
	{
		removeProductParam(Long.valueOf(productId), paramName);
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)"))
		{
			ps.setLong(1, Long.parseLong(productId));
			ps.setString(2, paramName);
			ps.setString(3, value);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot save the product parameter " + paramName, e);
		}
	}

	public static void removeProductParam(Long productId, String paramName)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("DELETE FROM ADSProductParams WHERE PRODUCT_ID = ? AND PARAM_NAME = ?"))
		{
			ps.setObject(1, productId);
			ps.setString(2, paramName);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot remove the product parameter " + paramName, e);
		}
	}

	/** The AaaLogin row whose column equals the value, as Properties (NAME, DOMAINNAME, ...); empty when none. */
	public static Object getLoginProperties(Object value, String columnName)
	{
		Properties props = new Properties();
		try
		{
			DataObject dobj = getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", columnName), value, QueryConstants.EQUAL));
			if (!dobj.isEmpty())
			{
				Row row = dobj.getFirstRow("AaaLogin");
				for (String col : row.getColumns())
				{
					if (row.get(col) != null)
					{
						props.put(col, row.get(col));
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the login of " + columnName + "=" + value, e);
		}
		return props;
	}

	/** protocol://host:port followed by the context and the path. */
	public static StringBuilder constructURL(String protocol, String host, int port, String context, String path)
	{
		StringBuilder url = new StringBuilder(protocol).append("://").append(host).append(':').append(port);
		if (context != null)
		{
			url.append(context);
		}
		if (path != null)
		{
			url.append(path.startsWith("/") || path.isEmpty() ? "" : "/").append(path);
		}
		return url;
	}

	/** The URL of a product's settings (PROTOCOL, HOST, PORT and optional CONTEXT). */
	public static StringBuilder constructURL(JSONObject settings)
	{
		return constructURL(settings.getString("PROTOCOL"), settings.getString("HOST"), settings.getInt("PORT"), settings.optString("CONTEXT", ""), "");
	}
}
