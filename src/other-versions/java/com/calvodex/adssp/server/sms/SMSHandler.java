/*
 * Reads and writes SMS gateway configuration kept in the provider, server-config and API-settings
 * tables. It also sends messages through a provider class loaded by name, and turns gateway error
 * codes into troubleshooting data for the user. getSMSSettings builds one JSON view of the stored
 * configuration plus fixed option lists. The String-array sendSMS reads that view to find the
 * selected provider, its API settings and the proxy settings, then passes them to the Class-based
 * sendSMS, which creates the provider and collects its result. setSMSSettings writes the same
 * tables, and nothing here caches them, so changes show on the next read. getServerResponse and
 * setTrobleShootingSteps map an error string to stored descriptions and ordered steps, with the
 * resource bundle as fallback.
 */
package com.calvodex.adssp.server.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.sms.SMSProvider;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every working member is static, so the instance returned by getInstance carries no state of its
 * own.
 */
public class SMSHandler {
	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly constructed
	 * instance.
	 */
	private static volatile SMSHandler instance = null;
	private static Logger logger = Logger.getLogger(SMSHandler.class.getName());

	/**
	 * Option list for the SMPP address TON setting: SERVER_VALUE is the code that gets stored and
	 * CLIENT_VALUE is the label shown. It is parsed into a fresh JSONArray on each getSMSSettings
	 * call.
	 */
	private static final String SMPP_ADDRESS_TON = "["
			+ "{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},"
			+ "{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"International\"},"
			+ "{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"National\"},"
			+ "{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Network Specific\"},"
			+ "{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Subscriber Number\"},"
			+ "{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":\"Alphanumeric\"},"
			+ "{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Abbreviated\"}" + "]";

	/**
	 * Same shape as the TON list, but the codes skip values such as 2, 5 and 7, so an entry's
	 * position in the array is not its code.
	 */
	private static final String SMPP_ADDRESS_NPI = "["
			+ "{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},"
			+ "{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"ISDN\"},"
			+ "{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Data\"},"
			+ "{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Telex\"},"
			+ "{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Land Mobile\"},"
			+ "{\"SERVER_VALUE\":8,\"CLIENT_VALUE\":\"National\"},"
			+ "{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"Private\"},"
			+ "{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":\"ERMES\"},"
			+ "{\"SERVER_VALUE\":14,\"CLIENT_VALUE\":\"Internet (IP)\"},"
			+ "{\"SERVER_VALUE\":18,\"CLIENT_VALUE\":\"WAP Client Id \"}" + "]";

	/**
	 * The "None" choice stores an empty string as its server value.
	 */
	private static final String SMTP_CONNECTION_SECURITY = "["
			+ "{\"SERVER_VALUE\":\"\",\"CLIENT_VALUE\":\"None\"},"
			+ "{\"SERVER_VALUE\":\"TLS\",\"CLIENT_VALUE\":\"TLS\"},"
			+ "{\"SERVER_VALUE\":\"SSL\",\"CLIENT_VALUE\":\"SSL\"}" + "]";
	
