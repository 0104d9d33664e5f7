/*
 * Implements mail-based verification codes as a multi-factor authenticator, covering enrollment,
 * sign-in and admin configuration. Enrollment status comes from the user's directory mail ids
 * (primary) and the mail records stored per login (secondary), read under the policy's
 * VERIFICATION_CODE flags. Enrollment sends and checks a code through validate, which keeps
 * MAIL_VC_OTP, MAIL_VC_OTP_FOR and SEND_COUNT as session attributes. Sign-in first runs
 * getMailAddresses to store an index-to-address map in the session's MFA_PROPS, then validateMFA
 * sends and checks the code under keys in that same object. Results come back as STATUS/MESSAGE
 * pairs, which doEnrollmentAction and doAuthenticate turn into response keys or into an
 * ADSSPException whose message names the next step.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mail.MailServerHandler;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.securelink.SendSecureLink;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has no fields: every method takes its state from its arguments and from the HTTP
 * session passed in requestObject under SESSION.
 */
public class VCMailAuthenticator implements MultiFactAuthenticatorInterface
{


    /**
     * Copies the policy's FORCE_SEC_MAIL and ENABLE_SEC_MAIL_MOBILE flags and its MAIL_FORMAT
     * setting into responseObject; load relies on it having written ENABLE_SEC_MAIL_MOBILE first.
     */
    public static void getVCProps(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        // getLong throws a JSONException if either flag is missing or not numeric, so a policy
        // without VERIFICATION_CODE flags makes the whole call fail.
        JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
        Long forceSecMail = json.getLong("FORCE_SEC_MAIL");
        Long enSecMailMobile = json.getLong("ENABLE_SEC_MAIL_MOBILE");

        JSONArray colNames = new JSONArray();
        colNames.put("MAIL_FORMAT");
        JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
        // The null default keeps MAIL_FORMAT out of the response when the policy has no value for
        // it.
        String mailFormat = colValues.optString("MAIL_FORMAT", null);
        responseObject.put("FORCE_SEC_MAIL", forceSecMail);
        responseObject.put("ENABLE_SEC_MAIL_MOBILE", enSecMailMobile);
        //- mail format
        if (mailFormat != null)
        {
            // A native app that cannot handle several MFA methods gets only the first listed
            // format: "x,y" becomes "x"; web clients and multi-MFA apps get the full string.
            if (mailFormat.contains(",") && requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("IS_MULTIPLE_MFA_SUPPORTED"))
            {
                String[] mobileFormatArray = mailFormat.split(",");
                mailFormat = mobileFormatArray[0];
            }
            responseObject.put("MAIL_FORMAT", mailFormat);
        }
    }

