/*
 * Resets passwords, changes passwords and unlocks accounts for a user across the non-AD hosts of a
 * policy or of a given host list, and writes audit entries for the outcomes. Each action method
 * makes two passes. The first pass resolves each host's details, picks the user name and mapped
 * attribute to send, stores them in the host JSON, builds a PasswordSyncListener for the host and
 * records its display name in a status object. The second pass runs the listeners in build order
 * and replaces each display name with the listener's result, labelled with the localized provider
 * name. The returned status maps host id strings to those results and can be passed to addAudit.
 * Single-host calls go straight to a PasswordSynchronizer created by reflection from the host's
 * APP_ID.
 */
package com.calvodex.adssp.server.selfservice.nonad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.PasswordSyncHandler;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.PasswordSyncConstants;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;
import com.calvodex.ads.fw.iamapps.handler.IAMAttributeHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields. All per-call state lives in locals and in the host JSON
 * objects that the methods change in place.
 */
public class NonADHandler extends PasswordSyncConstants {

    /**
     * Gets the implementation class name for the app id and builds it through its public
     * no-argument constructor, so each call gets a new synchronizer. A missing class or
     * constructor, or a class that is not a PasswordSynchronizer, reaches the caller as an
     * exception.
     */
    public static PasswordSynchronizer getPwdSyncInstance(long pId) throws Exception {
        final String className = PasswordSyncHandler.getClassName(pId);
        return (PasswordSynchronizer) Class.forName(className).getConstructor().newInstance();
    }

    /**
     * APP_ID in host must be a String holding a decimal long. Any other type fails the cast, and a
     * non-numeric string throws NumberFormatException.
     */
    public static boolean authenticate(JSONObject host) throws Exception {
        PasswordSynchronizer pwdsync = getPwdSyncInstance(Long.valueOf((String) host.get("APP_ID")));
        return pwdsync.authenticate(host);
    }


