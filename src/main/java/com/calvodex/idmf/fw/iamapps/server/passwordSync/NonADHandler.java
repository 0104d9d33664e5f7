/*
 * Runs password reset, password change and account unlock for one user across the applications
 * mapped to a directory, and connects accounts or reads user details through a per-application
 * synchronizer. Each bulk method works in two passes. The first pass resolves the user name and
 * attribute for each target configuration, writes them into that configuration's JSON, and stores
 * a PasswordSyncListener plus a placeholder status entry holding the application name. The second
 * pass runs every listener in the same order and replaces each placeholder with the listener's
 * result. Each operation has two overloads: one takes its configuration ids from a policy and
 * keeps only those with the password-sync module enabled, and one works on an explicit id list.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.i18n.IDMI18NHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own, so calls share nothing except the
 * configuration JSON objects returned by PasswordSyncHandler.
 */
public class NonADHandler extends IDMConstants
{
	/**
	 * Loads the synchronizer class named for the application and builds it with its public
	 * no-argument constructor. A missing class, a missing constructor or a class that is not a
	 * PasswordSynchronizer surfaces as an exception to the caller.
	 */
	public static PasswordSynchronizer getPwdSyncInstance(long appId)throws Exception{
		String className = PasswordSyncHandler.getClassName(appId);
		return (PasswordSynchronizer)Class.forName(className).getConstructor().newInstance();
	}

	/**
	 * Resets the password on every policy-mapped application where the user is either auto-linked
	 * or has a linked account, and returns a JSON object keyed by configuration id with each
	 * application's result.
	 */
	public static JSONObject resetPassword(String tempUsername, long policyId, String password, long loginId, long dirTypeId) throws Exception {

		JSONObject status = new JSONObject();
		JSONArray mappedAppConfigIds= PasswordSyncHandler.getMappedAppConfigIds(policyId);
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);

		JSONArray mappedAppUserAcc=new JSONArray();
		int mappedAppsCount = 0;
		// Sized to the number of configurations, which is an upper bound because each
		// configuration adds at most one listener. Skipped configurations leave trailing slots
		// null, and mappedAppsCount marks how many slots are filled.
		PasswordSyncListener[] pwdsync=new PasswordSyncListener[mappedAppConfigDetails.length()];
		// Configuration ids with auto-linking. A null list means no configuration takes the
		// auto-linked branch.
		ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();