    /**
     * Returns "TRUE", "PARTIAL" or "FALSE" as a string; any exception is printed and yields
     * "FALSE". Examples: no directory mail plus one stored mail gives TRUE; two directory mails
     * with the secondary mail forced and none stored gives PARTIAL; nothing in either place gives
     * FALSE.
     */
    public static String verifyVCRegistration(Long loginId, Long policyId, String domainName, String logonName)
    {

        String enrollStatus = "FALSE";
        try
        {
            JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
            // A flag counts as set only when its value equals the string "1"; forcing the
            // secondary mail takes effect only while secondary mails are enabled as well.
            boolean isSecMailEnabled = json.get("ENABLE_SEC_MAIL_MOBILE").equals("1");
            boolean secMailForced = json.get("FORCE_SEC_MAIL").equals("1") && isSecMailEnabled;

            Properties properties = SecondaryAttributesHandler.getNotificationAttributes(logonName, domainName, "MAIL");
            // An empty default makes a missing MAIL_IDS entry count as no primary mail instead of
            // a null cast.
            ArrayList adMailList = new ArrayList();
            if (properties.get("MAIL_IDS") != null)
            {
                adMailList = (ArrayList) properties.get("MAIL_IDS");
            }

            // The stored secondary mail records for this login, each a JSON object; null and empty
            // are both treated as not registered.
            JSONArray secMail = com.calvodex.adssp.server.util.UserUtil.getMailMobileData(loginId, "MAIL", false);

            boolean isPrimaryMailRegistered = !adMailList.isEmpty();
            boolean isSecondaryMailRegistered = (secMail != null && secMail.length() > 0);

            if (isPrimaryMailRegistered || isSecondaryMailRegistered)
            {
                enrollStatus = "TRUE";
                // With no directory mail a stored mail is always required, so a user with neither
                // gets FALSE from the outer check, not PARTIAL.
                if ((secMailForced || !isPrimaryMailRegistered) && !isSecondaryMailRegistered)
                {
                    // A secondary mail is needed but none is registered
                    enrollStatus = "PARTIAL";
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return enrollStatus;

    }

    /**
     * True when at least one secondary mail record is stored for the login; directory mails are
     * not considered.
     */
    public static boolean isSecondaryMailRegistered(Long loginId)
    {
        return UserUtil.getMailMobileData(loginId, "MAIL", false).length() > 0;
    }

    /**
     * Returns true only when a non-empty address was given and the removal call did not throw; a
     * null or empty address returns false without touching storage.
     */
    public static boolean remove(Long loginId, String mailToBeRemoved)
    {
        try
        {
            if (mailToBeRemoved != null && mailToBeRemoved.length() > 0)
            {
                UserUtil.removeMailMobData(loginId, "MAIL", new String[]
                {
                    mailToBeRemoved
                }, false);
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills responseObject with the VC policy values, PRIMARY_MAIL from the directory and, when
     * secondary mails are enabled or no primary mail exists, SECONDARY_MAIL from storage. Any
     * exception is printed and leaves the response partly filled.
     */
    public void load(Long loginId, String domainName, String loginName, Long policyId, JSONObject requestObject, JSONObject responseObject)
    {
        try
        {
            //will have properties and secondary mailids returned
            getVCProps(policyId, requestObject, responseObject);
            Properties primaryValues = SecondaryAttributesHandler.getNotificationAttributes(loginName, domainName, "MAIL");
            // When MAIL_IDS is absent the list is null, and org.json's put with a null value
            // leaves PRIMARY_MAIL out of the response.
            List primaryList = (ArrayList) primaryValues.get("MAIL_IDS");
            responseObject.put("PRIMARY_MAIL", primaryList);
            // Secondary mails are also listed for users without a directory mail, since they are
            // then the only usable addresses.
            if (responseObject.optLong("ENABLE_SEC_MAIL_MOBILE") == 1 || primaryList == null || primaryList.isEmpty())
            {
                JSONArray secMail = com.calvodex.adssp.server.util.UserUtil.getMailMobileData(loginId, "MAIL", false);

                for (int i = 0; i < secMail.length(); i++)
                {
                    JSONObject mailDet = secMail.getJSONObject(i);
                    // Replaces the stored epoch value in each record with text formatted for the
                    // user's time zone and the request LOCALE; the records are changed in place in
                    // the fetched array.
                    mailDet.put("ENROLLED_TIME", TimeZoneUtil.getTimeInCustomFormat(mailDet.optLong("ENROLLED_TIME"), loginId, (Locale) requestObject.get("LOCALE")));
                }
                responseObject.put("SECONDARY_MAIL", secMail);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void getMailAddresses(Long loginId, String domainName, String loginName, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        // SESSION, ENROLLMENT_TOKEN and MFA_PROPS must all be present, or a NullPointerException
        // follows.
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        JSONObject tmpObject = new JSONObject();
        // load writes into a scratch object, so only MAIL_ADDRESSES reaches the caller's response.
        load(loginId, domainName, loginName, policyId, requestObject, tmpObject);

        String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
        // parseInt throws when the policy value is missing or not numeric.
        int isDefValEnabled = Integer.parseInt(AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_SELECT_MAIL_MOB", "SSPSecurity"));

        JSONArray primaryMail = tmpObject.optJSONArray("PRIMARY_MAIL");//primary mail ids retrieved from ad
        JSONArray secondaryMail = tmpObject.optJSONArray("SECONDARY_MAIL");//secondary mails from db

        JSONArray mailAddresses = new JSONArray(); //mail addresses sent to client
        List<String> tmpList = new ArrayList();
        JSONObject indexVsMail = new JSONObject();
        int index = 0;
        if (primaryMail != null)
        {
            // The "select mail" prompt gets SERVER_VALUE "-1", which is never a key of
            // INDEX_VS_MAIL, so choosing it resolves to an empty address in validateMFA; it is
            // offered only when primary mails exist.
            if (isDefValEnabled == 1)
            {
                mailAddresses.put(new JSONObject().put("CLIENT_VALUE", ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.reset_unlock.accounts.ver_code.select_mail")).put("SERVER_VALUE", "-1"));
            }
            for (int i = 0; i < primaryMail.length(); i++)
            {
                String mailId = primaryMail.optString(i);
                // tmpList holds lowercase forms for the duplicate check, while the original
                // spelling is what gets displayed and mailed.
                if (StringUtil.isValidEmailID(mailId) && !tmpList.contains(mailId.toLowerCase()))
                {
                    // The client shows CLIENT_VALUE, possibly masked, and sends back only the
                    // index, which validateMFA maps to the real address through INDEX_VS_MAIL.
                    mailAddresses.put(new JSONObject().put("CLIENT_VALUE", showPartially.equals("1") ? StringUtil.getPartialMailID(mailId) : mailId).put("SERVER_VALUE", Integer.toString(index)));
                    indexVsMail.put(Integer.toString(index++), mailId);
                    tmpList.add(mailId.toLowerCase());
                }
            }
        }
        if (secondaryMail != null)
        {
            for (int i = 0; i < secondaryMail.length(); i++)
            {
                // getString throws if a stored record lacks REGISTERED_CONTACT_VALUE.
                String mailId = secondaryMail.getJSONObject(i).getString("REGISTERED_CONTACT_VALUE");
                if (StringUtil.isValidEmailID(mailId) && !tmpList.contains(mailId.toLowerCase()))
                {
                    mailAddresses.put(new JSONObject().put("CLIENT_VALUE", showPartially.equals("1") ? StringUtil.getPartialMailID(mailId) : mailId).put("SERVER_VALUE", Integer.toString(index)));
                    // The index keeps counting from the primary list, so secondary options
                    // continue the same numbering.
                    indexVsMail.put(Integer.toString(index++), mailId);
                    tmpList.add(mailId.toLowerCase());
                }
            }
        }
        // MFA_PROPS is the object stored in the session, so changing it here makes the map visible
        // to later requests.
        mfaProps.put("INDEX_VS_MAIL", indexVsMail);
        responseObject.put("MAIL_ADDRESSES", mailAddresses);
    }

    /**
     * Enrollment-time send-and-check of a code for otherMailAddress. A first call, with no code in
     * the session, resets SEND_COUNT to 0, mails a code, returns STATUS
     * "adssp.common.text.mail_sent_success" and sets SEND_COUNT to 1. A later call without
     * GENERATE_OTP checks ENTERED_OTP, and when that matches, STATUS stays "success".
     */
    public void validate(Long policyId, String loginName, String domainName, String objectGuid, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
        String status = "success";
        String message = "adssp.common.text.success";

        long sendCount = 0;
        String mailAddress = requestObject.optString("otherMailAddress");
        HttpSession session = (HttpSession) requestObject.opt("SESSION");

        // optString gives "" for a missing key, so an absent address ends here as a failure.
        if (mailAddress == null || mailAddress.length() == 0)
        {
            status = "failure";
            message = "adssp.reset_unlock.accounts.status.unable_send_code";
        }
        else if (requestObject.optBoolean("GENERATE_OTP") || session.getAttribute("MAIL_VC_OTP") == null)
        {
            // No pending code means a fresh cycle, so the resend counter starts again at zero.
            if (session.getAttribute("MAIL_VC_OTP") == null)
            {
                session.setAttribute("SEND_COUNT", 0L);
            }
            else
            {
                sendCount = Long.valueOf(String.valueOf(session.getAttribute("SEND_COUNT")));
            }
            // A code is made and sent only while MFAUtil.isSendLimit accepts the number of earlier
            // sends in this cycle.
            if (MFAUtil.isSendLimit(sendCount))
            {
                String otp = MFAConfigurationHandler.generateVerificationCode(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));
                // Code and target address are stored before sending; if sending fails they stay,
                // so a call without GENERATE_OTP then goes to the checking branch.
                session.setAttribute("MAIL_VC_OTP", otp);
                session.setAttribute("MAIL_VC_OTP_FOR", mailAddress);
                ArrayList mailList = new ArrayList();
                mailList.add(mailAddress);
                JSONObject mailSettings = MailHandler.getMailSettings();
                boolean enableHtmlFormat = mailSettings.optBoolean("ENABLE_HTML_FORMAT");
                Properties map = new Properties();
                map.put("mail", mailList);
                map.put("nId", Long.toString(4L));
                map.put("subject", rb.getString("adssp.selfService.enrollment.vc_mail_otp.subject"));
                // The mail server's HTML setting picks the template, and MessageFormat puts the
                // code in place of {0}.
                if (enableHtmlFormat)
                {
                    map.put("mailText", MessageFormat.format(rb.getString("adssp.selfService.enrollment.vc_mail_otp.content_html"), otp));
                }
                else
                {
                    map.put("mailText", MessageFormat.format(rb.getString("adssp.selfService.enrollment.vc_mail_otp.content"), otp));
                }
                map.put("samAccountName", loginName);
                map.put("objectGUID", objectGuid);
                map.put("domainName", domainName);
                message = PolicyNotifications.sendMailNotification(map);
                // Only the exact success key, in any letter case, counts as sent; any other result
                // becomes a generic failure.
                if (!"adssp.common.text.mail_sent_success".equalsIgnoreCase(message))
                {
                    message = "adssp.common.text.unable_send_notification";
                    status = "adssp.common.text.failure";
                }
                else
                {
                    status = "adssp.common.text.mail_sent_success";
                    // The counter grows only after a successful send, so failed sends do not use
                    // up the limit.
                    session.setAttribute("SEND_COUNT", sendCount + 1);
                }
            }
            else
            {
                // MESSAGE keeps the success key here; doEnrollmentAction acts on STATUS for this
                // case.
                status = "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded";
            }
        }
        else if (requestObject.optBoolean("VALIDATE_OTP") || session.getAttribute("MAIL_VC_OTP") != null)
        {
            String otp = (String) session.getAttribute("MAIL_VC_OTP");
            String mail = (String) session.getAttribute("MAIL_VC_OTP_FOR");
            String otpToBeValidated = requestObject.optString("ENTERED_OTP", "");
            boolean isValidOTP = otp.equalsIgnoreCase(otpToBeValidated) && mail.equalsIgnoreCase(mailAddress);
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            JSONObject prop = new JSONObject();
            if (enrollmentToken != null)
            {
                // enrollBlocking records the attempt for the login; without an enrollment token
                // prop stays empty and the blocking check below never matches.
                prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), policyId, isValidOTP, "audit.action.verification_code", requestObject);
            }

            // While too many wrong codes keep the user blocked, no code is accepted.
            if (prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked"))
            {
                status = "adssp.common.text.failure";
                message = rb.getString("adssp.security.que.rp.ua.page.account.blocked");
            }
            else if (!isValidOTP)
            {
                status = "adssp.common.text.failure";
                message = rb.getString("ads.installation.mdm.pushmanager_settings.enter_valid_otp");
            }
        }
        // STATUS can be "success", "failure" or a resource key; callers compare it ignoring case.
        responseObject.put("STATUS", status);
        responseObject.put("MESSAGE", message);
    }

    /**
     * Stores one address as a secondary mail record with the given verification flag; a null or
     * empty address stores nothing.
     */
    public void register(Long loginId, String mailAddress, boolean isVerified) throws Exception
    {
        if (mailAddress != null)
        {
            if (mailAddress.length() > 0)
            {
                UserUtil.setMailMobileData(loginId, "MAIL", new JSONArray().put(new JSONObject().put("REGISTERED_CONTACT_VALUE", mailAddress).put("IS_VERIFIED", isVerified)));
            }
        }
    }

    public void validateMFA(Long loginId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        JSONObject mfaClientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
        Long sendCount = 0L;
        String status = "failure";
        String message = "adssp.common.text.success";
        String confirmCode = "";
        // SELECTED_INDEX is a key of the INDEX_VS_MAIL map built by getMailAddresses.
        String selectedIndex = requestObject.optString("SELECTED_INDEX");
        if (requestObject.optBoolean("GENERATE_OTP") || mfaProps.optString("MAIL_VC_OTP_FOR").length() == 0)
        {
            String prevLoad = (String) session.getAttribute("PERSIST_LOAD");
            // Requests arriving from the authenticator chooser page skip the captcha check.
            boolean skipCaptcha = prevLoad != null && prevLoad.equals("authenticators/choose-authenticator");

            JSONObject indexVsMailAddresses = mfaProps.optJSONObject("INDEX_VS_MAIL");
            // An index not in the map gives an empty address.
            String mailAddress = indexVsMailAddresses != null ? indexVsMailAddresses.optString(selectedIndex) : "";
            // Once an address is pinned, resends go to it whatever SELECTED_INDEX says; only the
            // first choice resets SEND_COUNT to 0.
            if (!mfaProps.optString("MAIL_VC_OTP_FOR").isEmpty())
            {
                mailAddress = mfaProps.optString("MAIL_VC_OTP_FOR");
            }
            else
            {
                mfaProps.put("SEND_COUNT", 0);
            }
            sendCount = mfaProps.optLong("SEND_COUNT");

            // Thanks to short-circuit order, validateCaptcha runs only when this is not a resend,
            // the chooser was not the last page, and HIDE_CAPTCHA_CH is exactly "0".
            if (requestObject.optBoolean("RESEND_OTP") || skipCaptcha || !mfaProps.optString("HIDE_CAPTCHA_CH").equals("0") || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
            {
                // Tells the client whether the code-entry step shows a captcha; it is hidden only
                // when HIDE_CAPTCHA_UV is "1".
                responseObject.put("CAPTCHA", !mfaProps.optString("HIDE_CAPTCHA_UV").equals("1"));
                Hashtable keyPairValue = new Hashtable();
                keyPairValue.put("emailAddress", mailAddress);
                ArrayList nIds = new ArrayList();
                if (mfaClientProps.has("VC_MAIL_NOTIFICATION_ID"))
                {
                    // Override the default mail notification template for VC.
                    nIds.add(mfaClientProps.optLong("VC_MAIL_NOTIFICATION_ID"));
                }
                else
                {
                    nIds.add(4L);
                }
                if (MFAUtil.isSendLimit(sendCount))
                {
                    // In secure-link mode, a user agent containing "NAPP" gets a code that also
                    // serves as the link value. Any other agent gets the SECURE_LINK exception
                    // after the address is put into requestObject under emailAddress, the key
                    // sendSecureLink reads.
                    if (mfaProps.optString("MAIL_SECURE_LINK").equals("1"))
                    {
                        String agent = requestObject.optString("USER_AGENT");
                        if (agent.contains("NAPP"))
                        {
                            confirmCode = MFAConfigurationHandler.generateVerificationCode(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));
                            // The address is pinned before sending, so a failed send still fixes
                            // the target for later resends.
                            mfaProps.put("MAIL_VC_OTP_FOR", mailAddress);
                            keyPairValue.put("secureLink", confirmCode);
                            keyPairValue.put("confirmCode", confirmCode);
                        }
                        else
                        {
                            requestObject.put("emailAddress", mailAddress);
                            throw new ADSSPException("SECURE_LINK");
                        }
                    }
                    else
                    {
                        confirmCode = MFAConfigurationHandler.generateVerificationCode(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));
                        mfaProps.put("MAIL_VC_OTP_FOR", mailAddress);
                        keyPairValue.put("confirmCode", confirmCode);
                    }
                    // The notification uses the domain, user and policy stored in MFA_PROPS rather
                    // than the policyId parameter.
                    message = PolicyNotifications.sendNotification(mfaProps.getString("DOMAIN_NAME"), mfaProps.getString("DOMAIN_USER_NAME"),
                            mfaProps.getLong("POLICY_ID"), nIds, keyPairValue);
                    if (message == null || !message.equalsIgnoreCase("adssp.common.text.mail_sent_success"))
                    {
                        message = "adssp.reset_unlock.accounts.status.unable_send_code";
                        mfaProps.put("IS_MSG_SENT", false);
                        status = "failure";
                    }
                    else
                    {
                        // The code is stored only after a successful send, so the checking branch,
                        // which needs MAIL_VC_OTP, opens only once a code has really gone out.
                        mfaProps.put("MAIL_VC_OTP", confirmCode);
                        status = "adssp.common.text.success";
                        sendCount = mfaProps.optLong("SEND_COUNT") + 1;
                        mfaProps.put("SEND_COUNT", sendCount);
                    }
                }
                else
                {
                    status = "failure";
                    message = "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded";
                }
            }
            else
            {
                // The captcha failed: status stays "failure" and the message is whatever eSTATUS
                // holds in responseObject, or empty.
                message = responseObject.optString("eSTATUS");
            }
        }
        else if (mfaProps.optString("MAIL_VC_OTP").length() > 0)
        {
            // A captcha is required at code entry only when HIDE_CAPTCHA_UV is exactly "0".
            if (mfaProps.optString("HIDE_CAPTCHA_UV").equals("0") && !SelfServiceUtil.validateCaptcha(requestObject, responseObject))
            {
                message = responseObject.optString("eSTATUS");
            }
            else
            {
                String otp = mfaProps.optString("MAIL_VC_OTP");
                String otpToBeValidated = requestObject.optString("ENTERED_OTP");
                // Compared ignoring case; there is no address check here, because the address is
                // pinned in MFA_PROPS.
                boolean isValidOTP = otp.equalsIgnoreCase(otpToBeValidated);
                // Requests marked IS_FROM_TFA skip both the blocking record and the failed-attempt
                // audit.
                if (!mfaProps.optBoolean("IS_FROM_TFA"))
                {
                    MFAUtil.enrollBlocking(loginId, policyId, isValidOTP, "audit.action.verification_code", requestObject);
                    if (!isValidOTP)
                    {
                        SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.verification_code", 0, "adssp.audit_rep.failed_attempt.status");
                    }
                }
                if (!isValidOTP)
                {
                    message = "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code";
                }
                else
                {
                    // Lowercase "success" still matches doAuthenticate's case-insensitive check.
                    status = "success";
                    message = "adssp.common.text.success";
                }
            }
        }
        responseObject.put("STATUS", status);
        responseObject.put("MESSAGE", message);
    }

    /**
     * Builds a secure link from the current session state, mails it to emailAddress in
     * requestObject, and reports through MFAController.setMFAClientResponse under MFA_STATUS. The
     * report is made even when an exception occurred, and then carries FAILURE and the
     * link-sent-fail key.
     */
    public static void sendSecureLink(JSONObject requestObject) throws Exception
    {
        String statusMsg = "adssp.common.text.link_sent_fail";
        String status = "FAILURE";
        try
        {
            ArrayList nIds = new ArrayList();
            nIds.add(4L);
            Hashtable keyPairValue = new Hashtable();
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            JSONObject mfaClientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);

            // The link carries snapshots of four session objects plus the login id and operation,
            // so the flow can be resumed from the link.
            JSONObject secureLinkProps = new JSONObject();
            secureLinkProps.put("PSS_PROPS", session.getAttribute("PSS_PROPS"));
            secureLinkProps.put("MFA_PROPS", session.getAttribute("MFA_PROPS"));
            secureLinkProps.put("MFA_STATUS", session.getAttribute("MFA_STATUS"));
            secureLinkProps.put("MFA_CLIENT_PROPS", session.getAttribute("MFA_CLIENT_PROPS"));
            secureLinkProps.put("LOGIN_ID", enrollmentToken.getLoginId());
            secureLinkProps.put("OPERATION", mfaClientProps.getString("OPERATION"));
            String secureLink = SendSecureLink.getSecureLink(secureLinkProps);

            keyPairValue.put("emailAddress", requestObject.getString("emailAddress"));
            keyPairValue.put("secureLink", secureLink);
            // The expiry time is cast to long and turned into text for the template.
            keyPairValue.put("linkExpireTime", (long) SendSecureLink.getSecureLinkExpireTime() + "");
            String linkStatus = PolicyNotifications.sendNotification(enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), nIds, keyPairValue);

            if ("adssp.common.text.mail_sent_success".equals(linkStatus))
            {
                String statusDisp = rb.getString("adssp.common.text.link_sent_success");
                String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
                String mailId = (String) keyPairValue.get("emailAddress");
                String displayValue = showPartially.equals("1") ? StringUtil.getPartialMailID(mailId) : mailId;
                // The literal {0} in the localized text is replaced by the address, masked when
                // the policy says so.
                statusMsg = statusDisp.replace("{0}", displayValue);
                status = "SUCCESS";
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        MFAController.setMFAClientResponse("MFA_STATUS", status, statusMsg, requestObject, true);

    }

    /**
     * Returns verifyVCRegistration's "TRUE", "PARTIAL" or "FALSE"; any exception here gives
     * "FALSE".
     */
    @Override
    public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
    {
        try
        {
            return verifyVCRegistration(loginId, policyId, domainName, loginName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "FALSE";
    }

    /**
     * Handles enrollment in three ways: removing a stored mail, sending or checking a code for
     * otherMailAddress, or loading the enrollment view. Success and some redirects are signalled
     * by ADSSPException with SUCCESS, REGISTRATION_SUCCESS or CHOOSE_VERIFY, after the response
     * keys have been set.
     */
    @Override
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction = requestObject.optString("ACTION");
        boolean isEdit = requestObject.optBoolean("IS_EDIT");
        enrollmentToken.getCurrentAuthId();
        // Removal needs IS_EDIT and ACTION "REMOVE", and only for a user who is already enrolled
        // or has nothing left to enroll.
        if ((enrollmentToken.isEnrolled() || !enrollmentToken.containsEnrollableAuths()) && isEdit && attributeAction.equalsIgnoreCase("REMOVE"))
        {
            if (remove(enrollmentToken.getLoginId(), requestObject.getString("otherMailAddress")))
            {
                responseObject.put("sSTATUS", "Success");
                // sSTATUS is set before the exception, so the caller can read it while handling
                // SUCCESS.
                throw new ADSSPException("SUCCESS");
            }
            else
            {
                responseObject.put("eSTATUS", "Failure");
            }
        }
        else if (requestObject.has("otherMailAddress"))
        {
            JSONObject result = new JSONObject();
            validate(enrollmentToken.getPolicyId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), requestObject, result);
            // A resend-limit result is written to the delivery report and then also reaches the
            // sSTATUS branch below.
            if (result.getString("STATUS").equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded"))
            {
                ReportHandler.notifyDeliveryReport(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton", "adssp.reports.audit_report.notification_delivery_report.mail", "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded");

            }
            // validate returns "success" only for a right code; the address is then saved as
            // verified, and removing MAIL_VC_OTP makes the next enrollment start a fresh code
            // cycle.
            if (result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
            {
                register(enrollmentToken.getLoginId(), requestObject.getString("otherMailAddress"), true);
                responseObject.put("sSTATUS", "SUCCESS");
                session.removeAttribute("MAIL_VC_OTP");
                throw new ADSSPException("REGISTRATION_SUCCESS");
            }
            else if (result.getString("STATUS").equalsIgnoreCase("adssp.common.text.mail_sent_success") || result.getString("STATUS").equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded"))
            {
                responseObject.put("sSTATUS", result.getString("STATUS"));
            }
            else
            {
                responseObject.put("eSTATUS", result.getString("MESSAGE"));
                // A failed mail send sends the user back to choose another verification method.
                if (result.getString("MESSAGE").equalsIgnoreCase("adssp.common.text.unable_send_notification"))
                {
                    throw new ADSSPException("CHOOSE_VERIFY");
                }
            }
        }
        else
        {
            // Initial view: component name, icon and display name come from the details of
            // MAIL_VERIFICATION_ID, plus the list data from load and the code length.
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT"));
            load(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
            responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
            responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME"));
            responseObject.put("VERIFICATION_CODE_LENGTH", MFAConfigurationHandler.getVerificationCodeLength(enrollmentToken.getPolicyId()));
        }

    }

    /**
     * Drives sign-in. Requests carrying SELECTED_INDEX, GENERATE_OTP or VALIDATE_OTP go through
     * validateMFA, and a success throws VERIFICATION_SUCCESS before any later fields are set.
     * Other requests only receive the address list. Both paths then add the view, the pinned
     * address, captcha and resend flags and the code length.
     */
    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");

        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        JSONObject result;
        // The login id is copied into requestObject for the calls that follow.
        requestObject.put("LOGIN_ID", enrollmentToken.getLoginId());

        // VALIDATE_OTP is tested with has, so any value of it, even false, counts as an action.
        if (requestObject.has("SELECTED_INDEX") || requestObject.optBoolean("GENERATE_OTP") || requestObject.has("VALIDATE_OTP"))
        {
            // Without a configured mail server the error is returned and the session is left
            // unchanged.
            if (!MailHandler.isMailConfigured())
            {
                responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.status.unable_send_code");
            }
            else
            {
                result = new JSONObject();
                validateMFA(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
                if (result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
                {
                    throw new ADSSPException("VERIFICATION_SUCCESS");

                }
                else if (result.getString("MESSAGE").equalsIgnoreCase("adssp.common.text.mail_sent_success"))
                {
                    responseObject.put("sSTATUS", result.getString("MESSAGE"));
                    if (requestObject.optBoolean("RESEND_OTP"))
                    {
                        responseObject.put("eSTATUS", result.getString("MESSAGE"));
                        responseObject.put("status", "SUCCESS");
                    }
                }
                else
                {
                    String tfaAuditStatus = result.getString("MESSAGE");
                    // A wrong code is logged under a sign-in-specific audit key.
                    if (tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code"))
                    {
                        tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
                    }
                    // Mobile clients get the address list again along with the error.
                    if (requestObject.optBoolean("IS_MOBILE"))
                    {
                        getMailAddresses(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
                    }
                    // Hitting the resend limit goes to the delivery report, whose action name
                    // depends on whether OPERATION is TWOFACTOR; every other failure goes to the
                    // failure log.
                    if (!tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded"))
                    {
                        SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_vc_login_text", tfaAuditStatus, 0);

                    }
                    else
                    {
                        String actionName = mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR") ? "adssp.reports.audit_report.notification_delivery_report.vc_login" : "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton";
                        ReportHandler.notifyDeliveryReport(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), actionName, "adssp.reports.audit_report.notification_delivery_report.mail", tfaAuditStatus);
                    }
                    responseObject.put("eSTATUS", result.getString("MESSAGE"));
                    // A failed first send moves to CHOOSE_VERIFY; a failed resend keeps the user
                    // on the code page.
                    if (result.getString("MESSAGE").equalsIgnoreCase("adssp.reset_unlock.accounts.status.unable_send_code") && !requestObject.optBoolean("RESEND_OTP"))
                    {
                        throw new ADSSPException("CHOOSE_VERIFY");
                    }
                }
            }
        }
        else
        {
            getMailAddresses(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
        }
        // The code-entry view is sent on init, on requests with neither SELECTED_INDEX nor
        // VALIDATE_OTP, and on every mobile request.
        if (requestObject.optBoolean("init") || ((!requestObject.has("SELECTED_INDEX") && !requestObject.has("VALIDATE_OTP")) || requestObject.optBoolean("IS_MOBILE")))
        {
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT"));
        }
        // IS_MSG_SENT is set only to false, by a failed send, so after a successful send it is
        // absent and the pinned address is shown.
        if (mfaProps.has("MAIL_VC_OTP_FOR") && (!mfaProps.has("IS_MSG_SENT") || !mfaProps.getBoolean("IS_MSG_SENT")))
        {
            String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
            responseObject.put("CHOSEN_MAIL_ADDRESS", showPartially.equals("1") ? StringUtil.getPartialMailID(mfaProps.optString("MAIL_VC_OTP_FOR")) : mfaProps.optString("MAIL_VC_OTP_FOR"));
        }
        responseObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
        // Each captcha is shown unless its hide flag is exactly "1".
        responseObject.put("CAPTCHA_CH", !mfaProps.optString("HIDE_CAPTCHA_CH").equals("1"));
        responseObject.put("CAPTCHA_UV", !mfaProps.optString("HIDE_CAPTCHA_UV").equals("1"));
        // The limit comes from the MAX_VC_RETRY_COUNT system parameter, defaulting to 5; parseLong
        // throws if it is not numeric.
        Long resendLimit = ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) : 5L;
        // Only a limit of zero turns resending off in the client.
        if (resendLimit != 0)
        {
            responseObject.put("ENABLE_RESEND", true);
        }
        else
        {
            responseObject.put("ENABLE_RESEND", false);
        }
        // has is used, so RESEND_OTP of false is echoed as "true" too.
        if (requestObject.has("RESEND_OTP"))
        {
            responseObject.put("RESEND_OTP", "true");
        }
        responseObject.put("VERIFICATION_CODE_LENGTH", MFAConfigurationHandler.getVerificationCodeLength(enrollmentToken.getPolicyId()));
    }

    // admin configuration
    @Override
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        // Mail is reported as configured only when MAIL_SETTINGS exists and has a non-empty
        // SERVER_NAME.
        JSONObject mailServerDetails = MailServerHandler.getMailSettings();
        responseObject.put("IS_MAIL_CONFIGURED", mailServerDetails.has("MAIL_SETTINGS") && mailServerDetails.getJSONObject("MAIL_SETTINGS").optString("SERVER_NAME").length() > 0);
        // Policy values are read for these three notification ids; getJSONObject below throws if
        // any is missing, and MAIL_PROPS keeps this order.
        String[] notIds =
        {
            Long.toString(4L), Long.toString(22L), Long.toString(24L)
        };
        JSONObject notificationDetails = MFAUtil.getPolNotVals(policyId, notIds);

        JSONArray mail = new JSONArray();
        mail.put(notificationDetails.getJSONObject(Long.toString(4L)));
        mail.put(notificationDetails.getJSONObject(Long.toString(22L)));
        mail.put(notificationDetails.getJSONObject(Long.toString(24L)));
        responseObject.put("MAIL_PROPS", mail);

        // The raw VERIFICATION_CODE flags go to the admin view unchanged, together with the custom
        // report field list.
        JSONObject vcDetails = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
        responseObject.put("VC_PROPS", vcDetails);
        responseObject.put("CUSTOM_FIELDS", ReportAttributeHandler.getInstance().getFieldList());
    }

    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        // Same as load, with every user and policy value taken from the session's enrollment
        // token.
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        load(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);

    }

    /**
     * When the secondary mail is forced, removal needs more than one stored record so that one
     * stays. Otherwise a directory mail or more than one stored record is enough. Examples: forced
     * with 2 stored gives true; not forced, no directory mail and 1 stored gives false.
     */
    public static boolean isAbleToRemove(EnrollmentToken enrollmentToken) throws Exception
    {
        JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(enrollmentToken.getPolicyId(), "VERIFICATION_CODE");
        JSONArray mailData = UserUtil.getMailMobileData(enrollmentToken.getLoginId(), "MAIL", false);
        // Same meaning as in verifyVCRegistration: forcing counts only while secondary mails are
        // enabled, and a flag is set only when it equals the string "1".
        boolean secMailForced = json.get("FORCE_SEC_MAIL").equals("1") && json.get("ENABLE_SEC_MAIL_MOBILE").equals("1");
        if (secMailForced)
        {
            return mailData.length() > 1;
        }
        else
        {
            Properties properties = SecondaryAttributesHandler.getNotificationAttributes(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "MAIL");
            ArrayList adMailList = new ArrayList();
            if (properties.get("MAIL_IDS") != null)
            {
                adMailList = (ArrayList) properties.get("MAIL_IDS");
            }
            return adMailList.size() > 0 || mailData.length() > 1;
        }
    }
}
