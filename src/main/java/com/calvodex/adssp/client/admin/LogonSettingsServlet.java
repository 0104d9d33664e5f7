/*
 * Serves the administrator's logon-settings screens: each public handler takes a servlet request
 * and response, reads parameters or a JSON body, reads or writes persisted settings through helper
 * classes, and writes a JSON reply. The getters build one settings object for the client. The
 * setters persist values and reply with an i18n message key under sSTATUS on success or eSTATUS on
 * failure; most of them catch every exception and print it, so a reply is still written. There are
 * no instance fields, and one shared instance comes from getInstance. Persisted parameters such as
 * SingleSignOn and SSOAuthType are written by several handlers, so the last call wins. Uploaded
 * logo names pass through getLogoFileName before the file is stored under the web application's
 * images folder.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.sso.NTLMHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CaptchaUtil;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.calvodex.adssp.server.util.file.ImageUtil;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLMetaDataUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each handler is independent and stateless, so the one shared instance can serve concurrent
 * requests; the only state touched is persisted settings and files.
 */
public class LogonSettingsServlet {
    /**
     * volatile makes a thread that sees a non-null reference also see the fully constructed
     * object, which the unlocked first check in getInstance relies on.
     */
    private static volatile LogonSettingsServlet instance = null;
    
    /**
     * Double-checked lazy creation: the second null test inside the lock stops two threads that
     * both saw null from each building an instance.
     */
    public static LogonSettingsServlet getInstance() {
        if(instance == null) {
            synchronized(LogonSettingsServlet.class) {
                if(instance == null) {
                    instance = new LogonSettingsServlet();
                }
            }
        }
        return instance;
    }
    
    /**
     * Reduces an uploaded file name to its last path segment and throws unless the extension is an
     * allowed image type. Null or empty input comes back unchanged, and callers treat that as no
     * logo. File.getName strips the host's own separator, and the backslash step also strips
     * Windows-style paths on other hosts. Example: "C:\imgs\Logo.PNG" becomes "Logo.PNG" with
     * extension "png", which is accepted. "logo" or ".png" gets the extension "" and throws.
     */
    private static String getLogoFileName(String uploadedName) throws Exception {
        if(uploadedName == null || uploadedName.equals("")) {
            return uploadedName;
        }
        String name = new File(uploadedName).getName();
        name = name.substring(name.lastIndexOf('\\') + 1);
        int dotIndex = name.lastIndexOf('.');
        // dotIndex > 0 gives a leading-dot name no extension. Lower-casing with a fixed locale
        // means "JPG" matches "jpg" whatever the server's default locale is.
        String ext = dotIndex > 0 ? name.substring(dotIndex + 1).toLowerCase(Locale.ENGLISH) : "";
        if(!Arrays.asList("jpg", "jpeg", "bmp", "png", "gif").contains(ext)) {
            throw new Exception("invalid logo file");
        }
        return name;
    }
    
    /**
     * Builds one object with FORM_ELEMENTS flags, IP restriction details, disclaimer settings,
     * login attributes, domain visibility, captcha settings and the HTML customization flag. An
     * exception is only printed, and whatever keys were added before it are still sent.
     */
    public void getLogonSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            // The keys name the persisted parameters to read, and each value is the default used
            // when a parameter has never been stored; all defaults here are false.
            JSONObject formElements = new JSONObject("{hideAdminDiv:false,IP_RESTRICT_CHECKED:false,SingleSignOn:false, showDomainBox:false, selectDomainOption:false, SHOW_CAPTCHA_LOGIN_PAGE:false, SHOW_CAPTCHA_RUL_PAGE:false,HIDE_DU_HELP:false,HIDE_MACCESS_BUTTON:false,otherLoginAttributes:false,audioCaptcha:false}");
            Iterator it = formElements.keys();
            JSONObject formObjects = new JSONObject();
            while(it.hasNext()) {
                String formElement = (String)it.next();
                String formValues = ADSSPPersUtil.getSyMParameter(formElement);
                // parseBoolean is true only for "true" in any case. Example: a stored "TRUE" gives
                // true, a stored "yes" gives false, and a missing value falls back to the default
                // "false".
                formObjects.put(formElement, Boolean.parseBoolean(formValues != null ? formValues : formElements.optString(formElement)));
            }
            JSONObject ipRestrictionDetail = IPRestrictionHandler.getSettings();
            String ipAddressStr = ipRestrictionDetail.getString("IP_ADDRESS");
            // IP_ADDRESS is stored as JSON text. An empty string is replaced by two empty lists so
            // that the getJSONArray calls below do not throw.
            JSONObject ipAddress = new JSONObject("".equals(ipAddressStr) ? "{\"ipRange\":[],\"uniqueAddress\":[]}" : ipAddressStr);
            JSONArray uniqueAddresses = ipAddress.getJSONArray("uniqueAddress");
            JSONArray ipRanges = ipAddress.getJSONArray("ipRange");
            // Copies the nested lists onto the top level of the detail object, next to the
            // original IP_ADDRESS text.
            ipRestrictionDetail.put("ipRange", ipRanges);
            ipRestrictionDetail.put("uniqueAddress", uniqueAddresses);
            
            responseObj.put("IP_RESTRICT_DETAILS", ipRestrictionDetail);
            
