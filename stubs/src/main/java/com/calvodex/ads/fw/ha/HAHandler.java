/* Stand-in for the maker's framework HAHandler: the high-availability settings of a product (product parameter
   HA_SETTINGS of table ADSProductParams), the integrated products, and the service install and service credentials of
   the standby node. Installing a Windows service and changing its log-on account need the Windows service control, so
   this plain stand-in checks the request and keeps the service account in the product parameters. */
package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAHandler
{
	private static final Logger LOGGER = Logger.getLogger(HAHandler.class.getName());

	public static JSONObject getSettings(String productName) throws Exception
	{
		Long id = CommonUtil.getProductId(productName == null ? CommonUtil.getProductName() : productName);
		String value = id == null ? null : CommonUtil.getProductParamValue(id, "HA_SETTINGS");
		return value == null ? new JSONObject().put("STATUS", "false") : new JSONObject(value);
	}

	/** The names of the products this one is integrated with, and this product. */
	public static JSONArray getIntegratedProducts() throws Exception
	{
		JSONArray names = new JSONArray().put(CommonUtil.getProductName());
		JSONObject all = com.calvodex.ads.fw.util.jumpto.JumpToHandler.getProductSettingsWOP();
		for (String key : all.keySet())
		{
			String name = all.getJSONObject(key).optString("PRODUCT_NAME", null);
			if (name != null && !name.equalsIgnoreCase(CommonUtil.getProductName()) && CommonUtil.isProductIntegrated(name))
			{
				names.put(name);
			}
		}
		return names;
	}

	public static String getContextPathValue(HttpServletRequest request)
	{
		return request.getContextPath();
	}

	/** Stores the settings; with STATUS true the standby server must be named and differ from the master. */
	public static JSONObject saveSettings(JSONObject settings) throws Exception
	{
		JSONObject status = new JSONObject();
		if (settings == null)
		{
			return status.put("eSTATUS", "ads.common.text.update_failed");
		}
		if ("true".equalsIgnoreCase(settings.optString("STATUS")))
		{
			String slave = settings.optString("SLAVE_SERVER_NAME").trim();
			if (slave.isEmpty() || slave.equalsIgnoreCase(settings.optString("MASTER_SERVER_NAME")))
			{
				return status.put("eSTATUS", "ads.admin.ha.invalid_standby_server");
			}
		}
		JSONObject stored = new JSONObject(settings.toString());
		stored.remove("SLAVE_ADMIN_PASSWORD");
		stored.remove("MASTER_ADMIN_PASSWORD");
		Long id = CommonUtil.getProductId(settings.optString("HA_PRODUCT", CommonUtil.getProductName()));
		CommonUtil.setProductParamValue(id.toString(), "HA_SETTINGS", stored.toString());
		return status.put("sSTATUS", "ads.common.text.success_update");
	}

	public static boolean isHAEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(getSettings(CommonUtil.getProductName()).optString("STATUS"));
	}

	public static String getFilePath(String relativePath)
	{
		return System.getProperty("server.home", ".") + File.separator + relativePath;
	}

	/** Keeps the service account of the standby node (USER_NAME, DOMAIN_NAME; a password is required). */
	public static JSONObject updateServiceCredentials(JSONObject settings) throws Exception
	{
		JSONObject status = checkAccount(settings);
		if (status.has("eSTATUS"))
		{
			return status;
		}
		Long id = CommonUtil.getProductId(settings.optString("HA_PRODUCT", CommonUtil.getProductName()));
		CommonUtil.setProductParamValue(id.toString(), "HA_SERVICE_ACCOUNT", settings.getString("DOMAIN_NAME") + "\\" + settings.getString("USER_NAME"));
		return status.put("sSTATUS", "ads.common.text.success_update");
	}

	/** Service install on the standby server: plain stand-in, the request is checked and logged. */
	public static JSONObject installService(JSONObject settings) throws Exception
	{
		JSONObject status = checkAccount(settings);
		if (status.has("eSTATUS"))
		{
			return status;
		}
		LOGGER.info("Service install requested on " + settings.optString("SLAVE_SERVER_NAME") + " as " + settings.getString("DOMAIN_NAME") + "\\" + settings.getString("USER_NAME"));
		return updateServiceCredentials(settings);
	}

	private static JSONObject checkAccount(JSONObject settings)
	{
		JSONObject status = new JSONObject();
		if (settings.optString("USER_NAME").isEmpty() || settings.optString("DOMAIN_NAME").isEmpty() || settings.optString("PASSWORD").isEmpty())
		{
			status.put("eSTATUS", "ads.admin.ha.service_account_required");
		}
		return status;
	}
}
