/*
 * Reads and writes SMS gateway settings kept in persistence tables, sends messages through a
 * provider class loaded by name, and tracks a licensed SMS credit count. getSMSSettings gathers
 * provider rows, the selected account, its API settings and fixed option lists into one JSON
 * object. sendSMS reads that object, checks credit, builds provider and message properties, and
 * calls the provider through reflection. After a successful send, setSMSSentCount adds the
 * message's segment count to the stored total and may mail the admin once the balance reaches the
 * threshold. Failed sends are turned into responses with troubleshooting steps looked up in two
 * error tables.
 */
package com.calvodex.adssp.server.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.sms.SMSProvider;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public helper is static, so the lazily built singleton carries no state of its own.
 */
public class SMSHandler {

	/**
	 * Marked volatile so the double-checked locking in getInstance never hands another thread a
	 * partly built instance.
	 */
	private static volatile SMSHandler instance = null;
	private static Logger logger = Logger.getLogger(SMSHandler.class.getName());

	/**
	 * Segment length passed to StringUtil.stringSplitCount by both the credit check and the
	 * sent-count update, so changing it changes both together.
	 */
	public static final int UNICODE_CHAR_LIMIT = 63;

	/**
	 * Option list sent to the client: each entry pairs the stored SERVER_VALUE with the
	 * CLIENT_VALUE label shown in the form. The lists below use the same shape.
	 */
	private static final String SMPP_ADDRESS_TON = "[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"International\"},"
			+ "{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"National\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Network Specific\"},"
			+ "{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Subscriber Number\"},{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":\"Alphanumeric\"},"
			+ "{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Abbreviated\"}]";

	private static final String SMPP_ADDRESS_NPI = "[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"ISDN\"},"
			+ "{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Data\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Telex\"},"
			+ "{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Land Mobile\"},{\"SERVER_VALUE\":8,\"CLIENT_VALUE\":\"National\"},"
			+ "{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"Private\"},{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":\"ERMES\"},"
			+ "{\"SERVER_VALUE\":14,\"CLIENT_VALUE\":\"Internet (IP)\"},{\"SERVER_VALUE\":18,\"CLIENT_VALUE\":\"WAP Client Id \"}]";

	private static final String SMTP_CONNECTION_SECURITY = "[{\"SERVER_VALUE\":\"\",\"CLIENT_VALUE\":\"None\"},"
					+ "{\"SERVER_VALUE\":\"TLS\",\"CLIENT_VALUE\":\"TLS\"},{\"SERVER_VALUE\":\"SSL\",\"CLIENT_VALUE\":\"SSL\"}]";
	
