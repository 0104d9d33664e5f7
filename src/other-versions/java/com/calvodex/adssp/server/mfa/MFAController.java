/*
 * Runs a multi-factor verification session kept in the HttpSession. doPrevalidationChecks builds
 * MFA_PROPS once per session, holding a priority-ordered list of AuthFactorToken entries.
 * doAuthenticate then works on the head of that list: a mandatory head runs directly, while
 * optional heads with the same priority are offered as one choice through doChooseVerify.
 * Authenticators report their outcome by throwing ADSSPException with a message such as
 * VERIFICATION_SUCCESS, SECURE_LINK or CHOOSE_VERIFY; on success removeAuthToken drops the handled
 * tokens and doAuthenticate recurses. The outcome is written to MFA_CLIENT_PROPS through
 * setMFAClientResponse, and the user is redirected to REDIRECT_TO or ERROR_API.
 */
package com.calvodex.adssp.server.mfa;

import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.authenticators.SAMLAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAController 
{
	/**
	 * Used by constructFactorAuthToken to log each token list it builds.
	 */
	private static Logger logger = Logger.getLogger(MFAController.class.getName());


	/**
	 * This method will invoke the authenticators to perform authentication
	 * @param requestObject: authentication request object
	 * @param responseObject: authentication response object
	 */
	public static void doAuthenticate(JSONObject requestObject,JSONObject responseObject) throws Exception
	{	
		// The request object carries the HttpSession under "SESSION"; every method here reads
		// MFA_PROPS and MFA_CLIENT_PROPS through it.
		HttpSession session =(HttpSession) requestObject.get("SESSION");
		// Must run before MFA_PROPS is read below, because it creates the props on the first call;
		// it may also end the request with a RedirectException when the user is blocked.
		doPrevalidationChecks(requestObject, responseObject);
		JSONObject mfaProps=(JSONObject) (session.getAttribute("MFA_PROPS"));
		JSONArray authTokenList=(JSONArray) mfaProps.getJSONArray("AUTH_FACTOR_TOKEN");
		// Remaining factor count; the catch block decrements it on each success and writes it back
		// to mfaProps.
		int noOfFactors=mfaProps.optInt("MFA_NO_OF_FACTORS");
		// Declared outside the try so the catch block can tell how many options were offered.
		ArrayList<Long> optionAuthIds=new ArrayList<Long>();
		try{
			if(authTokenList.length()>0)
			{
				AuthFactorToken currAuthToken= (AuthFactorToken) authTokenList.get(0);
				// Optional tokens are grouped by priority: the head plus the following tokens with
				// the same priority form one choice set. For example, with [mail p2, sms p2, saml
				// p3], mail and sms are collected and the loop stops at saml.
				if(!currAuthToken.isMandatory)
				{
					optionAuthIds.add(currAuthToken.authenticatorId);
					int index=0;
					// Pre-increment starts at index 1 because the head is already added; the early
					// break relies on tokens being stored in priority order.
					while(++index<authTokenList.length())
					{
						 AuthFactorToken authToken=(AuthFactorToken) authTokenList.get(index);
						 if(currAuthToken.priority==authToken.priority)
							 optionAuthIds.add(authToken.authenticatorId);
						 else break;
					}
					if(optionAuthIds.size()>0)
					{
						// Either picks the option automatically, records a valid user pick, or
						// fills the response with the choice page and the option details.
						doChooseVerify(mfaProps, requestObject, responseObject, optionAuthIds); 
						// Proceeds only when the chosen id belongs to the current group; otherwise
						// the choice is cleared so the choice page is shown again.
						if(mfaProps.has("CHOSEN_AUTH_ID") && optionAuthIds.contains(mfaProps.getLong("CHOSEN_AUTH_ID")))
						{
							Long verId=mfaProps.optLong("CHOSEN_AUTH_ID");
							// Finds the token for the chosen id; CURR_AUTH_ID in the request tells
							// the authenticator which factor is active.
							for(int i=0;i<authTokenList.length();i++)
							{
								AuthFactorToken authFactorToken = (AuthFactorToken) authTokenList.get(i);
								if(authFactorToken.authenticatorId!=verId)
									continue;
								requestObject.put("CURR_AUTH_ID",authFactorToken.authenticatorId);								
								responseObject.put("AUTHENTICATOR_NAME",authFactorToken.authName);
								// An authenticator returns normally when it has rendered its page
								// and awaits input, and throws ADSSPException to report an outcome
								// handled in the catch block.
								authFactorToken.toAuthenticator().doAuthenticate(requestObject, responseObject);
								break;
							}
						}
						else		// to show the choose verify again in case of invalid captcha or verifying chosen auth id									
							mfaProps.remove("CHOSEN_AUTH_ID");
					}
				}
				else
				{
					// A mandatory head is run at once, with no choice page.
					requestObject.put("CURR_AUTH_ID",currAuthToken.authenticatorId);
					responseObject.put("AUTHENTICATOR_NAME",currAuthToken.authName);
					currAuthToken.toAuthenticator().doAuthenticate(requestObject, responseObject);
				}
			}
			else
			{
				// No tokens left means every factor passed. SUCCESS is recorded, then the flow
				// redirects by exception when IS_REDIRECT is false, or returns the target in
				// REPLACE_LOCATION otherwise.
				setMFAClientResponse("MFA_STATUS","SUCCESS","SUCCESS",requestObject,false);
				if(!mfaProps.optBoolean("IS_REDIRECT"))
					throw new RedirectException(mfaProps.getString("REDIRECT_TO"),mfaProps.optBoolean("IS_REDIRECT"));
				responseObject.put("REPLACE_LOCATION",mfaProps.getString("REDIRECT_TO"));
				responseObject.put("LOAD", "VERIFICATION_SUCCESS");
			}
		}
		catch(ADSSPException e)
		{
			// Both messages mean the current factor passed; SECURE_LINK also mails a link and ends
			// the request.
			if(e.getMessage().equals("VERIFICATION_SUCCESS") || e.getMessage().equals("SECURE_LINK"))		
			{
				// The head is still the token just handled, since the list has not changed yet.
				AuthFactorToken currAuthToken= (AuthFactorToken) authTokenList.get(0);
				noOfFactors-=1;
				mfaProps.put("MFA_NO_OF_FACTORS",noOfFactors);
				if(mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR"))
					mfaProps.put("VERIFIED_AUTH", currAuthToken.isMandatory ? currAuthToken.authenticatorId : mfaProps.optLong("CHOSEN_AUTH_ID"));
				// Removes by the head id when mandatory, or by the chosen id when optional. Every
				// token with the head's priority is dropped too, so the rest of an optional group
				// goes with it.
				mfaProps.put("AUTH_FACTOR_TOKEN",removeAuthToken(mfaProps, currAuthToken.isMandatory ? currAuthToken.authenticatorId : mfaProps.optLong("CHOSEN_AUTH_ID",0L), currAuthToken.priority));
				// Clears the choice state so the next group starts with a fresh choice.
				mfaProps.remove("CHOOSE_VERIFICATION");
				mfaProps.remove("CHOSEN_AUTH_ID");
				mfaProps.remove("CURR_AUTH_ID");
				// Trust is recorded only when the trust option was shown and ticked;
				// setMFAClientResponse copies it to the client props on SUCCESS.
				if(mfaProps.optBoolean("SHOW_TFA") && requestObject.optBoolean("TFA_TRUST")) 
				{
					mfaProps.put("TRUST",true);
				}
				if(e.getMessage().equals("SECURE_LINK"))		//mail secure link
				{
					// Sends the mail link, then redirects to REDIRECT_TO instead of moving on to
					// the next factor.
					VCMailAuthenticator.sendSecureLink(requestObject);
					throw new RedirectException(mfaProps.getString("REDIRECT_TO"));
				}
				// Clears the per-factor request fields, then recurses on the shortened list. Each
				// pass removes the head, so an empty list ends in the success branch.
				MFAUtil.clearRequestObject(requestObject);
				doAuthenticate(requestObject, responseObject);
			}
			else if(e.getMessage().equals("CHOOSE_VERIFY") && optionAuthIds.size()>1)		//choose verify failed due to invalid authenticator id or captcha
			{
				requestObject.remove("CURR_AUTH_ID");
				requestObject.remove("CHOSEN_AUTH_ID");
				mfaProps.remove("CURR_AUTH_ID");
				mfaProps.remove("CHOOSE_VERIFICATION");
				doChooseVerify(mfaProps, requestObject, responseObject, optionAuthIds);
			}
			else
			{
				String eMessage = e.getMessage();
				if(eMessage.equals("CHOOSE_VERIFY"))
					eMessage = responseObject.optString("eSTATUS");
				setMFAClientResponse("MFA_STATUS","FAILURE",eMessage,requestObject,false);
				// A system MFA session gets ERROR_API as the location with LOAD set to N/A, rather
				// than a thrown redirect.
				if(session.getAttribute("SYSTEM_MFA_KEY")!=null)
				{
					responseObject.put("LOAD","N/A");
					responseObject.put("REPLACE_LOCATION",mfaProps.getString("ERROR_API"));
				}
				else
				{
					if(!mfaProps.optBoolean("IS_REDIRECT"))
						throw new RedirectException(mfaProps.getString("ERROR_API"),mfaProps.optBoolean("IS_REDIRECT"));
					responseObject.put("REPLACE_LOCATION",mfaProps.getString("ERROR_API"));
					responseObject.put("LOAD", "VERIFICATION_SUCCESS");
				}
			}
		}
		finally
		{
			// The finally block runs on success, failure and escaping redirects alike, so the
			// response gets these display fields in every case.
			if(MFAUtil.hasSystemMFASession(session))
			{
				responseObject.put("IS_SYSTEM_MFA",true);
				responseObject.put("SYSTEM_MFA_EXPIRE_TIME",session.getMaxInactiveInterval());
				responseObject.put("SYSTEM_MFA_TYPE",MFAUtil.getSystemMFATypeFromSession(session));
			}
			responseObject.put("DOMAIN_USER_NAME",mfaProps.optString("DOMAIN_USER_NAME"));
			responseObject.put("DOMAIN_NAME",mfaProps.optString("DOMAIN_NAME"));
			responseObject.put("ENABLE_AUDIO_CAPTCHA",mfaProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
			responseObject.put("LOGIN_ID",mfaProps.optLong("LOGIN_ID"));
			if(mfaProps != null)
			{
				if(mfaProps.optString("OPERATION")!=null)
					responseObject.put("OPERATION", mfaProps.optString("OPERATION").toLowerCase());
				if(mfaProps.has("SESSION_EXPIRY_TIME"))
					responseObject.put("SESSION_EXPIRY_TIME",mfaProps.optString("SESSION_EXPIRY_TIME"));
					if(mfaProps.optBoolean("IS_FROM_TFA"))
					{
						responseObject.put("IS_TFA",true);
						if(mfaProps.optBoolean("SHOW_TFA"))
						{
							// The session attribute marks that the trust default has already been
							// seeded. Later passes take the request's checkbox when present and
							// otherwise keep the stored value; the first pass seeds it from the
							// policy default.
							if(session.getAttribute("TFA_TRUST_CHECKED") != null)  
							{
								boolean tfaCheck=requestObject.has("TFA_TRUST") ? requestObject.optBoolean("TFA_TRUST") : mfaProps.optBoolean("TFA_TRUST_CHECKED");
								mfaProps.put("TFA_TRUST_CHECKED", tfaCheck);
							}
							else
								session.setAttribute("TFA_TRUST_CHECKED",mfaProps.optBoolean("TFA_TRUST_CHECKED"));
							responseObject.put("SHOW_TFA",true);
							responseObject.put("TFA_COOKIE_VALIDITY",mfaProps.optString("TFA_COOKIE_VALIDITY"));
							responseObject.put("TFA_TRUST",mfaProps.optBoolean("TFA_TRUST_CHECKED"));						
						}
					}
					responseObject.put("FLAT_UI_THEME",mfaProps.optString("FLAT_UI_THEME"));
					responseObject.put("WELCOME_NAME",mfaProps.optString("WELCOME_NAME"));
			}
		} 
		// Runs the block check again, but only when no exception has left the method.
		doPostValidationChecks(requestObject, responseObject);
	}
	
	/**
	 * This method creates choose verify,load the authenticators that method details can be accessed 
	 * @param mfaProps :current authentication props being processed
	 * @param requestObject: authentication request object
	 * @param responseObject: authentication response object
	 * @param optionAuthIds:List of authenticator Ids to choose from
	 */
	public static void doChooseVerify(JSONObject mfaProps,JSONObject requestObject,JSONObject responseObject,ArrayList optionAuthIds) throws Exception
	{
		// Once a pick has been accepted for this group, nothing more is done until the catch block
		// clears CHOOSE_VERIFICATION.
		if(mfaProps.optBoolean("CHOOSE_VERIFICATION"))
			return;
		// When the option count equals the remaining factor count, the first option is taken
		// without asking; for example, one factor left and one option means that option is chosen.
		if(optionAuthIds.size()==mfaProps.getInt("MFA_NO_OF_FACTORS"))
			mfaProps.put("CHOSEN_AUTH_ID",optionAuthIds.get(0));
		else
		{
			// A pick counts only if it belongs to this group and the captcha passes; the captcha
			// is skipped when HIDE_CAPTCHA_CH is "1".
			if(requestObject.has("CHOSEN_AUTH_ID") && optionAuthIds.contains(requestObject.getLong("CHOSEN_AUTH_ID")))
			{
				if(mfaProps.optString("HIDE_CAPTCHA_CH").equals("1") || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
				{
					mfaProps.put("CHOSEN_AUTH_ID", requestObject.getLong("CHOSEN_AUTH_ID"));
					mfaProps.put("CHOOSE_VERIFICATION",true);
					return;
				}
				else
				{
					// On a failed captcha the pick is cleared and the captcha flag is returned;
					// the option list below is still built so the page can render again.
					mfaProps.remove("CHOSEN_AUTH_ID");
					responseObject.put("CAPTCHA",!mfaProps.optString("HIDE_CAPTCHA_CH").equals("1"));
				}
			}
			else
			{
				// With no valid pick, the choice page is loaded along with the option list.
				mfaProps.remove("CHOSEN_AUTH_ID");
				responseObject.put("LOAD","authenticators/choose-authenticator");
				responseObject.put("CAPTCHA",!mfaProps.optString("HIDE_CAPTCHA_CH").equals("1"));
			}
			JSONArray authParams=new JSONArray();
			HttpSession session=(HttpSession) requestObject.opt("SESSION");
			EnrollmentToken enrollmentToken=(EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
			// Builds one entry per option with its display name and id. On a mobile forward it
			// adds the user's mail addresses, mobile numbers or IdP name for the matching method,
			// looked up from the enrollment token.
			for(long verId:(ArrayList<Long>)optionAuthIds)
			{
				JSONObject authDetail=new JSONObject();
				// Details are keyed by the id as a string; an unknown id makes getJSONObject throw
				// JSONException.
				authDetail.put("AUTH_DISPLAY_NAME",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verId)).getString("AUTHENTICATOR_DISPLAY_NAME"));
				authDetail.put("AUTH_ID", verId);
				if(CommonUtil.isMobileForward(requestObject.optString("REQUEST_URI"),session,requestObject.optBoolean("IS_MOBILE")))
				{			
					JSONObject detList=new JSONObject();
					if(verId==MFAConfigurationHandler.MAIL_VERIFICATION_ID)
					{
						new VCMailAuthenticator().getMailAddresses(enrollmentToken.getLoginId(),enrollmentToken.getDomainName(),enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(),requestObject,detList);
						authDetail.put("MAIL_ADDRESSES",detList.getJSONArray("MAIL_ADDRESSES"));
					}
					else if(verId==MFAConfigurationHandler.SMS_VERIFICATION_ID)
					{
						new VCMobileAuthenticator().getMobileNumbers(enrollmentToken.getLoginId(),enrollmentToken.getDomainName(),enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(),requestObject,detList);
						authDetail.put("MOBILE_NUMBERS",detList.getJSONArray("MOBILE_NUMBERS"));
					}
					else if(verId==MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID)
					{
						authDetail.put("IDP_AUTH_NAME",new SAMLAuthenticator().getConfiguredIDPName(enrollmentToken.getPolicyId()));
					}
				}
				authParams.put(authDetail);
			}
			responseObject.put("AUTH_DETAILS",authParams);
		} 
	}
	
	/**
	 * This method removes processed authToken(auth Id or priority) from authToken Array
	 * @param mfaProps :current authentication props being processed
	 * @param verificationId: Id of Verfication authenticator to be removed
	 * @param priority: priority of Mulit authenticator to be removed
	 * @return authTokenList with removed authToken
	 */
	public static JSONArray removeAuthToken(JSONObject mfaProps,Long verificationId,int priority) throws Exception
	{
		// A missing or empty list yields an empty array.
		JSONArray authTokenList=mfaProps.optJSONArray("AUTH_FACTOR_TOKEN");
		JSONArray newTokenList=new JSONArray();
		if(authTokenList != null && authTokenList.length() > 0)
		{	
			for(int i=0;i<authTokenList.length();i++)
			{
				AuthFactorToken authFactorToken = (AuthFactorToken) authTokenList.get(i);
				// Keeps only tokens that differ in both priority and id. Example: [A p1, B p2, C
				// p2, B p3, C p3] with B at priority 2 leaves [A p1, C p3].
				if(authFactorToken.priority!=priority && authFactorToken.authenticatorId!=verificationId  )
					newTokenList.put(authFactorToken);
			}
		}
		return newTokenList;	
	}
	/**
	 * This method prepares the requested authentication process properties and stores in session
	 * @param requestObject: authentication request object
	 * @param responseObject: authentication response object
	 */
	public static void doPrevalidationChecks(JSONObject requestObject,JSONObject responseObject) throws Exception
	{		
		HttpSession session =(HttpSession) requestObject.get("SESSION");
		JSONObject mfaProps=(JSONObject) (session.getAttribute("MFA_PROPS"));
		// Props are rebuilt only when absent, empty or missing the token list; otherwise the
		// session state is reused.
		if(mfaProps==null || mfaProps.length()==0 || !mfaProps.has("AUTH_FACTOR_TOKEN"))
		{
			mfaProps= new JSONObject();
			JSONObject clientProps=(JSONObject) session.getAttribute("MFA_CLIENT_PROPS"); 
			// Without client props from the calling flow there is nothing to build from, so the
			// flow fails with INVALID_MFA_PROPS.
			if(clientProps == null || clientProps.length()==0)
				throw new ADSSPException("INVALID_MFA_PROPS");
			EnrollmentToken enrollmentToken=(EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
			mfaProps.put("POLICY_ID",enrollmentToken.getPolicyId());
			mfaProps.put("LOGIN_ID",enrollmentToken.getLoginId());
			mfaProps.put("DOMAIN_USER_NAME",enrollmentToken.getLoginName());
			mfaProps.put("DOMAIN_NAME",enrollmentToken.getDomainName());
			mfaProps.put("ERROR_API",clientProps.optString("ERROR_API"));
			mfaProps.put("REDIRECT_TO",clientProps.optString("REDIRECT_TO"));
			mfaProps.put("OPERATION",clientProps.optString("OPERATION"));
			mfaProps.put("IS_GINA",clientProps.optString("IS_GINA"));
			mfaProps.put("SESSION_EXPIRY_TIME",clientProps.optString("SESSION_EXPIRY_TIME"));
			mfaProps.put("OBJECT_GUID",enrollmentToken.getObjectGUID());
			JSONObject captchaDetails=clientProps.optJSONObject("CAPTCHA_DETAILS");
			// Each captcha flag defaults to "1" when the details or the flag are missing; for
			// HIDE_CAPTCHA_CH that value skips the captcha in doChooseVerify.
			for(String captchaFlag:MFAConstants.CAPTCHA_FLAGS)
				mfaProps.put(captchaFlag,captchaDetails!=null ? captchaDetails.optString(captchaFlag,"1"): "1");
			mfaProps.put("SEND_AUTO_GEN_PWD",clientProps.opt("SEND_AUTO_GEN_PWD"));
			// These three use get, so a missing value throws JSONException instead of defaulting.
			mfaProps.put("MANDATORY_AUTHS",clientProps.get("MANDATORY_AUTHS"));
			mfaProps.put("OPTIONAL_AUTHS",clientProps.get("OPTIONAL_AUTHS"));
			mfaProps.put("MFA_NO_OF_FACTORS",clientProps.get("MFA_NO_OF_FACTORS"));
			mfaProps.put("ENABLE_AUDIO_CAPTCHA",clientProps.opt("ENABLE_AUDIO_CAPTCHA"));
			mfaProps.put("IS_REDIRECT",clientProps.optBoolean("IS_REDIRECT"));
			mfaProps.put("MAIL_SECURE_LINK",clientProps.opt("MAIL_SECURE_LINK"));
			mfaProps.put("IS_FROM_TFA",clientProps.optBoolean("IS_FROM_TFA"));
			// Trust settings come from the policy's SSPSecurity values; a stored "1" becomes true.
			if(clientProps.optBoolean("SHOW_TFA"))
			{
				mfaProps.put("SHOW_TFA",true);
				JSONArray columns= new JSONArray();
				columns.put("TFA_COOKIE_VALIDITY").put("TFA_TRUST_CHECKED");
				JSONObject values=MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(),columns,"SSPSecurity");
				mfaProps.put("TFA_COOKIE_VALIDITY",values.optString("TFA_COOKIE_VALIDITY"));
				mfaProps.put("TFA_TRUST_CHECKED",values.optString("TFA_TRUST_CHECKED").equals("1"));
			}
			// Needs MANDATORY_AUTHS, OPTIONAL_AUTHS and MFA_NO_OF_FACTORS already in mfaProps; it
			// can redirect before the props are saved to the session.
			constructFactorAuthToken(enrollmentToken, mfaProps,requestObject);
			JSONObject userPersonalizeSettings=PersonalizeHandler.getUserPersonalizedSettings(enrollmentToken.getLoginId());
			if(userPersonalizeSettings!=null)
			{
				mfaProps.put("FLAT_UI_THEME",userPersonalizeSettings.optString("FLAT_UI_THEME"));
				mfaProps.put("WELCOME_NAME",userPersonalizeSettings.optString("WELCOME_NAME"));
			}
			// After saving, clears the leftover mail OTP and the trust seed so doAuthenticate
			// seeds the trust again.
			session.setAttribute("MFA_PROPS",mfaProps);
			session.removeAttribute("MAIL_VC_OTP");
			session.removeAttribute("TFA_TRUST_CHECKED");
		}
		// Runs on every call, including when the props already existed.
		enrollBlocking(mfaProps, requestObject, responseObject);
	}
	
	/**
	 * This method will do the post validation check like blocked account verification
	 * @param requestObject: authentication request object
	 * @param responseObject: authentication response object
	 */
	public static void doPostValidationChecks(JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		HttpSession session =(HttpSession) requestObject.get("SESSION");
		JSONObject mfaProps=(JSONObject) (session.getAttribute("MFA_PROPS"));
		enrollBlocking(mfaProps, requestObject, responseObject);
	}
	
	/**
	 * check for user in enroll blocked list
	 * @param responseObject 
	 * @param requestObject 
	 * @param mfaProps 
	 */
	
	public static void enrollBlocking(JSONObject mfaProps,JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		// TFA flows skip the block check. The first element of isUserBlocked's result is the
		// blocked flag; a blocked user gets FAILURE and a redirect, or the ERROR_API location when
		// IS_REDIRECT is true.
		if(!mfaProps.optBoolean("IS_FROM_TFA"))
		{
			Boolean isUserBlocked=(Boolean) (MFAUtil.isUserBlocked(mfaProps.getLong("POLICY_ID"),mfaProps.getLong("LOGIN_ID")).get(0));
			if(isUserBlocked)
			{
				setMFAClientResponse("MFA_STATUS","FAILURE","adssp.security.que.rp.ua.page.account.blocked",requestObject,false);		    
				if(!mfaProps.optBoolean("IS_REDIRECT"))
					throw new RedirectException(mfaProps.getString("ERROR_API"),mfaProps.optBoolean("IS_REDIRECT"));
				responseObject.put("REPLACE_LOCATION",mfaProps.getString("ERROR_API"));
				responseObject.put("LOAD", "N/A");
			}
		}
	}
	
	/**
	 * This method prepares authFactor Token List from mandatory and optional factor list configured in the policy
	 * @param enrollmentToken: enrollment object of the user
	 * @param mfaProps: current processing auth props
	 * @throws Exception
	 */
	public static void constructFactorAuthToken(EnrollmentToken enrollmentToken,JSONObject mfaProps,JSONObject requestObject) throws Exception
	{
		// Defaults to one factor when the count is absent.
		int noOfFactors=mfaProps.optInt("MFA_NO_OF_FACTORS",1);
		// A user who is neither fully nor partially enrolled cannot be verified and is sent to
		// ERROR_API with ENROLLMENT_REQUIRED.
		if(!enrollmentToken.isEnrolled() && !enrollmentToken.isPartiallyEnrolled() )
		{
			setMFAClientResponse("MFA_STATUS","FAILURE","ENROLLMENT_REQUIRED",requestObject, false);	
			throw new RedirectException(mfaProps.getString("ERROR_API"));
		}
		// Mobile requests drop the unsupported methods; if none remain, the failure message key
		// depends on whether the operation is TWOFACTOR.
		if(requestObject.optBoolean("IS_MOBILE"))
		{
			List<Long> enrolledAuths=enrollmentToken.getEnrolledAuths();
			List<Long> unsupportedAuths=new ArrayList<Long>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS));
			enrolledAuths.removeAll(unsupportedAuths);
			if(enrolledAuths.isEmpty())
			{
				setMFAClientResponse("MFA_STATUS","FAILURE",(mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR") ? "adssp.reset_unlock.accounts.not_reg.mobile_one_auth.mobile_site.tfa" : "adssp.reset_unlock.not_reg.mobile_one_auth.mobile_site"), requestObject, false);
				throw new RedirectException(mfaProps.getString("ERROR_API"));
			}
		}
		JSONArray mandatoryAuths=mfaProps.optJSONArray("MANDATORY_AUTHS");
		JSONArray optionalAuths=mfaProps.optJSONArray("OPTIONAL_AUTHS");
		JSONArray authFactorTokenList=new JSONArray();
		// A partially enrolled user with no enrolled mandatory or optional methods uses the
		// partially enrolled methods as the optional set.
		if(!enrollmentToken.isEnrolled()&& enrollmentToken.getOptionalEnrolledAuths().size()==0 && enrollmentToken.getMandatoryEnrolledAuths().size()==0)
			optionalAuths=new JSONArray(enrollmentToken.getPartiallyEnrolledAuths());
		int priority=1;
		// Each mandatory method gets its own rising priority until the factors run out. For
		// example, 3 factors with mandatory [10,20] give 10 at p1 and 20 at p2, leaving 1.
		for(int i=0;i<mandatoryAuths.length();i++)
        {
			Long verId=mandatoryAuths.getLong(i);
			if(noOfFactors<=0)
				break;
			authFactorTokenList.put(new AuthFactorToken(verId, true, false, priority++));
			noOfFactors--;
        }
		// There cannot be more optional rounds than optional methods.
		if(noOfFactors>optionalAuths.length())
			noOfFactors=optionalAuths.length();
		// Each remaining factor becomes one round at a new priority holding every optional method.
		// With 2 left and [30,40], rounds p3 and p4 both hold 30 and 40; choosing 30 at p3 leaves
		// only 40 at p4 after removeAuthToken.
		if(noOfFactors>0)
		{
			int i=noOfFactors;
			while(i>0)
			{
				for(int j=0;j<optionalAuths.length();j++)
					authFactorTokenList.put(new AuthFactorToken(optionalAuths.getLong(j), false, true, priority));
				i--;
				priority++;
			}
		}
		// An empty list would mean nothing to verify, so it is reported as an error.
		if(authFactorTokenList.length()==0)
		{
			setMFAClientResponse("MFA_STATUS","FAILURE","ERROR_CONSTRUCTING_AUTH_TOKEN",requestObject, false);	
			throw new RedirectException(mfaProps.getString("ERROR_API"));
		}
		mfaProps.put("AUTH_FACTOR_TOKEN",authFactorTokenList);
		logger.log(Level.INFO, "AUTH FACTOR TOKEN LIST ");
		logger.log(Level.INFO, authFactorTokenList.toString());
	}
	
	/**
	 * This method prepares the client response object and set in the session to send to client via action
	 * @param key:Response key Name in clientprops 
	 * @param status:request status SUCCESS|FAILURE
	 * @param message:status message to be sent
	 * @param requestObject: client request details
	 * @param isSecureLink: boolean denoting whether secureLink received or not
	 * @throws Exception
	 */
	public static void setMFAClientResponse(String key,String status,String message,JSONObject requestObject,boolean isSecureLink) throws Exception
	{
		// Builds the status record that is stored under key in MFA_CLIENT_PROPS, which must exist
		// in the session.
		JSONObject json=new JSONObject();
		json.put("STATUS",status);
		json.put("STATUS_MESSAGE",message);
		json.put("SECURE_LINK",isSecureLink);
		HttpSession session =(HttpSession) requestObject.get("SESSION");
		JSONObject mfaProps=(JSONObject) (session.getAttribute("MFA_PROPS"));
		JSONObject clientProps=(JSONObject) session.getAttribute("MFA_CLIENT_PROPS"); 
		if(mfaProps!=null)
		{
			// After a TWOFACTOR verification, the audit type of the verified authenticator is
			// passed to the client.
			if(mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR") && mfaProps.has("VERIFIED_AUTH"))
			{
				JSONObject authObject=MFAConfigurationHandler.getAuthenticatorDetails().optJSONObject(Long.toString(mfaProps.optLong("VERIFIED_AUTH")));
				if(authObject!=null)
					clientProps.put("AUDIT_TYPE", authObject.optString("TFA_AUDIT_TYPE"));
			}
			// Trust is passed on only with a SUCCESS status.
			if(mfaProps.has("TRUST") && status.equalsIgnoreCase("SUCCESS"))
				clientProps.put("TRUST",true);
		}
		clientProps.put(key,json);
	}
}
