/*
 * Holds admin-side connection settings: proxy settings from the ADSProxySettings table, a
 * browser-launch flag in a client properties file, the service's start-on-boot choice kept in step
 * between the native service and a stored parameter, and linked products' host details.
 * addProductDetails checks a product's protocol, host, port and context before saving them through
 * JumpToHandler. For the service-desk product it runs testSDPConnection, which calls callSDPAPI;
 * for other products it checks a version endpoint. callSDPAPI reports results as STATUS and
 * MESSAGE properties rather than throwing. The class also stores the concurrent-login flag and
 * marks every session row closed.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.StartupUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConnectionHandler {

	private static Logger logger = Logger.getLogger(ConnectionHandler.class.getName());

	/**
	 * Column names copied from the ADSProxySettings row into the JSON that getProxySettings
	 * returns.
	 */
	private static final String[] PROXY_PARAMS = { "SERVER_NAME", "PORT", "USER_NAME", "PASSWORD"};

	/**
	 * Keys shared by the Properties and JSON objects passed between getAddOnRow, addProductDetails
	 * and callSDPAPI.
	 */
	public static final String HOST = "HOST";
	public static final String PORT = "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String CONTEXT = "CONTEXT";
	public static final String PRODUCT_NAME = "PRODUCT_NAME";

	/**
	 * Returns an empty JSON object when the table has no row or the read fails, so callers cannot
	 * tell those two cases apart.
	 */
	public static JSONObject getProxySettings() {
		JSONObject json = new JSONObject();
		try {
			DataObject obj = CommonUtil.getPersistence().get("ADSProxySettings", (Criteria) null);
			if (!obj.isEmpty()) {
				Row r = obj.getRow("ADSProxySettings");
				for (String key : PROXY_PARAMS) {
					// A null column becomes "" so every key in PROXY_PARAMS is present whenever a
					// row exists.
					String rowValue = (String) r.get(key);
					json.put(key, ((rowValue != null) ? rowValue : ""));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting proxy details from DB");
		}
		return json;
	}

	/**
	 * getBoolean throws if IS_ENABLED is missing. A throw from testConnection stops the call
	 * before setProxySettings runs, so an enabled proxy is saved only after its test returns
	 * normally.
	 */
	public static void updateProxySettings(JSONObject proxySettings) throws Exception {
		if (proxySettings.getBoolean("IS_ENABLED")) {
			ProxyHandler.testConnection(proxySettings);
		}
		ProxyHandler.setProxySettings(proxySettings);
	}

	/**
	 * Returns true unless the property is exactly "false" in any letter case, so an absent key
	 * means the browser client launches.
	 */
	public static Boolean getDefaultClientSettings() {
		Properties props = StartupUtil.getProperties("../conf/client_params.conf");
		String launchBrowser = props.getProperty("LAUNCH_BROWSER_CLIENT");
		return ((launchBrowser == null) || !launchBrowser.equalsIgnoreCase("false"));
	}

	public static void setDefaultClientSettings(Boolean launchDefaultBrowser) {
		Properties props = new Properties();
		props.setProperty("LAUNCH_BROWSER_CLIENT", launchDefaultBrowser.toString());
		StartupUtil.storeProperties(props, "../conf/client_params.conf");
	}

	/**
	 * Gives precedence to the native service startup type, then the stored parameter, then true.
	 * Example: native "Manual" with stored "true" gives "false", and the stored value is rewritten
	 * to "false".
	 */
	public static Boolean isStartServerOnBootup() throws Exception {
		String startServerOnBootup = null;
		try {
			try {
				String startupType = ADHandler.getServiceStartupType("ADSelfServicePlus");
				logger.log(Level.INFO,
						"Service startup type retrieved using native call is: " + startupType);
				// Any result other than "Manual", including null, counts as starting on boot.
				// startServerOnBootup stays null only when the native call throws.
				startServerOnBootup = ((startupType != null) && startupType.equalsIgnoreCase("Manual")) ? "false"
						: "true";
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						"Caught exception while getting service startup type from the native.", ex);
			}
			String startUpTypeFromDB = ADSMPersUtil.getSyMParameter("START_SERVER_ON_BOOTUP");

			if ((startServerOnBootup == null) && (startUpTypeFromDB != null)) {
				startServerOnBootup = startUpTypeFromDB;
			}
			if (startServerOnBootup == null) {
				startServerOnBootup = "true";
			}
			// Writes the parameter only when it is absent or differs, ignoring case, from the
			// value being returned.
			if ((startUpTypeFromDB == null) || !startUpTypeFromDB.equalsIgnoreCase(startServerOnBootup)) {
				ADSMPersUtil.updateSyMParameter("START_SERVER_ON_BOOTUP", startServerOnBootup);
			}
		} catch (Exception ex) {
			throw ex;
		}
		return Boolean.parseBoolean(startServerOnBootup);
	}

	public static void setServerStartOnBoot(boolean startOnBoot) throws Exception {
		String startupType = startOnBoot ? "Automatic" : "Manual";
		logger.log(Level.INFO, "Going to change the startup type of service: ADSelfServicePlus to: "
				+ startupType);
		// The native change runs first; if it throws, the stored parameter is left unchanged.
		ADHandler.setServiceStartupType("ADSelfServicePlus", startOnBoot);
		ADSMPersUtil.updateSyMParameter("START_SERVER_ON_BOOTUP", String.valueOf(startOnBoot));
	}

	/**
	 * Scans every entry of the product's settings and keeps the last one that has IS_INTEGRATED.
	 * Returns null if none match or any lookup fails. PORT is stored as an Integer, which
	 * addProductDetails reads back with a cast.
	 */
	public static Properties getAddOnRow(String productName) {
		Properties p = null;
		try {
			JSONObject integratedProducts = JumpToHandler.getProductSettings(productName);
			Iterator it = integratedProducts.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);
				if (settings.has("IS_INTEGRATED")) {
					p = new Properties();
					p.put("HOST", settings.getString("HOST"));
					p.put("PORT", settings.getInt("PORT"));
					p.put("PROTOCOL", settings.getString(PROTOCOL));
					p.put("productName", settings.getString(PRODUCT_NAME));
					p.put("CONTEXT", settings.getString(CONTEXT));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * Returns true only after a product's settings pass their check and are saved; other failures
	 * return false. Exceptions whose message contains key_not_found or access_denied are rethrown
	 * with that message, and connect_refused is turned into a message key. The API-key keys thrown
	 * by testSDPConnection contain those substrings, so they reach the caller.
	 */
	public static boolean addProductDetails(String productName, Properties prop) throws Exception {
		boolean status = false;
		try {
			// An unknown or null product name leaves productId null, and the method returns false
			// without contacting anything.
			Long productId = (productName != null) ? CommonUtil.getProductId(productName) : null;

			if (productId != null) {
				JSONObject productSettings = new JSONObject();
				productSettings.put("PRODUCT_ID", productId);
				// The protocol is stored in lower case, so the version URL built below starts
				// with, for example, "http".
				productSettings.put(PROTOCOL, prop.getProperty(PROTOCOL).toLowerCase());
				productSettings.put(HOST, prop.getProperty(HOST));
				productSettings.put(PORT, (Integer) prop.get(PORT));
				if (prop.get(CONTEXT) != null) {
					productSettings.put(CONTEXT, prop.get(CONTEXT));
				}
				productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
				// IS_ACCESS_URL must hold a Boolean if present; when it is true, the
				// version-endpoint check is skipped.
				Boolean isAccessUrl = (Boolean) ((prop.containsKey("IS_ACCESS_URL")) ? prop
						.get("IS_ACCESS_URL") : false);

				// The product's own name skips JumpToHandler.testConnection; every other product
				// must pass it first.
				if (("CalvoDex ADSelfService Plus".equalsIgnoreCase(productName))
						|| JumpToHandler.testConnection(productSettings, false)) {
					if (productName.equalsIgnoreCase("CalvoDex ServiceDesk Plus")) {// For SDP
						// An empty technician key skips the API test, so the settings are saved
						// without checking the key.
						if (!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("")) { // Does'Nt Need To Validate When They Are Cleared
							if (!testSDPConnection(productSettings, prop.getProperty("TECHNICIAN_KEY"))) {
								status = false;
							} else {
								// Existing settings are removed before the new ones are added, so
								// the product keeps one settings entry.
								JumpToHandler.removeSettings(productName);
								JumpToHandler.addSettings(productSettings);

								if (!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("")) {
									CommonUtil.setProductParamValue(productId.toString(), "TECHNICIAN_KEY",
											prop.getProperty("TECHNICIAN_KEY"));
								}
								status = true;
							}
						} else {
							JumpToHandler.removeSettings(productName);
							JumpToHandler.addSettings(productSettings);

							if (!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("")) {
								CommonUtil.setProductParamValue(productId.toString(), "TECHNICIAN_KEY",
										prop.getProperty("TECHNICIAN_KEY"));
							}
							status = true;
						}
					} else {
						JSONObject versionDetails = new JSONObject();
						try {
							if (!isAccessUrl) {
								StringBuilder url = new StringBuilder(productSettings.getString(PROTOCOL))
										.append("://").append(productSettings.getString(HOST)).append(":")
										.append(productSettings.get(PORT))
										.append(productSettings.optString(CONTEXT) + "/servlet/GetProductVersion");
								versionDetails = new JSONObject(RestAPIUtil.getConnectionResult(url.toString(), ""));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// If the version request failed, versionDetails stays empty and status
						// stays false. Otherwise the reported PRODUCT_NAME must equal productName,
						// ignoring case.
						if ((isAccessUrl) || ((versionDetails.has(PRODUCT_NAME)) && (versionDetails.getString("PRODUCT_NAME"))
								.equalsIgnoreCase(productName))) {
							JumpToHandler.updateSettings(productSettings);
							// The QR for settings configuration is generated again after every
							// successful update on this path.
							AccessURLHandler.generateQrForSettingsConfiguration();
							status = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (String.valueOf(e.getMessage()).toLowerCase().contains("key_not_found")) {
				throw new Exception(e.getMessage());
			} else if (String.valueOf(e.getMessage()).toLowerCase().contains("access_denied")) {
				throw new Exception(e.getMessage());
			} else if (String.valueOf(e.getMessage()).toLowerCase().contains("connect_refused")) {
				throw new Exception("adssp.admin.connection.conenction_refused");
			}
		}
		return status;
	}

	/**
	 * Checks a technician key by asking the service desk for one request. A non-success result
	 * from the API is thrown with the server's text, which the catch turns into a message key when
	 * it matches a known authentication or permission failure; any other failure returns false.
	 */
	public static boolean testSDPConnection(JSONObject productSettings, String technicianKey) throws Exception {
		try {
			Properties prop = new Properties();
			String url = CommonUtil.constructURL(productSettings).toString();
			prop.setProperty("URLSTRING", url);
			prop.setProperty("TECHNICIAN_KEY", technicianKey);
			prop.setProperty("OPERATION_NAME", "GET_REQUESTS");
			// Requests a single record (from 0, limit 1) of All_Requests, enough to prove the key
			// can read requests.
			prop.setProperty(
					"mailText",
					"{\r\n    \"operation\": {\r\n        \"details\": {\r\n            \"from\": \"0\",\r\n            \"limit\": \"1\",\r\n            \"filterby\": \"All_Requests\"\r\n        }\r\n    }\r\n}");
			Properties resultProp = callSDPAPI(prop);

			if ((resultProp.getProperty("MESSAGE").equalsIgnoreCase("failed")) && (resultProp.getProperty("MESSAGE").equals(""))) {
				return false;
			}

			String status = resultProp.getProperty("STATUS");

			if (!status.equalsIgnoreCase("success")) {
				return false;
			}

			String result = resultProp.getProperty("MESSAGE");
			JSONObject jsonResult = new JSONObject(result);
			// A success reply nests its outcome under operation.result, whose status and message
			// are read here.
			jsonResult = jsonResult.getJSONObject("operation").getJSONObject("result");
			if (!jsonResult.getString("status").equalsIgnoreCase("success")) {
				throw new Exception(jsonResult.getString("message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().toLowerCase().contains("authentication failed")) {
				throw new Exception("adssp.admin.connection.api_key_not_found");
			} else if (e.getMessage().contains("Technician does not have permissions to view requests")) {
				throw new Exception("adssp.admin.connection.api_key_access_denied");
			}
			return false;
		}

		return true;
	}

	/**
	 * Posts a form to the service-desk request API and returns STATUS "success" or "failed" with a
	 * MESSAGE holding the response body or a message key. It never throws to the caller.
	 */
	public static Properties callSDPAPI(Properties prop) {
		Properties resultProp = new Properties();
		HttpURLConnection conn = null;
		BufferedReader rd = null;
		OutputStreamWriter wr = null;

		try {
			Long productId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus");
			JSONObject productJSON = JumpToHandler.getProductSettings("CalvoDex ServiceDesk Plus");
			Iterator<?> keys = productJSON.keys();
			String productKey = "";
			// productKey ends as the last key the iterator returns; it is used only when no
			// URLSTRING is given.
			while (keys.hasNext()) {
				productKey = (String) keys.next();

			}
			String technicianKey = CommonUtil.getProductParamValue(productId, "TECHNICIAN_KEY");
			// A technician key in prop overrides the stored one, so testSDPConnection can test a
			// key before it is saved.
			if (prop.get("TECHNICIAN_KEY") != null) {
				technicianKey = prop.getProperty("TECHNICIAN_KEY");
			}

			// Fails early when no settings exist and no URL was passed, or when no key is known
			// from either source.
			if (((productJSON.length() == 0) && (prop.get("URLSTRING") == null)) || (technicianKey == null)) {
				logger.log(Level.INFO, "Service Desk Plus not configured");
				resultProp.setProperty("STATUS", "failed");
				resultProp.setProperty("MESSAGE", "adssp.reports.sdp_not_configured");
				return resultProp;
			}
			String sdpUrl = prop.getProperty("URL");
			if (sdpUrl == null) {
				sdpUrl = "/sdpapi/request";
			}

			String urlString = "";
			if (prop.get("URLSTRING") != null) {
				// With URLSTRING the path is always /sdpapi/request; the URL property applies only
				// to stored settings.
				urlString = prop.getProperty("URLSTRING") + "/sdpapi/request";
			} else {
				JSONObject productSettings = productJSON.getJSONObject(productKey);
				urlString = productSettings.get(PROTOCOL) + "://" + productSettings.get(HOST) + ":"
						+ productSettings.get(PORT) + sdpUrl;
			}
			URL url = new URL(urlString);
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				wr = new OutputStreamWriter(conn.getOutputStream());
				// INPUT_DATA is URL-encoded as UTF-8; format=json asks for a JSON reply, which
				// testSDPConnection parses.
				wr.write("OPERATION_NAME=" + prop.getProperty("OPERATION_NAME") + "&TECHNICIAN_KEY=" + technicianKey
						+ "&format=json&INPUT_DATA=" + URLEncoder.encode(prop.getProperty("mailText"), "UTF-8"));
				wr.flush();
			} catch (Exception e) {
				e.printStackTrace();
				resultProp.setProperty("STATUS", "failed");
				resultProp.setProperty("MESSAGE", "adssp.reports.unable_to_connect_sdp");
				return resultProp;
			}
			int responseCode = conn.getResponseCode();
			logger.log(Level.INFO, "response code:" + responseCode);
			InputStream isr = null;

			// Any 2xx status reads the normal stream and others read the error stream, but only
			// 200 is reported as success; a 201 body comes back with STATUS failed.
			if ((responseCode >= 200) && (responseCode < 300)) {
				isr = conn.getInputStream();
			} else {
				isr = conn.getErrorStream();
			}

			rd = new BufferedReader(new InputStreamReader(isr));

			StringBuilder result = new StringBuilder("");
			String line;
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			String response = result.toString();
			logger.log(Level.INFO, "response:" + response);
			if (responseCode == 200) {
				resultProp.setProperty("STATUS", "success");
				resultProp.setProperty("MESSAGE", result.toString());
				return resultProp;
			}
			resultProp.setProperty("STATUS", "failed");
			resultProp.setProperty("MESSAGE", result.toString());
			return resultProp;
		} catch (Exception e) {
			e.printStackTrace();
			resultProp.setProperty("STATUS", "failed");
			resultProp.setProperty("MESSAGE", "");
			return resultProp;
		} finally {
			// Runs on every return path, including the early ones where the reader or writer is
			// still null.
			com.calvodex.adssp.server.util.CommonUtil.closeResources(rd, wr);
		}
	}

	public static void updateConcurrentLogin(boolean status) {
		// Stored as the text "true" or "false".
		ADSMPersUtil.updateSyMParameter("DENY_CONCURRENT_LOGIN", status ? "true" : "false");
	}

	public static void closeAllSession() {
		try {
			// The update has no criteria, so it sets STATUS to CLOSED on every AaaAccSession row.
			// Failures are only printed.
			UpdateQuery updateQuery = new UpdateQueryImpl("AaaAccSession");
			updateQuery.setUpdateColumn("STATUS", "CLOSED");
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