	public static final String  SUPPORTED_TIME_OUT = "[{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":5},{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":10},"
			+ "{\"SERVER_VALUE\":15,\"CLIENT_VALUE\":15},{\"SERVER_VALUE\":20,\"CLIENT_VALUE\":20},{\"SERVER_VALUE\":25,\"CLIENT_VALUE\":25},"
			+ "{\"SERVER_VALUE\":30,\"CLIENT_VALUE\":30}]";
	
	public static final String SUPPORTED_BIND_TYPE = "[{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"Bind Transmitter\"},{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"Bind Transceiver\"}]";
	
	/**
	 * Names for the error table that setTrobleShootingSteps searches by server error code and
	 * provider type.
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
	 * Names for the table of troubleshooting steps, linked to an error row by matching ERROR_CODE
	 * to its SSP_ERROR_CODE.
	 */
	class TROUBLESHOOT_TABLE {
		public static final String NAME = "SSPErrorTrobleshootingStep";
		public static final String STEPS_ID = "STEPS_ID";
		public static final String ERROR_CODE = "ERROR_CODE";
		public static final String TROUBLESHOOTING_STEP = "TROUBLESHOOTING_STEP";
	}


	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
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
	 * Returns an empty object when the provider table is empty, and whatever was filled so far
	 * when an exception is caught. PROVIDERS lists every provider. SMS_ACCOUNT, API_SETTINGS and
	 * SELECTED_PROVIDER come from a provider with a selected account. If several providers have
	 * one, the last one iterated wins, because put overwrites.
	 */
	public static JSONObject getSMSSettings() {
		JSONObject smsSettings = new JSONObject();
		try {

			DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider",(Criteria)null);
			if(!obj.isEmpty()){
				JSONArray providers = new JSONArray();
				Iterator providerIt = obj.getRows("ADSSMSProvider");
				while(providerIt.hasNext()){

					Row providerRow = (Row) providerIt.next();
					Long providerId = (Long) providerRow.get("PROVIDER_ID");
					JSONObject provider = new JSONObject();
					for(Object object: providerRow.getColumns()) {
						String cN = (String)object;
						Object rowValue = providerRow.get(cN);
						// Nulls become "" so the key stays in the JSON, since org.json drops a key
						// whose value is put as null.
						provider.put(cN, rowValue !=null ? rowValue : "");
					}
					providers.put(provider);

					Criteria accCri = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
					// Only the account flagged IS_SELECTED counts. A provider without one still
					// appears in PROVIDERS but sets none of the selection keys.
					accCri = accCri.and(new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), true, QueryConstants.EQUAL));
					DataObject accDO = CommonUtil.getPersistence().get("ADSSMSServerConfig",accCri);
					if(! accDO.isEmpty()){

						JSONObject smsAccount = new JSONObject();
						Row accRow = accDO.getRow("ADSSMSServerConfig");
						for(Object object: accRow.getColumns()) {
							String cN = (String)object;
							Object rowValue = accRow.get(cN);
							smsAccount.put(cN, rowValue !=null ? rowValue : "");
						}
						smsSettings.put("SMS_ACCOUNT", smsAccount);

						Criteria apiCri = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
						DataObject apiDO = CommonUtil.getPersistence().get("ADSSMSAPISettings",apiCri);
						if(! apiDO.isEmpty()){

							JSONObject apiSettings = new JSONObject();
							// Only the first API settings row of the provider is used, whatever
							// its API_TYPE.
							Row apiRow = apiDO.getFirstRow("ADSSMSAPISettings");
							for(Object object: apiRow.getColumns()) {
								String cN = (String)object;
								Object rowValue = apiRow.get(cN);
								apiSettings.put(cN, rowValue !=null ? rowValue : "");
							}
							smsSettings.put("API_SETTINGS", apiSettings);
						}
						// Set only in the selected-account branch. isSMSConfigured and sendSMS
						// test this key to decide whether SMS is set up.
						smsSettings.put("SELECTED_PROVIDER", (String)providerRow.get("PROVIDER_NAME"));
					}
				}
				smsSettings.put("PROVIDERS", providers);

				smsSettings.put("IS_SMS_ADDON_PURCHASED",isSMSAddonConfigured());
				smsSettings.put("CUSTOM_SMS_TYPE",new JSONArray("['HTTP','SMTP','SMPP']"));
				smsSettings.put("ADDRESS_TON",new JSONArray(SMPP_ADDRESS_TON));
				smsSettings.put("ADDRESS_NPI",new JSONArray(SMPP_ADDRESS_NPI));
				smsSettings.put("SMTP_CONNECTION_SECURITY",new JSONArray(SMTP_CONNECTION_SECURITY));
				smsSettings.put("SUPPORTED_TIME_OUT",new JSONArray(SUPPORTED_TIME_OUT));
				smsSettings.put("SUPPORTED_BIND_TYPE",new JSONArray(SUPPORTED_BIND_TYPE));
				
				boolean isMailServerConfigured = MailHandler.isMailConfigured();
				smsSettings.put("IS_MAIL_SERVER_CONFIGURED", isMailServerConfigured);
				
				JSONObject mailSettings = MailHandler.getMailSettings();
				// Falls back to "" when the mail settings carry no FROM_MAIL_ID.
				String adminMail = mailSettings.has("FROM_MAIL_ID") ? mailSettings.getString("FROM_MAIL_ID") : "";
				smsSettings.put("ADMIN_FROM_ADDRESS", adminMail);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in getSMSSettings :" + e.getMessage());
		}
		return smsSettings;
	} 

	/**
	 * Upserts the API settings row keyed by PROVIDER_ID and API_TYPE, then the account row keyed
	 * by PROVIDER_ID. Each section is skipped when its key is missing or null. PROVIDER_ID is
	 * required: getLong throws, and the catch below prints and rethrows.
	 */
	public static void setSMSSettings(JSONObject smsSettings) throws Exception {
		try{

			Long providerId = smsSettings.getLong("PROVIDER_ID");
			if(! smsSettings.isNull("API_SETTINGS")){

				JSONObject jsonObj = smsSettings.getJSONObject("API_SETTINGS");
				if(! jsonObj.isNull("API_TYPE")){
					String apiType = jsonObj.getString("API_TYPE");
					Criteria c = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
					c = c.and(new Criteria(Column.getColumn("ADSSMSAPISettings", "API_TYPE"), apiType, QueryConstants.EQUAL));
					DataObject obj = CommonUtil.getPersistence().get("ADSSMSAPISettings", c);

					// Reuses the matching row when there is one. Otherwise a fresh row is filled
					// and added further down.
					Row r = !obj.isEmpty() ? obj.getRow("ADSSMSAPISettings") : new Row("ADSSMSAPISettings");
					for (Iterator keys = jsonObj.keys(); keys.hasNext();) {
						String key = (String) keys.next();
						// Each value is read as text before the empty check, for every key.
						if (!"".equalsIgnoreCase(jsonObj.get(key).toString())) {
							// A value sent as empty text is stored as null, so an emptied field
							// clears its column.
							r.set(key, jsonObj.get(key));
						} else {
							r.set(key, null);
						}
					}
					if(!obj.isEmpty()){
						obj.updateRow(r);
						CommonUtil.getPersistence().update(obj);
					}
					else{
						obj.addRow(r);
						CommonUtil.getPersistence().add(obj);
					}
				}
			}

			if(! smsSettings.isNull("SMS_ACCOUNT")){
				DataObject obj = null;
				JSONObject jsonObj = smsSettings.getJSONObject("SMS_ACCOUNT");
				// When the input has IS_SELECTED with any value, every provider's account is first
				// reset to false. Only the row written next can then carry the selection.
				if(! jsonObj.isNull("IS_SELECTED")){

					obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", (Criteria)null);
					if(!obj.isEmpty()){
						Iterator rows = obj.getRows("ADSSMSServerConfig");
						while(rows.hasNext()){
							Row r = (Row) rows.next();
							r.set("IS_SELECTED", Boolean.FALSE);
							obj.updateRow(r);
						}
						CommonUtil.getPersistenceLite().update(obj);
					}
				}
				Criteria c = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
				obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", c);

				Row r = !obj.isEmpty() ? obj.getRow("ADSSMSServerConfig") : new Row("ADSSMSServerConfig");
				for(Iterator keys = jsonObj.keys(); keys.hasNext();){
					String key = (String)keys.next();
					// Unlike the API settings, empty strings here are skipped and the stored value
					// kept. setSMSSentCount relies on this when it sends only PROVIDER_ID and
					// NO_OF_SMS_SENT.
					if(! jsonObj.get(key).equals("")){
						r.set(key, jsonObj.get(key));
					}
				}
				if(!obj.isEmpty()){
					obj.updateRow(r);
					CommonUtil.getPersistence().update(obj);
				}
				else{
					// A new account row always starts its count at "0", overriding any count in
					// the input. The count is kept as text and parsed with Long.parseLong
					// elsewhere.
					r.set("NO_OF_SMS_SENT", "0");
					obj.addRow(r);
					CommonUtil.getPersistence().add(obj);
				}
			}
		}
		catch(Exception e){
			// Prints and then rethrows, so callers such as setSMSSentCount still see the failure.
			e.printStackTrace();
			throw e;
		}
	}

	public static String sendSMS(String mobileNo, String msg) {
		// Wraps the single number so both overloads share one path.
		return sendSMS(new String[]{mobileNo}, msg);  
	}

	/**
	 * Returns a resource key, the provider's delivery status, or "" when an exception is caught.
	 * No provider is called when no provider is selected or the credit check fails.
	 */
	public static String sendSMS(String[] mobileNos, String msg) {
		String statusMessage = "";
		HashMap prop = new HashMap();
		try {

			JSONObject smsSettings = getSMSSettings();
			if(! smsSettings.isNull("SELECTED_PROVIDER")){

				String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
				JSONObject accDetails = smsSettings.getJSONObject("SMS_ACCOUNT");
				// A non-null result is a resource key, returned before the provider class is
				// loaded, so nothing is sent and the count stays the same.
				String errorStatus = getCreditAvailableErrorStatus(selectedProvider,msg,accDetails);

				if(errorStatus != null){
					return errorStatus;
				}
				Class classToInvoke = null;

				JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
				// The loop has no break, so the last provider whose name matches supplies the
				// class. With no match classToInvoke stays null; newInstance then throws in the
				// three-argument sendSMS, which reports not sent.
				for(int i=0;i<providers.length();i++){
					JSONObject provider = providers.getJSONObject(i);
					if(selectedProvider.equals(provider.getString("PROVIDER_NAME"))){
						classToInvoke = Class.forName(provider.getString("CLASS_NAME").trim());
					}
				}
				Properties providerProps = new Properties();
				// getJSONObject throws when API_SETTINGS is absent; the catch below logs it and ""
				// is returned.
				JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
				for(Iterator keys = apiSettings.keys(); keys.hasNext();){
					String key = (String) keys.next();
					Object val = apiSettings.get(key);
					// Every API settings column goes to the provider as a property under its
					// column name.
					providerProps.put(key, val != null ? val : "");
				}
					
				JSONObject proxySet = ProxyHandler.getProxySettings();
				if(proxySet != null){
					Properties proxySettings =  JSONUtil.getProperties(proxySet);
					if(!proxySettings.isEmpty()) {
						// Proxy settings are nested as one Properties value and added only when
						// non-empty.
						providerProps.put("PROXY_SETTINGS",proxySettings);	
					}
				}
				
				Properties msgProps = new Properties();
				// NUMBERS holds the String array itself, not a joined string.
				msgProps.put("NUMBERS", mobileNos);
				msgProps.put("MESSAGE",msg); 

				prop = sendSMS(classToInvoke, providerProps, msgProps);
				
				statusMessage = (String) prop.get("statusMessage");
				// The sent count and the balance alert are updated only when the provider reports
				// the message as sent.
				boolean isMsgSent = (boolean) prop.get("isMsgSent");

				if(isMsgSent){
					setSMSSentCount(selectedProvider, msg, accDetails);
				}
			}
			else{
				statusMessage = "adssp.admin.server_settings.no_provider_configured";
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in sendSMS:" + e);
		}
		return statusMessage;
	}

	/**
	 * Creates the provider through its no-argument constructor, passes it the properties, sends,
	 * then reads its delivery status. The returned map always holds both isMsgSent and
	 * statusMessage.
	 */
	public static HashMap sendSMS(Class classToInvoke, Properties providerProps, Properties msgProps) {
		HashMap prop = new HashMap();
		// Defaults to true; it is set to false when the provider throws, and the exception is
		// caught below and both keys are still put in the map.
		Boolean isMsgSent = true;
		String statusMessage = "";
		try {
			SMSProvider providerClass = (SMSProvider) classToInvoke.newInstance();
			providerClass.setSMSProperties(providerProps, msgProps);
			providerClass.sendSMS();
			// getDeclaredMethods lists only methods declared on the class itself, so isMsgSent is
			// asked only when the provider class declares that method. Otherwise the default true
			// stands.
			Method[] methods = classToInvoke.getDeclaredMethods();
			for(Method method : methods){

				if (method.getName().equalsIgnoreCase("isMsgSent")) {

					isMsgSent = providerClass.isMsgSent();

				}
			}
			statusMessage = providerClass.getDeliveryStatus();
		}
		catch (Exception e) {
			// Any failure, including a class that isn't an SMSProvider, counts as not sent, and
			// the status keeps any value set before the throw.
			isMsgSent = false;
			logger.log(Level.INFO,"Exception in sendSMS:" + e);
		}
		prop.put("isMsgSent", isMsgSent);
		prop.put("statusMessage", statusMessage);

		return prop;
	}
	/**
	 * True only when a provider with this fixed name is found across the provider and API settings
	 * tables. Returns false when the lookup throws.
	 */
	public static boolean isSMSAddonConfigured(){
		try{
			ArrayList smsTables = new ArrayList();
			smsTables.add("ADSSMSProvider");
			smsTables.add("ADSSMSAPISettings");

			Criteria crit = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), "Clickatell", QueryConstants.EQUAL,false);
			DataObject obj = CommonUtil.getPersistence().get(smsTables, crit);
			if(obj.isEmpty()){
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean isSMSConfigured(){
		// Builds the full settings object, so each call runs all of its queries.
		return getSMSSettings().has("SELECTED_PROVIDER");
	}
	
	/**
	 * Same selected-account test as getSMSSettings, but persistence errors reach the caller.
	 */
	public static boolean isSMSServerConfigured(Long providerId) throws Exception{
		Criteria accCri = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
		accCri = accCri.and(new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), true, QueryConstants.EQUAL));
		DataObject accDO = CommonUtil.getPersistence().get("ADSSMSServerConfig",accCri);
		if(! accDO.isEmpty()){
			return true;
		}
		return false;
	}

	/**
	 * Returns null both when no provider has this name and when the lookup fails.
	 */
	public static Long getProviderId(String providerName){
		try{
			Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), providerName, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", c);
			if(obj.isEmpty()){
				return null;
			}
			else{
				Row r = obj.getRow("ADSSMSProvider");
				return (Long)r.get("PROVIDER_ID");
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getProviderId : ",e);
			return null;
		}
	}

	public static String getProviderName(Long providerId){
		try{
			Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", c);
			if(obj.isEmpty()){
				return null;
			}
			else{
				Row r = obj.getRow("ADSSMSProvider");
				return (String)r.get("PROVIDER_NAME");
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getProviderName : ",e);
			return null;
		}
	}

	/**
	 * The success key yields a non-failure response with no lookup. Any other key is treated as a
	 * failure and passed to setTrobleShootingSteps for its message and steps. A null error throws
	 * at the first check and returns an empty object.
	 */
	public static JSONObject getServerResponse(String error, String type) {

		JSONObject serverResponse = new JSONObject();
		try {

			if (error.equalsIgnoreCase("adssp.common.text.smssent")) {
				serverResponse.put("isResponseFailure", false);
				serverResponse.put("isTroubleShooingExists", false);
				serverResponse.put("responseMsg", error);
				return serverResponse;
			}
			
			serverResponse.put("isResponseFailure", true);
			serverResponse.put("isTroubleShooingExists", false);

			setTrobleShootingSteps(error, serverResponse, type);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return serverResponse;
	}

	/**
	 * For each error row whose server code and provider type match by LIKE, adds a block with
	 * header, server message, description and ordered steps. The first row's description becomes
	 * responseMsg unless one is already set. With no match, responseMsg is set to the bundle text
	 * looked up with the error itself as the key.
	 */
	public static void setTrobleShootingSteps(String error, JSONObject serverResponse, String type) {
		JSONArray tS_Error = new JSONArray();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			boolean hasErrorInDB = false;
			JSONArray troubleShootingsSteps = new JSONArray();
			Column clmn = Column.getColumn(ERROR_TABLE.NAME, ERROR_TABLE.SERVER_ERROR_CODE);
			Criteria crit = new Criteria(clmn, error, QueryConstants.LIKE);
			crit = crit.and(new Criteria(Column.getColumn(ERROR_TABLE.NAME, ERROR_TABLE.PROVIDER_TYPE), type, QueryConstants.LIKE));
			DataObject dObj = DataAccess.get(ERROR_TABLE.NAME, crit);
			if (!dObj.isEmpty()) {
				Iterator it = dObj.getRows(ERROR_TABLE.NAME);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					hasErrorInDB = true;
					
					String errorDes = (String) r.get(ERROR_TABLE.ERROR_DESCRIPTION);
					if(!serverResponse.has("responseMsg")) {
						serverResponse.put("responseMsg", errorDes);
					}

					String providerType = (String) r.get(ERROR_TABLE.PROVIDER_TYPE);
					JSONObject errorJSON = new JSONObject();
					errorJSON.put("tBHeader", providerType);
					errorJSON.put("tBHeaderMsg", (String) r.get(ERROR_TABLE.SERVER_ERROR_MESSAGE));
					errorJSON.put("tBMsg", errorDes);

					JSONArray tbSteps = new JSONArray();

					String sspErrorCode = (String) r.get(ERROR_TABLE.SSP_ERROR_CODE);

					SelectQuery query = new SelectQueryImpl(Table.getTable(TROUBLESHOOT_TABLE.NAME));
					query.addSelectColumn(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.ERROR_CODE));
					query.addSelectColumn(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.STEPS_ID));
					query.addSelectColumn(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.TROUBLESHOOTING_STEP));
					// Ascending STEPS_ID keeps the steps in their stored order.
					SortColumn sortCol = new SortColumn(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.STEPS_ID), true);
					query.addSortColumn(sortCol);
					Criteria errorCodeCrit = new Criteria(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.ERROR_CODE),
							sspErrorCode, QueryConstants.EQUAL, false);
					query.setCriteria(errorCodeCrit);

					DataObject obj = CommonUtil.getPersistence().get(query);
					if(!obj.isEmpty()) {

						Iterator it1 = obj.getRows(TROUBLESHOOT_TABLE.NAME);
						while (it1.hasNext()) {

							Row r1 = (Row) it1.next();

							String tb = (String) r1.get(TROUBLESHOOT_TABLE.TROUBLESHOOTING_STEP);
							tbSteps.put(tb);
						}
					}
					else {
						
						// With no stored steps, the raw server error code is shown as the only
						// step.
						tbSteps.put("Server Error Code : " + error);
					}

					errorJSON.put("tbSteps", tbSteps);
					troubleShootingsSteps.put(errorJSON);
				}
			}

			if (hasErrorInDB) {
				serverResponse.put("isTroubleShooingExists", hasErrorInDB);
				serverResponse.put("troubleShootingsSteps", troubleShootingsSteps);
			} else {
				serverResponse.put("isTroubleShooingExists", hasErrorInDB);
				serverResponse.put("responseMsg", rb.getString(error));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Maps a provider name and its access parameters to an SMS_PROVIDERS name, comparing without
	 * case. accessParams is read as JSON for CUSTOM_SMS_TYPE, or taken whole as the type when that
	 * fails. For example, ("custom", "http") fails to parse, so the type becomes "http" and HTTP
	 * is returned. Any combination not listed returns "".
	 */
	public static String getProviderName(String providerName,String accessParams) throws Exception {
		String type = "";
		String customSMSType  = "";
		String selectedProvider = providerName;
		if(!"GSMModem".equalsIgnoreCase(selectedProvider) && !"Modem".equalsIgnoreCase(selectedProvider)) {

			try {		
				customSMSType = new JSONObject(accessParams).getString("CUSTOM_SMS_TYPE");
			}
			catch (Exception ex) {
				 // This also runs when the text is valid JSON without CUSTOM_SMS_TYPE. The whole
				 // JSON text then becomes the type, matches no case, and "" is returned.
				 customSMSType = accessParams;
			}
		}
		else {
			// Both modem names return before accessParams is read, so it may be anything for them.
			return SMS_PROVIDERS.GSMModem.toString();
		}
			
		if("Clickatell".equalsIgnoreCase(selectedProvider)) {
			return SMS_PROVIDERS.CLICKATELL.toString();
		}

		if("SMPP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider)){
			return  SMS_PROVIDERS.SMPP.toString(); 
		}
		if("HTTP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider)){
			return SMS_PROVIDERS.HTTP.toString(); 
		}	
		if("SMTP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider)){
			return SMS_PROVIDERS.SMTP.toString(); 
		}
			
		return type;
	}
	
	/**
	 * Returns null when the send may go ahead, or else a resource key. Limits apply only to the
	 * licensed provider. Since the sent count is parsed before that check, a missing or
	 * non-numeric NO_OF_SMS_SENT returns the limit key for every provider.
	 */
	public static String getCreditAvailableErrorStatus(String providerName,String message, JSONObject accDetails) throws Exception{
		try{
			Long noOfSMSSent = Long.parseLong(accDetails.getString("NO_OF_SMS_SENT"));			
			String licensedProvider = LicenseManager.getInstance().getLicenseProperty("SMSGateway", "ProviderName");
			if(!providerName.equals(licensedProvider)){
				return null;
			}
			Long noOfSMSPurchased = Long.parseLong(LicenseManager.getInstance().getLicenseProperty("SMSGateway", "NumberOfSMS"));
			// For example, 100 purchased and 98 sent leaves a balance of 2. If stringSplitCount
			// returns 3, then 2 - 3 < 0 gives the limit key. If it returns 2, then 0 >= 0 allows
			// the send.
			Long balanceLeft = noOfSMSPurchased - noOfSMSSent;
			// Credit Limit Exceeded
			if (balanceLeft <= 0) {
				return "adssp.sms_gateway.common.no_credit_left";
			}
			// Message limit exceeded
			int concatCount = StringUtil.stringSplitCount(message, UNICODE_CHAR_LIMIT);
			if (balanceLeft - concatCount >= 0) {
				// Enough credit left for this message
				return null;
			} else {
				return "adssp.admin.server_settings.smssettings.error_description221";
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// A failure to parse the license count also lands here and blocks the send.
			return "adssp.admin.server_settings.smssettings.error_description221";
		}

	}

	/**
	 * Adds the message's segment count to the stored total, saves it, and writes it back into the
	 * caller's accDetails. When NOTIFY_ADMIN is "1" and the balance is at or below
	 * ACCOUNT_THRESHOLD, it mails an alert to each comma-separated EMAIL_ID. This reads the
	 * license through a different CommonUtil class than getCreditAvailableErrorStatus.
	 */
	public static void setSMSSentCount(String providerName,String message, JSONObject accDetails){
		try{
			Long noOfSMSSent = Long.parseLong(accDetails.getString("NO_OF_SMS_SENT"));
			String licensedProvider = com.adventnet.sym.adsm.common.server.util.CommonUtil.getLicenseProperty("SMSGateway", "ProviderName");
			if(providerName.equals(licensedProvider)){
				int concatCount = StringUtil.stringSplitCount(message, UNICODE_CHAR_LIMIT);
				noOfSMSSent = noOfSMSSent + concatCount;
				setSMSSentCount(providerName, noOfSMSSent);
				// Updates the caller's JSON in place so it matches the stored count.
				accDetails.put("NO_OF_SMS_SENT", noOfSMSSent.toString());

				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				String notifyAdmin = accDetails.getString("NOTIFY_ADMIN");
				String threshold = accDetails.getString("ACCOUNT_THRESHOLD");
				String adminMailId = accDetails.getString("EMAIL_ID");
				Long noOfSMSPurchased = Long.parseLong(com.adventnet.sym.adsm.common.server.util.CommonUtil.getLicenseProperty("SMSGateway", "NumberOfSMS"));
				Long balanceLeft = noOfSMSPurchased - noOfSMSSent;

				// For example, 100 purchased and 95 sent gives a balance of 5. With threshold
				// "10", 5 <= 10 sends the alert, and every later send repeats it while the balance
				// stays at or below the threshold.
				if (notifyAdmin.equals("1") && balanceLeft <= Long.parseLong(threshold)) {
					HashMap map = new HashMap();
					map.put("MAIL_IDS", adminMailId.split(","));
					map.put("MAIL_SUBJECT", rb.getString("adssp.admin.server_settings.sms_balance_alert_sub"));
					map.put("MAIL_CONTENT", rb.getString("adssp.admin.server_settings.sms_balance_alert_body"));
					// The same table goes to sendMail and then to addAuditLogs, which still runs
					// when sending the mail threw.
					Hashtable auditProps = new Hashtable();
					try {
						SendMailAPI.getInstance().sendMail(map, auditProps, ServerUtil.getMailServerSettings());
					} catch (Exception e) {
						e.printStackTrace();
					}
					AuditAPI.getInstance();
					AuditAPI.addAuditLogs(auditProps);
					logger.log(Level.INFO,"Send notification to admin");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Joins the provider and account tables on the provider name and parses the stored text count.
	 * Returns 0 when nothing matches or the lookup or parse fails.
	 */
	public static Long getSMSSentCount(String providerName){
		Long noOfSMSSent = new Long(0);
		try {
			ArrayList smsTables = new ArrayList();
			smsTables.add("ADSSMSProvider");
			smsTables.add("ADSSMSServerConfig");

			Criteria crit = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), providerName, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(smsTables, crit);
			if(!obj.isEmpty()){

				Row r = obj.getRow("ADSSMSServerConfig");
				noOfSMSSent = Long.parseLong((String)r.get("NO_OF_SMS_SENT"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return noOfSMSSent;

	}

	/**
	 * Saves the count through setSMSSettings with an account holding only PROVIDER_ID and
	 * NO_OF_SMS_SENT. With no IS_SELECTED key, no selection is reset, and the empty-string
	 * skipping leaves other columns alone. Failures are printed, not rethrown.
	 */
	public static void setSMSSentCount(String providerName,Long noOfSMSSent){
		try{
			Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), providerName, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", c);
			if(!obj.isEmpty()){
				Row r = obj.getRow("ADSSMSProvider");
				Long providerId = (Long)r.get("PROVIDER_ID");

				JSONObject smsAccount = new JSONObject();
				smsAccount.put("PROVIDER_ID", providerId);
				smsAccount.put("NO_OF_SMS_SENT", noOfSMSSent.toString());

				JSONObject smsSettings = new JSONObject();
				smsSettings.put("PROVIDER_ID", providerId);
				smsSettings.put("SMS_ACCOUNT", smsAccount);

				setSMSSettings(smsSettings);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The names returned by getProviderName(String, String) to identify the gateway kind.
	 */
	public enum SMS_PROVIDERS {
		GSMModem,
		CLICKATELL,
		SMTP,
		HTTP,
		SMPP;
	}
}