		Iterator<String> configIds = mappedAppConfigDetails.keys();
		while(configIds.hasNext()) {
			String cId = configIds.next();
			JSONObject appConfigProps = mappedAppConfigDetails.getJSONObject(cId);
			Long pwdSyncModuleBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
			// A configuration is skipped only when it has a MODULES mask that lacks any bit of the
			// password-sync value; configurations without MODULES are kept. For example, with a
			// sync bit of 4, a MODULES value of 6 gives 6 & 4 = 4 and is kept, while 3 gives 0 and
			// is skipped.
			if(appConfigProps.has("MODULES") && (appConfigProps.getLong("MODULES") & pwdSyncModuleBit.longValue()) != pwdSyncModuleBit.longValue())	{
				continue;
			}
			com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId,Long.parseLong(cId));
			Long appConfigId = (Long)appConfigProps.get("APP_CONFIG_ID");
			Long appId = (Long)appConfigProps.get("APP_ID");
			// The auto-linked check comes before the linked-account check, so a configuration that
			// is both uses the mapped user name rather than the linked account name.
			if(autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)){
				String mappedUsername = tempUsername;
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId,loginId,dirTypeId,tempUsername);
				// Falls back to the caller's user name when no mapped name is found for this
				// application.
				if(autoLinkedUserName != null){
					mappedUsername = autoLinkedUserName;
				}
				String mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUsername);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				appConfigProps.put("NEW_PASSWORD", password);
				// For an application named "ad" (case-insensitive), the user must exist there or
				// the configuration is dropped. The JSON has already been filled in at this point,
				// so a dropped configuration still carries END_USER_NAME and NEW_PASSWORD.
				if(appConfigProps.getString("APP_NAME").equalsIgnoreCase("ad") && IDMEntityMappedAppsHandler.isUserFoundInApp(appConfigProps)==false) {
					continue;
				}
				// pwdsync and mappedAppUserAcc grow together, so index i in both refers to the
				// same configuration in the second pass.
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"resetPassword");
				mappedAppUserAcc.put(Long.parseLong(cId));
				// Temporary value: the application name is stored here so the second pass can take
				// it back out and build HOST_NAME from it.
				status.put(cId,appConfigProps.get("APPLICATION_NAME"));
			}
			else if(isAccLinked) {
				String username = idmApplicationsInterface.getLinkedAccountUserName(loginId,appConfigId);
				appConfigProps.put("END_USER_NAME", username);
				appConfigProps.put("NEW_PASSWORD", password);
				String mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"resetPassword");
				mappedAppUserAcc.put(Long.parseLong(cId));
				status.put(cId,appConfigProps.get("APPLICATION_NAME"));
			}
		}
		// Runs the actions only after every listener is built. The loop stops at whichever is
		// smaller, the policy's id count or the number of listeners actually created.
		for(int i=0; i<mappedAppConfigIds.length() && i < mappedAppsCount; i++) {
			pwdsync[i].doAction();
			// Reads the id from the parallel list, not from the policy list, because skipped
			// configurations make the two differ.
			String configId = mappedAppUserAcc.get(i).toString();
			Long appId = (Long)IDMAppHandler.getAppConfigProperty(Long.parseLong(configId), "APP_ID");
			String providerName = (String)IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME");
			JSONObject result = pwdsync[i].getStatus();
			result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
			String hostName = (String) status.remove(configId);
			// Builds the host label as the application name followed by the localized provider
			// display name in brackets, for example "Payroll" and "Directory" giving
			// "Payroll[Directory]". The status placeholder must still exist here, because a
			// missing entry would yield the text "null".
			hostName += "["+IDMI18NHandler.getADSResourceBundle(Long.valueOf(loginId)).getString(providerName)+"]";
			result.put("HOST_NAME", hostName);
			status.put(configId, result);
		}
		return status;
	}

	/**
	 * Resets the password on exactly the given configuration ids, in array order. Unlike the
	 * policy overload, it checks no module bit and drops no configuration: every id gets a
	 * listener, so listener index i matches array index i.
	 */
	public static JSONObject resetPassword(String tempUsername, String password, JSONArray mappedAppConfigIds, long loginId, long dirTypeId) throws Exception {
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONObject status = new JSONObject();
		int mappedAppsCount = 0;
		PasswordSyncListener[] pwdsync=new PasswordSyncListener[mappedAppConfigDetails.length()];
		for(int i=0;i<mappedAppConfigIds.length();i++){
			// Each id must be present in the details object; a missing key makes get throw, and
			// the whole call fails before any action runs.
			JSONObject appConfigProps = (JSONObject) mappedAppConfigDetails.get(mappedAppConfigIds.optString(i));
			Long appConfigId = (Long)appConfigProps.get("APP_CONFIG_ID");
			Long appId = (Long)appConfigProps.get("APP_ID");
			// The placeholder is written for every id before linking is checked, since every id is
			// later processed.
			status.put(mappedAppConfigIds.optString(i), appConfigProps.get("APPLICATION_NAME"));
			com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId,mappedAppConfigIds.getLong(i));
			// Here auto-linking is read from the account-mapping property for this configuration
			// and directory type, not from the shared auto-linked id list.
			Boolean isAutoLinked = (Boolean)IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId, "IS_AUTO_LINKING_ENABLED");
			String mappedUsername = tempUsername;
			String mappedAppAttribute = null;
			// Stays an empty object unless the account is linked and not auto-linked; only that
			// branch fills the full default attribute list.
			JSONObject mappedAppAttributeList = new JSONObject();
			if(isAutoLinked){
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId,loginId,dirTypeId,tempUsername);
				if(autoLinkedUserName != null){
					mappedUsername = autoLinkedUserName;
				}
				mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
			}
			else if(isAccLinked){
				mappedUsername = idmApplicationsInterface.getLinkedAccountUserName(loginId,appConfigId);
				mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
				mappedAppAttributeList = IDMAttributeHandler.getDefaultAppAttributeList(appId);
			}
			// When neither branch applies, the caller's user name and a null attribute are sent
			// unchanged.
			appConfigProps.put("END_USER_NAME", mappedUsername);
			appConfigProps.put("NEW_PASSWORD", password);
			appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
			appConfigProps.put("MAPPED_APP_ATTRIBUTE_LIST", mappedAppAttributeList);
			pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"resetPassword");
		}
		for(int i=0; i<mappedAppConfigIds.length() && i < mappedAppsCount; i++) {
			pwdsync[i].doAction();
			// Uses the caller's array directly, which is valid because every index received a
			// listener.
			String configId = mappedAppConfigIds.optString(i);
			Long appId = (Long)IDMAppHandler.getAppConfigProperty(Long.parseLong(configId), "APP_ID");
			String providerName = (String)IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME");
			JSONObject result = pwdsync[i].getStatus();
			result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
			String hostName = (String)status.remove(configId);
			hostName += "["+IDMI18NHandler.getADSResourceBundle(Long.valueOf(loginId)).getString(providerName)+"]";
			result.put("HOST_NAME", hostName);
			status.put(configId, result);
		}
		return status;
	}

	/**
	 * Policy-driven password change. It filters and links exactly as the policy reset does, but
	 * builds listeners with the "changePassword" action and also adds PROVIDER_NAME, the
	 * untranslated display-name key, to each result.
	 */
	public static JSONObject changePassword(Long policyId, String userName, String newPassword, long loginId, long dirTypeId) throws Exception {
		JSONObject status = new JSONObject();
		JSONArray mappedAppConfigIds= PasswordSyncHandler.getMappedAppConfigIds(policyId);
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);

		JSONArray mappedAppUserAcc=new JSONArray();
		int mappedAppsCount = 0;

		// An upper bound on listeners, as in the reset path; only the first mappedAppsCount slots
		// are filled.
		PasswordSyncListener[] pwdsync=new PasswordSyncListener[mappedAppConfigDetails.length()];
		ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();

		Iterator<String> configIds = mappedAppConfigDetails.keys();
		while(configIds.hasNext()) {
			String cId = configIds.next();
			JSONObject appConfigProps = mappedAppConfigDetails.getJSONObject(cId);

			Long pwdSyncModuleBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
			if(appConfigProps.has("MODULES") && (appConfigProps.getLong("MODULES") & pwdSyncModuleBit.longValue()) != pwdSyncModuleBit.longValue())	{
				continue;
			}
			com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId,Long.parseLong(cId));
			Long appConfigId = (Long)appConfigProps.get("APP_CONFIG_ID");
			Long appId = (Long)appConfigProps.get("APP_ID");

			// Auto-linked configurations resolve the name through the entity mapping and fall back
			// to userName when none is returned.
			if(autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)){
				String mappedUsername = userName;
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId,loginId,dirTypeId,userName);
				if(autoLinkedUserName != null){
					mappedUsername = autoLinkedUserName;
				}			
				String mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUsername);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				appConfigProps.put("NEW_PASSWORD", newPassword);
				// An "ad" configuration whose user cannot be found is skipped after its JSON has
				// been modified, so it produces no status entry.
				if(appConfigProps.getString("APP_NAME").equalsIgnoreCase("ad") && IDMEntityMappedAppsHandler.isUserFoundInApp(appConfigProps)==false) {
					continue;
				}
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"changePassword");
				mappedAppUserAcc.put(Long.parseLong(cId)); 
				status.put(cId,appConfigProps.get("APPLICATION_NAME"));
			}
			else if(isAccLinked) {
				String mappedUserName = idmApplicationsInterface.getLinkedAccountUserName(loginId,appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUserName);
				appConfigProps.put("NEW_PASSWORD", newPassword);
				String mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"changePassword");
				mappedAppUserAcc.put(Long.parseLong(cId)); 
				status.put(cId,appConfigProps.get("APPLICATION_NAME"));
			}
		}
		// Executes the change actions in the order they were queued and replaces each placeholder
		// with the listener's status.
		for(int i=0; i<mappedAppConfigIds.length() && i < mappedAppsCount; i++) {
			pwdsync[i].doAction();
			String configId = mappedAppUserAcc.get(i).toString();
			Long appId = (Long)IDMAppHandler.getAppConfigProperty(Long.parseLong(configId), "APP_ID");
			String providerName = (String)IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME");
			JSONObject result = pwdsync[i].getStatus();
			result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
			String hostName = (String) status.remove(configId);
			hostName += "["+IDMI18NHandler.getADSResourceBundle(Long.valueOf(loginId)).getString(providerName)+"]";
			result.put("HOST_NAME", hostName);
			// Keeps the raw provider key next to the localized HOST_NAME so callers can identify
			// the provider without parsing the label.
			result.put("PROVIDER_NAME",providerName);
			status.put(configId, result);
		}
		return status;
	}

	/**
	 * Changes the password on the given configuration ids. There is no module-bit filter, but ids
	 * that are neither auto-linked nor account-linked are skipped. Auto-linking is decided from
	 * the shared auto-linked id list.
	 */
	public static JSONObject changePassword( String tempUsername, String newPassword, JSONArray mappedAppConfigIds, long loginId, long dirTypeId) throws Exception
	{
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONObject status = new JSONObject();
		JSONArray mappedAppUserAcc=new JSONArray();
		int mappedAppsCount = 0;
		// Sized by the id count; it is fully used only when every id is linked.
		PasswordSyncListener[] pwdsync=new PasswordSyncListener[mappedAppConfigIds.length()];
		ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();
		
		for(int i=0;i<mappedAppConfigIds.length();i++){
			JSONObject appConfigProps = (JSONObject) mappedAppConfigDetails.get(mappedAppConfigIds.optString(i));
			Long appConfigId = (Long)appConfigProps.get("APP_CONFIG_ID");
			Long appId = (Long)appConfigProps.get("APP_ID");
			com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId,mappedAppConfigIds.getLong(i));
			
			if(autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)){
				String mappedUsername = tempUsername;
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId,loginId,dirTypeId,tempUsername);

				if(autoLinkedUserName != null){
					mappedUsername = autoLinkedUserName;
				}
				
				String mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUsername);
				appConfigProps.put("NEW_PASSWORD", newPassword);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"changePassword");
				// Records the id for the second pass, because skipped ids break the match between
				// listener index and array index.
				mappedAppUserAcc.put(mappedAppConfigIds.getLong(i));
				status.put(mappedAppConfigIds.optString(i),appConfigProps.get("APPLICATION_NAME"));
			}
			else if(isAccLinked) {
				String mappedUserName = idmApplicationsInterface.getLinkedAccountUserName(loginId,appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUserName);
				appConfigProps.put("NEW_PASSWORD", newPassword);
				String mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"changePassword");
				mappedAppUserAcc.put(((Long) mappedAppConfigIds.get(i))); 
				// The status key is the id's string form, which must equal what the second pass
				// gets from mappedAppUserAcc.get(i).toString(), or remove returns null.
				status.put(mappedAppConfigIds.get(i).toString(),appConfigProps.get("APPLICATION_NAME"));
			}
		}
		// Runs the change actions and merges each result under its configuration id.
		for(int i=0; i<mappedAppConfigIds.length() && i < mappedAppsCount; i++) {
			pwdsync[i].doAction();
			String configId = mappedAppUserAcc.get(i).toString();
			Long appId = (Long)IDMAppHandler.getAppConfigProperty(Long.parseLong(configId), "APP_ID");
			String providerName = (String)IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME");
			JSONObject result = pwdsync[i].getStatus();
			result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
			String hostName = (String) status.remove(configId);
			hostName += "["+IDMI18NHandler.getADSResourceBundle(Long.valueOf(loginId)).getString(providerName)+"]";
			result.put("HOST_NAME", hostName);
			status.put(configId, result);
		}
		return status;
	}

	/**
	 * Unlocks the user on policy-mapped applications. It sets no NEW_PASSWORD, and before the
	 * module-bit check it skips any configuration whose provider key is one of six fixed values.
	 */
	public static JSONObject unlockUser(String tempUsername, long policyId, long loginId, long dirTypeId) throws Exception {
		JSONObject status = new JSONObject();
		JSONArray mappedAppConfigIds= PasswordSyncHandler.getMappedAppConfigIds(policyId);
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);

		JSONArray mappedAppUserAcc=new JSONArray();
		int mappedAppsCount = 0;
		PasswordSyncListener[] pwdsync=new PasswordSyncListener[mappedAppConfigDetails.length()];

		Iterator<String> configIds = mappedAppConfigDetails.keys();
		while(configIds.hasNext()){
			String cId = configIds.next();
			JSONObject appConfigProps = mappedAppConfigDetails.getJSONObject(cId);
			String providerName = (String)appConfigProps.get("PROVIDER_NAME");
			// Calls equals on the provider name, so each configuration must have a string
			// PROVIDER_NAME.
			if(providerName.equals("idm.iamapps.config.google") || providerName.equals("idm.iamapps.config.office365") || providerName.equals("idm.iamapps.config.sales_force_text") || providerName.equals("idm.iamapps.config.zoho_text") || providerName.equals("idm.iamapps.config.zendesk")|| providerName.equals("idm.iamapps.config.postgres")) {
				continue;
			}
			Long pwdSyncModuleBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
			if(appConfigProps.has("MODULES") && (appConfigProps.getLong("MODULES") & pwdSyncModuleBit.longValue()) != pwdSyncModuleBit.longValue()){
				continue;
			}

			// Fetched inside the loop, so the auto-linked list is read again for each
			// configuration that passes the filters.
			ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();
			String mappedUserName = null;
			com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId,Long.parseLong(cId));
			Long appConfigId = (Long)appConfigProps.get("APP_CONFIG_ID");
			Long appId = (Long)appConfigProps.get("APP_ID");
			String mappedAppAttribute = null;
			if(autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)){
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId,loginId,dirTypeId,tempUsername);
				// Auto-linked configurations always end up with a name, the mapped one or else
				// tempUsername. Linked accounts take whatever the lookup returns.
				if(autoLinkedUserName == null){
					mappedUserName = tempUsername;
				}
				else{
					mappedUserName = autoLinkedUserName;
				}
				mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId); 
			}
			else if(isAccLinked) {
				mappedUserName = idmApplicationsInterface.getLinkedAccountUserName(loginId,appConfigId);
				mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
			}

			// A null name, whether from neither branch applying or from a linked-account lookup
			// returning nothing, leaves the configuration out of the results.
			if(mappedUserName != null)
			{
				appConfigProps.put("END_USER_NAME", mappedUserName);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				if(appConfigProps.getString("APP_NAME").equalsIgnoreCase("ad") && IDMEntityMappedAppsHandler.isUserFoundInApp(appConfigProps)==false) {
					continue;
				}
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"unlockUser");
				mappedAppUserAcc.put(Long.parseLong(cId));
				status.put(cId,appConfigProps.get("APPLICATION_NAME"));
			}				
		}

		// Bounded only by the listener count; every queued listener is run and reported.
		for(int i=0; i<mappedAppsCount; i++) {
			pwdsync[i].doAction();
			String configId = mappedAppUserAcc.get(i).toString();
			Long appId = (Long)IDMAppHandler.getAppConfigProperty(Long.parseLong(configId), "APP_ID");
			String providerName = (String)IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME");
			String hostName = (String) status.remove(configId);
			// HOST_NAME uses the same "application[provider]" label as the other operations.
			hostName += "["+IDMI18NHandler.getADSResourceBundle(Long.valueOf(loginId)).getString(providerName)+"]";
			JSONObject displayStatus = pwdsync[i].getStatus();
			displayStatus.put("HOST_NAME", hostName);
			displayStatus.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
			status.put(configId, displayStatus);
		}
		return status;
	}

	/**
	 * Unlocks the user on every given configuration id. No filters are applied, and a name always
	 * resolves, so listener index i matches array index i.
	 */
	public static JSONObject unlockUser (String tempUsername, JSONArray mappedAppConfigIds, long loginId, long dirTypeId) throws Exception {
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONObject status = new JSONObject();
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[mappedAppConfigIds.length()];
		ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();

		for(int i=0; i<mappedAppConfigIds.length(); i++){
			String mappedUsername = null;
			JSONObject appConfigProps = (JSONObject) mappedAppConfigDetails.get(mappedAppConfigIds.optString(i));

			// Writes the placeholder for every id up front, since each one is processed in the
			// second loop.
			status.put(mappedAppConfigIds.optString(i), appConfigProps.get("APPLICATION_NAME"));
			com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId,mappedAppConfigIds.getLong(i));
			Long appConfigId = (Long)appConfigProps.get("APP_CONFIG_ID");
			Long appId = (Long)appConfigProps.get("APP_ID");
			String mappedAppAttribute = null;
			if(autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)){
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId,loginId,dirTypeId,tempUsername);
				if(autoLinkedUserName != null){
					mappedUsername = autoLinkedUserName;
				}
				mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
			}
			else if(isAccLinked){
				mappedUsername = idmApplicationsInterface.getLinkedAccountUserName(loginId,appConfigId);
				mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
			}

			// Covers three cases with tempUsername: no mapped name for an auto-linked
			// configuration, a linked-account lookup returning null, and neither link existing.
			// The attribute may still be null.
			if(mappedUsername == null){
				mappedUsername = tempUsername;
			}	
			appConfigProps.put("END_USER_NAME", mappedUsername);
			appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
			// Stored at index i rather than through a counter, because no id is skipped.
			pwdsync[i] = new PasswordSyncListener(appConfigProps,"unlockUser");
		}
		// Every slot is filled, so no null check is needed.
		for(int i=0; i<mappedAppConfigIds.length(); i++) {
			pwdsync[i].doAction();
			String configId = mappedAppConfigIds.optString(i);
			Long appId = (Long)IDMAppHandler.getAppConfigProperty(Long.parseLong(configId), "APP_ID");
			String providerName = (String)IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME");
			String hostName = (String) status.remove(configId);
			hostName += "["+IDMI18NHandler.getADSResourceBundle(Long.valueOf(loginId)).getString(providerName)+"]";
			JSONObject displayStatus = pwdsync[i].getStatus();
			displayStatus.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
			displayStatus.put("HOST_NAME", hostName);
			status.put(configId, displayStatus);
		}
		return status;
	}

	/**
	 * Connects the account described by host. APP_ID must be stored as a string here, because it
	 * is cast to String before parsing.
	 */
	public static boolean connectAccount(JSONObject host) throws Exception {
		Long appId = Long.valueOf((String)host.get("APP_ID"));
		PasswordSynchronizer pwdsync = getPwdSyncInstance(appId);
		JSONObject mappedAttributeList = IDMAttributeHandler.getDefaultAppAttributeList(appId);
		host.put("MAPPED_APP_ATTRIBUTE_LIST", mappedAttributeList);
		// Uses the entry keyed "1" of the default attribute list as the main attribute; getString
		// throws if the list has no such key.
		host.put("MAPPED_APP_ATTRIBUTE", mappedAttributeList.getString("1"));
		return pwdsync.connectAccount(host);
	}

	/**
	 * Reads APP_ID as a number, unlike connectAccount, adds the default attribute, and passes host
	 * to the application's synchronizer for the lookup.
	 */
	public static JSONObject getUserDetails(JSONObject host) throws Exception {
		Long appId = host.getLong("APP_ID");
		PasswordSynchronizer pwdsync = getPwdSyncInstance(appId);
		host.put("MAPPED_APP_ATTRIBUTE",IDMAttributeHandler.getDefaultAppAttribute(appId));
		return pwdsync.getUserDetails(host);
	}


	/**
	 * Replaces &, >, < and " with their HTML entities and returns null unchanged. replaceAll reads
	 * each key as a regular expression, which is fine here because none of the four characters is
	 * special in a pattern and no replacement holds $ or a backslash.
	 */
	public static String htmlEscape(String str)
	{
		if(str != null) {
			// "&" must come first, or the ampersands in the entities added later would be escaped
			// again. For example, "a<b&c" becomes "a&lt;b&amp;c".
			String[] keys = {"&", ">", "<", "\""};
			String[] vals = {"&amp;", "&gt;", "&lt;", "&quot;"};
			for(int i=0;i<keys.length;i++) {
				String s = keys[i];
				if(str.contains(s)) {
					str = str.replaceAll(s, vals[i]);
				}
			}
		}
		return str;
	}
}
