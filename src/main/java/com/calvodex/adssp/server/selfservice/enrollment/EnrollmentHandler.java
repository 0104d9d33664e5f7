/*
 * Tracks a user's enrollment in self-service verification methods, keeping one row per user and
 * authenticator in SSPEnrollmentDetails and a per-user summary row in SSPUserPropertyMap. Web
 * requests enter through doAction, which caches an EnrollmentToken in the HTTP session, advances
 * it one step per call and, once the user is enrolled, records success, sends acknowledgements and
 * redirects. getProductEnrollmentToken assembles the module list (mandatory, MFA, TFA, Windows
 * TFA) that a token is built from, and isEnrolled reuses it to answer status queries. The stored
 * enrollment type is a sum of per-authenticator values from authIdVsEnrollment, which the
 * updateEnrollmentType overloads keep up to date.
 */
package com.calvodex.adssp.server.selfservice.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.ProfileBuilder;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.reports.enrollment.EnrollUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has all the functions related to Enrollment applet. It includes functions to check the registration status, to register the registration status, and e.t.c. 
 *
 */
public class EnrollmentHandler
{
    private static Logger logger=Logger.getLogger(EnrollmentHandler.class.getName());
    /**
     * Maps an authenticator id, used as the index, to its contribution to the stored enrollment
     * type. Id 0 contributes nothing, and every other entry is a distinct power of two, so a sum
     * of distinct ids keeps one bit per authenticator and can be tested with a bitwise AND. Only
     * ids 0 to 15 have entries, and the order is not ascending: id 13 maps to 8 while id 3 maps to
     * 16.
     */
    public static Long [] authIdVsEnrollment = {0L, 2L, 4L, 16L, 32L, 64L, 128L, 256L, 512L, 1024L, 2048L, 4096L, 8192L, 8L, 16384L, 32768L};
    
    
    /**
     * This method is used to initialize Enrollment Token. 
     * This token contains the details of the AuthMode present for the Domain. 
     * 
     * @param requestObject - JSON Object containing the Session information and other details such as LoginId, DomainName and Logon Name.
     * @return - return the Enrollment details such as Current Step number, MFA Authenticator Details , TFA Authenticator Details.
     * @throws Exception 
     * 
     */
    public static EnrollmentToken computeEnrollmentToken( JSONObject requestObject ) throws Exception
    {
        // The caller must put the HttpSession under "SESSION"; the token's identity comes only
        // from session attributes, never from other request fields.
        HttpSession session = ( HttpSession ) requestObject.get("SESSION");
        // Client-supplied enrollment properties take precedence over the regular login session, so
        // a session holding both is enrolled under the LOGIN_ID and POLICY_ID from
        // ENROLLMENT_CLIENT_PROPS.
        if(session.getAttribute("ENROLLMENT_CLIENT_PROPS")!=null)
        {
            JSONObject enrollmentClientProps= (JSONObject)session.getAttribute("ENROLLMENT_CLIENT_PROPS");
            Long loginId = enrollmentClientProps.getLong("LOGIN_ID");
            Long policyId = enrollmentClientProps.getLong("POLICY_ID");
            return new EnrollmentToken(loginId,policyId, requestObject);
        }
        
        if(session.getAttribute("ADMP_SESSION_LOGIN_ID") != null)
        {
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = (Long)session.getAttribute("POLICY_ID");
            return new EnrollmentToken(loginId,policyId, requestObject);
        }
        
        // Reached when the session carries neither identity source; the caller receives a redirect
        // to the error page instead of a token.
        throw new RedirectException("/ErrorPage.do",true);
        
    }
    