	/**
	 * Both sides hold the same number; this list only restricts the choices offered to the client.
	 */
	public static final String SUPPORTED_TIME_OUT = "["
			+ "{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":5},"
			+ "{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":10},"
			+ "{\"SERVER_VALUE\":15,\"CLIENT_VALUE\":15},"
			+ "{\"SERVER_VALUE\":20,\"CLIENT_VALUE\":20},"
			+ "{\"SERVER_VALUE\":25,\"CLIENT_VALUE\":25},"
			+ "{\"SERVER_VALUE\":30,\"CLIENT_VALUE\":30}" + "]";

	/**
	 * Only these two bind codes are offered to the client.
	 */
	public static final String SUPPORTED_BIND_TYPE = "["
			+ "{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"Bind Transmitter\"},"
			+ "{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"Bind Transceiver\"}"
			+ "]";

	/**
	 * Column names of the error-code table that setTrobleShootingSteps queries.
	 */
	class ERROR_TABLE {
		public static final String NAME = "SSPErrorCodeDetails";
		public static final String SSP_ERROR_CODE = "SSP_ERROR_CODE";
		public static final String SERVER_ERROR_CODE = "SERVER_ERROR_CODE";
		public static final String SERVER_ERROR_MESSAGE = "SERVER_ERROR_MESSAGE";
		public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
		public static final String PROVIDER_TYPE = "PROVIDER_TYPE";
		public static final String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";
	}

	/**
	 * Column names of the troubleshooting-step table; its ERROR_CODE is matched against
	 * SSP_ERROR_CODE from the error table.
	 */
	class TROUBLESHOOT_TABLE {
		public static final String NAME = "SSPErrorTrobleshootingStep";
		public static final String STEPS_ID = "STEPS_ID";
		public static final String ERROR_CODE = "ERROR_CODE";
		public static final String TROUBLESHOOTING_STEP = "TROUBLESHOOTING_STEP";
	}

	/**
	 * Names returned by getProviderName(String, String); that method never returns CLICKATELL.
	 */
	public static enum SMS_PROVIDERS {
		GSMModem, CLICKATELL, SMTP,HTTP,SMPP;
	}

	/**
	 * The outer null check avoids taking the lock once the instance exists. The inner check stops
	 * two threads that both passed the first check from each creating one.
	 */
	public static SMSHandler getInstance() {
		if (instance == null) {
			synchronized (SMSHandler.class) {
				if (instance == null) {
					instance = new SMSHandler();
				}
			}
		}
		return instance;
	}

	private SMSHandler() {

	}

	/**
	 * Returns an empty object if there are no provider rows, or if an exception is thrown before
	 * any key is added. For each provider it looks for a server-config row with IS_SELECTED true.
	 * When one is found, SMS_ACCOUNT, SELECTED_PROVIDER and, if present, API_SETTINGS are taken
	 * from that provider. If several providers have a selected row, the last one iterated
	 * overwrites the earlier ones.
	 */
	public static JSONObject getSMSSettings() {
		JSONObject smsSettings = new JSONObject();
		try {
			DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider",
					(Criteria) null);

			if (!obj.isEmpty()) {

				JSONArray providers = new JSONArray();
				Iterator providerIt = obj.getRows("ADSSMSProvider");

				while (providerIt.hasNext()) {
					Row providerRow = (Row) providerIt.next();
					Long providerId = (Long) providerRow.get("PROVIDER_ID");
					JSONObject provider = new JSONObject();
					for (Object column : providerRow.getColumns()) {
						String columnName = (String) column;
						Object rowValue = providerRow.get(columnName);
						// Null column values become "", so every column appears as a key in the
						// JSON.
						provider.put(columnName, rowValue != null ? rowValue
								: "");
					}
					providers.put(provider);

					// fetch the SMS Account by provider id.
					Criteria accCri = new Criteria(Column.getColumn(
							"ADSSMSServerConfig", "PROVIDER_ID"), providerId,
							0);
					// Both conditions must match: this provider, and an account flagged as
					// selected.
					accCri = accCri.and(new Criteria(Column.getColumn(
							"ADSSMSServerConfig", "IS_SELECTED"), true,
							0));
					DataObject accDO = CommonUtil.getPersistence().get(
							"ADSSMSServerConfig", accCri);

				

					if (!accDO.isEmpty()) {
						JSONObject smsAccount = new JSONObject();
						Row accRow = accDO.getRow("ADSSMSServerConfig");
						for (Object column : accRow.getColumns()) {
							String columnName = (String) column;
							Object rowValue = accRow.get(columnName);
							smsAccount.put(columnName, rowValue != null ? rowValue
									: "");
						}
						smsSettings.put("SMS_ACCOUNT", smsAccount);
				

						// API settings are matched on provider id alone, and only the first
						// matching row is used.
						Criteria apiCri = new Criteria(Column.getColumn(
								"ADSSMSAPISettings", "PROVIDER_ID"),
								providerId, 0);
						DataObject apiDO = CommonUtil.getPersistence().get(
								"ADSSMSAPISettings", apiCri);
					
						if (!apiDO.isEmpty()) {

							JSONObject apiSettings = new JSONObject();
							final Row apiRow = apiDO
									.getFirstRow("ADSSMSAPISettings");

							for (Object column : apiRow.getColumns()) {
								String columnName = (String) column;
								Object rowValue = apiRow.get(columnName);
								apiSettings.put(columnName, rowValue != null ? rowValue
										: "");
							}

							smsSettings.put("API_SETTINGS", apiSettings);
					
						}

						// SELECTED_PROVIDER is only set here, so its presence means a selected
						// account exists; isSMSConfigured and sendSMS depend on this.
						smsSettings.put("SELECTED_PROVIDER",
								(String) providerRow.get("PROVIDER_NAME"));
					}

				}
				smsSettings.put("PROVIDERS", providers);

				// The fixed option lists are added whenever at least one provider row exists,
				// whatever is selected.
				smsSettings.put("CUSTOM_SMS_TYPE",
						new JSONArray("['HTTP','SMTP','SMPP']"));

				smsSettings.put("ADDRESS_TON", new JSONArray(SMPP_ADDRESS_TON));
				smsSettings.put("ADDRESS_NPI", new JSONArray(SMPP_ADDRESS_NPI));

				smsSettings.put("SMTP_CONNECTION_SECURITY", new JSONArray(
						SMTP_CONNECTION_SECURITY));
				
				smsSettings.put("SUPPORTED_TIME_OUT", new JSONArray(
						SUPPORTED_TIME_OUT));
				
				smsSettings.put("SUPPORTED_BIND_TYPE", new JSONArray(
						SUPPORTED_BIND_TYPE));

				boolean isMailServerConfigured = MailHandler.isMailConfigured();
				smsSettings.put("IS_MAIL_SERVER_CONFIGURED",
						isMailServerConfigured);
				
				JSONObject mailSettings = MailHandler.getMailSettings();
				// Falls back to a fixed default sender when the mail settings have no
				// FROM_MAIL_ID.
				String adminMail =  mailSettings.has("FROM_MAIL_ID")?mailSettings.getString("FROM_MAIL_ID"):"noreply@mailer.example";
				
				smsSettings.put("ADMIN_FROM_ADDRESS",
						adminMail);
			}
		} catch (Exception e) {
			// An exception partway through leaves the keys added so far in the result; only the
			// message is logged.
			logger.log(Level.INFO, "Exception in getSMSSettings :"
					+ e.getMessage());
		}

		return smsSettings;
	}

	/**
	 * Expects PROVIDER_ID, plus optional API_SETTINGS and SMS_ACCOUNT objects. Errors are printed
	 * and passed on to the caller.
	 */
	public static void setSMSSettings(JSONObject smsSettings) throws Exception {

		try {

			// getLong throws if PROVIDER_ID is missing; the catch below prints the exception and
			// rethrows it.
			Long providerId = smsSettings.getLong("PROVIDER_ID");
			// isNull is true both for an absent key and for JSON null, so either one skips the API
			// write.
			if (!smsSettings.isNull("API_SETTINGS")) {
				JSONObject jsonObj = smsSettings.getJSONObject("API_SETTINGS");
				if (!jsonObj.isNull("API_TYPE")) {
					String apiType = jsonObj.getString("API_TYPE");
					// The existing row is found by provider id and API type; if none exists, a new
					// row is inserted instead.
					Criteria c = new Criteria(Column.getColumn(
							"ADSSMSAPISettings", "PROVIDER_ID"), providerId,
							0);
					c = c.and(new Criteria(Column.getColumn("ADSSMSAPISettings",
							"API_TYPE"), apiType, 0));
					DataObject obj = CommonUtil.getPersistence().get(
							"ADSSMSAPISettings", c);
					Iterator keys;
					Row r = ((!obj.isEmpty()) ? obj
							.getRow("ADSSMSAPISettings") : new Row(
							"ADSSMSAPISettings"));
					for (keys = jsonObj.keys(); keys.hasNext();) {
						String key = (String) keys.next();
						// An empty string clears the column to null, and any other value is stored
						// as given. Each key in API_SETTINGS is used directly as a column name.
						if (!"".equalsIgnoreCase(jsonObj.getString(key)))
							r.set(key, jsonObj.get(key));
						else
							r.set(key, null);
					}

					if (!obj.isEmpty()) {
						obj.updateRow(r);
						CommonUtil.getPersistence().update(obj);
					} else {
						obj.addRow(r);
						CommonUtil.getPersistence().add(obj);
					}
				}
			}
			if (!smsSettings.isNull("SMS_ACCOUNT")) {
				DataObject obj = null;
				JSONObject jsonObj = smsSettings.getJSONObject("SMS_ACCOUNT");
				// Whenever the IS_SELECTED key is present, whatever its value, IS_SELECTED is
				// first cleared on every server-config row. After the write below, only this
				// provider's row can still be selected.
				if (!jsonObj.isNull("IS_SELECTED")) {
					obj = CommonUtil.getPersistence().get("ADSSMSServerConfig",
							(Criteria) null);
					if (!obj.isEmpty()) {
						Iterator rows = obj.getRows("ADSSMSServerConfig");
						while (rows.hasNext()) {
							Row r = (Row) rows.next();
							r.set("IS_SELECTED", false);
							obj.updateRow(r);
						}

						CommonUtil.getPersistenceLite().update(obj);
					}
				}
				Criteria c = new Criteria(Column.getColumn("ADSSMSServerConfig",
						"PROVIDER_ID"), providerId, 0);
				obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", c);
				Iterator keys;
				Row r = !obj.isEmpty() ? obj.getRow("ADSSMSServerConfig")
						: new Row("ADSSMSServerConfig");

				for (keys = jsonObj.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					// Unlike the API settings, an empty string here leaves the column as it was
					// instead of clearing it.
					if (!jsonObj.get(key).equals(""))
						r.set(key, jsonObj.get(key));
				}

				if (!obj.isEmpty()) {
					obj.updateRow(r);
					CommonUtil.getPersistence().update(obj);
				} else {
					// A newly inserted account starts with its sent counter at "0".
					r.set("NO_OF_SMS_SENT", "0");
					obj.addRow(r);
					CommonUtil.getPersistence().add(obj);
				}
			}

		} catch (Exception e) {

			// The stack trace is printed, then the same exception is rethrown to the caller.
			e.printStackTrace();
			throw e;
		}

	}

	public static String sendSMS(String mobileNo, String msg) {

		// Wraps the single number in a one-element array and reuses the array overload.
		return sendSMS(new String[] { mobileNo }, msg);
	}

	public static String sendSMS(String[] mobileNos, String msg) {

		// Stays empty if an exception occurs before a status is received.
		String statusMessage = "";
		HashMap prop = new HashMap();
		try {

			JSONObject smsSettings = getSMSSettings();

			// Without a selected account, the result is the no-provider message key and nothing is
			// sent.
			if (!smsSettings.isNull("SELECTED_PROVIDER")) {

				String selectedProvider = smsSettings
						.getString("SELECTED_PROVIDER");
				Class classToInvoke = null;
				JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
				// The class name comes from the provider row whose PROVIDER_NAME matches, trimmed
				// of spaces. If none matches, classToInvoke stays null, and the call below fails
				// inside its own catch, so the returned status is "".
				for (int i = 0; i < providers.length(); i++) {
					JSONObject provider = providers.getJSONObject(i);
					if (selectedProvider.equals(provider
							.getString("PROVIDER_NAME"))) {
						classToInvoke = Class.forName(provider
								.getString("CLASS_NAME").trim());
					}
				}
				Properties providerProps = new Properties();

				// getJSONObject throws when the selected provider has no API settings row; the
				// catch below then makes the method return "".
				JSONObject apiSettings = smsSettings
						.getJSONObject("API_SETTINGS");
				for (Iterator keys = apiSettings.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					Object val = apiSettings.get(key);
					providerProps.put(key, (val != null) ? val : "");
				}

				JSONObject proxySet = (JSONObject) ProxyHandler
						.getProxySettings();
				// The proxy properties are added under PROXY_SETTINGS only when there is at least
				// one entry.
				if (proxySet != null) {
					Properties proxySettings = JSONUtil.getProperties(proxySet);
					if (!proxySettings.isEmpty()) {
						providerProps.put("PROXY_SETTINGS", proxySettings);
					}
				}

				Properties msgProps = new Properties();

				// NUMBERS holds the String array itself, not a joined string.
				msgProps.put("NUMBERS", mobileNos);
				msgProps.put("MESSAGE", msg);

				prop = sendSMS(classToInvoke, providerProps, msgProps);
				statusMessage = (String) prop.get("statusMessage");

			} else {
				statusMessage = "adssp.ember.admin.server_settings.no_provider_configured";
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in sendSMS:" + e);
		}

		return statusMessage;
	}

	/**
	 * The result map always has isMsgSent and statusMessage. isMsgSent starts as true and is set
	 * to false if an exception occurs.
	 */
	public static HashMap sendSMS(Class classToInvoke, Properties providerProps,
			Properties msgProps) {

		// The map is filled after the try block, so both keys are present even when creating or
		// calling the provider fails.
		HashMap prop = new HashMap();
		Boolean isMsgSent = true;
		String statusMessage = "";
		
		try {

			// The class must have an accessible no-argument constructor and implement SMSProvider;
			// otherwise the exception is caught and isMsgSent becomes false.
			SMSProvider providerClass = (SMSProvider) classToInvoke
					.newInstance();

			providerClass.setSMSProperties(providerProps, msgProps);
			providerClass.sendSMS();

			// getDeclaredMethods lists only methods the class declares itself, so a provider that
			// inherits isMsgSent without overriding it keeps the default true.
			Method[] methods = classToInvoke.getDeclaredMethods();

			for (Method method : methods) {

				if (method.getName().equalsIgnoreCase("isMsgSent")) {//No i18n
					isMsgSent = providerClass.isMsgSent();
				}
			}

			// The delivery status is read whatever isMsgSent turned out to be.
			statusMessage = providerClass.getDeliveryStatus();

		} catch (Exception e) {
			isMsgSent = false;
			logger.log(Level.INFO, "Exception in sendSMS:" + e);
		}

		prop.put("isMsgSent", isMsgSent);
		prop.put("statusMessage", statusMessage);
		return prop;
	}

	public static boolean isSMSConfigured() {
		// Runs all the getSMSSettings queries; returns true only when some provider has a selected
		// account row.
		return getSMSSettings().has("SELECTED_PROVIDER");
	}

	/**
	 * Returns null when no provider has this name or when the query throws.
	 */
	public static Long getProviderId(String providerName) {

		try {

			Criteria c = new Criteria(Column.getColumn("ADSSMSProvider",
					"PROVIDER_NAME"), providerName, 0);
			DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider",
					c);
			if (obj.isEmpty()) {
				return null;
			}
			Row r = obj.getRow("ADSSMSProvider");
			return (Long) r.get("PROVIDER_ID");

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getProviderId : ", e);
			return null;

		}
	}

	/**
	 * Returns null when no provider has this id or when the query throws.
	 */
	public static String getProviderName(Long providerId) {

		try {

			Criteria c = new Criteria(Column.getColumn("ADSSMSProvider",
					"PROVIDER_ID"), providerId, 0);
			DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider",
					c);
			if (obj.isEmpty()) {
				return null;
			}
			Row r = obj.getRow("ADSSMSProvider");
			return (String) r.get("PROVIDER_NAME");

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getProviderName : ", e);
			return null;

		}
	}

	public static JSONObject getServerResponse(String error, String type) {

		JSONObject serverResponse = new JSONObject();
		try {
			// The "SMS sent" key counts as success, and no troubleshooting lookup is done for it.
			if (error.equalsIgnoreCase("adssp.common.text.smssent")) {
				serverResponse.put("isResponseFailure", false);
				serverResponse.put("isTroubleShooingExists", false);
				serverResponse.put("responseMsg", error);

			} else {

				String errorMessage = error;
				serverResponse.put("isResponseFailure", true);
				serverResponse.put("isTroubleShooingExists", false);
				// The error string is used as the server error code and, when no stored row
				// matches, as a resource bundle key.
				setTrobleShootingSteps(errorMessage, serverResponse, type);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return serverResponse;

	}

	public static void setTrobleShootingSteps(String error,
			JSONObject serverResponse, String type) {
		new JSONArray();

		final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance()
				.getBundle();
		boolean hasErrorInDB = false;
		try {
			JSONArray troubleShootingsSteps = new JSONArray();

			// An error row must match both the error string and the provider type.
			Criteria crit = new Criteria(Column.getColumn(
					SMSHandler.ERROR_TABLE.NAME,
					SMSHandler.ERROR_TABLE.SERVER_ERROR_CODE), error, 2);

			crit = crit.and(new Criteria(Column.getColumn(
					SMSHandler.ERROR_TABLE.NAME,
					SMSHandler.ERROR_TABLE.PROVIDER_TYPE), type, 2));

			DataObject dObj = DataAccess.get(SMSHandler.ERROR_TABLE.NAME, crit);

			if (!dObj.isEmpty()) {

				Iterator it = dObj.getRows(SMSHandler.ERROR_TABLE.NAME);

				while (it.hasNext()) {

					Row r = (Row) it.next();

					hasErrorInDB = true;
					String errorDes = (String) r
							.get(SMSHandler.ERROR_TABLE.ERROR_DESCRIPTION);
					// The first matching row's description becomes responseMsg; later rows only
					// add troubleshooting entries.
					if (!serverResponse.has("responseMsg")) {
						serverResponse.put("responseMsg", errorDes);
					}
					String providerType = (String) r
							.get(SMSHandler.ERROR_TABLE.PROVIDER_TYPE);

					JSONObject errorJSON = new JSONObject();
					errorJSON.put("tBHeader", providerType);
					errorJSON.put("tBHeaderMsg", (String) r
							.get(SMSHandler.ERROR_TABLE.SERVER_ERROR_MESSAGE));
					errorJSON.put("tBMsg", errorDes);

					JSONArray tbSteps = new JSONArray();
					String sspErrorCode = (String) r
							.get(SMSHandler.ERROR_TABLE.SSP_ERROR_CODE);
					SelectQuery query = new SelectQueryImpl(
							Table.getTable(SMSHandler.TROUBLESHOOT_TABLE.NAME));
					query.addSelectColumn(Column.getColumn(
							SMSHandler.TROUBLESHOOT_TABLE.NAME,
							SMSHandler.TROUBLESHOOT_TABLE.ERROR_CODE));
					query.addSelectColumn(Column.getColumn(
							SMSHandler.TROUBLESHOOT_TABLE.NAME,
							SMSHandler.TROUBLESHOOT_TABLE.STEPS_ID));
					query.addSelectColumn(Column.getColumn(
							SMSHandler.TROUBLESHOOT_TABLE.NAME,
							SMSHandler.TROUBLESHOOT_TABLE.TROUBLESHOOTING_STEP));

					// Steps come out ordered by STEPS_ID, so they are listed in their stored
					// sequence.
					SortColumn sortCol = new SortColumn(Column.getColumn(
							SMSHandler.TROUBLESHOOT_TABLE.NAME,
							SMSHandler.TROUBLESHOOT_TABLE.STEPS_ID), true);

					query.addSortColumn(sortCol);

					Criteria errorCodeCrit = new Criteria(Column.getColumn(
							SMSHandler.TROUBLESHOOT_TABLE.NAME,
							SMSHandler.TROUBLESHOOT_TABLE.ERROR_CODE),
							sspErrorCode, 0, false);

					query.setCriteria(errorCodeCrit);

					DataObject obj = CommonUtil.getPersistence().get(query);

					if (!obj.isEmpty()) {
						Iterator stepIt = obj
								.getRows(SMSHandler.TROUBLESHOOT_TABLE.NAME);
						while (stepIt.hasNext()) {

							Row stepRow = (Row) stepIt.next();
							String tb = (String) stepRow
									.get(SMSHandler.TROUBLESHOOT_TABLE.TROUBLESHOOTING_STEP);
							tbSteps.put(tb);

						}// end of while
					} else {
						// When no steps are stored, a single step shows the raw code; for example,
						// error "E12" gives "Server Error Code : E12".
						tbSteps.put("Server Error Code : " + error);
					}

					errorJSON.put("tbSteps", tbSteps);
					troubleShootingsSteps.put(errorJSON);
				}

			}

			if (hasErrorInDB) {
				serverResponse.put("isTroubleShooingExists", hasErrorInDB);
				serverResponse.put("troubleShootingsSteps",
						troubleShootingsSteps);
			} else {
				serverResponse.put("isTroubleShooingExists", hasErrorInDB);
				// With no stored row, the message comes from the resource bundle, using the error
				// string as the key.
				serverResponse.put("responseMsg", rb.getString(error));
			}

		} catch (Exception e) {
			// On an exception, serverResponse keeps whatever was added before the failure.
			e.printStackTrace();
		}

	}

	/**
	 * Maps a provider name and its access parameters to an SMS_PROVIDERS name. For example,
	 * ("Custom", {"CUSTOM_SMS_TYPE":"smpp"}) gives "SMPP", because both comparisons ignore case.
	 */
	public static String getProviderName(String providerName, String accessParams) throws Exception {
		
		String type = "";
		String customSMSType = "";
	
		String selectedProvider = providerName;
		
		// This check runs before accessParams is parsed, so for "GSMModem" or "Modem" the
		// parameters are never read.
		if("GSMModem".equalsIgnoreCase(selectedProvider) || "Modem".equalsIgnoreCase(selectedProvider))
			return SMS_PROVIDERS.GSMModem.toString();
		
		else
		{	
			// Throws if accessParams is not a JSON object or has no CUSTOM_SMS_TYPE; the exception
			// goes to the caller.
			customSMSType = new JSONObject(accessParams).getString("CUSTOM_SMS_TYPE");
		
			if ("SMPP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider))
				return SMS_PROVIDERS.SMPP.toString();

			else if ("HTTP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider)) 
			{
				return SMS_PROVIDERS.HTTP.toString();
			} 
			else if ("SMTP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider)) 
			{
				return SMS_PROVIDERS.SMTP.toString();
			} 
		}
		
		// Any other combination, such as provider "Clickatell" or custom type "FTP", returns "".
		return type;
	}

}
