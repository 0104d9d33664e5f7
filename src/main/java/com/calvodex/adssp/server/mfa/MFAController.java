/*
 * Runs a multi-factor verification flow whose state lives in the session attribute "MFA_PROPS".
 * doPrevalidationChecks builds that state once, from "MFA_CLIENT_PROPS" and the session's
 * EnrollmentToken, including a list of AuthFactorToken entries ordered by priority. doAuthenticate
 * then works on the head of that list: it runs a mandatory authenticator directly, or lets the
 * user pick among optional ones of equal priority through doChooseVerify. It reacts to the message
 * of an ADSSPException raised during the pass, and on success it removes the factor and recurses
 * until the list is empty. Outcomes reach the caller through "MFA_CLIENT_PROPS" via
 * setMFAClientResponse, and a blocked-user check runs before and after each pass.
 */
package com.calvodex.adssp.server.mfa;

import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.authenticators.SAMLAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAController {

	/**
	 * Used only to log the token list once constructFactorAuthToken has built it.
	 */
	private static Logger logger = Logger.getLogger(MFAController.class.getName());

	/**
	 * One verification pass per request. A passed factor is signalled by an ADSSPException with
	 * message "VERIFICATION_SUCCESS" or "SECURE_LINK" rather than by a return value. The catch
	 * block then consumes the factor and calls this method again for the next one.
	 */
	public static void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {

		HttpSession session = (HttpSession) requestObject.get("SESSION");

		// Must run before MFA_PROPS is read, because on the first call of a flow it is what
		// creates MFA_PROPS in the session. It can also end the pass with a redirect for a blocked
		// user.
		doPrevalidationChecks(requestObject, responseObject);

		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		// The list is ordered by ascending priority, so index 0 is always the next factor to
		// satisfy.
		JSONArray authTokenList = mfaProps.getJSONArray("AUTH_FACTOR_TOKEN");
		// A local count that the catch block decrements and writes back into mfaProps.
		int noOfFactors = mfaProps.optInt("MFA_NO_OF_FACTORS");
		// Declared outside the try so the catch block can tell whether the user had more than one
		// choice.
		ArrayList<Long> optionAuthIds = new ArrayList<>();

		try {
			if (authTokenList.length() > 0) {
				// Example: no mandatory auths, optional auths [3,5] and two factors give the
				// tokens 3@1, 5@1, 3@2, 5@2. The head is 3@1.
				AuthFactorToken currAuthToken = (AuthFactorToken) authTokenList.get(0);
				if (!currAuthToken.isMandatory) {
					optionAuthIds.add(currAuthToken.authenticatorId);
					int index = 0;
					// Starts at index 1 because the head is already added, and stops at the first
					// change of priority. In the example this collects 5@1, stops at 3@2, and
					// leaves optionAuthIds as [3,5].
					while (++index < authTokenList.length()) {
						AuthFactorToken authToken = (AuthFactorToken) authTokenList.get(index);
						if (currAuthToken.priority == authToken.priority) {
							optionAuthIds.add(authToken.authenticatorId);
						} else {
							break;
						}
					}
					// optional auth tokens
					if (optionAuthIds.size() > 0) {
						// Either picks a factor automatically, accepts the request's valid choice,
						// or fills the response for the choose page. Only the first two cases
						// leave CHOSEN_AUTH_ID set.
						doChooseVerify(mfaProps, requestObject, responseObject, optionAuthIds);
						// An authenticator runs only when the chosen id belongs to the current
						// priority group. Otherwise the leftover choice is cleared so the choose
						// page can come back.
						if (mfaProps.has("CHOSEN_AUTH_ID") && optionAuthIds.contains(mfaProps.getLong("CHOSEN_AUTH_ID"))) {
							Long verId = mfaProps.optLong("CHOSEN_AUTH_ID");
							for (int i = 0; i < authTokenList.length(); i++) {
								AuthFactorToken authFactorToken = (AuthFactorToken) authTokenList.get(i);
								if (authFactorToken.authenticatorId == verId) {
									// The first token with the chosen id is run, with its id
									// placed in the request and its name in the response.
									requestObject.put("CURR_AUTH_ID", authFactorToken.authenticatorId);
									responseObject.put("AUTHENTICATOR_NAME", authFactorToken.authName);
									authFactorToken.toAuthenticator().doAuthenticate(requestObject, responseObject);
									break;
								}
							}
						} else {
							mfaProps.remove("CHOSEN_AUTH_ID");
						}
					}
				} else {
					// mandatory auth tokens
					requestObject.put("CURR_AUTH_ID", currAuthToken.authenticatorId);
					responseObject.put("AUTHENTICATOR_NAME", currAuthToken.authName);
					// Mandatory factors skip the choose step altogether.
					currAuthToken.toAuthenticator().doAuthenticate(requestObject, responseObject);
				}
			} else {
				// All preconfigured mfa props verification success case.
				setMFAClientResponse("MFA_STATUS", "SUCCESS", "SUCCESS", requestObject, false);
				// When IS_REDIRECT is false, the move to REDIRECT_TO is raised as a
				// RedirectException. When it is true, the client is told to replace its location
				// and load the success view.
				if (!mfaProps.optBoolean("IS_REDIRECT")) {
					throw new RedirectException(mfaProps.getString("REDIRECT_TO"), mfaProps.optBoolean("IS_REDIRECT"));
				}
				else {
					responseObject.put("REPLACE_LOCATION", mfaProps.getString("REDIRECT_TO"));
					responseObject.put("LOAD", "VERIFICATION_SUCCESS");
				}
			}
		} catch (ADSSPException e) {
			if (e.getMessage().equals("VERIFICATION_SUCCESS") || e.getMessage().equals("SECURE_LINK")) {
				// The head is still the token whose authenticator just ran, because the list is
				// only replaced further down.
				AuthFactorToken currAuthToken = (AuthFactorToken) authTokenList.get(0);
				noOfFactors--;
				mfaProps.put("MFA_NO_OF_FACTORS", noOfFactors);
				if (mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")) {
					// VERIFIED_AUTH is read by setMFAClientResponse to set the audit type in
					// TWOFACTOR flows.
					mfaProps.put("VERIFIED_AUTH", currAuthToken.isMandatory ? currAuthToken.authenticatorId : mfaProps.optLong("CHOSEN_AUTH_ID"));
				}
				// This drops every token of the head's priority and every token of the verified
				// id. From 3@1, 5@1, 3@2, 5@2, verifying 3 leaves only 5@2, so the same
				// authenticator is never asked for twice.
				mfaProps.put("AUTH_FACTOR_TOKEN", removeAuthToken(mfaProps, currAuthToken.isMandatory ? currAuthToken.authenticatorId : mfaProps.optLong("CHOSEN_AUTH_ID", 0), currAuthToken.priority));
				// Clears the choice state of the finished factor so the next factor starts
				// unchosen.
				mfaProps.remove("CHOOSE_VERIFICATION");
				mfaProps.remove("CHOSEN_AUTH_ID");
				mfaProps.remove("CURR_AUTH_ID");
				// TRUST is later copied into the client props by setMFAClientResponse, but only
				// for a SUCCESS status.
				if(mfaProps.optBoolean("SHOW_TFA") && requestObject.optBoolean("TFA_TRUST"))
				{
					mfaProps.put("TRUST", true);
				}
				if (e.getMessage().equals("SECURE_LINK")) {
					// A secure link ends this pass with a redirect to REDIRECT_TO, without
					// processing the remaining factors.
					VCMailAuthenticator.sendSecureLink(requestObject);
					throw new RedirectException(mfaProps.getString("REDIRECT_TO"));
				} else {
					// The request is cleared before recursing, so the next factor runs in this
					// same request. Each recursion repeats the pre- and post-validation checks,
					// and the finally block runs for every frame.
					MFAUtil.clearRequestObject(requestObject);
					// Processing the remaining factors if any
					MFAController.doAuthenticate(requestObject, responseObject);
				}
			} else if (e.getMessage().equals("CHOOSE_VERIFY") && optionAuthIds.size() > 1) {
				// More than one factor to choose
				requestObject.remove("CURR_AUTH_ID");
				// The user asked to choose again among several options. Removing the chosen ids
				// from the request and from mfaProps makes doChooseVerify treat the group as
				// unchosen.
				requestObject.remove("CHOSEN_AUTH_ID");
				mfaProps.remove("CURR_AUTH_ID");
				mfaProps.remove("CHOOSE_VERIFICATION");
				doChooseVerify(mfaProps, requestObject, responseObject, optionAuthIds);
			} else {
				// Any other message is a failure. A CHOOSE_VERIFY with only one option instead
				// reports the eSTATUS that was already placed in the response.
				String eMessage = e.getMessage();
				if (eMessage.equals("CHOOSE_VERIFY")) {
					eMessage = responseObject.optString("eSTATUS");
				}
				setMFAClientResponse("MFA_STATUS", "FAILURE", eMessage, requestObject, false);
				// With a system MFA session key present, the client is sent to ERROR_API through
				// the response instead of by a redirect.
				if (session.getAttribute("SYSTEM_MFA_KEY") != null) {
					responseObject.put("LOAD", "N/A");
					responseObject.put("REPLACE_LOCATION", mfaProps.getString("ERROR_API"));
				} else {
					if (!mfaProps.optBoolean("IS_REDIRECT")) {
						throw new RedirectException(mfaProps.getString("ERROR_API"), mfaProps.optBoolean("IS_REDIRECT"));
					}
					else {
						responseObject.put("REPLACE_LOCATION", mfaProps.getString("ERROR_API"));
						responseObject.put("LOAD", "VERIFICATION_SUCCESS");
					}
				}
			}
		} finally {
			// Runs however the pass ends, so every rendered page gets the user, theme and TFA
			// values, including when a redirect is thrown.
			if (MFAUtil.hasSystemMFASession(session)) {
				responseObject.put("IS_SYSTEM_MFA",true);
				responseObject.put("SYSTEM_MFA_EXPIRE_TIME",session.getMaxInactiveInterval());
				responseObject.put("SYSTEM_MFA_TYPE",MFAUtil.getSystemMFATypeFromSession(session));
			}
			responseObject.put("DOMAIN_USER_NAME", mfaProps.optString("DOMAIN_USER_NAME"));
			responseObject.put("DOMAIN_NAME", mfaProps.optString("DOMAIN_NAME"));
			responseObject.put("ENABLE_AUDIO_CAPTCHA", mfaProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
			responseObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
			if (mfaProps != null) {
				if (mfaProps.optString("OPERATION") != null) {
					responseObject.put("OPERATION", mfaProps.optString("OPERATION").toLowerCase());
				}
				if (mfaProps.has("SESSION_EXPIRY_TIME")) {
					responseObject.put("SESSION_EXPIRY_TIME", mfaProps.optString("SESSION_EXPIRY_TIME"));
				}
				if (mfaProps.optBoolean("IS_FROM_TFA")) {
					responseObject.put("IS_TFA", true);
					if (mfaProps.optBoolean("SHOW_TFA")) {
						// The session attribute tells a first render apart from a later one. The
						// first render seeds the session with the policy default. Later renders
						// let the request's TFA_TRUST override the stored value, so the checkbox
						// keeps its state across pages.
						if (session.getAttribute("TFA_TRUST_CHECKED") != null) {
							boolean tfaCheck = requestObject.has("TFA_TRUST") ? requestObject.optBoolean("TFA_TRUST") : mfaProps.optBoolean("TFA_TRUST_CHECKED");
							mfaProps.put("TFA_TRUST_CHECKED", tfaCheck);
						} else {
							session.setAttribute("TFA_TRUST_CHECKED", mfaProps.optBoolean("TFA_TRUST_CHECKED"));
						}
						responseObject.put("SHOW_TFA", true);
						responseObject.put("TFA_COOKIE_VALIDITY", mfaProps.optString("TFA_COOKIE_VALIDITY"));
						responseObject.put("TFA_TRUST", mfaProps.optBoolean("TFA_TRUST_CHECKED"));
					}
				}
				responseObject.put("FLAT_UI_THEME", mfaProps.optString("FLAT_UI_THEME"));
				responseObject.put("FLAT_UI_CSS", mfaProps.optString("FLAT_UI_CSS"));
				responseObject.put("THEME_COLOR", mfaProps.optString("THEME_COLOR"));
				responseObject.put("WELCOME_NAME", mfaProps.optString("WELCOME_NAME"));
			}
		}
		// The same block check runs again after the pass. It is reached only when no exception
		// escaped the pass.
		doPostValidationChecks(requestObject, responseObject);

	}

	/**
	 * Does nothing once CHOOSE_VERIFICATION is true, meaning a choice was already accepted. If the
	 * group size equals the remaining factor count, every option must be done anyway, so the first
	 * is picked without asking. Example: [3,5] with 2 factors picks 3.
	 */
	public static void doChooseVerify(JSONObject mfaProps, JSONObject requestObject, JSONObject responseObject, ArrayList optionAuthIds) throws Exception {
		// The choose page's bit in HIDE_CAPTCHA. A set bit means no captcha is needed on that
		// page.
		Long captchaBitValueForCH = MFAUtil.getDefaultCaptchaBitValues().getLong("CHOOSE_VERIFICATION_PAGE");
		if (!mfaProps.optBoolean("CHOOSE_VERIFICATION")) {
			if (optionAuthIds.size() == mfaProps.getInt("MFA_NO_OF_FACTORS")) {
				mfaProps.put("CHOSEN_AUTH_ID", optionAuthIds.get(0));
			} else
			{
				if (requestObject.has("CHOSEN_AUTH_ID") && optionAuthIds.contains(requestObject.getLong("CHOSEN_AUTH_ID"))) {
					// The choice is accepted only if the captcha is hidden or passes validation.
					// The early return skips building AUTH_DETAILS.
					if (((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) != 0) || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
						mfaProps.put("CHOSEN_AUTH_ID", requestObject.getLong("CHOSEN_AUTH_ID"));
						mfaProps.put("CHOOSE_VERIFICATION", true);
						return;
					} else {
						mfaProps.remove("CHOSEN_AUTH_ID");
						// A failed captcha keeps LOAD unset and tells the client whether to show
						// the captcha again.
						responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) == 0);
					}
				} else {
					mfaProps.remove("CHOSEN_AUTH_ID");
					responseObject.put("LOAD", "authenticators/choose-authenticator");
					responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) == 0);
				}
				// Reached on both non-accepting paths, so the client always gets one entry per
				// option, in group order.
				JSONArray authParams = new JSONArray();
				HttpSession session = (HttpSession) requestObject.opt("SESSION");
				EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
				for (Long l : (ArrayList<Long>) optionAuthIds) {
					long verId = l;
					JSONObject authDetail = new JSONObject();
					// org.json's getJSONObject throws when the id has no configured authenticator
					// entry.
					authDetail.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verId)).getString("AUTHENTICATOR_DISPLAY_NAME"));
					authDetail.put("AUTH_ID", verId);
					// Contact details and the IdP name are added only for mobile-forwarded
					// requests.
					if (MobileUtil.isMobileForward(requestObject.optString("REQUEST_URI"), session, requestObject.optBoolean("IS_MOBILE"))) {
						JSONObject detList = new JSONObject();
						if (verId == MFAConfigurationHandler.MAIL_VERIFICATION_ID) {
							new VCMailAuthenticator().getMailAddresses(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(),
									enrollmentToken.getPolicyId(), requestObject, detList);
							authDetail.put("MAIL_ADDRESSES", detList.getJSONArray("MAIL_ADDRESSES"));
						} else if (verId == MFAConfigurationHandler.SMS_VERIFICATION_ID) {
							new VCMobileAuthenticator().getMobileNumbers(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(),enrollmentToken.getPolicyId(), requestObject, detList);
							authDetail.put("MOBILE_NUMBERS", detList.getJSONArray("MOBILE_NUMBERS"));
						} else if (verId == MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID) {
							authDetail.put("IDP_AUTH_NAME", new SAMLAuthenticator().getConfiguredIDPName(enrollmentToken.getPolicyId()));
						}
					}
					authParams.put(authDetail);
				}
				responseObject.put("AUTH_DETAILS", authParams);
			}
		}
	}

	/**
	 * Builds and returns a new array without storing it; the caller saves the result. A token is
	 * kept only when both its priority and its id differ from the given ones. A missing or empty
	 * list yields an empty array.
	 */
	public static JSONArray removeAuthToken(JSONObject mfaProps, Long verificationId, int priority) throws Exception {
		JSONArray authTokenList = mfaProps.optJSONArray("AUTH_FACTOR_TOKEN");
		JSONArray newTokenList = new JSONArray();
		if (authTokenList != null && authTokenList.length() > 0) {
			for (int i = 0; i < authTokenList.length(); i++) {
				AuthFactorToken authFactorToken = (AuthFactorToken) authTokenList.get(i);
				if (!((authFactorToken.priority == priority) || (authFactorToken.authenticatorId == verificationId))) {
					newTokenList.put(authFactorToken);
				}
			}
		}
		return newTokenList;
	}

	/**
	 * Builds MFA_PROPS only when it is missing, empty or lacks AUTH_FACTOR_TOKEN, so later passes
	 * reuse the stored state. The block check runs on every call.
	 */
	public static void doPrevalidationChecks(JSONObject requestObject, JSONObject responseObject) throws Exception {

		HttpSession session = (HttpSession) requestObject.get("SESSION");

		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");

		if (mfaProps == null || mfaProps.length() == 0 || !mfaProps.has("AUTH_FACTOR_TOKEN")) {
			mfaProps = new JSONObject();
			JSONObject clientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
			if (clientProps == null || clientProps.length() == 0) {
				// Without client props there is nothing to build the flow from.
				throw new ADSSPException("INVALID_MFA_PROPS");
			}

			EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
			mfaProps.put("POLICY_ID", enrollmentToken.getPolicyId());
			mfaProps.put("LOGIN_ID", enrollmentToken.getLoginId());
			mfaProps.put("DOMAIN_USER_NAME", enrollmentToken.getLoginName());
			mfaProps.put("DOMAIN_NAME", enrollmentToken.getDomainName());
			mfaProps.put("ERROR_API", clientProps.optString("ERROR_API"));
			mfaProps.put("REDIRECT_TO", clientProps.optString("REDIRECT_TO"));
			mfaProps.put("OPERATION", clientProps.optString("OPERATION"));
			mfaProps.put("IS_GINA", clientProps.optString("IS_GINA"));
			mfaProps.put("SESSION_EXPIRY_TIME", clientProps.optString("SESSION_EXPIRY_TIME"));
			mfaProps.put("OBJECT_GUID", enrollmentToken.getObjectGUID());
			mfaProps.put("HIDE_CAPTCHA", clientProps.optLong("HIDE_CAPTCHA", 0));
			mfaProps.put("SEND_AUTO_GEN_PWD", clientProps.opt("SEND_AUTO_GEN_PWD"));
			// get throws for a missing key, so these three client props are required, unlike the
			// optional values read with opt.
			mfaProps.put("MANDATORY_AUTHS", clientProps.get("MANDATORY_AUTHS"));
			mfaProps.put("OPTIONAL_AUTHS", clientProps.get("OPTIONAL_AUTHS"));
			mfaProps.put("MFA_NO_OF_FACTORS", clientProps.get("MFA_NO_OF_FACTORS"));
			mfaProps.put("ENABLE_AUDIO_CAPTCHA", clientProps.opt("ENABLE_AUDIO_CAPTCHA"));
			mfaProps.put("IS_REDIRECT",clientProps.optBoolean("IS_REDIRECT"));
			mfaProps.put("MAIL_SECURE_LINK",clientProps.opt("MAIL_SECURE_LINK"));
			mfaProps.put("IS_FROM_TFA", clientProps.optBoolean("IS_FROM_TFA"));
			if(clientProps.optBoolean("SHOW_TFA")){
				mfaProps.put("SHOW_TFA", true);
				JSONArray columns = new JSONArray();
				columns.put("TFA_COOKIE_VALIDITY").put("TFA_TRUST_CHECKED");
				// Reads the TFA cookie validity and the default trust setting from the policy. A
				// stored "1" becomes true.
				JSONObject values = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), columns, "SSPSecurity");
				mfaProps.put("TFA_COOKIE_VALIDITY", values.optString("TFA_COOKIE_VALIDITY"));
				mfaProps.put("TFA_TRUST_CHECKED", values.optString("TFA_TRUST_CHECKED").equals("1"));
				// Long.MAX_VALUE sets every bit except the sign bit, so any positive captcha bit
				// value counts as hidden.
				mfaProps.put("HIDE_CAPTCHA",Long.MAX_VALUE);
			}
			else if(mfaProps.optBoolean("IS_FROM_TFA")){
				mfaProps.put("HIDE_CAPTCHA",Long.MAX_VALUE);
			}

			// The per-page captcha flags ("1": hidden) that some authenticators read, from the policy's bits.
			String[][] captchaFlags = { { "HIDE_CAPTCHA_CH", "CHOOSE_VERIFICATION_PAGE" }, { "HIDE_CAPTCHA_UV", "VC_AUTHENTICATOR_PAGE" }, { "HIDE_CAPTCHA_MS", "MICROSOFT_AUTHENTICATOR" },
					{ "HIDE_CAPTCHA_QA", "SQA_AUTHENTICATOR" }, { "HIDE_CAPTCHA_RADIUS", "RADIUS_AUTHENTICATOR" }, { "HIDE_CAPTCHA_YK", "YUBIKEY_AUTHENTICATOR" } };
			for (String[] flag : captchaFlags) {
				// With HIDE_CAPTCHA 0, every flag becomes "0". With Long.MAX_VALUE, every flag
				// whose bit value is positive becomes "1".
				mfaProps.put(flag[0], (mfaProps.getLong("HIDE_CAPTCHA") & MFAUtil.getDefaultCaptchaBitValues().getLong(flag[1])) != 0 ? "1" : "0");
			}
			// May throw a redirect before MFA_PROPS is stored, which leaves the session without
			// it, so the next call rebuilds from scratch.
			constructFactorAuthToken(enrollmentToken, mfaProps, requestObject);

			JSONObject userPersonalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(enrollmentToken.getLoginId());
			if (userPersonalizeSettings != null)
			{
				mfaProps.put("FLAT_UI_THEME", userPersonalizeSettings.optString("FLAT_UI_THEME"));
				mfaProps.put("FLAT_UI_CSS", userPersonalizeSettings.optString("FLAT_UI_CSS"));
				mfaProps.put("THEME_COLOR", userPersonalizeSettings.optString("THEME_COLOR"));
				mfaProps.put("WELCOME_NAME", userPersonalizeSettings.optString("WELCOME_NAME"));
			}
			// Stored only after a full build. The two removed attributes are cleared so the new
			// flow does not pick up earlier values.
			session.setAttribute("MFA_PROPS", mfaProps);
			session.removeAttribute("MAIL_VC_OTP");
			session.removeAttribute("TFA_TRUST_CHECKED");
		}
		enrollBlocking(mfaProps, requestObject, responseObject);
	}

	public static void doPostValidationChecks(JSONObject requestObject, JSONObject responseObject) throws Exception {

		HttpSession session = (HttpSession) requestObject.get("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		enrollBlocking(mfaProps, requestObject, responseObject);

	}

	/**
	 * Skipped for TFA flows. The first element of the list isUserBlocked returns is read as the
	 * blocked flag.
	 */
	public static void enrollBlocking(JSONObject mfaProps, JSONObject requestObject, JSONObject responseObject) throws Exception {
		if (!mfaProps.optBoolean("IS_FROM_TFA")) {
			Boolean isUserBlocked = (Boolean) MFAUtil.isUserBlocked(mfaProps.getLong("POLICY_ID"), mfaProps.getLong("LOGIN_ID")).get(0);
			if (isUserBlocked) {
				// A blocked user is handled like other failures: a FAILURE status, then a redirect
				// or a REPLACE_LOCATION to ERROR_API, depending on IS_REDIRECT.
				setMFAClientResponse("MFA_STATUS", "FAILURE", "adssp.security.que.rp.ua.page.account.blocked", requestObject, false);
				if (!mfaProps.optBoolean("IS_REDIRECT")) {
					throw new RedirectException(mfaProps.getString("ERROR_API"), mfaProps.optBoolean("IS_REDIRECT"));
				}
				else {
					responseObject.put("REPLACE_LOCATION", mfaProps.getString("ERROR_API"));
					responseObject.put("LOAD", "N/A");
				}
			}
		}
	}

	/**
	 * Fails with a redirect when the user is neither enrolled nor partially enrolled. Mobile
	 * requests also fail when no enrolled auth is left once the unsupported mobile methods are
	 * removed.
	 */
	public static void constructFactorAuthToken(EnrollmentToken enrollmentToken, JSONObject mfaProps, JSONObject requestObject) throws Exception {
		// Defaults to one factor when the count is absent.
		int noOfFactors = mfaProps.optInt("MFA_NO_OF_FACTORS", 1);
		if (!enrollmentToken.isEnrolled() && !enrollmentToken.isPartiallyEnrolled()) {
			setMFAClientResponse("MFA_STATUS", "FAILURE", "ENROLLMENT_REQUIRED", requestObject, false);
			throw new RedirectException(mfaProps.getString("ERROR_API"));
		} else if (requestObject.optBoolean("IS_MOBILE")) {
			List<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
			List<Long> unsupportedAuths = new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS));
			enrolledAuths.removeAll(unsupportedAuths);
			if (enrolledAuths.isEmpty()) {
				setMFAClientResponse("MFA_STATUS", "FAILURE", mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR") ? "adssp.reset_unlock.accounts.not_reg.mobile_one_auth.mobile_site.tfa" : "adssp.reset_unlock.not_reg.mobile_one_auth.mobile_site", requestObject, false);
				throw new RedirectException(mfaProps.getString("ERROR_API"));
			}
		}

		JSONArray mandatoryAuths = mfaProps.optJSONArray("MANDATORY_AUTHS");
		JSONArray optionalAuths = mfaProps.optJSONArray("OPTIONAL_AUTHS");
		JSONArray authFactorTokenList = new JSONArray();

		// With nothing fully enrolled, the partially enrolled auths become the optional ones.
		if (!enrollmentToken.isEnrolled() && enrollmentToken.getOptionalEnrolledAuths().size() == 0 && enrollmentToken.getMandatoryEnrolledAuths().size() == 0) {
			optionalAuths = new JSONArray(enrollmentToken.getPartiallyEnrolledAuths());
		}

		// Each mandatory auth gets its own priority, in configured order, until the factor budget
		// runs out.
		int priority = 1;
		for (int i = 0; i < mandatoryAuths.length(); i++) {
			Long verId = mandatoryAuths.getLong(i);
			if(noOfFactors <=0)
				break;
			authFactorTokenList.put(new AuthFactorToken(verId, true, false, priority++));
			noOfFactors--;
		}

		// Limits the optional rounds to the number of optional auths.
		if(noOfFactors > optionalAuths.length()) {
			noOfFactors = optionalAuths.length();
		}
        if(noOfFactors > 0){
			// Each round repeats every optional auth at one shared priority. Example: mandatory
			// [1], optional [3,5] and 3 factors give 1@1, then 2 rounds: 3@2, 5@2, 3@3, 5@3.
			for (int i = noOfFactors; i > 0; i--) {
				for (int j = 0; j < optionalAuths.length(); j++) {
					authFactorTokenList.put(new AuthFactorToken(optionalAuths.getLong(j), false, true, priority));
				}
				priority++;
			}
		}
		// An empty list results, for example, when the factor count is 0 or no auths are
		// configured.
		if (authFactorTokenList.length() == 0) {
			setMFAClientResponse("MFA_STATUS", "FAILURE", "ERROR_CONSTRUCTING_AUTH_TOKEN", requestObject, false);
			throw new RedirectException(mfaProps.getString("ERROR_API"));
		}
		else {
			mfaProps.put("AUTH_FACTOR_TOKEN", authFactorTokenList);
			logger.log(Level.INFO, "AUTH FACTOR TOKEN LIST ");
			logger.log(Level.INFO, authFactorTokenList.toString());
		}

	}
	
	/**
	 * Writes {STATUS, STATUS_MESSAGE, SECURE_LINK} under the key in MFA_CLIENT_PROPS, which must
	 * exist in the session. It also adds the TWOFACTOR audit type and, on SUCCESS, the TRUST flag.
	 * Each call here passes "MFA_STATUS" and false.
	 */
	public static void setMFAClientResponse(String key, String status, String message, JSONObject requestObject, boolean isSecureLink) throws Exception{
		JSONObject json = new JSONObject();
		json.put("STATUS", status);
		json.put("STATUS_MESSAGE", message);
		json.put("SECURE_LINK", isSecureLink);
		HttpSession session = (HttpSession) requestObject.get("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		JSONObject clientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
		if (mfaProps != null) {
			if (mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR") && mfaProps.has("VERIFIED_AUTH")) {
				// optJSONObject yields null for an unconfigured id, and then no audit type is set.
				JSONObject authObject = MFAConfigurationHandler.getAuthenticatorDetails().optJSONObject(Long.toString(mfaProps.optLong("VERIFIED_AUTH")));
				if (authObject != null) {
					clientProps.put("AUDIT_TYPE", authObject.optString("TFA_AUDIT_TYPE"));
				}
			}
			if (mfaProps.has("TRUST") && status.equalsIgnoreCase("SUCCESS")) {
				clientProps.put("TRUST", true);
			}
		}
		clientProps.put(key, json);
	}
	

}