    /**
     * This method is used to calculate the Enrollment Step and update the status of the user's registration.
     * 
     * @param requestObject - JSON Object containing the Session information and other details such as LoginId, DomainName and Logon Name.
     * @param responseObject - JSON Object containing the Enrollment details such as the current step, authModes and the passed.
     * @throws Exception 
     * 
     */
    public static void doAction(JSONObject requestObject ,JSONObject responseObject) throws Exception
    {
        HttpSession session = ( HttpSession ) requestObject.get("SESSION");
        // The token is created once per session and reused on later calls, so progress through the
        // enrollment steps survives between requests until the ENROLLMENT_TOKEN attribute is
        // replaced or removed.
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
        
        try
        {
            if(enrollmentToken==null)
            {
                enrollmentToken = computeEnrollmentToken( requestObject );
                session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
            }
            if(!enrollmentToken.isEnrolled())
            {
                // Advances the token by one step using the current request; the same token object
                // stays in the session, so its updated state is visible on the next call.
                enrollmentToken.doEnrollAction(requestObject, responseObject);
            }
            
            // Completion is reached either when every required module is satisfied or when the
            // policy offers nothing that can be enrolled; both cases take the success path.
            if(enrollmentToken.isEnrolled() || (!enrollmentToken.containsEnrollableAuths()))
            {
                JSONObject enrollmentStatus = new JSONObject();
                enrollmentStatus.put("STATUS", "SUCCESS");
                // ENROLLMENT_STATUS is written to the session before the redirect, so later
                // requests in the same session can see that enrollment finished.
                session.setAttribute("ENROLLMENT_STATUS", enrollmentStatus);
                if(enrollmentToken.isSupportEnrollmentAckNotification())
                {

                    sendEnrolledAcknowledgement(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName());
                }
                String pssOperation = (String)session.getAttribute("PSS_OPERATION");
                // Only a pending password reset or unlock operation, compared case-insensitively,
                // triggers a rebuild of the product enrollment token; its return value is not used
                // here.
                if(pssOperation!=null && (pssOperation.equalsIgnoreCase("RESET") || pssOperation.equalsIgnoreCase("UNLOCK")))
                {
                    getProductEnrollmentToken( enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject );
                }
                // The success path always ends by throwing a redirect to the token's response API;
                // the catch below rethrows it, and the finally block still fills the response
                // before it propagates.
                throw new RedirectException(enrollmentToken.getResponseAPI());
            }
        }
        catch(RedirectException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // Any other failure is printed and swallowed, so the caller still gets a response
            // holding whatever step data the finally block could add.
            e.printStackTrace();
        }
        finally
        {
            // The token is null only when computeEnrollmentToken threw, and then no user details
            // are added to the response.
            if(enrollmentToken != null)
            {
                // The display name is looked up again on every call and falls back to an empty
                // string when WELCOME_NAME is missing.
                responseObject.put("WELCOME_NAME", PersonalizeHandler.getUserDisplayName(enrollmentToken.getLoginId()).optString("WELCOME_NAME"));
                responseObject.put("DOMAIN_USER_NAME", enrollmentToken.getLoginName());
                responseObject.put("DOMAIN_NAME", enrollmentToken.getDomainName());
                
                responseObject.put("TOTAL_STEPS", enrollmentToken.getTotalSteps());
                responseObject.put("CURRENT_STEP", enrollmentToken.getCurrentStep());
                if(session.getAttribute("PSS_PROPS") != null)
                {
                    JSONObject pssProps = (JSONObject)session.getAttribute("PSS_PROPS");
                    // The expiry time is copied only when a PSS_PROPS object exists in the session
                    // and contains the key.
                    if(pssProps.has("SESSION_EXPIRY_TIME"))
                    {
                        responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
                    }
                }
            }
        }
    }

    
    /**
     * This method is used to check whether the user has registered for a particular AuthMode.
     * 
     * @param loginId - LoginId of the user.
     * @param verificationId - Verification Id of the AuthMode.
     * @return true - if the user has registered. false - if the user has not registered.
     * 
     */
    public static boolean checkRegistered(Long loginId, Long verificationId)
    {
        try
        {
            // Matches the single enrollment row identified by the pair of login id and
            // authenticator id.
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), loginId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentDetails",criteria);
            
            // Any existing row counts as registered, whatever its ENROLLED_TIME holds.
            if(dataObject.isEmpty())
            {
                return false;
            }
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A lookup failure reports the user as not registered rather than propagating.
            return false;
        }
    }

    
    /**
     * This method is used to register a user for a AuthMode.
     * 
     * @param loginId - LoginId of the user.
     * @param verificationId - verification ID of the AuthMode.
     * @param enrolledTime - Time of Enrollment.
     * 
     */
    public static void register(Long loginId,Long verificationId, Long enrolledTime)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), loginId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentDetails",criteria);
            // Upsert: an existing row only gets its ENROLLED_TIME refreshed, while a missing one
            // is created, so repeated calls never add a second row for the same pair.
            if(!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("SSPEnrollmentDetails");
                row.set("ENROLLED_TIME", enrolledTime);
                dataObject.updateRow(row);
            }
            else
            {
                Row row = new Row("SSPEnrollmentDetails");
                row.set("LOGIN_ID", loginId);
                row.set("AUTHENTICATOR_ID", verificationId);
                row.set("ENROLLED_TIME", enrolledTime);
                dataObject.addRow(row);
            }
            // Both branches change only the in-memory DataObject, and this single call writes the
            // added or updated row back to the database.
            CommonUtil.getPersistence().update(dataObject);
        }
        
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * This method is used to remove registration from a AuthMode.
     * 
     * @param loginId - LoginId of the user.
     * @param verificationId - verification ID of the AuthMode.
     * 
     */
    public static void removeRegistered(Long loginId, Long verificationId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), loginId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, QueryConstants.EQUAL));
        // Deletes every row matching both ids; unlike the neighbouring methods, failures propagate
        // to the caller.
        CommonUtil.getPersistence().delete(criteria);
    }
    
    /**
     * This method is used to get the enrollment type.
     * 
     * @param loginId - LoginId of the user.
     * @param policyId - policyId of the user 
     * 
     */
    public static Long getEnrollmentType(Long loginId, Long policyId)
    {
        Long enrollmentType = 0l;
        Properties dNDet;
        try 
        {
                 dNDet = ADAuthHandler.getLoginUserDetails(loginId); 
                            
              String domainName = dNDet.getProperty("LOGIN_DOMAIN_NAME");
              String loginName = dNDet.getProperty("LOGIN_NAME");
           // Checks authenticator ids 1 to 15 in turn, instantiating each configured authenticator
           // class by reflection and asking it whether this user is enrolled.
           for(int i=1; i<=15;i++){
              Class c=Class.forName(MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Integer.toString(i)).getString("AUTHENTICATOR_CLASS"));
              MultiFactAuthenticatorInterface identityHandler = (MultiFactAuthenticatorInterface) c.newInstance();             
              // Only a result equal to "TRUE", ignoring case, adds to the total.
              if( (identityHandler.isEnrolled((long)i, loginId, policyId, loginName, domainName, null)).equalsIgnoreCase("TRUE"))  
                  {
                  // Adds the value at index i-1, so with ids 1 and 3 enrolled the result is
                  // ENROLLMENT_TYPE_IDS[0] plus ENROLLMENT_TYPE_IDS[2]. If any id throws, the loop
                  // stops and the sum accumulated so far is returned.
                  enrollmentType = enrollmentType+EnrollUtil.ENROLLMENT_TYPE_IDS[i-1];
                 }
           }
        } 
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return enrollmentType;
    }
    
    /**
     * This method is used to get the enrollment type.
     * 
     * @param loginId - LoginId of the user.
     * @param columnName - Column of SSPUserPropertyMap to read.
     * 
     */
    public static Long getEnrollmentType(Long loginId,String columnName)
    {
        try
        {
            // Reads the user's single property row; the requested column is returned as stored.
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap",c);
            if(!obj.isEmpty())
            {
                Row row = obj.getFirstRow("SSPUserPropertyMap");
                return (Long)row.get(columnName);
            }
        }
        
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Zero is returned both when the user has no property row and when the lookup fails.
        return 0L;
    }
    
    /**
     * This method is used to get the enrollment type.
     * 
     * @param loginId - LoginId of the user.
     * 
     */
    public static Long getEnrollmentType(Long loginId)
    {
        return getEnrollmentType(loginId,"ENROLLMENT_TYPE");
    }
    
    /**
     * This method is used to update the enrollment type of the user.
     * 
     * @param loginId - LoginId of the user.
     * 
     */
    
    public static void updateEnrollmentType(Long loginId, Long enrollmentType, Boolean isEnrolled,boolean isModified)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap",c);
            // A new row is created only for a positive type, so a user whose type is zero and who
            // has no row gets no row at all.
            if(obj.isEmpty() && enrollmentType > 0 )
            {
                Row row = new Row("SSPUserPropertyMap");
                row.set("ENROLLED_TIME", System.currentTimeMillis());
                row.set("USER_LOGIN_ID", loginId);
                row.set("REGISTRATION_STATUS", 1);
                row.set("ENROLLMENT_TYPE", enrollmentType);
                // The partial flag is 0 only when isEnrolled is true; a null argument, as passed
                // by the single-authenticator overload, is written as partially enrolled (1).
                row.set("IS_PARTIALLY_ENROLLED", (isEnrolled !=null && isEnrolled ) ? 0 : 1);
                obj.addRow(row);
            }
            else if( enrollmentType > 0 ) 
            {
                Row row = obj.getFirstRow("SSPUserPropertyMap");
                row.set("REGISTRATION_STATUS", 1);
                row.set("ENROLLMENT_TYPE", enrollmentType);
                row.set("IS_PARTIALLY_ENROLLED", (isEnrolled !=null && isEnrolled ) ? 0 : 1);
                // MODIFIED_TIME is stamped only when the caller asks, while ENROLLED_TIME is set
                // only when the row is first created.
                if(isModified)
                {
                	row.set("MODIFIED_TIME", System.currentTimeMillis());
                }
                obj.updateRow(row);
            }
            // Written even when neither branch ran, in which case the DataObject holds no changes
            // to store.
            CommonUtil.getPersistenceLite().update(obj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * This method is used to update enrollment type.
     * 
     * @param Enrollment Token.
     * 
     */
    public static void updateEnrollmentType(EnrollmentToken enrollmentToken, boolean isModified)
    {
        try{
            Long enrollmentType = 0L;
            // Builds the type from the token's enrolled auths and then its partially enrolled
            // auths. For enrolled {1, 3} and partially enrolled {13} the sum is 2 + 16 + 8 = 26.
            for(long authId : enrollmentToken.getEnrolledAuths())
            {
                // Ids of 16 or more have no table entry and are skipped instead of failing the
                // whole update.
                if(authId < authIdVsEnrollment.length){
                    enrollmentType +=authIdVsEnrollment[(int)authId];
                }
            }
            for(long authId : enrollmentToken.getPartiallyEnrolledAuths())
            {
                if(authId < authIdVsEnrollment.length){
                    enrollmentType +=authIdVsEnrollment[(int)authId];
                }
            }
            // The token's overall enrolled state decides the partial flag written alongside the
            // type.
            updateEnrollmentType(enrollmentToken.getLoginId(), enrollmentType, enrollmentToken.isEnrolled(),isModified);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * This method is used to add a single authenticator to the enrollment type.
     * 
     * @param loginId - LoginId of the user.
     * @param authId - Authenticator Id.
     * 
     */
    public static void updateEnrollmentType(Long loginId, long authId, boolean isModified)
    {
        try
        {
            // Adds one authenticator to the type already stored for the user, which is 0 when the
            // user has no row yet.
            Long enrollmentType = getEnrollmentType(loginId);
            Long authEnrollmentType = authIdVsEnrollment[(int)authId];
            // The AND test keeps repeated calls from counting an id twice: with a stored 18 and
            // authId 2 (value 4), 18 & 4 is 0, giving 22; a second call sees 22 & 4 = 4 and keeps
            // 22. An authId outside 0 to 15 throws at the lookup above, is caught below and leaves
            // the stored type unchanged.
            if ((enrollmentType & authEnrollmentType) == 0)
                    enrollmentType += authEnrollmentType;
             updateEnrollmentType(loginId, enrollmentType, null,isModified);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Stores the user's disabled TFA and Windows TFA masks. It returns false without creating a
     * row when the user has no property row, true after writing, and failures reach the caller.
     */
    public static boolean updateDisabledModes(Long loginId,Long tfaModes, Long winTFAModes) throws Exception
    {
        try 
        {
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap",c);
            if(obj.isEmpty())
            {
                return false;
            }
            else
            {
                Row row = obj.getFirstRow("SSPUserPropertyMap");
                row.set("DISABLED_TFA_ENROLLMENTS", tfaModes);
                row.set("DISABLED_WIN_TFA_ENROLLMENTS", winTFAModes);
                obj.updateRow(row);
                CommonUtil.getPersistenceLite().update(obj);
                return true;
            }
        }
        catch(Exception e)
        {
            throw e;
        }
    }
    
    
    /**
     * This method is used to set the user enrolled.
     * 
     * @param loginId - LoginId of the user.
     * 
     */
    public static void setEnrolled(Long loginId, Long policyId)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap",c);
            // ProfileBuilder fills or changes the fetched DataObject for this login and policy,
            // and the result is then persisted here.
            ProfileBuilder.updateEnrollStatusDO(obj, loginId, policyId);
            CommonUtil.getPersistenceLite().update(obj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * This method is used to get the enrolled time.
     * 
     * @param loginId - LoginId of the user.
     * @param verificationId - Verification Id of the AuthMode.
     * 
     */
    
    public static Long getEnrolledTime(Long loginId, Long verificationId)
    {
        try{
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), loginId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, QueryConstants.EQUAL));
            // Same single-row lookup by login and authenticator id as checkRegistered.
            DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentDetails",criteria);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("SSPEnrollmentDetails");
                return (Long)row.get("ENROLLED_TIME");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Zero stands for no enrollment record or a failed lookup, and getFormattedEnrolledTime
        // shows it as not available.
        return 0L;
    }
    /**
     * This method is used to get the formatted enrolled time in string.
     * 
     * @param loginId - LoginId of the user.
     * @param enrolledTime - Enrolled time in Milliseconds.
     * 
     */
    
    public static String getFormattedEnrolledTime(Long loginId,Locale locale,Long enrolledTime)
    {
        // Without a caller locale, the default resource bundle's locale is used for both the
        // fallback text and the formatted time.
        if(locale == null){
            locale = ResourceBundleMgr.getInstance().getBundle().getLocale();
        }
        
        // Any time of zero or less, such as the 0 returned by getEnrolledTime, becomes the
        // localized "not available" text instead of a date.
        if(enrolledTime <= 0){
            return ResourceBundleMgr.getInstance().getBundle(locale).getString("adssp.reports.enrollment.status.NA"); 
        }
        else{
            // Formatting goes through the user's own time-zone settings, found by login id.
            return  TimeZoneUtil.getTimeInCustomFormat(enrolledTime, loginId, locale);
        }
    }
    
    /**
     * This method is used to check wherer ther user can remove the verification mode.
     * 
     * @param enrollmentToken.
     * @param verificationId.
     * @param policyId.
     * @param responseObject.
     * 
     */
    public static boolean isAbleToRemove(EnrollmentToken enrollmentToken, Long authId, Long policyId, JSONObject responseObject) throws Exception
    {
        // Scenario1: Mandatory auths - cannot be removed. except Mail and SMS

        // Scenario2: Auths still needed by TFA, Windows TFA or multi factor authentication cannot be removed
        
        Hashtable<String, List<Long>> enrollmentConf = MFAConfigurationHandler.getConfiguredAuthDetails(policyId);
        List<Long> enrollmentMandatoryAuths = enrollmentConf.get("MANDATORY_AUTHS");

        Hashtable<String, List<Long>> mfaConf = MFAConfigurationHandler.getAuthDetails(policyId, "SSPMFAVerificationsSettings");
        List<Long> mfaOptional = mfaConf.get("ENABLED_AUTHS");
        // Reads the number of factors MFA requires, taking 1 when the setting is absent.
        int noOfFactors = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("MFA_NO_OF_FACTORS"),"SSPSecurity").optInt("MFA_NO_OF_FACTORS", 1);
        if(noOfFactors == 0){
            noOfFactors = 1;  // a stored value of zero is treated as a single factor
        }
        
        Hashtable<String, List<Long>> tfaConf = MFAConfigurationHandler.getAuthDetails(policyId, "SSPTFAVerificationsSettings");
        List<Long> tfaOptional = tfaConf.get("ENABLED_AUTHS");
        // Whether the auth is configured for TFA is recorded before the user's disabled auths are
        // dropped, so the zero-count rule below still applies to an auth the user has disabled.
        boolean isAuthConfiguredTFA = tfaOptional.contains(authId);
        // Removes from the list the auths this user has disabled for TFA, so only auths the user
        // can still use are counted below.
        tfaOptional.removeAll(MFAConfigurationHandler.getUserDisabledAuths(enrollmentToken.getLoginId(), "DISABLED_TFA_ENROLLMENTS"));

        Hashtable<String, List<Long>> winTfaConf = MFAConfigurationHandler.getAuthDetails(policyId, "SSPWinTFAVerificationsSettings");
        List<Long> winTfaOptional = winTfaConf.get("ENABLED_AUTHS");
        boolean isAuthConfiguredWinTFA = winTfaOptional.contains(authId);
        winTfaOptional.removeAll(MFAConfigurationHandler.getUserDisabledAuths(enrollmentToken.getLoginId(), "DISABLED_WIN_TFA_ENROLLMENTS"));
        
        int tfaEnrollCount = 0;
        int mfaEnrollCount = 0;
        int winTFAEnrollCount = 0;
        
        // Counts how many auths of each module the user has already enrolled; these counts decide
        // whether removing one more would leave a module unsatisfied.
        for(Long tfaAuth : tfaOptional)
        {
            if(enrollmentToken.getEnrolledAuths().contains(tfaAuth)){
                tfaEnrollCount++;
            }
        }
        
        for(Long tfaAuth : winTfaOptional)
        {
            if(enrollmentToken.getEnrolledAuths().contains(tfaAuth)){
                winTFAEnrollCount++;
            }
        }
        
        for(Long mfaAuth : mfaOptional)
        {
            if(enrollmentToken.getEnrolledAuths().contains(mfaAuth)){
                mfaEnrollCount++;
            }
        }
        
        // Mail and SMS decide their own removability
        if(authId.equals(MFAConfigurationHandler.MAIL_VERIFICATION_ID) && VCMailAuthenticator.isAbleToRemove(enrollmentToken))
        {
            return true;
        }
        
        if(authId.equals(MFAConfigurationHandler.SMS_VERIFICATION_ID) && VCMobileAuthenticator.isAbleToRemove(enrollmentToken) )
        {
            return true;
        }
        
       // Mandatory auths cannot be removed; the eSTATUS key tells the caller which message to
       // show.
       if(enrollmentMandatoryAuths.contains(authId))
       {
           responseObject.put("eSTATUS", "adssp.domain_user.enrollment.authenticators.remove_forced");
           return false;
       }
       // Block removal when the auth is still needed to satisfy a module's enrolled factor count
       if (tfaOptional.contains(authId)  && tfaEnrollCount == 1 || (isAuthConfiguredTFA && tfaEnrollCount==0) 
    		   || (isAuthConfiguredWinTFA && winTFAEnrollCount==0)
    		   || (mfaOptional.contains(authId) && mfaEnrollCount<=noOfFactors)
    		   || (winTfaOptional.contains(authId) && winTFAEnrollCount == 1))
       {
           responseObject.put("eSTATUS", "adssp.domain_user.enrollment.authenticators.remove_used");
           return false;
       }
        return true;
    }

    public static EnrollmentToken getEnrollmentTokenForTFASkippedUser( Long loginId, Long policyId, JSONObject requestObject, boolean isMobile ) throws Exception
    {
        // The token built here has at most one module: TFA with a single required factor, and none
        // at all when the policy enables no TFA auths.
        JSONArray enrollmentModules = new JSONArray();

        JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "SSPTFAVerificationsSettings", true);
        if(tfaAuthDetails.length() > 0)
        {
                enrollmentModules.put(new JSONObject().put("AUTH_DETAILS",tfaAuthDetails).put("NO_OF_FACTORS", 1).put("MODULE_TABLE", "SSPTFAVerificationsSettings"));
        }
        // These keys are written into the caller's request object and remain there after the token
        // is built.
        requestObject.put("ENROLL_MODULES", enrollmentModules);
        requestObject.put("RESPONSE_API", "/ServletAPI/selfservice/getListViewData");
        // Security questions are excluded from this enrollment flow.
        requestObject.put("UNSUPPORTED_ENROLL_METHODS", new JSONArray().put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID));
        return new EnrollmentToken(loginId, policyId, requestObject);
    }

    /**
     * Builds the product enrollment token for the user, looking up the login name and domain from the login id.
     */
    public static EnrollmentToken getProductEnrollmentToken( Long loginId, Long policyId, JSONObject requestObject ) throws Exception
    {
        // Resolves the login name and domain from the login id so that callers holding only ids
        // can build the full token.
        Properties dNDet = ADAuthHandler.getLoginUserDetails(loginId);
        String domainName = dNDet.getProperty("LOGIN_DOMAIN_NAME");
        String logonUserName = dNDet.getProperty("LOGIN_NAME");

        return getProductEnrollmentToken(loginId, logonUserName, domainName, policyId, requestObject);
    }

    public static EnrollmentToken getProductEnrollmentToken( Long loginId, String logonUserName, String domainName, Long policyId, JSONObject requestObject ) throws Exception
    {
        int noOfFactors = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("MFA_NO_OF_FACTORS"),"SSPSecurity").optInt("MFA_NO_OF_FACTORS", 1);

        JSONArray enrollmentModules = new JSONArray();

        Hashtable<String,List<Long>> enrollmentAuths = MFAConfigurationHandler.getConfiguredAuthDetails(policyId);
        List<Long> mandatoryAuths = enrollmentAuths.get("MANDATORY_AUTHS");
        // Mandatory auths form their own module, which needs every one of them: its factor count
        // equals the number of mandatory auths.
        if(mandatoryAuths.size() > 0)
        {
            JSONArray enrollmentAuthDetails = new JSONArray();
            for (Long authId : mandatoryAuths)
            {
                enrollmentAuthDetails.put( new JSONObject().put("AUTHENTICATOR_ID", authId).put("IS_ENABLED", true).put("IS_MANDATORY", true));
            }
            enrollmentModules.put(new JSONObject().put("NO_OF_FACTORS", mandatoryAuths.size()).put("AUTH_DETAILS", enrollmentAuthDetails).put("MODULE_TABLE", "SSPEnrollmentSettings"));
        }
        // The MFA module is added only when the policy allows enrollment, and a stored factor
        // count of zero is raised to one.
        if ( PolicyHandler.isEnrollAllowed(policyId) )
        {
            JSONArray mfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject,true, "SSPMFAVerificationsSettings",true);
            enrollmentModules.put(new JSONObject().put("NO_OF_FACTORS", ((noOfFactors == 0) ? 1 : noOfFactors)).put("AUTH_DETAILS", mfaAuthDetails).put("MODULE_TABLE", "SSPMFAVerificationsSettings"));
        }
        JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject,true, "SSPTFAVerificationsSettings",true);
        JSONArray winTFAAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject,true, "SSPWinTFAVerificationsSettings",true);
        if(tfaAuthDetails.length() > 0)
        {
            enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", tfaAuthDetails).put("NO_OF_FACTORS", 1).put("MODULE_TABLE", "SSPTFAVerificationsSettings"));
        }
        // Windows TFA is offered only when the server has SSL enabled, even if the policy enables
        // Windows TFA auths.
        if(winTFAAuthDetails.length() >0  && ADSSPPersUtil.checkSSLEnabled() )
        {
            enrollmentModules.put( new JSONObject().put("AUTH_DETAILS", winTFAAuthDetails).put("NO_OF_FACTORS", 1).put("MODULE_TABLE", "SSPWinTFAVerificationsSettings"));
        }

        requestObject.put("ENROLL_MODULES", enrollmentModules);
        requestObject.put("RESPONSE_API", "/ServletAPI/selfservice/getListViewData");
        JSONArray UNSUPPORTED_ENROLL_METHODS = new JSONArray();
        UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID);
        // For native app clients that fail the MobileUtil feature check, YubiKey and Microsoft
        // authenticator enrollment are excluded as well as security questions.
        if(requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject,Long.valueOf(145L),Long.valueOf(141L))) {
              UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID);
              UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
          }
        requestObject.put("UNSUPPORTED_ENROLL_METHODS", UNSUPPORTED_ENROLL_METHODS );
        // The flag is set only for the constructor call and removed afterwards, so it does not
        // stay in the caller's request object; the modules, response API and unsupported list
        // written above do stay.
        requestObject.put("UPDATE_ENROLLMENT_TYPE", true);
        EnrollmentToken productEnrollmentToken = new EnrollmentToken(loginId, policyId, logonUserName, domainName, requestObject);
        requestObject.remove("UPDATE_ENROLLMENT_TYPE");
        return productEnrollmentToken;
    }

    public static boolean isEnrollmentEnabled(Long policyId,Long loginId)
    {
        String resetPwd = "false";
        String unlockPwd =  "false";
        // Index 1 of the permission list is read as the reset permission and index 2 as unlock,
        // each stored as the string "true" or "false"; both default to "false" when no permissions
        // exist.
        ArrayList permit  = PolicyHandler.getUserPermissionsfromPId(policyId,loginId);
        // The TFA and Windows TFA checks pass an empty request object, so they depend only on the
        // policy.
        boolean isTFAEnabled = MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "SSPTFAVerificationsSettings", true).length() > 0;
        boolean isWinTFAEnabled = MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "SSPWinTFAVerificationsSettings", true).length() > 0;

        if(permit !=null && !permit.isEmpty())
        {
            resetPwd = (String)permit.get(1);
            unlockPwd = (String)permit.get(2);
        }
        
        // Enrollment applies if the user may reset or unlock, or if either TFA module has any
        // enabled auth.
        return resetPwd.equalsIgnoreCase("true") || unlockPwd.equalsIgnoreCase("true") || isTFAEnabled || isWinTFAEnabled;
    }

    public static boolean isEnrolled(String sAMAccountName,String domainName)
    {
        Long loginId=null;
        try
        {
            // Finds the login id for an account name and domain; the first matching AaaLogin row
            // wins.
            Criteria crit  = new Criteria(Column.getColumn("AaaLogin", "NAME"),sAMAccountName, QueryConstants.EQUAL,false);
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName, QueryConstants.EQUAL,false));
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",crit);
            if(!dataObject.isEmpty())
            {
                Row row=dataObject.getFirstRow("AaaLogin");
                if(row != null)
                {
                    loginId = (Long) row.get("LOGIN_ID");
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // The looked-up id, null when no row matched, is passed on with an empty request object,
        // so the policy is resolved from the permissions rather than a session.
        return isEnrolled(loginId, new JSONObject());
    }

    public static boolean isEnrolled(Long loginId, JSONObject requestObject)
    {
        boolean isEnrolled = false;
        try
        {
            Long policyId = null;
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            // Without user details the result stays false.
            if(!domainDetails.isEmpty()){
                String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
                String logonName  = domainDetails.getProperty("LOGIN_NAME");

                // A policy id already stored in the session is preferred over resolving it again
                // from the user's permissions.
                if(requestObject != null)
                {
                    HttpSession session = (HttpSession)requestObject.opt("SESSION");
                    if(session != null)
                    {
                        policyId = (Long) session.getAttribute("POLICY_ID");
                    }
                }

                if(policyId == null)
                {
                    Hashtable policyHash = PolicyHandler.checkPermission(domainName, logonName);
                    policyId = (Long)policyHash.get("policyId");
                }
                // Builds the full product token only to read its enrolled state; this also writes
                // the module keys into requestObject.
                EnrollmentToken productEnrollmentToken = getProductEnrollmentToken( loginId, policyId, requestObject);
                isEnrolled = productEnrollmentToken.isEnrolled();
            }
        }
        catch(Exception e)
        {
            // Any failure, including a user that cannot be resolved, reports the user as not
            // enrolled.
            e.printStackTrace();
        }
        return isEnrolled;
    }

    public static void sendEnrolledAcknowledgement(JSONObject request, Long policyId, String domainName, String logonName)
    {
        try
        {
            // One Hashtable feeds both the user and the admin notifications; the admin entries are
            // added after the user notification is sent, so only the admin mail sees them.
            Hashtable keyPairValue = new Hashtable();
            keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, null));
            String ipAddress = request.optString("IP_ADDRESS");
            JSONObject result = CommonUtil.getHostDetails(request, ipAddress);
            keyPairValue.put("hostName", result.get("host"));
            keyPairValue.put("ipAddress", result.get("ip"));
            keyPairValue.put("accessURL" , AccessURLHandler.getAccessURL());
            ArrayList nIds = new ArrayList();
            nIds.add(new Long(AdvancedPolicyHandler.ENROLLMENT_MAIL_NOTIFICATION_ID));
            nIds.add(new Long(AdvancedPolicyHandler.ENROLLMENT_SMS_NOTIFICATION_ID));
            nIds.add(new Long(AdvancedPolicyHandler.ENROLLMENT_PUSH_NOTIFICATION_ID));
            // For a native app request carrying a device id, that device is marked exempt from the
            // push notification.
            if(request.optBoolean("IS_NATIVE_APP") && request.has("DEVICE_ID"))
            {
                keyPairValue.put("EXEMPTED_DEVICE",request.optString("DEVICE_ID"));
            }
            // Sends the user's mail, SMS and push enrollment notifications for the three ids
            // listed above.
            PolicyNotifications.sendNotification(domainName, logonName, policyId, nIds, keyPairValue);
            ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
            keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.enrollment_admin"));
            keyPairValue.put("action", adminRb.getString("adssp.admin.policies.policy_config.apc_enrollment"));
            // The date-time is computed again with a different second argument before the audit
            // record and admin mail.
            keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, Long.valueOf(1)));
            JSONObject jsonLog = AuditAPI.getInstance().setAuditProps(logonName,domainName, System.currentTimeMillis(),"adssp.admin.policies.policy_config.apc_enrollment",result.optString("ip"),result.optString("host"),"","adssp.common.text.success");
            logger.log(Level.INFO, "calling logForwarder : " + jsonLog.toString());
            // The audit record is forwarded to the log forwarder before the admin mail is sent,
            // and any failure in this method is printed and swallowed.
            LogForwarderAPI.getInstance().sendMessage(jsonLog);
            PolicyNotifications.sendMailToAdmin(domainName, logonName, policyId, keyPairValue);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * This method is used to sort input auth list based on default priority
     * 
     * @param authsToBeSorted List<Long>
     * @return List<Long> after sorting input list based on priority
     */    
    public static List<Long> getAuthsByDefaultPriority(List<Long> authsToBeSorted)
    {
        try
        {
            List<Long> sortedAuthList = new ArrayList<Long>();
            // Each auth is put in the slot matching its PRIORITY, so with fifteen slots only
            // priorities 1 to 15 fit. For auths [5, 2] with priorities 3 and 1, slots 2 and 0 are
            // filled and the result is [2, 5].
            Long[] sortedAuths = new Long[15];
            JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
            for (Long authId: authsToBeSorted)
            {
                JSONObject authDetails = authenticatorDetails.optJSONObject(authId.toString());
                long priority = authDetails.optLong("PRIORITY");
                // Two auths with the same priority share a slot, and the later one replaces the
                // earlier, which is then missing from the result.
                sortedAuths[(int)priority - 1] = authId;
            }
            
            for (Long sortedAuth : sortedAuths)
            {
                // Empty slots are skipped, so the result holds only the placed auths, in ascending
                // priority.
                if (sortedAuth != null)
                {
                    sortedAuthList.add(sortedAuth);
                }
            }
            return sortedAuthList; 
        }
        catch(Exception e)
        {
            // A missing priority (read as 0, giving slot -1), a priority above 15 or an auth id
            // with no details ends here, and the input list is returned unsorted.
            logger.log(Level.INFO, "Exception while sorting auths. So, returning parameter itself");
            return authsToBeSorted;
        }
    }

}
