/*
 * Serves self-service requests that let a logged-in user list, link and unlink their accounts in
 * external applications mapped to their policy, answering each request with JSON. Every request
 * handler except verifyCode first runs doPreValidations, which checks the license and the policy
 * permission and writes the error status itself when it refuses. A link is made either by checking
 * the user's own credentials against the application, or by an emailed code: sendVerificationCode
 * stores the code and user name in the session under keys suffixed with the app config id, and
 * linkAccountUsingOTP later checks them through verifyCode. After a link or unlink, the refreshed
 * mapped-app list is returned with an sSTATUS or eSTATUS message, which is often a resource key
 * rather than formatted text.
 */
package com.calvodex.adssp.client.selfservice;

import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.client.IDMAppsAPI;
import com.calvodex.idmf.fw.iamapps.server.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAMApplicationsServlet {

    private static Logger logger = Logger.getLogger(IAMApplicationsServlet.class.getName());
    /**
     * Declared volatile so that, under the double-checked locking in getInstance, another thread
     * never sees a reference to a partly constructed instance.
     */
    private static volatile IAMApplicationsServlet instance = null;

    /**
     * Creates the single shared instance lazily. Only the first callers that find it null take the
     * class lock, and the second null check inside the lock stops two threads from each creating
     * one.
     */
    public static IAMApplicationsServlet getInstance() {
        if (instance == null) {
            synchronized (IAMApplicationsServlet.class) {
                if (instance == null) {
                    instance = new IAMApplicationsServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when the PasswordSync module is licensed and the user's policy permissions
     * carry both a POLICY_ID and MAPPED_APP_ACCOUNTS set to true. Otherwise it sends 403
     * (unlicensed) or 404 (no permission) and returns false, so callers must write nothing more to
     * the response.
     */
    public boolean doPreValidations(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long loginId;
        if (!LicenseManager.getInstance().isModuleLicensed("PasswordSync")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = (Long) session.getAttribute("POLICY_ID");
            // The policy and login ids come from the session set at login. A null result means no
            // permission record was found, which is answered with 404.
            JSONObject permit = PolicyHandler.getUserPermissionsfromPId(policyId, loginId);
            if (permit != null) {
                // The policy id from the permission record replaces the session value for the
                // final check.
                policyId = (Long) permit.get("POLICY_ID");
                Boolean iamAccounts = (Boolean) permit.get("MAPPED_APP_ACCOUNTS");
                if (iamAccounts && policyId != null) {
                    return true;
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        return false;
    }

    /**
     * Writes the policy's mapped application list under MAPPED_APP_LIST. If anything fails, the
     * exception is only printed and an empty JSON object is still written, so the client gets {}
     * instead of an error.
     */
    public void getIAMApps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (doPreValidations(request, response)) {
            JSONObject responseObj = new JSONObject();
            try {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                // Permissions are worked out again from the user's DN and group list in the
                // session, so the policy used for the list can differ from the session's
                // POLICY_ID.
                JSONObject userPermissions = LoginUtil.getUserPermissions(loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups"));
                Long policyId = (Long) userPermissions.get("POLICY_ID");
                JSONArray mappedAppList = IDMEntityMappedAppsHandler.getPolicyMappedAppList(policyId, ADSSPUserHandler.getLogonUserDetails(loginId));
                responseObj.put("MAPPED_APP_LIST", mappedAppList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }

    /**
     * Links an application account after checking the end user's own user name and password
     * against that application. Both USERNAME and PASSWORD must be present, or only a resource key
     * is returned. A non-numeric APP_CONFIG_ID throws here and is reported through the outer catch
     * using the exception message.
     */
    public void linkAccountUsingPass(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (doPreValidations(request, response)) {
            JSONObject responseObj = new JSONObject();
            try {
                if (request.getParameter("USERNAME") != null && request.getParameter("PASSWORD") != null) {
                    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                    HttpSession session = request.getSession();
                    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    String hostName = request.getParameter("HOST_NAME");
                    String appConfigIdStr = request.getParameter("APP_CONFIG_ID");
                    long appConfigId = Long.parseLong(appConfigIdStr);
                    String appId = request.getParameter("APP_ID");
                    String userName = request.getParameter("USERNAME");
                    String password = request.getParameter("PASSWORD");
                    JSONObject host = new JSONObject();
                    // The stored configuration of the application (host, admin credentials and so
                    // on) becomes the request payload, and request values are added on top.
                    host = IDMAppConfigurationHandler.getAppConfigDetails(appConfigId);
                    host.put("HOST_NAME", hostName);
                    host.put("APP_CONFIG_ID", appConfigId);
                    host.put("LOGIN_ID", loginId);
                    // The stored admin credentials are copied to ADMIN_USER_NAME and
                    // ADMIN_PASSWORD first, because the next lines overwrite USER_NAME and
                    // PASSWORD with the end user's values. Swapping this order would lose the
                    // admin credentials.
                    host.put("ADMIN_USER_NAME", host.optString("USER_NAME"));
                    host.put("ADMIN_PASSWORD", host.optString("PASSWORD"));
                    host.put("USER_NAME", userName);
                    host.put("PASSWORD", password);
                    host.put("APP_ID", appId);
                    // Only an account that the application accepts with these credentials is
                    // linked. A false result gives the generic not-linked message without a link
                    // attempt.
                    boolean isAccountPresent = NonADHandler.connectAccount(host);
                    if (isAccountPresent) {
                        try {
                            IDMAPIFactory.getInstance().getIdmApplicationsImpl().linkAccount(host);
                            JSONObject userPermissions = LoginUtil.getUserPermissions(loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups"));
                            Long policyId = (Long) userPermissions.get("POLICY_ID");
                            responseObj.put("MAPPED_APP_LIST", IDMEntityMappedAppsHandler.getPolicyMappedAppList(policyId, ADSSPUserHandler.getLogonUserDetails(loginId)));
                            responseObj.put("sSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_linked"), hostName));
                        } catch (Exception e) {
                            responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_linked"), hostName));
                        }
                    } else {
                        responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_linked"), hostName));
                    }
                } else {
                    // Here eSTATUS holds the raw resource key, not a formatted message, so the
                    // client has to resolve it.
                    responseObj.put("eSTATUS", "adssp.nonad.pwdsync.link_account.cannot_be_null");
                }
            } catch (Exception e) {
                String eMsg = e.getMessage();
                // Exception messages may be JSON carrying an ERROR_CODE. Those are mapped to a
                // readable message, and any other message is passed through as it is.
                if (com.calvodex.adssp.server.util.CommonUtil.isJSONValid(eMsg)) {
                    JSONObject errorMsg = new JSONObject(eMsg);
                    eMsg = IDMAppsAPI.setIDMErrorMessage(errorMsg.getString("ERROR_CODE"));
                    responseObj.put("eSTATUS", eMsg);
                } else {
                    responseObj.put("eSTATUS", eMsg);
                }
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }

    /**
     * Links an application account after the user gives the code emailed by sendVerificationCode.
     * Any NumberFormatException, whether from APP_CONFIG_ID, VERIFICATION_CODE or
     * DIRECTORY_TYPE_ID, is reported as the OTP error. Other failures give the not-linked message
     * with the host name.
     */
    public void linkAccountUsingOTP(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (doPreValidations(request, response)) {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject responseObj = new JSONObject();
            String hostName = request.getParameter("HOST_NAME");

            try {
                if (request.getParameter("USERNAME") != null) {
                    HttpSession session = request.getSession();
                    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    String appConfigIdStr = request.getParameter("APP_CONFIG_ID");
                    long appConfigId = Long.parseLong(appConfigIdStr);
                    String appId = request.getParameter("APP_ID");
                    String userName = request.getParameter("USERNAME");
                    // A missing or non-numeric code throws here, before the session is checked.
                    // For example, "12a4" goes straight to the otp_error reply.
                    Long verificationCode = Long.parseLong(request.getParameter("VERIFICATION_CODE"));
                    JSONObject host = new JSONObject();
                    host = IDMAppConfigurationHandler.getAppConfigDetails(appConfigId);
                    host.put("HOST_NAME", hostName);
                    host.put("APP_CONFIG_ID", appConfigId);
                    host.put("LOGIN_ID", loginId);
                    host.put("USER_NAME", userName);
                    host.put("APP_ID", appId);
                    // DIRECTORY_TYPE_ID is optional. Without it, the default directory type of the
                    // applications implementation is used to read the auto-linking setting.
                    Long dirTypeId = request.getParameter("DIRECTORY_TYPE_ID") != null ? Long.parseLong(request.getParameter("DIRECTORY_TYPE_ID")) : IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
                    host.put("IS_AUTO_LINKING_ENABLED", (boolean) IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId, "IS_AUTO_LINKING_ENABLED"));

                    // The name attribute is set only by sendVerificationCode when an email was
                    // found, and unlinkAccount clears it. Without it, the user is told no email
                    // was found, not that the code is wrong.
                    if (session.getAttribute("LINKED_ACC_VERIFY_NAME" + appConfigIdStr) == null) {
                        responseObj.put("eSTATUS", "adssp.domainuser.selfservice.linkaccounts.email_not_found");
                    } else {
                        // verifyCode compares the user name and code with the session values and
                        // returns "success" or a resource key, which is passed back as eSTATUS.
                        String status = verifyCode(request, verificationCode, hostName);
                        if (!status.equals("success")) {
                            responseObj.put("eSTATUS", status);
                        } else {
                            IDMAPIFactory.getInstance().getIdmApplicationsImpl().linkAccount(host);
                            JSONObject userPermissions = LoginUtil.getUserPermissions(loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups"));
                            Long policyId = (Long) userPermissions.get("POLICY_ID");
                            responseObj.put("MAPPED_APP_LIST", IDMEntityMappedAppsHandler.getPolicyMappedAppList(policyId, ADSSPUserHandler.getLogonUserDetails(loginId)));
                            responseObj.put("sSTATUS", MessageFormat.format(rb.getString("adssp.domainuser.selfservice.linkaccounts.account_linking_success"), hostName));
                        }
                    }

                } else {
                    responseObj.put("eSTATUS", "adssp.nonad.pwdsync.link_account.cannot_be_null");
                }

            } catch (NumberFormatException numE) {
                responseObj.put("eSTATUS", "adssp.user.applications.link_account.otp_error");
                numE.printStackTrace();
            } catch (Exception e) {
                responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_linked"), hostName));
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }

    /**
     * Removes the link between the logged-in user and the application config, then returns the
     * refreshed mapped-app list. Any failure, including a non-numeric APP_CONFIG_ID, gives the
     * not-unlinked message with the host name.
     */
    public void unlinkAccount(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (doPreValidations(request, response)) {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject responseObj = new JSONObject();
            String hostName = request.getParameter("HOST_NAME");
            try {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String appConfigIdStr = request.getParameter("APP_CONFIG_ID");
                long appConfigId = Long.parseLong(appConfigIdStr);

                IDMAPIFactory.getInstance().getIdmApplicationsImpl().unLinkAccount(loginId, appConfigId);
                JSONObject userPermissions = LoginUtil.getUserPermissions(loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups"));
                Long policyId = (Long) userPermissions.get("POLICY_ID");

                // Clears any pending emailed code and user name for this config. A later OTP link
                // for it then stops at the email_not_found check until a new code is sent.
                session.setAttribute("LINKED_ACC_VERIFY_CODE" + appConfigIdStr, null);
                session.setAttribute("LINKED_ACC_VERIFY_NAME" + appConfigIdStr, null);
                responseObj.put("MAPPED_APP_LIST", IDMEntityMappedAppsHandler.getPolicyMappedAppList(policyId, ADSSPUserHandler.getLogonUserDetails(loginId)));
                responseObj.put("sSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_unlinked"), hostName));

            } catch (Exception e) {
                responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_unlinked"), hostName));
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }

    /**
     * Emails a verification code to the address the external application holds for the given user
     * name, and records the code and name in the session for linkAccountUsingOTP. Nothing is
     * stored or sent when the application returns no email.
     */
    public void sendVerificationCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (doPreValidations(request, response)) {
            JSONObject responseObj = new JSONObject();
            try {
                HttpSession session = request.getSession();
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                // The code is generated from the session policy's settings before the user is
                // looked up, so it is thrown away if no email is found.
                String verifyCode = MFAConfigurationHandler.generateVerificationCode((Long) session.getAttribute("POLICY_ID"), rb);
                String hostName = request.getParameter("HOST_NAME");
                String appConfigId = request.getParameter("APP_CONFIG_ID");
                String userName = request.getParameter("USERNAME");
                JSONObject host = IDMAppConfigurationHandler.getAppConfigDetails(Long.parseLong(appConfigId));
                Long appId = Long.parseLong(request.getParameter("APP_ID"));
                host.put("APP_ID", appId);
                // Unlike the linking methods, APP_CONFIG_ID is stored here as the request string,
                // not as a long.
                host.put("APP_CONFIG_ID", appConfigId);
                host.put("HOST_NAME", hostName);
                // The end user's name goes under END_USER_NAME because USER_NAME and PASSWORD in
                // this payload hold the stored admin credentials, which are put back in the next
                // two lines.
                host.put("END_USER_NAME", userName);
                host.put("USER_NAME", (String) host.opt("USER_NAME"));
                host.put("PASSWORD", (String) host.opt("PASSWORD"));
                Long dirTypeId = request.getParameter("DIRECTORY_TYPE_ID") != null ? Long.parseLong(request.getParameter("DIRECTORY_TYPE_ID")) : IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
                host.put("IS_AUTO_LINKING_ENABLED", (boolean) IDMAttributeHandler.getAccMappingProperty(Long.parseLong(appConfigId), dirTypeId, "IS_AUTO_LINKING_ENABLED"));

                // The user is looked up in the external application using the admin credentials,
                // and the address is read from its "Email" field. A missing or empty value leads
                // to the mail_not_found_in_provider reply.
                JSONObject userDetails = NonADHandler.getUserDetails(host);
                String userEmail = userDetails.optString("Email", null);
                if (userEmail != null && !userEmail.isEmpty()) {
                    // Session keys are suffixed with the app config id, so pending codes for
                    // different applications do not overwrite each other. A new request for the
                    // same application replaces the previous code.
                    session.setAttribute("LINKED_ACC_VERIFY_CODE" + appConfigId, verifyCode);
                    session.setAttribute("LINKED_ACC_VERIFY_NAME" + appConfigId, userName);
                    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
                    String loginName = domainDetails.getProperty("LOGIN_NAME");
                    // The application's DISPLAY_NAME is used as a resource key, so the name in the
                    // mail is the localized text for that key.
                    String appName = rb.getString((String) IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME"));
                    String subject = MessageFormat.format(rb.getString("adssp.domain_user.selfservice.link_accounts.mail.subject"), appName);
                    String content = MessageFormat.format(rb.getString("adssp.domain_user.selfservice.link_accounts.mail.content"), loginName, appName, verifyCode);
                    HashMap map = new HashMap();
                    map.put("MAIL_SUBJECT", subject);
                    map.put("MAIL_CONTENT", content);
                    map.put("MAIL_IDS", new String[]{userEmail});
                    Properties mailServerProp = ServerUtil.getMailServerSettings();
                    mailServerProp.put("HTML_FORMAT", "true");
                    logger.log(Level.INFO, "Sending mail to " + userEmail);
                    // The mail API returns a status key. Only the exact success key counts as
                    // sent, and any other value is reported as a send failure.
                    String statusMessage = SendMailAPI.getInstance().sendMail(map, new Hashtable<>(), mailServerProp);
                    if (statusMessage.equals("adssp.common.text.mail_sent_success")) {
                        responseObj.put("sSTATUS", "adssp.domain_user.selfservice.link_accounts.mail.sent_success");
                    } else {
                        responseObj.put("eSTATUS", "adssp.admin.server_settings.failed_to_send_mail");
                    }
                } else {
                    responseObj.put("eSTATUS", "adssp.domainuser.selfservice.linkaccounts.mail_not_found_in_provider");
                }
            } catch (Exception e) {
                String errMsg = e.getMessage();
                // Messages that report a missing user in the application are passed through so the
                // client can show them. Every other failure, parse errors included, is shown as a
                // mail send failure.
                if (errMsg != null && (errMsg.contains("user_not_found") || errMsg.contains("user_not_avil"))) {
                    responseObj.put("eSTATUS", errMsg);
                } else {
                    responseObj.put("eSTATUS", "adssp.admin.server_settings.failed_to_send_mail");
                }
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }

    /**
     * Returns "success" only when USERNAME matches the stored name (ignoring case) and the numeric
     * code equals the stored one. It returns a resource key for a name mismatch or a wrong code,
     * and "failure" if anything throws, such as no stored code or a missing USERNAME.
     */
    public static String verifyCode(HttpServletRequest request, Long userCode, String domainName) {
        String status = "failure";
        try {
            HttpSession session = request.getSession();
            String appConfigId = request.getParameter("APP_CONFIG_ID");
            // The stored code string is parsed to a Long so that it compares by value with the
            // submitted code. If no code is stored, parsing fails and the method returns
            // "failure".
            Long verifyCodeForEmail = Long.parseLong((String) session.getAttribute("LINKED_ACC_VERIFY_CODE" + appConfigId));
            String regName = (String) session.getAttribute("LINKED_ACC_VERIFY_NAME" + appConfigId);
            String userName = request.getParameter("USERNAME");
            if (!userName.equalsIgnoreCase(regName)) {
                status = "adssp.domainuser.selfservice.linkaccounts.code_not_found_expiry";
            } else {
                // The code is removed as soon as the name matches, before it is compared, so each
                // attempt uses up the code. For example, with a stored 482913, submitting 482914
                // returns verify_code_invalid, and a retry with 482913 then returns "failure"
                // until a new code is sent.
                session.removeAttribute("LINKED_ACC_VERIFY_CODE" + appConfigId);
                if (verifyCodeForEmail.equals(userCode)) {
                    status = "success";
                } else {
                    status = "adssp.domainuser.selfservice.linkaccounts.verify_code_invalid";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;

    }
}
