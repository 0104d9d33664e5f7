/*
 * Reads password-sync and single-sign-on application settings from persistence tables and shapes
 * them for the self-service portal. getIAMAccConfigDetails is the main path: it takes the enabled
 * config ids from getIAMAccConfigIds, then for each config row calls the provider, SAML, auth-mode
 * and linked-account lookups below to build one JSON entry per host. linkAccount, unlinkAccount,
 * isAccountLinked and getOtherAccountUserName all work on SSPPSLinkedAccounts rows keyed by login
 * id and config id. Most lookups print and swallow exceptions and return an empty or null result,
 * while linkAccount and unlinkAccount rethrow.
 */
package com.calvodex.adssp.server.selfservice.nonad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.PasswordSyncConstants;
import com.calvodex.ads.fw.iamapps.handler.IAMAccountHandler;
import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAMApplicationsHandler extends PasswordSyncConstants {
	  private static Logger logger = Logger.getLogger(IAMApplicationsHandler.class.getName());
	  
	  /**
	   * Collects enabled config ids in two passes: first those tied to the policy through
	   * SSPPSPolicies, each checked against its ADSIAMAppConfig row, then every enabled config
	   * whose SSPPSConfPolicy row has ASSIGN_ALL_POLICIES set. A config that is both linked to the
	   * policy and assigned to all policies is added twice. Any exception returns whatever was
	   * gathered up to that point.
	   */
	  public static ArrayList getIAMAccConfigIds(long policyId) {
	    ArrayList<Long> appConfigIds = new ArrayList<Long>();
	    try {
	      Row row = null;
	      Criteria crit = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), Long.valueOf(policyId), QueryConstants.EQUAL);
	      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("SSPPSPolicies", crit);
	      Iterator it = dataObject.getRows("SSPPSPolicies");
	      while (it.hasNext()) {
	        row = (Row)it.next();
	        Long pSConfigId = (Long)row.get("APP_CONFIG_ID");
	        Criteria crit1 = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), pSConfigId, QueryConstants.EQUAL);
	        DataObject dataObject1 = CommonUtil.getPersistence(new boolean[0]).get("ADSIAMAppConfig", crit1);
	        Iterator it1 = dataObject1.getRows("ADSIAMAppConfig");
	        while (it1.hasNext()) {
	          Row row1 = (Row)it1.next();
	          // IS_ENABLED is unboxed directly, so a null value throws and ends the whole scan
	          // through the catch below.
	          if (((Boolean)row1.get("IS_ENABLED")).booleanValue())
	            appConfigIds.add(pSConfigId); 
	        } 
	      } 
	      ArrayList tablesList = new ArrayList();
	      tablesList.add("ADSIAMAppConfig");
	      tablesList.add("SSPPSConfPolicy");
	      boolean[] isLeftJoins = new boolean[tablesList.size()];
	      Arrays.fill(isLeftJoins, true);
	      // The filter is on the joined SSPPSConfPolicy column, so the config rows read below are
	      // those marked for all policies.
	      crit = new Criteria(Column.getColumn("SSPPSConfPolicy", "ASSIGN_ALL_POLICIES"), Boolean.valueOf(true), QueryConstants.EQUAL);
	      SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, crit);
	      dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
	      it = dataObject.getRows("ADSIAMAppConfig");
	      while (it.hasNext()) {
	        row = (Row)it.next();
	        if (((Boolean)row.get("IS_ENABLED")).booleanValue())
	          appConfigIds.add((Long)row.get("APP_CONFIG_ID")); 
	      } 
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return appConfigIds;
	  }
	  
	  /**
	   * Builds the JSON array of hosts shown to one user under a policy. The user's name and
	   * domain come from the login record. Each enabled config then gets provider metadata, the
	   * auto-link flag, modules, auth mode, an optional SAML URL and a mapped user name. AD
	   * entries also get PROVIDER_CLASS and USERNAME, which PasswordSyncListener reads, and can be
	   * dropped. An exception partway through returns the hosts added before it.
	   */
	  public static JSONArray getIAMAccConfigDetails(Long policyId, Long loginId) {
	    JSONArray hosts = new JSONArray();
	    try {
	      int count = 0;
	      String samAccName = ADSSPUserHandler.getUser(loginId).get("NAME").toString();
	      String domainName = ADSSPUserHandler.getUser(loginId).get("DOMAIN_NAME").toString();
	      ArrayList<Long> appConfigIdList = getIAMAccConfigIds(policyId);
	      Long[] appConfigIds = appConfigIdList.<Long>toArray(new Long[appConfigIdList.size()]);
	      // The id list may hold duplicates, but the IN lookup returns each config row once, so no
	      // host repeats.
	      Criteria crit = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), appConfigIds, QueryConstants.IN, false);
	      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADSIAMAppConfig", crit);
	      Iterator it = dataObject.getRows("ADSIAMAppConfig");
	      while (it.hasNext()) {
	        Boolean addHost = Boolean.valueOf(true);
	        Row row = (Row)it.next();
	        Long appConfigId = (Long)row.get("APP_CONFIG_ID");
	        Long appId = (Long)row.get("APP_ID");
	        String providerName = getProviderName(appId);
	        String appName = getProviderAttribute(appId, "APP_NAME");
	        String hostName = (String)row.get("HOST_NAME");
	        String hostDispName = (String)row.get("HOST_DISPLAY_NAME");
	        // Provider category 1 or the Active Directory provider key gets the domain-name label,
	        // and every other provider gets the host-name label.
	        String hostLabelName = (LinkAccountsHandler.getProviderCategoryID(providerName).longValue() != 1L && 
	          !providerName.equalsIgnoreCase("adssp.config.admin_tools.pwd_sync.activedirectory")) ? "adssp.config.admin_tools.pwd_sync.hostname_label" : "adssp.config.admin_tools.helpdesk.domain_name";
	        Boolean isAutoLink = Boolean.parseBoolean(IAMAccountHandler.isAutoLinked(appConfigId));
	        String iamModules = IAMAppHandler.getConfigParamValue("MODULES", String.valueOf(appConfigId));
	        // This is the name used for auto-linked hosts; the manual-link branch below replaces
	        // it.
	        String mappedUserName = LinkAccountsHandler.getMappedUserName(appConfigId, loginId, samAccName);
	        JSONObject host = new JSONObject();
	        host.put("APP_CONFIG_ID", appConfigId);
	        host.put("APP_ID", appId);
	        host.put("APP_NAME", appName);
	        host.put("PROVIDER_NAME", providerName);
	        host.put("HOST_NAME", hostName);
	        host.put("HOST_DISPLAY_NAME", (String)row.get("HOST_DISPLAY_NAME"));
	        host.put("ICON_STYLE", getProviderAttribute(appId, "ICON_STYLE"));
	        host.put("SP_BIG_ICON", getProviderAttribute(appId, "SP_BIG_ICON"));
	        host.put("IAM_MODULES", iamModules);
	        host.put("AUTO_LINK_USER", isAutoLink);
	        host.put("AUTH_MODE", getAuthMode(appId));
	        if (!isAutoLink.booleanValue()) {
	          // isAccountLinked returns false when a linked row exists. For example, with a stored
	          // row for jdoe it gives false, mappedUserName becomes jdoe and IS_ACCOUNT_LINKED is
	          // stored as true; with no row the name becomes "-" and the flag false.
	          Boolean isAccountLinked = Boolean.valueOf(isAccountLinked(loginId.longValue(), appConfigId.longValue()));
	          if (!isAccountLinked.booleanValue()) {
	            mappedUserName = getOtherAccountUserName(loginId.longValue(), appConfigId.longValue());
	          }else {
				mappedUserName = "-";
			}
	          host.put("IS_ACCOUNT_LINKED", Boolean.valueOf(!isAccountLinked.booleanValue()));
	        } 
	        // MODULES is matched by substring, so any value containing SSO qualifies.
	        if (iamModules.contains("SSO")) {
	          String samlUrl = getSAMLUrl(policyId, appConfigId);
	          // For the google provider the mapped user name is appended directly to the stored
	          // URL, so that URL must end where the user name belongs. A null URL stays null.
	          if (appName.equals("google") && samlUrl != null)
	            samlUrl = samlUrl + mappedUserName; 
	          host.put("SAML_URL", samlUrl);
	        } 
	        host.put("MAPPED_USER_NAME", mappedUserName);
	        // The raw name stays in MAPPED_USER_NAME for logic, and the escaped copy is only for
	        // display.
	        host.put("DISP_USER_NAME", StrUtil.htmlEscape(mappedUserName));
	        host.put("DISP_HOST_NAME", StrUtil.htmlEscape(hostDispName));
	        host.put("HOST_LABEL_NAME", hostLabelName);
	        if (appName.equalsIgnoreCase("ad")) {
	          // Looks up this app's PASSWORD_SYNC API row so that its class name travels with the
	          // host entry.
	          Criteria appIdCrit = new Criteria(Column.getColumn("ADSIAMAppAPIs", "APP_ID"), appId, QueryConstants.EQUAL, false);
	          Criteria apiCrit = appIdCrit.and(new Criteria(Column.getColumn("ADSIAMAppAPIs", "API_NAME"), "PASSWORD_SYNC", QueryConstants.EQUAL, false));
	          DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("ADSIAMAppAPIs", apiCrit);
	          if (!obj.isEmpty()) {
	            Row apiMatchedRow = obj.getFirstRow("ADSIAMAppAPIs");
	            host.put("PROVIDER_CLASS", apiMatchedRow.get("API_CLASS_NAME"));
	          } 
	          host.put("USERNAME", mappedUserName);
	          // AD hosts are skipped when they match the user's own domain, compared
	          // case-insensitively, or when they are auto-linked and LinkAccountsHandler cannot
	          // find the user there.
	          if (domainName.equalsIgnoreCase(hostName)) {
	            addHost = Boolean.valueOf(false);
	          } else if (isAutoLink.booleanValue() && !LinkAccountsHandler.isUserFoundInApp(host)) {
	            addHost = Boolean.valueOf(false);
	          } 
	        } 
	        // count advances only for added hosts, so indices stay contiguous. With three configs
	        // and the second skipped, hosts land at 0 and 1.
	        if (addHost.booleanValue())
	          hosts.put(count++, host); 
	      } 
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return hosts;
	  }
	  
	  /**
	   * Returns the named column of the app's ADSIAMApplications row, cast to String, so
	   * attribName must name a text column. A failed lookup prints and returns null.
	   */
	  public static String getProviderAttribute(Long providerId, String attribName) {
	    String providerName = null;
	    try {
	      Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_ID"), providerId, QueryConstants.EQUAL);
	      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADSIAMApplications", c);
	      Row row = dataObject.getFirstRow("ADSIAMApplications");
	      providerName = (String)row.get(attribName);
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return providerName;
	  }
	  
	  /**
	   * Flattens one config into a JSON object: admin credentials and token from the first
	   * ADSIAMAppConfig row, then each ADSIAMAppConfigParams row as PARAM_NAME to PARAM_VALUE.
	   * Params are put after the fixed keys, so a param with the same name replaces one. An
	   * unknown config gives an empty object.
	   */
	  public static JSONObject getHostDetails(long pSConfigId) {
	    JSONObject host = new JSONObject();
	    try {
	      ArrayList tablesList = new ArrayList();
	      tablesList.add("ADSIAMAppConfig");
	      tablesList.add("ADSIAMAppConfigParams");
	      boolean[] isLeftJoins = new boolean[tablesList.size()];
	      Arrays.fill(isLeftJoins, true);
	      Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), Long.valueOf(pSConfigId), QueryConstants.EQUAL);
	      SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
	      DataObject dataobject = CommonUtil.getPersistence(new boolean[0]).get(query);
	      if (!dataobject.isEmpty()) {
	        Row row = dataobject.getFirstRow("ADSIAMAppConfig");
	        host.put("ADMIN_PASSWORD", row.get("PASSWORD"));
	        host.put("ADMIN_USER_NAME", row.get("USER_NAME"));
	        host.put("AUTH_TOKEN", row.get("AUTH_TOKEN"));
	        // The left join can return a config with no params, in which case this table is
	        // absent.
	        if (dataobject.containsTable("ADSIAMAppConfigParams")) {
	          Iterator params = dataobject.getRows("ADSIAMAppConfigParams");
	          while (params.hasNext()) {
	            row = (Row)params.next();
	            host.put((String)row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
	          } 
	        } 
	      } 
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return host;
	  }
	  
	  /**
	   * Returns the config's SAML_URL param only when the config is assigned to all policies or
	   * linked to policyId. Otherwise, or when the param is missing or a lookup fails, it returns
	   * null.
	   */
	  public static String getSAMLUrl(Long policyId, Long appConfigId) {
	    try {
	      Criteria criteria = new Criteria(Column.getColumn("SSPPSConfPolicy", "ASSIGN_ALL_POLICIES"), Boolean.valueOf(true), QueryConstants.EQUAL);
	      criteria = criteria.and(new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
	      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("SSPPSConfPolicy", criteria);
	      boolean shudReturn = false;
	      if (!dataObject.isEmpty()) {
	        shudReturn = true;
	      } else {
	        criteria = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
	        criteria = criteria.and(new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
	        dataObject = CommonUtil.getPersistence(new boolean[0]).get("SSPPSPolicies", criteria);
	        if (!dataObject.isEmpty())
	          shudReturn = true; 
	      } 
	      if (!shudReturn)
	        return null; 
	      criteria = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "SAML_URL", QueryConstants.EQUAL);
	      criteria = criteria.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
	      dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADSIAMAppConfigParams", criteria);
	      if (dataObject.isEmpty())
	        return null; 
	      // PARAM_VALUE is converted with toString, so a null value throws and the catch returns
	      // null.
	      return dataObject.getFirstRow("ADSIAMAppConfigParams").get("PARAM_VALUE").toString();
	    } catch (Exception e) {
	      e.printStackTrace();
	      return null;
	    } 
	  }
	  
	  /**
	   * Adds one SSPPSLinkedAccounts row from LOGIN_ID, APP_CONFIG_ID and USER_NAME. APP_CONFIG_ID
	   * must be held as a Long in the JSON, or the cast fails. Errors are printed and rethrown.
	   */
	  public static void linkAccount(JSONObject accountDetails) throws Exception {
	    try {
	      DataObject dataobject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
	      long pSConfigId = ((Long)accountDetails.get("APP_CONFIG_ID")).longValue();
	      Row row = new Row("SSPPSLinkedAccounts");
	      row.set("LOGIN_ID", accountDetails.get("LOGIN_ID"));
	      row.set("APP_CONFIG_ID", Long.valueOf(pSConfigId));
	      row.set("USER_NAME", accountDetails.get("USER_NAME"));
	      dataobject.addRow(row);
	      CommonUtil.getPersistence(new boolean[0]).add(dataobject);
	    } catch (Exception e) {
	      e.printStackTrace();
	      throw e;
	    } 
	  }
	  
	  /**
	   * Deletes every SSPPSLinkedAccounts row matching both the config id and the login id. Errors
	   * are printed and rethrown.
	   */
	  public static void unlinkAccount(long loginId, long pSConfigId) throws Exception {
	    try {
	      Criteria c = new Criteria(Column.getColumn("SSPPSLinkedAccounts", "APP_CONFIG_ID"), Long.valueOf(pSConfigId), QueryConstants.EQUAL);
	      c = c.and(Column.getColumn("SSPPSLinkedAccounts", "LOGIN_ID"), Long.valueOf(loginId), QueryConstants.EQUAL);
	      CommonUtil.getPersistence(new boolean[0]).delete(c);
	    } catch (Exception e) {
	      e.printStackTrace();
	      throw e;
	    } 
	  }
	  
	  /**
	   * Returns true when no SSPPSLinkedAccounts row matches the login and config, and also when
	   * the query fails. It returns false only when a row exists, and getIAMAccConfigDetails reads
	   * it with that meaning.
	   */
	  public static boolean isAccountLinked(long loginId, long pSConfigId) {
	    try {
	      Criteria c = new Criteria(Column.getColumn("SSPPSLinkedAccounts", "APP_CONFIG_ID"), Long.valueOf(pSConfigId), QueryConstants.EQUAL);
	      c = c.and(Column.getColumn("SSPPSLinkedAccounts", "LOGIN_ID"), Long.valueOf(loginId), QueryConstants.EQUAL);
	      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("SSPPSLinkedAccounts", c);
	      Iterator it = dataObject.getRows("SSPPSLinkedAccounts");
	      if (!it.hasNext())
	        return true; 
	      Row row = (Row)it.next();
	    } catch (Exception e) {
	      e.printStackTrace();
	      return true;
	    } 
	    return false;
	  }
	  
	  /**
	   * Reads DISPLAY_NAME of the app's ADSIAMApplications row. A failed lookup prints and returns
	   * null.
	   */
	  public static String getProviderName(Long providerId) {
	    String providerName = null;
	    try {
	      Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_ID"), providerId, QueryConstants.EQUAL);
	      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADSIAMApplications", c);
	      Row row = dataObject.getFirstRow("ADSIAMApplications");
	      providerName = (String)row.get("DISPLAY_NAME");
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return providerName;
	  }
	  
	  /**
	   * Returns the USER_NAME stored for the login and config, using the first row if several
	   * match, or null when the lookup fails.
	   */
	  public static String getOtherAccountUserName(long loginId, long pSConfigId) {
	    String username = null;
	    try {
	      Criteria c = new Criteria(Column.getColumn("SSPPSLinkedAccounts", "APP_CONFIG_ID"), Long.valueOf(pSConfigId), QueryConstants.EQUAL);
	      c = c.and(Column.getColumn("SSPPSLinkedAccounts", "LOGIN_ID"), Long.valueOf(loginId), QueryConstants.EQUAL);
	      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("SSPPSLinkedAccounts", c);
	      Row row = dataObject.getFirstRow("SSPPSLinkedAccounts");
	      username = (String)row.get("USER_NAME");
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return username;
	  }
	  
	  /**
	   * Loads the app's AUTHENTICATION class by name, creates an instance with its no-argument
	   * constructor and reads its declared authMode field reflectively. Any failure, such as a
	   * missing class entry, a missing field or a field that cannot be read, is logged at INFO and
	   * keeps the FormVerification default.
	   */
	  public static String getAuthMode(Long appId) {
	    String authModeFieldValue = "FormVerification";
	    try {
	      JSONObject classDet = IAMAppHandler.getClassLocationInJSON(appId, "AUTHENTICATION");
	      String authClassLoc = (String)classDet.get("CLASS_LOCATION");
	      Class<?> authClass = Class.forName(authClassLoc);
	      Object authClassObj = authClass.newInstance();
	      Field authModeField = authClassObj.getClass().getDeclaredField("authMode");
	      authModeFieldValue = (String)authModeField.get(authClassObj.getClass());
	    } catch (Exception e) {
	      logger.log(Level.INFO, "LinkAccountsHandler::getAuthMode No authMode found for this appId - " + appId);
	    } 
	    return authModeFieldValue;
	  }
	  
	  /**
	   * Maps a numeric error code string to a resource key. Both sides are parsed as longs, so "7"
	   * and "00007" match alike. Some codes share a key, for example 2, 7 and 28 all give
	   * invalid_credential. An unmatched code returns an empty string, and a non-numeric one
	   * throws NumberFormatException to the caller.
	   */
	  public static String setADSSPErrorMessage(String errorCode) {
	    String adsspKey = "";
	    Long errCode = Long.valueOf(Long.parseLong(errorCode));
	    if (errCode.longValue() == Long.parseLong("00001")) {
	      adsspKey = "adssp.nonad.pwdsync.power_shell_error";
	    } else if (errCode.longValue() == Long.parseLong("00002")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_credential";
	    } else if (errCode.longValue() == Long.parseLong("00003")) {
	      adsspKey = "adssp.nonad.pwdsync.enable_api";
	    } else if (errCode.longValue() == Long.parseLong("00004")) {
	      adsspKey = "adssp.nonad.pwdsync.proxy_error_details";
	    } else if (errCode.longValue() == Long.parseLong("00005")) {
	      adsspKey = "adssp.nonad.pwdsync.proxy_error_message";
	    } else if (errCode.longValue() == Long.parseLong("00006")) {
	      adsspKey = "adssp.nonad.pwdsync.error_in_domain_name";
	    } else if (errCode.longValue() == Long.parseLong("00007")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_credential";
	    } else if (errCode.longValue() == Long.parseLong("00008")) {
	      adsspKey = "adssp.nonad.pwdsync.access_denied";
	    } else if (errCode.longValue() == Long.parseLong("00009")) {
	      adsspKey = "adssp.nonad.pwdsync.internal_error";
	    } else if (errCode.longValue() == Long.parseLong("00010")) {
	      adsspKey = "adssp.nonad.pwdsync.no_certificate_installed";
	    } else if (errCode.longValue() == Long.parseLong("00011")) {
	      adsspKey = "adssp.nonad.pwdsync.certificate_installed_needed_restart";
	    } else if (errCode.longValue() == Long.parseLong("00012")) {
	      adsspKey = "adssp.nonad.pwdsync.system_unreachable";
	    } else if (errCode.longValue() == Long.parseLong("00013")) {
	      adsspKey = "adssp.nonad.pwdsync.user_not_found";
	    } else if (errCode.longValue() == Long.parseLong("00014")) {
	      adsspKey = "adssp.nonad.pwdsync.email_not_valid";
	    } else if (errCode.longValue() == Long.parseLong("00015")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_password";
	    } else if (errCode.longValue() == Long.parseLong("00016")) {
	      adsspKey = "adssp.nonad.pwdsync.user_id_disabled";
	    } else if (errCode.longValue() == Long.parseLong("00017")) {
	      adsspKey = "adssp.nonad.pwdsync.port_out_of_range";
	    } else if (errCode.longValue() == Long.parseLong("00018")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_port";
	    } else if (errCode.longValue() == Long.parseLong("00019")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_schema";
	    } else if (errCode.longValue() == Long.parseLong("00020")) {
	      adsspKey = "adssp.nonad.pwdsync.domin_not_verified";
	    } else if (errCode.longValue() == Long.parseLong("00021")) {
	      adsspKey = "adssp.nonad.pwdsync.unsupported_api";
	    } else if (errCode.longValue() == Long.parseLong("00022")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_apikey";
	    } else if (errCode.longValue() == Long.parseLong("00023")) {
	      adsspKey = "adssp.nonad.pwdsync.ip_not_allowed_for_api";
	    } else if (errCode.longValue() == Long.parseLong("00024")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_auth_header";
	    } else if (errCode.longValue() == Long.parseLong("00025")) {
	      adsspKey = "adssp.nonad.pwdsync.unauthorized";
	    } else if (errCode.longValue() == Long.parseLong("00026")) {
	      adsspKey = "adssp.nonad.pwdsync.class_not_found";
	    } else if (errCode.longValue() == Long.parseLong("00027")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_apikey";
	    } else if (errCode.longValue() == Long.parseLong("00028")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_credential";
	    } else if (errCode.longValue() == Long.parseLong("00029")) {
	      adsspKey = "adssp.nonad.pwdsync.invalid_security_token";
	    } else if (errCode.longValue() == Long.parseLong("00030")) {
	      adsspKey = "adssp.nonad.pwdsync.google.enable_api";
	    } else if (errCode.longValue() == Long.parseLong("00031")) {
	      adsspKey = "ads.common.error.invalid_client_id_secret";
	    } else if (errCode.longValue() == Long.parseLong("00032")) {
	      adsspKey = "adssp.nonad.pwdsync.office365.power_shell_error";
	    } 
	    return adsspKey;
	  }
}
