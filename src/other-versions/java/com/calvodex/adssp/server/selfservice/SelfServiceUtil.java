/*
 * Static helpers for the password self-service flow, each taking a request JSONObject that carries
 * the HttpSession under "SESSION" plus client flags and request details, and usually writing
 * results into a response JSONObject or returning them. Session attributes such as the captcha
 * text, "ADMP_SESSION_LOGIN_ID" and "PSS_PROPS" are shared across calls, so what some helpers
 * return depends on earlier steps of the flow. The helpers cover captcha checks, audit entries
 * tagged with an access mode derived from the request, assembling password policy properties for
 * the client, resetting a password to a generated one and reporting how notifications went, and
 * id-list authorization checks. Others aggregate and map error messages, fill disclaimer details
 * and check mobile-site MFA enrollment. Most helpers catch and print their own exceptions and fall
 * back to a default result instead of throwing.
 */
package com.calvodex.adssp.server.selfservice;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthConstants;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResult;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * Utility class for self Service
 */
public class SelfServiceUtil implements AuthConstants, PasswordSelfServiceConstants
{

    /**
     * Shared default-locale bundle, used by addAudit to turn attribute display-name keys into
     * text; sendAutoGenPwd shadows it with a bundle for the request's locale.
     */
    public static ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    /**
     * Returns true only when the "DIGEST" text matches the captcha text stored in the session,
     * ignoring case; on a mismatch it also sets "eSTATUS" to a resource key in the response.
     */
    public static boolean validateCaptcha(JSONObject requestObject, JSONObject responseObject)
    {

        boolean isValid = true;

        try
        {
            HttpSession session = (HttpSession) requestObject.opt("SESSION");
            String hipId = requestObject.optString("DIGEST");
            String hip = (String) session.getAttribute("SIMPLE_CAPCHA_SESSION_KEY");
            // The stored text is removed before comparing, so each captcha can be checked once: a
            // repeat call finds null and fails.
            session.removeAttribute("SIMPLE_CAPCHA_SESSION_KEY");

            // A missing stored value also fails, e.g. when no captcha was issued for this session
            // or it was already consumed.
            if (hip == null || !hip.equalsIgnoreCase(hipId))
            {
                isValid = false;
                responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.captcha.enter_img_text");
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a missing session, yields false without setting "eSTATUS".
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Writes one audit entry; the user is resolved from the given loginId or, failing that, from
     * the session or request, and every exception is printed and swallowed so auditing never
     * breaks the caller.
     */
    public static void addAudit(JSONObject requestObject, Long loginId, String action, Integer status, String errorMSG)
    {
        try
        {
            // When a loginId is passed it is also used as the user id.
            Long userId = loginId;
            String userName = null;
            String domainName = null;
            HttpSession session = (HttpSession) requestObject.opt("SESSION");

            // Fallback order when no loginId is given: the session login id first, then the user
            // name and domain in "PSS_PROPS", then "LOGIN_NAME" and "DOMAIN_NAME" from the
            // request.
            if (userId == null)
            {
                if (session.getAttribute("ADMP_SESSION_LOGIN_ID") != null)
                {
                    // The loginId parameter is reassigned here so the audit row records the
                    // session's login id as well.
                    loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    userId = UserUtil.getUserId(loginId);
                }
                else
                {
                    JSONObject pssProps = (JSONObject) session.getAttribute("PSS_PROPS");

                    if (pssProps != null)
                    {
                        userName = pssProps.optString("DOMAIN_USER_NAME");
                        domainName = pssProps.optString("DOMAIN_NAME");
                    }
                    else
                    {
                        userName = requestObject.optString("LOGIN_NAME");
                        domainName = requestObject.optString("DOMAIN_NAME");
                    }

                    if (userName != null && domainName != null)
                    {
                        userId = UserUtil.getUserId(userName,domainName);
                    }

                }

            }

            // getSSPAccessMode throws if "SESSION" is absent; the catch below then drops the audit
            // entry.
            String accessMode = getSSPAccessMode(requestObject);

            String ipAddress = requestObject.optString("IP_ADDRESS");
            String host = requestObject.optString("HOST");
            Hashtable tempArray = new Hashtable();

            // Each updated attribute becomes a Hashtable entry keyed by its index, with DISP_NAME
            // translated through the shared bundle; e.g. two attributes produce keys 0 and 1.
            if (requestObject.opt("UPDATED_ATTRIBUTES") != null)
            {
                JSONArray updatedAttr = requestObject.optJSONArray("UPDATED_ATTRIBUTES");
                for (int i = 0; i < updatedAttr.length(); i++)
                {
                    JSONObject tempObj = new JSONObject();
                    JSONObject jsonObj = updatedAttr.getJSONObject(i);
                    tempObj.put("DISP_NAME", rb.getString(jsonObj.getString("DISP_NAME")));
                    tempObj.put("LDAP_NAME", jsonObj.getString("LDAP_NAME"));
                    tempObj.put("VALUE", jsonObj.getString("VALUE"));

                    tempArray.put(i, tempObj);
                }
            }

            AuditAPI.getInstance().addAuditLog(loginId, userId, action, System.currentTimeMillis(), host, ipAddress, tempArray, status, errorMSG,
                    accessMode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Classifies the client: native app returns the request's "MOBILE_PROVIDER" value, mobile
     * returns "MApp", and a session with "PSS_PROPS" returns "MAC" or "GINA" when IS_GINA is
     * "yes", or "WebPage" otherwise; with no "PSS_PROPS" it returns "WebPage".
     */
    public static String getSSPAccessMode(JSONObject requestObject) throws Exception
    {
        // The session is read before any flag check, so a request without "SESSION" throws even
        // for native app clients.
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        JSONObject pssProps = (JSONObject) session.getAttribute("PSS_PROPS");
        if (requestObject.optBoolean("IS_NATIVE_APP", false))
        {
            return requestObject.optString("MOBILE_PROVIDER");
        }
        if (requestObject.optBoolean("IS_MOBILE", false))
        {
            return "MApp";
        }
        else
        {
            if (pssProps != null)
            {
                // getString throws if "PSS_PROPS" has no IS_GINA, so that key must be present
                // whenever "PSS_PROPS" is set.
                String isGina = pssProps.getString("IS_GINA");
                Boolean isMac = requestObject.optString("USER_AGENT", "").toLowerCase().contains("macintosh");
                // Example: IS_GINA "YES" with a user agent containing "Macintosh" gives "MAC"; the
                // same with a Windows agent gives "GINA"; IS_GINA "no" gives "WebPage".
                return isGina != null && isGina.equalsIgnoreCase("yes") ? isMac ? "MAC" : "GINA" : "WebPage";
            }
            else
            {
                return "WebPage";
            }
        }
    }

    /**
     * Strips the four identifier and code keys from a response before it goes to the client; keys
     * that are absent are simply skipped.
     */
    public static void removeSecureValues(JSONObject responseObj)
    {
        String[] secureParams =
        { "OBJECT_GUID", "USER_DN", "OBJECT_SID", "VERIFICATION_CODE" };
        for (int index = 0; index < secureParams.length; index++)
            responseObj.remove(secureParams[index]);
    }

    /**
     * Builds the password rules sent to the client by merging the policy's "SSPSecurity" settings,
     * the advanced password policy and the domain or PSO limits for this user, then adds
     * dictionary words, custom text and strengthener settings through the three private helpers.
     */
    public static JSONObject getPasswordProperties(String loginName, String domainName, long policyId, JSONObject requestObject) throws Exception
    {
        JSONObject PwdProperties = new JSONObject();
        String enPwdHis = null;
        String onlyPwdExp = null;
        String hideOldPwd = null;

        JSONArray colNames = new JSONArray();
        colNames.put("PASSWORD_STRENGTH");
        colNames.put("ENFORCE_PWD_HIS");
        colNames.put("ONLY_PWD_EXPIRED");
        colNames.put("HIDE_OLD_PWD");
        colNames.put("PREVENT_COPY_PASTE");
        // One lookup returns all five policy columns; getString below throws if PASSWORD_STRENGTH
        // or PREVENT_COPY_PASTE is missing.
        JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
        String pwdStrCh = colValues.getString("PASSWORD_STRENGTH");
        Boolean preventCopyPaste = colValues.getString("PREVENT_COPY_PASTE").equals("1") ? true : false;

        JSONObject fields = new JSONObject();
        // Fills fields with the advanced policy settings and returns the forced level; fields is
        // later sent as PASSWORD_STRENGTHENER.
        String forcedLevel = AdvancedPolicyHandler.getPasswordPolicy(policyId, fields);
        Long minPwdAge = 0l;
        String complexity = null;
        try
        {
            String pso = UserUtil.getReqUserAttribute(loginName, domainName, "PSO_RESULTANT");
            // A PSO counts as applied only when the attribute is neither null, empty nor "-".
            boolean hasPSO = (pso != null && !pso.equals("") && !pso.equals("-"));
            Hashtable psoProp = DomainHandler.getPSOProp(domainName, pso, new String[]
            { "MIN_PWD_AGE", "PWD_COMPLEXITY", "MIN_PWD_LENGTH" });
            // The PSO branch is taken only when a PSO applies and its properties include
            // MIN_PWD_AGE; otherwise the domain-wide policy is used.
            if (hasPSO && psoProp.containsKey("MIN_PWD_AGE"))
            {
                // Example: a stored value of -1728000000000 divided by -864000000000 gives 2 days;
                // a stored -1 becomes 0.
                minPwdAge = (Long) psoProp.get("MIN_PWD_AGE");
                // PSO age is in negative 100-nanosecond intervals; convert to days
                minPwdAge = (minPwdAge != -1) ? (minPwdAge / -864000000000L) : 0;
                complexity = String.valueOf(psoProp.get("PWD_COMPLEXITY"));

                PwdProperties.put("DOMAIN_MIN_PWD_LENGTH", psoProp.get("MIN_PWD_LENGTH"));
            }
            else
            {
                // Domain policy fallback: an empty Properties gives an age of 0, and minPwdAge is
                // parsed as a long as stored.
                Properties resetPolicy = ADHandler.getPasswordPolicy(domainName, Long.valueOf(1));
                minPwdAge = !(resetPolicy.isEmpty()) ? Long.parseLong((String) resetPolicy.get("minPwdAge")) : 0;
                complexity = (String) resetPolicy.get("pwdProperties");
                PwdProperties.put("DOMAIN_MIN_PWD_LENGTH", Integer.parseInt(resetPolicy.getProperty("minPwdlength")));
            }

        }
        catch (Exception e)
        {
            // A failure here is only printed, so MIN_PWD_AGE stays 0, complexity stays null and
            // DOMAIN_MIN_PWD_LENGTH may be missing from the result.
            e.printStackTrace();
        }
        enPwdHis = (String) colValues.get("ENFORCE_PWD_HIS");
        onlyPwdExp = (String) colValues.get("ONLY_PWD_EXPIRED");
        hideOldPwd = (String) colValues.get("HIDE_OLD_PWD");

        // The directory is queried for expiry only when the policy limits the feature to expired
        // passwords ("1"); otherwise the flag is false.
        Boolean isUserPwdExp = onlyPwdExp.equals("1") ? UserUtil.isUserPasswordExpired(loginName, domainName) : false;
        Boolean isUserCantCP = ADHandler.checkCantChangePassword(domainName, new Long(1), loginName);

        Boolean isPwdNevExp = ADHandler.checkPasswordNeverExpires(domainName, Long.valueOf(1), UserUtil.getSID(domainName, loginName));

        PwdProperties.put("ENFORCE_PWD_HIS", enPwdHis);
        PwdProperties.put("ONLY_PWD_EXPIRED", onlyPwdExp);
        PwdProperties.put("HIDE_OLD_PWD", hideOldPwd);
        PwdProperties.put("USER_PWD_EXPIRED", isUserPwdExp);
        PwdProperties.put("USER_CANT_CP", isUserCantCP);
        PwdProperties.put("PWD_NEVER_EXPIRED", isPwdNevExp);

        PwdProperties.put("MIN_PWD_AGE", minPwdAge);
        PwdProperties.put("PWD_COMPLEXITY", complexity);
        PwdProperties.put("PASSWORD_STRENGTH", pwdStrCh);
        PwdProperties.put("FORCED_LEVEL", forcedLevel);
        PwdProperties.put("PREVENT_COPY_PASTE", preventCopyPaste);
        PwdProperties.put("PASSWORD_STRENGTHENER", fields);

        // setDictWord reads fields before setPwdStrengthener may mask FORCE_LEVEL_Custom; since
        // fields is the same object put under PASSWORD_STRENGTHENER, that mask also changes the
        // entry already stored.
        setDictWord(PwdProperties, fields, requestObject);
        setCustomText(PwdProperties, policyId, requestObject);
        setPwdStrengthener(PwdProperties, fields, requestObject);

        return PwdProperties;

    }

    /**
     * Adds DICT_WORDS only for native app requests that send APP_VERSION and whose version,
     * converted by MobileUtil.convertVersionToLong, is at least 121; web and older app clients get
     * no word list.
     */
    private static void setDictWord(JSONObject pwdProp, JSONObject pwdPolicy, JSONObject requestObject) throws Exception
    {
        String appVersion = requestObject.optString("APP_VERSION", null);

        if (requestObject.optBoolean("IS_NATIVE_APP", false) && appVersion != null)
        {
            Long version = MobileUtil.convertVersionToLong(appVersion);
            if (version >= 121L)
            {
                pwdProp.put("DICT_WORDS", PPEHandler.getDictWords(pwdPolicy, false));
            }
        }
    }

    /**
     * Chooses the "MOB" or "WEB" variant of the policy's custom text and adds it as CUSTOM_TEXT
     * only when that variant has entries.
     */
    private static void setCustomText(JSONObject pwdProp, long policyId, JSONObject requestObject) throws Exception
    {
        String clientAgent = "WEB";
        String uri = requestObject.optString("REQUEST_URI");
        // A missing REQUEST_URI reads as an empty string, so only the two flags can then select
        // "MOB"; e.g. a URI containing "/mSelfChangePassword" selects "MOB" even with both flags
        // false.
        if (requestObject.optBoolean("IS_MOBILE") || requestObject.optBoolean("IS_NATIVE_APP") || uri.contains("/m/") || uri.contains("/mAuthorization") || uri.contains("/mSelfChangePassword") || uri.contains("/mPasswordSelfService"))
        {
            clientAgent = "MOB";
        }
        Hashtable custom_text = PPEHandler.getPwdPolCustomText(policyId, clientAgent);
        if (!custom_text.isEmpty())
        {
            JSONObject customText = new JSONObject(custom_text);
            pwdProp.put("CUSTOM_TEXT", customText);
        }
    }
    
    
    /**
     * Stores the strengthener settings; FORCE_LEVEL_Custom must be present for every client, and
     * for native apps it must be numeric.
     */
    private static void setPwdStrengthener(JSONObject pwdProp, JSONObject pwdPolicy, JSONObject requestObject) throws Exception
    {
        final int CUSTOM_LEVEL_BIT = 1; //FORCE_LEVEL_FLAG_CUSTOM -> 001 -> 1
        String force = pwdPolicy.getString("FORCE_LEVEL_Custom");

        if (requestObject.optBoolean("IS_NATIVE_APP", false))
        {
            // Native apps keep only the custom-level bit: "5" (binary 101) becomes "1" and "6"
            // (binary 110) becomes "0".
            int enabledForceLevelBit = Integer.valueOf(force);
            pwdPolicy.put("FORCE_LEVEL_Custom", String.valueOf(enabledForceLevelBit & CUSTOM_LEVEL_BIT));
        }

        pwdProp.put("PASSWORD_STRENGTHENER", pwdPolicy);
    }

    /**
     * Returns the password policy HTML for the user's domain with resource keys replaced by text
     * from the request's bundle, or "" on any failure.
     */
    public static String getPwdPolicy(JSONObject requestObject, String loginName, String domainName)
    {
        try
        {
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            String basePath = session.getServletContext().getRealPath("/");
            String fileName = CommonUtil.getDomainTableName(domainName) + "_PasswordPolicy.html";
            // The file is expected at <webapp root>/html/<domain table name>_PasswordPolicy.html.
            String filePath = basePath + "html" + File.separator + fileName;
            String psoString = CommonUtil.getFileContent(filePath, "");

            // parseBoolean is false for a null or any value other than "true" in any case, so the
            // PSO text is used unless the parameter is explicitly true.
            boolean editPwdPolicy = Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("editPwdPolicy"));
            String pso = UserUtil.getReqUserAttribute(loginName, domainName, "PSO_RESULTANT");
            // When allowed, a user with an applied PSO gets the PSO-specific policy text instead
            // of the domain file's content.
            if (!editPwdPolicy && pso != null && !pso.equals("") && !pso.equals("-"))
            {
                psoString = CustomPolicyUtil.getPwdPolicy(domainName, pso);
            }
            return HtmlUtil.replaceResourceBundle(psoString, ResourceBundleMgr.getInstance().getBundle(requestObject));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Resets the user's password to a generated one when at least one delivery channel is usable,
     * then returns "success" only if a mail, SMS or push notification reports success and the
     * response's "status" is not "error"; all other outcomes return "error".
     */
    public static String sendAutoGenPwd(JSONObject requestObject, JSONObject pssProps, JSONObject responseObject)
    {
        // This local bundle uses the request's LOCALE and hides the shared rb, so the directory
        // label looked up below matches the one resetPassword writes.
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        String status = "error";
        try
        {
            String userName = pssProps.getString("DOMAIN_USER_NAME");
            Long policyId = pssProps.getLong("POLICY_ID");
            String domainName = pssProps.getString("DOMAIN_NAME");

            ArrayList attrList = new ArrayList();
            boolean isMailAvail = false;
            boolean isSMSAvail = false;
            boolean isPNAvail = false;

            JSONObject json = new JSONObject();
            // Each lookup's ENABLED value is cast to Long, so a missing or non-Long value throws
            // and the method returns "error".
            json = PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_MAIL, "ENABLED");
            Long isMailEnabled = (Long) json.get("ENABLED");

            json = PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_SMS, "ENABLED");
            Long isSMSEnabled = (Long) json.get("ENABLED");

            json = PolicyNotifications.getNotificationDetails(policyId, 10L, "ENABLED");
            Long isPNEnabled = (Long) json.get("ENABLED");

            Properties mailMobProp = SecondaryAttributesHandler.getNotificationAttributes(userName, domainName,(String)null);

            // Mail counts as available only when enabled and the user has at least one address in
            // MAIL_IDS; SMS likewise needs MOBILE_NUMBERS.
            if (isMailEnabled.equals(1L))
            {
                ArrayList otherMail = (ArrayList) mailMobProp.get("MAIL_IDS");
                if (otherMail != null && otherMail.size() > 0)
                    isMailAvail = true;
            }
            if (isSMSEnabled.equals(1L))
            {
                ArrayList otherMobile = (ArrayList) mailMobProp.get("MOBILE_NUMBERS");
                if (otherMobile != null && otherMobile.size() > 0)
                    isSMSAvail = true;
            }
            // The notification type 10 channel needs only to be enabled; no per-user address is
            // checked.
            if (isPNEnabled.equals(1L))
                isPNAvail = true;

            if (attrList.size() != 0)
            {
                Properties p = UserUtil.getObjValList(userName, DomainHandler.getConfiguredValues(domainName, 1l), attrList);
                if (p.get("mail") != null)
                {
                    isMailAvail = true;
                }
                if (p.get("mobile") != null || p.get("otherMobile") != null)
                {
                    isSMSAvail = true;
                }
            }
            // With no channel available the check reaches pssProps.get("SEND_VIA"), which throws
            // when the key is absent; the catch then leaves the result "error" and no reset
            // happens.
            if (isPNAvail || isMailAvail || isSMSAvail || pssProps.get("SEND_VIA") != null)
            {

                String password = PasswordGenerator.generatePassword(policyId, userName, domainName);
                // Setting "AD" to "enable" before the call makes the reset target the directory
                // account.
                requestObject.put("AD", "enable");
                JSONObject statusMsg = PasswordSelfServiceResult.resetPassword(pssProps, requestObject, responseObject, password);

                //Send response to user based on the option he chooses at Auth page
                String sendVia = pssProps.optString("SEND_VIA");
                // optString never returns null, so an empty SEND_VIA selects the default-address
                // message and any other value selects the chosen-address message.
                String msg = sendVia != null && !sendVia.isEmpty() ? "adssp.reset_unlock.accounts.reset_result.reset_pwd_send_to_choosen_address" : "adssp.reset_unlock.accounts.reset_result.reset_pwd_send_to_default_address";

                JSONArray msgArray = (JSONArray) statusMsg.get("STATUS");
                JSONObject sMsg = msgArray.getJSONObject(0);

                // The directory entry is keyed by its localized label, so the lookup throws if
                // resetPassword used a different label or returned no such entry.
                JSONObject adMsg = sMsg.getJSONObject(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
                JSONObject notifyStatus = statusMsg.getJSONObject("notifyStatus");
                // DISPLAY_MESSAGE is set only when the directory reset reports "sSTATUS"; a failed
                // reset keeps its own message.
                if (adMsg.has("sSTATUS"))
                {
                    adMsg.put("DISPLAY_MESSAGE", msg);
                    responseObject.put("DISPLAY_MESSAGE", msg);
                }

                // The edited entry is put back at the same index and the whole status object is
                // stored in the response under "STATUS".
                sMsg.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
                msgArray.put(0, sMsg);
                statusMsg.put("STATUS", msgArray);
                responseObject.put("STATUS", statusMsg);
                // A channel missing from notifyStatus is treated as "error".
                String mailStatus = (notifyStatus.has("MAIL")) ? (String) notifyStatus.get("MAIL") : "error";
                String SMSStatus = (notifyStatus.has("SMS")) ? (String) notifyStatus.get("SMS") : "error";
                String pushStatus = (notifyStatus.has("PushNotification")) ? (String) notifyStatus.get("PushNotification") : "error";
                // One successful channel is enough; e.g. mail failing with SMS returning the
                // "smssent" key still gives "success".
                if (mailStatus.equalsIgnoreCase("adssp.common.text.mail_sent_success") || SMSStatus.equalsIgnoreCase("adssp.common.text.smssent") || pushStatus.equalsIgnoreCase("success"))//mail, sms and push notification considered here
                {
                    status = "success";
                }
                // getString throws if the response has no "status"; the catch then returns
                // whatever status was reached.
                if (responseObject.getString("status").equalsIgnoreCase("error"))
                    status = "error";

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Converts host account records into client/server pairs: CLIENT_VALUE holds the user name,
     * display host and localized provider, and SERVER_VALUE holds APP_CONFIG_ID.
     */
    public static JSONArray getMatchedAccountsList(JSONArray hostList, ADSSPResourceBundle rb)
    {
        JSONArray accountsList = new JSONArray();

        try
        {
            if (hostList != null && hostList.length() > 0)
            {
                for (int i = 0; i < hostList.length(); i++)
                {
                    JSONObject hostDetails = hostList.getJSONObject(i);
                    JSONObject clientObject = new JSONObject();
                    String hostName = hostDetails.optString("HOST_NAME");
                    // A non-empty HOST_DISPLAY_NAME replaces HOST_NAME; e.g. HOST_NAME "srv01"
                    // with display "Payroll" shows "Payroll".
                    if (hostDetails.optString("HOST_DISPLAY_NAME").length() > 0)
                        hostName = hostDetails.optString("HOST_DISPLAY_NAME");

                    JSONObject hostDisplayDetails = new JSONObject();
                    hostDisplayDetails.put("USERNAME", hostDetails.optString("USERNAME"));
                    hostDisplayDetails.put("HOST_DISPLAY_NAME", hostName);
                    hostDisplayDetails.put("PROVIDER_NAME", rb.getString(hostDetails.optString("PROVIDER_NAME")));

                    clientObject.put("CLIENT_VALUE", hostDisplayDetails);
                    // get throws if APP_CONFIG_ID is missing, which ends the loop; the entries
                    // built so far are still returned.
                    clientObject.put("SERVER_VALUE", hostDetails.get("APP_CONFIG_ID"));
                    accountsList.put(clientObject);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return accountsList;

    }

    /**
     * Returns true as soon as any requested id equals an allowed id or is -1; e.g. ids {3, 7} with
     * id {5, 7} is true, ids {3} with id {-1} is true, but an empty ids array is always false,
     * even for -1, because the inner loop never runs.
     */
    public static boolean checkAuthorization(Long[] ids, long[] id)
    {
        for (int i = 0; i < id.length; i++)
        {
            for (int j = 0; j < ids.length; j++)
            {
                // Comparing a Long element with a long unboxes it, so a null element in ids throws
                // NullPointerException.
                if (id[i] == -1 || ids[j] == id[i])
                    return true;
            }

        }

        return false;

    }

    /**
     * Single-id form of the check above; -1 again matches any non-empty ids.
     */
    public static boolean checkAuthorization(Long[] ids, long id)
    {
        return checkAuthorization(ids, new long[]
        { id });
    }

    /**
     * True only when checking is requested and the id is not authorized; with checkStatus false it
     * is always false.
     */
    public static boolean getModifyStatus(boolean checkStatus, Long[] ids, long id, String type)
    {
        if (checkStatus && !checkAuthorization(ids, id))
        {
            return true;
        }

        return false;
    }

    /**
     * Builds status properties for one user object by checking error sources in a fixed order:
     * domain, container, user name, then sAMAccountName.
     */
    public static Properties getSingleUserErrorMessage(String domainName, String userName, String samAccountName, String containerName, NativeError errHdlr, String statusMessage)
    {
           Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();

        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();

        String errorSeverity = null;

        // Domain errors end the check immediately at any severity; CREATION_STATUS is set only
        // when a severity exists.
        if (!errHdlr.getErrorMessage(domainName).isEmpty())
        {

            errorList = errHdlr.getErrorList(domainName);
            errorSeverity = errHdlr.getSeverityLevel(domainName);
            if (errorSeverity != null)
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }
        
        // Container errors are handled the same way, after domain errors.
        if (!errHdlr.getErrorMessage(containerName).isEmpty())
        {

            errorList = errHdlr.getErrorList(containerName);
            errorSeverity = errHdlr.getSeverityLevel(containerName);
            if (errorSeverity != null)
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }

            statusProps.put("CREATION_MESSAGE", errorList);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }

        // For the user name, only SEVERE errors end the check; lower-severity errors are collected
        // as warnings and the check goes on.
        if (!errHdlr.getErrorMessage(userName).isEmpty())
        {
            errorList = errHdlr.getErrorList(userName);
            errorSeverity = errHdlr.getSeverityLevel(userName);

            if (errorSeverity != null && errorSeverity.equals("SEVERE"))
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            }
            else
            {
                if (!errorList.isEmpty())
                {
                    for (Hashtable hashtable : errorList)
                    {
                        messageList.add(hashtable);
                    }
                }
            }
        }

        // The account name is checked only when it differs from the user name, so the same errors
        // are not collected twice.
        if (!userName.equals(samAccountName) && !errHdlr.getErrorMessage(samAccountName).isEmpty())
        {
            errorList = errHdlr.getErrorList(samAccountName);
            errorSeverity = errHdlr.getSeverityLevel(samAccountName);

            if (errorSeverity != null && errorSeverity.equals("SEVERE"))
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            }
            else
            {
                if (!errorList.isEmpty())
                {
                    for (Hashtable hashtable : errorList)
                    {
                        messageList.add(hashtable);
                    }
                }
            }
        }

        // Any collected lower-severity messages give WARNING with the alert image and the caller's
        // status message.
        if (messageList.size() > 0)
        {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            statusProps.put("CREATION_MESSAGE", messageList);
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;

        }
        // No errors from any source gives SUCCESS with no CREATION_MESSAGE or CREATION_IMAGE.
        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        statusProps.setProperty("STATUS_MESSAGE", statusMessage);
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");

        return statusProps;

    }
    
    /**
     * Maps native error keys to user-facing error keys; input that matches no case is returned
     * unchanged, and a null input throws.
     */
    public static String getCustomizedError(String statusMessage)
    {
        String errorMessage = null;
        // Matching uses the lower-cased input against lower-case labels, so
        // "ADSSP.ERROR.NATIVE.NO_UNLOCK_PRIVILEDGE" still maps to
        // "adssp.custom.error.text.no_unlock_priviledge".
        switch (statusMessage.toLowerCase())
        {
            case "adssp.error.native.useradmin.set_attribute":
                errorMessage = "adssp.error.native.self_update.constraint_violation";
                break;
            case "adssp.error.native.no_reset_priviledge":
            case "adssp.error.native.domain_settgs_credential_incorrect":
                errorMessage = "adssp.custom.error.text.reset_pwd_failed";
                break;
            case "adssp.error.native.reset.password_policy":
                errorMessage = "adssp.custom.error.text.reset_password_policy";
                break;
            case "adssp.error.native.minimum_password_age_set":
                errorMessage = "adssp.custom.error.text.reset_min_pwd_age_set";
                break;
            case "adssp.error.native.nosuch_object_on_the_server":
                errorMessage = "adssp.custom.error.text.nosuch_object_on_the_server";
                break;
            case "specified_network_password_not_correct":
                errorMessage = "adssp.custom.error.text.specified_network_password_not_correct";
                break;
            case "user_cannot_change_password_flag_on_ad":
                errorMessage = "adssp.custom.error.text.user_cannot_change_pwd";
                break;
            case "adssp.error.native.change_password_policy":
                errorMessage = "adssp.custom.error.text.change_password_policy";
                break;
            case "adssp.error.native.change_pwd_min_pwd_age_set":
                errorMessage = "adssp.custom.error.text.change_min_pwd_age_set";
                break;
            case "adssp.native.err.old_pwd_wrong_or_domainsettings_wrong":
                errorMessage = "adssp.custom.error.text.domain_admin_credentials_incorrect";
                break;
            case "adssp.error.native.domainutil.servers_not_operational":
                errorMessage = "adssp.custom.error.text.servers_not_operational";
                break;
            case "adssp.error.native.referenced_acc_locked_out":
                errorMessage = "adssp.login.common.error.referenced_acc_has_locked";
                break;
            case "adssp.error.native.no_unlock_priviledge":
                errorMessage = "adssp.custom.error.text.no_unlock_priviledge";
                break;
            default:
                // The fallback returns the original text, not the lower-cased form.
                errorMessage = statusMessage;
                break;
        }
        return errorMessage;
    }
    
     /**
      * Fills the response so the client loads the user disclaimer view; missing settings become
      * empty strings, and a missing agree flag becomes false.
      */
     public static void getUserDisclaimerDetails(JSONObject responseObject) throws Exception
    {
        JSONObject disclaimerSettings = ADSSPPersUtil.getUserDisclaimerSettings();
        responseObject.put("LOAD", "user-disclaimer");
        responseObject.put("USER_DISCLAIMER_TITLE", disclaimerSettings.optString("USER_DISCLAIMER_TITLE"));
        responseObject.put("USER_DISCLAIMER_CONTENT", disclaimerSettings.optString("USER_DISCLAIMER_CONTENT"));
        responseObject.put("USER_DISCLAIMER_CHKBOX_CONTENT", disclaimerSettings.optString("USER_DISCLAIMER_CHKBOX_CONTENT"));
        responseObject.put("USER_DISCLAIMER_AGREE_CHKBOX", disclaimerSettings.optBoolean("USER_DISCLAIMER_AGREE_CHKBOX"));
        responseObject.put("IS_SSO_ENABLED",SSOutHandler.isSSOutEnabled());
       
    }
     /**
      * Writes a user-attempt audit entry only for the "TWOFACTOR" operation, ignoring case; other
      * operations log nothing, and failures are printed and swallowed.
      */
     public static void addTFAFailureLog(JSONObject requestObject, String operation, String loginName, String domainName, String auditType, String auditMessage, int status)
    {
        try
        {
            HttpSession session = (HttpSession) requestObject.opt("SESSION");
            if(operation.equalsIgnoreCase("TWOFACTOR"))
            {
                if (MFAUtil.hasSystemMFASession(session))
                {
                    // When the session holds a system MFA session, the audit type comes from that
                    // MFA type instead of the auditType argument.
                    auditType = MFAUtil.getSystemMFAAuditType(MFAUtil.getSystemMFATypeFromSession(session));
                }
                // getString throws if IP_ADDRESS is missing, so no entry is written in that case.
                AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.getString("IP_ADDRESS"), SelfServiceUtil.getSSPAccessMode(requestObject), loginName, domainName, auditType, auditMessage, status);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
     /**
      * Throws if the user's enrolled methods, minus those the mobile site cannot run, number fewer
      * than noOfFactors, or if any unsupported method is mandatory; both cases use the same error
      * key.
      */
     public static void checkMobileSiteUnsupportedAuths(EnrollmentToken enrollmentToken,int noOfFactors) throws Exception  
     {
        List<Long> enrolledAuths=enrollmentToken.getEnrolledAuths();
        List<Long> mandatoryAuths=enrollmentToken.getMandatoryEnrolledAuths();
        List<Long> unsupportedAuths = new ArrayList<Long>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS));
        // removeAll works on the list the token returned, so any later use of that list sees it
        // without the unsupported methods.
        enrolledAuths.removeAll(unsupportedAuths); //removing unsupported mobile site methods
        // Example: enrolled {A, B, C} with C unsupported leaves 2, which passes for noOfFactors 2
        // and throws for 3; the isEmpty test also throws when nothing is left even if noOfFactors
        // is 0.
        if (enrolledAuths.isEmpty() || enrolledAuths.size()<noOfFactors)
        {
            throw new ADSSPException("adssp.reset_unlock.not_reg.mobile_one_auth.mobile_site");
        }
        //checking mandatory mobile site unsupported methods
        for(Long authId : unsupportedAuths)
        {
            // Even with enough supported methods, a mandatory method the mobile site cannot run
            // blocks the flow.
            if(mandatoryAuths.contains(authId))
            {
                throw new ADSSPException("adssp.reset_unlock.not_reg.mobile_one_auth.mobile_site");
            }
        }
     }  
}
