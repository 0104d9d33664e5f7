/*
 * Serves the self-service enrollment screens for authentication methods, keeping the user's
 * EnrollmentToken in the HTTP session under "ENROLLMENT_TOKEN" as the shared state between calls.
 * Each handler parses request parameters into a JSONObject, works through EnrollmentHandler or an
 * authenticator built by reflection from the AUTHENTICATOR_CLASS in MFAConfigurationHandler's
 * details, and writes a JSON body with setResponseText. getListViewData and editEnrollmentData
 * hand the request to doAction while the user is not enrolled and enrollable methods exist.
 * getEnabledAuths and setDisabledAuths read and write per-user bitmasks that mark methods as
 * disabled for TFA and Windows TFA. One shared instance is obtained through getInstance.
 */
package com.calvodex.adssp.client.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.adssp.client.mfa.MFAServlet;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfEnrollmentServlet
{
    private static Logger logger = Logger.getLogger(SelfEnrollmentServlet.class.getName());
    /**
     * Declared volatile so a thread that sees a non-null value in the unsynchronized check also
     * sees a fully constructed object.
     */
    private static volatile SelfEnrollmentServlet instance = null;
    
    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static SelfEnrollmentServlet getInstance()
    {
        if(instance == null)
        {
            synchronized (SelfEnrollmentServlet.class)
            {
                if(instance == null)
                {
                    instance = new SelfEnrollmentServlet();
                }
            }
        }
        return instance;
    }
    
    /**
     * Runs the enrollment flow through EnrollmentHandler.doAction, which fills responseObject;
     * getListViewData and editEnrollmentData call this directly and return, so only one body is
     * ever written per request.
     */
    public void doAction(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        HttpSession session = request.getSession(false);
        try
        {
            CommonUtil.parseRequest(request, requestObject);
            // Client capability flags let the handler adapt its output to native mobile apps and
            // to methods they cannot support.
            requestObject.put("IS_NATIVE_APP",MobileUtil.isNativeApp(request));
            requestObject.put("IS_MFA_SUPPORTED",MobileUtil.isMFASupportedApp(request));
            requestObject.put("NON_SUPPORTED_LIST",MobileUtil.getNonSupportedList(request));
            requestObject.put("SESSION",session);
            requestObject.put("REQUEST_URI",request.getRequestURI());
            
            // Without a container-authenticated user or an enrollment token already in the session
            // the request is answered with 404, so anonymous callers get no enrollment data.
            if(request.getUserPrincipal() == null && (session == null || session.getAttribute("ENROLLMENT_TOKEN") == null))
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            
            EnrollmentHandler.doAction(requestObject,responseObject);
             // Set only when the handler returns normally, so the client can tell the JSON came
             // from the enrollment flow.
             responseObject.put("IS_FROM_ENROLLMENT",true);
        }
        catch(RedirectException redirectException)
        {
            redirectException.doRedirect(request, response);
            return;
        }
        catch(ADSSPException adsspEx)
        {
            // Only the message "REDIRECT" forwards to the path stored in the session's TARGET
            // attribute; any other ADSSPException falls through and the partly filled
            // responseObject is still written.
            if(adsspEx.getMessage().equalsIgnoreCase("REDIRECT"))
            {
                request.getRequestDispatcher((String)session.getAttribute("TARGET")).forward(request, response);
                return;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // Reached on every path that did not redirect, forward or send 404.
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }
    
    /**
     * Rebuilds the session token from its stored login and policy ids, then either starts
     * enrollment or builds the list view: one entry per enrolled method with its own view data and
     * a CONFIGURED_MODE label, plus ordered lists of enrolled and optional methods.
     */
    public void getListViewData(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        HttpSession session = request.getSession(false);
        try
        {
            CommonUtil.parseRequest(request, requestObject);
            MFAServlet.getInstance().parseRequest(request,requestObject);
            // The session and its token must already exist; only the token's login id and policy
            // id are used to build the fresh one.
            EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
            
            // The flag is tested for presence before it is unboxed; TFA-skipped users get a token
            // from their own builder, everyone else the product token.
            if(session.getAttribute("IS_TFA_SKIPPED_USER") != null && (Boolean)request.getSession().getAttribute("IS_TFA_SKIPPED_USER"))
            {
                enrollmentToken =  EnrollmentHandler.getEnrollmentTokenForTFASkippedUser(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),requestObject,false);
            }
            else
            {        
                enrollmentToken =  EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),requestObject);
            }
            // Stored back at once so the doAction fallback and later requests see the refreshed
            // enrollment state.
            session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);

            // An unenrolled user with methods left to enroll is sent into the enrollment flow,
            // which writes the response itself.
            if(!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths())
            {
                doAction(request, response);         
                return;
            }
            else
            {
                // The force-enroll marker is cleared once the user reaches the list view.
                if(request.getSession().getAttribute("FORCE_ENROLL_TFA") != null)
                {
                    request.getSession().removeAttribute("FORCE_ENROLL_TFA");
                }
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
                // Enabled method ids for the policy in each of the three settings; a method's
                // membership in these lists decides its CONFIGURED_MODE label.
                List<Long> mfaDetails = (List)MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(),"SSPMFAVerificationsSettings").get("ENABLED_AUTHS");
                List<Long> tfaDetails = (List)MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(),"SSPTFAVerificationsSettings").get("ENABLED_AUTHS");
                List<Long> winTFADetails = (List)MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(),"SSPWinTFAVerificationsSettings").get("ENABLED_AUTHS");
                String tfaString = rb.getString("adssp.config.management.gina_custom.tfa_customize");
                String winTFAString = rb.getString("adssp.admin.policies.gina_install.module_windows_tfa");
                String rpUAString = rb.getString("adssp.selfservice.enrollment.configured_modes.password_ss");
                // Each enrolled method's authenticator is created through its no-argument
                // constructor and fills authData with its own list view fields.
                for(Long authId : enrollmentToken.getEnrolledAuths())
                {
                    JSONObject authData = new JSONObject();
                    JSONObject authObject = MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authId));
                    Class c = Class.forName(authObject.getString("AUTHENTICATOR_CLASS"));
                    MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface)c.newInstance();
                    authInstance.loadListViewData(requestObject,authData);
                      
                    boolean mfaEnabled = mfaDetails.contains(authId);
                    boolean tfaEnabled = tfaDetails.contains(authId);
                    boolean winTFAEnabled = winTFADetails.contains(authId);
                    
                    // The message pattern depends on how many lists contain the id: all three use
                    // the "all" pattern, any pair the "two" pattern with those two labels, a
                    // single list the "one" pattern; a method in none gets no CONFIGURED_MODE key.
                    // Example: id only in the MFA and Windows TFA lists gives the "two" pattern
                    // with rpUAString then winTFAString.
                    if(mfaEnabled && tfaEnabled && winTFAEnabled)
                    {
                        authData.put("CONFIGURED_MODE", MessageFormat.format(rb.getString("adssp.selfservice.enrollment.common.configured_modes.all"),rpUAString,tfaString,winTFAString));
                    }
                    else if(mfaEnabled && tfaEnabled)
                    {
                        authData.put("CONFIGURED_MODE", MessageFormat.format(rb.getString("adssp.selfservice.enrollment.common.configured_modes.two"),rpUAString,tfaString));
                    }
                    else if(mfaEnabled && winTFAEnabled)
                    {
                        authData.put("CONFIGURED_MODE", MessageFormat.format(rb.getString("adssp.selfservice.enrollment.common.configured_modes.two"),rpUAString,winTFAString));
                    }
                    else if(tfaEnabled && winTFAEnabled)
                    {
                        authData.put("CONFIGURED_MODE", MessageFormat.format(rb.getString("adssp.selfservice.enrollment.common.configured_modes.two"),tfaString,winTFAString));
                    }
                    else if(mfaEnabled || tfaEnabled || winTFAEnabled)
                    {
                        // Only one of the three flags can be true here, so the chain simply picks
                        // that list's label.
                        String strRef = tfaEnabled ? tfaString : (winTFAEnabled ? winTFAString : rpUAString); 
                        authData.put("CONFIGURED_MODE", MessageFormat.format(rb.getString("adssp.selfservice.enrollment.common.configured_modes.one"),strRef));
                    }
                    responseObject.put(Long.toString(authId), authData);
                }
                // The method with id AD_SQA_VERIFICATION_ID gets view data even when not enrolled,
                // provided the token has it enabled and it was not already added by the loop
                // above.
                if(enrollmentToken.getEnabledAuths().contains(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID) && !responseObject.has(Long.toString(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID)))
                {
                    Class c = Class.forName(MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID)).getString("AUTHENTICATOR_CLASS"));
                    MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface)c.newInstance();
                    JSONObject authData = new JSONObject();
                    authInstance.loadListViewData(requestObject,authData);
                    responseObject.put(Long.toString(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID), authData);
                }
                // The manage option is offered only when the policy enables at least one TFA or
                // Windows TFA method.
                responseObject.put("SHOW_MANAGE", tfaDetails.size() > 0 || winTFADetails.size() > 0 );
                // Copies keep removeAll from changing the token's own lists; optional means
                // enabled but not enrolled. Example: enabled [1,3,5] and enrolled [3] give
                // optional [1,5].
                List<Long> enrolledAuths = new ArrayList(enrollmentToken.getEnrolledAuths()),optionalAuths = new ArrayList(enrollmentToken.getEnabledAuths());
                optionalAuths.removeAll(enrolledAuths);
                responseObject.put("ENROLLED_AUTHS",EnrollmentHandler.getAuthsByDefaultPriority(enrolledAuths));
                responseObject.put("OPTIONAL_AUTHS",EnrollmentHandler.getAuthsByDefaultPriority(optionalAuths));
                responseObject.put("IS_ENROLLED",enrollmentToken.isEnrolled());
                responseObject.put("LOAD","N/A");
                responseObject.put("LOAD_LIST_VIEW",true);
                
                // For a TFA-skipped user, after the list view is built the flag is dropped and the
                // product token is stored, so the next call takes the ordinary branch.
                if(session.getAttribute("IS_TFA_SKIPPED_USER") != null)
                {
                    session.removeAttribute("IS_TFA_SKIPPED_USER");
                    session.setAttribute("ENROLLMENT_TOKEN",EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),requestObject));
                }
            }
        }
        catch(Exception e)
        {
            // Any failure answers with 500 and no JSON body.
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }
    
    /**
     * Adds, changes or removes one method's enrollment; the token is read before the try so the
     * finally block can always add the user and domain names.
     */
    public void editEnrollmentData(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        HttpSession session = request.getSession(false);
        
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
        try
        {
            CommonUtil.parseRequest(request, requestObject);
            MFAServlet.getInstance().parseRequest(request,requestObject);
            
           // Same fallback as getListViewData: unfinished enrollment goes to the enrollment flow.
           if(!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths())
           {  
               doAction(request,response);
               return;
           }
           else
           {
                // optLong yields 0 for a missing or non-numeric AUTH_ID, which fails the
                // 1..TOTAL_AUTH_COUNT range and produces "INVALID AUTH_ID".
                Long authId = requestObject.optLong("AUTH_ID");
                if(authId > 0 && authId <= MFAConfigurationHandler.TOTAL_AUTH_COUNT)
                {
                    // Short-circuit: any action other than REMOVE goes straight to the
                    // authenticator; REMOVE proceeds only when isAbleToRemove allows it, and that
                    // call may write its own status into responseObject.
                    if(!requestObject.optString("ACTION").equalsIgnoreCase("REMOVE") || EnrollmentHandler.isAbleToRemove(enrollmentToken,authId,enrollmentToken.getPolicyId(),responseObject))
                    {
                        JSONObject authObject = MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authId));
                        Class c = Class.forName(authObject.getString("AUTHENTICATOR_CLASS"));
                        MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface)c.newInstance();
                        // The authenticator reports success by throwing an ADSSPException whose
                        // message the catch below inspects.
                        authInstance.doEnrollmentAction(requestObject,responseObject);
                    }
                }
                else
                {
                    responseObject.put("eSTATUS", "INVALID AUTH_ID");
                }
           }
        }
        catch(ADSSPException adsspEx)
        {
            // Both success messages rebuild the token, update the enrollment type and store the
            // token; only REGISTRATION_SUCCESS also sends the enrolled acknowledgement, using the
            // token from before the rebuild.
            if(adsspEx.getMessage().equalsIgnoreCase("REGISTRATION_SUCCESS") || adsspEx.getMessage().equalsIgnoreCase("SUCCESS"))
            {
                if(adsspEx.getMessage().equalsIgnoreCase("REGISTRATION_SUCCESS"))
                {
                    EnrollmentHandler.sendEnrolledAcknowledgement(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName());
                }
                
                enrollmentToken =  EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),requestObject);
                EnrollmentHandler.updateEnrollmentType(enrollmentToken, true);
                session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
                responseObject.put("LOAD","N/A");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Uses the rebuilt token when the success branch replaced it, otherwise the one read
            // from the session.
            responseObject.put("DOMAIN_USER_NAME",enrollmentToken.getLoginName());
            responseObject.put("DOMAIN_NAME",enrollmentToken.getDomainName());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }
    
    /**
     * Builds ADVANCED_DETAILS: one entry per enrolled method enabled in any of the three settings,
     * with flags for which modes enable it and whether the user turned it off for TFA or Windows
     * TFA, plus policy-wide switches.
     */
    public void getEnabledAuths(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject requestObject = new JSONObject(), responseObject = new JSONObject();
        HttpSession session = request.getSession(false);
        try
        {
            EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
            CommonUtil.parseRequest(request, requestObject);
            List<Long> mfaDetails = (List)MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(),"SSPMFAVerificationsSettings").get("ENABLED_AUTHS");
            List<Long> tfaDetails = (List)MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(),"SSPTFAVerificationsSettings").get("ENABLED_AUTHS");
            List<Long> winTFADetails = (List)MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(),"SSPWinTFAVerificationsSettings").get("ENABLED_AUTHS");

            JSONArray authDetails = new JSONArray(), requiredColumns = new JSONArray();
            requiredColumns.put("DISABLED_TFA_ENROLLMENTS").put("DISABLED_WIN_TFA_ENROLLMENTS");
            // Both masks stay 0 when the user has no stored row, meaning no method is turned off.
            Long tfaDisabledAuths = 0l, winTFADisabledAuths = 0l, enrollmentType;
            
            // The user's property row is looked up by login id; only the first row is read.
            Criteria criteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), enrollmentToken.getLoginId(), QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPUserPropertyMap", criteria);
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("SSPUserPropertyMap");
                tfaDisabledAuths = (Long)row.get("DISABLED_TFA_ENROLLMENTS");
                winTFADisabledAuths = (Long)row.get("DISABLED_WIN_TFA_ENROLLMENTS");
            }

            JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
            boolean isAnyTFAEnabled = false, isAnyWinTFAEnabled = false;
            // Walks every id from 1 to TOTAL_AUTH_COUNT, so entries come out in ascending id
            // order.
            for(long authId=1;authId<=MFAConfigurationHandler.TOTAL_AUTH_COUNT;authId++)
            {
                boolean mfaEnabled = mfaDetails.contains(authId);
                boolean tfaEnabled = tfaDetails.contains(authId);
                boolean winTFAEnabled = winTFADetails.contains(authId);
                if((mfaEnabled || tfaEnabled || winTFAEnabled) && enrollmentToken.getEnrolledAuths().contains(authId))
                {
                    // authIdVsEnrollment gives the bits for this method; it counts as disabled
                    // only when all of them are set in the mask. Example: bits 4 with mask 6 gives
                    // 6&4=4, disabled; with mask 2 it gives 0, not disabled.
                    enrollmentType = EnrollmentHandler.authIdVsEnrollment[(int)authId];
                    JSONObject authDetail = new JSONObject();
                    authDetail.put("IS_TFA_ENABLED", tfaEnabled);
                    authDetail.put("DISABLE_MODE_FOR_TFA", (tfaDisabledAuths & enrollmentType) == enrollmentType);
                    // Becomes true once any TFA-enabled entry is not disabled for TFA and is never
                    // reset by later entries.
                    if(tfaEnabled && !isAnyTFAEnabled)
                    {
                        isAnyTFAEnabled = !authDetail.optBoolean("DISABLE_MODE_FOR_TFA");
                    }
                    
                    authDetail.put("IS_WIN_TFA_ENABLED", winTFAEnabled);
                    authDetail.put("DISABLE_MODE_FOR_WIN_TFA", (winTFADisabledAuths & enrollmentType) == enrollmentType);
                    if(winTFAEnabled && !isAnyWinTFAEnabled)
                    {
                        isAnyWinTFAEnabled = !authDetail.optBoolean("DISABLE_MODE_FOR_WIN_TFA");
                    }
                    
                    authDetail.put("IS_MFA_ENABLED", mfaEnabled);

                    authDetail.put("AUTHENTICATOR_DISPLAY_NAME", authenticatorDetails.getJSONObject(Long.toString(authId)).optString("AUTHENTICATOR_DISPLAY_NAME"));
                    authDetail.put("AUTHENTICATOR_ID", authId);
                    authDetails.put(authDetail);
                }
            }
            
            // When the policy has TFA methods but every listed one is disabled for TFA, the first
            // TFA-enabled entry is marked usable again, so the user always keeps one TFA method.
            if (tfaDetails.size() > 0 && !isAnyTFAEnabled)
            {
                for (int i = 0; i < authDetails.length(); i++)
                {
                    JSONObject authDetail = authDetails.getJSONObject(i);
                    if(authDetail.optBoolean("IS_TFA_ENABLED") && enrollmentToken.getEnrolledAuths().contains(authDetail.optLong("AUTHENTICATOR_ID")))
                    {
                        authDetail.put("DISABLE_MODE_FOR_TFA", false);
                        break;
                    }
                }
            }
            
            // Same rule for Windows TFA, applied independently of the TFA pass.
            if (winTFADetails.size() > 0 && !isAnyWinTFAEnabled)
            {
                for (int i = 0; i < authDetails.length(); i++)
                {
                    JSONObject authDetail = authDetails.getJSONObject(i);
                    if(authDetail.optBoolean("IS_WIN_TFA_ENABLED") && enrollmentToken.getEnrolledAuths().contains(authDetail.optLong("AUTHENTICATOR_ID")))
                    {
                        authDetail.put("DISABLE_MODE_FOR_WIN_TFA", false);
                        break;
                    }
                }
            }
            
            JSONObject advancedAuthDetails = new JSONObject();
            advancedAuthDetails.put("AUTH_DETAILS", authDetails);
            advancedAuthDetails.put("IS_TFA_ENABLED", tfaDetails.size() > 0);
            advancedAuthDetails.put("IS_WIN_TFA_ENABLED", winTFADetails.size() > 0);
            // MFA counts as enabled only when the policy allows enrollment and enables at least
            // one MFA method.
            advancedAuthDetails.put("IS_MFA_ENABLED", (PolicyHandler.isEnrollAllowed(enrollmentToken.getPolicyId()) && (mfaDetails.size() > 0)));
            responseObject.put("ADVANCED_DETAILS", advancedAuthDetails);
        }
        catch(Exception e)
        {
            // On failure nothing has been added yet, so the client receives an empty JSON object.
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }
    
    /**
     * Reads a URI-encoded JSON object holding DISABLED_TFA_AUTHS and DISABLED_WIN_TFA_AUTHS id
     * arrays, folds each into a bitmask, and saves both masks for the session's user.
     */
    public void setDisabledAuths(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject requestObject = new JSONObject(), responseObject = new JSONObject();
        HttpSession session = request.getSession(false);
        try
        {
            EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
            CommonUtil.parseRequest(request, requestObject);
            JSONObject disabledAuthDetails = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("DISABLED_AUTH_DETAILS")));
            
            JSONArray disabledTFAAuths = disabledAuthDetails.optJSONArray("DISABLED_TFA_AUTHS"), disabledWinTFAAuths = disabledAuthDetails.optJSONArray("DISABLED_WIN_TFA_AUTHS");
            // An absent array leaves its mask at 0, which is what gets passed to
            // updateDisabledModes for that mode.
            Long disabledTFAModes = 0l, disabledWinTFAModes = 0l;
            
            if(disabledTFAAuths != null)
            {
                for(int i = 0; i < disabledTFAAuths.length(); i++)
                {
                    // Non-numeric entries read as 0 and, like out-of-range ids, are skipped;
                    // duplicates OR the same bits again. Example: if ids 1 and 3 map to 1 and 4,
                    // the list [1,3,3] gives 5.
                    long authId = disabledTFAAuths.optLong(i);
                    if(authId > 0 && authId <= MFAConfigurationHandler.TOTAL_AUTH_COUNT)
                    {
                        disabledTFAModes |= EnrollmentHandler.authIdVsEnrollment[(int)authId];
                    }   
                }
            }
            
            if(disabledWinTFAAuths != null)
            {
                for(int i = 0; i < disabledWinTFAAuths.length(); i++)
                {
                    long authId = disabledWinTFAAuths.optLong(i);
                    if(authId > 0 && authId <= MFAConfigurationHandler.TOTAL_AUTH_COUNT)
                    {
                        disabledWinTFAModes |=  EnrollmentHandler.authIdVsEnrollment[(int)authId];
                    }
                }
            }
            
            // A false result is turned into an exception so it reaches the same failure status as
            // any other error.
            if(!EnrollmentHandler.updateDisabledModes(enrollmentToken.getLoginId(),disabledTFAModes,disabledWinTFAModes))
            {
                throw new Exception("No records matched");
            }
            // sSTATUS and eSTATUS carry resource keys that the client resolves into text.
            responseObject.put("sSTATUS","adssp.domain_user.enrollment.manage.success");
        }
       catch(Exception e)
       {
           e.printStackTrace();
           responseObject.put("eSTATUS","adssp.domain_user.enrollment.manage.failure");
       }
       com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }
}
