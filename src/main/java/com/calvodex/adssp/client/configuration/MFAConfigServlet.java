/*
 * Handles the admin requests that read and change multi-factor authentication settings. Most
 * methods parse the HTTP request into a requestObject, pass it to MFAConfigurationHandler,
 * MFAAdvancedConfigHandler, MFAUtil, PolicyHandler or an authenticator class, and write a separate
 * responseObject back as JSON text. Outcomes go under sSTATUS or eSTATUS, mostly as localized
 * strings from the request's resource bundle. Read methods return data keys instead.
 * downloadSPMetadata is the one method that streams an XML attachment rather than JSON. Callers
 * share one instance from getInstance, and the class keeps no per-request fields, so its methods
 * can be called in any order.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLAuthnRequestBuilder;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigServlet {
    private static Logger logger = Logger.getLogger(MFAConfigServlet.class.getName());
    /**
     * volatile makes sure a thread that reads a non-null instance outside the lock sees a fully
     * built object.
     */
    private static volatile MFAConfigServlet instance = null;

    /**
     * Uses double-checked locking, so the lock is taken only while instance is still null.
     */
    public static MFAConfigServlet getInstance() {
        if (instance == null) {
            // Thread Safe. Might be costly operation in some case
            synchronized (MFAConfigServlet.class) {
                // Checked again under the lock, so two threads that both passed the first check
                // create only one instance.
                if (instance == null) {
                    instance = new MFAConfigServlet();
                }
            }
        }
        return instance;
    }

    /**
     * The SAML metadata file is read only when SAML_IDP_CONFIG is sent. It runs before
     * updateParams, with the same request and response objects. On an exception the client gets
     * whatever responseObject held at that point, plus an eSTATUS error.
     */
    public void setAuthConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            // parseRequest copies the request parameters into requestObject, which the handlers
            // below read.
            CommonUtil.parseRequest(request, requestObject);
            if (request.getParameter("SAML_IDP_CONFIG") != null) {
                File uploadMetadataFile = ClientUtil.getFileFromRequest(request, "uploadMetadataFile");
                MFAConfigurationHandler.prePopulateDataFromRequest(request, requestObject, responseObject, uploadMetadataFile);
            }
            MFAConfigurationHandler.updateParams(requestObject, responseObject);
        } catch (Exception e) {
            e.printStackTrace();
            // Replaces any eSTATUS the handlers had already put, so the client sees the one
            // generic message.
            responseObject.put("eSTATUS", ResourceBundleMgr.getInstance().getBundle(request).getString("adssp.common.text.unexpected_error"));
        }
        // Reached on success and on failure alike, so each call writes exactly one JSON body.
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

    public void getMFASettings(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // Checks the raw request parameter, not requestObject, before asking the handler for
            // the policy's settings.
            if (request.getParameter("POLICY_ID") != null) {
                MFAConfigurationHandler.getMFASettings(requestObject, responseObject);
            } else {
                responseObject.put("eSTATUS", "Invalid Params");
            }
        } catch (Exception e) {
            // The exception is only printed. The client gets whatever responseObject held when it
            // was thrown, which may be just {}.
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

    public void setMFASettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            CommonUtil.parseRequest(request, requestObject);
            if (request.getParameter("POLICY_ID") == null) {
                responseObject.put("eSTATUS", "Invalid Params");
            } else if (!PolicyHandler.isPolicyPresent(Long.parseLong(request.getParameter("POLICY_ID")))) {
                responseObject.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
                // RELOAD is set only in this branch, where the policy id no longer matches a
                // stored policy.
                responseObject.put("RELOAD", true);
            } else {
                MFAConfigurationHandler.setMFASettings(requestObject);
                responseObject.put("sSTATUS", rb.getString("ads.admin.logonsettings.message.success"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

    public void getAdvancedIdentityDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // Reads the lowercase policyId parameter, unlike the POLICY_ID parameter used by the
            // setters above.
            Long policyId = Long.parseLong(request.getParameter("policyId"));
            // The policyConfig row of the default domain policy for this id supplies the DOMAIN
            // name returned to the client.
            Hashtable hash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.getDefaultDomainPolicy(policyId);
            Row policyConfig = (Row) hash.get("policyConfig");
            String domain = (String) policyConfig.get("DOMAIN_NAME");
            JSONObject json = new JSONObject();
            // vcFlagValues goes into json now, but the puts further down change the same object,
            // so those values also show up under VC_SETTINGS.
            JSONObject vcFlagValues = MFAAdvancedConfigHandler.getModuleFlagValues(policyId,"VERIFICATION_CODE");
            json.put("VC_SETTINGS",vcFlagValues);
            // Names every SSPSecurity column this method needs, so getRequiredPCValues can fetch
            // them all in one call.
            JSONArray colNames = new JSONArray().put("MOBILE_FORMAT").put("MAIL_FORMAT");
            colNames.put("VERIFICATION_CODE_LENGTH").put("SHOW_SELECT_MAIL_MOB").put("SHOW_IDENTITY_PARTIALLY").put("NOTIFY_VC_MANAGER");
            colNames.put("TFA_COOKIE_VALIDITY").put("TFA_TRUST_CHECKED").put("ENROLL_DURING_RP_UA");
            JSONObject colValues = MFAUtil.getRequiredPCValues(policyId,colNames,"SSPSecurity");
            // A null default matters here: org.json's put with a null value removes the key, so a
            // missing format is left out of VC_SETTINGS rather than sent as an empty string.
            String mobileFormat = colValues.optString("MOBILE_FORMAT",null);
            String mailFormat = colValues.optString("MAIL_FORMAT",null);
            JSONObject qaSettings = SQAAuthenticator.getAdvancedQASettings(policyId);
            // Adds counts to the QA settings: the size of the AD question list, the mandatory AD
            // question total, and the size of the mandatory SQA list.
            qaSettings.put("NO_OF_AD_QUES",ADQuestionsAuthenticator.getMFAADSecurityQuestions(policyId,null).size());
            qaSettings.put("NO_OF_AD_MAND_QUES", ADQuestionsAuthenticator.getTotalMandatoryQuestions(policyId));
            qaSettings.put("SQA_MAND_COUNT", SQAAuthenticator.getMandatoryCount(policyId).size());
            json.put("QA_SETTINGS",qaSettings);
            json.put("ENCRYPTION_ALGORITHMS", MFAUtil.getAlgorithm(policyId));
            vcFlagValues.put("MOBILE_FORMAT",mobileFormat);
            vcFlagValues.put("MAIL_FORMAT",mailFormat);
            vcFlagValues.put("VERIFICATION_CODE_LENGTH", colValues.optString("VERIFICATION_CODE_LENGTH"));
            vcFlagValues.put("SHOW_SELECT_MAIL_MOB", colValues.optString("SHOW_SELECT_MAIL_MOB"));
            vcFlagValues.put("SHOW_IDENTITY_PARTIALLY", colValues.optString("SHOW_IDENTITY_PARTIALLY"));
            vcFlagValues.put("NOTIFY_VC_MANAGER", colValues.optString("NOTIFY_VC_MANAGER"));
            json.put("DOMAIN",domain);
            // Each algorithm becomes a pair. CLIENT_VALUE holds its display name and SERVER_VALUE
            // holds the ALGORITHM value.
            JSONArray algorithmOptions = new JSONArray();
            JSONArray algorithms = MFAUtil.getEncryptionAlgorithms();
            for (int i = 0; i < algorithms.length(); i++) {
                JSONObject algorithm = algorithms.getJSONObject(i);
                algorithmOptions.put(new JSONObject().put("CLIENT_VALUE", algorithm.getString("ALGORITHM_DISPLAY_NAME")).put("SERVER_VALUE", algorithm.getString("ALGORITHM")));
            }
            json.put("ENCRYPTION_ALGORITHMS", algorithmOptions);
            JSONObject tfaTabData = new JSONObject();
            // A non-empty result from the SSPTFAVerificationsSettings lookup is the only thing
            // that turns IS_LOGON_TFA_ENABLED from false to true.
            JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId,requestObject,true,"SSPTFAVerificationsSettings",true);
            tfaTabData.put("IS_LOGON_TFA_ENABLED",false);
            if(tfaAuthDetails.length() > 0){
                tfaTabData.put("IS_LOGON_TFA_ENABLED",true);
            }
            tfaTabData.put("TFA_COOKIE_VALIDITY",colValues.optString("TFA_COOKIE_VALIDITY"));
            // The column TFA_TRUST_CHECKED is sent to the client as TFA_COOKIE_CHECKED.
            // setAdvancedIdentityDetails maps it back.
            tfaTabData.put("TFA_COOKIE_CHECKED",colValues.optString("TFA_TRUST_CHECKED"));
            tfaTabData.put("ENROLL_DURING_RP_UA",colValues.optString("ENROLL_DURING_RP_UA"));
            tfaTabData.put("FORCE_ENROLLMENT",MFAAdvancedConfigHandler.getModuleFlagValues(policyId,"ENROLLMENT").optString("FORCE_ENROLLMENT"));
            json.put("TFA_SETTINGS",tfaTabData);
            responseObject.put("ADVANCED_PROP",json);
        } catch (Exception e) {
            // ADVANCED_PROP is put only as the last step, so any failure above leaves the response
            // as {}.
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

    public void setAdvancedIdentityDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            CommonUtil.parseRequest(request, requestObject);
            // Without policyId nothing is saved and no status is set, so the response is {}.
            if(request.getParameter("policyId") != null) {
                Long policyId = Long.parseLong(request.getParameter("policyId"));
                if(requestObject.has("QA_SETTINGS")) {
                    // Each tab's settings arrive as URI-encoded JSON text and are decoded before
                    // parsing.
                    JSONObject qaSettings = new JSONObject(StringUtil.decodeURIComponent(requestObject.getString("QA_SETTINGS")));
                    MFAConfigurationHandler.setQASettings(policyId,qaSettings);
                }

                // Gathers the SSPSecurity column values from both the VC and TFA tabs, so they can
                // be written in one call at the end.
                JSONObject columnValues = new JSONObject();
                if(requestObject.has("VC_SETTINGS")) {
                    JSONObject vcTabData = new JSONObject(StringUtil.decodeURIComponent(requestObject.getString("VC_SETTINGS")));
                    String mobileFormat = "";
                    String mailFormat = "";
                    // Formats are kept only when ENABLE_SEC_MAIL_MOBILE is "1", and then only for
                    // a format whose enable flag is true. For example, MOBILE_FORMAT_ENABLE true
                    // with MOBILE_FORMAT " ab " stores "ab", while ENABLE_SEC_MAIL_MOBILE "0"
                    // clears both formats.
                    if(vcTabData.optString("ENABLE_SEC_MAIL_MOBILE").equals("1")){
                        mobileFormat = vcTabData.optBoolean("MOBILE_FORMAT_ENABLE") && vcTabData.has("MOBILE_FORMAT")? vcTabData.getString("MOBILE_FORMAT").trim() : "";
                        mailFormat = vcTabData.optBoolean("MAIL_FORMAT_ENABLE") && vcTabData.has("MAIL_FORMAT")? vcTabData.getString("MAIL_FORMAT").trim() : "";
                    }
                    // An empty mobile format is stored as JSON NULL, but an empty mail format is
                    // stored as an empty string.
                    columnValues.put("MOBILE_FORMAT", mobileFormat.length()>0?mobileFormat : JSONObject.NULL);
                    columnValues.put("MAIL_FORMAT", mailFormat);
                    MFAAdvancedConfigHandler.setModuleValues(policyId, vcTabData, "VERIFICATION_CODE");
                    // Fields the client leaves out fall back to a code length of 8 and to "0" for
                    // the flags.
                    columnValues.put("VERIFICATION_CODE_LENGTH",vcTabData.optInt("VERIFICATION_CODE_LENGTH",8));
                    columnValues.put("SHOW_SELECT_MAIL_MOB", vcTabData.optString("SHOW_SELECT_MAIL_MOB","0"));
                    columnValues.put("SHOW_IDENTITY_PARTIALLY", vcTabData.optString("SHOW_IDENTITY_PARTIALLY","0"));
                    columnValues.put("NOTIFY_VC_MANAGER", vcTabData.optString("NOTIFY_VC_MANAGER","0"));
                }
                if(requestObject.has("TFA_SETTINGS")) {
                    JSONObject tfaTabData = new JSONObject(StringUtil.decodeURIComponent(requestObject.getString("TFA_SETTINGS")));
                    columnValues.put("TFA_COOKIE_VALIDITY",tfaTabData.optString("TFA_COOKIE_VALIDITY","0"));
                    // The client's TFA_COOKIE_CHECKED value is stored in the TFA_TRUST_CHECKED
                    // column.
                    columnValues.put("TFA_TRUST_CHECKED", tfaTabData.optString("TFA_COOKIE_CHECKED","0"));
                    columnValues.put("ENROLL_DURING_RP_UA", tfaTabData.optString("ENROLL_DURING_RP_UA","0"));
                    MFAAdvancedConfigHandler.setModuleValues(policyId, tfaTabData, "ENROLLMENT");
                }
                // Runs even when neither VC_SETTINGS nor TFA_SETTINGS was sent, and then passes an
                // empty columnValues.
                MFAUtil.setRequestedPCValues(policyId,"SSPSecurity",columnValues);
                responseObject.put("sSTATUS", rb.getString("adssp.configuration.mfa.advanced.success"));
            }
        } catch (Exception ex) {
            // Settings saved by earlier steps in the try, such as the QA settings, are not undone
            // here when a later step fails.
            responseObject.put("eSTATUS", rb.getString("adssp.configuration.mfa.advanced.failure"));
            ex.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

    public void updateSecurityQuestions(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObject = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            // Reads raw parameters without parseRequest. A missing or non-numeric POLICY_ID throws
            // and yields the failure message.
            Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
            // QUESTION_DETAILS must be JSON object text, or the constructor throws and the failure
            // status is returned.
            JSONObject questionDetails = new JSONObject(request.getParameter("QUESTION_DETAILS"));
            SQAAuthenticator.updateQuestionDetails(questionDetails, policyId);
            responseObject.put("sSTATUS", rb.getString("adssp.common.text.success_update"));
        } catch (Exception e) {
            responseObject.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
            // Only the message is logged, not the stack trace.
            logger.log(Level.SEVERE, e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

    public void downloadSPMetadata(HttpServletRequest request, HttpServletResponse response) throws Exception {
        InputStream in = null;
        // The output stream is obtained before the try, so a failure to get it leaves this method
        // without any response handling.
        ServletOutputStream outStream = response.getOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(outStream);
        try {
            String urlConfigId = request.getParameter("URL_CONFIG_ID");
            String samlLoginPath = request.getParameter("SAML_LOGIN_PATH");
            String samlLogoutPath = request.getParameter("SAML_LOGOUT_PATH");
            String accessURL = AccessURLHandler.getCustomAccessUrl();
            JSONObject spMetadata = new JSONObject();
            // The entity id is the login path the client sent. The ACS URL is the access URL plus
            // /samlLogin/ plus the config id, so base B and id 7 give B/samlLogin/7.
            spMetadata.put("ENTITY_ID", samlLoginPath);
            spMetadata.put("LOGOUT_URL", samlLogoutPath);
            spMetadata.put("ACS_URL", accessURL +"/samlLogin/" +urlConfigId);
            String metaDataStr = SAMLAuthnRequestBuilder.generateSPMetaData(spMetadata);
            response.setContentType("application/octet-stream");
            // Content-Length is taken from this same byte array, so the header matches the bytes
            // written below. getBytes uses the platform's default charset.
            byte[] metaDataBytes = metaDataStr.getBytes();
            response.setContentLength(metaDataBytes.length);
            response.setHeader("Content-Disposition", "attachment;filename=\"sp_metadata.xml\"");
            in = new ByteArrayInputStream(metaDataBytes);
            byte[] sendData = new byte[metaDataBytes.length];
            in.read(sendData);
            bos.write(sendData, 0, sendData.length);
            bos.flush();
            response.flushBuffer();
        } catch (Exception e) {
            // A failure here is only printed, and the client gets whatever was written before it,
            // possibly no bytes.
            e.printStackTrace();
        } finally {
            // Closes all three in one call. in is still null if the failure came before it was
            // created.
            CommonUtil.closeResources(new Object[]{outStream, bos, in});
        }
    }

    public void getAuthConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
            // Adds the calling app's capabilities and the HTTP session to requestObject, which
            // each authenticator's getConfiguration receives.
            requestObject.put("IS_NATIVE_APP", MobileUtil.isNativeApp(request));
            requestObject.put("IS_MFA_SUPPORTED", MobileUtil.isMFASupportedApp(request));
            requestObject.put("NON_SUPPORTED_LIST", MobileUtil.getNonSupportedList(request));
            requestObject.put("SESSION",request.getSession());
            Long defaultPolicyId = PolicyHandler.getDefaultDomainPolicyID();
            // Uses the default domain policy when the request names none, and echoes the chosen id
            // back as POLICY_ID.
            Long policyId = requestObject.has("POLICY_ID") ? requestObject.optLong("POLICY_ID") : defaultPolicyId;
            Hashtable configuredAuths = MFAConfigurationHandler.getConfiguredAuthDetails(policyId);
            // ENABLED_AUTHS is checked with contains, so the ids passed to it below are Long
            // values to match the list's elements.
            List enabledAuths = (List) configuredAuths.get("ENABLED_AUTHS");
            responseObject.put("POLICY_ID", policyId);
            // The authenticator class is loaded by name. It must implement
            // MultiFactAuthenticatorInterface and have a public no-arg constructor, or an
            // error status is returned.
            if (requestObject.has("AUTH_ID")) {
                Long authId = requestObject.optLong("AUTH_ID");
                // authenticatorDetails is keyed by the id as a decimal string, so AUTH_ID 3 looks
                // up key "3".
                JSONObject authObject = authenticatorDetails.getJSONObject(Long.toString(authId));
                MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface) Class.forName(authObject.getString("AUTHENTICATOR_CLASS")).getConstructor().newInstance();
                mfaObject.getConfiguration(authId, policyId, requestObject, responseObject);
                responseObject.put("IS_ENABLED", enabledAuths.contains(authId));
            } else {
                // Without AUTH_ID the response lists all policies and builds one configuration
                // entry for every authenticator id.
                responseObject.put("DEFAULT_POLICY_ID", defaultPolicyId);
                responseObject.put("ALL_POLICIES", PolicyHandler.getAllPolicies());
                JSONObject authConfigDetails = new JSONObject();
                // Ids 1 to 15 are looked up as string keys. Each must exist in
                // authenticatorDetails, or getJSONObject throws and an error status is written.
                for (int i = 1; i <= MFAConfigurationHandler.TOTAL_AUTH_COUNT; i++) {
                    JSONObject authResponseObject = new JSONObject();
                    MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface) Class
                            .forName(authenticatorDetails.getJSONObject(Integer.toString(i)).getString("AUTHENTICATOR_CLASS")).getConstructor().newInstance();
                    // Long.valueOf(i) is used because an Integer never equals a Long, and contains
                    // would then report every authenticator as disabled.
                    mfaObject.getConfiguration(Long.valueOf(i), policyId, requestObject, authResponseObject);
                    authResponseObject.put("IS_ENABLED", enabledAuths.contains(Long.valueOf(i)));
                    // Each authenticator gets its own authResponseObject, so keys written by one
                    // getConfiguration call do not overwrite another's.
                    authConfigDetails.put(Integer.toString(i), authResponseObject);
                }
                responseObject.put("AUTHENTICATORS", MFAConfigurationHandler.getAuthenticatorDetails("PRIORITY"));
                responseObject.put("CONFIGURED_AUTHS", enabledAuths);
                responseObject.put("AUTH_CONFIG_DETAILS", authConfigDetails);
            }
            // The response is written here on success. On any failure the catch writes the
            // response with an error status.
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", ResourceBundleMgr.getInstance().getBundle(request).getString("adssp.common.text.unexpected_error"));
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
        }
    }

    /**
     * Uses no request parameters and reports no status. If a lookup fails, only the keys added
     * before it are returned.
     */
    public void getAvailablePolicies(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("ALL_POLICIES", PolicyHandler.getAllPolicies());
            responseObject.put("DEFAULT_POLICY_ID", PolicyHandler.getDefaultDomainPolicyID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

    public void removeConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            CommonUtil.parseRequest(request, requestObject);
            // optLong yields 0 for a missing or non-numeric value, and the guard below treats 0 as
            // absent, returning {}.
            Long configId = requestObject.optLong("CONFIG_ID");
            Long authId = requestObject.optLong("REMOVE_AUTH_ID");
            if (authId > 0 && configId > 0) {
                List<Long> assosiatedPolicies = MFAConfigurationHandler.getAllAssignedPoliciesForConfig(configId);
                // Refuses removal while any policy using this configuration still relies on the
                // authenticator. The exception's message is a resource key that the catch turns
                // into text.
                if (assosiatedPolicies.size() > 0 && MFAConfigurationHandler.isAuthenticatorInUse(assosiatedPolicies, authId)) {
                    throw new Exception("adssp.configuration.mfa.configuration.remove.currently_in_use");
                }
                // The authenticator is disabled for the configuration's policies before the
                // configuration itself is removed. The list may be empty.
                MFAConfigurationHandler.disableConfiguration(authId, assosiatedPolicies);
                MFAConfigurationHandler.removeAuthConfiguration(configId, authId);
                responseObject.put("sSTATUS", rb.getString("adssp.configuration.mfa.configuration.remove.success"));
            }
        } catch (Exception e) {
            // The exception message is used as a resource bundle key, which works for the in-use
            // key thrown above.
            responseObject.put("eSTATUS", rb.getString(e.getMessage()));
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

}