    /**
     * Skips hosts whose MODULES is SSO. A host is queued only if its provider is auto-linked (and,
     * for an app named ad, the user is found there), or if isAccountLinked returns false for it.
     * Queued hosts receive the user name, the new password and the attribute to match on.
     */
    public static JSONObject resetPassword(String tempUsername, long policyId, String password, long loginId) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray hostList = PasswordSyncHandler.getHostList(policyId);
        JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
        JSONArray exacthostArray = new JSONArray();
        JSONObject status = new JSONObject();
        int exacthostCount = 0;
        // May be null; both checks below guard for it and treat null as no auto-linked providers.
        ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
        // Sized for the case where every host is queued; exacthostCount counts the slots actually
        // filled.
        PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];

        for (int i = 0; i < hostList.length(); i++) {
            // Hosts are looked up by the string form of their id, and org.json get throws
            // JSONException if hostDetails has no entry for an id.
            JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
            // A host with no MODULES key counts as not SSO and is processed.
            if (!host.has("MODULES") || !host.getString("MODULES").equals("SSO")) {
                Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId, hostList.getInt(i));
                Long appConfigId = (Long) host.get("APP_CONFIG_ID");
                Long appId = (Long) host.get("APP_ID");
                // Auto-linked providers get the mapped user name, falling back to tempUsername
                // when no mapping exists; other hosts get the other-account user name when
                // isAccountLinked is false, and are skipped otherwise.
                if (autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)) {
                    String mappedUsername = tempUsername;
                    String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appConfigId, loginId, tempUsername);
                    if (autoLinkedUserName != null) {
                        mappedUsername = autoLinkedUserName;
                    }
                    // Auto-linked hosts use the attribute mapping for this config and app, while
                    // unlinked hosts below use the app's default attribute.
                    String mappedAppAttribute = IAMAttributeHandler.getAppAttribMapping(appConfigId, appId);
                    host.put("END_USER_NAME", mappedUsername);
                    host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
                    host.put("NEW_PASSWORD", password);
                    // For an app named ad, in any case, the host is queued only when
                    // isUserFoundInApp confirms the user. That check runs after END_USER_NAME and
                    // the attribute are set on the host it reads. Other app names are queued
                    // without the check.
                    if (!host.getString("APP_NAME").equalsIgnoreCase("ad") || LinkAccountsHandler.isUserFoundInApp(host)) {
                        pwdsync[exacthostCount++] = new PasswordSyncListener(host, "resetPassword");
                        exacthostArray.put(hostList.get(i));
                        // The display name must be recorded now, because the second loop reads it
                        // back through status.remove to build HOST_NAME.
                        status.put(hostList.get(i).toString(), host.get("HOST_DISPLAY_NAME"));
                    }
                } else if (!isAccLinked) {
                    // For a host that is not linked, the user name comes from the other-account
                    // record for this login and config.
                    String username = PasswordSyncHandler.getOtherAccountUserName(loginId, appConfigId);
                    host.put("END_USER_NAME", username);
                    host.put("NEW_PASSWORD", password);
                    String mappedAppAttribute = IAMAttributeHandler.getDefaultAppAttribute(appId);
                    host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
                    pwdsync[exacthostCount++] = new PasswordSyncListener(host, "resetPassword");
                    exacthostArray.put(hostList.get(i));
                    status.put(hostList.get(i).toString(), host.get("HOST_DISPLAY_NAME"));
                }
            }
        }
        // exacthostArray holds the host ids in the order the listeners were stored, so index i
        // pairs pwdsync[i] with its id. Only the first exacthostCount slots are filled, and
        // exacthostCount never exceeds hostList.length(), so it is the bound that ends the loop.
        for (int i = 0; i < hostList.length() && i < exacthostCount; i++) {
            pwdsync[i].doAction();
            String psid = exacthostArray.get(i).toString();
            long psConfigId = Long.parseLong(psid);
            // getProviderId returns 0 when the config row cannot be read, and that 0 is passed on
            // to getProviderName.
            long providerId = getProviderId(psConfigId);
            String providerName = LinkAccountsHandler.getProviderName(providerId);
            JSONObject result = pwdsync[i].getStatus();
            result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
            String hostName = (String) status.remove(psid);
            // Example: display name Payroll with a provider key that the bundle resolves to Portal
            // gives Payroll[Portal].
            hostName = hostName + "[" + rb.getString(providerName) + "]";
            result.put("HOST_NAME", hostName);
            // Swapping the display-name string for the result object means each key in the
            // returned status maps to a JSON object, which addAudit reads with getJSONObject.
            status.put(psid, result);
        }

        return status;
    }


    /**
     * Takes the host ids directly. It applies no SSO filter and no AD user check, and it queues
     * every host, so pwdsync[i] always belongs to hostList[i]. Auto-linking is read from each
     * host's AUTO_LINK_USER value instead of the shared auto-linked provider list.
     */
    public static JSONObject resetPassword(String tempUsername, String password, JSONArray hostList, long loginId) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
        JSONObject status = new JSONObject();
        int exacthostCount = 0;
        PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];

        for (int i = 0; i < hostList.length(); i++) {
            JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
            Long appConfigId = (Long) host.get("APP_CONFIG_ID");
            Long appId = (Long) host.get("APP_ID");
            // Every host is recorded, matching the fact that every host is queued below.
            status.put(hostList.get(i).toString(), host.get("HOST_DISPLAY_NAME"));

            Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId, hostList.getInt(i));
            // AUTO_LINK_USER must be present as a String; it is compared with true ignoring case.
            String isAutoLinked = (String) host.get("AUTO_LINK_USER");
            String mappedUsername = tempUsername;
            String mappedAppAttribute = null;
            if (isAutoLinked.equalsIgnoreCase("true")) {
                String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appConfigId, loginId, tempUsername);
                if (autoLinkedUserName != null) {
                    mappedUsername = autoLinkedUserName;
                }
                mappedAppAttribute = IAMAttributeHandler.getAppAttribMapping(appConfigId, appId);
            } else if (!isAccLinked) {
                mappedUsername = PasswordSyncHandler.getOtherAccountUserName(loginId, appConfigId);
                mappedAppAttribute = IAMAttributeHandler.getDefaultAppAttribute(appId);
            }
            host.put("END_USER_NAME", mappedUsername);
            host.put("NEW_PASSWORD", password);
            // In org.json, putting a null value removes the key, so a null attribute leaves the
            // host with no MAPPED_APP_ATTRIBUTE.
            host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
            pwdsync[exacthostCount++] = new PasswordSyncListener(host, "resetPassword");
        }
        for (int i = 0; i < hostList.length() && i < exacthostCount; i++) {
            pwdsync[i].doAction();
            String psid = hostList.get(i).toString();
            long psConfigId = Long.parseLong(psid);
            long providerId = getProviderId(psConfigId);
            String providerName = LinkAccountsHandler.getProviderName(providerId);
            JSONObject result = pwdsync[i].getStatus();
            result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
            String hostName = (String) status.remove(psid);
            hostName = hostName + "[" + rb.getString(providerName) + "]";
            result.put("HOST_NAME", hostName);
            status.put(psid, result);
        }

        return status;
    }

    /**
     * Uses the same host selection as the policy-based resetPassword, with the action named
     * changePassword and newPassword sent as NEW_PASSWORD. Each result also gets PROVIDER_NAME,
     * the unlocalized provider key, next to the localized HOST_NAME.
     */
    public static JSONObject changePassword(long pId, String userName, String oldPassword, String newPassword, long loginId) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray hostList = PasswordSyncHandler.getHostList(pId);
        JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
        JSONArray exacthostArray = new JSONArray();
        JSONObject status = new JSONObject();
        int exacthostCount = 0;
        PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
        ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
        for (int i = 0; i < hostList.length(); i++) {
            JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
            if (!host.has("MODULES") || !host.getString("MODULES").equals("SSO")) {
                Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId, hostList.getInt(i));
                Long appConfigId = (Long) host.get("APP_CONFIG_ID");
                Long appId = (Long) host.get("APP_ID");
                if (autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)) {
                    String mappedUsername = userName;
                    String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appConfigId, loginId, userName);
                    if (autoLinkedUserName != null) {
                        mappedUsername = autoLinkedUserName;
                    }
                    String mappedAppAttribute = IAMAttributeHandler.getAppAttribMapping(appConfigId, appId);
                    host.put("END_USER_NAME", mappedUsername);
                    host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
                    host.put("NEW_PASSWORD", newPassword);
                    if (!host.getString("APP_NAME").equalsIgnoreCase("ad") || LinkAccountsHandler.isUserFoundInApp(host)) {
                        pwdsync[exacthostCount++] = new PasswordSyncListener(host, "changePassword");
                        // The cast requires the ids in hostList to be stored as Long values. Later
                        // the id is read back as a string for the status key and the config
                        // lookup.
                        exacthostArray.put((Long) hostList.get(i));
                        status.put(hostList.get(i).toString(), host.get("HOST_DISPLAY_NAME"));
                    }
                } else if (!isAccLinked) {
                    String username = PasswordSyncHandler.getOtherAccountUserName(loginId, appConfigId);
                    host.put("END_USER_NAME", username);
                    host.put("NEW_PASSWORD", newPassword);
                    String mappedAppAttribute = IAMAttributeHandler.getDefaultAppAttribute(appId);
                    host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
                    pwdsync[exacthostCount++] = new PasswordSyncListener(host, "changePassword");
                    exacthostArray.put((Long) hostList.get(i));
                    status.put(hostList.get(i).toString(), host.get("HOST_DISPLAY_NAME"));
                }
            }
        }

        for (int i = 0; i < hostList.length() && i < exacthostCount; i++) {
            pwdsync[i].doAction();
            String psid = exacthostArray.get(i).toString();
            long psConfigId = Long.parseLong(psid);
            long providerId = getProviderId(psConfigId);
            String providerName = LinkAccountsHandler.getProviderName(providerId);
            JSONObject result = pwdsync[i].getStatus();
            result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
            String hostName = (String) status.remove(psid);
            hostName = hostName + "[" + rb.getString(providerName) + "]";
            result.put("HOST_NAME", hostName);
            // The raw key is stored as well as the label, so callers can tell providers apart
            // without parsing HOST_NAME.
            result.put("PROVIDER_NAME", providerName);
            status.put(psid, result);
        }
        return status;

    }


    /**
     * Applies no SSO filter and no AD user check, so every auto-linked host is queued. Other hosts
     * are queued only when isAccountLinked is false and skipped otherwise. exacthostArray is kept
     * so each listener stays paired with its id.
     */
    public static JSONObject changePassword(String tempUsername, String oldPassword, String newPassword, JSONArray hostList, long loginId) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
        JSONObject status = new JSONObject();
        JSONArray exacthostArray = new JSONArray();
        int exacthostCount = 0;
        PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
        ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();

        for (int i = 0; i < hostList.length(); i++) {
            JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
            Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId, hostList.getInt(i));
            Long appConfigId = (Long) host.get("APP_CONFIG_ID");
            Long appId = (Long) host.get("APP_ID");
            if (autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)) {
                String mappedUsername = tempUsername;
                String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appConfigId, loginId, tempUsername);
                if (autoLinkedUserName != null) {
                    mappedUsername = autoLinkedUserName;
                }
                String mappedAppAttribute = IAMAttributeHandler.getAppAttribMapping(appConfigId, appId);
                host.put("END_USER_NAME", mappedUsername);
                host.put("NEW_PASSWORD", newPassword);
                host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
                pwdsync[exacthostCount++] = new PasswordSyncListener(host, "changePassword");
                exacthostArray.put((Long) hostList.get(i));
                status.put(hostList.get(i).toString(), host.get("HOST_DISPLAY_NAME"));
            } else if (!isAccLinked) {
                String username = PasswordSyncHandler.getOtherAccountUserName(loginId, appConfigId);
                host.put("END_USER_NAME", username);
                host.put("NEW_PASSWORD", newPassword);
                String mappedAppAttribute = IAMAttributeHandler.getDefaultAppAttribute(appId);
                pwdsync[exacthostCount++] = new PasswordSyncListener(host, "changePassword");
                exacthostArray.put((Long) hostList.get(i));
                status.put(hostList.get(i).toString(), host.get("HOST_DISPLAY_NAME"));
                host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
            }

        }
        for (int i = 0; i < hostList.length() && i < exacthostCount; i++) {
            pwdsync[i].doAction();
            String psid = exacthostArray.get(i).toString();
            long psConfigId = Long.parseLong(psid);
            long providerId = getProviderId(psConfigId);
            String providerName = LinkAccountsHandler.getProviderName(providerId);
            JSONObject result = pwdsync[i].getStatus();
            result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
            String hostName = (String) status.remove(psid);
            hostName = hostName + "[" + rb.getString(providerName) + "]";
            result.put("HOST_NAME", hostName);
            status.put(psid, result);
        }
        return status;

    }

    /**
     * Reads APP_ID from the IDMFAppConfig row whose APP_CONFIG_ID equals psConfigId. Any exception
     * during the query, the row read or the unboxing is printed and 0 is returned, so callers
     * never see an error from here.
     */
    public static long getProviderId(Long psConfigId) {

        long providerId = 0;
        try {
            Criteria c = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), psConfigId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFAppConfig", c);
            Row r = dataObject.getFirstRow("IDMFAppConfig");
            providerId = (Long) r.get("APP_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return providerId;
    }

    /**
     * Unlocks userName on every host of the policy with no SSO, link or AD check, and each host
     * gets the auto-link attribute mapping. Every host is queued, so linkedHostCount ends equal to
     * hostList.length() and pwdsync[i] pairs with hostList[i].
     */
    public static JSONObject unlockUser(long pId, String userName) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray hostList = PasswordSyncHandler.getHostList(pId);
        JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
        JSONObject status = new JSONObject();
        JSONArray linkedHostList = new JSONArray();
        int linkedHostCount = 0;
        PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];

        for (int i = 0; i < hostList.length(); i++) {
            JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
            // opt returns null for a missing display name instead of throwing, and put then stores
            // no entry.
            status.put(hostList.get(i).toString(), host.opt("HOST_DISPLAY_NAME"));
            Long appConfigId = (Long) host.get("APP_CONFIG_ID");
            Long appId = (Long) host.get("APP_ID");
            String mappedAppAttribute = IAMAttributeHandler.getAppAttribMapping(appConfigId, appId);
            host.put("END_USER_NAME", userName);
            host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
            pwdsync[linkedHostCount++] = new PasswordSyncListener(host, "unlockUser");

        }

        // Bounded by linkedHostCount, the number of listeners built above.
        for (int i = 0; i < linkedHostCount; i++) {
            pwdsync[i].doAction();
            String psid = hostList.get(i).toString();
            long psConfigId = Long.parseLong(psid);
            long providerId = getProviderId(psConfigId);
            String providerName = LinkAccountsHandler.getProviderName(providerId);
            JSONObject result = pwdsync[i].getStatus();
            result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
            String hostName = (String) status.remove(psid);
            hostName = hostName + "[" + rb.getString(providerName) + "]";
            result.put("HOST_NAME", hostName);
            status.put(psid, result);
        }

        return status;
    }

    /**
     * Unlock for a logged-in user by policy. Hosts matching six listed provider display-name keys
     * are dropped first, and SSO hosts are skipped. The user name comes from the auto-link mapping
     * or the other-account lookup. A host with no resolved user name is left out, and AD hosts
     * also need isUserFoundInApp.
     */
    public static JSONObject unlockUser(String tempUsername, long policyId, long loginId) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray hostList = PasswordSyncHandler.getHostList(policyId);
        JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
        JSONObject status = new JSONObject();
        JSONArray linkedHostList = new JSONArray();
        int linkedHostCount = 0;
        PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
        ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
        for (int i = 0; i < hostList.length(); i++) {
            JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
            String providerName = (String) host.get("DISPLAY_NAME");
            // A matching host gets no listener and no status entry, so it is absent from the
            // returned status.
            if (providerName.equals("adssp.config.admin_tools.pwd_sync.google") || providerName.equals("adssp.config.admin_tools.pwd_sync.office365") || providerName.equals("adssp.config.admin_tools.pwd_sync.sales_force_text")
                                        || providerName.equals("adssp.config.admin_tools.pwd_sync.zoho_text") || providerName.equals("adssp.config.admin_tools.pwd_sync.zendesk") || providerName.equals("adssp.config.admin_tools.pwd_sync.postgres")){
                continue;
            }
            if (!host.has("MODULES") || !host.getString("MODULES").equals("SSO")) {
                String username = null;
                Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId, hostList.getInt(i));
                Long appConfigId = (Long) host.get("APP_CONFIG_ID");
                Long appId = (Long) host.get("APP_ID");
                String mappedAppAttribute = null;
                // The two checks run one after the other, not as alternatives.
                if (autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)) {
                    String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appConfigId, loginId, tempUsername);
                    if (autoLinkedUserName != null) {
                        username = autoLinkedUserName;
                    } else {
                        username = tempUsername;
                    }
                    
                    mappedAppAttribute = IAMAttributeHandler.getAppAttribMapping(appConfigId, appId);
                }
                
                // A false isAccountLinked overrides the auto-link result. Example: an auto-linked
                // provider with isAccountLinked false ends up with the other-account user name and
                // the default attribute.
                if (!isAccLinked) {
                    String appDisplayName = (String) host.get("DISPLAY_NAME");
                    username = PasswordSyncHandler.getOtherAccountUserName(loginId, appConfigId);
                    mappedAppAttribute = IAMAttributeHandler.getDefaultAppAttribute(appId);
                }
                // username stays null when the provider is not auto-linked and the account is
                // linked, or when the other-account lookup returns null. Such hosts are not
                // unlocked.
                if(username != null) {
                	host.put("END_USER_NAME", username);
                    host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
                    if(!host.getString("APP_NAME").equalsIgnoreCase("ad") || LinkAccountsHandler.isUserFoundInApp(host)) {
                        String hostId = hostList.get(i).toString();
                        // linkedHostList keeps the ids in queue order, so index i matches
                        // pwdsync[i] in the second loop.
                        linkedHostList.put(hostId);
                        status.put(hostId,host.get("HOST_DISPLAY_NAME"));
                        pwdsync[linkedHostCount++] = new PasswordSyncListener(host, "unlockUser");
                    }
                }
            }
        }
        for (int i = 0; i < linkedHostCount; i++) {
            pwdsync[i].doAction();
            String psid = linkedHostList.get(i).toString();
            long psConfigId = Long.parseLong(psid);
            long providerId = getProviderId(psConfigId);
            String providerName = LinkAccountsHandler.getProviderName(providerId);
            JSONObject result = pwdsync[i].getStatus();
            result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
            String hostName = (String) status.remove(psid);
            hostName = hostName + "[" + rb.getString(providerName) + "]";
            result.put("HOST_NAME", hostName);
            status.put(psid, result);
        }

        return status;
    }

    /**
     * Queues every host in hostList with no SSO, provider-name or AD check, resolving the user
     * name in three steps: the auto-link mapping, then the other-account name if the account is
     * not linked, then tempUsername.
     */
    public static JSONObject unlockUser(String tempUsername, JSONArray hostList, long loginId) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
        JSONObject status = new JSONObject();
        PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
        ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
        for (int i = 0; i < hostList.length(); i++) {
            JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
            status.put(hostList.get(i).toString(), host.get("HOST_DISPLAY_NAME"));
            Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId, hostList.getInt(i));
            Long appConfigId = (Long) host.get("APP_CONFIG_ID");
            Long appId = (Long) host.get("APP_ID");
            String username = null;
            String mappedAppAttribute = null;

            // Unlike the policy-based unlock, a null mapping leaves username null here, so the
            // tempUsername fallback below also covers an empty other-account lookup.
            if (autoLinkedAcc != null && autoLinkedAcc.contains(appConfigId)) {
                String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appConfigId, loginId, tempUsername);
                if (autoLinkedUserName != null) {
                    username = autoLinkedUserName;
                }
                mappedAppAttribute = IAMAttributeHandler.getAppAttribMapping(appConfigId, appId);
                
            }

            if (!isAccLinked) {
                username = PasswordSyncHandler.getOtherAccountUserName(loginId, appConfigId);
                mappedAppAttribute = IAMAttributeHandler.getDefaultAppAttribute(appId);
                
            }
            // Example: an auto-linked host with no mapping whose account is linked ends with
            // tempUsername and the auto-link attribute mapping.
            if(username == null){
            	username = tempUsername;
            }
            host.put("END_USER_NAME", username);
            host.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
            // Indexed by i directly because every host is queued, which is why the second loop
            // runs over hostList.length().
            pwdsync[i] = new PasswordSyncListener(host, "unlockUser");
        }
        for (int i = 0; i < hostList.length(); i++) {
            pwdsync[i].doAction();
            String psid = hostList.get(i).toString();
            long psConfigId = Long.parseLong(psid);
            long providerId = getProviderId(psConfigId);
            String providerName = LinkAccountsHandler.getProviderName(providerId);
            JSONObject result = pwdsync[i].getStatus();
            result.put("DOMAIN_USER_NAME", pwdsync[i].getDetails("END_USER_NAME"));
            String hostName = (String) status.remove(psid);
            hostName = hostName + "[" + rb.getString(providerName) + "]";
            result.put("HOST_NAME", hostName);
            status.put(psid, result);
        }

        return status;
    }

    /**
     * HOST, IP_ADDRESS and ACCESS_MODE each default to an empty string when the request lacks
     * them, because optString is used.
     */
    public static void addAudit(Long loginId, Long userId, String action, JSONObject nonADStatus, JSONObject requestObject) throws Exception {

        String host = requestObject.optString("HOST");
        String ip = requestObject.optString("IP_ADDRESS");
        String accessMode = requestObject.optString("ACCESS_MODE");
        addAudit(loginId, userId, action, host, ip, accessMode, nonADStatus);
    }

    /**
     * Writes one audit entry per status entry. sSTATUS gives sync status 1 with that message key
     * and wins when both keys are present; eSTATUS gives 0. Entries with neither key are skipped.
     * A null or empty status writes nothing.
     */
    public static void addAudit(Long loginId, Long userId, String action, String host, String ip, String accessMode, JSONObject nonADStatus) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        if (nonADStatus != null && nonADStatus.length() > 0) {
            Iterator it = nonADStatus.keys();
            while (it.hasNext()) {
                String cId = it.next().toString();
                // Each value must be a JSON object; getJSONObject throws for a plain string value.
                JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
                String msg;
                Integer syncStatus = 0;
                if (pwdSyncStatus.has("sSTATUS")) {
                    syncStatus = 1;
                    msg = (String) pwdSyncStatus.get("sSTATUS");
                } else if (pwdSyncStatus.has("eSTATUS")) {
                    msg = (String) pwdSyncStatus.get("eSTATUS");
                } else {
                    continue;
                }

                String hostName = (String) pwdSyncStatus.get("HOST_NAME");
                // Each entry gets its own timestamp taken when it is logged and a new empty
                // Hashtable. The text is HOST_NAME, a dash and the localized message, e.g.
                // Payroll[Portal] followed by the bundle text for the key.
                AuditAPI.getInstance().addAuditLog(loginId, userId, action, System.currentTimeMillis(), host, ip, new Hashtable(), syncStatus, hostName + " - " + rb.getString(msg), accessMode);
            }
        }

    }

    /**
     * APP_ID must be a decimal string. The app's default attribute is written into host before the
     * call and overwrites any MAPPED_APP_ATTRIBUTE the caller set.
     */
    public static boolean connectAccount(JSONObject host) throws Exception {
        Long appId = Long.valueOf((String) host.get("APP_ID"));
        PasswordSynchronizer pwdsync = getPwdSyncInstance(appId);
        host.put("MAPPED_APP_ATTRIBUTE", IAMAttributeHandler.getDefaultAppAttribute(appId));
        return pwdsync.connectAccount(host);
    }

    /**
     * Prepares host the same way as connectAccount, then returns the synchronizer's user details.
     */
    public static JSONObject getUserDetails(JSONObject host) throws Exception {
        Long appId = Long.valueOf((String) host.get("APP_ID"));
        PasswordSynchronizer pwdsync = getPwdSyncInstance(appId);
        host.put("MAPPED_APP_ATTRIBUTE", IAMAttributeHandler.getDefaultAppAttribute(appId));
        return pwdsync.getUserDetails(host);
    }

    /**
     * Escapes &, >, < and the double quote for HTML; other characters, single quotes included, are
     * left unchanged.
     */
    public static String htmlEscape(String value) {
        if (value != null) {
            // Keys are replaced in array order and "&" must stay first; otherwise the "&" inside
            // "&gt;", "&lt;" and "&quot;" produced earlier would be escaped again. Example: a<b &
            // "c" becomes a&lt;b &amp; &quot;c&quot;. A null value is returned as null.
            String[] keys = {"&", ">", "<", "\""};
            String[] vals = {"&amp;", "&gt;", "&lt;", "&quot;"};

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                if (value.contains(key)) {
                    // replaceAll reads the key as a regex and the value as a replacement pattern.
                    // None of these keys or values holds a regex metacharacter, a dollar sign or a
                    // backslash, so each match and insertion is literal.
                    value = value.replaceAll(key, vals[i]);
                }
            }
        }
        return value;
    }
}