            JSONObject userDisclaimerDetails = ADSSPPersUtil.getUserDisclaimerSettings();
            // The disclaimer flag goes inside FORM_ELEMENTS so that the client can post it back
            // with the other flags, where setLogonSettings reads it when present.
            formObjects.put("ENABLE_USER_DISCLAIMER", userDisclaimerDetails.getBoolean("USER_DISCLAIMER_ENABLE_STATUS"));
            responseObj.put("USER_DISCLAIMER_DETAILS", userDisclaimerDetails);
            
            responseObj.put("FORM_ELEMENTS", formObjects);
            responseObj.put("LOGIN_ATTRIBUTES", DomainUtil.getLoginAttributeList());
            responseObj.put("DOMAIN_SHOW_STATUS", DomainUtil.getDomainShowStatus());
            responseObj.put("CAPTCHA_DETAILS", CaptchaUtil.getLogonCaptchaSettings());
            // Boolean.valueOf(null) is false, so an unset parameter shows as disabled.
            responseObj.put("HTML_CUSTOMIZATION_ENABLED", Boolean.valueOf(ADSSPPersUtil.getSyMParameter("CUSTOMIZED_HTML_LOGIN_ENABLED")));
        }
        catch(Exception e) {
            // The reply may lack keys added after the failing step; no eSTATUS is set here.
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Expects the converted request to carry FORM_ELEMENTS, DOMAIN_SHOW_STATUS, LOGIN_ATTRIBUTES
     * and CAPTCHA_DETAILS, each as JSON text. If any of them is missing or malformed, it throws
     * before any write. The writes then run in this order: domain visibility, login attributes,
     * captcha, disclaimer flag, form flags. A later failure leaves the earlier writes in place.
     */
    public void setLogonSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        String errorMsg = "adssp.common.text.update_failed";
        try {
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            JSONObject requestFormElements = new JSONObject(requestObj.getString("FORM_ELEMENTS"));
            JSONArray domainShowStatusList = new JSONArray(requestObj.getString("DOMAIN_SHOW_STATUS"));
            JSONArray loginAttrList = new JSONArray(requestObj.getString("LOGIN_ATTRIBUTES"));
            JSONObject customCaptchaDetails = new JSONObject(requestObj.getString("CAPTCHA_DETAILS"));
            // Per-domain display flags are written only while the domain box is shown; otherwise
            // the stored flags stay as they are. DISPLAY_STATUS true is stored as 1 and false as
            // 0.
            if(requestFormElements.getBoolean("showDomainBox")) {
                for(int i = 0; i < domainShowStatusList.length(); i++) {
                    JSONObject domainShowStatus = (JSONObject)domainShowStatusList.get(i);
                    DomainUtil.addUpdateLogonDomains(domainShowStatus.getString("DOMAIN_NAME"), new String[] {"DISPLAY_STATUS"}, new int[] {domainShowStatus.getBoolean("DISPLAY_STATUS") ? 1 : 0});
                }
            }
            DomainUtil.setLoginAttributeList(loginAttrList);
            
            // Captcha settings change only when captcha is on for at least one page. With
            // IS_ENABLED false, both limits are stored as 0. Example: IS_ENABLED true,
            // MAX_INVALID_LOGIN 3 and TIME_TO_RESET 30 give the call (true, 3, 30).
            if(requestFormElements.getBoolean("SHOW_CAPTCHA_RUL_PAGE") || requestFormElements.getBoolean("SHOW_CAPTCHA_LOGIN_PAGE")) {
                Boolean isCustomCaptchaEnabled = customCaptchaDetails.getBoolean("IS_ENABLED");
                int maxLogin = isCustomCaptchaEnabled ? customCaptchaDetails.getInt("MAX_INVALID_LOGIN") : 0;
                int resetTime = isCustomCaptchaEnabled ? customCaptchaDetails.getInt("TIME_TO_RESET") : 0;
                CaptchaUtil.updateLogonCaptchaSettings(isCustomCaptchaEnabled, maxLogin, resetTime);
            }
            // The disclaimer flag is optional in the posted elements; when it is absent, the
            // stored setting is left alone.
            if(requestFormElements.has("ENABLE_USER_DISCLAIMER")){
                ADSSPPersUtil.updateUDEnableSettings(requestFormElements.getString("ENABLE_USER_DISCLAIMER"));
            }

            // Only the keys of this object are used; its values are never read. Every key must be
            // present in the request's FORM_ELEMENTS, or get throws. Keys after the missing
            // one are then not saved, while the domain, attribute and captcha writes above have
            // already been persisted.
            JSONObject formElements = new JSONObject("{hideAdminDiv:false,IP_RESTRICT_CHECKED:false,SingleSignOn:false, showDomainBox:true, selectDomainOption:true, SHOW_CAPTCHA_LOGIN_PAGE:true, SHOW_CAPTCHA_RUL_PAGE:true,HIDE_DU_HELP:true,HIDE_MACCESS_BUTTON:true,otherLoginAttributes:false,audioCaptcha:true}");
            Iterator it = formElements.keys();
            while(it.hasNext()) {
                String formElement = (String)it.next();
                // Only the default admin may change IP_RESTRICT_CHECKED. For other admins that one
                // key is skipped silently while the rest are still saved.
                if(formElement.equalsIgnoreCase("IP_RESTRICT_CHECKED") && !ADSSPRoleHandler.isDefaultAdmin())
                {
                    continue;
                }
                // toString stores the JSON value as text, for example true becomes "true", which
                // getLogonSettings later parses back with parseBoolean.
                ADSSPPersUtil.updateSyMParameter(formElement, requestFormElements.get(formElement).toString());
            }
            responseObj.put("sSTATUS", "adssp.common.text.success_update");
        }
        catch(Exception e) {
            // The same generic failure key is returned whatever step failed.
            responseObj.put("eSTATUS", errorMsg);
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Parses the LOGIN_ATTRIBUTE parameter as one JSON object and passes it, wrapped in a
     * one-element array, to the same setLoginAttributeList used by setLogonSettings. It then
     * replies with the list as re-read after the write.
     */
    public void addCustomLoginAttribute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            JSONArray loginAttrList =new JSONArray();
            JSONObject loginAttr = new JSONObject(request.getParameter("LOGIN_ATTRIBUTE"));
            loginAttrList.put(loginAttr);
            DomainUtil.setLoginAttributeList(loginAttrList);
            responseObj.put("LOGIN_ATTRIBUTES", DomainUtil.getLoginAttributeList());
            responseObj.put("sSTATUS", "adssp.admin.logon_settings.general.attrib_added_success");
        }
        catch(Exception e) {
            responseObj.put("eSTATUS", "adssp.admin.logon_settings.general.attrib_added_failed");
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Deletion matches on a template object holding only LDAP_NAME. The reply carries the list as
     * re-read after the delete.
     */
    public void deleteCustomLoginAttribute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            String ldapName = request.getParameter("LDAP_NAME");
            JSONObject loginAttribute = new JSONObject();
            loginAttribute.put("LDAP_NAME", ldapName);
            DomainUtil.deleteFromLoginAttributeList(loginAttribute);
            responseObj.put("LOGIN_ATTRIBUTES", DomainUtil.getLoginAttributeList());
            responseObj.put("sSTATUS", "adssp.admin.logon_settings.general.attrib_deleting_success");
        }
        catch(Exception e) {
            responseObj.put("eSTATUS", "adssp.admin.logon_settings.general.attrib_deleting_failed");
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Returns the hide-admin and SSO-enabled flags, the SSO type, per-domain NTLM properties and a
     * SAML block with the IdP config, derived SP URLs, the IdP list and access URL properties. The
     * two bare brace blocks only scope their locals.
     */
    public void getSSOSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            String sso = ADSSPPersUtil.getSyMParameter("SSOAuthType");
            responseObj.put("isHideAdmin", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("hideAdminDiv")));
            responseObj.put("SINGLE_SIGN_ON", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("SingleSignOn")));
            // When SSOAuthType has never been stored, the type is reported as NTLM.
            responseObj.put("SSO_AUTH_TYPE", (sso != null) ? ADSSPPersUtil.getSyMParameter("SSOAuthType") : "NTLM");
            {
                JSONArray domainsList = DomainUtil.getDomainShowStatus();
                // The same array is sent after this call, so its entries carry whatever NTLM
                // values the call puts into them.
                NTLMHandler.getNTLMSSOSettings(domainsList);
                responseObj.put("NTLM_SSO_PROPS", domainsList);
            }
            {
                String accessURL = AccessURLHandler.getCustomAccessUrl();
                String spLoginPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
                JSONObject idpConfigDetails = SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH");
                JSONObject samlIDPConfigDetails = new JSONObject();
                // Only these properties are copied from each stored IdP config; any other stored
                // keys are not sent to the client.
                String[] samlIDPProps = new String[] {"ISSUER_URL","LOGIN_URL","LOGOUT_URL","PUBLIC_KEY","SAML_LOGOUT_REQ_SIGNED","SAML_LOGOUT_RES_SIGNED","AUTH_MODE_NAME","AUTH_CONFIG_ID","URL_CONFIG_ID","UPDATE_AUTH_CONFIG_ID","AUTH_MODE_BIT","IDP_AUTHENTICATOR_ID","IDP_PROVIDER_NAME","IDP_PROVIDER_LOGO_NAME","IDP_PROVIDER_LOGO_PATH"};
                JSONObject samlIDPConfigDetail = new JSONObject();
                // Walks the stored SAML configs and stops at the first one whose mode bits include
                // the login bit; only that one goes into SAML_IDP_CONFIG. After the loop,
                // samlIDPConfigDetail holds the last config examined, matched or not, and the URL
                // id below is read from it.
                Iterator<String> keys = idpConfigDetails.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    JSONObject samlIDPConfig = idpConfigDetails.getJSONObject(key);
                    samlIDPConfigDetail = new JSONObject();
                    for(String samlIDPProp : samlIDPProps) {
                        if(samlIDPConfig.has(samlIDPProp)) {
                            samlIDPConfigDetail.put(samlIDPProp, samlIDPConfig.getString(samlIDPProp));
                        }
                    }
                    // A mask test: the config matches when every bit of LOGIN_AUTH_MODE_BIT is set
                    // in its AUTH_MODE_BIT. getInt throws if AUTH_MODE_BIT was not copied, and the
                    // whole SAML block is then missing from the reply.
                    if((AuthHandler.LOGIN_AUTH_MODE_BIT & samlIDPConfigDetail.getInt("AUTH_MODE_BIT")) == AuthHandler.LOGIN_AUTH_MODE_BIT) {
                        samlIDPConfigDetails.put(key, samlIDPConfigDetail);
                        break;
                    }
                }
                String urlConfigId;
                // A saved URL_CONFIG_ID keeps the SP URLs stable. Otherwise a new identifier is
                // generated on each call and returned as URL_CONFIG_ID_GEN; it is not stored here.
                if(samlIDPConfigDetail.has("URL_CONFIG_ID")) {
                    urlConfigId = samlIDPConfigDetail.getString("URL_CONFIG_ID");
                }
                else {
                    urlConfigId = ProductUniqueSeqGenerator.generateUniqueIdentifier();
                }
                JSONObject spConfigDetails = new JSONObject();
                // The ACS URL is the access URL, then the login path, then "/" and the config id.
                // Example: access URL A, path P and id 7 give A + P + "/7". The logout URL follows
                // the same pattern with the logout path.
                spConfigDetails.put("SP_ACS_URL", accessURL + spLoginPath + "/" + urlConfigId);
                spConfigDetails.put("SP_LOGOUT_URL", accessURL + SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGOUT_URL") + "/" + urlConfigId);
                spConfigDetails.put("URL_CONFIG_ID_GEN", urlConfigId);
                spConfigDetails.put("AUTH_MODE_NAME", "LOGIN_AUTH");
                // The fixed mode name and bit describe the login-authentication mode this SP block
                // belongs to.
                spConfigDetails.put("AUTH_MODE_BIT", 1L);
                spConfigDetails.put("ACCESS_URL", accessURL);
                // The relay state is the login path with the fixed suffix "/LoginAuth",
                // Base64-encoded; it does not depend on the config id.
                String relayState = accessURL + spLoginPath + "/LoginAuth";
                relayState = SSOSAMLHandler.base64Encode(relayState);
                spConfigDetails.put("RELAY_STATE", relayState);
                JSONObject samlConfigDetails = new JSONObject();
                samlConfigDetails.put("SAML_IDP_CONFIG", samlIDPConfigDetails);
                samlConfigDetails.put("SAML_SP_CONFIG", spConfigDetails);
                samlConfigDetails.put("SAML_IDP_LIST", SAMLIDPAuthHandler.getSAMLIdpList());
                JSONObject accessUrlProps = new JSONObject();
                // The handler fills the passed object in place.
                AccessURLHandler.getAccessURLProperties(accessUrlProps);
                samlConfigDetails.put("ACCESS_URL_PROPS", accessUrlProps);
                responseObj.put("SAML_SSO_PROPS", samlConfigDetails);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString()); 
    }
    
    /**
     * Recomputes the SP ACS URL, logout URL and relay state for a client-supplied URL_CONFIG_ID,
     * using the same formulas as getSSOSettings, and stores nothing. A missing id parameter is
     * concatenated as the text "null".
     */
    public void updateSAMLSPDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            String urlConfigId = request.getParameter("URL_CONFIG_ID");
            String accessURL = AccessURLHandler.getCustomAccessUrl();
            String spLoginPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
            JSONObject spConfigDetails = new JSONObject();
            spConfigDetails.put("SP_ACS_URL", accessURL + spLoginPath + "/" + urlConfigId);
            spConfigDetails.put("SP_LOGOUT_URL", accessURL + SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGOUT_URL") + "/" + urlConfigId);
            String relayState = accessURL + spLoginPath + "/LoginAuth";
            relayState = SSOSAMLHandler.base64Encode(relayState);
            spConfigDetails.put("RELAY_STATE", relayState);
            responseObj.put("SAML_SP_DETAILS", spConfigDetails);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * The auth type is stored only when enabling, so disabling keeps the previous type. The
     * enabled flag is always written, and a missing IS_SSO_ENABLED parses as false.
     */
    public void updateSSOAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            Boolean isSSOEnabled = Boolean.parseBoolean(request.getParameter("IS_SSO_ENABLED"));
            String ssoAuthType = request.getParameter("SSO_AUTH_TYPE");
            if(isSSOEnabled) {
                ADSSPPersUtil.updateSyMParameter("SSOAuthType", ssoAuthType);
            }
            ADSSPPersUtil.updateSyMParameter("SingleSignOn", String.valueOf(isSSOEnabled));
            responseObj.put("sSTATUS", "adssp.common.text.success_update");
        }
        catch(Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.update_failed");
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString()); 
    }
    
    /**
     * Switches NTLM on or off for one domain and replies with the refreshed per-domain list.
     */
    public void changeNTLMStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            String domainName = request.getParameter("DOMAIN_NAME");
            Boolean isEnabled =  Boolean.parseBoolean(request.getParameter("IS_ENABLED"));
            NTLMHandler.setDomainStatus(domainName, isEnabled);
            JSONArray domainsList = DomainUtil.getDomainShowStatus();
            NTLMHandler.getNTLMSSOSettings(domainsList);
            responseObj.put("NTLM_SSO_PROPS", domainsList);
            responseObj.put("sSTATUS", "adssp.common.text.success_update");
        }
        catch(Exception e) {
            // The raw exception text is the error. org.json's put removes the key for a null
            // value, so an exception with no message leaves no eSTATUS.
            responseObj.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Stores the posted NTLM properties, then forces SSO on with type NTLM. The bundle is fetched
     * before the try block so that the catch block can use it to classify errors.
     */
    public void saveNTLMSSOConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        
        try {
            JSONObject ntlmSSOProps = new JSONObject(request.getParameter("NTLM_SSO_PROPS"));

            NTLMHandler.setSSOProps(ntlmSSOProps);
            
            ADSSPPersUtil.updateSyMParameter("SingleSignOn", "true");
            ADSSPPersUtil.updateSyMParameter("SSOAuthType", "NTLM");
            
            JSONArray domainsList = DomainUtil.getDomainShowStatus();
            NTLMHandler.getNTLMSSOSettings(domainsList);
            responseObj.put("NTLM_SSO_PROPS", domainsList);
            responseObj.put("sSTATUS", "adssp.common.text.success_update");
        }
        catch (Exception e) {
            // The lookup sorts the exception message. If the bundle returns text equal to the
            // message itself, ignoring case, the message is treated as not a known key and the
            // generic failure key is sent. The domain-password key is mapped to the
            // service-account-expired key. Any other message is sent as it came.
            String eMessage = rb.getString(e.getMessage());
            if(eMessage.equalsIgnoreCase(e.getMessage())) {
                eMessage = "adssp.common.text.update_failed";
            }
            else if("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong".equalsIgnoreCase(e.getMessage())) {
                eMessage = "adssp.common.admin.error.domain_service_acc_expired";
            }
            else {
                eMessage = e.getMessage();
            }
            responseObj.put("eSTATUS", eMessage);
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Parses SAML_IDP_CONFIG, fills blank required fields from an uploaded metadata file, and
     * copies the non-empty allowed fields. It then adds an optional logo and two fixed values and
     * saves. Only a successful save switches SSO on with type SAML. The reply is written as text
     * rather than JSON.
     */
    public void saveSAMLSSOConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        String message = "";
        
        try {
            JSONObject requestSAMLParams = new JSONObject(request.getParameter("SAML_IDP_CONFIG"));
            
            File uploadMetadataFile = ClientUtil.getFileFromRequest(request, "uploadMetadataFile");
            // Metadata is used only when the issuer, login URL or public key is missing or blank.
            // The issuer, login URL and public key are then all replaced from the file, together
            // with the logout URL when the file has one. When all three are filled in by hand, an
            // uploaded file is ignored.
            if(uploadMetadataFile != null && (!requestSAMLParams.has("ISSUER_URL") || "".equals(requestSAMLParams.getString("ISSUER_URL")) || !requestSAMLParams.has("LOGIN_URL") || "".equals(requestSAMLParams.getString("LOGIN_URL")) || !requestSAMLParams.has("PUBLIC_KEY") || "".equals(requestSAMLParams.getString("PUBLIC_KEY")))) {
                String idpMetadata = SSOSAMLHandler.getFileAsString(uploadMetadataFile);
                JSONObject parsedIDPmetadata = SSOSAMLMetaDataUtil.parseIDPMetadataFile(idpMetadata);
                // The certificate body is wrapped in PEM BEGIN and END markers with no line
                // breaks.
                String publicKey = "-----BEGIN CERTIFICATE-----" + parsedIDPmetadata.getString("CERTIFICATE") + "-----END CERTIFICATE-----";
                requestSAMLParams.put("ISSUER_URL", parsedIDPmetadata.getString("ISSUER"));
                requestSAMLParams.put("LOGIN_URL", parsedIDPmetadata.getString("LOGIN_URL"));
                requestSAMLParams.put("PUBLIC_KEY", publicKey);
                if(parsedIDPmetadata.has("LOGOUT_URL")) {
                    requestSAMLParams.put("LOGOUT_URL", parsedIDPmetadata.getString("LOGOUT_URL"));
                }
            }
            boolean result = false;
            JSONObject samlIDPConfigDetails = new JSONObject();
            String[] samlIDPProps = new String[] {"ISSUER_URL","LOGIN_URL","LOGOUT_URL","PUBLIC_KEY","SAML_LOGOUT_REQ_SIGNED","SAML_LOGOUT_RES_SIGNED","AUTH_MODE_NAME","AUTH_CONFIG_ID","URL_CONFIG_ID","UPDATE_AUTH_CONFIG_ID","IDP_AUTHENTICATOR_ID","IDP_PROVIDER_NAME","IDP_PROVIDER_LOGO_NAME","IDP_PROVIDER_LOGO_PATH"};
            int samlDPPropsLength = samlIDPProps.length;
            for(int i = 0 ; i < samlDPPropsLength ; i++ ) {
                // Empty strings are left out rather than copied as empty values.
                if(requestSAMLParams.has(samlIDPProps[i]) && !"".equals(requestSAMLParams.getString(samlIDPProps[i]))) {
                    samlIDPConfigDetails.put(samlIDPProps[i], requestSAMLParams.getString(samlIDPProps[i]));
                }
            }
            String idpLogoName = null;
            String idpLogoPath = "images/logos/saml_idp/";
            File idpLogoFile = ClientUtil.getFileFromRequest(request,"idpLogoFile");
            if(idpLogoFile != null) {
                // An extension that is not allowed throws here and aborts the whole save; the
                // outer catch returns "invalid logo file" as eSTATUS.
                idpLogoName = getLogoFileName(ClientUtil.getUploadedFileName(request,"idpLogoFile"));
            }
            if(idpLogoName != null && !idpLogoName.equals("")) {
                try {
                    String serverHome = System.getProperty("user.dir");
                    // Resolved from the working directory:
                    // <cwd>/../webapps/adssp/images/logos/saml_idp/.
                    String directory = new String (serverHome+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"images"+File.separator+"logos"+File.separator+"saml_idp"+File.separator);
                    idpLogoPath =  FileUtil.storeFile(idpLogoFile, directory, idpLogoName);
                }
                catch(Exception e) {
                    // A storage failure is printed and the save goes on; the logo name and the
                    // fixed relative folder are recorded either way.
                    e.printStackTrace();
                }
                samlIDPConfigDetails.put("IDP_PROVIDER_LOGO_PATH", "images/logos/saml_idp/");
                samlIDPConfigDetails.put("IDP_PROVIDER_LOGO_NAME", idpLogoName);
            }
            // These two fixed values are added to every saved IdP config.
            samlIDPConfigDetails.put("SAML_AUTH_CLASS", "com.adventnet.sym.adsm.common.webclient.api.SSPSAMLApi");
            samlIDPConfigDetails.put("IS_RELAY_STATE_MAND", "true");
            result = SAMLIDPAuthHandler.saveSAMLIDPSettings(samlIDPConfigDetails);
            if(result) {
                ADSSPPersUtil.updateSyMParameter("SSOAuthType", "SAML");
                ADSSPPersUtil.updateSyMParameter("SingleSignOn", "true");
                responseObj.put("sSTATUS", "adssp.common.text.success_update");
            }
            else {
                responseObj.put("eSTATUS", "adssp.common.text.update_failed");
            }
        }
        catch (Exception e){
            e.printStackTrace();
            message = e.getMessage();
            // Only the exact message "Invalid Ceritificate" is mapped to an i18n key; every other
            // message is sent as it came.
            if("Invalid Ceritificate".equals(message)) {
                message = "adssp.admin.logon.saml.certificate.invalid_certificate";
            }
            responseObj.put("eSTATUS", message);
        }
        CommonUtil.setResponseText(response, responseObj.toString());
    }
    
    /**
     * The handler writes the SP metadata straight to the response. A failure is only printed, and
     * nothing else is written here.
     */
    public void downloadSPMetadata(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String accessURL = AccessURLHandler.getCustomAccessUrl();
            String urlConfigId = request.getParameter("URL_CONFIG_ID");
            SAMLIDPAuthHandler.downloadSPMetadata(urlConfigId, accessURL, response);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * The X.509 certificate is streamed for the given SHA_METHOD. As with the metadata download, a
     * failure is only printed.
     */
    public void downloadX509Certificate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String shaMethod = request.getParameter("SHA_METHOD");
            SAMLIDPAuthHandler.downloadSPX509Cert(shaMethod, response);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the stored mobile settings and lets getMobCustomizedSettings add request-dependent
     * values into the same object before it is sent.
     */
    public void getMobileSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            JSONObject mobileSettings = MobileUtil.getMobileAppSettings();
            MobileUtil.getMobCustomizedSettings(mobileSettings, request);
            responseObj.put("MOBILE_SETTINGS", mobileSettings);
            responseObj.put("DOMAIN_SHOW_STATUS", DomainUtil.getDomainShowStatus());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Resets the mobile settings through MobileUtil, which also receives the reply object. Every
     * domain in the posted list is then marked visible on mobile (1), whatever flags the entries
     * carry. The reply holds the reloaded settings.
     */
    public void resetMobileSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            MobileUtil.resetMobileSettings(responseObj);
            JSONArray domainShowStatusList = new JSONArray(request.getParameter("DOMAIN_SHOW_STATUS"));
            for(int i = 0; i < domainShowStatusList.length(); i++) {
                JSONObject domainShowStatus = (JSONObject)domainShowStatusList.get(i);
                DomainUtil.addUpdateLogonDomains(domainShowStatus.getString("DOMAIN_NAME"), new String[] {"MOBILE_DISPLAY_STATUS"}, new int[] {1});
            }
            JSONObject mobileSettings = MobileUtil.getMobileAppSettings();
            MobileUtil.getMobCustomizedSettings(mobileSettings, request);
            responseObj.put("MOBILE_SETTINGS", mobileSettings);
            responseObj.put("DOMAIN_SHOW_STATUS", DomainUtil.getDomainShowStatus());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Builds the property object to store from MOBILE_SETTINGS: an optional logo, the home-view
     * entries, the boolean form flags, an access bitmask and the domain options. It then saves
     * them with the mobile bundle for the client's locale.
     */
    public void setMobileSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            JSONObject mobileSettings = new JSONObject(request.getParameter("MOBILE_SETTINGS"));
            JSONObject mobSettingsProp = new JSONObject();
            
            String mobLogoName = null;
            String mobLogoPath = null;
            File mobLogoFile = ClientUtil.getFileFromRequest(request,"UPLOADED_FILE");
            if(mobLogoFile != null) {
                mobLogoName = getLogoFileName(ClientUtil.getUploadedFileName(request,"UPLOADED_FILE"));
            }
            // Unlike the SAML logo, a storage failure here fails the whole save, so
            // updateMobileAppSettings is not reached. MOBILE_LOGO is set only after the file is
            // stored.
            if(mobLogoName != null && !mobLogoName.equals("")){
                try {
                    String serverHome = System.getProperty("user.dir");
                    String directory = new String (serverHome+File.separator+".."+File.separator+"webapps"+File.separator+"adssp"+File.separator+"images"+File.separator+"logos"+File.separator+"mobile"+File.separator);
                    mobLogoPath =  FileUtil.storeFile(mobLogoFile, directory, mobLogoName);
                    mobSettingsProp.put("MOBILE_LOGO", "images/logos/mobile/" + mobLogoName);
                }
                catch(Exception e) {
                    throw new Exception();
                }
            }
            
            // HOME_VIEW_PROPERTIES arrives as JSON text. Each entry gets ENABLED_STATUS copied
            // from IS_ENABLED, and the whole array is stored back as text.
            String mobCustomHomeProp = mobileSettings.getString("HOME_VIEW_PROPERTIES");
            JSONArray homeViewProps = new JSONArray(mobCustomHomeProp);
            for(int i=0; i < homeViewProps.length(); i++) {
                JSONObject homeViewProp = (JSONObject)homeViewProps.get(i);
                homeViewProp.put("ENABLED_STATUS", homeViewProp.getString("IS_ENABLED"));
            }
            mobSettingsProp.put("HOME_VIEW_PROPERTIES", homeViewProps.toString());
            
            for(int i=0; i < MobileUtil.mobFormElements.length; i++){
                String formId = MobileUtil.mobFormElements[i];
                // org.json's getBoolean accepts a boolean or the strings "true"/"false" and throws
                // for a missing or other value, which fails the whole save.
                Boolean formValue = mobileSettings.getBoolean(formId);
                if(formValue == null){
                    formValue = false;
                }
                mobSettingsProp.put(formId, formValue);
            }
            // RESTRICT_MOBILE_ACCESS is a bitmask: browser restriction adds 1 and app restriction
            // adds 2. Example: both give 3, app only gives 2, neither gives 0.
            Integer mobileAccessibility = 0;
            mobileAccessibility += (mobileSettings.getBoolean("IS_MOB_BRWSE_RESTRICTED") ? 1 : 0);
            mobileAccessibility += (mobileSettings.getBoolean("IS_MOB_APP_RESTRICTED") ? 2 : 0);
            mobSettingsProp.put("RESTRICT_MOBILE_ACCESS", mobileAccessibility);
            
            Boolean showDomainList = mobileSettings.getBoolean("MOBILE_SHOW_DOMAIN_LIST");
            mobSettingsProp.put("MOBILE_SHOW_DOMAIN_LIST", showDomainList);
            // The domain list is parsed every time but applied only when the mobile domain list is
            // shown.
            JSONArray domainShowStatusList = new JSONArray(request.getParameter("DOMAIN_SHOW_STATUS"));               
            if(mobileSettings.getBoolean("MOBILE_SHOW_DOMAIN_LIST")) {
                for(int i = 0; i < domainShowStatusList.length(); i++) {
                    JSONObject domainShowStatus = (JSONObject)domainShowStatusList.get(i);
                    DomainUtil.addUpdateLogonDomains(domainShowStatus.getString("DOMAIN_NAME"), new String[] {"MOBILE_DISPLAY_STATUS"}, new int[] {domainShowStatus.getBoolean("MOBILE_DISPLAY_STATUS") ? 1 : 0});
                }
            }
            Boolean selectDomainOption = mobileSettings.getBoolean("MOBILE_SELECT_DOMAIN_OPTION");
            mobSettingsProp.put("MOBILE_SELECT_DOMAIN_OPTION", selectDomainOption);
            
            // The session's login id picks the client locale, and the mobile bundle for that
            // locale is passed to the update.
            Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId, request);
            ADSResourceBundle mobI18N = I18N.getInstance().getBundle(locale, "MOBILE");
            
            MobileUtil.updateMobileAppSettings(mobSettingsProp, mobI18N);
            responseObj.put("sSTATUS", "adssp.common.text.success_update");
        }
        catch (Exception e){
            responseObj.put("eSTATUS", "adssp.common.text.update_failed");
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, responseObj.toString());
    }
    
    /**
     * Checks an uploaded image and stores it under one fixed name in the temp folder, so each
     * preview replaces the last one. It replies with a URL to that file. An extension outside the
     * list only marks "error" and the file is still checked and stored. Size or dimension failures
     * mark "error" and stop.
     */
    public void previewMobLogo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        String messageType = "success";
        try {
            String mobLogoName = "tempMobPreview.jpeg";
            String mobLogoPath = null;
            File mobLogoFile = ClientUtil.getFileFromRequest(request,"UPLOADED_FILE");
            if(mobLogoFile != null) {
                String allowedFiles = "jpg,jpeg,bmp,png,gif";
                String previewImgName = ClientUtil.getUploadedFileName(request,"UPLOADED_FILE");
                if( previewImgName != null && !previewImgName.isEmpty() && previewImgName.lastIndexOf(".") > 0) {
                    String ext = previewImgName.substring(previewImgName.lastIndexOf(".") + 1, previewImgName.length());
                    if( !ext.isEmpty() && !allowedFiles.contains(ext.toLowerCase())) {
                        messageType = "error";
                    }
                }
                // Integer division by 1 MiB means a file is rejected only when it reaches 3 MiB.
                // Example: 2.9 MiB gives 2, which passes; 3.0 MiB gives 3, which is greater than 2
                // and rejected.
                long allowedSize = 1024 * 1024;
                int allowedMBSize = 2;
                int logoHeight = 400; // Logo restricted to a particular size
                int logoWidth = 1000; // Logo restricted to a particular size
                // The image may be at most 1000 pixels wide and 400 pixels high.
                JSONObject imageProps = ImageUtil.getImageDimension(mobLogoFile);
                int imageWidth = imageProps.getInt("ImageWidth");
                int imageHeight = imageProps.getInt("ImageHeight");
                if(imageHeight >  logoHeight || imageWidth > logoWidth || (mobLogoFile.length() / allowedSize) > allowedMBSize){
                    messageType = "error";
                    throw new Exception("invalid logo file");
                }
                String directory = com.calvodex.adssp.server.util.CommonUtil.adsspDir + File.separator + "temp" + File.separator ;
                mobLogoPath =  FileUtil.storeFile(mobLogoFile, directory, mobLogoName);
            }
            String contextPath = "";
            if(request.getContextPath() != null){
                contextPath = request.getContextPath();
            }
            String uuid = UUID.randomUUID().toString();
            // The URL is returned even when no file was uploaded. The random part after "?" makes
            // each returned URL distinct, so a cached copy of an earlier preview is not reused.
            responseObj.put("MOB_LOGO_PATH", (contextPath + "/temp/" + "tempMobPreview.jpeg?" + "/" + uuid));
            responseObj.put("sSTATUS", messageType);
        }
        catch (Exception e){
            e.printStackTrace();
            // eSTATUS carries messageType: "error" after a failed size or dimension check,
            // otherwise still "success" for other failures, such as a storage error.
            responseObj.put("eSTATUS", messageType);
        }
        CommonUtil.setResponseText(response, responseObj.toString());
    }
    
    /**
     * Only the default admin may save; others get a privilege error key. A missing ipDetails
     * becomes "{}", and IS_ENABLED is forced to false before saving. Exceptions are not caught
     * here and propagate to the caller.
     */
    public void setIPRestrictionSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject ipDetails = new JSONObject((request.getParameter("ipDetails") != null) ? request.getParameter("ipDetails") : "{}");
        if(ADSSPRoleHandler.isDefaultAdmin()) {
            ipDetails.put("IS_ENABLED", false);   
            String saveSettingsResponse = IPRestrictionHandler.saveSettings(ipDetails).toString();
            JSONObject ipRestrictionDetail = IPRestrictionHandler.getSettings();
            String addressStr = ipRestrictionDetail.getString("IP_ADDRESS");
            // This exact-text match recognises only that precise serialization of empty lists;
            // then IP_RESTRICT_CHECKED is cleared as well.
            if("".equals(addressStr) || "{\"ipRange\":[],\"uniqueAddress\":[]}".equals(addressStr)) {
                ADSSPPersUtil.updateSyMParameter("IP_RESTRICT_CHECKED", "false");
            }
            CommonUtil.setResponseText(response, saveSettingsResponse);
        }
        else {
            JSONObject errorMsg = new JSONObject();
            errorMsg.put("eSTATUS", "ads.admin.privilege.restriction_err_msg");
            CommonUtil.setResponseText(response, errorMsg.toString());
        }
    }
    
    /**
     * For the title, content and checkbox text: when the submitted text equals the current
     * locale's default text for that key, the key is stored instead of the wording. Example: if
     * the title key reads "Disclaimer" and the admin submits "Disclaimer", the key is saved; any
     * edit keeps the literal text. A missing field throws and fails the save.
     */
    public void setUserDisclaimerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        
        try {
            JSONObject userDisclaimerDetails = new JSONObject(request.getParameter("USER_DISCLAIMER_DETAILS"));
            JSONObject keyData = new JSONObject("{'USER_DISCLAIMER_TITLE':'adssp.admin.general.disclaimer.customize.disclaimer_title','USER_DISCLAIMER_CONTENT':'adssp.admin.general.disclaimer.customize.disclaimer_content','USER_DISCLAIMER_CHKBOX_CONTENT':'adssp.admin.general.disclaimer.customize.agree_checkbox_content'}");
            Iterator it = keyData.keys();
            while(it.hasNext()) {
                String key = (String) it.next();
                if(rb.getString(keyData.getString(key)).equals(userDisclaimerDetails.getString(key))) {
                    userDisclaimerDetails.put(key, keyData.getString(key));
                }
            }
            ADSSPPersUtil.updateUserDisclaimerSettings(userDisclaimerDetails);
            responseObj.put("sSTATUS", "adssp.admin.userDisclaimer.successfully_saved_UD_settings");
        }
        catch(Exception e) {
            responseObj.put("eSTATUS", "adssp.admin.userDisclaimer.cannot_save_UD_settings");
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Clears every user's disclaimer status through UserUtil; no request input is read.
     */
    public void resetAllDisclaimerStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        try {
            UserUtil.resetAllUserDisclaimerStatus();
            responseObj.put("sSTATUS", "adssp.admin.userDisclaimer.successfully_reseted_UD_status");
        }
        catch(Exception e) {
            responseObj.put("eSTATUS", "adssp.admin.userDisclaimer.cannot_reset_UD_status");
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Stores HTML_CUSTOMIZATION_ENABLED as given. getLogonSettings reads it back with
     * Boolean.valueOf, so only "true" in any case counts as enabled. On failure the reply is an
     * empty object.
     */
    public void enableDisableHtmlCustomize(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject statusJSON = new JSONObject();
        
        try {
            String htmlCustomizationEnabled = request.getParameter("HTML_CUSTOMIZATION_ENABLED");
            ADSSPPersUtil.updateSyMParameter("CUSTOMIZED_HTML_LOGIN_ENABLED", htmlCustomizationEnabled);
            statusJSON.put("sSTATUS", "adssp.admin.logon_settgs.general.customize_login.html_customize_status_changed");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, statusJSON.toString());
    }
}
