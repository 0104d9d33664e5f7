/*
 * Drives the password-reset and account-unlock self-service flow as a series of requests that
 * share state through the HTTP session. doSelfService is the entry point: the first call builds
 * the enter-user page and stores a fresh PSS_PROPS object. Later calls validate the user through
 * doPreValidationChecks and validateUser, which resolve the directory account, policy, limits and
 * MFA enrollment token. They then branch on the MFA status that another component writes into
 * MFA_CLIENT_PROPS, into workflow requests or doResetPassword/doUnlockAccount. A finished or
 * failed flow throws an ADSSPException that doSelfService catches, and the session is replaced
 * while the operation name is kept.
 */
package com.calvodex.adssp.server.selfservice.pss;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.configuration.ADQuestionsHandler;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.securelink.SecureLinkHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordSelfServiceController
{
    
    /**
     * Session attribute key for the per-flow JSON state: operation, validation flags, resolved
     * user identity, policy id and security settings. getPSSProps replaces it, and validateUser
     * fills it in.
     */
    public static final String PSS_PROPS = "PSS_PROPS";
    /**
     * Session attribute key for the JSON built by constructMFAEnrollmentToken. doSelfService later
     * reads MFA_STATUS from it to decide whether verification passed.
     */
    public static final String MFA_CLIENT_PROPS="MFA_CLIENT_PROPS";
    /**
     * Response key naming the client component path to render, for example
     * "selfservice-components/result-page".
     */
    public static final String LOAD = "LOAD";
    
    /**
     * Fills the response for the enter-user page: the domain drop-down, the default and selected
     * domain, and captcha flags. Each domain is sent as a CLIENT_VALUE display name and a
     * SERVER_VALUE real domain name.
     */
    public static void getEnterUserPageDetails(JSONObject requestObject, JSONObject responseObject) throws Exception{
         String showCap = ADSSPPersUtil.getSyMParameter("SHOW_CAPTCHA_RUL_PAGE");
         Boolean isMobileAccess = requestObject.optBoolean("IS_MOBILE_ACCESS");
         JSONArray domainList = DomainUtil.getDropDownDomains(isMobileAccess);
         JSONArray clientDomainList = new JSONArray();
         String selectedDomain = "";
         for(int i=0;i<domainList.length();i++)
         {
             JSONObject prop = (JSONObject) domainList.get(i);
             JSONObject json = new JSONObject();
             json.put("CLIENT_VALUE", prop.getString("DOMAIN_DISPLAY_NAME"));
             json.put("SERVER_VALUE", prop.getString("DOMAIN_NAME"));
             clientDomainList.put(json);
             // No break, so if several domains carry SELECT_DOMAIN "true", the last one in the
             // list wins. If none does, SELECTED_DOMAIN stays the empty string.
             if(prop.getString("SELECT_DOMAIN").equalsIgnoreCase("true")){
                 selectedDomain = prop.getString("DOMAIN_NAME");
             }
         }
         // Mobile access uses the mobile-site setting. Otherwise the showDomainBox parameter must
         // be "true", compared case-insensitively.
         responseObject.put("SHOW_DOMAIN", isMobileAccess ? MobileUtil.showDomainList() : ADSSPPersUtil.getSyMParameter("showDomainBox").equalsIgnoreCase("true"));
         responseObject.put("DOMAIN_LIST",clientDomainList);
         responseObject.put("SELECTED_DOMAIN", selectedDomain);
         responseObject.put("OTHER_LOGON_ATTR_ENABLED", ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equalsIgnoreCase("true"));
         responseObject.put("DEFAULT_DOMAIN",DomainHandler.getDefaultDomain());
         // Both flags come from the same parameter and are true only when it is exactly "true",
         // case-sensitive, unlike the other parameter checks here. doPreValidationChecks treats a
         // true HIDE_CAPTCHA_EUL as "captcha must be validated".
         responseObject.put("HIDE_CAPTCHA_EUL", showCap != null && showCap.equals("true") ? true : false);
         responseObject.put("CAPTCHA", showCap != null && showCap.equals("true") ? true : false);
         responseObject.put(LOAD, "selfservice-components/user-verification");
    }
    
    /**
     * Builds a new PSS_PROPS object and stores it in the session, discarding any previous one.
     * This resets IS_VALID_USER and CAPTCHA_EUL_VERIFIED, so the user starts over at the
     * enter-user page. The response also gets the page details and the optional language list.
     */
    public static void getPSSProps(JSONObject requestObject,JSONObject responseObject)
    {
        JSONObject pssProps = new JSONObject();
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        try
        {
            getEnterUserPageDetails(requestObject, responseObject);
            Boolean isGina = requestObject.optString("isGina").equalsIgnoreCase("true") ? true : false;
            String showAudCap = ADSSPPersUtil.getSyMParameter("audioCaptcha");
            pssProps.put("HIDE_CAPTCHA_EUL", responseObject.getBoolean("HIDE_CAPTCHA_EUL"));
            pssProps.put("IS_GINA", isGina);
            // Precondition: PSS_OPERATION must already be in the session. The value is lowercased
            // so validateUser's case-sensitive "reset"/"unlock" comparisons match it.
            String operation = (String)session.getAttribute("PSS_OPERATION");
            pssProps.put("OPERATION", operation.toLowerCase());
            pssProps.put("ENABLE_AUDIO_CAPTCHA", (showAudCap != null && showAudCap.equalsIgnoreCase("true")) ? true : false);
            pssProps.put("IS_FROM_LOGIN_PAGE", requestObject.optBoolean("isFromLoginPage"));
            responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.getBoolean("ENABLE_AUDIO_CAPTCHA"));
            responseObject.put("IS_GINA", pssProps.getBoolean("IS_GINA"));
            responseObject.put("OPERATION", pssProps.getString("OPERATION"));
            String langSelectionEnabled = ADSSPPersUtil.getSyMParameter("langSelectionEnabled");
            if("true".equalsIgnoreCase(langSelectionEnabled))
            {
                JSONArray languageList = ADSSPPersUtil.getLocaleSettings();
                // optInt defaults to 1, so only a first entry whose LOCALE_ID is present and equal
                // to 0 gets its LOCALE_LANG_COUNTRY replaced.
                if(languageList.length() > 0 && languageList.optJSONObject(0).optInt("LOCALE_ID",1) == 0)
                {
                    languageList.optJSONObject(0).put("LOCALE_LANG_COUNTRY", "--_--");
                }
                responseObject.put("LANGUAGE_LIST", languageList);
                if(requestObject.opt("LOCALE")!=null)
                {
                    responseObject.put("SELECTED_LOCALE", requestObject.opt("LOCALE").toString());
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Runs even when the try block failed, so the session always holds a PSS_PROPS object,
        // possibly with only some keys filled.
        session.setAttribute(PSS_PROPS, pssProps);
    }
    
    /**
     * Handles every request of the flow, and the state kept in PSS_PROPS picks the step. Step
     * order: load the page, check the captcha and user, then set locale and welcome name. A
     * secure-link flow or a passed MFA check is followed by the disclaimer, the enrollment check,
     * and then a workflow request or the reset/unlock itself. Ending the flow is signalled by the
     * "INVALIDATE_SESSION" exception message. The response is filled before that exception is
     * thrown and survives the session swap in the catch block.
     */
    public static void doSelfService( HttpServletRequest request,JSONObject requestObject, JSONObject responseObject )throws Exception
    {
        HttpSession session=(HttpSession)requestObject.opt("SESSION");
        JSONObject pssProps = (JSONObject) session.getAttribute(PSS_PROPS);
        try
        {
            // On the first call there are no props. An "init" call before the user is validated
            // also rebuilds the enter-user page and stops; nothing else runs on these calls.
            if(pssProps == null || (pssProps.optBoolean("IS_VALID_USER") == false && requestObject.optBoolean("init") == true))
            {
                getPSSProps(requestObject,responseObject);
                return;
            }            
            // May set IS_VALID_USER on pssProps, so the check below sees the result of this
            // request's user lookup.
            doPreValidationChecks(pssProps, requestObject, responseObject);
            JSONObject mfaClientProps = (JSONObject) session.getAttribute(MFA_CLIENT_PROPS);
            if(pssProps.optBoolean("IS_VALID_USER") == true)
            {
                // Resolves the user's locale for later message bundles and stores it as
                // USER_LOCALE. The display name is fetched for the welcome text.
                if(pssProps.get("LOGIN_ID") != null){
                    Long loginId = Long.parseLong(pssProps.get("LOGIN_ID").toString());
                    Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId,request);
                    session.setAttribute("USER_LOCALE", locale);
                    JSONObject welcomeNameJson = PersonalizeHandler.getUserDisplayName(loginId);
                    responseObject.put("WELCOME_NAME", welcomeNameJson.optString("WELCOME_NAME"));
                    
                }
                
                // A secure-link flow skips the MFA status check and goes straight to the
                // operation. Any OPERATION value other than "reset" is handled as unlock.
                if(pssProps.optBoolean("SECURE_LINK") == true)
                {
                    if(pssProps.getString("OPERATION").equalsIgnoreCase("reset")){
                        doResetPassword(requestObject, responseObject);
                    }
                    else{
                        doUnlockAccount(requestObject, responseObject);
                    }
                }
                else if(mfaClientProps != null && mfaClientProps.has("MFA_STATUS"))
                {
                    JSONObject mfaStatus = mfaClientProps.getJSONObject("MFA_STATUS");
                    // The MFA step reported a secure-link outcome. Its status and message are
                    // shown on the result page, and the session is then ended through the
                    // INVALIDATE_SESSION path.
                    if(mfaStatus.optBoolean("SECURE_LINK") == true)
                    {
                        JSONObject statusObject = new JSONObject();
                        statusObject.put("STATUS", mfaStatus.getString("STATUS"));
                        statusObject.put("DISPLAY_MESSAGE", mfaStatus.getString("STATUS_MESSAGE"));
                        responseObject.put(LOAD, "selfservice-components/result-page");
                        responseObject.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME"));
                        responseObject.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME"));
                        responseObject.put("SL_STATUS", statusObject);
                        throw new ADSSPException("INVALIDATE_SESSION");
                    }
                    // An MFA failure message becomes the exception message. The catch block shows
                    // it as eSTATUS after renewing the session.
                    if(mfaStatus.has("STATUS") && mfaStatus.optString("STATUS").equalsIgnoreCase("FAILURE")){
                        throw new ADSSPException(mfaStatus.getString("STATUS_MESSAGE"));
                    }
                    if(mfaStatus.optString("STATUS").equals("SUCCESS"))
                    {
                        // The token was stored by constructMFAEnrollmentToken during validateUser.
                        // This branch relies on it being in the session.
                        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
                        JSONObject colValues = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), new JSONArray().put("ENROLL_DURING_RP_UA"),"SSPSecurity");
                        boolean enrollDuringPSS = colValues.optString("ENROLL_DURING_RP_UA").equals("1");
                        JSONObject disclaimerSettings = ADSSPPersUtil.getUserDisclaimerSettings();
                        String isDisclaimerEnabled = disclaimerSettings.optString("USER_DISCLAIMER_ENABLE_STATUS");
                        // Runs only when the disclaimer is enabled and not yet accepted. A request
                        // carrying Disclaimer=update records acceptance and continues in the same
                        // call. Otherwise the disclaimer page is returned, and
                        // doPostValidationChecks is skipped for this call.
                        if("true".equalsIgnoreCase(isDisclaimerEnabled)&&UserUtil.isUserDisclaimerAccepted(enrollmentToken.getLoginId())==false)
                        {
                            String disclaimerStatus=requestObject.optString("Disclaimer");
                            if("update".equalsIgnoreCase(disclaimerStatus))
                            {
                                UserUtil.updateUserDislaimerStatus(enrollmentToken.getLoginId(), true);
                            }
                            else
                            {
                                SelfServiceUtil.getUserDisclaimerDetails(responseObject);
                                responseObject.put("DISCLAIMER_POST_URL", "/ServletAPI/accounts/selfservice");
                                responseObject.put("SESSION_EXPIRY_TIME",pssProps.optString("SESSION_EXPIRY_TIME"));
                                responseObject.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME"));
                                responseObject.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME")); 
                                return;
                            }
                        }
                        // A partly enrolled user is sent to enrollment only when the policy's
                        // ENROLL_DURING_RP_UA is "1" and the token allows enrolling. Mobile
                        // requests go to the context-relative authVerify path. In every other case
                        // the flow fails as not enrolled.
                        if(enrollmentToken.isEnrolled() == false)
                        {
                            if(enrollDuringPSS && enrollmentToken.isAbleToEnroll())
                            {
                                if (requestObject.optBoolean("IS_MOBILE"))
                                {
                                    throw new RedirectException(requestObject.optString("CONTEXT_PATH") + "/accounts/authVerify");
                                }
                                throw new RedirectException("/ServletAPI/accounts/enrollment");
                            }
                            else
                            {
                                throw new ADSSPException("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
                            }
                        }
                        // IS_WF_ENABLED holds the string "true" or "false", which optBoolean
                        // parses. IS_NATIVE_APP is read with getBoolean, so a request without it
                        // throws and ends in the generic error handling.
                        if(pssProps.optBoolean("IS_WF_ENABLED") == true && requestObject.getBoolean("IS_NATIVE_APP") == false)
                        {
                            if(requestObject.has("IS_WF_QUES_ANSWERED") == true)
                            {
                                // HIDE_CAPTCHA_QA "1" skips the captcha. When the answers arrive
                                // and the captcha passes, a workflow request is created instead of
                                // changing the account directly.
                                if(pssProps.optString("HIDE_CAPTCHA_QA").equals("1") || SelfServiceUtil.validateCaptcha(requestObject,responseObject))
                                {
                                    JSONObject status = new JSONObject();
                                    if(pssProps.getString("OPERATION").equalsIgnoreCase("Reset"))
                                    {
                                        status = WorkFlowRequestHandler.createPasswordResetRequest(pssProps,requestObject);
                                    }
                                    else if(pssProps.getString("OPERATION").equalsIgnoreCase("UnLock"))
                                    {
                                        status = WorkFlowRequestHandler.createUnlockAccountRequest(pssProps,requestObject);
                                    }        
                                    responseObject.put("HIDE_HELP", ADSSPPersUtil.getSyMParameter("HIDE_DU_HELP"));
                                    responseObject.put(LOAD, "selfservice-components/result-page");
                                    responseObject.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME"));
                                    responseObject.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME"));
                                    responseObject.put("WF_STATUS", status);
                                    // The response already holds the result page. This sentinel
                                    // message makes the catch block replace the session without
                                    // overwriting the response with an error.
                                    throw new ADSSPException("INVALIDATE_SESSION");
                                }
                            }
                            else
                            {
                                responseObject.put(LOAD, "selfservice-components/workflow-verification");
                            }
                            // The question list is built both on the first visit and when
                            // submitted answers fail the captcha. Only questions mapped in the
                            // workflow are sent, each marked IS_SELECTED.
                            JSONArray workFlowQuestions=ADQuestionsHandler.getADQuestions();
                            JSONArray selectedQuestions = new JSONArray();
                            for(int i=0;i<workFlowQuestions.length();i++)
                            {
                                JSONObject question = (JSONObject) workFlowQuestions.getJSONObject(i);
                                if(ADQuestionsHandler.isADQuestionMappedInWF(question.getString("QUESTION_ID"))){
                                    question.put("IS_SELECTED", true);
                                    selectedQuestions.put(question);
                                }
                            }
                            responseObject.put("CAPTCHA", pssProps.optString("HIDE_CAPTCHA_QA").equals("1") ? false : true);
                            responseObject.put("WORKFLOW_QUESTIONS", selectedQuestions);
                            responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
                        }
                        else if(pssProps.optBoolean("IS_WF_ENABLED") == false || requestObject.getBoolean("IS_NATIVE_APP") == true)
                        {
                            if(pssProps.getString("OPERATION").equalsIgnoreCase("reset"))
                            {
                                doResetPassword(requestObject, responseObject);
                            }
                            else if(pssProps.getString("OPERATION").equalsIgnoreCase("unlock"))
                            {
                                doUnlockAccount(requestObject, responseObject);
                            }
                        }
                    }
                }
                else{
                    // No MFA status yet, so verification has not happened. The catch block
                    // rethrows this message, and the session and props are left intact for the MFA
                    // step.
                    throw new ADSSPException("REDIRECT_TO_MFA");
                }
            }
            else
            {
                responseObject.put(LOAD, "selfservice-components/user-verification");
            }
            // Adds the validated user's name, domain and login id to the response on every
            // non-returning path.
            doPostValidationChecks(pssProps, requestObject, responseObject);
        }
        catch(RedirectException e)
        {
            // Redirects are rethrown untouched so the caller can follow them, and the session is
            // kept.
            throw e;
        }
        catch(Exception e)
        {
            // These two cases must keep the current session, so they are rethrown before the
            // session-reset code below runs.
            if(e.getMessage().equalsIgnoreCase("REDIRECT_TO_MFA")||(e instanceof ADSSPException && "DEMO_RESTRICTION".equals(((ADSSPException)e).getErrorCode()))){
                throw e;
            }
            // The old session is invalidated and a new one created. Only the operation name and
            // the mobile-site flag, defaulting to false, carry over, and requestObject is pointed
            // at the new session.
            Boolean isMobile=(Boolean)session.getAttribute("MOBILE_SITE");
            invalidateSession(session);
            session=request.getSession();
            requestObject.put("SESSION", session);
            session.setAttribute("PSS_OPERATION", pssProps.optString("OPERATION"));
            session.setAttribute("MOBILE_SITE", isMobile != null ? isMobile : false);
            // For real errors, a flow started from the login page stores the message in the new
            // session and tells the client to go to the authentication-failed page. Other flows
            // rebuild the enter-user page and show the message as eSTATUS.
            if(!e.getMessage().equalsIgnoreCase("INVALIDATE_SESSION")){
                if(pssProps.optBoolean("IS_FROM_LOGIN_PAGE"))
                {
                    session.setAttribute("PSS_ERROR", e.getMessage());
                    responseObject.put(LOAD,"N/A");
                    responseObject.put("REPLACE_LOCATION",request.getContextPath()+"/adminLogin.cc?action=authenticationFailed");
                    return;
                }
                getPSSProps(requestObject, responseObject);
                responseObject.put("eSTATUS", e.getMessage());
            }
        }
        finally
        {
            // Runs on every exit, including rethrown exceptions, so the response always carries
            // the lowercased operation when the session still has one.
            if(session.getAttribute("PSS_OPERATION") != null)
                responseObject.put("OPERATION", session.getAttribute("PSS_OPERATION").toString().toLowerCase());
        }
    }
    
    /**
     * Order matters: the pending mobile-app request id is read from the session and deleted, then
     * the auth token is dropped, and only then is the session invalidated. After invalidation the
     * servlet API no longer allows reading attributes.
     */
    public static void invalidateSession(HttpSession session)
    {
        String requestId = MFAUtil.getRequestIdFromSession(session);
        if(requestId != null){
            SSPMobileAppAuthenticator.deleteRequest(requestId);
        }
        AuthTokenHandler.invalidateAuthToken(session);
        session.invalidate();
    }
    
    /**
     * Runs before any branch of doSelfService. The enter-user captcha is checked once per flow:
     * CAPTCHA_EUL_VERIFIED makes later calls skip it. On failure the page props are rebuilt, and
     * the exception carries whatever eSTATUS the response holds.
     */
    public static void doPreValidationChecks(JSONObject props, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        if(props.optBoolean("HIDE_CAPTCHA_EUL",false) == true && props.optBoolean("CAPTCHA_EUL_VERIFIED",false)==false && !SelfServiceUtil.validateCaptcha(requestObject,responseObject)){
            getPSSProps(requestObject,responseObject);
            throw new ADSSPException(responseObject.optString("eSTATUS"));
        }
        if(props.optBoolean("IS_VALID_USER",false) == false){
            String domainUserName = requestObject.optString("DOMAIN_USER_NAME");
            String domainName = requestObject.optString("SELECTED_DOMAIN");
            // The user is looked up only while not yet valid and only when a name was submitted.
            // An empty name leaves IS_VALID_USER false, so doSelfService shows the
            // user-verification page again.
            if(domainUserName.length()>0 && validateUser(domainUserName, domainName, props.getString("OPERATION"), props,requestObject))
            {
                props.put("IS_VALID_USER", true);
                props.put("CAPTCHA_EUL_VERIFIED", true);
            }
        }
    }   
    
    /**
     * Copies identity to the response once the user is valid. getString makes DOMAIN_USER_NAME and
     * DOMAIN_NAME required at that point, and LOGIN_ID defaults to 0 when missing.
     */
    public static void doPostValidationChecks(JSONObject props, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        if(props.optBoolean("IS_VALID_USER",false) == true){
            responseObject.put("DOMAIN_USER_NAME", props.getString("DOMAIN_USER_NAME"));
            responseObject.put("DOMAIN_NAME", props.getString("DOMAIN_NAME"));
            responseObject.put("LOGIN_ID", props.optLong("LOGIN_ID"));
        }
    }
    
    /**
     * Resolves the submitted name to one directory account and checks that its policy permits the
     * operation. It then checks block status, restriction and usage limits before filling props
     * with identity, policy and security settings and building the MFA enrollment token. The
     * finally block audits every attempt and throws ADSSPException when errorMessage is non-empty,
     * so each "return false" that sets a message ends as an exception. A plain false is returned
     * only when loginId is null or an exception had no message.
     */
    public static boolean validateUser(String userName, String domainName, String operation, JSONObject props, JSONObject requestObject) throws Exception
    {
        String errorMessage = "";
        try
        {
            Long policyId=null;
            ArrayList userNameList=new ArrayList();
            ArrayList userDNList=new ArrayList();            
            Properties userPro = null;
            Boolean isMultipleAccountsMatched=false;
            // The lookup may rewrite both name and domain, for example when another logon
            // attribute was entered. The directory attributes come back in userProp as lists.
            Hashtable names=com.adventnet.sym.adsm.common.server.util.UserUtil.getUserNameAndDomainName(userName, domainName);
            userName=(String)names.get("userName");
            domainName=(String)names.get("domainName");
            userPro = (Properties)names.get("userProp");
            if(userPro != null && userPro.size() > 0)
            {
                if(userPro.containsKey("samAccountName")){
                    userNameList = (ArrayList)userPro.get("samAccountName");
                }
                if(userPro.containsKey("distinguishedName")){
                    userDNList = (ArrayList)userPro.get("distinguishedName");
                }
                if(userPro.containsKey("multipleAccountsMatched")){
                    isMultipleAccountsMatched = (Boolean)userPro.get("multipleAccountsMatched");
                }
            }
            // More than one matching account is rejected outright, and no account is chosen.
            if(isMultipleAccountsMatched)
            {
                errorMessage="adssp.reset_unlock.accounts.multiple_acc_matched";
                throw new ADSSPException("adssp.reset_unlock.accounts.multiple_acc_matched");
            }
            // Only the first sAMAccountName and distinguishedName are used. Both lists must be
            // non-empty, or the else branch reports the lookup error.
            if(userDNList != null && userDNList.size()>0 && userNameList != null && userNameList.size()>0)
            {
                userName=(String)userNameList.get(0);
                if(userPro.containsKey("domainName"))
                {
                    domainName=(String)userPro.get("domainName");
                }
                String userDN=((String)userDNList.get(0)).toLowerCase();
                ArrayList userGroups=(ArrayList)userPro.get("memberOf");
                // The primary group is not in memberOf, so it is resolved from primaryGroupID and
                // added before the permission check picks a policy.
                String primaryGroup=GroupUtil.getPrimaryGroup(domainName,(String)((ArrayList)userPro.get("primaryGroupID")).get(0));
                if(primaryGroup!=null)
                {
                    userGroups.add(primaryGroup);
                }
                Hashtable hash=PolicyHandler.checkUserPermission(domainName,userDN,userGroups);
                if((Boolean)hash.get("status")){
                    policyId=(Long)hash.get("policyId");
                }
                else{
                    errorMessage="adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
                    return false;
                }
                Hashtable polDetails = PolicyHandler.getDefaultDomainPolicy(policyId);
                Row policyConfig = (Row) polDetails.get("policyConfig");
                Boolean isRPAllowed = Boolean.parseBoolean((String) policyConfig.get("RESET_PASSWORD"));
                Boolean isUAAllowed = Boolean.parseBoolean((String) policyConfig.get("UNLOCK_ACCOUNT"));
                // The operation must be exactly "reset" or "unlock", lowercase. For example,
                // operation "unlock" with UNLOCK_ACCOUNT "false" is denied even when
                // RESET_PASSWORD is "true".
                if(!((operation.equals("reset") && isRPAllowed) || (operation.equals("unlock") && isUAAllowed)))
                {
                    errorMessage="adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
                    return false;
                }
                String isRetryEnabled=MFAUtil.getRequiredPCValue(policyId, "ENABLE_RETRY", "SSPSecurity");
                props.put("IS_RETRY_ENABLED", isRetryEnabled);
                // Starts at 0 to mean "no login yet". The account lookup below overwrites it when
                // a row exists, and the enrollment token can supply it afterwards.
                Long loginId=0L;
                Boolean isWFEnabled = WorkflowConfigHandler.isWorkflowConfigured(policyId,"adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account");
                props.put("IS_WF_ENABLED", isWFEnabled.toString());
                if(isWFEnabled == true &&  ADSSPUserHandler.getLoginId(userName, domainName) == null){
                    loginId=ADSSPUserHandler.addDomainUser(userName, domainName);
                }
                // The login row, when present, replaces any id from addDomainUser. A null LOGIN_ID
                // in that row makes the method return false with no message.
                DataObject accountDO = ADAuthHandler.getAccountDO(userName, domainName, "System");
                if(accountDO != null && !accountDO.isEmpty())
                {
                    Row row = accountDO.getRow("AaaLogin");
                    loginId = (Long)row.get("LOGIN_ID");
                }
                if(loginId==null){
                    return false;
                }
                // The enrollment-token lookup here only fills in a missing login id. Its failure
                // is printed and ignored, so the flow goes on with loginId 0.
                try
                {
                    EnrollmentToken productEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, userName, domainName, policyId, requestObject);
                    if(loginId == 0){
                        loginId=productEnrollmentToken.getLoginId();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                Boolean isBlocked = false;
                // Block status is checked only for a real login id. With loginId 0 the user is
                // treated as not blocked.
                if(loginId != 0)
                {
                    ArrayList list=MFAUtil.isUserBlocked(policyId, loginId);
                    isBlocked=(Boolean)list.get(0);
                }
                if(isBlocked){
                    throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
                }
                String objectGUID=UserUtil.getReqUserAttribute(userName, domainName, "OBJECT_GUID");
                if(PolicyHandler.isUserRestricted(objectGUID)){
                    errorMessage="adssp.common.error.permission_denied_restrict";
                    return false;
                }
                if(UserUtil.isPSSLimitExceeded(userName, domainName, operation, policyId)){
                    errorMessage=operation.equals("reset") ? "adssp.common.error.reset_password_limit_exceed" : "adssp.common.error.unlock_account_limit_exceed";
                    return false;
                }
                // Order matters: SID/GUID, policy and identity are written first, because
                // fillSecurityFeatures and constructMFAEnrollmentToken read POLICY_ID, LOGIN_ID
                // and the user and domain names back from props.
                fillUserIds(props, domainName, userName);
                props.put("POLICY_ID", policyId);
                props.put("DOMAIN_USER_NAME", userName);
                props.put("DOMAIN_NAME", domainName);
                props.put("LOGIN_ID", loginId);
                props.put("USER_DN", userDN);
                fillSecurityFeatures(policyId,props,requestObject);
                constructMFAEnrollmentToken(props,requestObject);
                return true;
            }
            else{
                // No usable account was found. The lookup's error code is checked first, one
                // specific code maps to its own message key, and other codes pass their ERR_MSG
                // through. Without an error code the user is reported as invalid or not enrolled.
                if(userPro.containsKey("ERR_CODE"))
                {
                    String errVal=(String)userPro.get("ERR_CODE");
                    if(errVal.equals("8007052e")){
                        errorMessage="adssp.custom.error.text_service_acc_expired";
                        return false;
                    }
                    else{
                        errorMessage=(String)userPro.get("ERR_MSG");
                        return false;
                    }
                }
                else{
                    errorMessage="adssp.reset_unlock.accounts.username.error_invalid_not_enrolled";
                    return false;
                }
            }
        }
        catch(Exception e)
        {
            // Any exception, including those thrown above for blocked users or failed enrollment,
            // becomes the audit and error message. The finally block rethrows it as
            // ADSSPException.
            errorMessage=e.getMessage();
        }
        finally
        {
            // The audit type is empty for any operation other than the two known ones. On success
            // errorMessage is still "", so no exception follows the audit entry.
            String auditType=operation.equals("reset") ? "adssp.common.text.reset_pwd" : operation.equals("unlock") ? "adssp.common.text.unlock" : "";
            AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.getString("IP_ADDRESS"), SelfServiceUtil.getSSPAccessMode(requestObject), userName, domainName, auditType, errorMessage,-1);
            if(errorMessage!=null && !errorMessage.isEmpty())
            {
                throw new ADSSPException(errorMessage);
            }
        }
        // Reached only when the catch block ran with a null or empty message.
        return false;
    }
    
     /**
      * Fills OBJECT_SID and OBJECT_GUID in props from the local domain-user table, matched on
      * SAM_ACCOUNT_NAME. If no row matches, the directory is queried for the same attributes.
      * Errors are only printed. With org.json, putting a null value removes the key, so an
      * unresolved id leaves it absent.
      */
     private static void fillUserIds(JSONObject props, String domainName, String loginName)
    {
        try 
        {
            String sId = null;
            String guid = null;
            String tableName = CommonUtil.getDomainUserTableName(domainName);
            Criteria c = new Criteria(new Column(tableName, "SAM_ACCOUNT_NAME"), loginName, 0);
            DataObject obj = CommonUtil.getPersistence().get(tableName, c);
            if(obj.isEmpty())
            {
                String[] attrList = new String[] {"distinguishedName","objectSID","objectGUID"};
                Properties p = UserUtil.getUserObjectDetails(loginName, domainName, attrList);
                if (p != null)
                {
                    sId = (String)p.get("objectSID");
                    guid = (String)p.get("objectGUID");
                }
            }
            else
            {
                Row r = obj.getFirstRow(tableName);
                if(r!=null)
                {
                    sId = (String) r.get("SID_STRING");
                    guid = (String) r.get("OBJECT_GUID");
                }
            }
            // Both keys are written even when neither source gave values.
            props.put("OBJECT_SID", sId);
            props.put("OBJECT_GUID", guid);
        } 
        catch(Exception e){
            e.printStackTrace();
        }
    }
	 
	private static void fillSecurityFeatures(Long policyId,JSONObject props, JSONObject requestObject)
    {
        try
        {
			HttpSession session = (HttpSession)requestObject.get("SESSION");
            JSONArray colNames = new JSONArray();
            colNames.put("HIDE_ANSWER");
			// HIDE_CAPTCHA_EUL is skipped because the enter-user captcha flag comes from the
			// global parameter in getEnterUserPageDetails, not from the policy.
			for(String captchaFlag : MFAConstants.CAPTCHA_FLAGS)
            {
				if(!captchaFlag.equals("HIDE_CAPTCHA_EUL"))
                {
					colNames.put(captchaFlag);
				}
            }
            colNames.put("SESSION_EXPIRY_TIME");
            colNames.put("SEND_AUTO_GEN_PWD");

            JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames,"SSPSecurity");
            String confirmAns=(String)colValues.get("HIDE_ANSWER");
            props.put("CONFIRM_ANS", confirmAns);
            
            JSONObject captchaDetails = new JSONObject();
            for(String captchaFlag : MFAConstants.CAPTCHA_FLAGS){
                if(!captchaFlag.equals("HIDE_CAPTCHA_EUL")){
                    captchaDetails.put(captchaFlag, colValues.get(captchaFlag));
                }
            }
            props.put("HIDE_CAPTCHA_RU", colValues.get("HIDE_CAPTCHA_RU"));
            props.put("SEND_AUTO_GEN_PWD", colValues.get("SEND_AUTO_GEN_PWD"));
            props.put("CAPTCHA_DETAILS", captchaDetails);
            
            String sesExpTime = (String)colValues.get("SESSION_EXPIRY_TIME");
            props.put("SESSION_EXPIRY_TIME", sesExpTime);
            // "-1" leaves the container's timeout unchanged. Otherwise minutes become seconds plus
            // a 10-second margin, for example "5" gives 5*60+10 = 310 seconds.
            if(!sesExpTime.equals("-1")){
                int time=(Integer.parseInt(sesExpTime)*60)+10;
                session.setMaxInactiveInterval(time);
            }
            
            JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
            props.put( "MAIL_SECURE_LINK", json.get("MAIL_SECURE_LINK") );
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static boolean checkForAutoGenPwd(JSONObject props, JSONObject request, JSONObject result)
    {
        try
        {
            String operation = props.getString("OPERATION");
            Long policyId = props.getLong("POLICY_ID");
            long loginId = props.getLong("LOGIN_ID");
            String sendAutoGenPwd = props.getString("SEND_AUTO_GEN_PWD");
            if(operation.equals("reset") && sendAutoGenPwd.equals("1"))
            {
                String status = SelfServiceUtil.sendAutoGenPwd(request, props, result);
                // The block count is reset after every send attempt, whatever its status.
                MFAUtil.resetBlockCount(policyId, loginId);
                if(status.equalsIgnoreCase("success"))
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }
    
    private static void doResetPassword(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session=(HttpSession)requestObject.get("SESSION");
        JSONObject pssProps = (JSONObject) session.getAttribute(PSS_PROPS);
        JSONObject result = new JSONObject();
        responseObject.put("DOMAIN_USER_NAME", pssProps.getString("DOMAIN_USER_NAME"));
        responseObject.put("DOMAIN_NAME", pssProps.getString("DOMAIN_NAME"));
        // A successful send clears the secure link so it cannot be reused, then the result page is
        // built from the send result.
        if(checkForAutoGenPwd(pssProps, requestObject, result))
        {
            if(result.getString("status").equals("error") == false){
                SecureLinkHandler.clearSecureLink(pssProps);
            }
            setResultPageResponse(result, pssProps, requestObject, responseObject);
            if(result.optString("DISPLAY_MESSAGE").length() > 0){
                responseObject.put("DISPLAY_MESSAGE", result.optString("DISPLAY_MESSAGE"));
            }
            if(result.getString("status").equals("error") && pssProps.getString("OPERATION").equalsIgnoreCase("reset")&& pssProps.getString("IS_RETRY_ENABLED").equals("1"))
            {
                return;
            }
            throw new ADSSPException("INVALIDATE_SESSION");
        }
        else if(requestObject.has("NEW_PASSWORD") && (pssProps.optString("HIDE_CAPTCHA_RU").equals("1") || SelfServiceUtil.validateCaptcha(requestObject,responseObject)))
        {
            // Performs the reset. On failure with retry enabled, OPERATION_FAILED marks the props,
            // and the form branch removes that mark when it is shown again.
            PasswordSelfServiceResult.doAction(requestObject, result, pssProps);
            if(result.getString("status").equals("error") && pssProps.getString("IS_RETRY_ENABLED").equals("1"))
            {
                pssProps.put("OPERATION_FAILED", "true");
            }
            if(result.getString("status").equals("error") == false){
                SecureLinkHandler.clearSecureLink(pssProps);
            }
            setResultPageResponse(result, pssProps, requestObject, responseObject);
            // NEW_PASSWORD and IS_VPN_ENABLED are read from props with get methods, so doAction
            // must have set both on pssProps, or this throws.
            responseObject.put("NEW_PASSWORD", pssProps.getString("NEW_PASSWORD"));
            responseObject.put("IS_VPN_ENABLED", pssProps.getBoolean("IS_VPN_ENABLED"));
            // Retry keeps the session and tells the client whether the reset limit is now
            // exceeded, so it can decide whether to offer another try.
            if(result.getString("status").equals("error") && pssProps.getString("IS_RETRY_ENABLED").equals("1"))
            {
                responseObject.put("IS_RETRY_ENABLED", pssProps.optString("IS_RETRY_ENABLED").equals("1"));
                responseObject.put("IS_RESET_LIMIT_EXCEEDED", SelfServiceHandler.isPSSLimitExceeded(pssProps.getString("DOMAIN_USER_NAME"), pssProps.getString("DOMAIN_NAME"), "reset",pssProps.optLong("POLICY_ID")));
                return;
            }
            throw new ADSSPException("INVALIDATE_SESSION");
        }
        else
        {
            pssProps.put("SEND_AUTO_GEN_PWD", "0");
            pssProps.remove("OPERATION_FAILED");
            JSONArray cols = new JSONArray();
            cols.put("HIDE_LINK_ACCOUNTS");
            cols.put("MAKE_AD_OPTIONAL");
            JSONObject vals = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), cols, "SSPPolicyGeneral");
            String isADOptional = vals.getString("MAKE_AD_OPTIONAL");
            // The policy value is inverted before it is sent: "1" becomes "0", and any other value
            // becomes "1".
            isADOptional = isADOptional.equals("1") ? "0" : "1";
            responseObject.put("CAPTCHA", pssProps.optString("HIDE_CAPTCHA_RU").equals("1") ? false : true);
            responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
            responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
            responseObject.put("ACCOUNTS_LIST",SelfServiceUtil.getMatchedAccountsList(LinkAccountsHandler.getLinkedAccounts(pssProps.getLong("POLICY_ID"), pssProps.getString("DOMAIN_USER_NAME"), pssProps.getLong("LOGIN_ID"), pssProps.getString("OPERATION")),ResourceBundleMgr.getInstance().getBundle(requestObject)));
            responseObject.put("HIDE_LINK_ACCOUNTS", vals.get("HIDE_LINK_ACCOUNTS"));
            responseObject.put("MAKE_AD_OPTIONAL",isADOptional);
            responseObject.put(LOAD, "selfservice-components/reset-password");
            responseObject.put("POLICY_ID", pssProps.getLong("POLICY_ID"));
            responseObject.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, pssProps.getString("DOMAIN_USER_NAME"), pssProps.getString("DOMAIN_NAME")));
            responseObject.put("PASSWORD_PROPS", SelfServiceUtil.getPasswordProperties(pssProps.getString("DOMAIN_USER_NAME"), pssProps.getString("DOMAIN_NAME"), pssProps.getLong("POLICY_ID"), requestObject));
        }
    }
    
    /**
     * Works like the reset form flow, keyed on an "unlock" request field. It either performs the
     * unlock after the captcha check or returns the unlock form with the linked accounts. Unlike
     * reset, a performed unlock always ends the session.
     */
    private static void doUnlockAccount(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session=(HttpSession)requestObject.get("SESSION");
        JSONObject pssProps = (JSONObject) session.getAttribute(PSS_PROPS);
        JSONObject result = new JSONObject();
        responseObject.put("DOMAIN_USER_NAME", pssProps.getString("DOMAIN_USER_NAME"));
        responseObject.put("DOMAIN_NAME", pssProps.getString("DOMAIN_NAME"));
        // HIDE_CAPTCHA_RU "1" skips the captcha. Without the "unlock" key the form is shown again.
        if( requestObject.has("unlock") && (pssProps.optString("HIDE_CAPTCHA_RU").equals("1") || SelfServiceUtil.validateCaptcha(requestObject,responseObject)))
        {
            PasswordSelfServiceResult.doAction(requestObject, result, pssProps);
            
            if(result.getString("status").equals("error") && (pssProps.getString("OPERATION").equalsIgnoreCase("reset") && pssProps.getString("IS_RETRY_ENABLED").equals("1")))
            {
                pssProps.put("OPERATION_FAILED", "true");
            }
            if(result.getString("status").equals("error") == false){
                SecureLinkHandler.clearSecureLink(pssProps);
            }
            setResultPageResponse(result, pssProps, requestObject, responseObject);
            // Always thrown after the action, error or not. The result page is already in the
            // response, and doSelfService then replaces the session.
            throw new ADSSPException("INVALIDATE_SESSION");
        }
        else
        {
            JSONArray cols = new JSONArray();
            cols.put("HIDE_LINK_ACCOUNTS");
            cols.put("MAKE_AD_OPTIONAL");
            JSONObject vals = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), cols, "SSPPolicyGeneral");
            String isADOptional = vals.getString("MAKE_AD_OPTIONAL");
            isADOptional = isADOptional.equals("1") ? "0" : "1";
            responseObject.put("CAPTCHA", pssProps.optString("HIDE_CAPTCHA_RU").equals("1") ? false : true);
            responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
            responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
            responseObject.put("ACCOUNTS_LIST",SelfServiceUtil.getMatchedAccountsList(LinkAccountsHandler.getLinkedAccounts(pssProps.getLong("POLICY_ID"), pssProps.getString("DOMAIN_USER_NAME"), pssProps.getLong("LOGIN_ID"), pssProps.getString("OPERATION")),ResourceBundleMgr.getInstance().getBundle(requestObject)));
            responseObject.put("HIDE_LINK_ACCOUNTS", vals.get("HIDE_LINK_ACCOUNTS"));
            responseObject.put("MAKE_AD_OPTIONAL",isADOptional);
            responseObject.put(LOAD, "selfservice-components/unlock-account");
            responseObject.put("POLICY_ID", pssProps.getLong("POLICY_ID"));
        }
    }
    
    /**
     * Turns the action result into the result page. STATUS.STATUS is an array of objects, each
     * mapping a provider name to its details. Every provider entry becomes one account, listed as
     * failed when its details contain eSTATUS and as succeeded otherwise. A missing STATUS array
     * yields two empty lists.
     */
    public static void setResultPageResponse(JSONObject result, JSONObject pssProps,JSONObject requestObject, JSONObject responseObject ) throws Exception
    {
        JSONObject status = (JSONObject) result.getJSONObject("STATUS");
        status.optJSONObject("notifyStatus");
        JSONArray rpStatus = (JSONArray)status.optJSONArray("STATUS");
        JSONArray succeededAccounts = new JSONArray();
        JSONArray failedAccounts = new JSONArray();
        ADSSPResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(requestObject);
        if(rpStatus != null)
        {
            JSONObject statusDetail = new JSONObject();
            for(int i=0;i<rpStatus.length();i++)
            {
                statusDetail = rpStatus.getJSONObject(i);
                Iterator it=statusDetail.keys();
                while(it.hasNext())
                {
                    String provider = (String)it.next();
                    JSONObject providerDetails = statusDetail.getJSONObject(provider);
                    JSONObject account = new JSONObject();
                    // The domain shown is picked in order: the provider's HOST_NAME, then
                    // "ResetPassword" for a password-check entry, and otherwise the session's
                    // domain. The user name falls back to the session user in the same way.
                    if(providerDetails.has("HOST_NAME")){
                        account.put("DOMAIN_NAME", providerDetails.getString("HOST_NAME"));
                    }
                    else if(providerDetails.has("pwdCheckResult")){
                        account.put("DOMAIN_NAME", "ResetPassword");
                    }    
                    else{
                        account.put("DOMAIN_NAME", pssProps.getString("DOMAIN_NAME"));
                    }
                    if(providerDetails.has("DOMAIN_USER_NAME")){
                         account.put("DOMAIN_USER_NAME", providerDetails.getString("DOMAIN_USER_NAME"));
                    }
                    else{
                        account.put("DOMAIN_USER_NAME", pssProps.getString("DOMAIN_USER_NAME"));
                    }
                    account.put("DISPLAY_MESSAGE",providerDetails.getString("DISPLAY_MESSAGE") );
                    account.put("SOURCE", account.optString("DOMAIN_NAME"));
                    if(providerDetails.has("eSTATUS"))
                    {
                        failedAccounts.put(account);
                        // Provider names are compared with the localized Active Directory label
                        // from the request's bundle. account is already in failedAccounts, and the
                        // array holds the same object, so the policy added next still appears
                        // there.
                        if(provider.equalsIgnoreCase(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory")) && account.getString("DISPLAY_MESSAGE").equalsIgnoreCase("adssp.error.native.reset.password_policy"))
                        {
                            account.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, pssProps.getString("DOMAIN_USER_NAME"), pssProps.getString("DOMAIN_NAME")));
                        }
                    }
                    else
                        succeededAccounts.put(account);
                }
            }
        }
        // These keys are set even when both lists are empty, so the client always gets the result
        // page.
        responseObject.put("HIDE_HELP", ADSSPPersUtil.getSyMParameter("HIDE_DU_HELP"));
        responseObject.put(LOAD, "selfservice-components/result-page");
        responseObject.put("SUCCEEDED_ACCOUNTS", succeededAccounts);
        responseObject.put("FAILED_ACCOUNTS", failedAccounts);
    }
    /**
     * Builds the EnrollmentToken for the validated user from the policy's MFA settings and accepts
     * or rejects the user by enrollment state. It stores the token and the MFA client props in the
     * session for the verification step. It adds ENROLL_MODULES and related keys to requestObject
     * before the token is created, which the token may read. It also requires SESSION_EXPIRY_TIME
     * and IS_GINA to be present as strings in pssProps.
     */
    private static void constructMFAEnrollmentToken(JSONObject pssProps,JSONObject requestObject)throws Exception
    {           
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        JSONArray enrollmentModules = new JSONArray();
        JSONArray mfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(pssProps.getLong("POLICY_ID"), requestObject,false,"SSPMFAVerificationsSettings",true);
        int noOfFactors = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"),new JSONArray().put("MFA_NO_OF_FACTORS"),"SSPSecurity").optInt("MFA_NO_OF_FACTORS");
        
        // A missing or zero factor count is treated as one factor.
        if(noOfFactors==0)
        {
            noOfFactors=1;
        }
        
        enrollmentModules.put(new JSONObject().put("MODULE_TABLE","SSPMFAVerificationsSettings").put("NO_OF_FACTORS",noOfFactors).put("AUTH_DETAILS",mfaAuthDetails));
        requestObject.put("ENROLL_MODULES",enrollmentModules);
        requestObject.put("UNSUPPORTED_ENROLL_METHODS",Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MFA_ENROLL_METHODS));
        requestObject.put("RESPONSE_API", "/ServletAPI/accounts/selfservice");
        
        String userName = pssProps.getString("DOMAIN_USER_NAME");
		String domainName = pssProps.getString("DOMAIN_NAME");
        EnrollmentToken enrollmentToken = new EnrollmentToken(pssProps.getLong("LOGIN_ID"), pssProps.getLong("POLICY_ID"), userName, domainName, requestObject);
        JSONObject colValues = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), new JSONArray().put("ENROLL_DURING_RP_UA"),"SSPSecurity");
        boolean enrollDuringPSS = colValues.optString("ENROLL_DURING_RP_UA").equals("1");
        // Fully enrolled users always pass. Partly enrolled users pass only when they can enroll,
        // the policy allows enrolling during reset/unlock, and the request is not from the mobile
        // site. Anyone else gets the not-enrolled error, which validateUser turns into its audited
        // exception.
        if (enrollmentToken.isEnrolled() || (enrollmentToken.isPartiallyEnrolled() && enrollmentToken.isAbleToEnroll() && enrollDuringPSS && !requestObject.optBoolean("IS_MOBILE")) )
        {
            pssProps.put("LOGIN_ID", enrollmentToken.getLoginId());
        }
        else
        {
            throw new ADSSPException("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
        }

        // Marks props when enrollment is partial; doSelfService's enrollment check will then
        // redirect to enrollment.
        if(enrollmentToken.isEnrolled() == false){
            pssProps.put("IS_PARTIAL_ENROLLMENT", true);
        }

        // The mobile site may reject some auth methods for this token and factor count.
        if(requestObject.optBoolean("IS_MOBILE")){
            SelfServiceUtil.checkMobileSiteUnsupportedAuths(enrollmentToken, noOfFactors);
        }
        // doSelfService reads this token back to check enrollment after MFA.
        session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
        JSONObject mfaClientProps = new JSONObject();
        mfaClientProps.put("OPERATION", pssProps.getString("OPERATION"));
        mfaClientProps.put("IS_GINA", pssProps.getString("IS_GINA"));
        mfaClientProps.put("SESSION_EXPIRY_TIME", pssProps.getString("SESSION_EXPIRY_TIME"));
        mfaClientProps.put("ERROR_API", "/ServletAPI/accounts/selfservice");
        mfaClientProps.put("REDIRECT_TO", "/ServletAPI/accounts/selfservice");
        mfaClientProps.put("MAIL_SECURE_LINK",  pssProps.get("MAIL_SECURE_LINK") );
        
        mfaClientProps.put("MANDATORY_AUTHS", enrollmentToken.getMandatoryEnrolledAuths());
        mfaClientProps.put("OPTIONAL_AUTHS", enrollmentToken.getOptionalEnrolledAuths());
        // For a partly enrolled user with no enrolled auths, the partially enrolled ones are
        // offered as optional. The required factor count is capped at what is available, for
        // example a policy needing 3 with 1 mandatory and 1 optional enrolled gives 2.
        if(enrollmentToken.isEnrolled() == false)
        {
            if(enrollmentToken.getOptionalEnrolledAuths().size() == 0 && enrollmentToken.getMandatoryEnrolledAuths().size() == 0){
                mfaClientProps.put("OPTIONAL_AUTHS", enrollmentToken.getPartiallyEnrolledAuths());
            }
            int enrolledFactors=enrollmentToken.getMandatoryEnrolledAuths().size()+mfaClientProps.getJSONArray("OPTIONAL_AUTHS").length();
            noOfFactors = enrolledFactors<noOfFactors?enrolledFactors:noOfFactors;
        }
        // A count that dropped to 0 is raised back to 1.
        mfaClientProps.put("MFA_NO_OF_FACTORS", noOfFactors == 0 ? 1 : noOfFactors);
        mfaClientProps.put("CAPTCHA_DETAILS", pssProps.optJSONObject("CAPTCHA_DETAILS"));
        mfaClientProps.put("SEND_AUTO_GEN_PWD", pssProps.get("SEND_AUTO_GEN_PWD"));
        mfaClientProps.put("ENABLE_AUDIO_CAPTCHA", pssProps.get("ENABLE_AUDIO_CAPTCHA"));
        session.setAttribute(MFA_CLIENT_PROPS, mfaClientProps);
    }
    
}
